package com.mellalin.ldmsagent;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.widget.Toast;

import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.activities.StartActivity;
import com.mellalin.ldmsagent.notificationProvider.NotificationDirector;
import com.mellalin.ldmsagent.utils.AgentShared;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Device admin receiver of the agent. Handles admin, password, boot and
 * work profile provisioning events.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
    private static Logger logger = Logger.getLogger(DeviceAdmin.class);

    public static final String BOOT_KEY_INTENT = "boot";
    public static final String LAUNCH_DEVICE_OWNER_KEY_INTENT = "domLauch";

    /**
     * The preferences file is named after the framework base class, not after this class.
     */
    static SharedPreferences getSamplePreferences(Context context) {
        return context.getSharedPreferences(
                DeviceAdminReceiver.class.getName(), Context.MODE_PRIVATE);
    }

    static String PREF_PASSWORD_QUALITY = "password_quality";
    static String PREF_PASSWORD_LENGTH = "password_length";
    static String PREF_MAX_FAILED_PW = "max_failed_pw";

    void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // This uses the application-wide context held by LDMSAgent, not the context passed to the
        // receiver.
        NotificationDirector.disableAdminAndCloseApp(LDMSAgent.appContext, false);
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
        final Intent pushPasscode = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        final String expiringPassCodeMsg = context.getString(R.string.passcode_enforcement);

        // The notification is posted with the fixed id 902, so a repeated expiry warning replaces
        // the earlier one instead of stacking.
        Utils.notify(context, pushPasscode, context.getString(R.string.passwrod_expiring), expiringPassCodeMsg, NotificationDirector.NotificationConstants.ID_PASSCODE_EXPIRING);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handle boot broadcast.
        String action = intent.getAction();

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                // After boot, start the agent again if AfW is still disabled.
                if (AgentShared.isAndroidForWork()) {
                    LDMSAgent.AFW_STATES currentAfwState = LDMSAgent.getAndroidForWorkState(context);
                    logger.debug("Detected AfW State after boot: " + currentAfwState);

                    // The agent is restarted after boot only while the AfW state is DISABLED.
                    // ENABLED and any other state leave it stopped.
                    if (currentAfwState == LDMSAgent.AFW_STATES.DISABLED) {
                        launchActivity(context, StartActivity.class, true/*fromBoot*/, false/*domLaunch*/);
                    }
                }
                // The boot broadcast is handled entirely here and never passed to super.onReceive.
                // Every other action goes through the base class dispatch to the admin callbacks.
                return;
            default:
                super.onReceive(context, intent);
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        super.onProfileProvisioningComplete(context, intent);

        logger.debug("Work profile provisioning complete");

        LDMSAgent.AFW_STATES currentAfwState = LDMSAgent.getAndroidForWorkState(context);
        logger.debug("Detected AfW State: " + currentAfwState);

        boolean isDomLaunch = false;
        // Permission grants and profile enabling happen only when provisioning left AfW ENABLED.
        // In every other state, PagedActivity is launched directly.
        if (currentAfwState == LDMSAgent.AFW_STATES.ENABLED) {
            // Auto grant runtime permissions to self
            if (Build.VERSION.SDK_INT >= 23) {
                autoGrantRequestedPermissionsToSelf(context);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                String agentPackageName = getComponentName(context).getPackageName();
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                boolean isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(agentPackageName);
                boolean isProfileOwner = devicePolicyManager.isProfileOwnerApp(agentPackageName);
                // Only a device owner gets the device-owner launch of StartActivity. A profile
                // owner, or an app that is neither, opens PagedActivity instead.
                isDomLaunch = isDeviceOwner;

                if (isDeviceOwner || isProfileOwner) {
                    boolean isSuccessful = enableProfile(context);
                    if (!isSuccessful) {
                        Toast.makeText(context, R.string.afw_failed_enabling_work_profile,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (isDeviceOwner) {
                            logger.debug("Device owner app");
                        } else {
                            logger.debug("Profile owner app");
                        }
                    }
                } else {
                    logger.error("Unexpected: neither a profile nor a device owner!");
                }
            } else {
                logger.error("Unexpected: Wrong version of android (too old): " + Build.VERSION.SDK_INT);
            }
        }

        if (isDomLaunch) {
            launchActivity(context, StartActivity.class, false, true);
        } else {
            // For profile owner and normal app case
            launchActivity(context, PagedActivity.class, false, false);
        }
    }

    private boolean enableProfile(Context context) {
        // This is the only path that returns false. Once past this check, the result is always
        // true.
        if (!canEnableAfwProfileBasedOnAndroidVersion()) {
            logger.warn("Unable to enable work profile because Android version is too old or not AfW agent");
            return false;
        }

        enableProfileAfterCreation(context);
        return true;
    }

    public static boolean canEnableAfwProfileBasedOnAndroidVersion() {
        if (!AgentShared.isAndroidForWork()) {
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableProfileAfterCreation(Context context) {
        logger.debug("Enabling profile");

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = getComponentName(context);
        logger.debug("Got component name: " + deviceAdmin.toString());
        for (ComponentName admin : devicePolicyManager.getActiveAdmins()) {
            logger.debug("Got active admin: " + admin.toString());
        }
        devicePolicyManager.setProfileName(deviceAdmin, context.getString(R.string.afw_profile_name));

        // setProfileEnabled is called only when this package is the profile owner. For a device
        // owner, only the profile name is set.
        if (devicePolicyManager.isProfileOwnerApp(deviceAdmin.getPackageName())) {
            devicePolicyManager.setProfileEnabled(deviceAdmin);
            logger.debug("Work profile enabled");
        } else {
            logger.debug("Device profile enabled");
        }
    }

    private void launchActivity(Context context, Class activityToLaunch, boolean fromBoot, boolean domLaunch) {
        Intent startIntent = new Intent(context, activityToLaunch);
        if (fromBoot) {
            // Both launch extras are the string "true", not a boolean. Readers must fetch them as
            // strings.
            startIntent.putExtra(BOOT_KEY_INTENT, "true"); // Some extra info for our app
            logger.debug("Putting boot flag extra");
        }

        if (domLaunch) {
            startIntent.putExtra(LAUNCH_DEVICE_OWNER_KEY_INTENT, "true");
            logger.debug("Putting dom startup flag extra");
        }
        // The receiver context is not an Activity, so starting an activity from it needs a new
        // task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }


    @TargetApi(23)
    public static void autoGrantRequestedPermissionsToSelf(Context context) {
        String permissionsAutoGrantedString = PropertyStore.getItem("AfwPermAuto");
        if (permissionsAutoGrantedString.equals("true")) {
            logger.debug("Already auto-granted");
            return;
        }

        logger.debug("Auto-granting first time");
        // The flag is stored before any grant is tried, so auto-granting runs at most once per
        // stored flag. A failed grant, a missing package or a crash part-way through is never
        // retried on a later call.
        PropertyStore.setItem("AfwPermAuto", "true");

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String app = context.getPackageName();

        // Grant every requested runtime permission to self.
        for (String perm : getRuntimePermissions(context.getPackageManager(), app)) {
            // A failed grant is logged and the loop continues with the remaining permissions.
            if (!dpm.setPermissionGrantState(getComponentName(context), app, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                logger.error("Failed to auto grant permission to self: " + perm);
            }
        }
    }

    private static List<String> getRuntimePermissions(PackageManager pm, String pkg) {
        List<String> permissions = new ArrayList<>();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Could not retrieve info about the package: " + pkg, e);
            // An unknown package gives an empty list, so nothing is granted.
            return permissions;
        }

        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String permission : packageInfo.requestedPermissions) {
                if (isRuntimePermission(pm, permission)) {
                    permissions.add(permission);
                }
            }
        }
        return permissions;
    }

    private static boolean isRuntimePermission(PackageManager pm, String perm) {
        try {
            PermissionInfo pi = pm.getPermissionInfo(perm, 0);
            if (pi != null) {
                // Only the base protection level is compared. Flag bits stored in the same field
                // would otherwise stop a dangerous permission from matching PROTECTION_DANGEROUS.
                if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
                        PermissionInfo.PROTECTION_DANGEROUS) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Could not retrieve info about the permission: " + perm, e);
        }
        return false;
    }
}
