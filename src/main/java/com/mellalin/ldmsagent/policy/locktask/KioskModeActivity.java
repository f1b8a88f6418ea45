package com.mellalin.ldmsagent.policy.locktask;

import android.app.ListActivity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.MyActivityManager;

import java.util.Arrays;

/**
 * Kiosk mode of a device owner: locks the device task to the packages handed in
 * LOCKED_APP_PACKAGE_LIST (and this agent) and lists them to start. It registers itself with
 * MyActivityManager, so the policy enforcement can end kiosk mode through onBackdoorClicked.
 */
public class KioskModeActivity extends ListActivity {
    public static final String LOCKED_APP_PACKAGE_LIST = "com.mellalin.ldmsagent.policy.locktask.LOCKED_APP_PACKAGE_LIST";
    private static Logger logger = Logger.getLogger(KioskModeActivity.class);

    private String[] mPackages = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyActivityManager.getInstance().setCurrentActivity(this);
        lockTo(getIntent());
    }

    /** A later kiosk policy reaches the running activity here with its own package list. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        lockTo(intent);
    }

    private void lockTo(Intent intent) {
        String[] packages = intent.getStringArrayExtra(LOCKED_APP_PACKAGE_LIST);
        mPackages = packages != null ? packages : new String[0];
        String[] lockTaskPackages = Arrays.copyOf(mPackages, mPackages.length + 1);
        lockTaskPackages[mPackages.length] = getPackageName();
        getDevicePolicyManager().setLockTaskPackages(DeviceAdmin.getComponentName(this), lockTaskPackages);
        startLockTask();
        logger.info("Kiosk mode started for " + Arrays.toString(mPackages));

        PackageManager pm = getPackageManager();
        String[] labels = new String[mPackages.length];
        for (int i = 0; i < mPackages.length; i++) {
            try {
                labels[i] = pm.getApplicationLabel(pm.getApplicationInfo(mPackages[i], 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                labels[i] = mPackages[i];
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(mPackages[position]);
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
    }

    /** Back does not leave kiosk mode. */
    @Override
    public void onBackPressed() {
    }

    /**
     * Ends kiosk mode: leaves lock task, clears the lock-task packages, disables this component
     * again (the enforcement enables it before each start) and closes.
     */
    public void onBackdoorClicked() {
        logger.info("Kiosk mode ended");
        stopLockTask();
        getDevicePolicyManager().setLockTaskPackages(DeviceAdmin.getComponentName(this), new String[0]);
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, KioskModeActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (MyActivityManager.getInstance().getCurrentActivity() == this) {
            MyActivityManager.getInstance().setCurrentActivity(null);
        }
        super.onDestroy();
    }

    private DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
