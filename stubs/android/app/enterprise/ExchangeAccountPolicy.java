// Stand-in for the Samsung enterprise SDK (android.app.enterprise), a device SDK no registry here
// serves. This machine is no Samsung device: getSystemService("enterprise_policy") gives no
// EnterpriseDeviceManager here, and the agent reaches these paths only behind the SAFE licence,
// which nothing here grants. Members are the ones the agent calls; none changes anything.
package android.app.enterprise;

public class ExchangeAccountPolicy {
    public long getAccountId(String userName, String domain, String serverAddress) {
        return -1;
    }

    public long addNewAccount(String displayName, String emailAddress, String domain, String userName,
            int syncCalendarAge, int syncInterval, boolean isDefault, String senderName,
            String protocolVersion, String signature, boolean useSSL, boolean acceptAllCertificates,
            String serverAddress, boolean useTLS, boolean allowRemoteImages, boolean syncContacts,
            String password, String certificateHash) {
        return -1;
    }

    public long addNewAccount(String emailAddress, String domain, String userName, String serverAddress, String password) {
        return -1;
    }

    public long setAccountBaseParameters(String userName, String domain, String emailAddress, String serverAddress, long accountId) {
        return -1;
    }

    public void setPassword(String password, long accountId) {
    }

    public boolean deleteAccount(long accountId) {
        return false;
    }
}
