/*
 * Models the Bluetooth device-control policy: an enabled flag, a discoverable flag, and string
 * arrays for allowed profiles and for the UUID block and allow lists. getAPIValue hands out the
 * raw stored values by key. The typed getters substitute defaults for unset values, so the two
 * routes can give different answers for the same field. Masking leaves every field unchanged.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.bluetooth;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class BluetoothPolicy implements IPolicyModel, Maskable {
    public static final String DEV_CTRL_BT_ALLOW_PROFILES = "doDevControlsBtProfiles";
    public static final String DEV_CTRL_BT_DEVICE_DISCOVERABLE = "doDevControlBtDeviceDiscoverable";
    public static final String DEV_CTRL_BT_IS_CONTROLLED = "doDevControlsBtIsControlled";
    public static final String DEV_CTRL_BT_LIMIT_PAIRING = "doDevControlBtLimitPairing";
    public static final String DEV_CTRL_BT_LIMIT_SCAN = "doDevControlBtLimitScan";
    public static final String DEV_CTRL_BT_UUID_RESTRICTION_BLACKLIST = "doDevControlsBtUUIDRestrictionBlacklist";
    public static final String DEV_CTRL_BT_UUID_RESTRICTION_WHITELIST = "doDevControlsBtUUIDRestrictionWhitelist";
    private Boolean mBtDeviceDiscoverableMode;
    private String[] mBtProfiles;
    private String[] mBtUUIDRestrictionBlacklist;
    private String[] mBtUUIDRestrictionWhitelist;
    private Boolean mIsPolicyEnabled;

    public Object getAPIValue(String key) {
        // Switching on a String needs a non-null key. The case labels repeat the constant values
        // literally, so renaming a constant without its label stops that key from matching. The
        // is-controlled, limit-pairing and limit-scan keys fall to default and return null.
        switch (key) {
            case "doDevControlsBtProfiles":
                return this.mBtProfiles;
            case "doDevControlBtDeviceDiscoverable":
                return this.mBtDeviceDiscoverableMode;
            case "doDevControlsBtUUIDRestrictionBlacklist":
                return this.mBtUUIDRestrictionBlacklist;
            case "doDevControlsBtUUIDRestrictionWhitelist":
                return this.mBtUUIDRestrictionWhitelist;
            default:
                return null;
        }
    }

    public String[] getBluetoothProfiles() {
        String[] profiles = this.mBtProfiles;
        // Null and empty arrays both become a one-element array holding an empty string, so this
        // getter always returns at least one element.
        if (profiles == null || profiles.length == 0) {
            return new String[]{""};
        }
        return profiles;
    }

    public boolean getBtDeviceDiscoverableMode() {
        Boolean discoverableMode = this.mBtDeviceDiscoverableMode;
        // An unset mode reads as discoverable.
        if (discoverableMode == null) {
            return true;
        }
        return discoverableMode.booleanValue();
    }

    public String[] getBtUuidRestrictionBlacklist() {
        String[] blacklist = this.mBtUUIDRestrictionBlacklist;
        // Only null is replaced with the single NONE entry. An empty array is returned as is,
        // unlike in the profile getter.
        if (blacklist == null) {
            return new String[]{"NONE"};
        }
        return blacklist;
    }

    public String[] getBtUuidRestrictionWhitelist() {
        String[] whitelist = this.mBtUUIDRestrictionWhitelist;
        // Same rule as the block list: null becomes the single NONE entry.
        if (whitelist == null) {
            return new String[]{"NONE"};
        }
        return whitelist;
    }

    public boolean isPolicyEnabled() {
        Boolean isPolicyEnabled = this.mIsPolicyEnabled;
        // An unset flag means the policy is disabled.
        if (isPolicyEnabled == null) {
            return false;
        }
        return isPolicyEnabled.booleanValue();
    }

    public void maskFields() {
    }

    public void setBluetoothProfiles(String[] profiles) {
        this.mBtProfiles = profiles;
    }

    public void setBtDeviceDiscoverableMode(Boolean discoverableMode) {
        this.mBtDeviceDiscoverableMode = discoverableMode;
    }

    public void setBtUUIDRestrictionBlacklist(String[] blacklist) {
        this.mBtUUIDRestrictionBlacklist = blacklist;
    }

    public void setBtUUIDRestrictionWhitelist(String[] whitelist) {
        this.mBtUUIDRestrictionWhitelist = whitelist;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        this.mIsPolicyEnabled = isPolicyEnabled;
    }
}
