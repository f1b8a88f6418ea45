/*
 * Holds background and foreground color pairs as int constants, one pair for each log level from
 * verbose through WTF.
 */
package com.talneria.logcat.data;

/**
 * Contains colors for the logs
 *
 */
public interface Colors {

	
	/**
	 * Each value's top byte is 0xff, the alpha byte in Android's packed ARGB color format, so
	 * every color is fully opaque.
	 */
	int BACKGROUND_VERBOSE = 0xff666666;
	int FOREGROUND_VERBOSE = 0xffcccccc;
	
	int BACKGROUND_DEBUG = 0xff0066cc;
	int FOREGROUND_DEBUG = 0xffcccccc;
	
	int BACKGROUND_INFO = 0xff00cc00;
	int FOREGROUND_INFO = 0xff333333;
	
	int BACKGROUND_WARN = 0xffffff00;
	int FOREGROUND_WARN = 0xff333333;
	
	int BACKGROUND_ERROR = 0xffcc0000;
	int FOREGROUND_ERROR = 0xffffffff;
	
	int BACKGROUND_WTF = 0xff999900;
	int FOREGROUND_WTF = 0xffffffff;
	
}
