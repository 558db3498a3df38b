// Stand-in for the device SDK's RCPPolicy (data sharing between container and owner): settings kept
// in memory, allowed by default; data sync rules under "setAllowChangeDataSyncPolicy:<app>:<property>".
package com.samsung.android.knox.container;

import com.samsung.android.knox.DeviceState;

import java.util.List;

/**
 * Nothing here checks the caller's permission, unlike the device SDK, which throws
 * SecurityException when the admin lacks it; each setter reports true, except for a null appNames.
 */
public class RCPPolicy {
    public final DeviceState state = new DeviceState();

    public boolean allowMoveAppsToContainer(boolean allow) {
        return state.put("allowMoveAppsToContainer", allow);
    }

    public boolean isMoveAppsToContainerAllowed() {
        return state.get("allowMoveAppsToContainer", true);
    }

    public boolean allowMoveFilesToContainer(boolean allow) {
        return state.put("allowMoveFilesToContainer", allow);
    }

    public boolean isMoveFilesToContainerAllowed() {
        return state.get("allowMoveFilesToContainer", true);
    }

    public boolean allowMoveFilesToOwner(boolean allow) {
        return state.put("allowMoveFilesToOwner", allow);
    }

    public boolean isMoveFilesToOwnerAllowed() {
        return state.get("allowMoveFilesToOwner", true);
    }

    public boolean allowShareClipboardDataToOwner(boolean allow) {
        return state.put("allowShareClipboardDataToOwner", allow);
    }

    public boolean isShareClipboardDataToOwnerAllowed() {
        return state.get("allowShareClipboardDataToOwner", true);
    }

    public boolean setAllowChangeDataSyncPolicy(List<String> appNames, String property, boolean allow) {
        if (appNames == null) {
            return false;
        }
        for (String app : appNames) {
            state.put("setAllowChangeDataSyncPolicy:" + app + ":" + property, allow);
        }
        return true;
    }

    public boolean getAllowChangeDataSyncPolicy(String appName, String property) {
        return state.get("setAllowChangeDataSyncPolicy:" + appName + ":" + property, true);
    }
}
