/*
 * Drives the app's Enroll tab under Robolectric against a ManagementServer on loopback, then
 * checks what the server stored and what state the device ended in. setUp copies the EULA,
 * accounts and policy files into a fresh data folder that the server reads, starts the server on a
 * free port, gives the device an id and an active admin, and builds PagedActivity. Each test types
 * into the fields through enroll, answers the EULA through acceptEula, and waits for toasts or
 * dialogs with waitUntil, which pumps the main looper while the app's background work runs.
 * received reads the files the server wrote for this device, keyed by the stored serial number.
 * shownMessage remembers the last dialog it read in seenDialog, so each call returns a newer one.
 */
package com.mellalin.ldmsagent.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.activities.EulaActivity;
import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.service.tasks.CheckinTask;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ManagementServer;

/**
 * Against the management-server stand-in (stubs/server) on loopback: enrollment
 * from the Enroll tab as a user does it, with the server found by DNS or behind a short link;
 * the check-in with the policies the stand-in's user edits; the unlock-token and unenroll reports.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollAndSyncTest {
    /**
     * Gives every test its own data and received folders, so one test's policy edits never reach
     * the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started fresh in setUp and stopped in tearDown, so each test sees only its own enrollments
     * and uploads.
     */
    private ManagementServer standIn;
    private File data;
    /**
     * Base address built from the port the server actually bound; tests compare it with what the
     * app stores.
     */
    private String server;
    private ActivityController<PagedActivity> controller;
    private PagedActivity activity;
    /**
     * The newest dialog already read by shownMessage; its backward scan stops here, so one dialog
     * is never returned twice.
     */
    private Dialog seenDialog;

    @Before
    public void setUp() throws Exception {
        // The files are copied rather than read in place, so tests can rewrite policies.json
        // without changing stubs/server.
        data = folder.newFolder("data");
        for (String name : new String[] {"eula.html", "accounts.txt", "policies.json"}) {
            Files.copy(new File("stubs/server", name).toPath(), new File(data, name).toPath());
        }
        // Port 0 lets the OS choose a free port, which getPort then reports.
        standIn = new ManagementServer(0, data, folder.newFolder("received"));
        standIn.start();
        server = "http://127.0.0.1:" + standIn.getPort();
        // every device has one; Robolectric's starts empty
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e07b2d468");
        // activated by the user at the start
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)).setActiveAdmin(DeviceAdmin.getComponentName(RuntimeEnvironment.getApplication()));
        // setup() runs create, start and resume, so the Enroll tab's views exist before any
        // findViewById call.
        controller = Robolectric.buildActivity(PagedActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void enrollingWithTheRightPasswordRegistersAndChecksIn() throws Exception {
        enrolled();

        assertEquals("1", PropertyStore.getItem("Registered"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.enrollment_complete)));
        // After a successful enrollment the Enroll tab is removed from the pager.
        assertFalse(activity.getTabsAdapter().hasTab(EnrollFragment.class));
        // the identity certificate the server made opens with the password kept beside it
        KeyStore identity = KeyStore.getInstance("PKCS12");
        // A PKCS12 load fails with the wrong password, so a successful load shows that the stored
        // data and password belong together.
        identity.load(new ByteArrayInputStream(Base64.decode(PropertyStore.getItem(PropertyStore.Prop.IDENTITY_CERTIFICATE_DATA), Base64.DEFAULT)),
                PropertyStore.getItem(PropertyStore.Prop.IDENTITY_CERTIFICATE_PWD).toCharArray());
        assertTrue(identity.isKeyEntry("device"));
        // The server writes properties.json only when the device checks in, so this shows that the
        // first check-in ran.
        assertTrue(received("properties.json").isFile());
    }

    @Test
    public void enrollmentEndingAfterItsScreenIsGoneOpensTheMainScreenAgain() throws Exception {
        enroll("jane.doe@example.com", server, "secret");
        acceptEula();
        controller.pause().stop().destroy(); // as a rotation does

        // A one-element array lets the lambda hand the intent it found back to the test.
        Intent[] again = new Intent[1];
        // Skips started activities until one targets PagedActivity; the destroyed activity can no
        // longer be the one that started it.
        waitUntil(() -> (again[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null
                && new ComponentName(activity, PagedActivity.class).equals(again[0].getComponent()));
        // Android requires FLAG_ACTIVITY_NEW_TASK for a start made from a context that has no
        // activity task.
        assertTrue((again[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("1", PropertyStore.getItem("Registered"));
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.status_sync_completed)));
    }

    @Test
    public void aWrongPasswordShowsTheAuthenticationMessage() throws Exception {
        enroll("jane.doe@example.com", server, "wrong");
        acceptEula();

        // The server rejects the password with code 131, which is formatted into the
        // authentication string; the password field is also cleared.
        assertEquals(message(R.string.enrollment_error_authentication, 131), shownMessage());
        assertEquals("", field(R.id.enrollment_password).getText().toString());
        assertFalse("1".equals(PropertyStore.getItem("Registered")));
    }

    @Test
    public void theServersErrorsShowTheirMessages() throws Exception {
        // One-element arrays the handler reads on every request, so a single server can play each
        // failure in turn.
        int[] status = new int[1];
        String[] body = new String[1];
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // Paths ending in /eula always answer 404; every other path gets status[0] with
            // body[0] as its body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/eula") ? 404 : status[0], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        failing.start();
        String failingServer = "http://127.0.0.1:" + failing.getAddress().getPort();
        try {
            // a conflict (409) shows the server's own code
            status[0] = 409;
            body[0] = "{\"errorCode\":171,\"userMessage\":\"Another agent\"}";
            enroll("jane.doe@example.com", failingServer, "secret");
            // For 409 the code shown is the errorCode from the body (171), not the HTTP status.
            assertEquals(message(R.string.enrollment_error_agent_conflict, 171), shownMessage());

            // another failure with an error code in its body shows that code
            status[0] = 400;
            body[0] = "{\"errorCode\":408}";
            enroll("jane.doe@example.com", failingServer, "secret");
            // With status 400 the code 408 comes from the body and selects the timeout string.
            assertEquals(message(R.string.enrollment_error_timeout, 408), shownMessage());

            // a failure without an error body is a network error
            status[0] = 500;
            body[0] = "<html>Internal error</html>";
            enroll("jane.doe@example.com", failingServer, "secret");
            // The HTML body has no errorCode, so the app reports its own code, -100.
            assertEquals(message(R.string.enrollment_error_network, -100), shownMessage());

            status[0] = 503;
            // Same HTML body as before; only the status changes, and the code shown changes from
            // -100 to -102.
            enroll("jane.doe@example.com", failingServer, "secret");
            assertEquals(message(R.string.enrollment_error_unknown, -102), shownMessage());

            // an identity certificate the device cannot open is a failed enrollment
            status[0] = 200;
            // Status 200 with identity data that does not load as a PKCS12 store: the enrollment
            // must fail and leave the device unregistered.
            body[0] = "{\"identityCertificateData\":\"bm90IGEgY2VydGlmaWNhdGU=\",\"identityCertificatePassword\":\"secret\"}";
            enroll("jane.doe@example.com", failingServer, "secret");
            assertEquals(message(R.string.enrollment_error_network, -100), shownMessage());
            assertFalse("1".equals(PropertyStore.getItem("Registered")));
        } finally {
            // stop(0) closes the port at once, so the enrollment after the finally block finds
            // nothing listening and reports -101.
            failing.stop(0);
        }
        // no server answers
        enroll("jane.doe@example.com", failingServer, "secret");
        assertEquals(message(R.string.enrollment_error_unknown, -101), shownMessage());
    }

    @Test
    public void theServerIsFoundFromTheEmailDomain() throws Exception {
        // try-with-resources closes the socket at the end, which makes receive throw and ends the
        // answering thread.
        try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Only the name example.com. gets the TXT record carrying the server address; any
            // other name gets NXDOMAIN.
            Thread answering = new Thread(() -> answerTxt(dns, "example.com.", "android-enroll=" + server));
            // A daemon thread never keeps the JVM alive, even if the socket were left open.
            answering.setDaemon(true);
            answering.start();
            // Points dnsjava's default resolver at the local socket; refreshDefault in the finally
            // block restores it for later tests.
            Lookup.setDefaultResolver(new SimpleResolver(new InetSocketAddress(InetAddress.getLoopbackAddress(), dns.getLocalPort())));

            // The lookup for example.org gets NXDOMAIN, so the app shows the lookup-failed toast
            // and leaves the server field empty.
            leaveEmailField("somebody@example.org");
            assertTrue(ShadowToast.showedToast(activity.getString(R.string.alert_enrollment_server_lookup_failed)));
            assertEquals("", field(R.id.enrollment_server).getText().toString());

            leaveEmailField("jane.doe@example.com");
            // The lookup for example.com finds the TXT record, and the app fills in the address
            // that follows android-enroll=.
            assertEquals(server, field(R.id.enrollment_server).getText().toString());
        } finally {
            Lookup.refreshDefault();
        }
    }

    @Test
    public void aShortLinkIsExpandedToTheServer() throws Exception {
        // stands for the short-link service: reached through Java's HTTP proxy setting
        HttpServer shortLinks = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only the path /mdm-enroll is known: it answers 301 with Location set to the real server,
        // and any other path answers 404.
        shortLinks.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/mdm-enroll");
            if (known) exchange.getResponseHeaders().set("Location", server);
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(known ? 301 : 404, -1);
            exchange.close();
        });
        shortLinks.start();
        // Java's http.proxyHost sends the app's plain-HTTP requests to this local server with the
        // full URL, so the short-link host is never resolved; the finally block clears both
        // properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(shortLinks.getAddress().getPort()));
        try {
            enroll("jane.doe@example.com", "http://tinyurl.com/unknown", "secret");
            // The unknown path gets 404, which the app reports as an invalid short link.
            assertEquals(activity.getString(R.string.alert_enrollment_tinyurl_invalid), shownMessage());

            enroll("jane.doe@example.com", "http://tinyurl.com/mdm-enroll", "secret");
            acceptEula();
            waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.status_sync_completed)));
            // The address kept after enrollment is the redirect target, not the short link the
            // user typed.
            assertEquals(server, PropertyStore.getItem("Registration.Server.Address"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            shortLinks.stop(0);
        }
    }

    @Test
    public void syncSendsTheInventoryFetchesTheEditedPoliciesAndReportsTheirTasks() throws Exception {
        enrolled();
        // the stand-in's user edits the policies
        File policies = new File(data, "policies.json");
        // Edits the server's policy file in place: the task list grows from 12 to 12,13 and the
        // minimum passcode length goes from 6 to 8, for the next check-in to fetch.
        Files.writeString(policies.toPath(), Files.readString(policies.toPath())
                .replace("\"policy.taskIdList\": \"12\"", "\"policy.taskIdList\": \"12,13\"")
                .replace("\"policy.passcode.minlength\": \"6\"", "\"policy.passcode.minlength\": \"8\""));
        // Clears the sync-completed toast left by enrolled(), so the wait below matches only this
        // sync's toast.
        ShadowToast.reset();

        shadowOf(activity).clickMenuItem(1); // Sync
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.status_sync_completed)));

        // The server overwrites properties.json at each check-in, so this is the inventory from
        // the sync just run.
        JsonObject inventory = json(received("properties.json")).getAsJsonObject("properties");
        assertEquals("SYNC_ALL", inventory.get("SyncType").getAsString());
        assertEquals("jane.doe@example.com", inventory.get("ExchangeEmail").getAsString());
        assertTrue(inventory.has("Battery.Level"));
        // The new length is kept under its policy id and also applied through DevicePolicyManager.
        assertEquals("8", PropertyStore.getPropertyValue("policy.passcode.minlength", "0832BF3C-CE88-4212-818D-24EE8084E9BC"));
        assertEquals(8, activity.getSystemService(DevicePolicyManager.class).getPasswordMinimumLength(DeviceAdmin.getComponentName(activity)));
        // The newly listed task 13 is reported back with status 2.
        assertEquals(2, json(received("task-statuses.json")).get("13").getAsInt());

        // without the phone permission the number is unknown, and the rest is still reported
        shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        ShadowToast.reset();
        // Menu item 1 runs the same sync again, now without the phone-state permission.
        shadowOf(activity).clickMenuItem(1);
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.status_sync_completed)));
        inventory = json(received("properties.json")).getAsJsonObject("properties");
        // The number is sent as an empty string, while other phone fields are still filled in.
        assertEquals("", inventory.get("Phone.Number").getAsString());
        assertEquals("Android", inventory.get("Phone.OsType").getAsString());
    }

    @Test
    public void aCheckInThatAsksForTheWorkProfileOpensTheUpgradeTab() throws Exception {
        enrolled();
        File policies = new File(data, "policies.json");
        Files.writeString(policies.toPath(), Files.readString(policies.toPath())
                .replace("\"androidForWorkRequired\": false", "\"androidForWorkRequired\": true"));
        ShadowToast.reset();

        shadowOf(activity).clickMenuItem(1); // Sync
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.status_sync_completed)));

        Intent upgrade;
        // Reads started activities in order, skipping each one that lacks the work-profile extra.
        do {
            upgrade = shadowOf(activity.getApplication()).getNextStartedActivity();
        } while (!upgrade.getBooleanExtra(CheckinTask.LAUNCH_AFW_REQUIRE_INTENT_EXTRA, false));
        // Builds a new PagedActivity from that intent to check that the extra opens the upgrade
        // tab.
        PagedActivity upgrading = Robolectric.buildActivity(PagedActivity.class, upgrade).setup().get();
        assertTrue(upgrading.getTabsAdapter().hasTab(UpgradeToAfwFragment.class));
    }

    @Test
    public void theUnlockTokenStatusIsReported() throws Exception {
        enrolled();
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // A secure but unlocked keyguard is the state this path expects before it asks for
        // confirmation.
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setIsDeviceLocked(false);

        // The extra makes PagedActivity start a confirmation screen for a result; the test then
        // answers it with RESULT_OK as the user would.
        Intent intent = new Intent(activity, PagedActivity.class).putExtra(CheckinTask.ACTIVATE_TOKEN_ANDROID_8, true);
        PagedActivity activating = Robolectric.buildActivity(PagedActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult confirm = shadowOf(activating).getNextStartedActivityForResult();
        shadowOf(activating).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        // The status report is sent in the background, so the test waits for the server to write
        // its file.
        waitUntil(() -> received("unlock-token-status.json").isFile());

        assertEquals("Success", json(received("unlock-token-status.json")).get("status").getAsString());
    }

    @Test
    public void theStandardAgentIsUnenrolledWithTheServersToken() throws Exception {
        enrolled();
        // the work-profile agent on the same device enrolls: the server answers 171 with the
        // uuid and token to unenroll this agent, which that agent keeps as EnrollmentTask does
        JsonObject request = new JsonObject();
        request.addProperty("email", "jane.doe@example.com");
        request.addProperty("password", "secret");
        request.addProperty("uuid", "work-profile");
        // Uses the MAC address the device sent at enrollment, so the server treats this request as
        // coming from the same device.
        request.addProperty("macAddress", json(received("enrollment.json")).get("macAddress").getAsString());
        request.addProperty("agentType", "AndroidForWork");
        // Posted straight to the server, outside the app, so the reply's uuid and token can be
        // kept as described above.
        JsonObject detail = post("/mdm/api/v1/enroll/AndroidEnroll", request).getAsJsonObject("responseDetail");
        PropertyStore.setItem("AfwStandardUnenrollUuid", detail.get("uuid").getAsString());
        // A wrong token first, so the server's authentication failure can be checked before the
        // right one is used.
        PropertyStore.setItem("AfwStandardUnenrollToken", "not-the-token");
        PagedActivity.TabsAdapter tabs = activity.getTabsAdapter();
        // The tab is added by hand and the looper idled, so the fragment and its button exist
        // before unenroll() clicks it.
        tabs.addTab(activity.getString(R.string.afw_remove_tab_title), UnenrollStandardAgentFragment.class, null);
        tabs.notifyUpdate(tabs.getTabIndexFromClass(UnenrollStandardAgentFragment.class));
        idle();

        unenroll();
        // The failure message starts with the authentication string for code 131, followed by a
        // blank line and further text.
        assertTrue(shownMessage().startsWith(message(R.string.enrollment_error_authentication, 131) + "\n\n"));

        PropertyStore.setItem("AfwStandardUnenrollToken", detail.get("token").getAsString());
        unenroll();
        // Waits for the result dialog so seenDialog holds it before its title is read.
        shownMessage();
        assertEquals(activity.getString(R.string.afw_unenroll_status_complete), shadowOf((AlertDialog) seenDialog).getTitle().toString());
        assertTrue(received("unenrolled.json").isFile());
        // Once unenrollment completes, the unenroll tab is taken out of the pager.
        assertFalse(tabs.hasTab(UnenrollStandardAgentFragment.class));
    }

    /** Enrolls from the Enroll tab with the right password and waits for the first check-in. */
    private void enrolled() throws Exception {
        enroll("jane.doe@example.com", server, "secret");
        acceptEula();
        waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.status_sync_completed)));
    }

    /**
     * Fills all three fields and presses Enroll, then returns without waiting; callers wait for
     * whatever should follow.
     */
    private void enroll(String email, String address, String password) {
        field(R.id.enrollment_email).setText(email);
        field(R.id.enrollment_server).setText(address);
        field(R.id.enrollment_password).setText(password);
        activity.findViewById(R.id.enrollment_enroll).performClick();
    }

    /** Shows the EULA the app downloaded and accepts it. */
    private void acceptEula() throws Exception {
        // Skips intents for a result that have no component until the explicit start of an
        // activity appears, then checks that it is the EULA screen.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && started[0].intent.getComponent() != null);
        assertEquals(EulaActivity.class.getName(), started[0].intent.getComponent().getClassName());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, started[0].intent).setup().get();
        // Runs the looper for 200 ms of simulated time so the EULA text reaches the WebView before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        WebView text = eula.findViewById(R.id.eula_text);
        assertTrue(shadowOf(text).getLastLoadData().data.contains("End user license agreement"));

        eula.accept(null);
        // Hands the EULA screen's result code back to PagedActivity, as the system would when that
        // screen finishes.
        shadowOf(activity).receiveResult(started[0].intent, shadowOf(eula).getResultCode(), null);
    }

    private void unenroll() throws Exception {
        // Presses the unenroll fragment's button, which asks for confirmation in a dialog.
        activity.findViewById(R.id.button).performClick();
        shownMessage(); // the confirmation
        ((AlertDialog) seenDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void leaveEmailField(String email) throws Exception {
        EditText field = field(R.id.enrollment_email);
        field.setText(email);
        // Focusing the email field and then the password field makes the field lose focus, which
        // starts the DNS lookup; the wait ends when the lookup's progress bar is hidden again.
        field.requestFocus();
        field(R.id.enrollment_password).requestFocus();
        waitUntil(() -> activity.findViewById(R.id.enrollment_dns_progress_bar).getVisibility() == View.INVISIBLE);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String message(int id, int code) {
        // Fills the code into the string resource; for example, 131 gives the authentication
        // message that the wrong-password test expects.
        return String.format(activity.getString(id), code);
    }

    /** Waits for the next message dialog (not a progress dialog) and returns its message. */
    private String shownMessage() throws Exception {
        Dialog[] shown = new Dialog[1];
        waitUntil(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Walks the shown dialogs from newest to oldest and stops at seenDialog, so only
            // dialogs opened since the last call count.
            for (int i = dialogs.size() - 1; i >= 0 && dialogs.get(i) != seenDialog; i--) {
                // ProgressDialog is a subclass of AlertDialog, so it has to be excluded by name to
                // skip the app's progress spinners.
                if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog)) {
                    shown[0] = dialogs.get(i);
                    return true;
                }
            }
            return false;
        });
        seenDialog = shown[0];
        return String.valueOf(shadowOf((AlertDialog) seenDialog).getMessage());
    }

    private File received(String name) {
        // The server keeps one folder per device, named by the serial number the app stored, so
        // this resolves only after the app has one.
        return new File(standIn.deviceDir(PropertyStore.getItem("SerialNumber")), name);
    }

    private static JsonObject json(File file) throws Exception {
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }

    private JsonObject post(String path, JsonObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // HttpURLConnection serves bodies with status 400 or above only through getErrorStream,
        // and the error reply is JSON as well.
        return JsonParser.parseString(new String((code < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A DNS server on loopback that knows one TXT record. */
    private static void answerTxt(DatagramSocket socket, String name, String text) {
        // 512 bytes is the size of a classic UDP DNS message, which is enough for these short
        // queries.
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // The copy trims the shared buffer to the length of the packet just received.
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                Message answer = new Message(query.getHeader().getID());
                // The QR flag marks the message as a response, and the question is echoed back as
                // DNS replies require.
                answer.getHeader().setFlag(Flags.QR);
                answer.addRecord(query.getQuestion(), Section.QUESTION);
                if (query.getQuestion().getName().toString().equalsIgnoreCase(name)) {
                    answer.addRecord(new TXTRecord(query.getQuestion().getName(), DClass.IN, 60, text), Section.ANSWER);
                } else {
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] wire = answer.toWire();
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (Exception closed) {
                return;
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's background tasks work, until the condition holds. */
    private static void waitUntil(BooleanSupplier done) throws Exception {
        // A 30-second deadline turns a hang into a failed assertion instead of a stuck test run.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // The sleep gives the app's worker threads time to run between passes of the main
            // looper.
            Thread.sleep(20);
        }
    }
}
