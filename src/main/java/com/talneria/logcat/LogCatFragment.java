package com.talneria.logcat;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneria.logcat.LogCat.LogLine;
import com.talneria.logcat.adapters.SortedFilterArrayAdapter;
import com.talneria.logcat.data.Colors;
import com.talneria.logcat.data.R;
import com.talneria.logcat.helper.LogCatMenuHelper;
import com.talneria.logcat.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Shows the app's log (or a saved one), each line coloured by its level, and does the work of the
 * menu that LogCatMenuHelper builds.
 */
public class LogCatFragment extends Fragment {

	private static final String PREFERENCES = "zlog";
	private static final String PREF_TEXT_SIZE = "text_size";
	private static final String[] TEXT_SIZES = {R.dimen.text_size_xsmall, R.dimen.text_size_small,
			R.dimen.text_size_medium, R.dimen.text_size_large};
	private static final String[] TEXT_SIZE_NAMES = {R.string.text_size_xsmall_value,
			R.string.text_size_small_value, R.string.text_size_medium_value, R.string.text_size_large_value};

	private LogCat mLogCat;
	/** Every line of the log on show; the adapter holds those that pass the level and text filter. */
	private List<LogLine> mLines = new ArrayList<LogLine>();
	private ArrayAdapter<LogLine> mAdapter;
	private TextView mFilenameView;
	/** The saved log on show, or null for the app's live log. */
	private String mFilename;
	private int mLogLevel = Log.VERBOSE;
	private String mTextFilter = "";
	private float mTextSize;

	public LogCatFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		mLogCat = new LogCat(context);
		setTextSize(getPreferences().getInt(PREF_TEXT_SIZE, 1));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mFilenameView = new TextView(context);
		mFilenameView.setVisibility(View.GONE);
		layout.addView(mFilenameView);
		ListView listView = new ListView(context);
		mAdapter = new ArrayAdapter<LogLine>(context, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getLineView(getItem(position), (TextView) convertView);
			}
		};
		listView.setAdapter(mAdapter);
		layout.addView(listView);

		showLiveLog();
		return layout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case LogCatMenuHelper.Ids.LOG_LEVEL:
				showLogLevelDialog();
				return true;
			case LogCatMenuHelper.Ids.OPEN_LOG:
				showOpenLogDialog();
				return true;
			case LogCatMenuHelper.Ids.SAVE_LOG:
				saveLog(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".txt");
				return true;
			case LogCatMenuHelper.Ids.SAVE_AS_LOG:
				showSaveAsDialog();
				return true;
			case LogCatMenuHelper.Ids.SEND_LOG:
				sendLog();
				return true;
			case LogCatMenuHelper.Ids.MAIN_LOG:
				showLiveLog();
				return true;
			case LogCatMenuHelper.Ids.DELETE_SAVED_LOG:
				showDeleteDialog();
				return true;
			case LogCatMenuHelper.Ids.SETTINGS:
				showTextSizeDialog();
				return true;
			case LogCatMenuHelper.Ids.FILTERS:
				showFilterDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private View getLineView(LogLine line, TextView view) {
		if (view == null) {
			view = new TextView(getActivity());
			int padding = Utils.dipToPx(getActivity(), 2);
			view.setPadding(padding, padding, padding, padding);
		}
		int[] colors;
		switch (line.level) {
			case Log.VERBOSE: colors = new int[] {Colors.BACKGROUND_VERBOSE, Colors.FOREGROUND_VERBOSE}; break;
			case Log.DEBUG: colors = new int[] {Colors.BACKGROUND_DEBUG, Colors.FOREGROUND_DEBUG}; break;
			case Log.INFO: colors = new int[] {Colors.BACKGROUND_INFO, Colors.FOREGROUND_INFO}; break;
			case Log.WARN: colors = new int[] {Colors.BACKGROUND_WARN, Colors.FOREGROUND_WARN}; break;
			case Log.ERROR: colors = new int[] {Colors.BACKGROUND_ERROR, Colors.FOREGROUND_ERROR}; break;
			default: colors = new int[] {Colors.BACKGROUND_WTF, Colors.FOREGROUND_WTF}; break;
		}
		view.setBackgroundColor(colors[0]);
		view.setTextColor(colors[1]);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		view.setText(line.text);
		return view;
	}

	private void showLines(List<LogLine> lines) {
		mLines = lines;
		mFilenameView.setText(mFilename);
		mFilenameView.setVisibility(mFilename == null ? View.GONE : View.VISIBLE);
		filterLines();
	}

	private void filterLines() {
		String filter = mTextFilter.toLowerCase(Locale.getDefault());
		mAdapter.setNotifyOnChange(false);
		mAdapter.clear();
		for (LogLine line : mLines) {
			if (line.level >= mLogLevel && line.text.toLowerCase(Locale.getDefault()).contains(filter)) {
				mAdapter.add(line);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private List<LogLine> getShownLines() {
		List<LogLine> lines = new ArrayList<LogLine>();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			lines.add(mAdapter.getItem(i));
		}
		return lines;
	}

	private void showLiveLog() {
		mFilename = null;
		new AsyncTask<Void, Void, List<LogLine>>() {
			@Override
			protected List<LogLine> doInBackground(Void... params) {
				try {
					return mLogCat.readLog();
				} catch (IOException e) {
					Log.e(LogCatFragment.class.getName(), "Unable to read the log: " + e.getMessage());
					return new ArrayList<LogLine>();
				}
			}

			@Override
			protected void onPostExecute(List<LogLine> lines) {
				// A saved log opened meanwhile stays on show.
				if (mFilename == null && isAdded()) {
					showLines(lines);
				}
			}
		}.execute();
	}

	private void showLogLevelDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.getStringId(R.string.log_level))
				.setSingleChoiceItems(R.getArrayId(R.array.log_levels), mLogLevel - Log.VERBOSE,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mLogLevel = Log.VERBOSE + which;
						filterLines();
						dialog.dismiss();
					}
				})
				.show();
	}

	private void showOpenLogDialog() {
		final List<String> names = getSavedLogNames();
		if (names == null) {
			return;
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.getStringId(R.string.open_log))
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							List<LogLine> lines = mLogCat.openLog(names.get(which));
							mFilename = names.get(which);
							showLines(lines);
						} catch (IOException e) {
							Log.e(LogCatFragment.class.getName(), "Unable to open " + names.get(which) + ": " + e.getMessage());
						}
					}
				})
				.show();
	}

	private void saveLog(String filename) {
		if (mLogCat.getSavedLogsDir() == null) {
			toast(getString(R.getStringId(R.string.sd_card_not_found)));
			return;
		}
		try {
			mLogCat.saveLog(filename, getShownLines());
			toast(getString(R.getStringId(R.string.log_saved), filename));
		} catch (IOException e) {
			toast(getString(R.getStringId(R.string.unable_to_save_log)));
		}
	}

	private void showSaveAsDialog() {
		final EditText editText = new EditText(getActivity());
		editText.setSingleLine();
		new AlertDialog.Builder(getActivity())
				.setTitle(R.getStringId(R.string.save_as))
				.setMessage(R.getStringId(R.string.enter_filename))
				.setView(editText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String filename = editText.getText().toString().trim();
						if (filename.length() == 0 || filename.contains("/")) {
							toast(getString(R.getStringId(R.string.enter_good_filename)));
						} else {
							saveLog(filename);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void sendLog() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.getStringId(R.string.subject_log_report)));
		intent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", getShownLines()));
		startActivity(Intent.createChooser(intent, getString(R.getStringId(R.string.send_log_title))));
	}

	private void showDeleteDialog() {
		final List<String> names = getSavedLogNames();
		if (names == null) {
			return;
		}
		final boolean[] checked = new boolean[names.size()];
		new AlertDialog.Builder(getActivity())
				.setTitle(R.getStringId(R.string.select_logs_to_delete))
				.setMultiChoiceItems(names.toArray(new String[names.size()]), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<String> selected = new ArrayList<String>();
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) {
								selected.add(names.get(i));
							}
						}
						int deleted = mLogCat.deleteLogs(selected);
						toast(getString(R.getStringId(R.string.files_deleted), deleted));
						if (selected.contains(mFilename)) {
							showLiveLog();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void showTextSizeDialog() {
		String[] names = new String[TEXT_SIZE_NAMES.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = getString(R.getStringId(TEXT_SIZE_NAMES[i]));
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.getStringId(R.string.settings))
				.setSingleChoiceItems(names, getPreferences().getInt(PREF_TEXT_SIZE, 1),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getPreferences().edit().putInt(PREF_TEXT_SIZE, which).apply();
						setTextSize(which);
						mAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				})
				.show();
	}

	private void setTextSize(int index) {
		mTextSize = getResources().getDimension(R.getDimenId(TEXT_SIZES[index]));
	}

	private void showFilterDialog() {
		// The tags in the log are offered as the user types.
		TreeSet<String> tags = new TreeSet<String>();
		for (LogLine line : mLines) {
			tags.add(line.tag);
		}
		final AutoCompleteTextView textView = new AutoCompleteTextView(getActivity());
		textView.setSingleLine();
		textView.setThreshold(1);
		textView.setHint(R.getStringId(R.string.text_filter_ellipsis));
		textView.setText(mTextFilter);
		textView.setAdapter(new SortedFilterArrayAdapter<String>(getActivity(), new ArrayList<String>(tags)));
		new AlertDialog.Builder(getActivity())
				.setTitle(R.getStringId(R.string.title_filters))
				.setView(textView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTextFilter = textView.getText().toString();
						filterLines();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The saved logs' names, or null (with a notice) when there are none.
	 */
	private List<String> getSavedLogNames() {
		List<String> names = mLogCat.getSavedLogNames();
		if (names.isEmpty()) {
			toast(getString(R.getStringId(R.string.no_saved_logs)));
			return null;
		}
		return names;
	}

	private SharedPreferences getPreferences() {
		return getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private void toast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
}
