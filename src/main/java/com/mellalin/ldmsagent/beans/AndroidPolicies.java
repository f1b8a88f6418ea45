package com.mellalin.ldmsagent.beans;

import java.util.List;

/**
 * Android policies bean.
 * 
 * {
 *   "guid": "0832BF3C-CE88-4212-818D-24EE8084E9BC",
 *   "name": "Android Policies",
 *   "revision": 1,
 *   "policies": 
 *   [
 *     {
 *       "name": "Passcode Policy",
 *       "description": "Passcode policy for Android devices",
 *       "properties":
 *       {
 *         "Allow Simple Value": "False",
 *         "Required Passcode Length": "8",
 *         "Required Complex Characters": "1",
 *         "Max Passcode Age1-730 Days or None": "90",
 *         "Auto-Lock Time": "60",
 *         "Lock Without Passcode Grace Period In Minutes": "0",
 *         "Passcode History": "15",
 *         "Enforce Effective Security": "Enabled"
 *       }
 *     }
 *   ]
 * }
 * 
 *
 */
public class AndroidPolicies 
{
	/**
	 * Field names mirror the JSON keys in the example above, so renaming one breaks binding.
	 */
	public String	guid;
	public String	googleProjectId;
	public String	name;
	public int		revision;
	public boolean androidForWorkRequired;
	public int androidForWorkResponseDelayMinutes;
	public List<Policy> policies;

	/**
	 * All fields keep Java defaults here, and policies stays null until it is assigned.
	 */
	public AndroidPolicies() { }
}
