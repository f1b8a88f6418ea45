package com.mellalin.ldmsagent.sms;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.TextMessage;

/**
 * Watches the SMS provider and records each newly sent text in the resource usage store as
 * outbound. Texts already sent when the context is set are not counted.
 */
public class SMSSentObserver extends ContentObserver
{
    private static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");
    private static final String[] PROJECTION = new String[] {"_id", "address", "body", "date"};

    private Context context;
    private long lastSentId = -1;

    public SMSSentObserver(Handler handler)
    {
        super(handler);
    }

    public void setContext(Context context)
    {
        this.context = context;
        lastSentId = readSentTexts(false);
    }

    @Override
    public void onChange(boolean selfChange)
    {
        lastSentId = readSentTexts(true);
    }

    /**
     * Walks the sent texts newer than lastSentId, saving each one when record is set, and returns
     * the newest id seen.
     */
    private long readSentTexts(boolean record)
    {
        long newestId = lastSentId;
        Cursor c = context.getContentResolver().query(SMS_SENT_URI, PROJECTION, "_id > ?",
                new String[] {String.valueOf(lastSentId)}, "_id");
        if (c == null)
            return newestId;
        while (c.moveToNext())
        {
            newestId = c.getLong(0);
            if (record)
                APIFactory.getResourceUsageTrackerStoreAPI().saveTextMessage(
                        new TextMessage(c.getLong(3), c.getString(2), false, c.getString(1)));
        }
        c.close();
        return newestId;
    }
}
