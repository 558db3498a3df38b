/*
 * Aggregates the key-mapping policy: three nullable enable flags, a list of per-key bindings, and
 * one optional generic configuration each for the push-to-talk, top and side keys. getAPIValue
 * fetches a member by a key string. The is...Enabled methods turn the nullable flags into plain
 * booleans. maskFields walks every configuration held and masks each in place. The DO_ and PO_
 * constants give paired key names, though some exist only with the DO_ prefix.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.ArrayList;
import java.util.List;

public class KeyMappingPolicy implements IPolicyModel, Maskable {

    public static final String DO_KEY_MAPPING_IS_CONTROLLED_KEY = "doDevControlKeyMappingIsControlled";
    public static final String DO_KEY_MAPPING_CONFIGS_BUNDLE_ARR_KEY = "profileDevControlKeyMappingConfigurations";
    public static final String DO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY = "doDevControlKeyMappingIsControlledforMSTeams";
    public static final String DO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY = "doDevControlPTTKeyMappingForApplication";
    public static final String DO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY = "doDevControlTopKeyMappingForApplication";
    public static final String DO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY = "doDevControlSideKeyMappingForApplication";
    public static final String DO_KEY_MAPPING_GENERIC_IS_CONTROL_KEY = "doDevControlKeyMappingGenericIsControlled";

    public static final String PO_KEY_MAPPING_IS_CONTROLLED_KEY = "poDevControlKeyMappingIsControlled";
    public static final String PO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY = "poDevControlKeyMappingIsControlledforMSTeams";
    public static final String PO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY = "poDevControlPTTKeyMappingForApplication";
    public static final String PO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY = "poDevControlTopKeyMappingForApplication";
    public static final String PO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY = "poDevControlSideKeyMappingForApplication";

    /**
     * Each flag is a distinct single bit, so flags combine with | and are tested with &. For
     * example, FLAG_GENERIC | FLAG_GENERIC_TOP is 0x09, and 0x09 & FLAG_MSTEAMS is 0.
     */
    public static final int FLAG_GENERIC = 0x01;
    public static final int FLAG_MSTEAMS = 0x02;
    public static final int FLAG_GENERIC_PTT = 0x04;
    public static final int FLAG_GENERIC_TOP = 0x08;
    public static final int FLAG_GENERIC_SIDE = 0x10;

    /**
     * These flags are boxed so each can be unset (null) as well as true or false. The accessors
     * below read null as false, so callers never unbox a null.
     */
    private Boolean mIsGenericPolicyEnabled;
    private Boolean mIsMSTeamsPolicyEnabled;
    private Boolean mIsPolicyEnabled;
    /**
     * Starts as an empty list rather than null, but setKeyMappingConfigs can replace it with null,
     * which maskFields checks for.
     */
    private List<KeyMappingConfiguration> mKeyMappingConfigs = new ArrayList<>();
    private KeyMappingGenericPTTConfiguration mKeyMappingGenericPTTConfiguration;
    private KeyMappingGenericSideConfiguration mKeyMappingGenericSideConfiguration;
    private KeyMappingGenericTopConfiguration mKeyMappingGenericTopConfiguration;

    @Override
    public Object getAPIValue(String key) {
        Object value = null;
        switch (key) {
            case KeyMappingPolicy.DO_KEY_MAPPING_GENERIC_IS_CONTROL_KEY:
                value = this.mKeyMappingConfigs;
                break;
            case KeyMappingPolicy.DO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY:
            case KeyMappingPolicy.PO_KEY_MAPPING_GENERIC_PTT_BUNDLE_KEY:
                value = this.mKeyMappingGenericPTTConfiguration;
                break;
            case KeyMappingPolicy.DO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY:
            case KeyMappingPolicy.PO_KEY_MAPPING_FOR_MS_TEAM_IS_CONTROL_KEY:
                value = this.mIsMSTeamsPolicyEnabled;
                break;
            case KeyMappingPolicy.DO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY:
            case KeyMappingPolicy.PO_KEY_MAPPING_GENERIC_TOP_BUNDLE_KEY:
                value = this.mKeyMappingGenericTopConfiguration;
                break;
            case KeyMappingPolicy.DO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY:
            case KeyMappingPolicy.PO_KEY_MAPPING_GENERIC_SIDE_BUNDLE_KEY:
                value = this.mKeyMappingGenericSideConfiguration;
                break;
        }
        return value;
    }

    public List<KeyMappingConfiguration> getKeyMappingConfigs() {
        // Returns the held list itself, not a copy, so changes made through it change this policy.
        return mKeyMappingConfigs;
    }

    public KeyMappingGenericPTTConfiguration getKeyMappingGenericPTTConfiguration() {
        return mKeyMappingGenericPTTConfiguration;
    }

    public KeyMappingGenericSideConfiguration getKeyMappingGenericSideConfiguration() {
        return mKeyMappingGenericSideConfiguration;
    }

    public KeyMappingGenericTopConfiguration getKeyMappingGenericTopConfiguration() {
        return mKeyMappingGenericTopConfiguration;
    }

    public boolean isGenericPolicyEnabled() {
        // A flag that was never set (null) reads as false; the two methods below use the same
        // rule.
        return mIsGenericPolicyEnabled == null ? false : mIsGenericPolicyEnabled;
    }

    public boolean isMSTeamsPolicyEnabled() {
        return mIsMSTeamsPolicyEnabled == null ? false : mIsMSTeamsPolicyEnabled;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    @Override
    public void maskFields() {
        // Null and empty lists are skipped. Each binding is masked in place, so the list keeps the
        // same element objects with changed contents.
        if (mKeyMappingConfigs != null && mKeyMappingConfigs.size() > 0) {
            for (KeyMappingConfiguration keyMappingConfiguration : mKeyMappingConfigs) {
                keyMappingConfiguration.maskFields();
            }
        }
        // Each generic configuration is optional and is masked only when present. A null member is
        // left null.
        if (mKeyMappingGenericPTTConfiguration != null) {
            mKeyMappingGenericPTTConfiguration.maskFields();
        }
        if (mKeyMappingGenericTopConfiguration != null) {
            mKeyMappingGenericTopConfiguration.maskFields();
        }
        if (mKeyMappingGenericSideConfiguration != null) {
            mKeyMappingGenericSideConfiguration.maskFields();
        }
    }

    public void setGenericPolicyEnabled(Boolean genericPolicyEnabled) {
        mIsGenericPolicyEnabled = genericPolicyEnabled;
    }

    /**
     * Stores the given reference as is, including null. Later changes to the caller's list show up
     * in this policy.
     */
    public void setKeyMappingConfigs(List<KeyMappingConfiguration> keyMappingConfigs) {
        mKeyMappingConfigs = keyMappingConfigs;
    }

    public void setKeyMappingGenericPTTConfiguration(KeyMappingGenericPTTConfiguration keyMappingGenericPTTConfiguration) {
        mKeyMappingGenericPTTConfiguration = keyMappingGenericPTTConfiguration;
    }

    public void setKeyMappingGenericSideConfiguration(KeyMappingGenericSideConfiguration keyMappingGenericSideConfiguration) {
        mKeyMappingGenericSideConfiguration = keyMappingGenericSideConfiguration;
    }

    public void setKeyMappingGenericTopConfiguration(KeyMappingGenericTopConfiguration keyMappingGenericTopConfiguration) {
        mKeyMappingGenericTopConfiguration = keyMappingGenericTopConfiguration;
    }

    /**
     * Null is accepted and later reads as false through isMSTeamsPolicyEnabled, while getAPIValue
     * returns it unchanged as null.
     */
    public void setMSTeamsPolicyEnabled(Boolean MSTeamsPolicyEnabled) {
        mIsMSTeamsPolicyEnabled = MSTeamsPolicyEnabled;
    }

    public void setPolicyEnabled(Boolean policyEnabled) {
        mIsPolicyEnabled = policyEnabled;
    }
}
