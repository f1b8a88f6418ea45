// Stand-in for Google Play Services' GcmReceiver (push), which no registry here serves.
// A push is the broadcast com.google.android.c2dm.intent.RECEIVE sent on this machine; this
// receiver hands it on to the app's own enabled service for that action (its GcmListenerService).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        if (info == null) {
            return;
        }
        service.setClassName(context.getPackageName(), info.serviceInfo.name);
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
