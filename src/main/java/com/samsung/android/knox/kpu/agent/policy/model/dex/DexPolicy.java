/*
 * Holds the DeX policy settings as nullable fields that the setters fill, and leaves each field
 * null until it is set. The boolean getters turn null into a default: a connection counts as
 * allowed, and every other flag counts as off. getAPIValue returns the raw field for four of the
 * key constants, so an unset field comes back as null there rather than as its default. maskFields
 * replaces a non-empty package list with a placeholder in place, then passes the call on to the
 * customization profile if one is set.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

/**
 * Class which represents the DeX model
 */
public class DexPolicy implements IPolicyModel, Maskable {

    //
    //  Keys used for the Bundle representation of the model.
    //

    public static final String DEX_ALLOW_CONNECTION_KEY = "doDexAllowConnection";
    /**
     * Only four of these keys are resolved by getAPIValue: the package list, connection, Ethernet
     * and virtual MAC keys. Each of the others, this one included, falls through to its default
     * and returns null.
     */
    public static final String DEX_CUSTOMIZATION_PROFILE_KEY = "profileDexCustomization";
    public static final String DEX_CUSTOM_PROFILE_NAME_KEY = "doDexCustomProfileName";
    public static final String DEX_DISABLE_PACKAGES_KEY = "doDexDisablePackages";
    public static final String DEX_ENFORCE_ETHERNET_KEY = "doDexEnforceEthernet";
    public static final String DEX_ENFORCE_VIRTUALMAC_KEY = "doDexEnforcevMAC";
    public static final String DEX_IS_CUSTOMIZED_KEY = "doDexIsCustomized";
    public static final String DEX_ISCONTROLLED_KEY = "doDexIsControlled";
    public static final String DEX_CONTROLS_KEY = "doDexControls";

    /**
     * Every field stays null until its setter runs, and null means not configured. The is*
     * getters, not the fields, decide what an unset value means.
     */
    private Boolean mDexConnectionEnabled;
    private DexCustomizationProfile mDexCustomProfile;
    private String mDisablePackagesList;
    private Boolean mEnforceEthernet;
    private Boolean mEnforceVMac;
    private Boolean mIsDexCustomizationEnabled;
    private Boolean mIsPolicyEnabled;

    @Override
    public Object getAPIValue(final String key) {
        // The switch on a String calls key.hashCode(), so a null key throws NullPointerException
        // instead of reaching the default branch.
        switch (key) {
            case DEX_DISABLE_PACKAGES_KEY:       return mDisablePackagesList;
            case DEX_ALLOW_CONNECTION_KEY:       return mDexConnectionEnabled;
            case DEX_ENFORCE_ETHERNET_KEY:       return mEnforceEthernet;
            case DEX_ENFORCE_VIRTUALMAC_KEY:     return mEnforceVMac;
            // Unknown keys land here and return null, as do the profile and customization keys. A
            // caller cannot tell these apart from a known key whose field is unset.
            default:                             return null;
        }
    }

    public DexCustomizationProfile getDexCustomProfile() {
        return mDexCustomProfile;
    }

    public String getDisablePackagesList() {
        return mDisablePackagesList;
    }

    public boolean isDexConnectionEnabled() {
        // Null counts as enabled, so a policy that never called setDexConnectionEnabled still
        // allows connections; only an explicit FALSE blocks them.
        return mDexConnectionEnabled == null || mDexConnectionEnabled;
    }

    public boolean isDexCustomizationEnabled() {
        // The other flags default the other way: null gives false, so each is on only after an
        // explicit TRUE.
        return mIsDexCustomizationEnabled != null && mIsDexCustomizationEnabled;
    }

    public boolean isEnforceEthernet() {
        return mEnforceEthernet != null && mEnforceEthernet;
    }

    public boolean isEnforceVMac() {
        return mEnforceVMac != null && mEnforceVMac;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled != null && mIsPolicyEnabled;
    }

    /**
     * Masking overwrites the data in place and cannot be undone, so anything that needs the real
     * package list must read it before this call.
     */
    public void maskFields() {
        // A null or empty list stays as it is, so a masked object still shows whether a list was
        // ever given.
        if (!TextUtils.isEmpty(mDisablePackagesList)) {
            mDisablePackagesList = "STRING_USED";
        }

        // A missing profile is skipped, so masking works whether or not a profile was set.
        if (mDexCustomProfile != null) {
            mDexCustomProfile.maskFields();
        }
    }

    /**
     * Passing null puts the field back to unset, which isDexConnectionEnabled reports as true.
     */
    public void setDexConnectionEnabled(final Boolean DexConnectionEnabled) {
        mDexConnectionEnabled = DexConnectionEnabled;
    }

    public void setDexCustomProfile(final DexCustomizationProfile dexCustomProfile) {
        mDexCustomProfile = dexCustomProfile;
    }

    public void setDexCustomizationEnabled(final Boolean dexCustomizationEnabled) {
        mIsDexCustomizationEnabled = dexCustomizationEnabled;
    }

    public void setDisablePackagesList(final String disablePackagesList) {
        mDisablePackagesList = disablePackagesList;
    }

    public void setEnforceEthernet(final Boolean enforceEthernet) {
        mEnforceEthernet = enforceEthernet;
    }

    public void setEnforceVMac(final Boolean enforceVMac) {
        mEnforceVMac = enforceVMac;
    }

    public void setPolicyEnabled(final Boolean policyEnabled) {
        mIsPolicyEnabled = policyEnabled;
    }
}
