/*
 * Pairs the Sectra server list with its SSL block; Vendor writes this pair under the key
 * connection.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import java.util.List;

public class SectraParam {
    private List<SectraServer> servers;
    private SectraSsl ssl;

    public SectraParam(List<SectraServer> servers, SectraSsl ssl) {
        this.servers = servers;
        this.ssl = ssl;
    }
}
