/*
 * Maps unenroll error codes to string resources and defines the unenroll request made of a device
 * UUID and token.
 */
package com.mellalin.ldmsagent.beans;

import com.mellalin.ldmsagent.R;

/**
 * Standard (non AFW) unenroll request/response beans.
 */
public class UnenrollStandard {
    /**
     * Unlike Enrollment's mapping, 132 gives the validation message rather than authentication,
     * and -6, 171 and 172 fall to unknown. For example, 132 yields enrollment_error_validation.
     */
    public static int getErrorMessageResource(int errorCode) {
        switch (errorCode) {
            case 131:
                return R.string.enrollment_error_authentication;
            case 132:
                return R.string.enrollment_error_validation;
            case 408:
                return R.string.enrollment_error_timeout;
            case -100:
                return R.string.enrollment_error_network;
            case 503:
                return R.string.enrollment_error_server_busy;
            default:
                return R.string.enrollment_error_unknown;
        }
    }
    
    public static class Request {
        
        public String uuid;
        public String token;
       
        public Request(String uuid, String token) {
            this.uuid = uuid;
            this.token = token;
        }
    }
}
