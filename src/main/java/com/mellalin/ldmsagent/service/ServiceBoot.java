/*
 * Runs a bound, sticky Android service that keeps two repeating timers for a registered device:
 * one syncs with the server and one queries the device. Both paths end in PhoneAPI.query, with
 * this service as the callback. Timer tasks fire on Timer threads but post their work to Handlers
 * created with the service. A shared isProcessingQuery flag, cleared in queryComplete, keeps a
 * second query from starting while one is in flight. Periods come from the client behavior policy
 * in onCreate and can later be replaced through SetTimerIntervals. A sync-complete broadcast
 * triggers Wi-Fi credential prompts, the Exchange policy read, a new-software toast and a
 * kiosk-mode check that shows or dismisses a password overlay dialog.
 */
package com.mellalin.ldmsagent.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.activities.WifiCredentialsActivity;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.api.PhoneAPI;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.callback.IQueryCallback;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceBoot extends Service implements IQueryCallback {
	private static Logger logger = Logger.getLogger(ServiceBoot.class);
	
	private OnSyncCompleted _syncReceiver;
	private OnCheckKioskMode _kioskReceiver;
	/**
	 * Set in onCreate and handed out by getInstance, so other code can reach the running service
	 * without binding.
	 */
	private static ServiceBoot sInstance;
	/**
	 * Latest kiosk password dialog; checkForKioskMode reads it to decide whether a prompt is
	 * already on screen.
	 */
	private AlertDialog _alertDialog;
	
	private ContactWebServicesTask mContactWebServicesTask;
	private Timer mContactWebServicesTimer;
	/**
	 * One minute in milliseconds (60,000). The device query first runs after one delay, and the
	 * server contact after two.
	 */
	private final long mDelay = 1000 * 60 * 1;
	/**
	 * The client behavior policy's defaults, six hours and one hour, until onCreate reads the policy.
	 */
	private long mContactWebServicesPeriod = 360 * 1000 * 60;

	private final IBinder mBinder = new ServiceBinder();
	
	private Handler handler = new Handler();
	private Handler handler2 = new Handler();
	private HandlerThread mUpdateNowThread;
	private boolean isDestroyed;
	/**
	 * Shared by both timer paths. It is set before PhoneAPI.query and cleared only in
	 * queryComplete, so while it is true both paths skip starting a query.
	 */
	private boolean isProcessingQuery = false;
	/**
	 * Set whenever a server sync is requested, even if a query is already running, and cleared in
	 * queryComplete.
	 */
	private boolean isSendData = false;
	
	private QueryPhonesContextTask mQueryPhonesContextTask;
	private Timer mQueryPhonesContextTimer;
	/**
	 * Default query period of 60 minutes (3,600,000 ms).
	 */
	private long mQueryPhonesContextPeriod = 60 * 1000 * 60;
	
    /**
     * Gives clients bound in the same process direct access to this service instance.
     */
    public class ServiceBinder extends Binder {
    	public ServiceBoot getService() {
            return ServiceBoot.this;
        }
    }
    
    public void onCreate() {
    	super.onCreate();
    	sInstance=this;
    	
    	_syncReceiver = new OnSyncCompleted();
    	// Constructing this receiver already runs checkForKioskMode, so a device in kiosk mode
    	// gets the password prompt as soon as the service is created.
    	_kioskReceiver = new OnCheckKioskMode();
    	// Only the sync receiver is registered here; onSyncCompleted runs whenever the
    	// "syncComplete" action is broadcast.
    	LDMSAgent.registerBroadcastReceiver(_syncReceiver, new IntentFilter("syncComplete"));
    	
    	//start the Update Now handler thread
    	 mUpdateNowThread = new HandlerThread("UpdateNowHandler");
    	 // The thread is stopped in onDestroy, so onCreate must have run before the service is
    	 // destroyed.
    	 mUpdateNowThread.start();
    	 
    	 isDestroyed = false;
    	 // Placeholder timers and tasks; onStartCommand cancels and replaces them before anything
    	 // is scheduled.
    	 mContactWebServicesTimer = new Timer();
    	 mContactWebServicesTask = new ContactWebServicesTask();
    	 mQueryPhonesContextTimer = new Timer();
    	 mQueryPhonesContextTask = new QueryPhonesContextTask();
    	 
    	 //using client behavior policy contact time
    	 Policy policy = APIFactory.getPolicyApi().getClientBehaviorPolicy();
    	 if (policy != null) {
    		String strClientBehaviorConnectPeriod = policy.getPropertyValue("policy.client.connect.period");
    		// The property is in minutes; a missing or unparsable value falls back to 360. For
    		// example, "30" gives 30 * 1000 * 60 = 1,800,000 ms.
    		long clientBehaviorConnectPeriod = strClientBehaviorConnectPeriod != null ? Utils.tryParseLong(strClientBehaviorConnectPeriod, 360) : 360;
    		mContactWebServicesPeriod = clientBehaviorConnectPeriod * 1000 * 60;
    		
    		String strClientBehaviorQueryPeriod = policy.getPropertyValue("policy.client.query.period");
    		// Same conversion for the query period, defaulting to 60 minutes, so "15" gives
    		// 900,000 ms.
    		long clientBehaviorQueryPeriod = strClientBehaviorQueryPeriod != null ? Utils.tryParseLong(strClientBehaviorQueryPeriod, 60) : 60;
    		mQueryPhonesContextPeriod = clientBehaviorQueryPeriod * 1000 * 60;
    	 }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	logger.info("SERVICE STARTED");
    	
    	//Check if device is registered, if not no need to start timer. Just shut it down.
    	if (!PhoneAPI.isRegistered()) {
    		logger.info("SERVICE STOPPED - DEVICE NOT REGISTERED");
    		stopSelf();
    		return Service.START_STICKY;
    	}
    	 	
    	try {
    		//Timer and Task to contact the webservice
    		if (mContactWebServicesTimer != null) {
    			mContactWebServicesTimer.cancel();
    			mContactWebServicesTimer.purge();
    			mContactWebServicesTimer = null;
    			mContactWebServicesTask = null;
    		}
    		
    		mContactWebServicesTask = new ContactWebServicesTask();
    		mContactWebServicesTimer = new Timer();
    		
    		// Fresh Timer and task on every start, because a cancelled Timer cannot schedule again
    		// and a TimerTask cannot be scheduled twice. This also keeps repeated start commands
    		// from stacking timers. The first contact runs after 2 minutes (mDelay * 2 = 120,000
    		// ms). If no client behavior policy existed in onCreate, the default periods apply.
    		mContactWebServicesTimer.schedule(mContactWebServicesTask, (mDelay * 2), mContactWebServicesPeriod);
    		
    		// Same replacement for the query timer, which first fires after one minute instead of
    		// two.
    		if (mQueryPhonesContextTimer != null) {
    			mQueryPhonesContextTimer.cancel();
    			mQueryPhonesContextTimer.purge();
    			mQueryPhonesContextTimer = null;
    			mQueryPhonesContextTask = null;
    		}
    		
    		mQueryPhonesContextTask = new QueryPhonesContextTask();
    		mQueryPhonesContextTimer = new Timer();
    		
    		mQueryPhonesContextTimer.schedule(mQueryPhonesContextTask, mDelay, mQueryPhonesContextPeriod);
    		
    	} catch  (Exception e) {
    		logger.error(e.getMessage());
    	}
    	
		return Service.START_STICKY;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Cancelling the timers stops future ticks. setDestroyed(true) makes a tick already running on
	 * a timer thread skip posting its work.
	 */
	public void onDestroy() {
        if (mContactWebServicesTimer != null)
        	mContactWebServicesTimer.cancel();
    	
        if (mQueryPhonesContextTimer != null)
        	mQueryPhonesContextTimer.cancel();

        mUpdateNowThread.quit();
		
		LDMSAgent.unregisterBroadcastReceiver(_syncReceiver);

		try {
			unregisterReceiver(_kioskReceiver);
		} catch (Exception e) { 
			//ignored if the kiosk receiver wasn't registered
		}
		
		setDestroyed(true);
		logger.debug("Service Destroy");
		super.onDestroy();
	}
	
	public boolean isDestroyed() {
		return isDestroyed;
	}

	public void setDestroyed(boolean isDestroyed) {
		this.isDestroyed = isDestroyed;
	}
	
	/**
	 * Runs on the Timer's background thread and hands the work to handler, so contactWebServices
	 * runs on the thread that created the service.
	 */
	private class ContactWebServicesTask extends TimerTask{
		private Runnable runnable = new Runnable() {
			public void run() {
				contactWebServices();
			}
		};
		
		//posts the web service contact to the main handler unless the service is destroyed
		@Override
		public void run() {
			if(!isDestroyed()) {
				handler.post(runnable);
			}
		}
	}
	
	private class QueryPhonesContextTask extends TimerTask{
		private Runnable runnable = new Runnable() {
			public void run() {
				queryPhonesContext();
			}
		};
		
		//posts the device query to the main handler unless the service is destroyed
		@Override
		public void run() {
			if(!isDestroyed()) {
				handler2.post(runnable);
			}
		}
	}
	
	/**
	 * A device query starts only when no other query is in flight. The flag stays set until
	 * PhoneAPI calls queryComplete.
	 */
	private void queryPhonesContext() {
		if (!isProcessingQuery) {
			isProcessingQuery = true;
			logger.debug("Querying device");
			PhoneAPI.query(this);
		}
	}
	
	/**
	 * No sync is attempted during blackout hours. Outside them, if a query is already running, no
	 * new one starts, though isSendData stays set until queryComplete.
	 */
	private synchronized void contactWebServices() {
		if (!isBlackoutTime()) {
			isSendData = true;
			if (!isProcessingQuery) {
				isProcessingQuery = true;
				logger.debug("Syncing with server");
				PhoneAPI.query(this);
			}
		}
	}
	public static ServiceBoot getInstance() {
		return sInstance;
	}

	/**
	 * Reads the start and end hours from the client behavior policy and compares them to the local
	 * hour of day. A missing, empty, "-1" or unparsable value on either side means no blackout.
	 * With start 9 and end 17, hours 9 to 16 are blacked out. With start 22 and end 6, the range
	 * wraps past midnight: 23 and 5 are blacked out, 6 is not. When start equals end, the wrapped
	 * branch matches every hour.
	 */
	private boolean isBlackoutTime()
	{
		//check if current time is in timer blackout
		Policy clientBehaviorPolicy = null;
		boolean is_blackout = false;
		String ts = null;
		String te = null;
		clientBehaviorPolicy = APIFactory.getPolicyApi().getClientBehaviorPolicy();
		if (clientBehaviorPolicy != null) {
			ts = clientBehaviorPolicy.getPropertyValue("policy.client.blackout.start");
			te = clientBehaviorPolicy.getPropertyValue("policy.client.blackout.end");
		}
		int s = -1, e = -1;
		if(ts == null || ts.equals("") || ts.equals("-1")){
			return is_blackout;
		}else{
			try{
				s = Integer.parseInt(ts);
			}
			catch(NumberFormatException nfe) {}
		}
		if(te == null || te.equals("") || te.equals("-1")){
			return is_blackout;
		}else{
			try{
				e = Integer.parseInt(te);
			}
			catch(NumberFormatException nfe) {}
		}
		if (s != -1 && e!= -1)
		{
			int c = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// The end hour is exclusive in both branches; the start hour is inclusive.
			if(s<e){
				if(c>=s && c<e){
					is_blackout = true;
					return is_blackout;
				}
			}else{
				if( (c>=s && c<24) || (c>=0 && c<e) ){
					is_blackout = true;
					return is_blackout;
				}
			}
		}
		return is_blackout;		
	}	
	
	/**
	 * Periods here are in milliseconds, not minutes. Only a period that differs from the current
	 * one restarts its timer, so passing the current values reschedules nothing. A restarted
	 * contact timer first fires after 61 minutes, and a restarted query timer after 60 minutes.
	 */
	public void SetTimerIntervals(long contactWebServicesPeriod, long queryPhonesContextPeriod) {
		try {
			 //have timer intervals changed?
			 if (contactWebServicesPeriod != mContactWebServicesPeriod) {
				 mContactWebServicesPeriod = contactWebServicesPeriod;
				 
				 if (mContactWebServicesTimer != null) {
					 mContactWebServicesTimer.cancel();
					 mContactWebServicesTimer.purge();
					 mContactWebServicesTimer = null;
					 mContactWebServicesTask = null;
				 }

				 //Timer and Task to contact the webservice
				 mContactWebServicesTask = new ContactWebServicesTask();
				 mContactWebServicesTimer = new Timer();
				 mContactWebServicesTimer.schedule(mContactWebServicesTask, (1000 * 60 * 61), mContactWebServicesPeriod);
			 }
			 
			 if (queryPhonesContextPeriod != mQueryPhonesContextPeriod) {
				 mQueryPhonesContextPeriod = queryPhonesContextPeriod;
				 
				 if (mQueryPhonesContextTimer != null) {
					 mQueryPhonesContextTimer.cancel();
					 mQueryPhonesContextTimer.purge();
					 mQueryPhonesContextTimer = null;
					 mQueryPhonesContextTask = null;
				 }
				 
				 mQueryPhonesContextTask = new QueryPhonesContextTask();
				 mQueryPhonesContextTimer = new Timer();
				 // Zero or negative periods make schedule throw. The catch below only logs it, and
				 // the timer just replaced stays unscheduled.
				 mQueryPhonesContextTimer.schedule(mQueryPhonesContextTask, (1000 * 60 * 60), mQueryPhonesContextPeriod);
			 }
		 }
		 catch (Exception e) {
			 logger.error(e.getMessage());
		 }
	}
	
	/**
	 * Handles each completed sync in a fixed order: Wi-Fi credential prompts, the Exchange policy,
	 * the new-software toast, then the kiosk check.
	 */
	private class OnSyncCompleted extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.debug("onReceive Sync ServiceBoot");
			
			handleWiFiPolicy(context, intent);
			handleExchangePolicy();
			
			if (softwarePolicyExist()) {
				Toast.makeText(context, context.getString(R.string.new_software), Toast.LENGTH_SHORT).show();
			}
			
			checkForKioskMode();
		}

		private boolean softwarePolicyExist() {
			List<Policy> policies = APIFactory.getPolicyApi().getSoftwarePolicies();
			if (policies == null) return false;
			//check if any app type is android (for simplicity just check for .apk extension)
			for (Policy policy : policies) {
				String urlProp = policy.getPropertyValue("policy.software.app.url");
				if (urlProp == null) continue;
				String[] apps = urlProp.split("/");
				for (String app : apps) {
					if (app.indexOf(".apk") != -1) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Only 802.1xEAP policies are considered. "prompt.required.both" blanks both credentials,
		 * and "prompt.required.un.prefill" keeps the policy username but blanks the password; only
		 * these two states open WifiCredentialsActivity. The received broadcast intent itself is
		 * redirected to the activity and started, with null credentials sent as empty strings.
		 */
		private void handleWiFiPolicy(Context context, Intent intent) {
			List<Policy> wifiPolicies = APIFactory.getPolicyApi().getWifiPolicies();
			for (Policy wifiPolicy : wifiPolicies) {
				String securityProperty = wifiPolicy.getPropertyValue("policy.wifi.security"); 
				if (securityProperty != null && securityProperty.equalsIgnoreCase("802.1xEAP")) {
					boolean locallyDefined = false;
					String wifiGuid = wifiPolicy.getGuid();
					String wifiSsid = wifiPolicy.getPropertyValue("policy.wifi.ssid");
					String wifiUsername = wifiPolicy.getPropertyValue("policy.wifi.username");
					String wifiPassword = wifiPolicy.getPropertyValue("policy.wifi.password");
					String credsState = wifiPolicy.getProperties().get("prop.wifi.creds.state");
					
					if (Utils.isNullOrEmpty(credsState)) {
						logger.debug("Wifi credentials state info not available");
					} else {
						if (credsState.equals("prompt.required.both")) {
							wifiUsername = "";
							wifiPassword = "";
							locallyDefined = true;
							logger.debug("Requiring Wifi credentials dialog (both)");
						} else if (credsState.equals("prompt.required.un.prefill")) {
							wifiPassword = "";
							locallyDefined = true;
							logger.debug("Requiring Wifi credentials dialog (un prefill)");
						} else if (credsState.equals("prompt.use.new.un.and.pw")) {
							// Nothing else to do, policy values will be default
							logger.debug("Wifi credentials from policy");
						} else {
							logger.debug("No action for credentials");
						}
					}
					
					if (locallyDefined) {
		    			// When called from a non-Activity Context, we use FLAG_ACTIVITY_NEW_TASK 
						intent.setClass(context, WifiCredentialsActivity.class);
						// A receiver context is not an Activity, so the activity needs a new task
						// to start.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("wifiGuid", wifiGuid);
						intent.putExtra("wifiSsid", wifiSsid);
						intent.putExtra("wifiUsername", wifiUsername!=null?wifiUsername:"");
						intent.putExtra("wifiPassword", wifiPassword!=null?wifiPassword:"");
		    			context.startActivity(intent);
					}
				}
			}
		}

		/**
		 * Only the first Exchange policy is read. Enforcement defaults to true when the property
		 * is absent, and Boolean.parseBoolean gives true only for "true" in any letter case.
		 */
		private void handleExchangePolicy() {
			List<Policy> exchangePolicies = APIFactory.getPolicyApi().getExchangePolicies();
			int numPolicies = exchangePolicies.size();
			if (numPolicies > 0)
			{
				Policy policy = exchangePolicies.get(0);
				String guid = policy.getGuid();
				String prop = policy.getPropertyValue("prop.enforced");
				String host = policy.getPropertyValue("policy.email.exchange.host");
				String name = policy.getName();
				
				Boolean isEnforced = true;
				if (prop != null) {
					isEnforced = Boolean.parseBoolean(prop);
				}
				
				
			} else {
				// Logged whenever the Exchange policy list is empty.
				logger.debug("TouchDown package not found on device");
			}
		}
	}

	/**
	 * A non-null wrongPw is shown above the request for the password.
	 */
	public void launchPasswordPrompt(String wrongPw)
    {
		final Context _context = LDMSAgent.appContext;
		// The builder uses the service as its context, while strings come from the application
		// context.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(_context.getString(R.string.override_kiosk_mode));
		if (wrongPw != null)
			alert.setMessage(wrongPw 
					+ "\n" + _context.getString(R.string.override_kiosk_admin_password));
		else
			alert.setMessage(_context.getString(R.string.override_kiosk_admin_password));

		try
		{
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			// The shared text-entry layout is reused with the username field hidden, so only the
			// password field and the app list remain.
			final View textEntryView = inflater.inflate(R.layout.alert_dialog_text_entry, null);
			alert.setView(textEntryView);
			
			EditText editText = (EditText) textEntryView.findViewById(R.id.ssoUsernameInput);
			editText.setVisibility(View.GONE);
			
			ListView appList = (ListView)textEntryView.findViewById(R.id.appList);

			// The list shows the app whitelist from ServicePolicyEnforcement, and tapping an entry
			// launches that package while the dialog stays up.
			appList.setAdapter(ServicePolicyEnforcement.getInstance().getAppWhiteListAdapter());
			appList.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ListView listView = (ListView)parent;
					ResolveInfo ri = (ResolveInfo)listView.getItemAtPosition(position);
					if (ri != null) {
						ServicePolicyEnforcement.getInstance().launchApplication(ri.activityInfo.packageName);
					}
				}
			});

			// Back and outside taps cannot close the dialog; only its buttons can.
			alert.setCancelable(false);
			
			alert.setNegativeButton(_context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    // Canceled.
					  ServicePolicyEnforcement.getInstance().setOverrideCancel(true);
				  }
			});

			// A correct password turns kiosk mode off and clears this package's preferred
			// activities. A wrong password, or no admin password configured, keeps kiosk mode on
			// and opens a new prompt with an explanatory message. The button click closes the
			// current dialog.
			alert.setPositiveButton(_context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  EditText pwTextInput = (EditText)textEntryView.findViewById(R.id.ssoPasswordInput);
					  String resp = pwTextInput.getText().toString();
					  
					  // The new prompt replaces _alertDialog, so checkForKioskMode then tracks the
					  // newest dialog.
					  if (resp != null)
					  {
						  if(ServicePolicyEnforcement.getInstance().getClientPw() != null) {
							  if(ServicePolicyEnforcement.getInstance().checkClientPw(resp)) {
								  ServicePolicyEnforcement.getInstance().setKioskMode(false);
								  dialog.cancel();
								  
								  PackageManager pm = _context.getPackageManager();
	                              pm.clearPackagePreferredActivities(_context.getPackageName());
							  } else {
								  ServicePolicyEnforcement.getInstance().setKioskMode(true);
								  launchPasswordPrompt(_context.getString(R.string.override_kiosk_wrong_pw));
							  }
						  } else {
							  ServicePolicyEnforcement.getInstance().setKioskMode(true);
							  launchPasswordPrompt(_context.getString(R.string.override_kiosk_no_admin_pw));
							  return;
						  }
					  }
				  }
			});

			_alertDialog = alert.create();
			// Shown from a service, which has no window of its own to attach a dialog to.
			_alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // If the overlay window cannot be added, for example without overlay permission, show
            // throws a RuntimeException that is logged below.
            _alertDialog.show();
		}
		catch(RuntimeException re)
		{
			logger.error(re); // Log it and move on
		}
    }
	
	/**
	 * True only when the startupMode string resource is "user" and a file named ans.apk exists in
	 * the public Downloads folder.
	 */
	private boolean checkIfANSInsecureSSLMode() {
		String startupMode = getString(R.string.startupMode);
		if ( startupMode.equals("user") ) {
			File dwnldsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);		
			if (dwnldsDir.exists()) {
				logger.debug("Found download folder");
				
				String path = dwnldsDir.getPath();
				File f = new File(path + "/ans.apk");
				if (f.exists()) {
					logger.debug("Found ANS marker file");
					return true;
				}
			}
			logger.debug("Did not find ANS marker file");
		} else {
			logger.debug("Startup mode does not allow for ANS marker file:" + startupMode);
		}
		return false;
	}

	/**
	 * Runs the kiosk check both when constructed and on every broadcast it receives.
	 */
	private class OnCheckKioskMode extends BroadcastReceiver {

		public OnCheckKioskMode() {
			checkForKioskMode();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			checkForKioskMode();
		}
		
	}

	/**
	 * Shows the password prompt when kiosk mode is on and no dialog is showing, and dismisses a
	 * showing dialog once kiosk mode is off. isShowing is taken once at the start, so a prompt
	 * opened in the first branch is not dismissed by the second.
	 */
	private void checkForKioskMode()
	{
		try {
			boolean isShowing = _alertDialog != null && _alertDialog.isShowing();
			if (ServicePolicyEnforcement.getInstance() != null && ServicePolicyEnforcement.getInstance().isKioskMode() && !isShowing)
			{
				launchPasswordPrompt(null);
			}
			
			if (isShowing && !ServicePolicyEnforcement.getInstance().isKioskMode()) {
				if (_alertDialog != null)
					_alertDialog.dismiss();
			}

		} catch (Exception x) {
			System.out.println(x.getMessage());
		}
	}

	@Override
	public void queryComplete() {
		isProcessingQuery = false;
		if (isSendData) {
			isSendData = false;
		}
	}
}
