/*
 * Static entry points that run a device check-in with a chosen scope. Each builds a new
 * CheckinTask from the optional job service and job parameters, sets its sync type string to
 * hardware and software, hardware only, or all, and calls execute. No state is kept between calls,
 * so every call starts a separate task.
 */
package com.mellalin.ldmsagent.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.support.annotation.Nullable;

import com.mellalin.ldmsagent.service.tasks.CheckinTask;
import com.mellalin.ldmsagent.utils.Logger;

public class SyncService {

    private static final String TAG = "SyncService";

    private static Logger logger = Logger.getLogger(SyncService.class);

    public static void doHardwareAndSoftwareSync(@Nullable JobService jobService, @Nullable JobParameters params) {

        CheckinTask checkinTask = new CheckinTask(jobService, params);
        checkinTask.setSyncType("SYNC_HARDWARE_SOFTWARE");
        checkinTask.execute();
    }

    public static void doHardwareSync(@Nullable JobService jobService, @Nullable JobParameters params) {
        CheckinTask checkinTask = new CheckinTask(jobService, params);
        checkinTask.setSyncType("SYNC_HARDWARE");
        checkinTask.execute();

    }

    public static void doFullSync(@Nullable JobService jobService, @Nullable JobParameters params) {
        CheckinTask checkinTask = new CheckinTask(jobService, params);
        checkinTask.setSyncType("SYNC_ALL");
        checkinTask.execute();
    }


}
