/*
 * Drives the agent's device-admin receiver through three broadcasts in a row and checks what each
 * leaves behind: a passcode-expiring notification, a started main screen, then a started close
 * screen with the admin no longer active. The test first grants the bind permission and marks the
 * admin active. Each event then goes through adminEvent, which sends the broadcast and drains the
 * main looper, so the receiver's work has run before the assertions read notifications or started
 * activities.
 */
package com.mellalin.ldmsagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;

import com.mellalin.ldmsagent.activities.CloseActivity;
import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.notificationProvider.NotificationDirector.NotificationConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The broadcast is addressed to the admin component, so only that receiver gets it; idling the
     * main looper is what delivers it, and without that the checks below would see nothing.
     */
    private void adminEvent(String action) {
        app.sendBroadcast(new Intent(action).setComponent(DeviceAdmin.getComponentName(app)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expiringPasscodeProvisioningAndDisablingReachTheAgent() {
        // the system sends these
        shadowOf(app).grantPermissions(Manifest.permission.BIND_DEVICE_ADMIN);
        // The same manager is asked again after the disabled event, which the test expects to
        // leave the admin inactive.
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(DeviceAdmin.getComponentName(app));

        adminEvent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING);
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationConstants.ID_PASSCODE_EXPIRING);
        assertEquals(app.getString(R.string.passwrod_expiring), notice.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification should open the system's new-password screen; the pending
        // intent's saved intent carries that action.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(notice.contentIntent).getSavedIntent().getAction());

        adminEvent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE);
        // getNextStartedActivity consumes the intent it returns, so the check after the disable
        // event sees only what that event started.
        assertEquals(PagedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        adminEvent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertFalse(dpm.isAdminActive(DeviceAdmin.getComponentName(app)));
        assertEquals(CloseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
