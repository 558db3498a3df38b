// Stand-in for the device SDK's RestrictionPolicy: each restriction kept in memory under its
// setter's name (allowed by default); the USB exception list as a mask of USBInterface values.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.DeviceState;

/**
 * Each setter stores its flag in DeviceState under the setter's own name. isTetheringEnabled is
 * the only reader here: it gives the setTethering value, or true if that was never set.
 * setUsbExceptionList stores the int exactly as given, so callers OR together USBInterface values.
 * For example, AUD plus HID is 1|4 = 5, and OFF (0) is the empty mask.
 */
public class RestrictionPolicy {
    public enum USBInterface {
        OFF(0), AUD(1), CDC(1 << 1), HID(1 << 2), PHY(1 << 3), STI(1 << 4), PRI(1 << 5), MAS(1 << 6),
        HUB(1 << 7), CSC(1 << 8), VID(1 << 9), PER(1 << 10), WIR(1 << 11);

        private final int value;

        USBInterface(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public final DeviceState state = new DeviceState();

    public boolean allowAndroidBeam(boolean allow) {
        return state.put("allowAndroidBeam", allow);
    }

    public boolean allowBluetooth(boolean allow) {
        return state.put("allowBluetooth", allow);
    }

    public boolean allowDataSaving(boolean allow) {
        return state.put("allowDataSaving", allow);
    }

    public boolean allowDeveloperMode(boolean allow) {
        return state.put("allowDeveloperMode", allow);
    }

    public boolean allowFactoryReset(boolean allow) {
        return state.put("allowFactoryReset", allow);
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        return state.put("allowFirmwareRecovery", allow);
    }

    public boolean allowOTAUpgrade(boolean allow) {
        return state.put("allowOTAUpgrade", allow);
    }

    public boolean allowPowerSavingMode(boolean allow) {
        return state.put("allowPowerSavingMode", allow);
    }

    public boolean allowSettingsChanges(boolean allow) {
        return state.put("allowSettingsChanges", allow);
    }

    public boolean allowShareList(boolean allow) {
        return state.put("allowShareList", allow);
    }

    public boolean allowUWB(boolean allow) {
        return state.put("allowUWB", allow);
    }

    public boolean allowUsbHostStorage(boolean allow) {
        return state.put("allowUsbHostStorage", allow);
    }

    public boolean allowVideoRecord(boolean allow) {
        return state.put("allowVideoRecord", allow);
    }

    public boolean allowVpn(boolean allow) {
        return state.put("allowVpn", allow);
    }

    public boolean allowWiFi(boolean allow) {
        return state.put("allowWiFi", allow);
    }

    public boolean allowWifiDirect(boolean allow) {
        return state.put("allowWifiDirect", allow);
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        return state.put("setAllowNonMarketApps", allow);
    }

    public boolean setBackup(boolean allow) {
        return state.put("setBackup", allow);
    }

    public boolean setBluetoothTethering(boolean allow) {
        return state.put("setBluetoothTethering", allow);
    }

    public boolean setCameraState(boolean allow) {
        return state.put("setCameraState", allow);
    }

    public boolean setCellularData(boolean allow) {
        return state.put("setCellularData", allow);
    }

    public boolean setClipboardEnabled(boolean allow) {
        return state.put("setClipboardEnabled", allow);
    }

    public boolean setMicrophoneState(boolean allow) {
        return state.put("setMicrophoneState", allow);
    }

    public boolean setSdCardState(boolean allow) {
        return state.put("setSdCardState", allow);
    }

    public boolean setTethering(boolean allow) {
        return state.put("setTethering", allow);
    }

    public boolean setUsbDebuggingEnabled(boolean allow) {
        return state.put("setUsbDebuggingEnabled", allow);
    }

    public boolean setUsbMediaPlayerAvailability(boolean allow) {
        return state.put("setUsbMediaPlayerAvailability", allow);
    }

    public boolean setUsbTethering(boolean allow) {
        return state.put("setUsbTethering", allow);
    }

    public boolean setWifiTethering(boolean allow) {
        return state.put("setWifiTethering", allow);
    }

    public boolean isTetheringEnabled() {
        return state.get("setTethering", true);
    }

    public boolean setUsbExceptionList(int mask) {
        return state.put("setUsbExceptionList", mask);
    }
}
