/*
 * Camera control for Samsung builds through the enterprise restriction policy: lock turns the
 * camera off by policy and release turns it back on, without opening the camera. getInstance needs
 * the enterprise_policy system service.
 */
package com.mellalin.ldmsagent.manufacturer.samsung;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.content.Context;

import com.mellalin.ldmsagent.hardware.CameraFactory;

public class SamsungCamera extends CameraFactory {

	protected RestrictionPolicy mPolicy;
	
	protected SamsungCamera(){}

	public static SamsungCamera getInstance(Context context) {
		SamsungCamera obj = new SamsungCamera();
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
		obj.mPolicy = edm.getRestrictionPolicy();
		return obj;
	}

	public void lock() {
		mPolicy.setCameraState(false);
	}

	public void release() {
		mPolicy.setCameraState(true);
	}
}
