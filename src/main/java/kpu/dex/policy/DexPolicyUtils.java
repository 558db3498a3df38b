/*
 * Applies desktop-mode device policies by forwarding each request to a DexManager or
 * ApplicationPolicy picked once in the constructor, and by editing app restriction bundles, the
 * system WallpaperManager and a settings content provider. Most methods log the call, forward it
 * and turn thrown errors into a negative code (named in errorNames) or false instead of
 * rethrowing. Some methods chain: setForegroundPackages sets auto-open-last-app before the package
 * list, clearDexWallpaper falls back to setDefaultWallpaper, and setDexSettingsConfigItems runs
 * processDexConfigItem over one restrictions bundle and writes it back once.
 */
package kpu.dex.policy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.dex.DexManager;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexAppShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexUrlShortcut;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inherits deviceManager, parentDeviceManager and the app-restriction read and write methods from
 * MdmUtils; its only instance state is the two managers below.
 */
public class DexPolicyUtils extends MdmUtils {

    /**
     * Maps the policy result codes 0 to 4 to readable names; filled in the static block at the end
     * of the class.
     */
    public static final Map<Integer, String> policyResultNames = new HashMap<>();
    /**
     * Maps error codes to readable names, e.g. -6 for a method missing on the device
     * (NoSuchMethodError) is ERROR_NOT_SUPPORTED and -2000 for an unexpected Throwable is
     * ERROR_UNKNOWN.
     */
    public static final Map<Integer, String> errorNames;
    /**
     * Public and non-final, so reassigning it redirects every later DexManager call made by this
     * instance.
     */
    public DexManager dexManager;
    /**
     * Taken from the same manager as dexManager; only addReadExternalStoragePermission uses it.
     */
    public ApplicationPolicy applicationPolicy;

    /**
     * Both fields come from the same manager, so a mode at ordinal 2 routes every DexManager and
     * ApplicationPolicy call of this instance to parentDeviceManager, and all other modes to
     * deviceManager.
     */
    public DexPolicyUtils(KPUConstants.POLICY_TARGET_MODE mode) {
        // dex manager; the target mode at ordinal 2 uses the parent manager
        int ordinal = mode.ordinal();
        dexManager = (ordinal == 2 ? parentDeviceManager : deviceManager).getDexManager();

        // app policy
        applicationPolicy = (mode.ordinal() == 2 ? parentDeviceManager : deviceManager).getApplicationPolicy();
    }

    /**
     * Returns the manager's result for the package list, -6 if the device lacks the method and
     * -2000 for any other Throwable.
     */
    public int setForegroundPackages(int type, List<String> packageNames) {
        // Only type 7 turns auto-open-last-app on; any other type turns it off, e.g. type 7 gives
        // setAutoOpenLastApp(true), type 3 gives setAutoOpenLastApp(false).
        boolean allowAutoOpen = type == 7 ? true : false;
        try {
            // Any non-zero code from setAutoOpenLastApp, such as -50 or -6, is only logged; the
            // package list is still set afterwards.
            if (setAutoOpenLastApp(allowAutoOpen) != 0) {
                AppLog.info("DexPolicyMDMUtils", "@setForegroundModePackageList - setting allowAutoOpenLastApp to " + allowAutoOpen + " failed");
            }

            AppLog.info("DexPolicyMDMUtils", "@setForegroundModePackageList - " + type);
            return dexManager.setForegroundModePackageList(type, packageNames);
        } catch (NoSuchMethodError e3) {
            AppLog.errorWithException("DexPolicyMDMUtils", e3.getMessage(), e3);
            return -6;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@setForegroundModePackageList - exception : " + e.getMessage());
            return -2000;
        }
    }

    /**
     * Returns the manager's alignment result, -6 when the method is missing, and the preset -2000
     * when anything else is thrown before the call returns.
     */
    public int applyHomeAlignment(int type) {
        int result = -2000;
        try {
            AppLog.info("DexPolicyMDMUtils", "@setHomeAlignment - " + type);
            result = dexManager.setHomeAlignment(type);
            AppLog.info("DexPolicyMDMUtils", "@setHomeAlignment result = " + result);
            return result;
        } catch (NoSuchMethodError e) {
            AppLog.info("DexPolicyMDMUtils", e.getMessage());
            e.printStackTrace();
            return -6;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@setHomeAlignment - exception : " + e.getMessage());
            return result;
        }
    }

    /**
     * Unlike the other setters this one has no NoSuchMethodError branch, so a missing method also
     * comes back as -2000.
     */
    public int applyScreenTimeout(int timeout) {
        try {
            AppLog.info("DexPolicyMDMUtils", "@setScreenTimeout - " + timeout);
            final int scrn_timeout = dexManager.setScreenTimeout(timeout);
            AppLog.info("DexPolicyMDMUtils", "@setScreenTimeout result = " + scrn_timeout);
            return scrn_timeout;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@setScreenTimeout - exception : " + e.getMessage());
            return -2000;
        }
    }

    /**
     * Passes the stream and the which flag to the manager with the app context; returns the
     * manager's code, -48 when it throws IllegalArgumentException (logged as an empty or invalid
     * crop hint), -6 when the method is missing and -2000 otherwise.
     */
    public int applyWallpaper(FileInputStream fis, int which) {
        try {
            final int wallpaper = dexManager.setWallpaper(DeviceInfo.getContext(), fis, null, true, which);
            AppLog.info("DexPolicyMDMUtils", "@setWallpaper - result : " + wallpaper);

            return wallpaper;
        } catch (IllegalArgumentException e) {
            AppLog.error("DexPolicyMDMUtils", "The visibleCropHint rectangle is empty or invalid.");
            e.printStackTrace();
            return -48;
        } catch (NoSuchMethodError e) {
            AppLog.errorWithException("DexPolicyMDMUtils", e.getMessage(), e);
            return -6;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@setWallpaper - exception : " + e.getMessage());
            return -2000;
        }
    }

    public void addReadExternalStoragePermission(String packageName) {
        AppLog.info("DexPolicyMDMUtils", "@addReadExternalStoragePermission");

        // Runs only below API 30 (Build.VERSION_CODES.R); on R and later the method logs its name
        // and does nothing else.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                ArrayList<String> list = new ArrayList<>();
                list.add(Manifest.permission.READ_EXTERNAL_STORAGE);

                // The identity carries only the package name, with null as its second argument;
                // failures are logged and swallowed, so the caller gets no result.
                AppIdentity identity = new AppIdentity(packageName, null);
                applicationPolicy.applyRuntimePermissions(identity, list, 1);
            } catch (Throwable e) {
                AppLog.errorWithException("DexPolicyMDMUtils", e.getMessage(), e);
            }
        }
    }

    /**
     * Passes 9 to allowAutoOpenLastApp when allow is true and 8 otherwise. The result stays -50
     * (ERROR_INVALID_VALUE) on SecurityException or any other Throwable, and becomes -6 when the
     * method is missing.
     */
    public int setAutoOpenLastApp(boolean allow) {
        int result = -50;
        try {
            AppLog.info("DexPolicyMDMUtils", "@allowAutoOpenLastApp - " + allow);
            if(allow == true){
                result = dexManager.allowAutoOpenLastApp(9);
            }else{
                result = dexManager.allowAutoOpenLastApp(8);
            }
            AppLog.info("DexPolicyMDMUtils", "@allowAutoOpenLastApp result = " + result);
        } catch (SecurityException e) {
            AppLog.errorWithException("DexPolicyMDMUtils", e.getMessage(), e);
        } catch (NoSuchMethodError e2) {
            AppLog.errorWithException("DexPolicyMDMUtils", e2.getMessage(), e2);
            result = -6;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@allowAutoOpenLastApp - exception : " + e.getMessage());
        }
        return result;
    }

    /**
     * Same shape as setAutoOpenLastApp: passes 1 for allow and 2 for deny, keeps -2000 on
     * SecurityException or other Throwables, and returns -6 when the method is missing.
     */
    public int setHdmiAutoStart(boolean allow) {
        int result = -2000;
        try {
            AppLog.info("DexPolicyMDMUtils", "@allowHDMIAutoStart - " + allow);
            if (allow) {
                result = dexManager.setHDMIAutoEnterState(1);
            } else {
                result = dexManager.setHDMIAutoEnterState(2);
            }
            AppLog.info("DexPolicyMDMUtils", "@allowHDMIAutoStart result = " + result);
        } catch (SecurityException e) {
            AppLog.errorWithException("DexPolicyMDMUtils", e.getMessage(), e);
        } catch (NoSuchMethodError e2) {
            AppLog.errorWithException("DexPolicyMDMUtils", e2.getMessage(), e2);
            result = -6;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@allowHDMIAutoStart - exception : " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the manager's boolean, or false on any Throwable, so a false result does not tell a
     * refusal from an exception.
     */
    public boolean setScreenTimeoutChangeAllowed(boolean enable) {
        try {
            AppLog.info("DexPolicyMDMUtils", "@allowScreenTimeoutChange - " + enable);
            boolean timeout_flag = dexManager.allowScreenTimeoutChange(enable);
            AppLog.info("DexPolicyMDMUtils", "@allowScreenTimeoutChange result = " + timeout_flag);
            return timeout_flag;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@allowScreenTimeoutChange - exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Finds a wallpaper drawable by trying three sources in order and sets it as a bitmap; returns
     * the int from WallpaperManager.setBitmap (the wallpaper id, 0 on failure) rather than a code
     * from errorNames. Exceptions, including NameNotFoundException for an absent resource package,
     * go to the caller.
     */
    public final int setDefaultWallpaper() throws PackageManager.NameNotFoundException, IOException {
        final PackageManager pm = DeviceInfo.getContext().getPackageManager();
        final WallpaperManager wpm = WallpaperManager.getInstance(DeviceInfo.getContext());
        int wallpaperId;
        Resources res = pm.getResourcesForApplication("android");
        // getIdentifier returns 0 when the name is not found, which is why 0 means skip this
        // source.
        wallpaperId = res.getIdentifier("dex_wallpaper_1", "drawable", "android");

        Drawable wallpaper = null;
        if (wallpaperId != 0) {
            wallpaper = res.getDrawable(wallpaperId, DeviceInfo.getContext().getTheme());
        }
        // Reached only when the framework lookup gave nothing; getResourcesForApplication here
        // throws NameNotFoundException if that package is absent, ending the method before the
        // built-in fallback.
        if (wallpaper == null) {
            Resources samsungRes = pm.getResourcesForApplication("com.samsung.android.wallpaper.res");
            wallpaperId = samsungRes.getIdentifier("dex_wallpaper_1", "drawable", "com.samsung.android.wallpaper.res");

            if (wallpaperId != 0) {
                wallpaper = samsungRes.getDrawable(wallpaperId, DeviceInfo.getContext().getTheme());
            }
            if (wallpaper == null) {
                // Last resort: the built-in drawable for the system wallpaper.
                wallpaper = wpm.getBuiltInDrawable(WallpaperManager.FLAG_SYSTEM);
            }
        }
        // The chosen drawable must be a BitmapDrawable for this cast to succeed; its bitmap is
        // then set with backup allowed and which flag 10.
        Bitmap bitmap = ((BitmapDrawable) wallpaper).getBitmap();
        return wpm.setBitmap(bitmap, null, true, 10);
    }

    /**
     * wallpaper_type 11 clears with flag 9 and then sets the default, 10 only sets the default,
     * and any other value clears and returns 1. The annotation silences the lint check on the raw
     * flag passed to clear. Any Throwable, including one from setDefaultWallpaper, yields 0.
     */
    @SuppressLint("WrongConstant")
    public int clearDexWallpaper(int wallpaper_type) {
        AppLog.info("DexPolicyMDMUtils", "@clearDexWallpaper - which = " + wallpaper_type);

        final WallpaperManager wpm = WallpaperManager.getInstance(DeviceInfo.getContext());
        try {
            switch (wallpaper_type) {
                case 11:
                    wpm.clear(9);
                    return setDefaultWallpaper();
                case 10:
                    return setDefaultWallpaper();
                default:
                    wpm.clear(9);
                    return 1;
            }
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads the current list, then removes its entries one at a time; the per-package results are
     * ignored, and a Throwable ends the loop, leaving the remaining packages listed. Nothing is
     * returned.
     */
    public void clearPackagesFromDisableList() {
        try {
            AppLog.info("DexPolicyMDMUtils", "@clearPackagesFromDisableList");
            List<String> packages = getPackagesFromDisableList();
            // A null list, which the getter returns on failure, is treated the same as an empty
            // one.
            if (packages == null || packages.isEmpty()) {
                AppLog.info("DexPolicyMDMUtils", "@clearPackagesFromDisableList - no package to be removed");
            } else {
                for (String packageName : packages) {
                    dexManager.removePackageFromDisableList(packageName);
                }
            }
            AppLog.info("DexPolicyMDMUtils", "@clearPackagesFromDisableList - done");
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@clearPackagesFromDisableList - exception : " + e.getMessage());
        }
    }

    public boolean setEthernetOnly(boolean enable) {
        try {
            AppLog.info("DexPolicyMDMUtils", "@enforceEthernetOnly - " + enable);
            final boolean enforce_flag = dexManager.enforceEthernetOnly(enable);
            AppLog.info("DexPolicyMDMUtils", "@enforceEthernetOnly result = " + enforce_flag);
            return enforce_flag;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@enforceEthernetOnly - exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the manager's list as is, or null if the manager returned null or threw; each entry
     * is logged.
     */
    public List<String> getForegroundModePackageList() {
        AppLog.info("DexPolicyMDMUtils", "@getForegroundModePackageList");
        List<String> packages = null;
        try {
            packages = dexManager.getForegroundModePackageList();
            if (packages != null) {
                for (String packageName : packages) {
                    AppLog.info("DexPolicyMDMUtils", "@getForegroundModePackageList -> " + packageName);
                }
            }
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@getForegroundModePackageList - exception : " + e.getMessage());
        }
        return packages;
    }

    /**
     * Follows the same pattern as getForegroundModePackageList; clearPackagesFromDisableList
     * treats its null result as nothing to remove.
     */
    public final List<String> getPackagesFromDisableList() {
        AppLog.info("DexPolicyMDMUtils", "@getPackagesFromDisableList");
        List<String> packages = null;
        try {
            packages = dexManager.getPackagesFromDisableList();
            if (packages != null) {
                for (String packageName : packages) {
                    AppLog.info("DexPolicyMDMUtils", "@getPackagesFromDisableList -> " + packageName);
                }
            }
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@getPackagesFromDisableList - exception : " + e.getMessage());
        }
        return packages;
    }

    /**
     * Builds the ComponentName for the shortcut and asks the manager to remove it. Returns -33
     * (ERROR_INVALID_PACKAGE) when the package is null, when no launch intent exists below API 30,
     * or when anything throws; otherwise it returns the manager's code.
     */
    public int removeShortcut(DexAppShortcut shortcut) {
        int result = -33;
        try {
            AppLog.info("DexPolicyMDMUtils", "@removeShortcut -> " + shortcut.mPackageName + ", " + shortcut.mClassName);
            String packageName = shortcut.mPackageName;
            String className = shortcut.mClassName;
            ComponentName componentName = null;

            if (packageName != null) {
                // An explicit class name gives an exact component, e.g. package pkg with class
                // .Main gives ComponentName(pkg, ".Main"); a null or empty class name falls to the
                // package-only branches.
                if (className != null && !className.isEmpty()) {
                    componentName = new ComponentName(packageName, className);
                } else {
                    // On API 30 (R) and later the component is the package with an empty class
                    // name; earlier versions take the launcher activity from the package's launch
                    // intent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        componentName = new ComponentName(packageName, "");
                    } else {
                        final PackageManager pm = DeviceInfo.getContext().getPackageManager();
                        Intent intent = pm.getLaunchIntentForPackage(packageName);
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity, reported as -33.
                        if (intent == null) {
                            AppLog.info("DexPolicyMDMUtils", "Invalid Package : " + packageName);
                            return -33;
                        }
                        componentName = intent.getComponent();
                    }
                }

                if (componentName != null) {
                    AppLog.info("DexPolicyMDMUtils", "@removeShortcut - final componentName : " + componentName.toString());
                }
                result = dexManager.removeShortcut(componentName);
                AppLog.info("DexPolicyMDMUtils", "@removeShortcut - removeShortcut result = " + result);
            } else {
                AppLog.info("DexPolicyMDMUtils", "@removeShortcut - package is null");
            }
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@removeShortcut - exception : " + e.getMessage());
        }
        return result;
    }

    /**
     * Resolves the component like removeShortcut but without the class-name branch, then passes it
     * with the URL. A null package returns -2000, not -33; no launch intent below API 30 returns
     * -33; a missing method returns -6; other Throwables leave -2000.
     */
    public int removeUrlShortcut(DexUrlShortcut shortcut) {
        int result = -2000;
        try {
            AppLog.info("DexPolicyMDMUtils", "@removeURLShortcut -> " + shortcut.mUrlPackageName);

            String packageName = shortcut.mUrlPackageName;
            ComponentName componentName = null;

            if (packageName != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    componentName = new ComponentName(packageName, "");
                } else {
                    final PackageManager pm = DeviceInfo.getContext().getPackageManager();
                    Intent intent = pm.getLaunchIntentForPackage(packageName);
                    if (intent == null) {
                        AppLog.info("DexPolicyMDMUtils", "Invalid Package : " + packageName);
                        return -33;
                    }
                    componentName = intent.getComponent();
                }

                if (componentName != null) {
                    AppLog.info("DexPolicyMDMUtils", "@removeURLShortcut - final componentName : " + componentName.toString());
                }
                result = dexManager.removeURLShortcut(shortcut.mUrl, componentName);
                AppLog.info("DexPolicyMDMUtils", "@removeURLShortcut - removeShortcut result = " + result);
            } else {
                AppLog.info("DexPolicyMDMUtils", "@removeURLShortcut - package is null");
            }
        } catch (NoSuchMethodError e) {
            AppLog.info("DexPolicyMDMUtils", e.getMessage());
            e.printStackTrace();
            return -6;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@removeURLShortcut - exception : " + e.getMessage());
        }
        return result;
    }

    /**
     * Writes three restrictions for the desktop-mode UI service package as strings, not booleans,
     * e.g. skipWelcomeScreen true is stored as "true", and flow_pointer_from_where_dex is always
     * the literal string "null".
     */
    public void setDesktopServiceSettings(boolean skipWelcomeScreen, boolean pointerIsOnDex, boolean revoke) {
        Bundle bundle;
        // Applying starts from an empty Bundle, so the bundle written holds only these three keys;
        // revoking instead reads the current restrictions and removes just these keys, keeping any
        // others.
        if (!revoke) {
            bundle = new Bundle();
            bundle.putString("skip_welcome_screen", String.valueOf(skipWelcomeScreen));
            bundle.putString("flow_pointer_is_on_dex", pointerIsOnDex == true ? "true" : "false");
            bundle.putString("flow_pointer_from_where_dex", "null");
        } else {
            AppLog.info("DexPolicyMDMUtils", "@setDesktopServiceSettings - revoke");
            bundle = getAppRestrictions("com.sec.android.desktopmode.uiservice");
            bundle.remove("skip_welcome_screen");
            bundle.remove("flow_pointer_is_on_dex");
            bundle.remove("flow_pointer_from_where_dex");
        }

        // Write failures are only logged; the method has no return value to report them.
        try {
            setAppRestrictions("com.sec.android.desktopmode.uiservice", bundle);
            AppLog.info("DexPolicyMDMUtils", "@setDesktopServiceSettings - result : true");
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@setDesktopServiceSettings - exception : " + e.getMessage());
        }
    }

    /**
     * Returns false for a null or empty array; otherwise copies the array into a HashSet and tests
     * membership, e.g. {"a","b"} with "b" gives true and with "c" gives false. A null value
     * matches only if the array holds a null element.
     */
    public static boolean arrayContains(String[] array, String value) {
        if (array != null && array.length != 0) {
            Set<String> set = new HashSet<>(Arrays.asList(array));
            return set.contains(value);
        }
        return false;
    }

    /**
     * Returns the manager's boolean, or false if it throws.
     */
    public boolean setDexDisabled(boolean disable) {
        try {
            AppLog.info("DexPolicyMDMUtils", "@setDexDisabled - " + disable);
            final boolean disable_flag = dexManager.setDexDisabled(disable);
            AppLog.info("DexPolicyMDMUtils", "@setDexDisabled result = " + disable_flag);
            return disable_flag;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@setDexDisabled - exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores one nested bundle per item under the item's name inside the given bundle, or removes
     * that name on revoke. It is static and edits only the bundle passed in.
     */
    public static void processDexConfigItem(final DexSettingsConfigItem configItem, final Bundle bundle, boolean revoke) {
        AppLog.info("DexPolicyMDMUtils", "@processDexConfigItem");
        Bundle configBundle = new Bundle();
        if (!revoke) {
            // grayout is the inverse of mModify: mModify false gives state_grayout 1 and a stored
            // grayout of true; mModify true stores false.
            final int state_grayout = !configItem.mModify ? 1 : 0;
            AppLog.info("DexPolicyMDMUtils", "@processDexConfigItem - HIDE : " + configItem.mHide + " + GRAYOUT:  " + (state_grayout == 1) + " + name : " + configItem.mName);
            configBundle.putBoolean("hide", configItem.mHide);
            configBundle.putBoolean("grayout", (state_grayout == 1));

            DexSettingsConfigItem.CONFIG_TYPE configType = configItem.mConfigType;
            // Only SPECIFIC_VALUE items may add a "value" string, and only for
            // resolution_user_setting; other names are logged and still stored with hide and
            // grayout. ON and OFF items add nothing beyond those two flags.
            if (configType == DexSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE) {
                final String key = configItem.mName;
                final String value = configItem.mValue;
                AppLog.info("DexPolicyMDMUtils", "@applyConfigItemSpecificValue");
                switch (key) {
                    case "resolution_user_setting":
                        configBundle.putString("value", value);
                        break;
                    default:
                        AppLog.info("DexPolicyMDMUtils", "This key doesn't support to configure specific value : " + key);
                        break;
                }
            } else if (configType == DexSettingsConfigItem.CONFIG_TYPE.ON) {
                // ON needs no extra value
            } else if (configType == DexSettingsConfigItem.CONFIG_TYPE.OFF) {
                // OFF needs no extra value
            }

            // Replaces any earlier entry with the same name, so among items sharing a name the
            // last one processed wins.
            bundle.putBundle(configItem.mName, configBundle);
        } else {
            AppLog.info("DexPolicyMDMUtils", "@processDexConfigItem -- revoke...");
            // Removing a name that is absent leaves the bundle unchanged.
            bundle.remove(configItem.mName);
        }
    }

    /**
     * Returns 0 without writing when the set for the chosen mode is null or empty: settings when
     * applying, revokeSettings when revoking. Otherwise it edits the current restrictions bundle
     * in memory and writes it back in one setAppRestrictions call; any Throwable returns -2000.
     */
    public int setDexSettingsConfigItems(Set<DexSettingsConfigItem> settings, Set<DexSettingsConfigItem> revokeSettings, boolean revoke) {
        AppLog.info("DexPolicyMDMUtils", "setDexSettingsConfigItems");
        if (!revoke) {
            if (settings == null || settings.isEmpty()) {
                return 0;
            }
        } else if (revokeSettings == null || revokeSettings.isEmpty()) {
            return 0;
        }

        int result = 0;
        try {
            Bundle bundle = getAppRestrictions("com.sec.android.desktopmode.uiservice");

            if (!revoke) {
                for (DexSettingsConfigItem configItem : settings) {
                    processDexConfigItem(configItem, bundle, false);
                }

                // While applying, revoke items whose names are also in settings are skipped so a
                // name just set is not removed again, e.g. settings {A, B} and revokeSettings {B,
                // C} write A and B, remove C and keep B.
                if (revokeSettings != null && revokeSettings.size() > 0) {
                    Set<String> names = new HashSet<>();
                    for (DexSettingsConfigItem configItem : settings) {
                        names.add(configItem.mName);
                    }

                    for (DexSettingsConfigItem configItem : revokeSettings) {
                        if (!names.contains(configItem.mName)) {
                            processDexConfigItem(configItem, bundle, true);
                        }
                    }
                }
            } else {
                for (DexSettingsConfigItem configItem : revokeSettings) {
                    processDexConfigItem(configItem, bundle, true);
                }
            }

            setAppRestrictions("com.sec.android.desktopmode.uiservice", bundle);
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@setDexSettingsConfigItems - exception : " + e.getMessage());
            return -2000;
        }
        return result;
    }

    /**
     * Writes stabilizer_mode through the settings provider's call interface, reads it back and
     * compares. Returns 0 on a match or when the read returns no bundle, and -1 on a mismatch or
     * when ContentResolver.call throws IllegalArgumentException, as it does for a URI no provider
     * answers.
     */
    public int setDexStabilizerMode(boolean enabled, boolean delete) {
        AppLog.info("DexPolicyMDMUtils", "setDexStabilizerMode");
        Uri CONTENT_URI = Uri.parse("content://com.sec.android.desktopmode.uiservice.SettingsProvider/settings");
        // The key bundle serves both set and delete; "val" is added only when setting.
        Bundle bundle = new Bundle(2);
        bundle.putString("key", "stabilizer_mode");
        int result = -1;

        try {
            if (!delete) {
                bundle.putString("val", String.valueOf(enabled));
                AppLog.info("DexPolicyMDMUtils", "@setDexStabilizerMode " + String.valueOf(enabled));
                DeviceInfo.getContext().getContentResolver().call(CONTENT_URI, "setSettings", null, bundle);
            } else {
                DeviceInfo.getContext().getContentResolver().call(CONTENT_URI, "deleteSettings", null, bundle);
                // After a delete the read-back yields the default "false" passed below, so false
                // becomes the expected value.
                enabled = false;
            }

            Bundle check_bundle = new Bundle(2);
            check_bundle.putString("key", "stabilizer_mode");
            check_bundle.putString("def", "false");
            bundle = DeviceInfo.getContext().getContentResolver().call(CONTENT_URI, "getSettings", null, check_bundle);

            if (bundle != null) {
                // Compares strings, e.g. enabled true expects "true", and a stored "false" gives
                // -1.
                result = bundle.getString("stabilizer_mode").equals(String.valueOf(enabled)) ? 0 : -1;
                AppLog.info("DexPolicyMDMUtils", "@setDexStabilizerMode " + result);
            } else {
                // no settings returned to check against
                result = 0;
            }
        } catch (IllegalArgumentException e) {
            AppLog.errorWithException("DexPolicyMDMUtils", "Failed to set settings", e);
        }

        return result;
    }

    /**
     * Returns the manager's boolean, or false if it throws.
     */
    public boolean setEnforceVirtualMacAddress(boolean enable) {
        try {
            AppLog.info("DexPolicyMDMUtils", "@setEnforceVirtualMacAddress - " + enable);
            final boolean mac_flag = dexManager.enforceVirtualMacAddress(enable);
            AppLog.info("DexPolicyMDMUtils", "@setEnforceVirtualMacAddress result = " + mac_flag);
            return mac_flag;
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@setEnforceVirtualMacAddress - exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * The restriction keys are disable flags, so each argument is inverted: copyFromPC true writes
     * dex_disable_file_copy_from_pc false. The package's existing restrictions are read first and
     * kept. Returns 0, or -2000 if the write throws.
     */
    public int setFileCopyTransfer(boolean copyFromPC, boolean copyFromMobile) {
        AppLog.info("DexPolicyMDMUtils", "setFileCopyTransfer");
        Bundle bundle = getAppRestrictions("com.sec.android.app.dexonpc");
        bundle.putBoolean("dex_disable_file_copy_from_pc", !copyFromPC);
        bundle.putBoolean("dex_disable_file_copy_from_mobile", !copyFromMobile);
        int result = 0;
        try {
            setAppRestrictions("com.sec.android.app.dexonpc", bundle);
            AppLog.info("DexPolicyMDMUtils", "@setFileCopyTransfer - result : true");
        } catch (Throwable e) {
            AppLog.error("DexPolicyMDMUtils", "@setFileCopyTransfer - exception : " + e.getMessage());
            result = -2000;
        }
        return result;
    }
    static {
        // Fills both lookup maps once at class load; errorNames has to be assigned here because it
        // is a final static field declared without an initializer.
        policyResultNames.put(0, "DEX_POLICY_SUCCESS");
        policyResultNames.put(1, "DEX_POLICY_FAIL");
        policyResultNames.put(2, "DEX_APP_NOT_INSTALLED");
        policyResultNames.put(3, "DEX_APP_ALREADY_SET_POLICY");
        policyResultNames.put(4, "DEX_APP_NOT_SET_POLICY");

        errorNames = new HashMap<>();
        errorNames.put(0, "SUCCESS");
        errorNames.put(-50, "ERROR_INVALID_VALUE");
        errorNames.put(-45, "ERROR_INVALID_TIMEOUT");
        errorNames.put(-6, "ERROR_NOT_SUPPORTED");
        errorNames.put(-54, "ERROR_NOT_FOUND");
        errorNames.put(-1, "ERROR_FAIL");
        errorNames.put(-33, "ERROR_INVALID_PACKAGE");
        errorNames.put(-57, "ERROR_INVALID_MEDIA");
        errorNames.put(-4, "ERROR_PERMISSION_DENIED");
        errorNames.put(-2000, "ERROR_UNKNOWN");
        errorNames.put(-43, "ERROR_INVALID_MODE_TYPE");
    }
}
