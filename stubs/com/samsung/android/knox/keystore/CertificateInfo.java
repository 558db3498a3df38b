// Stand-in for the device SDK's CertificateInfo: a certificate entry of a keystore, known by its alias.
package com.samsung.android.knox.keystore;

public class CertificateInfo {
    private final String alias;

    CertificateInfo(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
