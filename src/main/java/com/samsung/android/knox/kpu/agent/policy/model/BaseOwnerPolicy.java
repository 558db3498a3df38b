/*
 * Abstract contract for an owner-level policy bundle: it declares thirty-five abstract getters,
 * one per policy model type, and holds no state or logic of its own. A concrete subclass decides
 * how each section is stored and built. Adding a section here forces every concrete subclass to
 * implement the new getter.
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
 * Nothing here says whether a getter may return null for an absent section; that is up to the
 * subclass, so check the concrete implementation before dereferencing a result.
 */
public abstract class BaseOwnerPolicy {

    public abstract SettingsPolicy getSettingsPolicy();

    public abstract CMFAPolicy getCMFAPolicy();

    public abstract DateTimePolicy getDateTimePolicy();

    /**
     * WifiPolicy and AdvancedWifiPolicy are distinct types with distinct getters, and a subclass
     * must supply each one on its own.
     */
    public abstract WifiPolicy getWifiPolicy();

    public abstract BannerPolicy getBannerPolicy();

    public abstract ApplicationPolicy getApplicationPolicy();

    /**
     * RestrictionPolicy, AdvancedRestrictionPolicy and the CallMsgPolicy returned by
     * getMessagingPolicy are three separate types from the restriction model package, each with
     * its own getter.
     */
    public abstract RestrictionPolicy getRestrictionPolicy();

    public abstract ContainerConfigurationPolicy getContainerConfigurationPolicy();

    public abstract DeviceAdminWhitelistPolicy getDeviceAdminWhitelistPolicy();

    /**
     * The getter name and the returned type name differ here, so search by CallMsgPolicy when
     * tracing where this section is used.
     */
    public abstract CallMsgPolicy getMessagingPolicy();

    public abstract DeviceCustomizationPolicy getDeviceCustomizationPolicy();

    public abstract PasswordPolicy getPasswordPolicy();

    public abstract UcmPolicy getUcmPolicy();

    public abstract DexPolicy getDexPolicy();

    public abstract RoamingPolicy getRoamingPolicy();

    public abstract ApnSettingsPolicy getApnSettingsPolicy();

    public abstract NetworkModePolicy getNetworkModePolicy();

    /**
     * The getter name drops the Management part of CertificateManagementPolicy;
     * ClientCertificateManagementPolicy below is a different type with its own getter.
     */
    public abstract CertificateManagementPolicy getCertificatePolicy();

    public abstract ClientCertificateManagementPolicy getClientCertificateManagementPolicy();

    public abstract AdvancedRestrictionPolicy getAdvancedRestrictionPolicy();

    public abstract PeripheralPolicy getPeripheralPolicy();

    public abstract VpnPolicy getVpnPolicy();

    public abstract FirewallPolicy getFirewallPolicy();

    public abstract AdvancedWifiPolicy getAdvancedWifiPolicy();

    public abstract EBillingPolicy getEBillingPolicy();

    public abstract DeviceAccountPolicy getDeviceAccountPolicy();

    public abstract NfcPolicy getNfcPolicy();

    public abstract BatteryOptimizationPolicy getBatteryOptimizationPolicy();

    /**
     * Returns RcpPolicy, with RCP capitalised in the getter name; renaming or removing any getter
     * here breaks every concrete subclass that overrides it.
     */
    public abstract RcpPolicy getRCPPolicy();

    public abstract DualDARPolicy getDualDARPolicy();

    public abstract BluetoothPolicy getBluetoothPolicy();

    public abstract AuditLogPolicy getAuditLogPolicy();

    public abstract KeyMappingPolicy getKeyMappingPolicy();

    public abstract FirmwareUpgradePolicy getFirmwareUpgradePolicy();

    public abstract NPAPolicy getNPAPolicy();
}
