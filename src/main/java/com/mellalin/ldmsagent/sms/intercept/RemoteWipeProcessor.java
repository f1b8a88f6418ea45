package com.mellalin.ldmsagent.sms.intercept;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.utils.Logger;

/**
 * Wipes the device. The 0 passes no extra wipe flags.
 */
public class RemoteWipeProcessor implements ISMSProcessor {
	private static Logger logger = Logger.getLogger(RemoteWipeProcessor.class);

	@Override
	public void processSMS(String sender, String message) {
		DevicePolicyManager dpm = (DevicePolicyManager) LDMSAgent.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			dpm.wipeData(0);
		} catch (SecurityException e) {
			logger.error("Wipe not allowed", e);
		}
	}
}
