/*
 * Holds a battery optimization policy made of an enabled flag and a shutdown timer length. The
 * timer starts at 600 seconds until setShutDownTimerLength replaces it. getAPIValue answers one
 * restriction key with the timer length boxed as an Integer and any other key with null, and
 * maskFields has nothing to mask.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class BatteryOptimizationPolicy implements IPolicyModel, Maskable {

    // api restrictions
    public static final String DO_DEVICE_CONTROL_SHUTDOWN_IS_CONTROLLED = "doDevControlBatteryOptimizationIsControlled";
    public static final String DO_DEVICE_CONTROL_SHUTDOWN_TIMER_LENGTH = "doDevControlBatteryOptimizationTimeout"; // timer length

    public enum ShutdownEvent {
        OPEN_SHUT_DOWN,
        CLOSE_SHUT_DOWN,
        BOOT_UP_RESTART
    }

    // Value 10 minutes = 600 s
    private static final int TEN_MINUTES = 600;

    private Boolean mIsPolicyEnabled; // apply battery optimization policy
    /**
     * No range check is made, so zero or negative values from the setter are stored as they are.
     */
    private int mShutDownTimerLength; // shutdown timer length

    public BatteryOptimizationPolicy() {
        mShutDownTimerLength = TEN_MINUTES;
    }

    public void setPolicyEnabled(Boolean enabled) {
        mIsPolicyEnabled = enabled;
    }

    @Override
    public boolean isPolicyEnabled() {
        // Null, meaning never set, reads as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    @Override
    public void maskFields() {

    }

    @Override
    public Object getAPIValue(String uri) {
        Object value;
        // A null uri throws NullPointerException from the String switch.
        switch(uri){
            case DO_DEVICE_CONTROL_SHUTDOWN_IS_CONTROLLED:
                value = mShutDownTimerLength;
                break;
            default:
                value = null;
        }
        return value;
    }

    public void setShutDownTimerLength(int timerLength) {
        mShutDownTimerLength = timerLength;
    }

    public int getShutDownTimerLength(){
        return mShutDownTimerLength;
    }
}
