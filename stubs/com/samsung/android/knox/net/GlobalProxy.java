// Stand-in for the device SDK's GlobalProxy: keeps the device-wide proxy in memory ("setGlobalProxy").
package com.samsung.android.knox.net;

import com.samsung.android.knox.DeviceState;

public class GlobalProxy {
    public final DeviceState state = new DeviceState();

    public int setGlobalProxy(ProxyProperties proxy) {
        return state.putCode("setGlobalProxy", proxy);
    }
}
