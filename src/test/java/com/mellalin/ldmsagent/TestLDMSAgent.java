package com.mellalin.ldmsagent;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The host's part of the start, picked up by Robolectric in place of LDMSAgent: Android creates
 * the manifest's content providers before Application.onCreate, Robolectric only on first use.
 * PropertyStore opens its database in its provider's onCreate, so this creates them first.
 */
public class TestLDMSAgent extends LDMSAgent {
    @Override
    public void onCreate() {
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
