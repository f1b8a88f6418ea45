/*
 * Prompts for Wi-Fi credentials for the network identified by the intent's wifiGuid extra.
 * onCreate reads the GUID, SSID, user name and password extras and opens a dialog pre-filled with
 * the trimmed values. OK stores the entered credentials as policy properties under that GUID, sets
 * the creds state property to prompt.none and re-runs Wi-Fi policy enforcement, while Cancel
 * closes without saving.
 */
package com.mellalin.ldmsagent.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.utils.Logger;

public class WifiCredentialsActivity extends Activity {

    private static Logger logger = Logger.getLogger(WifiCredentialsActivity.class);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate Wifi");

        final Intent thisIntent = getIntent();
        String guid = thisIntent.getStringExtra("wifiGuid");
        String ssid = thisIntent.getStringExtra("wifiSsid");
        String userName = thisIntent.getStringExtra("wifiUsername" );
        String password = thisIntent.getStringExtra("wifiPassword");

        // A blank or missing GUID leaves nothing to store the answers under, so no dialog is
        // shown; a GUID with surrounding spaces is passed on trimmed.
        if (guid == null || guid.trim().isEmpty()) return; // no view to get otherwise

        showDialog(guid.trim(), ssid, userName, password);
    }

    private void showDialog(final String guid, final String ssid,
                            String userNameTxt, String passwordTxt) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(LDMSAgent.appContext.getString(R.string.wifi_setup));
        alert.setMessage(ssid);

        // Set an EditText view to get user input
        LayoutInflater inflater = LayoutInflater.from(LDMSAgent.appContext);
        View dialogView = inflater.inflate(R.layout.alert_dialog_text_entry, null);
        alert.setView(dialogView);

        final EditText userEdit = (EditText) dialogView.findViewById(R.id.ssoUsernameInput);
        // Only non-blank values are pre-filled, trimmed; blank or absent ones leave the field
        // empty for the user to type.
        if (userNameTxt != null && !userNameTxt.trim().isEmpty()) // was passed in to edit
            userEdit.setText(userNameTxt.trim());

        final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.ssoPasswordInput);
        if (passwordTxt != null && !passwordTxt.trim().isEmpty()) // was passed in to edit
            passwordEdit.setText(passwordTxt.trim());

        // Not cancelable, so back presses and outside touches cannot dismiss it; the user must
        // pick OK or Cancel, and both finish the activity.
        alert.setMessage(ssid)
                .setCancelable(false)
                .setPositiveButton(LDMSAgent.appContext.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Inputs are trimmed before storing, and enforcement is called
                                // last so it runs after all three properties for this GUID are
                                // written.
                                APIFactory.getPolicyApi().overwriteProperty("policy.wifi.userset.username", userEdit.getText().toString().trim(), guid);
                                APIFactory.getPolicyApi().overwriteProperty("policy.wifi.userset.password", passwordEdit.getText().toString().trim(), guid);
                                APIFactory.getPolicyApi().overwriteProperty("prop.wifi.creds.state", "prompt.none", guid);
                                APIFactory.getPolicyEnforcementApi().enforceWiFiPolicies();
                                finish();
                            }

                        })
                .setNegativeButton(LDMSAgent.appContext.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
}
