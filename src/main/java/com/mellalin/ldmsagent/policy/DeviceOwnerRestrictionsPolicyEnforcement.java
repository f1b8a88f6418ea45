/*
 * Applies a device-management policy from the policy API by hiding packages, adding or clearing
 * user restrictions, and starting or stopping a kiosk activity through DevicePolicyManager.
 * EnforcePolicy stores the DevicePolicyManager and admin component in static fields that every
 * setter checks, so the setters do nothing until it has run once. Each run first undoes what the
 * previous run applied, using two maps that record the packages hidden and the restriction keys
 * added, then reapplies from the current policy. A device owner with kiosk mode on and at least
 * one installed whitelisted package gets the kiosk activity. Otherwise the device-owner or
 * profile-owner restriction keys are applied, then package hiding for any role.
 */
package com.mellalin.ldmsagent.policy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.policy.locktask.KioskModeActivity;
import com.mellalin.ldmsagent.service.ServicePolicyEnforcement;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.MyActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so the tracking maps and manager fields are shared across every caller
 * and every run.
 */
public class DeviceOwnerRestrictionsPolicyEnforcement {

    private   static Logger logger = Logger.getLogger(DeviceOwnerRestrictionsPolicyEnforcement.class);
    /**
     * Set on each EnforcePolicy call and null until then; every setter skips its platform call
     * while this or the admin component is null.
     */
    private static DevicePolicyManager mDevicePolicyManager;
    private static ComponentName mAdminComponentName;
    /**
     * Packages this class has hidden, with each package name as both key and value;
     * clearRestrictedPackageList unhides each one. ConcurrentHashMap lets that loop iterate while
     * setApplicationAllow removes entries, without a ConcurrentModificationException.
     */
    private static ConcurrentHashMap<String,String> mRestrictedPackageList=new ConcurrentHashMap<String,String>();
    /**
     * User-restriction keys this class has added, so a later run clears only those and leaves
     * restrictions set elsewhere alone.
     */
    private static ConcurrentHashMap<String,String> mUserRestrictionList=new ConcurrentHashMap<String,String>();

    /**
     * Returns a map from task id to status built from the policy's task id list, which stays empty
     * when no policy is returned; everything else it does is a side effect on the device.
     */
    public static HashMap<Integer, Integer> EnforcePolicy(Context context)
    {
        HashMap<Integer, Integer> taskStatuses= new HashMap<Integer, Integer>();

        // The policy is fetched on every call; a null result skips all enforcement except stopping
        // kiosk mode.
        Policy policy=APIFactory.getPolicyApi().getApplicationRestrictionPolicy();
        mDevicePolicyManager=(DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminComponentName = DeviceAdmin.getComponentName(context);
        boolean deviceOwner = false;
        boolean profileOwner = false;
        // Below Lollipop both role flags stay false, so only the package-hiding part of the policy
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Roles are checked for the fixed agent package name; the device-owner branch below
            // takes precedence over the profile-owner branch.
            deviceOwner = mDevicePolicyManager.isDeviceOwnerApp("com.mellalin.ldmsagent");
            profileOwner = mDevicePolicyManager.isProfileOwnerApp("com.mellalin.ldmsagent");

        }
        // The previous run is undone before the new policy is read, so a restriction or hidden
        // package that the new policy no longer names is lifted rather than left in place. This
        // happens even when the policy is null.
        clearRestrictedPackageList();
        clearUserRestrictions();
        if(policy!=null) {
            logger.debug("Attempting owner restrictions policy enforcement");
            HashMap<Integer, Integer> tempTaskStatuses = new HashMap<Integer, Integer>();
            String taskList = policy.getPropertyValue("policy.taskIdList");
            if (taskList != null) {
                // The list is split on bare commas and each piece is parsed as is, so "12, 13"
                // yields 12 and a logged failure for " 13". An empty string gives one empty piece,
                // which also fails. Every id that parses is marked successful, whatever happens
                // later in this method.
                String[] taskArray = taskList.split(",");
                for (String taskIdText : taskArray) {
                    try {
                        int taskId = Integer.parseInt(taskIdText);
                        tempTaskStatuses.put(taskId, Policy.TASK_STATUS_SUCCESS);
                    } catch (NumberFormatException nfe) {
                        logger.error(String.format("Unexpected exception parsing TaskIdList: %s", taskList));
                    }
                }
            }
            // Parsed ids reach the returned map only through this merge; the temporary map is not
            // used again.
            PolicyEnforcementApi.mergeTaskStatuses(taskStatuses, tempTaskStatuses);

            String clientPw=policy.getPropertyValue("client.admin.password");
            if(clientPw!=null)
            {
                // The admin password is handed to the service singleton only when the key is
                // present; an absent key leaves whatever the singleton held before.
                ServicePolicyEnforcement.getInstance().setClientPw(clientPw);
            }
            boolean kioskModeEnabled = isKioskModeEnabled(policy);
            // Kiosk mode is honoured only for a device owner; for a profile owner or for neither
            // role, a true flag is ignored and the restriction block runs.
            if (kioskModeEnabled && deviceOwner) {
                logger.debug("Device owner and Kiosk mode (owner restrictions policy enforcement)");
                // If this key is absent while kiosk mode is on for a device owner,
                // kioskModeEnabled stays true. Then neither kiosk mode nor the restrictions
                // below are applied in this run.
                if (policy.getPropertyValue("policy.app.kioskpackagename") != null) {
                    // Only whitelisted packages that are installed are passed to the kiosk
                    // activity. For example, a whitelist count of 3 with one of those packages
                    // installed gives a one-element array.
                    List<String> pkgList = getKioskWhiteListPackages(policy);
                    List<String> kioskPkgList = new ArrayList<String>();
                    for (String pkg :
                            pkgList) {
                        if (isPackageInstalled(pkg, context)) {
                            kioskPkgList.add(pkg);
                        }
                    }
                    int installedCount = kioskPkgList.size();
                    if (installedCount > 0) {
                        startKioskMode(kioskPkgList.toArray(new String[installedCount]));
                    } else {
                        // With nothing installed to lock to, kiosk mode is treated as off, so the
                        // block below stops any running kiosk and applies restrictions instead.
                        kioskModeEnabled = false;
                    }
                }

            }
            // Restrictions are applied unless a device owner is running kiosk mode
            if (!deviceOwner || !kioskModeEnabled) {
                logger.debug("Not kiosk mode (owner restrictions policy enforcement)");
                if (deviceOwner) {
                    // A device owner that reaches this point leaves kiosk mode before restrictions
                    // are applied, because kiosk mode is either off in the policy or has no
                    // installed package.
                    stopKioskMode();
                    logger.debug("Device owner (owner restrictions policy enforcement)");
                    // Boolean.valueOf is true only for "true" in any letter case, and any other
                    // present value such as "yes" or "1" reads as false. For these setters true
                    // clears the matching restriction and false adds it, so an unexpected value
                    // restricts.
                    if (policy.getPropertyValue("policy.app.dom.install") != null)
                        setInstallingApp(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.install")));
                    if (policy.getPropertyValue("policy.app.dom.bluetooth") != null)
                        setBluetooth(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.bluetooth")));
                    if (policy.getPropertyValue("policy.app.dom.camera") != null)
                        setCameraAllow(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.camera")));
                    if (policy.getPropertyValue("policy.app.dom.microphone") != null)
                        setUnmuteMicroPhone(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.microphone")));
                    if (policy.getPropertyValue("policy.app.dom.nfc") != null)
                        setNFC(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.nfc")));
                    if (policy.getPropertyValue("policy.app.dom.usb") != null)
                        setUSB(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.usb")));
                    // The settings key hides or shows the system settings package instead of
                    // setting a user restriction, so it is tracked in the package map.
                    if (policy.getPropertyValue("policy.app.dom.settings") != null)
                        setApplicationAllow("com.android.settings", Boolean.valueOf(policy.getPropertyValue("policy.app.dom.settings")));
                    if (policy.getPropertyValue("policy.app.dom.screencapture") != null)
                        setScreenCaptureAllow(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.screencapture")));
                    if (policy.getPropertyValue("policy.app.dom.usb.debug") != null)
                        setDebugging(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.usb.debug")));
                    if (policy.getPropertyValue("policy.app.dom.tethering") != null)
                        setTethering(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.tethering")));
                    
                    if (policy.getPropertyValue("policy.app.dom.adduser") != null)
                        setAddingUser(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.adduser")));

                    if (policy.getPropertyValue("policy.app.dom.adjustvolume") != null)
                        setAdjustingVolume(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.adjustvolume")));

                    if (policy.getPropertyValue("policy.app.dom.appscontrol") != null)
                        setAppControl(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.appscontrol")));

                    if (policy.getPropertyValue("policy.app.dom.configcellbroadcasts") != null)
                        setConfigCellBroadcast(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.configcellbroadcasts")));

                    if (policy.getPropertyValue("policy.app.dom.configcredentials") != null)
                        setConfigCredentials(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.configcredentials")));

                    if (policy.getPropertyValue("policy.app.dom.configmobilenetworks") != null)
                        setConfigMobileNetworks(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.configmobilenetworks")));

                    if (policy.getPropertyValue("policy.app.dom.configvpn") != null)
                        setConfigVPN(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.configvpn")));

                    if (policy.getPropertyValue("policy.app.dom.configwifi") != null)
                        setConfigWifi(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.configwifi")));

                    if (policy.getPropertyValue("policy.app.dom.createwindows") != null)
                        setCreateWindows(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.createwindows")));

                    if (policy.getPropertyValue("policy.app.dom.factoryreset") != null)
                        setFactoryReset(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.factoryreset")));

                    if (policy.getPropertyValue("policy.app.dom.fun") != null)
                        setFun(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.fun")));

                    if (policy.getPropertyValue("policy.app.dom.installunknownsources") != null)
                        setInstallUnknownSources(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.installunknownsources")));

                    if (policy.getPropertyValue("policy.app.dom.modifyaccounts") != null)
                        setModifyAccount(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.modifyaccounts")));

                    if (policy.getPropertyValue("policy.app.dom.mountphysicalmedia") != null)
                        setMountPhysicalMedia(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.mountphysicalmedia")));

                    if (policy.getPropertyValue("policy.app.dom.networkreset") != null)
                        setNetworkReset(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.networkreset")));

                    if (policy.getPropertyValue("policy.app.dom.outgoingcalls") != null)
                        setOutgoingCalls(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.outgoingcalls")));

                    if (policy.getPropertyValue("policy.app.dom.removeuser") != null)
                        setRemoveUser(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.removeuser")));

                    if (policy.getPropertyValue("policy.app.dom.safeboot") != null)
                        setSafeBoot(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.safeboot")));

                    if (policy.getPropertyValue("policy.app.dom.sharelocation") != null)
                        setShareLocation(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.sharelocation")));

                    if (policy.getPropertyValue("policy.app.dom.sms") != null)
                        setSms(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.sms")));

                    if (policy.getPropertyValue("policy.app.dom.uninstallapps") != null)
                        setUninstallingApp(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.uninstallapps")));

                    // Unlike the other keys, a true value here adds the verify-apps restriction;
                    // see setEnsureVerifyApps.
                    if (policy.getPropertyValue("policy.app.dom.ensureverifyapps") != null)
                        setEnsureVerifyApps(Boolean.valueOf(policy.getPropertyValue("policy.app.dom.ensureverifyapps")));

                } else if (profileOwner) {
                    // Profile owners read a separate afw key set, which covers a subset of the
                    // device-owner settings and adds cross-profile copy and paste.
                    logger.debug("Profile owner (owner restrictions policy enforcement)");
                    if (policy.getPropertyValue("policy.app.afw.install") != null)
                        setInstallingApp(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.install")));

                    if (policy.getPropertyValue("policy.app.afw.nfc") != null)
                        setNFC(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.nfc")));

                    if (policy.getPropertyValue("policy.app.afw.screencapture") != null)
                        setScreenCaptureAllow(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.screencapture")));

                    if (policy.getPropertyValue("policy.app.afw.camera") != null)
                        setCameraAllow(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.camera")));

                    if (policy.getPropertyValue("policy.app.afw.appscontrol") != null)
                        setAppControl(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.appscontrol")));

                    if (policy.getPropertyValue("policy.app.afw.configcredentials") != null)
                        setConfigCredentials(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.configcredentials")));

                    if (policy.getPropertyValue("policy.app.afw.configvpn") != null)
                        setConfigVPN(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.configvpn")));

                    if (policy.getPropertyValue("policy.app.afw.crossprofilecopypaste") != null)
                        setCrossProfileCopyPaste(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.crossprofilecopypaste")));

                    if (policy.getPropertyValue("policy.app.afw.usbdebug") != null)
                        setDebugging(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.usbdebug")));

                    if (policy.getPropertyValue("policy.app.afw.installunknownsources") != null)
                        setInstallUnknownSources(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.installunknownsources")));

                    if (policy.getPropertyValue("policy.app.afw.modifyaccounts") != null)
                        setModifyAccount(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.modifyaccounts")));

                    if (policy.getPropertyValue("policy.app.afw.sharelocation") != null)
                        setShareLocation(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.sharelocation")));

                    if (policy.getPropertyValue("policy.app.afw.uninstallapps") != null)
                        setUninstallingApp(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.uninstallapps")));

                    if (policy.getPropertyValue("policy.app.afw.ensureverifyapps") != null)
                        setEnsureVerifyApps(Boolean.valueOf(policy.getPropertyValue("policy.app.afw.ensureverifyapps")));
                }

                // These flags default to true, so a missing key leaves the packages visible. They
                // apply to every role, including a caller that is neither device owner nor profile
                // owner.
                boolean isYoutubeAPKAllow = true;
                if (policy.getPropertyValue("policy.app.utube") != null) {
                    isYoutubeAPKAllow = Boolean.valueOf(policy.getPropertyValue("policy.app.utube"));
                }

                boolean isPlaystoreAPKAllow = true;
                if (policy.getPropertyValue("policy.app.playstore") != null) {
                    isPlaystoreAPKAllow = Boolean.valueOf(policy.getPropertyValue("policy.app.playstore"));
                }

                boolean isInstallAPKAllow = true;
                if (policy.getPropertyValue("policy.app.install") != null) {
                    isInstallAPKAllow = Boolean.valueOf(policy.getPropertyValue("policy.app.install"));
                }

                boolean isWebAllow = true;
                if (policy.getPropertyValue("policy.app.allow.category.web") != null) {
                    isWebAllow = Boolean.valueOf(policy.getPropertyValue("policy.app.allow.category.web"));
                }

                boolean isMailAllow = true;
                if (policy.getPropertyValue("policy.app.allow.category.mail") != null) {
                    isMailAllow = Boolean.valueOf(policy.getPropertyValue("policy.app.allow.category.mail"));
                }

                // All tracked packages were unhidden at the start of the run, so true here keeps a
                // package visible; false hides it and records it for the next run.
                setApplicationAllow("com.google.android.youtube", isYoutubeAPKAllow);
                setApplicationAllow("com.android.vending", isPlaystoreAPKAllow);
                setWebBrowserAllow(isWebAllow);
                setMailAllow(isMailAllow);
                // Blacklisted packages are hidden after the category calls, so a package that is
                // in both an allowed category and the blacklist ends up hidden.
                List<String> blackList = getBlackListPackages(policy);
                for (String pkg : blackList) {
                    setApplicationAllow(pkg, false);
                }
            }
        }else{
            // With no policy, only kiosk mode is stopped here; tracked packages and restrictions
            // were already lifted by the two clear calls above.
            logger.debug("No owner restrictions policy present for enforcement. Stopping kiosk mode in case it is enabled.");
            stopKioskMode();
        }

        return taskStatuses;
    }

    /**
     * Reads the kiosk flag. An absent key means false, and any value other than "true" in any
     * letter case also means false.
     */
    private static boolean isKioskModeEnabled(Policy policy)
    {
        boolean bEnabled=false;
        String kioskFlag=policy.getPropertyValue("policy.app.kioskmode");
        if(kioskFlag!=null)
        {
            bEnabled=Boolean.valueOf(kioskFlag);
            logger.debug("Kiosk mode state is " + bEnabled);
        }
        else{
            logger.debug("Kiosk mode state unknown, assuming false" );
        }
        return bEnabled;
    }

    /**
     * Unhides every package recorded as hidden and then empties the record. setApplicationAllow
     * with true also removes each key during the loop, and the final clear drops any entries whose
     * unhide was skipped because the manager fields were null.
     */
    private static void clearRestrictedPackageList()
    {
        for(String pkg:mRestrictedPackageList.keySet() )
        {
            setApplicationAllow(pkg,true);
        }
        mRestrictedPackageList.clear();
    }
    /**
     * Reports whether the package manager knows the name. A NameNotFoundException is the only
     * outcome read as not installed; any other exception propagates to the caller.
     */
    private static boolean isPackageInstalled(String packageName, Context context)
    {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Launches the kiosk activity with the package array as an extra. Any exception is caught and
     * only its message is logged, so the caller is not told when a launch fails.
     */
    private static void startKioskMode(String[] kioskPackages)
    {
        try
        {
            // Device ownership is checked again here, so the launch is skipped for a caller that
            // is not the device owner.
            if(mDevicePolicyManager != null && mAdminComponentName != null && mDevicePolicyManager.isDeviceOwnerApp("com.mellalin.ldmsagent"))
            {
                Intent startIntent=new Intent(LDMSAgent.appContext, KioskModeActivity.class);

                startIntent.putExtra(KioskModeActivity.LOCKED_APP_PACKAGE_LIST, kioskPackages);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String thisPackageName=LDMSAgent.appContext.getPackageName();
                PackageManager pm=LDMSAgent.appContext.getPackageManager();
                ComponentName componentName=new ComponentName(thisPackageName,KioskModeActivity.class.getName());
                // The activity component is enabled before launch so that startActivity can
                // resolve it; DONT_KILL_APP keeps the running process alive through the state
                // change.
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                LDMSAgent.appContext.startActivity(startIntent);

            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
        }
    }

    /**
     * Ends kiosk mode by calling the kiosk activity's backdoor handler on whatever activity is
     * current. With no current activity nothing happens; a current activity of another type fails
     * the cast, which is caught and logged.
     */
    private static void stopKioskMode()
    {
        try
        {
            Activity kioskAct = MyActivityManager.getInstance().getCurrentActivity();

            if(kioskAct != null)
            {
                KioskModeActivity kiosk = (KioskModeActivity)kioskAct;
                kiosk.onBackdoorClicked();
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
        }
    }
    /**
     * Screen capture and camera go through their own DevicePolicyManager calls and are not
     * recorded in either map, so the clear methods do not reset them. The boolean is inverted
     * because the platform call takes a disabled flag.
     */
    public static void setScreenCaptureAllow(boolean isAllow)
    {
        try
        {
            if(mDevicePolicyManager != null && mAdminComponentName != null)
            {
                mDevicePolicyManager.setScreenCaptureDisabled(mAdminComponentName, !isAllow);
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
        }
    }

    /**
     * Hides or shows a fixed list of browser packages. Each goes through setApplicationAllow, so
     * the ones hidden are tracked and unhidden on the next run.
     */
    public static void setWebBrowserAllow(boolean isAllow)
    {
        setApplicationAllow("com.android.chrome",isAllow);
        setApplicationAllow("mobi.mgeek.TunnyBrowser",isAllow);
        setApplicationAllow("org.mozilla.firefox",isAllow);
        setApplicationAllow("com.opera.browser",isAllow);

        setApplicationAllow("com.isaacwaller.wikipedia",isAllow);
        setApplicationAllow("mobi.mgeek.TunnyBrowser",isAllow);
        setApplicationAllow("nu.tommie.inbrowser",isAllow);
    }

    /**
     * Follows the browser method's pattern for a fixed list of mail packages.
     */
    private static void setMailAllow(boolean isAllow)
    {
        setApplicationAllow("com.android.email",isAllow);
        setApplicationAllow("vtop.yahoo.mail",isAllow);
        setApplicationAllow("com.google.android.gm", isAllow);
    }

    public static void setCameraAllow(boolean isAllow)
    {
        try
        {
            if(mDevicePolicyManager != null && mAdminComponentName != null)
            {
                mDevicePolicyManager.setCameraDisabled(mAdminComponentName, !isAllow);
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
        }
    }

    /**
     * Hides the package when isAllow is false and shows it when true, and returns true only if
     * setApplicationHidden reports success. The tracking map is updated before the platform call,
     * so an entry is recorded or dropped even when that call fails or throws. No caller in this
     * class reads the return value.
     */
    public static boolean setApplicationAllow(String packageName, boolean isAllow)
    {
        boolean bSuccess=false;
        try
        {
            if(mDevicePolicyManager != null && mAdminComponentName != null)
            {
                if(isAllow) {
                    if (mRestrictedPackageList.containsKey(packageName)) {
                        mRestrictedPackageList.remove(packageName);
                    }
                }else{
                    if(!mRestrictedPackageList.containsKey(packageName))
                        mRestrictedPackageList.put(packageName,packageName);
                }

                if(mDevicePolicyManager.setApplicationHidden(mAdminComponentName, packageName, !isAllow))
                {
                    bSuccess=true;
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
        }
        return bSuccess;
    }

    /**
     * Each of these setters maps one boolean to one UserManager key, where true clears the
     * restriction and false adds it.
     */
    public static void setInstallingApp(boolean isEnable)
    {
        setUserRestriction(UserManager.DISALLOW_INSTALL_APPS, isEnable);
    }

    public static void setUninstallingApp(boolean isEnable)
    {
        setUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS, isEnable);
    }

    /**
     * The NFC setter works through the outgoing-beam restriction key.
     */
    public static void setNFC(boolean isEnable)
    {
        setUserRestriction(UserManager.DISALLOW_OUTGOING_BEAM, isEnable);
    }

    public static void setTethering(boolean isEnable)
    {
        setUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING, isEnable);
    }

    public static void setUSB(boolean isEnable)
    {
        setUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER, isEnable);
    }

    public static void setBluetooth(boolean isEnable)
    {
        setUserRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH, isEnable);
    }
    
    public static void setDebugging(boolean isEnable)
    {
        setUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, isEnable);
    }

    public static void setUnmuteMicroPhone(boolean isEnable)
    {
        setUserRestriction(UserManager.DISALLOW_UNMUTE_MICROPHONE, isEnable);
    }

    public static void setAddingUser(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_ADD_USER, isEnable); }

    public static void setAdjustingVolume(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME, isEnable); }

    public static void setAppControl(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_APPS_CONTROL, isEnable); }

    public static void setConfigCellBroadcast(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_CONFIG_CELL_BROADCASTS, isEnable); }

    public static void setConfigCredentials(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_CONFIG_CREDENTIALS, isEnable); }

    public static void setConfigMobileNetworks(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS, isEnable); }

    public static void setConfigVPN(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_CONFIG_VPN, isEnable); }

    public static void setConfigWifi(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_CONFIG_WIFI, isEnable); }

    public static void setCreateWindows(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_CREATE_WINDOWS, isEnable); }

    public static void setCrossProfileCopyPaste(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE, isEnable); }

    public static void setFactoryReset(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, isEnable); }

    public static void setFun(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_FUN, isEnable); }

    public static void setInstallUnknownSources(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, isEnable); }

    public static void setModifyAccount(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS, isEnable); }

    public static void setMountPhysicalMedia(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, isEnable); }

    public static void setNetworkReset(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_NETWORK_RESET, isEnable); }

    public static void setOutgoingCalls(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS, isEnable); }

    public static void setRemoveUser(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_REMOVE_USER, isEnable); }

    public static void setSafeBoot(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, isEnable); }

    public static void setShareLocation(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_SHARE_LOCATION, isEnable); }

    public static void setSms(boolean isEnable) { setUserRestriction(UserManager.DISALLOW_SMS, isEnable); }

    /**
     * The argument is negated before the call, so true adds the verify-apps restriction and false
     * clears it, the reverse of the other setters.
     */
    public static void setEnsureVerifyApps(boolean isEnable) { setUserRestriction(UserManager.ENSURE_VERIFY_APPS, !isEnable); }

    /**
     * Adds or clears one restriction and keeps the tracking map in step. The map changes only
     * after the platform call returns, so a key whose add throws is not recorded. Nothing happens
     * while the manager fields are null.
     */
    private static void setUserRestriction(String key, boolean isEnable)
    {
        try{
            if(mDevicePolicyManager != null && mAdminComponentName != null)
            {
                if(isEnable)
                {
                    mDevicePolicyManager.clearUserRestriction(mAdminComponentName, key);
                    if (mUserRestrictionList.containsKey(key)) {
                        mUserRestrictionList.remove(key);
                    }
                }
                else
                {
                    mDevicePolicyManager.addUserRestriction(mAdminComponentName, key);
                    if(!mUserRestrictionList.containsKey(key))
                        mUserRestrictionList.put(key,key);
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
        }
    }
    /**
     * Clears every recorded restriction. Unlike clearRestrictedPackageList, this empties the map
     * only when the manager fields are set, so records survive a call made before EnforcePolicy
     * and are cleared on the next run. An exception from clearUserRestriction is not caught here.
     */
    private static void clearUserRestrictions()
    {
        if (mDevicePolicyManager != null && mAdminComponentName != null) {
            for(String key:mUserRestrictionList.keySet() )
            {
                mDevicePolicyManager.clearUserRestriction(mAdminComponentName, key);
            }
            mUserRestrictionList.clear();
        }
    }

    /**
     * Builds the blacklist from a count key and entries numbered from zero to count minus one,
     * skipping any that are missing. For example, count "3" with entries 0 and 2 present yields
     * two packages. A zero, negative or absent count gives an empty list; a non-numeric count
     * throws NumberFormatException, which nothing in this class catches.
     */
    public static java.util.List<String> getBlackListPackages(Policy p) {
        Integer packageCount = 0;
        String count = p.getPropertyValue("policy.app.blacklist.count");
        java.util.List<String> packageList = new ArrayList<>();
        if ((count != null) && !("".equals(count)))
            packageCount = Integer.valueOf(count);
        if (packageCount > 0) {
            for (int i = 0; i < packageCount; i++) {
                String blackListStatement=String.format("policy.app.blacklist.%d.package", i);
                String packageEntry = p.getPropertyValue(blackListStatement);
                if (packageEntry != null)
                    packageList.add(packageEntry);
            }
        }
        return packageList;
    }

    /**
     * Reads the kiosk whitelist keys with the blacklist's count-and-index scheme and the same
     * parsing rules.
     */
    public static java.util.List<String> getKioskWhiteListPackages(Policy p) {
        String packageCountText = p.getPropertyValue("policy.app.kioskmode.whitelist.count");
        java.util.List<String> packageList = new ArrayList<>();
        if ((packageCountText != null) && !("".equals(packageCountText)))
        {
            int packageCount = Integer.valueOf(packageCountText);
            if (packageCount > 0)
            {
                for (int i = 0; i < packageCount; i++)
                {
                    String whiteListStatement=String.format("policy.app.kioskmode.whitelist.%d.package", i);
                    String packageEntry = p.getPropertyValue(whiteListStatement);
                    if (packageEntry != null)
                        packageList.add(packageEntry);
                }
            }
        }
        return packageList;
    }

    /**
     * Reverses what enforcement applied, without reading the policy argument. Camera and screen
     * capture are re-enabled explicitly because neither is tracked in the maps.
     */
    public static  void unEnforcePolicy(Policy currentPolicy)
    {
        // Kiosk mode stops first. The clears below depend on manager fields set by an earlier
        // EnforcePolicy call and make no change on the device if it never ran.
        stopKioskMode();
        clearRestrictedPackageList();
        clearUserRestrictions();
        setCameraAllow(true);
        setScreenCaptureAllow(true);
    }
}
