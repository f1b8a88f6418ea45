package com.mellalin.ldmsagent.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the activity that registered itself last, so code outside it (the policy enforcement)
 * can reach it. The kiosk activity registers on create and clears itself on destroy. A weak
 * reference, so a finished activity is never kept alive here.
 */
public class MyActivityManager {
    private static final MyActivityManager sInstance = new MyActivityManager();
    private WeakReference<Activity> mCurrentActivity;

    public static MyActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity == null ? null : new WeakReference<Activity>(activity);
    }
}
