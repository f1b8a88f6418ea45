/*
 * Receives the kiosk-mode enable broadcast. It reads the result extra as an int, as an integer
 * list and as a bundle, together with the broadcast's result code. The int reads fall back to
 * fixed defaults when the extra is absent.
 */
package com.mellalin.ldmsagent.manufacturer.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class KioskReceiver extends BroadcastReceiver {

	
	@Override	
	public void onReceive(Context context, Intent intent) {
		Integer result 		= intent.getIntExtra("edm.intent.action.enable.kiosk.mode.result",0xfdfdfdfd);
		Integer resultcode 	= getResultCode();
		List<Integer> resultList = intent.getIntegerArrayListExtra("edm.intent.action.enable.kiosk.mode.result");
		Bundle exbundle = intent.getBundleExtra("edm.intent.action.enable.kiosk.mode.result");
		Integer bundleresult=-1;
		
		Bundle extras = intent.getExtras();
		if (extras != null)
			bundleresult = extras.getInt("edm.intent.action.enable.kiosk.mode.result",-android.R.attr.dial);
	}
	

}
