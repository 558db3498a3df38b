/*
 * Carries one certificate to install: alias, certificate data, install password, type and usage,
 * together with the key names for each. The setters store values without any checks. equals
 * compares all five values, the strings with Objects.equals and the enums by identity. hashCode
 * folds the same five values but puts the password last. maskFields overwrites the three non-empty
 * strings with a marker and keeps type and usage, so a masked copy still shows the kind and use of
 * the certificate.
 */
package com.samsung.android.knox.kpu.agent.policy.model.certificate;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class CertificateConfiguration implements Maskable {

    public static final String CONFIG_CERTIFICATE_INSTALL_INFO_BUNDLE_KEY = "configCertificateInstallInfo";

    public static final String CONFIG_CERTIFICATE_ALIAS_KEY = "configCertificateAlias";
    public static final String CONFIG_CERTIFICATE_DATA_KEY = "configCertificateData";
    public static final String CONFIG_CERTIFICATE_INSTALL_PASSWORD_KEY = "configCertificateInstallPassword";
    public static final String CONFIG_CERTIFICATE_INSTALL_CERT_TYPE_KEY = "configCertificateInstallCertType";
    public static final String CONFIG_CERTIFICATE_INSTALL_CERT_USAGE_KEY = "configCertificateInstallCertUsage";

    public enum CERTIFICATE_USAGE {
        WIFI,
        VPN_AND_APPS,
        OTHERS
    }

    public enum CERTIFICATE_TYPE {
        CA,
        OTHER
    }

    /**
     * All five values stay null until set. equals and hashCode both accept nulls.
     */
    private String mCertificateAlias;
    private String mCertificateData;
    private String mCertificateInstallPassword;
    private CERTIFICATE_TYPE mCertificateInstallType;
    private CERTIFICATE_USAGE mCertificateInstallUsage;

    public CertificateConfiguration() {
        this.mCertificateAlias = null;
        this.mCertificateData = null;
        this.mCertificateInstallPassword = null;
        this.mCertificateInstallType = null;
        this.mCertificateInstallUsage = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CertificateConfiguration)) {
            return false;
        }
        CertificateConfiguration other = (CertificateConfiguration) obj;
        // Any single difference, including null against "" in a string field, makes the objects
        // unequal.
        if (!Objects.equals(other.mCertificateAlias, this.mCertificateAlias) ||
            !Objects.equals(other.mCertificateData, this.mCertificateData) ||
            !Objects.equals(other.mCertificateInstallPassword, this.mCertificateInstallPassword) ||
            other.mCertificateInstallType != this.mCertificateInstallType ||
            other.mCertificateInstallUsage != this.mCertificateInstallUsage) {
            return false;
        }
        return true;
    }

    public String getCertificateAlias() {
        return this.mCertificateAlias;
    }

    public String getCertificateData() {
        return this.mCertificateData;
    }

    public String getCertificateInstallPassword() {
        return this.mCertificateInstallPassword;
    }

    public CERTIFICATE_TYPE getCertificateInstallType() {
        return this.mCertificateInstallType;
    }

    public CERTIFICATE_USAGE getCertificateInstallUsage() {
        return this.mCertificateInstallUsage;
    }

    @Override
    public int hashCode() {
        // A null enum adds 0, which equals the ordinal of CA and of WIFI. For example, alias, data
        // and password null with type CA and usage WIFI hashes to 31^5 = 28629151, the same as an
        // all-null object. This is allowed, because unequal objects may share a hash.
        return ((((((((((TextUtils.isEmpty(this.mCertificateAlias)) ? 0 : this.mCertificateAlias.hashCode()) + 31) * 31) + ((TextUtils.isEmpty(this.mCertificateData)) ? 0 : this.mCertificateData.hashCode())) * 31) + ((this.mCertificateInstallType == null) ? 0 : this.mCertificateInstallType.ordinal())) * 31) + ((this.mCertificateInstallUsage == null) ? 0 : this.mCertificateInstallUsage.ordinal())) * 31) + ((TextUtils.isEmpty(this.mCertificateInstallPassword)) ? 0 : this.mCertificateInstallPassword.hashCode());
    }

    @Override
    public void maskFields() {
        // Only the three strings are masked; the type and usage enums are left visible.
        if (!TextUtils.isEmpty(this.mCertificateAlias)) {
            this.mCertificateAlias = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mCertificateData)) {
            this.mCertificateData = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mCertificateInstallPassword)) {
            this.mCertificateInstallPassword = "STRING_USED";
        }
    }

    /**
     * Alias, data and password are stored as given, with no whitespace stripping, unlike the
     * app-entry setters.
     */
    public void setCertificateAlias(String str) {
        this.mCertificateAlias = str;
    }

    public void setCertificateData(String str) {
        this.mCertificateData = str;
    }

    public void setCertificateInstallPassword(String str) {
        this.mCertificateInstallPassword = str;
    }

    public void setCertificateInstallType(CERTIFICATE_TYPE certificateInstallType) {
        this.mCertificateInstallType = certificateInstallType;
    }

    public void setCertificateInstallUsage(CERTIFICATE_USAGE certificateInstallUsage) {
        this.mCertificateInstallUsage = certificateInstallUsage;
    }
}
