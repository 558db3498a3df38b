/*
 * Helpers around the Knox GenericVpnPolicy calls used for VPN policy work. getContainerId finds a
 * Knox container user id for the container package methods. Each other method wraps one
 * GenericVpnPolicy call, turns its integer result into a boolean, and catches any Throwable,
 * logging it and returning false. The package-list methods treat a null or empty array as nothing
 * to do and return true without calling the device. No method keeps state, so the caller passes
 * the GenericVpnPolicy and profile name on every call.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.knoxvpn;

import android.os.Bundle;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;

import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

public class KnoxVpnPolicyUtils extends MdmUtils {
    /**
     * Returns the first id from getKnoxIds(true) that is not a Secure Folder id; -1 means none was
     * found or the lookup threw, which includes a null persona service.
     */
    public static int getContainerId() {
        try {
            SemPersonaManager semPersonaManager = (SemPersonaManager) DeviceInfo.getContext().getSystemService("persona");
            for (int userId : semPersonaManager.getKnoxIds(true)) {
                if (!SemPersonaManager.isSecureFolderId(userId)) {
                    AppLog.info("KnoxVpnPolicyMDMUtils", "getContainerId : " + userId);
                    return userId;
                }
            }
        } catch (Throwable e) {
            AppLog.info("KnoxVpnPolicyMDMUtils", e.toString());
        }
        return -1;
    }

    public boolean activateVpn(GenericVpnPolicy genericVpnPolicy, String unifiedProfile, boolean activate) {
        try {
            AppLog.info("KnoxVpnPolicyMDMUtils", "@activateVpnProfile");
            int result = genericVpnPolicy.activateVpnProfile(unifiedProfile, activate);
            // Both 0 and 502 count as success here; every other wrapper accepts only 0.
            return result == 0 || result == 502;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    /**
     * userId selects the container user, as getContainerId returns it; the result is true only
     * when the call returns 0.
     */
    public boolean addContainerPackages(GenericVpnPolicy genericVpnPolicy, int userId, String[] packages, String unifiedProfile) {
        if (packages == null || packages.length == 0) {
            return true;
        }
        try {
            AppLog.info("KnoxVpnPolicyMDMUtils", "@addContainerPackagesToVpn");
            return genericVpnPolicy.addContainerPackagesToVpn(userId, packages, unifiedProfile) == 0;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    public boolean removeContainerPackages(GenericVpnPolicy genericVpnPolicy, int userId, String[] packages, String unifiedProfile) {
        if (packages == null || packages.length == 0) {
            return true;
        }
        try {
            AppLog.info("KnoxVpnPolicyMDMUtils", "@removeContainerPackagesFromVpn");
            return genericVpnPolicy.removeContainerPackagesFromVpn(userId, packages, unifiedProfile) == 0;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Takes no package list, so there is no empty-input shortcut and the call is always made.
     */
    public boolean addAllContainerPackages(GenericVpnPolicy genericVpnPolicy, int userId, String unifiedProfile) {
        try {
            AppLog.info("KnoxVpnPolicyMDMUtils", "@addAllContainerPackagesToVpn");
            return genericVpnPolicy.addAllContainerPackagesToVpn(userId, unifiedProfile) == 0;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    /**
     * caList is passed through unchanged; this is the only wrapper that writes no info log before
     * its call.
     */
    public boolean allowUsbTethering(GenericVpnPolicy genericVpnPolicy, String unifiedProfile, boolean allow, Bundle caList) {
        try {
            return genericVpnPolicy.allowUsbTetheringOverVpn(unifiedProfile, allow, caList) == 0;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Unlike removeContainerPackages, this version takes no user id, so the list applies to the
     * profile alone.
     */
    public boolean removePackages(GenericVpnPolicy genericVpnPolicy, String[] packages, String unifiedProfile) {
        if (packages == null || packages.length == 0) {
            return true;
        }
        try {
            AppLog.info("KnoxVpnPolicyMDMUtils", "@removePackagesFromVpn");
            return genericVpnPolicy.removePackagesFromVpn(packages, unifiedProfile) == 0;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    public boolean addAllPackages(GenericVpnPolicy genericVpnPolicy, String unifiedProfile) {
        try {
            AppLog.info("KnoxVpnPolicyMDMUtils", "@addAllPackagesToVpn");
            return genericVpnPolicy.addAllPackagesToVpn(unifiedProfile) == 0;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Mirrors removePackages: a null or empty list returns true, and otherwise only a 0 result
     * counts as success.
     */
    public boolean addPackages(GenericVpnPolicy genericVpnPolicy, String[] packages, String unifiedProfile) {
        if (packages == null || packages.length == 0) {
            return true;
        }
        try {
            AppLog.info("KnoxVpnPolicyMDMUtils", "@addPackagesToVpn");
            return genericVpnPolicy.addPackagesToVpn(packages, unifiedProfile) == 0;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns true only for a 0 result; any Throwable from the call is logged and returns false.
     */
    public boolean removeVpnProfile(GenericVpnPolicy genericVpnPolicy, String unifiedProfile) {
        try {
            AppLog.info("KnoxVpnPolicyMDMUtils", "@removeVpnProfile");
            return genericVpnPolicy.removeVpnProfile(unifiedProfile) == 0;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            return false;
        }
    }
}
