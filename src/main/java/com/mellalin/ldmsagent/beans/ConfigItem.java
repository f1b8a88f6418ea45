/*
 * Plain name/value pair with an integer item identifier.
 */
package com.mellalin.ldmsagent.beans;

public class ConfigItem {
    public String name;
    public String value;
    public int idItem;
}
