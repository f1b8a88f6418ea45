/*
 * Pairs a map of integer-keyed integer task statuses with a flag recording whether Wi-Fi
 * configuration changed during enforcement.
 */
package com.mellalin.ldmsagent.beans;

import java.util.HashMap;

/**
 * PoliciesEnforcementResult Bean.
 * 
 *
 */
public class PoliciesEnforcementResult
{
	public HashMap<Integer, Integer>	taskStatuses;
	public boolean						wifiChanged;

	public PoliciesEnforcementResult(HashMap<Integer, Integer> taskStatuses, boolean wifiChanged)
	{
		this.taskStatuses = taskStatuses;
		this.wifiChanged = wifiChanged;
	}
}
