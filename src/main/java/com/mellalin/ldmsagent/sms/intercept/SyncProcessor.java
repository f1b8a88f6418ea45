package com.mellalin.ldmsagent.sms.intercept;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.support.annotation.Nullable;

import com.mellalin.ldmsagent.notificationProvider.NotificationDirector.Requests;
import com.mellalin.ldmsagent.service.SyncService;

/**
 * Runs the check-in of the requested sync type. The job service and its parameters go on to the
 * check-in, which finishes the job when it is done.
 */
public class SyncProcessor implements ISMSProcessor {

	private final String syncType;
	@Nullable private final JobService jobService;
	@Nullable private final JobParameters jobParameters;

	public SyncProcessor(Context context, String syncType, @Nullable JobService jobService, @Nullable JobParameters jobParameters) {
		this.syncType = syncType;
		this.jobService = jobService;
		this.jobParameters = jobParameters;
	}

	@Override
	public void processSMS(String sender, String message) {
		if (Requests.SYNC_HARDWARE.equals(syncType)) {
			SyncService.doHardwareSync(jobService, jobParameters);
		} else if (Requests.SYNC_HARD_SOFT.equals(syncType)) {
			SyncService.doHardwareAndSoftwareSync(jobService, jobParameters);
		} else {
			SyncService.doFullSync(jobService, jobParameters);
		}
	}
}
