/*
 * Holds an immutable set of DualDAR settings (timeout type and value, a restrict flag and an app
 * list string), filled through the nested Builder and read from public final fields. Builder
 * setters can be called in any order before build(), which copies the builder's current values
 * into a new instance; equality and hashing use the timeout value and the two restrict fields.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dualdar;

import android.text.TextUtils;

import java.util.Objects;

public class DualDARConfig {

    /**
     * For NO_LOCKOUT this is -1; for any other type it is whatever was passed to timeoutInfo,
     * which may be null.
     */
    public final Long mTimeoutValue;
    public final boolean mRestrictDe;
    public final String mRestrictDeApps;
    public final TIMEOUT_TYPE mTimeoutType;

    public enum TIMEOUT_TYPE {
        NO_LOCKOUT,
        SPECIFIED_VALUE
    }

    private DualDARConfig(Builder builder) {
        this.mTimeoutValue = builder.mTimeoutValue;
        this.mRestrictDe = builder.mRestrictDe;
        this.mRestrictDeApps = builder.mRestrictDeApps;
        this.mTimeoutType = builder.mTimeoutType;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof DualDARConfig)) {
            return false;
        }
        DualDARConfig config = (DualDARConfig) obj;
        return Objects.equals(config.mTimeoutValue, mTimeoutValue)
                && Objects.equals(config.mRestrictDe, mRestrictDe)
                && Objects.equals(config.mRestrictDeApps, mRestrictDeApps);
    }

    @Override
    public int hashCode() {
        int result = 1;
        // mTimeoutValue may be null. timeoutInfo guarantees a non-null value only for NO_LOCKOUT.
        result = 31 * result + Objects.hashCode(mTimeoutValue);
        // Worked example: NO_LOCKOUT (value -1, whose Long hash is 0), restrictDe true and no apps
        // gives 31, then 962, then 29822.
        result = 31 * result + (mRestrictDe? 1 : 0);
        // Null and empty app strings both add 0 here.
        result = 31 * result + (TextUtils.isEmpty(mRestrictDeApps)? 0: mRestrictDeApps.hashCode());
        return result;
    }

    public static class Builder {
        private Long mTimeoutValue;
        private boolean mRestrictDe;
        private String mRestrictDeApps;
        private TIMEOUT_TYPE mTimeoutType;

        public Builder restrictDeInfo(boolean restrictDe, String restrictDeApps) {
            mRestrictDe = restrictDe;
            mRestrictDeApps = restrictDeApps;
            return this;
        }

        public Builder timeoutInfo(TIMEOUT_TYPE timeoutType, Long timeoutValue) {
            mTimeoutValue = timeoutValue;
            // NO_LOCKOUT overrides any caller value with -1L, so the timeoutValue argument is
            // discarded for that type.
            if(timeoutType == TIMEOUT_TYPE.NO_LOCKOUT) {
                mTimeoutValue = -1L;
            }
            mTimeoutType = timeoutType;
            return this;
        }

        public DualDARConfig build() {
            return new DualDARConfig(this);
        }
    }
}
