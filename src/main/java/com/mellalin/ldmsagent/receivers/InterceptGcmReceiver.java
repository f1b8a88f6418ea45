/*
 * Extends GcmReceiver, letting the superclass process each intent first. On Android O and later it
 * keeps copies of message bundles that arrive while LDMSAgent._gcmRegFlag is 0, adding them to the
 * _gcmData queue. CustomGcmReceiver later takes them off that queue and schedules them.
 */
package com.mellalin.ldmsagent.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmReceiver;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.Utils;

public class InterceptGcmReceiver extends GcmReceiver {
    private static Logger logger = Logger.getLogger(InterceptGcmReceiver.class);

    /**
     * Static, so the first-message log line is written at most once per process.
     */
    private static boolean firstTime = true;
    public InterceptGcmReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (firstTime) {
                firstTime = false;
                logger.debug("Received a first time message");
            }
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // getting real ID of the message
                    long id = Utils.getSentTime(bundle);
                    // -1 means Utils.getSentTime found no id, and such a bundle is not queued.
                    if (id != -1) {
                        //Keep a copy of messages received while the flag is still 0
                        if (LDMSAgent._gcmRegFlag.get() == 0) {
                            logger.debug("GCM message at agent startup detected");
                            // deepCopy makes the queued bundle a copy separate from the intent's
                            // own extras.
                            LDMSAgent._gcmData.add(bundle.deepCopy());
                        }
                    } else {
                        logger.error("Can't get ID");
                    }
                } else {
                    logger.error("Can't get message bundle");
                }
            } catch (Exception e) {
                // Any exception while reading the bundle is logged here and does not propagate out
                // of onReceive.
                logger.error("GCM message retrieval error", e);
            }
        }
    }
}
