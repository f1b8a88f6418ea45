/*
 * Turns an email-for-work policy fetched from the policy API into managed app restrictions for the
 * two packages named by GMAIL_PACKAGE_ID and DIVIDE_PRODUCTIVITY_PACKAGE_ID. EnforcePolicy builds
 * a default restriction list for each package, overrides entries with the policy's Exchange
 * properties, and passes each list to saveConfig, which converts it to a Bundle and hands it to
 * DevicePolicyManager; unEnforcePolicy writes freshly built defaults back. Nothing is written
 * unless this app is device or profile owner on Lollipop or later. The static DevicePolicyManager
 * and admin component are shared state: EnforcePolicy sets them on every call, and saveConfig
 * fills them only while they are still null.
 */
package com.mellalin.ldmsagent.policy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmailForWorkPolicyEnforcement {
    private static Logger logger = Logger.getLogger(EmailForWorkPolicyEnforcement.class);


    /**
     * Shared by EnforcePolicy and saveConfig, so a later saveConfig call reuses whatever an
     * earlier EnforcePolicy call stored here.
     */
    private static DevicePolicyManager mDevicePolicyManager;
    private static ComponentName mAdminComponentName;

    /**
     * Policy property keys; a key absent from the policy leaves the matching default entry
     * untouched.
     */
    private static final String POLICY_EXCHANGE_EMAIL_ADDRESS = "policy.exchange.email.address";
    private static final String POLICY_EXCHANGE_USER_NAME = "policy.exchange.user.name";
    private static final String POLICY_EXCHANGE_ACTIVESYNC_HOST = "policy.exchange.activesync.host";
    private static final String POLICY_EXCHANGE_USE_SSL = "policy.exchange.use.ssl";
    private static final String POLICY_EXCHANGE_PAST_DAYS_TO_SYNC = "policy.exchange.past.days.to.sync";

    /**
     * Keys of the Gmail restriction list; getRestrictionByName matches them ignoring case.
     */
    private static final String RESTRICTION_KEY_GMAIL_EAS_ID = "exchange_device_id";
    private static final String RESTRICTION_KEY_GMAIL_EMAILADDRESS = "email_address";
    private static final String RESTRICTION_KEY_GMAIL_USERNAME = "exchange_username";
    private static final String RESTRICTION_KEY_GMAIL_HOST = "exchange_host";
    private static final String RESTRICTION_KEY_GMAIL_REQUIRESSL = "exchange_ssl_required";
    private static final String RESTRICTION_KEY_GMAIL_SYNCFILTERTYPE = "default_exchange_sync_window";

    /**
     * Keys of the second package's list, which has the same settings as Gmail except the EAS id.
     */
    private static final String RESTRICTION_KEY_DIVIDEPRODUCTIVITY_EMAILADDRESS = "EmailAddress";
    private static final String RESTRICTION_KEY_DIVIDEPRODUCTIVITY_USERNAME = "Username";
    private static final String RESTRICTION_KEY_DIVIDEPRODUCTIVITY_HOST = "Host";
    private static final String RESTRICTION_KEY_DIVIDEPRODUCTIVITY_REQUIRESSL = "RequireSSL";
    private static final String RESTRICTION_KEY_DIVIDEPRODUCTIVITY_SYNCFILTERTYPE = "SyncFilterType";

    private static final String GMAIL_PACKAGE_ID = "com.google.android.gm";
    private static final String DIVIDE_PRODUCTIVITY_PACKAGE_ID = "com.google.android.apps.work.pim";

    /**
     * Returns a map from task id to status built only from policy.taskIdList, so each parsed id
     * counts as TASK_STATUS_SUCCESS whether or not any restriction is written; the map stays empty
     * when there is no policy or no id list.
     */
    public static HashMap<Integer, Integer> EnforcePolicy(Context context) {
        final HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();

        Policy policy = APIFactory.getPolicyApi().getEmailForWorkPolicy();

        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminComponentName = DeviceAdmin.getComponentName(context);

        boolean isDeviceOwner = false;
        boolean isProfileOwner = false;
        // Owner checks run only on API 21 and up; on older releases both flags stay false, so the
        // enabled branch below writes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp("com.mellalin.ldmsagent");
            isProfileOwner = mDevicePolicyManager.isProfileOwnerApp("com.mellalin.ldmsagent");
        }

        if (policy != null) {
            logger.debug("Attempting email for work policy enforcement");

            HashMap<Integer, Integer> taskStatuses = new HashMap<Integer, Integer>();
            String taskIds = policy.getPropertyValue("policy.taskIdList");
            if (taskIds != null) {
                // Entries are not trimmed: "12,abc, 15" yields only 12 mapped to success, while
                // "abc" and " 15" each log the whole list as an error and are skipped.
                String[] ids = taskIds.split(",");
                for (String id : ids) {
                    try {
                        int taskId = Integer.parseInt(id);
                        taskStatuses.put(taskId, Policy.TASK_STATUS_SUCCESS);
                    } catch (NumberFormatException e) {
                        logger.error(String.format("Unexpected exception parsing TaskIdList: %s", taskIds));
                    }

                }
            }

            // The task statuses are merged even when the policy is disabled or this app is not an
            // owner.
            PolicyEnforcementApi.mergeTaskStatuses(result, taskStatuses);

            if (policy.isEnabled()) {
                logger.debug("Policy is enabled: email for work policy");

                // Without device or profile ownership setApplicationRestrictions cannot be called,
                // so the enabled policy is skipped silently apart from the task statuses.
                if(isDeviceOwner || isProfileOwner) {
                    if(isProfileOwner) {
                        PackageManager pm = LDMSAgent.appContext.getPackageManager();
                        DevicePolicyManager manager =(DevicePolicyManager)LDMSAgent.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        try{
                            // GET_UNINSTALLED_PACKAGES lets the lookup succeed for a package
                            // present on the device but not installed for this user; a clear
                            // FLAG_INSTALLED then triggers enableSystemApp to turn the system copy
                            // on inside the profile. A missing package is only logged and
                            // enforcement continues.
                            ApplicationInfo info = pm.getApplicationInfo(GMAIL_PACKAGE_ID,PackageManager.GET_UNINSTALLED_PACKAGES);
                            int flags = info.flags;
                            if ((flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                                manager.enableSystemApp(DeviceAdmin.getComponentName(LDMSAgent.appContext),GMAIL_PACKAGE_ID);
                                logger.debug("Gmail added and enabled");
                            }
                        }catch(PackageManager.NameNotFoundException e){
                            logger.error("Can't find app: " + GMAIL_PACKAGE_ID, e);
                        }
                    }

                    // First define all (default) values for configuration items required by enterprise (gmail and divide productivity)
                    List<RestrictionEntry> gmailDefaults = getGmailDefaultRestrictions();
                    // The defaults are built fresh on each call, so every field the policy leaves
                    // out is written with its default rather than kept from a previous
                    // enforcement.
                    List<RestrictionEntry> divideProductivityDefaults = getDivideProductivityDefaultRestrictions();

                    // Second apply overrides for any provided policy settings
                    // Set the eas id for our device
                    String eas_id = PropertyStore.getItem("SerialNumber");
                    // A null serial number leaves the EAS id entry exactly as
                    // getGmailDefaultRestrictions built it.
                    if (eas_id != null) {
                        eas_id = PropertyStore.PrependEasIdHeader(eas_id);
                        RestrictionEntry setting = getRestrictionByName(gmailDefaults, RESTRICTION_KEY_GMAIL_EAS_ID);
                        if (setting != null) {
                            logger.debug("Email for work policy gmail eas id: " + eas_id);
                            setting.setSelectedString(eas_id);
                        }
                    }

                    // Set exchange account e-mail address
                    String email_address = policy.getPropertyValue(POLICY_EXCHANGE_EMAIL_ADDRESS);
                    // Each override below follows one pattern: a present property is written to
                    // the matching entry in both lists, and a missing entry in either list is
                    // skipped without error.
                    if (email_address != null) {
                        RestrictionEntry setting = getRestrictionByName(gmailDefaults, RESTRICTION_KEY_GMAIL_EMAILADDRESS);
                        if (setting != null) {
                            logger.debug("Email for work policy gmail address: " + email_address);
                            setting.setSelectedString(email_address);
                        }
                        setting = getRestrictionByName(divideProductivityDefaults, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_EMAILADDRESS);
                        if (setting != null) {
                            setting.setSelectedString(email_address);
                        }
                    }

                    // Set exchange username
                    String username = policy.getPropertyValue(POLICY_EXCHANGE_USER_NAME);
                    if (username != null) {
                        RestrictionEntry setting = getRestrictionByName(gmailDefaults, RESTRICTION_KEY_GMAIL_USERNAME);
                        if (setting != null) {
                            logger.debug("Email for work policy gmail username: " + username);
                            setting.setSelectedString(username);
                        }
                        setting = getRestrictionByName(divideProductivityDefaults, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_USERNAME);
                        if (setting != null) {
                            setting.setSelectedString(username);
                        }
                    }

                    // Set exchange server address
                    String host = policy.getPropertyValue(POLICY_EXCHANGE_ACTIVESYNC_HOST);
                    if (host != null) {
                        RestrictionEntry setting = getRestrictionByName(gmailDefaults, RESTRICTION_KEY_GMAIL_HOST);
                        if (setting != null) {
                            logger.debug("Email for work policy gmail host: " + host);
                            setting.setSelectedString(host);
                        }
                        setting = getRestrictionByName(divideProductivityDefaults, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_HOST);
                        if (setting != null) {
                            setting.setSelectedString(host);
                        }
                    }

                    // Set exchange use SSL (True or False)
                    String useSSL = policy.getPropertyValue(POLICY_EXCHANGE_USE_SSL);
                    if (useSSL != null) {
                        // Boolean.valueOf is true only for "true" in any case, so "TRUE" gives
                        // true while "yes" or "1" gives false.
                        boolean useSSLBool = Boolean.valueOf(useSSL);
                        RestrictionEntry setting = getRestrictionByName(gmailDefaults, RESTRICTION_KEY_GMAIL_REQUIRESSL);
                        if (setting != null) {
                            logger.debug("Email for work policy gmail use SSL: " + useSSLBool);
                            setting.setSelectedState(useSSLBool);
                        }
                        setting = getRestrictionByName(divideProductivityDefaults, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_REQUIRESSL);
                        if (setting != null) {
                            setting.setSelectedState(useSSLBool);
                        }
                    }

                    // Set exchange days to sync (e.g. 1, 3, 7, 14, 31)
                    String daysToSync = policy.getPropertyValue(POLICY_EXCHANGE_PAST_DAYS_TO_SYNC);
                    if (daysToSync != null) {
                        // Example: "14" becomes sync type 4, "30" falls to the default 3. A
                        // non-numeric value makes Integer.valueOf throw NumberFormatException,
                        // which is not caught here, so neither package's restrictions are saved on
                        // that call.
                        int daysToSyncInt = convertDaysToSyncType(Integer.valueOf(daysToSync));
                        RestrictionEntry setting = getRestrictionByName(gmailDefaults, RESTRICTION_KEY_GMAIL_SYNCFILTERTYPE);
                        if (setting != null) {
                            logger.debug("Email for work policy gmail days to sync: " + daysToSyncInt);
                            setting.setIntValue(daysToSyncInt);
                        }
                        setting = getRestrictionByName(divideProductivityDefaults, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_SYNCFILTERTYPE);
                        if (setting != null) {
                            setting.setIntValue(daysToSyncInt);
                        }
                    }

                    // Finally save different config items to different applications
                    saveConfig(GMAIL_PACKAGE_ID, gmailDefaults, context);
                    saveConfig(DIVIDE_PRODUCTIVITY_PACKAGE_ID, divideProductivityDefaults, context);
                }
            } else {
                logger.debug("email for work policy disabled, cannot enforce");
            }
        } else {
            logger.debug("No email for work policy present for enforcement");
        }

        // The same map is returned on every path, including a missing or disabled policy.
        return result;
    }

    protected static void saveConfig(String packageName, List<RestrictionEntry> restrictions, Context context) {
        // Lazy setup lets unEnforcePolicy save config even when EnforcePolicy has never run in
        // this process.
        if (mDevicePolicyManager == null) {
            mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mAdminComponentName = DeviceAdmin.getComponentName(context);
        }
        // setApplicationRestrictions replaces the package's whole restriction bundle, so keys
        // absent from the list are dropped rather than kept.
        mDevicePolicyManager.setApplicationRestrictions(mAdminComponentName, packageName,
                EmailForWorkPolicyEnforcement.convertRestrictionsToBundle(restrictions));
    }

    /**
     * Finds the first entry whose key equals name ignoring case, so "emailaddress" matches
     * "EmailAddress"; returns null when none matches, and every caller checks for that.
     */
    private static RestrictionEntry getRestrictionByName(List<RestrictionEntry> restrictions, String name) {
        for (RestrictionEntry entry : restrictions) {
            if (entry.getKey().toLowerCase().equals(name.toLowerCase()))
                return entry;
        }
        return null;
    }

    private static List<RestrictionEntry> getGmailDefaultRestrictions() {
        List<RestrictionEntry> restrictions = new ArrayList<RestrictionEntry>();
        // Default sync type 3 is the value convertDaysToSyncType gives for 7 days.
        RestrictionEntry entry = new RestrictionEntry(RestrictionEntry.TYPE_INTEGER, RESTRICTION_KEY_GMAIL_SYNCFILTERTYPE);
        entry.setIntValue(3);
        restrictions.add(entry);

        entry = new RestrictionEntry(RestrictionEntry.TYPE_STRING, RESTRICTION_KEY_GMAIL_EMAILADDRESS);
        // Unset string entries reach the bundle as null values under their keys.
        entry.setSelectedString(null);
        restrictions.add(entry);

        entry = new RestrictionEntry(RestrictionEntry.TYPE_STRING, RESTRICTION_KEY_GMAIL_HOST);
        entry.setSelectedString(null);
        restrictions.add(entry);

        // SSL is required unless the policy supplies a value for it.
        entry = new RestrictionEntry(RestrictionEntry.TYPE_BOOLEAN, RESTRICTION_KEY_GMAIL_REQUIRESSL);
        entry.setSelectedState(true);
        restrictions.add(entry);

        entry = new RestrictionEntry(RestrictionEntry.TYPE_STRING, RESTRICTION_KEY_GMAIL_USERNAME);
        entry.setSelectedString(null);
        restrictions.add(entry);

        // The EAS id is filled in here as well, so both EnforcePolicy and unEnforcePolicy send it
        // without needing the later override.
        String eas_id = PropertyStore.getItem("SerialNumber");
        eas_id = PropertyStore.PrependEasIdHeader(eas_id);

        entry = new RestrictionEntry(RestrictionEntry.TYPE_STRING, RESTRICTION_KEY_GMAIL_EAS_ID);
        entry.setSelectedString(eas_id);
        restrictions.add(entry);
        return restrictions;
    }

    /**
     * Same settings as the Gmail list minus the EAS id; entry order does not matter because every
     * lookup goes by key.
     */
    private static List<RestrictionEntry> getDivideProductivityDefaultRestrictions() {
        List<RestrictionEntry> restrictions = new ArrayList<RestrictionEntry>();
        RestrictionEntry entry = new RestrictionEntry(RestrictionEntry.TYPE_STRING, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_EMAILADDRESS);
        entry.setSelectedString(null);
        restrictions.add(entry);

        entry = new RestrictionEntry(RestrictionEntry.TYPE_STRING, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_HOST);
        entry.setSelectedString(null);
        restrictions.add(entry);

        entry = new RestrictionEntry(RestrictionEntry.TYPE_BOOLEAN, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_REQUIRESSL);
        entry.setSelectedState(true);
        restrictions.add(entry);

        entry = new RestrictionEntry(RestrictionEntry.TYPE_INTEGER, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_SYNCFILTERTYPE);
        entry.setIntValue(3);
        restrictions.add(entry);

        entry = new RestrictionEntry(RestrictionEntry.TYPE_STRING, RESTRICTION_KEY_DIVIDEPRODUCTIVITY_USERNAME);
        entry.setSelectedString(null);
        restrictions.add(entry);

        return restrictions;
    }

    /**
     * Returns null for a null list; on API 23 and up the platform converter is used, and below
     * that each entry is copied by type.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static Bundle convertRestrictionsToBundle(List<RestrictionEntry> restrictions) {
        if (restrictions == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return RestrictionsManager.convertRestrictionsToBundle(restrictions);
        }
        // Manual conversion for API levels below 23
        Bundle result = new Bundle();
        for (RestrictionEntry entry : restrictions) {
            switch (entry.getType()) {
                case RestrictionEntry.TYPE_BOOLEAN:
                    result.putBoolean(entry.getKey(), entry.getSelectedState());
                    break;
                case RestrictionEntry.TYPE_INTEGER:
                    result.putInt(entry.getKey(), entry.getIntValue());
                    break;
                case RestrictionEntry.TYPE_STRING:
                    result.putString(entry.getKey(), entry.getSelectedString());
                    break;
                // Choice and multi-select entries are stored as string arrays; the lists built in
                // this class contain only boolean, integer and string entries.
                case RestrictionEntry.TYPE_CHOICE:
                case RestrictionEntry.TYPE_MULTI_SELECT:
                    result.putStringArray(entry.getKey(), entry.getAllSelectedStrings());
                    break;
                // TYPE_NULL entries are stored as strings under their key.
                case RestrictionEntry.TYPE_NULL:
                    result.putString(entry.getKey(), entry.getSelectedString());
                    break;
                default:
                    // An entry of any other type aborts the conversion, and with it the saveConfig
                    // call.
                    throw new IllegalArgumentException("Unsupported restrictionEntry type: " + entry.getType());
            }
        }
        return result;
    }

    /**
     * Undoing the policy writes the default lists back rather than clearing them. Gmail keeps the
     * EAS id built from SerialNumber. As in EnforcePolicy, nothing is written unless this app is
     * device or profile owner.
     */
    public static void unEnforcePolicy(Policy policy, Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The API check comes first so the owner queries, which need Lollipop APIs, are never
        // reached on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || !(dpm.isDeviceOwnerApp("com.mellalin.ldmsagent") || dpm.isProfileOwnerApp("com.mellalin.ldmsagent"))) {
            return;
        }
        // saveConfig reuses or lazily fills the shared manager fields rather than using the local
        // dpm.
        saveConfig(GMAIL_PACKAGE_ID,EmailForWorkPolicyEnforcement.getGmailDefaultRestrictions(), context);
        saveConfig(DIVIDE_PRODUCTIVITY_PACKAGE_ID,EmailForWorkPolicyEnforcement.getDivideProductivityDefaultRestrictions(), context);
    }

    /**
     * Maps a day count to a sync-window type: 1, 3, 7, 14 and 31 become 1 to 5; any other count,
     * such as 30 or 0, becomes 3, the same as 7 days.
     */
    private static int convertDaysToSyncType(int daysToSync) {
        switch (daysToSync) {
            case 1:
                return 1;
            case 3:
                return 2;
            case 7:
                return 3;
            case 14:
                return 4;
            case 31:
                return 5;
            default:
                return 3;
        }
    }
}
