/*
 * Turns managed-configuration Bundles into policy model objects, rebuilds such Bundles from an XML
 * restrictions file, encrypts strings with a keystore key, and answers device, package, owner and
 * preference queries. The extract methods walk a Bundle's keys through a switch, fill one model
 * object per bundle and report unrecognised keys to the ManagedConfigParser singleton. Every one
 * except extractScannerConfig polls that singleton's hasError flag between keys and bundles, so
 * once an error is recorded the rest of the input is left unparsed and callers get partial or null
 * results. readRestrictions, readRestrictionEntry and advanceToChild recurse through nested entry
 * elements, while bundleToJson turns a Bundle into JSON. encryptData and decryptData share one
 * AndroidKeyStore key through getKeyStore and getOrCreateKey, and their Base64 wrappers map
 * failures to null.
 */
package app.profile.parser;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SemSystemProperties;
import android.os.UserManager;
import android.security.keystore.KeyGenParameterSpec;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Xml;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.reflection.ReflectionHelper;
import app.config.model.ManagedConfigParser;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.KPUBatteryOptimizationService;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexAppShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexFileCopy;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexLoadingLogo;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexUrlShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexWallpaper;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallDomainFilterRule;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.Rule;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PluginProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.ScannerProfile;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpDataSyncProfile;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPluginConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VPNParameters;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProxy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnTethering;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;



import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers for parsing policy profiles from bundles, keystore based encryption,
 * and device queries.
 */

public class ProfileParserUtils {
    public static ReflectionHelper cancelChecker;

    /**
     * Builds a map from configuration name to UcmPluginConfiguration, one entry per bundle in the
     * array. A null array gives null. A bundle without configUcmPluginName also gives null, and
     * any entries already built are dropped. Two bundles with the same name leave only the later
     * one in the map. Parsing stops early once ManagedConfigParser reports an error, so a returned
     * map may be partial, and hasError is what tells the caller so.
     */
    public static Map<String, UcmPluginConfiguration> extractUcmPluginConfigurations(
            Parcelable[] ucmPluginConfigurationsArr) {
        AppLog.info("UcmPluginConfigurationParser",
                "@extractUcmPluginConfigurationBundleArr");

        if (ucmPluginConfigurationsArr == null)
            return null;

        Map<String, UcmPluginConfiguration> ucmPluginConfigurations =
                new HashMap<String, UcmPluginConfiguration>();

        for (Parcelable parcelable : ucmPluginConfigurationsArr) {

            /* break loop if an error was found earlier */
            if (ManagedConfigParser.getInstance().hasError())
                break;

            // Each element is cast straight to Bundle. An element of another Parcelable type
            // throws ClassCastException here, which this method does not catch.
            Bundle configBundle = (Bundle) parcelable;
            UcmPluginConfiguration ucmPluginConfiguration = new UcmPluginConfiguration();

            Set<String> keys = configBundle.keySet();
            // The mandatory set is rebuilt for every bundle and holds only the name key, because
            // the name is what the result map is keyed by.
            Set<String> mandatoryKeys = new HashSet<>(
                    Arrays.asList("configUcmPluginName"));

            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys))
                return null;

            // value only carries the raw text of the three enum-valued keys below into valueOf. It
            // is overwritten before each use, so nothing carries over between keys.
            String value = "";
            for (String key : keys) {
                if (ManagedConfigParser.getInstance().hasError())
                    break;

                switch (key) {
                    case "configUcmPluginName":
                        ucmPluginConfiguration.setConfigName(configBundle.getString(key));
                        break;

                    case "configUcmPluginPackage":
                        ucmPluginConfiguration.setPackageName(configBundle.getString(key));
                        break;

                    case "configUcmPluginPurpose":
                        value = configBundle.getString(key);
                        UcmPluginConfiguration.PLUGIN_TYPE pluginType =
                                UcmPluginConfiguration.PLUGIN_TYPE.GENERAL_PURPOSE;
                        try {
                            // valueOf needs the exact constant name and is case-sensitive. An
                            // unknown name throws IllegalArgumentException and a missing string
                            // throws NullPointerException. Both are caught, leaving the
                            // GENERAL_PURPOSE default in place, so a typo silently becomes
                            // GENERAL_PURPOSE instead of an error.
                            pluginType = UcmPluginConfiguration.PLUGIN_TYPE.valueOf(value);
                        } catch (IllegalArgumentException | NullPointerException e) {
                            AppLog.error("UcmPluginConfigurationParser", "Unrecognized value");
                        }

                        ucmPluginConfiguration.setPurpose(pluginType);
                        break;


                    case "configUcmPluginCertList":
                        ucmPluginConfiguration.setCertAliasList(configBundle.getString(key));
                        break;

                    case "configUcmPluginLockedAccess":
                        // An absent or non-Bundle value gives null, and then none of the
                        // locked-access fields are set.
                        Bundle lockedAccessBundle = configBundle.getBundle(key);
                        if (lockedAccessBundle == null)
                            break;

                        LOOP_TO_PARSE_EACH_LOCKED_ACCESS_FIELD:
                        for (String lockedAccessKey : lockedAccessBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_LOCKED_ACCESS_FIELD;

                            switch (lockedAccessKey) {
                                case "configUcmPluginExemptApps":
                                    ucmPluginConfiguration.setExemptApps(
                                            lockedAccessBundle.getString(lockedAccessKey));
                                    break;

                                case "configUcmPluginAuthType":
                                    ucmPluginConfiguration.setAuthType(
                                            lockedAccessBundle.getBoolean(lockedAccessKey));
                                    break;

                                default:
                                    // Unknown keys inside the nested bundles are reported under
                                    // their own inner key name, without the parent key, so the
                                    // error does not say which sub-bundle held them.
                                    ManagedConfigParser.getInstance().addUnknownKeyError(lockedAccessKey);
                                    break;
                            }
                        }
                        break;

                    case "configUcmPluginPinProperties":
                        Bundle pinPropertiesBundle = configBundle.getBundle(key);
                        if (pinPropertiesBundle == null)
                            break;

                        // Same pattern as the locked-access block: the nested keys are read one by
                        // one, and the check for an earlier error sits at the top of each pass.
                        for (String pinPropertyKey : pinPropertiesBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break;

                            switch (pinPropertyKey) {
                                case "configUcmPluginPinTimeoutType":
                                    value = pinPropertiesBundle.getString(pinPropertyKey);
                                    UcmPluginConfiguration.PIN_TIMEOUT_TYPE pinTimeoutType =
                                            UcmPluginConfiguration.PIN_TIMEOUT_TYPE.NONE;
                                    try {
                                        // An unmatched or missing timeout type falls back to
                                        // PIN_TIMEOUT_TYPE.NONE. The timeout value below is kept
                                        // as a string and not validated here.
                                        pinTimeoutType = UcmPluginConfiguration.PIN_TIMEOUT_TYPE.valueOf(value);
                                    } catch (IllegalArgumentException | NullPointerException e) {
                                        AppLog.error("UcmPluginConfigurationParser",
                                                "Unrecognized value");
                                    }

                                    ucmPluginConfiguration.setPinTimeoutType(pinTimeoutType);
                                    break;

                                case "configUcmPluginPinTimeoutValue":
                                    ucmPluginConfiguration.setPinTimeoutValue(
                                            pinPropertiesBundle.getString(pinPropertyKey));
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(pinPropertyKey);
                                    break;
                            }
                        }
                        break;


                    case "configUcmPluginAccessControls":
                        Bundle accessControlsBundle = configBundle.getBundle(key);
                        if (accessControlsBundle == null)
                            break;

                        LOOP_TO_PARSE_EACH_ACCESS_CONTROL:
                        for (String accessControlKey : accessControlsBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_ACCESS_CONTROL;

                            switch (accessControlKey) {
                                case "configUcmPluginAccessType":
                                    value = accessControlsBundle.getString(accessControlKey);
                                    UcmPluginConfiguration.ACCESS_TYPE accessType =
                                            UcmPluginConfiguration.ACCESS_TYPE.UNRESTRICTED;
                                    try {
                                        // An unmatched or missing access type falls back to
                                        // ACCESS_TYPE.UNRESTRICTED, so a bad value widens access
                                        // rather than being rejected.
                                        accessType = UcmPluginConfiguration.ACCESS_TYPE.valueOf(value);
                                    } catch (IllegalArgumentException | NullPointerException e) {
                                        AppLog.error("UcmPluginConfigurationParser",
                                                "Unrecognized value");
                                    }

                                    ucmPluginConfiguration.setAccessType(accessType);
                                    break;

                                case "configUcmPluginWhitelistedApps":
                                    ucmPluginConfiguration.setUcmPluginConfigWhitelistApp(
                                            accessControlsBundle.getString(accessControlKey));
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(accessControlKey);
                                    break;
                            }
                        }

                        break;

                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            // The configuration is stored even when an error cut the key loop short. The hasError
            // check at the top of the outer loop then ends the walk over the array.
            // getConfigName() supplies the key, so a later bundle with the same name overwrites
            // this one.
            ucmPluginConfigurations.put(ucmPluginConfiguration.getConfigName(), ucmPluginConfiguration);
        }
        return ucmPluginConfigurations;
    }

    /**
     * Builds a tree from the bundles. Plugin name maps to a PluginProfile, whose peripheral map
     * goes from peripheral name to PeripheralProfile, whose set collects ScannerProfile objects.
     * Each bundle contributes one ScannerProfile, merged under the plugin and peripheral it names.
     * For example, two bundles naming plugin P and peripheral A yield one PluginProfile with one
     * PeripheralProfile whose set receives both scanner profiles. A null array, a null element or
     * a failed mandatory check gives null.
     */
    public static Map<String, PluginProfile> extractPeripheralProfiles(
            Parcelable[] peripheralConfigBundleArr) {
        if (peripheralConfigBundleArr == null)
            return null;
        Map<String, PluginProfile> finalPeripheralsMap = new HashMap<>();
        try {
            for (Parcelable bundleParcelable : peripheralConfigBundleArr) {

                // On an earlier error the map built so far is returned, which has the same effect
                // as breaking out of the loop.
                if (ManagedConfigParser.getInstance().hasError())
                    return finalPeripheralsMap;

                Bundle bundle = (Bundle) bundleParcelable;
                if (bundle == null) {
                    AppLog.info("PeripheralProfileParser",
                            "@extractPeripheralConfigBundleArray - null bundle!");
                    return null;
                }

                // The profile is created before the key loop so extractScannerConfig can fill it
                // in place. When no scanner key is present, the empty profile is still added to
                // the set below.
                ScannerProfile scannerProfile = new ScannerProfile();
                Set<String> mandatoryKeys = new HashSet<>();
                Set<String> keys = bundle.keySet();

                if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys))
                    return null;

                // Both names start as null. A bundle that lacks them is grouped under the null
                // key, which HashMap accepts.
                String pluginName = null;
                String peripheralName = null;

                for (String key : keys) {

                    if (ManagedConfigParser.getInstance().hasError())
                        break;

                    AppLog.info("PeripheralProfileParser",
                            "@extractPeripheralConfigBundleArray - parsing key : " + key);
                    switch (key) {
                        case "profilePeripheralPluginName":
                            pluginName = bundle.getString(key);
                            break;

                        case "profilePeripheralName":
                            peripheralName = bundle.getString(key);
                            break;

                        case "profilePeripheralScannerConfig":
                            extractScannerConfig(bundle.getBundle(key), scannerProfile);
                            break;

                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }

                // These fresh objects are only fallbacks. The branches below swap each one for the
                // already stored object when it exists, so repeated plugin and peripheral names
                // accumulate instead of overwriting.
                PluginProfile pluginProfile = new PluginProfile();
                Map<String, PeripheralProfile> peripheralProfilesMap = new HashMap<>();
                PeripheralProfile peripheralProfile = new PeripheralProfile();
                Set<ScannerProfile> scannerProfileset = new HashSet<>();

                if (!finalPeripheralsMap.containsKey(pluginName)) {
                    pluginProfile.setPeripheralPluginName(pluginName);
                } else {
                    pluginProfile = finalPeripheralsMap.get(pluginName);
                }

                /* reuse the plugin's existing peripheral map when there is one */
                if (pluginProfile.getPeripheralset() != null
                        && (peripheralProfilesMap = pluginProfile.getPeripheralset())
                        .containsKey(peripheralName)) {
                    // The peripheral is already known, so its existing profile, and with it its
                    // scanner set, is reused.
                    peripheralProfile = peripheralProfilesMap.get(peripheralName);
                } else {
                    // The assignment inside the condition above runs whenever the plugin already
                    // has a map, even when this peripheral is not in it. In that case the new
                    // PeripheralProfile goes into the existing map. Only a plugin with no map at
                    // all keeps the fresh HashMap.
                    peripheralProfile.setPeripheralName(peripheralName);
                    peripheralProfilesMap.put(peripheralName, peripheralProfile);
                }

                // Reusing the stored set means a second bundle for the same plugin and peripheral
                // appends its scanner profile rather than replacing the first one.
                if (peripheralProfile.getScannerSet() != null)
                    scannerProfileset = peripheralProfile.getScannerSet();

                scannerProfileset.add(scannerProfile);
                peripheralProfile.setScannerSet(scannerProfileset);

                // Setting the map and putting the plugin again changes nothing for objects that
                // were already stored, but it is what registers newly created ones.
                pluginProfile.setPeripheralProfileSet(peripheralProfilesMap);
                finalPeripheralsMap.put(pluginName, pluginProfile);
            }
        } catch (Exception e) {
            // Any exception, such as a ClassCastException from a non-Bundle element, ends parsing
            // here. The partial map is returned instead of null.
            e.printStackTrace();
        }
        return finalPeripheralsMap;
    }

    /**
     * Copies the scanner keys into the given profile in place; a null bundle leaves it untouched.
     * This method does not check hasError between keys, so every key is visited and each unknown
     * one is reported. Boolean keys that are absent or hold another type read as false through
     * Bundle.getBoolean, and string keys read as null.
     */
    public static void extractScannerConfig(Bundle scannerBundle, ScannerProfile scannerProfile) {
        if (null == scannerBundle)
            return;

        for (String scannerKey : scannerBundle.keySet()) {
            switch (scannerKey) {
                case "profilePeripheralScannerDataMode":
                    scannerProfile.setScannerDataMode(scannerBundle.getString(scannerKey));
                    break;
                case "profilePeripheralScannerBeepsound":
                    scannerProfile.setScannerBeepSound(scannerBundle.getBoolean(scannerKey));
                    break;
                case "profilePeripheralScannerCheckDuplicateBarcode":
                    scannerProfile.setScannerCheckDuplicate(scannerBundle.getBoolean(scannerKey));
                    break;
                case "profilePeripheralScannerTimeStamp":
                    scannerProfile.setScannerTimeStamp(scannerBundle.getBoolean(scannerKey));
                    break;
                case "profilePeripheralScannerConnectivityID":
                    scannerProfile.setScannerConnectivityID(scannerBundle.getString(scannerKey));
                    break;
                case "profilePeripheralScannerConnectivityType":
                    scannerProfile.setScannerConnectivityType(scannerBundle.getString(scannerKey));
                    break;
                case "profilePeripheralScannerPrefix":
                    scannerProfile.setScannerPrefix(scannerBundle.getString(scannerKey));
                    break;
                case "profilePeripheralScannerSuffix":
                    scannerProfile.setScannerSuffix(scannerBundle.getString(scannerKey));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(scannerKey);
                    break;
            }
        }
    }

    /**
     * To extract Wifi config from bundle.
     */
    public static Set<WifiConfig> extractWifiConfigs(Parcelable[] bundleArr) {
        // Returns one WifiConfig per bundle, collected in a HashSet. A null array, a null element
        // or a failed mandatory check gives null instead of a partial set.
        AppLog.info("WifiConfigParser",
                "@extractDeviceControlsWifiConfigBundleArray");
        if (bundleArr == null)
            return null;

        Set<WifiConfig> wifiConfigSet = new HashSet<WifiConfig>();
        for (Parcelable bundleParcelable : bundleArr) {

            /* break loop if unknown key error found earlier */
            if (ManagedConfigParser.getInstance().hasError())
                break;
            Bundle bundle = (Bundle) bundleParcelable;
            if (bundle == null) {
                AppLog.info("WifiConfigParser",
                        "@extractDeviceControlsWifiConfigBundleArray - null bundle!");
                // A single null element throws away every config already parsed.
                return null;
            }

            WifiConfig wifiConfig = new WifiConfig();
            Set<String> keys = bundle.keySet();
            Set<String> mandatoryKeys = new HashSet<>();

            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys))
                return null;

            LOOP_TO_PARSE_EACH_WIFI_CONFIG_FIELD:
            for (String key : keys) {

                /* break loop if unknown key error found earlier */
                if (ManagedConfigParser.getInstance().hasError())
                    break LOOP_TO_PARSE_EACH_WIFI_CONFIG_FIELD;

                AppLog.info("WifiConfigParser",
                        "@extractDeviceControlsWifiConfigBundleArray - parsing key : " + key);

                switch (key) {
                    case "profileDevControlsWifiConfigNetworkName":
                        wifiConfig.setWifiNetworkName(bundle.getString(key));
                        break;
                    case "profileDevControlsWifiConfigPassword":
                        wifiConfig.setWifiPassword(bundle.getString(key));
                        break;
                    case "profileDevControlsWifiConfigSecurityType":
                        WifiConfig.SECURITY_TYPE securityType = WifiConfig.SECURITY_TYPE.NONE;
                        try {
                            // An unmatched or missing security type leaves SECURITY_TYPE.NONE. The
                            // exception is logged, not reported to ManagedConfigParser.
                            securityType = WifiConfig.SECURITY_TYPE.valueOf(bundle.getString(key));
                        } catch (IllegalArgumentException | NullPointerException iae) {
                            iae.printStackTrace();
                            AppLog.error("WifiConfigParser", iae.getMessage());
                        }
                        wifiConfig.setSecurityType(securityType);
                        break;
                    case "profileDevControlsWifiConfigSkipRandomization":
                        wifiConfig.setSkipMacRandomization(bundle.getBoolean(key));
                        break;
                    case "profileDevControlsWifiConfigEnterprise":
                        // This nested switch has no default branch. Unrecognised enterprise keys
                        // are therefore skipped without being reported, unlike the top-level keys
                        // of this bundle.
                        Bundle enterpriseBundle = bundle.getBundle(key);
                        if (enterpriseBundle == null)
                            break;
                        LOOP_TO_PARSE_EACH_WIFI_CONFIG_ENTERPRISE_FIELD:
                        for (String enterpriseKey : enterpriseBundle.keySet()) {

                            /* break loop if an error was found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_WIFI_CONFIG_ENTERPRISE_FIELD;

                            switch (enterpriseKey) {
                                case "profileDevControlsWifiConfigCACertAlias":
                                    wifiConfig.setCaCertAlias(enterpriseBundle.getString(enterpriseKey));
                                    break;
                                case "profileDevControlsWifiConfigUserCertAlias":
                                    wifiConfig.setUserCertAlias(enterpriseBundle.getString(enterpriseKey));
                                    break;
                                case "profileDevControlsWifiConfigEnterpriseIdentity":
                                    wifiConfig.setIdentity(enterpriseBundle.getString(enterpriseKey));
                                    break;
                                case "profileDevControlsWifiConfigPhase2Auth":
                                    WifiConfig.PHASE_2_AUTH_TYPE phase2AuthType = WifiConfig.PHASE_2_AUTH_TYPE.MSCHAPV2; // set default mschapv2
                                    try {
                                        phase2AuthType = WifiConfig.PHASE_2_AUTH_TYPE.valueOf(
                                                enterpriseBundle.getString(enterpriseKey));
                                    } catch (IllegalArgumentException | NullPointerException iae) {
                                        iae.printStackTrace();
                                        AppLog.error("WifiConfigParser", iae.getMessage());
                                    }
                                    wifiConfig.setPhase2Auth(phase2AuthType);
                                    break;
                                case "profileDevControlsWifiConfigEnterpriseEAP":
                                    // PEAP is kept when the EAP text does not name a constant
                                    // exactly, and the same fallback pattern gives MSCHAPV2 for
                                    // phase 2 above.
                                    WifiConfig.EAP_TYPE eapType = WifiConfig.EAP_TYPE.PEAP; // set default peap
                                    try {
                                        eapType = WifiConfig.EAP_TYPE.valueOf(
                                                enterpriseBundle.getString(enterpriseKey));
                                    } catch (IllegalArgumentException | NullPointerException iae) {
                                        iae.printStackTrace();
                                        AppLog.error("WifiConfigParser", iae.getMessage());
                                    }
                                    wifiConfig.setEapType(eapType);
                                    break;
                            }
                        }
                        break;

                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            // The config is added after its key loop even if an error stopped that loop early.
            // HashSet membership uses WifiConfig's equals and hashCode, so two configs equal under
            // those collapse into one entry.
            wifiConfigSet.add(wifiConfig);
        }
        return wifiConfigSet;
    }

    /**
     * Builds one VpnProfile per bundle. Plain keys go straight onto the profile. Each vendor
     * sub-bundle is read into local variables and handed to one VPNParameters.Builder call, and
     * proxy and USB tethering settings become their own objects. A null array gives null. A bundle
     * missing profileVpnName or profileVpnVendor also gives null, and the profiles already built
     * are discarded.
     */
    public static Set<VpnProfile> extractVpnProfiles(Parcelable[] bundleArr) {
        if (bundleArr == null)
            return null;
        AppLog.info("VpnConfigurationParser", "@extractVpnProfilesBundleArr");

        Set<VpnProfile> vpnProfiles = new HashSet<VpnProfile>();
        for (Parcelable bundleParcelable : bundleArr) {

            /* break loop if an error was found earlier */
            if (ManagedConfigParser.getInstance().hasError())
                break;
            Bundle bundle = (Bundle) bundleParcelable;

            VpnProfile vpnProfile = new VpnProfile();

            Set<String> keys = bundle.keySet();
            Set<String> mandatoryKeys = new HashSet<>();
            mandatoryKeys.add("profileVpnName");
            mandatoryKeys.add("profileVpnVendor");
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys))
                return null;

            // There is one builder per bundle and build() runs once after all keys. A bundle
            // holding several vendor sub-bundles therefore passes all of their values to the same
            // builder, whatever order the keys come in.
            VPNParameters.Builder vpnParamsBuilder = new VPNParameters.Builder();
            // vpnTethering stays null unless a profileVpnUSBTethering bundle is present. It is
            // attached to the profile only after the key loop.
            VpnTethering vpnTethering = null;

            LOOP_TO_PARSE_EACH_VPN_FIELD:
            for (String key : keys) {

                /* break loop if unknown key error found earlier */
                if (ManagedConfigParser.getInstance().hasError())
                    break LOOP_TO_PARSE_EACH_VPN_FIELD;

                switch (key) {
                    case "profileVpnName":
                        vpnProfile.setProfileName(bundle.getString(key));
                        break;

                    case "profileVpnVendor":
                        vpnProfile.setVendor(bundle.getString(key));
                        break;

                    case "profileVpnAddUidpid":
                        vpnProfile.setAddUidPid(bundle.getBoolean(key));
                        break;

                    case "profileVpnHost":
                        vpnProfile.setHost(bundle.getString(key));
                        break;

                    case "profileVpnVpntype":
                        vpnProfile.setConnectionType(bundle.getString(key));
                        break;

                    case "profileVpnCiscoParams":
                        Bundle ciscoBundle = bundle.getBundle(key);
                        if (ciscoBundle == null)
                            break;
                        // The locals start as null, so absent sub-keys reach the builder as null.
                        // The builder call happens even for an empty sub-bundle.
                        String ciscoUserGroup = null;
                        String ciscoAuth = null;
                        String ciscoIkeIdentity = null;
                        String ciscoCertAlias = null;
                        LOOP_TO_PARSE_EACH_VPN_CISCO_FIELD:
                        for (String ciscoKey : ciscoBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_VPN_CISCO_FIELD;

                            switch (ciscoKey) {
                                case "profileVpnCiscoAuth":
                                    ciscoAuth = ciscoBundle.getString(ciscoKey);
                                    break;

                                case "profileVpnCiscoIkeIdentity":
                                    ciscoIkeIdentity = ciscoBundle.getString(ciscoKey);
                                    break;

                                case "profileVpnCiscoUsergroup":
                                    ciscoUserGroup = ciscoBundle.getString(ciscoKey);
                                    break;

                                case "profileVpnCiscoCertAlias":
                                    ciscoCertAlias = ciscoBundle.getString(ciscoKey);
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(ciscoKey);
                                    break;
                            }
                        }
                        vpnParamsBuilder.CiscoVPNParameters(ciscoAuth, ciscoIkeIdentity, ciscoCertAlias,
                                ciscoUserGroup);
                        break;

                    case "profileVpnPulseSec":
                        Bundle pulseSecBundle = bundle.getBundle(key);
                        if (pulseSecBundle == null)
                            break;
                        String pulseSecRsaSToken = null;
                        String pulseSecSnetSToken = null;
                        // The two flags default to false when their keys are absent, the same as
                        // Bundle.getBoolean would give.
                        boolean pulseSecRetry = false;
                        String pulseSecRealm = null;
                        String pulseSecRole = null;
                        String pulseSecCertAlias = null;
                        boolean pulseSecSilentAuth = false;
                        LOOP_TO_PARSE_EACH_VPN_PULSE_SEC_FIELD:
                        for (String pulseSecKey : pulseSecBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_VPN_PULSE_SEC_FIELD;

                            switch (pulseSecKey) {
                                case "profileVpnPulseSecRealm":
                                    pulseSecRealm = pulseSecBundle.getString(pulseSecKey);
                                    break;

                                case "profileVpnPulseSecRole":
                                    pulseSecRole = pulseSecBundle.getString(pulseSecKey);
                                    break;

                                case "profileVpnPulseSecCertAlias":
                                    pulseSecCertAlias = pulseSecBundle.getString(pulseSecKey);
                                    break;

                                case "profileVpnPulseSecRsaSToken":
                                    pulseSecRsaSToken = pulseSecBundle.getString(pulseSecKey);
                                    break;

                                case "profileVpnPulseSecSnetSToken":
                                    pulseSecSnetSToken = pulseSecBundle.getString(pulseSecKey);
                                    break;

                                case "profileVpnPulseSecRetry":
                                    pulseSecRetry = pulseSecBundle.getBoolean(pulseSecKey);
                                    break;

                                case "profileVpnPulseSecSilentAuth":
                                    pulseSecSilentAuth = pulseSecBundle.getBoolean(pulseSecKey);
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(pulseSecKey);
                                    break;

                            }
                        }
                        vpnParamsBuilder.PulseSecVPNParameters(pulseSecRealm, pulseSecRole, pulseSecCertAlias,
                                pulseSecRsaSToken, pulseSecSnetSToken, pulseSecRetry, pulseSecSilentAuth);
                        break;

                    case "profileVpnSectraMobile":
                        Bundle sectraBundle = bundle.getBundle(key);
                        if (sectraBundle == null)
                            break;
                        Set<String> sectraKeys = sectraBundle.keySet();
                        // The DTLS tunnel flag defaults to TRUE when its key is absent, unlike the
                        // other vendor flags here, which default to false.
                        Boolean sectraDtlsTunnel = Boolean.TRUE;
                        String sectraTcpKeepAlive = null;
                        String sectraDtlsInactivityTimeout = null;
                        String sectraBaseUrl = null;
                        String sectraMtuSize = null;
                        String sectraDiffService = null;
                        LOOP_TO_PARSE_EACH_SECTRA_MOBILE_FIELD:
                        for (String sectraKey : sectraKeys) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_SECTRA_MOBILE_FIELD;

                            switch (sectraKey) {
                                case "profileVpnSectraMobileBaseUrl":
                                    sectraBaseUrl = sectraBundle.getString(sectraKey);
                                    break;

                                case "profileVpnSectraMobileMTUSize":
                                    sectraMtuSize = sectraBundle.getString(sectraKey);
                                    break;

                                case "profileVpnSectraMobileDiffService":
                                    sectraDiffService = sectraBundle.getString(sectraKey);
                                    break;

                                case "profileVpnSectraMobileDTLSTunnel":
                                    sectraDtlsTunnel = sectraBundle.getBoolean(sectraKey);
                                    break;

                                case "profileVpnSectraMobileTCPKeepAlive":
                                    sectraTcpKeepAlive = sectraBundle.getString(sectraKey);
                                    break;
                                case "profileVpnSectraMobileDTLSInactivityTimeout":
                                    sectraDtlsInactivityTimeout = sectraBundle.getString(sectraKey);
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(sectraKey);
                                    break;
                            }
                        }
                        vpnParamsBuilder.SectraVPNParameters(sectraBaseUrl, sectraMtuSize, sectraDiffService,
                                sectraDtlsTunnel, sectraTcpKeepAlive, sectraDtlsInactivityTimeout);
                        break;

                    /* extract net motion vpn parameters */
                    case "profileVpnNetMotion":
                        Bundle netMotionBundle = bundle.getBundle(key);
                        if (netMotionBundle == null)
                            break;

                        Set<String> netMotionKeys = netMotionBundle.keySet();
                        String userName = null;
                        String password = null;
                        String domain = null;
                        // Server validation defaults to false when the key is absent.
                        Boolean validateServer = false;
                        String certAlias = null;
                        String devCertAlias = null;
                        String serverSuffix = null;
                        String deviceName = null;

                        LOOP_TO_PARSE_EACH_VPN_NET_MOTION_FIELD:
                        for (String netMotionKey : netMotionKeys) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_VPN_NET_MOTION_FIELD;

                            switch (netMotionKey) {
                                case "profileVpnNetMotionUserName":
                                    userName = netMotionBundle.getString(netMotionKey);
                                    break;

                                case "profileVpnNetMotionPassword":
                                    password = netMotionBundle.getString(netMotionKey);
                                    break;

                                case "profileVpnNetMotionDomain":
                                    domain = netMotionBundle.getString(netMotionKey);
                                    break;

                                case "profileVpnNetMotionValidateServer":
                                    validateServer = netMotionBundle.getBoolean(netMotionKey);
                                    break;

                                case "profileVpnNetMotionCertAlias":
                                    certAlias = netMotionBundle.getString(netMotionKey);
                                    break;

                                case "profileVpnNetMotionDevCertAlias":
                                    devCertAlias = netMotionBundle.getString(netMotionKey);
                                    break;

                                case "profileVpnNetMotionServerSuffix":
                                    serverSuffix = netMotionBundle.getString(netMotionKey);
                                    break;

                                case "profileVpnNetMotionDeviceName":
                                    deviceName = netMotionBundle.getString(netMotionKey);
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(netMotionKey);
                                    break;
                            }
                        }
                        vpnParamsBuilder.NetMotionVPNParameters(userName, password,
                                domain, validateServer, certAlias, devCertAlias,
                                serverSuffix, deviceName);
                        break;

                    case "profileVpnProxy":
                        Bundle vpnProxyBundle = bundle.getBundle(key);
                        VpnProxy vpnProxy = null;

                        // Proxy keys are read only when profileVpnProxyIsEnabled is true. A
                        // missing bundle or a false or missing flag leaves vpnProxy null, and that
                        // null is still set on the profile.
                        if (vpnProxyBundle != null && vpnProxyBundle.getBoolean("profileVpnProxyIsEnabled")) {
                            VpnProxy.Builder vpnProxyBuilder = new VpnProxy.Builder();
                            LOOP_TO_PARSE_EACH_VPN_PROXY_FIELD:
                            for (String vpnProxyKey : vpnProxyBundle.keySet()) {

                                /* break loop if unknown key error found earlier */
                                if (ManagedConfigParser.getInstance().hasError())
                                    break LOOP_TO_PARSE_EACH_VPN_PROXY_FIELD;

                                switch (vpnProxyKey) {
                                    case "profileVpnProxyPort":
                                    case "profileVpnProxyServer":
                                        // Either of the two keys triggers serverInfo with both
                                        // values read directly from the bundle. When both keys
                                        // exist the call runs twice with the same arguments, and
                                        // an absent partner value reaches the builder as null.
                                        vpnProxyBuilder.serverInfo(
                                                vpnProxyBundle.getString("profileVpnProxyServer"),
                                                vpnProxyBundle.getString("profileVpnProxyPort"));
                                        break;

                                    case "profileVpnProxyUsername":
                                    case "profileVpnProxyPassword":
                                        // Same paired read as for server and port: username and
                                        // password are always passed together, so their key order
                                        // does not matter.
                                        vpnProxyBuilder.credentials(
                                                vpnProxyBundle.getString("profileVpnProxyUsername"),
                                                vpnProxyBundle.getString("profileVpnProxyPassword"));
                                        break;

                                    case "profileVpnProxyAuthtype":
                                        vpnProxyBuilder.authType(vpnProxyBundle.getString(vpnProxyKey));
                                        break;

                                    case "profileVpnProxyPac":
                                        vpnProxyBuilder.pacConfig(vpnProxyBundle.getString(vpnProxyKey));
                                        break;

                                    case "profileVpnProxyIsEnabled":
                                        break;

                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(vpnProxyKey);
                                        break;
                                }
                            }
                            vpnProxy = vpnProxyBuilder.build();
                        }
                        vpnProfile.setVpnProxy(vpnProxy);
                        break;

                    case "profileVpnBuiltin":
                        Bundle builtInBundle = bundle.getBundle(key);

                        String builtinAuthType = null;
                        String builtinAutoRetry = null;
                        String builtinIdentifier = null;
                        String builtinPsk = null;
                        String builtinUsercert = null;
                        String builtinCacert = null;
                        String builtinServercert = null;
                        String builtinOcspUrl = null;
                        if (builtInBundle == null)
                            break;

                        LOOP_TO_PARSE_EACH_VPN_BUILT_IN_FIELD:
                        for (String builtinKey : builtInBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_VPN_BUILT_IN_FIELD;

                            switch (builtinKey) {
                                case "profileVpnBuiltinAuthType":
                                    builtinAuthType = builtInBundle.getString(builtinKey);
                                    break;

                                case "profileVpnBuiltinAutoRetry":
                                    builtinAutoRetry = builtInBundle.getString(builtinKey);
                                    break;

                                case "profileVpnBuiltinIdentifier":
                                    builtinIdentifier = builtInBundle.getString(builtinKey);
                                    break;

                                case "profileVpnBuiltinPsk":
                                    builtinPsk = builtInBundle.getString(builtinKey);
                                    break;

                                case "profileVpnBuiltinUserCert":
                                    builtinUsercert = builtInBundle.getString(builtinKey);
                                    break;
                                case "profileVpnBuiltinCaCert":
                                    builtinCacert = builtInBundle.getString(builtinKey);
                                    break;

                                case "profileVpnBuiltinServerCert":
                                    builtinServercert = builtInBundle.getString(builtinKey);
                                    break;

                                case "profileVpnBuiltinOcspUrl":
                                    builtinOcspUrl = builtInBundle.getString(builtinKey);
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(builtinKey);
                                    break;
                            }
                        }
                        vpnParamsBuilder.BuiltinVPNParameters(builtinAuthType, builtinAutoRetry, builtinIdentifier, builtinPsk,
                                builtinUsercert, builtinCacert, builtinServercert, builtinOcspUrl);
                        break;

                    case "profileVpnUSBTethering":
                        Bundle usbTetheringBundle = bundle.getBundle(key);
                        if (usbTetheringBundle == null) {
                            vpnTethering = null;
                            break;
                        }

                        // A tethering object is created whenever the sub-bundle exists. When the
                        // enable flag is false or missing, the object stays disabled, no
                        // certificate fields are read, and its keys are not checked for unknown
                        // names.
                        vpnTethering = new VpnTethering();
                        vpnTethering.setEnabled(usbTetheringBundle.getBoolean(
                                "profileVpnUSBTetheringIsEnabled"));
                        if (vpnTethering.isEnabled()) {
                            LOOP_TO_PARSE_EACH_VPN_USB_TETHERING_FIELD:
                            for (String vpnTetheringKey : usbTetheringBundle.keySet()) {

                                /* break loop if unknown key error found earlier */
                                if (ManagedConfigParser.getInstance().hasError())
                                    break LOOP_TO_PARSE_EACH_VPN_USB_TETHERING_FIELD;

                                switch (vpnTetheringKey) {
                                    case "profileVpnUSBTetheringIsEnabled":
                                        break;
                                    case "profileVpnUSBTetheringCACert":
                                        vpnTethering.setCaCert(usbTetheringBundle.getString(vpnTetheringKey));
                                        break;
                                    case "profileVpnUSBTetheringUserCert":
                                        vpnTethering.setUserCert(usbTetheringBundle.getString(vpnTetheringKey));
                                        break;
                                    case "profileVpnUSBTetheringUserCertPwd":
                                        vpnTethering.setUserCertPwd(usbTetheringBundle.getString(vpnTetheringKey));
                                        break;
                                    // The whitelist key is accepted so it is not reported, but its
                                    // value is not stored anywhere.
                                    case "profileVpnUSBTetheringWhitelist":
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(vpnTetheringKey);
                                        break;
                                }
                            }
                        }
                        break;

                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }

            // The parameters are built after every key, so vendor values gathered in any key order
            // are all included.
            vpnProfile.setVPNParameters(vpnParamsBuilder.build());
            if (vpnTethering != null) {
                // The profile name is copied onto the tethering object only here because the
                // Bundle's key order is not controlled by this code, so profileVpnName may be read
                // after profileVpnUSBTethering.
                vpnTethering.setProfileName(vpnProfile.getProfileName());
                vpnProfile.setVpnUsbTethering(vpnTethering);
            }
            vpnProfiles.add(vpnProfile);
        }

        return vpnProfiles;
    }

    /**
     * To extract RCP Configurations from bundle.
     */
    public static List<RcpDataSyncProfile> extractRcpProfiles(
            Parcelable[] rcpConfigBundleArr) {
        // Returns a list with one RcpDataSyncProfile per bundle, in array order; only a null array
        // gives null. Unlike the other array extractors, it has no mandatory keys and no check for
        // null elements.
        AppLog.info("RcpConfigurationParser", "@extractRcpConfigurationsBundleArr");
        if (rcpConfigBundleArr == null)
            return null;
        List<RcpDataSyncProfile> rcpDataSyncProfiles = new ArrayList<>();
        for (Parcelable bundleParcelable : rcpConfigBundleArr) {

            /* break loop if unknown key error found earlier */
            if (ManagedConfigParser.getInstance().hasError())
                break;

            Bundle bundle = (Bundle) bundleParcelable;
            RcpDataSyncProfile rcpDataSyncProfile = new RcpDataSyncProfile();

            LOOP_TO_PARSE_EACH_RCP_PROFILE_FIELD:
            for (String key : bundle.keySet()) {

                /* break loop if unknown key error found earlier */
                if (ManagedConfigParser.getInstance().hasError())
                    break LOOP_TO_PARSE_EACH_RCP_PROFILE_FIELD;

                switch (key) {
                    case "profileRCPAllowChangeSyncPolicy":
                        rcpDataSyncProfile.setAllowChangeSyncPolicy(bundle.getBoolean(key));
                        break;

                    case "profileRCPDataSyncProperty":
                        Bundle rcpDataSyncPropertyBundle = bundle.getBundle(key);
                        if (rcpDataSyncPropertyBundle == null)
                            break;
                        LOOP_TO_PARSE_EACH_RCP_DATA_SYNC_PROPERTY_FIELD:
                        for (String rcpDataSyncPropertyKey : rcpDataSyncPropertyBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_RCP_DATA_SYNC_PROPERTY_FIELD;

                            switch (rcpDataSyncPropertyKey) {
                                case "profileRCPDataSyncPropertyName":
                                    rcpDataSyncProfile.setDataSyncPropertyName(
                                            rcpDataSyncPropertyBundle.getString(rcpDataSyncPropertyKey));
                                    break;
                                case "profileRCPCustomPropertyName":
                                    rcpDataSyncProfile.setCustomDataSyncPropertyName(
                                            rcpDataSyncPropertyBundle.getString(rcpDataSyncPropertyKey));
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(rcpDataSyncPropertyKey);
                                    break;
                            }
                        }

                        break;

                    case "profileRCPApplications":
                        Bundle rcpApplicationsBundle = bundle.getBundle(key);
                        if (rcpApplicationsBundle == null)
                            break;
                        LOOP_TO_PARSE_EACH_RCP_APPLICATIONS_FIELD:
                        for (String rcpApplicationKey : rcpApplicationsBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_PARSE_EACH_RCP_APPLICATIONS_FIELD;

                            switch (rcpApplicationKey) {
                                case "profileRCPCustomAppName":
                                    rcpDataSyncProfile.setCustomApplicationName(
                                            rcpApplicationsBundle.getString(rcpApplicationKey));
                                    break;
                                case "profileRCPApplicationNames":
                                    String[] rcpAppArr = rcpApplicationsBundle.getStringArray(
                                            rcpApplicationKey);
                                    // A missing or empty array leaves the application names unset
                                    // rather than setting an empty array.
                                    if (rcpAppArr != null && rcpAppArr.length > 0) {
                                        rcpDataSyncProfile.setApplicationNames(rcpAppArr);
                                    }
                                    break;

                                // Unknown keys inside profileRCPApplications are ignored without
                                // an error, while unknown keys in the data sync property bundle
                                // above are reported.
                                default:
                                    break;
                            }
                        }
                        break;

                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            rcpDataSyncProfiles.add(rcpDataSyncProfile);
        }

        return rcpDataSyncProfiles;
    }

    /**
     * To extract Firewall configurations from bundle.
     */
    public static FirewallPolicy extractFirewallPolicy(Bundle policyBundle) {
        // Collects allow, deny, reroute and reroute-exception rules into one list and domain
        // filters into another, then sets both on the policy even when they are empty. Rules are
        // appended in the iteration order of the Bundle's key set, so the order of the categories
        // within the list is not fixed by this code. Only a null bundle gives null.
        AppLog.info("FirewallConfigProfileParser",
                "@extractFirewallPolicyBundle");

        if (policyBundle == null) {
            AppLog.info("FirewallConfigProfileParser",
                    "@extractFirewallPolicyBundle - null bundle!");
            return null;
        }

        FirewallPolicy firewallPolicy = new FirewallPolicy();
        Set<String> keys = policyBundle.keySet();

        List<Rule> firewallRulesList = new ArrayList<Rule>();
        List<FirewallDomainFilterRule> firewallDomainFilterRulesList =
                new ArrayList<FirewallDomainFilterRule>();
        for (String key : keys) {

            /* break loop if an error was found earlier */
            if (ManagedConfigParser.getInstance().hasError())
                break;

            AppLog.info("FirewallConfigProfileParser",
                    "@extractFirewallPolicyBundle - parsing key : " + key);

            switch (key) {
                case "profileFirewallConfigurationName":
                    firewallPolicy.setConfiguration2Name(policyBundle.getString(key));
                    break;

                case "profileFirewallDomainFilterPriority":
                    firewallPolicy.setDomainFilterPriority(policyBundle.getBoolean(key));
                    break;

                case "profileFirewallRerouteExceptions":
                    // A missing or empty array is only logged; the category then adds no rules to
                    // the list.
                    Parcelable[] firewallRerouteExceptionsArr = policyBundle.getParcelableArray(key);
                    if (firewallRerouteExceptionsArr != null
                            && firewallRerouteExceptionsArr.length > 0) {
                        firewallRulesList.addAll(extractFirewallRerouteExceptions(
                                firewallRerouteExceptionsArr));
                    } else {
                        AppLog.info("FirewallConfigProfileParser",
                                "@extractFirewallPolicyBundle - firewallRerouteExceptions is empty");
                    }
                    break;

                case "profileFirewallRerouteRules":
                    Parcelable[] firewallRerouteRulesArr = policyBundle.getParcelableArray(key);
                    if (firewallRerouteRulesArr != null && firewallRerouteRulesArr.length > 0) {
                        firewallRulesList.addAll(extractFirewallRerouteRules(
                                firewallRerouteRulesArr));
                    } else {
                        AppLog.info("FirewallConfigProfileParser",
                                "@extractFirewallPolicyBundle - firewallRerouteRules is empty");
                    }
                    break;

                case "profileFirewallAllowRules":
                    Parcelable[] firewallAllowRulesArr = policyBundle.getParcelableArray(key);
                    if (firewallAllowRulesArr != null && firewallAllowRulesArr.length > 0) {
                        firewallRulesList.addAll(extractFirewallAllowRules(
                                firewallAllowRulesArr));
                    } else {
                        AppLog.info("FirewallConfigProfileParser",
                                "@extractFirewallPolicyBundle - firewallAllowRules is empty");
                    }
                    break;

                case "profileFirewallDenyRules":
                    Parcelable[] firewallDenyRulesArr = policyBundle.getParcelableArray(key);
                    if (firewallDenyRulesArr != null
                            && firewallDenyRulesArr.length > 0) {
                        firewallRulesList.addAll(extractFirewallDenyRules(
                                firewallDenyRulesArr));
                    } else {
                        AppLog.info("FirewallConfigProfileParser",
                                "@extractFirewallPolicyBundle - firewallDenyRules is empty");
                    }
                    break;

                case "profileFirewallDomainFilters":
                    Parcelable[] firewallDomainFiltersArr = policyBundle.getParcelableArray(key);
                    if (firewallDomainFiltersArr != null && firewallDomainFiltersArr.length > 0) {
                        firewallDomainFilterRulesList.addAll(
                                extractFirewallDomainFilters(firewallDomainFiltersArr));
                    } else {
                        AppLog.info("FirewallConfigProfileParser",
                                "@extractFirewallPolicyBundle - firewallDomainFilters is empty");
                    }
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        // Both lists are set after the loop, so rules parsed before an error stopped it are kept
        // on the returned policy.
        firewallPolicy.setFirewallRules(firewallRulesList);
        firewallPolicy.setDomainFilterRules(firewallDomainFilterRulesList);

        return firewallPolicy;
    }

    /**
     * Turns each deny bundle into a DENY Rule. A bundle is accepted only when every key it has is
     * one of the five deny keys; an empty bundle passes but is then skipped for lacking an IP. At
     * the first bundle with any other key, each foreign key is reported and parsing stops, keeping
     * the rules already built.
     */
    private static List<Rule> extractFirewallDenyRules(Parcelable[] firewallDenyRulesArr) {
        AppLog.info("FirewallConfigProfileParser", "@extractFirewallDenyRules");
        List<Rule> denyRulesList = new ArrayList<Rule>();

        String[] firewallDenyRuleKeysArr = {
                "profileFirewallDenyRuleIp",
                "profileFirewallDenyRulePort",
                "profileFirewallDenyRulePortLocation",
                "profileFirewallDenyRuleNetwork",
                "profileFirewallDenyRuleApp"};

        Bundle firewallDenyRuleBundle;
        Set<String> keys;
        List<String> firewallDenyRuleKeysList = Arrays.asList(firewallDenyRuleKeysArr);

        // These are declared outside the loop, but every one is reassigned for each accepted
        // bundle, so no value carries over from the previous rule.
        String ruleIp = null;
        String rulePort = null;
        String rulePortLocation = null;
        String ruleNetwork = null;
        String ruleApplication = null;
        for (int i = 0; i < firewallDenyRulesArr.length
                && !ManagedConfigParser.getInstance().hasError(); i++) {
            AppLog.info("FirewallConfigProfileParser", "@extractFirewallDenyRules - #" + i);

            firewallDenyRuleBundle = (Bundle) firewallDenyRulesArr[i];
            keys = firewallDenyRuleBundle.keySet();

            // containsAll checks the bundle's keys against the allowed list, not the other way
            // round. A bundle holding only the IP and port keys passes; one that adds any other
            // key fails.
            if (firewallDenyRuleKeysList.containsAll(keys)) {

                ruleIp = firewallDenyRuleBundle.getString(
                        "profileFirewallDenyRuleIp");
                rulePort = firewallDenyRuleBundle.getString(
                        "profileFirewallDenyRulePort");
                // The getString default covers an absent key and the isEmpty check below covers an
                // empty value, so both end as ALL.
                rulePortLocation = firewallDenyRuleBundle.getString(
                        "profileFirewallDenyRulePortLocation",
                        Firewall.PortLocation.ALL.name());
                if (TextUtils.isEmpty(rulePortLocation)) {
                    rulePortLocation = Firewall.PortLocation.ALL.name();
                }
                ruleNetwork = firewallDenyRuleBundle.getString("profileFirewallDenyRuleNetwork");
                if (TextUtils.isEmpty(ruleNetwork)) {
                    ruleNetwork = Firewall.NetworkInterface.ALL_NETWORKS.name();
                }
                ruleApplication = firewallDenyRuleBundle.getString("profileFirewallDenyRuleApp");

                // A rule without an IP is skipped with continue, so later bundles are still
                // parsed, unlike the foreign-key case, which breaks.
                if (TextUtils.isEmpty(ruleIp)) {
                    AppLog.info("FirewallConfigProfileParser",
                            "extractFirewallDenyRules-Skipping empty fields for hostname");
                    continue;
                }

                Rule.Builder ruleBuilder = new Rule.Builder();
                // valueOf needs the exact enum constant names. Text that names no constant throws
                // IllegalArgumentException, which is not caught here or in extractFirewallPolicy.
                ruleBuilder.ruleType(FirewallRule.RuleType.DENY)
                        .hostInfo(ruleIp, rulePort)
                        .connectionInfo(Firewall.NetworkInterface.valueOf(ruleNetwork),
                                Firewall.PortLocation.valueOf(rulePortLocation))
                        .application(ruleApplication);

                denyRulesList.add(ruleBuilder.build());

            } else {
                // Known keys pass through silently here, so only the foreign ones are reported.
                for (String key : keys) {
                    switch (key) {
                        case "profileFirewallDenyRuleIp":
                        case "profileFirewallDenyRulePort":
                        case "profileFirewallDenyRulePortLocation":
                        case "profileFirewallDenyRuleNetwork":
                        case "profileFirewallDenyRuleApp":
                            break;

                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }
                /* stop parsing further rules after unknown keys */
                break;
            }
        }

        return denyRulesList;
    }

    /**
     * Same flow as extractFirewallDenyRules but with the allow keys and RuleType.ALLOW. Here the
     * port location is read without a getString default. The isEmpty check still maps both absent
     * and empty values to ALL, so the outcome matches the deny path.
     */
    private static List<Rule> extractFirewallAllowRules(Parcelable[] firewallAllowRulesArr) {
        AppLog.info("FirewallConfigProfileParser", "@extractFirewallAllowRules");
        List<Rule> allowRulesList = new ArrayList<Rule>();

        String[] firewallAllowRuleKeysArr = {
                "profileFirewallAllowRuleIp",
                "profileFirewallAllowRulePort",
                "profileFirewallAllowRulePortLocation",
                "profileFirewallAllowRuleNetwork",
                "profileFirewallAllowRuleApp"};

        Bundle firewallAllowRuleBundle;
        Set<String> keys;
        List<String> firewallAllowRuleKeysList = Arrays.asList(firewallAllowRuleKeysArr);

        String ruleIp = null;
        String rulePort = null;
        String rulePortLocation = null;
        String ruleNetwork = null;
        String ruleApplication = null;
        for (int i = 0; i < firewallAllowRulesArr.length
                && !ManagedConfigParser.getInstance().hasError(); i++) {
            AppLog.info("FirewallConfigProfileParser", "@extractFirewallAllowRules - #" + i);

            firewallAllowRuleBundle = (Bundle) firewallAllowRulesArr[i];
            keys = firewallAllowRuleBundle.keySet();

            if (firewallAllowRuleKeysList.containsAll(keys)) {

                ruleIp = firewallAllowRuleBundle.getString("profileFirewallAllowRuleIp");
                rulePort = firewallAllowRuleBundle.getString("profileFirewallAllowRulePort");
                rulePortLocation = firewallAllowRuleBundle.getString("profileFirewallAllowRulePortLocation");
                if (TextUtils.isEmpty(rulePortLocation)) {
                    rulePortLocation = Firewall.PortLocation.ALL.name();
                }
                ruleNetwork = firewallAllowRuleBundle.getString("profileFirewallAllowRuleNetwork");
                if (TextUtils.isEmpty(ruleNetwork)) {
                    ruleNetwork = Firewall.NetworkInterface.ALL_NETWORKS.name();
                }
                ruleApplication = firewallAllowRuleBundle.getString("profileFirewallAllowRuleApp");

                if (TextUtils.isEmpty(ruleIp)) {
                    AppLog.info("FirewallConfigProfileParser",
                            "extractFirewallAllowRules-Skipping empty fields for hostname");
                    continue;
                }

                Rule.Builder ruleBuilder = new Rule.Builder();
                ruleBuilder.ruleType(FirewallRule.RuleType.ALLOW)
                        .hostInfo(ruleIp, rulePort)
                        .connectionInfo(Firewall.NetworkInterface.valueOf(ruleNetwork),
                                Firewall.PortLocation.valueOf(rulePortLocation))
                        .application(ruleApplication);

                allowRulesList.add(ruleBuilder.build());

            } else {
                for (String key : keys) {
                    switch (key) {
                        case "profileFirewallAllowRuleIp":
                        case "profileFirewallAllowRulePort":
                        case "profileFirewallAllowRulePortLocation":
                        case "profileFirewallAllowRuleNetwork":
                        case "profileFirewallAllowRuleApp":
                            break;

                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }
                /* stop parsing further rules after unknown keys */
                break;
            }
        }

        return allowRulesList;
    }

    /**
     * Builds REDIRECT rules from a target host and port plus a destination host and port. There is
     * no port-location key, so every reroute rule uses PortLocation.ALL. Only the target IP is
     * required; the destination fields may reach the builder as null. The accept, skip and stop
     * rules are those of the deny extractor.
     */
    private static List<Rule> extractFirewallRerouteRules(Parcelable[] firewallRerouteRulesArr) {
        AppLog.info("FirewallConfigProfileParser", "@extractFirewallRerouteRules");
        List<Rule> rerouteRulesList = new ArrayList<Rule>();

        String[] firewallRerouteRuleKeysArr = {
                "profileFirewallRerouteRuleTargetIP",
                "profileFirewallRerouteRuleDestIp",
                "profileFirewallRerouteRuleTargetPort",
                "profileFirewallRerouteRuleDestPort",
                "profileFirewallRerouteRuleNetwork",
                "profileFirewallRerouteRuleApp"};

        Bundle firewallRerouteRuleBundle;
        Set<String> keys;
        List<String> firewallRerouteRuleKeysList = Arrays.asList(firewallRerouteRuleKeysArr);

        String targetIp = null;
        String destIp = null;
        String targetPort = null;
        String destPort = null;
        String ruleNetwork = null;
        String ruleApplication = null;
        for (int i = 0; i < firewallRerouteRulesArr.length
                && !ManagedConfigParser.getInstance().hasError(); i++) {
            AppLog.info("FirewallConfigProfileParser", "@extractFirewallRerouteRules - #" + i);

            firewallRerouteRuleBundle = (Bundle) firewallRerouteRulesArr[i];
            keys = firewallRerouteRuleBundle.keySet();

            if (firewallRerouteRuleKeysList.containsAll(keys)) {

                targetIp = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleTargetIP");
                destIp = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleDestIp");
                targetPort = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleTargetPort");
                destPort = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleDestPort");
                ruleNetwork = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleNetwork");
                if (TextUtils.isEmpty(ruleNetwork)) {
                    ruleNetwork = Firewall.NetworkInterface.ALL_NETWORKS.name();
                }
                ruleApplication = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleApp");

                if (TextUtils.isEmpty(targetIp)) {
                    AppLog.info("FirewallConfigProfileParser",
                            "extractFirewallRerouteRules-Skipping empty fields for hostname");
                    continue;
                }

                Rule.Builder ruleBuilder = new Rule.Builder();
                ruleBuilder.ruleType(FirewallRule.RuleType.REDIRECT)
                        .hostInfo(targetIp, targetPort)
                        .connectionInfo(Firewall.NetworkInterface.valueOf(ruleNetwork), Firewall.PortLocation.ALL)
                        .destHostInfo(destIp, destPort)
                        .application(ruleApplication);

                rerouteRulesList.add(ruleBuilder.build());
            } else {
                for (String key : keys) {
                    switch (key) {
                        case "profileFirewallRerouteRuleTargetIP":
                        case "profileFirewallRerouteRuleDestIp":
                        case "profileFirewallRerouteRuleTargetPort":
                        case "profileFirewallRerouteRuleDestPort":
                        case "profileFirewallRerouteRuleNetwork":
                        case "profileFirewallRerouteRuleApp":
                            break;

                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }
                /* stop parsing further rules after unknown keys */
                break;
            }
        }

        return rerouteRulesList;
    }

    /**
     * Builds REDIRECT_EXCEPTION rules that hold only an IP and a port, with no network, location
     * or application. The IP is required and the port may be null. A foreign key stops parsing as
     * in the other rule extractors.
     */
    private static List<Rule> extractFirewallRerouteExceptions(
            Parcelable[] firewallRerouteExRulesArr) {
        AppLog.info("FirewallConfigProfileParser", "@extractFirewallRerouteExceptions");
        List<Rule> rerouteExRulesList = new ArrayList<Rule>();

        String[] firewallRerouteExRuleKeysArr = {
                "profileFirewallRerouteExceptionIp",
                "profileFirewallRerouteExceptionPort"};

        Bundle firewallRerouteExRuleBundle;
        Set<String> keys;
        List<String> firewallRerouteExRuleKeysList = Arrays.asList(firewallRerouteExRuleKeysArr);

        String ruleIp = null;
        String rulePort = null;
        for (int i = 0; i < firewallRerouteExRulesArr.length
                && !ManagedConfigParser.getInstance().hasError(); i++) {
            AppLog.info("FirewallConfigProfileParser", "@extractFirewallRerouteExceptions - #" + i);

            firewallRerouteExRuleBundle = (Bundle) firewallRerouteExRulesArr[i];
            keys = firewallRerouteExRuleBundle.keySet();

            if (firewallRerouteExRuleKeysList.containsAll(keys)) {

                ruleIp = firewallRerouteExRuleBundle.getString(
                        "profileFirewallRerouteExceptionIp");
                rulePort = firewallRerouteExRuleBundle.getString(
                        "profileFirewallRerouteExceptionPort");
                if (TextUtils.isEmpty(ruleIp)) {
                    AppLog.info("FirewallConfigProfileParser",
                            "extractFirewallRerouteExceptions-Skipping empty fields for hostname");
                    continue;
                }

                Rule.Builder ruleBuilder = new Rule.Builder();
                ruleBuilder.ruleType(FirewallRule.RuleType.REDIRECT_EXCEPTION)
                        .hostInfo(ruleIp, rulePort);

                rerouteExRulesList.add(ruleBuilder.build());
            } else {
                for (String key : keys) {
                    switch (key) {
                        case "profileFirewallRerouteExceptionIp":
                        case "profileFirewallRerouteExceptionPort":
                            break;

                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }
                /* stop parsing further rules after unknown keys */
                break;
            }
        }

        return rerouteExRulesList;
    }

    /**
     * Builds one FirewallDomainFilterRule per accepted bundle, with the same accept and stop rules
     * as the firewall rule extractors. A filter is kept when at least one of the blocked or
     * allowed domain strings is non-empty.
     */
    private static List<FirewallDomainFilterRule> extractFirewallDomainFilters(
            Parcelable[] firewallDomainFiltersArr) {
        AppLog.info("FirewallConfigProfileParser", "@extractFirewallDomainFilters");
        List<FirewallDomainFilterRule> domainFilters = new ArrayList<FirewallDomainFilterRule>();

        String[] firewallDomainFilterKeysArr = {
                "profileFirewallDomainsBlocked",
                "profileFirewallDomainsAllowed",
                "profileFirewallDomainScope",
                "profileFirewallDomainApplications"};

        Bundle firewallDomainFilterBundle;
        Set<String> keys;
        List<String> firewallDomainFilterKeysList = Arrays.asList(firewallDomainFilterKeysArr);

        String blockedDomains = null;
        String allowedDomains = null;
        String domainScope = null;
        String applications = null;
        for (int i = 0; i < firewallDomainFiltersArr.length
                && !ManagedConfigParser.getInstance().hasError(); i++) {
            AppLog.info("FirewallConfigProfileParser", "@extractFirewallDomainFilters - #" + i);

            firewallDomainFilterBundle = (Bundle) firewallDomainFiltersArr[i];
            keys = firewallDomainFilterBundle.keySet();

            if (firewallDomainFilterKeysList.containsAll(keys)) {

                blockedDomains = firewallDomainFilterBundle.getString(
                        "profileFirewallDomainsBlocked");
                allowedDomains = firewallDomainFilterBundle.getString(
                        "profileFirewallDomainsAllowed");
                domainScope = firewallDomainFilterBundle.getString(
                        "profileFirewallDomainScope");
                // A blank scope becomes ALL_APPLICATIONS. Any other text must match a DOMAIN_SCOPE
                // name exactly, or valueOf below throws IllegalArgumentException.
                if (TextUtils.isEmpty(domainScope)) {
                    domainScope = FirewallDomainFilterRule.DOMAIN_SCOPE.ALL_APPLICATIONS.name();
                }
                applications = firewallDomainFilterBundle.getString(
                        "profileFirewallDomainApplications");
                if (TextUtils.isEmpty(blockedDomains) && TextUtils.isEmpty(allowedDomains)) {
                    AppLog.info("FirewallConfigProfileParser",
                            "Skipping blocked domains and allowed domains");
                    continue;
                }

                FirewallDomainFilterRule.Builder ruleBuilder = new FirewallDomainFilterRule.Builder();
                ruleBuilder.domains(blockedDomains, allowedDomains)
                        .scope(FirewallDomainFilterRule.DOMAIN_SCOPE.valueOf(domainScope))
                        .applications(applications);

                domainFilters.add(ruleBuilder.build());
            } else {
                for (String key : keys) {
                    switch (key) {
                        case "profileFirewallDomainsBlocked":
                        case "profileFirewallDomainsAllowed":
                        case "profileFirewallDomainScope":
                        case "profileFirewallDomainApplications":
                            break;
                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }
                /* stop parsing further filters after unknown keys */
                break;
            }
        }

        return domainFilters;
    }

    /**
     * To extract DEX CUSTOMIZATION profile from bundle.
     */
    public static DexCustomizationProfile extractDexCustomizationProfile(Bundle dexCustBundle) {
        // Copies each recognised key onto one DexCustomizationProfile and hands arrays of
        // shortcuts and settings items to the private extractors below. Only a null bundle gives
        // null; after an error, the profile filled so far is returned.
        AppLog.info("DexCustomizationParser",
                "@extractDexCustomProfileBundle");
        if (dexCustBundle == null) {
            AppLog.info("DexCustomizationParser",
                    "@extractDexCustomProfileBundle - null bundle!");
            return null;
        }

        DexCustomizationProfile dexCustomizationProfile = new DexCustomizationProfile();

        for (String key : dexCustBundle.keySet()) {

            /* break loop if unknown key error found earlier */
            if (ManagedConfigParser.getInstance().hasError())
                break;

            AppLog.info("DexCustomizationParser",
                    "@extractDexCustomProfileBundle - parsing key : " + key);

            switch (key) {
                case "profileDexAppShortcuts":
                    Parcelable[] appShortCutArr
                            = dexCustBundle.getParcelableArray(key);
                    // A missing or empty array skips the setter, so the shortcut list keeps
                    // whatever default the profile has.
                    if (appShortCutArr != null && appShortCutArr.length > 0) {
                        dexCustomizationProfile.setDexAppShortcutList(
                                extractDexAppShortcuts(appShortCutArr));
                    } else {
                        AppLog.info("DexCustomizationParser",
                                "@extractDexCustomProfileBundle - empty app shortcuts");
                    }
                    break;

                // The key is accepted so it is not reported as unknown, but its value is not
                // stored on the profile.
                case "profileDexProfileName":
                    break;
                case "profileDexAutoLaunchAppList":
                    dexCustomizationProfile.setLaunchAppList(
                            dexCustBundle.getString(key));
                    break;
                case "profileDexMouseCursor":
                    dexCustomizationProfile.setEnableMouseCursor(
                            dexCustBundle.getBoolean(key));
                    break;
                case "profileDexFileCopy":
                    Bundle fileCopyBundle = dexCustBundle.getBundle(key);
                    // dexFileCopy stays null when the sub-bundle is absent, and that null is still
                    // passed to setFileCopy below.
                    DexFileCopy dexFileCopy = null;
                    AppLog.info("DexCustomizationParser",
                            "@extractDexFileCopy");
                    if (fileCopyBundle != null) {
                        dexFileCopy = new DexFileCopy();
                        LOOP_TO_FIND_EACH_DEX_FILECOPY:
                        for (String keyFC : fileCopyBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_FIND_EACH_DEX_FILECOPY;

                            switch (keyFC) {
                                case "doDexAllowDextoPCCopy":
                                    dexFileCopy.setFileCopyDextoPC(
                                            fileCopyBundle.getBoolean(keyFC));
                                    break;

                                case "doDexAllowPCtoDexCopy":
                                    dexFileCopy.setFileCopyPCtoDex(
                                            fileCopyBundle.getBoolean(keyFC));
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyFC);
                                    break;
                            }
                        }
                        AppLog.info("DexCustomizationParser",
                                "@extractDexFileCopy PCtoDex: " + dexFileCopy.getFileCopyPCtoDex() +
                                        " DextoPC:" + dexFileCopy.getFileCopyDextoPC());
                    } else {
                        AppLog.info("DexCustomizationParser",
                                "@extractDexFileCopy - null bundle");
                    }
                    dexCustomizationProfile.setFileCopy(dexFileCopy);

                    break;
                case "profileDexHdmiAutoStart":
                    dexCustomizationProfile.setHDMIAutoStart(
                            dexCustBundle.getBoolean(key));
                    break;
                case "profileDexHideAppsInDrawer":
                    dexCustomizationProfile.setHideAppsInDrawer(
                            dexCustBundle.getString(key));
                    break;
                case "profileDexSettingsConfigItems":
                    Parcelable[] configParcelableArray
                            = dexCustBundle.getParcelableArray(key);
                    // A non-null array, even an empty one, is passed on.
                    // extractDexSettingsConfigItemArray can return null, and that null is then set
                    // on the profile.
                    if (configParcelableArray != null) {
                        dexCustomizationProfile.setDexSettingsConfigItems(
                                extractDexSettingsConfigItemArray(configParcelableArray));
                    } else {
                        AppLog.info("DexCustomizationParser",
                                "DEX_PROFILE_CONFIG_ITEMS_BUNDLE_ARR_KEY -> null");
                    }
                    break;
                case "profileDexAllowTimeout":
                    dexCustomizationProfile.setAllowScreenTimeoutChange(
                            dexCustBundle.getBoolean(key));
                    break;
                case "profileDexHomeAlignment":
                    // An empty or absent value maps to 0. Any other text must be a plain decimal
                    // int: '2' gives 2, while ' 2' or 'left' make Integer.valueOf throw
                    // NumberFormatException, which this method does not catch.
                    dexCustomizationProfile.setHomeAlignment(
                            TextUtils.isEmpty((dexCustBundle.getString(key)))
                                    ? 0
                                    : Integer.valueOf(dexCustBundle.getString(key)));
                    break;
                case "profileDexLoadingLogo":
                    Bundle loadingLogoBundle = dexCustBundle.getBundle(key);
                    DexLoadingLogo dexLoadingLogo = null;
                    AppLog.info("DexCustomizationParser",
                            "@extractDexLoadingLogo");
                    if (loadingLogoBundle != null) {
                        dexLoadingLogo = new DexLoadingLogo();
                        LOOP_TO_FIND_EACH_LOADING_LOGO:
                        for (String keyLL : loadingLogoBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_FIND_EACH_LOADING_LOGO;

                            switch (keyLL) {
                                case "profileDexLoadingLogoSource":
                                    // Same conversion as the home alignment: blank gives 0 and
                                    // other text must parse as an int. The value is read again by
                                    // its literal key, which is the same key as keyLL in this
                                    // case.
                                    dexLoadingLogo.setLogoSource(
                                            TextUtils.isEmpty((loadingLogoBundle.getString(keyLL)))
                                                    ? 0
                                                    : Integer.valueOf(loadingLogoBundle.getString(
                                                    "profileDexLoadingLogoSource")));
                                    break;

                                case "profileDexLoadingLogoData":
                                    dexLoadingLogo.setLogoData(
                                            loadingLogoBundle.getString("profileDexLoadingLogoData"));
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyLL);
                                    break;

                            }
                        }
                        AppLog.info("DexCustomizationParser",
                                "@extractDexLoadingLogo logoSource: " + dexLoadingLogo.getLogoSource() +
                                        " logoData:" + dexLoadingLogo.getLogoData());
                    } else {
                        AppLog.info("DexCustomizationParser",
                                "@extractDexLoadingLogo- null bundle");

                    }
                    dexCustomizationProfile.setLoadingLogo(dexLoadingLogo);

                    break;
                case "profileDexPanelButtons":
                    String[] btnArr = dexCustBundle.getStringArray(key);
                    if (btnArr != null && btnArr.length > 0) {
                        dexCustomizationProfile.setDisableDexPanelButtons(btnArr);
                    }
                    break;
                case "profileDexSetTimeout":
                    // Bundle.getInt gives 0 when the key holds a non-int value, for example a
                    // timeout delivered as a string.
                    dexCustomizationProfile.setScreenTimeout(
                            dexCustBundle.getInt(key));
                    break;
                case "profileDexSkipWelcome":
                    dexCustomizationProfile.setSkipWelcomeScreen(
                            dexCustBundle.getBoolean(key));
                    break;

                case "profileDexSkipOverscan":
                    dexCustomizationProfile.setSkipOverscan(
                            dexCustBundle.getBoolean(key));
                    break;
                case "ProfileDeXSettingsStabilizerMode":
                    AppLog.info("DexCustomizationParser",
                            "@extractDexCustomProfileBundle -DEX_PROFILE_STABILIZER_MODE_KEY"
                                    + dexCustBundle.getBoolean(key));
                    dexCustomizationProfile.setStabilizerMode(
                            dexCustBundle.getBoolean(key));
                    break;
                case "profileDexUrlShortcuts":
                    Parcelable[] urlShortCutArrParcelable
                            = dexCustBundle.getParcelableArray(key);
                    if (urlShortCutArrParcelable != null &&
                            urlShortCutArrParcelable.length > 0) {
                        dexCustomizationProfile.setDexUrlShortcutList(
                                extractDexURLShortcuts(urlShortCutArrParcelable));
                    } else {
                        AppLog.info("DexCustomizationParser",
                                "@extractDexCustomProfileBundle - empty url shortcuts");
                    }
                    break;
                case "profileDexWallpaper":
                    Bundle wallpaperBundle = dexCustBundle.getBundle(key);
                    DexWallpaper wallpaper = null;
                    AppLog.info("DexCustomizationParser",
                            "@extractDexWallpaper");
                    if (wallpaperBundle != null) {
                        wallpaper = new DexWallpaper();
                        LOOP_TO_FIND_EACH_WALLPAPER:
                        for (String keyDW : wallpaperBundle.keySet()) {

                            /* break loop if unknown key error found earlier */
                            if (ManagedConfigParser.getInstance().hasError())
                                break LOOP_TO_FIND_EACH_WALLPAPER;

                            switch (keyDW) {
                                case "profileDexWallpaperSource":
                                    wallpaper.setWallpaperSource(
                                            TextUtils.isEmpty((wallpaperBundle.getString(keyDW)))
                                                    ? 0
                                                    : Integer.valueOf(wallpaperBundle.getString(
                                                    "profileDexWallpaperSource")));
                                    break;

                                case "profileDexWallpaperData":
                                    wallpaper.setWallpaperData(wallpaperBundle
                                            .getString("profileDexWallpaperData"));
                                    break;

                                case "profileDexWallpaperWhich":
                                    // A blank value gives 11 here instead of the 0 used by the
                                    // other source fields; any other text must parse as an int.
                                    wallpaper.setWallpaperWhich(
                                            TextUtils.isEmpty((wallpaperBundle.getString(keyDW)))
                                                    ? 11
                                                    : Integer.valueOf(wallpaperBundle.getString(
                                                    "profileDexWallpaperWhich")));
                                    break;
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyDW);
                                    break;
                            }
                        }
                        AppLog.info("DexCustomizationParser",
                                "@extractDexWallpaper wallpaperSource: " + wallpaper.getWallpaperSource() +
                                        " wallpaperData:" + wallpaper.getWallpaperData());
                    } else {
                        AppLog.info("DexCustomizationParser",
                                "@extractDexWallpaper- null bundle");

                    }
                    dexCustomizationProfile.setWallpaper(wallpaper);
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return dexCustomizationProfile;
    }

    /**
     * Builds one DexSettingsConfigItem per bundle and keeps it only when its mName is non-empty. A
     * null element or a failed mandatory check gives null, dropping the items already built. An
     * exception while reading one bundle is logged, that bundle is skipped, and the loop moves on
     * to the next.
     */
    private static Set<DexSettingsConfigItem> extractDexSettingsConfigItemArray(
            Parcelable[] configParcelableArray) {
        AppLog.info("DexCustomizationParser",
                "@extractDexSettingsConfigItemArray");

        Set<DexSettingsConfigItem> dexSettingsConfigItemSet
                = new HashSet<DexSettingsConfigItem>();

        for (Parcelable configParcelable : configParcelableArray) {

            /* break loop if unknown key error found earlier */
            if (ManagedConfigParser.getInstance().hasError())
                break;

            Bundle dexConfigBundle = (Bundle) configParcelable;
            if (dexConfigBundle == null) {
                AppLog.info("DexCustomizationParser",
                        "extractDexSettingsConfigItemArray - null bundle!");
                return null;
            }

            DexSettingsConfigItem.Builder builder
                    = new DexSettingsConfigItem.Builder();
            Set<String> keys = dexConfigBundle.keySet();
            Set<String> mandatoryKeys = new HashSet<>();

            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys))
                return null;

            try {
                for (String key : keys) {

                    /* break loop if unknown key error found earlier */
                    if (ManagedConfigParser.getInstance().hasError())
                        break;

                    AppLog.info("DexCustomizationParser",
                            "@extractDexSettingsConfigItemArray - parsing key : " + key);

                    switch (key) {
                        case "profileDexSettingsConfigHide":
                            builder.setHide(
                                    dexConfigBundle.getBoolean(key));
                            break;
                        case "profileDexSettingsConfigModify":
                            builder.setModify(
                                    dexConfigBundle.getBoolean(key));
                            break;
                        case "profileDexSettingsConfigName":
                            builder.setName(dexConfigBundle.getString(key));
                            break;
                        case "profileDexSettingsConfigOnoff":
                            DexSettingsConfigItem.CONFIG_TYPE configType
                                    = DexSettingsConfigItem.CONFIG_TYPE.NA;
                            String value = dexConfigBundle.getString(key);
                            try {
                                // An unmatched or missing value leaves CONFIG_TYPE.NA and is only
                                // logged, not reported as a configuration error.
                                configType = DexSettingsConfigItem.CONFIG_TYPE.valueOf(value);
                            } catch (IllegalArgumentException | NullPointerException iae) {
                                AppLog.error("DexCustomizationParser",
                                        "Exception thrown - " + iae.getMessage());
                                iae.printStackTrace();
                            }
                            builder.setConfigType(configType);
                            break;
                        case "profileDexSettingsConfigValue":
                            builder.setValue(dexConfigBundle.getString(key));
                            break;
                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }

                // build() runs inside the try, so an exception from the builder skips only this
                // item. Items are deduplicated by the HashSet through their equals and hashCode.
                DexSettingsConfigItem item = builder.build();
                if (!TextUtils.isEmpty(item.mName)) {
                    dexSettingsConfigItemSet.add(item);
                }
            } catch (Exception e) {
                AppLog.info("DexCustomizationParser",
                        "@extractDexSettingsConfigItemArray - exception "
                                + e.getMessage());
                e.printStackTrace();
            }

        }
        return dexSettingsConfigItemSet;
    }

    /**
     * Returns a list of DexAppShortcut, or null when no bundle produces a shortcut, since the list
     * is created on first use. A bundle with a foreign key has those keys reported and is skipped.
     * Unlike the firewall extractors, no break follows, so the loop goes on unless hasError has
     * become true.
     */
    private static List<DexAppShortcut> extractDexAppShortcuts(
            Parcelable[] dexAppShortcutArrayParcelable) {
        AppLog.info("DexCustomizationParser",
                "@extractDexAppShortcuts");

        List<DexAppShortcut> dexAppShortcutList = null;
        String[] dexAppShortcutKeysArr = {
                "profileDexAppShortCutPackageName",
                "profileDexAppShortCutClassName",
                "profileDexAppShortCutPosX",
                "profileDexAppShortCutPosY"};

        Bundle dexAppShortcutBundle;
        Set<String> keys;
        List<String> dexAppShortcutKeyList = Arrays.asList(dexAppShortcutKeysArr);

        String pkgName = null;
        String clsName = null;
        int posX;
        int posY;

        for (int i = 0; i < dexAppShortcutArrayParcelable.length
                && !ManagedConfigParser.getInstance().hasError(); i++) {
            AppLog.info("DexCustomizationParser", "@extractDexAppShortcuts - shortcut #" + i);

            dexAppShortcutBundle = (Bundle) dexAppShortcutArrayParcelable[i];
            keys = dexAppShortcutBundle.keySet();

            if (dexAppShortcutKeyList.containsAll(keys)) {
                pkgName = dexAppShortcutBundle.getString("profileDexAppShortCutPackageName");
                clsName = dexAppShortcutBundle.getString("profileDexAppShortCutClassName");
                // Absent positions read as 0 through getInt, so a shortcut without coordinates is
                // placed at 0, 0.
                posX = dexAppShortcutBundle.getInt("profileDexAppShortCutPosX");
                posY = dexAppShortcutBundle.getInt("profileDexAppShortCutPosY");

                // The package name is required and the class name may be null. Bundles without a
                // package are dropped silently.
                if (!TextUtils.isEmpty(pkgName)) {
                    AppLog.info("DexCustomizationParser",
                            "@extractDexAppShortcuts - Package" + pkgName);
                    DexAppShortcut.Builder shortcutBuilder = new DexAppShortcut.Builder();
                    shortcutBuilder.componentName(pkgName, clsName)
                            .position(posX, posY);

                    if (dexAppShortcutList == null) {
                        dexAppShortcutList = new ArrayList<>();
                    }
                    dexAppShortcutList.add(shortcutBuilder.build());
                }
            } else {
                for (String key : keys) {
                    switch (key) {
                        case "profileDexAppShortCutPackageName":
                        case "profileDexAppShortCutClassName":
                        case "profileDexAppShortCutPosX":
                        case "profileDexAppShortCutPosY":
                            break;

                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }
            }

        }

        return dexAppShortcutList;

    }

    /**
     * Returns a list of DexUrlShortcut, or null when no bundle produces one. A URL is required and
     * the title may be null. A bundle with a foreign key is reported and skipped, and the loop
     * continues as in extractDexAppShortcuts.
     */
    private static List<DexUrlShortcut> extractDexURLShortcuts(
            Parcelable[] dexUrlShortcutArr) {
        AppLog.info("DexCustomizationParser",
                "@extractDexURLShortcuts");

        List<DexUrlShortcut> dexUrlShortcutList = null;
        String[] dexUrlShortcutKeysArr = {
                "profileDexUrl",
                "profileDexUrlTitle",
                "profileDexUrlPosX",
                "profileDexUrlPosY",
                "profileDexUrlBrowser"};

        Bundle dexUrlShortcutBundle;
        Set<String> keys;
        List<String> dexUrlShortcutKeyList = Arrays.asList(dexUrlShortcutKeysArr);

        String url = null;
        String sname = null;
        String browser = null;
        int posX;
        int posY;

        for (int i = 0; i < dexUrlShortcutArr.length
                && !ManagedConfigParser.getInstance().hasError(); i++) {
            AppLog.info("DexCustomizationParser", "@extractDexURLShortcuts - shortcut #" + i);

            dexUrlShortcutBundle = (Bundle) dexUrlShortcutArr[i];
            keys = dexUrlShortcutBundle.keySet();

            if (dexUrlShortcutKeyList.containsAll(keys)) {
                url = dexUrlShortcutBundle.getString("profileDexUrl");
                sname = dexUrlShortcutBundle.getString("profileDexUrlTitle");
                posX = dexUrlShortcutBundle.getInt("profileDexUrlPosX");
                posY = dexUrlShortcutBundle.getInt("profileDexUrlPosY");
                browser = dexUrlShortcutBundle.getString("profileDexUrlBrowser");

                // A blank browser is replaced by a fixed package name before the URL check, so
                // every shortcut that is built carries a browser package.
                if (TextUtils.isEmpty(browser)) {
                    browser = "com.sec.android.app.sbrowser";
                }
                if (!TextUtils.isEmpty(url)) {
                    DexUrlShortcut.Builder shortcutBuilder = new DexUrlShortcut.Builder();
                    AppLog.info("DexCustomizationParser",
                            "@extractDexURLShortcuts - url = " + url);
                    shortcutBuilder.url(url, sname).position(posX, posY)
                            .packageName(browser);

                    if (dexUrlShortcutList == null) {
                        dexUrlShortcutList = new ArrayList<>();
                    }
                    dexUrlShortcutList.add(shortcutBuilder.build());
                }
            } else {
                for (String key : keys) {
                    switch (key) {
                        case "profileDexUrl":
                        case "profileDexUrlTitle":
                        case "profileDexUrlPosX":
                        case "profileDexUrlPosY":
                        case "profileDexUrlBrowser":
                            break;

                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }
            }
        }

        return dexUrlShortcutList;
    }

    /**
     * Returns true if the string is a valid IPv6 address, optionally ending with an IPv4 part.
     */
    public static boolean isValidIpAddress(final String str) {
        if (str == null || str.length() < 2) {
            return false;
        }
        byte[] bytes = new byte[16];
        int index;
        if (str.charAt(0) == ':') {
            // A leading colon is allowed only as part of '::'. Starting at index 1 makes the loop
            // meet the second colon with no digits before it, which records the compression point
            // at byte 0.
            if (str.charAt(1) != ':') {
                return false;
            }
            index = 1;
        } else {
            index = 0;
        }
        // groupValue collects the current hex group, sawHexDigit says whether that group has any
        // digits, bytePos is the next free byte, groupStart is the index where the current group
        // began, and compressedPos is the byte offset of '::', or -1 when there is none.
        int groupValue = 0;
        boolean sawHexDigit = false;
        int bytePos = 0;
        int groupStart = index;
        int compressedPos = -1;
        while (index < str.length()) {
            int nextIndex = index + 1;
            char ch = str.charAt(index);
            int digit = Character.digit(ch, 16);
            if (digit != -1) {
                // Each hex digit shifts four bits in. 'ffff' gives 65535, but '12345' reaches
                // 74565 and is rejected, so a group's value must fit in 16 bits.
                groupValue = groupValue << 4 | digit;
                if (groupValue > 65535) {
                    return false;
                }
                sawHexDigit = true;
                index = nextIndex;
                continue;
            }
            if (ch == ':') {
                if (!sawHexDigit) {
                    /* "::" marks the compressed zero groups, allowed once */
                    if (compressedPos != -1) {
                        return false;
                    }
                    // compressedPos records how many bytes came before '::'; for '1::2' it is 2.
                    compressedPos = bytePos;
                } else {
                    // A colon that ends the string after a group, as in '1:2:', is rejected. In
                    // '1::' the last colon takes the branch above instead.
                    if (nextIndex == str.length()) {
                        return false;
                    }
                    // Eight groups already fill all 16 bytes, so a ninth group is rejected before
                    // it is written.
                    if (bytePos + 2 > 16) {
                        return false;
                    }
                    bytes[bytePos++] = (byte) (groupValue >> 8 & 0xff);
                    bytes[bytePos++] = (byte) (groupValue & 0xff);
                    groupValue = 0;
                    sawHexDigit = false;
                }
                index = nextIndex;
                groupStart = index;
                continue;
            }
            // A dot means the current group was really the first IPv4 octet. Its digits were
            // already folded into groupValue as hex, so the text is parsed again from groupStart
            // as decimal, and the hex value is dropped when sawHexDigit is reset below. The IPv4
            // part needs 4 free bytes, so at most six groups may come before it.
            if (ch == '.' && bytePos + 4 <= 16) {
                /* the trailing IPv4 part needs exactly three dots */
                String ipv4 = str.substring(groupStart, str.length());
                int dotIndex = 0;
                int dotCount = 0;
                while ((dotIndex = ipv4.indexOf('.', dotIndex)) != -1) {
                    dotCount++;
                    dotIndex++;
                }
                if (dotCount != 3) {
                    return false;
                }
                byte[] ipv4Bytes = null;
                if (ipv4.length() != 0) {
                    byte[] parsed = new byte[4];
                    String[] parts = ipv4.split("\\.", -1);
                    boolean valid = false;
                    try {
                        switch (parts.length) {
                            case 1: {
                                long whole = Long.parseLong(parts[0]);
                                if (whole >= 0L && whole <= 4294967295L) {
                                    parsed[0] = (byte) (whole >> 24 & 0xffL);
                                    parsed[1] = (byte) (whole >> 16 & 0xffL);
                                    parsed[2] = (byte) (whole >> 8 & 0xffL);
                                    parsed[3] = (byte) (whole & 0xffL);
                                    valid = true;
                                }
                                break;
                            }
                            case 2: {
                                long first = Integer.parseInt(parts[0]);
                                if (first >= 0L && first <= 255L) {
                                    parsed[0] = (byte) (first & 0xffL);
                                    long rest = Integer.parseInt(parts[1]);
                                    if (rest >= 0L && rest <= 16777215L) {
                                        parsed[1] = (byte) (rest >> 16 & 0xffL);
                                        parsed[2] = (byte) (rest >> 8 & 0xffL);
                                        parsed[3] = (byte) (rest & 0xffL);
                                        valid = true;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                boolean inRange = true;
                                for (int k = 0; k < 2; k++) {
                                    long part = Integer.parseInt(parts[k]);
                                    if (part < 0L || part > 255L) {
                                        inRange = false;
                                        break;
                                    }
                                    parsed[k] = (byte) (part & 0xffL);
                                }
                                if (inRange) {
                                    long rest = Integer.parseInt(parts[2]);
                                    if (rest >= 0L && rest <= 65535L) {
                                        parsed[2] = (byte) (rest >> 8 & 0xffL);
                                        parsed[3] = (byte) (rest & 0xffL);
                                        valid = true;
                                    }
                                }
                                break;
                            }
                            // With exactly three dots, split with limit -1 yields four parts. Each
                            // part must be a decimal from 0 to 255, and an empty part such as the
                            // middle of '1..2.3' makes parseInt throw NumberFormatException,
                            // caught below as invalid.
                            case 4: {
                                valid = true;
                                for (int k = 0; k < 4; k++) {
                                    long part = Integer.parseInt(parts[k]);
                                    if (part < 0L || part > 255L) {
                                        valid = false;
                                        break;
                                    }
                                    parsed[k] = (byte) (part & 0xffL);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (NumberFormatException exception) {
                        valid = false;
                    }
                    if (valid) {
                        ipv4Bytes = parsed;
                    }
                }
                if (ipv4Bytes == null) {
                    return false;
                }
                for (int k = 0; k < 4; k++) {
                    bytes[bytePos++] = ipv4Bytes[k];
                }
                sawHexDigit = false;
                // The IPv4 part runs to the end of the string because the substring was taken up
                // to its end, so the loop stops here. Any trailing text has already failed the
                // decimal parsing.
                break;
            }
            // Any other character, or a dot without room for four bytes, rejects the address.
            return false;
        }
        // The last group has no colon after it, so it is written here; in '1::2' this writes the
        // 2.
        if (sawHexDigit) {
            if (bytePos + 2 > 16) {
                return false;
            }
            bytes[bytePos++] = (byte) (groupValue >> 8 & 0xff);
            bytes[bytePos++] = (byte) (groupValue & 0xff);
        }
        if (compressedPos != -1) {
            /* move the groups after "::" to the end */
            int shiftCount = bytePos - compressedPos;
            // With 16 bytes already filled, '::' would stand for zero groups, and that is
            // rejected.
            if (bytePos == 16) {
                return false;
            }
            // For '1::2', compressedPos is 2, bytePos is 4 and shiftCount is 2. k=1 moves bytes[3]
            // to bytes[15] and k=2 moves bytes[2] to bytes[14], zeroing each source, which gives
            // group 1, six zero groups, then group 2. Copying from the back avoids overwriting
            // bytes not yet moved.
            for (int k = 1; k <= shiftCount; k++) {
                int from = compressedPos + shiftCount - k;
                bytes[16 - k] = bytes[from];
                bytes[from] = 0;
            }
            bytePos = 16;
        }
        // Without '::' all eight groups must be written out: '1:2:3:4:5:6:7' gives 14 bytes and
        // fails.
        if (bytePos != 16) {
            return false;
        }
        int zeroIndex = 0;
        while (zeroIndex < 10 && bytes[zeroIndex] == 0) {
            zeroIndex++;
        }
        // A byte value of -1 is 0xff in Java's signed bytes, so this tests for ten zero bytes
        // followed by two 0xff bytes.
        boolean ipv4Mapped = zeroIndex == 10 && bytes[10] == -1 && bytes[11] == -1;
        if (ipv4Mapped) {
            /* the mapped IPv4 tail is copied out but not used */
            System.arraycopy(bytes, 12, new byte[4], 0, 4);
        }
        return true;
    }

    /**
     * Returns the AES key from the keystore, creating it when missing.
     */
    public static Key getOrCreateKey(KeyStore keyStore) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        // encryptData and decryptData both get their key here, so both use the single alias
        // KPU_KEY_ALIAS_NEW. If that alias is removed, the next call generates a fresh random key,
        // and text encrypted under the old key can no longer be decrypted.
        AppLog.info("SecurityUtils", "@getKey");
        Key key = null;
        if (keyStore.containsAlias("KPU_KEY_ALIAS_NEW")) {
            // The password argument is null for this keystore, so the lookup is by alias alone.
            key = keyStore.getKey("KPU_KEY_ALIAS_NEW", null);
        }
        if (key == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The spec limits the key to GCM with no padding, which matches the AES/GCM/NoPadding
            // transformation that encryptData and decryptData request.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("KPU_KEY_ALIAS_NEW", 3)
                    .setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding")
                    .build();
            AppLog.info("SecurityUtils", "@getKey - creating new key !!");
            keyGenerator.init(spec);
            key = keyGenerator.generateKey();
            keyStore.setKeyEntry("KPU_KEY_ALIAS_NEW", key, null, null);
        } else {
            AppLog.info("SecurityUtils", "@getKey - key is already available !!");
        }
        AppLog.info("SecurityUtils", "@getKey - end");
        return key;
    }

    /**
     * Called to get keystore instance
     */
    public static KeyStore getKeyStore() {
        // load(null) must run before the store can be queried. Any failure, errors included, gives
        // null, which encryptData and decryptData treat as having no keystore. A new instance is
        // created and loaded on every call.
        AppLog.info("SecurityUtils", "@getKeyStore");
        KeyStore keyStore = null;
        try {
            AppLog.info("SecurityUtils", "getKeyStore - loading knox android keystore");
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Throwable e) {
            AppLog.info("SecurityUtils",
                    "@getKeystore - got exception during initializing keystore, return keystore as null !!");
            e.printStackTrace();
            keyStore = null;
        }
        return keyStore;
    }

    /**
     * Reads the app restrictions Bundle from the given {@link AtomicFile} and returns it.
     */
    public static Bundle readRestrictions(AtomicFile restrictionsFile) {
        AppLog.info("XmlUtils", "@readApplicationRestrictionsLAr");

        // The result starts as an empty Bundle, so a missing file or an unreadable root gives an
        // empty Bundle rather than null.
        Bundle result = new Bundle();
        // Scratch list shared with every readRestrictionEntry call for multi-valued entries. It is
        // cleared before each use.
        final ArrayList<String> values = new ArrayList<>();
        if (!restrictionsFile.getBaseFile().exists()) {
            return result;
        }

        FileInputStream stream = null;
        try {
            stream = restrictionsFile.openRead();
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, StandardCharsets.UTF_8.name());
            int type;
            // Skips the prolog up to the root element. The root itself is not read as an entry;
            // only the elements after it are.
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
                // Skip
            }

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                AppLog.error("XmlUtils", "Unable to read restrictions file "
                        + restrictionsFile.getBaseFile());
                return result;
            }
            // Each later event is handed to readRestrictionEntry, which ignores anything that is
            // not an entry start tag. Entries nested in B and BA entries are consumed inside that
            // call, so this loop only meets top-level entries and leftover end tags.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                /* read app restrictions into bundle */
                readRestrictionEntry(result, values, parser);
            }
        } catch (IOException | XmlPullParserException e) {
            // Only IOException and XmlPullParserException are caught, and the Bundle filled so far
            // is returned. A NumberFormatException from an 'i' value or an 'm' count passes to the
            // caller.
            AppLog.error("XmlUtils", "Error parsing " + restrictionsFile.getBaseFile() +
                    e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLog.error("XmlUtils", e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Reads one entry element at the parser's current start tag into bundle, under its key
     * attribute; any other event or tag name is ignored. The m attribute, when present, takes
     * priority over type and gives the number of value children, read as trimmed strings into a
     * String[]. Type B nests a Bundle, BA an array of Bundles, b a boolean and i an int. Any other
     * or missing type gives a trimmed string.
     */
    public static void readRestrictionEntry(
            Bundle bundle, ArrayList<String> values, final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            return;
        }
        final String tag = parser.getName();
        if (!"entry".equals(tag)) {
            return;
        }
        final String key = parser.getAttributeValue(null, "key");
        final String valType = parser.getAttributeValue(null, "type");
        final String multiple = parser.getAttributeValue(null, "m");
        if (multiple != null) {
            // values is shared between calls and cleared here. Its contents are copied into a new
            // array, so later reuse cannot change an array already stored in a bundle.
            values.clear();
            int count = Integer.parseInt(multiple);
            int event;
            // Stops after count value elements or at the end of the document. With m='0' nothing
            // is read and an empty String[] is stored. Tags other than value are passed over
            // without being counted.
            while (count > 0 &&
                    (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    values.add(parser.nextText().trim());
                    count--;
                }
            }
            String[] valueStrings = new String[values.size()];
            values.toArray(valueStrings);
            bundle.putStringArray(key, valueStrings);
        } else if ("B".equals(valType)) {
            final Bundle childBundle = new Bundle();
            // outerDepth is this entry's own depth, so advanceToChild yields each direct child and
            // returns false at this entry's end tag; an entry at depth 3 yields children at depth
            // 4.
            final int outerDepth = parser.getDepth();
            while (advanceToChild(parser, outerDepth)) {
                readRestrictionEntry(childBundle, values, parser);
            }
            bundle.putBundle(key, childBundle);
        } else if ("BA".equals(valType)) {
            // BA has two levels. Each direct child of the entry is a container, and that
            // container's direct children are entries read into one Bundle per container. The
            // container tag names are not checked.
            final int outerDepth = parser.getDepth();
            ArrayList<Bundle> arrayListChilds = new ArrayList<>();
            while (advanceToChild(parser, outerDepth)) {
                final Bundle childBundle = new Bundle();
                final int childDepth = parser.getDepth();
                while (advanceToChild(parser, childDepth)) {
                    readRestrictionEntry(childBundle, values, parser);
                }
                arrayListChilds.add(childBundle);
            }
            // An empty BA entry stores an empty Bundle array rather than leaving the key absent.
            bundle.putParcelableArray(key, arrayListChilds.toArray(new Bundle[0]));
        } else {
            // nextText reads the element's text and moves to its end tag. Boolean.parseBoolean is
            // true only for 'true' in any letter case, so 'yes' or '1' become false.
            final String value = parser.nextText().trim();
            if ("b".equals(valType)) {
                bundle.putBoolean(key, Boolean.parseBoolean(value));
            } else if ("i".equals(valType)) {
                // Non-numeric text makes parseInt throw NumberFormatException, which passes
                // through readRestrictions to its caller.
                bundle.putInt(key, Integer.parseInt(value));
            } else {
                bundle.putString(key, value);
            }
        }
    }

    /**
     * Moves the parser to the next direct child tag of the element at outerDepth;
     * returns false when that element or the document ends.
     */
    public static boolean advanceToChild(final XmlPullParser parser, final int outerDepth)
            throws IOException, XmlPullParserException {
        int event;
        // Skips events until a start tag exactly one level below outerDepth. Text, end tags and
        // deeper start tags are passed over, so any child the caller did not consume has its
        // descendants skipped on the next call. This relies on XmlPullParser reporting an end tag
        // at the same depth as its start tag.
        do {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT
                    || (event == XmlPullParser.END_TAG && parser.getDepth() == outerDepth)) {
                return false;
            }
        } while (event != XmlPullParser.START_TAG || parser.getDepth() != outerDepth + 1);
        return true;
    }

    /**
     * Turns every failure of encryptData into null: null or empty input, the empty string returned
     * when there is no keystore, and any exception. A successful result has the form
     * Base64(IV):Base64(ciphertext), which base64DecodeAndDecrypt reverses.
     */
    public static String encryptAndBase64(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            String encryptData = encryptData(str);
            if (encryptData == null || encryptData.isEmpty()) {
                AppLog.info("SecurityUtils", "@encryptAndBase64 - encryption failed");
                return null;
            }
            return encryptData;
        } catch (Exception e) {
            AppLog.info("SecurityUtils",
                    "@encryptAndBase64 - exception : " + e.getMessage());
            AppLog.errorWithException("SecurityUtils", "@encryptAndBase64 exception details : ", e);
            return null;
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the text with AES-GCM under the keystore key. It returns the IV
     * and the ciphertext as two NO_WRAP Base64 strings joined by ':'. The colon is a workable
     * separator because the standard Base64 alphabet has no colon. When the keystore cannot be
     * loaded it returns an empty string; otherwise failures are thrown as the listed exceptions.
     */
    public static String encryptData(String rawData)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        String result = null;
        AppLog.info("SecurityUtils", "@encryptData - START");

        KeyStore keyStore = getKeyStore();

        if (keyStore != null) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            //Below cipher will initialize with encryption mode, creating the key if not present
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(keyStore));
            //get the Initialization vector
            byte[] IV = cipher.getIV();
            // No IV is passed in, so the cipher picks a new one on each init, and encrypting the
            // same text twice gives different output. The IV is not secret but must travel with
            // the ciphertext because decryption needs it.
            String encryptedString = Base64.encodeToString(IV, Base64.NO_WRAP) + ":";
            // get the rawBytes
            byte[] encryptedDataBytes = cipher.doFinal(rawData.getBytes("UTF-8"));
            // doFinal returns the ciphertext with the GCM authentication tag appended, so this
            // second part carries both.
            encryptedString += Base64.encodeToString(encryptedDataBytes, Base64.NO_WRAP);
            result = encryptedString;
            AppLog.info("SecurityUtils", "@encryptData - encrypted!!! - END");
        } else {
            //without a keystore an empty string is returned
            result = "";
            AppLog.info("SecurityUtils",
                    "@encryptData -keystore is not available, don't do encryption !!");
        }

        return result;
    }

    /**
     * Null or empty input gives null without touching the keystore. A missing separator, damaged
     * text, a changed key or any other exception is logged and also gives null.
     */
    public static String base64DecodeAndDecrypt(String str) {
        if (str != null && !str.isEmpty()) {
            try {
                String decryptData = decryptData(str);
                if (decryptData == null) {
                    AppLog.info("SecurityUtils", "@base64decodeAndDecrypt - decryption failed");
                }
                return decryptData;
            } catch (Exception e) {
                AppLog.info("SecurityUtils",
                        "@base64decodeAndDecrypt - exception : " + e.getMessage());
                AppLog.errorWithException("SecurityUtils",
                        "@base64decodeAndDecrypt exception details : ", e);
            }
        }
        return null;
    }

    /**
     * Splits the text at ':' into IV and ciphertext, rebuilds the GCM parameters with a 128-bit
     * tag length, and decrypts with the key encryptData uses. Text without a colon leaves one
     * part, so reading the second part throws ArrayIndexOutOfBoundsException. Changed ciphertext,
     * or a key regenerated by getOrCreateKey, fails the tag check in doFinal. Returns null when
     * the keystore cannot be loaded.
     */
    public static String decryptData(String encryptedData)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        AppLog.info("SecurityUtils", "@decryptData - START");
        String[] encryptedInfo = encryptedData.split(":");
        byte[] IV = Base64.decode(encryptedInfo[0], Base64.NO_WRAP);
        GCMParameterSpec spec = new GCMParameterSpec(128, IV);
        KeyStore keyStore = getKeyStore();
        if (keyStore != null) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            //Below cipher will initialize with decryption mode
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(keyStore), spec);
            byte[] decryptedData
                    = cipher.doFinal(Base64.decode(encryptedInfo[1], Base64.NO_WRAP));
            AppLog.info("SecurityUtils", "@decryptData - decrypted!! - END");
            // The bytes are decoded with the platform default charset, which on Android is UTF-8,
            // matching the encoding used in encryptData.
            return new String(decryptedData);
        }
        return null;
    }

    /**
     * Returns a string that is the timestamp to be appended
     * to different files like logs and screenshot and tempdirpath.
     */
    public static String getTimestamp() {
        // Formats the current local time as year, month, day, an underscore, then 24-hour hours,
        // minutes and seconds. The fields have fixed width, so these strings sort in time order
        // within one time zone. A fresh SimpleDateFormat per call means that class, which is not
        // thread-safe, is never shared between callers.
        Date currentDate;
        SimpleDateFormat formatter;
        currentDate = new Date();
        formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return formatter.format(currentDate);
    }

    /**
     * Used to get a temp file.
     */
    public static String getTempDirPath() {
        // Returns a path prefix ending in 'temp-' inside the device-protected cache directory, not
        // a directory. Callers such as convertBase64ToFile append a suffix to form a file name.
        // Nothing is created on disk here, and device-protected storage can be read before the
        // user first unlocks the device.
        StringBuilder stringBuilder;

        String filePath;

        /* get temporary directory path */
        stringBuilder = new StringBuilder();
        stringBuilder.append(
                DeviceInfo.getContext().createDeviceProtectedStorageContext().getCacheDir());
        stringBuilder.append(File.separator);
        stringBuilder.append("temp-");
        filePath = stringBuilder.toString();
        return filePath;
    }

    /**
     * Returns true if the device is running exactly on the given sdk version.
     */
    public static boolean isSdkVersion(@SuppressWarnings("SameParameterValue") final int sdkVersion) {
        // Exact match only: on API 30, isSdkVersion(30) is true and isSdkVersion(29) is false.
        return Build.VERSION.SDK_INT == sdkVersion;
    }

    /**
     * Returns true if the device is running on above and equal to targeted sdk version.
     */
    public static boolean isSdkAtLeast(@SuppressWarnings("SameParameterValue")
                                        final int requiredSdkVersion) {
        // Inclusive: on API 30, both 30 and 29 pass, while 31 does not.
        return Build.VERSION.SDK_INT >= requiredSdkVersion;
    }

    /**
     * Returns true if the device is running above the targeted sdk version.
     */
    public static boolean isSdkAbove(final int sdkVersion) {
        // Strict: on API 30, isSdkAbove(30) is false and isSdkAbove(29) is true.
        return Build.VERSION.SDK_INT > sdkVersion;
    }

    /**
     * Returns true if the device is tablet.
     */
    public static boolean isTablet() {
        boolean value = false;
        try {
            // Substring test on the build characteristics property, so a value listing several
            // characteristics still matches. A failed read leaves false.
            String deviceType = SemSystemProperties.get("ro.build.characteristics");
            if (deviceType != null) {
                value = deviceType.contains("tablet");
            }
        } catch (Throwable th) {
            AppLog.error("CommonUtils",
                    "@getDeviceChipName - exception : " + th.getMessage());
        }
        return value;
    }

    /**
     * Returns Knox service availability.
     */
    public static boolean isServiceAvailable(final String licenseKey, final String name) {
        KnoxEnterpriseLicenseManager knoxLicenseManager;
        Method method;
        Object object;
        boolean serviceavailabilityFlag;
        serviceavailabilityFlag = false;
        // The license manager method is looked up by name with two String parameters. If it does
        // not exist, getMethodSafely logs and returns null, and the flag stays false. A null or
        // non-boolean return makes the unboxing cast throw, which the catch turns into false.
        knoxLicenseManager = KnoxEnterpriseLicenseManager.getInstance(DeviceInfo.getContext());
        method = getMethodSafely(knoxLicenseManager.getClass(), "isServiceAvailable",
                new Class[]{String.class, String.class});
        if (method != null) {
            try {
                object = method.invoke(knoxLicenseManager, licenseKey, name);
                serviceavailabilityFlag = (boolean) object;
                AppLog.info("Utils", "isServiceAvailable = " + serviceavailabilityFlag);
            } catch (final Exception exception) {
                AppLog.error("Utils", "Failed to get isServiceAvailable"
                        + exception.getMessage());
            }
        }
        return serviceavailabilityFlag;
    }

    /**
     * @param knoxVersion Version of Knox from where we want to enable the new feature.
     * @return boolean true if the feature is enabled for the current Knox version, false otherwise.
     */
    public static boolean isKnoxApiAtLeast(final int knoxVersion) {
        // Inclusive comparison against the enterprise API level reported by the device.
        return (EnterpriseDeviceManager.getAPILevel() >= knoxVersion);
    }

    public static String getDeviceOwnerPackage(Context mContext) {
        String packageName = null;
        try {
            // Catching Throwable also covers errors from a platform without getDeviceOwner.
            // Every failure returns null.
            DevicePolicyManager dpm = (DevicePolicyManager)
                    mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null ? dpm.getDeviceOwner() : packageName;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public static void setComponentEnabled(@SuppressWarnings("SameParameterValue")
                                   boolean state, @SuppressWarnings("rawtypes") Class inputClass) {
        // Writes the component state only when it differs from the one requested, with
        // DONT_KILL_APP so the app keeps running. A component still in
        // COMPONENT_ENABLED_STATE_DEFAULT equals neither ENABLED nor DISABLED, so the first call
        // on it always writes an explicit state.
        Context context = DeviceInfo.getContext();
        PackageManager pm = context.getPackageManager();
        // The ComponentName is built from this app's context, so only this package's own
        // components can be toggled.
        ComponentName col = new ComponentName(context, inputClass);
        int flag = pm.getComponentEnabledSetting(col);
        AppLog.info("CommonUtils", "State = " + flag);
        if (state) {
            if (flag != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                pm.setComponentEnabledSetting(col,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
        } else {
            if (flag != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                pm.setComponentEnabledSetting(col,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Converts a Bundle to an indented JSON string, empty string on failure.
     */
    public static String bundleToJsonString(Bundle bundle) {
        // Null input gives null, while a conversion failure gives the empty string, so callers can
        // tell the two apart. toString(2) indents each nesting level by two spaces, and the whole
        // result is written to the log.
        AppLog.info("CommonUtils",
                "@convertGenericBundleToJsonString");
        if (bundle == null) {
            AppLog.info("CommonUtils",
                    "@convertGenericBundleToJsonString - null input");
            return null;
        }
        String result = "";
        try {
            result = bundleToJson(bundle).toString(2);
        } catch (Throwable e) {
            AppLog.info("CommonUtils",
                    "@convertGenericBundleToJsonString - exception : " + e.getMessage());
            AppLog.errorWithException("CommonUtils", "exception logging :", e);
        }

        AppLog.info("CommonUtils", "@convertGenericBundleToJsonString - result : \n" + result);
        return result;
    }

    /**
     * Checks that the string is a valid package name or a package/component name pair.
     */
    public static boolean isValidPackageOrComponentName(String names) {
        // With a slash, the text must split into exactly two parts and both must match the package
        // pattern. 'com.a/com.a.Main' passes, 'com.a/.Main' fails on the leading dot, and 'a/b/c'
        // or 'com.a/' fail on the part count. The pattern needs at least one dot, with a letter
        // starting the first segment: 'com.example' passes, while 'example' and '1com.x' fail.
        AppLog.info("Utils", "@isPackageNameOrComponentNameValidFormat");
        boolean result = false;
        String regEx;
        if (TextUtils.isEmpty(names)) {
            return result;
        }
        if (names.contains("/")) {
            String[] splits = names.split("/");
            if (splits.length == 2) {
                regEx = "^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+"
                        + "([A-Za-z\\d_]*\\.)*([A-Za-z\\d_]{1})+$";
                result = splits[0].matches(regEx) && splits[1].matches(regEx);
            }
        } else {
            regEx = "^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+"
                    + "([A-Za-z\\d_]*\\.)*([A-Za-z\\d_]{1})+$";
            result = names.matches(regEx);
        }
        return result;
    }

    /**
     * Returns true if the package name string is valid,
     * return false for wrong cases (non nullable).
     */
    public static boolean isValidPackageName(final String name) {
        // Uses the same pattern without the slash form. Null or empty gives false, 'a.b' gives
        // true, 'ab' gives false, and 'a.b.' gives false because the last segment needs at least
        // one character.
        boolean result = false;
        String regEx;

        if (!TextUtils.isEmpty(name)) {
            regEx = "^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+"
                    + "([A-Za-z\\d_]*\\.)*([A-Za-z\\d_]{1})+$";
            result = name.matches(regEx);
        }
        return result;
    }

    /**
     * Checks if a specific permission is granted to the package.
     */
    public static boolean isPermissionGranted(final String requiredPermission, final String packageName) {
        boolean result = false;
        int permissionCheck;

        // True only when checkPermission returns PERMISSION_GRANTED. A denial, including for a
        // package that is not installed, or any thrown error gives false.
        AppLog.info("Utils", "@permissionGranted, requiredPermission : " + requiredPermission);

        try {
            permissionCheck = DeviceInfo.getContext().getPackageManager().
                    checkPermission(requiredPermission, packageName);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                AppLog.info("Utils", "@permissionGranted - granted");
                result = true;
            } else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                AppLog.info("Utils", "@permissionGranted - not granted");
            }
        } catch (Throwable exp) {
            AppLog.error("Utils",
                    "@permissionGranted - exception : " + exp.getMessage());
        }

        return result;
    }

    /**
     * Writes the decoded base64 string to a temp file and returns the file name.
     */
    public static String convertBase64ToFile(final String base64String) {
        // Decodes the text and writes the bytes to a new file named by the temp prefix plus the
        // current time in milliseconds, then returns that path. Blank input gives null, and so
        // does any failure, including invalid Base64, for which Base64.decode throws
        // IllegalArgumentException. If createNewFile returns false, the write still goes ahead and
        // replaces the existing content.
        String filePath;
        byte[] data;
        File imageOutputFile;
        boolean fileStatus;

        try {
            if (TextUtils.isEmpty(base64String)) {
                filePath = null;
            } else {
                data = Base64.decode(base64String, Base64.NO_WRAP);
                filePath = getTempDirPath() + System.currentTimeMillis();
                imageOutputFile = new File(filePath);
                fileStatus = imageOutputFile.createNewFile();
                AppLog.info("Utils", ((fileStatus)
                        ? "File created" : "Failed to create file"));

                imageOutputFile.setReadable(true, false); //read is permitted to all apps

                AppLog.info("Utils",
                        "@convertBase64ToFile - convertBase64ToFile output filepath" +
                                " : " + filePath);
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    fos.write(data);
                }
            }
        } catch (Throwable exp) {
            filePath = null;
            AppLog.error("Utils",
                    "@convertBase64ToFile - exception : " + exp.getMessage());
        }
        return filePath;
    }

    /**
     * log helper which creates string and join it.
     */
    public static String joinBracketed(List<String> data) {
        // Two or more items are each wrapped in brackets, ['a','b'] giving '[a][b]', while a
        // single item is returned bare, ['a'] giving 'a'. The list must not be empty, since get(0)
        // would throw IndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder();
        if (data.size() > 1) {
            for (String item : data) {
                sb.append("[").append(item).append("]");
            }
        } else {
            sb.append(data.get(0));
        }
        return sb.toString();
    }

    /**
     * log helper which creates string and join it.
     */
    public static String formatBracketed(String s1, int s2, String s3) {
        // s1 is always wrapped, s2 is left out when 0 and s3 when null or empty. ('net', 5, 'up')
        // gives '[net][5][up]' and ('net', 0, '') gives '[net]'.
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(s1).append("]");
        if (s2 != 0) {
            sb.append("[").append(s2).append("]");
        }
        if (!TextUtils.isEmpty(s3)) {
            sb.append("[").append(s3).append("]");
        }
        return sb.toString();
    }

    /**
     * using cmp value check for version compare.
     */
    public static int compareVersions(String v1, String v2, String regex) {
        // Compares the two strings part by part after splitting both with the same regex, and
        // returns -1, 0 or 1. A part that is not all digits counts as -1, so '1.a' against '1.0'
        // gives -1. Parts compare as numbers, so '1.10' against '1.9' gives 1. When the shared
        // parts are equal, the version with more parts is larger: '1.2' against '1.2.0' gives -1.
        String[] ver1 = v1.split(regex);
        String[] ver2 = v2.split(regex);
        int result = 0;

        int minLength = Math.min(ver1.length, ver2.length);

        for (int i = 0; i < minLength; i++) {
            // An empty part, as in '1..2', passes isDigits and makes parseInt throw
            // NumberFormatException. So does a digit run beyond int range.
            int val1 = isDigits(ver1[i]) ? Integer.parseInt(ver1[i]) : -1;
            int val2 = isDigits(ver2[i]) ? Integer.parseInt(ver2[i]) : -1;

            if (val1 < val2) {
                result = -1;
                break;
            } else if (val1 > val2) {
                result = 1;
                break;
            }
        }

        if (result == 0 && (ver1.length != ver2.length)) {
            if (ver1.length > ver2.length)
                result = 1;
            else
                result = -1;
        }

        return result;
    }

    /**
     * Returns true if the string contains only digits.
     */
    public static boolean isDigits(String strVal) {
        // The empty string returns true because no character fails. Character.isDigit also accepts
        // digits from non-Latin scripts.
        for (char ch : strVal.toCharArray()) {
            if (!Character.isDigit(ch)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Converts a Bundle into a JSONObject.
     */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        // Recursively mirrors the bundle. Parcelable arrays become JSON arrays of objects, with
        // each element cast to Bundle. Nested bundles become nested objects, and other values go
        // through JSONObject.wrap, which turns arrays and collections into JSONArray. A null
        // bundle yields an empty object.
        JSONObject json = new JSONObject();
        Set<String> keys;
        Object value;
        Bundle childBundle;
        JSONArray innerJSMultiBundleArray;
        if (bundle != null) {
            keys = bundle.keySet();
            for (String key : keys) {
                value = bundle.get(key);
                if (value instanceof Parcelable[]) {
                    innerJSMultiBundleArray = new JSONArray();
                    for (Parcelable parcel : (Parcelable[]) value) {
                        childBundle = (Bundle) parcel;
                        innerJSMultiBundleArray.put(bundleToJson(childBundle));
                    }
                    json.put(key, innerJSMultiBundleArray);
                } else if (value instanceof Bundle) {
                    json.put(key, (Object) bundleToJson((Bundle) value));
                } else {
                    if (value instanceof String[]) {
                        // An empty String[] is replaced by null, so wrap gives JSONObject.NULL and
                        // the key appears as null instead of as an empty array.
                        if (((String[]) value).length == 0) {
                            value = null;
                        }
                    }
                    json.put(key, (Object) JSONObject.wrap(value));
                }
            }
        }
        return json;
    }

    /**
     * Returns true if the build is not a product dev build, false when it cannot be determined.
     */
    public static boolean getDebugFlagIsNotProductShip() {
        boolean isProductDev;
        try {
            // The result is the negation of Build.IS_DEBUGGABLE, so a non-debuggable build gives
            // true. If reading the field throws, including an error for a field missing at
            // runtime, the result is false.
            isProductDev = Build.IS_DEBUGGABLE;
        } catch (Throwable t) {
            AppLog.info("Utils", "Exception : " + t.getMessage());
            AppLog.info("Utils",
                    "Cant determine is product ship! return false by default");
            return false;
        }

        return !isProductDev;
    }

    /**
     * Returns true if the device has an Exynos chip.
     */
    public static boolean isExynosChip() {
        try {
            // The hardware name is lower-cased before its two substring tests, but the two
            // property values are tested exactly as read. Each property read defaults to
            // 'Unknown', which contains none of the markers, and any thrown error gives false.
            String hardwareName = getHardwareName().toLowerCase();
            return hardwareName.contains("exynos")
                    || hardwareName.contains("s5e")
                    || SemSystemProperties.get("ro.soc.model", "Unknown")
                    .contains("s5e")
                    || SemSystemProperties.get("ro.hardware.chipname",
                    "Unknown").contains("s5e");
        } catch (Throwable e) {
            AppLog.logWithDetail("Utils", "isExynosApChip", "exception : " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Method that returns Hardware Chip Name
     */
    public static String getHardwareName() {
        try {
            // A failed read gives 'Unknown'. The logging sits in its own try, so a failure there
            // cannot escape either.
            return SemSystemProperties.get("ro.hardware", "Unknown");
        } catch (Throwable e) {
            try {
                AppLog.logWithDetail("Utils", "getHardwareProperty", "exception : " + e.getMessage());
                e.printStackTrace();
            } catch (Throwable exp) {
                //no action required, its logging error
            }
            return "Unknown";
        }
    }

    /**
     * Returns true if the hardware name reports a Qualcomm chip.
     */
    public static boolean isQcomChip() {
        boolean isQcomChip = false;
        try {
            // Case-insensitive substring test on the hardware name; any error leaves false.
            if (getHardwareName().toLowerCase().contains("qcom")) {
                isQcomChip = true;
            }
        } catch (Throwable e) {
            AppLog.logWithDetail("Utils", "isQcomApChip", "exception : " + e.getMessage());
            e.printStackTrace();
        }

        return isQcomChip;
    }

    /**
     * Returns true if the sales code is VZW or VPP.
     */
    public static boolean isVzwOrVppSalesCode() {
        boolean result = false;
        String salesCode = getSalesCode();
        // Exact, case-sensitive match against two codes. equals is called on the literals, so a
        // null sales code simply gives false.
        if ("VZW".equals(salesCode) || "VPP".equals(salesCode)) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the sales code of the device.
     */
    public static String getSalesCode() {
        String salesCode = "";
        try {
            // The first property wins when it is non-empty; otherwise the second is read. If a
            // read throws, whatever was read before is returned, which starts as the empty string.
            salesCode = SemSystemProperties.get("ro.csc.sales_code");
            if (TextUtils.isEmpty(salesCode)) {
                salesCode = SemSystemProperties.get("ril.sales_code");
            }
        } catch (Exception e) {
            //no action required
        }
        return salesCode;
    }

    /**
     * Returns the distinct package names without this app's own package.
     */
    public static ArrayList<String> copyWithoutOwnPackage(List<String> packageName) {
        // Null gives a new empty list. Passing the names through a HashSet removes duplicates and
        // also drops their order, so the result order is not defined. Because each name now
        // appears once, the single remove call takes this app's package out completely.
        if (packageName == null)
            return new ArrayList<String>();

        Set<String> clonePackageSet =
                new HashSet<String>(packageName);

        ArrayList<String> result =
                new ArrayList<>(clonePackageSet);
        result.remove(DeviceInfo.getContext().getPackageName());
        return result;
    }

    public static boolean isSepLite(Context context, boolean samsungExp) {
        try {
            // The system feature check runs first and decides the result regardless of samsungExp.
            // The floating-feature string is consulted only when samsungExp is true and must equal
            // the expected value exactly. Any exception gives false.
            if (context.getPackageManager().hasSystemFeature("com.samsung.feature" +
                    ".samsung_experience_mobile_lite")) {
                AppLog.debug("Utils", "SEPLite is true");
                return true;
            } else if (samsungExp &&
                    "sep_lite_new".equals(SemFloatingFeature.getInstance().
                            getString("SEC_FLOATING_FEATURE_COMMON_CONFIG_SEP_CATEGORY"))) {
                AppLog.debug("Utils", "SEPLite new is true");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSamsungModelN98x(String model) {
        // Substring tests, so model strings with suffixes after any of the four prefixes also
        // match. The model must not be null.
        return (model.contains("SM-N985")
                || model.contains("SM-N986") || model.contains("SM-N980")
                || model.contains("SM-N981"));
    }

    public static Field getFieldSafely(Class clazz, String fieldName) {
        // Looks up public fields only, including inherited public ones, as Class.getField does. A
        // null class, a missing field or a SecurityException gives null with a debug log.
        Field field = null;
        if (clazz != null) {
            try {
                field = clazz.getField(fieldName);
            } catch (NoSuchFieldException e) {
                field = null;
                AppLog.debug("ReflectUtils", "Cannot load field: " + e.getMessage());
            } catch (SecurityException e) {
                field = null;
                AppLog.debug("ReflectUtils", "Cannot load field: " + e.getMessage());
            }
        }
        return field;
    }

    public static Method getMethodSafely(Class clazz, String methodName, Class... argsTypes) {
        // Looks up public methods only, matched by their exact parameter types. A null class or a
        // missing method gives null with an error log; only NoSuchMethodException is caught.
        Method method = null;
        if (clazz != null) {
            try {
                method = clazz.getMethod(methodName, argsTypes);
            } catch (NoSuchMethodException nsme) {
                method = null;
                AppLog.error("ReflectUtils", "Cannot load method: " + nsme.getMessage());
            }
        }
        return method;
    }

    /**
     * Expands a "::" compressed IPv6 address to eight groups; other input is returned as is.
     */
    public static String expandIpv6(String ip) {
        // Null or text without '::' is returned unchanged. For text containing '::', finalString
        // is reset to null, so split results not handled below give null: '1::2::3' splits into
        // three parts, and '::' alone into none.
        String finalString = ip;
        String[] str1;
        String[] str2;
        StringBuilder sb;
        int diff;
        if (ip != null && ip.contains("::")) {
            finalString = null;
            String[] temp = ip.split("::");
            if (temp.length == 1) {
                if (ip.charAt(0) == ':') {
                    temp = temp[0].split(":");
                    diff = 8 - temp.length;
                    sb = new StringBuilder();
                    for (int i = 0; i < diff; i++) {
                        sb.append("0:");
                    }
                    for (int i = diff; i < 8; i++) {
                        sb.append(temp[i - diff]);
                        if (i != 7) {
                            sb.append(":");
                        }
                    }
                    finalString = sb.toString();
                } else {
                    temp = temp[0].split(":");
                    diff = 8 - temp.length;
                    sb = new StringBuilder();
                    for (int i = 0; i < diff; i++) {
                        sb.append(temp[i] + ":");
                    }
                    for (int i = diff; i < 8; i++) {
                        sb.append("0");
                        if (i != 7) {
                            sb.append(":");
                        }

                    }
                    finalString = sb.toString();
                }
            } else if (temp.length == 2) {
                // With text on both sides, as in 'fe80::1:2', the left side gives one group and
                // the right side two, so diff = 8 - 1 - 2 = 5 zero groups are inserted. The result
                // is 'fe80:0:0:0:0:0:1:2'. Groups are copied as written, so they are not padded to
                // four digits.
                str1 = temp[0].split(":");
                str2 = temp[1].split(":");
                diff = 8 - str1.length - str2.length;
                sb = new StringBuilder();
                for (int i = 0; i < str1.length; i++) {
                    sb.append(str1[i] + ":");
                }
                for (int i = str1.length; i < str1.length + diff; i++) {
                    sb.append("0:");
                }
                for (int i = str1.length + diff; i < 8; i++) {
                    sb.append(str2[i - str1.length - diff]);
                    if (i != 7) {
                        sb.append(":");
                    }

                }
                finalString = sb.toString();
            }
        }
        return finalString;
    }

    /**
     * To copy file from one location to another.
     */
    public static boolean copyFile(final String oldLocation, final String newLocation) {
        // Null for either path gives false. The destination is created if missing and truncated if
        // present, then filled in 1024-byte chunks. A missing source raises FileNotFoundException,
        // an IOException, so the result is false and the empty destination file remains.
        if (oldLocation == null) {
            return false;
        } else if (newLocation == null) {
            return false;
        }

        InputStream in = null;
        OutputStream out = null;
        boolean isFileCopied = true;

        final File oldFile = new File(oldLocation);
        final File newFile = new File(newLocation);
        try {
            if (!newFile.exists()) {
                // this will create file in the given location.
                final boolean fileStatus = newFile.createNewFile();
                AppLog.info("Utils", ((fileStatus)
                        ? "File created" : "Failed to create file"));
            }
            in = new FileInputStream(oldFile);
            out = new FileOutputStream(newFile);

            final byte[] outBuffer = new byte[1024];
            int read = 0;

            while ((read = in.read(outBuffer)) > 0) {
                out.write(outBuffer, 0, read);
            }
        } catch (final IOException e) {
            isFileCopied = false;
            AppLog.errorWithException("Utils", e.getMessage(), e);
        } finally {
            // Both streams are closed even after a failed copy, and the output is flushed before
            // closing. An error while closing is logged but does not change the result.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                AppLog.errorWithException("Utils", e.getMessage(), e);
            }
        }
        return isFileCopied;
    }

    /**
     * Splits a comma separated string into a list.
     */
    public static List<String> splitCommaList(final String multiplePkg) {
        // Null or empty input gives a new mutable ArrayList, while other input gives the
        // fixed-size list from Arrays.asList, which rejects add and remove. After the outer trim,
        // the regex also removes spaces around commas: ' a , b,c ' gives [a, b, c]. A lone ','
        // gives an empty list and '   ' gives one empty string.
        if (multiplePkg == null || multiplePkg.isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.asList(multiplePkg.trim().split("\\s*,\\s*"));
    }

    /**
     * Returns PO for a managed profile, DO when a device owner exists, UNKNOWN otherwise.
     */
    public static KPUConstants.OWNER_MODE resolveOwnerMode(Context context) {
        // A managed profile takes priority, so PO is returned before the device owner is checked.
        // A failure reading UserManager counts as not a managed profile, and UNKNOWN means neither
        // check found an owner.
        boolean isManagedProfile = false;
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                isManagedProfile = userManager.isManagedProfile();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (isManagedProfile) {
            return KPUConstants.OWNER_MODE.PO;
        }
        if (getDeviceOwnerPackage(context) != null) {
            return KPUConstants.OWNER_MODE.DO;
        }
        return KPUConstants.OWNER_MODE.UNKNOWN;
    }

    /**
     * Returns the profile owner package in PO mode, else the device owner package.
     */
    public static String getOwnerPackageName(Context context) {
        // In PO mode, the first active admin package that DevicePolicyManager reports as profile
        // owner is returned, or null when none is or on any error. Otherwise the device owner
        // package is returned, null when there is none. getDeviceOwnerPackage is called a second
        // time only for the log line.
        if (resolveOwnerMode(context) == KPUConstants.OWNER_MODE.PO) {
            try {
                AppLog.info("CommonUtils", "@getPOPackageName");
                List<String> activeAdmins = getActiveAdminPackages(context);
                DevicePolicyManager dpm = (DevicePolicyManager)
                        context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                for (String pkg : activeAdmins) {
                    if (dpm != null && dpm.isProfileOwnerApp(pkg)) {
                        AppLog.info("CommonUtils", "@getPOPackageName : " + pkg);
                        return pkg;
                    }
                }
                return null;
            } catch (Throwable e) {
                AppLog.info("CommonUtils", "@getPOPackageName - exception : " + e.getMessage());
            }
            return null;
        }
        String packageName = getDeviceOwnerPackage(context);
        AppLog.info("CommonUtils", "DO pkg name = " + getDeviceOwnerPackage(context));
        return packageName;
    }

    public static List<String> getActiveAdminPackages(Context context) {
        // There is one entry per active admin component, so a package with several admin
        // components appears more than once. No admins or any failure give an empty list rather
        // than null.
        ArrayList<String> packages = new ArrayList<>();
        try {
            List<ComponentName> activeAdmins = ((DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getActiveAdmins();
            if (activeAdmins != null && !activeAdmins.isEmpty()) {
                for (ComponentName admin : activeAdmins) {
                    packages.add(admin.getPackageName());
                }
            }
        } catch (Throwable e) {
            AppLog.errorWithException("CommonUtils", e.getMessage(), e);
        }
        return packages;
    }

    public static void setShutdownEnabled(boolean enabled) {
        // The flag is stored in device-protected preferences, so isShutdownEnabled and
        // getShutdownTimeLength can read that file before the user unlocks the device. apply
        // updates the in-memory copy at once and writes to disk asynchronously.
        SharedPreferences.Editor editor = DeviceInfo.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("SHUT_DOWN_ENABLE_KEY", enabled);
        editor.apply();
    }

    public static boolean isShutdownEnabled() {
        // Same file and key as setShutdownEnabled; false when the flag has never been written.
        return DeviceInfo.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE)
                .getBoolean("SHUT_DOWN_ENABLE_KEY", false);
    }

    public static int getShutdownTimeLength() {
        // Same preference file; 600 is returned when this key has never been written.
        return DeviceInfo.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE)
                .getInt("SHUT_DOWN_TIME_LENGTH_KEY", 600);
    }

    /**
     * Starts the battery optimization service for the shutdown event; returns false on failure.
     */
    public static boolean handleShutdownForBatteryOptimization(
            BatteryOptimizationPolicy.ShutdownEvent event, int time) {
        AppLog.info("BatteryOptimizationPolicyMDMUtils",
                "@handleShutdownForBatteryOptimization: event = " + event.name() + "  time = " + time);
        boolean started;
        try {
            // Sends an explicit intent to KPUBatteryOptimizationService with the event as a
            // Serializable enum extra and the time as an int extra. A result of true means only
            // that startService did not throw, not that the service ran. A refused start, such as
            // the IllegalStateException the platform can raise for a background start, gives
            // false.
            Intent intent = new Intent(DeviceInfo.getContext(), KPUBatteryOptimizationService.class);
            intent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
            intent.putExtra("KEY_KPU_EVENT_EXTRA", event);
            intent.putExtra("KEY_KPU_PARAM_EXTRA", time);
            DeviceInfo.getContext().startService(intent);
            started = true;
        } catch (Throwable exception) {
            AppLog.error("BatteryOptimizationPolicyMDMUtils",
                    "@handleShutdownForBatteryOptimization - exception : " + exception.getMessage());
            started = false;
        }
        return started;
    }

    public static boolean isVoiceCapable(Context context) {
        try {
            // Any failure, including a null TelephonyManager that makes the call throw, gives
            // false.
            return context.getSystemService(TelephonyManager.class).isVoiceCapable();
        } catch (Throwable exception) {
            AppLog.error("Utils", exception.getMessage());
            return false;
        }
    }

    /**
     * Returns true if the package is installed and has no committed install session pending.
     */
    public static boolean isPackageInstalled(String packageName) {
        AppLog.info("Utils", "isPackageInstalled: packagename == " + packageName);
        PackageManager packageManager = DeviceInfo.getContext().getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives false. An installed package still counts as not installed while a
            // committed install session for it exists. That session check runs only on API 29 and
            // above, where SessionInfo.isCommitted exists.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            for (PackageInstaller.SessionInfo info : packageManager.getPackageInstaller().getAllSessions()) {
                if (Build.VERSION.SDK_INT >= 29 && info.isCommitted()
                        && Objects.equals(packageName, info.getAppPackageName())) {
                    AppLog.info("Utils", "isPackageInstalled: install session ongoing ");
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException exception) {
            AppLog.errorWithException("Utils", exception.getMessage(), exception);
            return false;
        }
    }

    public static boolean objectsEqual(Object first, Object second) {
        // The same reference, including both null, gives true, and a single null gives false. Two
        // arrays are compared element by element with Arrays.deepEquals, so nested arrays compare
        // by content, but the cast requires arrays of a reference type. Anything else uses the
        // equals method of the first argument.
        if (first == second) {
            return true;
        }
        if (first != null && second != null) {
            if (first.getClass().isArray() && second.getClass().isArray()) {
                return Arrays.deepEquals((Object[]) first, (Object[]) second);
            }
            return first.equals(second);
        }
        return false;
    }

}
