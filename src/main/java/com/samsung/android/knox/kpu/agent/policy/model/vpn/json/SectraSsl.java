/*
 * Wraps a SectraBasic so Gson nests it under the key basic.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

public class SectraSsl {
    private SectraBasic basic;

    public SectraSsl(SectraBasic basic) {
        this.basic = basic;
    }
}
