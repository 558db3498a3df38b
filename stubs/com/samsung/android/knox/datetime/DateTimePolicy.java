// Stand-in for the device SDK's DateTimePolicy: keeps whether users may change date and time in memory.
package com.samsung.android.knox.datetime;

import com.samsung.android.knox.DeviceState;

public class DateTimePolicy {
    public final DeviceState state = new DeviceState();

    public boolean setDateTimeChangeEnabled(boolean enable) {
        return state.put("setDateTimeChangeEnabled", enable);
    }
}
