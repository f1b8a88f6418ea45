// Stand-in for the Samsung enterprise SDK (android.app.enterprise), a device SDK no registry here
// serves. This machine is no Samsung device: getSystemService("enterprise_policy") gives no
// EnterpriseDeviceManager here, and the agent reaches these paths only behind the SAFE licence,
// which nothing here grants. Members are the ones the agent calls; none changes anything.
package android.app.enterprise;

import java.util.List;

public class ApplicationPolicy {
    public boolean installApplication(String apkPath, boolean installOnSDCard) {
        return false;
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        return false;
    }

    public boolean stopApp(String packageName) {
        return false;
    }

    public void setApplicationInstallationDisabled(String packageName) {
    }

    public void setApplicationInstallationEnabled(String packageName) {
    }

    public boolean addPackagesToNotificationBlackList(List<String> packages) {
        return false;
    }

    public boolean removePackagesFromNotificationBlackList(List<String> packages) {
        return false;
    }

    public boolean addPackagesToWidgetBlackList(List<String> packages) {
        return false;
    }

    public boolean removePackagesFromWidgetBlackList(List<String> packages) {
        return false;
    }

    public boolean addPackagesToForceStopBlackList(List<String> packages) {
        return false;
    }

    public boolean removePackagesFromForceStopBlackList(List<String> packages) {
        return false;
    }

    public void setApplicationUninstallationMode(int mode) {
    }

    public boolean enableVoiceDialer() {
        return false;
    }

    public boolean disableVoiceDialer() {
        return false;
    }

    public boolean enableAndroidMarket() {
        return false;
    }

    public boolean disableAndroidMarket() {
        return false;
    }

    public boolean addAppPermissionToBlackList(String permission) {
        return false;
    }

    public boolean removeAppPermissionFromBlackList(String permission) {
        return false;
    }
}
