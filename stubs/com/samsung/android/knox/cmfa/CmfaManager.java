// Stand-in for the device SDK's CmfaManager: keeps the enabled configuration in memory under
// "enable" (null once disabled).
package com.samsung.android.knox.cmfa;

import com.samsung.android.knox.DeviceState;

public class CmfaManager {
    public final DeviceState state = new DeviceState();

    public int enable(String json) {
        return state.putCode("enable", json);
    }

    public int disable() {
        return state.putCode("enable", null);
    }
}
