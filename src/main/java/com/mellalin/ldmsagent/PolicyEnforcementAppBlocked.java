/*
 * Activity that moves the user to the home screen, shows a toast saying why access was restricted,
 * and closes itself at once.
 */
package com.mellalin.ldmsagent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Displays toast message if application is restricted.
 */
public class PolicyEnforcementAppBlocked extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Launching the home screen first takes the user out of the blocked app before the toast
		// appears.
		Intent i = new Intent();  
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		Bundle packageValue = getIntent().getExtras();
		
		// Extras are checked in the order WEB, MAIL, BLUETOOTH, and the first non-null one picks
		// the message. Extras with none of these keys show no toast; no extras at all show the
		// generic restriction message.
		if (packageValue != null) {
			if(packageValue.getString("WEB") != null){
				Toast.makeText(this, getResources().getString(R.string.toast_application_restricted)+" "+packageValue.getString("WEB"), Toast.LENGTH_LONG).show();
			} else if(packageValue.getString("MAIL") != null) {
				Toast.makeText(this, getResources().getString(R.string.toast_application_restricted)+" "+packageValue.getString("MAIL"), Toast.LENGTH_LONG).show();
			} else if (packageValue.getString("BLUETOOTH") != null) {
				Toast.makeText(this, getResources().getString(R.string.toast_bluetooth_restricted), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.toast_application_restricted), Toast.LENGTH_LONG).show();
		}
		
		finish();
	}
}
