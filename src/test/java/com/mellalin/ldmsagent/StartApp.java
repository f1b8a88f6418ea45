/*
 * Runs the app's launcher screen in Robolectric and plays the tap steps against it, printing and
 * drawing what appears. start opens the launch screen and calls follow once, then once more after
 * each step; follow keeps polling for a fixed time, answering system requests and opening,
 * finishing or reopening app screens. screens and startedFor are stacks kept in step: each app
 * screen follow opens is pushed onto both, and each finished one is popped from both. shownDialog,
 * shownMenu and shownToast hold what was printed last, so nothing is printed twice; shownMenu also
 * decides whether a step is looked up among menu items first.
 */
package com.mellalin.ldmsagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * The start: the host's part only. It opens the manifest's LAUNCHER activity with the real
 * Application as a launcher does, then plays the user's steps given in -Dtap (comma separated):
 * a label taps the menu item, view or dialog button showing it (or the view it describes, such as
 * the "Menu" button), "Hint=text" gives the field with that hint the focus and types text into it.
 * Like an SDK 35 phone, the host has no menu key. It answers Android's own screens (device-admin
 * activation, permission prompts) with yes, follows the app to each screen it opens and back with
 * its result, prints what the screen, its dialogs, menus and toasts show, and saves the screen as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Open activities, top first; the launch screen sits at the bottom.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * Starting intents of the screens above the bottom one, so a finished screen's result reaches
     * the screen below paired with the intent that asked for it.
     */
    private final Deque<Intent> startedFor = new ArrayDeque<>();
    /**
     * Last dialog, menu and toast printed; a new one is printed only when it differs from these.
     */
    private Dialog shownDialog;
    private Menu shownMenu;
    private Toast shownToast;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a device has its own id, Robolectric none
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().substring(0, 16));
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        // Resolves this package's LAUNCHER activity; open needs the intent's component to load the
        // class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        screens.push(open(launch));
        follow();
        // With no tap property the split yields one empty string, which is skipped, so the run
        // only prints and saves the first screen.
        for (String step : System.getProperty("tap", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            // For "Name=Ann" the '=' is at index 4, so label is "Name" and the text typed is
            // "Ann"; a plain label gives -1 and is used whole.
            int typed = step.indexOf('=');
            String label = typed < 0 ? step : step.substring(0, typed);
            // An open menu comes first: views are searched only when no visible item of it has
            // that title.
            MenuItem item = shownMenu == null ? null : find(shownMenu, label);
            View view = item == null ? find(label) : null;
            System.out.println("> " + step + (item == null && view == null ? ": not on screen" : ""));
            // The submenu replaces the shown menu, so the next step picks from it.
            if (item != null && item.hasSubMenu()) {
                shownMenu = item.getSubMenu();
                print(shownMenu);
            } else if (item != null) {
                // Dismissing the popup and clearing shownMenu before the click lets follow notice
                // and print any popup the click opens.
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                popup.dismiss();
                shownMenu = null;
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            } else if (view != null && typed < 0) {
                view.performClick();
            } else if (view != null) {
                // Focus comes first, as a user's tap on the field gives it before typing.
                view.requestFocus();
                ((EditText) view).setText(step.substring(typed + 1));
            }
            // Every step, even one not on screen, gets the full wait so its effects are printed.
            follow();
        }
        // Only the final top screen is drawn to the PNG; screens opened along the way were printed
        // when follow pushed them.
        show(screens.peek());
    }

    /** Lets the app work for a while, answering Android's own screens and following the app's. */
    private void follow() throws Exception {
        // The wait is 4000 ms unless the wait property sets it; each call lasts the whole span,
        // not only until the app goes idle.
        long end = System.currentTimeMillis() + Long.getLong("wait", 4000);
        while (System.currentTimeMillis() < end) {
            // the host's clock runs with the wait, so that animations such as a page scroll end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each started intent is taken once from the top screen's shadow, so it is handled a
            // single time.
            Activity top = screens.peek();
            ShadowActivity shadow = shadowOf(top);
            Intent next;
            if ((next = shadow.getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    String[] asked = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    System.out.println("> Android: allow " + String.join(", ", asked) + ": yes");
                    shadowOf(top.getApplication()).grantPermissions(asked);
                    // Every asked permission is granted: new int[n] is all zeros, which is
                    // PERMISSION_GRANTED, one per name.
                    shadow.receiveResult(next, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
                } else if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction())) {
                    ComponentName admin = next.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
                    System.out.println("> Android: activate device admin " + admin.flattenToShortString() + ": yes");
                    shadowOf((DevicePolicyManager) top.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
                    // RESULT_OK with no data answers the activation screen as accepted.
                    shadow.receiveResult(next, Activity.RESULT_OK, null);
                } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
                    startedFor.push(next);
                    screens.push(open(next));
                    show(screens.peek());
                }
            } else if (top.isFinishing() && screens.size() > 1) {
                screens.pop();
                shadowOf(screens.peek()).receiveResult(startedFor.pop(), shadow.getResultCode(), shadow.getResultIntent());
            } else if (top.isFinishing()) {
                screens.pop();
                screens.push(open(startedFor.isEmpty() ? top.getIntent() : startedFor.peek()));
            } else {
                // Nothing happened this round, so real time is given to the app's own threads.
                Thread.sleep(50);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // A showing popup is picked up only while no menu is tracked; start clears shownMenu
            // after an item is picked.
            if (shownMenu == null && popup != null && shadowOf(popup).isShowing()) {
                shownMenu = popup.getMenu();
                print(shownMenu);
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != shownToast) {
                shownToast = toast;
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static Activity open(Intent intent) throws Exception {
        // Loads the class named by the intent's component and runs it through create, start and
        // resume with that intent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A button before any other view with that label, a dialog's before the screen's. */
    private View find(String label) {
        View found = null;
        // Two passes: for the label "OK" a dialog button is tried, then a screen button, then any
        // dialog view, then any screen view.
        for (Class<?> type : new Class<?>[] {Button.class, View.class}) {
            if (found == null && shownDialog != null && shownDialog.isShowing()) {
                found = find(shownDialog.getWindow().getDecorView(), label, type);
            }
            if (found == null) {
                found = find(screens.peek().getWindow().getDecorView(), label, type);
            }
        }
        return found;
    }

    private static View find(View view, String label, Class<?> type) {
        // Hidden views never match; the label is compared ignoring case with a text view's text,
        // or another view's content description, and with an edit field's hint.
        if (type.isInstance(view) && view.isShown()) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            CharSequence hint = view instanceof EditText ? ((EditText) view).getHint() : null;
            if (label.equalsIgnoreCase(String.valueOf(shown)) || label.equalsIgnoreCase(String.valueOf(hint))) {
                return view;
            }
        }
        // Depth-first, so the first match in child order is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static MenuItem find(Menu menu, String label) {
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, the same ones print leaves out.
            if (menu.getItem(i).isVisible() && label.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        // drawn first: a pager takes its scroll's place as it draws
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        print(root);
        // The path is target/start.png unless the png property sets it; each show overwrites it,
        // so the last screen shown remains.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(Menu menu) {
        System.out.println("== menu");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("  [MenuItem] " + menu.getItem(i).getTitle());
        }
    }

    /** What is on screen (a pager's pages beside the shown one are left out) or not yet laid out. */
    private static void print(View view) {
        // A view that isn't visible is skipped with all its children, and so is a laid-out view
        // with no part inside the window.
        if (view.getVisibility() != View.VISIBLE || view.isLaidOut() && !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field with a hint prints the hint in brackets, such as "(Name)"; empty text
            // with no hint prints nothing.
            CharSequence shown = text.getText().length() > 0 || text.getHint() == null ? text.getText() : "(" + text.getHint() + ")";
            if (shown.length() > 0) System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
