package com.mellalin.ldmsagent.beans;

/**
 * AndroidUnlockTokenStatus Bean
 * 
 * Handles necessary data for the transporting of the AndroidUnlockTokenStatus
 * message to the server.
 * 
 * { 
 *   "uuid": "UUID of the device",
 *   "status": "Status of the Request"
 * }
 * 
 *
 */
public class AndroidUnlockTokenStatus {

    /**
     * The request bean
     * 
     *
     */
    public static class Request {
        /**
         * Both fields map one-to-one onto the JSON keys shown in the outer class comment.
         */
        public String uuid;
        public String status;
    }
}
