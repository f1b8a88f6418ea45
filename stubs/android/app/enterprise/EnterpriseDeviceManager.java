// Stand-in for the Samsung enterprise SDK (android.app.enterprise), a device SDK no registry here
// serves. This machine is no Samsung device: getSystemService("enterprise_policy") gives no
// EnterpriseDeviceManager here, and the agent reaches these paths only behind the SAFE licence,
// which nothing here grants. Members are the ones the agent calls; none changes anything.
package android.app.enterprise;

public class EnterpriseDeviceManager {
    public static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";

    private EnterpriseDeviceManager() {
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public ApplicationPermissionControlPolicy getApplicationPermissionControlPolicy() {
        return new ApplicationPermissionControlPolicy();
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory();
    }
}
