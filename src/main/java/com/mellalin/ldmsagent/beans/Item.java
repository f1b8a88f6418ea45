/*
 * Name/value pair stamped with a date string; it does not override equals or hashCode.
 */
package com.mellalin.ldmsagent.beans;

public class Item {
    public String name;
    public String value;
    public String strDate;

    public Item(String name, String value, String strDate) {
        this.name = name;
        this.value = value;
        this.strDate = strDate;
    }
}
