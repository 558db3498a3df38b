/*
 * Policy model that gathers a VpnConfig, a set of VpnTethering entries and a VpnAppControl under
 * an enabled flag, and hands each part out by string key through getAPIValue. It also declares the
 * string keys for these parts and for individual profile and DO/PO settings. Setters store the
 * references passed in without copying, so callers and this object share the nested models. equals
 * and hashCode cover the same four fields, and maskFields passes masking down to every nested
 * model while leaving the enabled flag alone.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;
import java.util.Set;

/**
 * Stores all types of VPN settings
 */
public class VpnPolicy implements IPolicyModel, Maskable {

    /**
     * Keys accepted by getAPIValue; each maps to one of the nested model fields below.
     */
    public static final String VPN_POLICY_CONFIG = "vpnPolicyConfig";
    public static final String VPN_POLICY_USB_TETHERING = "vpnPolicyUsbTethering";
    public static final String VPN_POLICY_APP_CONTROL = "vpnPolicyAppControl";

    /**
     * Keys for the PO and DO variants of the VPN settings; the names pair up across the two
     * groups, except that the DO group also has keys for both DO and PO app lists plus a plain
     * per-app list and a plain blacklist.
     */
    public static final String PO_VPN_POLICY = "poVpnPolicy";
    public static final String PO_VPN_IS_CONTROLLED = "poVpnIsControlled";
    public static final String PO_VPN_PROFILE_NAME = "poVpnProfileName";
    public static final String PO_VPN_PROFILE2_NAME = "poVpnProfile2Name";
    public static final String PO_VPN_IS_CHAINING = "poVpnIsChaining";
    public static final String PO_VPN_TYPE = "poVpnType";
    public static final String PO_VPN_ONDEMAND = "poVpnOnDemand";
    public static final String PO_VPN_PER_APP_PO_APPS = "poVpnPerAppPoApps";
    public static final String PO_VPN_BLACKLIST_PO_APPS = "poVpnBlacklistPoApps";
    public static final String DO_VPN_POLICY = "doVpnPolicy";
    public static final String DO_VPN_IS_CONTROLLED = "doVpnIsControlled";
    public static final String DO_VPN_PROFILE_NAME = "doVpnProfileName";
    public static final String DO_VPN_PROFILE2_NAME = "doVpnProfile2Name";
    public static final String DO_VPN_IS_CHAINING = "doVpnIsChaining";
    public static final String DO_VPN_TYPE = "doVpnType";
    public static final String DO_VPN_ONDEMAND = "doVpnOnDemand";
    public static final String DO_VPN_PER_APP_DO_APPS = "doVpnPerAppDoApps";
    public static final String DO_VPN_PER_APP_PO_APPS = "doVpnPerAppPoApps";
    public static final String DO_VPN_PER_APP_LIST = "doVpnPerAppList";
    public static final String DO_VPN_BLACKLIST_DO_APPS = "doVpnBlacklistDoApps";
    public static final String DO_VPN_BLACKLIST_PO_APPS = "doVpnBlacklistPoApps";
    public static final String DO_VPN_BLACKLIST_APPS = "doVpnBlacklistApps";

    /**
     * Keys for the settings of a single VPN profile, grouped by a shared prefix per section such
     * as built-in, proxy and USB tethering, with a parent key for each section followed by its
     * child keys.
     */
    public static final String VPN_CONFIGURATION_KEY = "profileVpnConfiguration";
    public static final String VPN_CONFIGURATIONS_KEY = "profileVpnConfigurations";
    public static final String VPN_PROFILE_NAME = "profileVpnName";
    public static final String VPN_PROFILE_VPN_TYPE = "profileVpnVpntype";
    public static final String VPN_PROFILE_VPN_HOST = "profileVpnHost";
    public static final String VPN_PROFILE_VPN_BUILTIN = "profileVpnBuiltin";
    public static final String VPN_PROFILE_VPN_BUILTIN_PSK = "profileVpnBuiltinPsk";
    public static final String VPN_PROFILE_VPN_BUILTIN_AUTO_RETRY = "profileVpnBuiltinAutoRetry";
    public static final String VPN_PROFILE_VPN_BUILTIN_SERVER_CERT = "profileVpnBuiltinServerCert";
    public static final String VPN_PROFILE_VPN_BUILTIN_AUTH_TYPE = "profileVpnBuiltinAuthType";
    public static final String VPN_PROFILE_VPN_BUILTIN_IDENTIFIER = "profileVpnBuiltinIdentifier";
    public static final String VPN_PROFILE_VPN_BUILTIN_USER_CERT = "profileVpnBuiltinUserCert";
    public static final String VPN_PROFILE_VPN_BUILTIN_CA_CERT = "profileVpnBuiltinCaCert";
    public static final String VPN_PROFILE_VPN_BUILTIN_OCSP_URL = "profileVpnBuiltinOcspUrl";
    public static final String VPN_PROFILE_VENDOR = "profileVpnVendor";
    public static final String VPN_PROFILE_CISCO_PARAMS = "profileVpnCiscoParams";
    public static final String VPN_PROFILE_CISCO_AUTH = "profileVpnCiscoAuth";
    public static final String VPN_PROFILE_CISCO_CERT_ALIAS = "profileVpnCiscoCertAlias";
    public static final String VPN_PROFILE_CISCO_IKE_IDENTITY = "profileVpnCiscoIkeIdentity";
    public static final String VPN_PROFILE_CISCO_USER_GROUP = "profileVpnCiscoUsergroup";
    public static final String VPN_PROFILE_PROXY = "profileVpnProxy";
    public static final String VPN_PROFILE_PROXY_IS_ENABLED = "profileVpnProxyIsEnabled";
    public static final String VPN_PROFILE_PROXY_PAC = "profileVpnProxyPac";
    public static final String VPN_PROFILE_PROXY_AUTH_TYPE = "profileVpnProxyAuthtype";
    public static final String VPN_PROFILE_PROXY_USERNAME = "profileVpnProxyUsername";
    public static final String VPN_PROFILE_PROXY_PASSWORD = "profileVpnProxyPassword";
    public static final String VPN_PROFILE_PROXY_SERVER = "profileVpnProxyServer";
    public static final String VPN_PROFILE_PROXY_PORT = "profileVpnProxyPort";
    public static final String VPN_PROFILE_USB_TETHERING = "profileVpnUSBTethering";
    public static final String VPN_PROFILE_USB_TETHERING_IS_ENABLED = "profileVpnUSBTetheringIsEnabled";
    public static final String VPN_PROFILE_USB_TETHERING_WHITELIST = "profileVpnUSBTetheringWhitelist";
    public static final String VPN_PROFILE_USB_TETHERING_CACERT = "profileVpnUSBTetheringCACert";
    public static final String VPN_PROFILE_USB_TETHERING_USERCERT = "profileVpnUSBTetheringUserCert";
    public static final String VPN_PROFILE_USB_TETHERING_USERCERT_PASSWORD = "profileVpnUSBTetheringUserCertPwd";
    public static final String VPN_PROFILE_ADD_UID_PID = "profileVpnAddUidpid";
    public static final String VPN_PROFILE_PULSE_SECURE = "profileVpnPulseSec";
    public static final String VPN_PROFILE_PULSE_SECURE_REALM = "profileVpnPulseSecRealm";
    public static final String VPN_PROFILE_PULSE_SECURE_ROLE = "profileVpnPulseSecRole";
    public static final String VPN_PROFILE_PULSE_SECURE_CERT_ALIAS = "profileVpnPulseSecCertAlias";
    public static final String VPN_PROFILE_PULSE_SECURE_RSA_TOKEN = "profileVpnPulseSecRsaSToken";
    public static final String VPN_PROFILE_PULSE_SECURE_SNET_TOKEN = "profileVpnPulseSecSnetSToken";
    public static final String VPN_PROFILE_PULSE_SECURE_RETRY = "profileVpnPulseSecRetry";
    public static final String VPN_PROFILE_PULSE_SECURE_SILENT_AUTH = "profileVpnPulseSecSilentAuth";
    public static final String VPN_PROFILE_NETMOTION = "profileVpnNetMotion";
    public static final String VPN_PROFILE_NETMOTION_PASSWORD = "profileVpnNetMotionPassword";
    public static final String VPN_PROFILE_NETMOTION_USER_NAME = "profileVpnNetMotionUserName";
    public static final String VPN_PROFILE_NETMOTION_DOMAIN = "profileVpnNetMotionDomain";
    public static final String VPN_PROFILE_NETMOTION_CERT_ALIAS = "profileVpnNetMotionCertAlias";
    public static final String VPN_PROFILE_NETMOTION_DEVICE_NAME = "profileVpnNetMotionDeviceName";
    public static final String VPN_PROFILE_NETMOTION_DEV_CERT_ALIAS = "profileVpnNetMotionDevCertAlias";
    public static final String VPN_PROFILE_NETMOTION_VALIDATE_SERVER = "profileVpnNetMotionValidateServer";
    public static final String VPN_PROFILE_NETMOTION_SERVER_SUFFIX = "profileVpnNetMotionServerSuffix";
    public static final String VPN_PROFILE_SECTRA_MOBILE = "profileVpnSectraMobile";
    public static final String VPN_PROFILE_SECTRA_MOBILE_BASE_URL = "profileVpnSectraMobileBaseUrl";
    public static final String VPN_PROFILE_SECTRA_MOBILE_DIFF_SERVICE = "profileVpnSectraMobileDiffService";
    public static final String VPN_PROFILE_SECTRA_MOBILE_DTLS_TUNNEL = "profileVpnSectraMobileDTLSTunnel";
    public static final String VPN_PROFILE_SECTRA_MOBILE_DTLS_INACTIVITIY_TIMEOUT = "profileVpnSectraMobileDTLSInactivityTimeout";
    public static final String VPN_PROFILE_SECTRA_MOBILE_MTU_SIZE = "profileVpnSectraMobileMTUSize";
    public static final String VPN_PROFILE_SECTRA_MOBILE_TCP_KEEP_ALIVE = "profileVpnSectraMobileTCPKeepAlive";
    public static final String VPN_PROFILE_ARUBA = "profileVpnAruba";
    public static final String VPN_PROFILE_ARUBA_CERT_ALIAS = "profileVpnArubaCertAlias";
    public static final String VPN_PROFILE_ARUBA_AUTH_PROFILE = "profileVpnArubaAuthProfile";
    public static final String VPN_PROFILE_ARUBA_USER_NAME = "profileVpnArubaUserName";
    public static final String VPN_PROFILE_ARUBA_PASSWORD = "profileVpnArubaPassword";

    /**
     * Left null until setPolicyEnabled is called; a null value reads as disabled through
     * isPolicyEnabled.
     */
    private Boolean mIsEnabled;
    private VpnConfig mVpnConfig;
    /**
     * Held as a set, unlike the single config and app-control objects, so several tethering
     * entries can be kept; how duplicates are detected depends on VpnTethering's equals and
     * hashCode and on the Set implementation passed in.
     */
    private Set<VpnTethering> mVpnTethering;
    private VpnAppControl mVpnAppControl;

    public VpnConfig getVpnConfig() {
        return mVpnConfig;
    }

    public void setVpnConfig(VpnConfig vpnConfig) {
        mVpnConfig = vpnConfig;
    }

    public Set<VpnTethering> getVpnTethering() {
        return mVpnTethering;
    }

    public void setVpnTethering(Set<VpnTethering> vpnTethering) {
        mVpnTethering = vpnTethering;
    }

    public VpnAppControl getVpnAppControl() {
        return mVpnAppControl;
    }

    public void setVpnAppControl(VpnAppControl vpnAppControl) {
        mVpnAppControl = vpnAppControl;
    }

    /**
     * The result is the live field typed as Object, so the caller must cast it: VPN_POLICY_CONFIG
     * gives a VpnConfig, VPN_POLICY_USB_TETHERING a Set of VpnTethering and VPN_POLICY_APP_CONTROL
     * a VpnAppControl, any of which may be null if never set.
     */
    @Override
    public Object getAPIValue(String valueKey) {
        Object object = null;

        // A null valueKey makes this String switch throw NullPointerException, and any unmatched
        // key leaves object null.
        switch (valueKey) {
            case VPN_POLICY_CONFIG:
                object = mVpnConfig;
                break;
            case VPN_POLICY_USB_TETHERING:
                object = mVpnTethering;
                break;
            case VPN_POLICY_APP_CONTROL:
                object = mVpnAppControl;
                break;
        }
        return object;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // isPolicyEnabled folds null and FALSE into 0 while equals compares the raw Boolean, so
        // those two states hash alike yet are unequal. With only the flag set to true and every
        // other field null, result goes from 1 to 32, 992, 30752 and finally 953312.
        result = prime * result + (isPolicyEnabled() ? 1 : 0);
        result = prime * result
                + ((mVpnConfig == null) ? 0 : mVpnConfig.hashCode());
        result = prime * result
                + ((mVpnAppControl == null) ? 0 : mVpnAppControl.hashCode());
        // Every field hashed here must also be compared in equals, or two equal policies could
        // produce different hashes.
        result = prime * result
                + ((mVpnTethering == null) ? 0 : mVpnTethering.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VpnPolicy)) {
            return false;
        }
        VpnPolicy other = (VpnPolicy) obj;
        // Compares the raw mIsEnabled, so a policy whose flag was never set (null) is not equal to
        // one explicitly set to false; nested models compare through their own equals.
        return Objects.equals(mIsEnabled, other.mIsEnabled)
                && Objects.equals(mVpnConfig, other.getVpnConfig())
                && Objects.equals(mVpnAppControl, other.getVpnAppControl())
                && Objects.equals(mVpnTethering, other.getVpnTethering());
    }

    @Override
    public boolean isPolicyEnabled() {
        // Boolean.TRUE.equals returns false for both null and FALSE, so an unset flag counts as
        // disabled.
        return Boolean.TRUE.equals(mIsEnabled);
    }

    public void setPolicyEnabled(Boolean policyEnabled) {
        mIsEnabled = policyEnabled;
    }

    /**
     * Masking mutates the nested objects in place, and because the setters keep references rather
     * than copies, any other holder of the same VpnConfig, VpnAppControl or tethering set sees the
     * masked values too.
     */
    @Override
    public void maskFields() {
        if (mVpnConfig != null) {
            mVpnConfig.maskFields();
        }
        if (mVpnAppControl != null) {
            mVpnAppControl.maskFields();
        }
        // The empty check only skips a loop with nothing to do; each VpnTethering masks its own
        // fields as that class defines.
        if (mVpnTethering != null && !mVpnTethering.isEmpty()) {
            for (VpnTethering tethering : mVpnTethering) {
                tethering.maskFields();
            }
        }
    }

}
