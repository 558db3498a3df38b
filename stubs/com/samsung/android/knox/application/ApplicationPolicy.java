// Stand-in for the device SDK's ApplicationPolicy: package lists and per-package settings kept in
// memory. What a device would do to apps (install, uninstall, start) is recorded in the state lists
// "installApplication", "uninstallApplication" and "startApp" ("package/activity", or the package
// alone when no activity is given).
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.DeviceState;

import java.util.List;

public class ApplicationPolicy {
    public final DeviceState state = new DeviceState();

    public boolean addAppPackageNameToBlackList(String packageName) {
        return state.add("AppPackageNameBlackList", packageName);
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        return state.add("AppPackageNameWhiteList", packageName);
    }

    public boolean addAppSignatureToBlackList(String signature) {
        return state.add("AppSignatureBlackList", signature);
    }

    public boolean addAppSignatureToWhiteList(String signature) {
        return state.add("AppSignatureWhiteList", signature);
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        return state.remove("AppPackageNameBlackList", packageName);
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        return state.remove("AppPackageNameWhiteList", packageName);
    }

    public boolean removeAppSignatureFromBlackList(String signature) {
        return state.remove("AppSignatureBlackList", signature);
    }

    public boolean removeAppSignatureFromWhiteList(String signature) {
        return state.remove("AppSignatureWhiteList", signature);
    }

    // The list given becomes the whole allow list (the app re-sends its stored packages to revoke).
    public boolean addNewAdminActivationAppWhiteList(List<String> packageNames) {
        state.clear("NewAdminActivationAppWhiteList");
        return state.addAll("NewAdminActivationAppWhiteList", packageNames);
    }

    public List<String> getNewAdminActivationAppWhiteList() {
        return state.copy("NewAdminActivationAppWhiteList");
    }

    public boolean preventNewAdminActivation(boolean prevent) {
        return state.put("preventNewAdminActivation", prevent);
    }

    /**
     * showMessage is ignored: no message is shown to the user when activation is prevented, unlike
     * on the device.
     */
    public boolean isNewAdminActivationEnabled(boolean showMessage) {
        return !state.get("preventNewAdminActivation", false);
    }

    /**
     * Always 0 here, since the list helpers always return true, so -1 is never returned.
     */
    public int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        return state.add("BatteryOptimizationWhiteList", app.getPackageName()) ? 0 : -1;
    }

    public int removePackageFromBatteryOptimizationWhiteList(AppIdentity app) {
        return state.remove("BatteryOptimizationWhiteList", app.getPackageName()) ? 0 : -1;
    }

    public List<String> getPackagesFromBatteryOptimizationWhiteList() {
        return state.copy("BatteryOptimizationWhiteList");
    }

    public boolean addPackagesToClearCacheBlackList(List<String> packageNames) {
        return state.addAll("ClearCacheBlackList", packageNames);
    }

    public boolean removePackagesFromClearCacheBlackList(List<String> packageNames) {
        return state.removeAll("ClearCacheBlackList", packageNames);
    }

    public List<String> getPackagesFromClearCacheBlackList() {
        return state.copy("ClearCacheBlackList");
    }

    public boolean addPackagesToClearDataBlackList(List<String> packageNames) {
        return state.addAll("ClearDataBlackList", packageNames);
    }

    public boolean removePackagesFromClearDataBlackList(List<String> packageNames) {
        return state.removeAll("ClearDataBlackList", packageNames);
    }

    public List<String> getPackagesFromClearDataBlackList() {
        return state.copy("ClearDataBlackList");
    }

    public boolean addPackagesToForceStopBlackList(List<String> packageNames) {
        return state.addAll("ForceStopBlackList", packageNames);
    }

    public boolean removePackagesFromForceStopBlackList(List<String> packageNames) {
        return state.removeAll("ForceStopBlackList", packageNames);
    }

    public List<String> getPackagesFromForceStopBlackList() {
        return state.copy("ForceStopBlackList");
    }

    public boolean addPackagesToDisableUpdateBlackList(List<String> packageNames) {
        return state.addAll("DisableUpdateBlackList", packageNames);
    }

    public boolean clearDisableUpdateBlackList() {
        return state.clear("DisableUpdateBlackList");
    }

    /**
     * defaultBlackList is ignored: only the listed packages are recorded, and other packages are
     * not blocked from updating as on the device.
     */
    public boolean addPackagesToDisableUpdateWhiteList(List<String> packageNames, boolean defaultBlackList) {
        return state.addAll("DisableUpdateWhiteList", packageNames);
    }

    public boolean clearDisableUpdateWhiteList() {
        return state.clear("DisableUpdateWhiteList");
    }

    /**
     * defaultBlackList is ignored here too, so no other package's notifications are blocked.
     */
    public boolean addPackagesToNotificationWhiteList(List<String> packageNames, boolean defaultBlackList) {
        return state.addAll("NotificationWhiteList", packageNames);
    }

    public boolean clearPackagesFromNotificationList() {
        return state.clear("NotificationWhiteList");
    }

    public boolean addPackagesToWidgetBlackList(List<String> packageNames) {
        return state.addAll("WidgetBlackList", packageNames);
    }

    public boolean removePackagesFromWidgetBlackList(List<String> packageNames) {
        return state.removeAll("WidgetBlackList", packageNames);
    }

    public boolean addPackagesToWidgetWhiteList(List<String> packageNames) {
        return state.addAll("WidgetWhiteList", packageNames);
    }

    public boolean removePackagesFromWidgetWhiteList(List<String> packageNames) {
        return state.removeAll("WidgetWhiteList", packageNames);
    }

    public boolean addUsbDevicesForDefaultAccess(String packageName, List<UsbDeviceConfig> devices) {
        return state.addAll("UsbDevicesForDefaultAccess:" + packageName, devices);
    }

    public boolean clearUsbDevicesForDefaultAccess(String packageName) {
        return state.clear("UsbDevicesForDefaultAccess:" + packageName);
    }

    public int applyRuntimePermissions(AppIdentity app, List<String> permissions, int permState) {
        for (String permission : permissions) {
            state.put("applyRuntimePermissions:" + app.getPackageName() + ":" + permission, permState);
        }
        return 0;
    }

    public Bundle getApplicationRestrictions(ComponentName admin, String packageName) {
        return new Bundle(state.get("setApplicationRestrictions:" + packageName, new Bundle()));
    }

    public void setApplicationRestrictions(ComponentName admin, String packageName, Bundle restrictions) {
        state.put("setApplicationRestrictions:" + packageName, restrictions == null ? new Bundle() : new Bundle(restrictions));
    }

    public void setApplicationUninstallationDisabled(String packageName) {
        state.add("UninstallationDisabled", packageName);
    }

    public void setApplicationUninstallationEnabled(String packageName) {
        state.remove("UninstallationDisabled", packageName);
    }

    public boolean setDisableApplication(String packageName) {
        return state.add("DisabledApplications", packageName);
    }

    public boolean setEnableApplication(String packageName) {
        return state.remove("DisabledApplications", packageName);
    }

    /**
     * Nothing is installed: the path is appended, duplicates included, and the result is always
     * true.
     */
    public boolean installApplication(String apkPath) {
        return state.list("installApplication").add(apkPath);
    }

    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        return installApplication(apkPath);
    }

    /**
     * keepDataAndCache is ignored, and no package is removed from the device.
     */
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        return state.list("uninstallApplication").add(packageName);
    }

    /**
     * Records the launch target instead of starting the app.
     */
    public boolean startApp(String packageName, String className) {
        return state.list("startApp").add(className == null ? packageName : packageName + "/" + className);
    }
}
