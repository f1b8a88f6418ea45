// Stand-in for the Samsung enterprise SDK's KioskMode (android.app.enterprise.kioskmode), a device
// SDK no registry here serves. This machine has no Samsung runtime, so getInstance gives none.
package android.app.enterprise.kioskmode;

import android.content.Context;

import java.util.List;

public class KioskMode {

    private KioskMode() {
    }

    public static KioskMode getInstance(Context context) {
        return null;
    }

    public boolean isSystemBarHidden() {
        return false;
    }

    public boolean allowTaskManager(boolean allow) {
        return false;
    }

    public boolean hideSystemBar(boolean hide) {
        return false;
    }

    public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        return null;
    }
}
