/*
 * Holds the device owner part of a KPU policy: one nullable Boolean enabled flag and 32 optional
 * sub-policy objects. Each setter stores its sub-policy as given, and the matching getter hands it
 * back unchanged, so an absent section reads as null. getEnabled turns an unset flag into false.
 * The three inherited accessors for CMFA, container configuration and RCP always answer null,
 * because this model has no such sections. maskFields does the real work: it walks the
 * sub-policies, skips the null ones and asks each present one to mask its own fields. The public
 * string constants give each section a fixed key; nothing in this class reads them.
 */
package com.samsung.android.knox.kpu.agent.policy.model;

import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.clientcertificate.ClientCertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.cmfa.CMFAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.containerconfiguration.ContainerConfigurationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.datetime.DateTimePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnSettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BannerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NetworkModePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NfcPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.RoamingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceadmin.DeviceAdminWhitelistPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ebilling.EBillingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firmware.FirmwareUpgradePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.CallMsgPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;

/**
 * Data model class, representing a KPU device owner policy.
 */

public class DeviceOwnerPolicy extends BaseOwnerPolicy implements IOwnerModel, Maskable {

    /**
     * Key strings for the device owner sections. The values are exact, case-sensitive text, so
     * renaming a constant changes nothing at runtime, but editing a value changes the key itself.
     * Most values begin with "do", even where the constant name, like PASSWORD_POLICY_BUNDLE_KEY
     * below, has no DO_ prefix.
     */
    public static final String DO_ADVANCED_WIFI_BUNDLE_KEY = "doDevControlsAdvancedWifi";
    public static final String DO_APN_SETTINGS_BUNDLE_KEY = "doDevControlsApnPolicy";
    public static final String DO_BANNER_BUNDLE_KEY = "doDevControlsBanner";
    public static final String DO_BATTERY_OPTIMIZATION_BUNDLE_KEY = "doDevControlBatteryOptimization";
    public static final String DO_BLUETOOTH_BUNDLE_KEY = "doDevControlsBt";
    public static final String DO_CERTIFICATE_POLICY_BUNDLE_KEY = "doCertificatePolicy";
    public static final String DO_CLIENT_CERTIFICATE_POLICY_BUNDLE_KEY = "doClientCertificatePolicy";
    public static final String DO_DATA_ROAMING_BUNDLE_KEY = "doDevControlsDataRoaming";
    public static final String DO_DUALDAR_KEY = "doDualDar";
    public static final String DO_KEY_MAPPING_BUNDLE_KEY = "doDevControlKeyMapping";
    public static final String DO_NETWORK_MODE_BUNDLE_KEY = "doDevControlsNetworkMode";
    public static final String DO_NFC_BUNDLE_KEY = "doDevControlsNfc";
    public static final String DO_WIFI_BUNDLE_KEY = "doDevControlsWifi";
    public static final String DO_NPA_POLICY_BUNDLE_KEY = "doNPA";
    public static final String DO_AUDIT_LOG_KEY = "doAuditLog";
    public static final String DO_PERIPHERAL_CONFIG_BUNDLE_KEY = "doPeripheralConfigurationPolicy";
    public static final String DO_DATE_TIME_BUNDLE_KEY = "doDateTimeChange";
    public static final String DO_DEVICE_CUSTOM_BUNDLE_KEY = "doDeviceCustomizationControls";
    public static final String DO_DEVICE_ACCOUNT_POLICY_BUNDLE_KEY = "doDeviceAccountPolicy";
    public static final String DO_DEVICE_SETTINGS_BUNDLE_KEY = "doSettings";
    public static final String PASSWORD_POLICY_BUNDLE_KEY = "doPasswordPolicy";
    public static final String EBILLING_POLICY_BUNDLE_KEY = "doEBillingPolicy";
    public static final String CALL_MSG_POLICY_BUNDLE_KEY = "doCallAndMsgControls";
    public static final String RESTRICTION_POLICY_BUNDLE_KEY = "doRestrictions";
    public static final String ADV_RESTRICTION_POLICY_BUNDLE_KEY = "doAdvancedRestrictions";
    public static final String DA_WHITELISTING_POLICY_BUNDLE_KEY = "doDeviceAdminPolicies";
    public static final String FIREWALL_POLICY_BUNDLE_KEY = "doFirewallPolicy";
    public static final String VPN_POLICY_BUNDLE_KEY = "doVpnPolicy";
    public static final String FOTA_UPDATE_POLICY_BUNDLE_KEY = "doFotaUpdate";
    public static final String APPLICATION_POLICY_BUNDLE_KEY = "doAppMgmt";
    public static final String DEX_POLICY_BUNDLE_KEY = "doDexPolicies";
    /**
     * No field or accessor in this class is named after this key or after
     * DO_DEVICE_CONTROLS_BUNDLE_KEY, so neither has a getter or setter to pair with.
     */
    public static final String DO_POLICIES_ISCONTROLLED_KEY = "doPoliciesIsControlled";
    public static final String DO_UCM_POLICY_BUNDLE_KEY = "doUcmPolicy";
    public static final String DO_DEVICE_CONTROLS_BUNDLE_KEY = "doDevControls";

    /**
     * Boxed, so it has three states: null when never set, TRUE and FALSE. Read it through
     * getEnabled, which maps null to false; setEnabled(null) puts the flag back to unset.
     */
    private Boolean isEnabled;
    /**
     * Each sub-policy field starts as null and stays null until its setter runs. Null means the
     * section is absent, and both maskFields and callers of the getters must allow for it.
     */
    private ClientCertificateManagementPolicy clientCertificateManagementPolicy;
    private CertificateManagementPolicy certificatePolicy;
    private DualDARPolicy dualDARPolicy;
    private KeyMappingPolicy keyMappingPolicy;
    private BatteryOptimizationPolicy batteryOptimizationPolicy;
    private BannerPolicy bannerPolicy;
    private AdvancedWifiPolicy advancedWifiPolicy;
    private WifiPolicy wifiPolicy;
    /**
     * Roaming and, further down, Bluetooth are the two sub-policy fields that maskFields does not
     * visit.
     */
    private RoamingPolicy roamingPolicy;
    private NfcPolicy nfcPolicy;
    private BluetoothPolicy bluetoothPolicy;
    private NetworkModePolicy networkModePolicy;
    private ApnSettingsPolicy apnSettingsPolicy;
    private AuditLogPolicy auditLogPolicy;
    private NPAPolicy npaPolicy;
    private PeripheralPolicy peripheralPolicy;
    private DateTimePolicy dateTimePolicy;
    private DeviceCustomizationPolicy deviceCustomizationPolicy;
    private DeviceAccountPolicy deviceAccountPolicy;
    private SettingsPolicy settingsPolicy;
    private PasswordPolicy passwordPolicy;
    private EBillingPolicy ebillingPolicy;
    /**
     * Holds a CallMsgPolicy, but its accessors are named getMessagingPolicy and
     * setMessagingPolicy, not after the type.
     */
    private CallMsgPolicy messagingPolicy;
    private RestrictionPolicy restrictionPolicy;
    private AdvancedRestrictionPolicy advancedRestrictionPolicy;
    private DeviceAdminWhitelistPolicy deviceAdminWhitelistPolicy;
    private FirewallPolicy firewallPolicy;
    private VpnPolicy vpnPolicy;
    private FirmwareUpgradePolicy firmwareUpgradePolicy;
    private ApplicationPolicy applicationPolicy;
    private DexPolicy dexPolicy;
    /**
     * Last sub-policy field. A new section needs a field, a getter and a setter, and it is masked
     * only if a block for it is also added to maskFields.
     */
    private UcmPolicy ucmPolicy;

    /**
     * Always null: a device owner policy carries no CMFA section, so callers reaching it through
     * the shared base type must handle a null result.
     */
    @Override
    public CMFAPolicy getCMFAPolicy() {
        return null;
    }

    /**
     * Always null, like getCMFAPolicy; this model never supplies a container configuration.
     */
    @Override
    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return null;
    }

    /**
     * Always null; the accessor is spelled getRCPPolicy, while the returned type is RcpPolicy.
     */
    @Override
    public RcpPolicy getRCPPolicy() {
        return null;
    }

    /**
     * Returns the stored instance itself, not a copy, so changes a caller makes to it show up in
     * this policy. Returns null if the setter was never called or was given null. The matching
     * setter is setClientCertificateManagementPolicyCertificatePolicy.
     */
    public ClientCertificateManagementPolicy getClientCertificateManagementPolicy() {
        return clientCertificateManagementPolicy;
    }

    public CertificateManagementPolicy getCertificatePolicy() {
        return certificatePolicy;
    }

    public DualDARPolicy getDualDARPolicy() {
        return dualDARPolicy;
    }

    public KeyMappingPolicy getKeyMappingPolicy() {
        return keyMappingPolicy;
    }

    public BatteryOptimizationPolicy getBatteryOptimizationPolicy() {
        return batteryOptimizationPolicy;
    }

    public BannerPolicy getBannerPolicy() {
        return bannerPolicy;
    }

    public AdvancedWifiPolicy getAdvancedWifiPolicy() {
        return advancedWifiPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public NfcPolicy getNfcPolicy() {
        return nfcPolicy;
    }

    public BluetoothPolicy getBluetoothPolicy() {
        return bluetoothPolicy;
    }

    public NetworkModePolicy getNetworkModePolicy() {
        return networkModePolicy;
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return apnSettingsPolicy;
    }

    public AuditLogPolicy getAuditLogPolicy() {
        return auditLogPolicy;
    }

    /**
     * The accessor spells NPA in capitals, while the field is npaPolicy; the setter follows the
     * accessor as setNPAPolicy.
     */
    public NPAPolicy getNPAPolicy() {
        return npaPolicy;
    }

    public PeripheralPolicy getPeripheralPolicy() {
        return peripheralPolicy;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public DeviceCustomizationPolicy getDeviceCustomizationPolicy() {
        return deviceCustomizationPolicy;
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return deviceAccountPolicy;
    }

    public SettingsPolicy getSettingsPolicy() {
        return settingsPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public EBillingPolicy getEBillingPolicy() {
        return ebillingPolicy;
    }

    public CallMsgPolicy getMessagingPolicy() {
        return messagingPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return advancedRestrictionPolicy;
    }

    public DeviceAdminWhitelistPolicy getDeviceAdminWhitelistPolicy() {
        return deviceAdminWhitelistPolicy;
    }

    public FirewallPolicy getFirewallPolicy() {
        return firewallPolicy;
    }

    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    public FirmwareUpgradePolicy getFirmwareUpgradePolicy() {
        return firmwareUpgradePolicy;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public DexPolicy getDexPolicy() {
        return dexPolicy;
    }

    /**
     * Same plain pass-through as the other getters, written on one line.
     */
    public UcmPolicy getUcmPolicy() { return ucmPolicy; }

    /**
     * @return true, if this device owner policy is enabled; false if the state is unset.
     */
    @Override
    public boolean getEnabled() {
        // Unboxing a null Boolean directly would throw NullPointerException, so the null check
        // runs first. For example, a fresh object, or one after setEnabled(null), returns false,
        // while setEnabled(Boolean.TRUE) makes this return true.
        return isEnabled == null ? false : isEnabled;
    }

    /**
     * Implements Maskable by delegation; isEnabled is not masked. Every block follows the same
     * pattern: test the field for null, then call that sub-policy's own maskFields. Absent
     * sections are skipped rather than created, so masking never adds a section. Thirty of the 32
     * sub-policy fields are visited; roamingPolicy and bluetoothPolicy are not.
     */
    @Override
    public void maskFields() {
        // The null guard is required because sub-policies are optional. Calling maskFields on a
        // missing one would throw NullPointerException and stop the method before the later
        // sections were masked.
        if (dexPolicy != null) {
            dexPolicy.maskFields();
        }

        if (vpnPolicy != null) {
            vpnPolicy.maskFields();
        }

        if (firewallPolicy != null) {
            firewallPolicy.maskFields();
        }

        if (ebillingPolicy != null) {
            ebillingPolicy.maskFields();
        }

        if (messagingPolicy != null) {
            messagingPolicy.maskFields();
        }

        if (restrictionPolicy != null) {
            restrictionPolicy.maskFields();
        }

        if (advancedRestrictionPolicy != null) {
            advancedRestrictionPolicy.maskFields();
        }

        if (passwordPolicy != null) {
            passwordPolicy.maskFields();
        }

        if (firmwareUpgradePolicy != null) {
            firmwareUpgradePolicy.maskFields();
        }

        if (deviceAdminWhitelistPolicy != null) {
            deviceAdminWhitelistPolicy.maskFields();
        }

        if (applicationPolicy != null) {
            applicationPolicy.maskFields();
        }

        if (deviceCustomizationPolicy != null) {
            deviceCustomizationPolicy.maskFields();
        }

        if (apnSettingsPolicy != null) {
            apnSettingsPolicy.maskFields();
        }

        if (networkModePolicy != null) {
            networkModePolicy.maskFields();
        }

        if (nfcPolicy != null) {
            nfcPolicy.maskFields();
        }

        if (ucmPolicy != null) {
            ucmPolicy.maskFields();
        }

        if (dualDARPolicy != null) {
            dualDARPolicy.maskFields();
        }

        if (certificatePolicy != null) {
            certificatePolicy.maskFields();
        }

        if (clientCertificateManagementPolicy != null) {
            clientCertificateManagementPolicy.maskFields();
        }

        if (wifiPolicy != null) {
            wifiPolicy.maskFields();
        }

        if (bannerPolicy != null) {
            bannerPolicy.maskFields();
        }

        if (npaPolicy != null) {
            npaPolicy.maskFields();
        }

        if (auditLogPolicy != null) {
            auditLogPolicy.maskFields();
        }

        if (dateTimePolicy != null) {
            dateTimePolicy.maskFields();
        }

        if (deviceAccountPolicy != null) {
            deviceAccountPolicy.maskFields();
        }

        if (advancedWifiPolicy != null) {
            advancedWifiPolicy.maskFields();
        }

        if (batteryOptimizationPolicy != null) {
            batteryOptimizationPolicy.maskFields();
        }

        if (keyMappingPolicy != null) {
            keyMappingPolicy.maskFields();
        }

        if (settingsPolicy != null) {
            settingsPolicy.maskFields();
        }

        // Last block. The method returns nothing, so any effect is whatever each sub-policy's own
        // maskFields does to that object.
        if (peripheralPolicy != null) {
            peripheralPolicy.maskFields();
        }
    }

    /**
     * The only writer of clientCertificateManagementPolicy, which
     * getClientCertificateManagementPolicy returns. Callers must use this longer name; there is no
     * setClientCertificateManagementPolicy.
     */
    public void setClientCertificateManagementPolicyCertificatePolicy(ClientCertificateManagementPolicy clientCertificateManagementPolicyCertificatePolicy) {
        this.clientCertificateManagementPolicy = clientCertificateManagementPolicyCertificatePolicy;
    }
    /**
     * Setters store the reference as given, with no validation. Passing null clears the section,
     * so its getter returns null and maskFields skips it.
     */
    public void setCertificatePolicy(CertificateManagementPolicy certificatePolicy) {
        this.certificatePolicy = certificatePolicy;
    }
    public void setDualDARPolicy(DualDARPolicy dualDARPolicy) {
        this.dualDARPolicy = dualDARPolicy;
    }
    public void setKeyMappingPolicy(KeyMappingPolicy keyMappingPolicy) {
        this.keyMappingPolicy = keyMappingPolicy;
    }
    public void setBatteryOptimizationPolicy(BatteryOptimizationPolicy batteryOptimizationPolicy) {
        this.batteryOptimizationPolicy = batteryOptimizationPolicy;
    }
    public void setBannerPolicy(BannerPolicy bannerPolicy) {
        this.bannerPolicy = bannerPolicy;
    }
    public void setAdvancedWifiPolicy(AdvancedWifiPolicy advancedWifiPolicy) {
        this.advancedWifiPolicy = advancedWifiPolicy;
    }
    public void setWifiPolicy(WifiPolicy wifiPolicy) {
        this.wifiPolicy = wifiPolicy;
    }

    /**
     * The roaming sub-policy stored here is read back by getRoamingPolicy but is never passed
     * through maskFields.
     */
    public void setRoamingPolicy(RoamingPolicy roamingPolicy) {
        this.roamingPolicy = roamingPolicy;
    }

    public void setNfcPolicy(NfcPolicy nfcPolicy) {
        this.nfcPolicy = nfcPolicy;
    }

    /**
     * Like roaming, the Bluetooth sub-policy set here is returned by its getter but not visited by
     * maskFields.
     */
    public void setBluetoothPolicy(BluetoothPolicy bluetoothPolicy) {
        this.bluetoothPolicy = bluetoothPolicy;
    }

    public void setNetworkModePolicy(NetworkModePolicy networkModePolicy) {
        this.networkModePolicy = networkModePolicy;
    }

    public void setApnSettingsPolicy(ApnSettingsPolicy apnSettingsPolicy) {
        this.apnSettingsPolicy = apnSettingsPolicy;
    }

    public void setAuditLogPolicy(AuditLogPolicy auditLogPolicy) {
        this.auditLogPolicy = auditLogPolicy;
    }

    public void setNPAPolicy(NPAPolicy npaPolicy) {
        this.npaPolicy = npaPolicy;
    }

    public void setPeripheralPolicy(PeripheralPolicy peripheralPolicy) {
        this.peripheralPolicy = peripheralPolicy;
    }

    public void setDateTimePolicy(DateTimePolicy dateTimePolicy) {
        this.dateTimePolicy = dateTimePolicy;
    }

    public void setDeviceCustomizationPolicy(DeviceCustomizationPolicy deviceCustomizationPolicy) {
        this.deviceCustomizationPolicy = deviceCustomizationPolicy;
    }

    public void setDeviceAccountPolicy(DeviceAccountPolicy deviceAccountPolicy) {
        this.deviceAccountPolicy = deviceAccountPolicy;
    }

    public void setSettingsPolicy(SettingsPolicy settingsPolicy) {
        this.settingsPolicy = settingsPolicy;
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    public void setEBillingPolicy(EBillingPolicy ebillingPolicy) {
        this.ebillingPolicy = ebillingPolicy;
    }

    /**
     * Stores a CallMsgPolicy under the Messaging name, the same name the getter uses.
     */
    public void setMessagingPolicy(CallMsgPolicy messagingPolicy) {
        this.messagingPolicy = messagingPolicy;
    }

    public void setRestrictionPolicy(RestrictionPolicy restrictionPolicy) {
        this.restrictionPolicy = restrictionPolicy;
    }

    public void setAdvancedRestrictionPolicy(AdvancedRestrictionPolicy advancedRestrictionPolicy) {
        this.advancedRestrictionPolicy = advancedRestrictionPolicy;
    }

    public void setDeviceAdminWhitelistPolicy(DeviceAdminWhitelistPolicy deviceAdminWhitelistPolicy) {
        this.deviceAdminWhitelistPolicy = deviceAdminWhitelistPolicy;
    }

    public void setFirewallPolicy(FirewallPolicy firewallPolicy) {
        this.firewallPolicy = firewallPolicy;
    }

    public void setVpnPolicy(VpnPolicy vpnPolicy) {
        this.vpnPolicy = vpnPolicy;
    }

    public void setFirmwareUpgradePolicy(FirmwareUpgradePolicy firmwareUpgradePolicy) {
        this.firmwareUpgradePolicy = firmwareUpgradePolicy;
    }

    public void setApplicationPolicy(ApplicationPolicy applicationPolicy) {
        this.applicationPolicy = applicationPolicy;
    }

    public void setDexPolicy(DexPolicy dexPolicy) {
        this.dexPolicy = dexPolicy;
    }

    /**
     * One-line form of the same plain assignment as the other setters; null clears the UCM
     * section.
     */
    public void setUcmPolicy(UcmPolicy ucmPolicy) { this.ucmPolicy = ucmPolicy; }

    /**
     * Accepts null as well as TRUE and FALSE. Null returns the flag to unset, which getEnabled
     * reports as false.
     */
    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }
}
