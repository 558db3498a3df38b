// Stand-in for the device SDK's ContainerConfigurationPolicy: container settings kept in memory
// (cross-profile intent filters in the list "addCrossProfileIntentFilter").
package com.samsung.android.knox.container;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;

import com.samsung.android.knox.DeviceState;

public class ContainerConfigurationPolicy {
    public final DeviceState state = new DeviceState();

    public void addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
        state.add("addCrossProfileIntentFilter", filter);
    }

    public int setCustomResource(int key, Bundle data) {
        return state.putCode("setCustomResource:" + key, data);
    }

    public boolean enableBluetooth(boolean enable, Bundle data) {
        return state.put("enableBluetooth", enable);
    }

    public boolean isBluetoothEnabled() {
        return state.get("enableBluetooth", true);
    }
}
