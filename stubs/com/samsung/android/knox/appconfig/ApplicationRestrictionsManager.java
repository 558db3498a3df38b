// Stand-in for the device SDK's ApplicationRestrictionsManager: one process-wide instance keeping
// each package's restrictions Bundle per user in memory (an empty Bundle when none is set).
package com.samsung.android.knox.appconfig;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.knox.DeviceState;

public class ApplicationRestrictionsManager {
    private static ApplicationRestrictionsManager instance;

    public final DeviceState state = new DeviceState();

    public static synchronized ApplicationRestrictionsManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationRestrictionsManager();
        }
        return instance;
    }

    public Bundle getApplicationRestrictions(String packageName, int userId) {
        return new Bundle(state.get("setApplicationRestrictions:" + packageName + ":" + userId, new Bundle()));
    }

    public Bundle setApplicationRestrictions(String packageName, Bundle restrictions, int userId) {
        Bundle stored = restrictions == null ? new Bundle() : new Bundle(restrictions);
        state.put("setApplicationRestrictions:" + packageName + ":" + userId, stored);
        return new Bundle(stored);
    }
}
