package com.mellalin.ldmsagent.utils;

import android.util.Log;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Every message is tagged with the full class name and prefixed with the current time as a
 * Timestamp string.
 */
public class Logger {
    private Class<?> clazz;

    /**
     * Get the new logger instance
     * @param clazz Class the Class want to do logging
     * @return The instance of the Logger
     */
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    private Logger(Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * Error level logging for Exception
     * @param e Exception the Exception meed to log out.
     */
    public void error(Exception e) {
        Timestamp ts = new Timestamp((new Date()).getTime());
        // A null exception message is written as the text "null".
        Log.e(clazz.getName(),ts.toString() + " " + e.getMessage());
    }

    /**
     * Error level logging.
     * @param msg String log message
     * @param e Exception log the Exception message.
     */
    public void error(String msg, Exception e) {
        Timestamp ts = new Timestamp((new Date()).getTime());
        Log.e(clazz.getName(),ts.toString() + " " + msg + ":" + e.getMessage());
    }

    /**
     * Error level logging.
     * @param msg String log error message
     */
    public void error(String msg) {
        Timestamp ts = new Timestamp((new Date()).getTime());
        Log.e(clazz.getName(),ts.toString() + " " + msg);
    }

    /**
     * Warn level logging.
     * @param msg String log message
     */
    public void warn(String msg) {
        Timestamp ts = new Timestamp((new Date()).getTime());
        Log.w(clazz.getName(),ts.toString() + " " + msg);
    }

    /**
     * Info level logging.
     * @param msg String log message
     */
    public void info(String msg) {
        Timestamp ts = new Timestamp((new Date()).getTime());
        Log.i(clazz.getName(), ts.toString() + " " + msg);
    }

    /**
     * Debug level logging.
     * @param msg String log message
     */
    public void debug(String msg) {
        Timestamp ts = new Timestamp((new Date()).getTime());
        Log.d(clazz.getName(),ts.toString() + " " + msg);
    }

    /**
     * deep indexes from the start of the array getStackTrace returns, offset by one; a depth past
     * the end of the stack throws ArrayIndexOutOfBoundsException.
     */
    public static String getMethodName(int deep) {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[deep + 1].getMethodName();
    }
}
