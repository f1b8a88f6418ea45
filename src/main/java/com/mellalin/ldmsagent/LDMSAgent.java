/*
 * Application that wires up the agent when the process starts and holds static state that the rest
 * of the agent reaches through static helpers. onCreate sets appContext and the local broadcast
 * manager first, then initializes the policy APIs. On Android O and later it registers a GCM
 * receiver and a sync-complete receiver, drains GCM bundles queued earlier, and builds the
 * enforcement and SMS services in-process; on older versions it starts those as services instead.
 * The static helpers need onCreate to have run because they dereference appContext or
 * _broadcastManager. Android for Work helpers classify device or profile ownership and map the
 * result to localized strings by array index.
 */
package com.mellalin.ldmsagent;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Toast;

import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.activities.WifiCredentialsActivity;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.api.PhoneAPI;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.receivers.CustomGcmReceiver;
import com.mellalin.ldmsagent.service.MellalinGcmListenerService;
import com.mellalin.ldmsagent.service.ServiceBoot;
import com.mellalin.ldmsagent.service.ServicePolicyEnforcement;
import com.mellalin.ldmsagent.sms.intercept.android.SMSInterceptService;
import com.mellalin.ldmsagent.utils.AgentShared;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

public class LDMSAgent extends Application
{
	private static Logger _logger = Logger.getLogger(LDMSAgent.class);

	/**
	 * Set at the start of onCreate, so getInstance returns null before the Application has been
	 * created.
	 */
	private static LDMSAgent _instance;
	/**
	 * These two instances are used only on Android O and later, are built lazily by the reinit
	 * methods, and are reset to null in onTerminate.
	 */
	private static ServicePolicyEnforcement _servicePolicyEnforcement;
	private static SMSInterceptService _serviceSMSIntercept;
	private static LocalBroadcastManager _broadcastManager;
	private AlertDialog _alertDialog;
	private CustomGcmReceiver _customGcmReceiver;
	private OnSyncCompleted _syncReceiver;

	//Queued GCM messages and the sent times of the messages already handled
	public static AtomicInteger _gcmRegFlag = new AtomicInteger(0);
	/**
	 * Bundles waiting here are drained by AsyncRunQueuedGcmJobs. A bundle whose sent time (from
	 * Utils.getSentTime) is already in _gcmId is dropped rather than scheduled, and _gcmRegFlag
	 * becomes 1 once that drain task finishes.
	 */
	public static ConcurrentLinkedQueue<Bundle> _gcmData = new ConcurrentLinkedQueue<>();
	public static ConcurrentSkipListSet<Long> _gcmId = new ConcurrentSkipListSet<>();

	/**
	 * Null until onCreate runs; getArrayId returns -1 in that case, and the other static helpers
	 * would fail on it.
	 */
	public static Context appContext;
	public static final String APP_MODE_USER = "user";
	public static final String OEM_MODE_SAMSUNG = "samsung";
	public static final String OEM_MODE_STOCK = "stock";
	public static final String DNS_TEXT_ENROLL_KEY = "android-enroll";
	public static final String GCM_SENTTIME = "google.sent_time";

	/**
	 * Lollipop (API 21) and later get the white icon; earlier versions get the other drawable.
	 */
	public static final int getNotificationIcon() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return R.drawable.white_icon;
		} else {
			return R.drawable.ic_stat_notify;
		}
	}

	/**
	 * Handles the broadcast sent when the sync process has completed.
	 */
	private class OnSyncCompleted extends BroadcastReceiver
	{
		/**
		 * Runs for each SYNC_COMPLETE local broadcast, which is registered only on Android O and
		 * later. It handles Wi-Fi prompts first, then the Exchange policy, then shows a toast if a
		 * software policy points at an APK.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			_logger.debug("onReceive Sync LDMSAgent");

			handleWiFiPolicy(context, intent);
			handleExchangePolicy();

            if (softwarePolicyExist()) {
				Toast.makeText(context, context.getString(R.string.new_software), Toast.LENGTH_SHORT).show();
            }
		}

		private boolean softwarePolicyExist() {
			List<Policy> mPolicies = APIFactory.getPolicyApi().getSoftwarePolicies();
			if (mPolicies != null) {
			    for (Policy item : mPolicies) {
			        String url = item.getPropertyValue("policy.software.app.url");
					if (url != null) {
						String[] fileName = url.split("/");
						for (String part : fileName) {
                            if (part.indexOf(".apk") != -1) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

		/**
		 * Only policies with an EAP credential type are considered. The broadcast intent passed in
		 * is itself retargeted at WifiCredentialsActivity and started, so any extras it already
		 * carries go along with the Wi-Fi extras.
		 */
		private void handleWiFiPolicy(Context context, Intent intent) {
			for (Policy wifiPolicy : APIFactory.getPolicyApi().getWifiPolicies()) {
				if (PropertyStore.haveEapCredType(wifiPolicy)) {
					String username = wifiPolicy.getPropertyValue("policy.wifi.username");
					String password = wifiPolicy.getPropertyValue("policy.wifi.password");
					// The state is read from the raw property map, not through getPropertyValue.
					String state = (String) wifiPolicy.getProperties().get("prop.wifi.creds.state");
					boolean startAlert = false;
					if (Utils.isNullOrEmpty(state)) {
						_logger.debug("Wifi credentials state info not available");
					} else {
						boolean reqUsername = false;
						boolean reqPassword = false;
						// "prompt.required.both" clears both fields so the user must enter both.
						// "prompt.required.un.prefill" keeps the policy username as a prefill and
						// clears only the password. Every other state, including
						// "prompt.use.new.un.and.pw", leaves startAlert false.
						if (state.equals("prompt.required.both")) {
							reqUsername = reqPassword = true;
							password = username = "";
							_logger.debug("Requiring Wifi credentials dialog (both)");
						} else if (state.equals("prompt.required.un.prefill")) {
							reqUsername = true;
							password = "";
							_logger.debug("Requiring Wifi credentials dialog (un prefill)");
						} else if (state.equals("prompt.use.new.un.and.pw")) {
							_logger.debug("Wifi credentials from policy");
						} else {
							_logger.debug("No action for credentials");
						}
						startAlert = reqUsername || reqPassword;
					}

					if (startAlert) {
						String guid = wifiPolicy.getGuid();
						String ssid = wifiPolicy.getPropertyValue("policy.wifi.ssid");
						intent.setClass(context, WifiCredentialsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("wifiGuid", guid);
						intent.putExtra("wifiSsid", ssid);
						// Null policy values become empty strings, so the activity always receives
						// non-null extras.
						intent.putExtra("wifiUsername", (username == null) ? "" : username);
						intent.putExtra("wifiPassword", (password == null) ? "" : password);
						context.startActivity(intent);
					}
				}
			}
		}

		/**
		 * Only the first Exchange policy is read. An empty list falls to the else branch, which
		 * only logs.
		 */
		private void handleExchangePolicy() {
			List<Policy> policies = APIFactory.getPolicyApi().getExchangePolicies();
			if (policies.size() > 0) {
				Policy pol = policies.get(0);
				String guid = pol.getGuid();
				String enforced = pol.getPropertyValue("prop.enforced");
				String host = pol.getPropertyValue("policy.email.exchange.host");
				String name = pol.getName();

				if (enforced != null) {
					Boolean policyState = Boolean.parseBoolean(enforced);
				}

            } else {
                _logger.debug("TouchDown package not found on device");
            }
        }
	}

	/**
	 * Handles enqueued gcm messages
	 */
	private class AsyncRunQueuedGcmJobs extends AsyncTask<Void, Void, Void> {
		/**
		 * Waits 5 seconds before draining. If the wait is interrupted, the method returns early
		 * with the queue untouched, and onPostExecute still sets the flag.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				_logger.error("Can't process bundles", e);
				return null;
			}
			try {
				//Ensure that we handle any GCM messages received but not delivered
				while ( true ) {
					Bundle newBundle = LDMSAgent._gcmData.poll();
					if (newBundle == null) {
						break;
					}
					long sentTime = Utils.getSentTime(newBundle);
					if ( ! LDMSAgent._gcmId.contains(sentTime) ) {
						_logger.debug("Scheduling an early GCM job");
						Utils.scheduleGcmJob(appContext, newBundle);
					}
				}

			} catch (Exception e) {
				_logger.error("Unexpected error", e);
			}
			return null;
		}

		/**
		 * Runs on the main thread after doInBackground returns and marks the startup drain as done
		 * by setting the flag to 1.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			LDMSAgent._gcmRegFlag.set(1);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// These must be set before anything below, because the receivers and the static helpers
		// read appContext and _broadcastManager.
		_instance = this;
		appContext = getApplicationContext();
		// On Android O and later the listener service component is disabled (without killing the
		// app), and GCM is received instead by the CustomGcmReceiver registered below.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			_logger.debug("Removing listener when running newer Android version");
			PackageManager pm = getPackageManager();
			ComponentName componentName = new ComponentName(this, MellalinGcmListenerService.class);
			pm.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
		_broadcastManager = LocalBroadcastManager.getInstance(appContext);

		// The Android for Work state is only logged here.
		AFW_STATES status = getAndroidForWorkState(appContext);
		_logger.debug("Detected AfW State onCreate agent: " + status);

		// Policy storage is initialized before enforcement and before the sync receiver, whose
		// handler queries policies.
		APIFactory.getPolicyApi().initialize();
		APIFactory.getPolicyEnforcementApi().initialize(this);

		//Setup GCM receiver and sync receiver
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The GCM receiver is registered on the app context, and the sender must hold the c2dm
			// SEND permission. The sync receiver goes through the local broadcast manager, so only
			// in-app broadcasts reach it.
			_customGcmReceiver = new CustomGcmReceiver();
			LDMSAgent.registerBroadcastReceiverAppContext(_customGcmReceiver,
					new IntentFilter("com.google.android.c2dm.intent.RECEIVE"),
					"com.google.android.c2dm.permission.SEND");
			_syncReceiver = new OnSyncCompleted();
			LDMSAgent.registerBroadcastReceiver(_syncReceiver,
					new IntentFilter(Broadcast.SYNC_COMPLETE));

			//Async job to consume earlier GCM messages
			new AsyncRunQueuedGcmJobs().execute();
		}

		// Services start only on a registered device. Android O and later build in-process
		// instances, while older versions start ServiceBoot, ServicePolicyEnforcement and
		// SMSInterceptService with startService.
		if ( PhoneAPI.isRegistered() ) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				_logger.info("Skipping ServiceBoot service...");
				_logger.info("Initializing ServicePolicyEnforcement...");
				reinitServicePolicyEnforcement(getApplicationContext());
				_logger.info("Initializing SMSInterceptService...");
				reinitServiceSMSIntercept();
			} else {
				_logger.info("Starting ServiceBoot service...");
				this.startService(new Intent(this.getApplicationContext(), ServiceBoot.class));

				_logger.info("Starting policy enforcement service...");
				this.startService(new Intent(this.getApplicationContext(), ServicePolicyEnforcement.class));

				_logger.info("Starting SMS intercept service...");
				this.startService(new Intent(this.getApplicationContext(), SMSInterceptService.class));
			}
		}
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		_logger.debug("Terminating");

		// Mirrors the O-only registration in onCreate. Clearing the two service fields lets the
		// reinit methods build fresh instances. PropertyStore is disposed on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			LDMSAgent.unregisterBroadcastReceiverAppContext(_customGcmReceiver);
			_customGcmReceiver = null;
			LDMSAgent.unregisterBroadcastReceiver(_syncReceiver);
			_syncReceiver = null;
			_servicePolicyEnforcement = null;
			_serviceSMSIntercept = null;
		}
		PropertyStore.dispose();
	}
	
	
	public static LDMSAgent getInstance()
	{
		return _instance;
	}
	
	/**
	 * Creates and initializes the instance only when the field is null, so repeated calls do
	 * nothing until onTerminate clears it.
	 */
	public static void reinitServicePolicyEnforcement(Context context) {
		if (_servicePolicyEnforcement == null) {
			_servicePolicyEnforcement = new ServicePolicyEnforcement();
			_servicePolicyEnforcement.init(context);
		}
	}
	public static void reinitServiceSMSIntercept() {
		if (_serviceSMSIntercept == null) {
			_serviceSMSIntercept = new SMSInterceptService();
			_serviceSMSIntercept.init();
		}
	}

	public boolean isAppEDMCompatible() {
		// True when not in Samsung OEM mode, or on Samsung when the "enterprise_policy" system
		// service is available.
		return !Utils.OEMMode.isOEMSamsung(getApplicationContext()) || getApplicationContext().getSystemService("enterprise_policy") != null;
	}
	
	/**
	 * Sends a system-wide broadcast through the app context, unlike sendBroadcast, which stays
	 * inside the app through LocalBroadcastManager.
	 */
	public static void sendGlobalBroadcast(Intent intent) {
		appContext.sendBroadcast(intent);
	}

	/**
	 * Copies each map entry into the intent as a Serializable extra; data must be non-null.
	 */
	public static void sendBroadcast(String action, HashMap<String, Serializable> data) {
		_logger.debug("Sending Broadcast: " + action);
		Intent intent = new Intent(action);
		for (String key : data.keySet()) {
			intent.putExtra(key, data.get(key));
		}
		_broadcastManager.sendBroadcast(intent);
	}

	public static void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		_broadcastManager.registerReceiver(receiver, filter);
	}
	
	/**
	 * A null receiver is ignored.
	 */
	public static void unregisterBroadcastReceiver(BroadcastReceiver receiver) {
		if (receiver != null) {
			_broadcastManager.unregisterReceiver(receiver);
		}
	}

	public static void registerBroadcastReceiverAppContext(BroadcastReceiver receiver, IntentFilter filter, String requiredPermission) {
		appContext.registerReceiver(receiver, filter, requiredPermission, null);
	}

	/**
	 * The receiver must currently be registered on the app context, because
	 * Context.unregisterReceiver throws IllegalArgumentException otherwise.
	 */
	public static void unregisterBroadcastReceiverAppContext(BroadcastReceiver receiver) {
		appContext.unregisterReceiver(receiver);
	}

	/**
	 * Proceeds only when a token is given, the device has a secure lock, and the device is
	 * currently unlocked. The status is stored as "Setting" before decoding. A decode failure
	 * leaves token null, so nothing further happens. The decoded token must be at least 32 bytes;
	 * for example, a 44-character padded Base64 string decodes to 32 bytes and passes. On success
	 * the method opens PagedActivity with ActivateTokenAndroid8 set.
	 */
	@TargetApi(26)
	public static void setAndroidUnlockToken(final Context context, final String base64Token) {
		if (null == base64Token) return;
		KeyguardManager kgm = context.getSystemService(KeyguardManager.class);
		if (!kgm.isDeviceSecure()) {
			_logger.warn("Unable to set unlock token because device is not secure");
			return;
		}
		if (kgm.isDeviceLocked()) {
            _logger.warn("Unable to set unlock token because device is locked");
            return;
		}
		PropertyStore.setItem("Android8.Unlock.Token.Activation.Status", "Setting");
		byte[] token = null;
		try {
			token = Base64.decode(base64Token, 0);
		}
		catch (IllegalArgumentException ex) {
			_logger.error("Bad unlock token format", ex);
		}
		if (null != token && token.length < 32) {
			_logger.error("Binary token length is too short, must be 32 or more bytes");
			return;
		}
		if (null != token) {
			_logger.debug("Have token of length " + token.length);
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			if (dpm.setResetPasswordToken(DeviceAdmin.getComponentName(context), token)) {
				Intent intent = new Intent(context, PagedActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("ActivateTokenAndroid8", true);
				_logger.debug("Will attempt to start activity");
				context.startActivity(intent);
			}
			else {
				_logger.error("Unable to set password token");
			}
		}
	}

	/**
	 * Indices are fixed per case (UNKNOWN 0, ENABLED 1, DISABLED 2, NOT_SUPPORTED 3, NOT_AFW 4),
	 * so the afw_states array needs at least five entries in that order.
	 */
	public static String getState(AFW_STATES state) {
		Context c = LDMSAgent.appContext;
		String[] afwStates = c.getResources().getStringArray(LDMSAgent.getArrayId("afw_states"));
		switch (state) {
			case ENABLED:
				return afwStates[1];
			case DISABLED:
				return afwStates[2];
			case NOT_SUPPORTED_IN_OS_VERSION:
				return afwStates[3];
			case NOT_AFW_BUILD:
				return afwStates[4];
			case UNKNOWN:
			default:
				return afwStates[0];
		}
	}

	/**
	 * The afw_types array needs at least six entries, indexed 0 for UNKNOWN through 5 for
	 * NOT_AFW_BUILD.
	 */
	public static String getType(AFW_TYPES type) {
		Context c = LDMSAgent.appContext;
		String[] afwTypes = c.getResources().getStringArray(LDMSAgent.getArrayId("afw_types"));
		switch (type) {
			case PROFILE_OWNER:
				return afwTypes[1];
			case DEVICE_OWNER:
				return afwTypes[2];
			case NONE:
				return afwTypes[3];
			case NOT_SUPPORTED_IN_OS_VERSION:
				return afwTypes[4];
			case NOT_AFW_BUILD:
				return afwTypes[5];
			case UNKNOWN:
			default:
				return afwTypes[0];
		}
	}

	/**
	 * Looks the array up by name in this package. getIdentifier returns 0 when no such resource
	 * exists, and the method returns -1 when there is no context yet.
	 */
	public static int getArrayId(String arrayRes) {
		if(appContext == null) {
			return -1;
		}
		else {
			return appContext.getResources().getIdentifier(arrayRes, "array", appContext.getPackageName());
		}
	}

	/**
	 * Decision order: not an AfW build gives NOT_AFW_BUILD; before Lollipop gives
	 * NOT_SUPPORTED_IN_OS_VERSION; device owner or profile owner gives ENABLED; neither gives
	 * DISABLED. Any exception is logged and gives UNKNOWN.
	 */
	public static AFW_STATES getAndroidForWorkState(Context context) {

		if (AgentShared.isAndroidForWork()) {
			try {
				_logger.debug("Build Version SDK INT: " + Build.VERSION.SDK_INT);
				String pkgName = DeviceAdmin.getComponentName(context).getPackageName();
				_logger.debug("Package Name: " + pkgName);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Device and profile owner checks need Lollipop or later
					DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
					boolean isDeviceOwner = dpm.isDeviceOwnerApp(pkgName);
					boolean isProfileOwner = dpm.isProfileOwnerApp(pkgName);
					if (isDeviceOwner || isProfileOwner) {
						if (isDeviceOwner) _logger.debug("Device owner app");
						else _logger.debug("Profile owner app");
					}

					if (!dpm.isProfileOwnerApp(pkgName)
							&& !dpm.isDeviceOwnerApp(pkgName)) {
						return AFW_STATES.DISABLED;
					} else {
						return AFW_STATES.ENABLED;
					}
				} else {
					return AFW_STATES.NOT_SUPPORTED_IN_OS_VERSION;
				}
			} catch (Exception e) {
				_logger.error(e);
				return AFW_STATES.UNKNOWN;
			}
		} else {
			return AFW_STATES.NOT_AFW_BUILD;
		}
	}

	/**
	 * Uses the same decision order as getAndroidForWorkState, but reports which kind of owner the
	 * app is. Device owner wins if both checks are true, and exceptions give UNKNOWN without
	 * logging.
	 */
	public static AFW_TYPES getAndroidForWorkType(Context context) {
		if (AgentShared.isAndroidForWork()) {
			try {
				String pkgName = DeviceAdmin.getComponentName(context).getPackageName();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
					boolean isDeviceOwner = dpm.isDeviceOwnerApp(pkgName);
					boolean isProfileOwner = dpm.isProfileOwnerApp(pkgName);

					if (!isDeviceOwner && !isProfileOwner) {
						return AFW_TYPES.NONE;
					}
					return isDeviceOwner ? AFW_TYPES.DEVICE_OWNER : AFW_TYPES.PROFILE_OWNER;
				} else {
					return AFW_TYPES.NOT_SUPPORTED_IN_OS_VERSION;
				}
			} catch (Exception e) {
				return AFW_TYPES.UNKNOWN;
			}
		} else {
			return AFW_TYPES.NOT_AFW_BUILD;
		}
	}

	public enum AFW_STATES {
		UNKNOWN,
		ENABLED,
		DISABLED,
		NOT_SUPPORTED_IN_OS_VERSION,
		NOT_AFW_BUILD
	}

	public enum AFW_TYPES {
		UNKNOWN,
		PROFILE_OWNER,
		DEVICE_OWNER,
		NONE,
		NOT_SUPPORTED_IN_OS_VERSION,
		NOT_AFW_BUILD
	}

	/**
	 * Action names for the local broadcasts sent through sendBroadcast. SYNC_COMPLETE is the
	 * action OnSyncCompleted listens for, and Keys holds extra names.
	 */
	public interface Broadcast
	{
		public interface Keys
		{
			public final static String STATUS = "Status";
		}
		
		public final static String SYNC_STARTED = "syncStarted";
		public final static String SYNC_COMPLETE = "syncComplete";
	}
}
