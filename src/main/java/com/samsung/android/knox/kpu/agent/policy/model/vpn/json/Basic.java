package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import c.b.b.a0.b_2;

/**
 * Used as the basic section of both Ssl and Ipsec; authType is kept as given, null included.
 */
public class Basic {
    @b_2("authentication_type")
    private Integer authType;

    public Basic(Integer authType) {
        this.authType = authType;
    }
}
