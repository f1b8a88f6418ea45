package com.mellalin.ldmsagent.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.utils.PropertyStore;

/**
 * The launcher's activity for the standard agent: after the disclosure, it asks in turn for what
 * is still missing (EULA, phone permission, device admin) and then opens the main screen.
 */
public class StartActivity extends AbstractStartActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultBase(requestCode, resultCode, data);
    }

    /**
     * Asks Android to activate DeviceAdmin; the answer comes back as DEVICE_ADMIN_RESULT.
     */
    @Override
    boolean deviceAdminLaunch(View v) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DeviceAdmin.getComponentName(this));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(getOurWarnStringId()));
        startActivityForResult(intent, DEVICE_ADMIN_RESULT);
        return false;
    }

    @Override
    void checkUserAcceptance() {
        // Nothing is asked before the disclosure's Proceed
        if (!PropertyStore.getItem("Disclosure.Acknowledged").equals("true")) {
            return;
        }
        boolean eulaAccepted = getSharedPreferences(PREFERENCES_EULA, MODE_PRIVATE).getBoolean(PREFERENCE_EULA_ACCEPTED, false);
        ComponentName admin = DeviceAdmin.getComponentName(this);
        if (!eulaAccepted && !PropertyStore.getItem("Registration.EULA.").isEmpty()) {
            Intent intent = new Intent(this, EulaActivity.class);
            intent.putExtra("getEULA", true);
            startActivityForResult(intent, EULA_RESULT);
        } else if (!checkRequiredPermissions()) {
            getRequiredPermissions();
        } else if (!((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).isAdminActive(admin)) {
            deviceAdminLaunch(null);
        } else {
            startActivity(new Intent(this, PagedActivity.class));
            finish();
        }
    }

    @Override
    int getOurWarnStringId() {
        return R.string.device_admin_warn_text;
    }
}
