/*
 * Holds one Sectra server address and its port, parsed from a string.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

public class SectraServer {
    public String address;
    public Integer port;

    public SectraServer(String address, String port) {
        if (!TextUtils.isEmpty(address))
            this.address = address;
        // An empty or null port leaves port null without calling parseInt, but a non-numeric value
        // such as "x" still throws NumberFormatException.
        if (!TextUtils.isEmpty(port))
            this.port = Integer.parseInt(port);
    }
}
