package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import com.google.gson.annotations.SerializedName;

public class ProfileAttribute {
    private String profileName;
    private String host;

    /**
     * Flag indicating the current VPN parameters if user authentication is required or not
     */
    private Boolean isUserAuthEnabled;


    /**
     * Const string value for the VPN type.
     */
    @SerializedName("vpn_type")
    private String vpnType;

    /**
     * Route type specifies if the VPN will route all the traffic or only specific traffic.
     */
    @SerializedName("vpn_route_type")
    private Integer VpnRouteType;

    /**
     * Every argument is stored as given, with no empty-string check unlike the vendor classes. An
     * empty profileName or host stays empty rather than null.
     */
    public ProfileAttribute(String profileName, String host, Boolean isUserAuthEnabled,
                            String vpnType, Integer vpnRouteType) {
        this.profileName = profileName;
        this.host = host;
        this.isUserAuthEnabled = isUserAuthEnabled;
        this.vpnType = vpnType;
        VpnRouteType = vpnRouteType;
    }
}
