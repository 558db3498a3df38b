/*
 * Stores a device admin whitelist policy as an enabled flag plus one whitelist string. getAPIValue
 * returns the whitelist for either the profile-owner or the device-owner whitelist key, and null
 * for any other key. maskFields hides the whitelist by swapping a non-empty value for a
 * placeholder; it leaves null or empty values as they are.
 */
package com.samsung.android.knox.kpu.agent.policy.model.deviceadmin;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

/**
 * This class is used to model Device admin whitelist policies.
 */
public class DeviceAdminWhitelistPolicy implements IPolicyModel, Maskable {
    private Boolean mIsPolicyEnabled;

    public static final String PO_DA_ISCONTROLLED_KEY = "poDeviceAdminIsControlled";
    public static final String PO_DA_WHITE_LISTING = "poDeviceAdminWhitelist";
    public static final String DO_DA_ISCONTROLLED_KEY = "doDeviceAdminIsControlled";
    public static final String DO_DA_WHITE_LISTING = "doDeviceAdminWhitelist";

    private String mDeviceAdminWhitelist;

    @Override
    public boolean isPolicyEnabled() {
        // A flag that was never set (null) counts as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled.booleanValue();
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    public String getDeviceAdminWhitelist() {
        return mDeviceAdminWhitelist;
    }

    public void setDeviceAdminWhitelist(String deviceAdminWhitelist) {
        this.mDeviceAdminWhitelist = deviceAdminWhitelist;
    }

    @Override
    public Object getAPIValue(String apiName) {
        Object apiVal = null;
        // A null apiName makes the String switch throw NullPointerException. The controlled-flag
        // keys return null.
        switch (apiName) {
        case PO_DA_WHITE_LISTING:
        case DO_DA_WHITE_LISTING:
            apiVal = mDeviceAdminWhitelist;
            break;
        }

        return apiVal;
    }

    @Override
    public void maskFields() {
        // Replace a non-empty whitelist with a placeholder string.
        if (!TextUtils.isEmpty(mDeviceAdminWhitelist)) {
            mDeviceAdminWhitelist = "STRING_USED";
        }
    }
}
