// Stand-in for the device SDK's GenericVpnPolicy (one VPN vendor for one user): the VPN profiles
// (JSON, by profileName, in "profiles") and their settings and package lists kept in memory.
// Calls naming an unknown profile return -1 (false).
package com.samsung.android.knox.net.vpn;

import android.os.Bundle;

import com.samsung.android.knox.DeviceState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Profiles and package lists are stored without any permission check, while the device SDK throws
 * SecurityException when the calling app lacks the Knox VPN permission a method needs.
 */
public class GenericVpnPolicy {
    public final DeviceState state = new DeviceState();

    private Map<String, String> profiles() {
        return state.object("profiles", LinkedHashMap::new);
    }

    private int putCode(String profileName, String key, Object value) {
        return profiles().containsKey(profileName) ? state.putCode(key + ":" + profileName, value) : -1;
    }

    private int editPackages(String profileName, String key, String[] packageNames, boolean add) {
        if (!profiles().containsKey(profileName) || packageNames == null) {
            return -1;
        }
        List<String> list = Arrays.asList(packageNames);
        return (add ? state.addAll(key + ":" + profileName, list) : state.removeAll(key + ":" + profileName, list)) ? 0 : -1;
    }

    public int createVpnProfile(String profileJson) {
        String name = DeviceState.jsonString(profileJson, "KNOX_VPN_PARAMETERS", "profile_attribute", "profileName");
        if (name == null) {
            return -1;
        }
        profiles().put(name, profileJson);
        return 0;
    }

    public int removeVpnProfile(String profileName) {
        return profiles().remove(profileName) != null ? 0 : -1;
    }

    public List<String> getAllVpnProfiles() {
        return new ArrayList<>(profiles().values());
    }

    public int activateVpnProfile(String profileName, boolean enable) {
        return putCode(profileName, "activateVpnProfile", enable);
    }

    public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) {
        return putCode(profileName, "setAutoRetryOnConnectionError", enable) == 0;
    }

    public int addAllPackagesToVpn(String profileName) {
        return putCode(profileName, "addAllPackagesToVpn", true);
    }

    public int removeAllPackagesFromVpn(String profileName) {
        return putCode(profileName, "addAllPackagesToVpn", false);
    }

    public int addPackagesToVpn(String[] packageNames, String profileName) {
        return editPackages(profileName, "Packages", packageNames, true);
    }

    public int removePackagesFromVpn(String[] packageNames, String profileName) {
        return editPackages(profileName, "Packages", packageNames, false);
    }

    public int addAllContainerPackagesToVpn(int containerId, String profileName) {
        return putCode(profileName, "addAllContainerPackagesToVpn:" + containerId, true);
    }

    public int removeAllContainerPackagesFromVpn(int containerId, String profileName) {
        return putCode(profileName, "addAllContainerPackagesToVpn:" + containerId, false);
    }

    public int addContainerPackagesToVpn(int containerId, String[] packageNames, String profileName) {
        return editPackages(profileName, "ContainerPackages:" + containerId, packageNames, true);
    }

    public int removeContainerPackagesFromVpn(int containerId, String[] packageNames, String profileName) {
        return editPackages(profileName, "ContainerPackages:" + containerId, packageNames, false);
    }

    public int allowUsbTetheringOverVpn(String profileName, boolean enable, Bundle caCertificates) {
        return putCode(profileName, "allowUsbTetheringOverVpn", enable);
    }

    public int isUsbTetheringOverVpnEnabled(String profileName) {
        return state.get("allowUsbTetheringOverVpn:" + profileName, false) ? 1 : 0;
    }
}
