/*
 * Shows a floating "Back to agent" button as a system alert window over other apps; a tap
 * relaunches this app's launch activity and a drag moves the button. onTouch sends down, move and
 * up events to helpers. Down records the touch point, move decides whether the gesture is a drag,
 * and up either redraws the button at the drop point or starts the app. The window position lives
 * in currentLocation, which onCreate loads from SharedPreferences and onDestroy saves back.
 */
package com.mellalin.ldmsagent.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.mellalin.ldmsagent.R;

public class KioskEscButton extends Service implements View.OnTouchListener {
	/**
	 * Window x and y of the button, held as floats but stored and applied as ints; drawButton
	 * updates it after each drag.
	 */
	protected float[] currentLocation;
	protected boolean dragging = false;
	protected Button agentButton;

	WindowManager windowManager;

	int buttonWidth = -1;
	int buttonHeight = -1;

	/**
	 * Half the button's width and height, measured on the first touch. They serve both as the drag
	 * threshold and as the offset that centres the button under the finger on drop.
	 */
	int buttonCenterWidthOffset = -1;
	int buttonCenterHeightOffset = -1;

	/**
	 * -1 marks "never touched", which triggers the one-time size measurement in onTouch_Down.
	 */
	float touchX = -1;
	float touchY = -1;

	@Override
	public void onCreate() {
		super.onCreate();

		agentButton = new Button(this);
		agentButton.setText("Back to agent");
		agentButton.setOnTouchListener(this);

		SharedPreferences spref = getApplicationContext().getSharedPreferences("com.mellalin.ldmsagent.service.KioskEscButton",
				Context.MODE_PRIVATE);

		currentLocation = new float[2];
		// Both coordinates default to 0 on first run, so the button starts at offset (0,0).
		currentLocation[0] = spref.getInt(getString(R.string.back_to_agent_stickyX), 0);
		currentLocation[1] = spref.getInt(getString(R.string.back_to_agent_stickyY), 0);

		// Not focusable and not touch-modal, so touches outside the button still reach the app
		// underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		params.x = (int) currentLocation[0];
		params.y = (int) currentLocation[1];
			
		windowManager.addView(agentButton, params);
		Log.v("com.mellalin.ldmsagent.service.KioskEscButton", "KioskEscButton.onCreate()");	
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	protected void drawButton(int left, int top) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.x = left;
		params.y = top;
		currentLocation[0] = left;
		currentLocation[1] = top;

		// The button is moved by removing it and adding it again with new layout params.
		windowManager.removeView(agentButton);
		windowManager.addView(agentButton, params);
		agentButton.invalidate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (agentButton != null) {
			// The view is detached before the position is saved, and the last position from
			// currentLocation is still written even after the button is gone.
			windowManager.removeView(agentButton);
			agentButton  = null;
		}


		SharedPreferences spref = getApplicationContext().getSharedPreferences("com.mellalin.ldmsagent.service.KioskEscButton",
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor ed = spref.edit();
		ed.putInt(getString(R.string.back_to_agent_stickyX), (int) currentLocation[0]);
		ed.putInt(getString(R.string.back_to_agent_stickyY), (int) currentLocation[1]);
		ed.commit();
		Log.v("com.mellalin.ldmsagent.service.KioskEscButton", "KioskEscButton.onDestroy()");	

	}

	protected boolean onTouch_Down(View view, MotionEvent event) {
		// touchX is never reset to -1, so the button is measured only on the first touch and later
		// size changes are not picked up.
		if (touchX == -1) {
			buttonWidth = agentButton.getWidth();
			buttonHeight = agentButton.getHeight();
			buttonCenterWidthOffset = buttonWidth / 2;
			buttonCenterHeightOffset = buttonHeight / 2;
		}

		touchX = event.getX();
		touchY = event.getY();
		return true;
	}

	protected boolean onTouch_Up(View view, MotionEvent event) {
		if (dragging) {
			dragging = false;
			// Event coordinates are relative to the button, so the centre offset is subtracted.
			// Example: a 200x100 button at (50,300) released at (180,70) gives offsets (80,20) and
			// a new position of (130,320).
			float eventTopX = event.getX() - buttonCenterWidthOffset;
			float eventTopY = event.getY() - buttonCenterHeightOffset;
			int newX = (int) (currentLocation[0] + eventTopX);
			int newY = (int) (currentLocation[1] + eventTopY);
			drawButton(newX, newY);

		} else {
			// If no dragging occurred, then a click event has occurred.
			Toast.makeText(this, "Launching agent", Toast.LENGTH_SHORT).show();

			// A launch intent from the package manager normally carries FLAG_ACTIVITY_NEW_TASK,
			// which starting from the application context needs.
			Context ctx = this.getApplicationContext();
			Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			ctx.startActivity(new Intent(launchIntent));
		}

		return true;
	}

	protected boolean onTouch_Move(View view, MotionEvent event) {
		// detect if we are in form of drag or a click.
		if (Math.abs(touchX - event.getX()) > buttonCenterWidthOffset
				|| Math.abs(touchY - event.getY()) > buttonCenterHeightOffset)
			dragging = true;
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Actions other than down, up and move are logged and left unconsumed.
		boolean retValue = false;

		int eventType = event.getAction();
		if (eventType == MotionEvent.ACTION_DOWN) {
			retValue = onTouch_Down(view, event);
		} else if (eventType == MotionEvent.ACTION_UP) {
			retValue = onTouch_Up(view, event);
		} else if (eventType == MotionEvent.ACTION_MOVE) {
			retValue = onTouch_Move(view, event);
		} else {
			Log.v("com.mellalin.ldmsagent.service.KioskEscButton", "Unknown MotionEvent: " + String.valueOf(eventType));
		}
		return retValue;
	}
}
