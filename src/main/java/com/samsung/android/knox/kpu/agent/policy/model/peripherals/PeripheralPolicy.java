/*
 * Models a peripheral configuration policy as an enabled flag plus a map of plug-in profiles. Each
 * PluginProfile nests a map of PeripheralProfile objects, and each of those holds a set of
 * ScannerProfile objects. equals, hashCode and maskFields each call the same method on the
 * PluginProfile values, which pass the call down to the scanners. getAPIValue exposes the map
 * under PERIPHERAL_CONFIG_KEY. The setter stores the caller's map reference as is, so later
 * changes to that map, including masking, show through this object.
 */
package com.samsung.android.knox.kpu.agent.policy.model.peripherals;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Map;

@SuppressWarnings("java:S3008")
public class PeripheralPolicy implements IPolicyModel, Maskable {
    /**
     * Of all the constants, only this key is matched in getAPIValue.
     */
    public static final String PERIPHERAL_CONFIG_KEY = "profilePeripheralConfigs";
    public static final String DO_PERIPHERAL_CONFIG_IS_CONTROLLED = "doPeripheralConfigurationPolicyIsControlled";

    public static final String peripheralPkg = "com.samsung.android.knox.peripheralplugin";
    public static final String PERIPHERAL_PLUGIN_NAME_KEY = "profilePeripheralPluginName";
    public static final String PERIPHERAL_NAME_KEY = "profilePeripheralName";

    public static final String PERIPHERAL_SCANNER_CONFIG_KEY = "profilePeripheralScannerConfig";
    public static final String PERIPHERAL_SCANNER_CONNECTION_ID_KEY = "profilePeripheralScannerConnectivityID";
    public static final String PERIPHERAL_SCANNER_CONNECTION_TYPE_KEY = "profilePeripheralScannerConnectivityType";
    public static final String PERIPHERAL_SCANNER_PREFIX_KEY = "profilePeripheralScannerPrefix";
    public static final String PERIPHERAL_SCANNER_SUFFIX_KEY = "profilePeripheralScannerSuffix";
    public static final String PERIPHERAL_SCANNER_TIMESTAMP_KEY = "profilePeripheralScannerTimeStamp";
    public static final String PERIPHERAL_SCANNER_DATA_MODE_KEY = "profilePeripheralScannerDataMode";
    public static final String PERIPHERAL_SCANNER_BEEP_SOUND_KEY = "profilePeripheralScannerBeepsound";
    public static final String PERIPHERAL_SCANNER_CHECK_DUPLICATE_KEY = "profilePeripheralScannerCheckDuplicateBarcode";

    /**
     * Equals matches values by key, but hashCode uses only the values.
     */
    private Map<String, PluginProfile> peripheralProfiles;
    /**
     * Boxed so it can stay unset; isPolicyEnabled reads null as disabled.
     */
    private Boolean mIsEnabled;

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof PeripheralPolicy))
            return false;
        PeripheralPolicy other = (PeripheralPolicy) obj;
        // Compares through isPolicyEnabled, so an unset flag equals an explicit false.
        if (this.isPolicyEnabled() != other.isPolicyEnabled())
            return false;
        // When both maps are present, their sizes must match and every value must equal the other
        // map's value under the same key. A key missing from the other map yields null, and
        // PluginProfile.equals(null) returns false.
        if (peripheralProfiles != null && other.getPeripheralConfigs() != null) {
            if (this.peripheralProfiles.size() != other.getPeripheralConfigs().size())
                return false;
            for(Map.Entry < String, PluginProfile > profile: this.peripheralProfiles.entrySet()) {
                if(!profile.getValue().equals(other.getPeripheralConfigs().get(profile.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        else if (peripheralProfiles != null || other.getPeripheralConfigs() != null)
            return false;
        return true;
    }

    @Override
    public Object getAPIValue(String key) {
        // A string switch throws NullPointerException on a null key, so the key must be non-null;
        // unknown keys return null.
        switch (key) {
            case PERIPHERAL_CONFIG_KEY:
                return peripheralProfiles;
            default:
                return null;
        }
    }

    /**
     * Returns the stored reference, not a copy, so a caller's edits change this policy.
     */
    public Map<String, PluginProfile> getPeripheralConfigs() {
        return peripheralProfiles;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Keys are not mixed in; value hashes are summed, so map iteration order does not matter. Example: enabled with a null
        // or empty map gives 31*1+1 = 32; disabled gives 31.
        result = prime * result + (isPolicyEnabled() ? 1 : 0 );
        if (peripheralProfiles != null)
            for(Map.Entry < String, PluginProfile > profile: this.peripheralProfiles.entrySet()) {
                result += profile.getValue().hashCode();
            }
        return result;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled == null ? false : mIsEnabled.booleanValue();
    }

    @Override
    public void maskFields() {
        // Masking rewrites the nested profiles in place, so a hash taken before masking does not
        // match the hash taken afterwards.
        if(peripheralProfiles != null && !peripheralProfiles.isEmpty()) {
            for(Map.Entry < String, PluginProfile > profile: this.peripheralProfiles.entrySet()) {
                profile.getValue().maskFields();
            }
        }
    }

    public void setPeripheralConfigs(Map<String, PluginProfile> peripheralProfiles) {
        this.peripheralProfiles = peripheralProfiles;
    }

    public void setPolicyEnabled(Boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

}
