/*
 * Carries the pre-shared key, identity, certificate aliases and OCSP address for one IPSec
 * authentication scheme. Vendor places an instance under one of its ipsec_* keys. Gson writes
 * these under snake_case keys, except identifier, which has no annotation and keeps its field
 * name.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * set of IPSec authentications types
 */
public class BuiltInAuthTypeParam {
    @SerializedName("pre_shared_key")
    private String preSharedKey;
    private String identifier;
    @SerializedName("user_cert_alias")
    private String userCertAlias;
    @SerializedName("server_cert_alias")
    private String serverCertAlias;
    @SerializedName("ca_cert_alias")
    private String caCertAlias;
    @SerializedName("ocsp_url")
    private String ocspUrl;

    /**
     * Each argument is stored only when TextUtils.isEmpty is false, so both null and "" leave the
     * field null. Gson's default settings then omit that key from the JSON instead of writing an
     * empty value.
     */
    public BuiltInAuthTypeParam(String preSharedKey, String identifier, String userCertAlias, String serverCertAlias, String caCertAlias, String ocspUrl) {
        if (!TextUtils.isEmpty(preSharedKey))
            this.preSharedKey = preSharedKey;
        if (!TextUtils.isEmpty(identifier))
            this.identifier = identifier;
        if (!TextUtils.isEmpty(userCertAlias))
            this.userCertAlias = userCertAlias;
        if (!TextUtils.isEmpty(serverCertAlias))
            this.serverCertAlias = serverCertAlias;
        if (!TextUtils.isEmpty(caCertAlias))
            this.caCertAlias = caCertAlias;
        if (!TextUtils.isEmpty(ocspUrl))
            this.ocspUrl = ocspUrl;
    }
}
