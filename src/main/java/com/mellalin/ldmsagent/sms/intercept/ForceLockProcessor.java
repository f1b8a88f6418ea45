package com.mellalin.ldmsagent.sms.intercept;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.utils.Logger;

/**
 * Locks the device now.
 */
public class ForceLockProcessor implements ISMSProcessor {
	private static Logger logger = Logger.getLogger(ForceLockProcessor.class);

	@Override
	public void processSMS(String sender, String message) {
		DevicePolicyManager dpm = (DevicePolicyManager) LDMSAgent.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			dpm.lockNow();
		} catch (SecurityException e) {
			logger.error("Lock not allowed", e);
		}
	}
}
