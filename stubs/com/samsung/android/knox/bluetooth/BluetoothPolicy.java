// Stand-in for the device SDK's BluetoothPolicy: UUID lists and Bluetooth settings kept in memory
// (profiles by bit, under "setProfileState:<bit>").
package com.samsung.android.knox.bluetooth;

import com.samsung.android.knox.DeviceState;

import java.util.List;

/**
 * No method here checks the caller's permission, unlike the device SDK, whose policy calls throw
 * SecurityException when the admin lacks it; each setter reports true, except for a null list.
 */
public class BluetoothPolicy {
    public final DeviceState state = new DeviceState();

    public boolean activateBluetoothUUIDRestriction(boolean activate) {
        return state.put("activateBluetoothUUIDRestriction", activate);
    }

    public boolean addBluetoothUUIDsToBlackList(List<String> uuids) {
        return state.addAll("BluetoothUUIDBlackList", uuids);
    }

    public boolean addBluetoothUUIDsToWhiteList(List<String> uuids) {
        return state.addAll("BluetoothUUIDWhiteList", uuids);
    }

    public boolean clearBluetoothUUIDsFromBlackList() {
        return state.clear("BluetoothUUIDBlackList");
    }

    public boolean clearBluetoothUUIDsFromWhiteList() {
        return state.clear("BluetoothUUIDWhiteList");
    }

    public boolean setDiscoverableState(boolean enable) {
        return state.put("setDiscoverableState", enable);
    }

    public boolean setProfileState(boolean enable, int profile) {
        return state.put("setProfileState:" + profile, enable);
    }
}
