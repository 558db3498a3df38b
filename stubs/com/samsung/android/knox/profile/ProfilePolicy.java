// Stand-in for the device SDK's ProfilePolicy: named restrictions kept in memory (unset = not restricted).
package com.samsung.android.knox.profile;

import com.samsung.android.knox.DeviceState;

public class ProfilePolicy {
    public final DeviceState state = new DeviceState();

    public boolean setRestriction(String restriction, boolean enable) {
        return state.put("setRestriction:" + restriction, enable);
    }

    public boolean getRestriction(String restriction) {
        return state.get("setRestriction:" + restriction, false);
    }
}
