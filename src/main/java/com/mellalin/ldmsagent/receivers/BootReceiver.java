/*
 * When the agent is registered, restarts its background work on each broadcast it receives. On
 * Android O and later it asks LDMSAgent to reinitialize policy enforcement and SMS interception.
 * Earlier versions start four services directly, first telling the resource usage tracker to reset
 * its starting data byte count.
 */
package com.mellalin.ldmsagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.api.PhoneAPI;
import com.mellalin.ldmsagent.service.ServiceBoot;
import com.mellalin.ldmsagent.service.ServicePolicyEnforcement;
import com.mellalin.ldmsagent.service.ServiceResourceUsageTracker;
import com.mellalin.ldmsagent.sms.intercept.android.SMSInterceptService;
import com.mellalin.ldmsagent.utils.Logger;

public class BootReceiver extends BroadcastReceiver {

    private static Logger logger = Logger.getLogger(BootReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // An unregistered device gets nothing started.
        if (PhoneAPI.isRegistered()) {
            // On Android O and later the services are reinitialized instead of being started from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                logger.info("Skipping ServiceBoot service...");
                logger.info("Initializing ServicePolicyEnforcement...");
                // The application context held by LDMSAgent is passed here, not the receiver's
                // context argument.
                LDMSAgent.reinitServicePolicyEnforcement(LDMSAgent.appContext);
                logger.info("Initializing SMSInterceptService...");
                LDMSAgent.reinitServiceSMSIntercept();
            } else {
                context.startService(new Intent(context, ServicePolicyEnforcement.class));
                context.startService(new Intent(context, ServiceBoot.class));
                context.startService(new Intent(context, SMSInterceptService.class));
                // The reset flag is static state set before the tracker service is started, so it
                // is already in place when that service runs.
                ServiceResourceUsageTracker.setResetStartDataBytes(true);
                context.startService(new Intent(context, ServiceResourceUsageTracker.class));
            }
        }
    }
}
