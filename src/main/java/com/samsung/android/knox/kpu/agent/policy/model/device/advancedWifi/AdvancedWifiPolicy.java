/*
 * Models the advanced Wi-Fi device-control policy as an enabled flag plus a map of
 * AdvancedWifiConfig entries keyed by string. getAPIValue answers only the is-controlled key, and
 * it hands back the whole map. Equality and hashing combine the enabled flag with the configs by
 * delegating to AdvancedWifiConfig. maskFields walks the map so that each config hides its own
 * name.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Map;

public class AdvancedWifiPolicy implements IPolicyModel, Maskable {
    public static final String DEV_CTRL_ADVANCED_WIFI_CONFIGURATION = "profileDevControlsAdvancedWifiConfiguration";
    public static final String DEV_CTRL_ADVANCED_WIFI_CONFIGURATIONS = "profileDevControlsAdvancedWifiConfigurations";
    public static final String DEV_CTRL_ADVANCED_WIFI_DHCP_RENEWAL_CONTROL = "profileDevControlsAdvancedWifiDHCPRenewalControl";
    public static final String DEV_CTRL_ADVANCED_WIFI_DISABLE_NETWORK_BLACKLISTING = "profileDevControlsAdvancedWifiDisableNetworkBlacklisting";
    public static final String DEV_CTRL_ADVANCED_WIFI_IS_CONTROLLED = "doDevControlsAdvancedWifiIsControlled";
    public static final String DEV_CTRL_ADVANCED_WIFI_NAME = "profileDevControlsAdvancedWifiName";
    public static final String DEV_CTRL_ADVANCED_WIFI_ROAM_BAND = "profileDevControlsAdvancedWifiRoamBand";
    public static final String DEV_CTRL_ADVANCED_WIFI_ROAM_DELTA = "profileDevControlsAdvancedWifiRoamDelta";
    public static final String DEV_CTRL_ADVANCED_WIFI_ROAM_SCAN_PERIOD = "profileDevControlsAdvancedWifiRoamScanPeriod";
    public static final String DEV_CTRL_ADVANCED_WIFI_ROAM_TRIGGER = "profileDevControlsAdvancedWifiRoamTrigger";
    /**
     * May be null; equals, hashCode and maskFields each check for that before iterating.
     */
    private Map<String, AdvancedWifiConfig> mAdvancedWifiConfigMap;
    private Boolean mIsPolicyEnabled;

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AdvancedWifiPolicy)) {
            return false;
        }
        AdvancedWifiPolicy advancedWifiPolicy = (AdvancedWifiPolicy) obj;
        if (this.mIsPolicyEnabled.booleanValue() != advancedWifiPolicy.isPolicyEnabled()) {
            return false;
        }
        Map<String, AdvancedWifiConfig> configMap = this.mAdvancedWifiConfigMap;
        // Two null maps count as equal; if exactly one map is null, the policies differ.
        if (configMap == null || advancedWifiPolicy.getAdvancedWifiConfigMap() == null) {
            if (this.mAdvancedWifiConfigMap != null || advancedWifiPolicy.getAdvancedWifiConfigMap() != null) {
                return false;
            }
        } else if (configMap.size() != advancedWifiPolicy.getAdvancedWifiConfigMap().size()) {
            return false;
        } else {
            // Sizes already match, so each key here must map to an equal config in the other map.
            // A key missing there yields null from get, and the config's equals returns false for
            // null.
            for (Map.Entry<String, AdvancedWifiConfig> entry : this.mAdvancedWifiConfigMap.entrySet()) {
                if (!entry.getValue().equals(advancedWifiPolicy.getAdvancedWifiConfigMap().get(entry.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }

    public Object getAPIValue(String key) {
        // key must be non-null because equals is called on it. Every other key, including the name
        // and roam constants above, returns null.
        if (!key.equals(DEV_CTRL_ADVANCED_WIFI_IS_CONTROLLED)) {
            return null;
        }
        return this.mAdvancedWifiConfigMap;
    }

    public Map<String, AdvancedWifiConfig> getAdvancedWifiConfigMap() {
        return this.mAdvancedWifiConfigMap;
    }

    public int hashCode() {
        int result = 31 + (this.mIsPolicyEnabled.booleanValue() ? 1 : 0);
        if (this.mAdvancedWifiConfigMap != null) {
            // Only the values are folded in, in the map's iteration order; the keys do not
            // contribute to the hash.
            for (Map.Entry<String, AdvancedWifiConfig> entry : this.mAdvancedWifiConfigMap.entrySet()) {
                result = (result * 31) + entry.getValue().hashCode();
            }
        }
        return result;
    }

    public boolean isPolicyEnabled() {
        Boolean isPolicyEnabled = this.mIsPolicyEnabled;
        // An unset flag means the policy is disabled.
        if (isPolicyEnabled == null) {
            return false;
        }
        return isPolicyEnabled.booleanValue();
    }

    public void maskFields() {
        Map<String, AdvancedWifiConfig> configMap = this.mAdvancedWifiConfigMap;
        // Null and empty maps are skipped. Configs are masked in place, so any other holder of the
        // same map or config objects sees the masked names.
        if (configMap != null && !configMap.isEmpty()) {
            for (Map.Entry<String, AdvancedWifiConfig> entry : this.mAdvancedWifiConfigMap.entrySet()) {
                AdvancedWifiConfig value = entry.getValue();
                // Null entries are passed over rather than masked.
                if (value != null) {
                    value.maskFields();
                }
            }
        }
    }

    public void setAdvancedWifiConfigMap(Map<String, AdvancedWifiConfig> configMap) {
        this.mAdvancedWifiConfigMap = configMap;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        this.mIsPolicyEnabled = isPolicyEnabled;
    }
}
