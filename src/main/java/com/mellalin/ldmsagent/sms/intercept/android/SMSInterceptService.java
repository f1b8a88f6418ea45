package com.mellalin.ldmsagent.sms.intercept.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.TextMessage;
import com.mellalin.ldmsagent.utils.Logger;

/**
 * Records each incoming text in the resource usage store as inbound. Before Android O it runs as a
 * started service; from O on it is created with new and init(), without a Context of its own, so
 * its receiver is registered on LDMSAgent.appContext.
 */
public class SMSInterceptService extends Service
{
    private static Logger logger = Logger.getLogger(SMSInterceptService.class);

    private SMSReceiver smsReceiver;

    public SMSInterceptService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        init();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (smsReceiver != null)
            LDMSAgent.appContext.unregisterReceiver(smsReceiver);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void init()
    {
        smsReceiver = new SMSReceiver();
        // Only senders holding BROADCAST_SMS, that is the system, can deliver to this receiver.
        LDMSAgent.registerBroadcastReceiverAppContext(smsReceiver,
                new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
                "android.permission.BROADCAST_SMS");
        logger.debug("Service Started");
    }

    private class SMSReceiver extends BroadcastReceiver
    {
        /**
         * The parts of a long text arrive in one broadcast and are saved as one message, dated
         * when it is received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts == null || parts.length == 0)
                return;
            StringBuilder body = new StringBuilder();
            for (SmsMessage part : parts)
                body.append(part.getMessageBody());
            APIFactory.getResourceUsageTrackerStoreAPI().saveTextMessage(new TextMessage(
                    System.currentTimeMillis(), body.toString(), true, parts[0].getOriginatingAddress()));
        }
    }
}
