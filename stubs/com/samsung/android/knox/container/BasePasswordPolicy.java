// Stand-in for the device SDK's BasePasswordPolicy: the admin's password settings kept in memory
// (per setter name; quality 0 = unspecified when unset).
package com.samsung.android.knox.container;

import android.content.ComponentName;

import com.samsung.android.knox.DeviceState;

public class BasePasswordPolicy {
    public final DeviceState state = new DeviceState();

    /**
     * The admin argument is ignored here, so all admins share one stored value, whereas the real
     * policy answers per admin.
     */
    public int getPasswordQuality(ComponentName admin) {
        return state.get("setPasswordQuality", 0);
    }

    public void setPasswordQuality(ComponentName admin, int quality) {
        state.put("setPasswordQuality", quality);
    }

    public void setKeyguardDisabledFeatures(ComponentName admin, int which) {
        state.put("setKeyguardDisabledFeatures", which);
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName admin, int num) {
        state.put("setMaximumFailedPasswordsForWipe", num);
    }

    public void setMaximumTimeToLock(ComponentName admin, long timeMs) {
        state.put("setMaximumTimeToLock", timeMs);
    }

    public void setPasswordMinimumLength(ComponentName admin, int length) {
        state.put("setPasswordMinimumLength", length);
    }

    public int getPasswordMinimumLength(ComponentName admin) {
        return state.get("setPasswordMinimumLength", 0);
    }
}
