/*
 * Hosts the agent's main screen: a ViewPager of tabs for enrolment, about, privacy policy, an
 * optional upgrade prompt and an optional diagnostic log, with a tab strip kept in step with the
 * pager. TabsAdapter owns the ordered tab list and, through notifyUpdate, is the one place where
 * tab changes reach the pager. onCreate builds the tab list, starts the chained permission
 * requests and handles the unlock-token confirmation. onCreate also builds a static location
 * client, which onStart connects and onStop disconnects; static helpers read the last fix from it
 * for callers outside the activity. Menu items from the hardware-key options menu and the
 * on-screen popup both end in onOptionsItemSelected.
 */
package com.mellalin.ldmsagent.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.activities.fragments.AboutFragment;
import com.mellalin.ldmsagent.activities.fragments.EnrollFragment;
import com.mellalin.ldmsagent.activities.fragments.PrivacyPolicyFragment;
import com.mellalin.ldmsagent.activities.fragments.UpgradeToAfwFragment;
import com.mellalin.ldmsagent.beans.AndroidUnlockTokenStatus;
import com.mellalin.ldmsagent.customComponents.PagerSlidingTabStrip;
import com.mellalin.ldmsagent.service.tasks.CheckinTask;
import com.mellalin.ldmsagent.service.tasks.UpdateUnlockTokenStatusTask;
import com.mellalin.ldmsagent.utils.AgentShared;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;
import com.talneria.logcat.LogCat;
import com.talneria.logcat.LogCatFragment;
import com.talneria.logcat.helper.LogCatMenuHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PagedActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The selected index and
     * whether the log tab existed are the only tab state carried across recreation.
     */
    private static final String STATE_SELECTED_TAB = "Selected.Tab";
    private static final String STATE_DIAGNOSTICS_ENABLED = "Diagnostics.Enabled";

    /**
     * Main items sit in group 0. The log submenu goes in group 1 so the popup can drop it with
     * removeGroup and rebuild it each time it opens; LogCatMenuHelper also fills that submenu
     * using this group.
     */
    private static final int MENU_GROUP_MAIN = 0;
    public static final int MENU_GROUP_LOGCAT = 1;
    // Main menu option ids
    private static final int MANUAL_SYNC = 1;
    private static final int CONNECT_REMOTE_CONTROL = 2;
    private static final int TOGGLE_DIAGNOSTICS = 3;
    /**
     * Id of the submenu that the popup adds only while the log tab exists.
     */
    private static final int DIAGNOSTICS_OPTIONS = 4;
    private static final int TEST_FEATURE = 5;

    /**
     * Request codes for the four optional permission groups. checkOptionalPermissions also stores
     * them in mAskedPermissionGroups, so each value marks one group as already asked.
     */
    private static final int MY_PERMISSIONS_REQUEST_SMS = 1001;
    private static final int MY_PERMISSIONS_REQUEST_GPS = 1002;
    private static final int MY_PERMISSIONS_REQUEST_EXT_STORAGE = 1003;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1004;

    private static Logger mLogger = Logger.getLogger(PagedActivity.class);
    /**
     * Passed to startResolutionForResult and to the services error dialog.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Serves both as the Bundle key for the error code handed to ErrorDialogFragment and as the
     * fragment tag of that dialog.
     */
    private static final String LOCATION_DIALOG_ERROR = "dialog_error";

    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    private PopupMenu activityPopupMenu;
    private MenuItem logcatMenuItem;
    /**
     * Holds the codes of groups already requested by this activity instance. Set.add returns false
     * on a repeat, which stops a denied group from being asked again each time
     * onRequestPermissionsResult starts a new pass.
     */
    private final Set<Integer> mAskedPermissionGroups = new HashSet<>();

    /**
     * Static so that the static getLastGoodLocation can reach it without an instance. Each
     * onCreate replaces it with a client bound to the new activity.
     */
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Last fix seen. A later null lookup does not clear it; see updateLocation.
     */
    private static Location mLastGoodLocation;
    private LogCat mLogCat;
    // Bool to track whether the app is already resolving an error
    private boolean mResolvingLocationError = false;
    /**
     * Channel id that onStart registers; it is public so code that posts notifications can target
     * the same channel.
     */
    public static final String notification_channel_high_importance = "notification_channel_high_importance";

    /**
     * Request code for the device credential confirmation that onCreate starts and
     * onActivityResult matches.
     */
    private static final int REQUEST_CONFIRM_CREDENTIAL = 1;

    /**
     * Builds one comma-separated line of fix time in milliseconds, latitude, longitude, altitude,
     * speed and bearing. A null location still yields six zero fields, so readers can split on
     * commas without a special case. For example, a fix at time 1000 with latitude 1.5 starts
     * "1000, 1.500000," because %f prints six decimals.
     */
    public static final String formatLocation(Location l) {
        if (l == null) return "0, 0.0, 0.0, 0.0, 0.0, 0.0";

        return String.format("%d, %f, %f, %f, %f, %f",
                l.getTime(),
                l.getLatitude(), l.getLongitude(),
                l.getAltitude(),
                l.getSpeed(), l.getBearing()
        );
    }

    /**
     * Refreshes from the fused provider before returning, so the result is the newest non-null fix
     * seen so far. It can still be null when no client was built or no fix has ever arrived.
     */
    public static Location getLastGoodLocation() {
        updateLocation();
        return mLastGoodLocation;
    }

    public TabsAdapter getTabsAdapter() {
        return mTabsAdapter;
    }

    /**
     * Does nothing when no client exists. A null reply is stored only while nothing is stored yet,
     * so a good fix is never replaced by null. For example, stored fix A with reply null keeps A,
     * while stored fix A with reply B becomes B.
     */
    private static void updateLocation() {
        if (mGoogleApiClient != null) {
            Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastGoodLocation == null || l != null) {
                mLastGoodLocation = l;
            }
        }
    }

    /**
     * Both callback interfaces point at this activity, and only the location API is added. The
     * client is not connected here: onStart connects it and onStop disconnects it.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Each group is checked on one key permission but requests the whole group. Android handles one
     * request at a time, so a pass asks for the first missing group not yet asked, and each result
     * starts the next pass. The request codes tell the groups apart.
     */
    private void checkOptionalPermissions() {
        // Camera is checked first. The && short-circuits, so a granted permission never puts its
        // code in the set, and a group whose code is already in the set is skipped.
        if (variantApi.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && mAskedPermissionGroups.add(MY_PERMISSIONS_REQUEST_CAMERA)) {
            // True after an earlier denial that did not block further prompts. In that case the
            // reason dialog comes first, and the request waits for the user's click.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                // Show reason dialog
                Utils.showPermissionRequestDialog(this, R.string.permissions_camera_reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the dialog's button. The outcome comes back through
                        // onRequestPermissionsResult, which starts the next pass.
                        ActivityCompat.requestPermissions(PagedActivity.this,
                                new String[]{android.Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
            // Returning keeps a single request in flight. The groups below are checked on the pass
            // started by this request's result.
            return;
        }

        // The check uses READ_SMS, but the request also covers receiving SMS and MMS and sending
        // SMS.
        if (variantApi.checkSelfPermission(this, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                && mAskedPermissionGroups.add(MY_PERMISSIONS_REQUEST_SMS)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_SMS)) {
                // Show reason dialog
                Utils.showPermissionRequestDialog(this, R.string.permissions_sms_reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(PagedActivity.this,
                                new String[]{
                                        android.Manifest.permission.READ_SMS,
                                        android.Manifest.permission.RECEIVE_SMS,
                                        android.Manifest.permission.RECEIVE_MMS,
                                        android.Manifest.permission.SEND_SMS
                                },
                                MY_PERMISSIONS_REQUEST_SMS);
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.READ_SMS,
                                android.Manifest.permission.RECEIVE_SMS,
                                android.Manifest.permission.RECEIVE_MMS,
                                android.Manifest.permission.SEND_SMS
                        },
                        MY_PERMISSIONS_REQUEST_SMS);
            }
            return;
        }

        // Only coarse location is checked, but fine location is requested with it.
        if (variantApi.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mAskedPermissionGroups.add(MY_PERMISSIONS_REQUEST_GPS)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show reason dialog
                Utils.showPermissionRequestDialog(this, R.string.permissions_gps_reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(PagedActivity.this,
                                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_GPS);
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_GPS);
            }
            return;
        }

        // Storage is the last group, so no return is needed after it. For example, with camera
        // granted and SMS just denied, the next pass skips SMS because its code is in the set,
        // then asks for location if it is missing.
        if (variantApi.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && mAskedPermissionGroups.add(MY_PERMISSIONS_REQUEST_EXT_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Show reason dialog
                Utils.showPermissionRequestDialog(this, R.string.permissions_ext_storage_reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(PagedActivity.this,
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_EXT_STORAGE);
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_EXT_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result, granted or denied, triggers another pass. Because each group code can
        // enter the set once, a single instance makes at most four requests.
        checkOptionalPermissions();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Reads the cached location as soon as the client connects, so mLastGoodLocation is filled
        // before most callers ask.
        updateLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mLogger.info(String.format("Unable to connect to Google Play Services: %d", result.getErrorCode()));

        // Returning while a resolution or dialog is already showing keeps them from stacking up.
        if (mResolvingLocationError) {
            return;
        } else if (result.hasResolution()) {
            try {
                mResolvingLocationError = true;
                // Launches the services fix-up screen; its outcome is delivered with
                // REQUEST_RESOLVE_ERROR.
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                if (mGoogleApiClient != null)
                    mGoogleApiClient.connect();
            }
        } else {
            // Show the Google Play Services error dialog
            showErrorDialog(result.getErrorCode());
            // The flag stays set until the dialog is dismissed, and dismissing it also finishes
            // the activity through onDialogDismissed.
            mResolvingLocationError = true;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mLogger.info(String.format("Google Play Services suspended with code: %d", cause));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mLogger.debug("onNewIntent PagedActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogger.debug("onCreate PagedActivity");
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.paged_activity);

        mLogCat = new LogCat(this);

        // Runs before checkOptionalPermissions, so any permissions it grants are already in place
        // when the checks run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AgentShared.isAndroidForWork()) {
            DeviceAdmin.autoGrantRequestedPermissionsToSelf(this);
        }

        // The client must exist before onStart, which connects it.
        buildGoogleApiClient();

        // Make sure we have permissions
        checkOptionalPermissions();

        // Clear out the Registration.Password property if it is still there
        PropertyStore.deleteItem("Registration.Password");

        // Is the device registered?
        boolean registered = PropertyStore.getItem("Registered").equals("1");

        mViewPager = (ViewPager) findViewById(R.id.paged_activity_pager);
        mViewPager.setId(R.id.paged_activity_pager);
        // The constructor attaches itself to the pager and binds the tab strip, so it needs the
        // layout already set above.
        mTabsAdapter = new TabsAdapter(this, mViewPager);

        // Tabs appear in the order they are added. When the enroll tab is added it comes before
        // About and Privacy, so it is index 0 and the default page. While enrolment is under way,
        // no enroll tab is shown.
        if (PropertyStore.getItem("WillRegister").equals("1")) {
            mLogger.debug("Device currently enrolling");
        } else if (!registered) {
            mTabsAdapter.addTab(getString(R.string.tab_title_enroll), EnrollFragment.class, null);
        } else {
            mLogger.debug("Device shows as enrolled");
            mTabsAdapter.removeTab(EnrollFragment.class);
        }

        mTabsAdapter.addTab(getString(R.string.tab_title_about), AboutFragment.class, null);
        mTabsAdapter.addTab(getString(R.string.tab_title_privacy_policy), PrivacyPolicyFragment.class, null);

        // -1 means no explicit choice; notifyUpdate maps any negative value to page 0.
        int selectedTabId = -1;
        if (savedInstanceState != null) {
            mLogger.debug("PagedActivity() onCreate -- restoring state");
            // Removes without refreshing the pager. The single notifyUpdate at the end of onCreate
            // applies every tab change at once.
            mTabsAdapter.removeTab(LogCatFragment.class, false);

            // Should we log diagnostics?
            if (savedInstanceState.getBoolean(STATE_DIAGNOSTICS_ENABLED, false)) {
                // The log tab is appended after About and Privacy, ahead of any upgrade tab added
                // below.
                mTabsAdapter.addTab(getString(R.string.tab_title_log), LogCatFragment.class, null);
            }

            // The saved index is applied to the rebuilt list as is, so it lands on the same tab
            // only when the same tabs come back in the same order.
            selectedTabId = savedInstanceState.getInt(STATE_SELECTED_TAB, 0);
        }

        Intent intent = getIntent();
        // Runs only on O or later and only when the launching intent carries this flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent != null && intent.getBooleanExtra("ActivateTokenAndroid8", false)) {
            KeyguardManager kgm = getSystemService(KeyguardManager.class);
            // check to see if we are locked
            if (!kgm.isDeviceSecure() || kgm.isDeviceLocked()) {
                if (!kgm.isDeviceSecure()) {
                    mLogger.error("Unable to set unlock token; device is not secure");
                } else {
                    mLogger.error("Unable to set unlock token; device is locked");
                }

            } else {
                Intent keyguardIntent = kgm.createConfirmDeviceCredentialIntent(getString(R.string.afw_unlock_pin_title), getString(R.string.afw_unlock_pin_msg));

                // createConfirmDeviceCredentialIntent can return null, so the launch and the
                // status write are skipped in that case.
                if (keyguardIntent != null) {
                    // "Activating" is stored before the launch, and onActivityResult later
                    // replaces it with Success or Failure.
                    PropertyStore.setItem("Android8.Unlock.Token.Activation.Status", "Activating");
                    startActivityForResult(keyguardIntent, REQUEST_CONFIRM_CREDENTIAL);
                } else {
                    mLogger.error("Unable to create intent for unlock token activation");
                }
            }
        }

        if (registered) {
            if (!AgentShared.isAndroidForWork()) {
                // timeupForAfwUpgradeReminder is evaluated last in this && chain. Its side effect
                // of consuming the reminder therefore happens only when the intent asked for the
                // upgrade.
                if (intent != null && intent.getBooleanExtra("UpgradeAfw", false) && timeupForAfwUpgradeReminder()) {
                    TabsAdapter.TabInfo tabInfo = mTabsAdapter.findTabInfo(UpgradeToAfwFragment.class);
                    // Avoids adding a second upgrade tab.
                    if (tabInfo == null) {
                        mTabsAdapter.addTab(getString(R.string.afw_upgrade_tab_title), UpgradeToAfwFragment.class, null);
                    }
                    int idx = mTabsAdapter.getTabIndexFromClass(UpgradeToAfwFragment.class);
                    if (idx >= 0) {
                        // Overrides any restored selection, so the upgrade tab opens first.
                        selectedTabId = idx;
                    }
                }
            }
        }

        // One refresh applies all of the tab changes above and selects the chosen page.
        mTabsAdapter.notifyUpdate(selectedTabId);

        // Devices with a hardware menu key use onCreateOptionsMenu; all others get the on-screen
        // button with a popup.
        if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
            initializeSoftMenu();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Only the credential confirmation result is handled here; other request codes fall
        // through with nothing done.
        if (requestCode == REQUEST_CONFIRM_CREDENTIAL) {
            String result = "Failure";
            // Any result code other than RESULT_OK, including a cancel, is reported as Failure.
            if (resultCode == RESULT_OK) {
                result = "Success";
            }
            mLogger.debug("Unlock token status report as: " + result);

            PropertyStore.setItem("Android8.Unlock.Token.Activation.Status", result);
            // IDENTITY keeps the Java field names as JSON keys, so the body carries uuid and
            // status under those names.
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                    .create();
            AndroidUnlockTokenStatus.Request body = new AndroidUnlockTokenStatus.Request();
            // The device is identified by the stored SerialNumber property.
            body.uuid = PropertyStore.getItem("SerialNumber");
            body.status = result;
            String json = gson.toJson(body);
            UpdateUnlockTokenStatusTask task = new UpdateUnlockTokenStatusTask();
            task.setJson(json);
            // The task runs asynchronously, and its outcome is not observed here.
            task.execute();
        }
    }


    /**
     * Returns true unless a remind-later request is pending and its wait has not yet passed. When
     * the wait has passed, it clears the request and stamps the current time, so one expiry yields
     * a single true. Later calls also return true, because the flag is now false.
     */
    public static boolean timeupForAfwUpgradeReminder() {
        Boolean ret = true;

        if (PropertyStore.getItem("AfWRemindLaterUpgrade").equals("true")) {

            ret = false;

            Date now = new Date();

            String then = PropertyStore.getItem("AfWRemindLaterUpgradeTimeStamp");
            // An unparseable timestamp leaves 0, so diff becomes the whole epoch time and the wait
            // counts as passed.
            long lthen = 0l;
            try {
                lthen = Long.parseLong(then);
            } catch (NumberFormatException ignored) {
                mLogger.error("Unexpected value from property: " + then);
            }
            long diff = now.getTime() - lthen;
            // The default is 4320 minutes.
            Integer nminutesToWait = 60 * 24 * 3; // default to 3 days
            String minutesToWait = PropertyStore.getItem("AfWRemindLaterUpgradeServerMinutes");
            // A numeric server value replaces the default; a blank or non-numeric value keeps it.
            if (minutesToWait != null && minutesToWait.trim().length() > 0) {
                try {
                    nminutesToWait = Integer.parseInt(minutesToWait);
                } catch (NumberFormatException ignored) {
                }
            }
            // The comparison is strict. With a 60-minute wait, a diff of exactly 3,600,000 ms
            // still returns false, and one millisecond more returns true.
            if (diff > TimeUnit.MINUTES.toMillis(nminutesToWait)) {
                PropertyStore.setItem("AfWRemindLaterUpgrade", "false");
                PropertyStore.setItem("AfWRemindLaterUpgradeTimeStamp", Long.toString(now.getTime()));
                mLogger.debug("OK, time has expired, do reminder");
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        mLogger.debug("Backpressed");
        // While an upgrade tab exists, back does not leave the activity: from the upgrade page it
        // moves to About, and from any other page it does nothing.
        if (mTabsAdapter.isFragVisible(UpgradeToAfwFragment.class)) {
            mLogger.debug("Upgrade visible, to About");

            mTabsAdapter.selectTab(AboutFragment.class);
        } else if (mTabsAdapter.hasTab(UpgradeToAfwFragment.class)) {
            mLogger.debug("Upgrade not visible but present, do nothing");
        } else {
            mLogger.debug("Upgrade not visible or present, backpress");
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // onOptionsItemSelected handles MANUAL_SYNC and TOGGLE_DIAGNOSTICS. Here the title
        // follows whether the log tab is the selected page.
        menu.add(MENU_GROUP_MAIN, MANUAL_SYNC, 0, getString(R.string.sync));
        if (mTabsAdapter.isLogsVisible()) {
            menu.add(MENU_GROUP_MAIN, TOGGLE_DIAGNOSTICS, 0, getString(R.string.disable_diagnostic_logs));
        } else {
            menu.add(MENU_GROUP_MAIN, TOGGLE_DIAGNOSTICS, 0, getString(R.string.enable_diagnostic_logs));
        }

        return true;
    }

    private void initializeSoftMenu() {
        // The button is made visible only here, on devices without a menu key.
        ImageButton button = (ImageButton) findViewById(R.id.paged_activity_menu);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on every click, so the popup reflects the tabs as they are now, not as they
                // were when it was built.
                boolean hasLogcatTabOpened = mTabsAdapter.hasTab(LogCatFragment.class);
                // The popup and its two main items are built once and reused. logcatMenuItem keeps
                // a handle to the toggle so later clicks only change its title.
                if (activityPopupMenu == null) {
                    activityPopupMenu = new PopupMenu(PagedActivity.this, v);
                    activityPopupMenu.setOnMenuItemClickListener(PagedActivity.this);
                    activityPopupMenu.getMenu().add(MENU_GROUP_MAIN, MANUAL_SYNC, 0, getString(R.string.sync));
                    logcatMenuItem = activityPopupMenu.getMenu().add(MENU_GROUP_MAIN, TOGGLE_DIAGNOSTICS, 0, getString(R.string.enable_diagnostic_logs));

                }
                // The log submenu is dropped and rebuilt on every click, so it is present exactly
                // when the log tab exists.
                activityPopupMenu.getMenu().removeGroup(MENU_GROUP_LOGCAT);
                if (hasLogcatTabOpened) {
                    logcatMenuItem.setTitle(getString(R.string.disable_diagnostic_logs));
                    // Placed in the log group so the removeGroup call on the next click removes
                    // it; LogCatMenuHelper adds its items under the same group.
                    SubMenu subMenu = activityPopupMenu.getMenu().addSubMenu(MENU_GROUP_LOGCAT, DIAGNOSTICS_OPTIONS, 0, R.string.diagnostic_logs_options);
                    LogCatMenuHelper.generateMenu(subMenu, MENU_GROUP_LOGCAT);
                } else {
                    logcatMenuItem.setTitle(getString(R.string.enable_diagnostic_logs));
                }
                activityPopupMenu.show();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Routes popup clicks through the same handler as options menu items.
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean bUnhandled = true;

        // The log fragment sees the item first, but only when its tab is selected. If it consumes
        // the item, bUnhandled turns false and the switch is skipped.
        if (mTabsAdapter.isLogsVisible()) {
            // Returns the fragment that getItem last created for the log tab, or null if that page
            // was never built.
            LogCatFragment fragLogCat = mTabsAdapter.getLogsFragment();
            if (fragLogCat != null) {
                if (fragLogCat.onOptionsItemSelected(item)) {
                    bUnhandled = false;
                }
            }
        }
        if (bUnhandled) {
            // Items the log fragment did not consume reach this switch; unknown ids go to the
            // superclass.
            switch (item.getItemId()) {
                case MANUAL_SYNC:
                    // Kick off the checkin with default parameters
                    new CheckinTask(null, null).execute();
                    return true;
                case TEST_FEATURE:
                    return true;
                case TOGGLE_DIAGNOSTICS:
                    // Removing the log tab refreshes the pager and jumps to page 0. Adding it
                    // refreshes first and then selects it. For example, with enroll, About and
                    // Privacy present, the log tab lands at index 3.
                    if (mTabsAdapter.hasTab(LogCatFragment.class)) {
                        mTabsAdapter.removeTab(LogCatFragment.class);
                    } else {
                        mTabsAdapter.addTab(getString(R.string.tab_title_log), LogCatFragment.class, null);
                        mTabsAdapter.notifyUpdate(-1);
                        mTabsAdapter.selectTab(LogCatFragment.class);
                    }
                    return true;
                case CONNECT_REMOTE_CONTROL:
                    return true;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as the page to reselect after recreation.
        outState.putInt(STATE_SELECTED_TAB, mTabsAdapter.getSelectedTabIndex());
        // Tells onCreate whether to add the log tab again.
        outState.putBoolean(STATE_DIAGNOSTICS_ENABLED, mTabsAdapter.hasTab(LogCatFragment.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            // Paired with the disconnect in onStop; buildGoogleApiClient in onCreate runs before
            // this.
            mGoogleApiClient.connect();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel with an id that already exists does not create a second
            // channel, so calling this on every start is harmless.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence channelName = getString(R.string.notification_channel_high_importance);
            String description = getString(R.string.notification_channel_high_importance_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(notification_channel_high_importance, channelName, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // The values are millisecond durations that alternate between off and on, starting
            // with a wait.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only when connected, so calling this after a failed connect does nothing.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // Passing the code through arguments keeps it available when the platform recreates the
        // dialog fragment.
        args.putInt(LOCATION_DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), LOCATION_DIALOG_ERROR);
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        mResolvingLocationError = false;
        // Dismissing the services error dialog clears the flag and also closes the activity.
        finish();
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The public no-argument constructor lets the framework recreate the fragment after a
         * configuration change.
         */
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(LOCATION_DIALOG_ERROR);
            // The dialog comes from the services library, and any action it starts reports back
            // with REQUEST_RESOLVE_ERROR.
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Activity activity = getActivity();
            // The activity is null once the fragment is detached. Otherwise the host is cast to
            // PagedActivity, the only host shown that uses this fragment.
            if (activity != null) {
                ((PagedActivity) activity).onDialogDismissed();
            }
        }
    }

    /**
     * Manages the tabs shown in the ViewPager and keeps the
     * PagerSlidingTabStrip in sync with them.
     */
    public class TabsAdapter extends FragmentPagerAdapter {
        private final Context mContext;
        /**
         * The ordered tab list is the source of truth, and each list index is also the pager
         * position.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final ViewPager mViewPager;
        private PagerSlidingTabStrip mTabStrip;

        public TabsAdapter(Activity activity, ViewPager pager) {
            // Uses the framework FragmentManager, which is what the v13 adapter expects.
            super(activity.getFragmentManager());
            mContext = activity;
            mViewPager = pager;
            // The adapter is attached while the list is still empty; tabs added later appear only
            // after notifyUpdate.
            mViewPager.setAdapter(this);

            // Looks the strip up on the outer activity, so the activity's content view must
            // already be set.
            mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.paged_activity_tab_strip);
            mTabStrip.setIndicatorColorResource(R.color.ivanti_red);
            mTabStrip.setDividerColorResource(R.color.ivanti_light_gray);
            mTabStrip.setViewPager(pager);
        }

        /**
         * Only appends to the list and allows duplicates, so callers check hasTab or findTabInfo
         * first. The pager does not see the new tab until notifyUpdate.
         */
        public void addTab(String title, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(title, clss, args);
            mTabs.add(info);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            //When destroying the fragment, we should always remove the view and fragment
            //because the Fragment will attempt to reinitialize itself into the view
            //if not destroyed correctly.
            if (position <= getCount()) {
                // Removes the fragment through its own manager, so it is not reattached to the
                // pager's container later.
                FragmentManager manager = ((Fragment) object).getFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment) object);
                trans.commitAllowingStateLoss();
            }
        }

        /**
         * Linear search by exact class that returns the first match; a null class gives null.
         */
        public TabInfo findTabInfo(Class<?> clzz) {
            if (clzz == null) {
                return null;
            }
            for (TabInfo tab : mTabs) {
                if (tab.tabClass.equals(clzz)) {
                    return tab;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        public int getSelectedTabIndex() {
            // The pager's current item is also the index into mTabs.
            return mViewPager.getCurrentItem();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment each time the pager asks for this position and stores it in
            // the TabInfo. getLogsFragment therefore sees the instance the pager created most
            // recently.
            TabInfo info = mTabs.get(position);
            info.fragment = Fragment.instantiate(mContext, info.tabClass.getName(), info.args);
            return info.fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = "";
            // An out-of-range position gives an empty title rather than throwing.
            if (position >= 0 && position < mTabs.size()) {
                pageTitle = mTabs.get(position).title;
            }
            return pageTitle;
        }

        LogCatFragment getLogsFragment() {
            // Guards on the activity's fragment manager before reading the stored fragment.
            if (PagedActivity.this.getFragmentManager() != null) {
                TabInfo info = findTabInfo(LogCatFragment.class);
                if (info != null) {
                    return (LogCatFragment) info.fragment;
                }
            }
            return null;
        }

        public boolean isLogsVisible() {
            int selectedTabIndex = mViewPager.getCurrentItem();
            // The range check also covers an empty list, where the current item is 0 but no tab
            // exists.
            if ((selectedTabIndex < 0) || (selectedTabIndex >= mTabs.size())) {
                return false;
            }
            return mTabs.get(selectedTabIndex).tabClass.equals(LogCatFragment.class);
        }

        public boolean isFragVisible(Class<?> frag) {
            int selectedTabIndex = mViewPager.getCurrentItem();
            if ((selectedTabIndex < 0) || (selectedTabIndex >= mTabs.size())) {
                return false;
            }
            // General form of isLogsVisible: true only when the current page's tab class is the
            // given class.
            return mTabs.get(selectedTabIndex).tabClass.equals(frag);
        }

        public boolean hasTab(Class<?> clss) {
            if (clss == null) {
                return false;
            }
            for (TabInfo tab : mTabs) {
                if (tab.tabClass.equals(clss)) {
                    return true;
                }
            }
            return false;
        }

        public void removeTab(Class<?> clss) {
            removeTab(clss, true);
        }

        /**
         * Removes every tab of the class, not just the first. Passing false lets a caller batch
         * several changes before one notifyUpdate.
         */
        public void removeTab(Class<?> clss, boolean bUpdateNow) {
            boolean bRemove = false;
            if (clss != null) {
                Iterator<TabInfo> it = mTabs.iterator();
                while (it.hasNext()) {
                    TabInfo tab = it.next();
                    if (tab.tabClass.equals(clss)) {
                        it.remove();
                        bRemove = true;
                    }
                }
            }

            // Refreshes only when something was actually removed, so removing an absent tab leaves
            // the current page alone.
            if (bUpdateNow && bRemove) {
                notifyUpdate(-1);
            }

        }

        /**
         * Select the tab for the given class.
         */
        public void selectTab(Class<?> fragClass) {
            if (fragClass != null) {
                // The loop does not break, so with duplicate tabs the last match is selected.
                for (int i = 0; i < mTabs.size(); i++) {
                    TabInfo tab = mTabs.get(i);
                    if (tab.tabClass.equals(fragClass)) {
                        mViewPager.setCurrentItem(i);
                    }
                }
            }
        }

        /**
         * Returns the first matching position, or -1 for a null or absent class.
         */
        public int getTabIndexFromClass(Class<?> fragClass) {
            if (fragClass != null) {
                for (int i = 0; i < mTabs.size(); i++) {
                    TabInfo tab = mTabs.get(i);
                    if (tab.tabClass.equals(fragClass)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        public void notifyUpdate(int selectedTabId) {
            // Re-setting the adapter makes the pager rebuild its pages from the current list.
            // Setting the current item afterwards then works against the new count.
            mViewPager.setAdapter(this);
            if (selectedTabId >= 0) {
                mViewPager.setCurrentItem(selectedTabId);
            } else {
                mViewPager.setCurrentItem(0);
            }
            // Rebinding the strip makes it read the new titles and tab count.
            mTabStrip.setViewPager(mViewPager);
            notifyDataSetChanged();
        }

        /**
         * Holds one tab's title, fragment class and arguments. fragment is filled in by getItem
         * and stays null until the page is first built.
         */
        public final class TabInfo {
            private final String title;
            private final Class<?> tabClass;
            private final Bundle args;
            Fragment fragment;

            TabInfo(String _title, Class<?> _tabClass, Bundle _args) {
                title = _title;
                tabClass = _tabClass;
                args = _args;
            }
        }
    }
}
