// Stand-in for the device SDK's CustomDeviceManager: one process-wide instance whose system and
// settings managers share its in-memory state (a setting stored through one is read through the other).
package com.samsung.android.knox.custom;

import com.samsung.android.knox.DeviceState;
import com.samsung.android.knox.dex.DexManager;

public class CustomDeviceManager {
    private static CustomDeviceManager instance;

    public final DeviceState state = new DeviceState();

    public static synchronized CustomDeviceManager getInstance() {
        if (instance == null) {
            instance = new CustomDeviceManager();
        }
        return instance;
    }

    public SystemManager getSystemManager() {
        return state.object("getSystemManager", () -> new SystemManager(state));
    }

    public SettingsManager getSettingsManager() {
        return state.object("getSettingsManager", () -> new SettingsManager(state));
    }

    public DexManager getDexManager() {
        return state.object("getDexManager", DexManager::new);
    }
}
