package com.talneria.logcat;

import android.content.Context;
import android.util.Log;

import com.talneria.logcat.data.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets up the log viewer for the app and does its work on logs: reads the app's own log through
 * the device's logcat program, and keeps saved logs as files.
 */
public class LogCat {

	/**
	 * Finds the level letter and the tag of a line such as "D/Tag: message" or
	 * "D/Tag( 123): message", also after a leading time stamp.
	 */
	private static final Pattern LEVEL_AND_TAG = Pattern.compile("(?:^|\\s)([VDIWEFA])/([^:(]*)");

	private static final String SAVED_LOGS_DIR = "saved_logs";

	private final Context mContext;

	/**
	 * Gives the resource look-ups in data/R the app's context, which every menu title, icon and
	 * string of the viewer needs.
	 */
	public LogCat(Context context) {
		mContext = context.getApplicationContext();
		R.context = mContext;
	}

	/**
	 * The app's log as logcat holds it now ("-d" dumps the buffer and exits).
	 */
	public List<LogLine> readLog() throws IOException {
		Process process = new ProcessBuilder("logcat", "-d", "-v", "tag").start();
		try {
			return readLines(process.getInputStream());
		} finally {
			process.destroy();
		}
	}

	/**
	 * The folder of saved logs, or null while there is no external storage.
	 */
	public File getSavedLogsDir() {
		return mContext.getExternalFilesDir(SAVED_LOGS_DIR);
	}

	public List<String> getSavedLogNames() {
		File dir = getSavedLogsDir();
		String[] names = dir == null ? null : dir.list();
		List<String> list = new ArrayList<String>();
		if (names != null) {
			Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
			list.addAll(Arrays.asList(names));
		}
		return list;
	}

	public void saveLog(String filename, List<LogLine> lines) throws IOException {
		File dir = getSavedLogsDir();
		if (dir == null) {
			throw new IOException("No external storage");
		}
		PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, filename)));
		try {
			for (LogLine line : lines) {
				writer.println(line.text);
			}
		} finally {
			writer.close();
		}
		if (writer.checkError()) {
			throw new IOException("Unable to write " + filename);
		}
	}

	public List<LogLine> openLog(String filename) throws IOException {
		InputStream in = new FileInputStream(new File(getSavedLogsDir(), filename));
		try {
			return readLines(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @return how many of the named saved logs were deleted
	 */
	public int deleteLogs(Collection<String> filenames) {
		int deleted = 0;
		File dir = getSavedLogsDir();
		for (String filename : filenames) {
			if (dir != null && new File(dir, filename).delete()) {
				deleted++;
			}
		}
		return deleted;
	}

	private static List<LogLine> readLines(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		List<LogLine> lines = new ArrayList<LogLine>();
		// Lines without a level of their own (such as stack trace lines) keep the level before them.
		int level = Log.VERBOSE;
		String tag = "";
		String text;
		while ((text = reader.readLine()) != null) {
			Matcher matcher = LEVEL_AND_TAG.matcher(text);
			if (matcher.find()) {
				level = "VDIWE".indexOf(matcher.group(1).charAt(0)) + Log.VERBOSE;
				if (level < Log.VERBOSE) {
					level = Log.ASSERT;
				}
				tag = matcher.group(2).trim();
			}
			lines.add(new LogLine(level, tag, text));
		}
		return lines;
	}

	/**
	 * One line of a log, with the android.util.Log level and the tag it was written with.
	 */
	public static class LogLine {
		public final int level;
		public final String tag;
		public final String text;

		LogLine(int level, String tag, String text) {
			this.level = level;
			this.tag = tag;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
