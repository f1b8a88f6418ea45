/*
 * Robolectric tests that drive the agent's policy enforcement end to end, one policy area per
 * test: passcode rules, Wi-Fi networks, app restrictions and kiosk mode, device-owner
 * restrictions, Email for Work, software downloads, content links and task-status reporting. Most
 * tests first mark the agent registered and send the boot broadcast (registerAgent), then store
 * policies the way a check-in does (receive, built from key/value pairs by policy). They then call
 * PolicyEnforcementApi and check the platform managers, notifications, started activities or files
 * it touched. The application, its DevicePolicyManager and the agent's admin component are fetched
 * afresh before every test, and polling threads the enforcement leaves behind are interrupted
 * after it. Several tests start a local HTTP server to serve packages or to receive the statuses
 * the agent reports.
 */
package com.mellalin.ldmsagent.policy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.PolicyEnforcementAppBlocked;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.activities.WifiCredentialsActivity;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.AndroidPolicies;
import com.mellalin.ldmsagent.beans.PoliciesEnforcementResult;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.notificationProvider.NotificationDirector.NotificationConstants;
import com.mellalin.ldmsagent.policy.locktask.KioskModeActivity;
import com.mellalin.ldmsagent.service.tasks.AppDownloadTask;
import com.mellalin.ldmsagent.service.tasks.CheckinTask;
import com.mellalin.ldmsagent.service.tasks.RestrictApplicationThread;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.ManagementServer;

/**
 * The policies a check-in stores (PolicyAPI.updatePolicy, as CheckinTask does) are
 * enforced by PolicyEnforcementApi.enforcePolicies on an agent that enrollment left registered.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyEnforcementTest {
    /**
     * Gives each test fresh directories for the local servers' data and received files, deleted
     * when the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private DevicePolicyManager dpm;
    /**
     * The agent's admin component; every DevicePolicyManager query below is keyed by it, so it
     * must match the component the enforcement code uses.
     */
    private ComponentName admin;

    @Before
    public void setUp() {
        // Each test gets its own application, so the manager and component are looked up again
        // here rather than held across tests.
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = DeviceAdmin.getComponentName(app);
    }

    /**
     * Enforcing app restrictions can start RestrictApplicationThread instances that keep polling
     * the foreground app after the test returns; interrupting every live one stops them from
     * starting activities while a later test runs.
     */
    @After
    public void stopPollingThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RestrictApplicationThread) thread.interrupt();
        }
    }

    @Test
    public void passcodeRulesReachDevicePolicyManagerAndAskForANewPasscode() {
        // An active admin lets the passcode rules be written; reporting the current password as
        // insufficient is what makes enforcement post the set-passcode notice checked below.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setActivePasswordSufficient(false);
        registerAgent();
        // The task id 11 ties this policy to the status read from result.taskStatuses;
        // maxinactivity is given in minutes.
        receive(policy("pass-1", "Passcode Policy", "policy.taskIdList", "11", "policy.passcode.minlength", "6",
                "policy.passcode.requirealphanumeric", "true", "policy.passcode.maxinactivity", "5"));

        PoliciesEnforcementResult result = APIFactory.getPolicyEnforcementApi().enforcePolicies();

        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        // 5 minutes of inactivity become 5 × 60 × 1000 = 300000 ms in the platform's time-to-lock.
        assertEquals(5 * 60 * 1000L, dpm.getMaximumTimeToLock(admin));
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationConstants.ID_SET_PASSCODE);
        assertEquals(app.getString(R.string.passcode_enforcement_setup), notice.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notice opens the platform's set-new-password screen.
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(notice.contentIntent).getSavedIntent().getAction());
        assertEquals(Policy.TASK_STATUS_SUCCESS, result.taskStatuses.get(11));
    }

    /** A rule the server lowers to 0 is lifted, not left as the earlier policy set it. */
    @Test
    public void passcodeRulesLoweredToZeroAreLifted() {
        shadowOf(dpm).setActiveAdmin(admin);
        registerAgent();
        // The first pass sets non-zero symbol, history and expiry rules; only the passcode part of
        // enforcement runs here.
        receive(policy("pass-1", "Passcode Policy", "policy.passcode.requirealphanumeric", "true", "policy.passcode.minsymbol", "2",
                "policy.passcode.pinhistory", "5", "policy.passcode.maxpinageindays", "30"));
        APIFactory.getPolicyEnforcementApi().enforcePasscodePolicies();
        // The same guid with 0 values replaces the stored policy, as a server lowering the rules
        // would.
        receive(policy("pass-1", "Passcode Policy", "policy.passcode.requirealphanumeric", "true", "policy.passcode.minsymbol", "0",
                "policy.passcode.pinhistory", "0", "policy.passcode.maxpinageindays", "0"));

        APIFactory.getPolicyEnforcementApi().enforcePasscodePolicies();

        // Zero has to be written through, not skipped as unset; otherwise the 2 symbols, 5
        // remembered passcodes and 30-day expiry from the first pass would stay.
        assertEquals(0, dpm.getPasswordMinimumSymbols(admin));
        assertEquals(0, dpm.getPasswordHistoryLength(admin));
        assertEquals(0, dpm.getPasswordExpirationTimeout(admin));
    }

    @Test
    public void wifiNetworksAreConfiguredAndEapCredentialsAreAskedFor() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi is switched on first so that networks can be added.
        wifi.setWifiEnabled(true);
        registerAgent();
        // Three networks: a WPA/WPA2 one with a manual proxy (task 21), a WEP one with no task id,
        // and an 802.1x EAP one (task 22) that carries no user credentials.
        receive(policy("wifi-psk", "WPA/WPA2 Enterprise", "policy.taskIdList", "21", "policy.wifi.ssid", "Office",
                        "policy.wifi.security", "wpa/wpa2", "policy.wifi.wireless.password", "secret123",
                        "policy.wifi.proxy.type", "Manual", "policy.wifi.proxy.server", "127.0.0.1", "policy.wifi.proxy.server.port", "3128"),
                policy("wifi-wep", "WPA/WPA2 Enterprise", "policy.wifi.ssid", "Lab", "policy.wifi.security", "wep",
                        "policy.wifi.wireless.password", "abcde"),
                policy("wifi-eap", "WPA/WPA2 Enterprise", "policy.taskIdList", "22", "policy.wifi.ssid", "Corp",
                        "policy.wifi.security", "802.1xEAP", "policy.wifi.androidEAPType", "PEAP", "policy.wifi.eapPhase2Auth", "MSCHAPV2"));

        PoliciesEnforcementResult result = APIFactory.getPolicyEnforcementApi().enforcePolicies();

        WifiConfiguration office = network(wifi, "Office");
        // The platform stores a WPA key in quotes, so secret123 is expected as "secret123" with
        // the quote characters.
        assertEquals("\"secret123\"", office.preSharedKey);
        assertTrue(office.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("127.0.0.1", office.getHttpProxy().getHost());
        assertEquals(3128, office.getHttpProxy().getPort());
        // The WEP key goes, quoted the same way, into key slot 0.
        assertEquals("\"abcde\"", network(wifi, "Lab").wepKeys[0]);
        // The first stored Wi-Fi policy is marked enforced once its network has been added.
        assertEquals("true", APIFactory.getPolicyApi().getWifiPolicies().get(0).getPropertyValue("prop.enforced"));
        // With no credentials in the policy the EAP network is held back, yet its task 22 still
        // reports success.
        assertNull("EAP waits for the user's credentials", network(wifi, "Corp"));
        assertEquals(Policy.TASK_STATUS_SUCCESS, result.taskStatuses.get(21));
        assertEquals(Policy.TASK_STATUS_SUCCESS, result.taskStatuses.get(22));

        // the end of the check-in brings the credentials prompt
        LDMSAgent.sendBroadcast(LDMSAgent.Broadcast.SYNC_COMPLETE, new HashMap<>());
        // Running the main looper delivers the sync-complete broadcast, whose handling starts the
        // credentials screen read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(WifiCredentialsActivity.class.getName(), prompt.getComponent().getClassName());
        // setup drives the activity through create, start and resume, which shows the credentials
        // dialog.
        Robolectric.buildActivity(WifiCredentialsActivity.class, prompt).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ssoUsernameInput)).setText("alice");
        ((EditText) dialog.findViewById(R.id.ssoPasswordInput)).setText("wonderland");
        // Confirming the dialog submits the typed username and password; idling the looper lets
        // the network be added with them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The network now exists, with the typed identity and the PEAP and MSCHAPV2 methods taken
        // from the policy.
        WifiEnterpriseConfig eap = network(wifi, "Corp").enterpriseConfig;
        assertEquals("alice", eap.getIdentity());
        assertEquals("wonderland", eap.getPassword());
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, eap.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, eap.getPhase2Method());
    }

    /** BeanUtil: a setter the platform refuses (an unknown EAP type) leaves the other settings. */
    @Test
    public void eapNetworkWithAnUnknownEapTypeKeepsTheProfileCredentials() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        registerAgent();
        // The policy names an EAP type the platform has no constant for, but carries its own
        // username and password, so no prompt is needed.
        receive(policy("wifi-eap", "WPA/WPA2 Enterprise", "policy.wifi.ssid", "Corp", "policy.wifi.security", "802.1xEAP",
                "policy.wifi.androidEAPType", "LEAP", "policy.wifi.username", "bob", "policy.wifi.password", "builder"));

        APIFactory.getPolicyEnforcementApi().enforceWiFiPolicies();

        WifiEnterpriseConfig eap = network(wifi, "Corp").enterpriseConfig;
        assertEquals("bob", eap.getIdentity());
        assertEquals("builder", eap.getPassword());
        // The refused EAP setter leaves the method at NONE, while identity and password set by the
        // other setters survive.
        assertEquals(WifiEnterpriseConfig.Eap.NONE, eap.getEapMethod());
    }

    /** An empty proxy port counts as none: this and the later networks are still configured. */
    @Test
    public void wifiProxyWithAnEmptyPortKeepsTheNetworksConfigured() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // No registration is needed: Wi-Fi enforcement works on the stored policies directly. The
        // empty port string must not abort the loop before the Lab network.
        receive(policy("wifi-psk", "WPA/WPA2 Enterprise", "policy.wifi.ssid", "Office", "policy.wifi.security", "wpa/wpa2",
                        "policy.wifi.wireless.password", "secret123", "policy.wifi.proxy.type", "Manual",
                        "policy.wifi.proxy.server", "127.0.0.1", "policy.wifi.proxy.server.port", ""),
                policy("wifi-wep", "WPA/WPA2 Enterprise", "policy.wifi.ssid", "Lab", "policy.wifi.security", "wep",
                        "policy.wifi.wireless.password", "abcde"));

        APIFactory.getPolicyEnforcementApi().enforceWiFiPolicies();

        // The proxy host is still applied with no port.
        assertEquals("127.0.0.1", network(wifi, "Office").getHttpProxy().getHost());
        // The later WEP network is configured, so the empty port did not stop the pass.
        assertNotNull(network(wifi, "Lab"));
    }

    /** A network the platform refuses to add is not marked enforced and its task fails. */
    @Test
    public void wifiNetworkThePlatformRefusesFailsItsTask() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // Makes every addNetwork call on the shadowed manager fail.
        shadowOf(wifi).setAddNetworkFailure();
        receive(policy("wifi-psk", "WPA/WPA2 Enterprise", "policy.taskIdList", "23", "policy.wifi.ssid", "Office",
                "policy.wifi.security", "wpa/wpa2", "policy.wifi.wireless.password", "secret123"));

        PoliciesEnforcementResult result = APIFactory.getPolicyEnforcementApi().enforceWiFiPolicies();

        // A network that could not be added keeps prop.enforced at "false" and fails its task 23.
        assertEquals("false", APIFactory.getPolicyApi().getWifiPolicies().get(0).getPropertyValue("prop.enforced"));
        assertEquals(Policy.TASK_STATUS_FAILED, result.taskStatuses.get(23));
    }

    @Test
    public void blockedAppOnTopBringsTheBlockedAppScreenAndToast() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        // Encryption is reported inactive, so requesting it posts the encryption notice checked
        // below.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        registerAgent();
        // A blacklist of count 1 holds its package at index 0; disk encryption is requested in the
        // same policy.
        receive(policy("restrict-1", "Application Restrictions", "policy.app.blacklist.count", "1",
                "policy.app.blacklist.0.package", "com.example.game", "policy.app.disk.encryption", "true"));
        APIFactory.getPolicyEnforcementApi().enforcePolicies();
        // the policy service, made with new on SDK >= O, posts through its own context
        assertTrue(dpm.getStorageEncryption(admin));
        assertNotNull("encryption notice", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationConstants.ID_ENCRYPT_SD_CARD));

        // Usage stats now report the game as the front app; the policy service's polling thread
        // reads this and starts the blocked-app screen.
        topApp("com.example.game");

        Intent blocked = nextStartedActivity();
        assertNotNull("blocked-app screen started", blocked);
        assertEquals(PolicyEnforcementAppBlocked.class.getName(), blocked.getComponent().getClassName());
        // Only create is run, which is enough to show the restricted-app toast.
        Robolectric.buildActivity(PolicyEnforcementAppBlocked.class, blocked).create();
        assertEquals(app.getString(R.string.toast_application_restricted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void standardAgentKioskBringsBackTheKioskAppWhenItIsNotRunning() throws Exception {
        ComponentName kioskMain = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        // A launcher activity is registered for the kiosk package so that a launch intent for it
        // resolves to kioskMain.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(kioskMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(kioskMain, launcher);
        // The running-process list holds only the agent itself, in the foreground, so the kiosk
        // app counts as not running.
        ActivityManager.RunningAppProcessInfo agent = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        agent.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(agent));
        // Another package is on top, so the polling thread has reason to bring the kiosk app back.
        topApp("com.example.other");
        registerAgent();
        receive(policy("restrict-1", "Application Restrictions", "policy.app.kioskmode", "true",
                "policy.app.kioskpackagename", "com.example.kiosk", "policy.app.kioskmode.whitelist.count", "1",
                "policy.app.kioskmode.whitelist.0.package", "com.example.kiosk"));
        APIFactory.getPolicyEnforcementApi().enforcePolicies();

        // The polling thread, not the enforcement call, starts the kiosk app, hence the wait of up
        // to 5 s.
        Intent started = nextStartedActivity();
        assertNotNull("kiosk app started", started);
        assertEquals(kioskMain, started.getComponent());
    }

    @Test
    public void aFailedKioskPassLeavesTheLaterRestrictionsEnforced() throws Exception {
        // A package with no activities cannot be launched, so every kiosk pass fails.
        PackageInfo kiosk = new PackageInfo(); // installed, but with no activity to launch
        kiosk.packageName = "com.example.kiosk";
        shadowOf(app.getPackageManager()).installPackage(kiosk);
        topApp("com.example.game");
        registerAgent();
        receive(policy("restrict-1", "Application Restrictions", "policy.app.kioskmode", "true",
                "policy.app.kioskpackagename", "com.example.kiosk"));
        APIFactory.getPolicyEnforcementApi().enforcePolicies();
        // 2.5 s gives the polling thread time for at least one failed kiosk pass.
        Thread.sleep(2500); // a kiosk pass fails to launch the kiosk app

        // The new policy replaces the first one: kiosk mode off, and the game, still on top,
        // blacklisted.
        receive(policy("restrict-2", "Application Restrictions", "policy.app.kioskmode", "false",
                "policy.app.blacklist.count", "1", "policy.app.blacklist.0.package", "com.example.game"));
        APIFactory.getPolicyEnforcementApi().enforcePolicies();

        // Other activities may have been started first, so started intents are drained until the
        // blocked-app screen appears or 5 s pass with none.
        Intent started;
        do started = nextStartedActivity();
        while (started != null && !PolicyEnforcementAppBlocked.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("blocked-app screen started", started);
    }

    @Test
    public void deviceOwnerRestrictionsAndKioskApplyAndEndWithThePolicy() {
        // Device ownership enables user restrictions, app hiding, managed app configurations and
        // lock task mode.
        shadowOf(dpm).setDeviceOwner(admin);
        // Both packages are installed so that Settings can be hidden and the kiosk app can be
        // locked to.
        for (String installed : new String[] {"com.example.kiosk", "com.android.settings"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = installed;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        UserManager users = app.getSystemService(UserManager.class);
        registerAgent();
        // A dom value of "false" disallows the feature: camera disabled, Settings hidden,
        // Bluetooth configuration restricted.
        receive(policy("restrict-1", "Application Restrictions", "policy.taskIdList", "31", "policy.app.dom.camera", "false",
                "policy.app.dom.settings", "false", "policy.app.dom.bluetooth", "false"),
                policy("mail-1", "Email For Work", "policy.exchange.email.address", "jane.doe@example.com"));

        PoliciesEnforcementResult result = APIFactory.getPolicyEnforcementApi().enforcePolicies();

        // The Email for Work address is written into the managed configuration of the mail app
        // package under email_address.
        assertEquals("jane.doe@example.com", dpm.getApplicationRestrictions(admin, "com.google.android.gm").getString("email_address"));
        assertTrue(dpm.getCameraDisabled(admin));
        assertTrue(dpm.isApplicationHidden(admin, "com.android.settings"));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH));
        assertEquals(Policy.TASK_STATUS_SUCCESS, result.taskStatuses.get(31));

        // This revision replaces the first one, so its camera, Settings and Bluetooth rules are
        // gone; the whitelist also names a package that is not installed.
        receive(policy("restrict-2", "Application Restrictions", "policy.app.kioskmode", "true",
                "policy.app.kioskpackagename", "com.example.kiosk", "policy.app.kioskmode.whitelist.count", "2",
                "policy.app.kioskmode.whitelist.0.package", "com.example.kiosk", "policy.app.kioskmode.whitelist.1.package", "com.example.absent"));
        APIFactory.getPolicyEnforcementApi().enforcePolicies();

        // The restrictions of the withdrawn policy are lifted, not left in place.
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH));
        assertFalse(dpm.isApplicationHidden(admin, "com.android.settings"));
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(KioskModeActivity.class.getName(), start.getComponent().getClassName());
        // Only the installed package of the two whitelisted ones is passed to the kiosk activity.
        assertArrayEquals(new String[] {"com.example.kiosk"}, start.getStringArrayExtra(KioskModeActivity.LOCKED_APP_PACKAGE_LIST));
        KioskModeActivity kiosk = Robolectric.buildActivity(KioskModeActivity.class, start).setup().get();
        ActivityManager activities = app.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activities.getLockTaskModeState());
        // Lock task packages hold the kiosk app and the agent's own package.
        assertEquals(Arrays.asList("com.example.kiosk", app.getPackageName()), Arrays.asList(dpm.getLockTaskPackages(admin)));

        // An empty policy set withdraws the kiosk policy; idling the looper lets the kiosk
        // activity react.
        receive(); // the policy is withdrawn
        shadowOf(Looper.getMainLooper()).idle();

        // The kiosk activity finishes, lock task mode ends and the lock task package list is
        // emptied.
        assertTrue(kiosk.isFinishing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activities.getLockTaskModeState());
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }

    @Test
    public void deviceOwnerEnsureVerifyAppsTrueAddsItsRestriction() {
        shadowOf(dpm).setDeviceOwner(admin);
        registerAgent();
        receive(policy("restrict-1", "Application Restrictions", "policy.app.dom.ensureverifyapps", "true"));

        APIFactory.getPolicyEnforcementApi().enforcePolicies();

        // "true" adds ENSURE_VERIFY_APPS, unlike the dom keys above, where "false" adds a
        // restriction.
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.ENSURE_VERIFY_APPS));
    }

    /** With neither device nor profile ownership, undoing Email for Work writes nothing. */
    @Test
    public void emailForWorkUndoneWithoutOwnershipWritesNothing() {
        // Called directly with no registration and no owner set, so the agent is neither device
        // nor profile owner.
        EmailForWorkPolicyEnforcement.unEnforcePolicy(policy("mail-1", "Email For Work"), app);

        assertTrue(shadowOf(dpm).getApplicationRestrictions("com.google.android.gm").isEmpty());
    }

    @Test
    public void softwareIsDownloadedAndItsInstallNoticePosted() throws Exception {
        // The bytes are arbitrary; they are only compared byte for byte with the saved file.
        byte[] apk = "not really an apk".getBytes(StandardCharsets.UTF_8);
        File data = tmp.newFolder("data");
        new File(data, "packages").mkdir();
        Files.write(new File(data, "packages/tool.apk").toPath(), apk);
        // Port 0 picks a free port, read back with getPort; files under data/packages are served
        // at /packages/.
        ManagementServer packages = new ManagementServer(0, data, tmp.newFolder("received"));
        packages.start();
        try {
            registerAgent();
            // A manifestUrl app is downloaded from the server; a playUrl app only gets a store
            // notice pointing at its link.
            receive(policy("soft-1", "Software", "policy.taskIdList", "51", "policy.software.application.type", "manifestUrl",
                            "policy.software.application.package.id", "com.example.tool",
                            "policy.software.application.url", "http://127.0.0.1:" + packages.getPort() + "/packages/tool.apk",
                            "policy.software.app.url", "http://127.0.0.1:" + packages.getPort() + "/packages/tool.apk"),
                    policy("soft-2", "Software", "policy.software.application.type", "playUrl",
                            "policy.software.application.package.id", "com.example.store",
                            "policy.software.application.url", "market://details?id=com.example.store"));

            PoliciesEnforcementResult result = APIFactory.getPolicyEnforcementApi().enforcePolicies();

            // The download is saved in the app's files directory as the package id plus ".apk".
            assertArrayEquals(apk, Files.readAllBytes(app.getFileStreamPath("com.example.tool.apk").toPath()));
            NotificationManager notices = app.getSystemService(NotificationManager.class);
            Notification install = shadowOf(notices).getNotification(NotificationConstants.ID_INSTALL_SOFTWARE);
            assertEquals(app.getString(R.string.new_software_install_notify_enterprse), install.extras.getString(Notification.EXTRA_TITLE));
            Intent installer = shadowOf(install.contentIntent).getSavedIntent();
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The installer opens the saved file through the agent's file provider, not a file
            // path.
            assertEquals("content://com.mellalin.ldmsagent.ivantifileprovider/files/com.example.tool.apk", installer.getData().toString());
            Notification store = shadowOf(notices).getNotification(NotificationConstants.ID_INSTALL_STORE_SOFTWARE);
            assertEquals("market://details?id=com.example.store", shadowOf(store.contentIntent).getSavedIntent().getData().toString());
            assertEquals(Policy.TASK_STATUS_SUCCESS, result.taskStatuses.get(51));

            // the end of the check-in tells of the new software
            LDMSAgent.sendBroadcast(LDMSAgent.Broadcast.SYNC_COMPLETE, new HashMap<>());
            // Idling delivers the sync-complete broadcast, which shows the new-software toast.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.showedToast(app.getString(R.string.new_software)));
        } finally {
            // Stops the server even when an assertion fails.
            packages.stop();
        }
    }

    /** Of two enabler policies, 9.0 and 10.0, the newer is the one downloaded. */
    @Test
    public void newestOfTwoEnablerPoliciesIsDownloaded() throws Exception {
        File data = tmp.newFolder("data");
        new File(data, "packages").mkdir();
        Files.write(new File(data, "packages/enabler-9.apk").toPath(), "9.0".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "packages/enabler-10.apk").toPath(), "10.0".getBytes(StandardCharsets.UTF_8));
        ManagementServer packages = new ManagementServer(0, data, tmp.newFolder("received"));
        packages.start();
        try {
            registerAgent();
            String url = "http://127.0.0.1:" + packages.getPort() + "/packages/enabler-";
            // Two policies for the same package id, at versions 9.0 and 10.0, each with its own
            // URL.
            receive(policy("enabler-9", "Software", "policy.software.application.type", "manifestUrl",
                            "policy.software.application.package.id", "com.wavelink.android",
                            "policy.software.application.package.version", "9.0", "policy.software.application.url", url + "9.apk"),
                    policy("enabler-10", "Software", "policy.software.application.type", "manifestUrl",
                            "policy.software.application.package.id", "com.wavelink.android",
                            "policy.software.application.package.version", "10.0", "policy.software.application.url", url + "10.apk"));

            APIFactory.getPolicyEnforcementApi().enforcePolicies();

            // The saved file holds "10.0", so the 10.0 URL was used. In plain string order "9.0"
            // would sort after "10.0", so that order could not give this result.
            assertEquals("10.0", new String(Files.readAllBytes(
                    app.getFileStreamPath("com.wavelink.android.apk").toPath()), StandardCharsets.UTF_8));
        } finally {
            packages.stop();
        }
    }

    /** A content link lacking its URL is passed over; the next one still gets its shortcut. */
    @Test
    public void contentLinkWithoutUrlLeavesTheNextOnesShortcut() {
        // The first link has only a label and must be skipped without stopping the second.
        receive(policy("link-1", "Content Link", "policy.webclip.label", "Blank"),
                policy("link-2", "Content Link", "policy.webclip.url", "intranet.example.com", "policy.webclip.label", "Intranet"));

        new UrlShortCutEnforcement().enforcePolicy(app);

        Intent shortcut = null;
        // The last shortcut-install broadcast is kept; it must belong to the link that has a URL.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) shortcut = sent;
        }
        assertEquals("Intranet", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("http://intranet.example.com", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
    }

    @Test
    public void anAppDownloadOpensTheInstallerUnlessCancelled() throws Exception {
        // Holds the server in the middle of its response until the download has been cancelled.
        CountDownLatch cancelled = new CountDownLatch(1);
        // Every request is answered alike: 4096 bytes promised, 2048 sent, a wait for the latch,
        // then the rest. Once the latch is released, the second download gets all 4096 bytes
        // straight away.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[2048]);
            exchange.getResponseBody().flush();
            try { cancelled.await(); } catch (InterruptedException e) { }
            exchange.getResponseBody().write(new byte[2048]);
            exchange.close();
        });
        slow.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/tool.apk";
            new AppDownloadTask(activity, "tool.apk", url).execute();
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // The server is released only after the cancel button has been clicked, so the first
            // download cannot finish before it.
            cancelled.countDown();
            // the download waits for the 5 s task the app's start queued before it
            for (int i = 0; i < 300 && !ShadowToast.showedToast(app.getString(R.string.download_failed)); i++) {
                // Up to 300 × 100 ms = 30 s, with the main looper idled each time so that the
                // task's result is posted.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(ShadowToast.showedToast(app.getString(R.string.download_failed)));
            // A cancelled download must not open the installer.
            assertNull(shadowOf(activity).getNextStartedActivity());

            // The second run is not cancelled and so reaches the installer.
            new AppDownloadTask(activity, "tool.apk", url).execute();
            Intent installer = null;
            for (int i = 0; i < 300 && installer == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                installer = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull("installer opened", installer);
            assertEquals("content://com.mellalin.ldmsagent.ivantifileprovider/files/tool.apk", installer.getData().toString());
            // All 4096 bytes the server promised were saved.
            assertEquals(4096, app.getFileStreamPath("tool.apk").length());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void taskStatusesReachTheServer() throws Exception {
        ManagementServer server = new ManagementServer(0, tmp.newFolder("data"), tmp.newFolder("received"));
        server.start();
        try {
            // The server keeps per-device files under deviceDir; serial-1's directory and an empty
            // enrollment record are made before the agent reports.
            File device = server.deviceDir("serial-1");
            device.mkdirs();
            Files.write(new File(device, "enrollment.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
            // Points the agent at this server and gives it the serial the statuses are filed
            // under.
            PropertyStore.setItem("Registration.Server.Address", "http://127.0.0.1:" + server.getPort());
            PropertyStore.setItem("SerialNumber", "serial-1");
            registerAgent();
            // the device admin is not active, so the passcode task fails
            receive(policy("pass-1", "Passcode Policy", "policy.taskIdList", "61", "policy.passcode.minlength", "6"),
                    policy("restrict-1", "Application Restrictions", "policy.taskIdList", "62"));

            PoliciesEnforcementResult result = APIFactory.getPolicyEnforcementApi().enforcePolicies();
            // The CheckinTask is used only to send the statuses, so its constructor arguments are
            // left null.
            new CheckinTask(null, null).updateTaskStatus("serial-1", null, result.taskStatuses);

            // The server writes the statuses it receives to task-statuses.json, keyed by task id.
            JsonObject statuses = new Gson().fromJson(new String(Files.readAllBytes(
                    new File(device, "task-statuses.json").toPath()), StandardCharsets.UTF_8), JsonObject.class);
            // With no active admin, task 61 fails, while the empty restrictions policy of task 62
            // succeeds.
            assertEquals((int) Policy.TASK_STATUS_FAILED, statuses.get("61").getAsInt());
            assertEquals((int) Policy.TASK_STATUS_SUCCESS, statuses.get("62").getAsInt());
        } finally {
            server.stop();
        }
    }

    /** As enrollment leaves the agent: registered, with the policy service set up (here at boot). */
    private void registerAgent() {
        // Marks the agent registered, as enrollment does.
        PropertyStore.setItem("Registered", "1");
        // The boot broadcast sets up the policy service; idling the looper lets its receiver run
        // before the test goes on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app in front, as the policy service's polling thread reads it (usage stats). */
    private void topApp(String packageName) {
        // Usage-stats access is granted to the agent's uid, without which the front app could not
        // be read.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The stats span from 1 s before now to 60 s after, so the package counts as the latest
        // used for the rest of the test.
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 60000).setLastTimeUsed(now).build());
    }

    /** Waits up to 5 s for the polling thread to start an activity. */
    private Intent nextStartedActivity() throws InterruptedException {
        Intent started = null;
        // 50 tries × 100 ms = at most 5 s; returns null if nothing was started.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /** Stores the policies as a check-in does with the server's answer. */
    private static void receive(Policy... policies) {
        // Every call stores a whole new set under the same guid and revision 1, replacing what an
        // earlier call stored; no policies means an empty set.
        AndroidPolicies received = new AndroidPolicies();
        received.guid = "policies";
        received.revision = 1;
        received.policies = new ArrayList<>(Arrays.asList(policies));
        APIFactory.getPolicyApi().updatePolicy(received, new ArrayList<String>());
    }

    /**
     * Properties come as key, value pairs: ("a", "1", "b", "2") gives {a=1, b=2}; an odd count
     * throws on properties[i + 1]. The guid is also used as the name, with version 1.
     */
    private static Policy policy(String guid, String type, String... properties) {
        HashMap<String, String> values = new HashMap<>();
        for (int i = 0; i < properties.length; i += 2) values.put(properties[i], properties[i + 1]);
        return new Policy(guid, guid, type, 1, values);
    }

    /**
     * SSIDs are stored in quotes, so "Corp" is matched as "\"Corp\""; null means the network was
     * never added.
     */
    private static WifiConfiguration network(WifiManager wifi, String ssid) {
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        for (WifiConfiguration network : networks) {
            if (network.SSID.equals("\"" + ssid + "\"")) return network;
        }
        return null;
    }
}
