// Stand-in for the device SDK's GlobalProxy: keeps the device-wide proxy in memory ("setGlobalProxy");
// setGlobalProxy answers 1 once the proxy is set (0 means it was not).
package com.samsung.android.knox.net;

import com.samsung.android.knox.DeviceState;

public class GlobalProxy {
    public final DeviceState state = new DeviceState();

    public int setGlobalProxy(ProxyProperties proxy) {
        return state.put("setGlobalProxy", proxy) ? 1 : 0;
    }
}
