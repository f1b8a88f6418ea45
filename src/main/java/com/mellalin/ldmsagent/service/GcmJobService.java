/*
 * Hands push-message payloads delivered through the Android job scheduler to
 * NotificationDirector.parseRequest. onStartJob copies the job extras into a Bundle, reads its
 * "payload" string, and passes it along with that bundle, this service and the job parameters. It
 * returns true for the three sync payloads, which tells the scheduler the job keeps running until
 * jobFinished is called for those parameters. Any other payload is reported as already done.
 * onStopJob only logs, and returning false there asks the scheduler not to reschedule the stopped
 * job.
 */
package com.mellalin.ldmsagent.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.notificationProvider.NotificationDirector;
import com.mellalin.ldmsagent.utils.Logger;

@TargetApi(23)
public class GcmJobService extends JobService {
	private static Logger logger = Logger.getLogger(GcmJobService.class);
	
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
    	PersistableBundle persistableBundle = jobParameters.getExtras();
    	// parseRequest takes a Bundle, so the PersistableBundle extras are copied into one first.
    	Bundle bundle = new Bundle(persistableBundle);
    	String payload = bundle.getString("payload");
    	logger.debug("Start Job for message " + payload);
		NotificationDirector.parseRequest(payload, LDMSAgent.appContext, bundle, this, jobParameters);
		
		if (payload.equalsIgnoreCase("SYNC_ALL")
				|| payload.equalsIgnoreCase("SYNC_HARDWARE")
				|| payload.equalsIgnoreCase("SYNC_HARDWARE_SOFTWARE")) {
			logger.debug("Job launched for message " + payload);
			return true;
		}
    	logger.debug("Job completed for message " + payload);
    	return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
    	logger.debug("Job terminated before finishing!");
		PersistableBundle persistableBundle = jobParameters.getExtras();
		String payload = persistableBundle.getString("payload");
		if (payload != null) {
			logger.debug("Job stopped for message " + payload);
		}
        return false;
    }
}
