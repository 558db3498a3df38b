package com.samsung.android.knox.kpu.agent.policy.model.device.wifi;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Set;

/**
 * Wi-Fi policy of the device owner: connection restrictions, the mobile hotspot and the networks
 * to configure. The configurations come from their own array and are stored only while
 * isConfigureWifiNetwork is true.
 */
public class WifiPolicy implements IPolicyModel, Maskable {

    public static final String DEV_CTRL_WIFI_BLOCK_NETWORK_CONNECTION = "doDevControlsWifiBlockNetworkConnection";
    public static final String DEV_CTRL_WIFI_AUTOMATIC_CONNECTION = "doDevControlsWifiAutomaticConnection";
    public static final String DEV_CTRL_WIFI_STATE_CHANGE = "doDevControlsWifiStateChange";
    public static final String DEV_CTRL_WIFI_PASSWORD_TO_BE_VISIBLE = "doDevControlsWifiPasswordToBeVisible";
    public static final String DEV_CTRL_WIFI_CONFIGURATION = "doDevControlWifiConfiguration";
    public static final String DEV_CTRL_WIFI_OPEN_CONNECTION = "doDevControlsWifiOpenConnection";
    public static final String DEV_CTRL_WIFI_MINIMUM_SECURITY = "doDevControlsWifiMinimumSecurity";
    public static final String DEV_CTRL_WIFI_HOTSPOT_SSID = "doDevControlsWifiHotspotSsid";
    public static final String DEV_CTRL_WIFI_HOTSPOT_USER_CHANGE = "doDevControlsWifiHotspotUserChange";

    private Boolean mIsPolicyEnabled;

    private String mBlockNetworkConnection; // comma-separated SSIDs to block
    private Boolean mAutoConnection;
    private Boolean mStateChange;
    private Boolean mShowPassword;
    private Boolean mConfigureWifiNetwork;
    private Boolean mWifiOpenConnection;
    private String mMinimumSecurity;
    private Boolean mWifiHotspotUserChange;
    private WifiApSetting mWifiApSetting;
    private Set<WifiConfig> mWifiConfigs;

    public void setPolicyEnabled(Boolean enabled) {
        mIsPolicyEnabled = enabled;
    }

    @Override
    public boolean isPolicyEnabled() {
        // An unset flag counts as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    /**
     * Masks the hotspot password and the secrets of every network.
     */
    @Override
    public void maskFields() {
        if (mWifiApSetting != null) {
            mWifiApSetting.maskFields();
        }
        if (mWifiConfigs != null) {
            for (WifiConfig config : mWifiConfigs) {
                config.maskFields();
            }
        }
    }

    /**
     * Raw values are returned, so unset keys give null. The hotspot SSID key gives the whole
     * hotspot setting and the configuration key the set of networks, so a changed password or
     * network is applied again.
     */
    @Override
    public Object getAPIValue(String uri) {
        Object value;
        switch (uri) {
            case DEV_CTRL_WIFI_BLOCK_NETWORK_CONNECTION:
                value = mBlockNetworkConnection;
                break;
            case DEV_CTRL_WIFI_AUTOMATIC_CONNECTION:
                value = mAutoConnection;
                break;
            case DEV_CTRL_WIFI_STATE_CHANGE:
                value = mStateChange;
                break;
            case DEV_CTRL_WIFI_PASSWORD_TO_BE_VISIBLE:
                value = mShowPassword;
                break;
            case DEV_CTRL_WIFI_CONFIGURATION:
                value = mWifiConfigs;
                break;
            case DEV_CTRL_WIFI_OPEN_CONNECTION:
                value = mWifiOpenConnection;
                break;
            case DEV_CTRL_WIFI_MINIMUM_SECURITY:
                value = mMinimumSecurity;
                break;
            case DEV_CTRL_WIFI_HOTSPOT_SSID:
                value = mWifiApSetting;
                break;
            case DEV_CTRL_WIFI_HOTSPOT_USER_CHANGE:
                value = mWifiHotspotUserChange;
                break;
            default:
                value = null;
        }
        return value;
    }

    public String getBlockNetworkConnection() {
        return mBlockNetworkConnection;
    }

    public void setBlockNetworkConnection(String blockNetworkConnection) {
        mBlockNetworkConnection = blockNetworkConnection;
    }

    public boolean getAutoConnection() {
        // Unset means automatic connection is allowed.
        return mAutoConnection == null ? true : mAutoConnection;
    }

    public void setAutoConnection(Boolean autoConnection) {
        mAutoConnection = autoConnection;
    }

    public boolean getStateChange() {
        // Unset means the user may turn Wi-Fi on and off.
        return mStateChange == null ? true : mStateChange;
    }

    public void setStateChange(Boolean stateChange) {
        mStateChange = stateChange;
    }

    public boolean getShowPassword() {
        // Unset means passwords may be shown.
        return mShowPassword == null ? true : mShowPassword;
    }

    public void setShowPassword(Boolean showPassword) {
        mShowPassword = showPassword;
    }

    public boolean isConfigureWifiNetwork() {
        // Unset means no networks are configured.
        return mConfigureWifiNetwork == null ? false : mConfigureWifiNetwork;
    }

    public void setConfigureWifiNetwork(Boolean configureWifiNetwork) {
        mConfigureWifiNetwork = configureWifiNetwork;
    }

    public boolean getWifiOpenConnection() {
        // Unset means open networks are not allowed, so a minimum security given on its own is
        // still applied.
        return mWifiOpenConnection == null ? false : mWifiOpenConnection;
    }

    public void setWifiOpenConnection(Boolean wifiOpenConnection) {
        mWifiOpenConnection = wifiOpenConnection;
    }

    public String getMinimumSecurity() {
        return mMinimumSecurity;
    }

    public void setMinimumSecurity(String minimumSecurity) {
        mMinimumSecurity = minimumSecurity;
    }

    public boolean getWifiHotspotUserChange() {
        // Unset means the user may change the hotspot setting.
        return mWifiHotspotUserChange == null ? true : mWifiHotspotUserChange;
    }

    public void setWifiHotspotUserChange(Boolean wifiHotspotUserChange) {
        mWifiHotspotUserChange = wifiHotspotUserChange;
    }

    public WifiApSetting getWifiApSetting() {
        return mWifiApSetting;
    }

    public void setWifiApSetting(WifiApSetting wifiApSetting) {
        mWifiApSetting = wifiApSetting;
    }

    public Set<WifiConfig> getWifiConfigs() {
        return mWifiConfigs;
    }

    public void setWifiConfigs(Set<WifiConfig> wifiConfigs) {
        mWifiConfigs = wifiConfigs;
    }
}
