/*
 * Groups peripheral profiles by string key under one plug-in name, the level between
 * PeripheralPolicy and PeripheralProfile. equals, hashCode and maskFields each call the same
 * method on every PeripheralProfile value in the map.
 */
package com.samsung.android.knox.kpu.agent.policy.model.peripherals;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Map;
import java.util.Objects;

public class PluginProfile implements Maskable {
    private Map<String, PeripheralProfile> peripheralSet;
    private String peripheralPluginName;

    public PluginProfile() {
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof PluginProfile))
            return false;
        PluginProfile other = (PluginProfile) obj;

        // Applies the same map rule as PeripheralPolicy.equals: if both maps are present, sizes
        // and the values under matching keys must be equal, and if only one is null, the profiles
        // are unequal. The plug-in name is compared only after the maps pass.
        if (this.peripheralSet != null && other.getPeripheralset() != null) {
            if (this.peripheralSet.size() != other.getPeripheralset().size())
                return false;
            for(Map.Entry <String, PeripheralProfile> profile: this.peripheralSet.entrySet()) {
                if(!profile.getValue().equals(other.getPeripheralset().get(profile.getKey()))) {
                    return false;
                }
            }
        }
        else if (peripheralSet != null || other.getPeripheralset() != null)
            return false;
        return Objects.equals(this.peripheralPluginName, other.getPeripheralPluginName());
    }

    public String getPeripheralPluginName() {
        return peripheralPluginName == null ? "" : peripheralPluginName;
    }

    public Map<String, PeripheralProfile> getPeripheralset() {
        return peripheralSet == null ? null : peripheralSet;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (TextUtils.isEmpty(peripheralPluginName)? 0: peripheralPluginName.hashCode());
        if (peripheralSet != null)
            for(Map.Entry <String, PeripheralProfile> profile: this.peripheralSet.entrySet()) {
                // Unlike the policy and peripheral levels, each entry's hash is folded in with a
                // multiply by 31, so the result follows the map's iteration order. Example: an
                // empty name and no entries give 31.
                result = prime * result + (profile.getValue().hashCode());
            }
        return result;
    }

    @Override
    public void maskFields() {
        // Only a non-null name is replaced. Then each peripheral, and through it each scanner, is
        // masked in place.
        if(this.peripheralPluginName != null) this.peripheralPluginName = "STRING_USED";
        if(this.peripheralSet != null && !this.peripheralSet.isEmpty()) {
            for(Map.Entry <String, PeripheralProfile> profile: this.peripheralSet.entrySet()) {
                profile.getValue().maskFields();
            }
        }
    }

    public void setPeripheralPluginName(String peripheralPluginName) {
        this.peripheralPluginName = peripheralPluginName;
    }

    /**
     * Stores the given map reference, and getPeripheralset returns that same reference.
     */
    public void setPeripheralProfileSet(Map<String, PeripheralProfile> PeripheralProfileSet) {
        this.peripheralSet = PeripheralProfileSet;
    }


}
