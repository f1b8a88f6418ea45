/*
 * Pairs an unenroll response code with an unlocalized diagnostic message.
 */
package com.mellalin.ldmsagent.beans;

public class UnenrollResult
{
	public Integer responseCode;
	public String diagMsgNotLocalized;
	
	public UnenrollResult(Integer code, String msg)
	{
		responseCode = code;
		diagMsgNotLocalized = msg;
	}
}
