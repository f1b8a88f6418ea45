package com.mellalin.ldmsagent.utils;

import android.content.Context;

/**
 * Cleans the app's data on un-enrolment.
 */
public class ApplicationDataManager {

	private static ApplicationDataManager instance;

	public static synchronized ApplicationDataManager getInstance() {
		if (instance == null) {
			instance = new ApplicationDataManager();
		}
		return instance;
	}

	/**
	 * Deletes everything in the app's data folder but its libraries (Utils.clearApplicationData).
	 * Un-enrolment passes false for keepData; true leaves the data in place.
	 */
	public void cleanApplicationData(Context context, boolean keepData) {
		if (!keepData) {
			Utils.clearApplicationData();
		}
	}
}
