// Stand-in for the device SDK's BootBanner: the reboot banner setting and message kept in memory.
package com.samsung.android.knox.lockscreen;

import com.samsung.android.knox.DeviceState;

public class BootBanner {
    public final DeviceState state = new DeviceState();

    public boolean enableRebootBanner(boolean enable) {
        return enableRebootBanner(enable, null);
    }

    public boolean enableRebootBanner(boolean enable, String message) {
        state.put("enableRebootBanner:message", message);
        return state.put("enableRebootBanner", enable);
    }
}
