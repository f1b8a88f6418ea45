/*
 * Runs requests sent as intents on the IntentService worker thread and shows toasts telling the
 * user an app was blocked. onHandleIntent reads a method name from the WS_METHOD extra and acts
 * only on displayAppBlockedToast, matched case-insensitively, taking the message suffix from the
 * WEB extra, else the MAIL extra, else empty. The toast is posted through a Handler made in
 * onCreate on the main thread, since toasts need a looper thread. Bound clients get the same
 * instance through BackgroundBinder and can call displayAppBlockedToast directly.
 */
package com.mellalin.ldmsagent.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.mellalin.ldmsagent.R;

public class WorkerService extends IntentService {
    /**
     * Key used to store the method that the service should execute in the intent
     */
    public static final String INTENT_EXTRA_METHOD_KEY = "WS_METHOD";

    /**
     * Class used for the client Binder.
     */
    public class BackgroundBinder extends Binder {
        public WorkerService getService() {
            // Return this instance of WorkerService so clients can call public methods
            return WorkerService.this;
        }
    }

    private final BackgroundBinder _binder = new BackgroundBinder();

    public WorkerService() {
        super("WorkerService");
    }

    private Handler _handler;

    @Override
    public void onCreate() {
        super.onCreate();

        _handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent, missing extras, or a missing or empty method each end the request without
        // any effect.
        if (intent == null) return;

        Bundle extras = intent.getExtras();

        if (extras == null) return;

        String method = extras.getString(INTENT_EXTRA_METHOD_KEY);

        if (method == null || method.length() == 0) {
            return;
        }
        else if (method.equalsIgnoreCase("displayAppBlockedToast")) {
            String appPattern = "";
            //check if it's from  WEB(BROWSER), application that blocked
            if (extras.getString("WEB") != null)
                appPattern = extras.getString("WEB");
            else if (extras.getString("MAIL") != null)
                appPattern = extras.getString("MAIL");
            displayAppBlockedToast(appPattern);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public void displayAppBlockedToast(final String messagePostfix){

        _handler.post(new Runnable() {
            @Override
            public void run() {
                String appRestrictedStr = getApplicationContext().getResources().getString(R.string.toast_application_restricted);

                // A null suffix adds nothing, while an empty one, as sent when neither extra is
                // set, still adds one trailing space after the restricted text.
                String toastMessage = appRestrictedStr + (messagePostfix != null ? " " + messagePostfix : "");
                Toast.makeText(WorkerService.this, toastMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
