/*
 * Checks the launcher's first-run and later-run paths, and the main screen's tabs and permission
 * requests. Each test builds activities with Robolectric and plays the system's part by hand: it
 * reads the intent an activity started, then answers with receiveResult, so the code under test
 * moves on to its next step. launch resolves the manifest's LAUNCHER activity as a launcher would,
 * and values stored beforehand in PropertyStore decide which path the launch takes.
 */
package com.mellalin.ldmsagent.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.activities.fragments.AboutFragment;
import com.mellalin.ldmsagent.customComponents.PagerSlidingTabStrip;
import com.mellalin.ldmsagent.utils.PropertyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The class comes from the package's launch intent, so the test follows whatever activity the
     * manifest marks as launcher.
     */
    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void firstRunShowsTheDisclosureThenActivatesTheAdminAndOpensTheTabs() throws Exception {
        Activity start = launch();
        assertEquals(app.getString(R.string.device_admin_warn_text),
                ((TextView) start.findViewById(R.id.textViewDevAdminWarnText)).getText().toString());
        // Nothing is started until the user proceeds past the disclosure.
        assertEquals(null, shadowOf(start).getNextStartedActivity());

        start.findViewById(R.id.buttonDevAdminWarnProceed).performClick();
        // Proceeding stores "true" under Disclosure.Acknowledged, which the later-launch test sets
        // directly to get past this screen.
        assertEquals("true", PropertyStore.getItem("Disclosure.Acknowledged"));
        ShadowActivity.IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.intent.getAction());
        assertEquals(DeviceAdmin.getComponentName(app), asked.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Answering the activation request with RESULT_OK makes the start screen open the main
        // screen and finish.
        shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(PagedActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(start.isFinishing());

        Activity paged = Robolectric.buildActivity(PagedActivity.class, main).setup().get();
        ViewPager pager = paged.findViewById(R.id.paged_activity_pager);
        PagerSlidingTabStrip tabs = paged.findViewById(R.id.paged_activity_tab_strip);
        // Three tabs; tapping the one at index 2 must move the pager there and show the privacy
        // web view once the looper is drained.
        assertEquals(3, tabs.getChildCount());
        assertEquals("Enroll", ((TextView) tabs.getChildAt(0)).getText().toString());
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(paged.findViewById(R.id.privacy_policy_fragment).isShown());
    }

    @Test
    public void theMainScreenAsksForEachOptionalPermissionGroupInTurn() throws Exception {
        Activity paged = Robolectric.buildActivity(PagedActivity.class).setup().get();
        // The groups are asked one at a time in this order; each request is answered with every
        // permission denied before the next is read.
        for (String group : new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            Intent asked = shadowOf(paged).getNextStartedActivity();
            String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertEquals(group, names[0]);
            int[] denied = new int[names.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            shadowOf(paged).receiveResult(asked, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        }
        // After the fourth answer nothing more is asked.
        assertNull(shadowOf(paged).getNextStartedActivity());
    }

    @Test
    public void theAboutAndPrivacyTabsShowTheAgentAndTheUsersPolicyPage() throws Exception {
        // The default locale is set before the screen is built, so the policy tab loads the page
        // asserted below for that locale.
        Locale.setDefault(new Locale("cs", "CZ"));
        ActivityController<PagedActivity> controller = Robolectric.buildActivity(PagedActivity.class).setup();
        PagerSlidingTabStrip tabs = controller.get().findViewById(R.id.paged_activity_tab_strip);
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.about_agent_type_standard), ((TextView) controller.get().findViewById(R.id.about_agent_type)).getText().toString());
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView policy = controller.get().findViewById(R.id.privacy_policy_fragment);
        assertEquals("https://www.vendor-cz.example/company/legal/privacy-policy", shadowOf(policy).getLastLoadedUrl());

        // the About tab's receivers go with its view
        controller.pause().stop().destroy();
        // After destroy, no LocalBroadcastManager receiver may belong to AboutFragment or a nested
        // class of it, which the class-name prefix catches.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        for (Object receiver : receivers.keySet()) {
            assertFalse(receiver.getClass().getName().startsWith(AboutFragment.class.getName()));
        }
    }

    @Test
    public void laterLaunchesAskInTurnForTheEulaThePermissionAndTheAdmin() throws Exception {
        // With the disclosure already acknowledged and EULA text present, the launch goes to the
        // EULA screen first.
        PropertyStore.setItem("Disclosure.Acknowledged", "true");
        PropertyStore.setItem("Registration.EULA.", "<p>Terms</p>");
        Activity start = launch();
        ShadowActivity.IntentForResult eula = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(EulaActivity.class.getName(), eula.intent.getComponent().getClassName());

        shadowOf(start).receiveResult(eula.intent, Activity.RESULT_OK, null);
        // Accepting the EULA is kept in the "eula" preferences, and then the phone-state
        // permission is requested.
        assertTrue(app.getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("eula.accepted", false));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric only records the request, so the grant and the callback are both given by
        // hand.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ((StartActivity) start).onRequestPermissionsResult(AbstractStartActivity.MY_PERMISSIONS_REQUEST_READ_PHONE, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(start).getNextStartedActivityForResult().intent.getAction());

        // With the admin already active, a fresh launch goes straight to the main screen.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(DeviceAdmin.getComponentName(app));
        Activity again = launch();
        assertEquals(PagedActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
