/*
 * Holds the names of the app's own custom permissions as string constants for code to reference.
 */
package com.mellalin.ldmsagent;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.mellalin.ldmsagent.permission.C2D_MESSAGE";
        public static final String RECEIVERS = "com.mellalin.ldmsagent.permission.RECEIVERS";
    }
}
