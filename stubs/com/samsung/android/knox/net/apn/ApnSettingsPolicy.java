// Stand-in for the device SDK's ApnSettingsPolicy: the APNs created through it, kept in memory by id
// ("apn:<id>"), and the preferred APN id ("setPreferredApn").
package com.samsung.android.knox.net.apn;

import com.samsung.android.knox.DeviceState;

public class ApnSettingsPolicy {
    public final DeviceState state = new DeviceState();
    private long lastId;

    public long createApnSettings(ApnSettings apn) {
        apn.id = ++lastId;
        state.put("apn:" + apn.id, apn);
        return apn.id;
    }

    public ApnSettings getApnSettings(long id) {
        return state.get("apn:" + id, null);
    }

    public boolean updateApnSettings(ApnSettings apn) {
        return state.values.containsKey("apn:" + apn.id) && state.put("apn:" + apn.id, apn);
    }

    public boolean deleteApn(long id) {
        return state.values.remove("apn:" + id) != null;
    }

    public boolean setPreferredApn(long id) {
        return state.values.containsKey("apn:" + id) && state.put("setPreferredApn", id);
    }
}
