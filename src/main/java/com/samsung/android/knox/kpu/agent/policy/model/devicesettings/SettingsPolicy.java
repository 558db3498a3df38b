/*
 * Holds the settings policy as nullable fields, one per setting, and exposes them in two ways:
 * typed getters and setters, and getAPIValue, which maps a string key constant to the raw field.
 * Each Boolean getter turns an unset (null) field into a fixed default. getAPIValue returns the
 * field as stored, null included, so a caller can tell unset from false. The nested InputMethod,
 * PowerSaving and SystemLocale values are handed back as the stored objects. isPolicyEnabled
 * reports false until setPolicyEnabled stores true.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicesettings;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class SettingsPolicy implements IPolicyModel, Maskable
{
    /**
     * These are the string keys for getAPIValue. The power-saving, locale and input-method
     * package-name subkeys name parts of the nested objects and have no case of their own in
     * getAPIValue.
     */
    public static final String DO_SETTINGS_IS_CONTROLLED = "doSettingsIsControlled";
    public static final String DO_SETTINGS_HIDE_AIRPLANE_MODE = "doSettingsHideAirplaneMode";
    public static final String DO_SETTINGS_HIDE_BLUETOOTH = "doSettingsHideBluetooth";
    public static final String DO_SETTINGS_HIDE_WIFI = "doSettingsHideWiFi";
    public static final String DO_SETTINGS_HIDE_LANGUAGE = "doSettingsHideLanguage";
    public static final String DO_SETTINGS_HIDE_LOCK_SCREEN = "doSettingsHideLockScreen";
    public static final String DO_SETTINGS_HIDE_DEVELOPER = "doSettingsHideDeveloper";
    public static final String DO_SETTINGS_HIDE_BACKUP_AND_RESET = "doSettingsHideBackUpAndReset";
    public static final String DO_SETTINGS_MOBILE_DATA_ENABLE = "doSettingsMobileDataEnable";
    public static final String DO_SETTINGS_SCREEN_STATE = "doSettingsScreenState";
    public static final String DO_SETTINGS_SCREEN_BRIGHTNESS_LEVEL = "doSettingsScreenBrightness";
    public static final String DO_SETTINGS_AUTO_START_UP = "doSettingsAutoStartUp";
    public static final String DO_SETTINGS_AUTO_POWER_OFF = "doSettingsPowerOFF";
    public static final String DO_SETTINGS_INPUT_METHOD = "doSettingsInputMethod";
    public static final String DO_SETTINGS_INPUT_METHOD_PACKAGE_NAME = "doSettingsInputMethodPackageName";
    public static final String DO_SETTINGS_POWER_SAVINGS = "doSettingsPowerSavings";
    public static final String DO_SETTINGS_POWER_SAVING_IS_ENABLED = "doSettingsPowerSavingIsEnabled";
    public static final String DO_SETTINGS_POWER_SAVING_LIMIT_CPU = "doSettingsPowerSavingLimitCPU";
    public static final String DO_SETTINGS_POWER_SAVING_REDUCE_BRIGHTNESS = "doSettingsPowerSavingReduceBrightness";
    public static final String DO_SETTINGS_SYSTEM_LOCALE = "doSettingsSystemLocale";
    public static final String DO_SETTINGS_SYSTEM_LOCALE_LANGUAGE = "doSettingsSystemLocaleLanguage";
    public static final String DO_SETTINGS_SYSTEM_LOCALE_COUNTRY = "doSettingsSystemLocaleCountry";
    public static final String DO_SETTINGS_NO_BATTERY_MODE = "doSettingsNoBatteryMode";
    /**
     * Every field starts null, meaning not set; each getter below decides what null reads as.
     */
    private Boolean mIsPolicyEnabled;
    private Boolean mHideAirplaneMode;
    private Boolean mHideBluetooth;
    private Boolean mHideWiFi;
    private Boolean mHideLanguage;
    private Boolean mHideLockScreen;
    private Boolean mHideDeveloper;
    private Boolean mHideBackUpAndReset;
    private Boolean mEnableMobileData;
    private Boolean mScreenStayAwakeState;
    private String mScreenBrightnessLevel;
    private Boolean mEnableAutoStartUp;
    private Boolean mEnableAutoPowerOff;
    private InputMethod mInputMethod;
    private PowerSaving mPowerSavingMode;
    private Boolean mNoBatteryMode;
    private SystemLocale mSystemLocale;

    @Override
    public void maskFields() { }

    @Override
    public Object getAPIValue(String key)
    {
        // A switch on a String throws NullPointerException when key is null. Keys without a case,
        // such as DO_SETTINGS_IS_CONTROLLED and DO_SETTINGS_SCREEN_STATE, reach default and yield
        // null. That is the same result as a listed key whose field is unset.
        switch (key)
        {
            case DO_SETTINGS_HIDE_AIRPLANE_MODE:
                return mHideAirplaneMode;
            case DO_SETTINGS_HIDE_BLUETOOTH:
                return mHideBluetooth;
            case DO_SETTINGS_HIDE_WIFI:
                return mHideWiFi;
            case DO_SETTINGS_HIDE_LANGUAGE:
                return mHideLanguage;
            case DO_SETTINGS_HIDE_LOCK_SCREEN:
                return mHideLockScreen;
            case DO_SETTINGS_HIDE_DEVELOPER:
                return mHideDeveloper;
            case DO_SETTINGS_HIDE_BACKUP_AND_RESET:
                return mHideBackUpAndReset;
            case DO_SETTINGS_NO_BATTERY_MODE:
                return mNoBatteryMode;
            case DO_SETTINGS_SCREEN_BRIGHTNESS_LEVEL:
                return mScreenBrightnessLevel;
            case DO_SETTINGS_AUTO_START_UP:
                return mEnableAutoStartUp;
            case DO_SETTINGS_AUTO_POWER_OFF:
                return mEnableAutoPowerOff;
            // Nested values come back as the stored object, not a copy, so the caller sees the
            // same InputMethod, PowerSaving or SystemLocale instance that the setter received.
            case DO_SETTINGS_INPUT_METHOD:
                return mInputMethod;
            case DO_SETTINGS_MOBILE_DATA_ENABLE:
                return mEnableMobileData;
            case DO_SETTINGS_POWER_SAVINGS:
                return mPowerSavingMode;
            case DO_SETTINGS_SYSTEM_LOCALE:
                return mSystemLocale;
            default:
                return null;
        }
    }

    /**
     * Setters store the Boolean as given, null included, so passing null resets the value to its
     * getter default.
     */
    public void setWiFiState(Boolean state)
    {
        mHideWiFi = state;
    }

    public boolean getWiFiState()
    {
        // Null reads as false, the same default used by every Boolean getter here except
        // getMobileDataEnabled.
        return mHideWiFi == null ? false : mHideWiFi.booleanValue();
    }

    public void setAirplaneModeState(Boolean state)
    {
        mHideAirplaneMode = state;
    }

    public boolean getAirplaneModeState()
    {
        return mHideAirplaneMode == null ? false : mHideAirplaneMode.booleanValue();
    }

    public void setBluetoothState(Boolean state)
    {
        mHideBluetooth = state;
    }

    public boolean getBluetoothState()
    {
        return mHideBluetooth == null ? false : mHideBluetooth.booleanValue();
    }

    public void setLanguageState(Boolean state)
    {
        mHideLanguage = state;
    }

    public boolean getLanguageState()
    {
        return mHideLanguage == null ? false : mHideLanguage.booleanValue();
    }

    public boolean getNoBatteryMode()
    {
        return mNoBatteryMode == null ? false : mNoBatteryMode.booleanValue();
    }

    public void setNoBatteryMode(Boolean noBatteryMode)
    {
        mNoBatteryMode = noBatteryMode;
    }

    public void setLockScreenState(Boolean state)
    {
        mHideLockScreen = state;
    }

    public boolean getLockScreenState()
    {
        return mHideLockScreen == null ? false : mHideLockScreen.booleanValue();
    }

    public void setDeveloperState(Boolean state)
    {
        mHideDeveloper = state;
    }

    public boolean getDeveloperState()
    {
        return mHideDeveloper == null ? false : mHideDeveloper.booleanValue();
    }

    public void setBackUpAndResetState(Boolean state)
    {
        mHideBackUpAndReset = state;
    }

    public boolean getBackUpAndResetState()
    {
        return mHideBackUpAndReset == null ? false : mHideBackUpAndReset.booleanValue();
    }

    public void setMobileDataEnabled(Boolean enabled)
    {
        mEnableMobileData = enabled;
    }

    public boolean getMobileDataEnabled()
    {
        // This is the one Boolean getter whose unset default is true. With mEnableMobileData null
        // it returns true, while getAPIValue for DO_SETTINGS_MOBILE_DATA_ENABLE still returns
        // null.
        return mEnableMobileData == null ? true : mEnableMobileData.booleanValue();
    }

    public void setScreenStayAwakeState(Boolean enabled)
    {
        mScreenStayAwakeState = enabled;
    }

    /**
     * mScreenStayAwakeState has no key in getAPIValue, so this getter is the only read path for it
     * here.
     */
    public boolean getScreenStayAwakeState()
    {
        return mScreenStayAwakeState == null ? false : mScreenStayAwakeState.booleanValue();
    }

    public void setScreenBrightnessLevel(String level)
    {
        mScreenBrightnessLevel = level;
    }

    public String getScreenBrightnessLevel()
    {
        // Returns "" rather than null when no brightness level is stored. The level is kept as the
        // string it was set with, with no parsing or range check.
        return mScreenBrightnessLevel == null ? "" : mScreenBrightnessLevel;
    }

    public void setForceAutoStartUp(Boolean enabled)
    {
        mEnableAutoStartUp = enabled;
    }

    public boolean getForceAutoStartUp()
    {
        return mEnableAutoStartUp == null ? false : mEnableAutoStartUp.booleanValue();
    }

    public void setEnableAutoPowerOff(Boolean enable)
    {
        mEnableAutoPowerOff = enable;
    }

    /**
     * Declared as Boolean but never returns null. The ternary unboxes the field and the result is
     * autoboxed, so an unset value comes back as false.
     */
    public Boolean getEnableAutoPowerOff()
    {
        return mEnableAutoPowerOff == null ? false : mEnableAutoPowerOff.booleanValue();
    }

    public void setInputMethod(InputMethod inputMethod)
    {
        mInputMethod = inputMethod;
    }

    public InputMethod getInputMethod()
    {
        // May return null when no input method was set; unlike the Boolean getters, there is no
        // default here.
        return mInputMethod;
    }

    public void setPowerSavingMode(PowerSaving powerSavingMode)
    {
        mPowerSavingMode = powerSavingMode;
    }

    public PowerSaving getPowerSavingMode()
    {
        return mPowerSavingMode;
    }

    public void setSystemLocale(SystemLocale systemLocale)
    {
        mSystemLocale = systemLocale;
    }

    public SystemLocale getSystemLocale()
    {
        return mSystemLocale;
    }

    @Override
    public boolean isPolicyEnabled()
    {
        // Defaults to false, so the policy counts as disabled until setPolicyEnabled(true) is
        // called. Calling setPolicyEnabled(null) returns it to that state.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled.booleanValue();
    }

    public void setPolicyEnabled(Boolean enabled)
    {
        mIsPolicyEnabled = enabled;
    }
}
