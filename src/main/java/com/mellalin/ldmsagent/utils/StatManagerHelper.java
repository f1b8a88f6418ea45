/*
 * Reports which app is in the foreground and whether this app still lacks usage-stats access.
 * Before Android 5.0 the top task comes from ActivityManager. From 5.0 on, UsageStatsManager is
 * queried by reflection over the last two seconds, and the entry with the latest last-used time
 * wins. getTopPackageName and getTopActivityName share one path that differs only before 5.0; from
 * 5.0 both return a package name. Every reflective failure ends in "" or true.
 */
package com.mellalin.ldmsagent.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.mellalin.ldmsagent.beans.VersionComparator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class StatManagerHelper {
    private static Logger logger = Logger.getLogger(StatManagerHelper.class);

    /**
     * isName picks the package name or the full topActivity string, but only in the pre-5.0
     * branch.
     */
    private static String getTopPackage(Context context, boolean isName) {
        if (!VersionComparator.isGreaterOrEqual(Build.VERSION.RELEASE, "5.0")) {
            /* Before Android L the top task comes from ActivityManager. */
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asking for one task returns at most the topmost one.
            List<ActivityManager.RunningTaskInfo> runningTaskInfo =
                    activityManager.getRunningTasks(1);
            // A null or empty task list yields "".
            if (runningTaskInfo == null || runningTaskInfo.size() == 0) {
                return "";
            }
            return isName ? runningTaskInfo.get(0).topActivity.getPackageName() :
                    runningTaskInfo.get(0).topActivity.toString();
        }
        else {
            long currentTime = System.currentTimeMillis();
            /* If it is android L then use UsageStatsManager */
            try {
                // Both the class and the service are looked up by reflection; a missing class or a
                // null service falls through to the generic catch and returns "".
                Class<?> usageStatsManagerClass = Class.forName("android.app.usage.UsageStatsManager");
                Object usageStatsManager = context.getSystemService("usagestats");

                Method queryUsageStats = usageStatsManagerClass.getMethod(
                        "queryUsageStats", int.class, long.class, long.class);
                // The window covers the last 2000 ms; for example, currentTime 10000 queries from
                // 8000 to 10000. A null result throws at size(), and the generic catch turns that
                // into "".
                List result = (List)queryUsageStats.invoke(usageStatsManager, 4, currentTime-2000, currentTime);

                // When no entry was reported in the window, there is no foreground package to
                // name.
                if (result.size() == 0) {
                    return "";
                }

                Class<?> usageStatsClass = Class.forName("android.app.usage.UsageStats");
                Method getLastTimeUsed = usageStatsClass.getMethod("getLastTimeUsed");
                Method getPackageName = usageStatsClass.getMethod("getPackageName");

                Object usageStats = result.get(0);
                // The first entry seeds the maximum and the loop starts at index 1. For last-used
                // times 100, 300 and 200 the second entry wins. On a tie the earlier entry stays,
                // because the test is strictly greater.
                long maxTime = (long)getLastTimeUsed.invoke(usageStats);

                // Pick the most recently used entry.
                for (int i = 1; i < result.size(); i++) {
                    Object stat = result.get(i);
                    long lastTimeUsed = (long)getLastTimeUsed.invoke(stat);
                    if (lastTimeUsed > maxTime) {
                        usageStats = stat;
                        maxTime = lastTimeUsed;
                    }
                }

                return (String)getPackageName.invoke(usageStats);

            } catch (IllegalAccessException e) {
                /* Nothing to do. */
                logger.debug(e.getMessage());

            } catch (InvocationTargetException e) {
                /* Nothing to do. */
                logger.debug(e.getMessage());

            } catch (Exception e) {
                /* ClassNotFoundException and others. */
            }
            // Reached only after one of the catches above.
            return "";
        }
    }

    public static String getTopPackageName(Context context) {
        return getTopPackage(context, true);
    }

    public static String getTopActivityName(Context context) {
        return getTopPackage(context, false);
    }

    /**
     * Function call for check if the permission is needed for for blocking.
     * Returns true unless usage stats access has been granted.
     * If os version is less than 5.0, the permission is not needed.
     * @param context
     * @return boolean
     */
    public static boolean needPermissionForBlocking(Context context) {
        // Below 5.0 no usage-stats grant is checked, so none is reported as needed.
        if (!VersionComparator.isGreaterOrEqual(Build.VERSION.RELEASE, "5.0")) {
           return false;
        }
        // The value stays true when any step below throws.
        boolean needPermissionForBlocking = true;
        try {
            // The app's own uid and package name identify which grant AppOps checks.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            Class<?> appOpsManagerClass = Class.forName("android.app.AppOpsManager");
            Object appOpsManager = context.getSystemService("appops");
            Method checkOpNoThrow = appOpsManagerClass.getMethod(
                    "checkOpNoThrow", String.class, int.class, String.class);
            // checkOpNoThrow returns a mode instead of throwing when access is denied; only mode 0
            // means no permission is needed.
            int mode = (int)checkOpNoThrow.invoke(appOpsManager,
                    "android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName);

            // 0 is AppOpsManager.MODE_ALLOWED.
            return mode != 0;

        } catch (IllegalAccessException e) {
            // Nothing to do, need permission.
            logger.debug(e.getMessage());

        } catch (InvocationTargetException e) {
            // Nothing to do, need permission.
            logger.debug(e.getMessage());

        } catch (Exception ignored) {
        }

        // Reached only through a catch, so the result is always true here.
        return needPermissionForBlocking;
    }
}
