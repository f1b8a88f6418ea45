/*
 * When the instance ID token is refreshed, starts RegistrationIntentService to obtain a new token.
 */
package com.mellalin.ldmsagent.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.mellalin.ldmsagent.utils.Logger;

public class MellalinInstanceIDListenerService extends InstanceIDListenerService {
	private static Logger logger = Logger
			.getLogger(MellalinInstanceIDListenerService.class);

	@Override
	public void onTokenRefresh() {
		logger.debug("Got Token Refresh Request");
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}
}
