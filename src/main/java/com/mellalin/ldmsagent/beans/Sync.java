/*
 * Request carries device properties and the software list, both initialized empty; Response
 * returns the Android for Work settings and the Android 8 recovery token fields.
 */
package com.mellalin.ldmsagent.beans;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interval based updates.
 * 
 * 
 */
public class Sync
{
	public static class Request
	{
	    public HashMap<String, String> properties;
	    public ArrayList<Software> software;
	    public Request()
	    {
	        properties = new HashMap<String, String>();
	        software = new ArrayList<Software>();
	    }
	}
	
	public static class Response
	{
	    public boolean androidForWorkRequired;
	    public int androidForWorkResponseDelayMinutes;
	    
	    public boolean android8RecoveryTokenSupported;
	    public String android8RecoveryToken;
	}
}
