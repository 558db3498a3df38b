/*
 * Holds one top-level configuration: schema version, profile name, a verbose flag, a premium
 * license key and three nested policy objects for device owner, profile owner and app separation.
 * Fields are filled through plain setters with no validation and read back through getters.
 * maskFields overwrites the two identifying strings in place and then passes the call down to each
 * nested policy that is set. Because the class is Serializable, each nested policy object that is
 * non-null must also be serializable for Java serialization of the whole tree to succeed.
 */
package com.samsung.android.knox.kpu.agent.policy.model;

import android.text.TextUtils;

import java.io.Serializable;

public class KPUConfigurations implements Serializable, Maskable {

    /**
     * Nested policy groups; any of the three may be null, and both maskFields and callers of the
     * getters must handle that.
     */
    private AppSeparationPolicy appSeparationPolicy;

    private DeviceOwnerPolicy doPolicy;

    private ProfileOwnerPolicy poPolicy;

    private String mSchemaVersion;

    private String mProfileName;

    /**
     * Primitive flag, so an unset value reads as false.
     */
    private boolean mVerboseMode;

    private String mKpePremiumLicenseKey;

    public AppSeparationPolicy getAppSeparationPolicy() {
        return appSeparationPolicy;
    }

    public DeviceOwnerPolicy getDoPolicy() {
        return doPolicy;
    }

    public String getKpePremiumLicenseKey() {
        return mKpePremiumLicenseKey;
    }

    public ProfileOwnerPolicy getPoPolicy() {
        return poPolicy;
    }

    public String getProfilename() {
        return mProfileName;
    }

    public String getSchemaVersion() {
        return mSchemaVersion;
    }

    public boolean isVerboseMode() {
        return mVerboseMode;
    }

    /**
     * Masking is destructive: after this call the original profile name and license key cannot be
     * recovered from this object, so read them first if they are needed.
     */
    @Override
    public void maskFields() {
        // A null or empty value is left as is, so an absent value stays distinguishable from a
        // supplied one, which becomes "STRING_USED".
        if (!TextUtils.isEmpty(mProfileName)) {
            mProfileName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mKpePremiumLicenseKey)) {
            mKpePremiumLicenseKey = "STRING_USED";
        }
        // Each nested policy masks its own fields; a null group is skipped rather than created.
        if (doPolicy != null) {
            doPolicy.maskFields();
        }
        if (poPolicy != null) {
            poPolicy.maskFields();
        }
        if(appSeparationPolicy != null)
        {
            appSeparationPolicy.maskFields();
        }
    }

    public void setAppSeparationPolicy(AppSeparationPolicy appSeparationPolicy) {
        this.appSeparationPolicy = appSeparationPolicy;
    }

    public void setDoPolicy(DeviceOwnerPolicy doPolicy) {
        this.doPolicy = doPolicy;
    }

    public void setKpePremiumLicenseKey(String kpePremiumLicenseKey) {
        mKpePremiumLicenseKey = kpePremiumLicenseKey;
    }

    public void setPoPolicy(ProfileOwnerPolicy poPolicy) {
        this.poPolicy = poPolicy;
    }

    public void setProfileName(String profileName) {
        mProfileName = profileName;
    }

    public void setSchemaVersion(String schemaVersion) {
        mSchemaVersion = schemaVersion;
    }

    public void setVerboseMode(boolean verboseMode) {
        mVerboseMode = verboseMode;
    }


    /**
     * Key names as string constants; editing a value changes the name that any code using the
     * constant looks for.
     */
    public static final String PROFILE_NAME_KEY = "profileName";
    public static final String VERBOSE_MODE_KEY = "verboseMode";
    public static final String SCHEMA_VERSION_KEY = "schemaVersion";
    public static final String DEVICE_POLICY_KEY = "doPolicies";
    public static final String PROFILE_POLICY_KEY = "poPolicies";
    public static final String APPSEP_POLICY_KEY ="appSepPolicies";
    public static final String PREMIUM_LICENSE_KEY_KEY = "kpePremiumLicenseKey";
    public static final String ON_PREM_ENV_KEY = "isOnPremiseOnly";
}
