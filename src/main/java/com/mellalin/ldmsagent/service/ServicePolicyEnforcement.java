/*
 * Holds the agent's in-memory app restriction state and applies device policies from a service
 * that other code reaches through the static instance set in init. Four concurrent maps act as
 * sets of package names: general blocked apps, blocked browsers, blocked mail apps and the kiosk
 * whitelist. The enforce and set methods fill these maps, and the has and isIn methods answer
 * lookups against them. init also decides whether the background RestrictApplicationThread runs,
 * depending on device or profile owner status. Other methods toggle the camera, request storage
 * encryption through reflected DevicePolicyManager calls with user notifications, keep kiosk mode
 * fields, and list or launch whitelisted apps.
 */
package com.mellalin.ldmsagent.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.hardware.CameraFactory;
import com.mellalin.ldmsagent.notificationProvider.NotificationDirector;
import com.mellalin.ldmsagent.policy.ApplicationRestrictionsPolicyEnforcement;
import com.mellalin.ldmsagent.policy.PasscodePolicyEnforcement;
import com.mellalin.ldmsagent.service.tasks.RestrictApplicationThread;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ServicePolicyEnforcement extends Service
{
    private static Logger logger = Logger.getLogger(ServicePolicyEnforcement.class);
    /**
     * Set by init, so getInstance returns null until onCreate or an explicit init has run on some
     * instance; a later init replaces it.
     */
    private static ServicePolicyEnforcement mInstance;
    /**
     * Held between enforcePolicyAppCamera calls; null means no camera is currently open.
     */
    private CameraFactory mCamera = null;

    /**
     * Each of these four maps is used as a set, with the package name as both key and value, so a
     * lookup tests get for non-null. ConcurrentHashMap rejects null keys, so adding a null package
     * throws.
     */
    private ConcurrentHashMap<String, String> mRestrictedAppList;
    private ConcurrentHashMap<String, String> mRestrictedAppWebList;
    private ConcurrentHashMap<String, String> mRestrictedAppMailList;
    private ConcurrentHashMap<String,String> mKioskModeWhiteAppList;

    //enable in kiosk mode
    private boolean kioskMode = false;
    private boolean overrideCancel = false;
    private String kioskPackage = "";
    private String clientPw = "";
    private final int REQUEST_CODE_START_ENCRYPTION = 110;


    /**
     * Starts as the application-wide context from LDMSAgent and is replaced by the application
     * context in onCreate; the policy methods use it for package queries and system services.
     */
    private Context mContext;
    /**
     * Records whether showKioskEscButton started the KioskEscButton service, so start and stop
     * each happen once per toggle.
     */
    private boolean kioskEscSvcStarted = false;

    /**
     * Only allocates the maps; service setup waits for onCreate or init, since a Service has no
     * usable base context while it is being constructed.
     */
    public ServicePolicyEnforcement()
    {
        mRestrictedAppList      = new ConcurrentHashMap<String, String>();
        mRestrictedAppWebList   = new ConcurrentHashMap<String, String>();
        mRestrictedAppMailList  = new ConcurrentHashMap<String, String>();
        mKioskModeWhiteAppList = new ConcurrentHashMap<String, String>();
        mContext = LDMSAgent.appContext;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Passing the application context to init also registers this object as the shared
        // instance.
        this.mContext = this.getApplicationContext();
        init(this.mContext);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void init(Context applicationContext) {
        // Published before any restriction work below starts.
        ServicePolicyEnforcement.mInstance = this;
        // Created with new (SDK >= O) rather than started, so it works through the given context.
        if (getBaseContext() == null) attachBaseContext(applicationContext);
        logger.debug("Service Started");

        boolean isDeviceOwner = false, isProfileOwner = false;


        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) LDMSAgent.appContext.
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Below Lollipop both flags stay false, so the restriction thread is always started there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Ownership is checked for the agent's own package name.
            isDeviceOwner = devicePolicyManager.isDeviceOwnerApp("com.mellalin.ldmsagent");
            isProfileOwner = devicePolicyManager.isProfileOwnerApp("com.mellalin.ldmsagent");
        }

        //Start RestrictApplicationThread only when LDMS is Not device owner / profile owner
        if (!isProfileOwner && !isDeviceOwner)
        {
            // The policy is applied once before the thread starts, and initialize is called before
            // start to hand the thread the context.
            ApplicationRestrictionsPolicyEnforcement.EnforcePolicy(applicationContext);

            RestrictApplicationThread restrictApplicationThread = new RestrictApplicationThread();
            restrictApplicationThread.initialize(applicationContext);
            restrictApplicationThread.start();
        }
    }

    public static ServicePolicyEnforcement getInstance()
    {
        return ServicePolicyEnforcement.mInstance;
    }

    /**
     * A held camera is reused; otherwise one is opened through CameraFactory. true releases it and
     * clears the field so the next call opens a fresh one, while false calls lock on it and keeps
     * it held. Exceptions, including a failed open, are only logged.
     */
    public void enforcePolicyAppCamera(boolean restrict)
    {
        try
        {
            if(mCamera == null)
                mCamera = CameraFactory.open(mContext);

            if(restrict)
            {
                mCamera.release();
                mCamera = null;
            }
            else
            {
                mCamera.lock();
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Clears the kiosk package, turns the kiosk flag off and empties the whitelist; the client
     * password and overrideCancel are left as they are.
     */
    public void unenforceKioskMode(){
        setKioskPackage("");
        setKioskMode(false);
        clearAppKioskModeList();
    }


    /**
     * Adds each package to the general blocked list; a null entry throws, because the map rejects
     * null keys.
     */
    public void addBlackListApps(List<String> packageList){
        for (String pn : packageList)
            enforceBlacklistApp(pn);
    }

    /**
     * Adds each package to the kiosk whitelist, skipping ones already present.
     */
    public void addKioskModeWhiteListApps(List<String> packageList){
        for (String pn : packageList)
            addAppToKioskModeWhiteApp(pn);
    }

    /**
     * Only a false argument does any work. It adds every installed app that handles the browser
     * category, plus five fixed package names, to the web blocked list. true leaves the list
     * unchanged, and nothing here removes entries, so emptying the list goes through
     * clearRestrictedAppWebList.
     */
    public void enforcePolicyWebList(boolean restrict)
    {//过滤浏览器

        if (!restrict)
        {
            Intent browserIntent = new Intent(Intent.ACTION_MAIN , null);
            browserIntent.addCategory(Intent.CATEGORY_APP_BROWSER);

            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(browserIntent,0);

            for (ResolveInfo appinfo:apps)
            {
                String appPackageName = appinfo.activityInfo.packageName;
                // Blank or null package names are skipped, since the map cannot hold a null key.
                if (appPackageName != null && appPackageName.trim().length() > 0)
                { //存在该浏览器 进行禁止使用该浏览器
                    enforceWebListApp(appPackageName);
                }
            }

            //别的浏览器
            enforceWebListApp("mobi.mgeek.TunnyBrowser"); 			//dolphin
            enforceWebListApp("org.mozilla.firefox");            	//firefox
            enforceWebListApp("com.opera.browser");					//opera mini
            enforceWebListApp("com.isaacwaller.wikipedia");			//wikipedia

            enforceWebListApp("nu.tommie.inbrowser");               //touch browser
        }
    }

    /**
     * Same pattern as enforcePolicyWebList, but for mail. Only false acts: it adds every app that
     * answers ACTION_SEND with the given type, then two fixed package names, to the mail blocked
     * list.
     */
    public void enforcePolicyAppMail(boolean restrict){
        if (!restrict)
        {
            // "Uri/*" retrieves the emailing applications and also any application that has a link like "mail://sometext"
            Intent mailIntent = new Intent(Intent.ACTION_SEND , null);
            mailIntent.setType("Uri/*");

            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> appsInfo = pm.queryIntentActivities(mailIntent,0);

            for (ResolveInfo appInfo:appsInfo)
            {
                String appPackageName = appInfo.activityInfo.packageName;
                if (appPackageName != null && appPackageName.trim().length() > 0)
                { //存在该邮件 进行禁止使用该邮件
                    enforceMailListApp(appPackageName);
                }
            }
            //别的安装邮件
            enforceMailListApp("com.android.email");
            enforceMailListApp("vtop.yahoo.mail");
        }
    }

    /**
     * Does nothing before Honeycomb. The current status is read before the encryption request is
     * changed, so the prompt below reflects the state the device was in. If the reflected read
     * fails, the status is -1, which is not INACTIVE and so raises no prompt.
     */
    public void enforcePolicyEncryptSDCard(boolean enforce)
    {
        if(!Utils.isHoneycombOrNewer())
            return;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)mContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE);

        ComponentName deviceAdminComponent = new ComponentName(mContext, DeviceAdmin.class);
        // Its methodName argument is used only in the failure log message.
        int status = invokeGetStorageEncryptionStatus(devicePolicyManager, "", deviceAdminComponent);
        // enforce is passed straight through as the requested encryption state.
        InvokeSetEncrptMethod(devicePolicyManager, "setStorageEncryption", deviceAdminComponent, enforce);

        // if admin is encrypting the device and is currently unencrypted, prompt the user
        if(enforce && status == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
            Intent startEncrypt = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);

            Utils.notify(mContext, startEncrypt,
                    getString(R.string.storage_encryption), "", NotificationDirector.NotificationConstants.ID_ENCRYPT_SD_CARD);
            // The task flag lets the encryption activity be started from the notification, outside
            // any existing activity task.
            startEncrypt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationManager mNotificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(mNotificationManager!=null){
                // With request code 0, a later call with an equal intent gets back the same
                // PendingIntent.
                PendingIntent intent= PendingIntent.getActivity(this, 0, startEncrypt, 0);
                Notification notify= Utils.createNotification(mContext,
                        LDMSAgent.getNotificationIcon(),
                        getString(R.string.storage_encryption),
                        System.currentTimeMillis(),
                        intent);
                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                notify.flags = Notification.FLAG_AUTO_CANCEL;
                // NotificationManager.notify replaces any notification this app already shows
                // under the same ID.
                mNotificationManager.notify(NotificationDirector.NotificationConstants.ID_ENCRYPT_SD_CARD, notify);
            }

        }
    }

    /**
     * Always asks the device policy to turn encryption off, whatever enforce is. enforce only
     * controls the prompt, which appears only when the device reports active encryption and points
     * the user at the security settings screen.
     */
    public void  enforcePolicyDecryptSDCard(boolean enforce){
        if(!Utils.isHoneycombOrNewer())
            return;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)getSystemService(
                Context.DEVICE_POLICY_SERVICE);

        ComponentName deviceAdminComponent = new ComponentName(this, DeviceAdmin.class);
        int status = invokeGetStorageEncryptionStatus(devicePolicyManager, "", deviceAdminComponent);
        InvokeSetEncrptMethod(devicePolicyManager, "setStorageEncryption", deviceAdminComponent, false);

        // if the device is currently encrypted, prompt the user to open the security settings
        if(enforce && status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
        {
            Intent startEncrypt = new Intent(
                    Settings.ACTION_SECURITY_SETTINGS);

            Utils.notify(mContext, startEncrypt,
                    getString(R.string.storage_decryption), "", NotificationDirector.NotificationConstants.ID_DECRYPT_SD_CARD);
        }
    }


    /**
     * Looks up methodName with a (ComponentName, boolean) signature on the runtime
     * DevicePolicyManager class and invokes it; the result is unboxed to int and only logged. Any
     * failure, whether a missing method, a rejected call or a non-Integer result, is caught and
     * logged, so callers go on without knowing.
     */
    private void InvokeSetEncrptMethod(
            DevicePolicyManager devicePolicyManager,
            String                  methodName,
            ComponentName           deviceAdminComponent,
            boolean enforce)
    {
        Class devicePolicyClass = devicePolicyManager.getClass();

        int methodReturnValue = -1;
        try
        {
            Method method = devicePolicyClass.getMethod(methodName, new Class[] {ComponentName.class, boolean.class});
            methodReturnValue = (Integer)method.invoke(devicePolicyManager, new Object[] {deviceAdminComponent, enforce});
            logger.debug("method return vale array="+methodReturnValue);
        } catch (Exception e)
        {
            logger.error(String.format("Unable to execute method %s with value %d", methodName, 1), e);
        }
    }

    /**
     * Reflectively calls the no-argument getStorageEncryptionStatus and returns its int, or -1 if
     * the lookup or call throws; methodName appears only in the error message.
     */
    private int invokeGetStorageEncryptionStatus(
            DevicePolicyManager devicePolicyManager,
            String                  methodName,
            ComponentName           deviceAdminComponent)
    {
        int status = -1;
        Class devicePolicyClass = devicePolicyManager.getClass();
        try
        {
            Method method = devicePolicyClass.getMethod("getStorageEncryptionStatus");
            status = (Integer)method.invoke(devicePolicyManager);
            logger.debug("method return vale array="+status);
        } catch (Exception e)
        {
            logger.error(String.format("Unable to execute method %s with value %d", methodName, 1), e);
        }

        return status;
    }

    /**
     * Blocks by passing access false, which adds the package to the general list.
     */
    public void enforceBlacklistApp(String packageName)
    {
        setAppRestriction(packageName, false);
    }

    /**
     * Adds the package to the web blocked list that hasRestrictedWebApp reads.
     */
    public void enforceWebListApp(String packageName){
        setAppWebRestriction(packageName, false);
    }

    /**
     * Adds the package to the mail blocked list that hasRestrictedMailApp reads.
     */
    public void enforceMailListApp(String packageName){
        setAppMailRestriction(packageName, false);
    }

    /**
     * The flag is passed as the access argument: true removes the package from the general blocked
     * list and false adds it. The settings, install and browser methods below follow the same
     * rule.
     */
    public void enforcePolicyAppUTube(boolean restrict)
    {
        final String PACKAGE_NAME = "com.google.android.youtube";
        setAppRestriction(PACKAGE_NAME, restrict);
    }

    public void enforcePolicyAppSettings(boolean restrict)
    {
        final String PACKAGE_NAME = "com.android.settings";
        setAppRestriction(PACKAGE_NAME, restrict);

        // When the settings app is being blocked and the current password does not meet policy,
        // PasscodePolicyEnforcement.needOpenSettingsApp is raised.
        if(!restrict){
            DevicePolicyManager mDM = (DevicePolicyManager) LDMSAgent.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if(!mDM.isActivePasswordSufficient())
                PasscodePolicyEnforcement.needOpenSettingsApp = true;
        }
    }

    public void enforcePolicyAppInstall(boolean restrict)
    {
        final String PACKAGE_NAME = "com.android.vending";
        setAppRestriction(PACKAGE_NAME, restrict);
    }

    public void enforcePolicyAppSafari(boolean restrict)
    {
        final String PACKAGE_NAME = "com.android.browser";
        setAppRestriction(PACKAGE_NAME, restrict);
        // Two browser package names are covered with the same flag.
        final String PACKAGE_NAME_GB = "com.google.android.browser";
        setAppRestriction(PACKAGE_NAME_GB, restrict);
    }

    public void enforcePolicyBluetooth(boolean restrict){
        // Stores a key that is not a package name in the same list, so hasRestrictedApp with this
        // same string reports the bluetooth setting.
        setAppRestriction("policy.app.bluetooth", restrict);
    }

    /**
     * access true removes the package and false adds it; removing an absent package or adding a
     * present one leaves the list as it was.
     */
    private void setAppRestriction(String packageName, boolean access)
    {
        if(access)
        {
            mRestrictedAppList.remove(packageName);
            logger.debug("Blacklist (App): Allowing " + packageName);
        }
        else
        {
            mRestrictedAppList.put(packageName, packageName);
            logger.debug("Blacklist (App): Restricting " + packageName);
        }
    }

    /**
     * True only when the stored SAFE_LICENCE property is exactly success; a missing property gives
     * false.
     */
    public boolean checkIfDeviceIsSamsungSafe(){
        String status = PropertyStore.getItem("SAFE_LICENCE");
        return (status != null && status.equals("success"));
    }

    private void setAppWebRestriction(String packageName, boolean access)
    {
        if(access)
        {
            mRestrictedAppWebList.remove(packageName);
            logger.debug("Blacklist (Web): Allowing " + packageName);
        }
        else
        {
            mRestrictedAppWebList.put(packageName, packageName);
            logger.debug("Blacklist (Web): Restricting " + packageName);
        }
    }


    private void setAppMailRestriction(String packageName, boolean access)
    {
        if(access)
        {
            mRestrictedAppMailList.remove(packageName);
            logger.debug("Blacklist (Email): Allowing " + packageName);
        }
        else
        {
            mRestrictedAppMailList.put(packageName, packageName);
            logger.debug("Blacklist (Email): Restricting " + packageName);
        }
    }

    public void addAppToKioskModeWhiteApp(String packageName){
        // The containsKey check means a duplicate add does nothing, not even logging.
        if(!mKioskModeWhiteAppList.containsKey(packageName)){
            mKioskModeWhiteAppList.put(packageName, packageName);
            logger.debug("KioskMode WhiteList (App): adding " + packageName);
        }
    }

    public boolean hasRestrictedWebApp(String packageName){
        boolean restricted = true;
        // A null package is reported as not restricted instead of reaching get, which would throw
        // on a null key.
        if(packageName == null)
            return false;

        restricted = (mRestrictedAppWebList.get(packageName)!=null);

        if(restricted)
            logger.debug("Blacklist (Web): Restricting " + packageName);

        return restricted;
    }

    public void clearRestrictedAppWebList(){
        mRestrictedAppWebList.clear();
        logger.debug("Blacklist (Web): Clearing list");
    }

    /**
     * An empty mail list returns false at once. A non-empty list is first refilled by
     * enforcePolicyAppMail(false), so any app installed since the last fill counts before the
     * lookup. For example, once any mail entry exists, a newly installed app answering ACTION_SEND
     * with that type is reported as restricted.
     */
    public boolean hasRestrictedMailApp(String packageName)
    {
        boolean restricted = true;
        if (packageName == null)
            return false;

        if (mRestrictedAppMailList.size() != 0)
        {
            enforcePolicyAppMail(false);
            restricted = (mRestrictedAppMailList.get(packageName)!=null);

            if (restricted)
                logger.debug("Blacklist (Email): Restricting " + packageName);
        }
        else
        {
            return false;
        }
        return restricted;
    }

    public void clearRestrictedAppMailList(){
        this.mRestrictedAppMailList.clear();
        logger.debug("Blacklist (Email): Clearing list");
    }

    public boolean hasRestrictedApp(String packageName)
    {
        boolean restricted = true;
        if(packageName == null)
            return false;

        restricted = (mRestrictedAppList.get(packageName)!=null);

        if(restricted)
            logger.debug("Blacklist (App): has restricted " + packageName);

        return restricted;
    }

    public void clearAppRestrictList(){
        // Each name is logged at info level before the list is emptied.
        for (String appName : mRestrictedAppList.keySet()){
            logger.info("==>>>appName: "+ appName);
        }
        mRestrictedAppList.clear();
        logger.debug("Blacklist (App): Clearing list");
    }

    /**
     * True means the package is allowed in kiosk mode.
     */
    public boolean isInKioskModeWhiteApp(String packageName){
        // Null is never whitelisted; otherwise the answer is whether the package was added through
        // addAppToKioskModeWhiteApp or addKioskModeWhiteListApps and not cleared since.
        boolean whitelisted = true;
        if(packageName == null)
            return false;

        whitelisted = (mKioskModeWhiteAppList.get(packageName)!=null);

        if(whitelisted)
            logger.debug("KioskMode Whitelist (App): has " + packageName);

        return whitelisted;
    }

    public void clearAppKioskModeList(){
        mKioskModeWhiteAppList.clear();
        logger.debug("KioskMode Whitelist (App): Clearing list");
    }

    //getter or setter from here
    public Boolean isKioskMode() {
        return kioskMode;
    }

    public void setKioskMode(boolean kioskMode) {
        this.kioskMode = kioskMode;
    }

    public boolean isOverrideCancel() {
        return overrideCancel;
    }

    public void setOverrideCancel(boolean overrideCancel) {
        this.overrideCancel = overrideCancel;
    }

    public String getKioskPackage() {
        return kioskPackage;
    }

    public void setKioskPackage(String kioskPackage) {
        this.kioskPackage = kioskPackage;
    }

    public String getClientPw() {
        return clientPw;
    }

    public void setClientPw(String clientPw) {
        this.clientPw = clientPw;
    }

    /**
     * enteredPw must not be null, since equals is called on it; the comparison is exact and
     * case-sensitive.
     */
    public boolean checkClientPw(String enteredPw){
        if (enteredPw.equals(clientPw))
            return true;
        else
            return false;
    }

    /**
     * Queries every launcher activity and keeps those whose package is on the kiosk whitelist.
     * ConcurrentHashMap.contains tests values, not keys, which works here because each entry's
     * value is its package name. An app with several launcher activities appears once per
     * activity.
     */
    public List<ResolveInfo> getInstalledAppsOfWhiteList(){
        List<ResolveInfo> lstAppsRI;
        lstAppsRI = new ArrayList<ResolveInfo>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List allApps = getPackageManager().queryIntentActivities(mainIntent, 0);
        if(!allApps.isEmpty()){
            for(Object object : allApps){
                ResolveInfo appRI = (ResolveInfo) object;
                if (appRI.activityInfo != null){
                    if(mKioskModeWhiteAppList.contains(appRI.activityInfo.applicationInfo.packageName) ){
                        lstAppsRI.add(appRI);
                    }
                }
            }
        }

        return lstAppsRI;
    }


    /**
     * Builds a list adapter over the whitelisted launcher activities, read once at the time of the
     * call; later whitelist changes need a new adapter.
     */
    public ArrayAdapter<ResolveInfo> getAppWhiteListAdapter(){
        final List<ResolveInfo> lst = getInstalledAppsOfWhiteList();
        ArrayAdapter<ResolveInfo> appListAdapter  = new ArrayAdapter<ResolveInfo>(this,R.layout.whiltelist_list_item, R.id.whitelist_item_name, lst){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base view sets the name text from ResolveInfo.toString; the next lines
                // replace it with the app label and set the app icon as the icon view's
                // background.
                View view = super.getView(position, convertView, parent);
                ImageView icon = (ImageView)view.findViewById(R.id.whitelist_item_icon);
                TextView label = (TextView)view.findViewById(R.id.whitelist_item_name);
                icon.setBackgroundDrawable(lst.get(position).activityInfo.applicationInfo.loadIcon(getPackageManager()));
                label.setText(lst.get(position).activityInfo.applicationInfo.loadLabel(getPackageManager()).toString());
                return view;
            }
        };

        return appListAdapter;
    }

    public void launchApplication(String packageName){
        // Copies the package's launch intent and starts it from this service's context.
        Intent intent = new Intent(getPackageManager().getLaunchIntentForPackage(packageName));
        Log.d(ServicePolicyEnforcement.class.getName(), "Launching package "+ packageName);
        startActivity(intent);
    }

    public void showKioskEscButton(){
        // Only on devices that Utils.OEMMode reports as Samsung; the started flag keeps repeated
        // calls from starting the service again.
        if(Utils.OEMMode.isOEMSamsung(mContext) && !kioskEscSvcStarted){
            Log.d(ServicePolicyEnforcement.class.getName(), "STARTING KioskEscService");
            Intent kioskEscSvc = new Intent(mContext, KioskEscButton.class);
            mContext.startService(kioskEscSvc);
            kioskEscSvcStarted = true;
        }
    }

    public void hideKioskEscButton(){
        // Mirror of showKioskEscButton: stops the service only if this instance started it, then
        // clears the flag.
        if(Utils.OEMMode.isOEMSamsung(mContext) && kioskEscSvcStarted){
            Log.d(ServicePolicyEnforcement.class.getName(), "STOPPING KioskEscService");
            Intent kioskEscSvc = new Intent(mContext, KioskEscButton.class);
            mContext.stopService(kioskEscSvc);
            kioskEscSvcStarted = false;
        }
    }
}
