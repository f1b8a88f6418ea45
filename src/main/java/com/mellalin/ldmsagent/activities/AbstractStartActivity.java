package com.mellalin.ldmsagent.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

/**
 * Base class for the Start activity. 
 * This is abstract since there should never be anything but a variant derived activity for this.
 * This class should only have common methods that have nothing to do with any variant specifics.
 */

abstract public class AbstractStartActivity  extends BaseActivity
				  implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResultBase. Each must stay
     * distinct from the others.
     */
    protected static final int DEVICE_ADMIN_RESULT 			= 0;
    protected static final int PERMISSIONS_RESULT              = 1;
    protected static final int EULA_RESULT                    = 2;

    protected static final int REQUEST_PROVISION_MANAGED_PROFILE = 3;

    /**
     * Request code for the READ_PHONE_STATE runtime permission request. It is matched only in
     * onRequestPermissionsResult.
     */
    protected static final int MY_PERMISSIONS_REQUEST_READ_PHONE = 1000;



    /**
     * The preference file and key that EulaActivity writes.
     */
    public static final String PREFERENCES_EULA             = "eula";
    public static final String PREFERENCE_EULA_ACCEPTED     = "eula.accepted";


    private Button proceedButton;                 // "Proceed" button to continue to device admin program
    private static Logger alogger = Logger.getLogger(AbstractStartActivity.class);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Once a Proceed click stores "true", the disclosure is skipped on every later launch, and
        // no layout is set here.
        String propStr = PropertyStore.getItem("Disclosure.Acknowledged");
        if( propStr.equals("true") ) {
            alogger.debug("Disclosure has already been acknowledged");
        } else {
            //
            // Only show disclosure/warning once
            //

            setContentView(R.layout.device_admin_warn);

            final TextView textView = (TextView) findViewById(R.id.textViewDevAdminWarnText);
            textView.setText( getOurWarnStringId() );

            final TextView textViewHeader = (TextView) findViewById(R.id.textViewDevAdminWarnHeaderText);

            proceedButton = (Button) findViewById(R.id.buttonDevAdminWarnProceed);
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If we're here, this means that the user has viewed and acknowledged the disclosure
                    PropertyStore.setItem("Disclosure.Acknowledged", "true");

                    // The flag is stored before deviceAdminLaunch runs, so the disclosure counts
                    // as acknowledged even when that call returns false.
                    if (deviceAdminLaunch(v)) {
                        // A true result reuses the same screen to show the work profile removal
                        // text in place of the warning.
                        textViewHeader.setText(getString(R.string.afw_work_profile_delete_title));
                        textView.setText(getString(R.string.afw_work_profile_delete_msg));
                    }
                }
            });
        }

        // Prohibit activities from being launched if the server isn't EDM compatible
        boolean appEDMCompatible = ((LDMSAgent)getApplication()).isAppEDMCompatible();
        // This check runs after the disclosure setup, so an incompatible server finishes the
        // activity even if the disclosure was just shown. The return skips checkUserAcceptance.
        if( !appEDMCompatible ) {
            Toast.makeText(this, getString(R.string.incompatible_server), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Check the incoming launch. We don't do the usual checks (EULA) if activity was kicked off from
        // dom startup
        String intentParam = getIntent().getStringExtra( DeviceAdmin.LAUNCH_DEVICE_OWNER_KEY_INTENT );
        // Only the exact string "true" counts. A missing extra or any other value runs the user
        // checks.
        boolean fromDomStartup = (intentParam != null) && "true".equals(intentParam);

        if (fromDomStartup) {
            alogger.debug("From dom startup - no extra checks, normal launch");
        } else {
            alogger.debug("Check user state");
            checkUserAcceptance(); // on startup, do what we need
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }



    /**
     * onActivityResultBase is called from child classes to handle all the same logic for code
     * that is simply defined within the base class
     * @param requestCode
     * @param resultCode
     * @param data
     */
    protected void onActivityResultBase( int requestCode, int resultCode, Intent data ) {
        switch( requestCode ) {
            // Result codes other than OK and CANCELED neither advance nor finish, so the activity
            // stays open.
            case DEVICE_ADMIN_RESULT:
                if( resultCode==RESULT_OK) {
                      startActivity(new Intent(this, PagedActivity.class)); // advance to device admin internal page
                        finish();
                }
                if( resultCode==RESULT_CANCELED) {
                        finish();
                }
                break;
            case PERMISSIONS_RESULT:
                if( resultCode == RESULT_OK ) {
                    checkUserAcceptance();
                }
                else
                {
                    // finish that activity - we failed to get permissions
                    finish();
                }
                break;

            case EULA_RESULT:
                if (resultCode == RESULT_OK) {
                    // User has accepted the EULA
                    SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_EULA,MODE_PRIVATE).edit();
                    // commit writes synchronously, so the flag is stored before
                    // checkUserAcceptance runs.
                    editor.putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
                    checkUserAcceptance(); // proceed to whatever needed next
                }
                else
                {
                    // finish that activity - user cancelled EULA
                    finish();
                }
                break;
            case REQUEST_PROVISION_MANAGED_PROFILE:
                // On failure, Provisioned.OK is left unchanged and the activity stays open.
                if (resultCode == RESULT_OK){
                    // User set up managed profile
                    alogger.debug("Provisioning OK");
                    PropertyStore.setItem("Provisioned.OK", "true");
                    finish();
                }
                else
                {
                    // managed profile was not set up
                    alogger.debug("Provisioning FAILED");
                }
                break;


        }
    }

    /**
     *
     * @return true if we have all required permissions to continue
     */
    protected boolean checkRequiredPermissions() {
        // variantApi is only set in BaseActivity.onCreate, so this must not run before
        // super.onCreate.
        if (variantApi.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    protected void getRequiredPermissions() {
        if (variantApi.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only when Android says one is due, and the request is
            // then sent from its button. Either path reports back through
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                Utils.showPermissionRequestDialog(this, R.string.permissions_phone_reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String[] permissions = { Manifest.permission.READ_PHONE_STATE };
                        ActivityCompat.requestPermissions(AbstractStartActivity.this,
                            permissions,
                            MY_PERMISSIONS_REQUEST_READ_PHONE);
                    }
                });
            } else {
                final String[] permissions = { Manifest.permission.READ_PHONE_STATE };
                ActivityCompat.requestPermissions(this,
                                                permissions,
                                                MY_PERMISSIONS_REQUEST_READ_PHONE);
            }
        }
    }

    /**
     * Subclass hooks. A true return from deviceAdminLaunch switches the disclosure screen to the
     * work profile removal text. getOurWarnStringId supplies the disclosure text resource.
     */
    abstract boolean deviceAdminLaunch(View v);
    abstract void    checkUserAcceptance();
    abstract int     getOurWarnStringId();


    /**
     * This is called when the user either allowed or disallowed something
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // If here, we have all the permissions needed
                    checkUserAcceptance(); // proceed to whatever needed next

                } else {
                    Utils.showPermissionFailureDialog(this, R.string.permissions_phone_not_granted, true);
                }
                return;
            }
        }

    }
}
