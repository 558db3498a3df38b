/*
 * Holds one mobile-data APN profile as sixteen strings, two ints and a nullable Boolean. Setters
 * store the raw values, except for the port and auth-type setters, which parse text to int.
 * Getters turn null strings into empty ones and a null preferred flag into false. equals compares
 * every field, hashCode combines all but the APN type, and maskFields replaces every non-empty
 * string in place with a fixed marker, which then changes what equals and hashCode see.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class ApnProfile implements Maskable {
    private String mApnApn;
    /**
     * Auth type and port are stored as ints. They stay 0 until their setters run, and those
     * setters map empty input to 0 and -1 respectively.
     */
    private int mApnAuthType;
    private String mApnMcc;
    private String mApnMmsPort;
    private String mApnMmsProxy;
    private String mApnMmsc;
    private String mApnMnc;
    private String mApnName;
    private String mApnPassword;
    private int mApnPort;
    /**
     * In this Boolean wrapper, equals separates null from false, but getApnPreferred and hashCode
     * treat both the same.
     */
    private Boolean mApnPreferred;
    private String mApnProtocol;
    private String mApnProxy;
    private String mApnRoamProtocol;
    private String mApnServer;
    private String mApnType;
    private String mApnUser;
    private String mMvnoType;
    private String mMvnoValue;

    /**
     * Setters store the values as given, without trimming or validation.
     */
    public void setApnName(String apnName) {
        this.mApnName = apnName;
    }

    public void setConfigApnApn(String apn) {
        this.mApnApn = apn;
    }

    public void setApnPreferred(Boolean apnPreferred) {
        this.mApnPreferred = apnPreferred;
    }

    public void setConfigApnMcc(String apnMcc) {
        this.mApnMcc = apnMcc;
    }

    public void setConfigApnMnc(String apnMnc) {
        this.mApnMnc = apnMnc;
    }

    public void setConfigApnType(String apnType) {
        this.mApnType = apnType;
    }

    public void setConfigApnProtocol(String apnProtocol) {
        this.mApnProtocol = apnProtocol;
    }

    public void setConfigRoamingProtocol(String apnRoamProtocol) {
        this.mApnRoamProtocol = apnRoamProtocol;
    }

    public void setConfigApnMmsc(String apnMmsc) {
        this.mApnMmsc = apnMmsc;
    }

    public void setConfigMmsProxy(String apnMmsProxy) {
        this.mApnMmsProxy = apnMmsProxy;
    }

    /**
     * The MMS port stays text, unlike the advanced port, which setConfigAdvPort parses to an int.
     */
    public void setConfigMmsPort(String apnMmsPort) {
        this.mApnMmsPort = apnMmsPort;
    }

    public void setConfigAdvServer(String apnServer) {
        this.mApnServer = apnServer;
    }

    public void setConfigAdvProxy(String apnProxy) {
        this.mApnProxy = apnProxy;
    }

    public void setConfigAdvPort(String apnPort) {
        // Null or empty input stores -1, and "8080" stores 8080. Text that is not a base-10 int
        // makes Integer.parseInt throw NumberFormatException before the assignment, so the
        // previous port remains.
        int i = -1;
        if (!TextUtils.isEmpty(apnPort)) {
            i = Integer.parseInt(apnPort);
        }
        this.mApnPort = i;
    }

    public void setConfigAdvUname(String apnUser) {
        this.mApnUser = apnUser;
    }

    public void setConfigAdvPassword(String apnPassword) {
        this.mApnPassword = apnPassword;
    }

    public void setConfigAuthType(String apnAuthType) {
        // Null or empty input stores 0, and "2" stores 2. Non-numeric text throws
        // NumberFormatException before the field is written.
        int i = 0;
        if (!TextUtils.isEmpty(apnAuthType)) {
            i = Integer.parseInt(apnAuthType);
        }
        this.mApnAuthType = i;
    }

    public void setMvnoType(String mvnoType) {
        this.mMvnoType = mvnoType;
    }

    public void setMvnoValue(String mvnoValue) {
        this.mMvnoValue = mvnoValue;
    }

    public String getApnName() {
        // Each string getter returns "" for null, so callers never get null back, but they cannot
        // tell an unset field from an empty one.
        String str = this.mApnName;
        return str == null ? "" : str;
    }

    public String getConfigApnApn() {
        String str = this.mApnApn;
        return str == null ? "" : str;
    }

    public boolean getApnPreferred() {
        // An unset preference reads as false.
        Boolean bool = this.mApnPreferred;
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }

    public String getConfigApnMcc() {
        String str = this.mApnMcc;
        return str == null ? "" : str;
    }

    public String getConfigApnMnc() {
        String str = this.mApnMnc;
        return str == null ? "" : str;
    }

    public String getConfigApnType() {
        String str = this.mApnType;
        return str == null ? "" : str;
    }

    public String getConfigApnProtocol() {
        String str = this.mApnProtocol;
        return str == null ? "" : str;
    }

    public String getConfigRoamingProtocol() {
        String str = this.mApnRoamProtocol;
        return str == null ? "" : str;
    }

    public String getConfigApnMmsc() {
        String str = this.mApnMmsc;
        return str == null ? "" : str;
    }

    public String getConfigMmsProxy() {
        String str = this.mApnMmsProxy;
        return str == null ? "" : str;
    }

    public String getConfigMmsPort() {
        String str = this.mApnMmsPort;
        return str == null ? "" : str;
    }

    public String getConfigAdvServer() {
        String str = this.mApnServer;
        return str == null ? "" : str;
    }

    public String getConfigAdvProxy() {
        String str = this.mApnProxy;
        return str == null ? "" : str;
    }

    /**
     * Returns -1 when the port was set from null or empty text, and 0 if setConfigAdvPort was
     * never called.
     */
    public int getConfigAdvPort() {
        return this.mApnPort;
    }

    public String getConfigAdvUname() {
        String str = this.mApnUser;
        return str == null ? "" : str;
    }

    public String getConfigAdvPassword() {
        String str = this.mApnPassword;
        return str == null ? "" : str;
    }

    public int getConfigAuthType() {
        return this.mApnAuthType;
    }

    public String getMvnoType() {
        String str = this.mMvnoType;
        return str == null ? "" : str;
    }

    public String getMvnoValue() {
        String str = this.mMvnoValue;
        return str == null ? "" : str;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Starts from 31 plus the name's hash, then for each later field multiplies by 31 and adds
        // that field's share. A null or empty string adds 0, a TRUE preferred flag adds 1 (null or
        // false add 0), and auth type and port add their int values. The APN type takes no part,
        // so profiles that differ only in type share a hash yet compare unequal. Equal profiles
        // still always hash alike.
        return (((((((((((((((((((((((((((((((((((TextUtils.isEmpty(this.mApnName) ? 0 : this.mApnName.hashCode()) + 31) * 31) + (TextUtils.isEmpty(this.mApnApn) ? 0 : this.mApnApn.hashCode())) * 31) + (Boolean.TRUE.equals(this.mApnPreferred) ? 1 : 0)) * 31) + (TextUtils.isEmpty(this.mApnMcc) ? 0 : this.mApnMcc.hashCode())) * 31) + (TextUtils.isEmpty(this.mApnMnc) ? 0 : this.mApnMnc.hashCode())) * 31) + this.mApnAuthType) * 31) + (TextUtils.isEmpty(this.mApnProtocol) ? 0 : this.mApnProtocol.hashCode())) * 31) + (TextUtils.isEmpty(this.mApnRoamProtocol) ? 0 : this.mApnRoamProtocol.hashCode())) * 31) + (TextUtils.isEmpty(this.mApnMmsc) ? 0 : this.mApnMmsc.hashCode())) * 31) + (TextUtils.isEmpty(this.mApnMmsProxy) ? 0 : this.mApnMmsProxy.hashCode())) * 31) + (TextUtils.isEmpty(this.mApnMmsPort) ? 0 : this.mApnMmsPort.hashCode())) * 31) + (TextUtils.isEmpty(this.mApnServer) ? 0 : this.mApnServer.hashCode())) * 31) + (TextUtils.isEmpty(this.mApnProxy) ? 0 : this.mApnProxy.hashCode())) * 31) + this.mApnPort) * 31) + (TextUtils.isEmpty(this.mApnUser) ? 0 : this.mApnUser.hashCode())) * 31) + (TextUtils.isEmpty(this.mApnPassword) ? 0 : this.mApnPassword.hashCode())) * 31) + (TextUtils.isEmpty(this.mMvnoType) ? 0 : this.mMvnoType.hashCode())) * 31) + (!TextUtils.isEmpty(this.mMvnoValue) ? this.mMvnoValue.hashCode() : 0);
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        ApnProfile other;
        if (this == obj) {
            return true;
        }
        // Strings and the Boolean go through Objects.equals, so null matches only null and differs
        // from "". The port is boxed for the same call, and the auth type is compared with !=. The
        // first field that differs ends the check with false.
        if (obj == null || !(obj instanceof ApnProfile) || (other = (ApnProfile) obj) == null || !Objects.equals(other.mApnName, this.mApnName) || !Objects.equals(other.mApnApn, this.mApnApn) || !Objects.equals(other.mApnPreferred, this.mApnPreferred) || !Objects.equals(other.mApnMcc, this.mApnMcc) || !Objects.equals(other.mApnMnc, this.mApnMnc) || !Objects.equals(other.mApnType, this.mApnType) || !Objects.equals(other.mApnProtocol, this.mApnProtocol) || !Objects.equals(other.mApnRoamProtocol, this.mApnRoamProtocol) || !Objects.equals(other.mApnMmsc, this.mApnMmsc) || !Objects.equals(other.mApnMmsProxy, this.mApnMmsProxy) || !Objects.equals(other.mApnMmsPort, this.mApnMmsPort) || !Objects.equals(other.mApnServer, this.mApnServer) || !Objects.equals(other.mApnProxy, this.mApnProxy) || !Objects.equals(Integer.valueOf(other.mApnPort), Integer.valueOf(this.mApnPort)) || !Objects.equals(other.mApnUser, this.mApnUser) || !Objects.equals(other.mApnPassword, this.mApnPassword) || other.mApnAuthType != this.mApnAuthType || !Objects.equals(other.mMvnoType, this.mMvnoType) || !Objects.equals(other.mMvnoValue, this.mMvnoValue)) {
            return false;
        }
        return true;
    }

    @Override // com.samsung.android.knox.kpu.agent.policy.model.Maskable
    public void maskFields() {
        // All sixteen string fields are masked, each only when non-empty, while the ints and the
        // preferred flag keep their values. Because masking happens in place, two profiles that
        // differed only in the contents of non-empty strings compare equal afterwards.
        if (!TextUtils.isEmpty(this.mApnName)) {
            this.mApnName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnApn)) {
            this.mApnApn = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnMcc)) {
            this.mApnMcc = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnMnc)) {
            this.mApnMnc = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnType)) {
            this.mApnType = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnProtocol)) {
            this.mApnProtocol = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnRoamProtocol)) {
            this.mApnRoamProtocol = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnMmsc)) {
            this.mApnMmsc = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnMmsProxy)) {
            this.mApnMmsProxy = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnMmsPort)) {
            this.mApnMmsPort = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnServer)) {
            this.mApnServer = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnProxy)) {
            this.mApnProxy = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnUser)) {
            this.mApnUser = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mApnPassword)) {
            this.mApnPassword = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mMvnoType)) {
            this.mMvnoType = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mMvnoValue)) {
            this.mMvnoValue = "STRING_USED";
        }
    }
}
