/*
 * Reads the application restriction policy from the policy API and applies it through the
 * ServicePolicyEnforcement singleton, the device policy manager and the Bluetooth adapter.
 * EnforcePolicy first empties the singleton's restriction, web, mail and kiosk lists, then records
 * the policy's task ids as successful, and then, only for an enabled policy, either configures
 * kiosk mode with its whitelist or applies the per-feature flags and the package blacklist. The
 * two list helpers read indexed package entries from policy properties, and unEnforcePolicy later
 * reverses part of what EnforcePolicy set.
 */
package com.mellalin.ldmsagent.policy;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.service.ServicePolicyEnforcement;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApplicationRestrictionsPolicyEnforcement {
    
    private static Logger logger = Logger.getLogger(ApplicationRestrictionsPolicyEnforcement.class);

    /**
     * Returns a map of task id to status; it stays empty when no policy exists. Task ids are
     * collected whenever a policy exists, even a disabled one, because the first block checks only
     * for null.
     */
    public static HashMap<Integer, Integer> EnforcePolicy(Context context) {
        HashMap<Integer, Integer> taskIdDetails = new HashMap<Integer, Integer>();
        Policy platformRestrictionPolicy = APIFactory.getPolicyApi().getApplicationRestrictionPolicy();
        
        logger.debug("Attempting standard restrictions policy enforcement");

        // Clearing all four lists first makes each call rebuild them from the current policy, so a
        // missing or disabled policy leaves them empty.
        ServicePolicyEnforcement.getInstance().clearAppRestrictList();
        ServicePolicyEnforcement.getInstance().clearRestrictedAppWebList();
        ServicePolicyEnforcement.getInstance().clearRestrictedAppMailList();
        ServicePolicyEnforcement.getInstance().clearAppKioskModeList();

        /*** Apply specific app restriction policy ***/
        Boolean app_safari_restriction = true ;
        // These defaults hold whenever the matching property is absent; most restriction flags
        // start true, while SD card encryption and kiosk mode start false.
        Boolean app_install_restriction = true ;
        Boolean app_utube_restriction = true ;
        Boolean app_camera_restriction = true ;
        Boolean restrict_web_list = true;
        Boolean restrict_email_list = true;
        Boolean app_setting_restriction = true;
        Boolean encrypt_sd_card = false;
        Boolean disable_bluetooth = true;
        Boolean kiosk_mode_enable = false;
        List<String> kioskModeWhiteListApps = null;

        /** Collect the task ids of the policy **/
        if(null != platformRestrictionPolicy){
            HashMap<Integer, Integer> taskIdStatus = new HashMap<Integer, Integer>();
            String taskListIds = platformRestrictionPolicy.getPropertyValue("policy.taskIdList");
            String[] tasksarray = null;
            if(taskListIds != null)
            {
                // For example "12,15,x" gives 12 and 15 marked TASK_STATUS_SUCCESS while "x" is
                // logged and skipped; "12, 15" also drops " 15", since parseInt does not trim
                // spaces.
                tasksarray = taskListIds.split(",");
                for (String strTask:tasksarray ) {
                    try {
                        taskIdStatus.put(Integer.parseInt(strTask), Policy.TASK_STATUS_SUCCESS);
                    }
                    catch (NumberFormatException ex) {
                        logger.error(String.format("Unexpected exception parsing TaskIdList: %s", taskListIds));
                        // Ignore the current task id and proceed.
                    }                   
                }
            }
            // Passes the collected statuses to mergeTaskStatuses, which fills taskIdDetails, the
            // map this method returns.
            PolicyEnforcementApi.mergeTaskStatuses(taskIdDetails, taskIdStatus);            
        }

        if (null != platformRestrictionPolicy && platformRestrictionPolicy.isEnabled()) {
                
                String admin_pwd = platformRestrictionPolicy.getPropertyValue("client.admin.password");
                // The stored password is only replaced when the policy carries one.
                if (admin_pwd != null) {
                    ServicePolicyEnforcement.getInstance().setClientPw(admin_pwd);
                }

                /* Enforce Kiosk Mode */
                String kiosk_mode = platformRestrictionPolicy.getPropertyValue("policy.app.kioskmode");
                if (kiosk_mode != null) {
                    // new Boolean(String) is true only for "true" in any letter case, so a value
                    // such as "yes" or "1" turns kiosk mode off; an absent property leaves it
                    // false and skips setKioskMode.
                    kiosk_mode_enable = new Boolean(kiosk_mode);
                    ServicePolicyEnforcement.getInstance().setKioskMode(kiosk_mode_enable);
                }

                // In kiosk mode none of the feature flags or the blacklist below are applied.
                if (kiosk_mode_enable) {

                    /* Fetch Kiosk Package Name */
                    String kiosk_package_name = platformRestrictionPolicy.getPropertyValue("policy.app.kioskpackagename");

                    // Without a package name, kiosk mode is switched on but neither the kiosk
                    // package nor the whitelist is set.
                    if (kiosk_package_name != null) {
                        ServicePolicyEnforcement.getInstance().setKioskPackage(kiosk_package_name);

                        /* Fetch whitelisted apps */
                        kioskModeWhiteListApps = getKioskWhiteListPackages(platformRestrictionPolicy);
                        ServicePolicyEnforcement.getInstance().addKioskModeWhiteListApps(kioskModeWhiteListApps);
                    }
                } else {
                    // Outside kiosk mode the kiosk package is reset to an empty string.
                    ServicePolicyEnforcement.getInstance().setKioskPackage("");

                    // Fetch all of the black listed packages
                    List<String> blackListPackages = getBlackListPackages(platformRestrictionPolicy);

                    // Each property below overrides its default only when present, and parses with
                    // the same case-insensitive "true" rule as the kiosk flag.
                    String app_camera = platformRestrictionPolicy
                            .getPropertyValue("policy.app.camera");

                    if (app_camera != null) {
                        app_camera_restriction = new Boolean(app_camera);
                    } 

                    String app_utube = platformRestrictionPolicy
                            .getPropertyValue("policy.app.utube");

                    if (app_utube != null) {
                        app_utube_restriction = new Boolean(app_utube);
                    } 


                    String app_safari = platformRestrictionPolicy
                            .getPropertyValue("policy.app.safari");

                    if (app_safari != null) {
                        app_safari_restriction = new Boolean(app_safari);
                    } 

                    String app_settings = platformRestrictionPolicy.getPropertyValue("policy.app.settings");
                    if(app_settings != null) {
                        app_setting_restriction = new Boolean(app_settings);
                    }

                    String app_encrypt = platformRestrictionPolicy.getPropertyValue("policy.app.disk.encryption");
                    if(app_encrypt != null) {
                        encrypt_sd_card = new Boolean(app_encrypt);
                    }

                    String app_install = platformRestrictionPolicy
                            .getPropertyValue("policy.app.playstore");

                    if (app_install != null) {
                        app_install_restriction = new Boolean(app_install);
                    } 

                    String restrictWebApp = platformRestrictionPolicy
                            .getPropertyValue("policy.app.allow.category.web");

                    if (restrictWebApp != null) {
                        restrict_web_list = new Boolean(restrictWebApp);
                    } 

                    String restrictEmailApp = platformRestrictionPolicy
                            .getPropertyValue("policy.app.allow.category.mail");

                    if (restrictEmailApp != null) {
                        restrict_email_list = new Boolean(restrictEmailApp);
                    }

                    String strDisableBluetooth = platformRestrictionPolicy.getPropertyValue("policy.app.bluetooth");
                    if (strDisableBluetooth != null) {
                        disable_bluetooth = new Boolean(strDisableBluetooth);
                    }


                    /*** Apply the camera and Bluetooth restrictions ***/
                    try{
                        // The flag is passed as the enable argument, so true leaves the camera
                        // usable and false disables it. If this throws, the Bluetooth step is
                        // skipped, because both share one try block.
                        setCamera(context,app_camera_restriction);

                        /*** Disable BlueTooth Feature ***/
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        // Bluetooth is switched off only when the flag is false; true leaves the
                        // adapter as it is. On a device without Bluetooth, getDefaultAdapter
                        // returns null, and the resulting exception is caught and logged below.
                        if(!disable_bluetooth) {
                            if(bluetoothAdapter.isEnabled()) {
                                bluetoothAdapter.disable();
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }


                    /*** Apply restrictions on applications ***/
                    ServicePolicyEnforcement.getInstance()
                            .enforcePolicyAppSafari(app_safari_restriction);
                    ServicePolicyEnforcement.getInstance()
                            .enforcePolicyAppInstall(app_install_restriction);
                    ServicePolicyEnforcement.getInstance()
                            .enforcePolicyAppUTube(app_utube_restriction);
                    ServicePolicyEnforcement.getInstance()
                            .enforcePolicyAppSettings(app_setting_restriction);

                    ServicePolicyEnforcement.getInstance()
                            .enforcePolicyWebList(restrict_web_list);

                    ServicePolicyEnforcement.getInstance()
                            .enforcePolicyAppMail(restrict_email_list);

                    ServicePolicyEnforcement.getInstance()
                                .enforcePolicyEncryptSDCard(encrypt_sd_card);

                    ServicePolicyEnforcement.getInstance()
                                .enforcePolicyBluetooth(disable_bluetooth);
                    // The blacklist is added to a list that was emptied at the start of this call.
                    ServicePolicyEnforcement.getInstance().addBlackListApps(blackListPackages);
                }
        }
        else {
            logger.debug("No standard restrictions policy present for enforcement");
        }
        return taskIdDetails;
    }

    /**
     * Reads a count, then the keys indexed 0 to count minus 1. For example, a count of "3" reads
     * policy.app.blacklist.0.package through .2.package, and a missing entry is skipped. A
     * non-numeric count makes Integer.valueOf throw NumberFormatException, which is not caught
     * here. An empty or absent count, or one of zero or less, gives an empty list.
     */
    public static List<String> getBlackListPackages(Policy bean) {

        Integer blackListCount = 0;
        String count = bean.getPropertyValue("policy.app.blacklist.count");
        List<String> packageList = new ArrayList<String>();

        if(null != count && !("".equals(count)) ) {
            blackListCount = Integer.valueOf(count);
            if(blackListCount > 0) {
                for (int i = 0 ; i < blackListCount ; i++) {
                    String packageName = bean.getPropertyValue(
                                            String.format("policy.app.blacklist.%d.package",i));
                    if(null != packageName) {
                        packageList.add(packageName);
                    }
                }
            }
        }

        return packageList;
    }

    /*** Function to fetch whitelisted packages for kiosk mode ***/

    public static List<String> getKioskWhiteListPackages(Policy bean) {

        // Works like getBlackListPackages, but uses the policy.app.kioskmode.whitelist count and
        // indexed keys.
        Integer kioskModeWhiteListCount = 0;
        String count = bean.getPropertyValue("policy.app.kioskmode.whitelist.count");
        List<String> packageList = new ArrayList<String>();

        if(null != count && !("".equals(count)) ) {
            kioskModeWhiteListCount = Integer.valueOf(count);
            if(kioskModeWhiteListCount > 0) {
                for (int i = 0 ; i < kioskModeWhiteListCount ; i++) {
                    String packageName = bean.getPropertyValue(
                            String.format("policy.app.kioskmode.whitelist.%d.package",i));
                    if(null != packageName) {
                        packageList.add(packageName);
                    }
                }
            }
        }

        return packageList;
    }

    public static void setCamera(Context context, boolean bEnable) {
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // setCameraDisabled takes the inverse of bEnable, so setCamera(context, true) passes
        // false. The call needs this app's DeviceAdmin component to be an active device admin, or
        // the device policy manager throws SecurityException.
        mDPM.setCameraDisabled(DeviceAdmin.getComponentName(context), !bEnable);
    }

    public static boolean checkIfDeviceIsSamsungSafe(){
        // Returns true only when the stored SAFE_LICENCE item equals "success" exactly; an absent
        // item or any other value gives false.
        String str_safe_licence_status = PropertyStore.getItem("SAFE_LICENCE");
        String str_safe_status = "success";
        if(str_safe_licence_status != null) {
            if (str_safe_licence_status.equals(str_safe_status)) {
                return true;
            }
            else{
                return false;
            }
        }
        return false;
    }

    /**
     * Resets the browser, install and video flags to true, re-enables the camera through the
     * application context and leaves kiosk mode. The settings, web, mail, Bluetooth and blacklist
     * state are not touched here. The policy argument must not be null, since it is read for the
     * encryption property.
     */
    public static void unEnforcePolicy(Policy platformRestrictionPolicy){
        ServicePolicyEnforcement.getInstance().enforcePolicyAppSafari(true);
       ServicePolicyEnforcement.getInstance().enforcePolicyAppInstall(true);
       ServicePolicyEnforcement.getInstance().enforcePolicyAppUTube(true);
        
        setCamera(LDMSAgent.appContext, true);  // re-enable the camera on unenforcement
         ServicePolicyEnforcement.getInstance().unenforceKioskMode();
         String app_encrypt= platformRestrictionPolicy
                 .getPropertyValue("policy.app.disk.encryption");
  
         if(app_encrypt != null) {
             // Decryption is requested only when the policy carries the encryption property.
             // Boolean.valueOf passes true only for "true" in any case, so "false" is passed on as
             // false.
             ServicePolicyEnforcement.getInstance().enforcePolicyDecryptSDCard(Boolean.valueOf(app_encrypt));
         }
         
    }
}
