/*
 * Groups items under a date string; the set relies on Item's identity equality, so items with
 * equal fields are all kept.
 */
package com.mellalin.ldmsagent.beans;

import java.util.HashSet;
import java.util.Set;

public class ItemGroup {
    public String itemsDateStr;
    public Set<Item> items;

    public ItemGroup() {
        items = new HashSet<Item>();
    }

    public void addItem(Item item) {
        items.add(item);
    }
}
