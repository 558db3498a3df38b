/*
 * Holds an immutable set of thirteen on/off flags for quick panel items, filled in through the
 * nested Builder and then fixed by build(). Each Builder setter stores its flag and returns the
 * same builder, so calls can be chained in any order. A flag that is never set stays false, the
 * Java default. build() copies every builder field into the final fields of a new instance, so
 * later changes to the builder do not reach instances already built. equals and hashCode both read
 * all thirteen flags, so instances built with the same settings compare equal and hash alike.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

public class QuickPanelItems
{
    public final boolean mAirplaneMode;
    public final boolean mAutoRotate;
    public final boolean mAlwaysOnDisplay;
    public final boolean mBluetooth;
    public final boolean mDex;
    public final boolean mWifiHotspot;
    public final boolean mNfc;
    public final boolean mSync;
    public final boolean mWifi;
    public final boolean mLocation;
    public final boolean mAllShareCast;
    public final boolean mDormant;
    public final boolean mDolby;

    /**
     * Reachable only through Builder.build(). It reads the builder's current values once, so one
     * builder can produce several instances with different settings if it is changed between
     * build() calls.
     */
    private QuickPanelItems(Builder builder)
    {
        mAirplaneMode = builder.mAirplaneMode;
        mAutoRotate = builder.mAutoRotate;
        mAlwaysOnDisplay = builder.mAlwaysOnDisplay;
        mBluetooth = builder.mBluetooth;
        mDex = builder.mDex;
        mWifiHotspot = builder.mWifiHotspot;
        mNfc = builder.mNfc;
        mSync = builder.mSync;
        mWifi = builder.mWifi;
        mLocation = builder.mLocation;
        mAllShareCast = builder.mAllShareCast;
        mDormant = builder.mDormant;
        mDolby = builder.mDolby;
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
        if (!(o instanceof  QuickPanelItems))
        {
            return false;
        }
        final QuickPanelItems q = (QuickPanelItems) o;
        // Equal only when all thirteen flags match. The checks run in a different order from the
        // field declarations but cover the same set, so any single differing flag makes this
        // false.
        return !(mAirplaneMode != q.mAirplaneMode
                || mAlwaysOnDisplay != q.mAlwaysOnDisplay
                || mWifi != q.mWifi
                || mSync != q.mSync
                || mNfc != q.mNfc
                || mWifiHotspot != q.mWifiHotspot
                || mDex != q.mDex
                || mBluetooth != q.mBluetooth
                || mAutoRotate != q.mAutoRotate
                || mLocation != q.mLocation
                || mAllShareCast != q.mAllShareCast
                || mDormant != q.mDormant
                || mDolby != q.mDolby);
    }

    @Override
    public int hashCode()
    {
        // Folds the thirteen flags that equals compares, using the usual multiplier of 31, with
        // each flag counting as 1 or 0. For example, autoRotate true and alwaysOnDisplay false
        // give 32, then 992. Later steps overflow int and wrap around, which changes only the
        // spread of hash values, not their agreement with equals.
        int result = 31 + (mAutoRotate ? 1 : 0);
        result = 31 * result + (mAlwaysOnDisplay ? 1 : 0);
        result = 31 * result + (mNfc ? 1 : 0);
        result = 31 * result + (mWifiHotspot ? 1 : 0);
        result = 31 * result + (mWifi ? 1 : 0);
        result = 31 * result + (mBluetooth ? 1 : 0);
        result = 31 * result + (mSync ? 1 : 0);
        result = 31 * result + (mDex ? 1 : 0);
        result = 31 * result + (mAirplaneMode ? 1 : 0);
        result = 31 * result + (mLocation ? 1 : 0);
        result = 31 * result + (mAllShareCast ? 1 : 0);
        result = 31 * result + (mDormant ? 1 : 0);
        result = 31 * result + (mDolby ? 1 : 0);
        return result;
    }

    public static class Builder
    {
        private boolean mAirplaneMode;
        private boolean mAutoRotate;
        private boolean mAlwaysOnDisplay;
        private boolean mBluetooth;
        private boolean mDex;
        private boolean mWifiHotspot;
        private boolean mNfc;
        private boolean mSync;
        private boolean mWifi;
        private boolean mLocation;
        private boolean mAllShareCast;
        private boolean mDormant;
        private boolean mDolby;

        public Builder()
        {
        }

        public Builder airplaneMode(boolean enable)
        {
            mAirplaneMode = enable;
            return this;
        }

        public Builder autoRotate(boolean enable)
        {
            mAutoRotate = enable;
            return this;
        }

        public Builder alwaysOnDisplay(boolean enable)
        {
            mAlwaysOnDisplay = enable;
            return this;
        }

        public Builder bluetooth(boolean enable)
        {
            mBluetooth = enable;
            return this;
        }

        public Builder dex(boolean enable)
        {
            mDex = enable;
            return this;
        }

        public Builder nfc(boolean enable)
        {
            mNfc = enable;
            return this;
        }

        public Builder sync(boolean enable)
        {
            mSync = enable;
            return this;
        }

        public Builder location(boolean enable)
        {
            mLocation = enable;
            return this;
        }

        public Builder allShareCast(boolean enable)
        {
            mAllShareCast = enable;
            return this;
        }

        public Builder dormant(boolean enable)
        {
            mDormant = enable;
            return this;
        }

        public Builder dolby(boolean enable)
        {
            mDolby = enable;
            return this;
        }

        /**
         * This is the only way to set the Wi-Fi and hotspot flags. Both are written on every call,
         * so a caller changing one must pass the current value of the other again.
         */
        public Builder connections(boolean wifi, boolean hotspot)
        {
            mWifi = wifi;
            mWifiHotspot = hotspot;
            return this;
        }

        public QuickPanelItems build()
        {
            return new QuickPanelItems(this);
        }
    }
}
