/*
 * Maps enrollment error codes to string resources and defines the request and response payloads
 * exchanged during enrollment.
 */
package com.mellalin.ldmsagent.beans;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.utils.AgentShared;

/**
 * Enrollment request/response beans.
 */
public class Enrollment {
    /**
     * Codes 131 and 132 both give the authentication message, and any code not listed, including
     * 0, falls to the unknown-error message. For example, 171 gives the agent-conflict string and
     * 500 gives the unknown one.
     */
    public static int getErrorMessageResource(int errorCode) {
        switch (errorCode) {
            case -100:
                return R.string.enrollment_error_network;
            case -6:
                return R.string.enrollment_error_license;
            case 131:
            case 132:
                return R.string.enrollment_error_authentication;
            case 171:
                return R.string.enrollment_error_agent_conflict;
            case 172:
                return R.string.enrollment_error_incompatible_core_for_afw;
            case 408:
                return R.string.enrollment_error_timeout;
            case 503:
                return R.string.enrollment_error_server_busy;
            default:
                return R.string.enrollment_error_unknown;
        }
    }

    /**
     * Enrollment request bean.
     */
    public static class Request {
        public String enrollmentId;
        public String email;
        public String domainUsername;
        public String password;
        public String uuid;
        public String imei;
        public String macAddress;
        public boolean useAns;
        public boolean samsungSafe;
        public String agentType;
        public String groupName;
        public String clientVersion;
        /**
         * useAns and samsungSafe always start false and agentType is read from AgentShared at
         * construction, so callers that need other values set the public fields afterwards;
         * clientVersion is left null.
         */
        public Request(String enrollmentId, String email, String domainUsername, String password, String uuid, String imei, String macAddress, String groupName) {
            this.enrollmentId = enrollmentId;
            this.email = email;
            this.domainUsername = domainUsername;
            this.password = password;
            this.uuid = uuid;
            this.imei = imei;
            this.macAddress = macAddress;
            this.useAns = false;
            this.samsungSafe = false;
            this.agentType = AgentShared.getAgentTypeSystem();
            this.groupName = groupName;
        }
    }

    /**
     * Enrollment response bean.
     */
    public static class Response {
        /**
         * Every response field is a String, including the Android for Work flag and delay, so
         * callers must parse them; AndroidPolicies and Sync.Response carry the same values as
         * boolean and int.
         */
        public String identityCertificateData;
        public String identityCertificatePassword;
        public String androidForWorkRequired;
        public String androidForWorkResponseDelayMinutes;
        public String googleProjectId;
    }
}
