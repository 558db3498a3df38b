/*
 * Describes one DeX settings entry as an immutable value that can only be made through its
 * Builder. The constructor fills in defaults for the two flags: modify becomes true and hide
 * becomes false when they were not set. Equality and hashing both look at the stored value only
 * when the config type is SPECIFIC_VALUE. For ON, OFF, NA or a null type, two items with different
 * values still count as equal.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import java.util.Objects;

public class DexSettingsConfigItem {
    public final String mName;
    public final String mValue;
    public final CONFIG_TYPE mConfigType;
    public final Boolean mModify;
    public final Boolean mHide;

    private DexSettingsConfigItem(final Builder builder) {
        mName = builder.mName;
        mValue = builder.mValue;
        mConfigType = builder.mConfigType;
        // After construction mModify and mHide are never null, so the unboxing in hashCode cannot
        // throw here.
        mModify = builder.mModify != null ? builder.mModify : true;
        mHide = builder.mHide != null ? builder.mHide : false;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof DexSettingsConfigItem)) {
            return false;
        }

        final DexSettingsConfigItem dexSettingsConfigItem = (DexSettingsConfigItem) o;

        // The value is compared only for SPECIFIC_VALUE; the types are already known to be equal
        // at that point. For example, two ON items named the same, one with value "a" and one with
        // "b", are equal.
        return Objects.equals(this.mName, dexSettingsConfigItem.mName)
                && Objects.equals(this.mModify, dexSettingsConfigItem.mModify)
                && Objects.equals(this.mHide, dexSettingsConfigItem.mHide)
                && Objects.equals(this.mConfigType, dexSettingsConfigItem.mConfigType)
                && ((dexSettingsConfigItem.mConfigType != CONFIG_TYPE.SPECIFIC_VALUE)
                || Objects.equals(this.mValue, dexSettingsConfigItem.mValue));
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // A null name and an empty name hash the same even though equals tells them apart. That is
        // allowed, because unequal objects may share a hash.
        hash = hash * 31 + ((TextUtils.isEmpty(mName)) ? 0 : mName.hashCode());
        // The hash depends on enum order, so reordering CONFIG_TYPE changes every hash. Worked
        // case: null name, ON (ordinal 0), modify true, hide false gives 1→31→961→29792→923552.
        hash = hash * 31 + ((mConfigType == null) ? 0 : mConfigType.ordinal());
        hash = hash * 31 + ((mModify) ? 1 : 0);
        hash = hash * 31 + ((mHide) ? 1 : 0);
        // The value joins the hash only under the same condition equals uses, so items that equals
        // treats as equal always hash the same.
        if (mConfigType == CONFIG_TYPE.SPECIFIC_VALUE) {
            hash = hash * 31 + ((!TextUtils.isEmpty(mValue)) ? mValue.hashCode() : 0);
        }

        return hash;
    }

    /**
     * Each unset builder field stays null and is defaulted or kept by the constructor. build() may
     * be called again and gives a new item each time.
     */
    public static class Builder {

        private String mName;
        private CONFIG_TYPE mConfigType;
        private String mValue;
        private Boolean mModify;
        private Boolean mHide;

        public Builder() {

        }

        public DexSettingsConfigItem build() {
            return new DexSettingsConfigItem(this);
        }

        public Builder setConfigType(final CONFIG_TYPE configType) {
            mConfigType = configType;
            return this;
        }

        public Builder setHide(final Boolean hide) {
            mHide = hide;
            return this;
        }

        public Builder setModify(final Boolean modify) {
            mModify = modify;
            return this;
        }

        public Builder setName(final String name) {
            mName = name;
            return this;
        }

        public Builder setValue(final String value) {
            mValue = value;
            return this;
        }
    }

    public enum CONFIG_TYPE {
        ON,
        OFF,
        SPECIFIC_VALUE,
        NA
    }
}
