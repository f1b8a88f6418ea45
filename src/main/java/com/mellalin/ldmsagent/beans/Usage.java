/*
 * Holds carrier usage counters starting at zero, with a creation timestamp and the mobile traffic
 * byte totals at that moment as a baseline.
 */
package com.mellalin.ldmsagent.beans;

import android.net.TrafficStats;

import java.util.Date;

/**
 * Representation of resource usage information on the device.
 * 
 *
 */
public class Usage {
    public long startDate;
    public long startDataBytesSent;
    public long startDataBytesReceived;
    public int voiceMinutesOutgoing;
    public int voiceMinutesIncoming;
    public long dataBytesSent;
    public long dataBytesReceived;
    public long textCharactersSent;
    public long textCharactersReceived;

    public Usage() {
        // baseline mobile traffic counters at creation time
        startDate = (new Date()).getTime();
        // TrafficStats mobile totals are counted since boot, and equal TrafficStats.UNSUPPORTED
        // where the device cannot report them; storing them lets later readings be taken as
        // differences.
        startDataBytesSent = TrafficStats.getMobileTxBytes();
        startDataBytesReceived = TrafficStats.getMobileRxBytes();

        voiceMinutesOutgoing = 0;
        voiceMinutesIncoming = 0;
        dataBytesSent = 0;
        dataBytesReceived = 0;
        textCharactersSent = 0;
        textCharactersReceived = 0;
    }
}
