// Stand-in for the device SDK's ClientCertificateManager: the exempt package list kept in memory.
package com.samsung.android.knox.keystore;

import com.samsung.android.knox.DeviceState;

public class ClientCertificateManager {
    public final DeviceState state = new DeviceState();

    public boolean addPackageToExemptList(String packageName) {
        return state.add("ExemptList", packageName);
    }

    public boolean removePackageFromExemptList(String packageName) {
        return state.remove("ExemptList", packageName);
    }
}
