package app.policy.certificate;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the certificate management policy functions of the MDM API.
 */
public class CertificateManagementPolicyUtils extends MdmUtils {

    /**
     * Both handles are set once in the constructor, from two different managers: knoxManager for
     * the policy and deviceManager for provisioning.
     */
    public CertificatePolicy certificatePolicy;
    public CertificateProvisioning certificateProvisioning;

    public CertificateManagementPolicyUtils() {
        certificatePolicy = knoxManager.getCertificatePolicy();
        certificateProvisioning = deviceManager.getCertificateProvisioning();
    }

    /**
     * Maps the certificate usage to the keystore type used by the Knox API.
     */
    public static int toKeystoreUsage(CertificateConfiguration.CERTIFICATE_USAGE certificateUsage) {
        // The mapping is keyed on enum ordinal: ordinal 0 returns 2, ordinal 1 returns 4, and
        // every other constant returns 1. Adding or reordering constants shifts this silently. A
        // null usage throws NullPointerException.
        switch (certificateUsage.ordinal()) {
            case 0: {
                return 2;
            }
            case 1: {
                return 4;
            }
            default: {
                return 1;
            }
        }
    }

    /**
     * Adds a Application account certificate details with PackageName to Certificate Management Service,
     * So that App user can use this certificate with help of services provided by Certificate Management service
     * at runtime.
     *
     * @param privateKey Permission Application Private Key Object
     * @return Returns if adding of PermissionApplicationPrivateKey was successful or not.
     *
     * @see PermissionApplicationPrivateKey
     */
    public boolean addPermissionApplicationPrivateKey(PermissionApplicationPrivateKey privateKey) {
        // Only SecurityException is caught. It is logged twice, once as info with the message and
        // once as an error with the stack trace. Other exceptions propagate.
        boolean result = false;
        try {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@addPermissionApplicationPrivateKey");
            result = certificatePolicy.addPermissionApplicationPrivateKey(privateKey);
            AppLog.info("CertificateManagementPolicyMDMUtils", "@addPermissionApplicationPrivateKey - result -> " + result);
        } catch (SecurityException e) {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@addPermissionApplicationPrivateKey - exception : " + e.getMessage());
            AppLog.errorWithException("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
        }
        return result;
    }

    /**
     * To allow or disallow the removal of a trusted CA certificate.
     *
     * @param allow True to allow the removal of a certificate, false oterhwise.
     * @return True if setting the disallow of removal was successful, false otherwise.
     */
    public boolean setUserRemoveCertificates(boolean allow) {
        boolean result = false;
        try {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@allowUserRemoveCertificates(" + allow + ")");
            result = certificatePolicy.allowUserRemoveCertificates(allow);
            AppLog.info("CertificateManagementPolicyMDMUtils", "@allowUserRemoveCertificates - result -> " + result);
        } catch (SecurityException e) {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@allowUserRemoveCertificates - exception : " + e.getMessage());
            AppLog.errorWithException("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Clears the permission Application private key list from Certificate Management service.
     *
     * @return Returns the status of the execution.
     *
     * @see CertificatePolicy
     * @see PermissionApplicationPrivateKey
     */
    public boolean clearPermissionApplicationPrivateKey() {
        boolean result = false;
        try {
            // A denied call is logged at info level only, without a stack trace. The caller gets
            // false in both the denied case and the failed case.
            result = certificatePolicy.clearPermissionApplicationPrivateKey();
            AppLog.info("CertificateManagementPolicyMDMUtils", "@clearPermissionApplicationPrivateKey - result -> " + result);
        } catch (SecurityException e) {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@clearPermissionApplicationPrivateKey - exception : " + e.getMessage());
        }
        return result;
    }

    /**
     * Removes all certificates which are pre-installed in your Knox device.
     *
     * @return Returns the status of the execution.
     *
     * @see CertificatePolicy
     */
    public boolean clearTrustedCaCertificateList() {
        boolean result = false;
        try {
            // This call is destructive. Its false result does not tell a rejected call apart from
            // a missing permission.
            result = certificatePolicy.clearTrustedCaCertificateList();
            AppLog.info("CertificateManagementPolicyMDMUtils", "@clearTrustedCaCertificateList - result -> " + result);
        } catch (SecurityException e) {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@clearTrustedCaCertificateList - exception : " + e.getMessage());
        }
        return result;
    }


    /**
     * Deletes the given certificate from the specified keyStore.
     *
     * @param certificateInfo certificate to delete
     * @param type            keyStore type
     * @return True if the certificate was deleted, false otherwise.
     */
    public boolean deleteCertificate(CertificateInfo certificateInfo, int type) {
        boolean result = false;
        try {
            // type is passed through unchanged; values from toKeystoreUsage have this form.
            result = certificateProvisioning.deleteCertificateFromKeystore(certificateInfo, type);
            AppLog.info("CertificateManagementPolicyMDMUtils", "@deleteCertificateFromKeyStore - result -> " + result);
        } catch (SecurityException e) {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@deleteCertificateFromKeyStore - exception : " + e.getMessage());
            AppLog.errorWithException("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Sets the state of the OCSP check.
     *
     * @param caIssuerDN Distinguished name of CA.
     * @param enable     True if the OCSP check should be enabled, false if disabled.
     * @return result: 0 successful else -2
     */
    public int setOcspCheck(String caIssuerDN, boolean enable) {
        // Success is reported as 0. Both a false return and any Throwable give -2, so callers
        // cannot tell them apart.
        int res = -2;
        try {
            if (certificatePolicy.enableOcspCheck(caIssuerDN, enable))
                res = 0;
        } catch (Throwable t) {
            AppLog.errorWithException("CertificateManagementPolicyMDMUtils", t.getMessage(), t);
        }
        return res;
    }

    /**
     * Sets the state of the CRL check.
     *
     * @param caIssuerDN Distinguished name of CA.
     * @param enable     True if the CRL check should be enabled, false if disabled.
     * @return result: 0 successful else -2
     */
    public int setRevocationCheck(String caIssuerDN, boolean enable) {
        // Same contract as setOcspCheck: 0 on success, -2 on a false return or any Throwable.
        int res = -2;
        try {
            if (certificatePolicy.enableRevocationCheck(caIssuerDN, enable))
                res = 0;
        } catch (Throwable t) {
            AppLog.errorWithException("CertificateManagementPolicyMDMUtils", t.getMessage(), t);
        }
        return res;
    }

    /**
     * Retrieves the certificates list from the specified keyStore.
     *
     * @param KeyStore - KeyStore Type
     * @return List and certificates list from the Keystore.
     */
    public List<CertificateInfo> getCertificates(int KeyStore) {
        // Returns null when a SecurityException is caught, so callers have to handle null as well
        // as whatever list the call returns.
        List<CertificateInfo> result = null;
        try {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@getCertificatesFromKeyStore");
            result = certificateProvisioning.getCertificatesFromKeystore(KeyStore);
        } catch (SecurityException e) {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@getCertificatesFromKeyStore - exception : " + e.getMessage());
            AppLog.errorWithException("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Retrieves the Permission Application PrivateKey from the Certificate Management service.
     *
     * @return Returns the List of PermissionApplicationPrivateKey objects which contains
     * Application account certificate details with package name added so that App user can
     * use this certificate with help of services provided by Certificate Management service
     * at runtime.
     *
     * @see PermissionApplicationPrivateKey
     * @see CertificatePolicy
     */
    public List<PermissionApplicationPrivateKey> getPermissionApplicationPrivateKeys() {
        // The empty list survives only when the call throws SecurityException. On success it is
        // replaced by the call's own return value.
        List<PermissionApplicationPrivateKey> result = new ArrayList<>();
        try {
            result = certificatePolicy.getListPermissionApplicationPrivateKey();
        } catch (SecurityException e) {
            AppLog.info("CertificateManagementPolicyMDMUtils", "@getListPermissionApplicationPrivateKey - exception : " + e.getMessage());
        }
        return result;
    }
}
