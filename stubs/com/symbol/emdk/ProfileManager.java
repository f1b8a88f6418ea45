// Stand-in for the Zebra EMDK (com.symbol.emdk), a device SDK no registry here serves. This
// machine is no Zebra device: getEMDKManager answers FAILURE and never opens a manager.
package com.symbol.emdk;

public class ProfileManager {

    public enum PROFILE_FLAG { SET }

    public EMDKResults processProfile(String profileName, PROFILE_FLAG flag, String[] extraData) {
        return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE);
    }
}
