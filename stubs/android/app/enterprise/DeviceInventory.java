// Stand-in for the Samsung enterprise SDK (android.app.enterprise), a device SDK no registry here
// serves. This machine is no Samsung device: getSystemService("enterprise_policy") gives no
// EnterpriseDeviceManager here, and the agent reaches these paths only behind the SAFE licence,
// which nothing here grants. Members are the ones the agent calls; none changes anything.
package android.app.enterprise;

public class DeviceInventory {
    public int getPlatformSDK() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
