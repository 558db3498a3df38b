/*
 * Holds two on/off switches, each null when unset, and gives them value semantics. equals and
 * hashCode read the same two fields, so items that compare equal also hash alike.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class WIPSConfigItem implements Maskable  {
    public enum OPERATION {
        OFF,
        ON
    }

    private OPERATION mWIPSEnforcement;
    private OPERATION mWIPSAdvProtection;

    /**
     * Two items are equal when both switches match, and null matches only null. Subclass instances
     * pass the instanceof check.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof WIPSConfigItem)) {
            return false;
        }

        WIPSConfigItem wipsConfig = WIPSConfigItem.class.cast(obj);
        return (Objects.equals(this.mWIPSEnforcement, wipsConfig.getWIPSEnforcement()) &&
                Objects.equals(this.mWIPSAdvProtection, wipsConfig.getWIPSAdvProtection()));
    }


    public OPERATION getWIPSAdvProtection() {
        return this.mWIPSAdvProtection;
    }

    public OPERATION getWIPSEnforcement() {
        return this.mWIPSEnforcement;
    }

    /**
     * Hashes by enum ordinal, with null counting as 0. For example, ON then OFF gives
     * 31*(31*1+1)+0 = 992. Reordering the enum constants changes these values.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int hashCode = 1;
        hashCode = prime * hashCode + (this.mWIPSEnforcement == null ?
                0 : this.mWIPSEnforcement.ordinal());

        hashCode = prime * hashCode + (this.mWIPSAdvProtection == null ?
                0 : this.mWIPSAdvProtection.ordinal());
        return hashCode;
    }

    /**
     * Nothing to mask, since both fields are enums rather than free text.
     */
    @Override
    public void maskFields() {}

    public void setWIPSAdvProtection(OPERATION paramWIPSConfigItemOperation) {
        this.mWIPSAdvProtection = paramWIPSConfigItemOperation;
    }

    public void setWIPSEnforcement(OPERATION paramWIPSConfigItemOperation) {
        this.mWIPSEnforcement = paramWIPSConfigItemOperation;
    }
}
