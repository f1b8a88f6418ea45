/*
 * Receives broadcasts and ignores them, since onReceive is empty.
 */
package com.mellalin.ldmsagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BrowseReceiver extends BroadcastReceiver {

    /**
     * Public No-args constructor required for Receiver
     */
    public BrowseReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
