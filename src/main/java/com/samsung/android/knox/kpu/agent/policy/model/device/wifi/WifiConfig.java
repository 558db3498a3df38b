package com.samsung.android.knox.kpu.agent.policy.model.device.wifi;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * One Wi-Fi network to configure. The enum values are the names sent in the managed
 * configuration. Security type, EAP method and phase-2 authentication start at the parser's
 * defaults (NONE, PEAP, MSCHAPV2). The certificate data and its password are not sent with the
 * network; they are filled in later from the certificate configurations named by the aliases.
 */
public class WifiConfig implements Maskable {

    public enum SECURITY_TYPE {
        NONE, WEP, PSK, EAP
    }

    public enum EAP_TYPE {
        PEAP, TLS, TTLS, PWD, SIM, AKA, AKA_PRIME
    }

    public enum PHASE_2_AUTH_TYPE {
        NONE, PAP, MSCHAP, MSCHAPV2, GTC
    }

    private String mWifiNetworkName;
    private String mWifiPassword;
    private SECURITY_TYPE mSecurityType = SECURITY_TYPE.NONE;
    private Boolean mSkipMacRandomization;
    private EAP_TYPE mEapType = EAP_TYPE.PEAP;
    private PHASE_2_AUTH_TYPE mPhase2Auth = PHASE_2_AUTH_TYPE.MSCHAPV2;
    private String mIdentity;
    private String mCaCertAlias;
    private String mUserCertAlias;
    private String mCaCert;
    private String mUserCert;
    private String mUserCertPwd;

    /**
     * All fields take part, so any change to a network counts as a change of the configuration
     * set.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WifiConfig)) {
            return false;
        }
        WifiConfig wifiConfig = (WifiConfig) obj;
        return Objects.equals(mWifiNetworkName, wifiConfig.mWifiNetworkName)
                && Objects.equals(mWifiPassword, wifiConfig.mWifiPassword)
                && mSecurityType == wifiConfig.mSecurityType
                && Objects.equals(mSkipMacRandomization, wifiConfig.mSkipMacRandomization)
                && mEapType == wifiConfig.mEapType
                && mPhase2Auth == wifiConfig.mPhase2Auth
                && Objects.equals(mIdentity, wifiConfig.mIdentity)
                && Objects.equals(mCaCertAlias, wifiConfig.mCaCertAlias)
                && Objects.equals(mUserCertAlias, wifiConfig.mUserCertAlias)
                && Objects.equals(mCaCert, wifiConfig.mCaCert)
                && Objects.equals(mUserCert, wifiConfig.mUserCert)
                && Objects.equals(mUserCertPwd, wifiConfig.mUserCertPwd);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mWifiNetworkName, mWifiPassword, mSecurityType, mSkipMacRandomization, mEapType,
                mPhase2Auth, mIdentity, mCaCertAlias, mUserCertAlias, mCaCert, mUserCert, mUserCertPwd);
    }

    /**
     * Replaces the non-empty secrets: the network password and the certificate data and password
     * copied from the certificate configurations, which mask the same values.
     */
    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mWifiPassword)) {
            mWifiPassword = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mCaCert)) {
            mCaCert = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mUserCert)) {
            mUserCert = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mUserCertPwd)) {
            mUserCertPwd = "STRING_USED";
        }
    }

    public String getWifiNetworkName() {
        return mWifiNetworkName;
    }

    public void setWifiNetworkName(String wifiNetworkName) {
        mWifiNetworkName = wifiNetworkName;
    }

    public String getWifiPassword() {
        return mWifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        mWifiPassword = wifiPassword;
    }

    public SECURITY_TYPE getSecurityType() {
        return mSecurityType;
    }

    public void setSecurityType(SECURITY_TYPE securityType) {
        mSecurityType = securityType;
    }

    public boolean getSkipMacRandomization() {
        // Unset means the MAC address is randomized as usual.
        return mSkipMacRandomization == null ? false : mSkipMacRandomization;
    }

    public void setSkipMacRandomization(Boolean skipMacRandomization) {
        mSkipMacRandomization = skipMacRandomization;
    }

    public EAP_TYPE getEapType() {
        return mEapType;
    }

    public void setEapType(EAP_TYPE eapType) {
        mEapType = eapType;
    }

    public PHASE_2_AUTH_TYPE getPhase2AuthType() {
        return mPhase2Auth;
    }

    public void setPhase2Auth(PHASE_2_AUTH_TYPE phase2Auth) {
        mPhase2Auth = phase2Auth;
    }

    public String getIdentity() {
        return mIdentity;
    }

    public void setIdentity(String identity) {
        mIdentity = identity;
    }

    public String getCaCertAlias() {
        return mCaCertAlias;
    }

    public void setCaCertAlias(String caCertAlias) {
        mCaCertAlias = caCertAlias;
    }

    public String getUserCertAlias() {
        return mUserCertAlias;
    }

    public void setUserCertAlias(String userCertAlias) {
        mUserCertAlias = userCertAlias;
    }

    public String getCaCert() {
        return mCaCert;
    }

    public void setCaCert(String caCert) {
        mCaCert = caCert;
    }

    public String getUserCert() {
        return mUserCert;
    }

    public void setUserCert(String userCert) {
        mUserCert = userCert;
    }

    public String getUserCertPwd() {
        return mUserCertPwd;
    }

    public void setUserCertPwd(String userCertPwd) {
        mUserCertPwd = userCertPwd;
    }
}
