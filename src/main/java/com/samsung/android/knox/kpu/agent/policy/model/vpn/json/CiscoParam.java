/*
 * Holds the host, authentication, IKE identity, user group and certificate alias that Vendor
 * writes under AnyConnectVPNConnection. Only ikeIdentity and certAlias are renamed, to
 * ike-identity and certalias; the other keys keep their field names.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class CiscoParam {
    private String host;
    private String authentication;
    /**
     * The IKE identity for IPsec.
     */
    @SerializedName("ike-identity")
    private String ikeIdentity;
    private String usergroup;
    @SerializedName("certalias")
    private String certAlias;

    /**
     * Each value passes through TextUtils.isEmpty, so a null or "" argument leaves that field null
     * and, with default Gson settings, leaves its key out of the output.
     */
    public CiscoParam(String host, String authentication, String ikeIdentity, String usergroup, String certAlias) {
        if (!TextUtils.isEmpty(host))
            this.host = host;
        if (!TextUtils.isEmpty(authentication))
            this.authentication = authentication;
        if (!TextUtils.isEmpty(ikeIdentity))
            this.ikeIdentity = ikeIdentity;
        if (!TextUtils.isEmpty(usergroup))
            this.usergroup = usergroup;
        if (!TextUtils.isEmpty(certAlias))
            this.certAlias = certAlias;
    }
}
