/*
 * Applies the client certificate management policy's exempt package list through the CCM keystore
 * wrapper and records each outcome in the category report. onResult stores the new and previous
 * policies and drops a stale top-level report. onFinish reads the isDeviceMode flag that
 * setPolicyTargetMode sets, so without that call the profile (po) keys are used. onFinish first
 * rules out unsupported OS levels, WPCOD mode and missing permissions. When none of these applies,
 * it applies, revokes or keeps the exempt list according to the operation stored for the exempt
 * key, and it always saves the category report at the end.
 */
package policy.clientcertificate;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.clientcertificate.ClientCertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.List;

public class ClientCertificateManagementPolicyApplier extends BasePolicyApplier {

    /**
     * Loaded in the constructor; setPolicyTargetMode and onFinish both read strings from it, so it
     * must be set before either of them runs.
     */
    public Resources res = null;
    /**
     * True for DO and WPCOD target modes; it chooses between the do- and po-prefixed report keys.
     */
    public boolean isDeviceMode = false;

    /**
     * Set by onResult. The previous policy's packages are removed from the exempt list before new
     * ones are added, and they are the only ones touched on revoke.
     */
    public ClientCertificateManagementPolicy policy = null;
    public ClientCertificateManagementPolicy previousPolicy = null;

    public ClientCertificateManagementPolicyUtils ccmMDMUtils = null;

    public String policyTitle = null;

    public ClientCertificateManagementPolicyApplier() {
        this.categoryName = "CLIENT_CERTIFICATE_MANAGEMENT_CATEGORY";
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CCM_KEYSTORE");
        initializeReport();
        res = DeviceInfo.getContext().getResources();
    }

    @Override
    public void onFinish() {
        // Created on the first onFinish and reused by later calls.
        if (ccmMDMUtils == null)
            ccmMDMUtils = new ClientCertificateManagementPolicyUtils();

        boolean isInEffect = true;
        // The top-level key used for error reports; exemptPackageKey below is only a placeholder
        // until the policy is found to be in effect.
        String policyKey = "doClientCertificatePolicy";

        if (!isDeviceMode)
            policyKey = "poClientCertificatePolicy";

        String exemptPackageKey = "poClientCertificatePolicyExemptPackages";

        // The checks run in order and only the first failing one reports. On any OS above Android
        // R the policy is reported unsupported with code 14001, even in WPCOD mode or without
        // permissions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            AppLog.debug("ClientCertificateManagementPolicyApplier", "CCM Policy is deprecated in S os");
            String key = ReportManager.getInstance().getTitleForApiKey(policyKey);
            setErrorReport(policyKey, res.getString(R.string.error_policy_mode_knox_version_not_supported, key),
                14001, null);
            isInEffect = false;
            // Removes any stale exempt package report for the current mode, so only the
            // unsupported message remains for this category.
            if (isDoOrWpcodMode())
                clearReportKey("doClientCertificatePolicyExemptPackages");
            else
                clearReportKey("poClientCertificatePolicyExemptPackages");
        } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.info("ClientCertificateManagementPolicyApplier", "CCM policy not support in WPCOD mode");
            // In WPCOD mode isDeviceMode is true, so the do keys are the ones in use and the only
            // ones cleared.
            setErrorReport(policyKey, res.getString(R.string.error_policy_mode_not_supported, "WP-C"), 0, null);
            isInEffect = false;
            clearReportKey("doClientCertificatePolicyExemptPackages");
        } else if (!checkOwnerPermissions()) {
            isInEffect = false;
            AppLog.info("ClientCertificateManagementPolicyApplier", "@apply - not enough permissions");
            // Unlike the two cases above, a missing permission marks the whole category as failed;
            // its key report carries code 13009 and the missing permission name.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String errorMsg = res.getString(R.string.error_missing_permission);
            String keyError = res.getString(R.string.error_missing_permission_key, "com.samsung.android.knox.permission.KNOX_CCM_KEYSTORE");

            // Set policy report for CCM
            KeyReport keyReport = LogHelper.createKeyReport(2);
            keyReport.setMessage(ProfileParserUtils.formatBracketed(errorMsg, 13009, keyError));
            categoryReport.setKeyReport(policyKey, keyReport);
        }

        if (isInEffect) {
            if (isDeviceMode)
                exemptPackageKey = "doClientCertificatePolicyExemptPackages";
            else
                exemptPackageKey = "poClientCertificatePolicyExemptPackages";

            // The ordinal selects the branch below: 1 applies, 3 revokes and 2 keeps the list. For
            // any other ordinal the empty report created next is stored unchanged.
            KPUConstants.OPERATION operation = operations.get(exemptPackageKey);

            KeyReport exemptPacakgeKeyReport = new KeyReport();
            String key = ReportManager.getInstance().getTitleForApiKey(exemptPackageKey);

            switch (operation.ordinal()) {
                case 1: { // apply
                    AppLog.info("ClientCertificateManagementPolicyApplier", "@applyAddPackageToExemptionList - applying");
                    boolean result = true;

                    // The previous policy's packages are removed first. The app's own package, the
                    // profile owner package and invalid names are skipped. Removal results are
                    // only logged.
                    if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getExemptPackages())) {
                        // Skipping the agent's own package and the owner package means they are
                        // never removed from the exempt list here.
                        List<String> exemptPackageList = ProfileParserUtils.splitCommaList(previousPolicy.getExemptPackages());
                        for (String packageName : exemptPackageList) {
                            if (!DeviceInfo.getContext().getPackageName().equals(packageName) &&
                                !ProfileParserUtils.getOwnerPackageName(DeviceInfo.getContext()).equals(packageName) &&
                                ProfileParserUtils.isValidPackageName(packageName)) {
                                result = ccmMDMUtils.removePackageFromExemptList(packageName);
                                LogHelper.logInfoValue("@applyAddPackageToExemptionList - revokeRes : ", result, "ClientCertificateManagementPolicyApplier");
                            }
                        }
                    }

                    // policy is not null-checked here, unlike previousPolicy, so it must be
                    // set by onResult in this path.
                    if (!TextUtils.isEmpty(policy.getExemptPackages())) {
                        List<String> exemptPackageList = ProfileParserUtils.splitCommaList(policy.getExemptPackages());
                        StringBuilder errorString = new StringBuilder();
                        String message = "";
                        String prefix = "";
                        // Stays true only while every name passes isValidPackageName. A single bad
                        // name stops all additions, and only the bad names are reported.
                        boolean isValidLength = true;
                        StringBuilder invalidPackages = new StringBuilder();
                        String invalidPackageHeader = "";
                        for (String packageName : exemptPackageList) {
                            if (!ProfileParserUtils.isValidPackageName(packageName)) {
                                AppLog.error("ClientCertificateManagementPolicyApplier", "Invalid packagename" + packageName);
                                invalidPackageHeader = res.getString(R.string.error_invalid_pkg_name);
                                // prefix is empty for the first bad name and ", " afterwards, so
                                // two bad names x and y read "x, y".
                                invalidPackages.append(prefix).append(packageName);
                                prefix = ", ";
                                isValidLength = false;
                            }
                        }
                        if (isValidLength) {
                            for (String packageName : exemptPackageList) {
                                // Adding continues after a failure, so each failing package adds
                                // its own message to errorString while the others are still
                                // exempted.
                                result = ccmMDMUtils.addPackageToExemptList(packageName);

                                if (!result) {
                                    LogHelper.logDebugValue("@applyAddPackageToExemptionList - failed", packageName,
                                        "ClientCertificateManagementPolicyApplier");
                                    errorString.append(res.getString(R.string.package_error_report_message, packageName, String.valueOf(result)));
                                }
                            }
                        } else {
                            errorString.append(res.getString(R.string.error_invalid_pkg_name_list, invalidPackages.toString()));
                        }
                        if (!errorString.toString().isEmpty()) {
                            message = errorString.toString();
                            exemptPacakgeKeyReport.setReportStatus(2);
                            exemptPacakgeKeyReport.setMessage(message);
                            exemptPacakgeKeyReport.setPolicyStatus(false);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            // When any name was invalid, the header is the invalid-name text with
                            // code 15003; otherwise it is the generic failure text with code 0.
                            // The joined error message is bracketed after it.
                            key = ProfileParserUtils.formatBracketed(TextUtils.isEmpty(invalidPackageHeader) ? res.getString(R.string.policy_failure, key, policyTitle) :
                                invalidPackageHeader, isValidLength ? 0 : 15003, message);
                        } else {
                            // The count is the size of the split list, which here equals the
                            // number of packages added, since no add failed.
                            message = res.getString(R.string.number_of_applications_added_ccm_exempt_list, exemptPackageList.size());
                            exemptPacakgeKeyReport.setReportStatus(1);
                            exemptPacakgeKeyReport.setPolicyStatus(true);
                            key = res.getString(R.string.policy_success, key, policyTitle);
                            key = ProfileParserUtils.formatBracketed(key, 0, message);
                        }
                    } else {
                        // An empty or absent list in the new policy still succeeds and reports
                        // zero packages.
                        String message = res.getString(R.string.number_of_applications_added_ccm_exempt_list, 0);
                        exemptPacakgeKeyReport.setReportStatus(1);
                        exemptPacakgeKeyReport.setPolicyStatus(true);
                        key = res.getString(R.string.policy_success, key, policyTitle);
                        key = ProfileParserUtils.formatBracketed(key, 0, message);
                    }

                    exemptPacakgeKeyReport.setMessage(key);
                }
                break;

                case 3: { // revoke
                    AppLog.info("ClientCertificateManagementPolicyApplier", "@applyAddPackageToExemptionList - revoking");
                    boolean result = true;
                    // Revoke removes only the previous policy's packages and reports failure when
                    // any removal fails.
                    if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getExemptPackages())) {
                        List<String> exemptPackageList = ProfileParserUtils.splitCommaList(previousPolicy.getExemptPackages());
                        for (String packageName : exemptPackageList) {
                            if (!DeviceInfo.getContext().getPackageName().equals(packageName) &&
                                !packageName.equals(ProfileParserUtils.getOwnerPackageName(DeviceInfo.getContext())) &&
                                ProfileParserUtils.isValidPackageName(packageName)) {
                                boolean removed = ccmMDMUtils.removePackageFromExemptList(packageName);
                                // result stays false after the first failed removal, but the loop
                                // still tries every remaining package.
                                result = result && removed;
                                LogHelper.logInfoValue("@removePackageToExemptionList - revokeRes : ", removed, "ClientCertificateManagementPolicyApplier");
                            }
                        }
                    }
                    if (result) {
                        exemptPacakgeKeyReport.setReportStatus(1);
                        exemptPacakgeKeyReport.setPolicyStatus(true);
                        key = res.getString(R.string.policy_success, key, policyTitle);
                    } else {
                        exemptPacakgeKeyReport.setReportStatus(2);
                        exemptPacakgeKeyReport.setPolicyStatus(false);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        key = res.getString(R.string.policy_failure, key, policyTitle);
                    }
                    // Revoke reports carry no detail message, only the success or failure title
                    // with code 0.
                    key = ProfileParserUtils.formatBracketed(key, 0, null);
                    exemptPacakgeKeyReport.setMessage(key);
                }
                break;

                case 2: { // no change
                    AppLog.info("ClientCertificateManagementPolicyApplier", "@applyAddPackageToExemptionList - do nothing");
                    // Reuses the report already stored for this key; if there is none, this is
                    // null and nothing is written back.
                    exemptPacakgeKeyReport = categoryReport.getKeyReport(exemptPackageKey);
                }
                break;
            }

            if (exemptPacakgeKeyReport != null)
                categoryReport.setKeyReport(exemptPackageKey, exemptPacakgeKeyReport);

        }

        // Runs whether or not the policy was in effect, so the error reports set above are saved
        // as well.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        this.targetMode = mode;
        // Derived from the mode just stored, so targetMode must be assigned first.
        isDeviceMode = isDoOrWpcodMode();
        if (isDeviceMode) {
            policyTitle = res.getString(R.string.device_policies_title);
            // Each call appends the mode's exempt key to apiNames.
            apiNames.add("doClientCertificatePolicyExemptPackages");
        } else {
            policyTitle = res.getString(R.string.profile_policies_title);
            apiNames.add("poClientCertificatePolicyExemptPackages");
        }
    }

    @Override
    public void onResult(Object policyObj, Object previousPolicyObj) {
        AppLog.info("ClientCertificateManagementPolicyApplier", "@setPolicyData");
        // Both fields are cleared first, so a null argument does not leave a policy from an
        // earlier call in place.
        policy = null;
        previousPolicy = null;
        if (policyObj != null) {
            policy = ((BaseOwnerPolicy) policyObj).getClientCertificateManagementPolicy();
        }

        if (previousPolicyObj != null) {
            previousPolicy = ((BaseOwnerPolicy) previousPolicyObj).getClientCertificateManagementPolicy();
        }

        generateDecisionMapping(policy, previousPolicy, categoryReport);

        // The top-level do or po report is removed and the report saved only when that report
        // exists; otherwise the method returns without saving.
        if (isDeviceMode) {
            if (categoryReport.getKeyReport("doClientCertificatePolicy") != null)
                categoryReport.removeKeyFromReport("doClientCertificatePolicy");
            else
                return;
        } else {
            if (categoryReport.getKeyReport("poClientCertificatePolicy") != null)
                categoryReport.removeKeyFromReport("poClientCertificatePolicy");
            else
                return;
        }
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    public final void setErrorReport(String key, String error, int errorCode, String keyErr) {
        KeyReport report = new KeyReport();
        // Written with report status 1 and policy status true, and status is left unchanged, so
        // these error reports do not mark the category as failed.
        report.setReportStatus(1);
        report.setPolicyStatus(true);
        report.setMessage(ProfileParserUtils.formatBracketed(error, errorCode, null));
        categoryReport.setKeyReport(key, report);
    }

    public final void clearReportKey(String key) {
        AppLog.info("ClientCertificateManagementPolicyApplier", "clearReportKey");
        // Checks that the key map is not null and holds the key before removing, so clearing an
        // absent key does nothing.
        if (categoryReport.getKeyMap() != null && categoryReport.getKeyMap().containsKey(key))
            categoryReport.removeKeyFromReport(key);
    }

}
