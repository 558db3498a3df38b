/*
 * Groups two plugin configurations, a general one and a dev-lock one, with nullable enable flags
 * whose getters fall back to defaults. getAPIValue lets a caller fetch either configuration by a
 * string key. Each DO-prefixed key and its PO-prefixed twin select the same field. maskFields
 * masks this object's own name strings and then delegates to whichever configurations are present.
 */
package com.samsung.android.knox.kpu.agent.policy.model.ucm;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class UcmPolicy implements IPolicyModel, Maskable {

    /**
     * Keys naming the policy's settings; of these, getAPIValue handles only the four bundle keys.
     */
    public static final String DO_UCM_DEV_LOCK_BUNDLE_KEY =
            "doUcmPolicyDevLock";
    public static final String DO_UCM_DEV_LOCK_CONFIG_NAME_KEY =
            "doUcmPolicyDevLockConfigName";
    public static final String DO_UCM_DEV_LOCK_SHOW_SETTING_KEY =
            "doUcmPolicyDevLockShowSetting";
    public static final String DO_UCM_DEV_LOCK_ENABLED =
            "doUcmPolicyDevLockEnable";
    public static final String DO_UCM_IS_CONTROLLED =
            "doUcmPolicyIsControlled";
    public static final String DO_UCM_PLUGIN_BUNDLE_KEY =
            "doUcmPolicyPlugin";
    public static final String DO_UCM_PLUGIN_CONFIG_NAME_KEY =
            "doUcmPolicyPluginConfigName";
    public static final String DO_UCM_PLUGIN_ENABLED =
            "doUcmPolicyPluginEnabled";
    public static final String PO_UCM_DEV_LOCK_BUNDLE_KEY =
            "poUcmPolicyDevLock";
    public static final String PO_UCM_DEV_LOCK_CONFIG_NAME_KEY =
            "poUcmPolicyDevLockConfigName";
    public static final String PO_UCM_DEV_LOCK_SHOW_SETTING_KEY =
            "poUcmPolicyDevLockShowSetting";
    public static final String PO_UCM_DEV_LOCK_ENABLED =
            "poUcmPolicyDevLockEnable";
    public static final String PO_UCM_IS_CONTROLLED =
            "poUcmPolicyIsControlled";
    public static final String PO_UCM_PLUGIN_BUNDLE_KEY =
            "poUcmPolicyPlugin";
    public static final String PO_UCM_PLUGIN_CONFIG_NAME_KEY =
            "poUcmPolicyPluginConfigName";
    public static final String PO_UCM_PLUGIN_ENABLED =
            "poUcmPolicyPluginEnabled";
    public static final String UCM_CERTIFICATE_BUNDLE_ARR_KEY =
            "configCertificates";
    public static final String UCM_PLUGIN_CONFIGURATION_BUNDLE_ARR_KEY =
            "configUcmPlugins";

    /**
     * The three name and display fields are transient, so default Java serialization skips them.
     */
    private transient String mConfigName;

    private transient String mDevLockConfigName;
    private transient Boolean mDevLockShowSetting;

    private Boolean mIsDevLockEnabled;
    private Boolean mIsPluginEnabled;
    private UcmPluginConfiguration mPluginConfigurationDevLock;
    private UcmPluginConfiguration mPluginConfiguration;


    /**
     * Both plugin bundle keys return mPluginConfiguration, and both dev-lock bundle keys return
     * mPluginConfigurationDevLock. Any other key, including the enabled and name keys, returns
     * null. A null key throws NullPointerException, as any switch on a String does.
     */
    @Override
    public Object getAPIValue(String policyParameterField) {
        Object value = null;
        switch (policyParameterField) {
            case DO_UCM_PLUGIN_BUNDLE_KEY:
            case PO_UCM_PLUGIN_BUNDLE_KEY:
                value = this.mPluginConfiguration;
                break;
            case DO_UCM_DEV_LOCK_BUNDLE_KEY:
            case PO_UCM_DEV_LOCK_BUNDLE_KEY:
                value = this.mPluginConfigurationDevLock;
                break;
        }
        return value;
    }

    public String getConfigName() {
        return this.mConfigName;
    }

    public String getDevLockConfigName() {
        return this.mDevLockConfigName;
    }

    /**
     * Unset reads as true, whereas the enable flags below read unset as false.
     */
    public boolean getDevLockShowSetting() {
        return mDevLockShowSetting == null ? true : this.mDevLockShowSetting;
    }

    public UcmPluginConfiguration getPluginConfiguration() {
        return this.mPluginConfiguration;
    }

    public UcmPluginConfiguration getPluginConfigurationDevLock() {
        return this.mPluginConfigurationDevLock;
    }

    public boolean isDevLockEnabled() {
        return mIsDevLockEnabled == null ? false : this.mIsDevLockEnabled;
    }

    public boolean isPluginEnabled() {
        return mIsPluginEnabled == null ? false : this.mIsPluginEnabled;
    }

    /**
     * Null means never set and reads as disabled.
     */
    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }
    /**
     * Masks the two name strings with the same "STRING_USED" placeholder used by
     * UcmPluginConfiguration. It then masks the nested configurations in place, so the objects
     * held here are changed, not copies.
     */
    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(this.mDevLockConfigName)) {
            this.mDevLockConfigName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mConfigName)) {
            this.mConfigName = "STRING_USED";
        }

        if (this.mPluginConfigurationDevLock != null) {
            mPluginConfigurationDevLock.maskFields();
        }
        if (this.mPluginConfiguration != null) {
            mPluginConfiguration.maskFields();
        }
    }

    public void setConfigName(String paramString) {
        this.mConfigName = paramString;
    }

    public void setDevLockConfigName(String paramString) {
        this.mDevLockConfigName = paramString;
    }

    public void setDevLockEnable(Boolean paramBoolean) {
        this.mIsDevLockEnabled = paramBoolean;
    }

    /**
     * Takes a primitive, so once this is called the field is boxed and never null again, and
     * getDevLockShowSetting stops using its true default.
     */
    public void setDevLockShowSetting(boolean paramBoolean) {
        this.mDevLockShowSetting = paramBoolean;
    }

    public void setPluginConfiguration(UcmPluginConfiguration paramUcmPluginConfiguration) {
        this.mPluginConfiguration = paramUcmPluginConfiguration;
    }

    public void setPluginConfigurationDevLock(UcmPluginConfiguration paramUcmPluginConfiguration) {
        this.mPluginConfigurationDevLock = paramUcmPluginConfiguration;
    }

    public void setPluginEnable(Boolean paramBoolean) {
        this.mIsPluginEnabled = paramBoolean;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled){this.mIsPolicyEnabled = isPolicyEnabled;}
    /**
     * Backs isPolicyEnabled and setPolicyEnabled. It stays null, and so reads as false, until
     * setPolicyEnabled is given a value.
     */
    private Boolean mIsPolicyEnabled;
}
