/*
 * Holds an NFC policy of three boxed flags where null means not set: enabled reads as false when
 * unset, while turn-on and user-change read as true. getAPIValue returns the raw turn-on or
 * user-change value, null included, so its callers see unset values rather than the getters'
 * defaults. maskFields has nothing to mask.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class NfcPolicy implements IPolicyModel, Maskable {

    public static final String DEV_CTRL_NFC_TURN_ON ="doDevControlsNfcTurnOn"; // enable NFC
    public static final String DEV_CTRL_NFC_IS_CONTROLLED = "doDevControlsNfcIsControlled";
    public static final String DEV_CTRL_NFC_USER_CHANGE = "doDevControlsNfcUserChange";  // allow/deny user changing setting

    private Boolean mIsPolicyEnabled; // apply NFC Policy

    private Boolean mTurnOn; // turn on NFC
    private Boolean mUserChange;  // allow/deny user changing setting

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
        // Any other key, including the is-controlled constant, gives null; a null uri throws
        // NullPointerException.
        switch(uri){
            case DEV_CTRL_NFC_USER_CHANGE:
                value = mUserChange;
                break;
            case DEV_CTRL_NFC_TURN_ON:
                value = mTurnOn;
                break;
            default:
                value = null;
        }
        return value;
    }

    public void setTurnOn(Boolean enabled){
        mTurnOn = enabled;
    }

    public void setUserChange(Boolean changeable){
        mUserChange = changeable;
    }

    public boolean getTurnOn(){
        // Unset leaves NFC on: a policy where only setPolicyEnabled(true) was called gives
        // getTurnOn() == true.
        return mTurnOn == null ? true : mTurnOn;
    }

    public boolean getUserChange() {
        return mUserChange == null ? true : mUserChange;
    }

}
