package com.samsung.android.knox.kpu.agent.policy.model.device.wifi;

import java.util.Objects;

/**
 * One network as handed to the device, built from a WifiConfig through Builder. The security
 * type, EAP method and phase-2 authentication are the WifiConfig enum names. The SSID alone
 * identifies a network, as networks are added, recorded and removed by SSID, so infos with the
 * same SSID are equal.
 */
public class WifiInfo {
    public final String ssid;
    public final String securityType;
    public final String password;
    public final String eapMethod;
    public final String phase2Auth;
    public final String identity;
    public final String caCertificate;
    public final String userCertificate;
    public final String userCertificatePassword;
    public final boolean skipMacRandomization;

    private WifiInfo(Builder builder) {
        ssid = builder.mSsid;
        securityType = builder.mSecurityType;
        password = builder.mPassword;
        eapMethod = builder.mEapMethod;
        phase2Auth = builder.mPhase2Auth;
        identity = builder.mIdentity;
        caCertificate = builder.mCaCertificate;
        userCertificate = builder.mUserCertificate;
        userCertificatePassword = builder.mUserCertificatePassword;
        skipMacRandomization = builder.mSkipMacRandomization;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WifiInfo)) {
            return false;
        }
        return Objects.equals(ssid, ((WifiInfo) obj).ssid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ssid);
    }

    /**
     * Values never set stay null, and skipMacRandomization false.
     */
    public static class Builder {
        private String mSsid;
        private String mSecurityType;
        private String mPassword;
        private String mEapMethod;
        private String mPhase2Auth;
        private String mIdentity;
        private String mCaCertificate;
        private String mUserCertificate;
        private String mUserCertificatePassword;
        private boolean mSkipMacRandomization;

        public Builder setSsid(String ssid) {
            mSsid = ssid;
            return this;
        }

        public Builder setSecurityType(String securityType) {
            mSecurityType = securityType;
            return this;
        }

        public Builder setPassword(String password) {
            mPassword = password;
            return this;
        }

        public Builder setEapMethod(String eapMethod) {
            mEapMethod = eapMethod;
            return this;
        }

        public Builder setPhase2Auth(String phase2Auth) {
            mPhase2Auth = phase2Auth;
            return this;
        }

        public Builder setIdentity(String identity) {
            mIdentity = identity;
            return this;
        }

        public Builder setCaCertificate(String caCertificate) {
            mCaCertificate = caCertificate;
            return this;
        }

        /**
         * Sets the certificate and its password as a pair.
         */
        public Builder setUserCertificate(String userCertificate, String password) {
            mUserCertificate = userCertificate;
            mUserCertificatePassword = password;
            return this;
        }

        public Builder setSkipMacRandomization(boolean skipMacRandomization) {
            mSkipMacRandomization = skipMacRandomization;
            return this;
        }

        public WifiInfo build() {
            return new WifiInfo(this);
        }
    }
}
