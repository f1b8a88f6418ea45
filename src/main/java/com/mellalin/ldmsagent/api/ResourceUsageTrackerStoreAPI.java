/*
 * Each getter reads its key from the preferences file and parses the JSON again, with no copy kept
 * in memory, and each setter serializes the whole object and commits it. initialize must run
 * before any other call, because the preferences field is only set there. The stored usage's
 * startDate limits which saved texts getTextCharacterCount adds up. The message list is read and
 * rewritten whole on every save.
 */
package com.mellalin.ldmsagent.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.mellalin.ldmsagent.api.interfaces.IResourceUsageTrackerStoreAPI;
import com.mellalin.ldmsagent.beans.PlanInformation;
import com.mellalin.ldmsagent.beans.TextMessage;
import com.mellalin.ldmsagent.beans.Usage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the plan information, the current usage and the text messages in the app's own
 * SharedPreferences, each as JSON.
 */
public class ResourceUsageTrackerStoreAPI implements IResourceUsageTrackerStoreAPI
{
    /**
     * The file and key names locate the data already stored; renaming any of them makes the reads
     * below find nothing.
     */
    private static final String PREFERENCES_NAME = "ResourceUsageTracker";
    private static final String KEY_PLAN = "plan";
    private static final String KEY_USAGE = "usage";
    private static final String KEY_TEXT_MESSAGES = "textMessages";

    /**
     * Null until initialize, and every method below dereferences it.
     */
    private SharedPreferences preferences;
    private Gson gson = new Gson();

    public void initialize(Context context)
    {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public PlanInformation getPlanInformation()
    {
        String json = preferences.getString(KEY_PLAN, null);
        // No plan saved yet gives null here, whereas getResourceUsage creates and stores a fresh
        // object.
        return json == null ? null : gson.fromJson(json, PlanInformation.class);
    }

    @Override
    public boolean setPlanInformation(PlanInformation planInformation)
    {
        // commit writes synchronously and its success flag is handed back to the caller.
        return preferences.edit().putString(KEY_PLAN, gson.toJson(planInformation)).commit();
    }

    /**
     * The first call starts a usage period and stores it, so its start date holds until the usage
     * is replaced.
     */
    @Override
    public Usage getResourceUsage()
    {
        String json = preferences.getString(KEY_USAGE, null);
        if (json != null)
            return gson.fromJson(json, Usage.class);
        Usage usage = new Usage();
        // Saving the new object straight away means the next call parses this same record instead
        // of building another one.
        setResourceUsage(usage);
        return usage;
    }

    @Override
    public boolean setResourceUsage(Usage usage)
    {
        return preferences.edit().putString(KEY_USAGE, gson.toJson(usage)).commit();
    }

    @Override
    public synchronized boolean saveTextMessage(TextMessage message)
    {
        // A read-modify-write of the whole list; the synchronized methods keep two saves on this
        // instance from dropping a message.
        List<TextMessage> messages = getTextMessages();
        messages.add(message);
        return preferences.edit().putString(KEY_TEXT_MESSAGES, gson.toJson(messages)).commit();
    }

    /**
     * Sums the sizes of the sent (or received) texts dated since the usage period began.
     */
    @Override
    public synchronized long getTextCharacterCount(boolean isSent)
    {
        long startDate = getResourceUsage().startDate;
        long count = 0;
        for (TextMessage message : getTextMessages())
        {
            // For isSent true only messages with isInbound false count, and for false only inbound
            // ones; a message dated exactly at startDate is included.
            if (message.isInbound != isSent && message.messageDate >= startDate)
                count += message.messageSize;
        }
        return count;
    }

    private List<TextMessage> getTextMessages()
    {
        String json = preferences.getString(KEY_TEXT_MESSAGES, null);
        List<TextMessage> messages = new ArrayList<TextMessage>();
        // Nothing stored yields an empty list; the ArrayList wrapper matters because Arrays.asList
        // is fixed-size and saveTextMessage adds to the result.
        if (json != null)
            messages.addAll(Arrays.asList(gson.fromJson(json, TextMessage[].class)));
        return messages;
    }
}
