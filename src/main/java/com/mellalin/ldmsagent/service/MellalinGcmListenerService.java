/*
 * Receives push messages delivered directly rather than through a scheduled job. It forwards the
 * "payload" value and the whole bundle to NotificationDirector.parseRequest, passing null for the
 * service and the job parameters.
 */
package com.mellalin.ldmsagent.service;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.notificationProvider.NotificationDirector;
import com.mellalin.ldmsagent.utils.Logger;

public class MellalinGcmListenerService extends GcmListenerService {
	private static Logger logger = Logger.getLogger(MellalinGcmListenerService.class);

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
    	String payload = bundle.getString("payload");
		NotificationDirector.parseRequest(payload, LDMSAgent.appContext, bundle, null, null);
    }
}
