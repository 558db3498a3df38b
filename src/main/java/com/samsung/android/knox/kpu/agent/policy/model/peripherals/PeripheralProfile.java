/*
 * Holds one peripheral's name and its set of scanner profiles, the level between PluginProfile and
 * ScannerProfile. equals, hashCode and maskFields each hand off to every ScannerProfile in the
 * set.
 */
package com.samsung.android.knox.kpu.agent.policy.model.peripherals;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;
import java.util.Set;

public class PeripheralProfile implements Maskable {
    private String peripheralName;
    /**
     * Set membership and Set.equals rely on ScannerProfile.equals and hashCode, which cover all
     * eight scanner fields.
     */
    private Set<ScannerProfile> ScannerProfileSet;

    public PeripheralProfile() {
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof PeripheralProfile))
            return false;
        PeripheralProfile other = (PeripheralProfile) obj;

        return Objects.equals(this.ScannerProfileSet, other.getScannerSet()) &&
                Objects.equals(this.peripheralName, other.getPeripheralName());
    }

    public String getPeripheralName() {
        // Callers never see null here; an unset name reads as the empty string.
        return peripheralName == null ? "" : peripheralName;
    }

    public Set<ScannerProfile> getScannerSet() {
        return ScannerProfileSet == null ? null : ScannerProfileSet;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // An empty or null name contributes 0, and the scanner hashes are then summed, so set
        // iteration order does not matter. Example: a null name and no scanners give 31*1+0 = 31.
        result = prime * result + (TextUtils.isEmpty(peripheralName) ? 0: peripheralName.hashCode());
        if (ScannerProfileSet != null)
            for (ScannerProfile scanner : ScannerProfileSet) {
                result += scanner.hashCode();
            }
        return result;
    }

    @Override
    public void maskFields() {
        // Only a non-null name is replaced, so an unset name stays null.
        if(this.peripheralName != null) this.peripheralName = "STRING_USED";
        if(ScannerProfileSet != null && !ScannerProfileSet.isEmpty()) {
            for(ScannerProfile scanner : ScannerProfileSet) {
                scanner.maskFields();
            }
        }
    }

    public void setPeripheralName(String peripheralName) {
        this.peripheralName = peripheralName;
    }

    public void setScannerSet(Set<ScannerProfile> ScannerProfileSet) {
        this.ScannerProfileSet = ScannerProfileSet;
    }


}
