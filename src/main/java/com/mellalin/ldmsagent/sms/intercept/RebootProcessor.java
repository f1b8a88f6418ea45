package com.mellalin.ldmsagent.sms.intercept;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.utils.Logger;

/**
 * Reboots the device: as device owner through DevicePolicyManager (from Android 7), otherwise through
 * PowerManager, which only a system-signed build may call.
 */
public class RebootProcessor implements ISMSProcessor {
	private static Logger logger = Logger.getLogger(RebootProcessor.class);

	@Override
	public void processSMS(String sender, String message) {
		Context context = LDMSAgent.appContext;
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dpm.isDeviceOwnerApp(context.getPackageName())) {
				dpm.reboot(DeviceAdmin.getComponentName(context));
			} else {
				((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
			}
		} catch (SecurityException e) {
			logger.error("Reboot not allowed", e);
		}
	}
}
