/*
 * Manages hardware-key remapping policy by writing application restrictions for the settings
 * package and by calling the SystemManager hard-key intent methods, while keeping which mappings
 * are on as a bitmask in device-protected shared preferences. The revoke methods branch on
 * DeviceInfo.getApiLevel(): above 33 they edit nested restriction bundles or drop hard-key
 * broadcast registrations, otherwise they call setHardKeyIntentState. A revoke clears its own bit
 * through updateEnableFlags and reads the other bits first, so greyed-out settings that another
 * mapping still needs are kept. Per-key strings such as press keys, intents and packages sit in
 * the same preference file through LogHelper helpers. Package names without a launch intent are
 * gathered in packagesNotInstalled for the caller to report.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.keymapping;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import app.profile.parser.ProfileParserUtils;
import app.kpu.policy.MdmUtils;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.util.LogHelper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericPTTConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericSideConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericTopConfiguration;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * deviceManager, parentDeviceManager, customDeviceManager, getAppRestrictions and
 * setAppRestrictions are not declared here, so they come from MdmUtils; all restriction edits
 * below go through those helpers or through ApplicationRestrictionsManager directly.
 */
public class KeyMappingPolicyMDMUtils extends MdmUtils {
    private static final String LOG_TAG = "KeyMappingPolicyMDMUtils";
    /**
     * Maps result codes to readable text for callers; -46 (from enableSpecificKeyPress and
     * enforceSideKeyDoublePressPolicies) and -6 (from the revoke methods) are among the codes this
     * class itself returns.
     */
    public static final Map<Integer, String> ERROR_MESSAGES = new HashMap<>();
    public ApplicationPolicy applicationPolicy;
    /**
     * Set during field initialisation from the inherited customDeviceManager, after the MdmUtils
     * constructor has run; several revoke methods later replace it with
     * CustomDeviceManager.getInstance().getSystemManager(), and every later call on this instance
     * uses that replacement.
     */
    public SystemManager systemManager = customDeviceManager.getSystemManager();
    /**
     * Created only when the constructor sees an API level of 33 or more; below that it stays null,
     * and getPackagesNotInstalled hands that null back.
     */
    public Set<String> packagesNotInstalled;

    static {
        ERROR_MESSAGES.put(-1, "Policy set fail");
        ERROR_MESSAGES.put(-6, "Policy Not supported");
        ERROR_MESSAGES.put(-50, "Key code value is not supported");
        ERROR_MESSAGES.put(-33, "Invalid package provided");
        ERROR_MESSAGES.put(-40, "PTT intent is empty");
        ERROR_MESSAGES.put(-46, "App not installed");
        ERROR_MESSAGES.put(-7, "Samsung intent not supported for devices below Knox 3.7.1");
        ERROR_MESSAGES.put(14001, "Side key double press not support by this knox version");
    }


    /**
     * Picks which ApplicationPolicy this instance uses from the target mode's ordinal and prepares
     * the set that collects packages with no launch intent.
     */
    public KeyMappingPolicyMDMUtils(KPUConstants.POLICY_TARGET_MODE targetMode) {
        int ordinal = targetMode.ordinal();
        // The third target mode uses the parent device manager
        applicationPolicy = (ordinal == 2 ? parentDeviceManager : deviceManager).getApplicationPolicy();
        if (DeviceInfo.getApiLevel() >= 33) {
            packagesNotInstalled = new HashSet<>();
        }
    }

    /**
     * Read-modify-write of the shared enable bitmask: enabling ORs the bit in, disabling ANDs its
     * complement. Example: stored 6 (bits 2 and 4), updateEnableFlags(4, false) gives 6 & ~4 = 2;
     * then updateEnableFlags(8, true) gives 2 | 8 = 10. The is...Enabled checks below read the
     * same key, so they see the new value right after apply() updates the in-memory copy.
     */
    public void updateEnableFlags(int flagValue, boolean isEnable) {
        // Device-protected storage keeps the flags readable before the user first unlocks the
        // device, and every reader in this class opens the same file.
        SharedPreferences sharedPreferences = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPreferences = sharedPreferences.edit();
        int currentEnableFlag = sharedPreferences.getInt("KEY_MAPPING_ENABLE_KEY", 0);
        currentEnableFlag = (isEnable) ? currentEnableFlag | flagValue : currentEnableFlag & ~flagValue;
        editPreferences.putInt("KEY_MAPPING_ENABLE_KEY", currentEnableFlag);
        editPreferences.apply();
    }

    /**
     * True when Build.DISPLAY contains the lowercase text "active" (contains is case-sensitive) or
     * when the model property equals either listed model ignoring case; the "Unknown" default used
     * when the property is missing matches neither model.
     */
    public final boolean isActiveSeriesDevice() {
        String model = SemSystemProperties.get("ro.product.model", "Unknown");
        LogHelper.logDebugWithValue("@isTabActiveSeriesDevice: model == ", model, LOG_TAG);
        String buildDisplay = Build.DISPLAY;
        AppLog.debug(LOG_TAG, "Build.DISPLAY: " + buildDisplay);
        return (buildDisplay.contains("active") || "SM-T575".equalsIgnoreCase(model) || "SM-T540".equalsIgnoreCase(model));
    }

    /**
     * Edits the restriction tree restrictions["startActivity"][keyCode as text][press type code] =
     * flattened component, e.g. enabling a long press on 1015 with a package whose launcher is
     * a/a.Main stores startActivity{"1015":{"4":"a/a.Main"}}. Returns 0, or -46 when a plain
     * package has no launch intent. The component argument is read only when enabling, which is
     * why the revoke methods pass null.
     */
    public int enableSpecificKeyPress(boolean enable, String component, int keyCode, KEY_PRESS_TYPE keyPressType) {
        AppLog.debug(LOG_TAG, "@enableSpecificKeyPressWithKnoxV2API");
        // Press types map to the codes "1", "4" and "8"; a null keyPressType matches none of the
        // branches and keeps "1".
        String pressTypeKey = "1"; // Default is Short press
        String keyCode_str = Integer.toString(keyCode);

        if (keyPressType == KEY_PRESS_TYPE.SHORT_PRESS) {
            pressTypeKey = "1";
        } else if (keyPressType == KEY_PRESS_TYPE.LONG_PRESS) {
            pressTypeKey = "4";
        } else if (keyPressType == KEY_PRESS_TYPE.DOUBLE_PRESS) {
            pressTypeKey = "8";
        }

        ApplicationRestrictionsManager armManager = ApplicationRestrictionsManager.getInstance(DeviceInfo.getContext());
        // Restrictions for the settings package under user 0 are read here and the whole bundle is
        // written back at the end, so entries for other keys stay in it.
        Bundle restrictions = armManager.getApplicationRestrictions("com.android.settings", 0);
        int returnValue = 0;
        if (enable) {
            Bundle activityBundle;
            Bundle startActivityBundle;
            // Reuses the existing outer and per-key bundles when present so the other keys and
            // press types already stored are kept; only missing levels are created fresh.
            if (restrictions.containsKey("startActivity")) {
                startActivityBundle = restrictions.getBundle("startActivity");
                if (startActivityBundle.containsKey(keyCode_str)) {
                    activityBundle = startActivityBundle.getBundle(keyCode_str);
                } else {
                    activityBundle = new Bundle();
                }
            } else {
                startActivityBundle = new Bundle();
                activityBundle = new Bundle();
            }
            AppLog.debug(LOG_TAG, "@setKeyPressComponentValue");
            PackageManager packageManager = DeviceInfo.getContext().getPackageManager();

            // Either a flattened component name or a package name may be given
            if (component.contains("/")) {
                // Only the slash form is trimmed; a package name is passed to
                // getLaunchIntentForPackage as given.
                component = component.trim();
                activityBundle.putString(pressTypeKey, component);
            } else {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(component);
                if (launchIntent == null) {
                    // The failure is recorded but the method carries on, so the restrictions are
                    // still written back without a new entry for this press type.
                    returnValue = -46;
                    // Depends on packagesNotInstalled having been created, which happens only when
                    // the constructor saw API level 33 or higher.
                    packagesNotInstalled.add(component);

                } else {
                    ComponentName launchComponent = launchIntent.getComponent();
                    AppLog.debug(LOG_TAG, LogHelper.createMessageBuilder("@enableTopKeyShortPress -> launchComponent : ")
                        .append(launchComponent.flattenToString()).toString());
                    // The launcher activity resolved from the package is stored in the same
                    // flattened package/class form as an explicitly given component.
                    component = launchComponent.flattenToString();
                    activityBundle.putString(pressTypeKey, component);
                }
            }
            // On Tab Active devices a long press on key code 3 also sets a placeholder double press entry
            if (isActiveSeriesDevice() && "3".equals(keyCode_str) && "4".equals(pressTypeKey)) {
                activityBundle.putString("8", "com.fake/com.fake.MainActivity");
            }
            // Both levels are put back so that bundles created above are attached to the
            // restrictions before they are saved.
            startActivityBundle.putBundle(keyCode_str, activityBundle);
            restrictions.putBundle("startActivity", startActivityBundle);
        } else {
            // Disabling removes only this press type and prunes empty levels. Example:
            // startActivity{"1015":{"1":a,"4":b}}; disabling the long press leaves
            // {"1015":{"1":a}}; disabling the short press then removes "1015", and with nothing
            // left the "startActivity" key is dropped too.
            if (restrictions.containsKey("startActivity")) {
                Bundle startActivityBundle = restrictions.getBundle("startActivity");
                if (startActivityBundle != null && startActivityBundle.containsKey(keyCode_str)) {
                    Bundle activityBundle = startActivityBundle.getBundle(keyCode_str);
                    if (activityBundle != null && activityBundle.containsKey(pressTypeKey)) {
                        activityBundle.remove(pressTypeKey);
                        // On Tab Active devices the placeholder double press entry goes with the long press on key code 3
                        if (isActiveSeriesDevice() && "3".equals(keyCode_str) && "4".equals(pressTypeKey)) {
                            activityBundle.remove("8");
                        }
                    }
                    if (activityBundle.keySet().size() > 0) {
                        startActivityBundle.putBundle(keyCode_str, activityBundle);
                    } else {
                        startActivityBundle.remove(keyCode_str);
                    }

                    if (startActivityBundle.keySet().size() > 0) {
                        restrictions.putBundle("startActivity", startActivityBundle);
                    } else {
                        restrictions.remove("startActivity");
                    }
                }

            }
        }
        // Written back on every path, including the -46 case and a disable that found nothing to
        // remove.
        armManager.setApplicationRestrictions("com.android.settings", restrictions, 0);
        return returnValue;
    }

    /**
     * Enabling greys out, without hiding, the key settings entry, both press entries with an empty
     * value and the lock-screen entry pinned to "0"; disabling removes the same keys so the
     * settings app shows its own state again. The same Bundle object serves as both the short and
     * long press entries.
     */
    public final void applyActiveKeyPolicy(boolean applyPolicy) {
        Bundle restrictions = getAppRestrictions("com.android.settings");
        if (applyPolicy) {
            Bundle restrictsBundle = new Bundle();
            restrictsBundle.putBoolean("hide", false);
            restrictsBundle.putBoolean("grayout", true);
            // Tab Active devices use a different settings key
            if (isActiveSeriesDevice()) {
                restrictions.putBundle("active_key_settings", restrictsBundle);
            } else {
                restrictions.putBundle("xcover_key_settings", restrictsBundle);
            }

            Bundle stringBundle = new Bundle();
            stringBundle.putBoolean("hide", false);
            stringBundle.putBoolean("grayout", true);
            stringBundle.putString("value", "");
            restrictions.putBundle("short_press_key", stringBundle);
            restrictions.putBundle("long_press_key", stringBundle);

            Bundle stringBundle2 = new Bundle();
            stringBundle2.putBoolean("hide", false);
            stringBundle2.putBoolean("grayout",  true);
            stringBundle2.putString("value", "0");
            restrictions.putBundle("active_key_on_lockscreen_key", stringBundle2);

            // Added and removed under the same sales-code test, so the entry is cleaned up on
            // exactly the devices that received it.
            if (ProfileParserUtils.isVzwOrVppSalesCode()) {
                restrictions.putBundle("verizon_dedicated_ptt", stringBundle2);
            }
        } else {
            if (isActiveSeriesDevice()) {
                restrictions.remove("active_key_settings");
            } else {
                restrictions.remove("xcover_key_settings");
            }
            restrictions.remove("short_press_key");
            restrictions.remove("long_press_key");
            restrictions.remove("active_key_on_lockscreen_key");
            if (ProfileParserUtils.isVzwOrVppSalesCode()) {
                restrictions.remove("verizon_dedicated_ptt");
            }
        }

        setAppRestrictions("com.android.settings", restrictions);
    }

    /**
     * Top-key counterpart of applyActiveKeyPolicy: enabling greys the top key settings entry, both
     * top press entries with an empty value and the lock-screen entry pinned to "0"; disabling
     * removes those four keys.
     */
    public final void applyXcoverTopKeyPolicy(boolean enable) {
        Bundle restrictions = getAppRestrictions("com.android.settings");
        if (enable) {
            Bundle restrictsBundle = new Bundle();
            restrictsBundle.putBoolean("hide", false);
            restrictsBundle.putBoolean("grayout",  true);
            restrictions.putBundle("xcover_top_key_settings", restrictsBundle);

            Bundle stringBundle = new Bundle();
            stringBundle.putBoolean("hide", false);
            stringBundle.putBoolean("grayout", true);
            stringBundle.putString("value", "");
            restrictions.putBundle("xcover_top_short_press_key", stringBundle);
            restrictions.putBundle("xcover_top_long_press_key", stringBundle);

            Bundle stringBundle2 = new Bundle();
            stringBundle2.putBoolean("hide", false);
            stringBundle2.putBoolean("grayout",  true);
            stringBundle2.putString("value", "0");
            restrictions.putBundle("xcover_top_key_on_lockscreen_key", stringBundle2);

            setAppRestrictions("com.android.settings", restrictions);

        } else {
            restrictions.remove("xcover_top_key_settings");
            restrictions.remove("xcover_top_short_press_key");
            restrictions.remove("xcover_top_long_press_key");
            restrictions.remove("xcover_top_key_on_lockscreen_key");
        }
        setAppRestrictions("com.android.settings", restrictions);
    }

    /**
     * Unlike the other disable branches, disabling does not remove function_key_double_press but
     * rewrites it as not greyed with value "1"; enabling greys it with value "0". Returns 0 in
     * both cases.
     */
    public final int enforceSideKeyCustomIntentPolicies(boolean enable) {
        AppLog.debug(LOG_TAG, "@enforceDeviceSettingsSideKeyCustomIntentPolicies");
        Bundle restrictions = getAppRestrictions("com.android.settings");
        if (enable) {
            Bundle stringBundle = new Bundle();
            stringBundle.putBoolean("hide", false);
            stringBundle.putBoolean("grayout", true);
            stringBundle.putString("value", "0");
            restrictions.putBundle("function_key_double_press", stringBundle);
        } else {
            Bundle stringBundle = new Bundle();
            stringBundle.putBoolean("hide", false);
            stringBundle.putBoolean("grayout", false);
            stringBundle.putString("value", "1");
            restrictions.putBundle("function_key_double_press", stringBundle);
        }
        setAppRestrictions("com.android.settings", restrictions);
        return 0;
    }

    /**
     * Enabling pins side-key double press to value "1" with type "2", greys the camera and
     * assistant double-press entries and the open-apps entry (with the chosen component as its
     * value when one is given), and may grey the side-key setting itself. Returns 0, or -46 when a
     * package name has no launch intent.
     */
    public final int  enforceSideKeyDoublePressPolicies(boolean enable, String componentName, boolean allowOpenApps){
        AppLog.debug(LOG_TAG, "@enforceDeviceSettingsSideKeyDoublePressPolicies");
        Bundle restrictions = getAppRestrictions("com.android.settings");
        int returnValue = 0;
        if (enable) {
            Bundle stringBundle = new Bundle();
            stringBundle.putBoolean("hide", false);
            stringBundle.putBoolean("grayout", true);
            stringBundle.putString("value", "1");
            restrictions.putBundle("function_key_double_press", stringBundle);

            Bundle stringBundle2 = new Bundle();
            stringBundle2.putBoolean("hide", false);
            stringBundle2.putBoolean("grayout", true);
            stringBundle2.putString("value", "2");
            restrictions.putBundle("function_key_double_press_type", stringBundle2);

            Bundle stringBundle3 = new Bundle();
            stringBundle3.putBoolean("hide", false);
            stringBundle3.putBoolean("grayout", true);
            restrictions.putBundle("double_press_quick_launch_camera", stringBundle3);

            Bundle stringBundle4 = new Bundle();
            stringBundle4.putBoolean("hide", false);
            stringBundle4.putBoolean("grayout", true);
            restrictions.putBundle("double_press_open_bixby", stringBundle4);


            // With no component the open-apps entry reuses stringBundle4: greyed out, with no
            // value.
            if (componentName == null) {
                restrictions.putBundle("double_press_open_apps", stringBundle4);
            } else {
                Bundle stringBundle5 = new Bundle();
                stringBundle5.putBoolean("hide", false);
                stringBundle5.putBoolean("grayout", true);
                ComponentName launchComponent;
                Intent launchIntent;
                PackageManager packageManager = DeviceInfo.getContext().getPackageManager();

                if (componentName.contains("/")) {
                    componentName = componentName.trim();
                    stringBundle5.putString("value", componentName);
                    restrictions.putBundle("double_press_open_apps", stringBundle5);
                } else {
                    // A plain package name is resolved to its launcher activity; without one the
                    // entry is greyed with no value, -46 is returned and the package is recorded
                    // for the caller.
                    launchIntent = packageManager.getLaunchIntentForPackage(componentName);
                    if (launchIntent == null) {
                        returnValue = -46;
                        restrictions.putBundle("double_press_open_apps", stringBundle4);
                        packagesNotInstalled.add(componentName);
                    } else {
                        launchComponent = launchIntent.getComponent();
                        componentName = launchComponent.flattenToString();
                        stringBundle5.putString("value", componentName);
                        restrictions.putBundle("double_press_open_apps", stringBundle5);
                    }
                }
            }

            // If the long-press entry is hidden or greyed, for example by applyLongPressKeyPolicy,
            // the side-key setting screen is greyed as well; a missing entry is logged and leaves
            // that screen as it was.
            AppLog.debug(LOG_TAG, "@checkIfSideKeyLongPressGrayoutOrHide");
            boolean hide = false;
            Bundle longPressBundle = restrictions.getBundle("function_key_long_press");
            if (longPressBundle != null) {
                if (longPressBundle.getBoolean("hide", false) || longPressBundle.getBoolean("grayout", false)) {
                    hide = true;
                } else {
                    hide = false;
                }
            } else {
                AppLog.error(LOG_TAG, "Bundle is null for KEY_FUNCTION_KEY_LONG_PRESS");
            }

            if (hide) {
                Bundle stringBundle6 = new Bundle();
                stringBundle6.putBoolean("hide", false);
                stringBundle6.putBoolean("grayout", true);
                restrictions.putBundle("function_key_setting", stringBundle6);
            }

        } else {
            // Disabling removes every entry enabling added; double_press_open_apps is either
            // removed (allowOpenApps true) or replaced by a visible, not greyed entry with a null
            // value. revokeKeyMapping passes true on its newer path and false on its older one.
            restrictions.remove("function_key_setting");
            restrictions.remove("function_key_double_press");
            restrictions.remove("function_key_double_press_type");
            restrictions.remove("double_press_quick_launch_camera");
            restrictions.remove("double_press_open_bixby");
            if (!allowOpenApps) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("hide", false);
                bundle.putBoolean("grayout", false);
                bundle.putString("value", null);
                restrictions.putBundle("double_press_open_apps", bundle);
            } else {
                restrictions.remove("double_press_open_apps");
            }
        }
        setAppRestrictions("com.android.settings", restrictions);
        return returnValue;
    }

    /**
     * Enabling greys out the three long-press entries with one shared bundle; disabling removes
     * them. revokeMicrosoftTeamsKeyMapping calls the disable side on its model-specific legacy
     * path.
     */
    public void applyLongPressKeyPolicy(boolean applyPolicy) {
        Bundle restrictions = getAppRestrictions("com.android.settings");
        if (applyPolicy) {
            Bundle restrictsBundle = new Bundle();
            restrictsBundle.putBoolean("hide", false);
            restrictsBundle.putBoolean("grayout", true);
            restrictions.putBundle("long_press_wake_bixby", restrictsBundle);
            restrictions.putBundle("long_press_power_off", restrictsBundle);
            restrictions.putBundle("function_key_long_press", restrictsBundle);

            setAppRestrictions("com.android.settings", restrictions);
        } else {
            restrictions.remove("function_key_long_press");
            restrictions.remove("long_press_wake_bixby");
            restrictions.remove("long_press_power_off");
        }
        setAppRestrictions("com.android.settings", restrictions);
    }

    /**
     * Only key codes 1015 and 1079 are queried, and a state of exactly 1 counts as enabled; any
     * other key code returns false without calling the SystemManager.
     */
    public boolean isHardKeyIntentEnabled(int keyCode) {
        LogHelper.logDebugWithInt("@checkIfSpecificHardKeyIntentStateEnabled: keyCode == ", keyCode, LOG_TAG);
        if (keyCode == 1015) {
            return (systemManager.getHardKeyIntentState(1015, 3) == 1);
        } else if (keyCode == 1079) {
            return (systemManager.getHardKeyIntentState(1079, 3) == 1);
        }
        return false;
    }

    /**
     * Resets the hard-key intent state to 0 for 1015 or 1079; other key codes are ignored.
     */
    public void revokeSpecificKeyMappingV1(int keyCode) {
        LogHelper.logDebugWithInt("@revokeSpecificKeyMappingKnoxV1API:  keyCode == ", keyCode, LOG_TAG);
        switch (keyCode) {
            case 1015:
            case 1079:
                systemManager.setHardKeyIntentState(0, keyCode, 3, 0);
                break;
        }
    }

    /**
     * Removes the general key mappings and clears bit 1. Above API level 33 the three key/press
     * entries are dropped from the startActivity tree, and the greyed settings for each key are
     * restored only if no other mapping bit still needs them; status stays 0 there. Otherwise
     * status holds the result of the last setHardKeyIntentState call made, becomes -6 on
     * NoSuchMethodError, and keeps its last value when a SecurityException is logged.
     */
    public int revokeKeyMapping() {
        AppLog.debug(LOG_TAG, "@revokeKeyMapping");
        int status = 0;
        if (DeviceInfo.getApiLevel() > 33) {
            AppLog.debug(LOG_TAG, "@revokeKeyMappingWithKnoxV2API");

            // revoke top key short and long press
            enableSpecificKeyPress(false, null, 1079, KEY_PRESS_TYPE.SHORT_PRESS);
            enableSpecificKeyPress(false, null, 1079, KEY_PRESS_TYPE.LONG_PRESS);
            // Bit 8 is cleared by revokeGenericTopKeyMapping, so while that mapping is on the top
            // key settings stay greyed out.
            if (!isTopKeyEnabled()) {
                applyXcoverTopKeyPolicy(false);
            }

            // revoke ptt key short and long press
            enableSpecificKeyPress(false, null, 1015, KEY_PRESS_TYPE.SHORT_PRESS);
            enableSpecificKeyPress(false, null, 1015, KEY_PRESS_TYPE.LONG_PRESS);
            // Bits 2 and 4 belong to the other two 1015 mappings; the active key settings are
            // released only when neither is on.
            if (!(isPttKeyEnabled() || isPttLongPressEnabled())) {
                applyActiveKeyPolicy(false);
            }

            // Revoke side key policies
            enableSpecificKeyPress(false, null, KeyEvent.KEYCODE_POWER, KEY_PRESS_TYPE.DOUBLE_PRESS);
            // Bit 16 is the side mapping; passing true removes double_press_open_apps instead of
            // rewriting it.
            if (!isSideKeyEnabled()) {
                enforceSideKeyDoublePressPolicies(false, null, true);
            }
            updateEnableFlags(1, false);
        } else {
            AppLog.debug(LOG_TAG, "@revokeKeyMappingWithKnoxAPI");
            try {
                // Here the key state itself is reset as well as the settings, but only when bit 8
                // is clear; otherwise status is set to 0 for this step.
                if (!isTopKeyEnabled()) {
                    status = systemManager.setHardKeyIntentState(0, 1079, 3, 0);
                    applyXcoverTopKeyPolicy(false);
                } else {
                    status = 0;
                }
                if (!isPttKeyEnabled() && !isPttLongPressEnabled()) {
                    status = systemManager.setHardKeyIntentState(0, 1015, 3, 0);
                    applyActiveKeyPolicy(false);
                }
                // The side-key double-press entries are cleared only when the Knox API level
                // reported by EnterpriseDeviceManager is 33 or higher.
                if (EnterpriseDeviceManager.getAPILevel() >= 33) {
                    enforceSideKeyDoublePressPolicies(false, null, false);
                }
                // The stored press keys are cleared after the state changes; an exception thrown
                // earlier in the try block skips these, though the flag update below still runs.
                setTopPressKey(null);
                setTopLongPressKey(null);
                setPttPressKey(null);
                setPttLongPressKey(null);
            } catch (SecurityException e) {
                LogHelper.logException("SecurityException:", e, LOG_TAG);
            } catch (NoSuchMethodError soe) {
                AppLog.errorWithException(LOG_TAG, soe.getMessage(), soe);
                status = -6;
            }
            updateEnableFlags(1, false);
        }
        return status;
    }

    /**
     * Clears bit 2 and releases key 1015 when nothing else uses it. The result starts at -6 and
     * stays there when neither branch finds a matching key or model. Above API level 33 a device
     * without key 1015 returns -6 and keeps bit 2 set, whereas the legacy branch clears bit 2 in
     * all cases.
     */
    public int revokeMicrosoftTeamsKeyMapping() {
        AppLog.debug(LOG_TAG, "@revokeKeyMappingForMicrosoftTeams");
        int status = -6;
        if (DeviceInfo.getApiLevel() > 33) {
            AppLog.debug(LOG_TAG, "@revokeKeyMappingForMicrosoftTeamsWithKnoxV2API");
            if (KeyCharacterMap.deviceHasKey(1015)) {
                // While bit 4 is set, key 1015 is still mapped, so the broadcast and the greyed
                // settings stay and 0 is reported.
                if (!isPttLongPressEnabled()) {
                    // Replaces the shared systemManager field, so later calls on this instance use
                    // this instance as well.
                    systemManager = CustomDeviceManager.getInstance().getSystemManager();
                    Intent intent = new Intent();
                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1015);
                    intent.setPackage(DeviceInfo.getContext().getPackageName());
                    intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                    // Drops the broadcast registration for key 1015 that targets this app's
                    // package; its return value becomes the method's result.
                    status = systemManager.setHardKeyIntentBroadcast(false, 1015, null, DeviceInfo.getContext().getPackageName(), false, false);
                    applyActiveKeyPolicy(false);
                } else {
                    status = 0;
                }
                updateEnableFlags(2, false);
            }
        } else {
            AppLog.debug(LOG_TAG, "@revokeKeyMappingForMicrosoftTeamsWithKnoxAPI");
            int fpResultValue = 0;
            try {
                if (KeyCharacterMap.deviceHasKey(1015)) {
                    // On the legacy path the key state is reset only when no press keys are stored
                    // and bit 4 is clear; otherwise fpResultValue stays 0 and 0 is reported.
                    if (TextUtils.isEmpty(getPttLongPressKey()) && TextUtils.isEmpty(getPttPressKey())) {
                        if (!(isPttLongPressEnabled())) {
                            fpResultValue = systemManager.setHardKeyIntentState(0, 1015, 3, 0);
                            applyActiveKeyPolicy(false);
                        }
                    }
                    status = fpResultValue;
                } else if (ProfileParserUtils.isSamsungModelN98x(DeviceInfo.getModel())) {
                    // On the listed model family, which lacks key 1015, the single-argument state
                    // reset is used, the long-press settings are released and an application
                    // package is re-enabled through the selected ApplicationPolicy.
                    fpResultValue = systemManager.setHardKeyIntentState(0);
                    applyLongPressKeyPolicy(false);
                    applicationPolicy.setEnableApplication("com.samsung.android.bixby.bridge");
                    status = fpResultValue;
                }
            } catch (SecurityException e) {
                LogHelper.logException("SecurityException:", e, LOG_TAG);
                // Reports whatever fpResultValue held when the exception hit, which is 0 if no
                // state call had returned yet; a NoSuchMethodError leaves status at -6.
                status = fpResultValue;
            } catch (NoSuchMethodError soe) {
                AppLog.errorWithException(LOG_TAG, soe.getMessage(), soe);
            }
            updateEnableFlags(2, false);
        }
        return status;
    }

    /**
     * Clears bit 4 and the stored generic PTT package and intents. Above API level 33, a set bit 2
     * keeps the key 1015 broadcast registration and greyed settings and reports 0; without key
     * 1015 the method returns -6 and changes nothing. The legacy path resets the key state only
     * when no press keys are stored and bit 2 is clear.
     */
    public int revokeGenericPttKeyMapping(KeyMappingGenericPTTConfiguration pttConfiguration) {
        AppLog.debug(LOG_TAG, "@revokeKeyMappingForGenericPTT");
        int status = -6;
        if (DeviceInfo.getApiLevel() > 33) {
            AppLog.debug(LOG_TAG, "@revokeKeyMappingForGenericPTTWithKnoxV2API");
            if (KeyCharacterMap.deviceHasKey(1015)) {
                if (!isPttKeyEnabled()) {
                    systemManager = CustomDeviceManager.getInstance().getSystemManager();
                    Intent intent = new Intent();
                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1015);
                    intent.setPackage(DeviceInfo.getContext().getPackageName());
                    intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                    status = systemManager.setHardKeyIntentBroadcast(false, 1015, null, DeviceInfo.getContext().getPackageName(), false, false);
                    applyActiveKeyPolicy(false);
                } else {
                    status = 0;
                }
                // The flag and stored values are cleared whether or not the broadcast registration
                // was dropped.
                updateEnableFlags(4, false);
                setGenericPttPackage(null);
                setGenericPttPressIntent(null);
                setGenericPttReleaseIntent(null);
            }
        } else {
            AppLog.debug(LOG_TAG, "@revokeKeyMappingForGenericPTTWithKnoxAPI");
            int resultValue = 0;
            try {
                if (KeyCharacterMap.deviceHasKey(1015)) {
                    if (TextUtils.isEmpty(getPttLongPressKey()) && TextUtils.isEmpty(getPttPressKey()) && !isPttKeyEnabled()) {
                        resultValue = systemManager.setHardKeyIntentState(0, 1015, 3, 0);
                        applyActiveKeyPolicy(false);
                    }
                    // Stored values are cleared even when the key state was kept for another
                    // mapping.
                    setGenericPttPackage(null);
                    setGenericPttPressIntent(null);
                    setGenericPttReleaseIntent(null);
                    status = resultValue;
                }
            } catch (SecurityException e) {
                // Reports resultValue, which is 0 unless the state call had returned before the
                // exception; a NoSuchMethodError leaves -6.
                status = resultValue;
                LogHelper.logException("SecurityException:", e, LOG_TAG);
            } catch (NoSuchMethodError soe) {
                AppLog.errorWithException(LOG_TAG, soe.getMessage(), soe);
            }
            updateEnableFlags(4, false);
        }
        return status;
    }

    /**
     * Clears bit 8 and the stored generic top package and intents. Above API level 33 the key 1079
     * broadcast registration and top key settings are dropped without checking the other bits;
     * without key 1079 nothing changes and -6 is returned. The legacy path resets the key state
     * only when no top press keys are stored.
     */
    public int revokeGenericTopKeyMapping(KeyMappingGenericTopConfiguration topConfiguration) {
        AppLog.debug(LOG_TAG, "@revokeKeyMappingForGenericTop");
        int status = -6;
        if (DeviceInfo.getApiLevel() > 33) {
            AppLog.debug(LOG_TAG, "@revokeKeyMappingForGenericTopWithKnoxV2API");
            if (KeyCharacterMap.deviceHasKey(1079)) {
                systemManager = CustomDeviceManager.getInstance().getSystemManager();
                Intent intent = new Intent();
                intent.setPackage(DeviceInfo.getContext().getPackageName());
                intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1079);
                intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                status = systemManager.setHardKeyIntentBroadcast(false, 1079, null, DeviceInfo.getContext().getPackageName(), false, false);
                setGenericTopPackage(null);
                setGenericTopPressIntent(null);
                setGenericTopReleaseIntent(null);
                applyXcoverTopKeyPolicy(false);
                updateEnableFlags(8, false);
            }
        } else {
            AppLog.debug(LOG_TAG, "@revokeKeyMappingForGenericTopWithKnoxAPI");
            int resultValue = 0;
            try {
                if (KeyCharacterMap.deviceHasKey(1079)) {
                    // Any stored top short or long press key keeps the key state and top settings
                    // in place for that mapping.
                    if (TextUtils.isEmpty(getTopLongPressKey()) && TextUtils.isEmpty(getTopPressKey())) {
                        resultValue = systemManager.setHardKeyIntentState(0, 1079, 3, 0);
                        applyXcoverTopKeyPolicy(false);
                    }
                    setGenericTopPackage(null);
                    setGenericTopPressIntent(null);
                    setGenericTopReleaseIntent(null);
                    status = resultValue;
                }
            } catch (SecurityException e) {
                status = resultValue;
                LogHelper.logException("SecurityException:", e, LOG_TAG);

            } catch (NoSuchMethodError soe) {
                AppLog.errorWithException(LOG_TAG, soe.getMessage(), soe);
            }
            updateEnableFlags(8, false);
        }
        return status;
    }

    /**
     * Has no API-level branch: if the power key exists, drops its broadcast registration for this
     * app, clears the stored side package and intents, rewrites the double-press entry as not
     * greyed with value "1" and clears bit 16; otherwise it returns -6 and leaves everything as
     * is.
     */
    public int revokeGenericSideKeyMapping(KeyMappingGenericSideConfiguration sideConfiguration) {
        AppLog.debug(LOG_TAG, "@revokeKeyMappingForGenericSide");
        AppLog.debug(LOG_TAG, "@revokeKeyMappingForGenericSideWithKnoxV2API");
        int status = -6;
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_POWER)) {
            systemManager = CustomDeviceManager.getInstance().getSystemManager();
            Intent intent = new Intent();
            intent.setPackage(DeviceInfo.getContext().getPackageName());
            intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", KeyEvent.KEYCODE_POWER);
            intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
            intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
            status = systemManager.setHardKeyIntentBroadcast(false, KeyEvent.KEYCODE_POWER, null, DeviceInfo.getContext().getPackageName(), false, false);
            setGenericSidePackage(null);
            setGenericSidePressIntent(null);
            setGenericSideReleaseIntent(null);
            enforceSideKeyCustomIntentPolicies(false);
            updateEnableFlags(16, false);
        }
        return status;
    }

    /**
     * The setters below write single strings into the KeyMappingPreferences file through
     * LogHelper; the revoke methods pass null to them when a mapping is removed.
     */
    public void setGenericPttPressIntent(String intentName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "GENERIC_PTT_PRESS_INTENT_KEY", intentName);
    }

    public void setGenericPttReleaseIntent(String intentName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "GENERIC_PTT_RELEASE_INTENT_KEY", intentName);
    }

    public void setGenericTopPressIntent(String intentName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "GENERIC_TOP_PRESS_INTENT_KEY", intentName);
    }

    public void setGenericTopReleaseIntent(String intentName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "GENERIC_TOP_RELEASE_INTENT_KEY", intentName);
    }

    public void setGenericSidePressIntent(String intentName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "GENERIC_SIDE_PRESS_INTENT_KEY", intentName);
    }

    public void setGenericSideReleaseIntent(String intentName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "GENERIC_SIDE_RELEASE_INTENT_KEY", intentName);
    }

    public void setPttPressKey(String keyName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "PTT_PRESS_KEY", keyName);
    }

    /**
     * Static, unlike the other press-key setters, so it can be called without an instance.
     */
    public static void setPttLongPressKey(String keyName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "PTT_LONG_PRESS_KEY", keyName);
    }

    public void setTopPressKey(String keyName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "TOP_PRESS_KEY", keyName);
    }

    public void setTopLongPressKey(String keyName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "TOP_LONG_PRESS_KEY", keyName);
    }

    /**
     * The three package setters are static; isKeyMappingEnabled checks the matching getters for
     * null when deciding whether bits 4, 8 and 16 count.
     */
    public static void setGenericPttPackage(String packageName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "GENERIC_PTT_PACKAGE_KEY", packageName);
    }

    public static void setGenericTopPackage(String packageName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "GENERIC_TOP_PACKAGE_KEY", packageName);
    }

    public static void setGenericSidePackage(String packageName) {
        LogHelper.savePreference("KeyMappingPreferences", 0, "GENERIC_SIDE_PACKAGE_KEY", packageName);
    }

    /**
     * The getters return null when nothing is stored; callers test them with TextUtils.isEmpty,
     * which treats null and an empty string alike.
     */
    public static String getPttPressKey() {
        return LogHelper.readPreference("KeyMappingPreferences", 0, "PTT_PRESS_KEY", null);
    }

    public static String getPttLongPressKey() {
        return LogHelper.readPreference("KeyMappingPreferences", 0, "PTT_LONG_PRESS_KEY", null);
    }

    public static String getTopPressKey() {
        return LogHelper.readPreference("KeyMappingPreferences", 0, "TOP_PRESS_KEY", null);
    }

    public static String getTopLongPressKey() {
        return LogHelper.readPreference("KeyMappingPreferences", 0, "TOP_LONG_PRESS_KEY", null);
    }

    public static String getGenericPttPackage() {
        return LogHelper.readPreference("KeyMappingPreferences", 0, "GENERIC_PTT_PACKAGE_KEY", null);
    }

    public static String getGenericTopPackage() {
        return LogHelper.readPreference("KeyMappingPreferences", 0, "GENERIC_TOP_PACKAGE_KEY", null);
    }

    public static String getGenericSidePackage() {
        return LogHelper.readPreference("KeyMappingPreferences", 0, "GENERIC_SIDE_PACKAGE_KEY", null);
    }

    /**
     * Each of these checks opens the same preference file and tests one bit of the flag word: PTT
     * is bit 2, top bit 8, side bit 16 and PTT long press bit 4. Example: a stored value of 10
     * makes isPttKeyEnabled and isTopKeyEnabled true and the other two false.
     */
    public static boolean isPttKeyEnabled() {
        SharedPreferences sharedPreferences = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE);
        int currentEnableFlag = sharedPreferences.getInt("KEY_MAPPING_ENABLE_KEY", 0);
        return (currentEnableFlag & 2) == 2;
    }

    public static boolean isTopKeyEnabled() {
        SharedPreferences sharedPreferences = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE);
        int currentEnableFlag = sharedPreferences.getInt("KEY_MAPPING_ENABLE_KEY", 0);
        return (currentEnableFlag & 8) == 8;
    }

    public static boolean isSideKeyEnabled() {
        SharedPreferences sharedPreferences = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE);
        int currentEnableFlag = sharedPreferences.getInt("KEY_MAPPING_ENABLE_KEY", 0);
        return (currentEnableFlag & 16) == 16;
    }

    public static boolean isPttLongPressEnabled() {
        SharedPreferences sharedPreferences = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE);
        int currentEnableFlag = sharedPreferences.getInt("KEY_MAPPING_ENABLE_KEY", 0);
        return (currentEnableFlag & 4) == 4;
    }

    /**
     * Above API level 33, bits 4, 8 and 16 count only when their generic package is also stored,
     * bit 2 counts alone and bit 1 is ignored; below that any non-zero value counts. Example: a
     * stored value of 1 gives false on the first path and true on the second; 8 with no top
     * package stored gives false on the first path.
     */
    public static boolean isKeyMappingEnabled() {
        int currentEnableFlag = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).getInt("KEY_MAPPING_ENABLE_KEY", 0);
        if (DeviceInfo.getApiLevel() > 33) {
            return (((currentEnableFlag & 4) == 4) && (getGenericPttPackage() != null))
                    || (((currentEnableFlag & 8) == 8) && (getGenericTopPackage() != null))
                    || (((currentEnableFlag & 16) == 16) && (getGenericSidePackage() != null))
                    || ((currentEnableFlag & 2) == 2);
        } else {
            return (currentEnableFlag > 0);
        }
    }

    /**
     * Compares the package of the top activity in the most recent running task with the argument;
     * Objects.equals lets a null argument match a null package, and a SecurityException is logged
     * and yields false.
     */
    public static boolean isTopActivity(String packageName) {
        AppLog.debug(LOG_TAG, "@isTopActivity");
        boolean isTop = false;
        try {
            ActivityManager activityManager = (ActivityManager) DeviceInfo.getContext().getSystemService("activity");
            isTop = Objects.equals(activityManager.getRunningTasks(1).get(0).topActivity.getPackageName(), packageName);
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, LOG_TAG);
        }
        return isTop;
    }

    /**
     * Start and stop both go through startService to the same service class and differ only in the
     * action string; any Throwable is logged and swallowed, so callers get no failure signal.
     */
    public void startKeyMappingService() {
        AppLog.debug(LOG_TAG, "@startKeyMappingService");
        try {
            Intent startIntent = new Intent(DeviceInfo.getContext(), KPUKeyMappingService.class);
            startIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
            DeviceInfo.getContext().startService(startIntent);
        } catch (Throwable e) {
            LogHelper.logThrowableWithPrefix(e, LogHelper.createMessageBuilder("@startKeyMappingService - exception : "), LOG_TAG);
        }
    }

    public void stopKeyMappingService() {
        AppLog.debug(LOG_TAG, "@stopKeyMappingService");
        try {
            Intent stopIntent = new Intent(DeviceInfo.getContext(), KPUKeyMappingService.class);
            stopIntent.setAction("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE");
            DeviceInfo.getContext().startService(stopIntent);
        } catch (Throwable e) {
            LogHelper.logThrowableWithPrefix(e, LogHelper.createMessageBuilder("@stopKeyMappingService - exception : "), LOG_TAG);
        }
    }

    /**
     * enableSpecificKeyPress turns these into the press type codes "1", "4" and "8".
     */
    public enum KEY_PRESS_TYPE {
        SHORT_PRESS, LONG_PRESS, DOUBLE_PRESS
    }


    /**
     * Returns the field itself, so entries gathered over several calls on this instance are all
     * included, and it is null when the constructor saw an API level below 33.
     */
    public Set<String> getPackagesNotInstalled() {
        AppLog.debug(LOG_TAG, "@getPackagesNotInstalled");
        return packagesNotInstalled;
    }
}
