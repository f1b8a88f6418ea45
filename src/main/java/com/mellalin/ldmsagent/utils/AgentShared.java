package com.mellalin.ldmsagent.utils;

/**
 * Build-variant facts shared by the whole agent. This is the standard agent: the work-profile
 * (Android for Work) agent is a separate build.
 */
public class AgentShared {
    private static final boolean ANDROID_FOR_WORK = false;

    public static boolean isAndroidForWork() {
        return ANDROID_FOR_WORK;
    }

    /**
     * The agent type reported to the server with enrollment and every check-in.
     */
    public static String getAgentTypeSystem() {
        return isAndroidForWork() ? "AndroidForWork" : "Standard";
    }
}
