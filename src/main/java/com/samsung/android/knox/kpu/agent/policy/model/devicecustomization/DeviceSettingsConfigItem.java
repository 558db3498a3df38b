/*
 * One device settings entry: a name, a config type, an optional value, and modify and hide flags.
 * Instances are immutable and built through Builder, which fills in defaults for unset flags.
 * equals and hashCode count the value only when the type is SPECIFIC_VALUE, so an ON or OFF entry
 * is identified by its name, type and flags alone.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

import android.text.TextUtils;

import java.util.Objects;

public class DeviceSettingsConfigItem {
    public enum TARGET_PACKAGE_TYPE {
        SETTINGS,
        TELEPHONYUI,
        SETTINGSPROVIDER,
        INTELIGENCE
    }

    public enum CONFIG_TYPE {
        ON,
        OFF,
        SPECIFIC_VALUE,
        NA
    }

    public final String mName;
    public final String mValue;
    public final CONFIG_TYPE mConfigType;
    public final Boolean mModify;
    public final Boolean mHide;

    private DeviceSettingsConfigItem(Builder builder) {
        this.mName = builder.mName;
        this.mValue = builder.mValue;
        this.mConfigType = builder.mConfigType;
        // An unset modify flag becomes true and an unset hide flag becomes false, so after
        // construction neither field is ever null.
        this.mModify = builder.mModify == null? true: builder.mModify;
        this.mHide = builder.mHide == null? false: builder.mHide;
    }

    public static class Builder {
        private String mName;
        private String mValue;
        private CONFIG_TYPE mConfigType;
        private Boolean mModify;
        private Boolean mHide;

        public Builder() {
        }

        /**
         * Builder fields are copied at build time, so a builder can be changed and built again
         * without affecting items it has already built.
         */
        public DeviceSettingsConfigItem build() {
            return new DeviceSettingsConfigItem(this);
        }

        public Builder setConfigType(CONFIG_TYPE configType) {
            this.mConfigType = configType;
            return this;
        }

        public Builder setHide(Boolean hide) {
            this.mHide = hide;
            return this;
        }

        public Builder setModify(Boolean modify) {
            this.mModify = modify;
            return this;
        }

        public Builder setName(String name) {
            this.mName = name;
            return this;
        }

        public Builder setValue(String mValue) {
            this.mValue = mValue;
            return this;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof DeviceSettingsConfigItem)) {
            return false;
        }

        DeviceSettingsConfigItem item = (DeviceSettingsConfigItem) obj;
        // The value only counts for items that carry a specific value
        return Objects.equals(mName, item.mName) &&
                Objects.equals(mModify, item.mModify) &&
                Objects.equals(mHide, item.mHide) &&
                Objects.equals(mConfigType, item.mConfigType) &&
                (item.mConfigType != CONFIG_TYPE.SPECIFIC_VALUE || Objects.equals(mValue, item.mValue));
    }

    @Override
    public int hashCode() {
        // With a null name, type ON, modify true and hide false: 31, then 961 + 0 (ordinal of ON),
        // then 29791 + 1 = 29792, then 923552 + 0 = 923552.
        int result = 31 + (TextUtils.isEmpty(mName) ? 0 : mName.hashCode());
        result = result*31 + (mConfigType == null ? 0 : mConfigType.ordinal());

        // The constructor sets both flags, so these null checks always pass for built items.
        if (mModify != null) {
            result = result*31 + (mModify ? 1 : 0);
        }

        if (mHide != null) {
            result = result*31 + (mHide ? 1 : 0);
        }

        // The value is hashed only for SPECIFIC_VALUE, as in equals; a null and an empty value
        // both add 0, which keeps the hash consistent.
        if (mConfigType == CONFIG_TYPE.SPECIFIC_VALUE) {
            result = result*31 + (TextUtils.isEmpty(mValue) ?0 : mValue.hashCode());
        }
        return result;
    }

}
