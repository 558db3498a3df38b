package app.policy.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.AudioVolume;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceName;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.LockScreenShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.QuickPanelItems;
import app.common.AppLog;
import app.config.model.ManagedConfigParser;
import java.util.HashSet;
import java.util.Set;

public final class PolicyUtils {

    /**
     * Builds a device customization policy from the managed-config bundle. It returns null only
     * for a null bundle. Otherwise it always returns a policy, which may be partial if an error
     * stopped parsing. Only keys present in the bundle set fields on the policy, and other fields
     * keep the model's defaults.
     */
    public static DeviceCustomizationPolicy extractDeviceCustomizationPolicy(Bundle mangedConfigBundle) {
        AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceCustomizationProfile");

        if (mangedConfigBundle == null) {
            AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceCustomizationProfile - null bundle!");

            return null;
        }

        DeviceCustomizationPolicy deviceCustomizationPolicy = new DeviceCustomizationPolicy();

        // Bundle.keySet has no defined order. When an error stops the loop, which keys were
        // already applied can therefore differ between runs with the same config.
        Set<String> keys = mangedConfigBundle.keySet();
        for (String key : keys) {
            // The error flag is shared, singleton state. Any error recorded earlier, including the
            // unknown-key errors raised in the default branches below, ends parsing at the next
            // key. The same check is repeated in every nested loop so that one bad key stops all
            // levels.
            if (ManagedConfigParser.getInstance().hasError()) {
                // error occurred while parsing bundle
                // stop the parser from processing the configuration
                break;
            }

            AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceCustomizationProfile - parsing key : " + key);

            switch (key) {
                case "profileDeviceAppSuggestion":
                    // Bundle.getBoolean returns false when the key holds another type, so a value
                    // of the wrong type reads as "not disabled".
                    boolean isAppSuggestionDisabled = mangedConfigBundle.getBoolean(key);
                    deviceCustomizationPolicy.setDisableAppSuggestion(isAppSuggestionDisabled);

                    break;

                case "profileDeviceLockscreen":
                    Bundle lockScreenBundle = mangedConfigBundle.getBundle(key);
                    if (lockScreenBundle != null) {
                        LockScreenShortcut.Builder lockScreenShortcutBuilder = null;
                        // A missing or non-bundle shortcuts entry leaves the builder null, which
                        // the branch below relies on.
                        Bundle lockScreenShortcutBundle = lockScreenBundle.getBundle("profileDeviceLockscreenShortcuts");
                        if (lockScreenShortcutBundle != null) {
                            AppLog.info("DeviceCustomizationPolicyParser", "extractLockScreenShortcut");

                            lockScreenShortcutBuilder = new LockScreenShortcut.Builder();

                            Set<String> shortcutKeys = lockScreenShortcutBundle.keySet();
                            for (String shortcutKey : shortcutKeys) {
                                if (ManagedConfigParser.getInstance().hasError()) {
                                    // error occurred while parsing bundle
                                    // stop the parser from processing the configuration
                                    break;
                                }

                                switch (shortcutKey) {
                                    case "profileDeviceLockscreenShortcutsLeft":
                                        String leftShortcut = lockScreenShortcutBundle.getString(shortcutKey);
                                        // Bundle.getString returns null when the key is missing or
                                        // holds another type, so a side can be set to null.
                                        lockScreenShortcutBuilder.leftShortcut(leftShortcut);
                                        break;

                                    case "profileDeviceLockscreenShortcutsRight":
                                        String rightShortcut = lockScreenShortcutBundle.getString(shortcutKey);
                                        lockScreenShortcutBuilder.rightShortcut(rightShortcut);
                                        break;

                                    default:
                                        // An unknown key here records an error that also stops the
                                        // outer loop, not just this sub-bundle.
                                        ManagedConfigParser.getInstance().addUnknownKeyError(shortcutKey);
                                        break;
                                }
                            }
                        }

                        // When the lockscreen bundle is present but has no shortcuts sub-bundle,
                        // the shortcut is set explicitly to null. When the lockscreen key is
                        // absent, this setter is never called.
                        if (lockScreenShortcutBuilder != null) {
                            // The shortcut is built even if the loop stopped early on an error, so
                            // it may hold only some of the configured sides.
                            LockScreenShortcut lockScreenShortcut = lockScreenShortcutBuilder.build();
                            deviceCustomizationPolicy.setLockScreenShortcut(lockScreenShortcut);
                        } else {
                            deviceCustomizationPolicy.setLockScreenShortcut(null);
                        }
                    }

                    break;

                case "profileDeviceKeyboard":
                    Bundle keyboardBundle = mangedConfigBundle.getBundle(key);
                    if (keyboardBundle != null) {
                        Set<String> keyboardKeys = keyboardBundle.keySet();
                        for (String keyboardKey : keyboardKeys) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            switch (keyboardKey) {
                                case "profileDeviceKeyboardPredictiveText":
                                    boolean disableKeyboardPredictiveText = keyboardBundle.getBoolean(keyboardKey);

                                    deviceCustomizationPolicy.setKeyboardPredictiveText(disableKeyboardPredictiveText);
                                    break;

                                case "profileDeviceKeyboardSettings":
                                    boolean disableKeyboardSettings = keyboardBundle.getBoolean(keyboardKey);

                                    deviceCustomizationPolicy.setKeyboardSettings(disableKeyboardSettings);
                                    break;

                                case "profileDeviceKeyboardToolbar":
                                    Bundle keyboardToolTipBundle = keyboardBundle.getBundle(keyboardKey);

                                    // A new set is created for each toolbar entry, so a repeated
                                    // toolbar key would replace the earlier set rather than merge
                                    // with it.
                                    Set<DeviceSettingsConfigItem> keyboardItems = new HashSet<>();

                                    if (keyboardToolTipBundle != null) {
                                        AppLog.info("DeviceCustomizationPolicyParser", "Extract keyboard tooltips ");

                                        // One builder is shared by every toolbar key. Each build
                                        // below takes whatever name and modify flag were set most
                                        // recently, so the setName and setModify calls in a case
                                        // must stay together.
                                        DeviceSettingsConfigItem.Builder keyboardItemBuilder = new DeviceSettingsConfigItem.Builder();

                                        Set<String> toolTipKeys = keyboardToolTipBundle.keySet();
                                        for (String toolTipKey : toolTipKeys) {
                                            if (ManagedConfigParser.getInstance().hasError()) {
                                                // error occurred while parsing bundle
                                                // stop the parser from processing the configuration
                                                break;
                                            }

                                            switch (toolTipKey) {
                                                case "profileDeviceKeyboardToolbarHandwriting":
                                                    boolean enableToolTipHWR = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableHWRInput");
                                                    // The config key says "enable" but the item name
                                                    // says "disable", so modify is the inverse. For
                                                    // example, Handwriting = true gives disableHWRInput
                                                    // with modify false. Every toolbar case follows this
                                                    // inversion.
                                                    keyboardItemBuilder.setModify(!enableToolTipHWR);
                                                    break;

                                                case "profileDeviceKeyboardToolbarBitmoji":
                                                    boolean enableToolTipBitMoji = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarBitmoji");
                                                    keyboardItemBuilder.setModify(!enableToolTipBitMoji);
                                                    break;

                                                case "profileDeviceKeyboardToolbarExpression":
                                                    boolean enableToolTipExpressions = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarExpression");
                                                    keyboardItemBuilder.setModify(!enableToolTipExpressions);
                                                    break;

                                                case "profileDeviceKeyboardToolbarSearch":
                                                    boolean enableToolTipSearch = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarSearch");
                                                    keyboardItemBuilder.setModify(!enableToolTipSearch);
                                                    break;

                                                case "profileDeviceKeyboardToolbarGif":
                                                    boolean enableToolGIFKeyboard = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableGifKeyboard");
                                                    keyboardItemBuilder.setModify(!enableToolGIFKeyboard);
                                                    break;

                                                case "profileDeviceKeyboardToolbarLiveMessage":
                                                    boolean enableToolVoiceInput = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableLiveMessage");
                                                    keyboardItemBuilder.setModify(!enableToolVoiceInput);
                                                    break;

                                                case "profileDeviceKeyboardToolbarTextEditPanel":
                                                    boolean enableTextEditPanel = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableTextEditPanel");
                                                    keyboardItemBuilder.setModify(!enableTextEditPanel);
                                                    break;

                                                case "profileDeviceKeyboardToolbarMojitok":
                                                    boolean enableToolVoiceMojitok = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarMojitok");
                                                    keyboardItemBuilder.setModify(!enableToolVoiceMojitok);
                                                    break;

                                                case "profileDeviceKeyboardToolbarModes":
                                                    boolean enableToolTipModes = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableModes");
                                                    keyboardItemBuilder.setModify(!enableToolTipModes);
                                                    break;

                                                case "profileDeviceKeyboardToolbarVoice":
                                                    boolean enableToolTipVoice = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableVoiceInput");
                                                    keyboardItemBuilder.setModify(!enableToolTipVoice);
                                                    break;

                                                case "profileDeviceKeyboardToolbarSamsungPass":
                                                    boolean enableToolTipSamsungPass = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarSamsungPass");
                                                    keyboardItemBuilder.setModify(!enableToolTipSamsungPass);
                                                    break;

                                                case "profileDeviceKeyboardToolbarEmoticon":
                                                    boolean enableEmoticonInput = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableEmoticonInput");
                                                    keyboardItemBuilder.setModify(!enableEmoticonInput);
                                                    break;

                                                case "profileDeviceKeyboardToolbarSpotify":
                                                    boolean enableToolTipSpotify = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarSpotify");
                                                    keyboardItemBuilder.setModify(!enableToolTipSpotify);
                                                    break;

                                                case "profileDeviceKeyboardToolbarSticker":
                                                    boolean enableSticker = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableSticker");
                                                    keyboardItemBuilder.setModify(!enableSticker);
                                                    break;

                                                case "profileDeviceKeyboardToolbarClipboard":
                                                    boolean enableClipboard = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableClipboard");
                                                    keyboardItemBuilder.setModify(!enableClipboard);
                                                    break;

                                                case "profileDeviceKeyboardToolbarYouTube":
                                                    boolean enableToolTipYoutube = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarYoutube");
                                                    keyboardItemBuilder.setModify(!enableToolTipYoutube);
                                                    break;

                                                case "profileDeviceKeyboardToolbarAremoji":
                                                    boolean enableToolTipAremoji = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarAremoji");
                                                    keyboardItemBuilder.setModify(!enableToolTipAremoji);
                                                    break;

                                                case "profileDeviceKeyboardToolbarTranslation":
                                                    boolean enableToolTipTranslation = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarTranslation");
                                                    keyboardItemBuilder.setModify(!enableToolTipTranslation);
                                                    break;

                                                case "profileDeviceKeyboardToolbarAdjustSize":
                                                    boolean enableToolTipAdjustSize = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarAdjustSize");
                                                    keyboardItemBuilder.setModify(!enableToolTipAdjustSize);
                                                    break;

                                                default:
                                                    ManagedConfigParser.getInstance().addUnknownKeyError(toolTipKey);
                                                    break;
                                            }

                                            // This runs after every key, including an unknown one.
                                            // Items whose build returns null are skipped, and the
                                            // rest are collected in a HashSet.
                                            DeviceSettingsConfigItem keyboardItem = keyboardItemBuilder.build();
                                            if (keyboardItem != null) {
                                                keyboardItems.add(keyboardItem);
                                            }
                                        }
                                    }
                                    // This is reached even when the toolbar entry is missing or
                                    // not a bundle. In that case the policy receives an empty set,
                                    // not null.
                                    deviceCustomizationPolicy.setKeyboardToolTips(keyboardItems);

                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyboardKey);
                                    break;
                            }
                        }
                    }

                    break;

                case "profileDeviceName":
                    Bundle profileDeviceNameBundle = mangedConfigBundle.getBundle(key);
                    if (profileDeviceNameBundle != null) {
                        DeviceName deviceName = new DeviceName();

                        Set<String> deviceNameKeys = profileDeviceNameBundle.keySet();
                        for (String deviceNameKey : deviceNameKeys) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            switch (deviceNameKey) {
                                case "doSettingsDeviceName":
                                    String deviceNameValue = profileDeviceNameBundle.getString(deviceNameKey);
                                    deviceName.setDeviceName(deviceNameValue);
                                    break;

                                case "doSettingsAllowDeviceNameChangeByUser":
                                    boolean isDeviceNameChangeAllowed = profileDeviceNameBundle.getBoolean(deviceNameKey);
                                    deviceName.setCanChangeByUser(isDeviceNameChangeAllowed);
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(deviceNameKey);
                                    break;
                            }
                        }

                        // The name object is always stored when its bundle exists, even if every
                        // key inside it was unknown. In that case its fields keep their defaults.
                        deviceCustomizationPolicy.setDeviceName(deviceName);
                    }

                    break;

                case "profileDeviceQP":
                    Bundle quickPanelBundle = mangedConfigBundle.getBundle(key);

                    if (quickPanelBundle != null) {
                        Set<String> quickPanelKeys = quickPanelBundle.keySet();
                        for (String quickPanelKey : quickPanelKeys) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            switch (quickPanelKey) {
                                case "profileDeviceQPItems":
                                    QuickPanelItems quickPanelItems = null;

                                    Bundle quickPanelItemsBundle = quickPanelBundle.getBundle(quickPanelKey);
                                    if (quickPanelItemsBundle != null) {
                                        AppLog.info("DeviceCustomizationPolicyParser", "Extract quick panel items");

                                        // The builder starts from its own defaults. Quick panel
                                        // items not present in the config are left as the builder
                                        // sets them.
                                        QuickPanelItems.Builder quickPanelItemsBuilder = new QuickPanelItems.Builder();

                                        Set<String> items = quickPanelItemsBundle.keySet();
                                        for (String qpItem : items) {
                                            if (ManagedConfigParser.getInstance().hasError()) {
                                                // error occurred while parsing bundle
                                                // stop the parser from processing the configuration
                                                break;
                                            }

                                            switch (qpItem) {
                                                case "profileDeviceQPItemSync":
                                                    boolean syncFlag = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.sync(syncFlag);
                                                    break;

                                                case "profileDeviceQPItemWifi":
                                                    boolean isWifiEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    // A missing hotspot key reads as false here. The
                                                    // hotspot value is applied only through this call,
                                                    // so a config that sets hotspot without wifi never
                                                    // reaches the builder.
                                                    boolean isHotspotEnabled = quickPanelItemsBundle.getBoolean("profileDeviceQPItemHotspot");
                                                    quickPanelItemsBuilder.connections(isWifiEnabled, isHotspotEnabled);
                                                    break;

                                                case "profileDeviceQPItemHotspot":
                                                    // read together with the wifi item
                                                    break;

                                                case "profileDeviceQPItemBt":
                                                    boolean isBluetoothEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.bluetooth(isBluetoothEnabled);
                                                    break;

                                                case "profileDeviceQPItemLocation":
                                                    boolean isLocationEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.location(isLocationEnabled);
                                                    break;

                                                case "profileDeviceQPItemAirplane":
                                                    boolean isAirplaneModeEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.airplaneMode(isAirplaneModeEnabled);
                                                    break;

                                                case "profileDeviceQPItemDolby":
                                                    boolean isDolbyEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.dolby(isDolbyEnabled);
                                                    break;

                                                case "profileDeviceQPItemRotate":
                                                    boolean isAutoRotateEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.autoRotate(isAutoRotateEnabled);
                                                    break;

                                                case "profileDeviceQPItemAllShareCast":
                                                    boolean isAllShareCastEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.allShareCast(isAllShareCastEnabled);
                                                    break;

                                                case "profileDeviceQPItemNfc":
                                                    boolean isNFCEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.nfc(isNFCEnabled);
                                                    break;

                                                case "profileDeviceQPItemDex":
                                                    boolean isDexEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.dex(isDexEnabled);
                                                    break;

                                                case "profileDeviceQPItemDormantMode":
                                                    boolean isDormantEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.dormant(isDormantEnabled);
                                                    break;

                                                case "profileDeviceQPItemAlwaysOn":
                                                    boolean isAlwaysOnEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.alwaysOnDisplay(isAlwaysOnEnabled);
                                                    break;

                                                default:
                                                    ManagedConfigParser.getInstance().addUnknownKeyError(qpItem);
                                                    break;
                                            }
                                        }

                                        quickPanelItems = quickPanelItemsBuilder.build();
                                    }
                                    // The policy receives null when the items entry is missing or
                                    // not a bundle. It also receives a partially filled object if
                                    // the loop stopped on an error.
                                    deviceCustomizationPolicy.setQuickPanelItems(quickPanelItems);
                                    break;

                                case "profileDeviceQPEditing":
                                    // A missing or non-boolean value reads as false, as with the
                                    // other flags.
                                    boolean isEditingEnabled = quickPanelBundle.getBoolean(quickPanelKey);
                                    deviceCustomizationPolicy.setQuickPanelEditing(isEditingEnabled);
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(quickPanelKey);
                                    break;
                            }
                        }
                    }
                    break;

                case "profileDeviceSettingsConfigItems":
                    // Bundle.getParcelableArray returns null both when the key is absent and when
                    // the value is not an array. In either case the else branch only logs, and the
                    // policy field is not touched.
                    Parcelable[] deviceSettingsConfigItemsBundleArray = mangedConfigBundle.getParcelableArray(key);
                    if (deviceSettingsConfigItemsBundleArray != null) {
                        AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceSettingsConfigItemArray");

                        // A HashSet holds the items, so order is not kept and equal items collapse
                        // into one.
                        Set<DeviceSettingsConfigItem> deviceSettingsConfigItems = new HashSet<>();

                        DeviceSettingsConfigItem deviceSettingsConfigItem;

                        for (Parcelable deviceSettingsConfigItemParcelable : deviceSettingsConfigItemsBundleArray) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            Bundle deviceSettingsConfigItemBundle = (Bundle) deviceSettingsConfigItemParcelable;
                            // A null element also discards every item collected so far. The break
                            // is needed so nothing is added to the set after it becomes null.
                            if (deviceSettingsConfigItemBundle == null) {
                                AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceSettingsConfigItemArray - null bundle!");
                                deviceSettingsConfigItems = null;
                                break;
                            }

                            DeviceSettingsConfigItem.Builder deviceSettingsConfigItemBuilder = new DeviceSettingsConfigItem.Builder();

                            Set<String> deviceSettingsConfigItemKeys = deviceSettingsConfigItemBundle.keySet();
                            // This set is passed to isMandatoryKeyMissing, and its contents are
                            // not read afterwards.
                            Set<String> missingKeys = new HashSet<>();
                            // A single item that lacks a mandatory key drops the whole array, not
                            // just that item. The policy then receives null, which is different
                            // from an empty set.
                            boolean atLeastOneKeyMissing = ManagedConfigParser.getInstance().isMandatoryKeyMissing(deviceSettingsConfigItemKeys, missingKeys);
                            if (atLeastOneKeyMissing) {
                                deviceSettingsConfigItems = null;
                                break;
                            }

                            // An exception while reading one item drops only that item. Items
                            // before and after it are still kept.
                            try {
                                for (String deviceSettingsConfigItemKey : deviceSettingsConfigItemKeys) {
                                    // Breaking here leaves the current item partly read, and it
                                    // still goes to the build step below.
                                    if (ManagedConfigParser.getInstance().hasError()) {
                                        // error occurred while parsing bundle
                                        // stop the parser from processing the configuration
                                        break;
                                    }

                                    AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceSettingsConfigItemArray - parsing key : " + deviceSettingsConfigItemKey);

                                    switch (deviceSettingsConfigItemKey) {
                                        case "profileDeviceSettingsConfigName":
                                            String name = deviceSettingsConfigItemBundle.getString(deviceSettingsConfigItemKey);
                                            deviceSettingsConfigItemBuilder.setName(name);
                                            break;

                                        case "profileDeviceSettingsConfigHide":
                                            boolean hide = deviceSettingsConfigItemBundle.getBoolean(deviceSettingsConfigItemKey);
                                            deviceSettingsConfigItemBuilder.setHide(hide);
                                            break;

                                        case "profileDeviceSettingsConfigModify":
                                            boolean modify = deviceSettingsConfigItemBundle.getBoolean(deviceSettingsConfigItemKey);
                                            deviceSettingsConfigItemBuilder.setModify(modify);
                                            break;

                                        case "profileDeviceSettingsConfigValue":
                                            String value = deviceSettingsConfigItemBundle.getString(deviceSettingsConfigItemKey);
                                            deviceSettingsConfigItemBuilder.setValue(value);
                                            break;

                                        case "profileDeviceSettingsConfigOnoff":
                                            // NA remains the value when the string is absent, is
                                            // not a String, or does not match an enum constant
                                            // name exactly. Enum.valueOf is case-sensitive and
                                            // throws NullPointerException for a null name, and
                                            // both exceptions are caught here.
                                            DeviceSettingsConfigItem.CONFIG_TYPE onOff = DeviceSettingsConfigItem.CONFIG_TYPE.NA;
                                            try {
                                                // The value must be a String naming a CONFIG_TYPE
                                                // constant, for example "NA".
                                                onOff = DeviceSettingsConfigItem.CONFIG_TYPE.valueOf(deviceSettingsConfigItemBundle.getString(deviceSettingsConfigItemKey));
                                            } catch (IllegalArgumentException | NullPointerException exception) {
                                                AppLog.error("DeviceCustomizationPolicyParser", "Exception thrown - " + exception.getMessage());
                                                exception.printStackTrace();
                                            }
                                            deviceSettingsConfigItemBuilder.setConfigType(onOff);
                                            break;

                                        default:
                                            ManagedConfigParser.getInstance().addUnknownKeyError(deviceSettingsConfigItemKey);
                                            // continue moves to the next key, which has the same
                                            // effect as break because nothing follows the switch
                                            // inside this loop. The unknown key is recorded, and
                                            // the loop check at the top then stops the item early.
                                            continue;
                                    }
                                }

                                // If parsing stopped at the error check, the item is still built
                                // from the keys read so far. It is kept only if it has a name.
                                deviceSettingsConfigItem = deviceSettingsConfigItemBuilder.build();
                                // An item with a null or empty name is silently dropped, whatever
                                // its other fields are.
                                if (!TextUtils.isEmpty(deviceSettingsConfigItem.mName)) {
                                    deviceSettingsConfigItems.add(deviceSettingsConfigItem);
                                }
                            } catch (Exception e) {
                                AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceSettingsConfigItemArray - exception  " + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        deviceCustomizationPolicy.setDeviceSettingsConfigItems(deviceSettingsConfigItems);
                    } else {
                        AppLog.info("DeviceCustomizationPolicyParser", "DEV_SETTINGS_CONFIG_ITEMS_BUNDLE_ARRAY_KEY -> null");
                    }

                    break;

                case "profileDeviceAudioVolumes":
                    // The same null-versus-wrong-type rule applies as for the settings config
                    // items: when the result is null, the setter is not called.
                    Parcelable[] audioVolumesBundleArray = mangedConfigBundle.getParcelableArray(key);
                    if (audioVolumesBundleArray != null) {
                        AppLog.info("DeviceCustomizationPolicyParser", "@extraAudioVolumesBundleArray");

                        // Entries are collected in a HashSet, so duplicates collapse and order is
                        // lost.
                        Set<AudioVolume> audioVolumeSet = new HashSet<>();

                        AudioVolume audioVolume;

                        for (Parcelable audioVolumeBundleParcelable : audioVolumesBundleArray) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            // Bundle.getParcelableArray returns elements as Parcelable, and each
                            // one is expected to be a Bundle.
                            Bundle audioVolumeBundle = (Bundle) audioVolumeBundleParcelable;
                            if (audioVolumeBundle == null) {
                                AppLog.info("DeviceCustomizationPolicyParser", "@extraAudioVolumesBundleArray - null bundle!");
                                audioVolumeSet = null;
                                break;
                            }

                            try {
                                // An exception from one entry drops only that entry. A null
                                // element, handled above, drops the whole set instead.
                                audioVolume = extractAudioVolume(audioVolumeBundle);
                                audioVolumeSet.add(audioVolume);
                            } catch (Exception e) {
                                AppLog.info("DeviceCustomizationPolicyParser", "@extraAudioVolumesBundleArray - exception  " + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        // The policy receives null when a null element was found. It receives an
                        // empty set when the array was empty or every entry failed.
                        deviceCustomizationPolicy.setAudioVolumes(audioVolumeSet);
                    } else {
                        AppLog.info("DeviceCustomizationPolicyParser", "DEV_SETTINGS_AUDIO_VOLUMES -> null");
                    }

                    break;

                case "profileDeviceBatteryProtection":
                    // The battery protection flag defaults to false when the value is absent or
                    // not a boolean.
                    boolean enableBatteryProtectionSetting = mangedConfigBundle.getBoolean(key);
                    deviceCustomizationPolicy.setEnableBatteryProtectionSetting(enableBatteryProtectionSetting);

                    break;

                case "profileDeviceProfileName":
                    // the profile name is not part of the policy model
                    break;

                default:
                    // An unknown top-level key records an error. The check at the top of the loop
                    // then ends parsing, and the policy is returned with only the keys handled so
                    // far.
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        // The result may be incomplete if the shared error flag was set. Callers need to check the
        // parser's error state rather than rely on a non-null return.
        return deviceCustomizationPolicy;
    }

}
