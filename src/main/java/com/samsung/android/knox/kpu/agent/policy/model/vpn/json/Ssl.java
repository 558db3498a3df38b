package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

/**
 * Configure basic and advanced ssl params
 */
public class Ssl {
    private Basic basic;
    private Advanced advanced;


    /**
     * Both sections are stored as given; Advanced currently adds no fields.
     */
    public Ssl(Basic basic, Advanced advanced) {
        this.basic = basic;
        this.advanced = advanced;
    }
}
