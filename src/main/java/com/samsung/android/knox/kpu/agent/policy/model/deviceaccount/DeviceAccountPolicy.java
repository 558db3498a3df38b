/*
 * Stores the device account addition policy: a policy-enabled flag, an account-addition flag and a
 * set of per-account-type rules. getAPIValue maps string keys to stored values. The profile-owner
 * and device-owner addition keys both return the same flag, and any other key returns null.
 * maskFields rebuilds the rule set with each accounts string replaced by a placeholder, keeping
 * each rule's type and mode.
 */
package com.samsung.android.knox.kpu.agent.policy.model.deviceaccount;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to model Device Account Addition policies and settings.
 */
public class DeviceAccountPolicy implements IPolicyModel, Maskable {
    /**
     * Boxed so that "never set" (null) can be told apart from false; isPolicyEnabled reads null as
     * false.
     */
    private Boolean mIsPolicyEnabled;

    public static final String PO_DEVICE_ACCOUNT_POLICY_ISCONTROLLED_KEY = "poDeviceAccountPolicyIsControlled";
    public static final String DO_DEVICE_ACCOUNT_POLICY_ISCONTROLLED_KEY = "doDeviceAccountPolicyIsControlled";
    public static final String PO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY = "poDeviceAccountAdditionIsEnabled";
    public static final String DO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY = "doDeviceAccountAdditionIsEnabled";
    public static final String DEVICE_ACCOUNT_POLICY_CONFIGS_KEY = "profileDeviceAccountPolicyConfigurations";

    public static final String DEVICE_ACCOUNT_POLICY_CONFIG_KEY = "profileDeviceAccountPolicyConfiguration";
    public static final String DEVICE_ACCOUNT_POLICY_ADD_ACCOUNT_TYPE_KEY = "profileDeviceAccountPolicyAddAccountType";
    public static final String DEVICE_ACCOUNT_POLICY_ADD_ACCOUNTS_TO_ADDITION_LIST_KEY = "profileDeviceAccountPolicyAddAccountsToAdditionList";

    private Boolean mIsDeviceAccountAdditionEnabled;

    /**
     * Set membership relies on DeviceAccountAdditionConfig's value equality, so identical rules
     * are kept only once.
     */
    private Set<DeviceAccountAdditionConfig> mDeviceAccountAdditionConfigs;

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled.booleanValue();
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    public Set<DeviceAccountAdditionConfig> getDeviceAccountAdditionConfigs() {
        // Returns the stored set itself, so changes a caller makes to it also change this policy.
        return mDeviceAccountAdditionConfigs;
    }

    public void setDeviceAccountAdditionConfigs(Set<DeviceAccountAdditionConfig> deviceAccountAdditionConfigs) {
        mDeviceAccountAdditionConfigs = deviceAccountAdditionConfigs;
    }

    public boolean isDeviceAccountAdditionEnabled() {
        return mIsDeviceAccountAdditionEnabled == null ? false : mIsDeviceAccountAdditionEnabled.booleanValue();
    }

    public void setDeviceAccountAdditionEnabled(Boolean isDeviceAccountAdditionEnabled) {
        this.mIsDeviceAccountAdditionEnabled = isDeviceAccountAdditionEnabled;
    }

    @Override
    public Object getAPIValue(String apiName) {
        Object apiVal = null;
        // A switch on a String throws NullPointerException for a null apiName. The controlled-flag
        // keys and the single-configuration keys fall through and yield null.
        switch (apiName) {
        case DO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY:
        case PO_DEVICE_ACCOUNT_ADDITION_ISENABLED_KEY:
            apiVal = this.mIsDeviceAccountAdditionEnabled;
            break;
        case DEVICE_ACCOUNT_POLICY_CONFIGS_KEY:
            apiVal = this.mDeviceAccountAdditionConfigs;
            break;
        }

        return apiVal;
    }

    @Override
    public void maskFields() {
        // Replace the accounts of every configuration with a placeholder string.
        if (mDeviceAccountAdditionConfigs != null && mDeviceAccountAdditionConfigs.size() > 0) {
            // Masking can merge rules. For example, two BLACKLIST rules for one account type with
            // different accounts both become the placeholder, compare equal, and leave one entry.
            Set<DeviceAccountAdditionConfig> maskedConfigs = new HashSet<>();
            for (DeviceAccountAdditionConfig config : mDeviceAccountAdditionConfigs) {
                maskedConfigs.add(new DeviceAccountAdditionConfig.Builder().setAccountType(config.mAccountType)
                        .setAccounts("STRING_USED").setConfigType(config.mConfigType)
                        .build());
            }
            // The configs have final fields, so masking swaps in a new set rather than editing the
            // old one.
            mDeviceAccountAdditionConfigs = maskedConfigs;
        }
    }
}
