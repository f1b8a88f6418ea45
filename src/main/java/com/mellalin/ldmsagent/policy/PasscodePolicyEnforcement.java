/*
 * Turns the passcode policy from the policy API into DevicePolicyManager password settings and
 * reports a status for each task listed in the policy. Task ids are first seeded as successful.
 * They are flipped to failed if device admin is inactive or an exception escapes. When an enabled
 * policy exists, each property is parsed, with ParseInt's -1 meaning "skip this setting", and
 * applied. handlePasscodePolicy then checks the current password: it either forces a change
 * through the enterprise manager or posts a notification and sets needOpenSettingsApp. With no
 * enabled policy, every setting the enabled branch can touch is reset to zero or unspecified.
 */
package com.mellalin.ldmsagent.policy;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

import java.util.HashMap;

/**
 * Class to configure and enforce passcode policy
 */
public class PasscodePolicyEnforcement {

    private static Logger logger = Logger.getLogger(PasscodePolicyEnforcement.class);


    // policy properties
    private static final String PASSCODES_REQUIRE_ALPHA = "policy.passcode.requirealphanumeric";
    private static final String PASSCODES_PIN_HISTORY = "policy.passcode.pinhistory";
    private static final String PASSCODES_MAX_PIN_AGE_IN_DAYS = "policy.passcode.maxpinageindays";
    private static final String PASSCODES_MIN_SYMBOL = "policy.passcode.minsymbol";
    private static final String PASSCODES_MIN_NUMERIC = "policy.passcode.minnumeric";
    private static final String PASSCODES_MIN_LETTERS = "policy.passcode.minchars";
    private static final String PASSCODES_MIN_COMPLEX_CHARACTERS = "policy.passcode.mincomplexchars";
    private static final String PASSCODES_MIN_LOWERCASE_LETTERS = "policy.passcode.minlowercasechars";
    private static final String PASSCODES_MIN_UPPERCASE_LETTERS = "policy.passcode.minuppercasechars";
    private static final String PASSCODES_MIN_LENGTH = "policy.passcode.minlength";
    private static final String PASSCODES_MAX_FAILED_ATTEMPTS = "policy.passcode.maxfailedattempts";
    private static final String PASSCODES_MAX_INACTIVITY = "policy.passcode.maxinactivity";
    /**
     * Unlike requirealphanumeric, which is compared to "true" ignoring case, this value is
     * compared to "false" exactly. So "False" or any other text counts as enabled.
     */
    private static final String PASSCODES_SAFE_TIMEOUT_CHECK = "policy.passcode.safetimeoutcheck";
    private static final String PASSCODES_SAFE_TIMEOUT = "policy.passcode.safetimeout";

    // this variable keeping track of whether the user need to manually open settings app
    public static boolean needOpenSettingsApp = false;
    public static int timeWindowInterval = 10;

    /**
     * Applies the passcode policy to the device, or removes the passcode requirements
     * when no enabled policy exists.
     *
     * @return return a mapping of passcode related task id to task result
     */
    public static HashMap<Integer, Integer> EnforcePolicy(Context context) {
        // Keys are task ids from the policy and values are task statuses. Entries are only added
        // or overwritten, never removed, so a policy without a task list returns an empty map.
        HashMap<Integer, Integer> results = new HashMap<>();
        try {
            // get passcode policy from PolicyApi
            Policy policy = APIFactory.getPolicyApi().getPasscodePolicy();

            // Declared outside the enabled branch so it reaches handlePasscodePolicy. It stays 0
            // when admin is inactive or the safe timeout check is "false".
            int safeTimeout = 0;

            //Get any tasks set up in the passcode policy
            if (null != policy) {
                // Task ids are collected even for a disabled policy, so the reset branch still
                // reports them. For example, "12,15,12" yields {12: SUCCESS, 15: SUCCESS}.
                String taskIdListValue = policy.getPropertyValue("policy.taskIdList");
                if (null != taskIdListValue) {
                    for (String taskId : taskIdListValue.split(",")) {
                        try {
                            Integer key = Integer.parseInt(taskId);
                            // Only this loop fills the map, so a duplicate id would just re-put
                            // SUCCESS. The check keeps the first entry.
                            if (!results.containsKey(key)) {
                                //Mark each passcode task as successful
                                results.put(key, Policy.TASK_STATUS_SUCCESS);
                            }
                        } catch (NumberFormatException e) {
                            // Only the bad entry is skipped and the rest of the list still parses.
                            // For example, " 15" with a leading space makes parseInt throw, so it
                            // lands here.
                            Log.e("PasscodePolicy", String.format("Unexpected exception parsing TaskIdList: %s", taskIdListValue));
                        }
                    }
                }
            }

            if (null != policy && policy.isEnabled()) {
                // Defaults used when a property is absent: no alphanumeric requirement and no safe
                // timeout.
                String requireAlphaNumeric = "false";
                String safeTimeoutCheck = "false";

                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName componentName = new ComponentName(context, DeviceAdmin.class);

                // DevicePolicyManager setters require this component to be an active admin, which
                // is why every write is behind this check.
                if (devicePolicyManager.isAdminActive(componentName)) {
                    logger.debug("devicePolicyManager admin active, passcode settings will be configured and enforced");
                    // required min length
                    int minLength = 0;
                    String minLengthString = policy.getPropertyValue(PASSCODES_MIN_LENGTH);
                    if (null != minLengthString) {
                        try {
                            // Uses Integer.valueOf directly rather than ParseInt. An unparsable
                            // value leaves minLength at 0, so the minimum length is set to 0
                            // instead of being skipped.
                            minLength = Integer.valueOf(minLengthString);
                        } catch (NumberFormatException nfe) {
                            logger.error("Minimum passcode length not set");
                        }
                    }

                    // alpha numeric
                    String alphaNumeric = policy.getPropertyValue(PASSCODES_REQUIRE_ALPHA);
                    if (null != alphaNumeric) {
                        requireAlphaNumeric = alphaNumeric;
                    }

                    // safeTimeout check
                    String safeTimeoutCheckValue = policy.getPropertyValue(PASSCODES_SAFE_TIMEOUT_CHECK);

                    if (null != safeTimeoutCheckValue) {
                        safeTimeoutCheck = safeTimeoutCheckValue;
                    }

                    // Only the exact string "false" zeroes the timeout. Otherwise the safe timeout
                    // property is read, and an unparsable value becomes ParseInt's -1.
                    if (safeTimeoutCheck.equals("false")) {
                        safeTimeout = 0;
                    } else {
                        // expiring time
                        String safeTimeoutv = policy.getPropertyValue(PASSCODES_SAFE_TIMEOUT);
                        if (null != safeTimeoutv) {
                            safeTimeout = ParseInt(safeTimeoutv);
                        }
                    }

                    int maxFails = 0;
                    String maxFailsString = policy.getPropertyValue(PASSCODES_MAX_FAILED_ATTEMPTS);
                    if (null != maxFailsString) {
                        maxFails = ParseInt(maxFailsString);
                    }

                    int maxInactivityDevAdmn = 0;
                    String maxInactivity = policy.getPropertyValue(PASSCODES_MAX_INACTIVITY);
                    if (null != maxInactivity) {
                        maxInactivityDevAdmn = ParseInt(maxInactivity);
                    }

                    // This quality may be raised to COMPLEX further down. The later call wins, so
                    // this must run before that check.
                    if (requireAlphaNumeric.equalsIgnoreCase("true")) {
                        // require alpha numeric and no complexity
                        devicePolicyManager.setPasswordQuality(componentName,
                                DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                    } else {
                        // require any password
                        devicePolicyManager.setPasswordQuality(componentName,
                                DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                    }

                    // Enforce settings
                    if (maxInactivityDevAdmn >= 0) {
                        // Minutes are converted to milliseconds: 5 gives 5 * 60 * 1000 = 300000.
                        devicePolicyManager.setMaximumTimeToLock(componentName,
                                maxInactivityDevAdmn * 60 * 1000);
                    } else {
                        // specifying 0 removes the restriction
                        devicePolicyManager.setMaximumTimeToLock(componentName, 0);
                    }
                    // Rejects negative values, since minLength itself never becomes -1 on a parse
                    // failure.
                    if (minLength >= 0) {
                        devicePolicyManager.setPasswordMinimumLength(componentName, minLength);
                    }
                    if (maxFails >= 0) {
                        // A value of 0 means wiping is not triggered by failed attempts. An
                        // unparsable value (-1) leaves the device's current limit.
                        devicePolicyManager.setMaximumFailedPasswordsForWipe(componentName, maxFails);
                    }

                    int pinHistory = 0;
                    String pinHistoryStr = policy.getPropertyValue(PASSCODES_PIN_HISTORY);
                    if (null != pinHistoryStr) {
                        pinHistory = ParseInt(pinHistoryStr);
                    }

                    int ageInDays = 0;
                    String ageInDaysStr = policy.getPropertyValue(PASSCODES_MAX_PIN_AGE_IN_DAYS);
                    if (null != ageInDaysStr) {
                        ageInDays = ParseInt(ageInDaysStr);
                    }

                    int minSymbol = 0;
                    int minNumeric = 0;
                    int minChars = 0;
                    int minComplexChars = 0;
                    int minLowerChars = 0;
                    int minUpperChars = 0;


                    // only apply settings if requiring alpha numeric
                    if (requireAlphaNumeric.equalsIgnoreCase("true")) {
                        String minCharsStr = policy.getPropertyValue(PASSCODES_MIN_LETTERS);
                        if (null != minCharsStr) {
                            minChars = ParseInt(minCharsStr);
                        }

                        String minSymbolsStr = policy.getPropertyValue(PASSCODES_MIN_SYMBOL);
                        if (null != minSymbolsStr) {
                            minSymbol = ParseInt(minSymbolsStr);
                        }

                        String minNumericStr = policy.getPropertyValue(PASSCODES_MIN_NUMERIC);
                        if (null != minNumericStr) {
                            minNumeric = ParseInt(minNumericStr);
                        }

                        String minComplexCharStr = policy.getPropertyValue(PASSCODES_MIN_COMPLEX_CHARACTERS);
                        if (null != minComplexCharStr) {
                            minComplexChars = ParseInt(minComplexCharStr);
                        }

                        String minLowerCharStr = policy.getPropertyValue(PASSCODES_MIN_LOWERCASE_LETTERS);
                        if (null != minLowerCharStr) {
                            minLowerChars = ParseInt(minLowerCharStr);
                        }

                        String minUpperCharStr = policy.getPropertyValue(PASSCODES_MIN_UPPERCASE_LETTERS);
                        if (null != minUpperCharStr) {
                            minUpperChars = ParseInt(minUpperCharStr);
                        }


                    }

                    // Any positive count overrides the quality chosen above with COMPLEX. Because
                    // the counts are only read when alphanumeric is required, this never replaces
                    // SOMETHING. A -1 from a failed parse does not trigger it.
                    if (minChars > 0 || minSymbol > 0 || minNumeric > 0 || minComplexChars > 0 || minLowerChars > 0 || minUpperChars > 0) {
                        logger.debug("devicePolicyManager complex password quality requirement in effect");
                        devicePolicyManager.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                    }

                    // Each minimum is applied when zero or more, so a zero clears what an earlier
                    // policy set. An unparsable value (-1) leaves whatever the device already has.
                    if (minComplexChars >= 0) {
                        // The mincomplexchars property feeds the non-letter minimum.
                        devicePolicyManager.setPasswordMinimumNonLetter(componentName, minComplexChars);
                    }

                    if (minLowerChars >= 0) {
                        devicePolicyManager.setPasswordMinimumLowerCase(componentName, minLowerChars);
                    }

                    if (minUpperChars >= 0) {
                        devicePolicyManager.setPasswordMinimumUpperCase(componentName, minUpperChars);
                    }

                    if (minChars >= 0) {
                        devicePolicyManager.setPasswordMinimumLetters(componentName, minChars);
                    }

                    if (minSymbol >= 0) {
                        devicePolicyManager.setPasswordMinimumSymbols(componentName, minSymbol);
                    }

                    if (minNumeric >= 0) {
                        devicePolicyManager.setPasswordMinimumNumeric(componentName, minNumeric);
                    }

                    if (pinHistory >= 0) {
                        devicePolicyManager.setPasswordHistoryLength(componentName, pinHistory);
                    }

                    if (ageInDays >= 0) {
                        // Days are converted to milliseconds in long arithmetic: 90 gives 90 *
                        // 86400000 = 7776000000, which would not fit in an int. Zero removes the
                        // expiration.
                        devicePolicyManager.setPasswordExpirationTimeout(componentName, ageInDays * 86400L * 1000);
                    }
                } else {
                    // The settings are left untouched, but handlePasscodePolicy still runs after
                    // this branch with safeTimeout 0.
                    logger.debug("devicePolicyManager admin NOT active, passcode settings cannot be configured and enforced");
                    for (Integer key : results.keySet()) {
                        //Device admin is not active, so fail all passcode tasks
                        results.put(key, Policy.TASK_STATUS_FAILED);
                    }
                }

                //Make sure the current password is checked against the policy
                handlePasscodePolicy(context, safeTimeout);

            } else {
                // Reached both when there is no policy and when the policy is disabled.
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName componentName = new ComponentName(context, DeviceAdmin.class);

                // just in case we need to remove these prior device policy changes if they no longer exist
                if (devicePolicyManager.isAdminActive(componentName)) {
                    logger.debug("No passcode settings supplied by MDM, all requirements will be removed");
                    // Mirrors every setting the enabled branch can write, so values from a
                    // previous policy do not linger on the device.
                    devicePolicyManager.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                    devicePolicyManager.setMaximumTimeToLock(componentName, 0);
                    devicePolicyManager.setMaximumFailedPasswordsForWipe(componentName, 0);
                    devicePolicyManager.setPasswordMinimumLength(componentName, 0);
                    devicePolicyManager.setPasswordMinimumLetters(componentName, 0);
                    devicePolicyManager.setPasswordMinimumNonLetter(componentName, 0);
                    devicePolicyManager.setPasswordMinimumLowerCase(componentName, 0);
                    devicePolicyManager.setPasswordMinimumUpperCase(componentName, 0);
                    devicePolicyManager.setPasswordMinimumSymbols(componentName, 0);
                    devicePolicyManager.setPasswordMinimumNumeric(componentName, 0);
                    devicePolicyManager.setPasswordHistoryLength(componentName, 0);
                    devicePolicyManager.setPasswordExpirationTimeout(componentName, 0);
                } else {
                    // Nothing is reset here, so any earlier settings stay on the device.
                    logger.debug("DPM admin NOT active, unable to remove passcode requirements");
                    for (Integer key : results.keySet()) {
                        //If we can't enable this device admin, kill passcode tasks
                        results.put(key, Policy.TASK_STATUS_FAILED);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including from the policy API or a system service call, marks every
            // task collected so far as failed. Ids not yet parsed when it was thrown are absent
            // from the result.
            e.printStackTrace();
            for (Integer key : results.keySet()) {
                //If an exception is thrown, kill passcode tasks
                results.put(key, Policy.TASK_STATUS_FAILED);
            }
        }

        // Each value is either TASK_STATUS_SUCCESS or TASK_STATUS_FAILED.
        return results;
    }

    // returns -1 when the value cannot be parsed
    private static int ParseInt(String intValueStr) {
        // -1 is the sentinel that the callers' ">= 0" guards use to skip a setting.
        int intValue = -1;
        // Catching Exception also covers a null argument. For example, "7" gives 7, "x" gives -1,
        // and a literal "-1" is indistinguishable from a parse failure.
        try {
            intValue = Integer.valueOf(intValueStr);
        } catch (Exception ex) {
        }
        return intValue;
    }

    /**
     * Does nothing when the current password already satisfies the quality and minimums set by
     * EnforcePolicy, so it must run after those settings are written.
     */
    private static void handlePasscodePolicy(Context context, int timeout) {
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isActivePasswordSufficient()) {
            // A stored value of exactly "success" selects the enterprise path. Anything else,
            // including no value, falls back to the notification.
            String issafe = PropertyStore.getItem("SAFE_LICENCE");
            logger.info("Is it Safe?===>>" + issafe);
            if (null != issafe && issafe.equals("success")) {
                // The enterprise service is looked up by its string name.
                EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
                int version = edm.getDeviceInventory().getPlatformSDK();
                // Below or at that platform SDK level, nothing is enforced and no notification is
                // shown.
                if (version > 10) {
                    PasswordPolicy pwdPolicy = edm.getPasswordPolicy();
                    try {
                        pwdPolicy.setPasswordChangeTimeout(timeout);
                        // The timeout is set before the change is forced so that the forced change
                        // uses it.
                        pwdPolicy.enforcePwdChange();
                    } catch (java.lang.SecurityException e) {
                        logger.debug("SecurityException enforcing password change: " + e);
                    }
                }
            } else {
                // show the passcode enforcement notification
                Utils.notify(context, new Intent("android.app.action.SET_NEW_PASSWORD"), context.getString(R.string.passcode_enforcement_setup), context.getString(R.string.passcode_enforcement), 900);
                // The notification uses id 900 and opens the new-password screen.
                // needOpenSettingsApp is the inverse of the settings permission from the
                // restriction policy.
                needOpenSettingsApp = !getRestrictionSettings();
            }
        }
    }

    /**
     * Defaults to true when there is no restriction policy or no settings property.
     * Boolean.valueOf gives true only for "true" in any case, so other text yields false.
     */
    private static boolean getRestrictionSettings() {
        boolean restrictionAppr = true;
        Policy restrictionPolicy = APIFactory.getPolicyApi().getApplicationRestrictionPolicy();
        if (restrictionPolicy != null) {
            String setting = restrictionPolicy.getPropertyValue(PolicyEnforceConst.APP_RESTRICT_SETTINGS);
            if (null != setting)
                restrictionAppr = Boolean.valueOf(setting);
        }
        return restrictionAppr;
    }
}
