/*
 * Holds the on-demand and chaining flags, two profile names and a set of VpnProfile objects that
 * together make up a VPN configuration. The Boolean flags may stay null but read as false through
 * isOnDemand and isChaining, and both name setters strip whitespace before storing. maskFields
 * replaces both names with a placeholder and hands masking on to each profile in the set.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;
import java.util.Set;

/**
 * Stores the set of VPN profiles along with other VPN config settings
 */
public class VpnConfig implements Maskable {

    private Boolean mOnDemand;
    private String mProfileName;
    private String mProfile2Name;
    private Boolean mIsChaining;
    private Set<VpnProfile> mVpnProfiles;

    public boolean isOnDemand() {
        return Boolean.TRUE.equals(mOnDemand);
    }

    public void setOnDemand(Boolean isOnDemand) {
        mOnDemand = isOnDemand;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public void setProfileName(String profileName) {
        // Removes every run of whitespace anywhere in the name, not just at the ends, so "Corp VPN
        // 1" is stored as "CorpVPN1"; null and "" are stored unchanged.
        mProfileName = !TextUtils.isEmpty(profileName) ? profileName.replaceAll("\\s+", "") : profileName;
    }

    public String getProfile2Name() {
        return mProfile2Name;
    }

    public void setProfile2Name(String profile2Name) {
        mProfile2Name = (profile2Name != null && !profile2Name.isEmpty()) ? profile2Name.replaceAll("\\s+", "") : profile2Name;
    }

    public boolean isChaining() {
        return Boolean.TRUE.equals(mIsChaining);
    }

    public void setChaining(Boolean isChaining) {
        mIsChaining = isChaining;
    }

    public Set<VpnProfile> getVpnProfiles() {
        return mVpnProfiles;
    }

    public void setVpnProfiles(Set<VpnProfile> vpnProfiles) {
        mVpnProfiles = vpnProfiles;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses the null-as-false reading while equals compares the raw Boolean, so null
        // and FALSE hash alike but are unequal, which still keeps equal objects hashing equally.
        result = prime * result + (isOnDemand() ? 1 : 0);
        result = prime * result
                + ((TextUtils.isEmpty(mProfileName)) ? 0 : mProfileName.hashCode());
        result = prime * result
                + ((TextUtils.isEmpty(mProfile2Name)) ? 0 : mProfile2Name.hashCode());
        result = prime * result + (isChaining() ? 1 : 0);
        // The set's hash, like the set comparison in equals, depends on how VpnProfile defines
        // hashCode and equals.
        result = prime * result
                + ((mVpnProfiles == null) ? 0 : mVpnProfiles.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VpnConfig)) {
            return false;
        }
        VpnConfig other = (VpnConfig) obj;
        return Objects.equals(mOnDemand, other.mOnDemand)
                && Objects.equals(mProfileName, other.getProfileName())
                && Objects.equals(mProfile2Name, other.getProfile2Name())
                && Objects.equals(mIsChaining, other.mIsChaining)
                && Objects.equals(mVpnProfiles, other.getVpnProfiles());
    }

    @Override
    public void maskFields() {
        if (mProfileName != null) {
            mProfileName = "STRING_USED";
        }
        if (mProfile2Name != null) {
            mProfile2Name = "STRING_USED";
        }
        // Each profile is masked in place through the stored references, so the same profile
        // objects held anywhere else change too.
        if (mVpnProfiles != null && !mVpnProfiles.isEmpty()) {
            for (VpnProfile profile : mVpnProfiles) {
                profile.maskFields();
            }
        }
    }

}
