/*
 * Turns a managed-configuration Bundle into a KPUConfigurations model by walking each nested
 * Bundle key by key and copying values into device-owner, profile-owner, app-separation and
 * standalone profile objects. processBundleToInternalModel is the entry point: it clears the
 * previous error, checks the declared schema version against the one in the app's manifest
 * restrictions, dispatches every top-level key (calling parseDeviceOwnerPolicy for the
 * device-owner section), and finally hands the collected standalone profiles to
 * ManagedConfigProcessor for the current owner mode. Parsing failures are not thrown;
 * addUnknownKeyError and isMandatoryKeyMissing store them in the single lastError slot, and many
 * loops stop as soon as hasError reports one. Any error recorded on this object turns the
 * top-level result into null. The schemaVersion, deviceOwnerPolicy and profileOwnerPolicy fields
 * carry state between steps, so schemaVersion must be read before the device-owner section is
 * parsed.
 */
package app.config.model;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.AppSeparationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.AppToReadPrivateKeyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.cmfa.CMFAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.containerconfiguration.ContainerConfigurationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnSettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BannerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NetworkModePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NfcPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.RoamingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiApSetting;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.InputMethod;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.PowerSaving;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SystemLocale;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.DynamicProxyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.PacProxyAuth;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.StaticProxyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.firmware.FirmwareUpgradePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpDataSyncProfile;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.CallMsgPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.PhoneRestrictionConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPluginConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import net.beldelix.JsonUtils;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;
import app.policy.util.PolicyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds parse state in instance fields rather than passing it through return values, and nested
 * parsing steps reach that state through getInstance(). Code that builds its own instance with new
 * shares nothing with those nested calls: errors they record land on the singleton, not on the new
 * object.
 */
public class ManagedConfigParser {
    /**
     * Lazily created by getInstance() under instanceLock. The field is public and not volatile, so
     * reads that bypass getInstance() get none of the lock's guarantees.
     */
    public static ManagedConfigParser instance;
    public static final Object instanceLock = new Object();
    /**
     * Single error slot: each new error overwrites the previous one, so only the most recent
     * failure survives to be reported. It is cleared only at the start of
     * processBundleToInternalModel, which means an error from one parse remains visible to
     * hasError() until the next full parse begins.
     */
    public ErrorParams lastError = null;
    /**
     * Set from the bundle's "schemaVersion" string before any top-level key is dispatched.
     * parseDeviceOwnerPolicy reads it to decide whether key mapping nested inside doDevControls is
     * accepted; null or a missing value counts as too new.
     */
    public String schemaVersion;
    /**
     * Both owner-policy fields are assigned only when their top-level key ("doPolicies" or
     * "poPolicies") appears in the bundle, so a bundle without that key leaves whatever an earlier
     * call stored. The final processing step builds ManagedConfigProcessor from these fields, not
     * from local variables.
     */
    public DeviceOwnerPolicy deviceOwnerPolicy;
    public ProfileOwnerPolicy profileOwnerPolicy;

    /**
     * Builds a DeviceOwnerPolicy from the "doPolicies" bundle. Delegated sections go to
     * PolicyUtils, and the inline sections (messaging, device customization, Dex, settings, the
     * doDevControls group, firmware update, peripherals) are parsed right here. Returns null when
     * the bundle is null, when "doPoliciesIsControlled" is absent, when any error is recorded on
     * this object, or when the enabled flag reads false. Example: a bundle with only
     * doPoliciesIsControlled=false parses cleanly but returns null.
     */
    public final DeviceOwnerPolicy parseDeviceOwnerPolicy(Bundle bundle) {
        AppLog.info("ManagedConfigParser", "@extractDeviceOwnerPolicy");
        // A null bundle records no error here, so processBundleToInternalModel keeps going and
        // simply stores a null device-owner policy.
        if (bundle == null) {
            AppLog.info("ManagedConfigParser", "@extractDeviceOwnerPolicy - null bundle!");
            return null;
        }
        DeviceOwnerPolicy policy = new DeviceOwnerPolicy();
        Set<String> keySet = bundle.keySet();

        // "doPoliciesIsControlled" must be present. If it is absent, isMandatoryKeyMissing records
        // the missing-key error, and that error later makes processBundleToInternalModel return
        // null as well.
        Set<String> mandatoryKeys = new HashSet<>();
        mandatoryKeys.add("doPoliciesIsControlled");
        if (isMandatoryKeyMissing(keySet, mandatoryKeys)) {
            return null;
        }

        // This outer loop does not check hasError() before each key. An error raised in one
        // section does not stop the later sections from being parsed, but the check after the loop
        // still discards the whole policy. Iteration follows the Bundle key-set order, which this
        // code does not control.
        for (String key : keySet) {
            LogHelper.logKey("@extractDeviceOwnerPolicy - parsing key : ", key, "ManagedConfigParser");
            switch (key) {
                case "doPoliciesIsControlled":
                    // Bundle.getBoolean returns false when the value is not a boolean. A wrongly
                    // typed flag therefore disables the policy instead of raising an error.
                    policy.setEnabled(bundle.getBoolean(key));
                    break;
                case "doVpnPolicy":
                    // Every device-owner call to a shared PolicyUtils extractor passes true, and
                    // the profile-owner branch in processBundleToInternalModel passes false to the
                    // same helpers. Keep that flag consistent when you add sections.
                    policy.setVpnPolicy(PolicyUtils.extractVpnPolicy(bundle.getBundle(key), true));
                    break;
                case "doCallAndMsgControls":
                    // Inline messaging parser. It yields null for a null bundle or when
                    // "doMsgIsControlled" is missing; otherwise it yields a CallMsgPolicy filled
                    // from the SMS, call, disclaimer, RCS and enabled keys. The result is set on
                    // the policy even when it is null.
                    Bundle callMsgBundle = bundle.getBundle(key);
                    AppLog.info("CallMsgPolicyParser", "@extractCallMsgBundle");
                    CallMsgPolicy callMsgPolicy = null;
                    if (callMsgBundle == null) {
                        AppLog.info("CallMsgPolicyParser", "@extractCallMsgBundle - null bundle!");
                    } else {
                        callMsgPolicy = new CallMsgPolicy();
                        Set<String> callMsgKeySet = callMsgBundle.keySet();
                        Set<String> callMsgMandatoryKeys = LogHelper.createKeySet("doMsgIsControlled");
                        // Nested checks go through getInstance(). Their errors therefore land on
                        // the shared instance, and they reach this method's final hasError() only
                        // when this object is that instance, as it is when
                        // processBundleToInternalModel runs on getInstance().
                        if (getInstance().isMandatoryKeyMissing(callMsgKeySet, callMsgMandatoryKeys)) {
                            callMsgPolicy = null;
                        } else {
                            for (String callMsgKey : callMsgKeySet) {
                                // Stops at the first recorded error, including one raised by an
                                // earlier, unrelated section. Keys after that point are never
                                // read, so the partial policy is incomplete; the whole result is
                                // discarded later in any case.
                                if (getInstance().hasError()) {
                                    break;
                                }
                                AppLog.info("CallMsgPolicyParser", "@extractCallMsgBundle - parsing key : " + callMsgKey);
                                switch (callMsgKey) {
                                    case "doMsgControls":
                                        Bundle smsControlBundle = callMsgBundle.getBundle(callMsgKey);
                                        AppLog.info("CallAndSmsControlConfigurationParser", "@extractSMSControlBundle");
                                        if (smsControlBundle == null) {
                                            AppLog.info("CallAndSmsControlConfigurationParser", "@extractSMSControlBundle - null bundle!");
                                            break;
                                        }
                                        // Both directions get a configuration object even if the
                                        // bundle sets none of their keys. An empty SMS controls
                                        // bundle therefore still installs two configurations whose
                                        // restriction and exception values are both null.
                                        PhoneRestrictionConfiguration incomingSmsConfiguration = new PhoneRestrictionConfiguration();
                                        PhoneRestrictionConfiguration outgoingSmsConfiguration = new PhoneRestrictionConfiguration();
                                        // Each of the four keys routes a string to either the
                                        // incoming or the outgoing configuration. Example: only
                                        // "doBlockOutgoingSMSException" set gives an outgoing
                                        // exception string, with the outgoing restriction and both
                                        // incoming values left null.
                                        for (String smsKey : smsControlBundle.keySet()) {
                                            if (getInstance().hasError()) {
                                                break;
                                            }
                                            LogHelper.logKey("@extractSMSControlBundle - parsing key : ", smsKey, "CallAndSmsControlConfigurationParser");
                                            switch (smsKey) {
                                                case "doBlockIncomingSMSRestriction":
                                                    incomingSmsConfiguration.setRestriction(smsControlBundle.getString(smsKey));
                                                    break;
                                                case "doBlockIncomingSMSException":
                                                    incomingSmsConfiguration.setException(smsControlBundle.getString(smsKey));
                                                    break;
                                                case "doBlockOutgoingSMSRestriction":
                                                    outgoingSmsConfiguration.setRestriction(smsControlBundle.getString(smsKey));
                                                    break;
                                                case "doBlockOutgoingSMSException":
                                                    outgoingSmsConfiguration.setException(smsControlBundle.getString(smsKey));
                                                    break;
                                                default:
                                                    getInstance().addUnknownKeyError(smsKey);
                                                    break;
                                            }
                                        }
                                        // The configurations are attached after the loop even if
                                        // an error cut it short, so they may carry only the keys
                                        // read before the break.
                                        callMsgPolicy.setIncomingSMSControlConfiguration(incomingSmsConfiguration);
                                        callMsgPolicy.setOutgoingSMSControlConfiguration(outgoingSmsConfiguration);
                                        break;
                                    case "doCallControls":
                                        Bundle callControlBundle = callMsgBundle.getBundle(callMsgKey);
                                        AppLog.info("CallAndSmsControlConfigurationParser", "@extractCallControlBundle");
                                        if (callControlBundle == null) {
                                            AppLog.info("CallAndSmsControlConfigurationParser", "@extractCallControlBundle - null bundle!");
                                            break;
                                        }
                                        // Same layout as the SMS section: two
                                        // PhoneRestrictionConfiguration objects, one per
                                        // direction, filled from four string keys.
                                        PhoneRestrictionConfiguration incomingCallConfiguration = new PhoneRestrictionConfiguration();
                                        PhoneRestrictionConfiguration outgoingCallConfiguration = new PhoneRestrictionConfiguration();
                                        for (String callKey : callControlBundle.keySet()) {
                                            if (getInstance().hasError()) {
                                                break;
                                            }
                                            LogHelper.logKey("@extractCallControlBundle - parsing key : ", callKey, "CallAndSmsControlConfigurationParser");
                                            switch (callKey) {
                                                case "doBlockIncomingCallRestriction":
                                                    incomingCallConfiguration.setRestriction(callControlBundle.getString(callKey));
                                                    break;
                                                case "doBlockIncomingCallException":
                                                    incomingCallConfiguration.setException(callControlBundle.getString(callKey));
                                                    break;
                                                case "doBlockOutgoingCallRestriction":
                                                    outgoingCallConfiguration.setRestriction(callControlBundle.getString(callKey));
                                                    break;
                                                case "doBlockOutgoingCallException":
                                                    outgoingCallConfiguration.setException(callControlBundle.getString(callKey));
                                                    break;
                                                default:
                                                    getInstance().addUnknownKeyError(callKey);
                                                    break;
                                            }
                                        }
                                        callMsgPolicy.setIncomingCallControlConfiguration(incomingCallConfiguration);
                                        callMsgPolicy.setOutgoingCallControlConfiguration(outgoingCallConfiguration);
                                        break;
                                    case "doMsgDisclaimer":
                                        // getString returns null when the value is not a string,
                                        // so a wrongly typed disclaimer clears the text without
                                        // raising an error.
                                        callMsgPolicy.setDisclaimerText(callMsgBundle.getString(callMsgKey));
                                        break;
                                    case "doMsgAllowRCS":
                                        callMsgPolicy.setAllowRCSMessaging(callMsgBundle.getBoolean(callMsgKey));
                                        break;
                                    case "doMsgIsControlled":
                                        callMsgPolicy.setPolicyEnabled(callMsgBundle.getBoolean(callMsgKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(callMsgKey);
                                        break;
                                }
                            }
                        }
                    }
                    // Set in every case. A null bundle or a missing "doMsgIsControlled" clears the
                    // messaging policy rather than leaving it unset.
                    policy.setMessagingPolicy(callMsgPolicy);
                    break;
                case "doDeviceAccountPolicy":
                    // The null check here keeps extractDeviceAccountPolicy from being called at
                    // all when the section is not a Bundle. Several other delegated sections pass
                    // a possibly-null bundle straight through to their extractor.
                    Bundle deviceAccountBundle = bundle.getBundle(key);
                    if (deviceAccountBundle != null) {
                        policy.setDeviceAccountPolicy(PolicyUtils.extractDeviceAccountPolicy(deviceAccountBundle));
                    }
                    break;
                case "doClientCertificatePolicy":
                    policy.setClientCertificateManagementPolicyCertificatePolicy(PolicyUtils.extractClientCertificateManagementPolicy(bundle.getBundle(key), true));
                    break;
                case "doCertificatePolicy":
                    policy.setCertificatePolicy(PolicyUtils.extractCertificateManagementPolicy(bundle.getBundle(key), true));
                    break;
                case "doRestrictions":
                    policy.setRestrictionPolicy(PolicyUtils.extractRestrictionPolicy(bundle.getBundle(key), true));
                    break;
                case "doAppMgmt":
                    policy.setApplicationPolicy(PolicyUtils.parseApplicationPolicy(bundle.getBundle(key), true));
                    break;
                case "doUcmPolicy":
                    policy.setUcmPolicy(PolicyUtils.extractUcmPolicy(bundle.getBundle(key), true));
                    break;
                case "doPasswordPolicy":
                    policy.setPasswordPolicy(PolicyUtils.extractPasswordPolicy(bundle.getBundle(key), true));
                    break;
                case "doEBillingPolicy":
                    policy.setEBillingPolicy(PolicyUtils.extractEBillingPolicy(bundle.getBundle(key), true));
                    break;
                // As with the device-account section, a null date-time bundle leaves the policy
                // unset instead of calling the extractor.
                case "doDateTimeChange":
                    Bundle dateTimeChangeBundle = bundle.getBundle(key);
                    if (dateTimeChangeBundle != null) {
                        policy.setDateTimePolicy(PolicyUtils.extractDateTimePolicy(dateTimeChangeBundle, true));
                    }
                    break;
                case "doDualDar":
                    policy.setDualDARPolicy(PolicyUtils.extractDualDarPolicy(bundle.getBundle(key), true));
                    break;
                case "doAdvancedRestrictions":
                    policy.setAdvancedRestrictionPolicy(PolicyUtils.parseAdvancedRestrictionPolicy(bundle.getBundle(key), true));
                    break;
                case "doFirewallPolicy":
                    policy.setFirewallPolicy(PolicyUtils.extractFirewallPolicy(bundle.getBundle(key), true));
                    break;
                case "doDevControlKeyMapping":
                    policy.setKeyMappingPolicy(PolicyUtils.extractKeyMappingBundle(bundle.getBundle(key), true));
                    break;
                case "doDeviceCustomizationControls":
                    // Inline device-customization parser. "doDeviceCustomizationIsControlled" is
                    // required and sets the enabled flag. "doDeviceCustomizationProfileName" is
                    // accepted and ignored, and any other key records an unknown-key error.
                    Bundle devCustomizationControlsBundle = bundle.getBundle(key);
                    AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceCustomizationPolicyPolicy");
                    DeviceCustomizationPolicy devCustomizationPolicy = null;
                    if (devCustomizationControlsBundle == null) {
                        AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceCustomizationPolicy - null bundle!");
                    } else {
                        devCustomizationPolicy = new DeviceCustomizationPolicy();
                        Set<String> bundleSet = devCustomizationControlsBundle.keySet();
                        Set<String> DeviceCustomizationKeySet = LogHelper.createKeySet("doDeviceCustomizationIsControlled");
                        if (getInstance().isMandatoryKeyMissing(bundleSet, DeviceCustomizationKeySet)) {
                            devCustomizationPolicy = null;
                        } else {
                            for (String deviceCustomizationKey : bundleSet) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                // logKeyMatches both logs the key and tests it against the given
                                // name. Its boolean result picks the branch, so a key is logged
                                // even when it falls through to the other branches.
                                if (LogHelper.logKeyMatches("@extractDeviceCustomizationPolicy - parsing key : ", deviceCustomizationKey, "DeviceCustomizationPolicyParser", "doDeviceCustomizationIsControlled")) {
                                    devCustomizationPolicy.setIsEnabled(devCustomizationControlsBundle.getBoolean(deviceCustomizationKey));
                                } else if (!deviceCustomizationKey.equals("doDeviceCustomizationProfileName")) {
                                    getInstance().addUnknownKeyError(deviceCustomizationKey);
                                }
                            }
                        }
                    }
                    policy.setDeviceCustomizationPolicy(devCustomizationPolicy);
                    break;
                // Inline Dex parser. "doDexIsControlled" is required. A custom profile name is
                // tolerated and ignored, and the nested "doDexControls" bundle fills connection,
                // MAC, Ethernet and disabled-package settings on the same DexPolicy object.
                case "doDexPolicies":
                    Bundle dexPolicyBundle = bundle.getBundle(key);
                    AppLog.info("DexPolicyParser", "@extractDexPolicy");
                    DexPolicy dexPolicy = null;
                    if (dexPolicyBundle == null) {
                        AppLog.info("DexPolicyParser", "@extractDexPolicy - null bundle!");
                    } else {
                        dexPolicy = new DexPolicy();
                        Set<String> bundleKeySet = dexPolicyBundle.keySet();
                        Set<String> devKeySet = LogHelper.createKeySet("doDexIsControlled");
                        if (getInstance().isMandatoryKeyMissing(bundleKeySet, devKeySet)) {
                            dexPolicy = null;
                        } else {
                            for (String dexKey : bundleKeySet) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                AppLog.info("DexPolicyParser", "@extractDexPolicy - parsing key : " + dexKey);
                                switch (dexKey) {
                                    // Accepted without reading. The customization profile itself
                                    // arrives through the top-level "profileDexCustomization" key
                                    // and is attached after parsing.
                                    case "doDexCustomProfileName":
                                        break;
                                    case "doDexIsControlled":
                                        dexPolicy.setPolicyEnabled(dexPolicyBundle.getBoolean(dexKey));
                                        break;
                                    case "doDexIsCustomized":
                                        dexPolicy.setDexCustomizationEnabled(dexPolicyBundle.getBoolean(dexKey));
                                        break;
                                    case "doDexControls":
                                        Bundle controlBundle = dexPolicyBundle.getBundle(dexKey);
                                        if (controlBundle == null) {
                                            AppLog.info("DexPolicyParser", "@extractDexPolicy - controlBundle is null");
                                            break;
                                        }
                                        Set<String> controlBundleKeySet = controlBundle.keySet();
                                        Set<String> controlKeySet = LogHelper.createKeySet("doDexAllowConnection");
                                        // A controls bundle without "doDexAllowConnection" records
                                        // the missing-key error and skips only the controls. The
                                        // surrounding loop then stops at its next hasError()
                                        // check, and the whole device-owner policy is later
                                        // discarded.
                                        if (getInstance().isMandatoryKeyMissing(controlBundleKeySet, controlKeySet)) {
                                            break;
                                        }
                                        for (String controlKey : controlBundleKeySet) {
                                            if (getInstance().hasError()) {
                                                break;
                                            }
                                            LogHelper.logKey("@extractDexPolicy control bundle - parsing key : ", controlKey, "DexPolicyParser");
                                            switch (controlKey) {
                                                case "doDexAllowConnection":
                                                    dexPolicy.setDexConnectionEnabled(controlBundle.getBoolean(controlKey));
                                                    break;
                                                case "doDexEnforcevMAC":
                                                    dexPolicy.setEnforceVMac(controlBundle.getBoolean(controlKey));
                                                    break;
                                                case "doDexEnforceEthernet":
                                                    dexPolicy.setEnforceEthernet(controlBundle.getBoolean(controlKey));
                                                    break;
                                                case "doDexDisablePackages":
                                                    // The package list is kept as the raw string; this
                                                    // parser does not split it.
                                                    dexPolicy.setDisablePackagesList(controlBundle.getString(controlKey));
                                                    break;
                                                default:
                                                    getInstance().addUnknownKeyError(controlKey);
                                                    break;
                                            }
                                        }
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(dexKey);
                                        break;
                                }
                            }
                        }
                    }
                    policy.setDexPolicy(dexPolicy);
                    break;
                // Inline settings parser. "doSettingsIsControlled" is required. Booleans map to
                // visibility and power flags, brightness is kept as a string, and the
                // input-method, power-saving and locale keys each hold a nested bundle that is
                // built through its own Builder.
                case "doSettings":
                    Bundle controlBundle = bundle.getBundle(key);
                    AppLog.info("SettingsPolicyParser", "@extractSettingsBundle");
                    SettingsPolicy settingPolicy = null;
                    if (controlBundle == null) {
                        AppLog.info("SettingsPolicyParser", "@extractSettingsBundle - null bundle!");
                    } else {
                        settingPolicy = new SettingsPolicy();
                        Set<String> controlBundleSet = controlBundle.keySet();
                        Set<String> settingsKeySet = LogHelper.createKeySet("doSettingsIsControlled");
                        if (getInstance().isMandatoryKeyMissing(controlBundleSet, settingsKeySet)) {
                            settingPolicy = null;
                        } else {
                            for (String settingKey : controlBundleSet) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                LogHelper.logKey("@extractSettingsBundle - parsing key : ", settingKey, "SettingsPolicyParser");
                                switch (settingKey) {
                                    case "doSettingsIsControlled":
                                        settingPolicy.setPolicyEnabled(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsHideDeveloper":
                                        settingPolicy.setDeveloperState(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsHideAirplaneMode":
                                        settingPolicy.setAirplaneModeState(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsHideLockScreen":
                                        settingPolicy.setLockScreenState(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsHideLanguage":
                                        settingPolicy.setLanguageState(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsHideBluetooth":
                                        settingPolicy.setBluetoothState(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsHideWiFi":
                                        settingPolicy.setWiFiState(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsHideBackUpAndReset":
                                        settingPolicy.setBackUpAndResetState(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsMobileDataEnable":
                                        settingPolicy.setMobileDataEnabled(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsNoBatteryMode":
                                        settingPolicy.setNoBatteryMode(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsPowerOFF":
                                        settingPolicy.setEnableAutoPowerOff(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsAutoStartUp":
                                        settingPolicy.setForceAutoStartUp(controlBundle.getBoolean(settingKey));
                                        break;
                                    case "doSettingsScreenBrightness":
                                        // Brightness stays a string here; no numeric range is
                                        // checked at this point.
                                        settingPolicy.setScreenBrightnessLevel(controlBundle.getString(settingKey));
                                        break;
                                    case "doSettingsInputMethod":
                                        Bundle inputMethodBundle = controlBundle.getBundle(settingKey);
                                        if (inputMethodBundle != null) {
                                            // The builder runs even when the nested bundle lacks
                                            // the package-name key, so an empty input-method
                                            // bundle installs an InputMethod built from a null
                                            // package name.
                                            InputMethod.Builder inputMethodBuilder = new InputMethod.Builder();
                                            String inputMethod = null;
                                            Set<String> inputMethodKeySet = inputMethodBundle.keySet();
                                            for (String inputMethodKey : inputMethodKeySet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                switch (inputMethodKey) {
                                                    case "doSettingsInputMethodPackageName":
                                                        inputMethod = inputMethodBundle.getString(inputMethodKey);
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(inputMethodKey);
                                                        break;
                                                }
                                            }
                                            inputMethodBuilder.inputMethodInfo(inputMethod);
                                            settingPolicy.setInputMethod(inputMethodBuilder.build());
                                        } else {
                                            AppLog.info("SettingsPolicyParser", "@extractInputMethodBundle - input method Bundle is null");
                                        }
                                        break;
                                    case "doSettingsPowerSavings":
                                        Bundle powerSavingsBundle = controlBundle.getBundle(settingKey);
                                        if (powerSavingsBundle != null) {
                                            PowerSaving.Builder powerSavingsBuilder = new PowerSaving.Builder();
                                            Set<String> powerSavingSet = powerSavingsBundle.keySet();
                                            // Each flag starts as false, so a power-saving bundle
                                            // that omits a key turns that feature off instead of
                                            // leaving it unchanged.
                                            Boolean isPowerSavingsEnabled = false;
                                            Boolean isPowerSavingsLimitCPU = false;
                                            Boolean isPowerSavingsReduceBrightness = false;
                                            for (String psKey : powerSavingSet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                switch (psKey) {
                                                    case "doSettingsPowerSavingIsEnabled":
                                                        isPowerSavingsEnabled = powerSavingsBundle.getBoolean(psKey);
                                                        break;
                                                    case "doSettingsPowerSavingLimitCPU":
                                                        isPowerSavingsLimitCPU = powerSavingsBundle.getBoolean(psKey);
                                                        break;
                                                    case "doSettingsPowerSavingReduceBrightness":
                                                        isPowerSavingsReduceBrightness = powerSavingsBundle.getBoolean(psKey);
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(psKey);
                                                        break;
                                                }
                                                // The builder and setter run inside the loop, after
                                                // each key, so the stored PowerSaving always
                                                // reflects the flags read so far. Example: keys
                                                // IsEnabled=true then LimitCPU=true produce
                                                // (true,false,false) and then (true,true,false); the
                                                // last one stays. An empty bundle never sets a
                                                // PowerSaving.
                                                powerSavingsBuilder.powerSavingInfo(isPowerSavingsEnabled, isPowerSavingsLimitCPU, isPowerSavingsReduceBrightness);
                                                settingPolicy.setPowerSavingMode(powerSavingsBuilder.build());
                                            }
                                        } else {
                                            AppLog.info("SettingsPolicyParser", "@extractPowerSavingBundle - input method Bundle is null");
                                        }
                                        break;
                                    case "doSettingsSystemLocale":
                                        Bundle systemLocaleBundle = controlBundle.getBundle(settingKey);
                                        if (systemLocaleBundle != null) {
                                            SystemLocale.Builder systemLocaleBuilder = new SystemLocale.Builder();
                                            String systemLanguage = null;
                                            String systemCountry = null;
                                            Set<String> systemLocaleSet = systemLocaleBundle.keySet();
                                            for (String systemKey : systemLocaleSet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                switch (systemKey) {
                                                    case "doSettingsSystemLocaleLanguage":
                                                        systemLanguage = systemLocaleBundle.getString(systemKey);
                                                        break;
                                                    case "doSettingsSystemLocaleCountry":
                                                        systemCountry = systemLocaleBundle.getString(systemKey);
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(systemKey);
                                                        break;
                                                }
                                            }
                                            // With both language and country empty or null, no
                                            // SystemLocale is set. If only one of them is present,
                                            // the locale is built with the other one null.
                                            if (TextUtils.isEmpty(systemLanguage) && TextUtils.isEmpty(systemCountry)) {
                                                // This break leaves only the switch on settingKey;
                                                // the settings loop moves on to its next key.
                                                break;
                                            }
                                            systemLocaleBuilder.systemLocaleInfo(systemLanguage, systemCountry);
                                            settingPolicy.setSystemLocale(systemLocaleBuilder.build());
                                        } else {
                                            AppLog.info("SettingsPolicyParser", "@extractSystemLocaleBundle - system locale Bundle is null");
                                        }
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(settingKey);
                                        break;
                                }
                            }
                        }
                    }
                    // Set whether the result is a filled policy or null. A missing
                    // "doSettingsIsControlled" clears any earlier settings policy on this
                    // DeviceOwnerPolicy.
                    policy.setSettingsPolicy(settingPolicy);
                    break;
                case "doDeviceAdminPolicies":
                    policy.setDeviceAdminWhitelistPolicy(PolicyUtils.extractDeviceAdminWhitelistPolicy(bundle.getBundle(key), true));
                    break;
                // Only a non-null audit-log bundle reaches the extractor; otherwise the audit-log
                // policy stays unset.
                case "doAuditLog":
                    Bundle auditLogPolicyBundle = bundle.getBundle(key);
                    if (auditLogPolicyBundle != null) {
                        policy.setAuditLogPolicy(PolicyUtils.extractAuditLogPolicy(auditLogPolicyBundle));
                    }
                    break;
                // Container for several device-control sections, each parsed inline by the switch
                // below. This loop does not check hasError() before each sub-key, so every
                // sub-section is attempted even after an error; each one still checks hasError()
                // inside its own loop.
                case "doDevControls":
                    Bundle doDevControlsBundle = bundle.getBundle(key);
                    if (doDevControlsBundle != null) {
                        for (String secKey : doDevControlsBundle.keySet()) {
                            switch (secKey) {
                                // Banner section. "doDevControlsBannerIsControlled" is required
                                // and sets the enabled flag. "doDevControlsBannerMessage" is
                                // copied as a string, and other keys are reported as unknown.
                                case "doDevControlsBanner":
                                    Bundle controlsBundle = doDevControlsBundle.getBundle(secKey);
                                    AppLog.info("BannerPolicyParser", "@extractBannerBundle");
                                    BannerPolicy bannerPolicy = null;
                                    if (controlsBundle == null) {
                                        AppLog.info("BannerPolicyParser", "@extractBannerBundle - null bundle!");
                                    } else {
                                        bannerPolicy = new BannerPolicy();
                                        Set<String> bannerPolicySet = controlsBundle.keySet();
                                        Set<String> bannerKeySet = LogHelper.createKeySet("doDevControlsBannerIsControlled");
                                        if (getInstance().isMandatoryKeyMissing(bannerPolicySet, bannerKeySet)) {
                                            bannerPolicy = null;
                                        } else {
                                            for (String bannerKey : bannerPolicySet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                // The log text passed here names the call-message
                                                // parser, but the match only tests against the
                                                // banner enabled key.
                                                if (LogHelper.logKeyMatches("@extractCallMsgBundle - parsing key : ", bannerKey, "BannerPolicyParser", "doDevControlsBannerIsControlled")) {
                                                    bannerPolicy.setPolicyEnabled(controlsBundle.getBoolean(bannerKey));
                                                } else if (bannerKey.equals("doDevControlsBannerMessage")) {
                                                    bannerPolicy.setBannerMessage(controlsBundle.getString(bannerKey));
                                                } else {
                                                    getInstance().addUnknownKeyError(bannerKey);
                                                }
                                            }
                                        }
                                    }
                                    policy.setBannerPolicy(bannerPolicy);
                                    break;
                                // Wi-Fi section. "doDevControlsWifiIsControlled" is required. Most
                                // keys go onto WifiPolicy, and the hotspot SSID and password go
                                // onto a separate WifiApSetting that is attached after the loop.
                                case "doDevControlsWifi":
                                    Bundle controlsWifiBundle = doDevControlsBundle.getBundle(secKey);
                                    AppLog.info("WifiPolicyParser", "@extractWifiBundle");
                                    WifiPolicy wifiPolicy = null;
                                    if (controlsWifiBundle == null) {
                                        AppLog.info("WifiPolicyParser", "@extractWifiBundle - null bundle!");
                                    } else {
                                        wifiPolicy = new WifiPolicy();
                                        // Created before the mandatory check so that hotspot keys
                                        // can fill it during the loop. With no hotspot keys it is
                                        // still attached, with null SSID and password.
                                        WifiApSetting wifiApSetting = new WifiApSetting();
                                        Set<String> wifiPolicySet = controlsWifiBundle.keySet();
                                        Set<String> wifiKeySet = LogHelper.createKeySet("doDevControlsWifiIsControlled");
                                        if (getInstance().isMandatoryKeyMissing(wifiPolicySet, wifiKeySet)) {
                                            wifiPolicy = null;
                                        } else {
                                            for (String wifiKey : wifiPolicySet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                LogHelper.logKey("@extractWifiBundle - parsing key : ", wifiKey, "WifiPolicyParser");
                                                switch (wifiKey) {
                                                    case "doDevControlsWifiIsControlled":
                                                        wifiPolicy.setPolicyEnabled(controlsWifiBundle.getBoolean(wifiKey));
                                                        break;
                                                    case "doDevControlsWifiBlockNetworkConnection":
                                                        wifiPolicy.setBlockNetworkConnection(controlsWifiBundle.getString(wifiKey));
                                                        break;
                                                    case "doDevControlsWifiAutomaticConnection":
                                                        wifiPolicy.setAutoConnection(controlsWifiBundle.getBoolean(wifiKey));
                                                        break;
                                                    case "doDevControlsWifiStateChange":
                                                        wifiPolicy.setStateChange(controlsWifiBundle.getBoolean(wifiKey));
                                                        break;
                                                    case "doDevControlsWifiPasswordToBeVisible":
                                                        wifiPolicy.setShowPassword(controlsWifiBundle.getBoolean(wifiKey));
                                                        break;
                                                    case "doDevControlWifiConfiguration":
                                                        wifiPolicy.setConfigureWifiNetwork(controlsWifiBundle.getBoolean(wifiKey));
                                                        break;
                                                    case "doDevControlsWifiOpenConnection":
                                                        wifiPolicy.setWifiOpenConnection(controlsWifiBundle.getBoolean(wifiKey));
                                                        break;
                                                    case "doDevControlsWifiMinimumSecurity":
                                                        wifiPolicy.setMinimumSecurity(controlsWifiBundle.getString(wifiKey));
                                                        break;
                                                    case "doDevControlsWifiHotspotSsid":
                                                        wifiApSetting.setWifiHotspotSsid(controlsWifiBundle.getString(wifiKey));
                                                        break;
                                                    case "doDevControlsWifiHotspotPassword":
                                                        wifiApSetting.setWifiHotspotPassword(controlsWifiBundle.getString(wifiKey));
                                                        break;
                                                    case "doDevControlsWifiHotspotUserChange":
                                                        wifiPolicy.setWifiHotspotUserChange(controlsWifiBundle.getBoolean(wifiKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(wifiKey);
                                                        break;
                                                }
                                            }
                                            // Attached only on the path where the mandatory key
                                            // was present; a missing key sets wifiPolicy to null
                                            // and drops the hotspot object.
                                            wifiPolicy.setWifiApSetting(wifiApSetting);
                                        }
                                    }
                                    policy.setWifiPolicy(wifiPolicy);
                                    break;
                                // Bluetooth section. "doDevControlsBtIsControlled" is required.
                                // The UUID allow and deny lists and the profile list are read as
                                // string arrays.
                                case "doDevControlsBt":
                                    Bundle controlsBtBundle = doDevControlsBundle.getBundle(secKey);
                                    AppLog.info("BluetoothPolicyParser", "@extractBluetoothBundle");
                                    BluetoothPolicy bluetoothPolicy = null;
                                    if (controlsBtBundle == null) {
                                        AppLog.info("BluetoothPolicyParser", "@extractBluetoothBundle - null bundle!");
                                    } else {
                                        bluetoothPolicy = new BluetoothPolicy();
                                        Set<String> btControlSet = controlsBtBundle.keySet();
                                        Set<String> btKeySet = LogHelper.createKeySet("doDevControlsBtIsControlled");
                                        if (getInstance().isMandatoryKeyMissing(btControlSet, btKeySet)) {
                                            bluetoothPolicy = null;
                                        } else {
                                            for (String controlBtKey : btControlSet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                LogHelper.logKey("@extractBluetoothBundle - parsing key : ", controlBtKey, "BluetoothPolicyParser");
                                                switch (controlBtKey) {
                                                    case "doDevControlsBtIsControlled":
                                                        bluetoothPolicy.setPolicyEnabled(controlsBtBundle.getBoolean(controlBtKey));
                                                        break;
                                                    case "doDevControlBtDeviceDiscoverable":
                                                        bluetoothPolicy.setBtDeviceDiscoverableMode(controlsBtBundle.getBoolean(controlBtKey));
                                                        break;
                                                    case "doDevControlsBtUUIDRestrictionWhitelist":
                                                        // getStringArray returns null when the value is
                                                        // missing or is not a string array, so a single
                                                        // string in the configuration yields a null list.
                                                        bluetoothPolicy.setBtUUIDRestrictionWhitelist(controlsBtBundle.getStringArray(controlBtKey));
                                                        break;
                                                    case "doDevControlsBtUUIDRestrictionBlacklist":
                                                        bluetoothPolicy.setBtUUIDRestrictionBlacklist(controlsBtBundle.getStringArray(controlBtKey));
                                                        break;
                                                    case "doDevControlsBtProfiles":
                                                        bluetoothPolicy.setBluetoothProfiles(controlsBtBundle.getStringArray(controlBtKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(controlBtKey);
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    policy.setBluetoothPolicy(bluetoothPolicy);
                                    break;
                                // NFC section: a required enabled flag plus turn-on and
                                // user-change booleans. Any other key records an unknown-key
                                // error.
                                case "doDevControlsNfc":
                                    Bundle controlsNfcBundle = doDevControlsBundle.getBundle(secKey);
                                    AppLog.info("NfcPolicyParser", "@extractNfcBundle");
                                    NfcPolicy nfcPolicy = null;
                                    if (controlsNfcBundle == null) {
                                        AppLog.info("NfcPolicyParser", "@extractNfcBundle - null bundle!");
                                    } else {
                                        nfcPolicy = new NfcPolicy();
                                        Set<String> nfcKeySet = controlsNfcBundle.keySet();
                                        Set<String> nfcPolicyKeySet = LogHelper.createKeySet("doDevControlsNfcIsControlled");
                                        if (getInstance().isMandatoryKeyMissing(nfcKeySet, nfcPolicyKeySet)) {
                                            nfcPolicy = null;
                                        } else {
                                            for (String controlNfcKey : nfcKeySet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                LogHelper.logKey("@extractNfcBundle - parsing key : ", controlNfcKey, "NfcPolicyParser");
                                                switch (controlNfcKey) {
                                                    case "doDevControlsNfcIsControlled":
                                                        nfcPolicy.setPolicyEnabled(controlsNfcBundle.getBoolean(controlNfcKey));
                                                        break;
                                                    case "doDevControlsNfcTurnOn":
                                                        nfcPolicy.setTurnOn(controlsNfcBundle.getBoolean(controlNfcKey));
                                                        break;
                                                    case "doDevControlsNfcUserChange":
                                                        nfcPolicy.setUserChange(controlsNfcBundle.getBoolean(controlNfcKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(controlNfcKey);
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    policy.setNfcPolicy(nfcPolicy);
                                    break;
                                // Roaming section: a required enabled flag plus data and voice
                                // user-change booleans, all read with getBoolean, which gives
                                // false on a type mismatch.
                                case "doDevControlsDataRoaming":
                                    Bundle controlsRoamingBundle = doDevControlsBundle.getBundle(secKey);
                                    AppLog.info("RoamingPolicyParser", "@extractRoamingBundle");
                                    RoamingPolicy roamingPolicy = null;
                                    if (controlsRoamingBundle == null) {
                                        AppLog.info("RoamingPolicyParser", "@extractRoamingBundle - null bundle!");
                                    } else {
                                        roamingPolicy = new RoamingPolicy();
                                        Set<String> roamingKeySet = controlsRoamingBundle.keySet();
                                        Set<String> roamingPolicySet = LogHelper.createKeySet("doDevControlsDataRoamingIsControlled");
                                        if (getInstance().isMandatoryKeyMissing(roamingKeySet, roamingPolicySet)) {
                                            roamingPolicy = null;
                                        } else {
                                            for (String controlRoamKey : roamingKeySet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                LogHelper.logKey("@extractRoamingBundle - parsing key : ", controlRoamKey, "RoamingPolicyParser");
                                                switch (controlRoamKey) {
                                                    case "doDevControlsDataRoamingIsControlled":
                                                        roamingPolicy.setPolicyEnabled(controlsRoamingBundle.getBoolean(controlRoamKey));
                                                        break;
                                                    case "doDevControlsDataRoamingUserChange":
                                                        roamingPolicy.setDataChange(controlsRoamingBundle.getBoolean(controlRoamKey));
                                                        break;
                                                    case "doDevControlsVoiceCallUserChange":
                                                        roamingPolicy.setVoiceChange(controlsRoamingBundle.getBoolean(controlRoamKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(controlRoamKey);
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    policy.setRoamingPolicy(roamingPolicy);
                                    break;
                                // Network-mode section. The enabled flag is required, and the mode
                                // type arrives as a string that is converted to a Long.
                                case "doDevControlsNetworkMode":
                                    Bundle controlsNetworkModeBundle = doDevControlsBundle.getBundle(secKey);
                                    AppLog.info("NetworkModePolicyParser", "@extractNetworkModePolicy");
                                    NetworkModePolicy networkModePolicy = null;
                                    if (controlsNetworkModeBundle == null) {
                                        AppLog.info("NetworkModePolicyParser", "@extractNetworkModePolicy - null bundle!");
                                    } else {
                                        networkModePolicy = new NetworkModePolicy();
                                        Set<String> networkModeKeySet = controlsNetworkModeBundle.keySet();
                                        Set<String> networkPolicyKeySet = LogHelper.createKeySet("doDevControlsNetworkModeIsControlled");
                                        if (getInstance().isMandatoryKeyMissing(networkModeKeySet, networkPolicyKeySet)) {
                                            networkModePolicy = null;
                                        } else {
                                            for (String controlNwKey : networkModeKeySet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                if (LogHelper.logKeyMatches("@extractNetworkModePolicy - parsing key : ", controlNwKey, "NetworkModePolicyParser", "doDevControlsNetworkModeIsControlled")) {
                                                    networkModePolicy.setPolicyEnabled(controlsNetworkModeBundle.getBoolean(controlNwKey));
                                                } else if (controlNwKey.equals("doDevControlsNetworkModeType")) {
                                                    String value = controlsNetworkModeBundle.getString(controlNwKey);
                                                    // An empty or null string leaves the network mode
                                                    // type unset. Example: "3" becomes 3L. Long.valueOf
                                                    // throws NumberFormatException for a non-numeric
                                                    // string such as "auto", and nothing in this method
                                                    // catches it.
                                                    if (!TextUtils.isEmpty(value)) {
                                                        networkModePolicy.setNetworkModeType(Long.valueOf(value));
                                                    }
                                                } else {
                                                    getInstance().addUnknownKeyError(controlNwKey);
                                                }
                                            }
                                        }
                                    }
                                    policy.setNetworkModePolicy(networkModePolicy);
                                    break;
                                // APN settings section. Both "doDevControlsApnIsControlled" and
                                // "doDevControlsApnConfigNames" are mandatory. The config names
                                // select APN profiles from the top-level "configApns" array.
                                case "doDevControlsApnPolicy":
                                    Bundle doDevControlsApnPolicyBundle = doDevControlsBundle.getBundle(secKey);
                                    AppLog.info("ApnSettingsPolicyParser", "@extractApnSettingsBundle");
                                    ApnSettingsPolicy apnSettingsPolicy = null;
                                    if (doDevControlsApnPolicyBundle == null) {
                                        AppLog.info("ApnSettingsPolicyParser", "@extractApnSettingsBundle - null bundle!");
                                    } else {
                                        apnSettingsPolicy = new ApnSettingsPolicy();
                                        Set<String> apnSettingsKeySet = doDevControlsApnPolicyBundle.keySet();
                                        Set<String> apnPoliciesKeySet = new HashSet<>();
                                        apnPoliciesKeySet.add("doDevControlsApnIsControlled");
                                        apnPoliciesKeySet.add("doDevControlsApnConfigNames");
                                        // isMandatoryKeyMissing checks the two keys in HashSet
                                        // order and reports only the first one it finds missing.
                                        if (getInstance().isMandatoryKeyMissing(apnSettingsKeySet, apnPoliciesKeySet)) {
                                            apnSettingsPolicy = null;
                                        } else {
                                            for (String doDevControlsApnKey : apnSettingsKeySet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                LogHelper.logKey("@extractApnSettingsBundle - parsing key : ", doDevControlsApnKey, "ApnSettingsPolicyParser");
                                                switch (doDevControlsApnKey) {
                                                    case "doDevControlsApnIsControlled":
                                                        apnSettingsPolicy.setPolicyEnabled(doDevControlsApnPolicyBundle.getBoolean(doDevControlsApnKey));
                                                        break;
                                                    case "doDevControlsApnAllowChange":
                                                        apnSettingsPolicy.setApnAllowChange(doDevControlsApnPolicyBundle.getBoolean(doDevControlsApnKey));
                                                        break;
                                                    case "doDevControlsApnConfigNames":
                                                        String configNames = doDevControlsApnPolicyBundle.getString(doDevControlsApnKey);
                                                        List<String> apnConfigNames = new ArrayList<>();
                                                        // Empty or null names give an empty list rather than
                                                        // null. Otherwise splitCommaList breaks the string
                                                        // on commas, so "a,b" gives two names.
                                                        if (!TextUtils.isEmpty(configNames)) {
                                                            apnConfigNames = ProfileParserUtils.splitCommaList(configNames);
                                                        }
                                                        apnSettingsPolicy.setConfigNames(apnConfigNames);
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(doDevControlsApnKey);
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    policy.setApnSettingsPolicy(apnSettingsPolicy);
                                    break;
                                // Advanced Wi-Fi section. Only the enabled flag is parsed here;
                                // any other key is an unknown-key error. The concrete
                                // configurations come from the top-level
                                // "profileDevControlsAdvancedWifiConfigurations" array.
                                case "doDevControlsAdvancedWifi":
                                    Bundle doDevControlsAdvancedWifiBundle = doDevControlsBundle.getBundle(secKey);
                                    AppLog.info("AdvancedWifiPolicyParser", "@extractAdvancedWifiBundle");
                                    AdvancedWifiPolicy advancedWifiPolicy = null;
                                    if (doDevControlsAdvancedWifiBundle == null) {
                                        AppLog.info("AdvancedWifiPolicyParser", "@AdvancedextractWifiBundle - null bundle!");
                                    } else {
                                        advancedWifiPolicy = new AdvancedWifiPolicy();
                                        Set<String> advancedWifiSet = doDevControlsAdvancedWifiBundle.keySet();
                                        Set<String> advancedWifiKeySet = LogHelper.createKeySet("doDevControlsAdvancedWifiIsControlled");
                                        if (getInstance().isMandatoryKeyMissing(advancedWifiSet, advancedWifiKeySet)) {
                                            advancedWifiPolicy = null;
                                        } else {
                                            for (String advancedWifiPolicyKey : advancedWifiSet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                if (LogHelper.logKeyMatches("@extractAdvancedWifiBundle - parsing key : ", advancedWifiPolicyKey, "AdvancedWifiPolicyParser", "doDevControlsAdvancedWifiIsControlled")) {
                                                    advancedWifiPolicy.setPolicyEnabled(doDevControlsAdvancedWifiBundle.getBoolean(advancedWifiPolicyKey));
                                                } else {
                                                    getInstance().addUnknownKeyError(advancedWifiPolicyKey);
                                                }
                                            }
                                        }
                                    }
                                    policy.setAdvancedWifiPolicy(advancedWifiPolicy);
                                    break;
                                case "doDevControlKeyMapping":
                                    // Key mapping inside doDevControls is only accepted for schema versions below 12.1.0
                                    String version = this.schemaVersion;
                                    // A null schema version compares as 0, which is not below
                                    // zero, so the key is rejected as unknown. Only a version that
                                    // compareVersions ranks below "12.1.0" has the nested key
                                    // parsed. If the top-level "doDevControlKeyMapping" key is
                                    // also present, whichever of the two is visited last sets the
                                    // policy.
                                    if ((version == null ? 0 : ProfileParserUtils.compareVersions(version, "12.1.0", "\\.")) < 0) {
                                        policy.setKeyMappingPolicy(PolicyUtils.extractKeyMappingBundle(doDevControlsBundle.getBundle(secKey), true));
                                        break;
                                    }
                                    // Calls addUnknownKeyError on this object rather than through
                                    // getInstance(), so the error is visible to this method's own
                                    // final hasError() check.
                                    addUnknownKeyError(secKey);
                                    break;
                                // Battery-optimization section.
                                // "doDevControlBatteryOptimizationIsControlled" is required, and
                                // the timeout key sets the shutdown timer length.
                                case "doDevControlBatteryOptimization":
                                    Bundle doBatteryOptimizationControlsBundle = doDevControlsBundle.getBundle(secKey);
                                    AppLog.info("BatteryOptimizationPolicyParser", "@extractBatteryOptimizationBundle");
                                    BatteryOptimizationPolicy batteryOptimizationPolicy = null;
                                    if (doBatteryOptimizationControlsBundle == null) {
                                        AppLog.info("BatteryOptimizationPolicyParser", "@extractBatteryOptimizationBundle - null bundle!");
                                    } else {
                                        batteryOptimizationPolicy = new BatteryOptimizationPolicy();
                                        Set<String> batteryOptimizationKeySet = doBatteryOptimizationControlsBundle.keySet();
                                        Set<String> batteryOptimizationMandatoryKeySet = LogHelper.createKeySet("doDevControlBatteryOptimizationIsControlled");
                                        if (getInstance().isMandatoryKeyMissing(batteryOptimizationKeySet, batteryOptimizationMandatoryKeySet)) {
                                            batteryOptimizationPolicy = null;
                                        } else {
                                            for (String doBatteryOptimizationKey : batteryOptimizationKeySet) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                // The logKeyMatches call logs every key but matches
                                                // only the timeout key. The enabled flag is handled
                                                // by the plain equals test in the next branch.
                                                if (LogHelper.logKeyMatches("@extractBatteryOptimizationBundle - parsing key : ", doBatteryOptimizationKey, "BatteryOptimizationPolicyParser", "doDevControlBatteryOptimizationTimeout")) {
                                                    // The default of 600 applies when the timeout value
                                                    // is not an int, for example when it is stored as a
                                                    // string. A key that is absent never reaches this
                                                    // line.
                                                    batteryOptimizationPolicy.setShutDownTimerLength(doBatteryOptimizationControlsBundle.getInt(doBatteryOptimizationKey, 600));
                                                } else if (doBatteryOptimizationKey.equals("doDevControlBatteryOptimizationIsControlled")) {
                                                    batteryOptimizationPolicy.setPolicyEnabled(doBatteryOptimizationControlsBundle.getBoolean(doBatteryOptimizationKey));
                                                } else {
                                                    getInstance().addUnknownKeyError(doBatteryOptimizationKey);
                                                }
                                            }
                                        }
                                    }
                                    policy.setBatteryOptimizationPolicy(batteryOptimizationPolicy);
                                    break;
                                // Unknown sub-keys of doDevControls are recorded on this object,
                                // which stops the sub-sections that follow at their own hasError()
                                // checks.
                                default:
                                    addUnknownKeyError(secKey);
                                    break;
                            }
                        }
                    } else {
                        // A null doDevControls bundle only logs. All the device-control policies
                        // stay unset, and no error is recorded.
                        AppLog.info("ManagedConfigParser", "@extractDeviceOwnerPolicy - doDevControlsBundle is null");
                    }
                    break;
                // Firmware-update section. "doFotaUpdateIsControlled" is required. Four more
                // booleans control automatic, OTA, recovery-mode and launch-client behaviour.
                case "doFotaUpdate":
                    Bundle doFotaUpdateBundle = bundle.getBundle(key);
                    AppLog.info("FirmwareUpgradePolicyParser", "@extractFirmwareUpgradeRestrictionBundle");
                    FirmwareUpgradePolicy firmwareUpgradePolicy = null;
                    if (doFotaUpdateBundle == null) {
                        AppLog.info("FirmwareUpgradePolicyParser", "@extractFirmwareUpgradeRestrictionBundle - null bundle!");
                    } else {
                        firmwareUpgradePolicy = new FirmwareUpgradePolicy();
                        Set<String> fotaUpdateKeySet = doFotaUpdateBundle.keySet();
                        Set<String> fotaUpdateMandatoryKeySet = LogHelper.createKeySet("doFotaUpdateIsControlled");
                        if (getInstance().isMandatoryKeyMissing(fotaUpdateKeySet, fotaUpdateMandatoryKeySet)) {
                            firmwareUpgradePolicy = null;
                        } else {
                            for (String doFotaSetUpdateControlsKey : fotaUpdateKeySet) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                LogHelper.logKey("@extractFirmwareUpgradeRestrictionBundle - parsing key : ", doFotaSetUpdateControlsKey, "FirmwareUpgradePolicyParser");
                                switch (doFotaSetUpdateControlsKey) {
                                    case "doFotaUpdateAutoUpdate":
                                        firmwareUpgradePolicy.setAllowFotaAutoUpdate(doFotaUpdateBundle.getBoolean(doFotaSetUpdateControlsKey));
                                        break;
                                    case "doFotaUpdateOTA":
                                        firmwareUpgradePolicy.setAllowFotaOtaUpdate(doFotaUpdateBundle.getBoolean(doFotaSetUpdateControlsKey));
                                        break;
                                    case "doFotaUpdateRecoveryMode":
                                        firmwareUpgradePolicy.setAllowFotaRecoveryModeUpdate(doFotaUpdateBundle.getBoolean(doFotaSetUpdateControlsKey));
                                        break;
                                    case "doFotaUpdateInstallLaunchClient":
                                        firmwareUpgradePolicy.setEnableFotaUpdateInstallLaunchClient(doFotaUpdateBundle.getBoolean(doFotaSetUpdateControlsKey));
                                        break;
                                    case "doFotaUpdateIsControlled":
                                        firmwareUpgradePolicy.setPolicyEnabled(doFotaUpdateBundle.getBoolean(doFotaSetUpdateControlsKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(doFotaSetUpdateControlsKey);
                                        break;
                                }
                            }
                        }
                    }
                    policy.setFirmwareUpgradePolicy(firmwareUpgradePolicy);
                    break;
                case "doNPA":
                    policy.setNPAPolicy(PolicyUtils.extractNPAPolicy(bundle.getBundle(key), true));
                    break;
                // Peripheral section. Unlike its siblings it has no mandatory key, so an empty
                // bundle yields an enabled-flag-false PeripheralPolicy instead of null.
                case "doPeripheralConfigurationPolicy":
                    Bundle peripheralConfigurationPolicyBundle = bundle.getBundle(key);
                    AppLog.info("PeripheralPolicyParser", "@extractPeripheralBundle");
                    PeripheralPolicy peripheralPolicy = null;
                    if (peripheralConfigurationPolicyBundle != null) {
                        peripheralPolicy = new PeripheralPolicy();
                        for (String peripheralKey : peripheralConfigurationPolicyBundle.keySet()) {
                            if (getInstance().hasError()) {
                                break;
                            }
                            // The log text passed here names the device-account parser; the match
                            // only tests the peripheral enabled key.
                            if (LogHelper.logKeyMatches("@extractDeviceAccountPolicy - parsing key : ", peripheralKey, "PeripheralPolicyParser", "doPeripheralConfigurationPolicyIsControlled")) {
                                peripheralPolicy.setPolicyEnabled(peripheralConfigurationPolicyBundle.getBoolean(peripheralKey));
                            } else {
                                getInstance().addUnknownKeyError(peripheralKey);
                            }
                        }
                    } else {
                        AppLog.info("PeripheralPolicyParser", "@extractPeripheralBundle - null bundle!");
                    }
                    policy.setPeripheralPolicy(peripheralPolicy);
                    break;
                default:
                    // Unknown top-level device-owner keys set lastError directly on this object,
                    // so any unrecognised section name causes the whole policy to be discarded
                    // below.
                    addUnknownKeyError(key);
                    break;
            }
        }
        // Both conditions are needed: an error anywhere, or an enabled flag that reads false,
        // yields null. The partly filled policy object is dropped in either case.
        if (!hasError() && policy.getEnabled()) {
            return policy;
        }
        return null;
    }

    /**
     * Converts the model to JSON with the shared Gson instance and writes it to the log. The JSON
     * is returned for callers, but processBundleToInternalModel ignores it and uses this only for
     * logging.
     */
    public final String serializeConfigurations(KPUConfigurations kpuConfigurations) {
        String configurations = "";
        AppLog.info("ManagedConfigParser", "@printConfigToLog - kpu config : ");
        try {
            // Any exception during conversion is caught below, so the method never throws and
            // returns the empty string it started with.
            configurations = JsonUtils.GSON.toJson(kpuConfigurations);
            AppLog.info("ManagedConfigParser", configurations);
        } catch (Exception e) {
            AppLog.info("ManagedConfigParser", "@printConfigToLog - exception in serializing : " + e.getMessage());
            e.printStackTrace();
        }
        return configurations;
    }

    /**
     * Entry point. It resets the report and the error, rejects a null bundle or a schema newer
     * than the app's, then dispatches each top-level key: sections go into kpuConfigurations, and
     * standalone profiles go into local variables. If no error is recorded, it applies those
     * profiles through ManagedConfigProcessor and returns the model. It returns null on any
     * recorded error, even though preferences written earlier in the call (profile name,
     * on-premise flag) are kept.
     */
    public final KPUConfigurations processBundleToInternalModel(Bundle bundle) {
        AppLog.info("ManagedConfigParser", "@processBundleToInternalModel");
        KPUConfigurations kpuConfigurations = new KPUConfigurations();

        // Some collections start as null and others as empty containers. The processor therefore
        // receives null for absent VPN, APN, certificate and proxy data, but empty maps and sets
        // for USB, advanced Wi-Fi, key mapping, account, Wi-Fi and peripheral data unless their
        // keys are present.
        ArrayList<ApnProfile> apnProfileList = null;
        FirewallPolicy firewallPolicy = null;
        DeviceCustomizationPolicy deviceCustomizationPolicy = null;
        NPAProfile npaProfile = null;
        DexCustomizationProfile dexCustomizationProfile = null;
        Set<VpnProfile> vpnProfileSet = null;
        DynamicProxyConfiguration dynamicProxyConfiguration = null;
        StaticProxyConfiguration staticProxyConfiguration = null;
        Map<String, CertificateConfiguration> certificateConfigurationMap = null;
        Map<String, UcmPluginConfiguration> ucmPluginConfigurationMap = null;
        ArrayList<AppToReadPrivateKeyConfiguration> allowedAppsToReadPrivateKeysConfigList = null;
        Map usbDeviceAccessConfig = new HashMap<>();
        Map advancedWifiConfig = new HashMap<>();
        ArrayList<KeyMappingConfiguration> keyMappingConfigList = new ArrayList<>();
        Set configNames = new HashSet<>();
        Set wifiPolicies = new HashSet<>();
        Map peripheralConfig = new HashMap<>();
        List<RcpDataSyncProfile> rcpDataSyncProfiles = null;

        // Clears the earlier report for this category and then the stored error, so that errors
        // from a previous parse cannot fail this one.
        ReportManager.getInstance().removeReport("KPU_CATEGORY");
        lastError = null;
        // A null bundle is the only input that records code 12005 with the empty-bundle message
        // before returning.
        if (bundle == null) {
            AppLog.info("ManagedConfigParser", "@processBundleToInternalModel - null bundle!");
            Context context = DeviceInfo.getContext();
            String message = context.getResources().getString(R.string.error_empty_bundle);
            ErrorParams errorParams = new ErrorParams.Builder("profileName", message).code(12005).build();
            lastError = errorParams;

            return null;
        }

        Set<String> keySet = bundle.keySet();
        Set<String> mandatoryKeys = new HashSet<>();

        // The mandatory set is empty, so isMandatoryKeyMissing returns false after logging; this
        // step never stops parsing in the current form.
        if (isMandatoryKeyMissing(keySet, mandatoryKeys)) {
            return null;
        }

        // Stored in the field before the key loop so that parseDeviceOwnerPolicy can compare it
        // when it meets doDevControlKeyMapping. getString yields null when the key is absent.
        schemaVersion = bundle.getString("schemaVersion");
        kpuConfigurations.setSchemaVersion(schemaVersion);

        // Read the schema version declared in the app's own managed configuration
        AppLog.debug("CommonUtils", "getKPUAppSchemaVersion()");
        // The app's own managed-configuration schema, from the platform RestrictionsManager,
        // supplies the highest version this app accepts. The lookup runs on every parse and needs
        // a valid Context from DeviceInfo.
        List<RestrictionEntry> manifestRestrictions = ((RestrictionsManager) DeviceInfo.getContext().getSystemService("restrictions"))
                .getManifestRestrictions(DeviceInfo.getContext().getPackageName());
        RestrictionEntry[] entries = manifestRestrictions.toArray(new RestrictionEntry[0]);
        AppLog.debug("CommonUtils", "retrieveSchemaVersion()");
        String versionFromApp = null;
        // Stops at the first entry whose key is "schemaVersion". If there is none, versionFromApp
        // stays null and that null is what gets passed to compareVersions.
        if (entries != null && entries.length > 0) {
            for (RestrictionEntry entry : entries) {
                if (entry.getKey().equals("schemaVersion")) {
                    versionFromApp = entry.getSelectedString();
                    AppLog.debug("CommonUtils", "App schema version = " + versionFromApp);
                    break;
                }
            }
        }

        // Reject configurations written for a newer schema than the app supports
        if (!TextUtils.isEmpty(schemaVersion) && ProfileParserUtils.compareVersions(schemaVersion, versionFromApp, "\\.") == 1) {
            // An empty or missing schema version skips the check entirely. Only a compareVersions
            // result of exactly 1 counts as too new and triggers code 12002 with a message naming
            // the app version, the supported schema and the received schema.
            AppLog.error("ManagedConfigParser", "Higher schema version received");
            String message = DeviceInfo.getContext().getResources().getString(R.string.error_device_schema_version_too_low_desc);
            String extraMessage = DeviceInfo.getContext().getResources().getString(R.string.error_device_schema_version_too_low_messge, DeviceInfo.getVersionName(), versionFromApp, schemaVersion);
            ErrorParams errorParams = new ErrorParams.Builder("profileName", message).code(12002).extraMessage(extraMessage).build();
            lastError = errorParams;
            // Flag that an app update is required
            KpuPreferences preferences = KpuPreferences.getInstance();
            // The flag is written before returning, so it persists even though this parse produces
            // no model.
            preferences.editor.putBoolean("KPU_APPLY_MANAGED_CONFIG_APP_UPDATE", true);
            preferences.editor.apply();

            return null;
        }

        // Each top-level key is handled independently. Unlike nested sections, an unrecognised
        // top-level key only logs a warning and records no error.
        for (String key : keySet) {
            LogHelper.logKey("@processBundleToInternalModel - parsing key : ", key, "ManagedConfigParser");
            switch (key) {
                // Both keys are consumed elsewhere: the schema version before this loop, and the
                // profile name after it. Listing them here keeps them out of the unknown-key
                // warning.
                case "schemaVersion":
                    break;
                case "profileName":
                    break;
                case "isOnPremiseOnly":
                    // The on-premise flag is stored only when EnterpriseDeviceManager reports an
                    // API level above 33. On lower levels the key is accepted and ignored, and the
                    // stored preference keeps its earlier value.
                    if (EnterpriseDeviceManager.getAPILevel() > 33) {
                        boolean isConfig = bundle.getBoolean(key, false);
                        AppLog.info("ManagedConfigParser", "Storing on premise key status" + isConfig);
                        KpuPreferences onPremisePreferences = KpuPreferences.getInstance();
                        onPremisePreferences.editor.putBoolean("ON_PREMISE_KEY", isConfig);
                        onPremisePreferences.editor.apply();
                    }
                    break;
                case "verboseMode":
                    kpuConfigurations.setVerboseMode(bundle.getBoolean(key));
                    break;
                case "kpePremiumLicenseKey":
                    kpuConfigurations.setKpePremiumLicenseKey(bundle.getString(key));
                    break;
                case "doPolicies":
                    // The result may be null (the section is disabled, invalid or not a Bundle).
                    // It is still stored in the field and on the model, replacing any policy from
                    // an earlier call.
                    deviceOwnerPolicy = parseDeviceOwnerPolicy(bundle.getBundle(key));
                    kpuConfigurations.setDoPolicy(deviceOwnerPolicy);
                    break;
                case "profileVpnConfigurations":
                    vpnProfileSet = ProfileParserUtils.extractVpnProfiles(bundle.getParcelableArray(key));
                    break;
                case "profileFirewall":
                    firewallPolicy = ProfileParserUtils.extractFirewallPolicy(bundle.getBundle(key));
                    break;
                case "configCertificates":
                    certificateConfigurationMap = PolicyUtils.extractCertificateConfigurations(bundle.getParcelableArray(key));
                    break;
                case "configUcmPlugins":
                    ucmPluginConfigurationMap = ProfileParserUtils.extractUcmPluginConfigurations(bundle.getParcelableArray(key));
                    break;
                // Each array element must be a Bundle with "configApnName". A null element or a
                // missing name makes the whole list null and stops reading, so one bad profile
                // discards all APN profiles, including valid ones already read.
                case "configApns":
                    Parcelable[] apnProfileArray = bundle.getParcelableArray(key);
                    AppLog.info("ApnSettingsPolicyParser", "@extractApnSettingsProfileArray");
                    apnProfileList = null;
                    if (apnProfileArray != null) {
                        apnProfileList = new ArrayList<>();
                        for (Parcelable apnParcelable : apnProfileArray) {
                            if (getInstance().hasError()) {
                                break;
                            }
                            // The cast assumes every array element is a Bundle; any other
                            // Parcelable type throws ClassCastException here.
                            Bundle apnProfileBundle = (Bundle) apnParcelable;
                            if (apnProfileBundle == null) {
                                AppLog.info("ApnSettingsPolicyParser", "@extractApnSettingsProfile - null bundle!");
                                apnProfileList = null;
                                break;
                            }
                            ApnProfile apnProfile = new ApnProfile();
                            Set<String> apnProfileKeySet = apnProfileBundle.keySet();
                            Set<String> apnProfileMandatoryKeys = LogHelper.createKeySet("configApnName");
                            if (getInstance().isMandatoryKeyMissing(apnProfileKeySet, apnProfileMandatoryKeys)) {
                                apnProfileList = null;
                                break;
                            }
                            // Nested MVNO, advanced and MMS bundles are read without hasError()
                            // checks, but their unknown keys still record errors that stop the
                            // loops above.
                            for (String apnKey : apnProfileKeySet) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                LogHelper.logKey("@extractApnSettingsProfile - parsing key : ", apnKey, "ApnSettingsPolicyParser");
                                switch (apnKey) {
                                    case "configApnPreferred":
                                        apnProfile.setApnPreferred(apnProfileBundle.getBoolean(apnKey));
                                        break;
                                    case "configApnMvno":
                                        Bundle mvnoBundle = apnProfileBundle.getBundle(apnKey);
                                        if (mvnoBundle != null) {
                                            for (String mvnoKey : mvnoBundle.keySet()) {
                                                switch (mvnoKey) {
                                                    case "configApnMvnoType":
                                                        apnProfile.setMvnoType(mvnoBundle.getString(mvnoKey));
                                                        break;
                                                    case "configApnMvnoValue":
                                                        apnProfile.setMvnoValue(mvnoBundle.getString(mvnoKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(mvnoKey);
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    case "configApnName":
                                        apnProfile.setApnName(apnProfileBundle.getString(apnKey));
                                        break;
                                    case "configApnType":
                                        apnProfile.setConfigApnType(apnProfileBundle.getString(apnKey));
                                        break;
                                    case "configApnProtocol":
                                        apnProfile.setConfigApnProtocol(apnProfileBundle.getString(apnKey));
                                        break;
                                    case "configApnAdvanced":
                                        Bundle advancedBundle = apnProfileBundle.getBundle(apnKey);
                                        if (advancedBundle != null) {
                                            for (String advancedKey : advancedBundle.keySet()) {
                                                switch (advancedKey) {
                                                    case "configApnAdvancedPort":
                                                        apnProfile.setConfigAdvPort(advancedBundle.getString(advancedKey));
                                                        break;
                                                    case "configApnAdvancedProxy":
                                                        apnProfile.setConfigAdvProxy(advancedBundle.getString(advancedKey));
                                                        break;
                                                    case "configApnAdvancedUname":
                                                        apnProfile.setConfigAdvUname(advancedBundle.getString(advancedKey));
                                                        break;
                                                    case "configApnAdvancedServer":
                                                        apnProfile.setConfigAdvServer(advancedBundle.getString(advancedKey));
                                                        break;
                                                    case "configApnAdvancedPassword":
                                                        apnProfile.setConfigAdvPassword(advancedBundle.getString(advancedKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(advancedKey);
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    case "configApnApn":
                                        apnProfile.setConfigApnApn(apnProfileBundle.getString(apnKey));
                                        break;
                                    case "configApnMcc":
                                        apnProfile.setConfigApnMcc(apnProfileBundle.getString(apnKey));
                                        break;
                                    case "configApnMms":
                                        Bundle mmsBundle = apnProfileBundle.getBundle(apnKey);
                                        if (mmsBundle != null) {
                                            for (String mmsKey : mmsBundle.keySet()) {
                                                switch (mmsKey) {
                                                    case "configApnMmsPort":
                                                        apnProfile.setConfigMmsPort(mmsBundle.getString(mmsKey));
                                                        break;
                                                    case "configApnMmsc":
                                                        apnProfile.setConfigApnMmsc(mmsBundle.getString(mmsKey));
                                                        break;
                                                    case "configApnMmsProxy":
                                                        apnProfile.setConfigMmsProxy(mmsBundle.getString(mmsKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(mmsKey);
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    case "configApnMnc":
                                        apnProfile.setConfigApnMnc(apnProfileBundle.getString(apnKey));
                                        break;
                                    case "configApnRoamingProtocol":
                                        apnProfile.setConfigRoamingProtocol(apnProfileBundle.getString(apnKey));
                                        break;
                                    case "configApnAuthType":
                                        apnProfile.setConfigAuthType(apnProfileBundle.getString(apnKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(apnKey);
                                        break;
                                }
                            }
                            // The profile is added even if an error cut its key loop short. The
                            // outer loop then stops at its next check, and the error makes the
                            // whole parse return null anyway.
                            apnProfileList.add(apnProfile);
                        }
                    }
                    break;
                case "profileNPADataPointsConfiguration":
                    npaProfile = PolicyUtils.extractNPAProfileBundle(bundle.getBundle(key));
                    break;
                case "profilePeripheralConfigs":
                    peripheralConfig = ProfileParserUtils.extractPeripheralProfiles(bundle.getParcelableArray(key));
                    break;
                case "profileDeviceCustomization":
                    deviceCustomizationPolicy = PolicyUtils.extractDeviceCustomizationPolicy(bundle.getBundle(key));
                    break;
                case "profileDexCustomization":
                    dexCustomizationProfile = ProfileParserUtils.extractDexCustomizationProfile(bundle.getBundle(key));
                    break;
                // PAC proxy section. The URL key sets the script location, and the
                // auth-configurations key holds an array of host/port/username/password bundles. A
                // null bundle leaves dynamicProxyConfiguration null.
                case "configPacProxy":
                    Bundle pacProxyBundle = bundle.getBundle(key);
                    AppLog.info("DynamicProxyConfigParser", "@extractDynamicProxyConfigurationBundle");
                    if (pacProxyBundle != null) {
                        dynamicProxyConfiguration = new DynamicProxyConfiguration();
                        Set<String> dynamicProxyPolicySet = pacProxyBundle.keySet();
                        ArrayList<PacProxyAuth> pacProxyAuthList = new ArrayList<>();
                        for (String dynamicProxyPolicyKey : dynamicProxyPolicySet) {
                            if (getInstance().hasError()) {
                                break;
                            }
                            if (LogHelper.logKeyMatches("@extractDynamicProxyConfigurationBundle - parsing key : ", dynamicProxyPolicyKey, "DynamicProxyConfigParser", "configPacProxyPacUrl")) {
                                dynamicProxyConfiguration.setUrl(pacProxyBundle.getString(dynamicProxyPolicyKey));
                            } else if (dynamicProxyPolicyKey.equals("configPacProxyAuthConfigurations")) {
                                Parcelable[] pacProxyAuthArr = pacProxyBundle.getParcelableArray(dynamicProxyPolicyKey);
                                if (pacProxyAuthArr != null && pacProxyAuthArr.length > 0) {
                                    ArrayList<PacProxyAuth> batchList = new ArrayList<>();
                                    // Order matters: indexes 0 to 3 below read host, port,
                                    // username and password from this array.
                                    String[] pacProxyAuthKeys = {"configPacProxyAuthHost", "configPacProxyAuthPort",
                                            "configPacProxyAuthUsername", "configPacProxyAuthPassword"};
                                    // The loop condition also checks hasError(), so an unknown key
                                    // in one entry stops processing of the entries after it.
                                    for (int i = 0; i < pacProxyAuthArr.length && !getInstance().hasError(); i++) {
                                        LogHelper.logIndex("@extractPacProxyAuths - #", i, "DynamicProxyConfigParser");
                                        Bundle configPacProxyAuthConfigurationsBundle = (Bundle) pacProxyAuthArr[i];
                                        Set<String> pacProxyAuthKeySet = configPacProxyAuthConfigurationsBundle.keySet();
                                        // Passes when the entry holds only known keys, including
                                        // the case of an entry with no keys at all. Example: an
                                        // entry with host, port and an extra key fails the test
                                        // and goes to the else branch, where the extra key is
                                        // reported as unknown.
                                        if (Arrays.asList(pacProxyAuthKeys).containsAll(pacProxyAuthKeySet)) {
                                            String host = configPacProxyAuthConfigurationsBundle.getString(pacProxyAuthKeys[0]);
                                            String port = configPacProxyAuthConfigurationsBundle.getString(pacProxyAuthKeys[1]);
                                            String username = configPacProxyAuthConfigurationsBundle.getString(pacProxyAuthKeys[2]);
                                            String password = configPacProxyAuthConfigurationsBundle.getString(pacProxyAuthKeys[3]);
                                            // An entry without both username and password is
                                            // dropped silently. Host and port alone do not create
                                            // an auth entry.
                                            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                                                PacProxyAuth.Builder pacProxyAuthBuilder = new PacProxyAuth.Builder();
                                                pacProxyAuthBuilder.setPacProxyAuth(host, port, username, password);
                                                batchList.add(pacProxyAuthBuilder.build());
                                            }
                                        } else {
                                            for (String pacProxyAuthKey : pacProxyAuthKeySet) {
                                                switch (pacProxyAuthKey) {
                                                    case "configPacProxyAuthUsername":
                                                    case "configPacProxyAuthPassword":
                                                    case "configPacProxyAuthHost":
                                                    case "configPacProxyAuthPort":
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(pacProxyAuthKey);
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    // Replaces any earlier auth list on the configuration with
                                    // this batch. An array whose entries were all dropped still
                                    // sets an empty list.
                                    pacProxyAuthList.addAll(batchList);
                                    dynamicProxyConfiguration.setPacProxyAuths(pacProxyAuthList);
                                } else {
                                    AppLog.info("DynamicProxyConfigParser", "@extractDynamicProxyConfigurationBundle - PacProxyAuth is empty");
                                }
                            } else {
                                getInstance().addUnknownKeyError(dynamicProxyPolicyKey);
                            }
                        }
                    } else {
                        AppLog.info("DynamicProxyConfigParser", "@extractDynamicProxyConfigurationBundle - null bundle!");
                        dynamicProxyConfiguration = null;
                    }
                    break;
                // Static proxy section, read all-or-nothing. If every key is known, the six values
                // are read; if any key is unknown, each unknown key is reported and no
                // configuration is built.
                case "configStaticProxy":
                    Bundle staticProxyBundle = bundle.getBundle(key);
                    AppLog.info("StaticProxyConfigParser", "@extractStaticProxyConfigurationBundle");
                    staticProxyConfiguration = null;
                    if (staticProxyBundle == null) {
                        AppLog.info("StaticProxyConfigParser", "@extractStaticProxyConfigurationBundle - null bundle!");
                    } else {
                        Set<String> staticProxyPolicySet = staticProxyBundle.keySet();
                        String[] staticProxyKeys = {"configStaticProxyServer", "configStaticProxyPort",
                                "configStaticProxyUsername", "configStaticProxyPassword",
                                "configStaticProxyExcludeIPs", "configStaticProxyExcludeDomains"};
                        // containsAll is true for an empty bundle too, in which case server is
                        // null and the check below leaves the configuration null.
                        if (Arrays.asList(staticProxyKeys).containsAll(staticProxyPolicySet)) {
                            String server = staticProxyBundle.getString(staticProxyKeys[0]);
                            String port = staticProxyBundle.getString(staticProxyKeys[1]);
                            String username = staticProxyBundle.getString(staticProxyKeys[2]);
                            String password = staticProxyBundle.getString(staticProxyKeys[3]);
                            String excludedIps = staticProxyBundle.getString(staticProxyKeys[4]);
                            String excludedDomains = staticProxyBundle.getString(staticProxyKeys[5]);
                            // A server is required. Port, credentials and exclusions may be null
                            // and are passed to the builder unchanged.
                            if (!TextUtils.isEmpty(server)) {
                                AppLog.info("StaticProxyConfigParser", "@extractStaticProxyConfigurationBundle - server" + server);
                                StaticProxyConfiguration.Builder staticProxyConfigurationBuilder = new StaticProxyConfiguration.Builder();
                                staticProxyConfigurationBuilder.setStaticProxy(server, port, username, password, excludedIps, excludedDomains);
                                staticProxyConfiguration = staticProxyConfigurationBuilder.build();
                            }
                        } else {
                            for (String staticProxyPolicyKey : staticProxyPolicySet) {
                                switch (staticProxyPolicyKey) {
                                    case "configStaticProxyServer":
                                    case "configStaticProxyExcludeIPs":
                                    case "configStaticProxyExcludeDomains":
                                    case "configStaticProxyUsername":
                                    case "configStaticProxyPort":
                                    case "configStaticProxyPassword":
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(staticProxyPolicyKey);
                                        break;
                                }
                            }
                        }
                    }
                    break;
                // Each element becomes one AppToReadPrivateKeyConfiguration from five string keys.
                // A null array makes the list null, which differs from an empty list for the
                // processor.
                case "profileAllowedApps4ReadingPrivateKeysConfigurations":
                    Parcelable[] allowedAppsArray = bundle.getParcelableArray(key);
                    AppLog.info("CertificateParser", "@extractAllowedAppsBundleArr");
                    if (allowedAppsArray == null) {
                        allowedAppsToReadPrivateKeysConfigList = null;
                        break;
                    }
                    allowedAppsToReadPrivateKeysConfigList = new ArrayList<>();
                    for (Parcelable allowedAppsParcelable : allowedAppsArray) {
                        if (getInstance().hasError()) {
                            break;
                        }
                        // Same assumption as in the APN parsing: every element must be a non-null
                        // Bundle, or the cast or keySet call throws.
                        Bundle allowedAppsBundle = (Bundle) allowedAppsParcelable;
                        AppToReadPrivateKeyConfiguration appToReadPrivateKeyConfiguration = new AppToReadPrivateKeyConfiguration();
                        for (String allowedAppsKey : allowedAppsBundle.keySet()) {
                            if (getInstance().hasError()) {
                                break;
                            }
                            switch (allowedAppsKey) {
                                case "profileAllowedAppsAlias":
                                    appToReadPrivateKeyConfiguration.setAllowedAppsAlias(allowedAppsBundle.getString(allowedAppsKey));
                                    break;
                                case "profileAllowedAppsStorageName":
                                    appToReadPrivateKeyConfiguration.setAllowedAppsStorageName(allowedAppsBundle.getString(allowedAppsKey));
                                    break;
                                case "profileAllowedAppsHost":
                                    appToReadPrivateKeyConfiguration.setAllowedAppsHost(allowedAppsBundle.getString(allowedAppsKey));
                                    break;
                                case "profileAllowedAppsPort":
                                    appToReadPrivateKeyConfiguration.setAllowedAppsPort(allowedAppsBundle.getString(allowedAppsKey));
                                    break;
                                case "profileAllowedAppsPackageName":
                                    appToReadPrivateKeyConfiguration.setAllowedAppsPkgName(allowedAppsBundle.getString(allowedAppsKey));
                                    break;
                                default:
                                    getInstance().addUnknownKeyError(allowedAppsKey);
                                    break;
                            }
                        }
                        // Added even when an unknown key cut the inner loop short. The outer loop
                        // then stops, and the recorded error makes this parse return null.
                        allowedAppsToReadPrivateKeysConfigList.add(appToReadPrivateKeyConfiguration);
                    }
                    break;
                case "profileAllowedUSBDevicesForAppsConfigurations":
                    usbDeviceAccessConfig = PolicyUtils.extractUsbDeviceConfigurations(bundle.getParcelableArray(key));
                    break;
                case "profileDeviceAccountPolicyConfigurations":
                    configNames = PolicyUtils.extractDeviceAccountAdditionConfigs(bundle.getParcelableArray(key));
                    break;
                case "profileDevControlsAdvancedWifiConfigurations":
                    advancedWifiConfig = PolicyUtils.extractAdvancedWifiConfigs(bundle.getParcelableArray(key));
                    break;
                // App-separation section. "appSepPoliciesIsControlled" is required. The nested
                // allow-listing bundle sets the app list and the separation type, and the result
                // goes straight onto the model, not through the processor.
                case "appSepPolicies":
                    Bundle controlBundle = bundle.getBundle(key);
                    AppLog.info("AppSeparationParser", "@extractAppSeparationPolicy");
                    AppSeparationPolicy appSeparationPolicy = null;
                    if (controlBundle == null) {
                        AppLog.info("AppSeparationParser", "@extractAppSeparationPolicy - null bundle!");
                    } else {
                        appSeparationPolicy = new AppSeparationPolicy();
                        Set<String> bundleSet = controlBundle.keySet();
                        Set<String> appSepKeySet = LogHelper.createKeySet("appSepPoliciesIsControlled");
                        if (getInstance().isMandatoryKeyMissing(bundleSet, appSepKeySet)) {
                            appSeparationPolicy = null;
                        } else {
                            for (String whiteListKey : bundleSet) {
                                if (getInstance().hasError()) {
                                    break;
                                }

                                if (LogHelper.logKeyMatches("@extractAppSeparationPolicy - parsing key : ", whiteListKey, "AppSeparationParser", "appSepAllowListingPolicies")) {
                                    Bundle whiteListBundle = controlBundle.getBundle(whiteListKey);
                                    if (whiteListBundle != null) {
                                        Set<String> repsSet = whiteListBundle.keySet();
                                        Set<String> appSepAllowKeySet = LogHelper.createKeySet("appSepAllowListingAppsLocation");
                                        // A missing apps-location key records the error and skips
                                        // this nested bundle. The outer loop then stops at its
                                        // next hasError() check.
                                        if (getInstance().isMandatoryKeyMissing(repsSet, appSepAllowKeySet)) {
                                            continue;
                                        }

                                        for (String repKey : repsSet) {
                                            if (getInstance().hasError()) {
                                                break;
                                            }

                                            if (LogHelper.logKeyMatches("@extractWhitelistBundle control bundle - parsing key : ", repKey, "AppSeparationParser", "appSepAllowListingAppsList")) {
                                                appSeparationPolicy.setAppsList(whiteListBundle.getString(repKey));
                                            } else if (repKey.equals("appSepAllowListingAppsLocation")) {
                                                String appCategory = whiteListBundle.getString(repKey);
                                                // OUTSIDE is the fallback. Example: a location of
                                                // "INSIDE_X" or a null value makes valueOf throw,
                                                // the error is only logged, and the type stays
                                                // OUTSIDE.
                                                AppSeparationPolicy.APP_SEP_TYPE appSepType = AppSeparationPolicy.APP_SEP_TYPE.OUTSIDE;
                                                try {
                                                    appSepType = AppSeparationPolicy.APP_SEP_TYPE.valueOf(appCategory);
                                                } catch (IllegalArgumentException | NullPointerException e) {
                                                    AppLog.error("AppSeparationParser", "Unrecognized value");
                                                }
                                                appSeparationPolicy.setAppSeparationType(appSepType);
                                            } else {
                                                getInstance().addUnknownKeyError(repKey);
                                            }
                                        }
                                        // The allow-listing key has been handled in full, so the
                                        // loop moves to the next key without reaching the
                                        // enabled-flag test below.
                                        continue;
                                    }
                                    AppLog.info("AppSeparationParser", "@extractWhitelistBundle - controlBundle is null");
                                    continue;
                                }
                                if (whiteListKey.equals("appSepPoliciesIsControlled")) {
                                    appSeparationPolicy.setEnabled(controlBundle.getBoolean(whiteListKey));
                                } else {
                                    getInstance().addUnknownKeyError(whiteListKey);
                                }
                            }
                        }
                    }
                    kpuConfigurations.setAppSeparationPolicy(appSeparationPolicy);
                    break;
                // Profile-owner section, parsed inline with the same structure as
                // parseDeviceOwnerPolicy. It requires "poPoliciesIsControlled", passes false to
                // the shared PolicyUtils extractors, and yields null on any error or a false
                // enabled flag.
                case "poPolicies":
                    Bundle poPolicyBundle = bundle.getBundle(key);
                    AppLog.info("ManagedConfigParser", "@extractProfileOwnerPolicy");
                    ProfileOwnerPolicy poPolicy;
                    if (poPolicyBundle == null) {
                        AppLog.info("ManagedConfigParser", "@extractProfileOwnerPolicy - null bundle!");
                        poPolicy = null;
                    } else {
                        poPolicy = new ProfileOwnerPolicy();
                        Set<String> poKeySet = poPolicyBundle.keySet();

                        Set<String> poMandatoryKeys = new HashSet<>();
                        poMandatoryKeys.add("poPoliciesIsControlled");
                        // Uses this object's isMandatoryKeyMissing. A missing flag records error
                        // 12001, which also makes the whole parse return null.
                        if (isMandatoryKeyMissing(poKeySet, poMandatoryKeys)) {
                            poPolicy = null;
                        } else {
                            // As in the device-owner section, this loop does not check hasError()
                            // before each key, so every key is visited; the check after the loop
                            // decides the outcome.
                            for (String poKey : poKeySet) {
                                LogHelper.logKey("@extractProfileOwnerPolicy - parsing key : ", poKey, "ManagedConfigParser");
                                switch (poKey) {
                                    case "poPoliciesIsControlled":
                                        poPolicy.setEnabled(poPolicyBundle.getBoolean(poKey));
                                        break;
                                    case "poVpnPolicy":
                                        poPolicy.setVpnPolicy(PolicyUtils.extractVpnPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poDeviceAccountPolicy":
                                        Bundle deviceAccountPolicyBundle = poPolicyBundle.getBundle(poKey);
                                        if (deviceAccountPolicyBundle != null) {
                                            poPolicy.setDeviceAccountPolicy(PolicyUtils.extractDeviceAccountPolicy(deviceAccountPolicyBundle));
                                        }
                                        break;
                                    case "poClientCertificatePolicy":
                                        poPolicy.setClientCertificateManagementPolicy(PolicyUtils.extractClientCertificateManagementPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poCertificatePolicy":
                                        poPolicy.setCertificatePolicy(PolicyUtils.extractCertificateManagementPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poRestrictions":
                                        poPolicy.setRestrictionPolicy(PolicyUtils.extractRestrictionPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poAppMgmt":
                                        poPolicy.setApplicationPolicy(PolicyUtils.parseApplicationPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poUcmPolicy":
                                        poPolicy.setUcmPolicy(PolicyUtils.extractUcmPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poPasswordPolicy":
                                        poPolicy.setPasswordPolicy(PolicyUtils.extractPasswordPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poEBillingPolicy":
                                        poPolicy.setEBillingPolicy(PolicyUtils.extractEBillingPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poAuditLog":
                                        Bundle auditLogPolicyBundle = poPolicyBundle.getBundle(poKey);
                                        if (auditLogPolicyBundle != null) {
                                            poPolicy.setAuditLogPolicy(PolicyUtils.extractAuditLogPolicy(auditLogPolicyBundle));
                                        }
                                        break;
                                    case "poNPA":
                                        poPolicy.setNPAPolicy(PolicyUtils.extractNPAPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poAdvancedRestrictions":
                                        poPolicy.setAdvancedRestrictionPolicy(PolicyUtils.parseAdvancedRestrictionPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poFirewallPolicy":
                                        poPolicy.setFirewallPolicy(PolicyUtils.extractFirewallPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    // RCP section. "poRCPIsControlled" is required. Four booleans
                                    // set file-move, clipboard and data-sync permissions; the
                                    // data-sync profiles themselves come from the top-level
                                    // "profileRCPDataSyncConfigurations" array.
                                    case "poRCPPolicy":
                                        Bundle rcpPolicyBundle = poPolicyBundle.getBundle(poKey);
                                        AppLog.info("RcpPolicyParser", "@extractRcpBundle");
                                        RcpPolicy rcpPolicy = null;
                                        if (rcpPolicyBundle == null) {
                                            AppLog.info("RcpPolicyParser", "@extractRcpBundle - null bundle!");
                                        } else {
                                            rcpPolicy = new RcpPolicy();
                                            Set<String> rcpBundleKeySet = rcpPolicyBundle.keySet();
                                            Set<String> rcpKeySet = LogHelper.createKeySet("poRCPIsControlled");
                                            if (getInstance().isMandatoryKeyMissing(rcpBundleKeySet, rcpKeySet)) {
                                                rcpPolicy = null;
                                            } else {
                                                for (String rcpKey : rcpBundleKeySet) {
                                                    if (getInstance().hasError()) {
                                                        break;
                                                    }
                                                    LogHelper.logKey("@extractRcpBundle - parsing key : ", rcpKey, "RcpPolicyParser");
                                                    switch (rcpKey) {
                                                        case "poRCPIsControlled":
                                                            rcpPolicy.setEnabled(rcpPolicyBundle.getBoolean(rcpKey));
                                                            break;
                                                        case "poRCPMoveFilesFromWorkProfileToPersonal":
                                                            rcpPolicy.setAllowMoveFilesFromWorkToPersonal(rcpPolicyBundle.getBoolean(rcpKey));
                                                            break;
                                                        case "poRCPMoveFilesFromPersonalToWorkProfile":
                                                            rcpPolicy.setAllowMoveFilesFromPersonalToWork(rcpPolicyBundle.getBoolean(rcpKey));
                                                            break;
                                                        case "poRCPShareClipboardToData":
                                                            rcpPolicy.setAllowShareClipboardToDataOwner(rcpPolicyBundle.getBoolean(rcpKey));
                                                            break;
                                                        case "poRCPDataSyncPolicy":
                                                            rcpPolicy.setDataSyncEnabled(rcpPolicyBundle.getBoolean(rcpKey));
                                                            break;
                                                        default:
                                                            getInstance().addUnknownKeyError(rcpKey);
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                        poPolicy.setRCPPolicy(rcpPolicy);
                                        break;
                                    // CMFA section. "poCMFAIsControlled" is required, and the
                                    // method is copied as a plain string.
                                    case "poCMFA":
                                        Bundle cmfaPolicyBundle = poPolicyBundle.getBundle(poKey);
                                        AppLog.info("CMFAPolicyParser", "@extractCMFAPolicyBundle");
                                        CMFAPolicy cmfaPolicy = null;
                                        if (cmfaPolicyBundle == null) {
                                            AppLog.info("CMFAPolicyParser", "@extractCMFAPolicyBundle - null bundle!");
                                        } else {
                                            cmfaPolicy = new CMFAPolicy();
                                            Set<String> cmfaKeySet = cmfaPolicyBundle.keySet();
                                            Set<String> cmfaPolicyMandatoryKeys = LogHelper.createKeySet("poCMFAIsControlled");
                                            if (getInstance().isMandatoryKeyMissing(cmfaKeySet, cmfaPolicyMandatoryKeys)) {
                                                cmfaPolicy = null;
                                            } else {
                                                for (String cmfaPolicyKey : cmfaKeySet) {
                                                    if (getInstance().hasError()) {
                                                        break;
                                                    }
                                                    if (LogHelper.logKeyMatches("@extractCMFAPolicyBundle - parsing key : ", cmfaPolicyKey, "CMFAPolicyParser", "poCMFAMethod")) {
                                                        cmfaPolicy.setCMFAMethod(cmfaPolicyBundle.getString(cmfaPolicyKey));
                                                    } else if (cmfaPolicyKey.equals("poCMFAIsControlled")) {
                                                        cmfaPolicy.setIsEnabled(cmfaPolicyBundle.getBoolean(cmfaPolicyKey));
                                                    } else {
                                                        getInstance().addUnknownKeyError(cmfaPolicyKey);
                                                    }
                                                }
                                            }
                                        }
                                        poPolicy.setCMFAPolicy(cmfaPolicy);
                                        break;
                                    case "poDualDar":
                                        poPolicy.setDualDARPolicy(PolicyUtils.extractDualDarPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    case "poDeviceAdminPolicies":
                                        poPolicy.setDeviceAdminWhitelistPolicy(PolicyUtils.extractDeviceAdminWhitelistPolicy(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    // Work-profile container section.
                                    // "poPoliciesWpConfigIsControlled" is required. It carries the
                                    // personal and work-profile names plus storage-path and
                                    // move-apps flags.
                                    case "poPoliciesWpConfig":
                                        Bundle containerConfigurationPolicyBundle = poPolicyBundle.getBundle(poKey);
                                        AppLog.info("ContainerConfigurationPolicyParser", "@extractContainerConfigurationPolicyBundle");
                                        ContainerConfigurationPolicy containerConfigurationPolicy = null;
                                        if (containerConfigurationPolicyBundle == null) {
                                            AppLog.info("ContainerConfigurationPolicyParser", "@extractContainerConfigurationPolicyBundle - null bundle!");
                                        } else {
                                            containerConfigurationPolicy = new ContainerConfigurationPolicy();
                                            Set<String> containerConfigurationKeySet = containerConfigurationPolicyBundle.keySet();
                                            Set<String> containerConfigurationPolicyMandatoryKeys = LogHelper.createKeySet("poPoliciesWpConfigIsControlled");
                                            if (getInstance().isMandatoryKeyMissing(containerConfigurationKeySet, containerConfigurationPolicyMandatoryKeys)) {
                                                containerConfigurationPolicy = null;
                                            } else {
                                                for (String containerConfigurationPolicyKey : containerConfigurationKeySet) {
                                                    if (getInstance().hasError()) {
                                                        break;
                                                    }
                                                    LogHelper.logKey("@extractContainerConfigurationPolicyBundle - parsing key : ", containerConfigurationPolicyKey, "ContainerConfigurationPolicyParser");
                                                    switch (containerConfigurationPolicyKey) {
                                                        case "poPoliciesWpConfigPersonalName":
                                                            containerConfigurationPolicy.setPersonalName(containerConfigurationPolicyBundle.getString(containerConfigurationPolicyKey));
                                                            break;
                                                        case "poPoliciesWpConfigWpName":
                                                            containerConfigurationPolicy.setWorkProfileName(containerConfigurationPolicyBundle.getString(containerConfigurationPolicyKey));
                                                            break;
                                                        case "poPoliciesWpConfigStoragePath":
                                                            // The storage-path value is read as a boolean, so a
                                                            // string value yields false.
                                                            containerConfigurationPolicy.setStoragePath(containerConfigurationPolicyBundle.getBoolean(containerConfigurationPolicyKey));
                                                            break;
                                                        case "poPoliciesWpConfigMoveApps":
                                                            containerConfigurationPolicy.setAllowMoveApps(containerConfigurationPolicyBundle.getBoolean(containerConfigurationPolicyKey));
                                                            break;
                                                        case "poPoliciesWpConfigIsControlled":
                                                            containerConfigurationPolicy.setIsEnabled(containerConfigurationPolicyBundle.getBoolean(containerConfigurationPolicyKey));
                                                            break;
                                                        default:
                                                            getInstance().addUnknownKeyError(containerConfigurationPolicyKey);
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                        poPolicy.setContainerConfigurationPolicy(containerConfigurationPolicy);
                                        break;
                                    case "poDevControlKeyMapping":
                                        poPolicy.setKeyMappingPolicy(PolicyUtils.extractKeyMappingBundle(poPolicyBundle.getBundle(poKey), false));
                                        break;
                                    default:
                                        addUnknownKeyError(poKey);
                                        break;
                                }
                            }
                            // Drops the policy on an error from any section or on a false enabled
                            // flag. Example: poPoliciesIsControlled=true with one unknown sub-key
                            // still results in null.
                            if (hasError() || !poPolicy.getEnabled()) {
                                poPolicy = null;
                            }
                        }
                    }
                    // The field is replaced even with null, so the later processing step sees only
                    // the outcome of this bundle's profile-owner section.
                    profileOwnerPolicy = poPolicy;
                    kpuConfigurations.setPoPolicy(profileOwnerPolicy);
                    break;
                case "profileDevControlsWifiConfigs":
                    wifiPolicies = ProfileParserUtils.extractWifiConfigs(bundle.getParcelableArray(key));
                    break;
                case "profileRCPDataSyncConfigurations":
                    rcpDataSyncProfiles = ProfileParserUtils.extractRcpProfiles(bundle.getParcelableArray(key));
                    break;
                // Each element becomes one KeyMappingConfiguration. Two package-name keys with
                // different prefixes are accepted for the same field, and a null array sets the
                // list to null instead of leaving it empty.
                case "profileDevControlKeyMappingConfigurations":
                    Parcelable[] keyMappingArray = bundle.getParcelableArray(key);
                    AppLog.info("KeyMappingConfigurationParser", "@extractKeyMappingConfigsBundleArr");
                    if (keyMappingArray == null) {
                        keyMappingConfigList = null;
                        break;
                    }
                    keyMappingConfigList = new ArrayList<>();
                    for (Parcelable keyMappingParcelable : keyMappingArray) {
                        if (getInstance().hasError()) {
                            break;
                        }
                        Bundle keyMappingBundle = (Bundle) keyMappingParcelable;
                        KeyMappingConfiguration keyMappingConfiguration = new KeyMappingConfiguration();
                        for (String keyMappingKey : keyMappingBundle.keySet()) {
                            if (getInstance().hasError()) {
                                break;
                            }
                            switch (keyMappingKey) {
                                case "doDevControlKeyMappingPackageName":
                                case "profileDevControlKeyMappingPackageName":
                                    keyMappingConfiguration.setPackageName(keyMappingBundle.getString(keyMappingKey));
                                    break;
                                case "profileDevControlKeyMapping":
                                    KeyMappingConfiguration.KEY_EVENT keyEvent;
                                    try {
                                        // An unknown or missing event name makes valueOf throw.
                                        // That is caught, logged, and stored as a null key event,
                                        // and no parse error is recorded.
                                        keyEvent = KeyMappingConfiguration.KEY_EVENT.valueOf(keyMappingBundle.getString(keyMappingKey));
                                    } catch (IllegalArgumentException | NullPointerException e) {
                                        e.printStackTrace();
                                        AppLog.error("KeyMappingConfigurationParser", e.getMessage());
                                        keyEvent = null;
                                    }
                                    keyMappingConfiguration.setKeyEvent(keyEvent);
                                    break;
                                default:
                                    getInstance().addUnknownKeyError(keyMappingKey);
                                    break;
                            }
                        }
                        // Added even if an unknown key cut the inner loop short. The recorded
                        // error then makes this parse return null.
                        keyMappingConfigList.add(keyMappingConfiguration);
                    }
                    break;
                default:
                    // Top-level unknown keys only produce a warning, so new top-level keys can
                    // appear in the configuration without failing parsing.
                    LogHelper.logWarning("Found unknown key", key, "ManagedConfigParser");
                    break;
            }
        }

        String profileName;
        // An empty or missing name falls back to the app-restrictions default that ReportManager
        // returns for "profileName". The cast assumes that default is a String.
        if (TextUtils.isEmpty(bundle.getString("profileName"))) {
            profileName = (String) ReportManager.getInstance().getAppRestrictionsDefaultValue("profileName");
        } else {
            profileName = bundle.getString("profileName");
        }
        kpuConfigurations.setProfileName(profileName);

        // Cache the profile name
        KpuPreferences profilePreferences = KpuPreferences.getInstance();
        // Written before the error check, so the cached profile name changes even when this parse
        // ends up returning null.
        profilePreferences.editor.putString("PROFILE_NAME_KEY", profileName);
        profilePreferences.editor.apply();

        // Only an error-free parse applies the standalone profiles and returns a model. Otherwise
        // nothing is applied and null is returned, although the owner-policy fields and the
        // preferences above have already been updated.
        if (!hasError()) {
            AppLog.info("ManagedConfigParser", "@processBundleToInternalModel - setting outside profiles to inner objects");
            // The processor is built from the fields, not from locals, so the policies it changes
            // are the same objects already placed on kpuConfigurations.
            ManagedConfigProcessor processor = new ManagedConfigProcessor(deviceOwnerPolicy, profileOwnerPolicy);
            // The device-owner branch also runs for an organization-owned managed profile, while
            // the profile-owner branch below requires PO mode. Both branches can run only if both
            // policies are non-null and both conditions hold.
            if (deviceOwnerPolicy != null && (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO || DeviceInfo.isOrganizationOwnedManagedProfile())) {
                // Attach the Dex customization profile to the DO Dex policy
                if (dexCustomizationProfile != null) {
                    // The customization profile is attached only when the device-owner policy has
                    // a DexPolicy; otherwise the parsed profile is discarded.
                    DexPolicy dexPolicy = processor.deviceOwnerPolicy.getDexPolicy();
                    if (dexPolicy != null) {
                        AppLog.info("ManagedConfigProcessor", "@processBundleToInternalModel - setting the dexCustomizationProfile for DO");
                        // The two checks run in this order. Policy disabled: customization and
                        // profile are both forced off, and the second check then fails. Policy
                        // enabled with customization on: the profile is turned on. Policy enabled
                        // with customization off: the profile keeps its own enabled flag.
                        if (!dexPolicy.isPolicyEnabled()) {
                            dexPolicy.setDexCustomizationEnabled(false);
                            dexCustomizationProfile.setPolicyEnabled(false);
                        }
                        if (dexPolicy.isDexCustomizationEnabled()) {
                            dexCustomizationProfile.setPolicyEnabled(true);
                        }
                        dexPolicy.setDexCustomProfile(dexCustomizationProfile);
                    }
                }
                // Every call passes true for device-owner scope. The certificate map is shared by
                // the VPN, UCM, CA, install and Wi-Fi steps, so it must be parsed before this
                // point, which the preceding key loop guarantees.
                processor.applyVpnProfiles(vpnProfileSet, certificateConfigurationMap, true);
                processor.applyFirewallPolicy(firewallPolicy, staticProxyConfiguration, dynamicProxyConfiguration, true);
                processor.applyDeviceCustomizationProfile(deviceCustomizationPolicy);
                processor.applyApnProfiles(apnProfileList);
                // Takes both the APN list and the VPN set, so it runs after those are available;
                // either may be null if its key was absent.
                processor.applyEBillingPolicy(apnProfileList, vpnProfileSet, true);
                processor.applyUcmPluginConfigs(ucmPluginConfigurationMap, certificateConfigurationMap, true);
                processor.applyTrustedCaCertificates(certificateConfigurationMap, true);
                processor.applyInstallCertificates(certificateConfigurationMap, true);
                processor.applyAppToReadPrivateKeyConfigs(allowedAppsToReadPrivateKeysConfigList, true);
                processor.applyNpaProfile(npaProfile, true);
                processor.applyUsbDeviceAccessConfigs(usbDeviceAccessConfig, true);
                processor.applyAdvancedWifiConfigs(advancedWifiConfig);
                processor.applyKeyMappingConfigs(keyMappingConfigList);
                processor.applyDeviceAccountAdditionConfigs(configNames, true);
                processor.applyWifiConfigs(wifiPolicies, certificateConfigurationMap);
                processor.applyPeripheralConfigs(peripheralConfig);
            }
            // The profile-owner branch applies a smaller set of profiles with false for scope. The
            // firewall gets no static or PAC proxy, and APN, advanced Wi-Fi, key-mapping, Wi-Fi
            // and peripheral profiles are not applied here.
            if (profileOwnerPolicy != null && DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                processor.applyVpnProfiles(vpnProfileSet, certificateConfigurationMap, false);
                processor.applyFirewallPolicy(firewallPolicy, null, null, false);
                processor.applyUcmPluginConfigs(ucmPluginConfigurationMap, certificateConfigurationMap, false);
                processor.applyEBillingPolicy(apnProfileList, vpnProfileSet, false);
                processor.applyTrustedCaCertificates(certificateConfigurationMap, false);
                processor.applyInstallCertificates(certificateConfigurationMap, false);
                processor.applyAppToReadPrivateKeyConfigs(allowedAppsToReadPrivateKeysConfigList, false);
                processor.applyNpaProfile(npaProfile, false);
                processor.applyRcpProfiles(rcpDataSyncProfiles);
                processor.applyUsbDeviceAccessConfigs(usbDeviceAccessConfig, false);
                processor.applyDeviceAccountAdditionConfigs(configNames, false);
            }
            AppLog.info("ManagedConfigParser", "@processBundleToInternalModel - done");
            // Logs the final model as JSON. Any exception inside is caught there, so logging
            // cannot turn a successful parse into a failure.
            serializeConfigurations(kpuConfigurations);
            return kpuConfigurations;
        }
        return null;
    }

    /**
     * Creates the shared instance on first use. The lock makes creation happen once even when
     * several threads call this at the same time.
     */
    public static ManagedConfigParser getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ManagedConfigParser();
            }
            return instance;
        }
    }

    /**
     * Overwrites lastError with code 12003 and a message naming the key. It does not throw, so
     * callers that want to stop must check hasError() themselves.
     */
    public void addUnknownKeyError(String key) {
        AppLog.info("ManagedConfigParser", "@addUnknownKeyError -> " + key);
        Context context = DeviceInfo.getContext();
        String message = context.getResources().getString(R.string.unknown_keys_description, key);
        ErrorParams errorParams = new ErrorParams.Builder("profileName", message).code(12003).build();
        lastError = errorParams;
    }

    /**
     * True from the first recorded error until processBundleToInternalModel resets lastError at
     * the start of the next parse.
     */
    public boolean hasError() {
        return lastError != null;
    }

    /**
     * Checks the required keys in the iteration order of the given set and stops at the first
     * absent one. It records code 12001 naming that key and returns true. An empty required set
     * always returns false.
     */
    public boolean isMandatoryKeyMissing(Set<String> bundleKeyList, Set<String> mandatoryKeyList) {
        AppLog.info("ManagedConfigParser", "@isMandatoryKeyMissing");
        if (mandatoryKeyList.isEmpty()) {
            AppLog.info("ManagedConfigParser", "@isMandatoryKeyMissing - no mandatory keys");
            return false;
        }
        for (String mandatoryKey : mandatoryKeyList) {
            AppLog.info("ManagedConfigParser", "@isMandatoryKeyMissing, mandatory key : " + mandatoryKey);
            // Only presence is tested: a key mapped to null or to a value of the wrong type counts
            // as present.
            if (!bundleKeyList.contains(mandatoryKey)) {
                Context context = DeviceInfo.getContext();
                String message = context.getResources().getString(R.string.error_missing_critical_key, mandatoryKey);
                ErrorParams errorParams = new ErrorParams.Builder("profileName", message).code(12001).build();
                lastError = errorParams;
                LogHelper.logWarning("@isMandatoryKeyMissing, -> ", mandatoryKey, "ManagedConfigParser");
                return true;
            }
        }
        return false;
    }
}
