/*
 * Applies DeX policies from a primary and a secondary owner policy and records one outcome per
 * policy key in a shared category report. onResult stores both policies and their custom profiles
 * and builds the operation map twice: once for the connection keys, then again after swapping
 * apiNames for the customization keys. onFinish reads that map. It handles the connection,
 * Ethernet, virtual MAC and package-disable keys directly. It then passes the customization keys
 * to two sub-appliers and writes a composite key. The status, conditionalSuccess and message
 * fields build up across these steps, and the report is saved once at the end, so onResult must
 * run before onFinish.
 */
package kpu.dex.policy;

import android.content.res.Resources;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import java.util.List;

/**
 * The status field is shared with the base class: reportFailure sets it to POLICY_FAILURE, and the
 * composite report reads it later, so any earlier key failure affects the composite outcome.
 */
public class DexPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "DexPolicyApplier";

    /**
     * Primary owner's DeX policy, replaced on each onResult call; it is null when the first result
     * is null or carries no DeX policy, and the APPLY branches in onFinish read it directly.
     */
    public DexPolicy policy;
    /**
     * Taken from policy in onResult; onResult does not reset it when the new policy is null, so it
     * then keeps the profile from an earlier call.
     */
    public DexCustomizationProfile customProfile;
    /**
     * Secondary owner's DeX policy, reset to null at the start of every onResult call before o1 is
     * read.
     */
    public DexPolicy secondaryPolicy;
    /**
     * Taken from secondaryPolicy in onResult; like customProfile, it is only overwritten when a
     * secondary policy is present.
     */
    public DexCustomizationProfile secondaryCustomProfile;
    /**
     * Detail text that onFinish appends to: a missing-permission note and the sub-appliers'
     * messages. It becomes the bracketed detail of the composite report. Local variables named
     * message shadow this field inside onFinish, so the field is always reached as this.message
     * there.
     */
    public String message = "";
    /**
     * Created lazily in onFinish with the target mode current at that moment, then reused across
     * calls and handed to both sub-appliers.
     */
    public DexPolicyUtils dexUtils;
    /**
     * Ored together from both sub-appliers; when the final status is POLICY_FAILURE, a true value
     * turns the composite report into a conditional success with report status 1 instead of 2.
     */
    public boolean conditionalSuccess = false;

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;

        apiNames.add("doDexAllowConnection");
        apiNames.add("doDexEnforceEthernet");
        apiNames.add("doDexEnforcevMAC");
        apiNames.add("doDexDisablePackages");
    }

    /**
     * Sets the category, initializes the report and adds the base DeX permission; when
     * checkOwnerPermissions fails, onFinish reports this same permission as missing under
     * doDexPolicies.
     */
    public DexPolicyApplier() {
        super();
        categoryName = "DEX_CATEGORY";
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_DEX");
    }

    @Override
    public boolean hasChanges() {
        boolean hasChanges = super.hasChanges();

        // Each key in this array needs its own branch inside the loop; a key added here without a
        // matching branch is ignored.
        String[] apiNamesToRevoke = {
                "profileDexSettingsConfigItems"
        };

        for (String api : apiNamesToRevoke) {
            if ("profileDexSettingsConfigItems".equals(api)) {
                // A key absent from operations gives null, which fails this == comparison rather
                // than throwing.
                if (operations.get(api) == KPUConstants.OPERATION.IDLE) {
                    if (EnterpriseDeviceManager.getAPILevel() >= 32) {
                        KeyReport keyReport = categoryReport.getKeyReport(api);
                        if (keyReport != null) {
                            // Exact string match: a stored message with any extra bracketed detail
                            // does not match, and the key stays IDLE.
                            if ("Policy Not supported".equals(keyReport.getMessage())) {
                                AppLog.info(TAG, "Applying policy for deep settings from previous not supported");
                                operations.put(api, KPUConstants.OPERATION.APPLY);
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
        }

        return hasChanges;
    }

    @Override
    public void onResult(Object o, Object o1) {
        AppLog.info(TAG, "@setPolicyData");
        policy = null;

        secondaryPolicy = null;

        if (o != null) {
            BaseOwnerPolicy basePolicy = (BaseOwnerPolicy) o;
            policy = basePolicy.getDexPolicy();

            if (policy != null) {
                customProfile = policy.getDexCustomProfile();
            }
        }
        if (o1 != null) {
            BaseOwnerPolicy secondaryBasePolicy = (BaseOwnerPolicy) o1;
            secondaryPolicy = secondaryBasePolicy.getDexPolicy();

            if (secondaryPolicy != null) {
                secondaryCustomProfile = secondaryPolicy.getDexCustomProfile();
            }
        }

        // First mapping, over the policy pair, runs while apiNames still holds the keys added
        // before onResult.
        generateDecisionMapping(policy, secondaryPolicy, categoryReport);

        // From here on, apiNames holds only the customization keys, so onFinish's any-active check
        // and the sub-appliers see this list, not the four connection keys.
        apiNames.clear();
        apiNames.add("profileDexSetTimeout");
        apiNames.add("profileDexHomeAlignment");
        apiNames.add("profileDexAllowTimeout");
        apiNames.add("profileDexMouseCursor");
        apiNames.add("profileDexHideAppsInDrawer");
        apiNames.add("profileDexSkipOverscan");
        apiNames.add("profileDexPanelButtons");
        apiNames.add("profileDexSkipWelcome");
        apiNames.add("profileDexHdmiAutoStart");
        apiNames.add("profileDexLoadingLogo");
        apiNames.add("profileDexWallpaper");
        apiNames.add("profileDexUrlShortcuts");
        apiNames.add("profileDexAppShortcuts");
        apiNames.add("profileDexAutoLaunchAppList");
        apiNames.add("profileDexFileCopy");
        apiNames.add("profileDexSettingsConfigItems");
        apiNames.add("ProfileDeXSettingsStabilizerMode");

        // Second mapping, over the custom-profile pair, decides the operations for the
        // customization keys listed just above.
        generateDecisionMapping(customProfile, secondaryCustomProfile, categoryReport);

        // Removes the stale doDexPolicies entry and saves at once. onFinish writes this key again
        // only on a missing permission, an unsupported device or a missing custom permission.
        KeyReport deprecateReport = categoryReport.getKeyReport("doDexPolicies");
        if (deprecateReport != null) {
            categoryReport.removeKeyFromReport("doDexPolicies");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        AppLog.info(TAG, "@setPolicyData - set");
    }

    @Override
    public void onFinish() {

        if (dexUtils == null)
            dexUtils = new DexPolicyUtils(targetMode);

        // Holds either the composite report or the doDexPolicies report, depending on which branch
        // runs.
        KeyReport keyReport = LogHelper.createKeyReport(TAG, "@apply");
        Resources resources = DeviceInfo.getContext().getResources();

        if (checkOwnerPermissions()) {

            boolean isDexSupported = false;
            // Any exception from the feature lookup is logged, and isDexSupported stays false, so
            // the device is then treated as not supporting DeX.
            try {
                isDexSupported = SemFloatingFeature.getInstance().getBoolean(
                        "SEC_FLOATING_FEATURE_COMMON_SUPPORT_KNOX_DESKTOP");
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
            }
            if (isDexSupported) {
                String apiName = "doDexAllowConnection";
                KPUConstants.OPERATION operation = operations.get(apiName);

                // A new report is built on each run. This switch has no IDLE case, so an IDLE key
                // stores an empty report.
                KeyReport reportDexAllowConnection = new KeyReport();
                resources = DeviceInfo.getContext().getResources();
                String title = ReportManager.getInstance().getTitleForApiKey(apiName);
                String strPolicies = resources.getString(R.string.device_policies_title);
                // Local variable that shadows the field for the rest of this block.
                String message = "";
                switch (operation) {
                    case APPLY:
                        AppLog.info(TAG, "@setDexDisabled - applying...");
                        // Inverted because the helper takes a "disabled" flag: a policy with
                        // connection enabled (true) passes false, which leaves DeX allowed.
                        boolean isDexConnection = !policy.isDexConnectionEnabled();

                        if (dexUtils.setDexDisabled(isDexConnection)) {
                            message = resources.getString(R.string.policy_success, title, strPolicies);
                            reportSuccess(reportDexAllowConnection, message, 0, null);
                        } else {
                            AppLog.info(TAG, "@setDexDisabled - failed");
                            message = resources.getString(R.string.policy_failure, title, strPolicies);
                            // The detail shown in brackets is the text "false".
                            reportFailure(reportDexAllowConnection, message, 0, String.valueOf(false));
                        }

                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setDexDisabled - revoking...");
                        // Revoking passes false, the same value an enabled-connection policy
                        // produces.
                        boolean revokeStatus = dexUtils.setDexDisabled(false);
                        LogHelper.logResult("Revoke status -> ", revokeStatus, TAG);
                        if (revokeStatus) {
                            message = resources.getString(R.string.policy_success, title, strPolicies);
                            reportSuccess(reportDexAllowConnection, message, 0, null);
                        } else {
                            message = resources
                                    .getString(R.string.policy_failure, title, strPolicies);
                            reportFailure(reportDexAllowConnection, message, 0, String.valueOf(false));
                        }

                        break;
                    case SKIP:
                        AppLog.info(TAG, "@setDexDisabled - do nothing...");
                        // SKIP reuses the previously stored report for this key, so setKeyReport
                        // below writes it back unchanged.
                        reportDexAllowConnection = categoryReport.getKeyReport(apiName);
                        break;
                }
                categoryReport.setKeyReport(apiName, reportDexAllowConnection);

                // Same APPLY/REVOKE/SKIP pattern as the connection key, with its own fresh report.
                apiName = "doDexEnforceEthernet";
                operation = operations.get(apiName);

                KeyReport reportDexEnforceEthernet = new KeyReport();

                resources = DeviceInfo.getContext().getResources();
                title = ReportManager.getInstance().getTitleForApiKey(apiName);
                strPolicies = resources.getString(R.string.device_policies_title);
                message = "";
                switch (operation) {
                    case APPLY:
                        AppLog.info(TAG, "@enforceEthernetOnly - applying...");
                        // Passed through without inversion, unlike the connection flag.
                        boolean enforceDexEth = policy.isEnforceEthernet();
                        if (dexUtils.setEthernetOnly(enforceDexEth)) {
                            message = resources.getString(R.string.policy_success, title, strPolicies);
                            reportSuccess(reportDexEnforceEthernet, message, 0, null);
                        } else {
                            AppLog.info(TAG, "@enforceEthernetOnly - failed");
                            message = resources.getString(R.string.policy_failure, title, strPolicies);
                            reportFailure(reportDexEnforceEthernet, message, 0, String.valueOf(false));

                        }

                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@enforceEthernetOnly - revoking...");
                        // Revoking turns Ethernet-only enforcement off.
                        boolean revokeStatus = dexUtils.setEthernetOnly(false);
                        LogHelper.logResult("Revoke status -> ", revokeStatus, TAG);
                        if (revokeStatus) {
                            message = resources.getString(R.string.policy_success, title, strPolicies);
                            reportSuccess(reportDexEnforceEthernet, message, 0, null);
                        } else {
                            message = resources
                                    .getString(R.string.policy_failure, title, strPolicies);
                            reportFailure(reportDexEnforceEthernet, message, 0, String.valueOf(false));
                        }

                        break;
                    case SKIP:
                        AppLog.info(TAG, "@enforceEthernetOnly - do nothing...");
                        reportDexEnforceEthernet = categoryReport.getKeyReport(apiName);
                        break;
                }
                categoryReport.setKeyReport(apiName, reportDexEnforceEthernet);

                // Same pattern again, for virtual MAC enforcement.
                apiName = "doDexEnforcevMAC";
                operation = operations.get(apiName);

                KeyReport reportDexEnforceVirtualMAC = new KeyReport();
                resources = DeviceInfo.getContext().getResources();
                title = ReportManager.getInstance().getTitleForApiKey(apiName);
                strPolicies = resources.getString(R.string.device_policies_title);
                message = "";
                switch (operation) {
                    case APPLY:
                        AppLog.info(TAG, "@enforceVirtualMacAddress - applying...");
                        boolean enforceDexVMAC = policy.isEnforceVMac();
                        if (dexUtils.setEnforceVirtualMacAddress(enforceDexVMAC)) {
                            message = resources.getString(R.string.policy_success, title, strPolicies);
                            reportSuccess(reportDexEnforceVirtualMAC, message, 0, null);
                        } else {
                            AppLog.info(TAG, "@enforceVirtualMacAddress");
                            message = resources.getString(R.string.policy_failure, title, strPolicies);
                            reportFailure(reportDexEnforceVirtualMAC, message, 0, String.valueOf(false));
                        }
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@enforceVirtualMacAddress - revoking...");
                        // Revoking turns virtual MAC enforcement off.
                        boolean revokeStatus = dexUtils.setEnforceVirtualMacAddress(false);
                        LogHelper.logResult("Revoke status -> ", revokeStatus, TAG);
                        if (revokeStatus) {
                            message = resources.getString(R.string.policy_success, title, strPolicies);
                            reportSuccess(reportDexEnforceVirtualMAC, message, 0, null);
                        } else {
                            message = resources
                                    .getString(R.string.policy_failure, title, strPolicies);
                            reportFailure(reportDexEnforceVirtualMAC, message, 0, String.valueOf(false));
                        }
                        break;
                    case SKIP:
                        AppLog.info(TAG, "@enforceVirtualMacAddress - do nothing...");
                        reportDexEnforceVirtualMAC = categoryReport.getKeyReport(apiName);
                        break;
                }
                categoryReport.setKeyReport(apiName, reportDexEnforceVirtualMAC);

                // The only one of the four keys that handles IDLE and per-item errors.
                apiName = "doDexDisablePackages";
                operation = operations.get(apiName);
                KeyReport reportDexPackagesDisabled = new KeyReport();

                resources = DeviceInfo.getContext().getResources();
                title = ReportManager.getInstance().getTitleForApiKey(apiName);
                strPolicies = resources.getString(R.string.device_policies_title);
                message = "";
                // Reused by the composite section below, which always reassigns it before use.
                int errorCode = 0;
                String errorMessage = null;
                switch (operation) {
                    // IDLE with an enabled policy means the key is absent although it should
                    // exist; this is reported through reportSuccess but carries code 12005. IDLE
                    // with a disabled or null policy stores an empty report.
                    case IDLE:
                        // The key is missing although the policy is enabled
                        if (policy != null && policy.isPolicyEnabled()) {
                            message = resources.getString(R.string.error_missing_policy_key, title, strPolicies);
                            reportSuccess(reportDexPackagesDisabled, message, 12005, null);
                        }
                        break;
                    case APPLY:
                        AppLog.info(TAG, "@addPackageToDisableList - applying...");
                        // The disable list is cleared first, so entries from an earlier apply
                        // don't remain alongside the new list.
                        dexUtils.clearPackagesFromDisableList();

                        // A null or empty string counts as success with a count of 0.
                        if (policy.getDisablePackagesList() == null
                                || policy.getDisablePackagesList().isEmpty()) {
                            AppLog.info(TAG, "@addPackageToDisableList - empty");
                            message = resources.getString(R.string.number_of_applications_disabled_for_dex, 0);
                            reportSuccess(reportDexPackagesDisabled, message, 0, errorMessage);
                        } else {
                            List<String> packageList = ProfileParserUtils.splitCommaList(policy
                                    .getDisablePackagesList());

                            StringBuilder statusMessages = new StringBuilder();

                            // A non-empty string that splits into no entries is reported as a
                            // failure, not as zero packages.
                            if (packageList.isEmpty()) {
                                AppLog.info(TAG, "@addPackageToDisableList - empty list");
                                message = resources.getString(R.string.error_dex_fail_disable_applications);
                                reportFailure(reportDexPackagesDisabled, message, 0, errorMessage);
                            } else {
                                StringBuilder sb = new StringBuilder();
                                String sep = "";
                                boolean isValidFormat = true;
                                // Every name is checked before any is applied, and all rejected
                                // names are joined with ", ". Example: "com.a,bad name,x y" gives
                                // the detail "bad name, x y", error 15003, and no package is
                                // added.
                                for (String pkg : packageList) {
                                    if (!ProfileParserUtils.isValidPackageName(pkg)) {
                                        sb.append(sep);
                                        sb.append(pkg);
                                        sep = ", ";
                                        isValidFormat = false;
                                    }
                                }

                                // All or nothing: packages are added only when every name passes
                                // validation.
                                if (isValidFormat) {
                                    for (String pkg : packageList) {
                                        // Non-zero result codes mean the package could not be disabled
                                        int result;
                                        try {
                                            AppLog.info("DexPolicyMDMUtils", "@addPackageToDisableList - " + pkg);
                                            result = dexUtils.dexManager.addPackageToDisableList(pkg);
                                            AppLog.info("DexPolicyMDMUtils", "@addPackageToDisableList result = " + result);
                                        } catch (Throwable e) {
                                            LogHelper.logError(e,
                                                    new StringBuilder().append("@addPackageToDisableList - exception : "),
                                                    "DexPolicyMDMUtils");
                                            result = 1;
                                        }
                                        if (result != 0) {
                                            message = resources.getString(R.string.error_dex_fail_disable_applications);
                                            // Each failing package adds one line, whose reason
                                            // text is looked up in policyResultNames by result
                                            // code.
                                            statusMessages.append(resources.getString(R.string.package_error_report_message, pkg, DexPolicyUtils.policyResultNames.get(result)));
                                        }
                                    }
                                    // Per-package failures are reported with code 0; only invalid
                                    // names use 15003.
                                    errorCode = 0;
                                } else {
                                    message = resources.getString(R.string.error_invalid_pkg_name);
                                    statusMessages.append(resources.getString(R.string.error_invalid_pkg_name_list, sb.toString()));
                                    errorCode = 15003;
                                }

                                // Success only when no per-package line was written. Example:
                                // three packages that all return 0 report success, with a detail
                                // count of 3.
                                if (statusMessages.toString().isEmpty()) {
                                    errorMessage = resources.getString(R.string.number_of_applications_disabled_for_dex, packageList.size());
                                    message = resources.getString(R.string.policy_success, title, strPolicies);
                                    reportSuccess(reportDexPackagesDisabled, message, 0, errorMessage);
                                } else {
                                    // The failure carries either the per-package lines with code 0
                                    // or the invalid-name list with 15003.
                                    reportFailure(reportDexPackagesDisabled, message, errorCode, statusMessages.toString());
                                }
                            }
                        }

                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@addPackageToDisableList - revoking...");
                        // Revoking clears the list; the report is success whatever the clear call
                        // does.
                        dexUtils.clearPackagesFromDisableList();
                        message = resources.getString(R.string.policy_success, title, strPolicies);
                        reportSuccess(reportDexPackagesDisabled, message, 0, errorMessage);
                        break;
                    case SKIP:
                        AppLog.info(TAG, "@addPackageToDisableList - do nothing...");
                        // As with the other keys, SKIP writes back the earlier report unchanged.
                        reportDexPackagesDisabled = categoryReport.getKeyReport(apiName);
                        break;
                }
                categoryReport.setKeyReport(apiName, reportDexPackagesDisabled);

                // The sub-appliers and the composite report run only when at least one
                // customization key is not SKIP. A key missing from operations reads as null,
                // which counts as active.
                boolean hasAtLeastOneApi = false;
                for (String apiNameComposite : apiNames) {
                    KPUConstants.OPERATION dexOperation = operations.get(apiNameComposite);
                    if (dexOperation != KPUConstants.OPERATION.SKIP) {
                        hasAtLeastOneApi = true;
                        break;
                    }
                }
                if (hasAtLeastOneApi) {
                    String errorStatus = "";
                    String apiNameComposite;
                    boolean apply = true;
                    // Customization needs a second permission. Without it, both sub-appliers are
                    // skipped and the composite is written under doDexPolicies with code 13009,
                    // not under doDexIsCustomized.
                    if (!hasPermission("com.samsung.android.knox.permission.KNOX_CUSTOM_DEX")) {
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        conditionalSuccess = false;
                        apply = false;
                        errorStatus = resources.getString(R.string.error_missing_permission);
                        String errorPermissionMessage = resources.getString(R.string.error_missing_permission_key, "com.samsung.android.knox.permission.KNOX_CUSTOM_DEX");
                        this.message = this.message + errorPermissionMessage;
                        errorCode = 13009;
                        apiNameComposite = "doDexPolicies";
                    } else {
                        apiNameComposite = "doDexIsCustomized";
                        errorCode = 0;
                    }
                    if (apply) {
                        // The display applier runs first. Its resulting status is passed into the
                        // customization applier, so a failure in the first carries into the
                        // second.
                        DexDisplayCustomizationApplier displayCustomizationApplier =
                                new DexDisplayCustomizationApplier(operations, status,
                                        categoryReport, targetMode, dexUtils,
                                        customProfile, secondaryCustomProfile);
                        displayCustomizationApplier.onFinish();
                        // The sub-appliers work on copies of status and conditionalSuccess, so
                        // their outcome is taken back for the composite report below.
                        status = displayCustomizationApplier.status;
                        conditionalSuccess |= displayCustomizationApplier.conditionalSuccess;
                        // Appends the display applier's message2 text to the composite detail.
                        this.message = this.message + displayCustomizationApplier.message2;

                        DexCustomizationPolicyApplier customizationPolicyApplier =
                                new DexCustomizationPolicyApplier(operations, status,
                                        categoryReport, targetMode, dexUtils,
                                        policy, secondaryPolicy,
                                        customProfile, secondaryCustomProfile);
                        customizationPolicyApplier.onFinish();
                        status = customizationPolicyApplier.status;
                        conditionalSuccess |= customizationPolicyApplier.conditionalSuccess;
                        // Appends the customization applier's errors text after the display
                        // applier's text.
                        this.message = this.message + customizationPolicyApplier.errors;
                    }

                    // The title depends on which composite key was chosen above: doDexPolicies or
                    // doDexIsCustomized.
                    title = ReportManager.getInstance().getTitleForApiKey(apiNameComposite);
                    strPolicies = resources
                            .getString(R.string.device_policies_title);
                    // POLICY_FAILURE may come from any earlier reportFailure, including the four
                    // direct keys, not only from the sub-appliers.
                    if (status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                        if (conditionalSuccess) {
                            keyReport.setReportStatus(1);
                            message = resources.getString(R.string.policy_conditional_success, title,
                                    strPolicies);
                            message = ProfileParserUtils.formatBracketed(message, 0, this.message);
                        } else {
                            keyReport.setReportStatus(2);
                            // A missing-permission error replaces the generic failure text with
                            // the permission message.
                            if (errorStatus.isEmpty()) {
                                message = resources
                                        .getString(R.string.policy_failure, title, strPolicies);
                            } else {
                                message = errorStatus;
                            }
                            message = ProfileParserUtils.formatBracketed(message, errorCode, this.message);
                        }
                        keyReport.setMessage(message);
                    } else if (status == KPUConstants.KPU_STATUS.SUCCESS) {
                        keyReport.setReportStatus(1);
                        keyReport.setPolicyStatus(true);
                        message = resources.getString(R.string.policy_success, title, strPolicies);
                        message = ProfileParserUtils.formatBracketed(message, 0, this.message);
                        keyReport.setMessage(message);
                    }

                    categoryReport.setKeyReport(apiNameComposite, keyReport);
                }

            } else {
                // An unsupported device is recorded as success with a not-supported message, not
                // as a failure.
                AppLog.debug(TAG, "@apply - device does not support dex");
                String message = resources.getString(R.string.device_not_support, "DeX");
                reportSuccess(keyReport, message, 0, null);
                String apiName = "doDexPolicies";
                categoryReport.setKeyReport(apiName, keyReport);
            }
        } else {
            // The base DeX permission is missing, so no key is processed and only doDexPolicies is
            // written.
            String apiName = "doDexPolicies";
            AppLog.info(TAG, "@apply - not enough permissions");
            String message = DeviceInfo.getContext().getResources().getString(R.string.error_missing_permission);
            String missingPermissionMessage = DeviceInfo.getContext().getResources()
                    .getString(R.string.error_missing_permission_key, "com.samsung.android.knox.permission.KNOX_DEX");

            keyReport.setReportStatus(2);
            // Bracketed with error code 13009 and the missing permission's name.
            message = ProfileParserUtils.formatBracketed(message, 13009, missingPermissionMessage);
            keyReport.setMessage(message);

            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            categoryReport.setKeyReport(apiName, keyReport);
        }
        // Runs on every path, so the per-key reports and the final status are saved together.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Marks the key as applied, with report status 1, and leaves the shared status field
     * unchanged; a non-zero errorCode is still allowed, as the IDLE case uses with 12005.
     */
    public final void reportSuccess(KeyReport keyReport, String message, int errorCode, String errorMessage) {
        keyReport.setReportStatus(1);
        keyReport.setPolicyStatus(true);
        message = ProfileParserUtils.formatBracketed(message, errorCode, errorMessage);
        keyReport.setMessage(message);
    }

    /**
     * Marks the key as failed, with report status 2, and sets the shared status to POLICY_FAILURE.
     * Nothing in this class sets it back to SUCCESS, so the composite report sees this failure.
     */
    public final void reportFailure(KeyReport keyReport, String message, int errorCode, String errorMessage) {
        keyReport.setReportStatus(2);
        keyReport.setPolicyStatus(false);
        message = ProfileParserUtils.formatBracketed(message, errorCode, errorMessage);
        keyReport.setMessage(message);
        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
    }

}
