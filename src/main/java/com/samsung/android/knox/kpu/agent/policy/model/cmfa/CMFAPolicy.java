/*
 * Holds a CMFA method string and an enabled flag, and exposes them through the policy-model and
 * masking interfaces. getAPIValue answers only the method key, isPolicyEnabled reads a missing
 * flag as disabled, and maskFields overwrites a non-empty method in place with a fixed marker.
 */
package com.samsung.android.knox.kpu.agent.policy.model.cmfa;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class CMFAPolicy implements IPolicyModel, Maskable {
    public static final String PO_CMFA_IS_CONTROLLED_KEY = "poCMFAIsControlled";
    public static final String PO_CMFA_METHOD = "poCMFAMethod";
    private String mCMFAMethod;
    private Boolean mIsEnabled;

    @Override // com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel
    public Object getAPIValue(String key) {
        // Any other key, including the is-controlled key, yields null, and a null key throws
        // NullPointerException here.
        if (!key.equals(PO_CMFA_METHOD)) {
            return null;
        }
        return this.mCMFAMethod;
    }

    public void setCMFAMethod(String cmfaMethod) {
        this.mCMFAMethod = cmfaMethod;
    }

    public String getCMFAMethod() {
        return this.mCMFAMethod;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.mIsEnabled = isEnabled;
    }

    @Override // com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel
    public boolean isPolicyEnabled() {
        Boolean bool = this.mIsEnabled;
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }

    @Override // com.samsung.android.knox.kpu.agent.policy.model.Maskable
    public void maskFields() {
        // A null or empty method is left as it is, so the marker shows only that a value was set.
        if (!TextUtils.isEmpty(this.mCMFAMethod)) {
            this.mCMFAMethod = "STRING_USED";
        }
    }
}
