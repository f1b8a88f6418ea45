/*
 * Handles GCM "RECEIVE" broadcasts that carry a "payload" extra and schedules a GCM job for each
 * such bundle. On Android O and later it shares state in LDMSAgent with InterceptGcmReceiver:
 * _gcmRegFlag, the _gcmData queue of bundles copied while that flag is 0, and the _gcmId
 * collection of message ids. While the flag is 0 it records the message's sent-time id; once the
 * flag is nonzero it first schedules one leftover queued bundle.
 */
package com.mellalin.ldmsagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.Utils;

import java.util.Set;

public class CustomGcmReceiver extends BroadcastReceiver {
    private static Logger logger = Logger.getLogger(CustomGcmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            logger.debug("Received intent: " + intent.getAction());
            String action = intent.getAction();
            if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    final String messageType = bundle.getString("payload");
                    if (messageType != null) {
                        logger.debug("Got message: " + messageType);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            long id = Utils.getSentTime(bundle);
                            // A return of -1 means no sent-time id could be read from the bundle.
                            if (id != -1) {
                                if (!(LDMSAgent._gcmRegFlag.get() == 0)) {
                                    //Schedule any left over item
                                    if (!LDMSAgent._gcmData.isEmpty()) {
                                        logger.warn("Left items on the table, scheduling");
                                        // poll removes one bundle per incoming message, so three
                                        // leftovers are drained by the next three messages.
                                        Bundle old = LDMSAgent._gcmData.poll();
                                        if (old != null) {
                                            Utils.scheduleGcmJob(context, old);
                                        }
                                    }
                                } else {
                                    //While the flag is 0 only the message id is recorded
                                    LDMSAgent._gcmId.add(id);
                                }
                            } else {
                                // The bundle's keys are logged to show what arrived when the
                                // expected id key was missing.
                                logger.warn("Expecting key in bundle! Bundle has items:");
                                Set<String> keys = bundle.keySet();
                                for (String key : keys) {
                                    logger.warn(key);
                                }
                            }
                        }

                        // Reached on every Android version and whatever the id outcome, so each
                        // payload bundle is scheduled, even while the flag is still 0.
                        Utils.scheduleGcmJob(context, bundle);
                    } else {
                        logger.warn("Unexpected: GCM message type is null");
                    }
                }
            }
        } else {
            logger.debug("Received intent null");
        }
    }
}
