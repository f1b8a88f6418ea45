package com.mellalin.ldmsagent.beans;

/**
 * Bean Googleproject ID
 * 
 * {
 *   "googleProjectId" : "googleProjectId"
 * }
 *
 */
public class AndroidGoogleAccount
{
	/**
	 * The field name must match the JSON key shown above, or the value is not bound.
	 */
	public String googleProjectId;
}
