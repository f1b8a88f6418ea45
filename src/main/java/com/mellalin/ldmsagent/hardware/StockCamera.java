/*
 * Camera control for stock builds: getInstance opens the default camera through
 * android.hardware.Camera, and lock and release forward to that Camera object.
 */
package com.mellalin.ldmsagent.hardware;

import android.content.Context;
import android.hardware.Camera;

public class StockCamera extends CameraFactory {

	protected Camera mCamera;

	protected StockCamera(){}

	public static StockCamera getInstance(@SuppressWarnings("unused") Context context) {
		StockCamera obj = new StockCamera();
		obj.mCamera = Camera.open();
		return obj;
	}

	public void lock() {
		mCamera.lock();
	}

	public void release() {
		mCamera.release();
	}
}
