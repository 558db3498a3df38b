/*
 * Holds the authentication type that Gson writes under the key authentication_type, shared by the
 * Ssl and Ipsec wrappers.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import com.google.gson.annotations.SerializedName;

public class Basic {
    @SerializedName("authentication_type")
    private Integer authType;

    public Basic(Integer authType) {
        this.authType = authType;
    }
}
