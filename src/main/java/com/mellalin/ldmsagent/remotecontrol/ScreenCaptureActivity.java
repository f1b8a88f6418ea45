/*
 * Adds a full-screen vertical LinearLayout to the window manager when created and removes it when
 * destroyed, and binds to RemoteControlService while started, keeping the instance once the
 * binding connects. captureImage forces a view to the display's pixel size, lays it out and draws
 * it into a new ARGB_8888 bitmap, logging window details on API levels that expose them.
 */
package com.mellalin.ldmsagent.remotecontrol;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mellalin.ldmsagent.utils.BeanUtil;
import com.mellalin.ldmsagent.utils.Logger;

public class ScreenCaptureActivity extends Activity {
	private static final Logger logger = Logger.getLogger(ScreenCaptureActivity.class);

	/**
	 * Static, so the window manager's methods are printed once per process rather than once per
	 * activity.
	 */
	private static boolean printDebug = true;

	private RemoteControlService remoteControlService;
	private View content;

	private boolean mBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout.LayoutParams contentParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(contentParams);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (printDebug) {
			BeanUtil.printMethods(wm);
			printDebug = false;
		}
				
		WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		// The layout is added as its own window at full width and height, apart from the
		// activity's content view.
		wm.addView(layout, windowParams);
	
		content = layout.getRootView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(content);
	}

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(ScreenCaptureActivity.this, RemoteControlService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. mBound is set as soon as the
        // binding is made, before the connection arrives.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only if the binding was made.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // getApi returns null if the binder is not the service's LocalBinder;
            // onServiceDisconnected only clears mBound and keeps this reference.
            remoteControlService = RemoteControlService.getApi(service);
            mBound = true;
        }

		@Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    
	private Bitmap captureImage(Context context, View rootView) {
		// windowId and attachedToWindow are read only on API levels 18 and 19 and up, where View
		// has getWindowId and isAttachedToWindow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			logger.info(String.format("capture screen from view(windowId = %s)", BeanUtil.getValue(rootView, "windowId")));
		else
			logger.info(String.format("capture screen from view(%s)", rootView.getWindowToken()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			logger.info(String.format("view is attached to window: %b", BeanUtil.isValue(rootView, "attachedToWindow")));

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// EXACTLY specs make the view the display's size whatever its own layout params, e.g. a
		// 1080 x 1920 display gives a 1080 x 1920 bitmap.
		rootView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());

		logger.info(String.format(
				"view size [%d x %d]", rootView.getHeight(), rootView.getWidth()));
		logger.info(String.format(
				"measured size [%d x %d]", rootView.getMeasuredHeight(), rootView.getMeasuredWidth()));

		Bitmap screenCapture = Bitmap.createBitmap(
				rootView.getMeasuredWidth(),
				rootView.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screenCapture);
		// draw paints only this view hierarchy into the bitmap-backed canvas, not other windows on
		// screen.
		rootView.draw(canvas);
		
		return screenCapture;
	}
}
