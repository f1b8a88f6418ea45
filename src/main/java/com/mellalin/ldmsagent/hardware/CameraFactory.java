package com.mellalin.ldmsagent.hardware;

import android.content.Context;

import com.mellalin.ldmsagent.manufacturer.samsung.SamsungCamera;
import com.mellalin.ldmsagent.utils.Utils;

public abstract class CameraFactory {

	/**
	 * Determine type of build and return the appropriate camera hardware object.
	 * @param context the Android Context (this)
	 * @return CameraFactory
	 */
	public static CameraFactory open(Context context) {
		CameraFactory factory = null;
		// Stock is checked first, so a device passing both checks gets a StockCamera; neither
		// match returns null.
		if (Utils.OEMMode.isOEMStock(context))
			factory = StockCamera.getInstance(context);
		else if (Utils.OEMMode.isOEMSamsung(context))
			factory = SamsungCamera.getInstance(context);
		return factory;
	}

	/**
	 * Disable camera hardware.
	 * @see android.hardware.Camera#lock()
	 */
	public abstract void lock();
	/**
	 * Enable camera hardware.
	 * @see android.hardware.Camera#release()
	 */
	public abstract void release();
}
