/*
 * Holds one DeX customization profile: display, launcher, shortcut, panel, settings-item and
 * file-copy options, read by key through getAPIValue or through typed getters. Almost every option
 * is a nullable boxed or reference field, so null means the option was never set. The typed
 * getters turn null into a default, while getAPIValue returns the raw field, null included. Nested
 * values are stored by reference as passed to the setters. maskFields rewrites string content in
 * place, inside nested objects too, and the original values are lost after it runs.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.List;
import java.util.Set;

public class DexCustomizationProfile implements IPolicyModel, Maskable {

    public enum DEX_PANEL_ITEM {
        Exit,
        Labs,
        Context
    }

    public static final String DEX_PROFILE_NAME_KEY = "profileDexProfileName";

    public static final String DEX_PROFILE_SCREEN_TIMEOUT_KEY = "profileDexSetTimeout";
    public static final String DEX_PROFILE_ALLOW_SCREEN_TIMEOUT_KEY = "profileDexAllowTimeout";

    public static final String DEX_PROFILE_HOME_ALIGNMENT_KEY = "profileDexHomeAlignment";

    public static final String DEX_PROFILE_WALLPAPER_KEY = "profileDexWallpaper";
    public static final String DEX_PROFILE_LAUNCH_APP_LIST_KEY = "profileDexAutoLaunchAppList";
    public static final String DEX_PROFILE_HIDE_APPS_DRAWER_KEY = "profileDexHideAppsInDrawer";

    public static final String DEX_PROFILE_APPSHORTCUT_BUNDLE_ARR_KEY = "profileDexAppShortcuts";
    public static final String DEX_PROFILE_APPSHORTCUT_BUNDLE_KEY = "profileDexAppShortcut";

    public static final String DEX_PROFILE_URLSHORTCUT_BUNDLE_ARR_KEY = "profileDexUrlShortcuts";
    public static final String DEX_PROFILE_URLSHORTCUT_BUNDLE_KEY = "profileDexUrlShortcut";

    public static final String DEX_ALLOW_HDMI_AUTO_START_KEY = "profileDexHdmiAutoStart";
    public static final String DEX_DISABLE_PANEL_BUTTON_KEY = "profileDexPanelButtons";

    public static final String DEX_PROFILE_CONFIG_ITEMS_BUNDLE_ARR_KEY = "profileDexSettingsConfigItems";
    public static final String DEX_PROFILE_CONFIG_HIDE = "profileDexSettingsConfigHide";
    public static final String DEX_PROFILE_CONFIG_MODIFY = "profileDexSettingsConfigModify";
    public static final String DEX_PROFILE_CONFIG_NAME = "profileDexSettingsConfigName";
    public static final String DEX_PROFILE_CONFIG_TYPE = "profileDexSettingsConfigOnoff";
    public static final String DEX_PROFILE_CONFIG_VALUE = "profileDexSettingsConfigValue";

    public static final String DEX_PROFILE_SKIP_SETUPWIZARD_KEY = "profileDexSkipWelcome";
    public static final String DEX_PROFILE_LOADING_LOGO_KEY = "profileDexLoadingLogo";
    public static final String DEX_PROFILE_STABILIZER_MODE_KEY = "ProfileDeXSettingsStabilizerMode";
    public static final String DEX_PROFILE_ENABLE_MOUSE_CURSOR_KEY = "profileDexMouseCursor";
    public static final String DEX_PROFILE_FILE_COPY_KEY = "profileDexFileCopy";

    public static final String DEX_PROFILE_SKIP_OVERSCAN_KEY = "profileDexSkipOverscan";

    /**
     * Null until setPolicyEnabled is called; isPolicyEnabled reads null as false.
     */
    private Boolean mIsPolicyEnabled;
    private String mProfileName;

    private Integer mScreenTimeout;
    private Boolean mAllowScreenTimeoutChange;
    private Integer mHomeAlignment;

    private DexWallpaper mWallpaper;
    private String mLaunchAppList;
    private String mHideAppsInDrawer;
    /**
     * maskFields replaces entries by index, so the list given to the setter must support set.
     */
    private List<DexAppShortcut> mDexAppShortcutList;

    private List<DexUrlShortcut> mDexUrlShortcutList;

    private Boolean mHDMIAutoStart;
    private String[] mDisableDexPanelButtons;

    /**
     * A Set, so duplicate config items collapse according to DexSettingsConfigItem's equals and
     * hashCode.
     */
    private Set<DexSettingsConfigItem> mDexSettingsConfigItems;

    private Boolean mSkipWelcomeScreen;
    private DexLoadingLogo mLoadingLogo;

    private Boolean mDexStabilizerMode;
    private Boolean mEnableMouseCursor;
    private DexFileCopy mFileCopy;

    private Boolean mSkipOverscan;

    /**
     * Only the profile name gets a default here; every other field starts as null.
     */
    public DexCustomizationProfile() {
        mProfileName = "Dex Profile";
    }

    /**
     * Maps a key constant to its raw field without the getters' defaults, so an unset option
     * returns null. Keys with no case also give null. A null key makes the string switch throw
     * NullPointerException.
     */
    @Override
    public Object getAPIValue(String key) {
        Object value;

        switch (key) {
            case DEX_PROFILE_LOADING_LOGO_KEY:
                value = mLoadingLogo;
                break;
            case DEX_PROFILE_HOME_ALIGNMENT_KEY:
                value = mHomeAlignment;
                break;
            case DEX_PROFILE_LAUNCH_APP_LIST_KEY:
                value = mLaunchAppList;
                break;
            case DEX_PROFILE_SKIP_OVERSCAN_KEY:
                value = mSkipOverscan;
                break;
            case DEX_PROFILE_FILE_COPY_KEY:
                value = mFileCopy;
                break;
            case DEX_PROFILE_APPSHORTCUT_BUNDLE_ARR_KEY:
                value = mDexAppShortcutList;
                break;
            case DEX_PROFILE_URLSHORTCUT_BUNDLE_ARR_KEY:
                value = mDexUrlShortcutList;
                break;
            case DEX_PROFILE_HIDE_APPS_DRAWER_KEY:
                value = mHideAppsInDrawer;
                break;
            case DEX_PROFILE_WALLPAPER_KEY:
                value = mWallpaper;
                break;
            case DEX_PROFILE_SKIP_SETUPWIZARD_KEY:
                value = mSkipWelcomeScreen;
                break;
            case DEX_ALLOW_HDMI_AUTO_START_KEY:
                value = mHDMIAutoStart;
                break;
            case DEX_DISABLE_PANEL_BUTTON_KEY:
                value = mDisableDexPanelButtons;
                break;
            case DEX_PROFILE_ALLOW_SCREEN_TIMEOUT_KEY:
                value = mAllowScreenTimeoutChange;
                break;
            case DEX_PROFILE_CONFIG_ITEMS_BUNDLE_ARR_KEY:
                value = mDexSettingsConfigItems;
                break;
            case DEX_PROFILE_STABILIZER_MODE_KEY:
                value = mDexStabilizerMode;
                break;
            case DEX_PROFILE_ENABLE_MOUSE_CURSOR_KEY:
                value = mEnableMouseCursor;
                break;
            case DEX_PROFILE_SCREEN_TIMEOUT_KEY:
                value = mScreenTimeout;
                break;
            default:
                value = null;
                break;
        }

        return value;
    }

    public List<DexAppShortcut> getDexAppShortcutList() {
        return mDexAppShortcutList;
    }

    public Set<DexSettingsConfigItem> getDexSettingsConfigItems() {
        return mDexSettingsConfigItems;
    }

    public List<DexUrlShortcut> getDexUrlShortcutList() {
        return mDexUrlShortcutList;
    }

    public String[] getDisableDexPanelButtons() {
        return mDisableDexPanelButtons;
    }

    public DexFileCopy getFileCopy() {
        return mFileCopy;
    }

    /**
     * Unset reads as false, as in every Boolean getter here except isAllowScreenTimeoutChange.
     */
    public boolean getHDMIAutoStart() {
        return (mHDMIAutoStart == null) ? false : mHDMIAutoStart.booleanValue();
    }

    public String getHideAppsInDrawer() {
        return mHideAppsInDrawer;
    }

    /**
     * Returns 0 rather than null when unset, so callers cannot tell an unset alignment from an
     * explicit 0.
     */
    public Integer getHomeAlignment() {
        return (mHomeAlignment != null) ? mHomeAlignment.intValue() : 0;
    }

    public String getLaunchAppList() {
        return mLaunchAppList;
    }

    public DexLoadingLogo getLoadingLogo() {
        return mLoadingLogo;
    }


    public Integer getScreenTimeout() {
        // Default used when no timeout has been set
        int defaultScreenTimeout = 30;
        // Example: with no call to setScreenTimeout this returns 30; after setScreenTimeout(60) it
        // returns 60.
        return (mScreenTimeout != null) ? mScreenTimeout.intValue() : defaultScreenTimeout;
    }

    public boolean getSkipOverscan() {
        return (mSkipOverscan == null) ? false : mSkipOverscan.booleanValue();
    }

    public boolean getSkipWelcomeScreen() {
        return (mSkipWelcomeScreen == null) ? false : mSkipWelcomeScreen.booleanValue();
    }

    public boolean getStabilizerMode() {
        return (mDexStabilizerMode == null) ? false : mDexStabilizerMode.booleanValue();
    }

    public DexWallpaper getWallpaper() {
        return mWallpaper;
    }

    /**
     * The only getter here whose unset default is true, so timeout changes are allowed unless
     * explicitly set to false.
     */
    public boolean isAllowScreenTimeoutChange() {
        return (mAllowScreenTimeoutChange == null) ? true : mAllowScreenTimeoutChange.booleanValue();
    }

    public boolean isEnableMouseCursor() {
        return (mEnableMouseCursor == null) ? false : mEnableMouseCursor.booleanValue();
    }

    @Override
    public boolean isPolicyEnabled() {
        if (mIsPolicyEnabled == null) {
            return false;
        }
        return mIsPolicyEnabled.booleanValue();
    }

    @Override
    public void maskFields() {
        // Non-empty strings become the placeholder, while null or empty ones stay, so masked
        // output still shows set versus unset.
        if (!TextUtils.isEmpty(mHideAppsInDrawer)) {
            mHideAppsInDrawer = "STRING_USED";
        }
        // Nested objects mask their own fields; null ones are skipped.
        if (mLoadingLogo != null) {
            mLoadingLogo.maskFields();
        }
        if (mWallpaper != null) {
            mWallpaper.maskFields();
        }
        if (mDexAppShortcutList != null ) {
            if (!mDexAppShortcutList.isEmpty() ) {
                // DexAppShortcut is immutable, so each entry is rebuilt with placeholder names and
                // its original position, then written back at the same index. The list size never
                // changes, so the index loop stays in bounds. Example: an entry at (2, 3) becomes
                // one with both names set to the placeholder, still at (2, 3).
                for(int i = 0; i < mDexAppShortcutList.size() ; i++) {
                    DexAppShortcut object = new DexAppShortcut.Builder()
                            .componentName("STRING_USED", "STRING_USED")
                            .position(mDexAppShortcutList.get(i).mPosX, mDexAppShortcutList.get(i).mPosY)
                            .build();
                    mDexAppShortcutList.set(i, object);
                }
            }
        }
        if (mDexUrlShortcutList != null ) {
            if (!mDexUrlShortcutList.isEmpty() ) {
                for(int i = 0; i < mDexUrlShortcutList.size() ; i++) {
                    // Same approach for URL shortcuts: the builder gets the placeholder for the
                    // package name and both url arguments, and only the position carries over.
                    DexUrlShortcut object = new DexUrlShortcut.Builder()
                            .packageName("STRING_USED")
                            .position(mDexUrlShortcutList.get(i).mPosX, mDexUrlShortcutList.get(i).mPosY)
                            .url("STRING_USED", "STRING_USED")
                            .build();
                    mDexUrlShortcutList.set(i, object);
                }
            }
        }
        // Same rule as the drawer string: only a non-empty value is replaced.
        if (!TextUtils.isEmpty(mLaunchAppList)) {
            mLaunchAppList = "STRING_USED";
        }
    }

    /**
     * Takes a primitive, so this setter can store true or false but cannot reset the field to
     * null, unlike the other setters, which take boxed or reference values.
     */
    public void setAllowScreenTimeoutChange(boolean allowScreenTimeoutChange) {
        mAllowScreenTimeoutChange = allowScreenTimeoutChange;
    }

    /**
     * Keeps the caller's list itself, so later changes by maskFields show in the caller's list and
     * the reverse.
     */
    public void setDexAppShortcutList(List<DexAppShortcut> dexAppShortcutList) {
        mDexAppShortcutList = dexAppShortcutList;
    }

    public void setDexSettingsConfigItems(Set<DexSettingsConfigItem> dexSettingsConfigItems) {
        mDexSettingsConfigItems = dexSettingsConfigItems;
    }

    public void setDexUrlShortcutList(List<DexUrlShortcut> dexUrlShortcutList) {
        mDexUrlShortcutList = dexUrlShortcutList;
    }

    /**
     * The array is stored as given, and getDisableDexPanelButtons hands back that same array.
     */
    public void setDisableDexPanelButtons(String[] disableDexPanelButtons) {
        mDisableDexPanelButtons = disableDexPanelButtons;
    }

    public void setEnableMouseCursor(Boolean enableMouseCursor) {
        this.mEnableMouseCursor = enableMouseCursor;
    }

    public void setFileCopy(DexFileCopy fileCopy) {
        mFileCopy = fileCopy;
    }

    public void setHDMIAutoStart(Boolean HDMIAutoStart) {
        mHDMIAutoStart = HDMIAutoStart;
    }

    public void setHideAppsInDrawer(String hideAppsInDrawer) {
        mHideAppsInDrawer = hideAppsInDrawer;
    }

    public void setHomeAlignment(Integer homeAlignment) {
        mHomeAlignment = homeAlignment;
    }

    public void setLaunchAppList(String launchAppList) {
        mLaunchAppList = launchAppList;
    }

    public void setLoadingLogo(DexLoadingLogo loadingLogo) {
        mLoadingLogo = loadingLogo;
    }

    /**
     * Passing null makes isPolicyEnabled report false again.
     */
    public void setPolicyEnabled(Boolean policyEnabled) {
        mIsPolicyEnabled = policyEnabled;
    }

    public void setScreenTimeout(Integer screenTimeout) {
        this.mScreenTimeout = screenTimeout;
    }

    public void setSkipOverscan(Boolean skipOverscan) {
        mSkipOverscan = skipOverscan;
    }

    public void setSkipWelcomeScreen(Boolean skipWelcomeScreen) {
        mSkipWelcomeScreen = skipWelcomeScreen;
    }

    public void setStabilizerMode(Boolean stabilizerMode) {
        mDexStabilizerMode = stabilizerMode;
    }

    public void setWallpaper(DexWallpaper wallpaper) {
        mWallpaper = wallpaper;
    }

}
