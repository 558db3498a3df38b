// Stand-in for the device SDK's WifiPolicy: Wi-Fi restrictions, blocked networks and SSID lists kept
// in memory; networks are added through the framework's WifiManager.
package com.samsung.android.knox.net.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.samsung.android.knox.DeviceState;

import java.util.Arrays;
import java.util.List;

/**
 * The stub itself checks no permission before storing a setting, whereas the device SDK throws
 * SecurityException when the calling app lacks the Knox permission a method requires.
 */
public class WifiPolicy {
    private final Context context;
    public final DeviceState state = new DeviceState();

    public WifiPolicy(Context context) {
        this.context = context;
    }

    public boolean activateWifiSsidRestriction(boolean activate) {
        return state.put("activateWifiSsidRestriction", activate);
    }

    public boolean isWifiSsidRestrictionActive() {
        return state.get("activateWifiSsidRestriction", false);
    }

    public boolean addBlockedNetwork(String ssid) {
        return state.add("BlockedNetworks", ssid);
    }

    public boolean removeBlockedNetwork(String ssid) {
        return state.remove("BlockedNetworks", ssid);
    }

    public List<String> getBlockedNetworks() {
        return state.copy("BlockedNetworks");
    }

    public boolean addWifiSsidsToBlackList(List<String> ssids) {
        return state.addAll("WifiSsidBlackList", ssids);
    }

    public boolean clearWifiSsidsFromBlackList() {
        return state.clear("WifiSsidBlackList");
    }

    public boolean allowWifiApSettingUserModification(boolean allow) {
        return state.put("allowWifiApSettingUserModification", allow);
    }

    public boolean setAutomaticConnectionToWifi(boolean enable) {
        return state.put("setAutomaticConnectionToWifi", enable);
    }

    public boolean setMinimumRequiredSecurity(int security) {
        return state.put("setMinimumRequiredSecurity", security);
    }

    public boolean setPasswordHidden(boolean hidden) {
        return state.put("setPasswordHidden", hidden);
    }

    public boolean setWifiApSetting(String ssid, String security, String password) {
        return state.put("setWifiApSetting", Arrays.asList(ssid, security, password));
    }

    public int setAdvancedWifiConfig(String ssid, String roamBand, int roamTrigger, int roamDelta, int roamScanPeriod,
            boolean dhcpRenewalControl, boolean disableNetworkBlacklisting) {
        return state.putCode("setAdvancedWifiConfig:" + ssid,
                Arrays.asList(roamBand, roamTrigger, roamDelta, roamScanPeriod, dhcpRenewalControl, disableNetworkBlacklisting));
    }

    public int removeAdvancedWifiConfig(String ssid) {
        state.values.remove("setAdvancedWifiConfig:" + ssid);
        return 0;
    }

    public boolean setWifiStateChangeAllowed(boolean allow) {
        return state.put("setWifiStateChangeAllowed", allow);
    }

    @SuppressWarnings("deprecation")
    public int addNetworkWithRandomizationState(WifiConfiguration config, boolean randomize) {
        config.macRandomizationSetting = randomize ? WifiConfiguration.RANDOMIZATION_PERSISTENT : WifiConfiguration.RANDOMIZATION_NONE;
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);
    }
}
