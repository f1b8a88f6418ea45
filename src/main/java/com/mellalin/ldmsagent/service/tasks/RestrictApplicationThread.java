/*
 * Polls the foreground app about once a second on its own thread and enforces the policies held by
 * the ServicePolicyEnforcement singleton. Each pass reads the top package through
 * StatManagerHelper. It then blocks restricted apps, web apps and mail apps by opening
 * PolicyEnforcementAppBlocked, with a timed exception for Settings while a passcode must be set.
 * When a kiosk package is set or kiosk mode has just changed, it runs implementKioskMode instead
 * to keep the kiosk app or the agent in front. Either way, Bluetooth is switched off while it is
 * restricted. Call initialize before start, since each pass uses mContext.
 */
package com.mellalin.ldmsagent.service.tasks;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.PolicyEnforcementAppBlocked;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.manufacturer.samsung.SamsungException;
import com.mellalin.ldmsagent.manufacturer.samsung.SamsungKioskMode;
import com.mellalin.ldmsagent.policy.PasscodePolicyEnforcement;
import com.mellalin.ldmsagent.service.ServicePolicyEnforcement;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.StatManagerHelper;

import java.util.List;

public class RestrictApplicationThread extends Thread
{
    private       Context mContext                   = null;
    /**
     * startTiming and openSettingsAppTimeWindowCounter track the Settings time window: while
     * timing, the counter rises by one per pass, and resetTimer clears both.
     */
    private       boolean startTiming                = false;
    private       int openSettingsAppTimeWindowCounter = 0;
    /**
     * The last non-empty top package read; it starts as "com.mellalin.ldmsagent" and is used
     * whenever a read comes back empty.
     */
    private       String lastTopActivityPackageName  = "com.mellalin.ldmsagent";

    private static Logger logger                  = Logger.getLogger(RestrictApplicationThread.class);
    /**
     * Milliseconds slept after every pass. SLEEP_KIOSK adds 300 ms in the kiosk branch and while
     * usage permission is missing, so those passes take about 1.3 s.
     */
    private static int    SLEEP_BLOCK_APP         = 1000;
    private static int    SLEEP_KIOSK             = 300;

    /**
     * Initialize context.
     * 
     * @param context the context used by this thread
     */
    public void initialize(Context context)
    {
        mContext = context;
    }

    /**
     * Thread main loop.  Enforces kiosk mode and application restrictions.
     */
    @Override
    public void run()  
    {
        // Gives this thread a Looper; Looper.loop at the end is reached only after the polling
        // loop exits through an exception.
        Looper.prepare();

        String top;
        String kioskAppPackage;
        ActivityManager mActivityManager;
        boolean kioskMode;
        // Holds the kiosk mode seen on the last kiosk-branch pass, starting false; it is updated
        // only in that branch.
        boolean lastChecked = false;
        boolean testingRestrictedApps;

        try  
        {
            // The loop ends only through a checked exception, such as InterruptedException from
            // sleep. A runtime exception ends only its own pass; the next runs after the sleep.
            while(true)  
            {
                try
                {

                // Without the permission that StatManagerHelper checks for, no package is read and
                // the pass only waits; the Bluetooth check below still runs.
                if(StatManagerHelper.needPermissionForBlocking(mContext)) 
                {
                    sleep(SLEEP_KIOSK);
                } 
                else  
                {
                    mActivityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

                    top = StatManagerHelper.getTopPackageName(mContext);
                    // An empty read reuses the last non-empty package, so a momentary blank result
                    // does not drop enforcement. A null result here would throw and end the pass.
                    if(top.length()==0)
                        top = lastTopActivityPackageName;
                    else
                        lastTopActivityPackageName = top;

                    kioskAppPackage         = ServicePolicyEnforcement.getInstance().getKioskPackage();
                    // Restrictions apply when there is no kiosk package and kioskMode equals
                    // lastChecked. A change, e.g. kioskMode going from true to false, sends one
                    // more pass to the kiosk branch so implementKioskMode applies the new state;
                    // after that, lastChecked matches and restrictions resume.
                    kioskMode               = ServicePolicyEnforcement.getInstance().isKioskMode();

                    // No kiosk package and no kiosk mode change: handle application restrictions
                    if((kioskAppPackage == null || kioskAppPackage.length() <= 0) && !(kioskMode!=lastChecked))
                    {
                        // testingRestrictedApps is also used below to decide whether Settings on
                        // top cancels the timer.
                        testingRestrictedApps = ServicePolicyEnforcement.getInstance().hasRestrictedApp(top);
                        if(testingRestrictedApps)
                        {
                            // Settings stays open during the passcode time window, so start timing
                            // instead of blocking it.
                            if(!top.equals("com.android.settings")) 
                            {
                                blockApplications(null, null);
                            }
                            else if(!PasscodePolicyEnforcement.needOpenSettingsApp)
                            {
                                // Outside the passcode window, Settings is blocked like any
                                // restricted app and any running timer is cleared.
                                blockApplications(null, null);
                                resetTimer();
                            }
                            else if(!startTiming)
                            {
                                // The window starts only once: later passes skip this while
                                // startTiming is set, so the counter keeps rising.
                                openSettingsAppTimeWindowCounter = 0;
                                startTiming = true;
                            }
                        }                        
                        else if(ServicePolicyEnforcement.getInstance().hasRestrictedWebApp(top)) 
                        {
                            // Web and mail blocks pass a type key and a toast message as an extra,
                            // while the generic block passes none.
                            blockApplications("WEB", mContext.getResources().getString(R.string.toast_web_application_restrictions));
                        }
                        else if(ServicePolicyEnforcement.getInstance().hasRestrictedMailApp(top))
                        {
                            blockApplications("MAIL", mContext.getResources().getString(R.string.toast_email_application_restrictions));
                        }

                        if(top.equals("com.android.settings") && !testingRestrictedApps)
                        {
                            // An unrestricted Settings app on top cancels a running window, but
                            // needOpenSettingsApp stays as it is.
                            resetTimer();
                        }

                        if(startTiming)
                        {
                            // One increment per pass. In this branch a pass sleeps only
                            // SLEEP_BLOCK_APP, so with timeWindowInterval 2 the limit of 120
                            // passes is about two minutes.
                            openSettingsAppTimeWindowCounter++;

                            DevicePolicyManager dpm = (DevicePolicyManager) LDMSAgent.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            boolean isActivePasswordSufficient = dpm.isActivePasswordSufficient();
                            if (isActivePasswordSufficient || (openSettingsAppTimeWindowCounter >= PasscodePolicyEnforcement.timeWindowInterval * 60))
                            {
                                // Ending the window clears needOpenSettingsApp, so from the next
                                // pass a restricted Settings app is blocked.
                                PasscodePolicyEnforcement.needOpenSettingsApp = false;
                                resetTimer();
                            }
                        }
                    } 
                    else  //kiosk
                    {
                        if(kioskMode != lastChecked)
                        {
                            logger.debug("New kiosk mode state detected.");
                        }

                        // Runs before lastChecked is updated, so on the pass that detects a change
                        // it already sees the new state.
                        implementKioskMode(top, mActivityManager);
                        //sleep kiosk
                        sleep(SLEEP_KIOSK);

                        lastChecked = kioskMode;
                    }
                }

                // Checked on every pass, kiosk or not. If the "policy.app.bluetooth" entry is
                // restricted and the adapter is on, the adapter is turned off and the block screen
                // is shown with a BLUETOOTH extra holding an empty message.
                if(ServicePolicyEnforcement.getInstance().hasRestrictedApp("policy.app.bluetooth"))
                {
                    BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                    if(bluetooth != null && bluetooth.isEnabled())
                    {
                        bluetooth.disable();
                        blockApplications("BLUETOOTH", "");
                    }
                }
                }
                catch(RuntimeException e)
                {
                    // Logs and continues; the sleep below still runs, so a failing pass repeats
                    // about once a second.
                    logger.error(e.getMessage());
                }

                sleep(SLEEP_BLOCK_APP);  
            }
        }  
        catch(Exception e)  
        {
            // After the log, run falls through to Looper.loop, so the thread stays alive but no
            // longer polls.
            logger.error(e.getMessage());
        }

        Looper.loop();
    }

    /**
     * Clears only the window; needOpenSettingsApp is left unchanged.
     */
    private void resetTimer()
    {
        openSettingsAppTimeWindowCounter = 0;
        startTiming = false;
    }

    /**
     * Called only from the kiosk branch of run, it applies the Samsung kiosk setting for the
     * current mode and then handles three cases. A pending override cancel relaunches the kiosk
     * app, or the agent if that app is absent, once and clears the flag. Kiosk mode on, or a
     * whitelisted top app, keeps the kiosk app or the agent in front and toggles the escape
     * button. Otherwise, only the escape button is hidden.
     */
    private void implementKioskMode(String top, ActivityManager mActivityManager) throws PackageManager.NameNotFoundException
    {
        String kioskAppPackage;
        String myPackageName;
        boolean topWhitelisted;
        boolean checkForeground;
        boolean isAppInstalled;
        boolean showingCorrectTopVisible;
        boolean kioskMode;
        kioskAppPackage = ServicePolicyEnforcement.getInstance().getKioskPackage();

        // topWhitelisted holds the result of isInKioskModeWhiteApp for the current top package.
        topWhitelisted = ServicePolicyEnforcement.getInstance().isInKioskModeWhiteApp(top);

        myPackageName = mContext.getPackageName();

        isAppInstalled = isAppInstalled(kioskAppPackage);

        checkIfAppIsRunning(myPackageName, mActivityManager);
        boolean kioskAppRunning = false;

        //check if kiosk app exists
        if(isAppInstalled)
        {
            // kioskAppRunning stays false when the kiosk app is not installed, and it is then
            // never consulted below.
            kioskAppRunning = checkIfAppIsRunning(kioskAppPackage, mActivityManager);
        }

        kioskMode = ServicePolicyEnforcement.getInstance().isKioskMode();
        try  
        {
            // Applied on every kiosk pass with the current mode; a SamsungException is logged and
            // the pass continues.
            SamsungKioskMode.doKioskMode(mContext, kioskMode);    
        } 
        catch (SamsungException e1)  
        {
            logger.error( e1.toString());
        }

        // Determine if we are in the process of exiting KioskMode.
        if(ServicePolicyEnforcement.getInstance().isOverrideCancel())
        {
            // Relaunching here brings the kiosk app, or the agent, back once; clearing the flag
            // stops this from repeating on later passes.
            if(isAppInstalled)
                launchApplication(kioskAppPackage);
            else 
                launchApplication(myPackageName);
            ServicePolicyEnforcement.getInstance().setOverrideCancel(false);
        } 
        else 
        {
            kioskMode = ServicePolicyEnforcement.getInstance().isKioskMode();

            if(kioskMode || topWhitelisted)
            {
                if(kioskMode)
                    ServicePolicyEnforcement.getInstance().setKioskMode(true);

                // Do not let the launcher stay on top
                if(top.equalsIgnoreCase("com.android.launcher") || top.equalsIgnoreCase("com.sec.android.app.launcher")) 
                {
                    // Either launcher package on top, compared without case, is replaced by the
                    // kiosk app if it is installed, or by the agent otherwise.
                    if(isAppInstalled)
                    {
                        launchApplication(kioskAppPackage);
                    } 
                    else 
                    {
                        // If the kiosk app is not installed we switch to the agent
                        launchApplication(myPackageName);
                    }
                } 
                else  //top is the not Launcher app
                {
                    // Check if my application is running or not
                    if(!checkIfAppIsRunning(myPackageName, mActivityManager))
                    {
                        // If your app is not running, launch your app
                        launchApplication(myPackageName);
                    }

                    // An installed kiosk app with no process named after its package gets
                    // launched.
                    if(isAppInstalled)
                    {
                        if(!kioskAppRunning)
                        {
                            launchApplication(kioskAppPackage);
                        }
                    }

                    // Now lets make sure we are foreground if needs be
                    try  
                    {
                        checkForeground = false;

                        // checkForeground is true when the kiosk app is installed, top is
                        // whitelisted, or the agent is on top. Otherwise the kiosk app or the
                        // agent is launched over whatever is on top.
                        if(isAppInstalled || topWhitelisted || top.equals(myPackageName))
                        {
                            checkForeground = true;
                        }

                        if(!checkForeground) 
                        {
                            if(isAppInstalled)
                            {
                                launchApplication(kioskAppPackage);
                            }
                            else
                            {
                                launchApplication(myPackageName);
                            }
                        } 
                        else
                        {
                            // Foreground here means the agent's process has IMPORTANCE_FOREGROUND,
                            // not that a given activity is on top; the escape button is shown
                            // whenever that is not the case.
                            showingCorrectTopVisible = checkIfAppInForeground(myPackageName, mActivityManager);

                            if(showingCorrectTopVisible)
                            {
                                ServicePolicyEnforcement.getInstance().hideKioskEscButton();
                            } 
                            else
                            {
                                ServicePolicyEnforcement.getInstance().showKioskEscButton();
                            }

                            // When the agent is not in the foreground and the top app is not
                            // whitelisted, the kiosk app, or the agent if no kiosk app is
                            // installed, is brought back.
                            if(isAppInstalled)
                            {
                                if(!topWhitelisted && !showingCorrectTopVisible)
                                {
                                    launchApplication(kioskAppPackage);
                                }
                            }
                            else if(!showingCorrectTopVisible && !topWhitelisted)
                            {
                                launchApplication(myPackageName);
                            }
                        }
                    } 
                    catch (Exception e){
                        // This includes NameNotFoundException from checkIfAppInForeground; it is
                        // logged and the pass ends normally.
                        logger.error(e);
                    }
                }
            } 
            else  
            {
                // With neither kiosk mode nor a whitelisted top app, only the escape button is
                // hidden and nothing is launched.
                ServicePolicyEnforcement.getInstance().hideKioskEscButton();
            }
        }

    }

    /**
     * Looks up the package's process name, then checks only the first running process with that
     * name. A missing package throws NameNotFoundException, and no matching process gives false.
     */
    public boolean checkIfAppInForeground(String appPackage, ActivityManager activityManager) throws PackageManager.NameNotFoundException
    {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo appInfo = pm.getPackageInfo(appPackage, 0);

        String appProcessName = appInfo.applicationInfo.processName;

        boolean isInForeground = false;
        List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();

        for(ActivityManager.RunningAppProcessInfo appProcess : procs)  
        {
            if(appProcessName.equals(appProcess.processName)) 
            {
                if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    isInForeground = true;
                break;
            }
        }

        return isInForeground;
    }

    /**
     * Compares process names with the package name exactly, so an app running only in a
     * differently named process counts as not running.
     */
    private boolean checkIfAppIsRunning(String appPackage, ActivityManager activityManager)
    {
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++)  
        {
            if(procInfos.get(i).processName.equals(appPackage)) 
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Display the "Application blocked.." message and returns Home.
     */
    private void blockApplications(String type, String message)
    {
        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a Context that is
        // not an Activity, which mContext need not be.
        Intent blockIntent = new Intent(mContext, PolicyEnforcementAppBlocked.class);
        blockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Extras are added only when both values are non-null, keyed by type: ("WEB", text) puts
        // text under "WEB", and the Bluetooth call passes "" and still gets its extra.
        if(type != null && message != null)
        {
            Bundle extras = new Bundle();
            extras.putString(type, message);

            blockIntent.putExtras(extras);
        }

        mContext.startActivity(blockIntent);
    }

    /**
     * Launch the application identified by pkgName.
     * 
     * @param pkgName package name of the application to launch
     */
    public void launchApplication(String pkgName)
    {
        ServicePolicyEnforcement.getInstance().launchApplication(pkgName);
    }

    /**
     * Check whether or not the application defined by pkgName is installed.
     * 
     * @param pkgName package name to check
     * @return - boolean
     */
    private boolean isAppInstalled(String pkgName)
    {
        boolean isInstalled;
        PackageManager pm = mContext.getPackageManager();

        try  
        {
            // Null or empty names, as when no kiosk package is set, count as not installed, as
            // does a package unknown to the PackageManager.
            if((pkgName != null) && (pkgName.length() > 0))
            {
                pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
                isInstalled = true;
            } else {
                isInstalled = false;
            }
        }  catch (PackageManager.NameNotFoundException e)  {
            isInstalled = false;
        }

        return isInstalled;
    }
}
