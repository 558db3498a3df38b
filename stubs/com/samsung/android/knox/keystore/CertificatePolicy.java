// Stand-in for the device SDK's CertificatePolicy: trusted CA list, private key permissions and
// revocation settings (per issuer) kept in memory.
package com.samsung.android.knox.keystore;

import com.samsung.android.knox.DeviceState;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * No call is refused here, whereas the device SDK throws SecurityException when the calling app
 * lacks the Knox permission a method requires.
 */
public class CertificatePolicy {
    public final DeviceState state = new DeviceState();

    public boolean addPermissionApplicationPrivateKey(PermissionApplicationPrivateKey key) {
        return state.add("PermissionApplicationPrivateKey", key);
    }

    public boolean removePermissionApplicationPrivateKey(PermissionApplicationPrivateKey key) {
        return state.remove("PermissionApplicationPrivateKey", key);
    }

    public boolean clearPermissionApplicationPrivateKey() {
        return state.clear("PermissionApplicationPrivateKey");
    }

    public List<PermissionApplicationPrivateKey> getListPermissionApplicationPrivateKey() {
        return state.copy("PermissionApplicationPrivateKey");
    }

    public boolean addTrustedCaCertificateList(List<X509Certificate> certificates) {
        return state.addAll("TrustedCaCertificateList", certificates);
    }

    public boolean clearTrustedCaCertificateList() {
        return state.clear("TrustedCaCertificateList");
    }

    public List<X509Certificate> getTrustedCaCertificateList() {
        return state.copy("TrustedCaCertificateList");
    }

    public boolean allowUserRemoveCertificates(boolean allow) {
        return state.put("allowUserRemoveCertificates", allow);
    }

    public boolean enableOcspCheck(String caIssuerDN, boolean enable) {
        return state.put("enableOcspCheck:" + caIssuerDN, enable);
    }

    public boolean enableRevocationCheck(String caIssuerDN, boolean enable) {
        return state.put("enableRevocationCheck:" + caIssuerDN, enable);
    }
}
