/*
 * Accepts pushed context values whose keys start with "Contact".
 */
package com.mellalin.ldmsagent.adapter;

import android.content.Context;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.utils.Logger;

public class ContactsAdapter extends AbstractAdapter {

	private static Logger logger = Logger.getLogger(ContactsAdapter.class);
	
	@Override
	public void queryContext(Context context) {
		if(context == null)
			context = LDMSAgent.appContext;
		getPhoneContext();
	}
	
	@Override
	public boolean updateContext(String key, String value) {
		if(key.startsWith("Contact")) {
		  getPhoneContext().update(key, value);
		  return true;
		} else
		  return false;
	}
}
