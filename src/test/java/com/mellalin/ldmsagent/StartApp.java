package com.mellalin.ldmsagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * The start: the host's part only. It opens the manifest's LAUNCHER activity with the real
 * Application as a launcher does, then plays the user's steps given in -Dtap (comma separated):
 * a label taps the view or dialog button showing it, "Hint=text" types text into the field with
 * that hint. It answers Android's own screens (device-admin activation, permission prompts) with
 * yes, follows the app to each screen it opens and back with its result, prints what the screen,
 * its dialogs and toasts show, and saves the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Deque<Activity> screens = new ArrayDeque<>();
    private final Deque<Intent> startedFor = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest answered;
    private Dialog shownDialog;
    private CharSequence shownToast;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a device has its own id, Robolectric none
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().substring(0, 16));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        screens.push(open(launch));
        follow();
        for (String step : System.getProperty("tap", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            int typed = step.indexOf('=');
            String label = typed < 0 ? step : step.substring(0, typed);
            View view = find(label);
            System.out.println("> " + step + (view == null ? ": not on screen" : ""));
            if (view == null) continue;
            if (typed < 0) {
                view.performClick();
            } else {
                ((EditText) view).setText(step.substring(typed + 1));
            }
            follow();
        }
        show(screens.peek());
    }

    /** Lets the app work for a while, answering Android's own screens and following the app's. */
    private void follow() throws Exception {
        long end = System.currentTimeMillis() + Long.getLong("wait", 4000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = screens.peek();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            Intent next;
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("> Android: allow " + String.join(", ", asked.requestedPermissions) + ": yes");
                shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            } else if ((next = shadow.getNextStartedActivity()) != null) {
                if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction())) {
                    ComponentName admin = next.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
                    System.out.println("> Android: activate device admin " + admin.flattenToShortString() + ": yes");
                    shadowOf((DevicePolicyManager) top.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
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
                Thread.sleep(50);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(shownToast)) {
                shownToast = toast;
                System.out.println("== toast: " + toast);
            }
        }
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A button before any other view with that label, a dialog's before the screen's. */
    private View find(String label) {
        View found = null;
        for (Class<?> type : new Class<?>[] {Button.class, TextView.class}) {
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
        if (type.isInstance(view) && view.isShown()) {
            TextView text = (TextView) view;
            if (label.equalsIgnoreCase(text.getText().toString())
                    || (text instanceof EditText && text.getHint() != null && label.equalsIgnoreCase(text.getHint().toString()))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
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
