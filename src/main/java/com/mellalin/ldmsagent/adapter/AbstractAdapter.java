/*
 * Base for the adapters that copy device facts into the phone context returned by PhoneAPI.
 * Subclasses override queryContext to gather values and updateContext to accept or reject a
 * key/value pair.
 */
package com.mellalin.ldmsagent.adapter;

import android.app.Activity;
import android.content.Context;

import com.mellalin.ldmsagent.api.PhoneAPI;
import com.mellalin.ldmsagent.callback.IContextCallback;
import com.mellalin.ldmsagent.utils.PropertyStore;

public abstract class AbstractAdapter extends Activity implements Runnable {

	public IContextCallback callback;

	public PhoneContext getPhoneContext() {
		return PhoneAPI.getPhoneContext();
	}

	/**
	 * Seeds the context from PropertyStore when the key is stored there, or from defaultVal
	 * otherwise. Returns true only when the default was used.
	 */
	public boolean initContext(String key, String defaultVal) {
		String val = PropertyStore.getItem(key);
		if(val != null) {
			getPhoneContext().update(key, val);
			return false;
		}
		else {
			getPhoneContext().update(key, defaultVal);
			return true;
		}
	}
	
	public void registerCallback(IContextCallback callback) {
		this.callback = callback;
	}

	public void run() {
	}
	
	public void queryContext(Context context) {}
	/**
	 * The default accepts every key without storing it.
	 */
	public boolean updateContext(String key, String value) { return true;} 

}
