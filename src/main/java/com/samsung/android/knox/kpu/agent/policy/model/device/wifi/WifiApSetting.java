package com.samsung.android.knox.kpu.agent.policy.model.device.wifi;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * Mobile hotspot SSID and password. WifiPolicy hands this whole object out for the hotspot SSID
 * key, so a change of either value counts as a change of that key.
 */
public class WifiApSetting implements Maskable {
    private String mWifiHotspotSsid;
    private String mWifiHotspotPassword;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WifiApSetting)) {
            return false;
        }
        WifiApSetting wifiApSetting = (WifiApSetting) obj;
        return Objects.equals(mWifiHotspotSsid, wifiApSetting.getWifiHotspotSsid())
                && Objects.equals(mWifiHotspotPassword, wifiApSetting.getWifiHotspotPassword());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mWifiHotspotSsid, mWifiHotspotPassword);
    }

    /**
     * Only a non-empty password is replaced; the SSID is kept.
     */
    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mWifiHotspotPassword)) {
            mWifiHotspotPassword = "STRING_USED";
        }
    }

    public String getWifiHotspotSsid() {
        return mWifiHotspotSsid;
    }

    public String getWifiHotspotPassword() {
        return mWifiHotspotPassword;
    }

    public void setWifiHotspotSsid(String ssid) {
        mWifiHotspotSsid = ssid;
    }

    public void setWifiHotspotPassword(String password) {
        mWifiHotspotPassword = password;
    }
}
