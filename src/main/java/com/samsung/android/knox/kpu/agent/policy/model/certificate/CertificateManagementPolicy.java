/*
 * Holds a certificate policy's settings in nullable fields that are filled through setters and
 * read through getters; the Boolean getters turn an unset value into a default. getAPIValue looks
 * up a field by key string, and each of the seven PO_/DO_ key pairs it handles resolves to the
 * same field, so either key family reads the same data. maskFields changes the object in place: it
 * overwrites non-empty strings with a placeholder and asks every nested certificate and app
 * configuration to mask itself, so anything read afterwards sees the masked values.
 */
package com.samsung.android.knox.kpu.agent.policy.model.certificate;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.LinkedList;
import java.util.List;

public class CertificateManagementPolicy implements IPolicyModel, Maskable {

    public static final String DO_CERTIFICATE_POLICY_TO_READ_PRIVATE_KEYS_BY_APPS = "doCertificatePolicyToReadPrivateKeysbyApps";
    public static final String DO_CERTIFICATE_POLICY_ENABLE_REVOKE_KEY = "doCertificatePolicyEnableRevoke";
    public static final String DO_CERTIFICATE_POLICY_ENABLE_OCSP_KEY = "doCertificatePolicyEnableOCSP";
    public static final String DO_CERTIFICATE_POLICY_BLOCK_REMOVE_CERTIFICATE_KEY = "doCertificatePolicyBlockCertRemoval";
    public static final String DO_CERTIFICATE_POLICY_ADD_TRUSTED_CA_CERTIFICATE_KEY = "doCertificatePolicyTrustedCA";
    public static final String DO_CERTIFICATE_POLICY_REVOKE_APP_LIST_KEY = "doCertificatePolicyRevokeAppList";
    public static final String DO_CERTIFICATE_POLICY_INSTALL_CERTIFICATE_KEY = "doCertificatePolicyInstallCertificate";
    public static final String DO_CERTIFICATE_POLICY_IS_CONTROLLED = "doCertificatePolicyIsControlled";
    public static final String DO_CERTIFICATE_REVOKE_BUNDLE_KEY = "doCertificatePolicyRevoke";
    public static final String PO_CERTIFICATE_POLICY_TO_READ_PRIVATE_KEYS_BY_APPS = "poCertificatePolicyToReadPrivateKeysbyApps";
    public static final String PO_CERTIFICATE_POLICY_ENABLE_REVOKE_KEY = "poCertificatePolicyEnableRevoke";
    public static final String PO_CERTIFICATE_POLICY_ENABLE_OCSP_KEY = "poCertificatePolicyEnableOCSP";
    public static final String PO_CERTIFICATE_POLICY_BLOCK_REMOVE_CERTIFICATE_KEY = "poCertificatePolicyBlockCertRemoval";
    public static final String PO_CERTIFICATE_POLICY_ADD_TRUSTED_CA_CERTIFICATE_KEY = "poCertificatePolicyTrustedCA";
    public static final String PO_CERTIFICATE_POLICY_REVOKE_APP_LIST_KEY = "poCertificatePolicyRevokeAppList";
    public static final String PO_CERTIFICATE_POLICY_INSTALL_CERTIFICATE_KEY = "poCertificatePolicyInstallCertificate";
    public static final String PO_CERTIFICATE_POLICY_IS_CONTROLLED = "poCertificatePolicyIsControlled";
    public static final String PO_CERTIFICATE_REVOKE_BUNDLE_KEY = "poCertificatePolicyRevoke";

    /**
     * Null means unset; isPolicyEnabled reads null as false.
     */
    private Boolean mIsPolicyEnabled;
    private Boolean mIsAppToReadPrivateKeyEnabled;
    private List<AppToReadPrivateKeyConfiguration> mAppToReadPrivateKeyConfigurationList;
    /**
     * Null means no revoke type was set; getAPIValue returns it as is, null included.
     */
    private REVOKE_TYPE mCertificateEnableRevoke;
    private Boolean mIsOcspCheckEnabled;
    private Boolean mIsBlockRemoveCertificate;
    // Not stored
    private transient String mTrustedCaCertificateAliasList;
    /**
     * Returned for either TrustedCA key; maskFields masks each element in turn.
     */
    private List<CertificateConfiguration> mTrustedCACertificates;
    private String mCertificateRevokeAppList;
    // Not stored
    private transient String mInstallCertificateAliasList;
    /**
     * Declared as LinkedList, so the setter accepts only a LinkedList and not any List.
     */
    private LinkedList<CertificateConfiguration> mInstallCertificateList;

    public List<AppToReadPrivateKeyConfiguration> getAppToReadPrivateConfigList() {
        return mAppToReadPrivateKeyConfigurationList;
    }

    public REVOKE_TYPE getCertificateEnableRevoke() {
        return mCertificateEnableRevoke;
    }

    public String getCertificateRevokeAppList() {
        return mCertificateRevokeAppList;
    }

    public String getInstallCertificateAliasList() {
        return mInstallCertificateAliasList;
    }

    public LinkedList<CertificateConfiguration> getInstallCertificateList() {
        return mInstallCertificateList;
    }

    /**
     * An unset flag reads as false, so removal is not blocked unless it was set to true.
     */
    public boolean getIsBlockRemoveCertificate() {
        return mIsBlockRemoveCertificate == null ? false
                : mIsBlockRemoveCertificate.booleanValue();
    }

    public List<CertificateConfiguration> getTrustedCACertificates() {
        return mTrustedCACertificates;
    }

    public String getTrustedCaCertificateAliasList() {
        return mTrustedCaCertificateAliasList;
    }

    public boolean isAppToReadPrivateKeyEnabled() {
        return mIsAppToReadPrivateKeyEnabled == null ? false
                : mIsAppToReadPrivateKeyEnabled.booleanValue();
    }

    /**
     * Unlike the other Boolean getters, an unset value defaults to true, so a policy that never
     * set this flag reports OCSP checking as on.
     */
    public boolean isOcspCheckEnabled() {
        return mIsOcspCheckEnabled == null ? true
                : mIsOcspCheckEnabled.booleanValue();
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled.booleanValue();
    }

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mCertificateRevokeAppList)) {
            mCertificateRevokeAppList = "STRING_USED";
        }

        // The alias list is masked too, even though it is transient.
        if (!TextUtils.isEmpty(mTrustedCaCertificateAliasList)) {
            mTrustedCaCertificateAliasList = "STRING_USED";
        }

        // A null or empty list is skipped; otherwise each CertificateConfiguration masks its own
        // fields, and the install list below is handled the same way.
        if (mTrustedCACertificates != null && mTrustedCACertificates.size() > 0) {
            for (CertificateConfiguration config : mTrustedCACertificates) {
                config.maskFields();
            }
        }

        if (mInstallCertificateList != null && mInstallCertificateList.size() > 0) {
            for (CertificateConfiguration config : mInstallCertificateList) {
                config.maskFields();
            }
        }

        // Each app configuration masks itself, so what gets hidden there is decided by that class.
        if (mAppToReadPrivateKeyConfigurationList != null && mAppToReadPrivateKeyConfigurationList.size() > 0) {
            for (AppToReadPrivateKeyConfiguration config : mAppToReadPrivateKeyConfigurationList) {
                config.maskFields();
            }
        }
    }

    public void setAppToReadPrivateConfigList(List<AppToReadPrivateKeyConfiguration> appToReadPrivateKeyConfigurationList) {
        this.mAppToReadPrivateKeyConfigurationList = appToReadPrivateKeyConfigurationList;
    }

    public void setAppToReadPrivateKeyEnabled(Boolean isAppToReadPrivateKeyEnabled) {
        this.mIsAppToReadPrivateKeyEnabled = isAppToReadPrivateKeyEnabled;
    }

    public void setCertificateEnableRevoke(REVOKE_TYPE type) {
        this.mCertificateEnableRevoke = type;
    }

    public void setCertificateRevokeAppList(String certificateRevokeAppList) {
        this.mCertificateRevokeAppList = certificateRevokeAppList;
    }

    public void setInstallCertificateAliasList(String installCertificateAliasList) {
        this.mInstallCertificateAliasList = installCertificateAliasList;
    }

    public void setInstallCertificateList(LinkedList<CertificateConfiguration> installCertificateList) {
        this.mInstallCertificateList = installCertificateList;
    }

    public void setIsBlockRemoveCertificate(Boolean isBlockRemoveCertificate) {
        this.mIsBlockRemoveCertificate = isBlockRemoveCertificate;
    }

    public void setIsOcspCheckEnabled(Boolean isOcspCheckEnabled) {
        this.mIsOcspCheckEnabled = isOcspCheckEnabled;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        this.mIsPolicyEnabled = isPolicyEnabled;
    }

    public void setTrustedCACertificates(List<CertificateConfiguration> trustedCACertificates) {
        this.mTrustedCACertificates = trustedCACertificates;
    }

    public void setTrustedCaCertificateAliasList(String trustedCaCertificateAliasList) {
        this.mTrustedCaCertificateAliasList = trustedCaCertificateAliasList;
    }

    /**
     * Returns the raw fields, not the getter defaults; for example, with OCSP unset this returns
     * null while isOcspCheckEnabled returns true.
     */
    @Override
    public Object getAPIValue(String fieldName) {
        Object data = null;
        // Java's switch on a String throws NullPointerException when fieldName is null.
        switch (fieldName) {
            case PO_CERTIFICATE_POLICY_BLOCK_REMOVE_CERTIFICATE_KEY:
            case DO_CERTIFICATE_POLICY_BLOCK_REMOVE_CERTIFICATE_KEY:
                data = mIsBlockRemoveCertificate;
                break;
            case PO_CERTIFICATE_POLICY_REVOKE_APP_LIST_KEY:
            case DO_CERTIFICATE_POLICY_REVOKE_APP_LIST_KEY:
                data = mCertificateRevokeAppList;
                break;
            case PO_CERTIFICATE_POLICY_ADD_TRUSTED_CA_CERTIFICATE_KEY:
            case DO_CERTIFICATE_POLICY_ADD_TRUSTED_CA_CERTIFICATE_KEY:
                data = mTrustedCACertificates;
                break;
            case PO_CERTIFICATE_POLICY_ENABLE_REVOKE_KEY:
            case DO_CERTIFICATE_POLICY_ENABLE_REVOKE_KEY:
                data = mCertificateEnableRevoke;
                break;
            case PO_CERTIFICATE_POLICY_ENABLE_OCSP_KEY:
            case DO_CERTIFICATE_POLICY_ENABLE_OCSP_KEY:
                data = mIsOcspCheckEnabled;
                break;
            case PO_CERTIFICATE_POLICY_TO_READ_PRIVATE_KEYS_BY_APPS:
            case DO_CERTIFICATE_POLICY_TO_READ_PRIVATE_KEYS_BY_APPS:
                data = mAppToReadPrivateKeyConfigurationList;
                break;
            case PO_CERTIFICATE_POLICY_INSTALL_CERTIFICATE_KEY:
            case DO_CERTIFICATE_POLICY_INSTALL_CERTIFICATE_KEY:
                data = mInstallCertificateList;
                break;
        }
        return data;
    }

    /**
     * Values stored in mCertificateEnableRevoke and returned for either EnableRevoke key.
     */
    public enum REVOKE_TYPE {
        DISABLE,
        ALL_APPLICATIONS,
        SELECTED_APPLICATIONS
    }
}
