// Stand-in for the device SDK's PeripheralManager: one process-wide instance keeping the enabled
// peripheral profile in memory ("enable", null when disabled) and whether the service was started
// ("start"); start() answers the listener with success.
package com.samsung.android.knox.ex.peripheral;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.knox.DeviceState;

public class PeripheralManager {
    private static PeripheralManager instance;

    public final DeviceState state = new DeviceState();

    public static synchronized PeripheralManager getInstance(Context context) {
        if (instance == null) {
            instance = new PeripheralManager();
        }
        return instance;
    }

    public int enable(Bundle profile) {
        return state.putCode("enable", new Bundle(profile));
    }

    public int disable() {
        state.put("start", false);
        return state.putCode("enable", null);
    }

    public boolean isEnabled() {
        return state.get("enable", null) != null;
    }

    public void start(PeripheralResultListener listener) {
        state.put("start", true);
        listener.onSuccess(new Bundle());
    }
}
