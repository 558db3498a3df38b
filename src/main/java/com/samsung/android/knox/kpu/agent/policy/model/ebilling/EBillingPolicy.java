/*
 * Carries an e-billing policy: APN config names and APN profiles, VPN profile names and a
 * VPN-package map, a roaming flag, an app list string with its scope, and an enabled flag, all set
 * through setters that store the caller's references. maskFields overwrites each non-empty string,
 * list and map with a placeholder and hands APN profiles to their own masking. equals compares
 * every data field except the enabled flag, while hashCode reads a subset; getAPIValue exposes
 * nothing and returns null.
 */
package com.samsung.android.knox.kpu.agent.policy.model.ebilling;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnProfile;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EBillingPolicy implements IPolicyModel, Maskable {

    public static final String PO_EBILLING_IS_CONTROLLED = "poEBillingIsControlled";
    public static final String DO_EBILLING_IS_CONTROLLED = "doEBillingIsControlled";
    public static final String PO_EBILLING_VPN_PROFILES = "poEBillingVpnProfiles";
    public static final String DO_EBILLING_VPN_PROFILES = "doEBillingVpnProfiles";
    public static final String PO_EBILLING_APN_CONFIGS = "poEBillingApnConfigs";
    public static final String DO_EBILLING_APN_CONFIGS = "doEBillingApnConfigs";
    public static final String PO_EBILLING_ROAMING = "poEBillingRoaming";
    public static final String DO_EBILLING_ROAMING = "doEBillingRoaming";
    public static final String PO_EBILLING_ADD_ALL_APPS = "poEBillingAddAllApps";
    public static final String PO_EBILLING_APPS = "poEBillingApps";
    public static final String DO_EBILLING_APPS = "doEBillingApps";

    private List<String> mApnConfigs;
    private List<ApnProfile> mApnProfiles;
    private Boolean mRoamingAllowed;
    private Map<String, String> mVpnPackageMap;
    private List<String> mVpnProfiles;
    private String mApps;
    /**
     * Defaults to SELECTED_APPLICATIONS, so a policy whose scope was never set contributes ordinal
     * 1 to the hash.
     */
    private APPS_SCOPE mAppsScope = APPS_SCOPE.SELECTED_APPLICATIONS;
    private Boolean mIsEnabled;

    @Override
    public boolean equals(Object obj) {
        // There is no identity shortcut; the same instance still compares equal because every
        // field matches itself.
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof EBillingPolicy)) {
            return false;
        }
        EBillingPolicy model = (EBillingPolicy) obj;
        return Objects.equals(mApnConfigs, model.mApnConfigs)
                && Objects.equals(mVpnProfiles, model.mVpnProfiles)
                && Objects.equals(mVpnPackageMap, model.mVpnPackageMap)
                && Objects.equals(mRoamingAllowed, model.mRoamingAllowed)
                && mAppsScope == model.mAppsScope
                && Objects.equals(mApnProfiles, model.mApnProfiles)
                && Objects.equals(mApps, model.mApps);
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        hashCode *= 31;
        // Null and empty collections both add 0 here, although equals tells them apart.
        hashCode += (mVpnProfiles == null || mVpnProfiles.isEmpty()) ? 0 : mVpnProfiles.hashCode();
        hashCode *= 31;
        hashCode += (mVpnPackageMap == null || mVpnPackageMap.isEmpty()) ? 0 : mVpnPackageMap.hashCode();
        hashCode *= 31;
        hashCode += (mApnConfigs == null || mApnConfigs.isEmpty()) ? 0 : mApnConfigs.hashCode();
        hashCode *= 31;
        hashCode += mRoamingAllowed == null ? 0 : mRoamingAllowed.hashCode();
        hashCode *= 31;
        // Worked example: with every field unset and the default scope, the value runs 31, 961,
        // 29791, 923521, 28629151, then 28629152 after the ordinal, and ends at 887503712.
        hashCode += mAppsScope.ordinal();
        hashCode *= 31;
        hashCode += TextUtils.isEmpty(mApps) ? 0 : mAppsScope.hashCode();
        return hashCode;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled == null? false: mIsEnabled;
    }

    @Override
    public void maskFields() {
        // Null or empty strings and collections are left as they are, so after masking a field
        // still shows whether it was present.
        if(!TextUtils.isEmpty(mApps)) {
            mApps = "STRING_USED";
        }
        if(mVpnProfiles != null && !mVpnProfiles.isEmpty()) {
            // Lists are replaced, not cleared, so the caller's original list objects are
            // untouched; the new singleton lists are immutable, and add or set calls on what
            // getVpnProfiles() or getApnConfigs() then return throw UnsupportedOperationException.
            mVpnProfiles = Collections.singletonList("STRING_USED");
        }
        if(mApnConfigs != null && !mApnConfigs.isEmpty()) {
            mApnConfigs = Collections.singletonList("STRING_USED");
        }
        // Each profile is masked through its own maskFields; the list itself is not replaced or
        // resized here, and an empty list skips the loop.
        if(mApnProfiles != null) {
            for (ApnProfile profile : mApnProfiles) {
                profile.maskFields();
            }
        }
        // All package entries collapse into a single masked entry
        if(mVpnPackageMap != null && !mVpnPackageMap.isEmpty()) {
            // Unlike the lists, the map is emptied in place, so any other holder of the same map
            // object, such as whoever passed it to setVpnPackageMap, sees the single masked entry
            // too.
            mVpnPackageMap.clear();
            mVpnPackageMap.put("STRING_USED", "STRING_USED");
        }
    }

    @Override
    public Object getAPIValue(String key) {
        return null;
    }

    /**
     * The primitive argument is boxed, so after any call mIsEnabled is non-null.
     */
    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return mIsEnabled == null? false: mIsEnabled;
    }

    public List<String> getVpnProfiles() {
        return mVpnProfiles;
    }

    public void setVpnProfiles(List<String> vpnProfiles) {
        mVpnProfiles = vpnProfiles;
    }

    public Map<String, String> getVpnPackageMap() {
        return mVpnPackageMap;
    }

    public void setVpnPackageMap(Map<String, String> vpnPackageMap) {
        this.mVpnPackageMap = vpnPackageMap;
    }

    public List<String> getApnConfigs() {
        return mApnConfigs;
    }

    public void setApnConfigs(List<String> apnConfigs) {
        this.mApnConfigs = apnConfigs;
    }

    /**
     * An unset roaming flag reads as not allowed here, but equals and hashCode still see it as
     * null.
     */
    public boolean isRoamingAllowed() {
        return mRoamingAllowed == null? false: mRoamingAllowed;
    }

    public void setRoamingAllowed(boolean isAllowed) {
        this.mRoamingAllowed = isAllowed;
    }

    public APPS_SCOPE getAppsScope() {
        return mAppsScope;
    }

    public void setAppsScope(APPS_SCOPE apps) {
        this.mAppsScope = apps;
    }

    public String getApps() {
        return mApps;
    }

    public void setApps(String apps) {
        this.mApps = apps;
    }

    public List<ApnProfile> getApnProfiles() {
        return mApnProfiles;
    }

    public void setApnProfiles(List<ApnProfile> apnProfiles) {
        this.mApnProfiles = apnProfiles;
    }

    public enum APPS_SCOPE {
        ALL_APPLICATIONS,
        SELECTED_APPLICATIONS
    }
}
