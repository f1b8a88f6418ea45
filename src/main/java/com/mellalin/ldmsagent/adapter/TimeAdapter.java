/*
 * Stamps the current local time into the context under Time and updates only keys that already
 * exist.
 */
package com.mellalin.ldmsagent.adapter;

import android.content.Context;

import java.sql.Timestamp;

public class TimeAdapter extends AbstractAdapter {

	public TimeAdapter() {
	}
	
	@Override
	public void queryContext(Context context) {
		// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff in the default time
		// zone.
		getPhoneContext().update("Time", new Timestamp(System.currentTimeMillis()).toString());
	}

	@Override
	public boolean updateContext(String key, String value) {
		if(getPhoneContext().get(key) != null) {
			getPhoneContext().update(key, value);
			return true;
		}
		else {
			return false;
		}
	}
	
}
