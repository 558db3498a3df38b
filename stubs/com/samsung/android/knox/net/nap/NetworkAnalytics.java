// Stand-in for the device SDK's NetworkAnalytics: the registered monitor profiles (JSON, by
// profile_name) kept in memory ("profiles").
package com.samsung.android.knox.net.nap;

import com.samsung.android.knox.DeviceState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkAnalytics {
    public final DeviceState state = new DeviceState();

    private Map<String, String> profiles() {
        return state.object("profiles", LinkedHashMap::new);
    }

    public int registerNetworkMonitorProfile(String profileJson) {
        String name = DeviceState.jsonString(profileJson, "NETWORK_ANALYTICS_PARAMETERS", "profile_attribute", "profile_name");
        if (name == null) {
            return -1;
        }
        profiles().put(name, profileJson);
        return 0;
    }

    public int unregisterNetworkMonitorProfile(String profileName) {
        return profiles().remove(profileName) != null ? 0 : -1;
    }

    public List<String> getNetworkMonitorProfiles() {
        return new ArrayList<>(profiles().values());
    }
}
