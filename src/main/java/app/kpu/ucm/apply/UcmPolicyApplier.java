/*
 * Applies the UCM credential-storage section of an owner policy and records one result per sub-key
 * in the category report. onResult stores the UCM parts of the current and previous policies in
 * shared fields and runs the inherited decision mapping over them. onFinish then either records a
 * not-supported or missing-permission result under a single key, or runs applyDeviceLock and
 * applyPlugin. Those two route through applyDeviceLockForBasicAuth or applyCredentialStoragePolicy
 * into applyPluginPolicy, which sends auth type, exempt list, certificates and whitelists.
 * onResult has to run before onFinish, because every apply step reads currentUcmPolicy,
 * previousUcmPolicy and categoryReport. Packages whose storage could not be found are gathered in
 * pendingInstallPackages and handed on once both sub-policies have run.
 */
package app.kpu.ucm.apply;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.LogHelper;
import app.policy.util.PolicyUtils;
import app.kpu.storage.KpuPreferences;
import app.config.model.KpuConfigManager;
import app.profile.parser.ProfileParserUtils;
import app.kpu.policy.BasePolicyApplier;
import app.common.DeviceInfo;
import app.common.AppLog;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPluginConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.ucm.configurator.CredentialStorage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The inherited fields carry shared state between the methods below. targetMode selects device or
 * profile keys, apiNames holds the registered sub-keys, operations holds the apply, idle or revoke
 * decision per key, categoryReport collects the results, and status is the overall outcome saved
 * with the report.
 */
public class UcmPolicyApplier extends BasePolicyApplier {
    /**
     * UCM part of the incoming policy, set by onResult. It is null when no current policy was
     * passed. The apply branches of applyDeviceLock and applyPlugin call methods on it, so they
     * rely on it being set whenever a key is marked for apply.
     */
    public UcmPolicy currentUcmPolicy;
    /**
     * UCM part of the policy applied last time, set by onResult. It is the baseline for every
     * change check, and it names the packages whose storage is released when a lock or plugin is
     * disabled or revoked.
     */
    public UcmPolicy previousUcmPolicy;
    /**
     * Packages whose credential storage could not be found during this applier's runs. Both apply
     * helpers add to it, and handleAppInstallListener passes its contents on. Because it is a set,
     * a package that fails in both sub-policies is queued once.
     */
    public Set<String> pendingInstallPackages;

    /**
     * Sets the category name and report, and adds the UCM management permission to
     * requiredPermissions. When checkOwnerPermissions fails, onFinish reports this same permission
     * string as the missing one.
     */
    public UcmPolicyApplier() {
        categoryName = "UCM_CATEGORY";
        initializeReport();

        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_UCM_MGMT");
        pendingInstallPackages = new HashSet<>();
    }

    /**
     * Registers the two sub-policy keys that the decision mapping and the report use. The prefix
     * must match the one applyDeviceLock and applyPlugin build from isDoOrWpcodMode().
     */
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        // isDoOrWpcodMode reads targetMode, so the assignment just above has to happen before this
        // branch. Without it, the keys would be chosen for the old mode.
        if (isDoOrWpcodMode()) {
            apiNames.add("doUcmPolicyDevLock");
            apiNames.add("doUcmPolicyPlugin");
        } else {
            apiNames.add("poUcmPolicyDevLock");
            apiNames.add("poUcmPolicyPlugin");
        }
    }

    /**
     * Expects both arguments to be BaseOwnerPolicy instances or null, since they are cast without
     * a check. A non-owner object would throw ClassCastException before any field is set.
     */
    @Override
    public void onResult(Object currentPolicy, Object previousPolicy) {
        AppLog.debug("UcmPolicyApplier", "@setPolicyData");

        // Both fields are reset first, so a null argument on this call cannot leave the previous
        // run's policy in place for the change checks.
        currentUcmPolicy =  null;
        previousUcmPolicy = null;

        if (currentPolicy != null) {
            currentUcmPolicy = ((BaseOwnerPolicy) currentPolicy).getUcmPolicy();
        }

        if (previousPolicy != null) {
            previousUcmPolicy = ((BaseOwnerPolicy) previousPolicy).getUcmPolicy();
        }

        // The decision mapping is built from the same current/previous pair that the change
        // helpers later compare, so the two always see the same policies.
        generateDecisionMapping(currentUcmPolicy, previousUcmPolicy, categoryReport);
        // Removes the whole-category key ("doUcmPolicy" or "poUcmPolicy") that onFinish writes on
        // an unsupported device, in an unsupported mode, or on missing permission. That way the
        // sub-key results stand alone on a later run. When the key is absent, the method returns
        // without saving the report, because nothing changed.
        if (isDoOrWpcodMode()) {
            if (categoryReport.getKeyReport("doUcmPolicy") == null) return;
            categoryReport.removeKeyFromReport("doUcmPolicy");
        } else {
            if (categoryReport.getKeyReport("poUcmPolicy") == null) return;
            categoryReport.removeKeyFromReport("poUcmPolicy");
        }
        // Saves only after a stale whole-category key was actually removed.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Ends in one of four outcomes: lite device unsupported, WPCOD or PO mode unsupported, applied
     * with permission, or permission failure. Every path reaches the single save at the end.
     */
    @Override
    public void onFinish() {
        // This report is used only by the unsupported and permission-failure paths. The permitted
        // path replaces it with the reports returned by applyDeviceLock and applyPlugin.
        KeyReport keyReport = LogHelper.logAndCreateReport("UcmPolicyApplier", "@apply");
        Resources resources = DeviceInfo.getContext().getResources();

        // Report status 1 with policy status true marks the policy as handled, not failed, so
        // status is left unchanged and the run does not count as a failure.
        if (ProfileParserUtils.isSepLite(DeviceInfo.getContext(), true)){
            AppLog.debug("UcmPolicyApplier", "@apply - UCM policy is not supported for One UI Core devices");
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.error_sep_lite_not_supported), 0, null));

            if (isDoOrWpcodMode()) {
                categoryReport.setKeyReport("doUcmPolicy", keyReport);
            } else {
                categoryReport.setKeyReport("poUcmPolicy", keyReport);
            }

        }else {
            // Outside DO/WPCOD mode, the stored cross-profile install set is cleared before any
            // apply. Putting null into a SharedPreferences set removes the key, so
            // handleAppInstallListener starts each run from an empty stored set.
            if (!isDoOrWpcodMode()) {
                KpuPreferences preferences = KpuPreferences.getInstance();
                preferences.editor.putStringSet("KSP_CROSS_PROFILE_INSTALL_PACAKGES", null);
                preferences.editor.apply();
            }

            // WPCOD mode writes its not-supported message under the device key and, like PO mode,
            // counts as handled, not failed.
            if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                LogHelper.logAndSetReport("UcmPolicyApplier", "UCM policy not supported in WPCOD mode", keyReport, 1, true);
                LogHelper.setReportMessage(resources, R.string.error_policy_mode_not_supported, new Object[]{"WP-C"}, 0,
                        null, keyReport);
                categoryReport.setKeyReport("doUcmPolicy", keyReport);
                // Drops any leftover dev-lock and plugin sub-keys, so the only UCM entry in the
                // report is the not-supported message.
                clearReportKeys(targetMode);
            } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                AppLog.debug("UcmPolicyApplier", "UCM policy not supported in PO mode");
                keyReport.setReportStatus(1);
                keyReport.setPolicyStatus(true);
                keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.error_po_mode_not_supported), 0, null));

                categoryReport.setKeyReport("poUcmPolicy", keyReport);
                clearReportKeys(targetMode);
            } else {
                // Only this branch touches the device. Both sub-policies run one after the other
                // in the same pass, and a failure in the first does not stop the second.
                if (checkOwnerPermissions()) {
                    // A null return means an idle key had no stored report to carry forward, so
                    // the report is left as it is.
                    keyReport = applyDeviceLock(currentUcmPolicy);
                    if (keyReport != null) {
                        categoryReport.setKeyReport(isDoOrWpcodMode() ? "doUcmPolicyDevLock" : "poUcmPolicyDevLock", keyReport);
                    }

                    keyReport = applyPlugin(currentUcmPolicy);
                    if (keyReport != null) {
                        categoryReport.setKeyReport(isDoOrWpcodMode() ? "doUcmPolicyPlugin" : "poUcmPolicyPlugin", keyReport);
                    }
                    // Runs after both sub-policies, so packages missed by either one are handed on
                    // together.
                    handleAppInstallListener();
                } else {
                    // Without the permission, the configuration's UCM policy is put back to the
                    // previous one. The stored configuration then keeps the policy last in effect
                    // rather than the one that could not be applied.
                    AppLog.debug("UcmPolicyApplier", "@apply - not enough permissions");
                    KPUConfigurations config = KpuConfigManager.getInstance().getKpuConfig();
                    if (config != null) {
                        if (isDoOrWpcodMode()) {
                            if (config.getDoPolicy() != null) {
                                config.getDoPolicy().setUcmPolicy(previousUcmPolicy);
                            } else {
                                // When the configuration has no owner policy of the needed kind, a
                                // new one is created just to hold the previous UCM policy.
                                DeviceOwnerPolicy doPolicy = new DeviceOwnerPolicy();
                                doPolicy.setUcmPolicy(previousUcmPolicy);
                                config.setDoPolicy(doPolicy);
                            }
                        } else {
                            if (config.getPoPolicy() != null) {
                                config.getPoPolicy().setUcmPolicy(previousUcmPolicy);
                            } else {
                                ProfileOwnerPolicy poPolicy = new ProfileOwnerPolicy();
                                poPolicy.setUcmPolicy(previousUcmPolicy);
                                config.setPoPolicy(poPolicy);
                            }
                        }
                        KpuConfigManager.getInstance().currentConfig = config;
                    }

                    String apiKey = isDoOrWpcodMode() ? "doUcmPolicy" : "poUcmPolicy";
                    // This is the one path in onFinish that sets the overall status to failure
                    // directly. The reason string names the exact missing permission, and 13009 is
                    // passed as the error code.
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    String error = resources.getString(R.string.error_missing_permission);
                    String reason = resources.getString(R.string.error_missing_permission_key,
                            "com.samsung.android.knox.permission.KNOX_UCM_MGMT");
                    keyReport.setReportStatus(2);
                    keyReport.setMessage(ProfileParserUtils.formatBracketed(error, 13009, reason));
                    categoryReport.setKeyReport(apiKey, keyReport);
                }
            }
        }

        // Every path saves here, with whatever status the apply helpers or the permission branch
        // set.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Removes the dev-lock and plugin sub-keys for WPCOD (device keys) or PO (profile keys). Any
     * other mode does nothing. A null key map returns early, and a key that is absent is skipped.
     */
    public final void clearReportKeys(KPUConstants.POLICY_TARGET_MODE policyTargetMode) {
        AppLog.debug("UcmPolicyApplier", LogHelper.newBuilder("@clearReportkeys:  mode == ").append(policyTargetMode.name()).toString());
        if (policyTargetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            if (categoryReport.getKeyMap() == null) return;
            if (categoryReport.getKeyMap().containsKey("doUcmPolicyDevLock")) {
                categoryReport.removeKeyFromReport("doUcmPolicyDevLock");
            }
            if (!categoryReport.getKeyMap().containsKey("doUcmPolicyPlugin")) return;
            categoryReport.removeKeyFromReport("doUcmPolicyPlugin");
        } else if (policyTargetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
            if (categoryReport.getKeyMap() == null) return;
            if (categoryReport.getKeyMap().containsKey("poUcmPolicyDevLock")) {
                categoryReport.removeKeyFromReport("poUcmPolicyDevLock");
            }
            if (!categoryReport.getKeyMap().containsKey("poUcmPolicyPlugin")) return;
            categoryReport.removeKeyFromReport("poUcmPolicyPlugin");
        }

    }

    /**
     * Handles the device-lock sub-key according to its operation, using the ordinal mapping in the
     * comment inside. Apply and revoke build a new report. Idle returns the stored report for this
     * key, which may be null. Any other ordinal returns a blank KeyReport. Whenever an outcome
     * fails, the shared status is set to POLICY_FAILURE.
     */
    private KeyReport applyDeviceLock(UcmPolicy policy) {
        Resources resources = DeviceInfo.getContext().getResources();
        KeyReport keyReport = new KeyReport();
        // The section title and the api title are formatted into every success and failure message
        // below.
        String deviceOrProfileTitle = resources.getString(isDoOrWpcodMode() ? R.string.device_policies_title : R.string.profile_policies_title);
        String apiKeyState = isDoOrWpcodMode() ?
                "doUcmPolicyDevLock" :
                "poUcmPolicyDevLock";
        String apiTitle = ReportManager.getInstance().getTitleForApiKey(apiKeyState);
        // 1: apply, 2: idle, 3: revoke
        switch (operations.get(apiKeyState).ordinal()) {
            case 1: {
                // An enabled device lock with no plugin configuration fails without further
                // detail, because there is no package to look up.
                if (policy.isDevLockEnabled()) {
                    if (policy.getPluginConfigurationDevLock() != null) {
                        StringBuilder errorSb = LogHelper.logAndCreateBuilder("UcmPolicyApplier",
                                "@applyUcmPluginForDeviceLock - applying");
                        // The stored report for this key is passed in, so a failed earlier apply
                        // makes the helper re-send every setting instead of only the changed ones.
                        int deviceLockStatus = applyDeviceLockForBasicAuth(
                                policy.getPluginConfigurationDevLock(),
                                categoryReport.getKeyReport(apiKeyState),
                                errorSb
                        );
                        if (deviceLockStatus == 0) {
                            keyReport.setPolicyStatus(true);
                            keyReport.setReportStatus(1);
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, apiTitle, deviceOrProfileTitle), 0, null));
                        } else {
                            keyReport.setPolicyStatus(false);
                            keyReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            // The builder holds the bracketed step and error names collected by
                            // the helper, for example "[manageCredentialStorage][name]". They are
                            // added as the detail of the failure message.
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, deviceOrProfileTitle), 0, errorSb.toString()));
                        }
                    } else {
                        keyReport.setPolicyStatus(false);
                        keyReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, deviceOrProfileTitle), 0, null));
                    }
                } else {
                    // Release the previous lock type and unmanage its credential storage
                    int setAsDevLockStatus = 0;
                    // The previous lock is released only when the previous policy had both the
                    // policy and the device lock enabled, with a configuration. Otherwise the
                    // status stays 0 and the outcome is success.
                    if (previousUcmPolicy != null && previousUcmPolicy.isPolicyEnabled()
                            && previousUcmPolicy.getPluginConfigurationDevLock() != null && previousUcmPolicy.isDevLockEnabled()) {
                        CredentialStorage prevStorage = UcmPolicyUtils.findCredentialStorage(
                                previousUcmPolicy.getPluginConfigurationDevLock().getPackageName());
                        // The lock-type enforcement is cleared before the storage is unmanaged.
                        // Only the unmanage result decides the reported status.
                        UcmPolicyUtils.enforceLockType(null, false);
                        setAsDevLockStatus = UcmPolicyUtils.manageCredentialStorage(prevStorage, false);
                    }
                    if (setAsDevLockStatus != 0) {
                        AppLog.debug("UcmPolicyApplier", "@Dev lock disabled - applying" + setAsDevLockStatus);
                        // The non-zero code is turned into a readable name through
                        // UcmPolicyUtils.errorNames for the failure detail.
                        String errorName = UcmPolicyUtils.errorNames.get(setAsDevLockStatus);
                        keyReport.setPolicyStatus(false);
                        keyReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, deviceOrProfileTitle), 0,
                                "[enforceCredentialStorageAsLockType][" + errorName + "]"));
                    } else {
                        keyReport.setPolicyStatus(true);
                        keyReport.setReportStatus(1);
                        keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, apiTitle, deviceOrProfileTitle), 0, null));
                    }
                }
                break;
            }
            // Idle keeps the earlier outcome by returning the report already stored under this
            // key. onFinish skips writing when that report is null.
            case 2: {
                AppLog.debug("UcmPolicyApplier", "@applyUcmPluginForDeviceLock - IDLE");
                keyReport = categoryReport.getKeyReport(apiKeyState);
                break;
            }
            // Revoke performs the same release as the disabled-lock branch of apply, with the same
            // conditions on the previous policy.
            case 3: {
                int setAsDevLockStatus = 0;
                if (previousUcmPolicy != null && previousUcmPolicy.isPolicyEnabled()
                        && previousUcmPolicy.getPluginConfigurationDevLock() != null && previousUcmPolicy.isDevLockEnabled()) {
                    CredentialStorage prevStorage = UcmPolicyUtils.findCredentialStorage(
                            previousUcmPolicy.getPluginConfigurationDevLock().getPackageName());
                    UcmPolicyUtils.enforceLockType(null, false);
                    setAsDevLockStatus = UcmPolicyUtils.manageCredentialStorage(prevStorage, false);
                }
                if (setAsDevLockStatus != 0) {
                    AppLog.debug("UcmPolicyApplier", "applyUcmPluginForDeviceLock - Revoking" + setAsDevLockStatus);
                    String errorName = UcmPolicyUtils.errorNames.get(setAsDevLockStatus);
                    keyReport.setPolicyStatus(false);
                    keyReport.setReportStatus(2);
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, deviceOrProfileTitle), 0,
                            "[enforceCredentialStorageAsLockType][" + errorName + "]"));
                } else {
                    keyReport.setPolicyStatus(true);
                    keyReport.setReportStatus(1);
                    keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, apiTitle, deviceOrProfileTitle), 0, null));
                }
                break;
            }
        }
        return keyReport;
    }

    /**
     * Handles the general-purpose plugin sub-key the same way applyDeviceLock handles the lock.
     * There is no lock-type step, and disabling or revoking only unmanages the previous storage.
     * The return value follows the same apply, idle and revoke rules.
     */
    private KeyReport applyPlugin(UcmPolicy policy) {
        KeyReport keyReport = new KeyReport();
        Resources resources = DeviceInfo.getContext().getResources();

        String deviceOrProfileTitle = resources.getString(isDoOrWpcodMode() ? R.string.device_policies_title : R.string.profile_policies_title);
        String apiKeyState = isDoOrWpcodMode() ?
                "doUcmPolicyPlugin" :
                "poUcmPolicyPlugin";
        String apiTitle = ReportManager.getInstance().getTitleForApiKey(apiKeyState);

        // 1: apply, 2: idle, 3: revoke
        switch (operations.get(apiKeyState).ordinal()) {
            case 1: {
                if (policy.isPluginEnabled()) {
                    if (policy.getPluginConfiguration() != null) {
                        StringBuilder errorSb = LogHelper.logAndCreateBuilder("UcmPolicyApplier",
                                "@applyUcmPluginForDevice - applying");
                        // The helper returns 0 on success. Any other value, including -1 for a
                        // storage that was not found, counts as failure.
                        boolean pluginStatus = applyCredentialStoragePolicy(
                                policy.getPluginConfiguration(),
                                categoryReport.getKeyReport(apiKeyState),
                                UcmPluginConfiguration.PLUGIN_TYPE.GENERAL_PURPOSE,
                                errorSb
                        ) == 0;

                        if (pluginStatus) {
                            keyReport.setPolicyStatus(true);
                            keyReport.setReportStatus(1);
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, apiTitle, deviceOrProfileTitle), 0, null));
                        } else {
                            keyReport.setPolicyStatus(false);
                            keyReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, deviceOrProfileTitle), 0, errorSb.toString()));
                        }
                    } else {
                        // Without a plugin configuration there is no package to look up, so the
                        // apply fails with no detail.
                        keyReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, deviceOrProfileTitle), 0, null));
                    }
                } else {
                    // Unmanage Credential Storage
                    int setAsPluginStatus = 0;
                    // Unmanages only when the previous policy had the policy and the plugin
                    // enabled with a configuration. Otherwise nothing is sent and the result is
                    // success.
                    if (previousUcmPolicy != null && previousUcmPolicy.isPolicyEnabled()
                            && previousUcmPolicy.getPluginConfiguration() != null && previousUcmPolicy.isPluginEnabled()) {
                        String previousCredStoragePackage = previousUcmPolicy.getPluginConfiguration().getPackageName();
                        CredentialStorage prevStorage = UcmPolicyUtils.findCredentialStorage(previousCredStoragePackage);
                        setAsPluginStatus = UcmPolicyUtils.manageCredentialStorage(prevStorage, false);
                    }
                    if (setAsPluginStatus != 0) {
                        AppLog.debug("UcmPolicyApplier", "@unmanage credential storage - applying" + setAsPluginStatus);
                        String errorName = UcmPolicyUtils.errorNames.get(setAsPluginStatus);
                        keyReport.setPolicyStatus(false);
                        keyReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, deviceOrProfileTitle), 0,
                                "[manageCredentialStorage][" + errorName + "]"));
                    } else {
                        keyReport.setPolicyStatus(true);
                        keyReport.setReportStatus(1);
                        keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, apiTitle, deviceOrProfileTitle), 0, null));
                    }
                }
                break;
            }
            case 2: {
                AppLog.debug("UcmPolicyApplier", "@applyUcmPluginForDevice - IDLE");
                keyReport = categoryReport.getKeyReport(apiKeyState);
                break;
            }
            // Revoke repeats the release logic of the disabled-plugin branch.
            case 3: {
                AppLog.debug("UcmPolicyApplier", "@applyUcmPluginForDevice - revoking");

                int setAsPluginStatus = 0;
                if (previousUcmPolicy != null && previousUcmPolicy.isPolicyEnabled()
                        && previousUcmPolicy.getPluginConfiguration() != null && previousUcmPolicy.isPluginEnabled()) {
                    String previousCredStoragePackage = previousUcmPolicy.getPluginConfiguration().getPackageName();
                    CredentialStorage prevStorage = UcmPolicyUtils.findCredentialStorage(previousCredStoragePackage);
                    setAsPluginStatus = UcmPolicyUtils.manageCredentialStorage(prevStorage, false);
                }
                if (setAsPluginStatus != 0) {
                    AppLog.debug("UcmPolicyApplier", "@manageCredentialStorage - revoking" + setAsPluginStatus);
                    String errorName = UcmPolicyUtils.errorNames.get(setAsPluginStatus);
                    keyReport.setPolicyStatus(false);
                    keyReport.setReportStatus(2);
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, deviceOrProfileTitle), 0,
                            "[manageCredentialStorage][" + errorName + "]"));
                } else {
                    keyReport.setPolicyStatus(true);
                    keyReport.setReportStatus(1);
                    keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, apiTitle, deviceOrProfileTitle), 0, null));
                }
                break;
            }
        }
        return keyReport;
    }

    /**
     * Runs the device-lock steps in order: find the storage, manage it, send the pin timeout,
     * enforce it as lock type, then apply the plugin settings. Each later step runs only while
     * status is 0. Returns 0 on success, -1 when no storage exists, or the first non-zero code
     * from a later step.
     */
    private int applyDeviceLockForBasicAuth(UcmPluginConfiguration pluginConfiguration, KeyReport keyReport, StringBuilder sb) {
        // When the last report for this key exists and shows failure, statusChanged starts true,
        // so every setting is re-sent. When there is no earlier report, it starts false and only
        // changed settings are sent.
        boolean statusChanged = keyReport != null && !keyReport.getPolicyStatus();
        String pkg = pluginConfiguration.getPackageName();

        CredentialStorage credentialStorage = UcmPolicyUtils.findCredentialStorage(pkg);
        int status = 0;
        boolean managedNow = false;
        // In DO/WPCOD mode, an uninstalled package is queued for install, while an installed
        // package without a storage is reported but not queued. In other modes the package is
        // always queued.
        if (credentialStorage == null) {
            AppLog.debug("UcmPolicyApplier", "Could not find credential storage");
            if (isDoOrWpcodMode()) {
                if (!ProfileParserUtils.isPackageInstalled(pluginConfiguration.getPackageName())) {
                    sb.append("[Failed to find a credential storage, package:" + pluginConfiguration.getPackageName() + " not installed");
                    sb.append("]");
                    pendingInstallPackages.add(pluginConfiguration.getPackageName());
                } else {
                    sb.append(LogHelper.newBuilder("[Failed to find a credential storage for package = ")
                            .append(pluginConfiguration.getPackageName()).toString());
                    sb.append("]");
                }
            } else {
                sb.append("[Failed to find a credential storage, package:" + pluginConfiguration.getPackageName() + " not installed");
                sb.append("]");
                pendingInstallPackages.add(pluginConfiguration.getPackageName());
            }
            // Returns before any later step runs, so nothing is sent for a storage that cannot be
            // found.
            return -1;
        }

        // Manage storage
        if (!UcmPolicyUtils.isCredentialStorageManaged(credentialStorage)) {
            AppLog.debug("UcmPolicyApplier", "Managing the credential storage");
            // A successful manage sets both flags. The fresh storage then receives the pin
            // timeout, forced lock-type enforcement and all plugin settings, even when the policy
            // itself did not change.
            status = UcmPolicyUtils.manageCredentialStorage(credentialStorage, true);

            if (status == 0) {
                managedNow = true;
                statusChanged = true;
            } else {
                AppLog.debug("UcmPolicyApplier", "Managing the credential storage failed" + status);
                sb.append("[manageCredentialStorage]");
                sb.append("[" + UcmPolicyUtils.errorNames.get(status) + "]");
            }
        }

        // Apply pin timeout
        if (status == 0) {
            // The pin timeout is sent when it differs from the previous policy, or when
            // statusChanged is set because the storage was newly managed or the last apply failed.
            if (statusChanged || isPinTimeoutChanged(UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK)) {
                AppLog.debug("UcmPolicyApplier", "Setting credential storage property");
                applyPinTimeout(credentialStorage, pluginConfiguration);
            }
        }

        // Enforce as lock type
        if (status == 0) {
            boolean isCredentialStorageAsLockType = false;

            CredentialStorage enforcedStorage;
            try {
                // A SecurityException is treated as no enforced storage. The comparison below then
                // fails and enforcement is attempted.
                enforcedStorage = UcmPolicyUtils.ucmManager.getEnforcedCredentialStorageForLockType();
            } catch (SecurityException e) {
                LogHelper.logException("SecurityException: ", e, "UCMPolicyMDMUtils");
                enforcedStorage = null;
            }

            // The enforced storage counts as this one only when the names match.
            if (enforcedStorage != null && enforcedStorage.name.equals(credentialStorage.name)) {
                isCredentialStorageAsLockType = true;
            }

            // Already enforced and not newly managed: re-enforce only when the lock setting changed
            boolean shouldEnforce = true;
            if (isCredentialStorageAsLockType && !managedNow) {
                // False when there is no previous policy. In that case a storage that is already
                // enforced and was not just managed is left as it is.
                boolean showPasswordSettingChanged = previousUcmPolicy != null &&
                        !Objects.equals(currentUcmPolicy.getPluginConfigurationDevLock().getCredStorageShowLockSetting(),
                                previousUcmPolicy.getPluginConfigurationDevLock().getCredStorageShowLockSetting());
                if (showPasswordSettingChanged) {
                    AppLog.debug("UcmPolicyApplier", "Device lock changed");
                }
                shouldEnforce = showPasswordSettingChanged;
            }

            if (shouldEnforce) {
                AppLog.debug("UcmPolicyApplier", "Enforcing credential storage lock type");
                // Enforces with the current policy's device-lock show setting. A non-zero result
                // is recorded and stops the plugin-settings step.
                status = UcmPolicyUtils.enforceLockType(credentialStorage, currentUcmPolicy.getDevLockShowSetting());

                if (status != 0) {
                    AppLog.debug("UcmPolicyApplier", "@enforceCredentialStorageAsLockType - applying fail " + status);
                    sb.append("[enforceCredentialStorageAsLockType]");
                    sb.append("[" + UcmPolicyUtils.errorNames.get(status) + "]");
                }
            }
        }


        // Apply auth type, exempt list, certificates and whitelists
        if (status == 0) {
            // Runs the shared settings step as SCREEN_LOCK, so the change checks compare the
            // device-lock configurations.
            status = applyPluginPolicy(UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK, statusChanged, pluginConfiguration, credentialStorage, sb);
        }
        return status;
    }

    /**
     * Same flow as applyDeviceLockForBasicAuth without the lock-type step. Here the pin timeout
     * depends only on isPinTimeoutChanged, not on statusChanged. Returns 0, -1 for a storage that
     * is not found, or the first failing code.
     */
    private int applyCredentialStoragePolicy(UcmPluginConfiguration pluginConfiguration, KeyReport keyReport, UcmPluginConfiguration.PLUGIN_TYPE pluginType, StringBuilder sb) {
        boolean statusChanged = keyReport != null && !keyReport.getPolicyStatus();
        String pkg = pluginConfiguration.getPackageName();

        CredentialStorage credentialStorage = UcmPolicyUtils.findCredentialStorage(pkg);
        int status = 0;

        if (credentialStorage == null) {
            AppLog.debug("UcmPolicyApplier", "Could not find credential storage");
            if (isDoOrWpcodMode()) {
                if (!ProfileParserUtils.isPackageInstalled(pluginConfiguration.getPackageName())) {
                    sb.append("[Failed to find a credential storage, package:" + pluginConfiguration.getPackageName() + " not installed");
                    sb.append("]");
                    pendingInstallPackages.add(pluginConfiguration.getPackageName());
                } else {
                    sb.append(LogHelper.newBuilder("[Failed to find a credential storage for package = ")
                            .append(pluginConfiguration.getPackageName()).toString());
                    sb.append("]");
                }
            } else {
                sb.append("[Failed to find a credential storage, package:" + pluginConfiguration.getPackageName() + " not installed");
                sb.append("]");
                pendingInstallPackages.add(pluginConfiguration.getPackageName());
            }
            // Returns before any later step runs, so nothing is sent for a storage that cannot be
            // found.
            status = -1;
            return status;
        }

        // Manage storage
        if (!UcmPolicyUtils.isCredentialStorageManaged(credentialStorage)) {
            AppLog.debug("UcmPolicyApplier", "Managing the credential storage");
            status = UcmPolicyUtils.manageCredentialStorage(credentialStorage, true);

            if (status == 0) {
                // A newly managed storage forces applyPluginPolicy to send all of its settings.
                statusChanged = true;
            } else {
                AppLog.debug("UcmPolicyApplier", "Managing the credential storage failed" + status);
                sb.append("[manageCredentialStorage]");
                sb.append("[" + UcmPolicyUtils.errorNames.get(status) + "]");
            }
        }

        // Apply pin timeout
        if (status == 0) {
            if (isPinTimeoutChanged(UcmPluginConfiguration.PLUGIN_TYPE.GENERAL_PURPOSE)) {
                AppLog.debug("UcmPolicyApplier", "Setting the credential storage property");
                applyPinTimeout(credentialStorage, pluginConfiguration);
            }
        }

        // Apply auth type, exempt list, certificates and whitelists
        if (status == 0) {
            // The plugin type passed in picks which configuration pair the change checks compare.
            status = applyPluginPolicy(pluginType, statusChanged, pluginConfiguration, credentialStorage, sb);
        }
        return status;
    }

    /**
     * Sends the auth type, exempt list, certificates, certificate whitelist and storage whitelist,
     * in that order. Each block runs only while status is 0. Apart from the certificate installs,
     * each block sends only when statusChanged is set or its change check reports a difference.
     * Returns the resulting status, with step names appended to the builder for each failure.
     */
    public final int applyPluginPolicy(UcmPluginConfiguration.PLUGIN_TYPE pluginType, boolean statusChanged, UcmPluginConfiguration pluginConfiguration, CredentialStorage credentialStorage, StringBuilder sb) {
        int status = 0;
        // Apply authType
        if (statusChanged || isAuthTypeChanged(pluginType)) {
            AppLog.debug("UcmPolicyApplier", "@setAuthType - applying");
            boolean authType = pluginConfiguration.getAuthType();
            try {
                status = UcmPolicyUtils.ucmManager.setAuthType(credentialStorage, authType ? 100 : 105);
            } catch (SecurityException e) {
                AppLog.error("UCMPolicyMDMUtils", e.getMessage());
                status = -1;
            }
            if (status != 0) {
                AppLog.debug("UcmPolicyApplier", "@setAuthType - applying fail" + status);
                sb.append("[setAuthType]");
                sb.append("[" + UcmPolicyUtils.errorNames.get(status) + "]");
            }
        }

        // Apply Exempt list
        if (status == 0) {
            String exemptApps = null;
            String exemptAppsOld = null;
            // The current and previous exempt lists come from the configuration that matches the
            // plugin type. A missing policy or configuration leaves the value null.
            if (pluginType == UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK) {
                if (currentUcmPolicy != null && currentUcmPolicy.getPluginConfigurationDevLock() != null) {
                    exemptApps = currentUcmPolicy.getPluginConfigurationDevLock().getExemptApps();
                }
                if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfigurationDevLock() != null) {
                    exemptAppsOld = previousUcmPolicy.getPluginConfigurationDevLock().getExemptApps();
                }
            } else {
                if (currentUcmPolicy != null && currentUcmPolicy.getPluginConfiguration() != null) {
                    exemptApps = currentUcmPolicy.getPluginConfiguration().getExemptApps();
                }
                if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfiguration() != null) {
                    exemptAppsOld = previousUcmPolicy.getPluginConfiguration().getExemptApps();
                }
            }
            // Objects.equals treats two nulls as equal, so an exempt list absent on both sides
            // counts as unchanged.
            boolean exemptStatus = Objects.equals(exemptApps, exemptAppsOld);

            if (statusChanged || !exemptStatus) {
                // The exempt list is touched only when the auth type is true. With false, nothing
                // is removed or added, and status stays as it was.
                if (pluginConfiguration.getAuthType()) {
                    if (pluginType == UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK) {
                        // When the previous configuration had a non-empty exempt list, the whole
                        // list is cleared with a null argument before the new entries are added.
                        // The result of that removal is not checked.
                        if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfigurationDevLock() != null
                                && !TextUtils.isEmpty(previousUcmPolicy.getPluginConfigurationDevLock().getExemptApps())) {
                            AppLog.debug("UcmPolicyApplier", "Removing packages from exempt list");
                            UcmPolicyUtils.removeFromExemptList(credentialStorage, null);
                        }
                    } else {
                        if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfiguration() != null
                                && !TextUtils.isEmpty(previousUcmPolicy.getPluginConfiguration().getExemptApps())) {
                            AppLog.debug("UcmPolicyApplier", "Removing packages from exempt list");
                            UcmPolicyUtils.removeFromExemptList(credentialStorage, null);
                        }
                    }

                    // Each entry returned by splitCommaList becomes one AppIdentity. An empty
                    // result skips the call and leaves status at 0.
                    List<String> exemptList = ProfileParserUtils.splitCommaList(pluginConfiguration.getExemptApps());
                    if (!exemptList.isEmpty()) {
                        AppLog.debug("UcmPolicyApplier", "Adding packages to exempt list");
                        try {
                            List<AppIdentity> appIdentities = new ArrayList<>();
                            for (String packageName : exemptList) {
                                AppIdentity identity = new AppIdentity();
                                identity.setPackageName(packageName);
                                appIdentities.add(identity);
                            }
                            status = UcmPolicyUtils.ucmManager.addPackagesToExemptList(credentialStorage, 106, appIdentities);
                        } catch (SecurityException e) {
                            AppLog.error("UCMPolicyMDMUtils", e.getMessage());
                            status = -1;
                        }
                    }

                    if (status != 0) {
                        AppLog.debug("UcmPolicyApplier", "@addPackagesToExemptList - applying fail" + status);
                        sb.append("[addPackagesToExemptList]");
                        sb.append("[" + UcmPolicyUtils.errorNames.get(status) + "]");
                    }
                }
            }
        }

        // Apply Certificates
        if (status == 0) {
            // Certificates are read from the current policy's configuration of the matching type,
            // not from the pluginConfiguration parameter. Both refer to the same configuration
            // when called from this class.
            UcmPluginConfiguration pluginConfig = pluginType == UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK ?
                    currentUcmPolicy.getPluginConfigurationDevLock() :
                    currentUcmPolicy.getPluginConfiguration();

            List<CertificateConfiguration> currentCertList = pluginConfig.getCertificates();
            // Every listed certificate is installed once, skipped when its alias is already
            // present. Failures do not stop the loop, so later certificates are still attempted.
            if (currentCertList != null && currentCertList.size() > 0) {
                for (CertificateConfiguration certificateConfiguration : currentCertList) {
                    // Ordinal 0: CA certificate, 1: client certificate
                    switch (certificateConfiguration.getCertificateInstallType().ordinal()) {
                        case 0: {
                            AppLog.debug("UcmPolicyApplier", "Installing CA certificate");
                            String certificateAlias = certificateConfiguration.getCertificateAlias();
                            String certificateData = certificateConfiguration.getCertificateData();
                            String[] caCertificateAliases;
                            try {
                                // A SecurityException while listing aliases leaves the set empty,
                                // so the certificate is installed instead of skipped.
                                caCertificateAliases = UcmPolicyUtils.ucmManager.getCACertificateAliases(new Bundle());
                            } catch (SecurityException e) {
                                LogHelper.logException("SecurityException: ", e, "UCMPolicyMDMUtils");
                                caCertificateAliases = null;
                            }
                            Set<String> installedAliases = new HashSet<>();
                            if (caCertificateAliases != null) {
                                installedAliases.addAll(Arrays.asList(caCertificateAliases));
                            }
                            int installStatus;
                            if (installedAliases.contains(certificateAlias)) {
                                installStatus = 0;
                            } else {
                                try {
                                    Bundle bundle = new Bundle();
                                    // A CA install is sent with cert_type "SCP_SD" and ode_ca_cert
                                    // false.
                                    bundle.putString("cert_type", "SCP_SD");
                                    bundle.putBoolean("ode_ca_cert", false);
                                    // Whitespace and line breaks are removed before decoding.
                                    // Base64.getDecoder() accepts only the basic alphabet and
                                    // throws IllegalArgumentException on anything else. That
                                    // exception is caught with SecurityException and counts as a
                                    // failed install.
                                    String trimmedData = certificateData.replaceAll("\\s+", "");
                                    byte[] certificateBytes = Base64.getDecoder().decode(trimmedData.getBytes(StandardCharsets.UTF_8));
                                    installStatus = UcmPolicyUtils.ucmManager.installCACertificate(certificateBytes, certificateAlias, bundle);
                                } catch (SecurityException | IllegalArgumentException e) {
                                    LogHelper.logException("SecurityException: ", e, "UCMPolicyMDMUtils");
                                    installStatus = -1;
                                }
                            }
                            // OR-ing keeps status non-zero once any install fails. After the loop,
                            // status is zero only if every install returned zero.
                            status |= installStatus;
                            if (installStatus != 0) {
                                AppLog.debug("UcmPolicyApplier", "@installCACertificate - fail" + installStatus);
                                sb.append("[installCACertificate: " + certificateConfiguration.getCertificateAlias() + " ]");
                                sb.append("[" + UcmPolicyUtils.errorNames.get(installStatus) + "]");
                            }
                            break;
                        }
                        case 1: {
                            AppLog.debug("UcmPolicyApplier", "Installing Client certificate");
                            String certificateAlias = certificateConfiguration.getCertificateAlias();
                            boolean alreadyInstalled;
                            try {
                                // The alias check looks at the target storage's own aliases. Any
                                // Throwable here counts as not installed, so the install is
                                // attempted.
                                String[] aliases = UcmPolicyUtils.ucmManager.getAliases(credentialStorage);
                                Set<String> installedAliases = new HashSet<>();
                                if (aliases != null) {
                                    installedAliases.addAll(Arrays.asList(aliases));
                                }
                                alreadyInstalled = installedAliases.contains(certificateAlias);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                alreadyInstalled = false;
                            }
                            int installStatus;
                            if (alreadyInstalled) {
                                installStatus = 0;
                            } else {
                                try {
                                    String alias = certificateConfiguration.getCertificateAlias();
                                    String certificateData = certificateConfiguration.getCertificateData();
                                    CertificateConfiguration.CERTIFICATE_USAGE usage = certificateConfiguration.getCertificateInstallUsage();
                                    String password = certificateConfiguration.getCertificateInstallPassword();
                                    Bundle bundle = new Bundle();
                                    // allow_wifi is true only for WIFI usage and false for every
                                    // other usage.
                                    if (usage == CertificateConfiguration.CERTIFICATE_USAGE.WIFI) {
                                        bundle.putBoolean("allow_wifi", true);
                                    } else {
                                        bundle.putBoolean("allow_wifi", false);
                                    }
                                    String trimmedData = certificateData.replaceAll("\\s+", "");
                                    byte[] certificateBytes = Base64.getDecoder().decode(trimmedData.getBytes(StandardCharsets.UTF_8));
                                    installStatus = UcmPolicyUtils.ucmManager.installCertificate(credentialStorage, certificateBytes, alias,
                                            password, bundle);
                                } catch (SecurityException | IllegalArgumentException e) {
                                    LogHelper.logException("SecurityException: ", e, "UCMPolicyMDMUtils");
                                    installStatus = -1;
                                }
                            }
                            status |= installStatus;
                            if (installStatus != 0) {
                                AppLog.debug("UcmPolicyApplier", "@installCertificate - fail" + installStatus);
                                sb.append("[installCertificate: " + certificateConfiguration.getCertificateAlias() + " ]");
                                sb.append("[" + UcmPolicyUtils.errorNames.get(installStatus) + "]");
                            }
                            break;
                        }
                    }
                }
            }
        }
        String whiteListApps;
        // An UNRESTRICTED access type becomes the wildcard "*". Any other type uses the configured
        // whitelist string, which may be empty.
        if (pluginConfiguration.getAccessType() == UcmPluginConfiguration.ACCESS_TYPE.UNRESTRICTED) {
            whiteListApps = "*";
        } else {
            whiteListApps = pluginConfiguration.getWhitelistApps();
        }

        // Apply certificate whitelist
        if (status == 0) {
            // Clears the whitelist of each previous OTHER-type certificate, then adds the current
            // app list to each current OTHER-type certificate. Certificates of other types are not
            // touched here.
            if (statusChanged || isWhitelistChanged(pluginType)) {
                if (pluginType == UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK) {
                    if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfigurationDevLock() != null) {
                        List<CertificateConfiguration> previousCertList = previousUcmPolicy.getPluginConfigurationDevLock().getCertificates();
                        if (previousCertList != null && !previousCertList.isEmpty()) {
                            for (CertificateConfiguration certificateConfiguration : previousCertList) {
                                if (certificateConfiguration.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.OTHER) {
                                    // The clear result is only logged and does not affect status.
                                    LogHelper.logWithResult("Clear whitelist for certificate",
                                            UcmPolicyUtils.clearWhitelist(credentialStorage, certificateConfiguration.getCertificateAlias()),
                                            "UcmPolicyApplier");
                                }
                            }
                        }
                    }
                    // An empty whitelist stops after the clearing step, so no apps are added to
                    // the certificates.
                    if (!TextUtils.isEmpty(whiteListApps)) {
                        List<String> whitelistAppList = ProfileParserUtils.splitCommaList(whiteListApps);
                        List<CertificateConfiguration> currentCertList = currentUcmPolicy.getPluginConfigurationDevLock().getCertificates();

                        if (currentCertList != null && !currentCertList.isEmpty()) {
                            for (CertificateConfiguration certificateConfiguration : currentCertList) {
                                if (certificateConfiguration.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.OTHER) {
                                    AppLog.debug("UcmPolicyApplier", "Adding package to whitelist for certificate");
                                    // Each add result is OR-ed into status, so one failure marks
                                    // the block failed without stopping the other certificates.
                                    int wlStatus = UcmPolicyUtils.addAppsToWhitelist(credentialStorage, whitelistAppList, certificateConfiguration.getCertificateAlias());
                                    status |= wlStatus;
                                    if (wlStatus != 0) {
                                        AppLog.debug("UcmPolicyApplier", "@addPackagesToWhiteListForCertificate - applying fail" + status);
                                        sb.append("[addPackagesToWhiteListForCertificate]");
                                        sb.append("[" + UcmPolicyUtils.errorNames.get(wlStatus) + "]");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Same certificate whitelist handling, reading the general-purpose
                    // configurations.
                    if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfiguration() != null) {
                        List<CertificateConfiguration> previousCertList = previousUcmPolicy.getPluginConfiguration().getCertificates();
                        if (previousCertList != null && !previousCertList.isEmpty()) {
                            for (CertificateConfiguration certificateConfiguration : previousCertList) {
                                if (certificateConfiguration.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.OTHER) {
                                    LogHelper.logWithResult("Clear whitelist for certificate",
                                            UcmPolicyUtils.clearWhitelist(credentialStorage, certificateConfiguration.getCertificateAlias()),
                                            "UcmPolicyApplier");
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(whiteListApps)) {
                        List<String> whitelistAppList = ProfileParserUtils.splitCommaList(whiteListApps);
                        List<CertificateConfiguration> currentCertList = currentUcmPolicy.getPluginConfiguration().getCertificates();
                        if (currentCertList != null && !currentCertList.isEmpty()) {
                            for (CertificateConfiguration certificateConfiguration : currentCertList) {
                                if (certificateConfiguration.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.OTHER) {
                                    AppLog.debug("UcmPolicyApplier", "Adding package to whitelist for certificate");
                                    int wlStatus = UcmPolicyUtils.addAppsToWhitelist(credentialStorage, whitelistAppList, certificateConfiguration.getCertificateAlias());
                                    status |= wlStatus;
                                    if (wlStatus != 0) {
                                        AppLog.debug("UcmPolicyApplier", "@addPackagesToWhiteListForCertificate - applying fail" + status);
                                        sb.append("[addPackagesToWhiteListForCertificate]");
                                        sb.append("[" + UcmPolicyUtils.errorNames.get(wlStatus) + "]");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Apply whitelist
        if (status == 0) {

            // The storage whitelist is cleared with access type 103, then the current apps are
            // added with the same access type. With an empty whitelist, the clear result becomes
            // the returned status.
            if (statusChanged || isWhitelistChanged(pluginType)) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("access_type", 103);
                    // When the list below is non-empty, the add result replaces this clear result.
                    status = UcmPolicyUtils.ucmManager.clearWhiteList(credentialStorage, bundle);
                } catch (SecurityException e) {
                    AppLog.error("UCMPolicyMDMUtils", e.getMessage());
                    status = -1;
                }
                if (!TextUtils.isEmpty(whiteListApps)) {
                    List<String> whitelistAppList = ProfileParserUtils.splitCommaList(whiteListApps);
                    AppLog.debug("UcmPolicyApplier", "Adding packages to whitelist for storage");
                    try {
                        List<AppIdentity> appIdentities = new ArrayList<>();
                        for (String packageName : whitelistAppList) {
                            AppIdentity identity = new AppIdentity();
                            identity.setPackageName(packageName);
                            appIdentities.add(identity);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("access_type", 103);
                        // For UNRESTRICTED access, the single identity added is "*".
                        status = UcmPolicyUtils.ucmManager.addPackagesToWhiteList(credentialStorage, appIdentities, bundle);
                    } catch (SecurityException e) {
                        AppLog.error("UCMPolicyMDMUtils", e.getMessage());
                        status = -1;
                    }
                    if (status != 0) {
                        AppLog.debug("UcmPolicyApplier", "@addPackagesToWhiteListForStorage - applying fail" + status);
                        sb.append("[addPackagesToWhiteListForStorage]");
                        sb.append("[" + UcmPolicyUtils.errorNames.get(status) + "]");
                    }
                }
            }
        }
        // Returns 0 only when every block that ran succeeded.
        return status;
    }

    /**
     * Turns the pin timeout type into a storage property bundle. KEYGUARD sends pin_cache 2 with
     * no timeout. TIMEOUT sends pin_cache 1 plus the parsed timeout, so "30" gives timeout 30. Any
     * other type sends nothing. The call result is not checked, and a SecurityException is only
     * logged.
     */
    public final void applyPinTimeout(CredentialStorage credentialStorage, UcmPluginConfiguration pluginConfiguration) {
        int pinTimeout = 0;
        // 1: cache for a timeout, 2: cache until keyguard
        int pinCacheType = 0;

        if (pluginConfiguration.getPinTimeoutType() == UcmPluginConfiguration.PIN_TIMEOUT_TYPE.KEYGUARD) {
            pinCacheType = 2;
        } else if (pluginConfiguration.getPinTimeoutType() == UcmPluginConfiguration.PIN_TIMEOUT_TYPE.TIMEOUT) {
            pinCacheType = 1;

            try {
                // A null or non-numeric value leaves pinTimeout at 0, so pin_cache 1 is still sent
                // with timeout 0.
                pinTimeout = Integer.parseInt(pluginConfiguration.getPinTimeoutValue());

            } catch (NumberFormatException | NullPointerException e) {
                AppLog.error("UcmPolicyApplier", "Not a valid number");
            }
        }

        if (pinCacheType != 0) {
            try {
                Bundle bundle = new Bundle();
                // At this point pinCacheType is either 1 or 2, so this branch is the TIMEOUT case.
                if (pinCacheType != 2) {
                    bundle.putInt("pin_cache", 1);
                    bundle.putInt("timeout", pinTimeout);
                } else {
                    bundle.putInt("pin_cache", 2);
                }
                UcmPolicyUtils.ucmManager.setCredentialStorageProperty(credentialStorage, bundle);
            } catch (SecurityException e) {
                LogHelper.logException("SecurityException: ", e, "UCMPolicyMDMUtils");
            }
        }
    }

    /**
     * Returns false when there is no previous configuration of the given type, so a first apply
     * sends the timeout only when statusChanged is set by the caller. Reads the current
     * configuration without a null check, so callers invoke it only after confirming that
     * configuration exists.
     */
    public final boolean isPinTimeoutChanged(UcmPluginConfiguration.PLUGIN_TYPE pluginType) {
        if (pluginType == UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK) {
            if (previousUcmPolicy == null || previousUcmPolicy.getPluginConfigurationDevLock() == null) return false;

            UcmPluginConfiguration.PIN_TIMEOUT_TYPE pinTimeoutType = currentUcmPolicy.getPluginConfigurationDevLock().getPinTimeoutType();
            UcmPluginConfiguration.PIN_TIMEOUT_TYPE pinTimeoutTypeOld = previousUcmPolicy.getPluginConfigurationDevLock().getPinTimeoutType();

            String pinTimeout = currentUcmPolicy.getPluginConfigurationDevLock().getPinTimeoutValue();
            String pinTimeoutOld = previousUcmPolicy.getPluginConfigurationDevLock().getPinTimeoutValue();

            // A change of type always counts. A change of value counts only under TIMEOUT. For
            // example, TIMEOUT "30" to "60" returns true, while KEYGUARD with differing values
            // returns false.
            return !(pinTimeoutType == pinTimeoutTypeOld) || (!Objects.equals(pinTimeout, pinTimeoutOld) && pinTimeoutType == UcmPluginConfiguration.PIN_TIMEOUT_TYPE.TIMEOUT);
        }

        if (previousUcmPolicy == null || previousUcmPolicy.getPluginConfiguration() == null) return false;
        UcmPluginConfiguration.PIN_TIMEOUT_TYPE pinTimeoutType = currentUcmPolicy.getPluginConfiguration().getPinTimeoutType();
        UcmPluginConfiguration.PIN_TIMEOUT_TYPE pinTimeoutTypeOld = previousUcmPolicy.getPluginConfiguration().getPinTimeoutType();

        String pinTimeout = currentUcmPolicy.getPluginConfiguration().getPinTimeoutValue();
        String pinTimeoutOld = previousUcmPolicy.getPluginConfiguration().getPinTimeoutValue();

        return !(pinTimeoutType == pinTimeoutTypeOld) || (!Objects.equals(pinTimeout, pinTimeoutOld) && pinTimeoutType == UcmPluginConfiguration.PIN_TIMEOUT_TYPE.TIMEOUT);
    }

    /**
     * A missing policy or configuration counts as auth type false. So a first policy with true
     * reports a change, and a first policy with false does not.
     */
    private boolean isAuthTypeChanged(UcmPluginConfiguration.PLUGIN_TYPE pluginType) {
        boolean authType = false;
        boolean authTypeOld = false;
        if (pluginType == UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK) {
            if (currentUcmPolicy != null && currentUcmPolicy.getPluginConfigurationDevLock() != null) {
                authType = currentUcmPolicy.getPluginConfigurationDevLock().getAuthType();
            }
            if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfigurationDevLock() != null) {
                authTypeOld = previousUcmPolicy.getPluginConfigurationDevLock().getAuthType();
            }
        } else {

            if (currentUcmPolicy != null && currentUcmPolicy.getPluginConfiguration() != null) {
                authType = currentUcmPolicy.getPluginConfiguration().getAuthType();
            }
            if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfiguration() != null) {
                authTypeOld = previousUcmPolicy.getPluginConfiguration().getAuthType();
            }
        }

        return authType != authTypeOld;
    }

    /**
     * A missing side counts as UNRESTRICTED with a null list. A change of access type always
     * counts, while a change of the list counts only under SELECTED_APPS. For example,
     * UNRESTRICTED with any list on both sides returns false.
     */
    public final boolean isWhitelistChanged(UcmPluginConfiguration.PLUGIN_TYPE pluginType) {
        String whitelistApps = null;
        String whitelistAppsOld = null;

        UcmPluginConfiguration.ACCESS_TYPE accessType = UcmPluginConfiguration.ACCESS_TYPE.UNRESTRICTED;
        UcmPluginConfiguration.ACCESS_TYPE accessTypeOld = UcmPluginConfiguration.ACCESS_TYPE.UNRESTRICTED;

        if (pluginType == UcmPluginConfiguration.PLUGIN_TYPE.SCREEN_LOCK) {
            if (currentUcmPolicy != null && currentUcmPolicy.getPluginConfigurationDevLock() != null) {
                whitelistApps = currentUcmPolicy.getPluginConfigurationDevLock().getWhitelistApps();
                accessType = currentUcmPolicy.getPluginConfigurationDevLock().getAccessType();
            }
            if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfigurationDevLock() != null) {
                whitelistAppsOld = previousUcmPolicy.getPluginConfigurationDevLock().getWhitelistApps();
                accessTypeOld = previousUcmPolicy.getPluginConfigurationDevLock().getAccessType();
            }
        } else {
            if (currentUcmPolicy != null && currentUcmPolicy.getPluginConfiguration() != null) {
                whitelistApps = currentUcmPolicy.getPluginConfiguration().getWhitelistApps();
                accessType = currentUcmPolicy.getPluginConfiguration().getAccessType();
            }
            if (previousUcmPolicy != null && previousUcmPolicy.getPluginConfiguration() != null) {
                whitelistAppsOld = previousUcmPolicy.getPluginConfiguration().getWhitelistApps();
                accessTypeOld = previousUcmPolicy.getPluginConfiguration().getAccessType();
            }
        }

        // Enums are compared by identity, and the lists with Objects.equals, which treats two
        // nulls as equal.
        return accessType != accessTypeOld || (
                !Objects.equals(whitelistApps, whitelistAppsOld) && accessType == UcmPluginConfiguration.ACCESS_TYPE.SELECTED_APPS
        );
    }

    /**
     * Does nothing when no package is pending. Otherwise it either stores the pending packages in
     * preferences, when cross-profile policies are enabled and the owner mode is PO, or starts the
     * app-install listener for the UCM category with the same package array.
     */
    private void handleAppInstallListener() {
        AppLog.debug("UcmPolicyApplier", "@handleAppInstallListener");

        if (pendingInstallPackages != null && !pendingInstallPackages.isEmpty()) {
            String[] packagesToInstall = pendingInstallPackages.toArray(new String[0]);

            if (KpuPreferences.getInstance().prefs.getBoolean("APPLY_CROSS_PROFILE_POLICIES", false) &&
                    DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                KpuPreferences preferences = KpuPreferences.getInstance();
                // Writes a copy of the pending packages under the same preference key that
                // onFinish clears outside DO/WPCOD mode.
                preferences.editor.putStringSet("KSP_CROSS_PROFILE_INSTALL_PACAKGES", new HashSet<>(Arrays.asList(packagesToInstall)));
                preferences.editor.apply();
            } else {
                PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.UCM_CATEGORY, packagesToInstall);
            }
        }
    }
}
