package com.talneria.logcat.util;

import android.content.Context;

public class Utils {

	/**
	 * Converts density-independent pixels to pixels on this screen, rounded to the nearest pixel.
	 */
	public static int dipToPx(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
}
