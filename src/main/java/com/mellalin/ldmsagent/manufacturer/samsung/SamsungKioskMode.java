/*
 * Turns Samsung kiosk mode on or off by hiding the system bar and blocking the task manager and
 * the Home key. The system bar's hidden state stands for the current mode, so a request that
 * matches it changes nothing. Every failure is rethrown as SamsungException.
 */
package com.mellalin.ldmsagent.manufacturer.samsung;

import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;

import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class SamsungKioskMode {

	private static Logger	logger	= Logger.getLogger(SamsungKioskMode.class);

	protected static void doKeyRestrictions(boolean enable, KioskMode kiosk) {
		// key code 3 is the Home key
		Integer[] keys = {3};
		// allowHardwareKeys gets !enable, so enabling kiosk mode blocks the listed keys and
		// disabling it allows them again.
		kiosk.allowHardwareKeys(new ArrayList<Integer>(Arrays.asList(keys)), !enable);
	}

	public static void doKioskMode(Context context, boolean enable) throws SamsungException {
		try {
			// On builds that are not Samsung, the method returns without changing anything.
			if (Utils.OEMMode.isOEMSamsung(context)) {
				KioskMode kiosk = KioskMode.getInstance(context);
				if (kiosk == null) {
					throw new SamsungException("This is a Samsung build but SamsungKioskMode cannot access Samsung runtimes.");
				} else {
					boolean hidden = kiosk.isSystemBarHidden();
					if (enable && !hidden) {
						logger.debug("SamsungKioskMode - enabling kiosk mode +");
						kiosk.allowTaskManager(!enable);
						kiosk.hideSystemBar(enable);
						doKeyRestrictions(enable, kiosk);
						logger.debug("SamsungKioskMode - enabling kiosk mode -");
					} else if (!enable && hidden) {
						logger.debug("SamsungKioskMode - disabling kiosk mode +");
						kiosk.allowTaskManager(!enable);
						kiosk.hideSystemBar(enable);
						doKeyRestrictions(enable, kiosk);
						logger.debug("SamsungKioskMode - disabling kiosk mode -");
					}
				}
			}
		} catch (Exception e) {
			// Only the message is kept, so the exception thrown for a null KioskMode is rewrapped
			// with the same text.
			throw new SamsungException(e.getMessage());
		}
	}
}
