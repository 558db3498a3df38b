/*
 * Carries firmware-over-the-air update settings as nullable Booleans, filled by the setters. They
 * can be read back through typed getters or by string key through getAPIValue. A null field means
 * the setting was never supplied. The typed getters and isPolicyEnabled turn null into a default,
 * but getAPIValue returns the raw Boolean, null included.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firmware;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class FirmwareUpgradePolicy implements IPolicyModel, Maskable {
    public static final String FOTA_UPDATE_POLICY_BUNDLE_KEY = "doFotaUpdate";
    public static final String DO_FOTA_UPDATE_ISCONTROL_KEY = "doFotaUpdateIsControlled";
    public static final String DO_FOTA_UPDATE_RECOVERY_MODE_KEY = "doFotaUpdateRecoveryMode";
    public static final String DO_FOTA_UPDATE_INSTALL_LAUNCH_CLIENT_KEY = "doFotaUpdateInstallLaunchClient";
    public static final String DO_FOTA_UPDATE_OTA_KEY = "doFotaUpdateOTA";
    public static final String DO_FOTA_UPDATE_AUTO_UPDATE_KEY = "doFotaUpdateAutoUpdate";

    private Boolean mIsPolicyEnabled;
    private Boolean mAllowFotaOtaUpdate;
    private Boolean mAllowFotaRecoveryModeUpdate;
    private Boolean mAllowFotaAutoUpdate;
    private Boolean mEnableFotaUpdateInstallLaunchClient;

    @Override
    public boolean isPolicyEnabled() {
        // An unset flag (null) counts as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled.booleanValue();
    }

    @Override
    public Object getAPIValue(String key) {
        Object value = null;
        // A switch on a String throws NullPointerException when key is null. Keys not listed here,
        // including FOTA_UPDATE_POLICY_BUNDLE_KEY and DO_FOTA_UPDATE_ISCONTROL_KEY, fall through
        // and return null.
        switch (key) {
            case DO_FOTA_UPDATE_OTA_KEY:
                value = mAllowFotaOtaUpdate;
                break;
            case DO_FOTA_UPDATE_RECOVERY_MODE_KEY:
                value = mAllowFotaRecoveryModeUpdate;
                break;
            case DO_FOTA_UPDATE_AUTO_UPDATE_KEY:
                value = mAllowFotaAutoUpdate;
                break;
            case DO_FOTA_UPDATE_INSTALL_LAUNCH_CLIENT_KEY:
                value = mEnableFotaUpdateInstallLaunchClient;
        }

        return value;
    }

    /**
     * Every field is a Boolean, so masking has nothing to replace.
     */
    @Override
    public void maskFields() {
    }

    /* setter methods*/
    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        this.mIsPolicyEnabled = isPolicyEnabled;
    }

    public void setAllowFotaOtaUpdate(Boolean allowFotaOtaUpdate) {
        this.mAllowFotaOtaUpdate = allowFotaOtaUpdate;
    }

    public void setAllowFotaRecoveryModeUpdate(Boolean allowFotaRecoveryModeUpdate) {
        this.mAllowFotaRecoveryModeUpdate = allowFotaRecoveryModeUpdate;
    }

    public void setAllowFotaAutoUpdate(Boolean allowFotaAutoUpdate) {
        this.mAllowFotaAutoUpdate = allowFotaAutoUpdate;
    }

    public void setEnableFotaUpdateInstallLaunchClient(Boolean enableFotaUpdateInstallLaunchClient) {
        this.mEnableFotaUpdateInstallLaunchClient = enableFotaUpdateInstallLaunchClient;
    }

    /* getter methods*/
    public boolean isAllowFotaOtaUpdate() {
        return mAllowFotaOtaUpdate == null ? false : mAllowFotaOtaUpdate.booleanValue();
    }

    /**
     * Unlike the other getters, an unset recovery-mode flag defaults to true, not false.
     */
    public boolean isAllowFotaRecoveryModeUpdate() {
        return mAllowFotaRecoveryModeUpdate == null ? true : mAllowFotaRecoveryModeUpdate.booleanValue();
    }

    public boolean isAllowFotaAutoUpdate() {
        return mAllowFotaAutoUpdate == null ? false : mAllowFotaAutoUpdate.booleanValue();
    }

    public boolean isEnableFotaUpdateInstallLaunchClient() {
        return mEnableFotaUpdateInstallLaunchClient == null ? false : mEnableFotaUpdateInstallLaunchClient.booleanValue();
    }
}
