/*
 * Models the profile-owner part of a configuration as a set of optional nested policies behind the
 * IOwnerModel getters. Only some policy kinds have a backing field here; the getters for the other
 * kinds always return null, so callers must treat null as "not configured" whichever getter they
 * use. The enabled flag is stored as a nullable Boolean and read back as a primitive, with null
 * mapped to false. maskFields passes masking down to the nested policies named in its body,
 * skipping any that are null.
 */
package com.samsung.android.knox.kpu.agent.policy.model;

import androidx.annotation.Nullable;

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

public class ProfileOwnerPolicy extends BaseOwnerPolicy implements IOwnerModel, Maskable {
    private VpnPolicy vpnPolicy;
    private PasswordPolicy passwordPolicy;
    private RestrictionPolicy restrictionPolicy;
    private AdvancedRestrictionPolicy advancedRestrictionPolicy;
    private DeviceAdminWhitelistPolicy deviceAdminWhitelistPolicy;
    private ApplicationPolicy applicationPolicy;
    private FirewallPolicy firewallPolicy;
    private EBillingPolicy ebillingPolicy;
    private UcmPolicy ucmPolicy;
    private CertificateManagementPolicy certificatePolicy;
    private ClientCertificateManagementPolicy clientCertificateManagementPolicy;
    private DualDARPolicy dualDARPolicy;
    private RcpPolicy rcpPolicy;
    private ContainerConfigurationPolicy containerConfigurationPolicy;
    /**
     * Boxed so that "never set" can be held as null; getEnabled turns that into false.
     */
    private Boolean isEnabled;
    private NPAPolicy npaPolicy;
    /**
     * Stored and returned through getCMFAPolicy like the other nested policies, but the maskFields
     * body contains no step for this field.
     */
    private CMFAPolicy cmfaPolicy;
    private AuditLogPolicy auditLogPolicy;
    private DeviceAccountPolicy deviceAccountPolicy;
    private KeyMappingPolicy keyMappingPolicy;

    /**
     * Leaves every field null, so a fresh instance reports every policy as absent and getEnabled
     * as false.
     */
    public ProfileOwnerPolicy() {
    }

    /**
     * Nullable because the field is only filled when setFirewallPolicy was called with a non-null
     * value.
     */
    @Nullable
    @Override
    public FirewallPolicy getFirewallPolicy() {
        return firewallPolicy;
    }

    @Nullable
    @Override
    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    @Nullable
    @Override
    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return advancedRestrictionPolicy;
    }

    @Nullable
    @Override
    public DeviceAdminWhitelistPolicy getDeviceAdminWhitelistPolicy() {
        return deviceAdminWhitelistPolicy;
    }

    @Nullable
    @Override
    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    /**
     * This class has no field for this policy kind, so the result is always null whatever has been
     * set on the instance.
     */
    @Nullable
    @Override
    public DeviceCustomizationPolicy getDeviceCustomizationPolicy() {
        return null;
    }

    /**
     * Always null here; no setter in this class can make this getter return a value.
     */
    @Nullable
    @Override
    public CallMsgPolicy getMessagingPolicy() {
        return null;
    }

    @Nullable
    @Override
    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    @Nullable
    @Override
    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    /**
     * Always null; firmware upgrade policy has no field in this class.
     */
    @Nullable
    @Override
    public FirmwareUpgradePolicy getFirmwareUpgradePolicy() {
        return null;
    }

    /**
     * Always null; callers that need Wi-Fi settings get nothing from this class.
     */
    @Nullable
    @Override
    public WifiPolicy getWifiPolicy() {
        return null;
    }

    @Nullable
    @Override
    public EBillingPolicy getEBillingPolicy() {
        return ebillingPolicy;
    }

    /**
     * Always null here, like the other policy kinds with no backing field.
     */
    @Nullable
    @Override
    public BatteryOptimizationPolicy getBatteryOptimizationPolicy() {
        return null;
    }

    /**
     * Always null; this class does not keep a network mode policy.
     */
    @Nullable
    @Override
    public NetworkModePolicy getNetworkModePolicy() {
        return null;
    }

    /**
     * Always null; no field or setter exists for this policy kind here.
     */
    @Nullable
    @Override
    public AdvancedWifiPolicy getAdvancedWifiPolicy() {
        return null;
    }

    /**
     * Always null; no field or setter exists for this policy kind here.
     */
    @Nullable
    @Override
    public ApnSettingsPolicy getApnSettingsPolicy() {
        return null;
    }

    @Nullable
    @Override
    public UcmPolicy getUcmPolicy() {
        return ucmPolicy;
    }

    @Nullable
    @Override
    public CertificateManagementPolicy getCertificatePolicy() {
        return certificatePolicy;
    }

    @Nullable
    @Override
    public ClientCertificateManagementPolicy getClientCertificateManagementPolicy() {
        return clientCertificateManagementPolicy;
    }

    /**
     * Always null; a settings policy is not part of this class.
     */
    @Nullable
    @Override
    public SettingsPolicy getSettingsPolicy() {
        return null;
    }

    /**
     * Always null; a banner policy is not part of this class.
     */
    @Nullable
    @Override
    public BannerPolicy getBannerPolicy() {
        return null;
    }

    @Nullable
    @Override
    public DualDARPolicy getDualDARPolicy() {
        return dualDARPolicy;
    }

    @Nullable
    @Override
    public RcpPolicy getRCPPolicy() {
        return rcpPolicy;
    }

    @Nullable
    @Override
    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return containerConfigurationPolicy;
    }

    /**
     * Null-safe read of the flag: setEnabled(null) or never calling setEnabled gives false,
     * setEnabled(true) gives true, so a missing value can never cause an unboxing
     * NullPointerException.
     */
    @Override
    public boolean getEnabled() {
        return isEnabled == null ? false : isEnabled.booleanValue();
    }

    /**
     * Always null; a peripheral policy is not part of this class.
     */
    @Nullable
    @Override
    public PeripheralPolicy getPeripheralPolicy() {
        return null;
    }

    /**
     * Always null; a roaming policy is not part of this class.
     */
    @Nullable
    @Override
    public RoamingPolicy getRoamingPolicy() {
        return null;
    }

    @Nullable
    @Override
    public NPAPolicy getNPAPolicy() {
        return npaPolicy;
    }

    @Nullable
    @Override
    public CMFAPolicy getCMFAPolicy() {
        return cmfaPolicy;
    }

    @Nullable
    @Override
    public AuditLogPolicy getAuditLogPolicy() {
        return auditLogPolicy;
    }

    @Nullable
    @Override
    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return deviceAccountPolicy;
    }

    /**
     * Always null; no Bluetooth policy is held here.
     */
    @Nullable
    @Override
    public BluetoothPolicy getBluetoothPolicy() {
        return null;
    }

    @Nullable
    @Override
    public KeyMappingPolicy getKeyMappingPolicy() {
        return keyMappingPolicy;
    }

    /**
     * Always null; no NFC policy is held here.
     */
    @Nullable
    @Override
    public NfcPolicy getNfcPolicy() {
        return null;
    }

    /**
     * Always null; no date and time policy is held here.
     */
    @Nullable
    @Override
    public DateTimePolicy getDateTimePolicy() {
        return null;
    }

    /**
     * Always null; no DeX policy is held here.
     */
    @Nullable
    @Override
    public DexPolicy getDexPolicy() {
        return null;
    }


    /**
     * Calls maskFields on each nested policy named below that is non-null, in the order written,
     * and changes those objects in place. A null field is skipped rather than created, so masking
     * never adds a policy that was not configured. The enabled flag is not touched.
     */
    @Override
    public void maskFields() {
        // Each guard is required: calling maskFields on a policy that was never set would throw a
        // NullPointerException.
        if (vpnPolicy != null) {
            vpnPolicy.maskFields();
        }
        if (passwordPolicy != null) {
            passwordPolicy.maskFields();
        }

        if (restrictionPolicy != null) {
            restrictionPolicy.maskFields();
        }

        if (advancedRestrictionPolicy != null) {
            advancedRestrictionPolicy.maskFields();
        }

        if (deviceAdminWhitelistPolicy != null) {
            deviceAdminWhitelistPolicy.maskFields();
        }

        if (applicationPolicy != null) {
            applicationPolicy.maskFields();
        }

        if (firewallPolicy != null) {
            firewallPolicy.maskFields();
        }

        if (ebillingPolicy != null) {
            ebillingPolicy.maskFields();
        }

        if (ucmPolicy != null) {
            ucmPolicy.maskFields();
        }

        if (certificatePolicy!= null) {
            certificatePolicy.maskFields();
        }

        if (clientCertificateManagementPolicy!= null) {
            clientCertificateManagementPolicy.maskFields();
        }

        if (dualDARPolicy != null) {
            dualDARPolicy.maskFields();
        }

        if (rcpPolicy != null) {
            rcpPolicy.maskFields();
        }
        if (containerConfigurationPolicy != null) {
            containerConfigurationPolicy.maskFields();
        }
        if (npaPolicy != null) {
            npaPolicy.maskFields();
        }
        if (auditLogPolicy != null) {
            auditLogPolicy.maskFields();
        }
        if (deviceAccountPolicy != null) {
            deviceAccountPolicy.maskFields();
        }
        // A new nested policy field is only masked if a matching guarded call is added to this
        // method.
        if (keyMappingPolicy != null) {
            keyMappingPolicy.maskFields();
        }
    }

    /**
     * Setters store the reference as given with no copy or check; passing null clears that policy,
     * and later getters and maskFields then treat it as absent.
     */
    public void setAuditLogPolicy(AuditLogPolicy auditLogPolicy) {
        this.auditLogPolicy = auditLogPolicy;
    }

    public void setCMFAPolicy(CMFAPolicy cmfaPolicy) {
        this.cmfaPolicy = cmfaPolicy;
    }

    public void setNPAPolicy(NPAPolicy npaPolicy) {
        this.npaPolicy = npaPolicy;
    }

    public void setDeviceAdminWhitelistPolicy(DeviceAdminWhitelistPolicy deviceAdminWhitelistPolicy) {
        this.deviceAdminWhitelistPolicy = deviceAdminWhitelistPolicy;
    }

    public void setApplicationPolicy(ApplicationPolicy applicationPolicy) {
        this.applicationPolicy = applicationPolicy;
    }

    public void setEBillingPolicy(EBillingPolicy ebillingPolicy) {
        this.ebillingPolicy = ebillingPolicy;
    }

    public void setRestrictionPolicy(RestrictionPolicy restrictionPolicy) {
        this.restrictionPolicy = restrictionPolicy;
    }

    public void setAdvancedRestrictionPolicy(AdvancedRestrictionPolicy advancedRestrictionPolicy) {
        this.advancedRestrictionPolicy = advancedRestrictionPolicy;
    }

    public void setFirewallPolicy(FirewallPolicy firewallPolicy) {
        this.firewallPolicy = firewallPolicy;
    }

    public void setUcmPolicy(UcmPolicy ucmPolicy) {
        this.ucmPolicy = ucmPolicy;
    }

    public void setCertificatePolicy(CertificateManagementPolicy certificatePolicy) {
        this.certificatePolicy = certificatePolicy;
    }

    public void setDualDARPolicy(DualDARPolicy dualDARPolicy) {
        this.dualDARPolicy = dualDARPolicy;
    }

    public void setClientCertificateManagementPolicy(ClientCertificateManagementPolicy clientCertificateManagementPolicy) {
        this.clientCertificateManagementPolicy = clientCertificateManagementPolicy;
    }

    public void setVpnPolicy(VpnPolicy vpnPolicy) {
        this.vpnPolicy = vpnPolicy;
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    public void setRCPPolicy(RcpPolicy rcpPolicy) {
        this.rcpPolicy = rcpPolicy;
    }

    public void setContainerConfigurationPolicy(ContainerConfigurationPolicy containerConfigurationPolicy) {
        this.containerConfigurationPolicy = containerConfigurationPolicy;
    }

    /**
     * Accepts null, which getEnabled reads back as false.
     */
    public void setEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Stores the argument as given, so a later change to that object is also seen through
     * getDeviceAccountPolicy.
     */
    public void setDeviceAccountPolicy(DeviceAccountPolicy poDeviceAccountPolicy) {
        deviceAccountPolicy = poDeviceAccountPolicy;
    }

    public void setKeyMappingPolicy(KeyMappingPolicy keyMappingPolicy) {
        this.keyMappingPolicy = keyMappingPolicy;
    }

    /**
     * Key names as string constants; editing a value changes the name that any code using the
     * constant looks for.
     */
    public static final String VPN_POLICY_BUNDLE_KEY = "poVpnPolicy";
    public static final String RESTRICTION_POLICY_BUNDLE_KEY = "poRestrictions";
    public static final String ADV_RESTRICTION_POLICY_BUNDLE_KEY = "poAdvancedRestrictions";
    public static final String PASSWORD_POLICY_BUNDLE_KEY = "poPasswordPolicy";
    public static final String DA_WHITELISTING_POLICY_BUNDLE_KEY = "poDeviceAdminPolicies";
    public static final String APPLICATION_POLICY_BUNDLE_KEY = "poAppMgmt";
    public static final String FIREWALL_POLICY_BUNDLE_KEY = "poFirewallPolicy";
    public static final String EBILLING_POLICY_BUNDLE_KEY = "poEBillingPolicy";
    public static final String PO_UCM_POLICY_BUNDLE_KEY = "poUcmPolicy";
    public static final String PO_CERTIFICATE_POLICY_BUNDLE_KEY = "poCertificatePolicy";
    public static final String PO_CLIENT_CERTIFICATE_POLICY_BUNDLE_KEY = "poClientCertificatePolicy";
    /**
     * The value of this constant does not follow the pattern of its name, so search by value as
     * well as by constant name when tracing it.
     */
    public static final String PO_WORK_PROFILE_CONFIGURATION_KEY = "poPoliciesWpConfig";
    public static final String PO_DUALDAR_KEY = "poDualDar";
    public static final String PO_POLICIES_ISCONTROLLED_KEY = "poPoliciesIsControlled";
    public static final String PO_RCP_POLICY_BUNDLE_KEY = "poRCPPolicy";
    public static final String PO_NPA_POLICY_BUNDLE_KEY  = "poNPA";
    public static final String PO_CMFA_KEY = "poCMFA";
    public static final String PO_AUDIT_LOG_KEY = "poAuditLog";
    public static final String PO_DEVICE_ACCOUNT_POLICY_BUNDLE_KEY = "poDeviceAccountPolicy";
    /**
     * The value of this constant differs in form from its name, so search by value as well as by
     * constant name when tracing it.
     */
    public static final String PO_KEY_MAPPING_BUNDLE_KEY = "poDevControlKeyMapping";
}
