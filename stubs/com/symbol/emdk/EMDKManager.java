// Stand-in for the Zebra EMDK (com.symbol.emdk), a device SDK no registry here serves. This
// machine is no Zebra device: getEMDKManager answers FAILURE and never opens a manager.
package com.symbol.emdk;

import android.content.Context;

public class EMDKManager {

    public enum FEATURE_TYPE { PROFILE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);
        void onClosed();
    }

    private EMDKManager() {
    }

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE);
    }

    public Object getInstance(FEATURE_TYPE type) {
        return null;
    }

    public void release() {
    }
}
