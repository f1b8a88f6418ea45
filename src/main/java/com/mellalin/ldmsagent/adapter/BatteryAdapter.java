/*
 * Publishes the battery charge as a whole-number percentage under Battery.Level and accepts pushed
 * keys that start with "wles.Battery".
 */
package com.mellalin.ldmsagent.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.mellalin.ldmsagent.LDMSAgent;

public class BatteryAdapter extends AbstractAdapter {

  @Override
  public void queryContext(Context context) {
    // A null context falls back to the application context.
    if (context == null)
      context = LDMSAgent.appContext;
    String batteryLevel = null;
    try {
      batteryLevel = getBatteryLevel(context);
    } catch (Exception e) {
    }

    if (batteryLevel != null)
      getPhoneContext().update("Battery.Level", batteryLevel);
  }

  @Override
  public boolean updateContext(String key, String value) {
    if (key.startsWith("wles.Battery")) {
      getPhoneContext().update(key, value);
      return true;
    } else
      return false;
  }

  private static String getBatteryLevel(Context context) {
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // A null receiver returns the last sticky battery broadcast without registering anything; null
    // means none has been sent yet.
    Intent batteryStatus = context.registerReceiver(null, ifilter);
    if (batteryStatus == null)
      return "0";
    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // The division is on integers before the widening to float. For example, level 45 and scale
    // 100 give 45, and level 1 and scale 3 give 33.
    float batteryPct = level * 100 / scale;
    // A missing extra reads as -1 and fails this check, so the result is "0".
    return level > 0 && scale > 0 ? String.valueOf((int) batteryPct) : "0";
  }

}
