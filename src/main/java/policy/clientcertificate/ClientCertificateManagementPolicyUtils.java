/*
 * Wraps the Knox client certificate manager's exempt list calls, turning a SecurityException into
 * a logged false result.
 */
package policy.clientcertificate;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.keystore.ClientCertificateManager;

/**
 * Handles the MDM policy functions of the MDM API for the client certificate
 * policy.
 */
public class ClientCertificateManagementPolicyUtils extends MdmUtils {

    public ClientCertificateManager clientCertificateManager;

    public ClientCertificateManagementPolicyUtils() {
        // knoxManager is inherited from MdmUtils; the manager is fetched once here and reused by
        // both methods.
        clientCertificateManager = knoxManager.getClientCertificateManagerPolicy();
    }

    public boolean addPackageToExemptList(String packageName) {
        LogHelper.logDebugValue("@addPackageToExemptList : ", packageName, "ClientCertificateManagementPolicyMDMUtils");
        boolean res = false;
        // Only SecurityException is caught; any other exception from the manager reaches the
        // caller.
        try {
            res = clientCertificateManager.addPackageToExemptList(packageName);
        } catch (SecurityException e) {
            AppLog.errorWithException("ClientCertificateManagementPolicyMDMUtils", e.getMessage(), e);
        }
        return res;
    }

    public boolean removePackageFromExemptList(String packageName) {
        LogHelper.logDebugValue("@removePackageFromExemptList : ", packageName, "ClientCertificateManagementPolicyMDMUtils");
        boolean res = false;
        try {
            // Returns false both when the manager reports failure and on a SecurityException.
            res = clientCertificateManager.removePackageFromExemptList(packageName);
        } catch (SecurityException e) {
            AppLog.errorWithException("ClientCertificateManagementPolicyMDMUtils", e.getMessage(), e);
        }
        return res;
    }
}
