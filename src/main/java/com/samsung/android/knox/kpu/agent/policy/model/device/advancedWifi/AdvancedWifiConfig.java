/*
 * Holds the roaming and DHCP settings of one advanced Wi-Fi network entry, with value equality
 * that the owning policy's equals relies on and a masking step that hides the network name. Fields
 * are filled through setters. The roam integers start at 10, 10 and -75 until set, and the two
 * Boolean flags read as true through their getters when unset. equals and hashCode both fold in
 * the name, band, three roam integers and both flags, so a field added to one must be added to the
 * other.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class AdvancedWifiConfig implements Maskable {
    /**
     * Nullable; the getter reports null as true, so an absent setting behaves as enabled.
     */
    private Boolean mAdvancedWifiDisableNetworkBlacklisting;
    private String mAdvancedWifiName;
    private String mAdvancedWifiRoamBand;
    /**
     * The roam integers are primitives, so they can never be unset: they keep these starting
     * values unless a setter overrides them.
     */
    private int mAdvancedWifiRoamDelta = 10;
    private int mAdvancedWifiRoamScanPeriod = 10;
    private int mAdvancedWifiRoamTrigger = -75;
    private Boolean mAdvancedWifiWifiDHCPRenewalControl;

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AdvancedWifiConfig)) {
            return false;
        }
        AdvancedWifiConfig advancedWifiConfig = (AdvancedWifiConfig) obj;
        // Strings are compared null-safely and the three ints by value. The other side's flags are
        // read through its getters, where an unset flag counts as true.
        if (!Objects.equals(this.mAdvancedWifiName, advancedWifiConfig.getAdvancedWifiName()) || !Objects.equals(this.mAdvancedWifiRoamBand, advancedWifiConfig.getAdvancedWifiRoamBand()) || !Objects.equals(Integer.valueOf(this.mAdvancedWifiRoamTrigger), Integer.valueOf(advancedWifiConfig.getAdvancedWifiRoamTrigger())) || !Objects.equals(Integer.valueOf(this.mAdvancedWifiRoamDelta), Integer.valueOf(advancedWifiConfig.getAdvancedWifiRoamDelta())) || !Objects.equals(Integer.valueOf(this.mAdvancedWifiRoamScanPeriod), Integer.valueOf(advancedWifiConfig.getAdvancedWifiRoamScanPeriod())) || this.mAdvancedWifiWifiDHCPRenewalControl.booleanValue() != advancedWifiConfig.getAdvancedWifiWifiDHCPRenewalControl() || this.mAdvancedWifiDisableNetworkBlacklisting.booleanValue() != advancedWifiConfig.getAdvancedWifiDisableNetworkBlacklisting()) {
            return false;
        }
        return true;
    }

    public boolean getAdvancedWifiDisableNetworkBlacklisting() {
        Boolean disableNetworkBlacklisting = this.mAdvancedWifiDisableNetworkBlacklisting;
        // An unset flag is reported as true rather than false.
        if (disableNetworkBlacklisting == null) {
            return true;
        }
        return disableNetworkBlacklisting.booleanValue();
    }

    public String getAdvancedWifiName() {
        return this.mAdvancedWifiName;
    }

    public String getAdvancedWifiRoamBand() {
        return this.mAdvancedWifiRoamBand;
    }

    public int getAdvancedWifiRoamDelta() {
        return this.mAdvancedWifiRoamDelta;
    }

    public int getAdvancedWifiRoamScanPeriod() {
        return this.mAdvancedWifiRoamScanPeriod;
    }

    public int getAdvancedWifiRoamTrigger() {
        return this.mAdvancedWifiRoamTrigger;
    }

    public boolean getAdvancedWifiWifiDHCPRenewalControl() {
        Boolean dhcpRenewalControl = this.mAdvancedWifiWifiDHCPRenewalControl;
        // Same rule as the blacklisting flag: null reads as true.
        if (dhcpRenewalControl == null) {
            return true;
        }
        return dhcpRenewalControl.booleanValue();
    }

    public int hashCode() {
        int nameHash;
        int roamBandHash = 0;
        // Null and empty names both contribute 0. With no name, the running value is (0 + 31) * 31
        // = 961 before the band is added.
        if (TextUtils.isEmpty(this.mAdvancedWifiName)) {
            nameHash = 0;
        } else {
            nameHash = this.mAdvancedWifiName.hashCode();
        }
        int result = (nameHash + 31) * 31;
        if (!TextUtils.isEmpty(this.mAdvancedWifiRoamBand)) {
            roamBandHash = this.mAdvancedWifiRoamBand.hashCode();
        }
        // The remaining fields are folded in with the multiply-by-31 step, in the same order
        // equals checks them. Int overflow simply wraps around.
        return ((((((((((result + roamBandHash) * 31) + this.mAdvancedWifiRoamTrigger) * 31) + this.mAdvancedWifiRoamDelta) * 31) + this.mAdvancedWifiRoamScanPeriod) * 31) + (this.mAdvancedWifiWifiDHCPRenewalControl.booleanValue() ? 1 : 0)) * 31) + (this.mAdvancedWifiDisableNetworkBlacklisting.booleanValue() ? 1 : 0);
    }

    public void maskFields() {
        // Only a non-empty name is replaced, so null and empty names stay as they were and masked
        // output still shows whether a name was set. The band and roam numbers stay visible.
        if (!TextUtils.isEmpty(this.mAdvancedWifiName)) {
            this.mAdvancedWifiName = "STRING_USED";
        }
    }

    public void setAdvancedWifiDisableNetworkBlacklisting(Boolean disableNetworkBlacklisting) {
        this.mAdvancedWifiDisableNetworkBlacklisting = disableNetworkBlacklisting;
    }

    public void setAdvancedWifiName(String name) {
        this.mAdvancedWifiName = name;
    }

    public void setAdvancedWifiRoamBand(String roamBand) {
        this.mAdvancedWifiRoamBand = roamBand;
    }

    public void setAdvancedWifiRoamDelta(int roamDelta) {
        this.mAdvancedWifiRoamDelta = roamDelta;
    }

    public void setAdvancedWifiRoamScanPeriod(int roamScanPeriod) {
        this.mAdvancedWifiRoamScanPeriod = roamScanPeriod;
    }

    public void setAdvancedWifiRoamTrigger(int roamTrigger) {
        this.mAdvancedWifiRoamTrigger = roamTrigger;
    }

    public void setAdvancedWifiWifiDHCPRenewalControl(Boolean dhcpRenewalControl) {
        this.mAdvancedWifiWifiDHCPRenewalControl = dhcpRenewalControl;
    }
}
