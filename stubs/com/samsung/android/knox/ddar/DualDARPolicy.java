// Stand-in for the device SDK's DualDARPolicy: the inner-layer settings kept in memory. The device's
// DualDAR version is the public static field dualDarVersion (null = DualDAR not supported; tests may set it).
package com.samsung.android.knox.ddar;

import android.os.Bundle;

import com.samsung.android.knox.DeviceState;

import java.util.Arrays;

public class DualDARPolicy {
    public static String dualDarVersion;

    public final DeviceState state = new DeviceState();

    public static String getDualDARVersion() {
        return dualDarVersion;
    }

    public static boolean isDualDarSupportedForManagedDevice() {
        return dualDarVersion != null;
    }

    public int setConfig(Bundle config) {
        return state.putCode("setConfig", config == null ? null : new Bundle(config));
    }

    public boolean setPasswordMinimumLengthForInner(int length) {
        return state.put("setPasswordMinimumLengthForInner", length);
    }

    public int getPasswordMinimumLengthForInner() {
        return state.get("setPasswordMinimumLengthForInner", 0);
    }

    public boolean setResetPasswordTokenForInner(byte[] token) {
        return state.put("setResetPasswordTokenForInner", token == null ? null : token.clone());
    }

    public boolean isResetPasswordTokenActiveForInner() {
        return state.get("setResetPasswordTokenForInner", null) != null;
    }

    /**
     * The password is ignored here: a matching token only sets the flag
     * "resetPasswordWithTokenForInner", whereas the real policy resets the inner layer's password.
     */
    public boolean resetPasswordWithTokenForInner(String password, byte[] token) {
        byte[] stored = state.get("setResetPasswordTokenForInner", null);
        return stored != null && Arrays.equals(stored, token) && state.put("resetPasswordWithTokenForInner", true);
    }
}
