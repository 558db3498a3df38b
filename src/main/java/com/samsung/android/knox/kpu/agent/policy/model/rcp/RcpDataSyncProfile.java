/*
 * Holds one data-sync profile: a list of application names, a sync property name, optional custom
 * names that matter only when the CustomApp or CustomProperty marker is chosen, and a nullable
 * permission flag. equals and hashCode look at a custom name only when its marker selects it, so
 * leftover custom values do not set profiles apart. maskFields overwrites the custom names in
 * place, so equality and hashes computed afterwards no longer depend on what those names were.
 */
package com.samsung.android.knox.kpu.agent.policy.model.rcp;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Arrays;
import java.util.Objects;

public class RcpDataSyncProfile implements Maskable {
    public static final String CUSTOM_APP = "CustomApp";
    public static final String CUSTOM_PROPERTY = "CustomProperty";

    private String[] mApplicationNames;
    private String mCustomApplicationName;
    private String mDataSyncPropertyName;
    private String mCustomDataSyncPropertyName;
    private Boolean mAllowChangeSyncPolicy;

    /**
     * A null flag reads as true, so a profile that never set it allows changing the sync policy.
     */
    public boolean getAllowChangeSyncPolicy() {
        return mAllowChangeSyncPolicy != null ? mAllowChangeSyncPolicy
                : true;
    }

    public String[] getApplicationNames() {
        return mApplicationNames;
    }

    public String getCustomApplicationName() {
        return mCustomApplicationName;
    }

    public String getCustomDataSyncPropertyName() {
        return mCustomDataSyncPropertyName;
    }

    public String getDataSyncPropertyName() {
        return mDataSyncPropertyName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!(other instanceof RcpDataSyncProfile)) {
            return false;
        }

        RcpDataSyncProfile otherProfile = (RcpDataSyncProfile) other;

        // The application arrays must match element by element and in order. After that, the
        // custom application name counts only if the other array is null or contains CustomApp:
        // {"Mail"} with custom names "x" and "y" is still equal, while {"CustomApp"} with those
        // same names is not. The custom property name counts only for CustomProperty, and the flag
        // is compared raw, so null and TRUE differ here.
        return Arrays.equals(otherProfile.mApplicationNames, mApplicationNames)
                && (otherProfile.mApplicationNames != null
                        && !Arrays.asList(otherProfile.mApplicationNames).contains(
                                CUSTOM_APP)
                        || Objects.equals(otherProfile.mCustomApplicationName, mCustomApplicationName))
                && Objects.equals(otherProfile.mDataSyncPropertyName, mDataSyncPropertyName)
                && (!CUSTOM_PROPERTY.equals(otherProfile.mDataSyncPropertyName)
                        || Objects.equals(otherProfile.mCustomDataSyncPropertyName,
                                mCustomDataSyncPropertyName))
                && Objects.equals(otherProfile.mAllowChangeSyncPolicy, mAllowChangeSyncPolicy)
                ;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        if (mApplicationNames != null && mApplicationNames.length > 0) {
            for (String app : mApplicationNames) {
                // Null and empty entries both add 0. A CustomApp entry mixes in the custom name
                // right after itself, once for each occurrence.
                result = (prime * result) + (TextUtils.isEmpty(app) ? 0 : app.hashCode());
                if (CUSTOM_APP.equals(app)) {
                    result = (prime * result) + (TextUtils.isEmpty(mCustomApplicationName) ? 0
                            : mCustomApplicationName.hashCode());
                }
            }
        }

        result = (prime * result) + (TextUtils.isEmpty(mDataSyncPropertyName) ? 0
                : mDataSyncPropertyName.hashCode());
        // As in equals, the custom property name feeds the hash only when CustomProperty is the
        // selected property.
        if (CUSTOM_PROPERTY.equals(mDataSyncPropertyName)) {
            result = (prime * result) + (TextUtils.isEmpty(mCustomDataSyncPropertyName) ? 0
                    : mCustomDataSyncPropertyName.hashCode());
        }

        // Uses the defaulted getter, so a null flag hashes the same as true.
        result = (prime * result) + (getAllowChangeSyncPolicy() ? 1 : 0);
        return result;
    }

    @Override
    public void maskFields() {
        // Null or empty names are left alone. Any other value becomes the same placeholder and can
        // no longer be read back from this object.
        if (!TextUtils.isEmpty(mCustomApplicationName)) {
            mCustomApplicationName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mCustomDataSyncPropertyName)) {
            mCustomDataSyncPropertyName = "STRING_USED";
        }
    }

    public void setAllowChangeSyncPolicy(Boolean allowChangeSyncPolicy) {
        mAllowChangeSyncPolicy = allowChangeSyncPolicy;
    }

    public void setApplicationNames(String[] applicationNames) {
        mApplicationNames = applicationNames;
    }

    public void setCustomApplicationName(String customApplicationName) {
        mCustomApplicationName = customApplicationName;
    }

    public void setCustomDataSyncPropertyName(String customDataSyncPropertyName) {
        mCustomDataSyncPropertyName = customDataSyncPropertyName;
    }

    public void setDataSyncPropertyName(String dataSyncPropertyName) {
        mDataSyncPropertyName = dataSyncPropertyName;
    }
}
