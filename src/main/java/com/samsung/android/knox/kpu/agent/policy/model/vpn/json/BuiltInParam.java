/*
 * Holds the host, authentication type and auto-retry setting that Vendor writes under its basic
 * key. The constructor keeps only non-empty strings, so null and "" both leave a field unset.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Set of basic params for IPSec authentication types.
 */
public class BuiltInParam {
    private String host;
    /**
     * Holds a String here, while Basic keeps the same authentication_type key as an Integer.
     */
    @SerializedName("authentication_type")
    private String authType;
    @SerializedName("autoretry")
    private String autoRetry;

    public BuiltInParam(String host, String authType, String autoRetry) {
        if (!TextUtils.isEmpty(host))
            this.host = host;
        if (!TextUtils.isEmpty(authType))
            this.authType = authType;
        if (!TextUtils.isEmpty(autoRetry))
            this.autoRetry = autoRetry;
    }
}
