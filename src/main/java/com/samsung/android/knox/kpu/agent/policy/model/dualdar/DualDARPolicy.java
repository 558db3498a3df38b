/*
 * Carries a DualDAR policy: an optional DualDARConfig, an enabled flag, and an inner-layer
 * password with its minimum length, all set through plain setters. Callers read values by key
 * through getAPIValue, check isPolicyEnabled, and can call maskFields to overwrite the password
 * and the restricted-app string in place with a fixed placeholder. Equality and hashing use the
 * config, the minimum length and the password but not the enabled flag.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dualdar;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class DualDARPolicy implements IPolicyModel, Maskable {

    /**
     * Of these keys, getAPIValue matches only the two DO password keys; the config itself is
     * looked up under the bare poDualDar and doDualDar literals instead.
     */
    public static final String PO_DUALDAR_IS_CONTROLLED = "poDualDarIsEnabled";
    public static final String DO_DUALDAR_IS_CONTROLLED = "doDualDarIsEnabled";
    public static final String PO_DUALDAR_TIMEOUT_TYPE = "poDualDarTimeoutType";
    public static final String DO_DUALDAR_TIMEOUT_TYPE = "doDualDarTimeoutType";
    public static final String PO_DUALDAR_TIMEOUT_VALUE = "poDualDarTimeoutValue";
    public static final String DO_DUALDAR_TIMEOUT_VALUE = "doDualDarTimeoutValue";
    public static final String PO_DUALDAR_RESTRICT_DE = "poDualDarRestrictDe";
    public static final String DO_DUALDAR_RESTRICT_DE = "doDualDarRestrictDe";
    public static final String PO_DUALDAR_RESTRICT_DE_APPS = "poDualDarRestrictDeApps";
    public static final String DO_DUALDAR_RESTRICT_DE_APPS = "doDualDarRestrictDeApps";
    public static final String DO_DUALDAR_PASSWORD_MIN_LENGTH = "doDualDarPasswordMinLength";
    public static final String DO_DUALDAR_SET_NEW_PASSWORD_INNER_LAYER = "doDualDarSetNewPasswordInnerLayer";

    private DualDARConfig mDualDARConfig;
    private Boolean mIsEnabled;
    private Integer mInnerPwdMinLen;
    private String mInnerPwd;

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof DualDARPolicy)) {
            return false;
        }
        DualDARPolicy model = (DualDARPolicy) obj;
        return Objects.equals(model.mDualDARConfig, mDualDARConfig)
                && Objects.equals(model.mInnerPwdMinLen, mInnerPwdMinLen)
                && Objects.equals(model.mInnerPwd, mInnerPwd);
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        hashCode = 31 * hashCode + (mDualDARConfig == null ? 0 : mDualDARConfig.hashCode());
        hashCode *= 31;
        // The Integer value is added directly, e.g. with no config, minimum length 8 and no
        // password the hash runs 31, 969, 30039.
        hashCode += mInnerPwdMinLen == null ? 0 : mInnerPwdMinLen;
        hashCode *= 31;
        hashCode += TextUtils.isEmpty(mInnerPwd)? 0 : mInnerPwd.hashCode();
        return hashCode;
    }

    @Override
    public boolean isPolicyEnabled() {
        // An enabled flag that was never set, or was set to null, reads as disabled.
        return mIsEnabled == null? false: mIsEnabled;
    }

    @Override
    public void maskFields() {
        if(mDualDARConfig != null) {
            // The config is immutable, so masking builds a replacement; timeoutInfo reapplies the
            // NO_LOCKOUT rule and keeps the stored timeout value, while the restricted-app string
            // becomes the placeholder even if it was null or empty.
            mDualDARConfig = new DualDARConfig.Builder().timeoutInfo(mDualDARConfig.mTimeoutType, mDualDARConfig.mTimeoutValue)
                    .restrictDeInfo(mDualDARConfig.mRestrictDe, "STRING_USED")
                    .build();
        }
        if(!TextUtils.isEmpty(mInnerPwd)) {
            mInnerPwd = "STRING_USED";
        }
    }

    @Override
    public Object getAPIValue(String key) {
        switch (key) {
            // Both config keys return the same stored DualDARConfig instance.
            case "poDualDar":
            case "doDualDar":
                return mDualDARConfig;
            case DualDARPolicy.DO_DUALDAR_PASSWORD_MIN_LENGTH:
                return mInnerPwdMinLen;
            case DualDARPolicy.DO_DUALDAR_SET_NEW_PASSWORD_INNER_LAYER:
                return mInnerPwd;
            default:
                // Any other key yields null, including the timeout and restrict keys declared
                // above.
                return null;
        }
    }

    public void setEnabled(Boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public DualDARConfig getDualDARConfig() {
        return mDualDARConfig;
    }

    public void setDualDARConfig(DualDARConfig DualDARConfig) {
        mDualDARConfig = DualDARConfig;
    }

    public String getInnerPassword() {
        return mInnerPwd;
    }

    public void setInnerPassword(String password) {
        this.mInnerPwd = password;
    }

    public Integer getPasswordMinLengthForInner() {
        return mInnerPwdMinLen;
    }

    public void setPasswordMinLengthForInner(Integer minLength) {
        this.mInnerPwdMinLen = minLength;
    }
}
