package com.mellalin.ldmsagent.api;

import android.content.Context;
import android.location.Location;

import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.adapter.AbstractAdapter;
import com.mellalin.ldmsagent.adapter.BatteryAdapter;
import com.mellalin.ldmsagent.adapter.BluetoothAdapter;
import com.mellalin.ldmsagent.adapter.PhoneAdapter;
import com.mellalin.ldmsagent.adapter.PhoneContext;
import com.mellalin.ldmsagent.adapter.WifiAdapter;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.util.LinkedList;

/**
 * 
 * This class is a container for other phone specific classes. It allows inter
 * class communication and propagating the changes.
 * 
 */
public class PhoneAPI {

	/** The sensors. */
	private static final LinkedList<AbstractAdapter> sensors;
	static {
		// Adapters are queried and updated in this order: battery, Bluetooth, Wi-Fi, phone.
		sensors = new LinkedList<AbstractAdapter>();
		sensors.add(new BatteryAdapter());
		sensors.add(new BluetoothAdapter());
		sensors.add(new WifiAdapter());
		sensors.add(new PhoneAdapter());
	}

	private static Logger logger = Logger.getLogger(PhoneAPI.class);

	private static long seqNum = 0;

	/**
	 * The phone context.
	 */
	private static PhoneContext phoneContext = null;

	/**
	 * Query phone.
	 * 
	 * @param context
	 *            passed on to each sensor adapter; may be null
	 * @return true, if successful
	 */
	public static boolean query(Context context) {
		// The last good location is recorded before the adapters run, and GPS.Last is left
		// unchanged when there is none.
		Location nextFixLocation = PagedActivity.getLastGoodLocation();
		if (nextFixLocation != null) {
			PhoneContext.update("GPS.Last",
					PagedActivity.formatLocation(nextFixLocation));
		}
		
		for (AbstractAdapter sensor : sensors) {
			sensor.queryContext(context);
		}
		// Always returns true; an exception from an adapter propagates instead.
		return true;
	}

	/**
	 * Gets the phone context.
	 * 
	 * @return the phone context
	 */
	public static PhoneContext getPhoneContext() {
		if(phoneContext == null) {
			phoneContext = new PhoneContext();
		}
		return phoneContext;
	}
	
	/**
	 * Returns the current value, then increments, so the first number handed out is 0.
	 */
	public static long getNewSeqNum() {
		return seqNum++;
	}

	public static void update(String paramName, String paramValue) {
		PhoneAPI.logger.info("Updating " + paramName + " with " + paramValue);
		// Every adapter receives the change, and each one decides whether the key is its own.
		for (AbstractAdapter sensor : sensors) {
			sensor.updateContext(paramName, paramValue);
		}
	}

	public static boolean isRegistered () {
		String registeredValue = PropertyStore.getItem ("Registered");
		// A missing value is stored as "0" and read as not registered. A value that fails to parse
		// also gives false.
		if (registeredValue == null) {
			PropertyStore.setItem ("Registered","0");
			return false;
		}
		return Utils.tryParseBoolean (registeredValue,false);
	}
}
