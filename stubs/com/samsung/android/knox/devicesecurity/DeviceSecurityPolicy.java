// Stand-in for the device SDK's DeviceSecurityPolicy: storage encryption requirements kept in memory.
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

import com.samsung.android.knox.DeviceState;

public class DeviceSecurityPolicy {
    public final DeviceState state = new DeviceState();

    public void setExternalStorageEncryption(boolean encrypt) {
        state.put("setExternalStorageEncryption", encrypt);
    }

    public void setRequireStorageCardEncryption(ComponentName admin, boolean require) {
        state.put("setRequireStorageCardEncryption", require);
    }
}
