// Stand-in for the device SDK's AdvancedRestrictionPolicy: settings kept in memory (delegation off by default).
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.DeviceState;

public class AdvancedRestrictionPolicy {
    public final DeviceState state = new DeviceState();

    public boolean allowBLE(boolean allow) {
        return state.put("allowBLE", allow);
    }

    public boolean allowFirmwareAutoUpdate(boolean allow) {
        return state.put("allowFirmwareAutoUpdate", allow);
    }

    public boolean allowRemoteControl(boolean allow) {
        return state.put("allowRemoteControl", allow);
    }

    public boolean allowWifiScanning(boolean allow) {
        return state.put("allowWifiScanning", allow);
    }

    public boolean setCCMode(boolean enable) {
        return state.put("setCCMode", enable);
    }

    public boolean setKnoxDelegationEnabled(boolean enable) {
        return state.put("setKnoxDelegationEnabled", enable);
    }

    public boolean isKnoxDelegationEnabled() {
        return state.get("setKnoxDelegationEnabled", false);
    }
}
