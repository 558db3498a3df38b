/*
 * Builds per-package app restriction bundles that hide, gray out or preset device settings items,
 * and wraps several custom device manager calls such as battery protection, quick panel, lock
 * screen shortcuts and the on-screen keyboard switch. The main path is
 * applyDeviceSettingsConfigItems. It reads the current restriction bundles of four packages and
 * filters each item through isItemSupported and isValueValid. processConfigItemForEachTarget
 * routes each item by getTargetPackageType and fills a per-item bundle through applyOnValue,
 * applyOffValue or applySpecificValue; afterwards all four bundles are written back. Blue light
 * filter and lock screen additional info items share one nested bundle each, so setting and
 * removing them edits sub-keys of that nested bundle instead of replacing it. The adaptive
 * brightness value saved to the "DeviceCustomizationPreferences" store links the apply path to
 * saveDscFeedbackReport.
 */
package app.policy.devicecustomization;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;
import app.profile.parser.ProfileParserUtils;

import app.util.LogHelper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.agent.policy.appliers.restriction.AdvRestrictionPolicyApplier;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceSettingsConfigItem;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Depends on the inherited customDeviceManager field and on getAppRestrictions and
 * setAppRestrictions, which are called here without a receiver and are expected to read and write
 * a package's restriction bundle.
 */
public class DeviceCustomizationMdmUtils extends MdmUtils {

    /**
     * Initialized right after super() returns, so customDeviceManager must already be non-null by
     * then; used by the quick panel methods and setLockScreenShortcut, while the static
     * getLockScreenShortcut fetches its own manager instead.
     */
    public SystemManager systemManager = customDeviceManager.getSystemManager();
    /**
     * Static and shared by every instance; gives readable names to the integer result codes this
     * class returns or puts into result maps.
     */
    public static final Map<Integer, String> resultNames = new HashMap<>();
    /**
     * Used only by setProtectBatteryState; like systemManager it is taken from customDeviceManager
     * during field initialization after the parent constructor runs.
     */
    public SettingsManager settingsManager = customDeviceManager.getSettingsManager();

    /**
     * The target argument is not kept; all setup happens in super() and in the field initializers
     * above, which run in declaration order after it.
     */
    public DeviceCustomizationMdmUtils(final KPUConstants.POLICY_TARGET_MODE target) {
        super();
    }

    static {
        // These are the codes that show up in this class: 0 for success, -1 from the quick panel,
        // lock screen and keyboard wrappers, -6 for unsupported items, -50 for invalid values and
        // -2000 when an unexpected throwable is caught.
        resultNames.put(Integer.valueOf(0), "SUCCESS");
        resultNames.put(Integer.valueOf(-1), "ERROR_FAIL");
        resultNames.put(Integer.valueOf(-43), "ERROR_INVALID_MODE_TYPE");
        resultNames.put(Integer.valueOf(-50), "ERROR_INVALID_VALUE");
        resultNames.put(Integer.valueOf(-6), "ERROR_NOT_SUPPORTED");
        resultNames.put(Integer.valueOf(-33), "ERROR_INVALID_PACKAGE");
        resultNames.put(Integer.valueOf(-2000), "ERROR_UNKNOWN");
    }

    /**
     * Adds keys to the caller's lists based on the per-key integer results in the bundle that
     * setAppRestrictions returned for the settings package, so it must run after that write and
     * existingSettings must be non-null. Bundle.getInt gives 0 for a missing key, so a key absent
     * from the results adds nothing to either list.
     */
    public final void saveDscFeedbackReport(List<String> notSupported, List<String> invalid, android.os.Bundle existingSettings) {
        AppLog.info("DeviceCustomizationPolicyMDMUtils", "@saveDscFeedbackReport");
        // A result of 5 for vibrate_on_touch is reported as not supported; any other value leaves
        // both lists unchanged for this key.
        if (existingSettings.getInt("vibrate_on_touch") == 5) {
            notSupported.add("vibrate_on_touch");
        }
        // auto_brightness counts as not supported only when its result is 5 and a saved adaptive
        // brightness value exists. Example: result 5 with a saved "1" skips this block and reaches
        // the add below; result 5 with nothing saved enters the block, matches neither 2 nor 3,
        // and adds nothing.
        if (existingSettings.getInt("auto_brightness") != 5 || TextUtils.isEmpty(DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("DeviceCustomizationPreferences", Context.MODE_PRIVATE).getString("ADAPTIVE_BRIGHTNESS_VALUE", null))) {
            // Results 2 and 3 mark the brightness item as an invalid value; this check is reached
            // only when the not-supported case above did not apply.
            if (existingSettings.getInt("auto_brightness") == 2 || existingSettings.getInt("auto_brightness") == 3) {
                invalid.add("auto_brightness");
                return;
            }
            return;
        }
        notSupported.add("auto_brightness");
    }

    /**
     * Starts from -6 (ERROR_NOT_SUPPORTED) and calls the settings manager only on tablets or on
     * models whose name contains the listed string, so every other device gets -6 without any
     * call.
     */
    public int setProtectBatteryState(boolean state) {
        LogHelper.logWithBoolean("setProtectBatteryState : ", state, "DeviceCustomizationPolicyMDMUtils");
        int result = -6;
        try {
            if (ProfileParserUtils.isTablet() || DeviceInfo.getModel().contains("SM-G715")) {
                result = this.settingsManager.setProtectBatteryState(state);
            }
        } catch (NoSuchMethodError e) {
            AppLog.info("DeviceCustomizationPolicyMDMUtils", e.getMessage());
            e.printStackTrace();
        } catch (Throwable th) {
            AppLog.errorWithException("DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
            // Any other throwable, including one raised while checking the device model, becomes
            // -2000.
            result = -2000;
        }
        return result;
    }

    /**
     * Returns a map from result code to the item names it concerns: -6 lists unsupported items,
     * -50 lists invalid values, keyboard switch items get an entry under their own call result,
     * and resultCode gets a null entry if no list already holds that key. In reset mode only
     * removeItems is used; otherwise setItems are applied and removeItems are cleared.
     */
    public HashMap<Integer, List<String>> applyDeviceSettingsConfigItems(Set<DeviceSettingsConfigItem> setItems, Set<DeviceSettingsConfigItem> removeItems, boolean isReset) {
        int resultCode;
        // This list collects names for code -6 and must be mutable, since names are added to it
        // both here and in saveDscFeedbackReport.
        List<String> notSupportKeyList = LogHelper.logAndCreateList("DeviceCustomizationPolicyMDMUtils", "applyDeviceSettingsConfigItems");
        List<String> invalidValueKeyList = new ArrayList<>();
        // Raw map whose values are either lists of names or null; the short-circuit returns below
        // hand back {0: null}.
        HashMap hashMap = new HashMap();
        // An empty or null input for the active mode means there is nothing to do, which counts as
        // success. In normal mode removeItems may still be null, which the removal block checks
        // separately.
        if (isReset) {
            if (removeItems == null || removeItems.isEmpty()) {
                hashMap.put(0, null);
                return hashMap;
            }
        } else if (setItems == null || setItems.isEmpty()) {
            hashMap.put(0, null);
            return hashMap;
        }
        try {
            // The four bundles hold each package's current restrictions. They are edited in place
            // and passed to setAppRestrictions at the end, so keys already present that no item
            // touches stay in the bundles that get written.
            android.os.Bundle setSettingsBundle = getAppRestrictions("com.android.settings");
            android.os.Bundle setTelephonyBundle = getAppRestrictions("com.samsung.android.app.telephonyui");
            android.os.Bundle setSettingsProviderBundle = getAppRestrictions("com.samsung.android.SettingsReceiver");
            android.os.Bundle setIntelligenceBundle = getAppRestrictions("com.android.settings.intelligence");
            if (!isReset) {
                android.os.Bundle bundle = new android.os.Bundle();
                // Every non-reset apply hides this link view; the reset branch removes the key
                // again.
                bundle.putBoolean("hide", true);
                setSettingsBundle.putBundle("Settings_Relative_Link_View", bundle);
                // resultCode stays 0 unless a keyboard switch item is processed directly, so with
                // several such items the last call's code is the one checked at the end.
                resultCode = 0;
                // An unsupported item is only listed under -6 even if its value is also invalid,
                // because support is checked first; only items that pass both checks change any
                // bundle.
                for (DeviceSettingsConfigItem item : setItems) {
                    if (!isItemSupported(item)) {
                        AppLog.info("DeviceCustomizationPolicyMDMUtils", "@applyDeviceSettingsConfigItems - " + item.mName + "is not support in this model...");
                        notSupportKeyList.add(item.mName);
                    } else if (!isValueValid(item)) {
                        AppLog.info("DeviceCustomizationPolicyMDMUtils", "@applyDeviceSettingsConfigItems - " + item.mName + " value is not valid");
                        invalidValueKeyList.add(item.mName);
                    } else if (!isVirtualKeyboardSwitchKey(item.mName) || EnterpriseDeviceManager.getAPILevel() > 34) {
                        processConfigItemForEachTarget(item, setSettingsBundle, setTelephonyBundle, setSettingsProviderBundle, setIntelligenceBundle, false);
                    } else {
                        // Up to API level 34 the keyboard switch is applied directly instead of through app restrictions
                        resultCode = processShowOnScreenKeyboard(item, false);
                        List<String> tmp = new ArrayList<>();
                        tmp.add(item.mName);
                        // Each directly applied keyboard item gets its own list under its result
                        // code. The -6 and -50 lists are put after the loop and would replace an
                        // entry that shares one of those codes.
                        hashMap.put(Integer.valueOf(resultCode), tmp);
                    }
                }
                // Remove items whose name is also being set in this call are skipped, so a key set
                // by setItems is not cleared again in the same run.
                if (removeItems != null && removeItems.size() > 0) {
                    Set<String> setItemNames = new HashSet<>();
                    for (DeviceSettingsConfigItem setItem : setItems) {
                        setItemNames.add(setItem.mName);
                    }
                    for (DeviceSettingsConfigItem removeItem : removeItems) {
                        if (!setItemNames.contains(removeItem.mName)) {
                            // Remove items pass through the same support and value checks as set
                            // items; the else branches below repeat the checks only to decide
                            // which list the name goes into.
                            if (isItemSupported(removeItem) && isValueValid(removeItem)) {
                                if (!isVirtualKeyboardSwitchKey(removeItem.mName) || EnterpriseDeviceManager.getAPILevel() > 34) {
                                    processConfigItemForEachTarget(removeItem, setSettingsBundle, setTelephonyBundle, setSettingsProviderBundle, setIntelligenceBundle, true);
                                } else {
                                    resultCode = processShowOnScreenKeyboard(removeItem, true);
                                    List<String> arrayList = new ArrayList<>();
                                    arrayList.add(removeItem.mName);
                                    hashMap.put(Integer.valueOf(resultCode), arrayList);
                                }
                            } else if (!isItemSupported(removeItem)) {
                                AppLog.info("DeviceCustomizationPolicyMDMUtils", "@applyDeviceSettingsConfigItems - " + removeItem.mName + "is not support in this model...");
                                notSupportKeyList.add(removeItem.mName);
                            } else if (!isValueValid(removeItem)) {
                                AppLog.info("DeviceCustomizationPolicyMDMUtils", "@applyDeviceSettingsConfigItems - " + removeItem.mName + " value is not valid");
                                invalidValueKeyList.add(removeItem.mName);
                            }
                        }
                    }
                }
            } else {
                // Reset mode clears the link view key set in normal mode, then clears each remove
                // item from its bundles.
                setSettingsBundle.remove("Settings_Relative_Link_View");
                resultCode = 0;
                for (DeviceSettingsConfigItem item2 : removeItems) {
                    if (isItemSupported(item2) && isValueValid(item2)) {
                        if (!isVirtualKeyboardSwitchKey(item2.mName) || EnterpriseDeviceManager.getAPILevel() > 34) {
                            processConfigItemForEachTarget(item2, setSettingsBundle, setTelephonyBundle, setSettingsProviderBundle, setIntelligenceBundle, true);
                        } else {
                            resultCode = processShowOnScreenKeyboard(item2, true);
                            List<String> arrayList2 = new ArrayList<>();
                            arrayList2.add(item2.mName);
                            hashMap.put(Integer.valueOf(resultCode), arrayList2);
                        }
                    } else if (!isItemSupported(item2)) {
                        AppLog.info("DeviceCustomizationPolicyMDMUtils", "@applyDeviceSettingsConfigItems - " + item2.mName + "is not support in this model...");
                        notSupportKeyList.add(item2.mName);
                    } else if (!isValueValid(item2)) {
                        AppLog.info("DeviceCustomizationPolicyMDMUtils", "@applyDeviceSettingsConfigItems - " + item2.mName + " value is not valid");
                        invalidValueKeyList.add(item2.mName);
                    }
                }
            }
            // The settings package is written first, and its returned per-key results feed
            // saveDscFeedbackReport. The other three writes ignore their returned bundles.
            android.os.Bundle existingSettings = setAppRestrictions("com.android.settings", setSettingsBundle);
            saveDscFeedbackReport(notSupportKeyList, invalidValueKeyList, existingSettings);
            setAppRestrictions("com.samsung.android.app.telephonyui", setTelephonyBundle);
            setAppRestrictions("com.samsung.android.SettingsReceiver", setSettingsProviderBundle);
            setAppRestrictions("com.android.settings.intelligence", setIntelligenceBundle);
        } catch (Throwable th) {
            // Any throwable becomes -2000. Bundles already written stay written, later ones are
            // skipped, and names collected so far are still put into the map below.
            LogHelper.logThrowable(th, LogHelper.newStringBuilder("@applyDeviceSettingsConfigItems - exception : "), "DeviceCustomizationPolicyMDMUtils");
            resultCode = -2000;
        }
        if (!notSupportKeyList.isEmpty()) {
            hashMap.put(-6, notSupportKeyList);
        }
        if (!invalidValueKeyList.isEmpty()) {
            hashMap.put(-50, invalidValueKeyList);
        }
        // Example: one unsupported item and nothing else gives {-6: [name], 0: null}, while a
        // failure gives {-2000: null} plus any lists already filled.
        if (!hashMap.containsKey(Integer.valueOf(resultCode))) {
            hashMap.put(Integer.valueOf(resultCode), null);
        }
        return hashMap;
    }

    /**
     * Routes an item to one of four bundles by getTargetPackageType, either storing a per-item
     * bundle under its key or removing that key. Settings items also carry hide and grayout flags,
     * where grayout is the inverse of mModify, and several of them write extra alias keys. Blue
     * light filter and lock screen info keys edit a shared nested bundle.
     */
    public final void processConfigItemForEachTarget(DeviceSettingsConfigItem configItem, android.os.Bundle setSettingsBundle, android.os.Bundle setTelephonyBundle, android.os.Bundle setSettingsProviderBundle, android.os.Bundle setIntelligenceBundle, boolean isRemove) {
        AppLog.info("DeviceCustomizationPolicyMDMUtils", "@processConfigItemForEachTarget");
        if (getTargetPackageType(configItem.mName) == DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.SETTINGS) {
            android.os.Bundle value = new android.os.Bundle();
            if (!isRemove) {
                // For the blue light filter and lock screen info parents, hide and grayout go into
                // their shared nested bundle, merging with sub-keys already there; for other items
                // they go into the per-item value bundle.
                if (isHideGrayoutApplicable(configItem.mName)) {
                    AppLog.info("DeviceCustomizationPolicyMDMUtils", "@processDeviceConfigItem - HIDE : " + configItem.mHide + " + GRAYOUT:  " + (!configItem.mModify.booleanValue()) + " + name : " + configItem.mName);
                    if ("blue_light_filter".equals(configItem.mName) || "lock_screen_additional_info".equals(configItem.mName)) {
                        android.os.Bundle tmpBundle = setSettingsBundle.getBundle(configItem.mName);
                        if (tmpBundle == null) {
                            tmpBundle = new android.os.Bundle();
                        }
                        tmpBundle.putBoolean("hide", configItem.mHide);
                        tmpBundle.putBoolean("grayout", !configItem.mModify.booleanValue());
                        setSettingsBundle.putBundle(configItem.mName, tmpBundle);
                    } else {
                        value.putBoolean("hide", configItem.mHide);
                        value.putBoolean("grayout", !configItem.mModify.booleanValue());
                    }
                }
                // The value helpers fill the per-item bundle, or for nested-bundle keys write
                // straight into setSettingsBundle. A config type other than these three adds no
                // value.
                if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE) {
                    applySpecificValue(configItem.mName, configItem.mValue, value, setSettingsBundle);
                } else if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.ON) {
                    applyOnValue(configItem.mName, value, setSettingsBundle);
                } else if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.OFF) {
                    applyOffValue(configItem.mName, value, setSettingsBundle);
                }
                // These keys keep all their state in a nested bundle already stored above, so
                // nothing is put under their own name. isLockScreenAdditionalInfoKey also matches
                // the three lock screen sub-keys.
                if (isLockScreenAdditionalInfoKey(configItem.mName) || "blue_light_filter".equals(configItem.mName)) {
                    return;
                }
                // Some items are mirrored to extra keys before being stored under their own key below
                if ("blue_light_filter_auto_schedule".equals(configItem.mName)) {
                    setSettingsBundle.putBundle("blue_light_filter_user_schedule", value);
                } else if ("auto_brightness".equals(configItem.mName)) {
                    setSettingsBundle.putBundle("auto_brightness_no_pac", value);
                    setSettingsBundle.putBundle("adaptive_brightness_no_ls", value);
                    setSettingsBundle.putBundle("outdoor_mode", value);
                    // The saved string is the value the helpers stored, for example "1" for ON or
                    // "0" for a specific level, or null when none was set; saveDscFeedbackReport
                    // reads a key of this name to decide whether brightness is reported as not
                    // supported.
                    LogHelper.putPreferenceString("DeviceCustomizationPreferences", 0, "ADAPTIVE_BRIGHTNESS_VALUE", value.getString("value", null));
                } else if ("wifi_hs20_profile".equals(configItem.mName)) {
                    setSettingsBundle.putBundle("wifi_hs20_list", value);
                } else if (AdvRestrictionPolicyApplier.isDualSimSupported() && "notification_sound".equals(configItem.mName)) {
                    setSettingsBundle.putBundle("ds_notification_sound", value);
                }
                // The bundle is normally stored under the item name, but on newer platform or API
                // levels some items are stored only under a different key. Example:
                // phone_vibration on platform version 3.1 or later is written as
                // phone_vibration_pattern. Removal clears both names regardless of version.
                String keypath = configItem.mName;
                if ("show_notification_icons".equals(configItem.mName) && EnterpriseDeviceManager.getAPILevel() >= 33) {
                    keypath = "key_notification_icons_on_status_bar";
                } else if ("noti_view_style".equals(configItem.mName) && EnterpriseDeviceManager.getAPILevel() >= 33) {
                    // On API level 33 and above, the style value goes under
                    // notification_icons_only, while notification_details gets only the hide and
                    // grayout flags; the method returns without writing the item's own key.
                    setSettingsBundle.putBundle("notification_icons_only", value);
                    android.os.Bundle value2 = new android.os.Bundle();
                    value2.putBoolean("hide", value.getBoolean("hide"));
                    value2.putBoolean("grayout", value.getBoolean("grayout"));
                    setSettingsBundle.putBundle("notification_details", value2);
                    return;
                } else if ("phone_vibration".equals(configItem.mName) && MdmUtils.getSemPlatformVersion() >= 3.1f) {
                    keypath = "phone_vibration_pattern";
                } else if ("blue_light_filter_seekbar".equals(configItem.mName) && MdmUtils.getSemPlatformVersion() >= 3.1f) {
                    // One of two spellings of the color temperature key is picked by API level;
                    // removal deletes both.
                    keypath = ProfileParserUtils.isKnoxApiAtLeast(36) ? "eye_comfort_seekbar_color_temperature" : "eye_comfort_seekbar_color_temperture";
                } else if ("blue_light_filter_turn_on_as_scheduled".equals(configItem.mName) && MdmUtils.getSemPlatformVersion() >= 3.1f) {
                    keypath = "eye_comfort_custom_mode";
                } else if ("blue_light_filter_auto_schedule".equals(configItem.mName) && MdmUtils.getSemPlatformVersion() >= 3.1f) {
                    keypath = "eye_comfort_set_schedule";
                } else if ("function_key_long_press".equals(configItem.mName)) {
                    // The long-press item is stored under its own name, and two related keys
                    // receive only its hide and grayout flags.
                    setSettingsBundle.putBundle(configItem.mName, value);
                    android.os.Bundle value3 = new android.os.Bundle();
                    value3.putBoolean("hide", value.getBoolean("hide"));
                    value3.putBoolean("grayout", value.getBoolean("grayout"));
                    setSettingsBundle.putBundle("long_press_wake_bixby", value3);
                    setSettingsBundle.putBundle("long_press_power_off", value3);
                    if (value.getBoolean("hide") || value.getBoolean("grayout")) {
                        // The side key setting is grayed out only when double press is grayed out as well
                        AppLog.info("DeviceCustomizationPolicyMDMUtils", "@checkIfSideKeyDoublePressGrayout");
                        // This reads the bundle being built, so it sees function_key_double_press
                        // only if that item was stored earlier in this run or was already in the
                        // existing restrictions; the order items come out of the set therefore
                        // matters here.
                        android.os.Bundle doublePressBundle = setSettingsBundle.getBundle("function_key_double_press");
                        boolean isDoublePressGrayout;
                        if (doublePressBundle != null) {
                            isDoublePressGrayout = doublePressBundle.getBoolean("grayout", false);
                        } else {
                            AppLog.error("DeviceCustomizationPolicyMDMUtils", "Bundle is null for KEY_FUNCTION_KEY_DOUBLE_PRESS");
                            isDoublePressGrayout = false;
                        }
                        if (isDoublePressGrayout) {
                            android.os.Bundle settingBundle = new android.os.Bundle();
                            settingBundle.putBoolean("hide", false);
                            settingBundle.putBoolean("grayout", true);
                            setSettingsBundle.putBundle("function_key_setting", settingBundle);
                            return;
                        }
                    }
                    // In every other case, such as long press shown and editable or double press
                    // not grayed, any earlier function_key_setting restriction is dropped.
                    setSettingsBundle.remove("function_key_setting");
                    return;
                }
                setSettingsBundle.putBundle(keypath, value);
            } else {
                // Removing a blue light item clears only its sub-key from the shared nested
                // bundle. An unmatched name such as blue_light_filter_turn_on_now falls to the
                // default case and leaves the nested bundle as it was.
                if ("blue_light_filter".equals(configItem.mName) || "blue_light_filter_seekbar".equals(configItem.mName) || "blue_light_filter_turn_on_as_scheduled".equals(configItem.mName) || "blue_light_filter_auto_schedule".equals(configItem.mName) || "blue_light_filter_on_time".equals(configItem.mName) || "blue_light_filter_off_time".equals(configItem.mName) || "blue_light_filter_turn_on_now".equals(configItem.mName)) {
                    String putKey = configItem.mName;
                    android.os.Bundle keyBundle = setSettingsBundle.getBundle("blue_light_filter");
                    if (keyBundle == null) {
                        keyBundle = new android.os.Bundle();
                    }
                    switch (putKey) {
                        case "blue_light_filter":
                            keyBundle.remove("value");
                            keyBundle.remove("grayout");
                            keyBundle.remove("hide");
                            break;
                        case "blue_light_filter_seekbar":
                            keyBundle.remove("opacity");
                            break;
                        case "blue_light_filter_turn_on_as_scheduled":
                            keyBundle.remove("turnOnAsScheduled");
                            break;
                        case "blue_light_filter_auto_schedule":
                            keyBundle.remove("turnOnAsScheduledType");
                            break;
                        case "blue_light_filter_on_time":
                            keyBundle.remove("turnOnAsScheduledStart");
                            break;
                        case "blue_light_filter_off_time":
                            keyBundle.remove("turnOnAsScheduledEnd");
                            break;
                        default:
                            break;
                    }
                    // An emptied nested bundle is removed entirely. Example: removing
                    // blue_light_filter_seekbar when only opacity was left drops
                    // blue_light_filter.
                    if (keyBundle.isEmpty()) {
                        setSettingsBundle.remove("blue_light_filter");
                    } else {
                        setSettingsBundle.putBundle("blue_light_filter", keyBundle);
                    }
                } else if (isLockScreenAdditionalInfoKey(configItem.mName)) {
                    String putKey2 = configItem.mName;
                    android.os.Bundle keyBundle2 = setSettingsBundle.getBundle("lock_screen_additional_info");
                    if (keyBundle2 == null) {
                        keyBundle2 = new android.os.Bundle();
                    }
                    switch (putKey2) {
                        case "musicController":
                            keyBundle2.remove("musicController");
                            break;
                        case "todaySchedule":
                            keyBundle2.remove("todaySchedule");
                            break;
                        case "nextAlarm":
                            keyBundle2.remove("nextAlarm");
                            break;
                        case "lock_screen_additional_info":
                            keyBundle2.remove("grayout");
                            keyBundle2.remove("hide");
                            break;
                        default:
                            break;
                    }
                    // TextUtils.isEmpty treats a missing sub-key as empty, so once none of the
                    // three sub-items is set, the shared widget list in value is dropped too.
                    if (TextUtils.isEmpty(keyBundle2.getString("musicController")) && TextUtils.isEmpty(keyBundle2.getString("nextAlarm")) && TextUtils.isEmpty(keyBundle2.getString("todaySchedule"))) {
                        keyBundle2.remove("value");
                    }
                    if (keyBundle2.isEmpty()) {
                        setSettingsBundle.remove("lock_screen_additional_info");
                    } else {
                        setSettingsBundle.putBundle("lock_screen_additional_info", keyBundle2);
                    }
                }
                // Blue light sub-items other than the parent also reach this block, so removing
                // blue_light_filter_seekbar clears its nested sub-key, both color temperature keys
                // and its own key.
                if (!"blue_light_filter".equals(configItem.mName) && !isLockScreenAdditionalInfoKey(configItem.mName)) {
                    if ("auto_brightness".equals(configItem.mName)) {
                        setSettingsBundle.remove("auto_brightness_no_pac");
                        setSettingsBundle.remove("adaptive_brightness_no_ls");
                        setSettingsBundle.remove("outdoor_mode");
                    } else if ("wifi_hs20_profile".equals(configItem.mName)) {
                        setSettingsBundle.remove("wifi_hs20_list");
                    } else if (AdvRestrictionPolicyApplier.isDualSimSupported() && "notification_sound".equals(configItem.mName)) {
                        setSettingsBundle.remove("ds_notification_sound");
                    } else if ("show_notification_icons".equals(configItem.mName)) {
                        setSettingsBundle.remove("key_notification_icons_on_status_bar");
                    } else if ("noti_view_style".equals(configItem.mName)) {
                        setSettingsBundle.remove("notification_icons_only");
                        setSettingsBundle.remove("notification_details");
                    } else if ("phone_vibration".equals(configItem.mName)) {
                        // Removed whatever the platform version, because the alias exists only
                        // when the version check held at set time.
                        setSettingsBundle.remove("phone_vibration_pattern");
                    } else if ("blue_light_filter_seekbar".equals(configItem.mName)) {
                        setSettingsBundle.remove("eye_comfort_seekbar_color_temperture");
                        setSettingsBundle.remove("eye_comfort_seekbar_color_temperature");
                    } else if ("blue_light_filter_turn_on_as_scheduled".equals(configItem.mName)) {
                        setSettingsBundle.remove("eye_comfort_custom_mode");
                    } else if ("blue_light_filter_auto_schedule".equals(configItem.mName)) {
                        setSettingsBundle.remove("blue_light_filter_user_schedule");
                        setSettingsBundle.remove("eye_comfort_set_schedule");
                    } else if ("function_key_long_press".equals(configItem.mName)) {
                        setSettingsBundle.remove("function_key_setting");
                        setSettingsBundle.remove("long_press_wake_bixby");
                        setSettingsBundle.remove("long_press_power_off");
                    }
                    // The item's own key is removed last, after its alias keys.
                    setSettingsBundle.remove(configItem.mName);
                }
            }
        } else if (getTargetPackageType(configItem.mName) == DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.TELEPHONYUI) {
            // getTargetPackageType sends only the three simcard preference names here, so these
            // items carry grayout and a value but no hide flag.
            android.os.Bundle value4 = new android.os.Bundle();
            if (!isRemove) {
                if (isHideGrayoutApplicable(configItem.mName)) {
                    AppLog.info("DeviceCustomizationPolicyMDMUtils", "@processTelephonyConfigItem - HIDE : " + configItem.mHide + " + GRAYOUT:  " + (!configItem.mModify.booleanValue()) + " + name : " + configItem.mName);
                    if (!"telephonyui_simcard_manager_call_preference".equals(configItem.mName) && !"telephonyui_simcard_manager_data_preference".equals(configItem.mName) && !"telephonyui_simcard_manager_text_preference".equals(configItem.mName)) {
                        value4.putBoolean("hide", configItem.mHide);
                    }
                    value4.putBoolean("grayout", !configItem.mModify.booleanValue());
                }
                if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE) {
                    applySpecificValue(configItem.mName, configItem.mValue, value4, setTelephonyBundle);
                } else if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.ON) {
                    applyOnValue(configItem.mName, value4, setTelephonyBundle);
                } else if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.OFF) {
                    applyOffValue(configItem.mName, value4, setTelephonyBundle);
                }
                setTelephonyBundle.putBundle(configItem.mName, value4);
            } else {
                setTelephonyBundle.remove(configItem.mName);
            }
        } else if (getTargetPackageType(configItem.mName) == DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.SETTINGSPROVIDER) {
            // Only disable_connectivity_check is routed here. It gets a value with no hide or
            // grayout flags, and an unmatched config type leaves an empty bundle under its key.
            android.os.Bundle value5 = new android.os.Bundle();
            if (!isRemove) {
                if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE) {
                    applySpecificValue(configItem.mName, configItem.mValue, value5, setSettingsProviderBundle);
                } else if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.ON) {
                    applyOnValue(configItem.mName, value5, setSettingsProviderBundle);
                } else if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.OFF) {
                    applyOffValue(configItem.mName, value5, setSettingsProviderBundle);
                }
                setSettingsProviderBundle.putBundle(configItem.mName, value5);
            } else {
                setSettingsProviderBundle.remove(configItem.mName);
            }
        } else if (getTargetPackageType(configItem.mName) == DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.INTELIGENCE) {
            // Only Settings_Search is routed here; only its hide flag is written, and the config
            // type and value are not used.
            android.os.Bundle value6 = new android.os.Bundle();
            if (!isRemove) {
                value6.putBoolean("hide", configItem.mHide);
                setIntelligenceBundle.putBundle(configItem.mName, value6);
            } else {
                setIntelligenceBundle.remove(configItem.mName);
            }
        }
    }

    /**
     * Stores a blue light item's value as a sub-key of the shared blue_light_filter bundle,
     * creating that bundle when absent. Example: blue_light_filter_seekbar with "50" sets opacity
     * to "50". An unknown key only logs, but the nested bundle is still stored back, possibly
     * empty.
     */
    public static void putBlueLightFilterValue(String key, String value, android.os.Bundle setSettingsBundle) {
        android.os.Bundle keyBundle = setSettingsBundle.getBundle("blue_light_filter");
        if (keyBundle == null) {
            keyBundle = new android.os.Bundle();
        }
        switch (key) {
            case "blue_light_filter":
                keyBundle.putString("value", value);
                break;
            case "blue_light_filter_seekbar":
                keyBundle.putString("opacity", value);
                break;
            case "blue_light_filter_turn_on_as_scheduled":
                keyBundle.putString("turnOnAsScheduled", value);
                break;
            case "blue_light_filter_auto_schedule":
                keyBundle.putString("turnOnAsScheduledType", value);
                break;
            case "blue_light_filter_on_time":
                keyBundle.putString("turnOnAsScheduledStart", value);
                break;
            case "blue_light_filter_off_time":
                keyBundle.putString("turnOnAsScheduledEnd", value);
                break;
            default:
                LogHelper.logWithValue("Bluelight doesn't support value of this key : ", key, "DeviceCustomizationPolicyMDMUtils");
                break;
        }
        setSettingsBundle.putBundle("blue_light_filter", keyBundle);
    }

    /**
     * Writes the off value for toggle items. Most plain toggles get "0", while some keys use other
     * codes, for example "2" for wifi_poor_network_detection and show_notification_icons. Blue
     * light and lock screen sub-items write into their nested bundles, and an unknown key only
     * logs and leaves value unchanged.
     */
    public static void applyOffValue(String key, android.os.Bundle value, android.os.Bundle setSettingsBundle) {
        String putValue;
        switch (key) {
            case "screen_locking_sounds":
            case "keyboard_vibration":
            case "show_battery_percent":
            case "touch_sounds":
            case "current_input_method":
            case "vibrate_on_touch":
            case "bluetooth_always_scanning":
            case "keyboard_sound":
            case "show_virtual_keyboard_switch":
            case "wifi_switch_for_individual_apps":
            case "wifi_hs20_profile":
            case "lock_screen_dualclock":
            case "dial_pad_tones":
            case "increse_touch_sensetivity":
            case "screen_off_pocket":
            case "vibrate_when_ringing":
            case "auto_brightness":
            case "wifi_always_scanning":
            case "noti_inverse_text":
            case "key_show_keyboard_button":
            case "wifi_adps":
            case "charging_sounds":
            case "disable_connectivity_check":
            case "lock_screen_menu_notifications":
            case "auto_wifi":
            case "volume_key_control":
                value.putString("value", "0");
                return;
            // For these keys the off value is "1", the opposite of the plain toggles above;
            // applyOnValue gives them "0".
            case "facewidget_where_to_show":
            case "set_visibility":
            case "where_to_show":
                putValue = "1";
                break;
            case "blue_light_filter_turn_on_as_scheduled":
            case "blue_light_filter":
                putBlueLightFilterValue(key, "0", setSettingsBundle);
                return;
            case "wifi_poor_network_detection":
            case "show_notification_icons":
                putValue = "2";
                break;
            case "musicController":
            case "todaySchedule":
            case "nextAlarm":
                putLockScreenAdditionalInfo(key, "0", setSettingsBundle);
                return;
            default:
                LogHelper.logWithValue("This key doesn't support on/off value : ", key, "DeviceCustomizationPolicyMDMUtils");
                return;
        }
        value.putString("value", putValue);
    }

    /**
     * Mirror of applyOffValue: plain toggles get "1", and the inverted and coded keys get their on
     * values, for example "3" for wifi_poor_network_detection and "0" for show_notification_icons.
     */
    public static void applyOnValue(String key, android.os.Bundle value, android.os.Bundle setSettingsBundle) {
        String putValue;
        switch (key) {
            case "screen_locking_sounds":
            case "keyboard_vibration":
            case "show_battery_percent":
            case "touch_sounds":
            case "current_input_method":
            case "vibrate_on_touch":
            case "bluetooth_always_scanning":
            case "keyboard_sound":
            case "show_virtual_keyboard_switch":
            case "wifi_switch_for_individual_apps":
            case "wifi_hs20_profile":
            case "lock_screen_dualclock":
            case "dial_pad_tones":
            case "increse_touch_sensetivity":
            case "screen_off_pocket":
            case "vibrate_when_ringing":
            case "auto_brightness":
            case "wifi_always_scanning":
            case "noti_inverse_text":
            case "key_show_keyboard_button":
            case "wifi_adps":
            case "charging_sounds":
            case "disable_connectivity_check":
            case "lock_screen_menu_notifications":
            case "auto_wifi":
            case "volume_key_control":
                value.putString("value", "1");
                return;
            case "facewidget_where_to_show":
            case "set_visibility":
            case "show_notification_icons":
            case "where_to_show":
                putValue = "0";
                break;
            case "blue_light_filter_turn_on_as_scheduled":
            case "blue_light_filter":
                putBlueLightFilterValue(key, "1", setSettingsBundle);
                return;
            // Unlike applyOffValue, show_notification_icons is grouped with the keys set to "0"
            // here, not with this key.
            case "wifi_poor_network_detection":
                putValue = "3";
                break;
            case "musicController":
            case "todaySchedule":
            case "nextAlarm":
                putLockScreenAdditionalInfo(key, "1", setSettingsBundle);
                return;
            default:
                LogHelper.logWithValue("This key doesn't support on/off value : ", key, "DeviceCustomizationPolicyMDMUtils");
                return;
        }
        value.putString("value", putValue);
    }

    /**
     * Copies the caller's text as the value for free-form items and routes blue light schedule
     * items into the shared nested bundle. A key outside these cases only logs and adds nothing.
     */
    public static void applySpecificValue(String key, String textValue, android.os.Bundle value, android.os.Bundle setSettingsBundle) {
        switch (key) {
            case "sec_screen_size":
            case "noti_view_style":
            case "sec_font_style":
            case "current_input_method":
            case "tts_default_rate":
            case "homecity_timezone":
            case "show_virtual_keyboard_switch":
            case "telephonyui_simcard_manager_text_preference":
            case "tts_engine_preference":
            case "telephonyui_simcard_manager_call_preference":
            case "sec_font_size":
            case "show_notification_icons":
            case "notification":
            case "notification_2":
            case "screen_timeout":
            case "tts_default_pitch":
            case "key_show_keyboard_button":
            case "button_order":
            case "disable_connectivity_check":
            case "change_language_shortcut":
            case "function_key_long_press":
            case "noti_card_seekbar":
            case "telephonyui_simcard_manager_data_preference":
                value.putString("value", textValue);
                break;
            case "blue_light_filter_auto_schedule":
            case "blue_light_filter_off_time":
            case "blue_light_filter_seekbar":
            case "blue_light_filter_on_time":
            case "blue_light_filter_turn_on_now":
                putBlueLightFilterValue(key, textValue, setSettingsBundle);
                break;
            case "auto_brightness":
                // A specific brightness level turns adaptive brightness off
                if (!TextUtils.isEmpty(textValue)) {
                    value.putString("value", "0");
                    value.putString("level", textValue);
                }
                break;
            case "phone_vibration":
                // The given text is appended to a fixed provider URI prefix. Example: text "3"
                // yields that prefix followed by "3".
                value.putString("value", "content://com.android.settings.personalvibration.PersonalVibrationProvider/" + textValue);
                break;
            default:
                LogHelper.logWithValue("This key doesn't support to configure specific value : ", key, "DeviceCustomizationPolicyMDMUtils");
                break;
        }
    }

    /**
     * Keeps the three lock screen sub-items in the shared lock_screen_additional_info bundle. Each
     * call for a known sub-key sets value to the same fixed list string and stores the given "0"
     * or "1" under the sub-key name, while an unknown name only logs.
     */
    public static void putLockScreenAdditionalInfo(String name, String grayoutValue, android.os.Bundle setSettingsBundle) {
        android.os.Bundle tmpBundle = setSettingsBundle.getBundle("lock_screen_additional_info");
        if (tmpBundle == null) {
            tmpBundle = new android.os.Bundle();
        }
        switch (name) {
            case "musicController":
            case "todaySchedule":
            case "nextAlarm":
                tmpBundle.putString("value", "servicebox_music;servicebox_alarm;servicebox_calendar;com.sec.android.daemonapp#weather;com.samsung.android.app.routines#dashboard");
                tmpBundle.putString(name, grayoutValue);
                break;
            default:
                LogHelper.logWithValue("FaceWidgets doesn't support value of this key : ", name, "DeviceCustomizationPolicyMDMUtils");
                break;
        }
        setSettingsBundle.putBundle("lock_screen_additional_info", tmpBundle);
    }

    /**
     * Writes the global device_name setting and reads it back. The result is 0 only when the
     * read-back matches; otherwise it is -2000, including when deviceName is null, because the
     * equals call then throws and is caught below.
     */
    public int setDeviceName(String deviceName) {
        int result = -2000;
        try {
            AppLog.info("DeviceCustomizationPolicyMDMUtils", "@setDeviceName");
            Settings.Global.putString(DeviceInfo.getContext().getContentResolver(), "device_name", deviceName);
            if (deviceName.equals(Settings.Global.getString(DeviceInfo.getContext().getContentResolver(), "device_name"))) {
                result = 0;
            }
        } catch (Throwable th) {
            AppLog.errorWithException("DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
        }
        return result;
    }

    /**
     * Returns null when no original name has been stored; nothing in this class writes that
     * preference.
     */
    public String getOriginalDeviceName() {
        return LogHelper.getPreferenceString("DeviceCustomizationPreferences", 0, "ORIGINAL_DEVICE_NAME_KEY", null);
    }

    /**
     * Sets the name edit field's grayout to the inverse of enable, or removes the restriction on
     * reset. It returns false only when the settings write reports 5 for device_name_edit, and a
     * null result counts as success.
     */
    public boolean applyDeviceNameEditable(boolean enable, boolean isReset) {
        AppLog.info("DeviceCustomizationPolicyMDMUtils", "applyDeviceSettingsDeviceNameEditable: editable == " + enable);
        android.os.Bundle setSettingsBundle = getAppRestrictions("com.android.settings");
        if (!isReset) {
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putBoolean("grayout", !enable);
            setSettingsBundle.putBundle("device_name_edit", bundle);
        } else {
            setSettingsBundle.remove("device_name_edit");
        }
        android.os.Bundle result = setAppRestrictions("com.android.settings", setSettingsBundle);
        if (result == null || result.getInt("device_name_edit") != 5) {
            return true;
        }
        return false;
    }

    /**
     * Any failure gives an empty list, so callers cannot tell an error from an empty panel.
     */
    public List<Integer> getQuickPanelItems() {
        try {
            return this.systemManager.getQuickPanelItems();
        } catch (Throwable th) {
            AppLog.errorWithException("DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
            return new ArrayList<>();
        }
    }

    /**
     * A platform without the method gives -6, the not-supported code, and any other failure gives
     * -1.
     */
    public int setQuickPanelItems(List<Integer> items) {
        try {
            return this.systemManager.setQuickPanelItems(items);
        } catch (NoSuchMethodError e) {
            AppLog.info("DeviceCustomizationPolicyMDMUtils", e.getMessage());
            e.printStackTrace();
            return -6;
        } catch (Throwable th) {
            AppLog.errorWithException("DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
            return -1;
        }
    }

    /**
     * Uses the same error mapping as setQuickPanelItems: -6 when the method is missing and -1 for
     * any other throwable.
     */
    public int setQuickPanelEditMode(int mode) {
        try {
            return this.systemManager.setQuickPanelEditMode(mode);
        } catch (NoSuchMethodError e) {
            AppLog.info("DeviceCustomizationPolicyMDMUtils", e.getMessage());
            e.printStackTrace();
            return -6;
        } catch (Throwable th) {
            AppLog.errorWithException("DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
            return -1;
        }
    }

    /**
     * Sets or clears the launcher's app suggestion restriction, with hide taken from enable,
     * grayout from isWithPackage and value from the list string. No result is returned, and the
     * success log line does not depend on what setAppRestrictions reported.
     */
    public void disableAppSuggestion(boolean enable, boolean isWithPackage, String list, boolean isReset) {
        try {
            android.os.Bundle setPickerBundle = getAppRestrictions("com.sec.android.app.launcher");
            if (!isReset) {
                android.os.Bundle bundle = new android.os.Bundle();
                bundle.putBoolean("hide", enable);
                bundle.putBoolean("grayout", isWithPackage);
                bundle.putString("value", list);
                setPickerBundle.putBundle("restriction_app_suggestion", bundle);
            } else {
                setPickerBundle.remove("restriction_app_suggestion");
            }
            setAppRestrictions("com.sec.android.app.launcher", setPickerBundle);
            AppLog.info("DeviceCustomizationPolicyMDMUtils", "@disableAppSuggestion - result : true");
        } catch (Throwable th) {
            LogHelper.logThrowable(th, LogHelper.newStringBuilder("@disableAppSuggestion - exception : "), "DeviceCustomizationPolicyMDMUtils");
        }
    }

    /**
     * These four items never get hide or grayout flags. For the lock screen sub-items this keeps
     * the flags out of the shared nested bundle, and sec_font_style carries only its value.
     */
    public static boolean isHideGrayoutApplicable(String featureName) {
        switch (featureName) {
            case "sec_font_style":
            case "musicController":
            case "todaySchedule":
            case "nextAlarm":
                return false;
            default:
                return true;
        }
    }

    /**
     * Matches the nested bundle's parent key and its three sub-items; callers use it both to skip
     * storing under the item name and to pick the nested removal path.
     */
    public static boolean isLockScreenAdditionalInfoKey(String name) {
        return "lock_screen_additional_info".equals(name) || "musicController".equals(name) || "nextAlarm".equals(name) || "todaySchedule".equals(name);
    }

    /**
     * Decides support from the item name, API level, platform version and device model, checking
     * each name group in order. A name not listed is supported above API level 28. Example:
     * change_language_shortcut on API level 31 is unsupported except on two listed models, and on
     * level 32 it is supported.
     */
    public static boolean isItemSupported(DeviceSettingsConfigItem configItem) {
        String name = configItem.mName;
        if ("change_language_shortcut".equals(name)) {
            if (EnterpriseDeviceManager.getAPILevel() <= 31 && !DeviceInfo.getModel().equals("SM-T835") && !DeviceInfo.getModel().equals("SM-T830")) {
                return false;
            }
            return true;
        }
        if ("picture_in_picture".equals(name)) {
            return EnterpriseDeviceManager.getAPILevel() > 31;
        }
        if ("wifi_always_scanning".equals(name) || "bluetooth_always_scanning".equals(name)) {
            // Devices for which the lite check reports true never support the two always-scanning
            // items, whatever the API level.
            if (ProfileParserUtils.isSepLite(DeviceInfo.getContext(), true)) {
                return false;
            }
            return EnterpriseDeviceManager.getAPILevel() > 28;
        }
        if ("telephonyui_simcard_manager_call_preference".equals(name) || "telephonyui_simcard_manager_data_preference".equals(name) || "telephonyui_simcard_manager_text_preference".equals(name) || "disable_connectivity_check".equals(name) || "function_key_long_press".equals(name) || "mobile_network_settings".equals(name) || "Settings_Search".equals(name)) {
            return EnterpriseDeviceManager.getAPILevel() > 32;
        }
        if ("increse_touch_sensetivity".equals(name)) {
            return EnterpriseDeviceManager.getAPILevel() > 33;
        }
        // Only offered below platform version 3.1
        if ("blue_light_filter_turn_on_now".equals(name)) {
            return MdmUtils.getSemPlatformVersion() < 3.1f;
        }
        if ("wifi_qrcode".equals(name) || "proxy_settings".equals(name) || "disableAllToolbarItems".equals(name)) {
            if ("SM-T505N".equals(DeviceInfo.getModel())) {
                // One listed model gets these three items from API level 33; every other model
                // needs a level above 34.
                return EnterpriseDeviceManager.getAPILevel() >= 33;
            }
            return EnterpriseDeviceManager.getAPILevel() > 34;
        }
        switch (name) {
            case "disableToolbarSearch":
            case "disableToolbarMojitok":
            case "disableToolbarSpotify":
            case "disableToolbarSamsungPass":
            case "disableToolbarAdjustSize":
            case "disableToolbarYoutube":
            case "disableToolbarAremoji":
            case "disableToolbarExpression":
            case "disableToolbarBitmoji":
            case "disableToolbarTranslation":
                return EnterpriseDeviceManager.getAPILevel() >= 36;
            default:
                break;
        }
        // Only the specific-level form of auto_brightness needs API level 35; the on/off forms
        // fall through to the default check.
        if ("auto_brightness".equals(name) && DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE.equals(configItem.mConfigType)) {
            return EnterpriseDeviceManager.getAPILevel() >= 35;
        }
        return EnterpriseDeviceManager.getAPILevel() > 28;
    }

    /**
     * Only a specific auto_brightness level is validated; every other item is accepted. The level
     * must parse as an integer from 0 to 255 inclusive. Example: "255" passes, while "256", "-1",
     * "abc" and null fail; Integer.parseInt throws NumberFormatException for null too.
     */
    public static boolean isValueValid(DeviceSettingsConfigItem configItem) {
        if ("auto_brightness".equals(configItem.mName) && DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE.equals(configItem.mConfigType)) {
            try {
                int value = Integer.parseInt(configItem.mValue);
                if (value < 0 || value > 255) {
                    return false;
                }
                return true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                AppLog.error("DeviceCustomizationPolicyMDMUtils", e.getMessage());
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Every failure, including a SecurityException or a missing method, becomes -1; unlike the
     * quick panel wrappers, there is no separate -6 here.
     */
    public int setLockScreenShortcut(int which, String className) {
        AppLog.info("DeviceCustomizationPolicyMDMUtils", "applyLockScreenShortcut");
        try {
            return this.systemManager.setLockScreenShortcut(which, className);
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException:", e, "DeviceCustomizationPolicyMDMUtils");
            return -1;
        } catch (Throwable th) {
            AppLog.errorWithException("DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
            return -1;
        }
    }

    /**
     * Static, so it gets its own system manager from a fresh CustomDeviceManager lookup instead of
     * the instance field; any failure gives null.
     */
    public static String getLockScreenShortcut(int which) {
        try {
            return CustomDeviceManager.getInstance().getSystemManager().getLockScreenShortcut(which);
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException:", e, "DeviceCustomizationPolicyMDMUtils");
            return null;
        } catch (NoSuchMethodError e) {
            AppLog.info("DeviceCustomizationPolicyMDMUtils", e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Throwable th) {
            AppLog.errorWithException("DeviceCustomizationPolicyMDMUtils", th.getMessage(), th);
            return null;
        }
    }

    /**
     * Position 0 reads the left shortcut key and any other value reads the right one, from
     * device-protected storage; null when nothing was saved.
     */
    public String getSavedLockScreenShortcut(int pos) {
        return DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("LockScreenSettings", Context.MODE_PRIVATE).getString(pos == 0 ? "leftShortCut" : "rightShortCut", null);
    }

    public final boolean isVirtualKeyboardSwitchKey(String featureName) {
        return "show_virtual_keyboard_switch".equals(featureName);
    }

    /**
     * Only the three simcard preference names, disable_connectivity_check and Settings_Search go
     * to other packages; every other name, including unknown ones, targets the settings package.
     */
    public final DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE getTargetPackageType(String featureName) {
        if ("telephonyui_simcard_manager_call_preference".equals(featureName) || "telephonyui_simcard_manager_data_preference".equals(featureName) || "telephonyui_simcard_manager_text_preference".equals(featureName)) {
            return DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.TELEPHONYUI;
        }
        if ("disable_connectivity_check".equals(featureName)) {
            return DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.SETTINGSPROVIDER;
        }
        if ("Settings_Search".equals(featureName)) {
            return DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.INTELIGENCE;
        }
        return DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.SETTINGS;
    }

    /**
     * Works out the keyboard switch state and applies it directly. Reset and any config type other
     * than ON or SPECIFIC_VALUE turn it off. A specific value must be "1" (on) or "0" (off); null
     * or any other text returns -50 without calling the manager.
     */
    public final int processShowOnScreenKeyboard(DeviceSettingsConfigItem configItem, boolean isReset) {
        AppLog.info("DeviceCustomizationPolicyMDMUtils", "@processShowOnScreenKeyboard");
        boolean enabled = false;
        if (isReset) {
            return setShowOnScreenKeyboard(false);
        }
        if (configItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.ON) {
            enabled = true;
        } else if (configItem.mConfigType != DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE) {
            return setShowOnScreenKeyboard(false);
        } else {
            if (configItem.mValue == null) {
                return -50;
            }
            if (configItem.mValue.equalsIgnoreCase("1")) {
                enabled = true;
            } else if (!configItem.mValue.equalsIgnoreCase("0")) {
                return -50;
            }
        }
        return setShowOnScreenKeyboard(enabled);
    }

    /**
     * Passes 1 or 0 to the dex manager and returns its result; any throwable is logged and mapped
     * to -1.
     */
    public int setShowOnScreenKeyboard(boolean enable) {
        String message;
        LogHelper.logWithBoolean("@setShowOnScreenKeyboard : enable == ", enable, "DeviceCustomizationPolicyMDMUtils");
        try {
            return CustomDeviceManager.getInstance().getDexManager().setShowIMEWithHardKeyboard(enable ? 1 : 0);
        } catch (SecurityException e) {
            e.printStackTrace();
            message = e.getMessage();
        } catch (Throwable e2) {
            e2.printStackTrace();
            message = e2.getMessage();
        }
        AppLog.error("DeviceCustomizationPolicyMDMUtils", message);
        return -1;
    }
}
