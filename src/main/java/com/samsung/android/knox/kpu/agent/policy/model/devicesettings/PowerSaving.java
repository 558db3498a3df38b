/*
 * Groups three power-saving flags (enabled, CPU limit and reduced brightness) as nullable Boolean
 * values set through Builder. If powerSavingInfo is never called, the built instance has all three
 * fields null. Once it is called, all three are non-null, because the method takes primitives. The
 * fields are public and not final, so callers can change them after build(), and such changes also
 * change the results of equals and hashCode.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicesettings;

import java.util.Objects;

public class PowerSaving
{
    public Boolean mPowerSavingEnabled;
    public Boolean mPowerSavingLimitCPU;
    public Boolean mPowerSavingReduceBrightness;

    private PowerSaving(Builder builder)
    {
        mPowerSavingEnabled = builder.mPowerSavingEnabled;
        mPowerSavingLimitCPU = builder.mPowerSavingLimitCPU;
        mPowerSavingReduceBrightness = builder.mPowerSavingReduceBrightness;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        if (!(o instanceof  PowerSaving))
        {
            return false;
        }
        final PowerSaving p = (PowerSaving) o;
        // Objects.equals treats two nulls as equal but null and false as different. So an instance
        // whose fields were never set does not equal one built with all false, even though the two
        // hash the same.
        return !(!Objects.equals(p.mPowerSavingEnabled, mPowerSavingEnabled)
                || !Objects.equals(p.mPowerSavingLimitCPU, mPowerSavingLimitCPU)
                || !Objects.equals(p.mPowerSavingReduceBrightness, mPowerSavingReduceBrightness));
    }

    @Override
    public int hashCode()
    {
        // A field that is still null counts as false here. All
        // true gives 32, 993, then 30784; all false gives 31, 961, then 29791.
        int result = 31 + (Boolean.TRUE.equals(mPowerSavingEnabled) ? 1 : 0);
        result = 31 * result + (Boolean.TRUE.equals(mPowerSavingLimitCPU) ? 1 : 0);
        result = 31 * result + (Boolean.TRUE.equals(mPowerSavingReduceBrightness) ? 1 : 0);
        return result;
    }

    public static class Builder
    {
        private Boolean mPowerSavingEnabled;
        private Boolean mPowerSavingLimitCPU;
        private Boolean mPowerSavingReduceBrightness;

        public Builder()
        {
        }

        public Builder powerSavingInfo(boolean powerSavingIsEnabled, boolean powerSavingLimitCpu, boolean powerSavingReduceBrightness)
        {
            mPowerSavingEnabled = powerSavingIsEnabled;
            mPowerSavingLimitCPU = powerSavingLimitCpu;
            mPowerSavingReduceBrightness = powerSavingReduceBrightness;
            return this;
        }

        public PowerSaving build()
        {
            return new PowerSaving(this);
        }
    }
}
