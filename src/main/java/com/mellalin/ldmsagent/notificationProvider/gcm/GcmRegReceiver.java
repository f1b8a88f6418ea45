/*
 * Manages the push token through InstanceID. register stores the agent version, checks Play
 * Services, fetches a token for the sender id and both stores it under "mdm.token" and reports it
 * through PhoneAPI. unregister deletes the token using the stored "gcm.account" value and blanks
 * "mdm.token". Callers must set LDMSAgent.appContext before using either method.
 */
package com.mellalin.ldmsagent.notificationProvider.gcm;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.api.PhoneAPI;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import java.io.IOException;

public class GcmRegReceiver {
    private static Logger logger = Logger.getLogger(GcmRegReceiver.class);

    public static void setRegistrationID(String regid) {
        // Stored locally first, then reported under the same key.
        PropertyStore.setItem("mdm.token", regid);
        PhoneAPI.update("mdm.token", regid);
    }

    /**
     * The version is saved even when Play Services are missing or the sender id is empty; those
     * cases only log. IOException from getToken reaches the caller with no token stored.
     */
    public static void register(String senderId, int version) throws IOException {
        PropertyStore.setItem("installed.agent.version", String.valueOf(version));
        if (checkPlayServices()) {
            if (senderId != null && senderId.length() > 0) {
                InstanceID instanceID = InstanceID.getInstance(LDMSAgent.appContext);
                if (instanceID != null) {
                    String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    setRegistrationID(token);
                    logger.debug("Registration completed");
                } else {
                    logger.error("Unable to get instance ID");
                }
            } else {
                logger.error("Missing project id");
            }
        }
    }

    public static void unregister(){
        String token = PropertyStore.getItem("mdm.token");
        // Nothing happens when no token is stored. On IOException the token is kept, so a later
        // call can try again.
        if(token != null && !token.isEmpty()) {
            InstanceID instanceID = InstanceID.getInstance(LDMSAgent.appContext);
            if (instanceID != null) {
                try {
                    instanceID.deleteToken(PropertyStore.getItem("gcm.account"), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    PropertyStore.setItem("mdm.token", "");
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Check the device to make sure Google Play Services are available.
     */
    private static boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(LDMSAgent.appContext);
        // Any result other than SUCCESS, including a Play Services update being needed, counts as
        // unavailable.
        if (resultCode != ConnectionResult.SUCCESS) {
            logger.error("This device does not support Google Play Services.");
            return false;
        }
        return true;
    }
}
