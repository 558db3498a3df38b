/*
 * Holds a roaming policy: whether it is enabled, and whether the user may change data roaming and
 * voice call roaming. Each flag is boxed so that null means unset; isPolicyEnabled reads null as
 * false and both change getters read null as true. getAPIValue hands back the raw flags, null
 * included, keyed by the two user-change constants, and maskFields has nothing to mask.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class RoamingPolicy implements IPolicyModel, Maskable {
    public static final String DEV_CTRL_ROAMING_IS_CONTROLLED = "doDevControlsDataRoamingIsControlled";
    public static final String DEV_CTRL_ROAMING_DATA_USER_CHANGE = "doDevControlsDataRoamingUserChange";
    public static final String DEV_CTRL_ROAMING_CALL_USER_CHANGE = "doDevControlsVoiceCallUserChange";

    private Boolean mIsPolicyEnabled;
    private Boolean mDataUserChange;// allow/deny user to change data roaming setting
    private Boolean mCallUserChange; // allow/deny user to change voice call roaming setting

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
        // Keys other than the two user-change constants, such as the is-controlled one, give null;
        // a null uri throws NullPointerException.
        switch(uri){
            case DEV_CTRL_ROAMING_DATA_USER_CHANGE:
                value = mDataUserChange;
                break;
            case DEV_CTRL_ROAMING_CALL_USER_CHANGE:
                value = mCallUserChange;
                break;
            default:
                value = null;
        }
        return value;
    }

    /**
     * setDataChange feeds the data roaming key of getAPIValue, and setVoiceChange feeds its voice
     * call key.
     */
    public void setDataChange(Boolean changeable){
        mDataUserChange = changeable;
    }

    public void setVoiceChange(Boolean changeable){
        mCallUserChange = changeable;
    }

    public boolean getDataChange(){
        // With only setPolicyEnabled(true) called, both getDataChange and getVoiceChange return
        // true, so the user keeps the right to change each setting.
        return mDataUserChange == null ? true : mDataUserChange;
    }

    public boolean getVoiceChange(){
        return mCallUserChange == null ? true : mCallUserChange;
    }

}
