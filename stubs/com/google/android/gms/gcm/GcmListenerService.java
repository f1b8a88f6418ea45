// Stand-in for Google Play Services' GcmListenerService (push), which no registry here serves.
// Started by the GcmReceiver stand-in with a RECEIVE intent, it calls onMessageReceived with the
// sender ("from") and the push extras on a worker thread, then stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle data = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(data.getString("from"), data);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
