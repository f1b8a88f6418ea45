/*
 * Tracks mobile data, voice minutes and text characters for the current usage period and saves
 * them through the tracker store. Each query reloads the stored Usage and adds how far the
 * device-wide mobile byte counters grew since the last saved reading. It then recomputes call
 * minutes from the call log since the period start, takes text counts from the store, and saves
 * the result. The query period and reset day are fixed at construction and only reported back.
 */
package com.mellalin.ldmsagent.api;

import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.provider.CallLog;

import com.mellalin.ldmsagent.api.interfaces.IResourceUsageMonitorAPI;
import com.mellalin.ldmsagent.beans.Usage;

/**
 * This class represents the services provided to view used
 * voice minutes, text characters, and bytes of mobile data.
 */
public class ResourceUsageMonitorAPI implements IResourceUsageMonitorAPI
{
	/**
	 * Call log type codes, matching CallLog.Calls.INCOMING_TYPE (1) and OUTGOING_TYPE (2).
	 */
	private final static String VOICE_TYPE_INCOMING = "1";
	private final static String VOICE_TYPE_OUTGOING = "2";

	private long queryPeriod;
	private int resetDay;
	private Usage usage;
	private Context context;
	
	public ResourceUsageMonitorAPI( long queryPeriod, int resetDay, Context context )
	{
		this.queryPeriod = queryPeriod;
		this.resetDay = resetDay;
		usage = APIFactory.getResourceUsageTrackerStoreAPI().getResourceUsage();
		this.context = context;
	}
	
	@Override
	public void query( boolean newDate )
	{
		// Reloaded on every query, so usage replaced through the store, for example by clear, is
		// picked up.
		usage = APIFactory.getResourceUsageTrackerStoreAPI().getResourceUsage();
		if ( newDate )
		{
			// A new period zeroes the baselines, so the lines below re-seed them from the current
			// counters instead of counting bytes used before the period.
			usage.startDataBytesSent = 0;
			usage.startDataBytesReceived = 0;
		}
		long totalBytesSent = getDataUsedOutgoing();
		long totalBytesReceived = getDataUsedIncoming();
		
		// If this is the first query after a new usage object, we could have non-zero total bytes sent/received
		// and zero startDataBytesSent/Received.
		if ( usage.startDataBytesSent == 0 )
			usage.startDataBytesSent = totalBytesSent;
		if ( usage.startDataBytesReceived == 0 )
			usage.startDataBytesReceived = totalBytesReceived;
			
		// Example: a baseline of 1000 and a counter now at 1500 add 500 to dataBytesSent, and 1500
		// becomes the new baseline. A freshly seeded baseline adds 0.
		usage.dataBytesSent += totalBytesSent - usage.startDataBytesSent;
		usage.dataBytesReceived += totalBytesReceived - usage.startDataBytesReceived;
		
		usage.startDataBytesSent = totalBytesSent;
		usage.startDataBytesReceived = totalBytesReceived;
		
		// Minutes and text counts are recomputed in full each time and replace the stored values,
		// unlike the data totals, which accumulate.
		usage.voiceMinutesOutgoing = getMinutesUsedOutgoing();
		usage.voiceMinutesIncoming = getMinutesUsedIncoming();
		
		usage.textCharactersSent   = getTextCharactersOutgoing();
		usage.textCharactersReceived = getTextCharactersIncoming();
		
		APIFactory.getResourceUsageTrackerStoreAPI().setResourceUsage( usage );
	}
	
	@Override
	public void clear()
	{
		// The next query reloads this fresh Usage from the store, so all accumulated totals start
		// over.
		usage = new Usage();
		APIFactory.getResourceUsageTrackerStoreAPI().setResourceUsage( usage );
	}
	
	
	@Override
	public long getQueryPeriod() {
		return queryPeriod;
	}


	@Override
	public long getStartDate() {
		return usage.startDate;
	}


	@Override
	public long getDataBytesSent() {
		return usage.dataBytesSent;
	}


	@Override
	public long getDataBytesReceived() {
		return usage.dataBytesReceived;
	}


	@Override
	public int getVoiceMinutesOutgoing() {
		return usage.voiceMinutesOutgoing;
	}


	@Override
	public int getVoiceMinutesIncoming() {
		return usage.voiceMinutesIncoming;
	}


	@Override
	public long getTextCharactersSent() {
		return usage.textCharactersSent;
	}


	@Override
	public long getTextCharactersReceived() {
		return usage.textCharactersReceived;
	}


	
	private long getDataUsedOutgoing() {
		return TrafficStats.getMobileTxBytes();
	}

	private long getDataUsedIncoming() {
		return TrafficStats.getMobileRxBytes();
	}

	private int getMinutesUsedOutgoing() {
		return getMinutesUsed(false);
	}

	private int getMinutesUsedIncoming() {
		return getMinutesUsed(true);
	}

	private int getMinutesUsed(boolean incoming) {
		// Reads the period start from the stored usage rather than from this.usage.
		long startDate = APIFactory.getResourceUsageTrackerStoreAPI().getResourceUsage().startDate;
		String type = (incoming == false ? VOICE_TYPE_OUTGOING : VOICE_TYPE_INCOMING);
		int durationSeconds = 0;
		String[] minutesProjection = new String[] {CallLog.Calls.NUMBER, 
		                                           CallLog.Calls.TYPE, 
		                                           CallLog.Calls.CACHED_NAME, 
		                                           CallLog.Calls.CACHED_NUMBER_TYPE, 
		                                           CallLog.Calls.DURATION};
		// Selects calls of the chosen type dated at or after the period start.
		String minutesWhere = android.provider.CallLog.Calls.TYPE + "=" 
		                      + type + " AND Date >= " + startDate;
		Cursor c = context.getContentResolver().query (android.provider.CallLog.Calls.CONTENT_URI, minutesProjection, minutesWhere, null,
		android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
		if (c.moveToFirst()) {
			do {
				// duration column holds seconds
				durationSeconds += Integer.parseInt (c.getString (4));
			}
			while (c.moveToNext());
		}
		c.close();
		// Integer division drops partial minutes: calls of 90 and 45 seconds total 135, reported
		// as 2.
		return durationSeconds/60;
	}

	private long getTextCharactersOutgoing() {
		// The store returns the outgoing count when passed true and the incoming count when passed
		// false.
		return APIFactory.getResourceUsageTrackerStoreAPI()
						 .getTextCharacterCount( true );
	}
	
	private long getTextCharactersIncoming() {
		return APIFactory.getResourceUsageTrackerStoreAPI()
				         .getTextCharacterCount( false );
	}

	@Override
	public int getResetDay() {
		return resetDay;
	}
	

}
