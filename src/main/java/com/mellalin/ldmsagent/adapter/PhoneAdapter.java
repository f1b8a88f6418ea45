/*
 * Fills the phone context with device identity. This covers manufacturer, model, serial number, OS
 * version, app version, IMEI (or Android ID), phone number, OS type and a display name, with a
 * fallback for each when the platform gives nothing usable. updateContext changes only keys that
 * already exist in the context.
 */
package com.mellalin.ldmsagent.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.Utils;

import java.lang.reflect.Method;

public class PhoneAdapter extends AbstractAdapter {

	private static Logger logger = Logger.getLogger(PhoneAdapter.class);

	public PhoneAdapter() {
		// Seeds mdm.token from PropertyStore, or with an empty string when none is stored.
		initContext("mdm.token", "");
	}

	@Override
	public void queryContext(Context uiContext) {
		if (uiContext == null) {
			// With no context given, the application context is used for the resource, settings
			// and telephony lookups below.
			uiContext = LDMSAgent.appContext;
		}
		getPhoneContext().update("Phone.Mfr", getPhoneManufacturer());
		getPhoneContext().update("ModelName", getPhoneModel());
		getPhoneContext().update("SerialNumber", getManufacturerSerialNumber(uiContext));
		getPhoneContext().update("Phone.OsVer", getPhoneOsVersion());
		getPhoneContext().update("EnablerVer", getEnablerVersion(uiContext));
		getPhoneContext().update("Phone.IMEI", getPhoneId(uiContext));
		getPhoneContext().update("Phone.Number", getPhoneNumber(uiContext));
		getPhoneContext().update("Phone.OsType", getPhoneOsType());
		getPhoneContext().update("DeviceName", getDeviceName(uiContext));
	}

	private String getEnablerVersion(Context uiContext) {
		String enablerVersion;
		try {
			// Reports the version string built into the app's resources, not the installed package
			// version.
			enablerVersion = uiContext.getString(R.string.client_version);
		}
		catch(Exception e) {
			e.getMessage();
			enablerVersion = uiContext.getString(R.string.unknown);
		}
		return enablerVersion;
	}

	//SerialNumber
	private static String getManufacturerSerialNumber(Context uiContext) {
		// The localized "unavailable" text is both the default for each property lookup and the
		// marker that tells the next fallback to run.
		final String serialNumberUnavailable = uiContext.getString(R.string.serial_number_unavailable);
		Class<?> c;
		Method get;
		String retrievedSn;
		try {
			// SystemProperties is reached by reflection. If that fails, the method returns the
			// "unavailable" text without trying Build.SERIAL.
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class, String.class);
			retrievedSn = (String) get.invoke(c, "sys.serialnumber", serialNumberUnavailable);
		}
		catch(Exception e) {
			return serialNumberUnavailable;
		}
		try {
			// Fallback order: sys.serialnumber, then ril.serialnumber, then ro.serialno, then
			// Build.SERIAL, stopping at the first value that differs from the marker.
			if(retrievedSn.equals(serialNumberUnavailable)) {
				retrievedSn = (String) get.invoke(c, "ril.serialnumber", serialNumberUnavailable);
			}
			if(retrievedSn.equals(serialNumberUnavailable)) {
				retrievedSn = (String) get.invoke(c, "ro.serialno", serialNumberUnavailable);
			}
			if(retrievedSn.equals(serialNumberUnavailable)) {
				retrievedSn = android.os.Build.SERIAL;
			}
		}
		catch(Exception e) {
			// keep the serial number found so far
		}
		return retrievedSn;
	}

	// AndroidId
	private static String getAndroidId(Context uiContext) {
		return Settings.Secure.getString(uiContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// IMEI
	public static String getPhoneId(Context uiContext) {
		String imei = null;
		TelephonyManager telephonyManager = (TelephonyManager) uiContext.getSystemService(TELEPHONY_SERVICE);
		// The IMEI is read only when READ_PHONE_STATE is granted; otherwise the code goes straight
		// to the Android ID.
		if(telephonyManager != null && ContextCompat.checkSelfPermission(uiContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				imei = telephonyManager.getDeviceId();
			} catch (SecurityException e) {
				// from Android 10 only privileged apps may read it
			}
		}
		// A null or blank IMEI, as on devices without telephony, is replaced by the Android ID.
		if(imei == null || imei.trim().isEmpty()) {
			return getAndroidId(uiContext);
		}
		return imei;
	}

	//DeviceName
	private String getDeviceName(Context context) {
		StringBuilder name = new StringBuilder();
		String phoneManufacturer = getPhoneManufacturer();
		if(phoneManufacturer != null && !phoneManufacturer.isEmpty()) {
			name.append(Utils.capitalize(phoneManufacturer));
			name.append(" ");
		}
		String phoneModel = getPhoneModel();
		if(phoneModel != null && !phoneModel.isEmpty()) {
			// Avoids repeating the maker. For example, maker "Google" with model "Pixel 5" gives
			// "Google Pixel 5", but model "Google Pixel" gives just "Google Pixel".
			if(phoneModel.toLowerCase().startsWith(phoneManufacturer.toLowerCase())) {
				name = new StringBuilder(Utils.capitalize(phoneModel));
			}
			else {
				name.append(Utils.capitalize(phoneModel));
			}
		}
		// On API 17 and above, a name from the PhoneName setting, or failing that from
		// wifi_p2p_device_name, replaces the built name.
		if(android.os.Build.VERSION.SDK_INT > 16) { // Android 4.2 and above
			String phoneSystemName = Settings.Global.getString(context.getContentResolver(), "PhoneName");
			if(phoneSystemName != null && !phoneSystemName.isEmpty()) {
				name = new StringBuilder(Utils.capitalize(phoneSystemName));
			}
			else {
				phoneSystemName = Settings.Global.getString(context.getContentResolver(), "wifi_p2p_device_name");
				if(phoneSystemName != null && !phoneSystemName.isEmpty()) {
					name = new StringBuilder(Utils.capitalize(phoneSystemName));
				}
			}
		}
		return name.toString();
	}


	//PhoneNumber
	private String getPhoneNumber(Context context) {
		String number = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			try {
				number = telephonyManager.getLine1Number();
			} catch (SecurityException e) {
				// without the phone permission the line number is unknown
			}
			// An empty string stands for an unknown number. Only a missing TelephonyManager leaves
			// the result null.
			if(number == null) {
				number = "";
			}
		}
		return number;
	}

	//Manufacturer
	private String getPhoneManufacturer() {
		String phoneMaker = android.os.Build.MANUFACTURER;
		// Build reports "unknown" when the maker is not set, and the code then uses "Android".
		if(phoneMaker == null || phoneMaker.equals("unknown")) {
			phoneMaker = "Android";
		}
		return Utils.capitalize(phoneMaker);
	}

	//ModelName
	private String getPhoneModel() {
		String model = android.os.Build.MODEL;
		// "sdk" is the emulator's model value, and it is shown as "GENERIC".
		if(model == null || model.equals("sdk")) {
			model = "GENERIC";
		}
		return Utils.capitalize(model);
	}

	//OsVer
	private String getPhoneOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	@Override
	public boolean updateContext(String key, String value) {
		// Only keys that already hold a value are accepted. An equal value is left as is, but the
		// call still returns true.
		String currentValue = getPhoneContext().get(key);
		if(currentValue != null) {
			if(!currentValue.equals(value)) {
				getPhoneContext().update(key, value);
			}
			return true;
		}
		else {
			return false;
		}
	}

	private String getPhoneOsType() {
		return "Android";
	}

}
