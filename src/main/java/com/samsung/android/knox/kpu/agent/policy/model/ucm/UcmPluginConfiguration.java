/*
 * Describes one plugin configuration: string and enum settings, a list of certificate entries, and
 * nullable Boolean flags whose getters substitute defaults. equals and hashCode read the same
 * fields under the same two conditional rules: the lock-setting flag counts only for SCREEN_LOCK
 * purpose, and the timeout value only for TIMEOUT pin type. maskFields rewrites free-text fields
 * in place and then asks each certificate entry to mask itself. An instance's equality and hash
 * therefore change after masking.
 */
package com.samsung.android.knox.kpu.agent.policy.model.ucm;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;

import java.util.List;
import java.util.Objects;

public class UcmPluginConfiguration implements Maskable {
    /**
     * Literal key strings naming each setting of this configuration; changing a value changes the
     * key that is looked up.
     */
    public static final String UCM_PLUGIN_CONFIG_NAME_KEY =
            "configUcmPluginName";
    public static final String UCM_PLUGIN_CONFIG_PACKAGE_NAME_KEY =
            "configUcmPluginPackage";
    public static final String UCM_PLUGIN_CONFIG_WHITELIST_APP_KEY =
            "configUcmPluginWhitelistedApps";
    public static final String UCM_PLUGIN_CONFIG_EXEMPT_APP_KEY =
            "configUcmPluginExemptApps";
    public static final String UCM_PLUGIN_CONFIG_CERT_LIST_KEY =
            "configUcmPluginCertList";
    public static final String UCM_PLUGIN_CONFIG_AUTH_TYPE_KEY =
            "configUcmPluginAuthType";
    public static final String UCM_PLUGIN_CONFIG_PURPOSE_KEY =
            "configUcmPluginPurpose";
    public static final String UCM_PLUGIN_CONFIG_ACCESS_TYPE_KEY =
            "configUcmPluginAccessType";
    public static final String UCM_PLUGIN_CONFIG_ACCESS_CONTROL_BUNDLE_KEY =
            "configUcmPluginAccessControls";
    public static final String UCM_PLUGIN_CONFIG_LOCK_ACCESS_BUNDLE_KEY =
            "configUcmPluginLockedAccess";
    public static final String UCM_PLUGIN_CONFIG_PIN_TIMEOUT_TYPE_KEY =
            "configUcmPluginPinTimeoutType";
    public static final String UCM_PLUGIN_CONFIG_PIN_TIMEOUT_VALUE_KEY =
            "configUcmPluginPinTimeoutValue";
    public static final String UCM_PLUGIN_CONFIG_PIN_PROPERTY_BUNDLE_KEY =
            "configUcmPluginPinProperties";

    public enum ACCESS_TYPE {
        UNRESTRICTED,
        SELECTED_APPS
    }

    public enum PLUGIN_TYPE {
        SCREEN_LOCK,
        GENERAL_PURPOSE
    }

    public enum PIN_TIMEOUT_TYPE {
        NONE,
        KEYGUARD,
        TIMEOUT
    }

    private Boolean mAuthType;
    private ACCESS_TYPE mAccessType;
    private String mConfigName;
    private Boolean mCredStorageShowLockSetting;
    private String mExemptApps;
    private Boolean mIsEnabled;
    private String mPackageName;
    private PIN_TIMEOUT_TYPE mPinTimeoutType;
    private String mPinTimeoutValue;
    private PLUGIN_TYPE mPurpose;
    private String mWhitelistApps;

    /**
     * Transient, so default Java serialization skips it. It is also left out of equals and
     * hashCode, and only maskFields touches it besides its accessors.
     */
    private transient String mCertAliasList;

    private List<CertificateConfiguration> mCertificates;

    /**
     * Strings, Booleans and the certificate list are compared with null-tolerant Objects.equals,
     * and enums by identity. The list comparison is order-sensitive. The lock-setting flag matters
     * only when this purpose is SCREEN_LOCK, and the timeout value only when this pin type is
     * TIMEOUT. Purpose and pin type must already match, so both sides take the same branch. For
     * example, two TIMEOUT configs with values "5" and "10" differ, while two KEYGUARD configs
     * with those values are equal. mCertAliasList is not compared.
     */
    @Override
    public boolean equals(Object obj){

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (! (obj instanceof UcmPluginConfiguration)) {
            return false;
        }

        UcmPluginConfiguration ucmpluginconf = UcmPluginConfiguration.class.cast(obj);

        return (Objects.equals(ucmpluginconf.mConfigName,this.mConfigName)) &&
                (Objects.equals(ucmpluginconf.mPackageName, this.mPackageName)) &&
                (Objects.equals(ucmpluginconf.mAuthType, this.mAuthType)) &&
                (Objects.equals(ucmpluginconf.mWhitelistApps, this.mWhitelistApps)) &&
                (Objects.equals(ucmpluginconf.mExemptApps,this.mExemptApps)) &&
                (Objects.equals(ucmpluginconf.mCertificates, this.mCertificates)) &&
                (Objects.equals(ucmpluginconf.mIsEnabled, this.mIsEnabled)) &&
                (ucmpluginconf.mAccessType == this.mAccessType) &&
                (ucmpluginconf.mPurpose == this.mPurpose) &&
                (this.mPurpose != PLUGIN_TYPE.SCREEN_LOCK || Objects.equals(ucmpluginconf.mCredStorageShowLockSetting, this.mCredStorageShowLockSetting)) &&
                (ucmpluginconf.mPinTimeoutType == this.mPinTimeoutType) &&
                (this.mPinTimeoutType != PIN_TIMEOUT_TYPE.TIMEOUT || Objects.equals(ucmpluginconf.mPinTimeoutValue, this.mPinTimeoutValue));
    }

    public ACCESS_TYPE getAccessType() {
        return this.mAccessType;
    }

    /**
     * Null means not set and reads as false.
     */
    public boolean getAuthType() {
        return (this.mAuthType == null) ? false : this.mAuthType;
    }

    public String getCertAliasList() {
        return this.mCertAliasList;
    }

    public List<CertificateConfiguration> getCertificates() {
        return this.mCertificates;
    }

    public String getConfigName() {
        return this.mConfigName;
    }

    /**
     * Unlike the other flags, an unset value here reads as true.
     */
    public boolean getCredStorageShowLockSetting() {
        return mCredStorageShowLockSetting == null ? true : mCredStorageShowLockSetting;
    }

    public String getExemptApps() {
        return this.mExemptApps;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public PIN_TIMEOUT_TYPE getPinTimeoutType() {
        return this.mPinTimeoutType;
    }

    public String getPinTimeoutValue() {
        return this.mPinTimeoutValue;
    }

    public PLUGIN_TYPE getPurpose() {
        return this.mPurpose;
    }

    public String getWhitelistApps() {
        return this.mWhitelistApps;
    }

    /**
     * Folds the fields in the same order as equals, using the multiply-by-31 step. Empty and null
     * strings both contribute 0. Certificates are folded one by one in list order, matching the
     * order-sensitive list comparison in equals. The lock flag and the timeout value are added
     * under the same conditions that equals checks them. So two configs that differ only in an
     * ignored field still hash alike.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int hashCode = 1;
        hashCode = prime * hashCode
                + (mAuthType.booleanValue() ? 1 : 0);

        hashCode = prime * hashCode + (mIsEnabled.booleanValue() ? 1 : 0);
        hashCode = prime * hashCode
                + ((TextUtils.isEmpty(this.mConfigName) ? 0 : this.mConfigName.hashCode()));

        hashCode = prime * hashCode
                + (TextUtils.isEmpty(this.mPackageName) ? 0 : this.mPackageName.hashCode());

        hashCode = prime * hashCode
                + (TextUtils.isEmpty(this.mWhitelistApps) ? 0 : this.mWhitelistApps.hashCode());

        hashCode = prime * hashCode
                + (TextUtils.isEmpty(this.mExemptApps) ? 0 : this.mExemptApps.hashCode());

        if (this.mCertificates != null) {
            for (CertificateConfiguration certificateConfig : this.mCertificates) {
                hashCode = prime * hashCode + certificateConfig.hashCode();
            }
        }

        hashCode = prime * hashCode + mAccessType.ordinal();

        hashCode = prime * hashCode + mPurpose.ordinal();

        // Included only for SCREEN_LOCK, mirroring the condition in equals.
        if (mPurpose == PLUGIN_TYPE.SCREEN_LOCK) {
            hashCode = prime * hashCode + (mCredStorageShowLockSetting.booleanValue() ? 1 : 0);
        }

        hashCode = prime * hashCode + mPinTimeoutType.ordinal();

        // Included only for TIMEOUT, mirroring the condition in equals.
        if (mPinTimeoutType == PIN_TIMEOUT_TYPE.TIMEOUT) {
            hashCode = prime * hashCode + (TextUtils.isEmpty(this.mPinTimeoutValue) ? 0 :this.mPinTimeoutValue.hashCode());
        }
        return hashCode;
    }

    /**
     * Replaces each non-empty string with the placeholder "STRING_USED" and leaves null or empty
     * ones as they are. A masked instance therefore still shows which values were provided,
     * without their content. Enums and Booleans are kept unchanged.
     */
    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(this.mConfigName)) {
            this.mConfigName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mPackageName)) {
            this.mPackageName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mWhitelistApps)) {
            this.mWhitelistApps = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mExemptApps)) {
            this.mExemptApps = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mPinTimeoutValue)) {
            this.mPinTimeoutValue = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mCertAliasList)) {
            this.mCertAliasList = "STRING_USED";
        }
        // Each entry masks itself in place; a null or empty list is skipped.
        if (this.mCertificates != null && this.mCertificates.size() > 0) {
            for (CertificateConfiguration certificateConfiguration : this.mCertificates) {
                certificateConfiguration.maskFields();
            }
        }
    }

    public void setAccessType(ACCESS_TYPE paramCcmCfgAccessType) {
        this.mAccessType = paramCcmCfgAccessType;
    }

    public void setAuthType(Boolean paramBoolean) {
        this.mAuthType = paramBoolean;
    }

    public void setCertAliasList(String paramString) {
        this.mCertAliasList = paramString;
    }

    public void setCertificates(List<CertificateConfiguration> paramList) {
        this.mCertificates = paramList;
    }

    public void setConfigName(String paramString) {
        this.mConfigName = paramString;
    }

    public void setCredStorageShowLockSetting(Boolean paramBoolean) {
        this.mCredStorageShowLockSetting = paramBoolean;
    }

    public void setExemptApps(String paramString) {
        this.mExemptApps = paramString;
    }

    public void setIsEnabled(Boolean paramBoolean) {
        this.mIsEnabled = paramBoolean;
    }

    public void setPackageName(String paramString) {
        this.mPackageName = paramString;
    }

    public void setPinTimeoutType(PIN_TIMEOUT_TYPE paramCcmCfgPinTimeoutType) {
        this.mPinTimeoutType = paramCcmCfgPinTimeoutType;
    }

    public void setPinTimeoutValue(String paramString) {
        this.mPinTimeoutValue = paramString;
    }

    public void setPurpose(PLUGIN_TYPE paramCcmCfgPurpose) {
        this.mPurpose = paramCcmCfgPurpose;
    }

    /**
     * Sets the field read by getWhitelistApps, even though this setter's name differs from the
     * getter's.
     */
    public void setUcmPluginConfigWhitelistApp(String paramString) {
        this.mWhitelistApps = paramString;
    }
}
