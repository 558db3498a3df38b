/*
 * Holds one device customization profile: keyboard options, quick panel items and editing, battery
 * protection, app suggestion, lock screen shortcuts, device name, settings config items and audio
 * volumes. getAPIValue maps a profile key constant to the matching field, so callers read settings
 * by key rather than by getter. The Boolean fields stay null until set; the boolean getters turn
 * null into a default, while getAPIValue returns the raw field. setDeviceCustomProfile copies
 * another policy through those getters, and maskFields overwrites the shortcut and device name
 * values in place of their real content.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Set;

public class DeviceCustomizationPolicy implements IPolicyModel, Maskable {

    /**
     * The key constants are public so other code can name the same entries, but getAPIValue
     * answers only the keys listed in its switch; any other key gives null.
     */
    public final static String DO_DEV_CUSTOM_IS_CONTROLLED =
            "doDeviceCustomizationIsControlled";
    public final static String DO_DEV_CUSTOM_PROFILE_NAME =
            "doDeviceCustomizationProfileName";

    public static final String DEV_CUSTOM_CONFIGURATION_KEY
            = "profileDeviceCustomization";

    public static final String DEV_CUSTOM_PROFILE_NAME
            = "profileDeviceProfileName";

    public final static String KEY_KEYBOARD_TOOLTIP_LIVEMSG = "disableLiveMessage";
    public final static String KEY_KEYBOARD_TOOLTIP_VOICEINPUT = "disableVoiceInput";
    public final static String KEY_KEYBOARD_TOOLTIP_EXPRESSION = "disableToolbarExpression";
    public final static String KEY_KEYBOARD_TOOLTIP_CLIPBOARD = "disableClipboard";
    public final static String KEY_KEYBOARD_TOOLTIP_BITMOJI = "disableToolbarBitmoji";
    public final static String KEY_KEYBOARD_TOOLTIP_STICKER = "disableSticker";
    public final static String KEY_KEYBOARD_TOOLTIP_GIF = "disableGifKeyboard";
    public final static String KEY_KEYBOARD_TOOLTIP_AREMOJI = "disableToolbarAremoji";
    public final static String KEY_KEYBOARD_TOOLTIP_MOJITOK = "disableToolbarMojitok";
    public final static String KEY_KEYBOARD_TOOLTIP_EMO = "disableEmoticonInput";
    public final static String KEY_KEYBOARD_TOOLTIP_TEXTEDIT = "disableTextEditPanel";
    public final static String KEY_KEYBOARD_TOOLTIP_TRANSLATION = "disableToolbarTranslation";
    public final static String KEY_KEYBOARD_TOOLTIP_HWINPUT = "disableHWRInput";
    public final static String KEY_KEYBOARD_TOOLTIP_SEARCH = "disableToolbarSearch";
    public final static String KEY_KEYBOARD_TOOLTIP_SHOTIFY = "disableToolbarSpotify";
    public final static String KEY_KEYBOARD_TOOLTIP_YOUTUBE = "disableToolbarYoutube";
    public final static String KEY_KEYBOARD_TOOLTIP_SAMSUNG_PASS = "disableToolbarSamsungPass";
    public final static String KEY_KEYBOARD_TOOLTIP_MODES = "disableModes";
    public final static String KEY_KEYBOARD_TOOLTIP_ADJUST_SIZE = "disableToolbarAdjustSize";


    public static final String DEV_SETTINGS_BLACKLIST
            = "profileDeviceSettingsBlacklist";

    public static final String DEV_SETTINGS_WHITELIST
            = "profileDeviceSettingsWhitelist";


    /**
     * Of the device settings keys, only this one is handled by getAPIValue, which returns the
     * whole set of config items for it.
     */
    public static final String DEV_SETTINGS_CONFIG_ITEMS_BUNDLE_ARRAY_KEY =
            "profileDeviceSettingsConfigItems";

    public static final String DEV_SETTINGS_CONFIG_NAME =
            "profileDeviceSettingsConfigName";

    public static final String DEV_SETTINGS_CONFIG_TYPE =
            "profileDeviceSettingsConfigOnoff";

    public static final String DEV_SETTINGS_CONFIG_VALUE =
            "profileDeviceSettingsConfigValue";

    public static final String DEV_SETTINGS_CONFIG_HIDE =
            "profileDeviceSettingsConfigHide";

    public static final String DEV_SETTINGS_CONFIG_MODIFY =
            "profileDeviceSettingsConfigModify";

    /**
     * Only this audio key is answered by getAPIValue, with the full AudioVolume set; the stream,
     * level and volume keys are not matched there.
     */
    public static final String DEV_SETTINGS_AUDIO_VOLUMES =
            "profileDeviceAudioVolumes";

    public static final String DEV_SETTINGS_AUDIO_VOLUME_STREAM =
            "profileDeviceAudioVolumeStream";

    public static final String DEV_SETTINGS_AUDIO_VOLUME_LEVEL =
            "profileDeviceAudioVolumeLevel";

    public static final String DEV_SETTINGS_AUDIO_VOLUME =
            "profileDeviceAudioVolume";

    /**
     * getAPIValue matches this key but returns null for it, because the case only breaks.
     */
    public static final String DEV_CUSTOM_DEVICE_KEYBOARD =
            "profileDeviceKeyboard";

    /**
     * getAPIValue answers this key with the keyboard tooltip set, so the toolbar is read as one
     * set and not through the per-item toolbar keys that follow.
     */
    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR =
            "profileDeviceKeyboardToolbar";

    public static final String DEV_CUSTOM_PREDICTIVE_TEXT =
            "profileDeviceKeyboardPredictiveText";

    public static final String DEV_CUSTOM_KEYBOARD_SETTINGS =
            "profileDeviceKeyboardSettings";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_LIVE =
            "profileDeviceKeyboardToolbarLiveMessage";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_CLIPBOARD =
            "profileDeviceKeyboardToolbarClipboard";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_BITMOJI =
            "profileDeviceKeyboardToolbarBitmoji";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_STICKER =
            "profileDeviceKeyboardToolbarSticker";


    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_TRANSLATION =
            "profileDeviceKeyboardToolbarTranslation";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_EXPRESSION =
            "profileDeviceKeyboardToolbarExpression";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_AREMOJI =
            "profileDeviceKeyboardToolbarAremoji";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_MOJITOK =
            "profileDeviceKeyboardToolbarMojitok";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_GIF =
            "profileDeviceKeyboardToolbarGif";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_EMO =
            "profileDeviceKeyboardToolbarEmoticon";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_TEXTEDIT =
            "profileDeviceKeyboardToolbarTextEditPanel";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_VOICE =
            "profileDeviceKeyboardToolbarVoice";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_HANDWRITE =
            "profileDeviceKeyboardToolbarHandwriting";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_SEARCH =
            "profileDeviceKeyboardToolbarSearch";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_YOUTUBE =
            "profileDeviceKeyboardToolbarYouTube";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_MODES =
            "profileDeviceKeyboardToolbarModes";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_SPHOTIFY =
            "profileDeviceKeyboardToolbarSpotify";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_SAMSUNG_PASS =
            "profileDeviceKeyboardToolbarSamsungPass";

    public static final String DEV_CUSTOM_KEYBOARD_TOOLBAR_ADJUST_SIZE =
            "profileDeviceKeyboardToolbarAdjustSize";

    /**
     * getAPIValue returns null for the quick panel bundle key; the items key returns the
     * QuickPanelItems object and the editing key returns the raw editing flag.
     */
    public static final String DEV_CUSTOM_QP_BUNDLE =
            "profileDeviceQP";

    public static final String DEV_CUSTOM_QP_ITEMS =
            "profileDeviceQPItems";

    public static final String DEV_CUSTOM_QP_EDITING =
            "profileDeviceQPEditing";

    public static final String DEV_CUSTOM_QP_WIFI =
            "profileDeviceQPItemWifi";

    public static final String DEV_CUSTOM_QP_BLUETOOTH =
            "profileDeviceQPItemBt";

    public static final String DEV_CUSTOM_QP_LOCATION =
            "profileDeviceQPItemLocation";

    public static final String DEV_CUSTOM_QP_SYNC =
            "profileDeviceQPItemSync";

    public static final String DEV_CUSTOM_QP_HOTSPOT =
            "profileDeviceQPItemHotspot";

    public static final String DEV_CUSTOM_QP_DORMANT_MODE =
            "profileDeviceQPItemDormantMode";

    public static final String DEV_CUSTOM_QP_NFC =
            "profileDeviceQPItemNfc";

    public static final String DEV_CUSTOM_QP_ALWAYSON =
            "profileDeviceQPItemAlwaysOn";

    public static final String DEV_CUSTOM_QP_DOLBY =
            "profileDeviceQPItemDolby";

    public static final String DEV_CUSTOM_QP_DEX =
            "profileDeviceQPItemDex";

    public static final String DEV_CUSTOM_QP_AIRPLANE =
            "profileDeviceQPItemAirplane";

    public static final String DEV_CUSTOM_QP_ALL_SHARE_CAST =
            "profileDeviceQPItemAllShareCast";

    public static final String DEV_CUSTOM_QP_ROTATE =
            "profileDeviceQPItemRotate";

    public static final String DEV_CUSTOM_BATTERY_PROTECTION =
            "profileDeviceBatteryProtection";

    public static final String DEV_CUSTOM_APP_SUGGESTION =
            "profileDeviceAppSuggestion";

    public static final String DEV_LOCKSCREEN_SHORTCUT_TITLE =
            "profileDeviceLockscreen";

    /**
     * This key, not the title key above, is the one getAPIValue answers with the
     * LockScreenShortcut object.
     */
    public static final String DEV_LOCKSCREEN_SHORTCUT =
            "profileDeviceLockscreenShortcuts";

    public static final String DEV_LOCKSCREEN_SHORTCUT_LEFT =
            "profileDeviceLockscreenShortcutsLeft";

    public static final String DEV_LOCKSCREEN_SHORTCUT_RIGHT =
            "profileDeviceLockscreenShortcutsRight";

    /**
     * getAPIValue answers this key with the whole DeviceName object; the value and change-by-user
     * keys below are not matched there.
     */
    public static final String DEV_CUSTOM_DEVICE_NAME =
            "profileDeviceName";

    public static final String DEV_CUSTOM_DEVICE_NAME_VALUE =
            "doSettingsDeviceName";

    public static final String DEV_CUSTOM_DEVICE_NAME_CHANGE_BY_USER =
            "doSettingsAllowDeviceNameChangeByUser";

    /**
     * No method in this class reads or changes this name after its initial value.
     */
    private String mProfileName = "Device customization profile";
    /**
     * A null Boolean here means unset; isPolicyEnabled and the boolean getters turn null into
     * false, and getQuickPanelEditing turns it into true.
     */
    private Boolean mIsEnabled;
    private Boolean mKeyboardPredictiveText;
    private Boolean mKeyboardSettings;
    /**
     * Because DeviceSettingsConfigItem equality ignores mValue unless the type is SPECIFIC_VALUE,
     * a hash set keeps just one of two ON items that differ only in value.
     */
    private Set<DeviceSettingsConfigItem> mKeyboardToolTips;
    private QuickPanelItems mQuickPanelItems;
    private Boolean mQuickPanelEditing;
    private Boolean mEnableBatteryProtectionSetting;
    private Boolean mDisableAppSuggestion;
    private LockScreenShortcut mLockScreenShortcut;
    private DeviceName mDeviceName;
    /**
     * The setters store the caller's set itself, so later changes to that set show up here.
     */
    private Set<DeviceSettingsConfigItem> mDeviceSettingsConfigItems;
    private Set<AudioVolume> mAudioVolumes;

    public DeviceCustomizationPolicy() {
    }

    /**
     * Reads a field by its key constant. A String switch throws NullPointerException on a null
     * key. Unknown keys, and the keyboard and quick panel bundle keys, return null. Boolean fields
     * come back unconverted, so an unset flag gives null here but false from its getter.
     */
    @Override
    public Object getAPIValue(String key) {
        Object variable = null;
        switch (key) {
            // The case exists only to return null for this key.
            case DEV_CUSTOM_DEVICE_KEYBOARD:
                break;
            case DEV_CUSTOM_KEYBOARD_SETTINGS:
                variable = mKeyboardSettings;
                break;
            case DEV_CUSTOM_PREDICTIVE_TEXT:
                variable = mKeyboardPredictiveText;
                break;
            case DEV_CUSTOM_KEYBOARD_TOOLBAR:
                // The toolbar key is answered with the tooltip set, not a Boolean.
                variable = getKeyboardToolTips();
                break;
            case DEV_CUSTOM_QP_BUNDLE:
                break;
            case DEV_CUSTOM_QP_ITEMS:
                variable = getQuickPanelItems();
                break;
            case DEV_CUSTOM_QP_EDITING:
                variable = mQuickPanelEditing;
                break;
            case DEV_CUSTOM_APP_SUGGESTION:
                variable = mDisableAppSuggestion;
                break;
            case DEV_CUSTOM_BATTERY_PROTECTION:
                variable = mEnableBatteryProtectionSetting;
                break;
            case DEV_SETTINGS_CONFIG_ITEMS_BUNDLE_ARRAY_KEY:
                variable = getDeviceSettingsConfigItems();
                break;
            case DEV_SETTINGS_AUDIO_VOLUMES:
                variable = getAudioVolumes();
                break;
            case DEV_LOCKSCREEN_SHORTCUT:
                variable = getLockScreenShortcut();
                break;
            case DEV_CUSTOM_DEVICE_NAME:
                variable = getDeviceName();
                break;
        }
        return variable;
    }

    public Set<AudioVolume> getAudioVolumes() {
        return mAudioVolumes;
    }

    public DeviceName getDeviceName() {
        return mDeviceName;
    }

    public Set<DeviceSettingsConfigItem> getDeviceSettingsConfigItems() {
        return mDeviceSettingsConfigItems;
    }

    /**
     * null means unset and reads as false, so a caller cannot tell an unset flag from an explicit
     * false through this getter.
     */
    public boolean getDisableAppSuggestion() {
        return mDisableAppSuggestion == null ? false : mDisableAppSuggestion;
    }

    public boolean getEnableBatteryProtectionSetting() {
        return mEnableBatteryProtectionSetting == null ? false : mEnableBatteryProtectionSetting;
    }

    public boolean getKeyboardPredictiveText() {
        return mKeyboardPredictiveText == null ? false : mKeyboardPredictiveText;
    }

    public boolean getKeyboardSettings() {
        return mKeyboardSettings == null ? false : mKeyboardSettings;
    }

    public Set<DeviceSettingsConfigItem> getKeyboardToolTips() {
        return mKeyboardToolTips;
    }

    public LockScreenShortcut getLockScreenShortcut() {
        return mLockScreenShortcut;
    }

    /**
     * Unlike the other flags, unset editing reads as true: a null field gives true, and only an
     * explicit false gives false.
     */
    public boolean getQuickPanelEditing() {
        return mQuickPanelEditing == null ? true : mQuickPanelEditing;
    }

    public QuickPanelItems getQuickPanelItems() {
        return mQuickPanelItems;
    }

    /**
     * An unset enabled flag counts as disabled.
     */
    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled == null ? false : mIsEnabled;
    }

    /**
     * Overwrites identifying values before the policy is exposed. The shortcut is replaced by a
     * new object, so any other holder of the old shortcut keeps its real values.
     */
    @Override
    public void maskFields() {
        if (mLockScreenShortcut != null)  {
            // Both sides become "STRING_USED" even if one was unset: a shortcut with a left app
            // and a null right app comes out with "STRING_USED" on both sides.
            mLockScreenShortcut = new LockScreenShortcut.Builder().
                    leftShortcut("STRING_USED").
                    rightShortcut("STRING_USED").build();
        } if (mDeviceName != null)  {
            // The DeviceName is changed in place, so any other policy that shares this object
            // through setDeviceName or setDeviceCustomProfile sees the masked name too.
            mDeviceName.maskFields();
        }
    }

    /**
     * The given set is stored by reference and is not copied.
     */
    public void setAudioVolumes(Set<AudioVolume> mAudioVolumes) {
        this.mAudioVolumes = mAudioVolumes;
    }

    /**
     * Copies every field except mIsEnabled and mProfileName from devicePolicy, which must not be
     * null. The Boolean getters turn nulls into defaults, so a source with unset predictive text
     * leaves this copy holding false, and getAPIValue then returns false rather than null. Sets,
     * the shortcut and the DeviceName are shared with the source, not copied. The setters touch
     * separate fields, so their order does not matter.
     */
    public void setDeviceCustomProfile(DeviceCustomizationPolicy devicePolicy) {
        setKeyboardSettings(devicePolicy.getKeyboardSettings());
        setKeyboardPredictiveText(devicePolicy.getKeyboardPredictiveText());
        setKeyboardToolTips(devicePolicy.getKeyboardToolTips());
        setQuickPanelItems(devicePolicy.getQuickPanelItems());
        setQuickPanelEditing(devicePolicy.getQuickPanelEditing());
        setEnableBatteryProtectionSetting(devicePolicy.getEnableBatteryProtectionSetting());
        setDisableAppSuggestion(devicePolicy.getDisableAppSuggestion());
        setDeviceSettingsConfigItems(devicePolicy.getDeviceSettingsConfigItems());
        setAudioVolumes(devicePolicy.getAudioVolumes());
        setLockScreenShortcut(devicePolicy.getLockScreenShortcut());
        setDeviceName(devicePolicy.getDeviceName());
    }

    public void setDeviceName(DeviceName deviceName) {
        this.mDeviceName = deviceName;
    }

    public void setDeviceSettingsConfigItems(Set<DeviceSettingsConfigItem> mDeviceSettingsConfigItems) {
        this.mDeviceSettingsConfigItems = mDeviceSettingsConfigItems;
    }

    public void setDisableAppSuggestion(Boolean mDisableAppSuggestion) {
        this.mDisableAppSuggestion = mDisableAppSuggestion;
    }

    public void setEnableBatteryProtectionSetting(Boolean mEnableBatteryProtectionSetting) {
        this.mEnableBatteryProtectionSetting = mEnableBatteryProtectionSetting;
    }

    /**
     * isPolicyEnabled reads this flag and treats null as disabled.
     */
    public void setIsEnabled(Boolean mIsEnabled) {
        this.mIsEnabled = mIsEnabled;
    }

    public void setKeyboardPredictiveText(Boolean mKeyboardPredictiveText) {
        this.mKeyboardPredictiveText = mKeyboardPredictiveText;
    }

    public void setKeyboardSettings(Boolean mKeyboardSettings) {
        this.mKeyboardSettings = mKeyboardSettings;
    }

    public void setKeyboardToolTips(Set<DeviceSettingsConfigItem> mKeyboardToolTips) {
        this.mKeyboardToolTips = mKeyboardToolTips;
    }

    public void setLockScreenShortcut(LockScreenShortcut mLockScreenShortcut) {
        this.mLockScreenShortcut = mLockScreenShortcut;
    }

    public void setQuickPanelEditing(Boolean mQuickPanelEditing) {
        this.mQuickPanelEditing = mQuickPanelEditing;
    }

    public void setQuickPanelItems(QuickPanelItems mQuickPanelItems) {
        this.mQuickPanelItems = mQuickPanelItems;
    }
}
