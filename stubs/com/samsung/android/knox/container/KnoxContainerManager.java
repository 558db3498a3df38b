// Stand-in for the device SDK's KnoxContainerManager: one per user (from EnterpriseKnoxManager),
// handing out the same policy objects each time. The device-wide app separation settings are static,
// kept in appSeparation.
package com.samsung.android.knox.container;

import android.os.Bundle;

import com.samsung.android.knox.DeviceState;
import com.samsung.android.knox.ddar.DualDARPolicy;

import java.util.List;

public class KnoxContainerManager {
    public static final DeviceState appSeparation = new DeviceState();

    public final DeviceState state = new DeviceState();

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return state.object("getContainerConfigurationPolicy", ContainerConfigurationPolicy::new);
    }

    public RCPPolicy getRCPPolicy() {
        return state.object("getRCPPolicy", RCPPolicy::new);
    }

    public DualDARPolicy getDualDARPolicy() {
        return state.object("getDualDARPolicy", DualDARPolicy::new);
    }

    public static Bundle getAppSeparationConfig() {
        Bundle config = appSeparation.get("setAppSeparationConfig", null);
        return config == null ? null : new Bundle(config);
    }

    public static boolean setAppSeparationConfig(Bundle config) {
        return appSeparation.put("setAppSeparationConfig", config == null ? null : new Bundle(config));
    }

    public static boolean setAppSeparationWhitelistedApps(List<String> packageNames) {
        appSeparation.clear("AppSeparationWhitelistedApps");
        return appSeparation.addAll("AppSeparationWhitelistedApps", packageNames);
    }
}
