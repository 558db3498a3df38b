// Stand-in for the device SDK's PasswordPolicy: password and biometric settings kept in memory
// (biometrics per type under "setBiometricAuthenticationEnabled:<type>", allowed by default).
// enforcePwdChange() records the request (state "enforcePwdChange").
package com.samsung.android.knox.devicesecurity;

import com.samsung.android.knox.DeviceState;

public class PasswordPolicy {
    public final DeviceState state = new DeviceState();

    /**
     * The call only records true under "enforcePwdChange"; the device SDK makes the user change
     * the password, and nothing like that happens in this stub.
     */
    public boolean enforcePwdChange() {
        return state.put("enforcePwdChange", true);
    }

    public boolean setBiometricAuthenticationEnabled(int type, boolean enable) {
        return state.put("setBiometricAuthenticationEnabled:" + type, enable);
    }

    public boolean isBiometricAuthenticationEnabled(int type) {
        return state.get("setBiometricAuthenticationEnabled:" + type, true);
    }

    public void setMultifactorAuthenticationEnabled(boolean enable) {
        state.put("setMultifactorAuthenticationEnabled", enable);
    }

    public boolean isMultifactorAuthenticationEnabled() {
        return state.get("setMultifactorAuthenticationEnabled", false);
    }

    public boolean setMaximumCharacterSequenceLength(int length) {
        return state.put("setMaximumCharacterSequenceLength", length);
    }

    public boolean setMaximumFailedPasswordsForDeviceDisable(int num) {
        return state.put("setMaximumFailedPasswordsForDeviceDisable", num);
    }

    public boolean setMaximumNumericSequenceLength(int length) {
        return state.put("setMaximumNumericSequenceLength", length);
    }

    public void setPasswordChangeTimeout(int timeout) {
        state.put("setPasswordChangeTimeout", timeout);
    }

    public void setPasswordVisibilityEnabled(boolean enable) {
        state.put("setPasswordVisibilityEnabled", enable);
    }
}
