// Stand-in for the device SDK's NfcPolicy: whether NFC may be switched by the user and whether it
// is on, kept in memory (changes allowed and NFC off by default).
package com.samsung.android.knox.nfc;

import com.samsung.android.knox.DeviceState;

public class NfcPolicy {
    public final DeviceState state = new DeviceState();

    public boolean allowNFCStateChange(boolean allow) {
        return state.put("allowNFCStateChange", allow);
    }

    public boolean isNFCStateChangeAllowed() {
        return state.get("allowNFCStateChange", true);
    }

    public boolean startNFC(boolean start) {
        return state.put("startNFC", start);
    }

    public boolean isNFCStarted() {
        return state.get("startNFC", false);
    }
}
