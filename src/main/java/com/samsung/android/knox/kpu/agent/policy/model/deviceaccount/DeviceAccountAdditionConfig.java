/*
 * Holds one account-addition rule as an immutable value: an account type, an accounts string and a
 * blacklist or whitelist mode. Instances come only from the nested Builder, whose three fields the
 * private constructor copies. Equality and hashing compare all three fields by value, so equal
 * rules collapse to one entry when stored in a hash set.
 */
package com.samsung.android.knox.kpu.agent.policy.model.deviceaccount;

import android.text.TextUtils;

import java.util.Objects;

/**
 * This class represents a generic model of the Device Account Addition configuration, as per the KPU generic model.
 */
public class DeviceAccountAdditionConfig {
    public enum CONFIG_TYPE {
        BLACKLIST, WHITELIST
    };

    public final String mAccountType;
    public final String mAccounts;
    public final CONFIG_TYPE mConfigType;

    private DeviceAccountAdditionConfig(Builder builder) {
        mAccountType = builder.mAccountType;
        mAccounts = builder.mAccounts;
        mConfigType = builder.mConfigType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof DeviceAccountAdditionConfig)) {
            return false;
        }

        DeviceAccountAdditionConfig other = (DeviceAccountAdditionConfig) obj;

        if (!Objects.equals(mAccountType, other.mAccountType)) {
            return false;
        }

        if (!Objects.equals(mAccounts, other.mAccounts)) {
            return false;
        }

        if (!Objects.equals(mConfigType, other.mConfigType)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null and an empty string both add 0 here, though equals tells them apart; unequal
        // objects are allowed to share a hash.
        result = prime * result + (TextUtils.isEmpty(mAccountType) ? 0 : mAccountType.hashCode());
        result = prime * result + (TextUtils.isEmpty(mAccounts) ? 0 : mAccounts.hashCode());
        // The ordinal is stable from run to run, unlike an enum's identity hash: BLACKLIST adds 0
        // and WHITELIST adds 1.
        result = prime * result + (mConfigType != null ? mConfigType.ordinal() : 0);
        return result;
    }

    public static class Builder {
        private String mAccountType;
        private String mAccounts;
        private CONFIG_TYPE mConfigType;

        public Builder setAccountType(String accountType) {
            mAccountType = accountType;
            return this;
        }

        public Builder setAccounts(String accounts) {
            mAccounts = accounts;
            return this;
        }

        public Builder setConfigType(CONFIG_TYPE configType) {
            mConfigType = configType;
            return this;
        }

        /**
         * No field is checked, so any setter left uncalled leaves its field null in the result.
         */
        public DeviceAccountAdditionConfig build() {
            return new DeviceAccountAdditionConfig(this);
        }
    }
}
