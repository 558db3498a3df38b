// Stand-in for the device SDK's custom SettingsManager: device settings kept in the
// CustomDeviceManager's in-memory state, shared with SystemManager.
package com.samsung.android.knox.custom;

import com.samsung.android.knox.DeviceState;

public class SettingsManager {
    private final DeviceState state;

    SettingsManager(DeviceState state) {
        this.state = state;
    }

    public int getForceAutoStartUpState() {
        return state.get("setForceAutoStartUpState", 0);
    }

    public int setBrightness(int level) {
        return state.putCode("setBrightness", level);
    }

    public int setInputMethod(String className, boolean force) {
        return state.putCode("setInputMethod", className);
    }

    public int setMobileDataState(boolean enable) {
        return state.putCode("setMobileDataState", enable);
    }

    public int setProtectBatteryState(boolean enable) {
        return state.putCode("setProtectBatteryState", enable);
    }

    public int setSettingsHiddenState(boolean hidden, int item) {
        return state.putCode("setSettingsHiddenState:" + item, hidden);
    }

    /**
     * This only stores "language_country"; the real call changes the device's system locale.
     */
    public int setSystemLocale(String language, String country) {
        return state.putCode("setSystemLocale", language + "_" + country);
    }
}
