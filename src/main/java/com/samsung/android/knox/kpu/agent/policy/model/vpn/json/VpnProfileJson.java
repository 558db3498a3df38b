package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import com.google.gson.annotations.SerializedName;

/**
 * A wrapper to hold the profile parameters. This would be serialized into a json object before creating a VPN.
 * The format:
 * <p>
 * {
 * "KNOX_VPN_PARAMETERS": {
 * "knox": {...},
 * "ssl": {...},
 * "vendor": {...},
 * "profile_attribute": {...},
 * "ipsec": {...}
 * }
 * }
 */
public class VpnProfileJson {
    @SerializedName("KNOX_VPN_PARAMETERS")
    private KnoxVpnParameters knoxVpnParameters;

    /**
     * The single top-level holder. knoxVpnParameters is stored as given and may be null.
     */
    public VpnProfileJson(KnoxVpnParameters knoxVpnParameters) {
        this.knoxVpnParameters = knoxVpnParameters;
    }
}
