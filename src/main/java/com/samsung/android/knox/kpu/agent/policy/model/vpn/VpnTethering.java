/*
 * Holds the USB tethering settings of a VPN profile: a profile name, an enabled flag, and CA
 * certificate, user certificate and certificate password strings. It is a plain bean filled
 * through setters. equals compares all five fields, and hashCode treats null or empty strings and
 * an unset flag as zero. maskFields replaces the set strings with a fixed marker and leaves the
 * flag as it is.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class VpnTethering implements Maskable {
    private String mProfileName;
    /**
     * Boxed, so null means unset; isEnabled reports null as false.
     */
    private Boolean mUsbTetheringEnabled;
    private String mUsbTetheringCaCert;
    private String mUsbTetheringUserCert;
    private String mUsbTetheringUserCertPwd;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VpnTethering)) {
            return false;
        }
        VpnTethering comparingObj = (VpnTethering) obj;
        // The flag is compared as a Boolean, so null and false differ here even though hashCode
        // gives both the term 0.
        return (Objects.equals(mProfileName, comparingObj.getProfileName()) &&
                Objects.equals(mUsbTetheringEnabled, comparingObj.mUsbTetheringEnabled) &&
                Objects.equals(mUsbTetheringCaCert, comparingObj.getCaCert()) &&
                Objects.equals(mUsbTetheringUserCert, comparingObj.getUserCert()) &&
                Objects.equals(mUsbTetheringUserCertPwd, comparingObj.getUserCertPwd()));
    }

    public String getCaCert() {
        return mUsbTetheringCaCert;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public String getUserCert() {
        return mUsbTetheringUserCert;
    }

    public String getUserCertPwd() {
        return mUsbTetheringUserCertPwd;
    }

    public boolean isEnabled() {
        return (mUsbTetheringEnabled == null ? false : mUsbTetheringEnabled);
    }

    @Override
    public int hashCode() {
        int result = 1;
        // For example, a null profile name and a true flag give 31 * (31 * 1 + 0) + 1 = 962 before
        // the certificate terms are added.
        result = 31 * result + (TextUtils.isEmpty(mProfileName) ? 0 : mProfileName.hashCode());
        result = 31 * result + (isEnabled() ? 1 : 0);
        result = 31 * result + (TextUtils.isEmpty(mUsbTetheringCaCert) ? 0 : mUsbTetheringCaCert.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mUsbTetheringUserCert) ? 0 : mUsbTetheringUserCert.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mUsbTetheringUserCertPwd) ? 0 : mUsbTetheringUserCertPwd.hashCode());
        return result;
    }

    @Override
    public void maskFields() {
        if (mProfileName != null) {
            mProfileName = "STRING_USED";
        }
        if (mUsbTetheringCaCert != null) {
            mUsbTetheringCaCert = "STRING_USED";
        }
        if (mUsbTetheringUserCert != null) {
            mUsbTetheringUserCert = "STRING_USED";
        }
        if (mUsbTetheringUserCertPwd != null) {
            mUsbTetheringUserCertPwd = "STRING_USED";
        }
    }

    public void setCaCert(String str) {
        mUsbTetheringCaCert = str;
    }

    /**
     * Accepts null, which returns the flag to unset.
     */
    public void setEnabled(Boolean bl) {
        mUsbTetheringEnabled = bl;
    }

    public void setProfileName(String str) {
        mProfileName = str;
    }

    public void setUserCert(String str) {
        mUsbTetheringUserCert = str;
    }

    public void setUserCertPwd(String str) {
        mUsbTetheringUserCertPwd = str;
    }
}
