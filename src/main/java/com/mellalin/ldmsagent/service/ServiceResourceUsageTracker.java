package com.mellalin.ldmsagent.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.sms.SMSSentObserver;
import com.mellalin.ldmsagent.utils.Logger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service that runs the resource usage query on a timer while plan information exists.
 */
public class ServiceResourceUsageTracker extends Service
{
    private static Logger logger = Logger.getLogger(ServiceResourceUsageTracker.class);
    /**
     * Static, so a reset requested before the service starts is picked up by the next query.
     */
    private static boolean resetStartDataBytes = false;
    private static boolean isRunning = false;

    private SMSSentObserver smsSentObserver;
    private boolean useSmsObserver = false;
    private Timer queryResourceUsageTimer;
    private QueryResourceUsageTask queryResourceUsageTask;
    private Handler handler;

    public ServiceResourceUsageTracker()
    {
        // Created on the thread that constructs the service, so the queries below run on that
        // thread's looper, not on the Timer thread.
        handler = new Handler();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // One last query is taken before teardown so usage since the previous tick is recorded.
        if (APIFactory.getResourceUsageTrackerStoreAPI().getPlanInformation() != null) {
            queryResourceUsage();
        }

        super.onDestroy();
        isRunning = false;

        if (useSmsObserver && smsSentObserver != null) {
            getContentResolver().unregisterContentObserver(smsSentObserver);
        }

        if (queryResourceUsageTimer != null) {
            queryResourceUsageTimer.cancel();
            queryResourceUsageTimer = null;
        }

        queryResourceUsageTask = null;
        logger.debug("Service Stopped");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {

    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        isRunning = true;
        logger.debug("Service Started");

        // The period is in minutes and must be positive, or Timer.schedule throws. For example, 15
        // gives 15 * 60 * 1000 = 900000 ms. The first call stores the plan from the carrier plan
        // policy, or the default plan.
        long period = APIFactory.getResourceUsageMonitorAPI().getQueryPeriod();

        //stop service when Plan info is null
        if (APIFactory.getResourceUsageTrackerStoreAPI().getPlanInformation() == null) {
            // With no plan there is nothing to track, and the service will not be restarted.
            stopSelf();
            return START_NOT_STICKY;
        }

        if (useSmsObserver && smsSentObserver == null) {
            ContentResolver contentResolver = getContentResolver();
            smsSentObserver = new SMSSentObserver(new Handler());
            smsSentObserver.setContext(this);
            contentResolver.registerContentObserver(Uri.parse("content://sms"), true, smsSentObserver);
        }

        // A repeated start replaces the running timer instead of adding a second one.
        if (queryResourceUsageTimer != null) {
            queryResourceUsageTimer.cancel();
        }
        queryResourceUsageTimer = new Timer();
        queryResourceUsageTask = new QueryResourceUsageTask();
        queryResourceUsageTimer.schedule(
                queryResourceUsageTask,
                0,		// kick off immediately when starting service
                period * 60 * 1000 // minutes to milliseconds
        );

        return START_STICKY;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        /*
         * Binding is not supported by this service.
         */
        return null;
    }

    public static void setResetStartDataBytes(boolean value)
    {
        resetStartDataBytes = value;
    }

    /**
     * The reset flag is consumed by the first query and then cleared, so later ticks accumulate
     * normally.
     */
    private void queryResourceUsage()
    {
        APIFactory.getResourceUsageMonitorAPI().query(resetStartDataBytes);
        // taking away resetStartDataBytes once is enough
        resetStartDataBytes = false;
    }

    private class QueryResourceUsageTask extends TimerTask
    {
        private Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                Date lastQueryDate = new Date(APIFactory.getResourceUsageMonitorAPI().getStartDate());
                Date currentDate = new Date();
                queryResourceUsage();
            }
        };

        @Override
        public void run()
        {
            // Only hands the work to the handler, so the Timer thread never calls the monitor API
            // itself.
            handler.post(runnable);
        }
    }

    /**
     * Static flag set on start and cleared on destroy. It is not updated if the process is killed.
     */
    public static boolean isRunning() {
        return isRunning;
    }
}
