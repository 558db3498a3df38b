/*
 * Holds a network mode policy: an enabled flag that reads as false when unset, and a mode number
 * that starts at 0 and is stored without checks. getAPIValue returns the mode boxed as a Long for
 * the mode-type key and null for any other key.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class NetworkModePolicy implements IPolicyModel, Maskable {

    public static final String DEV_CTRL_NETWORK_MODE_IS_CONTROLLED = "doDevControlsNetworkModeIsControlled";
    public static final String DEV_CTRL_NETWORK_MODE_TYPE = "doDevControlsNetworkModeType"; // chosen network mode

    private Boolean mIsPolicyEnabled; // apply network mode policy
    private long mNetworkModeType; // chosen mode

    public NetworkModePolicy() {
        // 0 is the value getNetworkModeType returns when no setter has run.
        mNetworkModeType = 0L;
    }

    public void setNetworkModeType(long networkMode) {
        mNetworkModeType = networkMode;
    }

    public void setPolicyEnabled(Boolean enabled) {
        mIsPolicyEnabled = enabled;
    }

    @Override
    public boolean isPolicyEnabled() {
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
            case DEV_CTRL_NETWORK_MODE_TYPE:
                value = mNetworkModeType;
                break;
            default:
                value = null;
        }
        return value;
    }

    public long getNetworkModeType(){
        return mNetworkModeType;
    }
}
