/*
 * Runs one device check-in with the management server on a background thread. It gathers device
 * properties and, for full or hardware/software syncs, the installed user apps, and posts them as
 * JSON. It then reads the reply for an Android-for-Work upgrade demand and an Android 8+ unlock
 * token. A full sync that gets HTTP 200 also fetches policies, applies them through the policy
 * APIs, waits for Wi-Fi if enforcement changed it, and reports each task's success or failure.
 * onPostExecute shows a toast and, on Android O+, finishes the JobService job that started the
 * task.
 */
package com.mellalin.ldmsagent.service.tasks;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.activities.fragments.AboutFragment;
import com.mellalin.ldmsagent.adapter.PhoneContext;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.api.PhoneAPI;
import com.mellalin.ldmsagent.beans.AndroidPolicies;
import com.mellalin.ldmsagent.beans.PoliciesEnforcementResult;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.beans.PolicyStatusUpdate;
import com.mellalin.ldmsagent.beans.Software;
import com.mellalin.ldmsagent.beans.Sync;
import com.mellalin.ldmsagent.network.NetworkModel;
import com.mellalin.ldmsagent.notificationProvider.NotificationDirector;
import com.mellalin.ldmsagent.notificationProvider.gcm.GcmRegReceiver;
import com.mellalin.ldmsagent.utils.AgentShared;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class CheckinTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Boolean extra put on the PagedActivity intent in both paths of
     * informUserOfAfwUpgradeRequest: the direct launch and the notification's content intent.
     */
    public static final String LAUNCH_AFW_REQUIRE_INTENT_EXTRA = "UpgradeAfw";

    private static final String TAG = "CheckinTask";

    /**
     * SYNC_ALL triggers the software inventory and the policy fetch, SYNC_HARDWARE_SOFTWARE
     * triggers only the inventory, and any other value sends properties only; doInBackground turns
     * null or empty back into SYNC_ALL.
     */
    private String syncType = "SYNC_ALL";

    private static Logger logger = Logger.getLogger(CheckinTask.class);

    /**
     * Job that launched this task; both fields may be null, and onPostExecute calls jobFinished
     * only on Android O+ when the service is non-null.
     */
    @Nullable JobService mJobService;
    @Nullable JobParameters mJobParameters;


    /**
     * Values read from "Android8.Unlock.Token.Activation.Status": an empty value or Setting,
     * Activating or Failure makes the check-in request the unlock token again, while any other
     * value, such as Success, stops the request.
     */
    static final public String UNLOCK_TOKEN_STATUS_SETTING = "Setting";
    static final public String UNLOCK_TOKEN_STATUS_ACTIVATING = "Activating";
    static final public String UNLOCK_TOKEN_STATUS_FAILURE = "Failure";
    static final public String UNLOCK_TOKEN_STATUS_SUCCESS = "Success";

    static final public String ACTIVATE_TOKEN_ANDROID_8 = "ActivateTokenAndroid8";
    /**
     * Action of the global broadcast sent after every check-in whose POST returned a response,
     * whatever its status code.
     */
    static final public String FILTER_KIOSK_CHECK = "com.mellalin.ldmsagent.kiosk";


    public CheckinTask(@Nullable JobService jobService, @Nullable JobParameters jobParameters){
        mJobService = jobService;
        mJobParameters = jobParameters;
    }

    public String getSyncType() {
        return syncType;
    }

    /**
     * Must be set before execute(), because doInBackground reads the field when it starts.
     */
    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }


    /**
     * Runs on the thread that calls execute(), before doInBackground, so the PhoneAPI query is
     * issued before PhoneContext properties are gathered.
     */
    @Override protected void onPreExecute() {
        PhoneAPI.query(LDMSAgent.appContext);
    }

    
    /**
     * Returns true only when the properties POST answers 200 and no later step throws; any
     * exception, including one from getPolicies, is logged and leaves the result false. The AfW
     * reminder check sits outside the try block, so a flag set before a failure still prompts the
     * user.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        NetworkModel.NetworkResponse networkResponse = null;
        boolean result = false;
        boolean requestAfwUpgradeAttention = false;

        try {
            LDMSAgent.sendBroadcast("syncStarted", new HashMap<String, Serializable>());
            String serialNumber, url, body;
            Gson gson;

            // if sync type is null default to all
            if( syncType == null || syncType.isEmpty()){
                syncType = "SYNC_ALL";
            }

            // clear the stored registration password
            PropertyStore.deleteItem("Registration.Password");

            // The serial number is placed in the path of the check-in URL.
            serialNumber = PropertyStore.getItem("SerialNumber");

            // May register with GCM before the check-in goes out; a registration failure is logged
            // and does not stop the sync.
            getGcmAccountInfo();

            // The SAFE licence values go into PhoneContext only when a licence value is stored, so
            // that they are part of the properties sent below.
            if(!PropertyStore.getItem("SAFE_LICENCE").isEmpty()){
                String safeEnabled = PropertyStore.getItem("SAFE_LICENCE");
                String safeErrorCode = PropertyStore.getItem("SAFE_STATUS_CODE_LICENCE");
                PhoneContext.update("SafeEnabled", safeEnabled);
                PhoneContext.update("SafeErrorCode", safeErrorCode);
            }

            // IDENTITY naming keeps JSON keys identical to the Java field names, which the server
            // payload and the response parsing both rely on.
            gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();

            Sync.Request syncObj = new Sync.Request();
            // Properties collected by PhoneContext form the base of the request; the sync and
            // registration keys below are added to that same map.
            syncObj.properties = PhoneContext.getProperties();
            syncObj.properties.put("SyncType", syncType);
            syncObj.properties.put("ScanType", "full");
            String email = PropertyStore.getItem("Registration.Email");
            syncObj.properties.put("ExchangeEmail", (email == null) ? "" : email);
            String username = PropertyStore.getItem("Registration.domain.user");
            syncObj.properties.put("ExchangeLogin", (username == null) ? "" : username);

            if(AgentShared.isAndroidForWork()) {
                LDMSAgent.AFW_STATES afwState = LDMSAgent.getAndroidForWorkState(LDMSAgent.appContext);
                syncObj.properties.put("AndroidForWorkState", LDMSAgent.getState(afwState));

                LDMSAgent.AFW_TYPES afwType = LDMSAgent.getAndroidForWorkType(LDMSAgent.appContext);
                syncObj.properties.put("AndroidForWorkType", LDMSAgent.getType(afwType));
            }

            syncObj.properties.put("AndroidAgentType", AgentShared.getAgentTypeSystem());
            
            String groupName = PropertyStore.getItem("Registration.group.name");
            syncObj.properties.put("GroupName", (groupName == null) ? "" : groupName);
            
            if(AgentShared.isAndroidForWork()){
                String easId = PropertyStore.getItem("SerialNumber");
                easId = PropertyStore.PrependEasIdHeader(easId);
                syncObj.properties.put("EASDeviceIdentifier", (easId == null) ? "" : easId);
            }

            // Only these two sync types carry the installed-software inventory.
            if( syncType.equals("SYNC_ALL") || syncType.equals("SYNC_HARDWARE_SOFTWARE") ) {
                ArrayList<Software> apps = getInstalledSoftware();
                Log.i(TAG, String.format("Added %d installed application to the manifest", ((apps == null)? 0 : apps.size())));
                syncObj.software.addAll(apps);
            }

            // request the Android unlock recovery token for AfW agents on Android 8.0 and later
            boolean activateToken = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AgentShared.isAndroidForWork()) {
                String tokenActivationState = PropertyStore.getItem("Android8.Unlock.Token.Activation.Status");
                syncObj.properties.put("UsrActivatedTokenState", tokenActivationState==null?"":tokenActivationState);

                String userActivatedTokenStatus = PropertyStore.getItem("Android8.Unlock.Token.Activation.Status");
                // Worked case: a stored "Failure" sets android8RecoveryTokenRequested to "true"
                // and activateToken to true; a stored "Success" sends "false" and leaves
                // activateToken false.
                if((userActivatedTokenStatus.length() == 0)
                    || ((userActivatedTokenStatus.equals(UNLOCK_TOKEN_STATUS_SETTING)
                        || userActivatedTokenStatus.equals(UNLOCK_TOKEN_STATUS_ACTIVATING)
                        || userActivatedTokenStatus.equals(UNLOCK_TOKEN_STATUS_FAILURE)))){
                    syncObj.properties.put("android8RecoveryTokenRequested", "true");
                    activateToken = true;
                    logger.debug("Will attempt to request an unlock token");
                }
                else{
                    syncObj.properties.put("android8RecoveryTokenRequested", "false");
                    logger.debug("Not requesting token");
                }
            }

            body = gson.toJson(syncObj);

            // Worked case: serial "ABC123" gives /mdm/api/v1/properties/AndroidProperties/ABC123.
            url = String.format("/mdm/api/v1/properties/AndroidProperties/%s", serialNumber);
            networkResponse = NetworkModel.sendPost(url, body, true, true);

            // Only a 200 reply is parsed; any other code skips straight to the completion
            // broadcast, and the result is false.
            if(networkResponse.networkCode ==200){
                // there may be android-for-work required instructions coming through on this sync...
                if( networkResponse.response.equals("\"Success\"") == false ) {
                    try {
                        Sync.Response syncResponse = gson.fromJson(networkResponse.response, Sync.Response.class);
                        if(syncResponse != null){
                            //if android-for-work upgrade required, handle accordingly...
                            if (syncResponse.androidForWorkRequired) {
                                logger.debug("\"AfW required\" is set");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    logger.debug("...and android is lollipop or greater");
                                    // ... if we are android-for-work we don't need to notify anybody
                                    if (!AgentShared.isAndroidForWork()) {
                                        logger.debug("...and agent is not AfW - do the notification! (delay=" + syncResponse.androidForWorkResponseDelayMinutes + ")");
                                        // A non-positive delay becomes 60 * 24 * 3 = 4320 minutes
                                        // and is stored as a string for the reminder scheduling.
                                        if (syncResponse.androidForWorkResponseDelayMinutes <= 0) {
                                            syncResponse.androidForWorkResponseDelayMinutes = 60 * 24 * 3; // default of 3 days
                                        }

                                        // Only a flag is set here; the user is prompted after the
                                        // try block finishes.
                                        requestAfwUpgradeAttention = true;
                                        PropertyStore.setItem("AfWRemindLaterUpgradeServerMinutes", String.valueOf(syncResponse.androidForWorkResponseDelayMinutes));
                                    }
                                }
                            } else {
                                logger.debug("\"AfW required\" is NOT set");
                            }

                            // Get Android Unlock Token and store it
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                                if (syncResponse.android8RecoveryTokenSupported) {
                                    // The token is stored only for AfW agents; a missing token is
                                    // logged as an error only when this check-in requested it.
                                    if(AgentShared.isAndroidForWork()) {
                                        if (syncResponse.android8RecoveryToken != null) {
                                            LDMSAgent.setAndroidUnlockToken(LDMSAgent.appContext, syncResponse.android8RecoveryToken);
                                        }
                                        else {
                                            if(activateToken){
                                                logger.error("Expecting an unlock token!");
                                            }
                                            else{
                                                logger.debug("Not expecting an unlock token");
                                            }
                                        }
                                    }
                                    else{ // Not Android work
                                        if (syncResponse.android8RecoveryToken != null) {
                                            logger.error("Android 8+ does not support unlock token in standard agent");
                                        }
                                    }
                                }
                                else{
                                    logger.debug("Core server does not support Android 8 recovery token");
                                }
                            }
                        }
                    }
                    catch(Exception ex){
                        logger.error(ex);
                    }
                }

                // Policies are fetched only for SYNC_ALL. An IOException from getPolicies, for
                // example when no network is connected, skips the syncComplete and kiosk
                // broadcasts and makes the result false even though the POST succeeded.
                if (syncType.equals("SYNC_ALL")) {
                    getPolicies();
                }
            }

            HashMap<String, Serializable> payload = new HashMap<>();
            // The broadcast payload carries the raw HTTP status code, so listeners can tell
            // failure codes apart.
            payload.put("Status", networkResponse.networkCode);
            LDMSAgent.sendBroadcast("syncComplete", payload);
            LDMSAgent.sendGlobalBroadcast(new Intent(FILTER_KIOSK_CHECK));
            result = networkResponse.networkCode == 200;

        } catch(Exception ex){
            String msg = ex.getMessage();
            msg = (msg == null) ? "Unknown Exception during Checkin" : msg;
            logger.error(msg, ex);
        }

        if (requestAfwUpgradeAttention) {
            // Even when the server asks for the upgrade, the prompt appears only once
            // PagedActivity reports that the reminder interval has elapsed.
            if (PagedActivity.timeupForAfwUpgradeReminder()) {
                informUserOfAfwUpgradeRequest();
            }
        }

        return result;
    }

    /**
     * Brings the user to the AfW upgrade screen. If the agent's main process is in the foreground
     * it opens PagedActivity directly and returns; otherwise it posts a notification whose tap
     * opens the same screen.
     */
    private void informUserOfAfwUpgradeRequest() {
        // if LDMS Agent is on screen, ask for attention
        ActivityManager manager = (ActivityManager) LDMSAgent.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> allProcesses = manager.getRunningAppProcesses();
        if (allProcesses != null) {
            String ourPackageName = LDMSAgent.appContext.getPackageName();
            for (ActivityManager.RunningAppProcessInfo process : allProcesses) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // Only the process whose name equals the package name matches, so a foreground
                    // process of the app with a different name falls through to the notification.
                    if (process.processName.equals(ourPackageName)) {
                        Intent launchIntent = new Intent(LDMSAgent.appContext, PagedActivity.class);
                        launchIntent.putExtra(LAUNCH_AFW_REQUIRE_INTENT_EXTRA, true);
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from an activity.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LDMSAgent.appContext.startActivity(launchIntent);
                        return;
                    }
                }
            }
        }

        // notify user about an upgrade requirement
        int icon;
        // Lollipop and later get a separate status-bar icon resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.ic_stat_notify_lollipop;
        } else {
            icon = R.drawable.ic_stat_notify;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(LDMSAgent.appContext)
                .setSmallIcon(icon)
                .setContentTitle(LDMSAgent.appContext.getResources().getString(R.string.afw_upgrade_notif_title))
                .setContentText(LDMSAgent.appContext.getResources().getString(R.string.afw_upgrade_notif_little_msg))
                .setDefaults(~NotificationCompat.DEFAULT_SOUND) // all defaults except sound
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(LDMSAgent.appContext.getResources().getString(R.string.afw_upgrade_notif_big_msg)));

        Intent resultIntent = new Intent(LDMSAgent.appContext, PagedActivity.class);
        resultIntent.putExtra(LAUNCH_AFW_REQUIRE_INTENT_EXTRA, true);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
        // extras on each reminder.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(LDMSAgent.appContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) LDMSAgent.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each reminder replace the previous one instead of stacking.
        notificationManager.notify(NotificationDirector.NotificationConstants.ID_UPGRADE_TO_AFW, builder.build());
    }

    /**
     * Runs on the UI thread after doInBackground. Success shows a short toast and failure a long
     * one.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            Toast.makeText(LDMSAgent.appContext, LDMSAgent.appContext.getResources().getString(R.string.status_sync_completed), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(LDMSAgent.appContext, LDMSAgent.appContext.getResources().getString(R.string.status_sync_failed), Toast.LENGTH_LONG).show();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(mJobService != null){
                // Passing false tells the scheduler not to reschedule this job; below Android O no
                // job is finished here.
                mJobService.jobFinished(mJobParameters, false);
            }
        }
    }

    /**
     * Re-registers with GCM when the stored mdm token is blank or the stored installed version
     * differs from the running app version. Worked case: a stored "41" with app version 42
     * triggers registration with the stored gcm.account. Nothing happens when GCM is reported
     * unavailable.
     */
    private void getGcmAccountInfo(){
        if(!Utils.isGCMAvailable(LDMSAgent.appContext)){
            Log.d(TAG, "Unable to confirm GCM available");
            return;
        }
        String svrGcmAccount, installedVersion, mdmToken;
        boolean isGcmTokenValid;

        svrGcmAccount = PropertyStore.getItem("gcm.account");
        installedVersion = PropertyStore.getItem("installed.agent.version");
        mdmToken = PropertyStore.getItem("mdm.token");

        int appVersion = AboutFragment.getAppVersion(LDMSAgent.appContext);
        isGcmTokenValid = ((mdmToken != null) && (!mdmToken.trim().isEmpty()))
                && (installedVersion.equals(String.valueOf(appVersion)));

        // Register with the GCM server if required
        if(! isGcmTokenValid) {
            Log.i(TAG, " Registering with account: " + svrGcmAccount);
            try{
                GcmRegReceiver.register(svrGcmAccount, appVersion);
            }
            catch(IOException ex){
                String msg = ex.getMessage();
                msg = (msg == null) ? "Unknown Exception during getGcmAccountInfo" : msg;
                logger.error(msg, ex);
            }
        }
    }

    /**
     * Callback for PackageManager.getPackageSizeInfo. Each completed callback writes the package's
     * code size into its Software item and returns one permit to the shared semaphore, which lets
     * getInstalledSoftware count completions.
     */
    private static class PkgSizeObserver extends IPackageStatsObserver.Stub {
        Software software;
        Semaphore semaphore;

        PkgSizeObserver(Software software, Semaphore semaphore){
            this.software = software;
            this.semaphore = semaphore;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
            // Only codeSize is recorded; data and cache sizes in PackageStats are not reported.
            software.size = pStats.codeSize;
            semaphore.release();
        }
    }

    /**
     * Builds the inventory of application-uid packages with label, icon and code size. The
     * semaphore starts at 1 - n permits for n packages, and each package releases one permit.
     * Worked case: n = 3 starts at -2, three releases bring it to 1, and the final acquire
     * returns. With no packages it starts at 1 and returns at once.
     */
    private ArrayList<Software> getInstalledSoftware() {
        ArrayList<Software> installedPackages = new ArrayList<>();
        try {
            final PackageManager pm = LDMSAgent.appContext.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            Semaphore semaphore = new Semaphore(1 - packages.size(), true);
            for (PackageInfo itr : packages) {
                // Uid 10000 is the first application uid on Android, so packages below it are
                // skipped and release their permit right away.
                if (itr.applicationInfo.uid >= 10000) {
                    // Size starts at 0 and is filled in later by the observer; appName starts as
                    // applicationInfo.name and is replaced by the label when one exists.
                    Software item = new Software(itr.packageName, itr.applicationInfo.name,
                            itr.versionName, itr.versionCode, 0);
                    installedPackages.add(item);

                    if (itr.applicationInfo.labelRes != 0) {
                        // The keyguard package gets an empty name instead of a label lookup.
                        if(!"com.android.keyguard".equals(itr.applicationInfo.packageName)) {
                            item.appName = (String) pm.getText(itr.applicationInfo.packageName, itr.applicationInfo.labelRes, itr.applicationInfo);
                            }
                            else {
                                item.appName = "";
                            }
                        }
                    if (itr.applicationInfo.icon != 0) {
                        item.icon = pm.getDrawable(itr.packageName, itr.applicationInfo.icon, itr.applicationInfo);
                    }

                    try {
                        // getPackageSizeInfo is not part of the public PackageManager API, so it
                        // is looked up by reflection. If it is missing or fails, the catch below
                        // releases the permit so the final acquire can still complete.
                        Method getPkgSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                        PkgSizeObserver pkgSizeObserver = new PkgSizeObserver(item, semaphore);
                        Object[] args = new Object[2];
                        args[0] = itr.packageName;
                        args[1] = pkgSizeObserver;
                        getPkgSizeInfo.invoke(pm, args);
                    } catch (Exception ex) {
                        semaphore.release(); // failed, consider this action completed
                    }
                } else {
                    semaphore.release();
                }
            }
            // Blocks until every package has released its permit, which for reflected calls
            // happens in the observer callbacks.
            semaphore.acquire();
        } catch(Exception ex){
            String msg = ex.getMessage();
            msg = (msg == null) ? "Unknown Exception in getInstalledSoftware" : msg;
            logger.error(msg, ex);
        }

        return installedPackages;
    }

    /*
     * Check-in got successfully issued: so download and (possibly re-)apply policies
     */
    private void getPolicies() throws IOException {
        NetworkModel.NetworkResponse httpResult;
        boolean wifiChanged;
        // Wi-Fi wait budget: 5000 ms at first, then up to 20 polls 1000 ms apart, about 25 seconds
        // at most.
        final long intialDelayMillis = 5000;
        final long subsequentDelayMillis = 1000;
        final int delayCycles = 20;
        boolean isConnectedNetwork;
        Gson gson;
        String serialNumber, baseUrl, url;
        AndroidPolicies androidPolicies = null;
        PoliciesEnforcementResult policiesEnforcementResult;

        serialNumber = PropertyStore.getItem("SerialNumber");
        baseUrl = "/mdm/api/v1/policies/AndroidPolicies/%s";
        url = String.format(baseUrl, serialNumber);

        // Fetch the set of policies to check for new configuration
        httpResult = NetworkModel.sendGet(url, null, true, true, null);

        // return if we got no response from the server
        if (httpResult == null) {
            return;
        }

        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();

        try {
            // A parse failure leaves androidPolicies null, and the method then returns without
            // applying anything.
            androidPolicies = gson.fromJson(httpResult.response, AndroidPolicies.class);
        }
        catch (Exception ex) {
            // if deserialization fails, keep null instance of android policies
        }

        // return if deserialized android policies is null
        if(androidPolicies == null) {
            return;
        }

        Context appContext = LDMSAgent.appContext;
        WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        isConnectedNetwork = activeNetwork != null && activeNetwork.isConnected();

        // The IOException reaches doInBackground's catch, so the check-in is reported as failed.
        if (!isConnectedNetwork) {
            final String msg = "no configured networks found";
            logger.error(msg);
            throw new IOException(msg);
        }

        List<String> availableSSIDs = new ArrayList<String>();

        // SSIDs of saved Wi-Fi configurations are passed on with policy updating; a null list or
        // null SSIDs leave the list empty or shorter.
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                if (config.SSID == null)
                    continue;

                availableSSIDs.add(config.SSID);
            }
        }

        // Status is marked "success" in PhoneContext before the policies are applied.
        PhoneContext.update("Status", "success");

        // Order matters: the downloaded policies are stored first, and enforcePolicies then acts
        // on them and returns the Wi-Fi flag and the task statuses.
        APIFactory.getPolicyApi().updatePolicy(androidPolicies, availableSSIDs);

        policiesEnforcementResult = APIFactory.getPolicyEnforcementApi().enforcePolicies();

        // only attempt to defer task updates if WiFi was adjusted
        wifiChanged = policiesEnforcementResult.wifiChanged;
        if (wifiChanged) {
            logger.debug("Short task status reporting deferral...");

            // wait for Wi-Fi to connect for a while
            try {
                Thread.sleep(intialDelayMillis);
            }
            catch (InterruptedException ex) {
                logger.error("First wait", ex);
            }

            // From here on the flag means "reconnected" and is set only when a poll sees an
            // associated network.
            wifiChanged = false;
            for (int i = 0; i < delayCycles; i++) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // getNetworkId returns -1 while the device is not associated with any network.
                if (wifiInfo != null && wifiInfo.getNetworkId() > -1) {
                    wifiChanged = true;
                    logger.debug("Connection OK");
                    break;
                }

                try {
                    Thread.sleep(subsequentDelayMillis);
                }
                catch (InterruptedException ex) {
                    logger.error("Second Wait", ex);
                    // An interrupt ends polling early, and the task statuses are still sent.
                    break;
                }
            }

            if (!wifiChanged) {
                logger.warn("Expected to have reconnected with Wifi by now. Task status may not be sent this check-in.");
            }
        }

        // Task statuses are reported whether or not Wi-Fi came back; the warning above is the only
        // trace of a missed reconnect.
        updateTaskStatus(serialNumber, androidPolicies.googleProjectId, policiesEnforcementResult.taskStatuses);
    }

    /**
     * Splits task statuses into failed and successful ids and sends one PUT per non-empty group.
     * It then makes sure GCM is registered with the project id from the policies, even when there
     * are no statuses to send.
     */
    public void updateTaskStatus(String serialNumber, String googleProjectId, HashMap<Integer, Integer> taskStatuses) {
        logger.debug("Processing task statuses, if any");
        HashSet<Integer> failedIds = null;
        HashSet<Integer> successIds = null;
        NetworkModel.NetworkResponse httpResult;
        String baseUrl, url;
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();

        if (taskStatuses != null  && taskStatuses.size() > 0) {
            failedIds = new HashSet<Integer>();
            successIds = new HashSet<Integer>();
            baseUrl = "/mdm/api/v1/policies/AndroidPolicies/%s";
            url = String.format(baseUrl, serialNumber);

            // Worked case: {7: FAILED, 9: SUCCESS, 11: any other status} gives failedIds {7} and
            // successIds {9}; id 11 is not reported.
            for(Map.Entry<Integer, Integer> entry : taskStatuses.entrySet()){
                if(entry.getValue().equals(Policy.TASK_STATUS_FAILED)){
                    successIds.remove(entry.getKey());
                    failedIds.add(entry.getKey());
                }
                else if(entry.getValue().equals(Policy.TASK_STATUS_SUCCESS) && !failedIds.contains(entry.getKey())){
                    successIds.add(entry.getKey());
                }
            }

            String msg;
            if(!failedIds.isEmpty()){
                PolicyStatusUpdate body = new PolicyStatusUpdate();
                body.UUID = serialNumber;
                // Ids are joined with commas, as in "7,12"; the order follows HashSet iteration
                // and is not defined.
                body.taskIdList = Utils.toString(failedIds, ",");
                body.taskStatus = Policy.TASK_STATUS_FAILED;
                String bodyStr = gson.toJson(body);
                // A non-200 reply is only logged; the success group is still sent afterwards.
                httpResult = NetworkModel.sendPut(url, bodyStr, true, true);
                if(httpResult.networkCode != 200){
                    msg = String.format(" Failure updating task status to 'FAILED' for tasks: %s", body.taskIdList);
                    Log.e(TAG, msg);
                }
            }
            if(!successIds.isEmpty()){
                PolicyStatusUpdate body = new PolicyStatusUpdate();
                body.UUID = serialNumber;
                body.taskIdList = Utils.toString(successIds, ",");
                body.taskStatus = Policy.TASK_STATUS_SUCCESS;
                String bodyStr = gson.toJson(body);
                httpResult = NetworkModel.sendPut(url, bodyStr, true, true);
                if(httpResult.networkCode != 200){
                    msg = String.format(" Failure updating task status to 'SUCCESS' for tasks: %s", body.taskIdList);
                    Log.e(TAG, msg);
                }
            }
        }

        // ensure the gcm server is expecting this device
        String svrGcmAccount = PropertyStore.getItem("gcm.account");
        // Registers when no account is stored, when it is empty, or when it differs from the
        // policies' googleProjectId; a registration IOException is logged only.
        if((svrGcmAccount == null) || (svrGcmAccount.isEmpty()) || !(svrGcmAccount.equals(googleProjectId))){
            Log.i(TAG, " Registering with account: " + googleProjectId);
            int appVersion = AboutFragment.getAppVersion(LDMSAgent.appContext);
            try{
                GcmRegReceiver.register(googleProjectId, appVersion);
            }
            catch(IOException ex){
                String msg = ex.getMessage();
                msg = (msg == null) ? "Unknown Exception in getPolicies" : msg;
                logger.error(msg, ex);
            }
        }
    }
}
