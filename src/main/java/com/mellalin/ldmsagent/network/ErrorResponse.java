package com.mellalin.ldmsagent.network;

/**
 * The JSON body the server returns with a failed request.
 */
public class ErrorResponse {
    public int errorCode;
    public String userMessage;
    public String developerMessage;
    public String moreInfo;
    public ResponseDetail responseDetail;

    /**
     * Sent with a conflict (409): the device is already enrolled, and the uuid and token allow
     * the standard agent to be unenrolled.
     */
    public static class ResponseDetail {
        public String uuid;
        public String token;
    }
}
