/*
 * Obtains a push-messaging token for the project id stored under "gcm.account" and passes it to
 * GcmRegReceiver.setRegistrationID. IntentService runs onHandleIntent on a worker thread, which
 * the blocking token request needs. A missing or empty project id, or a failed request, is only
 * logged, and no registration ID is set.
 */
package com.mellalin.ldmsagent.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.mellalin.ldmsagent.notificationProvider.gcm.GcmRegReceiver;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";
	private static Logger logger = Logger.getLogger(RegistrationIntentService.class);
	
	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		try {
			String projectId = PropertyStore.getItem("gcm.account");
			if (null != projectId && projectId.length() > 0) {
				InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
				// This is a network call that blocks and throws IOException when it fails.
				String token = instanceID.getToken(projectId, "GCM", null);

				GcmRegReceiver.setRegistrationID(token);
				logger.debug("Registration completed");
			} else {
				logger.error("Missing project id");
			}
		} catch (IOException e) {
			logger.error(e);
		}

	}
}
