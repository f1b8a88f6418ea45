/*
 * Publishes the default Bluetooth adapter's name, address, capability and enabled state, and
 * accepts pushed keys that start with "Bluetooth".
 */
package com.mellalin.ldmsagent.adapter;

import android.content.Context;

import com.mellalin.ldmsagent.utils.Logger;

public class BluetoothAdapter extends AbstractAdapter {

	private static Logger logger = Logger.getLogger(BluetoothAdapter.class);

	@Override
	public void queryContext(Context context) {
		android.bluetooth.BluetoothAdapter btAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		// On a device with no Bluetooth adapter, no Bluetooth keys are written at all.
		if(btAdapter != null) {
			getPhoneContext().update("Bluetooth.Name", btAdapter.getName());
			getPhoneContext().update("Bluetooth.Address", getBluetoothAddress(btAdapter));
			getPhoneContext().update("Bluetooth.Capable", Boolean.TRUE.toString());
			getPhoneContext().update("Bluetooth.Enabled", String.valueOf(btAdapter.isEnabled()));
		}
	}

	private String getBluetoothAddress(android.bluetooth.BluetoothAdapter btAdapter) {
		// Stays all zeros when the radio is off or the lookup throws.
		String address = "00:00:00:00:00:00";

		try {
			if(btAdapter != null && btAdapter.isEnabled()) {
				address = btAdapter.getAddress();
			}
		}
		catch(Throwable t) {
			logger.error(t.getMessage());
		}

		return address;
	}

	@Override
	public boolean updateContext(String key, String value) {
		if(key.startsWith("Bluetooth")) {
			getPhoneContext().update(key, value);
			return true;
		}
		else {
			return false;
		}
	}
	
}
