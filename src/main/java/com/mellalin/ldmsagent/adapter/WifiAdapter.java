/*
 * Reads the device's Wi-Fi state through WifiManager and publishes it into the shared PhoneContext
 * under the keys Wifi.Enabled, Wifi.Address, Wifi.IP and Wifi.SSID. queryContext must run first,
 * because it sets the wifiManager field that the private getters read. updateContext writes a
 * value only for keys that PhoneContext already holds.
 */
package com.mellalin.ldmsagent.adapter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.Utils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class WifiAdapter extends AbstractAdapter {

	@SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(WifiAdapter.class);
	
	/**
	 * Null until queryContext runs, then reset on every call.
	 */
	private WifiManager wifiManager;

	@Override
	public void queryContext(Context context) {
		// A null context falls back to the application context kept on LDMSAgent.
		if (context == null) {
			context = LDMSAgent.appContext;
		}
		wifiManager = (WifiManager) (context.getSystemService(Context.WIFI_SERVICE));
		
		PhoneContext.update("Wifi.Enabled",this.isWifiEnabled().toString());
		PhoneContext.update("Wifi.Address",getWifiMACAddress(wifiManager));
		PhoneContext.update("Wifi.IP", this.getWifiIPAddress());
		PhoneContext.update("Wifi.SSID",this.getWifiSsid());
	}

	private Boolean isWifiEnabled() {
		return (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
	}

	private String getWifiIPAddress() {

		int ipInt = wifiManager.getConnectionInfo().getIpAddress();
		return Utils.getIpFromInt(ipInt);
	}

	private String getWifiSsid() {
		String ssid = wifiManager.getConnectionInfo().getSSID();
		// A null SSID becomes an empty string, so the stored value is not null.
		return ssid == null ? "" : ssid;
	}

	private String getWifiBssid() {
		String bssid = wifiManager.getConnectionInfo().getBSSID();
		return bssid == null ? "" : bssid;
	}

	public static String getWifiMACAddress(WifiManager wifiMan) {
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String mac = wifiInf.getMacAddress();
		// A null or empty MAC from WifiInfo triggers the interface lookup, and any null left is
		// turned into an empty string, so this method returns a string in every case.
		if (mac == null || mac.length() == 0) {
			mac = getWifiMacFromNetwork();
			if (mac == null) {
				mac = "";
			}
		}
		// Newer Android versions report a placeholder MAC; read the real one from the interface
		else if (mac.equals("02:00:00:00:00:00")) {
			String fromNet = getWifiMacFromNetwork();
			// The placeholder is kept when the interface lookup yields nothing.
			if (fromNet != null && fromNet.length() > 0)
				mac = fromNet;
		}
		return mac;
	}
	
	/**
	 * Scans the network interfaces for the first one named wlan0, in any case, and formats its
	 * hardware address. No match, a null address or any exception gives an empty string.
	 */
	private static String getWifiMacFromNetwork() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder macString = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte becomes two upper-case hex digits and a colon, so bytes 0x0A and
					// 0xFF give "0A:FF:" before the trailing colon is cut.
					macString.append(String.format("%02X:", b));
				}

				if (macString.length() > 0) {
					macString.deleteCharAt(macString.length() - 1);
				}
				return macString.toString();
			}
		} catch (Exception ex) {
		}
		return "";
	}

	@Override
	public boolean updateContext(String paramName, String paramValue) {
		boolean doUpdate = false;
		// Only keys already present in PhoneContext are written, and the return value says whether
		// that write happened.
		if (PhoneContext.get (paramName) != null) {
			PhoneContext.update (paramName,paramValue);
			doUpdate = true;
		}
		return doUpdate;
	}
}
