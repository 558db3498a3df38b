// Stand-in for the device SDK's RoamingPolicy: roaming data and voice call permissions kept in
// memory (allowed by default).
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.DeviceState;

public class RoamingPolicy {
    public final DeviceState state = new DeviceState();

    public boolean setRoamingData(boolean enable) {
        return state.put("setRoamingData", enable);
    }

    public boolean isRoamingDataEnabled() {
        return state.get("setRoamingData", true);
    }

    public boolean setRoamingVoiceCalls(boolean enable) {
        return state.put("setRoamingVoiceCalls", enable);
    }

    public boolean isRoamingVoiceCallsEnabled() {
        return state.get("setRoamingVoiceCalls", true);
    }
}
