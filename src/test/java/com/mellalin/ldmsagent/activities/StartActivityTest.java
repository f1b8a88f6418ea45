package com.mellalin.ldmsagent.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.customComponents.PagerSlidingTabStrip;
import com.mellalin.ldmsagent.utils.PropertyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void firstRunShowsTheDisclosureThenActivatesTheAdminAndOpensTheTabs() throws Exception {
        Activity start = launch();
        assertEquals(app.getString(R.string.device_admin_warn_text),
                ((TextView) start.findViewById(R.id.textViewDevAdminWarnText)).getText().toString());
        assertEquals(null, shadowOf(start).getNextStartedActivity());

        start.findViewById(R.id.buttonDevAdminWarnProceed).performClick();
        assertEquals("true", PropertyStore.getItem("Disclosure.Acknowledged"));
        ShadowActivity.IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.intent.getAction());
        assertEquals(DeviceAdmin.getComponentName(app), asked.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(PagedActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(start.isFinishing());

        Activity paged = Robolectric.buildActivity(PagedActivity.class, main).setup().get();
        ViewPager pager = paged.findViewById(R.id.paged_activity_pager);
        PagerSlidingTabStrip tabs = paged.findViewById(R.id.paged_activity_tab_strip);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Enroll", ((TextView) tabs.getChildAt(0)).getText().toString());
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(paged.findViewById(R.id.privacy_policy_fragment).isShown());
    }

    @Test
    public void laterLaunchesAskInTurnForTheEulaThePermissionAndTheAdmin() throws Exception {
        PropertyStore.setItem("Disclosure.Acknowledged", "true");
        PropertyStore.setItem("Registration.EULA.", "<p>Terms</p>");
        Activity start = launch();
        ShadowActivity.IntentForResult eula = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(EulaActivity.class.getName(), eula.intent.getComponent().getClassName());

        shadowOf(start).receiveResult(eula.intent, Activity.RESULT_OK, null);
        assertTrue(app.getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("eula.accepted", false));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ((StartActivity) start).onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(start).getNextStartedActivityForResult().intent.getAction());

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(DeviceAdmin.getComponentName(app));
        Activity again = launch();
        assertEquals(PagedActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
