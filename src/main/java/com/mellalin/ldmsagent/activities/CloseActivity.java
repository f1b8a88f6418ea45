/*
 * Shuts the agent down: onCreate records a close flag in shared preferences, finishes this task's
 * activities, then terminates the process.
 */
package com.mellalin.ldmsagent.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.mellalin.ldmsagent.notificationProvider.NotificationDirector;
import com.mellalin.ldmsagent.utils.Logger;

public class CloseActivity extends Activity {

    private static Logger logger = Logger.getLogger(CloseActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        logger.debug("onCreate is ending agent");

        SharedPreferences mPrefs = getSharedPreferences(NotificationDirector.SHARED_PREF_CLOSE_ACTIVITY_STATE, MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = mPrefs.edit();
        // commit writes synchronously, so the flag is stored before System.exit below stops the
        // process.
        editPrefs.putBoolean(NotificationDirector.CLOSE_ACTIVITY_KEY, true);
        editPrefs.commit();
        // finishAffinity exists from API 16; earlier releases can only finish this one activity.
        if(Build.VERSION.SDK_INT >= 16) {
            finishAffinity(); // need 4.1 or above
        }
        else {
            finish(); // older versions: finish only this activity
        }
        logger.debug("Final Exit");
        System.exit(0);
    }

}
