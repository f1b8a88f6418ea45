/*
 * Sends push messages to the app as the RECEIVE broadcast under Robolectric, runs the job that the
 * broadcast schedules, and checks the effects through shadow system services. push builds each
 * broadcast with a payload, an optional extra and a rising sent time. It asserts that exactly one
 * GcmJobService job is pending, cancels that job and calls onStartJob itself, and returns whether
 * the job stays open. The sync test then polls with waitFor until the service reports the job
 * finished. Two more tests check that unenrolling clears the push token and the app's data, and
 * that a token refresh stores a new registration token.
 */
package com.mellalin.ldmsagent.notificationProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.activities.CloseActivity;
import com.mellalin.ldmsagent.notificationProvider.gcm.GcmRegReceiver;
import com.mellalin.ldmsagent.service.GcmJobService;
import com.mellalin.ldmsagent.service.MellalinInstanceIDListenerService;
import com.mellalin.ldmsagent.service.RegistrationIntentService;
import com.mellalin.ldmsagent.service.tasks.RestrictApplicationThread;
import com.mellalin.ldmsagent.utils.PropertyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.ManagementServer;

/**
 * A push (the RECEIVE broadcast) reaches the app's receivers, which schedule GcmJobService;
 * the job carries out the command through NotificationDirector. Push registration keeps a token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCommandTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private GcmJobService service;
    /**
     * Raised after each push, so every broadcast in a test carries a different sent time.
     */
    private long sentTime = System.currentTimeMillis();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = DeviceAdmin.getComponentName(app);
        // An active admin lets the lock, password and wipe commands act on the shadow
        // DevicePolicyManager.
        shadowOf(dpm).setActiveAdmin(admin);
        // the push service that sends the broadcast holds the permission the app asks of it
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    @After
    public void stopPollingThreads() {
        // Interrupts any RestrictApplicationThread still alive after a test, so it does not run on
        // into later tests.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RestrictApplicationThread) thread.interrupt();
        }
    }

    @Test
    public void lockLocksTheDevice() {
        // False means onStartJob finished the job at once, with no background work left open.
        assertFalse("job done", push("LOCK", null));
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
    }

    @Test
    public void unlockSetsThePasscodeGiven() {
        push("UNLOCK", "Secret1!");
        assertEquals("Secret1!", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void wipeWipesTheDevice() {
        // Compared with a baseline instead of zero, so wipes from earlier work cannot affect the
        // result.
        long before = shadowOf(dpm).getWipeCalledTimes();
        push("WIPE", null);
        assertEquals(before + 1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void rebootRebootsTheDevice() {
        push("REBOOT", null);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    @Test
    public void unknownPayloadDoesNothing() {
        long wipes = shadowOf(dpm).getWipeCalledTimes();
        // An unknown payload finishes the job and changes none of the lock, wipe, reboot or admin
        // states checked below.
        assertFalse("job done", push("PING", null));
        assertFalse(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        assertEquals(wipes, shadowOf(dpm).getWipeCalledTimes());
        assertEquals(0, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        assertTrue(dpm.isAdminActive(admin));
    }

    /** Each sync type checks in with the server and only then finishes its job. */
    @Test
    public void syncChecksInAndFinishesTheJob() throws Exception {
        // The server reads its files straight from stubs/server and writes uploads under the
        // temporary folder.
        ManagementServer server = new ManagementServer(0, new File("stubs/server"), tmp.getRoot());
        server.start();
        try {
            // An enrollment.json in the device's folder, plus the stored address, serial and
            // Registered flag, sets the device up as already enrolled for the server and the app.
            File device = server.deviceDir("serial-7");
            device.mkdirs();
            Files.writeString(new File(device, "enrollment.json").toPath(), "{}");
            PropertyStore.setItem("Registration.Server.Address", "http://127.0.0.1:" + server.getPort());
            PropertyStore.setItem("SerialNumber", "serial-7");
            PropertyStore.setItem("Registered", "1");
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // the enrolled agent's services start
            File sent = new File(device, "properties.json");

            for (String type : new String[] {"SYNC_HARDWARE", "SYNC_HARDWARE_SOFTWARE", "SYNC_ALL"}) {
                // Deleted before each round, so the read below sees only the file written by this
                // sync type.
                sent.delete();
                // True means the job stays open until the check-in completes and the service
                // finishes it.
                assertTrue("job kept open", push(type, null));
                waitFor(() -> shadowOf(service).getIsJobFinished());
                JsonObject properties = JsonParser.parseString(Files.readString(sent.toPath())).getAsJsonObject();
                assertEquals(type, properties.getAsJsonObject("properties").get("SyncType").getAsString());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void unenrollCleansTheDataAndRemovesTheAdmin() throws Exception {
        PropertyStore.setItem("gcm.account", "1234");
        // Registering creates a push token and stores it as mdm.token, which the unenroll must
        // clear.
        GcmRegReceiver.register("1234", 1);
        String token = PropertyStore.getItem("mdm.token");
        File data = new File(app.getFilesDir(), "kept.txt");
        Files.writeString(data.toPath(), "data");

        push("UNENROLL", null);

        assertFalse(data.exists());
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("", PropertyStore.getItem("mdm.token"));
        // A fresh getToken returns a different token, which shows that the old one was removed.
        assertNotEquals(token, InstanceID.getInstance(app).getToken("1234", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null));
        assertEquals(CloseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenRefreshRegistersAndStoresTheToken() throws Exception {
        PropertyStore.setItem("gcm.account", "1234");
        Robolectric.buildService(MellalinInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        // The listener service only starts RegistrationIntentService; that service is then run by
        // hand, as the system would.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Registration stores the token from background work, so the test polls until mdm.token is
        // no longer empty.
        waitFor(() -> !PropertyStore.getItem("mdm.token").isEmpty());

        assertEquals(InstanceID.getInstance(app).getToken("1234", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null),
                PropertyStore.getItem("mdm.token"));
    }

    /**
     * Sends the push as the broadcast it is, then runs the job the app scheduled for it as the
     * system would. Returns whether the job stays open after onStartJob.
     */
    private boolean push(String payload, String extra) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", payload).putExtra("google.sent_time", sentTime++);
        if (extra != null) push.putExtra("extra", extra);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Exactly one job must be pending; cancelling it leaves the queue empty, so the next push
        // starts again from zero.
        assertEquals(1, jobs.getAllPendingJobs().size());
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(GcmJobService.class.getName(), job.getService().getClassName());
        jobs.cancel(job.getId());
        service = Robolectric.setupService(GcmJobService.class);
        // The JobParameters are built directly with the job's id and extras; every other argument
        // is null or false.
        boolean open = service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        return open;
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls up to 300 times, 100 ms apart (30 seconds in all), and idles the main looper after
        // each sleep so results posted there are delivered.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the condition one last time, so a timeout fails with the message "in time".
        assertTrue("in time", done.getAsBoolean());
    }
}
