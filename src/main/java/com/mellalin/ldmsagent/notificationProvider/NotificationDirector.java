/*
 * Turns a push-notification request string into a device action. parseRequest matches the string
 * case-insensitively against Requests, builds the matching processor and runs it with
 * processSMS(null, null), passing the job service and parameters through only for sync requests.
 * UNENROLL has no processor; it is handled inline and ends in disableAdminAndCloseApp. That
 * shutdown is one-shot: the persisted "AfWStandadStop" flag lets only the first call unregister,
 * clear data and drop device admin, while later calls can at most resend the close intent.
 */
package com.mellalin.ldmsagent.notificationProvider;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.activities.CloseActivity;
import com.mellalin.ldmsagent.notificationProvider.gcm.GcmRegReceiver;
import com.mellalin.ldmsagent.sms.intercept.ForceLockProcessor;
import com.mellalin.ldmsagent.sms.intercept.ISMSProcessor;
import com.mellalin.ldmsagent.sms.intercept.RebootProcessor;
import com.mellalin.ldmsagent.sms.intercept.RemoteWipeProcessor;
import com.mellalin.ldmsagent.sms.intercept.RemovePasscodeProcessor;
import com.mellalin.ldmsagent.sms.intercept.SyncProcessor;
import com.mellalin.ldmsagent.utils.AgentShared;
import com.mellalin.ldmsagent.utils.ApplicationDataManager;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import java.util.concurrent.Semaphore;

public class NotificationDirector {

	/**
	 * Key in the request extras holding the passcode for an UNLOCK request.
	 */
	private static final String MESSAGE_DATA_KEY = "extra";

	private static Logger logger = Logger.getLogger(NotificationDirector.class);

	private static Semaphore sem = new Semaphore(1, true);

	/**
	 * Preference file and key read by disableAdminAndCloseApp to learn whether the close activity
	 * already got its command; a missing key reads as false.
	 */
	public static final String SHARED_PREF_CLOSE_ACTIVITY_STATE = "CloseActivityState";
	public static final String CLOSE_ACTIVITY_KEY = "CloseActivityKey";

	/**
	 * Matched with equalsIgnoreCase, so "lock" or "Lock" selects LOCK.
	 */
	public interface Requests {
		String UNLOCK = "UNLOCK";
		String LOCK = "LOCK";
		String UN_ENROLL = "UNENROLL";
		String WIPE = "WIPE";
		String REBOOT = "REBOOT";
		String SYNC_ALL = "SYNC_ALL";
		String SYNC_HARDWARE = "SYNC_HARDWARE";
		String SYNC_HARD_SOFT = "SYNC_HARDWARE_SOFTWARE";
	}
	
	/**
	 * Notification ids; within this class ID_UPGRADE_TO_AFW is the one used, cancelled on
	 * unenroll.
	 */
	public interface NotificationConstants {
		int ID_SET_PASSCODE = 900;
		int ID_REMOVE_PASSCODE = 901;
		int ID_PASSCODE_EXPIRING = 902;
		int ID_SET_EXCHANGE = 910;
		int ID_ENCRYPT_SD_CARD = 920;
		int ID_DECRYPT_SD_CARD = 921;
		int ID_INSTALL_SOFTWARE = 930;
		int ID_INSTALL_STORE_SOFTWARE = 931;
		int ID_UPGRADE_TO_AFW = 940;
	}
		
	/**
	 * A null or blank request is logged and ignored. extras must be non-null when the request is
	 * UNLOCK, since containsKey is called on it.
	 */
	public static void parseRequest(String request, Context context, Bundle extras, @Nullable JobService service, @Nullable JobParameters jobParameters) {
		if (request == null || request.trim().length() == 0) {
			logger.error("Invalid notification request '" +
					(request == null ? "null" : request) + "'");
			return;
		}

		String serial = PropertyStore.getItem("SerialNumber");
		if (serial != null && serial.length() > 0){
		}

		// Resolve processor
		ISMSProcessor processor = null;
		
		if (request.equalsIgnoreCase(Requests.UNLOCK)) {
			// Stays empty when the extra is absent, so RemovePasscodeProcessor then receives "".
			String passcode = "";
			
			if (extras.containsKey(MESSAGE_DATA_KEY)) {
				passcode = extras.get(MESSAGE_DATA_KEY).toString();
			}

			processor = new RemovePasscodeProcessor(passcode);
			
		} else if (request.equalsIgnoreCase(Requests.LOCK)) {
			processor = new ForceLockProcessor();
		} else if (request.equalsIgnoreCase(Requests.UN_ENROLL)) {

			//1. Remove the work profile when this app owns it, otherwise drop the AfW upgrade notification
			if (AgentShared.isAndroidForWork()) {
				// The state is read through the app-wide context, not the context passed in.
				LDMSAgent.AFW_STATES afwState = LDMSAgent.getAndroidForWorkState(LDMSAgent.appContext);
				logger.debug("Detected AfW State in StartActivity: " + afwState);
				if (afwState == LDMSAgent.AFW_STATES.ENABLED) {
					String packageName = DeviceAdmin.getComponentName(context).getPackageName();
					DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
					// The work profile is removed only when this package is the profile owner; in
					// other states unenroll goes straight to the shutdown below.
					if (dpm.isProfileOwnerApp(packageName)) {
						removeWorkProfile();
					}
				}
			} else {
				NotificationManager notificationManager = (NotificationManager) LDMSAgent.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(NotificationConstants.ID_UPGRADE_TO_AFW);
			}

			// okCloseCheck is false, so a repeated unenroll during a shutdown in progress only
			// logs and does not resend the close intent.
			disableAdminAndCloseApp(context, false);

		} else if (request.equalsIgnoreCase(Requests.WIPE)) {
			processor = new RemoteWipeProcessor();
		} else if (request.equalsIgnoreCase(Requests.REBOOT)) {
			processor = new RebootProcessor();
		} else if (request.equalsIgnoreCase(Requests.SYNC_ALL)) {
			processor = new SyncProcessor(LDMSAgent.appContext, Requests.SYNC_ALL, service,jobParameters);
		} else if (request.equalsIgnoreCase(Requests.SYNC_HARDWARE)) {
			processor = new SyncProcessor(LDMSAgent.appContext, Requests.SYNC_HARDWARE,service,jobParameters);
		} else if (request.equalsIgnoreCase(Requests.SYNC_HARD_SOFT)) {
			processor = new SyncProcessor(LDMSAgent.appContext, Requests.SYNC_HARD_SOFT,service,jobParameters);
		}
		
		// UNENROLL leaves processor null on purpose, so only truly unmatched requests log an
		// error.
		if (processor == null) {
			if (!request.equalsIgnoreCase(Requests.UN_ENROLL)) {
				logger.error("Processor not found for notification request '" + request + "'");
			}
			return;
		}
		
		// Process the request
		processor.processSMS(null, null);
	}
	
	/**
	 * Static synchronized, so concurrent calls run one after another on the class lock. The stop
	 * flag lives in PropertyStore, so once set every later call takes the early-return branch.
	 * okCloseCheck true makes a repeated call check the close preference and send the close intent
	 * again if the activity has not received it.
	 */
	public synchronized static void disableAdminAndCloseApp(Context context, boolean okCloseCheck) {
		logger.debug("Shutdown begins PID=" + android.os.Process.myPid());

		if("true".equals(PropertyStore.getItem("AfWStandadStop"))){
			logger.debug("Another attempt to shutdown, one already in progress. Ignoring.");

			if(okCloseCheck) {
				SharedPreferences closeActivityPrefs = context.getSharedPreferences(SHARED_PREF_CLOSE_ACTIVITY_STATE, Context.MODE_PRIVATE);
				if (closeActivityPrefs.getBoolean(CLOSE_ACTIVITY_KEY, false)) {
					logger.debug("Other panel received close command, all good");
				} else {
					logger.debug("Other panel has not received close command, sending intent");
					sendCloseIntent(context);
				}
			} else {
				logger.debug("okCloseCheck is false");
			}

			return;
		}

		// Set before the steps run, so a call that fails partway still blocks any further attempt.
		PropertyStore.setItem("AfWStandadStop","true");

		//1. unregister from notifications
		GcmRegReceiver.unregister();

		//2. clean all app data
		ApplicationDataManager.getInstance().cleanApplicationData(context, false);

		//3. disable device admin
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Admin is dropped after the data cleanup.
		dpm.removeActiveAdmin(new ComponentName(context, DeviceAdmin.class));

		//4. finish activity
		sendCloseIntent(context);
	}

	private static void sendCloseIntent(Context context){
		logger.debug("About to send closing intent");

		Intent closeIntent = new Intent(context, CloseActivity.class);
		// NEW_TASK lets a non-activity context start the activity; CLEAR_TASK replaces any
		// existing task of the app with CloseActivity.
		closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		context.startActivity(closeIntent);
	}

	private static void removeWorkProfile(){
		DevicePolicyManager dpm = (DevicePolicyManager) LDMSAgent.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Reached only after parseRequest confirmed this package is profile owner; wipeData from a
		// profile owner removes that managed profile.
		dpm.wipeData(0);
	}

}
