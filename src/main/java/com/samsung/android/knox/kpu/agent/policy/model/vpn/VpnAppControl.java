/*
 * Holds a VPN type plus four app-list strings, a per-app list and a blacklist each in a DO and a
 * PO form, as plain mutable fields set and read through getters and setters. equals and hashCode
 * compare all five fields by value, and maskFields overwrites the app lists in place with a fixed
 * placeholder.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * Stores info on which apps can use the VPN connection
 */
public class VpnAppControl implements Maskable {

    private String mVpnType;
    private String mPerAppDOApps;
    private String mPerAppPOApps;
    private String mBlackListDOApps;
    private String mBlackListPOApps;

    public String getVpnType() {
        return mVpnType;
    }

    public void setVpnType(String vpnType) {
        mVpnType = vpnType;
    }

    public String getPerAppDOApps() {
        return mPerAppDOApps;
    }

    public void setPerAppDOApps(String perAppDOApps) {
        mPerAppDOApps = perAppDOApps;
    }

    public String getPerAppPOApps() {
        return mPerAppPOApps;
    }

    public void setPerAppPOApps(String perAppPOApps) {
        mPerAppPOApps = perAppPOApps;
    }

    public String getBlackListDOApps() {
        return mBlackListDOApps;
    }

    public void setBlackListDOApps(String blackListDOApps) {
        mBlackListDOApps = blackListDOApps;
    }

    public String getBlackListPOApps() {
        return mBlackListPOApps;
    }

    public void setBlackListPOApps(String blackListPOApps) {
        mBlackListPOApps = blackListPOApps;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field adds 0 when it is null or empty, so null and "" hash alike while equals still
        // tells them apart; with all five fields unset the result is 1 multiplied by 31 five
        // times, which is 28629151.
        result = prime * result + ((TextUtils.isEmpty(mVpnType)) ? 0 : mVpnType.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mPerAppDOApps)) ? 0 : mPerAppDOApps.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mPerAppPOApps)) ? 0 : mPerAppPOApps.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mBlackListDOApps)) ? 0 : mBlackListDOApps.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mBlackListPOApps)) ? 0 : mBlackListPOApps.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VpnAppControl)) {
            return false;
        }
        VpnAppControl other = (VpnAppControl) obj;
        // Objects.equals makes each comparison null-safe, so two instances with every field null
        // are equal; the fields compared here must stay the same as those hashed above.
        return Objects.equals(mVpnType, other.getVpnType())
                && Objects.equals(mPerAppDOApps, other.getPerAppDOApps())
                && Objects.equals(mPerAppPOApps, other.getPerAppPOApps())
                && Objects.equals(mBlackListDOApps, other.getBlackListDOApps())
                && Objects.equals(mBlackListPOApps, other.getBlackListPOApps());
    }

    @Override
    public void maskFields() {
        // Only non-null lists become "STRING_USED", so a masked object still shows which lists
        // were set but not their contents; mVpnType is left as is, and the earlier values cannot
        // be recovered afterwards.
        if (mPerAppDOApps != null) {
            mPerAppDOApps = "STRING_USED";
        }
        if (mPerAppPOApps != null) {
            mPerAppPOApps = "STRING_USED";
        }
        if (mBlackListDOApps != null) {
            mBlackListDOApps = "STRING_USED";
        }
        if (mBlackListPOApps != null) {
            mBlackListPOApps = "STRING_USED";
        }
    }

}
