/*
 * Builds the log viewer's option menu: generateMenu adds nine titled items with icons to a
 * caller's Menu, each tagged with an id from Ids so that a selected item can be matched by its id.
 */
package com.talneria.logcat.helper;

import android.view.Menu;
import android.view.MenuItem;

import com.talneria.logcat.data.R;

/**
 * Helper class for setting up the menu
 */

public class LogCatMenuHelper {
	
	/**
	 * Each id is an offset from LOG_LEVEL, so they run from 100 to 110 with 104 and 105 not
	 * assigned; a new item needs a value not already taken here.
	 */
	public interface Ids {
		int LOG_LEVEL = 100;
		int OPEN_LOG = LOG_LEVEL + 1;
		int SAVE_LOG = LOG_LEVEL + 2;
		int SAVE_AS_LOG = LOG_LEVEL + 3;
		int SEND_LOG = LOG_LEVEL + 6;
		int MAIN_LOG = LOG_LEVEL + 7;
		int DELETE_SAVED_LOG = LOG_LEVEL + 8;
		int SETTINGS = LOG_LEVEL + 9;
		int FILTERS = LOG_LEVEL + 10;
		
	}

	/**
	 * All items go into the single group menuGroupBase with order 0, so they appear in the order
	 * they are added here, and the caller can act on them together by group.
	 */
	public static void generateMenu(Menu menu, int menuGroupBase) {

		MenuItem item = menu.add(menuGroupBase, Ids.LOG_LEVEL, 0, R.getStringId(R.string.log_level));
		item.setIcon(R.getDrawableId(R.drawable.sort_by_size));	
		
		item = menu.add(menuGroupBase, Ids.OPEN_LOG, 0, R.getStringId(R.string.open_log));
		item.setIcon(R.getDrawableId(R.drawable.archive));

		
		item = menu.add(menuGroupBase, Ids.SAVE_LOG, 0, R.getStringId(R.string.save_log));
		item.setIcon(R.getDrawableId(R.drawable.save));
		
		// Save As uses the same icon as Save, so only the title tells these two items apart.
		item = menu.add(menuGroupBase, Ids.SAVE_AS_LOG, 0, R.getStringId(R.string.save_as));
		item.setIcon(R.getDrawableId(R.drawable.save));
				
		item = menu.add(menuGroupBase, Ids.SEND_LOG, 0, R.getStringId(R.string.send_log_title));
	    item.setIcon(R.getDrawableId(R.drawable.send));
		
		item = menu.add(menuGroupBase, Ids.MAIN_LOG, 0, R.getStringId(R.string.play_log));
		item.setIcon(R.getDrawableId(R.drawable.play_clip));
		
		item = menu.add(menuGroupBase, Ids.DELETE_SAVED_LOG, 0, R.getStringId(R.string.delete_saved_log));
		item.setIcon(R.getDrawableId(R.drawable.delete));
				
		item = menu.add(menuGroupBase, Ids.SETTINGS, 0, R.getStringId(R.string.settings));
		item.setIcon(R.getDrawableId(R.drawable.preferences));
		
		item = menu.add(menuGroupBase, Ids.FILTERS, 0, R.getStringId(R.string.title_filters));
		item.setIcon(R.getDrawableId(R.drawable.search));
	}

}
