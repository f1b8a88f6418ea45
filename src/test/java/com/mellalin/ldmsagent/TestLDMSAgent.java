package com.mellalin.ldmsagent;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The host's part of the start, picked up by Robolectric in place of LDMSAgent: Android creates
 * the manifest's content providers before Application.onCreate, Robolectric only on first use.
 * PropertyStore opens its database in its provider's onCreate, so this creates them first.
 * Each test is a new process to Android, but Robolectric keeps static fields: the support
 * library's LocalBroadcastManager (bound to the first test's Application) and FileProvider's
 * paths (the first test's files folder) are dropped here.
 */
public class TestLDMSAgent extends LDMSAgent {
    @Override
    public void onCreate() {
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
            Field filePaths = FileProvider.class.getDeclaredField("sCache");
            filePaths.setAccessible(true);
            ((Map<?, ?>) filePaths.get(null)).clear();
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
