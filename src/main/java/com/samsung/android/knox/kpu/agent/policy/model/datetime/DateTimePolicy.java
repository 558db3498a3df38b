/*
 * Carries whether date and time changes are allowed and whether the policy is on, both as nullable
 * Booleans. getAPIValue exposes only the change-allowed value, raw, while getAllowDateTimeChange
 * and isPolicyEnabled substitute defaults for null.
 */
package com.samsung.android.knox.kpu.agent.policy.model.datetime;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class DateTimePolicy implements IPolicyModel, Maskable {
    public static final String DO_DATE_TIME_CHANGE_IS_ALLOWED_KEY = "doDateTimeChangeIsAllowed";
    public static final String DO_DATE_TIME_IS_CONTROLLED_KEY = "doDateTimeChangePolicyIsControlled";
    public static final String DO_DATE_TIME_NTP_SERVER_KEY = "doDateTimeNTPServer";
    private Boolean mAllowDateTimeChange;
    private Boolean mIsEnabled;

    @Override // com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel
    public Object getAPIValue(String key) {
        // The is-controlled and NTP-server keys also return null here, and a null key throws
        // NullPointerException.
        if (!key.equals(DO_DATE_TIME_CHANGE_IS_ALLOWED_KEY)) {
            return null;
        }
        return this.mAllowDateTimeChange;
    }

    public void setPolicyEnabled(Boolean isEnabled) {
        this.mIsEnabled = isEnabled;
    }

    public void setAllowDateTimeChange(Boolean allowDateTimeChange) {
        this.mAllowDateTimeChange = allowDateTimeChange;
    }

    @Override // com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel
    public boolean isPolicyEnabled() {
        Boolean bool = this.mIsEnabled;
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }

    /**
     * An unset value reads as allowed, which is the opposite default from isPolicyEnabled.
     */
    public boolean getAllowDateTimeChange() {
        Boolean bool = this.mAllowDateTimeChange;
        if (bool == null) {
            return true;
        }
        return bool.booleanValue();
    }

    /**
     * Nothing is masked because the class holds no strings, so both Booleans stay unchanged.
     */
    @Override // com.samsung.android.knox.kpu.agent.policy.model.Maskable
    public void maskFields() {
    }
}
