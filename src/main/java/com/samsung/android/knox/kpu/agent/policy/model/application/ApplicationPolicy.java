/*
 * Holds app-management policy values, mostly as raw strings, filled through setters and read back
 * either by typed getters or by string key through getAPIValue. In getAPIValue, most PO_/DO_ key
 * pairs resolve to the same field, so both variants give the same value. maskFields overwrites the
 * populated values in place with placeholders, and every later getter or key lookup then sees the
 * masked data. Masking should therefore come only after all setters have run. The enabled flags
 * are never masked, and getAPIValue never returns them.
 */
package com.samsung.android.knox.kpu.agent.policy.model.application;

import android.text.TextUtils;

import com.samsung.android.knox.application.UsbDeviceConfig;
import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ApplicationPolicy implements IPolicyModel, Maskable {

    /**
     * Keys accepted by getAPIValue. A PO_ key and its DO_ partner usually select the same field;
     * some keys exist only with one prefix.
     */
    public static final String PO_APP_MGMT_BLACKLIST_APP_BY_NAME = "poAppMgmtBlacklistAppByName";
    public static final String DO_APP_MGMT_BLACKLIST_APP_BY_NAME = "doAppMgmtBlacklistAppByName";
    public static final String PO_APP_MGMT_WHITELIST_APP_BY_NAME = "poAppMgmtWhitelistAppByName";
    public static final String DO_APP_MGMT_WHITELIST_APP_BY_NAME = "doAppMgmtWhitelistAppByName";
    public static final String PO_APP_MGMT_BLACKLIST_APP_BY_SIGNATURE = "poAppMgmtBlacklistAppBySignature";
    public static final String DO_APP_MGMT_BLACKLIST_APP_BY_SIGNATURE = "doAppMgmtBlacklistAppBySignature";
    public static final String PO_APP_MGMT_WHITELIST_APP_BY_SIGNATURE = "poAppMgmtWhitelistAppBySignature";
    public static final String DO_APP_MGMT_WHITELIST_APP_BY_SIGNATURE = "doAppMgmtWhitelistAppBySignature";
    public static final String PO_APP_MGMT_BATTERY_OPT_WHITELIST = "poAppMgmtBatteryWhitelist";
    public static final String DO_APP_MGMT_BATTERY_OPT_WHITELIST = "doAppMgmtBatteryWhitelist";
    public static final String PO_APP_MGMT_NOTIFICATIONS_WHITELIST = "poAppMgmtNotificationWhitelist";
    public static final String DO_APP_MGMT_NOTIFICATIONS_WHITELIST = "doAppMgmtNotificationWhitelist";
    public static final String PO_APP_MGMT_DISABLE_APP = "poAppMgmtDisableApp";
    public static final String DO_APP_MGMT_DISABLE_APP = "doAppMgmtDisableApp";
    public static final String PO_APP_MGMT_INSTALL_APP = "poAppMgmtInstallApp";
    public static final String PO_APP_MGMT_AUTO_LAUNCH = "poAppMgmtAutoLaunchApp";
    public static final String DO_APP_MGMT_AUTO_LAUNCH = "doAppMgmtAutoLaunchApp";
    public static final String DO_APP_MGMT_ALLOWLIST_WIDGET = "doAppMgmtAllowlistWidget";
    public static final String DO_APP_MGMT_BLOCKLIST_WIDGET = "doAppMgmtBlocklistWidget";
    public static final String PO_APP_MGMT_ALLOW_USB_ACCESS_FOR_APPS =
            "poAppMgmtToAllowUSBDeviceAccessForApps";
    public static final String DO_APP_MGMT_ALLOW_USB_ACCESS_FOR_APPS =
            "doAppMgmtToAllowUSBDeviceAccessForApps";
    /**
     * These USB sub-keys and the update type/list keys below have no case in getAPIValue, so
     * looking them up returns null.
     */
    public static final String ALLOW_USB_ACCESS_FOR_APPS_PACKAGE_NAME =
            "profileAllowedUSBDevicesPackageName";
    public static final String ALLOW_USB_ACCESS_FOR_APPS_CONFIGURATIONS =
            "profileAllowedUSBDevicesForAppsConfigurations";
    public static final String USB_DEVICE_VENDOR_ID = "profileAllowedUSBDevicesVendorId";
    public static final String USB_DEVICE_PRODUCT_ID = "profileAllowedUSBDevicesProductId";
    public static final String USB_DEVICES_CONFIGURATION =
            "profileAllowedUSBDevicesConfiguration";
    public static final String PO_APP_MGMT_CLEAR_DATA_BLOCKLIST = "poAppMgmtClearDataBlocklist";
    public static final String PO_APP_MGMT_CLEAR_CACHE_BLOCKLIST = "poAppMgmtClearCacheBlocklist";
    public static final String DO_APP_MGMT_CLEAR_DATA_BLOCKLIST = "doAppMgmtClearDataBlocklist";
    public static final String DO_APP_MGMT_CLEAR_CACHE_BLOCKLIST = "doAppMgmtClearCacheBlocklist";
    public static final String DO_APP_MGMT_APP_UPDATES = "doAppMgmtAppUpdates";
    /**
     * The IS_CONTROLLED keys also have no case in getAPIValue and resolve to null.
     */
    public static final String PO_APP_MGMT_IS_CONTROLLED = "poAppMgmtIsControlled";
    public static final String DO_APP_MGMT_IS_CONTROLLED = "doAppMgmtIsControlled";
    /**
     * Same string as DO_APP_MGMT_APP_UPDATES, so a lookup with this constant also returns
     * mDoAppUpdate.
     */
    public static final String DO_APP_MGMT_APP_UPDATES_DO = "doAppMgmtAppUpdates";
    public static final String DO_APP_MGMT_APP_UPDATES_DO_TYPE = "doAppMgmtAppUpdatesDoType";
    public static final String DO_APP_MGMT_APP_UPDATES_DO_LIST = "doAppMgmtAppUpdatesDoList";
    public static final String PO_APP_MGMT_FORCE_STOP_BLACKLIST =
            "poAppMgmtForceStopBlacklist";
    public static final String DO_APP_MGMT_FORCE_STOP_BLACKLIST =
            "doAppMgmtForceStopBlacklist";
    /**
     * Boxed so "never set" (null) can be told apart from false; isPolicyEnabled reads null as
     * false.
     */
    private Boolean mIsEnabled;
    private String mBlacklistPackageToInstall;
    private String mWhitelistPackageToInstall;
    private String mBlacklistSignatureToInstall;
    private String mWhitelistSignatureToInstall;
    private String mBatteryOptWhitelist;
    private String mNotificationsWhitelist;
    private String mInstallApp;
    private String mDisableApp;
    private String mAutoLaunchApp;
    private String mWidgetWhitelist;
    private String mWidgetBlacklist;
    /**
     * Read only through getEnableAppUsbDeviceAccess, which maps null to false; it is not masked.
     */
    private Boolean mEnableAppUsbDeviceAccess;
    /**
     * Starts as an empty map so isEmpty in maskFields and the getAPIValue lookup work before any
     * setter call.
     */
    private Map<String, HashSet<UsbDeviceConfig>> mAppUsbDeviceAccessConfigMap =
            new HashMap<>();
    private String mClearDataBlocklist;
    private String mClearCacheBlocklist;
    private String mForceStopBlacklist;
    /**
     * Read and replaced through its getter and setter; maskFields swaps in a rebuilt instance
     * rather than changing this one.
     */
    private AppUpdate mDoAppUpdate;

    @Override
    public Object getAPIValue(String key) {
        Object value;
        switch (key) {
            case PO_APP_MGMT_BLACKLIST_APP_BY_NAME:
            case DO_APP_MGMT_BLACKLIST_APP_BY_NAME:
                value = mBlacklistPackageToInstall;
                break;
            case PO_APP_MGMT_WHITELIST_APP_BY_NAME:
            case DO_APP_MGMT_WHITELIST_APP_BY_NAME:
                value = mWhitelistPackageToInstall;
                break;
            case PO_APP_MGMT_BLACKLIST_APP_BY_SIGNATURE:
            case DO_APP_MGMT_BLACKLIST_APP_BY_SIGNATURE:
                value = mBlacklistSignatureToInstall;
                break;
            case PO_APP_MGMT_WHITELIST_APP_BY_SIGNATURE:
            case DO_APP_MGMT_WHITELIST_APP_BY_SIGNATURE:
                value = mWhitelistSignatureToInstall;
                break;
            case PO_APP_MGMT_BATTERY_OPT_WHITELIST:
            case DO_APP_MGMT_BATTERY_OPT_WHITELIST:
                value = mBatteryOptWhitelist;
                break;
            case PO_APP_MGMT_NOTIFICATIONS_WHITELIST:
            case DO_APP_MGMT_NOTIFICATIONS_WHITELIST:
                value = mNotificationsWhitelist;
                break;
            case PO_APP_MGMT_DISABLE_APP:
            case DO_APP_MGMT_DISABLE_APP:
                value = mDisableApp;
                break;
            // Only the PO_ variant exists for install, so no DO_ key reaches mInstallApp.
            case PO_APP_MGMT_INSTALL_APP:
                value = mInstallApp;
                break;
            case PO_APP_MGMT_AUTO_LAUNCH:
            case DO_APP_MGMT_AUTO_LAUNCH:
                value = mAutoLaunchApp;
                break;
            // The widget lists are reachable only through DO_ keys.
            case DO_APP_MGMT_ALLOWLIST_WIDGET:
                value = mWidgetWhitelist;
                break;
            case DO_APP_MGMT_BLOCKLIST_WIDGET:
                value = mWidgetBlacklist;
                break;
            case PO_APP_MGMT_ALLOW_USB_ACCESS_FOR_APPS:
            case DO_APP_MGMT_ALLOW_USB_ACCESS_FOR_APPS:
                // Unlike the other cases, this returns the live map object rather than a string,
                // so callers must cast accordingly, and any change they make alters this policy.
                value = mAppUsbDeviceAccessConfigMap;
                break;
            case PO_APP_MGMT_CLEAR_DATA_BLOCKLIST:
            case DO_APP_MGMT_CLEAR_DATA_BLOCKLIST:
                value = mClearDataBlocklist;
                break;
            case PO_APP_MGMT_CLEAR_CACHE_BLOCKLIST:
            case DO_APP_MGMT_CLEAR_CACHE_BLOCKLIST:
                value = mClearCacheBlocklist;
                break;
            case PO_APP_MGMT_FORCE_STOP_BLACKLIST:
            case DO_APP_MGMT_FORCE_STOP_BLACKLIST:
                value = mForceStopBlacklist;
                break;
            case DO_APP_MGMT_APP_UPDATES:
                // Returns the AppUpdate object itself; callers read mType and mApps from it.
                value = mDoAppUpdate;
                break;
            default:
                value = null;
        }
        return value;
    }

    /**
     * The typed getters return the same fields as getAPIValue. After maskFields they return
     * "STRING_USED" for any field that held a non-empty value.
     */
    public String getAppPackagesFromBlacklist() {
        return mBlacklistPackageToInstall;
    }

    public String getAppPackagesFromWhitelist() {
        return mWhitelistPackageToInstall;
    }

    public String getAppSignaturesFromBlacklist() {
        return mBlacklistSignatureToInstall;
    }

    public String getAppSignaturesFromWhitelist() {
        return mWhitelistSignatureToInstall;
    }

    public String getBatteryOptWhitelist() {
        return mBatteryOptWhitelist;
    }

    public String getNotificationsWhitelist() {
        return mNotificationsWhitelist;
    }

    public String getDisableApp() {
        return mDisableApp;
    }

    public String getAutoLaunchApp() {
        return mAutoLaunchApp;
    }

    public String getInstallApp() {
        return mInstallApp;
    }

    public String getWidgetWhitelist() {
        return mWidgetWhitelist;
    }

    public String getWidgetBlacklist() {
        return mWidgetBlacklist;
    }

    @Override
    public boolean isPolicyEnabled() {
        // A null flag means the policy was never switched on, and it is reported as disabled.
        return mIsEnabled == null ? false : mIsEnabled.booleanValue();
    }

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mBatteryOptWhitelist)) {
            mBatteryOptWhitelist = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mNotificationsWhitelist)) {
            mNotificationsWhitelist = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mInstallApp)) {
            mInstallApp = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mWhitelistPackageToInstall)) {
            mWhitelistPackageToInstall = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBlacklistPackageToInstall)) {
            mBlacklistPackageToInstall = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mWhitelistSignatureToInstall)) {
            mWhitelistSignatureToInstall = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBlacklistSignatureToInstall)) {
            mBlacklistSignatureToInstall = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mDisableApp)) {
            mDisableApp = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mForceStopBlacklist)) {
            mForceStopBlacklist = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mAutoLaunchApp)) {
            mAutoLaunchApp = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mWidgetWhitelist)) {
            mWidgetWhitelist = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mWidgetBlacklist)) {
            mWidgetBlacklist = "STRING_USED";
        }
        // The update mode is kept and only the apps string is replaced. This happens even when the
        // apps were null or empty, because the only check is whether an AppUpdate exists.
        if (mDoAppUpdate != null) {
            mDoAppUpdate = new AppUpdate.Builder().appUpdateInfo(mDoAppUpdate.mType,
                    "STRING_USED").build();
        }
        // An empty map is left as the same object, so only populated maps are replaced.
        if (!mAppUsbDeviceAccessConfigMap.isEmpty()) {
            Map<String, HashSet<UsbDeviceConfig>> maskedAppUsbDeviceAccessConfigMap =
                    new HashMap<>();
            // Numbered keys keep the entries distinct. A single shared "STRING_USED" key would
            // collapse them into one entry and lose the count of configured apps.
            int counter = 0;
            // Every original key produces one placeholder whose device set is empty. Two packages
            // yield STRING_USED0 and STRING_USED1, each mapped to []. Which package receives which
            // number follows the HashMap's iteration order.
            for (String key : mAppUsbDeviceAccessConfigMap.keySet()) {
                maskedAppUsbDeviceAccessConfigMap.put(
                        "STRING_USED" + counter++,
                        new HashSet<>());
            }
            // The field is pointed at a new map, and the previous map object is not modified. A
            // map handed in through the setter therefore keeps its contents.
            mAppUsbDeviceAccessConfigMap = maskedAppUsbDeviceAccessConfigMap;
        }
        if (!TextUtils.isEmpty(mClearCacheBlocklist)) {
            mClearCacheBlocklist = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mClearDataBlocklist)) {
            mClearDataBlocklist = "STRING_USED";
        }
    }

    public void setAppPackagesToBlacklist(String packages) {
        mBlacklistPackageToInstall = packages;
    }

    public void setAppPackagesToWhitelist(String packages) {
        mWhitelistPackageToInstall = packages;
    }

    public void setAppSignaturesToBlacklist(String signatures) {
        mBlacklistSignatureToInstall = signatures;
    }

    public void setAppSignaturesToWhitelist(String signatures) {
        mWhitelistSignatureToInstall = signatures;
    }

    public void setBatteryOptWhitelist(String whitelist) {
        mBatteryOptWhitelist = whitelist;
    }

    public void setNotificationsWhitelist(String whitelist) {
        mNotificationsWhitelist = whitelist;
    }

    public void setDisableApp(String app) {
        mDisableApp = app;
    }

    public void setAutoLaunchApp(String app) {
        mAutoLaunchApp = app;
    }

    public void setInstallApp(String app) {
        mInstallApp = app;
    }

    /**
     * Accepts null, which isPolicyEnabled treats as disabled.
     */
    public void setEnabled(Boolean enabled) {
        mIsEnabled = enabled;
    }

    public void setWidgetWhitelist(String whitelist) {
        mWidgetWhitelist = whitelist;
    }

    public void setWidgetBlacklist(String blacklist) {
        mWidgetBlacklist = blacklist;
    }

    public void setEnableAppUsbDeviceAccess(final Boolean enableAppUsbDeviceAccess) {
        mEnableAppUsbDeviceAccess = enableAppUsbDeviceAccess;
    }

    public boolean getEnableAppUsbDeviceAccess() {
        // Unboxes the stored Boolean only when it is non-null, so an unset flag reads as false
        // instead of throwing.
        return mEnableAppUsbDeviceAccess == null ? false : mEnableAppUsbDeviceAccess;
    }

    /**
     * Stores the given reference without copying it, so later changes made through the caller's
     * map show up here. maskFields replaces the reference instead of editing the map.
     */
    public void setAppUsbDeviceAccessConfigMap(final Map<String, HashSet<UsbDeviceConfig>>
                                                               appUsbDeviceAccessConfigMap) {
        mAppUsbDeviceAccessConfigMap = appUsbDeviceAccessConfigMap;
    }

    public Map<String, HashSet<UsbDeviceConfig>> getAppUsbDeviceAccessConfigMap() {
        return mAppUsbDeviceAccessConfigMap;
    }

    public String getClearDataBlocklist() {
        return mClearDataBlocklist;
    }

    public void setClearDataBlocklist(final String clearDataBlocklist) {
        mClearDataBlocklist = clearDataBlocklist;
    }

    public String getClearCacheBlocklist() {
        return mClearCacheBlocklist;
    }

    public void setClearCacheBlocklist(final String clearCacheBlocklist) {
        mClearCacheBlocklist = clearCacheBlocklist;
    }

    public String getForceStopBlacklist() {
        return mForceStopBlacklist;
    }

    public void setForceStopBlacklist(final String forceStopBlacklist) {
        mForceStopBlacklist = forceStopBlacklist;
    }

    public AppUpdate getDoAppUpdate() {
        return mDoAppUpdate;
    }

    /**
     * This value is what the DO_APP_MGMT_APP_UPDATES key returns, and it is what maskFields
     * rebuilds with masked apps.
     */
    public void setDoAppUpdate(final AppUpdate doAppUpdate) {
        mDoAppUpdate = doAppUpdate;
    }
}
