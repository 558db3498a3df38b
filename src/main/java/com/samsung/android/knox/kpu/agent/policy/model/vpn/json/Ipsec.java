package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

/**
 * Configure IPSec related params like including the basic Ipsec config, and custom ipsec parameters.
 */
public class Ipsec {
    /**
     * Both sections are public and set as given, so either may be null.
     */
    public Basic basic;
    public Advanced advanced;

    public Ipsec(Basic basic, Advanced advanced) {
        this.basic = basic;
        this.advanced = advanced;
    }
}
