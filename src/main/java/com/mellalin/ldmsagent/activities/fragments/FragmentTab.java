/*
 * Interface implemented by the tab fragments; it holds only a default tab title constant.
 */
package com.mellalin.ldmsagent.activities.fragments;

public interface FragmentTab {
	public static final String tabTitle = "Default";
}
