/*
 * Walks the log tab through its menu in one long sequence: enabling it, level and text filters,
 * save, save as, send, open, back to live, text size, delete, then disabling it. Every action goes
 * through menu, which taps the main screen's menu button, invokes an item by id and drains the
 * main looper, so each assertion sees the settled screen. shownLines reads rows from the adapter
 * of the list inside the fragment's view, and later steps rely on state that earlier ones left,
 * such as the active filter and the files saved so far.
 */
package com.mellalin.ldmsagent.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mellalin.ldmsagent.R;
import com.talneria.logcat.LogCatFragment;
import com.talneria.logcat.data.Colors;
import com.talneria.logcat.helper.LogCatMenuHelper.Ids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The diagnostic log tab, used from the main screen's menu. The log is read through the logcat
 * stand-in (stubs/bin/logcat), which serves the log Robolectric writes.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTabTest {

    private PagedActivity activity;

    @Test
    public void logTabListsTheAppsLogAndItsMenuWorks() throws Exception {
        // Runs every AsyncTask inline, so work started by a menu action has finished when menu
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device without a menu key: the screen shows its own menu button
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        // Logged before the screen is built, so the log already holds an error line for the
        // filters to find.
        Log.e("DiagnosticLogTabTest", "first problem");
        activity = Robolectric.buildActivity(PagedActivity.class).setup().get();

        // Item id 3 toggles the log tab; the same id removes it again at the end.
        menu(3); // Enable diagnostic logs
        assertTrue(activity.getTabsAdapter().isLogsVisible());
        List<String> lines = shownLines();
        int created = indexOfLineWith(lines, "onCreate PagedActivity");
        assertTrue(lines.toString(), created >= 0);
        // The row holding the activity's own onCreate line must have the debug colours.
        TextView row = (TextView) list().getAdapter().getView(created, null, list());
        assertEquals(Colors.BACKGROUND_DEBUG, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(Colors.FOREGROUND_DEBUG, row.getCurrentTextColor());

        menu(Ids.OPEN_LOG);
        assertEquals("No saved logs", ShadowToast.getTextOfLatestToast());

        // Level Error, then the text filter: only the error line with that text is left
        menu(Ids.LOG_LEVEL);
        // Choosing item 4 of the level dialog drops the debug onCreate line.
        shadowOf(latestDialog()).clickOnItem(4);
        idle();
        assertEquals(-1, indexOfLineWith(shownLines(), "onCreate PagedActivity"));
        menu(Ids.FILTERS);
        ((EditText) shadowOf(latestDialog()).getView()).setText("FIRST PROBLEM");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        lines = shownLines();
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0).startsWith("E/DiagnosticLogTabTest: "));

        // Save, and save as: a name with "/" is refused
        menu(Ids.SAVE_LOG);
        // Plain save writes exactly one file with a generated name, which the toast reports.
        File saved = activity.getExternalFilesDir("saved_logs");
        String[] names = saved.list();
        assertEquals(1, names.length);
        assertEquals("Log saved as " + names[0], ShadowToast.getTextOfLatestToast());
        menu(Ids.SAVE_AS_LOG);
        ((EditText) shadowOf(latestDialog()).getView()).setText("a/b");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a file name without \"/\"", ShadowToast.getTextOfLatestToast());
        menu(Ids.SAVE_AS_LOG);
        ((EditText) shadowOf(latestDialog()).getView()).setText("Mine.txt");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The saved file has as many lines as were shown under the filter.
        assertEquals(lines.size(), java.nio.file.Files.readAllLines(new File(saved, "Mine.txt").toPath()).size());

        // Send hands the shown lines to another app
        menu(Ids.SEND_LOG);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Send starts a chooser; the ACTION_SEND intent sits inside it as EXTRA_INTENT, with the
        // shown lines joined by newlines.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(String.join("\n", lines), send.getStringExtra(Intent.EXTRA_TEXT));

        // Open shows a saved log; back to live shows what was logged since
        menu(Ids.FILTERS);
        ((EditText) shadowOf(latestDialog()).getView()).setText("problem");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Log.e("DiagnosticLogTabTest", "second problem");
        menu(Ids.OPEN_LOG);
        assertEquals("Mine.txt", shadowOf(latestDialog()).getItems()[1].toString());
        shadowOf(latestDialog()).clickOnItem(1);
        idle();
        // The text above the list shows the opened file's name, and the rows equal what was saved.
        assertEquals("Mine.txt", ((TextView) ((ViewGroup) fragment().getView()).getChildAt(0)).getText().toString());
        assertEquals(lines, shownLines());
        menu(Ids.MAIN_LOG);
        assertTrue(indexOfLineWith(shownLines(), "second problem") >= 0);

        // Settings: the text size
        menu(Ids.SETTINGS);
        // Item 3 of the settings dialog should give rows the text_size_large dimension, looked up
        // by name in the app's resources.
        shadowOf(latestDialog()).clickOnItem(3);
        idle();
        row = (TextView) list().getAdapter().getView(0, null, list());
        assertEquals(activity.getResources().getDimension(activity.getResources().getIdentifier(
                "text_size_large", "dimen", activity.getPackageName())), row.getTextSize(), 0.01);

        // Delete the checked saved log only
        menu(Ids.DELETE_SAVED_LOG);
        // Checking item 1 and confirming deletes one file, leaving only the file the plain save
        // wrote.
        shadowOf(latestDialog()).clickOnItem(1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 saved logs deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(names), Arrays.asList(saved.list()));

        menu(3); // Disable diagnostic logs
        assertFalse(activity.getTabsAdapter().hasTab(LogCatFragment.class));
    }

    /** Opens the main screen's menu as a user taps it, then picks the item with that id. */
    private void menu(int id) {
        // The menu button exists because the test turned off the menu key; the latest popup is the
        // one this click opened.
        activity.findViewById(R.id.paged_activity_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private LogCatFragment fragment() {
        return activity.getTabsAdapter().getLogsFragment();
    }

    private ListView list() {
        // Child 1 of the fragment's view is the list; child 0 is the text checked after opening a
        // file.
        return (ListView) ((ViewGroup) fragment().getView()).getChildAt(1);
    }

    private List<String> shownLines() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Lines come from the adapter's items, not its views, so rows outside the visible area
            // count too.
            lines.add(list().getAdapter().getItem(i).toString());
        }
        return lines;
    }

    /**
     * Index of the first line containing the text, or -1 if none does.
     */
    private static int indexOfLineWith(List<String> lines, String text) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickButton(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }

    /**
     * Runs everything queued on the main looper, such as work posted by dialog clicks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
