package com.mellalin.ldmsagent.beans;

public class EULA {
    /**
     * Represents the EULA bean.
     */
    public static class Response{
        /**
         * The field name is upper case to match its JSON key. error holds one of the Codes values.
         */
        public String EULA;
        public int error;
    }
    
    /**
     * Represents the EULA request bean.
     */
    public static class Request{
        /**
         * The email is the only data sent with a EULA request.
         */
        public String email;
        
        public Request(String email){
            this.email = email;
        }
    }
    
    /**
     * SUCCESS is 0 and any other value is a non-success outcome, including ALREADY_ACCEPTED.
     */
    public interface Codes{
        /**
         * The request was successful.
         */
        public static final int SUCCESS = 0;
        
        /**
         * The EULA has already been accepted.
         */
        public static final int ALREADY_ACCEPTED = 1;
        
        /**
         * An unknown error occurred.
         */
        public static final int UNKNOWN_ERROR = -1;
    }
}
