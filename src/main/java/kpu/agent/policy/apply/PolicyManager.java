/*
 * Decides which policy appliers run for the device's owner mode, and feeds each one the new and
 * previous configuration so it can compute its own differences. It then finishes only the appliers
 * whose non-skipped operations changed. applyOwnerPolicies and applyWpcodPolicies are the entry
 * points: they route through applyPolicies to one of the per-target builders, each starting from
 * the shared list from createPolicyList, and turn the resulting code into a toast, a report, a
 * cross-profile step or completion. KpuPreferences holds the state shared between calls, such as
 * the cross-profile and framework-applied flags.
 */
package kpu.agent.policy.apply;

import android.os.SemSystemProperties;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.config.model.KpuConfigManager;
import app.profile.parser.ProfileParserUtils;
import app.kpu.policy.BasePolicyApplier;
import app.kpu.policy.apply.CallMsgPolicyApplier;
import app.kpu.policy.apply.RestrictionPolicyApplier;
import app.kpu.policy.apply.RoamingPolicyApplier;
import app.kpu.policy.password.PasswordPolicyApplier;
import app.kpu.policy.settings.applier.SettingsPolicyApplier;
import app.kpu.peripheral.PeripheralPolicyApplier;
import app.kpu.policy.wifi.AdvancedWifiPolicyApplier;
import app.kpu.policy.wifi.WifiPolicyApplier2;
import app.kpu.storage.KpuPreferences;
import app.kpu.ucm.apply.UcmPolicyApplier;
import app.kpu.dualdar.applier.DualDARPolicyApplier;
import app.policy.util.PolicyUtils;
import app.policy.apn.ApnSettingsPolicyApplier;
import app.policy.application.ApplicationPolicyApplier;
import app.policy.certificate.CertificateManagementPolicyApplier;
import app.policy.cmfa.CmfaPolicyApplier;
import app.policy.container.ContainerConfigurationPolicyApplier;
import app.policy.datetime.DateTimePolicyApplier;
import app.policy.deviceaccount.DeviceAccountPolicyApplier;
import app.policy.devicecustomization.DeviceCustomizationPolicyApplier;
import app.policy.keymapping.KeyMappingPolicyApplier;
import app.policy.networkmode.NetworkModePolicyApplier;
import app.policy.nfc.NfcPolicyApplier;
import app.knox.deviceadmin.whitelist.DeviceAdminWhitelistPolicyApplier;
import com.samsung.android.knox.kpu.agent.policy.appliers.knoxvpn.VpnPolicyApplier;
import com.samsung.android.knox.kpu.agent.policy.appliers.banner.BannerPolicyApplier;
import com.samsung.android.knox.kpu.agent.policy.appliers.rcp.RcpPolicyApplier;
import auditlog.policy.AuditLogPolicyApplier;
import policy.battery.BatteryOptimizationPolicyApplier;
import policy.bluetooth.BluetoothPolicyApplier;
import policy.clientcertificate.ClientCertificateManagementPolicyApplier;
import policy.mdm.firmware.FirmwareUpgradePolicyApplier;
import kpu.dex.policy.DexPolicyApplier;
import kpu.appsep.apply.AppSeparationPolicyApplier;
import firewall.policy.applier.FirewallPolicyApplier;
import kpu.agent.policy.mdm.npa.NpaPolicyApplier;
import kpu.ui.UiManager;

import com.samsung.android.knox.kpu.agent.policy.appliers.restriction.AdvRestrictionPolicyApplier;
import com.samsung.android.knox.kpu.agent.policy.model.AppSeparationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolicyManager {
    /**
     * Lazily created single instance; it is public and non-final, so it is reachable outside
     * getInstance as well.
     */
    public static PolicyManager instance;
    public static final Object lock = new Object();

    /**
     * Both the null check and the read happen under lock, so concurrent first callers end up
     * sharing one instance.
     */
    public static PolicyManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new PolicyManager();
            }

            return instance;
        }
    }

    /**
     * A profile owner runs only the profile target, while a device owner runs the device target
     * and then app separation; any other owner mode does nothing. The result code then picks the
     * next flow event.
     */
    public void applyOwnerPolicies(KPUConfigurations newConfigs, KPUConfigurations oldConfigs) {
        KPUEvent event;
        ErrorParams.Builder errorPayloadBuilder;
        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            int ret = applyPolicies(newConfigs, oldConfigs, KPUConstants.POLICY_TARGET_MODE.PO_POLICY);

            // Computed once, after applying, so the cross-profile flag and the event choice below
            // use the same answer.
            int isDo = isDeviceOwner() ? 1 : 0;
            if (isDo != 0) {
                KpuPreferences.getInstance().setApplyCrossProfilePolicies(true);
            } else {
                KpuPreferences.getInstance().setApplyCrossProfilePolicies(false);
            }

            // The PO target only yields 1, 2 or 3, so reaching this body means changes were
            // applied (3).
            if ((ret != 1) && (ret != 2)) {
                KpuPreferences.getInstance().setFrameworkPolicyApplied(true);
                if (isDo == 0) {
                    Report report = ReportManager.getInstance().getReport();
                    if (report != null) {
                        UiManager.getInstance().showStatusToast(report.getStatus());
                    }
                    event = KPUEvent.SEND_REPORT;
                } else if (!KpuPreferences.getInstance().getAsyncCallbackTracker().isEmpty()) {
                    return;
                } else if (ProfileParserUtils.isSdkAtLeast(30) || KpuPreferences.getInstance().isKspCrossProfileResponseReceived()) {
                    event = KPUEvent.SEND_CROSS_PROFILE_POLICY;
                } else {
                    event = KPUEvent.UPDATE_KES;
                }

                PolicyUtils.handleEvent(event);
                return;
            }
            // Nothing was applied, so the framework flag is cleared, but a device-owner-capable
            // profile still continues with the same event choice as above.
            KpuPreferences.getInstance().setFrameworkPolicyApplied(false);
            if (isDo != 0) {
                if (ProfileParserUtils.isSdkAtLeast(30) || KpuPreferences.getInstance().isKspCrossProfileResponseReceived()) {
                    event = KPUEvent.SEND_CROSS_PROFILE_POLICY;
                } else {
                    event = KPUEvent.UPDATE_KES;
                }

                PolicyUtils.handleEvent(event);
                return;
            }
            // A plain profile owner with nothing new shows the already-updated toast and completes
            // with code 10000 under the policy bundle key.
            UiManager.getInstance().showToastOnUi(DeviceInfo.getContext().getResources().
                    getString(R.string.msg_policies_already_updated));
            event = KPUEvent.KPU_COMPLETE;
            errorPayloadBuilder = new ErrorParams.Builder(KPUConstants.policyBundleKey);
            PolicyUtils.handleEventWithPayload(event, errorPayloadBuilder.code(10000).build());
            return;
        }

        int firstResult;
        int secondResult;
        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
            // Both targets are applied every time, even when the first one changed nothing.
            firstResult = applyPolicies(newConfigs, oldConfigs, KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
            secondResult = applyPolicies(newConfigs, oldConfigs, KPUConstants.POLICY_TARGET_MODE.APPSEP_POLICY);
            // The run counts as up to date only when neither target applied anything (each is 1 or
            // 2); for example, DO 3 with app separation 1 goes on to the report below.
            if (((firstResult == 2) || (firstResult == 1)) &&
                    ((secondResult == 2) || (secondResult == 1))) {
                if (KpuPreferences.getInstance().getPolicySource() ==
                        KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    // For a cross-profile source, the response carries no report when the device
                    // policy had nothing applicable (2), and an updated cross-profile report when
                    // it was only unchanged (1).
                    PolicyUtils.sendCrossProfileResponse(firstResult == 2 ? null :
                            ReportManager.getInstance().updateCrossProfileReport(), false);
                } else {
                    UiManager.getInstance().showToastOnUi(DeviceInfo.getContext().getResources().
                            getString(R.string.msg_policies_already_updated));
                }
                event = KPUEvent.KPU_COMPLETE;
                errorPayloadBuilder = new ErrorParams.Builder(KPUConstants.policyBundleKey);
                PolicyUtils.handleEventWithPayload(event, errorPayloadBuilder.code(10000).build());
                return;
            }

            // At least one target applied changes: the report status is shown if a report exists,
            // and the report is sent.
            Report report = ReportManager.getInstance().getReport();
            if (report != null) {
                UiManager.getInstance().showStatusToast(report.getStatus());
            }
            PolicyUtils.handleEvent(KPUEvent.SEND_REPORT);
        }
    }

    // Returns 1 when nothing changed, 2 when no applicable policy exists,
    // 3 when changed policies were applied and 4 for an unsupported target mode
    public final int applyPolicies(KPUConfigurations newConfigs, KPUConfigurations oldConfigs,
                              KPUConstants.POLICY_TARGET_MODE targetMode) {
        switch (targetMode) {
            case DO_POLICY:
            // WPCOD shares the device-side applier set; only the target mode handed to each
            // applier differs.
            case WPCOD_POLICY:
                return applyDeviceSidePolicies(newConfigs, oldConfigs, targetMode);
            case PO_POLICY:
                return applyProfileOwnerPolicies(newConfigs, oldConfigs);
            case APPSEP_POLICY:
                return applyAppSeparationPolicies(newConfigs, oldConfigs);
            default: return 4;
        }
    }

    private int applyDeviceSidePolicies(KPUConfigurations newConfigs, KPUConfigurations oldConfigs,
            KPUConstants.POLICY_TARGET_MODE targetMode) {
        // The common appliers come first in the list, so their onFinish runs before the
        // device-specific ones.
        List<BasePolicyApplier> appliers = this.createPolicyList();
        DeviceOwnerPolicy oldPolicy;
        // A missing old policy is replaced by an empty DeviceOwnerPolicy for comparison.
        if (oldConfigs != null && oldConfigs.getDoPolicy() != null) {
            oldPolicy = oldConfigs.getDoPolicy();
        } else {
            oldPolicy = new DeviceOwnerPolicy();
        }

        DeviceOwnerPolicy newPolicy;
        // A missing or disabled new policy becomes an empty policy, so the appliers compare the
        // old settings against an empty one.
        if (newConfigs != null && newConfigs.getDoPolicy() != null && newConfigs.getDoPolicy().getEnabled()) {
            newPolicy = newConfigs.getDoPolicy();
        } else {
            newPolicy = new DeviceOwnerPolicy();
        }

        AppLog.debug("PolicyManager", "@applyDeviceSidePolicies for" + targetMode);
        List<BasePolicyApplier> devicePolicyList = new ArrayList<>();
        DexPolicyApplier dexPolicyApplier = new DexPolicyApplier();
        CallMsgPolicyApplier callMsgPolicyApplier = new CallMsgPolicyApplier();
        FirmwareUpgradePolicyApplier firmwareUpgradePolicyApplier =
                new FirmwareUpgradePolicyApplier();
        DeviceCustomizationPolicyApplier devicePolicyApplier =
                new DeviceCustomizationPolicyApplier();
        ApnSettingsPolicyApplier apnSettingsPolicyApplier =
                new ApnSettingsPolicyApplier();
        RoamingPolicyApplier roamingPolicyApplier = new RoamingPolicyApplier();
        NetworkModePolicyApplier networkModePolicyApplier =
                new NetworkModePolicyApplier();
        NfcPolicyApplier nfcPolicyApplier = new NfcPolicyApplier();
        WifiPolicyApplier2 wifiPolicyApplier = new WifiPolicyApplier2();
        BluetoothPolicyApplier bluetoothPolicyApplier = new BluetoothPolicyApplier();
        BatteryOptimizationPolicyApplier batteryOpt = new BatteryOptimizationPolicyApplier();
        AdvancedWifiPolicyApplier advancedWifiPolicyApplier = new AdvancedWifiPolicyApplier();
        BannerPolicyApplier bannerPolicyApplier = new BannerPolicyApplier();
        DateTimePolicyApplier dateTimePolicyApplier = new DateTimePolicyApplier();
        SettingsPolicyApplier settingsPolicyApplier = new SettingsPolicyApplier();
        PeripheralPolicyApplier peripheralPolicyApplier = new PeripheralPolicyApplier();

        // The order of adding, not of construction, sets the finish order; banner is added after
        // settings although it is built earlier.
        devicePolicyList.add(dexPolicyApplier);
        devicePolicyList.add(callMsgPolicyApplier);
        devicePolicyList.add(firmwareUpgradePolicyApplier);
        devicePolicyList.add(devicePolicyApplier);
        devicePolicyList.add(apnSettingsPolicyApplier);
        devicePolicyList.add(roamingPolicyApplier);
        devicePolicyList.add(networkModePolicyApplier);
        devicePolicyList.add(nfcPolicyApplier);
        devicePolicyList.add(wifiPolicyApplier);
        devicePolicyList.add(bluetoothPolicyApplier);
        devicePolicyList.add(batteryOpt);
        devicePolicyList.add(advancedWifiPolicyApplier);
        devicePolicyList.add(dateTimePolicyApplier);
        devicePolicyList.add(settingsPolicyApplier);
        devicePolicyList.add(bannerPolicyApplier);
        devicePolicyList.add(peripheralPolicyApplier);
        appliers.addAll(devicePolicyList);

        // The target mode is set on each applier before its onResult, so the comparison runs with
        // the mode already in place; applyChangedPolicies then only reads the outcome.
        for (BasePolicyApplier applier : appliers) {
            applier.setPolicyTargetMode(targetMode);
            applier.onResult(newPolicy, oldPolicy);
        }

        return this.applyChangedPolicies(appliers);
    }

    /**
     * Profile-owner counterpart of the device side: the common appliers plus container
     * configuration, RCP and CMFA, all with the PO target, and the same empty-policy fallbacks.
     */
    private int applyProfileOwnerPolicies(KPUConfigurations newConfigs, KPUConfigurations oldConfigs) {
        List<BasePolicyApplier> appliers = this.createPolicyList();
        ProfileOwnerPolicy oldPolicy;
        if (oldConfigs != null && oldConfigs.getPoPolicy() != null) {
            oldPolicy = oldConfigs.getPoPolicy();
        } else {
            oldPolicy = new ProfileOwnerPolicy();
        }

        ProfileOwnerPolicy newPolicy;
        if (newConfigs != null && newConfigs.getPoPolicy() != null && newConfigs.getPoPolicy().getEnabled()) {
            newPolicy = newConfigs.getPoPolicy();
        } else {
            newPolicy = new ProfileOwnerPolicy();
        }

        AppLog.debug("PolicyManager", "@applyPOPolicies");
        List<BasePolicyApplier> profilePolicyList = new ArrayList<>();
        ContainerConfigurationPolicyApplier containerConfigurationPolicyApplier =
                new ContainerConfigurationPolicyApplier();
        RcpPolicyApplier rcpPolicyApplierProfileSide = new RcpPolicyApplier();
        CmfaPolicyApplier cmfaPolicyApplier = new CmfaPolicyApplier();

        profilePolicyList.add(containerConfigurationPolicyApplier);
        profilePolicyList.add(rcpPolicyApplierProfileSide);
        profilePolicyList.add(cmfaPolicyApplier);
        appliers.addAll(profilePolicyList);

        for (BasePolicyApplier applier : appliers) {
            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
            applier.onResult(newPolicy, oldPolicy);
        }

        // On API 30 and above, the device-owner section of the new configuration is also
        // inspected. An enabled password policy whose change config enforces a change sets
        // KPU_FLOW_DELAY_POLICY_APPLY to true. This happens before applyChangedPolicies, whatever
        // it later returns, and nothing here sets the flag back to false.
        if (ProfileParserUtils.isSdkAtLeast(30)) {
            DeviceOwnerPolicy devicePolicy;
            // Same empty fallback as the device side, so a missing or disabled DO policy never
            // sets the flag.
            if (newConfigs != null && newConfigs.getDoPolicy() != null && newConfigs.getDoPolicy().getEnabled()) {
                devicePolicy = newConfigs.getDoPolicy();
            } else {
                devicePolicy = new DeviceOwnerPolicy();
            }

            PasswordPolicy passwordPolicy = devicePolicy.getPasswordPolicy();
            if (passwordPolicy != null && passwordPolicy.isPolicyEnabled() &&
                    passwordPolicy.getPasswordChangeConfig() != null &&
                    passwordPolicy.getPasswordChangeConfig().getChangeEnforce()) {
                AppLog.debug("KPUUtils", "Password enforce is true");
                KpuPreferences kpuPreferences = KpuPreferences.getInstance();
                kpuPreferences.editor.putBoolean("KPU_FLOW_DELAY_POLICY_APPLY", true);
                kpuPreferences.editor.apply();
            }
        }

        return this.applyChangedPolicies(appliers);
    }

    public void applyWpcodPolicies(KPUConfigurations newConfigs, KPUConfigurations oldConfigs) {
        // Cross-profile applying is switched off before the WPCOD target runs.
        KpuPreferences.getInstance().setApplyCrossProfilePolicies(false);
        int ret = this.applyPolicies(newConfigs, oldConfigs, KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY);
        // When changes were applied, the report status is shown and SEND_REPORT follows; if no
        // report exists, the method returns without raising an event.
        if (ret != 1 && ret != 2) {
            Report report = ReportManager.getInstance().getReport();
            if (report == null) {
                return;
            }

            UiManager.getInstance().showStatusToast(report.getStatus());
        } else if (!KpuPreferences.getInstance().prefs.getBoolean("KEY_FRAMEWORK_POLICY_APPLIED", false)) {
            PolicyUtils.handleEventWithPayload(KPUEvent.KPU_COMPLETE,
                    new ErrorParams.Builder(KPUConstants.policyBundleKey).code(10000).build());
            return;
        }

        PolicyUtils.handleEvent(KPUEvent.SEND_REPORT);
    }

    /**
     * The new configuration must be non-null here, because it is dereferenced without checks; a
     * missing old configuration is compared as empty. No target mode is set on this applier.
     */
    private int applyAppSeparationPolicies(KPUConfigurations newConfigs, KPUConfigurations oldConfigs) {
        AppSeparationPolicy oldPolicy;
        if (oldConfigs == null || oldConfigs.getAppSeparationPolicy() == null) {
            oldPolicy = new AppSeparationPolicy();
        } else {
            oldPolicy = oldConfigs.getAppSeparationPolicy();
        }

        AppSeparationPolicy newPolicy;
        if (newConfigs.getAppSeparationPolicy() == null ||
                !newConfigs.getAppSeparationPolicy().getEnabled()) {
            newPolicy = new AppSeparationPolicy();
        } else {
            newPolicy = newConfigs.getAppSeparationPolicy();
        }

        AppSeparationPolicyApplier appSeparationPolicyApplier =
                new AppSeparationPolicyApplier();
        // This applier is not joined with the common list, so the result reflects app separation
        // alone.
        appSeparationPolicyApplier.onResult(newPolicy, oldPolicy);
        return this.applyChangedPolicies(Collections.singletonList(appSeparationPolicyApplier));
    }

    /**
     * Classifies appliers after their onResult calls. Appliers with only skipped operations are
     * ignored, and among the rest only those with changes are finished. Example: A all-skip, B
     * non-skip and unchanged, C non-skip and changed gives 3, and only C's onFinish runs. Without
     * C the result is 1, and with only A it is 2. An empty list also gives 2.
     */
    public final int applyChangedPolicies(List<BasePolicyApplier> appliers) {
        List<BasePolicyApplier> applierList = new ArrayList<>();
        boolean isNonSkipPolicyPresent = false;
        boolean isPolicyChanged = false;

        for (BasePolicyApplier applier : appliers) {
            if (applier.hasNonSkipOperations()) {
                isNonSkipPolicyPresent = true;
                if (applier.hasChanges()) {
                    AppLog.debug("PolicyManager", "Policy has changed for "
                            + applier.getClass().getName());
                    isPolicyChanged = true;
                    applierList.add(applier);
                }
            }
        }

        if (!isNonSkipPolicyPresent) {
            return 2;
        } else if (!isPolicyChanged) {
            return 1;
        } else {
            // The UI state is set before any onFinish call; the progress refresh is skipped when
            // the policy came from the cross-profile source.
            UiManager.getInstance().setState(KPUConstants.KPU_STATE.APPLYING_POLICIES);
            if (KpuPreferences.getInstance().getPolicySource() !=
                    KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                UiManager.getInstance().refreshProgress();
            }

            // onFinish is called in input order, so list order decides which policy is applied
            // first.
            for (BasePolicyApplier applier : applierList) {
                applier.onFinish();
            }

            return 3;
        }
    }

    /**
     * Each call builds new applier instances, so one pass never reuses applier state from another.
     * Password is first in the list even though firewall is constructed first.
     */
    public final List<BasePolicyApplier> createPolicyList() {
        List<BasePolicyApplier> appliers = new ArrayList<>();
        FirewallPolicyApplier firewallPolicyApplier = new FirewallPolicyApplier();
        PasswordPolicyApplier passwordPolicyApplier = new PasswordPolicyApplier();
        AdvRestrictionPolicyApplier advancedRestrictionPolicyApplier =
                new AdvRestrictionPolicyApplier();
        RestrictionPolicyApplier restrictionPolicyApplier = new RestrictionPolicyApplier();
        DeviceAdminWhitelistPolicyApplier deviceAdminWhitelistPolicyApplier =
                new DeviceAdminWhitelistPolicyApplier();
        ApplicationPolicyApplier applicationPolicyApplier = new ApplicationPolicyApplier();
        DeviceAccountPolicyApplier deviceAccountPolicyApplier =
                new DeviceAccountPolicyApplier();
        UcmPolicyApplier ucmPolicyApplier = new UcmPolicyApplier();
        DualDARPolicyApplier dualDARPolicyApplier = new DualDARPolicyApplier();
        ClientCertificateManagementPolicyApplier certificateManagementPolicyApplier =
                new ClientCertificateManagementPolicyApplier();
        CertificateManagementPolicyApplier certManagement = new CertificateManagementPolicyApplier();
        AuditLogPolicyApplier auditLogPolicyApplier = new AuditLogPolicyApplier();
        KeyMappingPolicyApplier keyMappingPolicyApplier = new KeyMappingPolicyApplier();
        NpaPolicyApplier npaPolicyApplier = new NpaPolicyApplier();
        VpnPolicyApplier vpnPolicyApplier = new VpnPolicyApplier();

        appliers.add(passwordPolicyApplier);
        appliers.add(firewallPolicyApplier);
        appliers.add(advancedRestrictionPolicyApplier);
        appliers.add(restrictionPolicyApplier);
        appliers.add(deviceAdminWhitelistPolicyApplier);
        appliers.add(deviceAccountPolicyApplier);
        appliers.add(applicationPolicyApplier);
        appliers.add(certificateManagementPolicyApplier);
        appliers.add(ucmPolicyApplier);
        appliers.add(dualDARPolicyApplier);
        appliers.add(certManagement);
        appliers.add(auditLogPolicyApplier);
        appliers.add(keyMappingPolicyApplier);
        appliers.add(npaPolicyApplier);
        appliers.add(vpnPolicyApplier);

        return appliers;
    }

    /**
     * On API 30 and above, returns whether the device reports an organization-owned managed
     * profile. Below that, a stopped cross-profile transfer forces false. Otherwise it is true
     * only when the device-owner system property is true and either the current DO policy is
     * enabled or a cross-profile report is stored. Example: property true, DO policy disabled and
     * a stored report gives true.
     */
    public boolean isDeviceOwner() {
        if (ProfileParserUtils.isSdkAtLeast(30)) {
            return DeviceInfo.isOrganizationOwnedManagedProfile();
        } else {
            boolean isDeviceOwnerOpen =
                    SemSystemProperties.getBoolean("persist.sys.knox.device_owner", false);
            AppLog.debug("PolicyManager", "Device owner is open == " + isDeviceOwnerOpen);
            // The property is read and logged before this check, even when the result is then
            // false.
            if (KpuPreferences.getInstance().isCrossProfileTransferStopped()) {
                return false;
            }

            // Whether the configured policy for the device owner mode is enabled
            KpuConfigManager configManager = KpuConfigManager.getInstance();
            KPUConfigurations configurations = configManager.currentConfig;
            boolean isPolicyEnabled;
            // The switch subject is the constant DO, so the PO and default cases never run; a null
            // currentConfig gives false.
            switch (KPUConstants.OWNER_MODE.DO) {
                case DO:
                    isPolicyEnabled = configurations != null && configurations.getDoPolicy() != null
                            && configurations.getDoPolicy().getEnabled();
                    break;
                case PO:
                    isPolicyEnabled = configurations != null && configurations.getPoPolicy() != null
                            && configurations.getPoPolicy().getEnabled();
                    break;
                default:
                    isPolicyEnabled = false;
                    break;
            }

            return (isPolicyEnabled ||
                    KpuPreferences.getInstance().getCrossProfileReport() != null) && isDeviceOwnerOpen;
        }
    }
}
