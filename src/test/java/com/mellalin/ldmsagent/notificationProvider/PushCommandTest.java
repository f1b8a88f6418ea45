package com.mellalin.ldmsagent.notificationProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.service.GcmJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 6: a push (the RECEIVE broadcast) reaches the app's receivers, which schedule GcmJobService;
 * the job runs the command through NotificationDirector.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCommandTest {
    private Application app;
    private DevicePolicyManager dpm;
    private JobScheduler jobs;
    private long sentTime = System.currentTimeMillis();

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        jobs = app.getSystemService(JobScheduler.class);
        shadowOf(dpm).setActiveAdmin(DeviceAdmin.getComponentName(app));
        // the push service that sends the broadcast holds the permission the app asks of it
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    @Test
    public void lockLocksTheDevice() {
        assertFalse(push("LOCK", null).getIsJobFinished());
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
    }

    @Test
    public void unlockSetsThePasscodeGiven() {
        push("UNLOCK", "Secret1!");
        assertEquals("Secret1!", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void wipeWipesTheDevice() {
        long before = shadowOf(dpm).getWipeCalledTimes();
        push("WIPE", null);
        assertEquals(before + 1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void rebootRebootsTheDevice() {
        push("REBOOT", null);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    /** Sends the push as the broadcast it is, then runs the job the app scheduled for it. */
    private org.robolectric.shadows.ShadowJobService push(String payload, String extra) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", payload).putExtra("google.sent_time", sentTime++);
        if (extra != null) push.putExtra("extra", extra);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, jobs.getAllPendingJobs().size());
        JobInfo job = jobs.getAllPendingJobs().get(0);
        jobs.cancel(job.getId());
        GcmJobService service = Robolectric.setupService(GcmJobService.class);
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        service.onStartJob(params);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service);
    }
}
