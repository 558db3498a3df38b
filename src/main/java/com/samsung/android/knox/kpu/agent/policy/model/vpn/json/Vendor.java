/*
 * Holds the vendor section of the VPN JSON. Each constructor fills only one vendor's fields: the
 * StrongSwan IPSec set, the Cisco block, the Sectra connection and traffic profiles, the generic
 * server credentials, or the realm/role set. Every field the chosen constructor does not set stays
 * null, and with default Gson settings it is omitted, so the output holds only that vendor's keys.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Container for custom params for different vendors
 */
public class Vendor {

    /**
     * StrongSwan VPN fields. One of the authentication type fields is set depending
     * on the authentication index.
     */
    @SerializedName("basic")
    private BuiltInParam strongSwanParam;
    @SerializedName("ipsec_ike2_psk")
    private BuiltInAuthTypeParam strongSwanIke2Psk;
    @SerializedName("ipsec_ike2_rsa")
    private BuiltInAuthTypeParam strongSwanIke2Rsa;
    @SerializedName("ipsec_hybrid_rsa")
    private BuiltInAuthTypeParam strongSwanHybridRsa;
    @SerializedName("ipsec_xauth_psk")
    private BuiltInAuthTypeParam strongSwanXauthPsk;
    @SerializedName("ipsec_xauth_rsa")
    private BuiltInAuthTypeParam strongSwanXauthRsa;

    /**
     * Cisco vpn specific field.
     */
    @SerializedName("AnyConnectVPNConnection")
    private CiscoParam ciscoParam;

    /**
     * Sectra vpn specific fields.
     */
    @SerializedName("connection")
    private SectraParam sectraParam;
    /**
     * Has no SerializedName, so the list is written under trafficProfiles.
     */
    private List<String> trafficProfiles;

    /**
     * Generic vpn parameters.
     */
    @SerializedName("Server")
    private String server;
    @SerializedName("Username")
    private String username;
    @SerializedName("Password")
    private String password;
    @SerializedName("Domain")
    private String domain;
    @SerializedName("ValidateServer")
    private Boolean validateServer;
    @SerializedName("CertificateAlias")
    private String certificateAlias;
    @SerializedName("DeviceCertificateAlias")
    private String deviceCertificateAlias;
    @SerializedName("ServerSuffix")
    private String serverSuffix;
    @SerializedName("DeviceName")
    private String deviceName;


    /**
     * Juniper vpn type params
     */
    private String realm;
    private String role;
    @SerializedName("RSASoftToken")
    private String rsaSoftToken;
    @SerializedName("SafeNetSoftToken")
    private String safeNetSoftToken;
    private String certAlias;
    @SerializedName("uiLess")
    private Boolean silentAuth;

    /**
     * Leaves every field null, so default Gson produces an empty object.
     */
    public Vendor() {
    }

    /**
     * Stores strongSwanParam under basic and places authParam in exactly one auth field chosen by
     * authIndex. The mapping is 0 to ipsec_xauth_rsa, 1 to ipsec_xauth_psk, 2 to ipsec_hybrid_rsa,
     * 3 to ipsec_ike2_rsa and 4 to ipsec_ike2_psk. For example, authIndex 2 puts authParam under
     * ipsec_hybrid_rsa.
     */
    public Vendor(BuiltInParam strongSwanParam, BuiltInAuthTypeParam authParam, int authIndex) {
        this.strongSwanParam = strongSwanParam;
        // With no default branch, an index outside 0 to 4 stores no auth parameters, and only the
        // basic key is set.
        switch (authIndex) {
            case 0:
                this.strongSwanXauthRsa = authParam;
                break;
            case 1:
                this.strongSwanXauthPsk = authParam;
                break;
            case 2:
                this.strongSwanHybridRsa = authParam;
                break;
            case 3:
                this.strongSwanIke2Rsa = authParam;
                break;
            case 4:
                this.strongSwanIke2Psk = authParam;
                break;
        }
    }

    public Vendor(CiscoParam ciscoParam) {
        this.ciscoParam = ciscoParam;
    }

    /**
     * Stores both references as given. A null list or SectraParam leaves its key out of the JSON
     * under default Gson settings.
     */
    public Vendor(SectraParam sectraParam, List<String> trafficProfiles) {
        this.sectraParam = sectraParam;
        this.trafficProfiles = trafficProfiles;
    }

    /**
     * Each String is kept only when it is non-empty, but validateServer is stored as passed, so a
     * null Boolean leaves ValidateServer unset while false is written as false.
     */
    public Vendor(String server, String username, String password, String domain, Boolean validateServer,
                  String certificateAlias, String deviceCertificateAlias, String serverSuffix,
                  String deviceName) {
        if (!TextUtils.isEmpty(server))
            this.server = server;
        if (!TextUtils.isEmpty(username))
            this.username = username;
        if (!TextUtils.isEmpty(password))
            this.password = password;
        if (!TextUtils.isEmpty(domain))
            this.domain = domain;
        this.validateServer = validateServer;
        if (!TextUtils.isEmpty(certificateAlias))
            this.certificateAlias = certificateAlias;
        if (!TextUtils.isEmpty(deviceCertificateAlias))
            this.deviceCertificateAlias = deviceCertificateAlias;
        if (!TextUtils.isEmpty(serverSuffix))
            this.serverSuffix = serverSuffix;
        if (!TextUtils.isEmpty(deviceName))
            this.deviceName = deviceName;
    }

    /**
     * Handles the realm/role set the same way: empty strings are dropped, and silentAuth is stored
     * as given and written under the key uiLess.
     */
    public Vendor(String realm, String role, String rsaSoftToken, String safeNetSoftToken,
                  String certAlias, Boolean silentAuth) {
        if (!TextUtils.isEmpty(realm))
            this.realm = realm;
        if (!TextUtils.isEmpty(role))
            this.role = role;
        if (!TextUtils.isEmpty(rsaSoftToken))
            this.rsaSoftToken = rsaSoftToken;
        if (!TextUtils.isEmpty(safeNetSoftToken))
            this.safeNetSoftToken = safeNetSoftToken;
        if (!TextUtils.isEmpty(certAlias))
            this.certAlias = certAlias;
        this.silentAuth = silentAuth;
    }
}
