/*
 * Holds a banner message policy: the message starts empty, a setter replaces it, getAPIValue
 * returns it for the message key, and maskFields swaps any non-empty message for a fixed marker.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class BannerPolicy implements IPolicyModel, Maskable {

    public static final String DEV_CTRL_BANNER_IS_CONTROLLED = "doDevControlsBannerIsControlled";
    public static final String DEV_CTRL_BANNER_MESSAGE = "doDevControlsBannerMessage";

    private Boolean mIsPolicyEnabled;
    private String mBannerMsg;

    public BannerPolicy() {
        // Starts empty, so getBannerMessage returns a non-null string unless the setter is passed
        // null.
        mBannerMsg = "";
    }

    public void setBannerMessage(String bannerMsg) {
        mBannerMsg = bannerMsg;
    }

    public void setPolicyEnabled(Boolean policyEnabled) {
        mIsPolicyEnabled = policyEnabled;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    @Override
    public void maskFields() {
        // TextUtils.isEmpty treats null and the empty string alike, so an unset or cleared message
        // is kept and only real text is replaced.
        if(!TextUtils.isEmpty(mBannerMsg)) {
            mBannerMsg = "STRING_USED";
        }
    }

    @Override
    public Object getAPIValue(String uri) {
        Object value;
        // Every key other than the message key gives null; a null uri throws NullPointerException.
        switch(uri){
            case DEV_CTRL_BANNER_MESSAGE:
                value = mBannerMsg;
                break;
            default:
                value = null;
        }
        return value;
    }

    public String getBannerMessage() {
        return mBannerMsg;
    }
}
