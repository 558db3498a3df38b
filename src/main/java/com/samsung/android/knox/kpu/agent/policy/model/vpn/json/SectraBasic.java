/*
 * Holds Sectra SSL settings: a PKCS#12 base URL, the DTLS flag and four numeric values that arrive
 * as strings and are stored as Integers.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

public class SectraBasic {
    private String pkcs12BaseUrl;
    private Integer mtuSize;
    private Boolean useDtls;
    private Integer diffServ;
    private Integer tcpKeepalive;
    private Integer dtlsInactivityTimeout;

    /**
     * Each numeric string goes straight to Integer.parseInt. For example, mtuSize "1400" becomes
     * 1400, while null, "" or "abc" throws NumberFormatException and no object is created.
     */
    public SectraBasic(String pkcs12BaseUrl, String mtuSize, Boolean useDtls, String diffServ,
                       String tcpKeepalive, String dtlsInactivityTimeout) {
        this.pkcs12BaseUrl = pkcs12BaseUrl;
        this.mtuSize = Integer.parseInt(mtuSize);
        this.useDtls = useDtls;
        this.diffServ = Integer.parseInt(diffServ);
        this.tcpKeepalive = Integer.parseInt(tcpKeepalive);
        this.dtlsInactivityTimeout = Integer.parseInt(dtlsInactivityTimeout);
    }
}
