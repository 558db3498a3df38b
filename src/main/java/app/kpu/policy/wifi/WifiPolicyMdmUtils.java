/*
 * Applies Wi-Fi policy through the Knox WifiPolicy and the Android WifiManager. Each policy
 * wrapper logs, forwards one value to WifiPolicy, and turns a false result or a SecurityException
 * into false. The constructor picks which WifiPolicy those wrappers use from the target mode, so
 * they need a mode that sets one. Other helpers convert WifiConfig sets into WifiInfo arrays, add
 * or remove networks (through a reflective Knox call on API 30 and up), store a map of added
 * networks as JSON in device-protected preferences, and switch Wi-Fi on with a short wait.
 */
package app.kpu.policy.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiInfo;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.kpu.policy.MdmUtils;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

/**
 * Extends MdmUtils, which supplies the deviceManager and parentDeviceManager fields read by the
 * constructor.
 */
public class WifiPolicyMdmUtils extends MdmUtils {
    public CertificatePolicyConfig configHolder;

    /**
     * Taken from the DeviceInfo context's Wi-Fi system service and used by removeNetwork and
     * addNetwork; enableWifi works on the manager passed to it instead.
     */
    public final android.net.wifi.WifiManager wifiManager;
    /**
     * Knox policy handle chosen by the constructor; every wrapper method below dereferences it, so
     * they require a target mode that assigned it.
     */
    public WifiPolicy wifiPolicy;

    /**
     * Switches on the enum's ordinal, so reordering the POLICY_TARGET_MODE constants changes which
     * manager is used. Ordinal 0 takes the device manager's policy and ordinal 2 the parent
     * manager's, while wifiManager and configHolder are set for every mode.
     */
    public WifiPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE mode) {
        // Other target modes leave wifiPolicy unset
        switch (mode.ordinal()) {
            case 0:
                this.wifiPolicy = deviceManager.getWifiPolicy();
                break;
            case 2:
                this.wifiPolicy = this.parentDeviceManager.getWifiPolicy();
                break;
            default:
                break;
        }
        wifiManager = (android.net.wifi.WifiManager)
                DeviceInfo.getContext().getSystemService(Context.WIFI_SERVICE);
        configHolder = new CertificatePolicyConfig();
    }

    /**
     * Builds one WifiInfo per config, and null or empty input gives an empty array. Results pass
     * through a HashSet, so the array order is not the input order and WifiInfo values that
     * compare equal collapse into one entry.
     */
    public static WifiInfo[] toWifiInfoArray(Set<WifiConfig> wifiConfigs) {
        HashSet wifiInfoSet = new HashSet();
        if (wifiConfigs != null && wifiConfigs.size() > 0) {
            Iterator wifiConfigList = wifiConfigs.iterator();

            while(wifiConfigList.hasNext()) {
                WifiConfig config = (WifiConfig)wifiConfigList.next();
                WifiInfo.Builder wifiBuilder = new WifiInfo.Builder();
                wifiBuilder.setSsid(config.getWifiNetworkName());
                wifiBuilder.setSecurityType(config.getSecurityType().name());
                // Only EAP configs copy the EAP method, identity, certificates and phase-2 type;
                // the password and the MAC randomization flag below are copied for every security
                // type.
                if (config.getSecurityType() == WifiConfig.SECURITY_TYPE.EAP) {
                    wifiBuilder.setEapMethod(config.getEapType().name());
                    wifiBuilder.setIdentity(config.getIdentity());
                    wifiBuilder.setCaCertificate(config.getCaCert());
                    wifiBuilder.setUserCertificate(config.getUserCert(), config.getUserCertPwd());
                    wifiBuilder.setPhase2Auth(config.getPhase2AuthType().name());
                }

                wifiBuilder.setPassword(config.getWifiPassword());
                wifiBuilder.setSkipMacRandomization(config.getSkipMacRandomization());
                wifiInfoSet.add(wifiBuilder.build());
            }
        }

        // Passing a zero-length array lets toArray allocate a WifiInfo array of the set's size.
        return (WifiInfo[])wifiInfoSet.toArray(new WifiInfo[0]);
    }

    /**
     * Returns true only when Knox reports success; a false result and a SecurityException both
     * give false after logging. The other boolean wrappers follow the same shape.
     */
    public boolean activateWifiSsidRestriction(boolean activate) {
        AppLog.info("WifiPolicyMDMUtils", "@activateWifiSsidRestriction");

        try {
            boolean status = this.wifiPolicy.activateWifiSsidRestriction(activate);
            if (status) {
                AppLog.info("WifiPolicyMDMUtils", "activateWifiSsidRestriction succeeded");
                return true;
            }

            AppLog.info("WifiPolicyMDMUtils", "activateWifiSsidRestriction failed");
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
        }

        return false;
    }

    public boolean allowWifiApSettingUserModification(boolean allow) {
        AppLog.info("WifiPolicyMDMUtils", "@allowWifiApSettingUserModification");

        try {
            boolean status = this.wifiPolicy.allowWifiApSettingUserModification(allow);
            if (status) {
                AppLog.info("WifiPolicyMDMUtils", "allowWifiApSettingUserModification succeeded");
                return true;
            }

            AppLog.info("WifiPolicyMDMUtils", "allowWifiApSettingUserModification failed");
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
        }

        return false;
    }

    public boolean allowWifiOpenConnection(boolean allow) {
        AppLog.info("WifiPolicyMDMUtils", "@allowWifiOpenConnection");
        // Allow maps to level 0 and disallow to level 1, the same codes
        // setMinimumRequiredSecurityType uses for OPEN and WEP, so blocking open networks means
        // requiring at least WEP.
        int minimumRequiredSecurity = allow ? 0 : 1;
        try {
            boolean status = this.wifiPolicy.setMinimumRequiredSecurity(minimumRequiredSecurity);
            if (status) {
                AppLog.info("WifiPolicyMDMUtils", "allowWifiOpenConnection succeeded");
                return true;
            }

            AppLog.info("WifiPolicyMDMUtils", "allowWifiOpenConnection failed");
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
        }

        return false;
    }

    public boolean clearBlockedNetworks() {
        AppLog.info("WifiPolicyMDMUtils", "@clearBlockedNetwork");
        // Starts true so that an empty list stays true; each removal result is ANDed in.
        boolean removeBlockedNetworkResult = true;

        try {
            List<String> blockedList = this.wifiPolicy.getBlockedNetworks();

            Iterator status = blockedList.iterator();
            while (status.hasNext()) {
                String ssid = (String) status.next();

                try {
                    boolean removed = this.wifiPolicy.removeBlockedNetwork(ssid);
                    removeBlockedNetworkResult &= removed;
                    if (removed) {
                        AppLog.info("WifiPolicyMDMUtils", "removeBlockedNetwork [" + ssid + "] succeeded");
                    } else {
                        AppLog.info("WifiPolicyMDMUtils", "removeBlockedNetwork [" + ssid + "] failed");
                    }
                } catch (SecurityException e) {
                    AppLog.info("WifiPolicyMDMUtils", "SecurityException: " + e);
                }
            }
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
            removeBlockedNetworkResult = false;
        }

        // Any failed removal makes the result false. An empty block list returns true, and a
        // SecurityException from getBlockedNetworks returns false. A
        // SecurityException on one SSID keeps the previous result and moves on to the next SSID.
        return removeBlockedNetworkResult;
    }

    /**
     * Passes the Knox result straight through; only a SecurityException is turned into false.
     */
    public boolean clearWifiSsidsFromBlackList() {
        AppLog.info("WifiPolicyMDMUtils", "@clearWifiSsidsFromBlackList");

        try {
            return this.wifiPolicy.clearWifiSsidsFromBlackList();
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
            return false;
        }
    }

    /**
     * A SecurityException reports the restriction as inactive, so a false result cannot tell an
     * inactive restriction from a refused call.
     */
    public boolean isWifiSsidRestrictionActive() {
        AppLog.info("WifiPolicyMDMUtils", "@isWifiSsidRestrictionActive");

        try {
            return this.wifiPolicy.isWifiSsidRestrictionActive();
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
            return false;
        }
    }

    /**
     * Catches any Throwable, so a failing framework call shows up only as a false return and a log
     * entry.
     */
    public final boolean removeNetwork(int networkId) {
        boolean result = false;

        try {
            result = this.wifiManager.removeNetwork(networkId);
        } catch (Throwable e) {
            LogHelper.logThrowable(e, "WifiPolicyMDMUtils");
        }

        return result;
    }

    /**
     * Stores the whole map as one JSON string, for example {"Office":3} for a single entry,
     * replacing the earlier value. Device-protected storage keeps the value readable before the
     * user first unlocks the device.
     */
    public final void saveAddedNetworkInfo(Map<String, Integer> map) {
        Context context = DeviceInfo.getContext();
        SharedPreferences preference = context.createDeviceProtectedStorageContext().getSharedPreferences("WifiConfigPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        JSONObject detailsService = new JSONObject(map);
        String data = detailsService.toString();
        // The removal is applied on its own first; the later put on the same editor then writes
        // the new string under the key.
        editor.remove("ADDED_WIFI_NETWORK_INFO_KEY").apply();
        editor.putString("ADDED_WIFI_NETWORK_INFO_KEY", data);
        editor.apply();
    }

    public boolean setAutomaticConnectionToWifi(boolean enable) {
        AppLog.info("WifiPolicyMDMUtils", "@setAutomaticConnectionToWifi");

        try {
            boolean status = this.wifiPolicy.setAutomaticConnectionToWifi(enable);
            if (status) {
                AppLog.info("WifiPolicyMDMUtils", "setAutomaticConnectionToWifi succeeded");
                return true;
            }

            AppLog.info("WifiPolicyMDMUtils", "setAutomaticConnectionToWifi failed");
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
        }

        return false;
    }

    /**
     * Turns a security type name into a Knox level and applies it. The name must be non-null,
     * because hashCode is called on it and only SecurityException is caught. Matching is exact and
     * case-sensitive, so "wpa" matches no case.
     */
    public boolean setMinimumRequiredSecurityType(String securityType) {
        AppLog.info("WifiPolicyMDMUtils", "@setMinimumRequiredSecurity");
        int minimumRequiredSecurity = 0;

        try {
            label54: {
                // The hash picks a candidate branch and equals confirms it; a match breaks out of
                // label54 and skips the -1 assignment below.
                switch (securityType.hashCode()) {
                    case -1939469882:
                        if (securityType.equals("LEAP_PWD")) {
                            minimumRequiredSecurity = 3;
                            break label54;
                        }
                        break;
                    case -1505809689:
                        if (securityType.equals("FAST_PEAP")) {
                            minimumRequiredSecurity = 4;
                            break label54;
                        }
                        break;
                    case 85826:
                        if (securityType.equals("WEP")) {
                            minimumRequiredSecurity = 1;
                            break label54;
                        }
                        break;
                    case 86152:
                        if (securityType.equals("WPA")) {
                            minimumRequiredSecurity = 2;
                            break label54;
                        }
                        break;
                    case 2432586:
                        if (securityType.equals("OPEN")) {
                            minimumRequiredSecurity = 0;
                            break label54;
                        }
                        break;
                    case 751634853:
                        if (securityType.equals("TLS_TTLS_SIM_AKA_AKA-PRIME")) {
                            minimumRequiredSecurity = 5;
                            break label54;
                        }
                        break;
                }

                // Unknown security type
                minimumRequiredSecurity = -1;
            }

            // Second mapping: 0 to 4 pass through unchanged, 5 becomes 7, and -1 from an unknown
            // name becomes 1. For example, "TLS_TTLS_SIM_AKA_AKA-PRIME" gives 5 and then 7, while
            // "WPA2" gives -1 and then 1, the same level as WEP.
            switch (minimumRequiredSecurity) {
                case 0:
                    minimumRequiredSecurity = 0;
                    break;
                case 1:
                    minimumRequiredSecurity = 1;
                    break;
                case 2:
                    minimumRequiredSecurity = 2;
                    break;
                case 3:
                    minimumRequiredSecurity = 3;
                    break;
                case 4:
                    minimumRequiredSecurity = 4;
                    break;
                case 5:
                    minimumRequiredSecurity = 7;
                    break;
                default:
                   minimumRequiredSecurity = 1;
                   break;
            }

            // An unknown name still reaches Knox, as level 1, instead of being rejected.
            boolean status = this.wifiPolicy.setMinimumRequiredSecurity(minimumRequiredSecurity);
            if (status) {
                AppLog.info("WifiPolicyMDMUtils", "setMinimumRequiredSecurity succeeded");
                return true;
            }

            AppLog.info("WifiPolicyMDMUtils", "setMinimumRequiredSecurity failed");
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
        }

        return false;
    }

    /**
     * The log tags say setShowPassword, but the value goes to setPasswordHidden unchanged.
     */
    public boolean setPasswordHidden(boolean hidden) {
        AppLog.info("WifiPolicyMDMUtils", "@setShowPassword");

        try {
            boolean status = this.wifiPolicy.setPasswordHidden(hidden);
            if (status) {
                AppLog.info("WifiPolicyMDMUtils", "setShowPassword succeeded");
                return true;
            }

            AppLog.info("WifiPolicyMDMUtils", "setShowPassword failed");
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
        }

        return false;
    }

    /**
     * Returns nothing, so callers cannot tell whether Wi-Fi actually came up within the wait.
     */
    public final void enableWifi(WifiManager manager) {
        if (!manager.isWifiEnabled()) {
            AppLog.debug("WifiPolicyMDMUtils", "@setWifiEnable - enabling wifi");
            manager.setWifiEnabled(true);

            // Wait up to five times 500 ms for wifi to come up
            for(int retries = 5; !manager.isWifiEnabled() && retries-- != 0; ) {
                LogHelper.logWithValue("@setWifiEnable - Waiting for wifi enable :", retries, "WifiPolicyMDMUtils");

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppLog.debug("WifiPolicyMDMUtils", "@setWifiEnable - wifi is already enabled");
        }

    }

    public boolean setWifiStateChangeAllowed(boolean allowed) {
        AppLog.info("WifiPolicyMDMUtils", "@setWifiStateChangeAllowed");

        try {
            boolean status = this.wifiPolicy.setWifiStateChangeAllowed(allowed);
            if (status) {
                AppLog.info("WifiPolicyMDMUtils", "setWifiStateChangeAllowed succeeded");
                return true;
            }

            AppLog.info("WifiPolicyMDMUtils", "setWifiStateChangeAllowed failed");
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
        }

        return false;
    }

    /**
     * Returns the new network id, or -1 when the add fails. On API 30 and above it calls
     * addNetworkWithRandomizationState by reflection on a WifiPolicy from
     * EnterpriseDeviceManager.getInstance, which does not depend on the target mode chosen in the
     * constructor. randomizeAddress is used only on that path.
     */
    public int addNetwork(WifiConfiguration wifiConfig, boolean randomizeAddress) {
        int addNetworkResult = -1;

        if (ProfileParserUtils.isSdkAtLeast(30)) {
            WifiPolicy wifiPolicy = EnterpriseDeviceManager.getInstance(DeviceInfo.getContext()).getWifiPolicy();
            Method mthd = ProfileParserUtils.getMethodSafely(wifiPolicy.getClass(), "addNetworkWithRandomizationState", WifiConfiguration.class, boolean.class);
            try {
                addNetworkResult = (Integer) mthd.invoke(wifiPolicy, wifiConfig, randomizeAddress);
            } catch (Exception e){
                AppLog.error("WifiPolicyMDMUtils", LogHelper.createBuilder("Failed to add, trying with wifi manager").append(e.getMessage()).toString());
                addNetworkResult = this.wifiManager.addNetwork(wifiConfig);
            }
        } else {
            // Below API 30 only WifiManager is used, and any Throwable leaves the result at -1.
            try {
                addNetworkResult = this.wifiManager.addNetwork(wifiConfig);
            } catch (Throwable e) {
                LogHelper.logThrowable(e, "WifiPolicyMDMUtils");
            }
        }
        return addNetworkResult;
    }
}
