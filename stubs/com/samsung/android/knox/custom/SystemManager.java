// Stand-in for the device SDK's custom SystemManager: device settings kept in the
// CustomDeviceManager's in-memory state, shared with SettingsManager. powerOff() only records the
// request (state "powerOff" = number of requests).
package com.samsung.android.knox.custom;

import android.content.Intent;

import com.samsung.android.knox.DeviceState;

import java.util.ArrayList;
import java.util.List;

/**
 * The int setters answer 0 (success) whatever value they are given, with no permission or range
 * check, whereas the device SDK can answer an error code or throw SecurityException.
 */
public class SystemManager {
    private final DeviceState state;

    SystemManager(DeviceState state) {
        this.state = state;
    }

    /**
     * The device is never switched off here, unlike with the device SDK; the call only raises the
     * count under "powerOff" (absent, then 1, then 2).
     */
    public void powerOff() {
        state.put("powerOff", state.get("powerOff", 0) + 1);
    }

    public int setHardKeyIntentState(int keyState) {
        return state.putCode("setHardKeyIntentState", keyState);
    }

    public int setHardKeyIntentState(int keyState, int keyCode, int reportType, int flag) {
        return state.putCode("setHardKeyIntentState:" + keyCode + ":" + reportType, keyState);
    }

    public int getHardKeyIntentState(int keyCode, int reportType) {
        return state.get("setHardKeyIntentState:" + keyCode + ":" + reportType, state.get("setHardKeyIntentState", 0));
    }

    // Keeps the intent to broadcast (or the receiving package) for the key; null when disabled.
    public int setHardKeyIntentBroadcast(boolean enable, int keyCode, Intent intent, String packageName,
                                         boolean excludeExternal, boolean sendToAllUsers) {
        return state.putCode("setHardKeyIntentBroadcast:" + keyCode, !enable ? null : intent != null ? intent : packageName);
    }

    public int setLockScreenShortcut(int which, String className) {
        return state.putCode("setLockScreenShortcut:" + which, className);
    }

    public String getLockScreenShortcut(int which) {
        return state.get("setLockScreenShortcut:" + which, null);
    }

    public int setQuickPanelItems(List<Integer> items) {
        return state.putCode("setQuickPanelItems", new ArrayList<>(items));
    }

    public List<Integer> getQuickPanelItems() {
        return new ArrayList<>(state.get("setQuickPanelItems", new ArrayList<Integer>()));
    }

    public int setQuickPanelEditMode(int mode) {
        return state.putCode("setQuickPanelEditMode", mode);
    }

    public int setAudioVolume(int stream, int level) {
        return state.putCode("setAudioVolume:" + stream, level);
    }

    public int setForceAutoShutDownState(int autoState) {
        return state.putCode("setForceAutoShutDownState", autoState);
    }

    public int setForceAutoStartUpState(int autoState) {
        return state.putCode("setForceAutoStartUpState", autoState);
    }

    public int setKeyboardMode(int mode) {
        return state.putCode("setKeyboardMode", mode);
    }

    public int setUsbConnectionType(int type) {
        return state.putCode("setUsbConnectionType", type);
    }
}
