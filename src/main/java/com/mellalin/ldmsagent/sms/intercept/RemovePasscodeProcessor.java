package com.mellalin.ldmsagent.sms.intercept;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.utils.Logger;

/**
 * Resets the device passcode to the one given; an empty passcode clears it.
 */
public class RemovePasscodeProcessor implements ISMSProcessor {
	private static Logger logger = Logger.getLogger(RemovePasscodeProcessor.class);

	private final String passcode;

	public RemovePasscodeProcessor(String passcode) {
		this.passcode = passcode;
	}

	@Override
	public void processSMS(String sender, String message) {
		DevicePolicyManager dpm = (DevicePolicyManager) LDMSAgent.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			if (!dpm.resetPassword(passcode, 0)) {
				logger.error("Passcode reset refused");
			}
		} catch (SecurityException e) {
			logger.error("Passcode reset not allowed", e);
		}
	}
}
