/*
 * Groups the profile_attribute, ssl, ipsec, knox and vendor sections that VpnProfileJson nests
 * under KNOX_VPN_PARAMETERS. The constructor stores each section as given, and any section passed
 * as null is left out when Gson uses its default settings.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import com.google.gson.annotations.SerializedName;

/**
 * Actual JSON object to be passed through policy
 * <pre>
 * {@code
 *
 * {
 *   "KNOX_VPN_PARAMETERS": {
 *      "profile_attribute": {...},
 *      "knox": {...},
 *      "ssl": {...},
 *      "vendor": {...}
 *   }
 * }
 * }
 * </pre>
 */
public class KnoxVpnParameters {
    @SerializedName("profile_attribute")
    private ProfileAttribute profileAttribute;
    /**
     * Only profileAttribute is renamed; ssl, ipsec, knox and vendor are written under their field
     * names.
     */
    private Ssl ssl;
    private Ipsec ipsec;
    private Knox knox;
    private Vendor vendor;

    public KnoxVpnParameters(ProfileAttribute profileAttribute, Ssl ssl, Ipsec ipsec,
                             Knox knox, Vendor vendor) {
        this.profileAttribute = profileAttribute;
        this.ssl = ssl;
        this.ipsec = ipsec;
        this.knox = knox;
        this.vendor = vendor;
    }
}
