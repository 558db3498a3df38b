/*
 * Applies four work-profile configuration settings and records each outcome in a per-category
 * report: moving apps into the container, the personal and work-profile names, and where screen
 * captures are saved. onResult stores the container configuration sections from both policy
 * objects and runs the decision mapping. setPolicyTargetMode registers the four API names whose
 * operations onFinish reads. After a permission check, onFinish handles each setting in turn with
 * its own APPLY, REVOKE or IDLE branch and API-level gate, so a failure in one does not stop the
 * next. hasChanges can switch an IDLE move-apps operation to APPLY when the device value differs
 * from the policy.
 */
package app.policy.container;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.kpu.policy.apply.RestrictionPolicyMdmUtils;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.containerconfiguration.ContainerConfigurationPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

public class ContainerConfigurationPolicyApplier extends BasePolicyApplier {

    private static final String TAG = "ContainerConfigurationPolicyApplier";
    private static final String PO_POLICIES_WP_CONFIG = "poPoliciesWpConfig";
    private static final String PO_POLICIES_WP_CONFIG_MOVE_APPS = "poPoliciesWpConfigMoveApps";
    private static final String PO_POLICIES_WP_CONFIG_WP_NAME = "poPoliciesWpConfigWpName";
    private static final String PO_POLICIES_WP_CONFIG_PERSONAL_NAME = "poPoliciesWpConfigPersonalName";
    private static final String PO_POLICIES_WP_CONFIG_STORAGE_PATH = "poPoliciesWpConfigStoragePath";
    /**
     * Restriction key passed to setRestriction for the capture storage path, with the policy's
     * boolean as its value.
     */
    private static final String RESTRICTION_PROPERTY_SCREENCAPTURE_SAVE_TO_OWNER =
            "restriction_property_screencapture_save_to_owner";

    /**
     * Created lazily by onFinish or hasChanges, whichever runs first, and then reused by the
     * other.
     */
    public ContainerConfigurationPolicyMdmUtils utils;
    /**
     * Section from onResult's first argument. onFinish and hasChanges read the values to apply
     * from it.
     */
    public ContainerConfigurationPolicy containerPolicy = null;
    public ContainerConfigurationPolicy otherContainerPolicy = null;

    public ContainerConfigurationPolicyApplier() {
        this.categoryName = "CONTAINER_CONFIGURATION_CATEGORY";
        initializeReport();
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CONTAINER");
    }

    @Override
    public void onResult(Object ownerContainerPolicyObj, Object ownerPolicyObj) {
        AppLog.info(TAG, "@setPolicyData");
        // Both fields are cleared first, so a null argument leaves the field null instead of
        // keeping a section from an earlier call.
        containerPolicy = null;
        otherContainerPolicy = null;

        if (ownerContainerPolicyObj != null) {
            containerPolicy = ((BaseOwnerPolicy) ownerContainerPolicyObj).getContainerConfigurationPolicy();
        }

        if (ownerPolicyObj != null) {
            otherContainerPolicy = ((BaseOwnerPolicy) ownerPolicyObj).getContainerConfigurationPolicy();
        }

        generateDecisionMapping(containerPolicy, otherContainerPolicy, this.categoryReport);

        // onFinish uses PO_POLICIES_WP_CONFIG only for the missing-permission error. New policy
        // data removes that entry and saves the report immediately.
        if (this.categoryReport.getKeyReport(PO_POLICIES_WP_CONFIG) != null) {
            this.categoryReport.removeKeyFromReport(PO_POLICIES_WP_CONFIG);
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
        }

        AppLog.info(TAG, "@setPolicyData - set");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        // Only the four per-setting names are registered. The error key PO_POLICIES_WP_CONFIG is
        // never added as an API name.
        this.targetMode = targetMode;
        apiNames.add(PO_POLICIES_WP_CONFIG_MOVE_APPS);
        apiNames.add(PO_POLICIES_WP_CONFIG_WP_NAME);
        apiNames.add(PO_POLICIES_WP_CONFIG_PERSONAL_NAME);
        apiNames.add(PO_POLICIES_WP_CONFIG_STORAGE_PATH);
    }

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");
        // Reuses the instance hasChanges may already have built.
        if (utils == null) {
            utils = new ContainerConfigurationPolicyMdmUtils(this.targetMode);
        }

        // errorReport is filled and stored only when the permission check fails.
        KeyReport errorReport = new KeyReport();
        Resources resources = DeviceInfo.getContext().getResources();

        if (checkOwnerPermissions()) {
            boolean enable;
            KPUConstants.OPERATION poPoliciesWpConfigMoveAppsOP = operations.get(PO_POLICIES_WP_CONFIG_MOVE_APPS);
            KeyReport poPoliciesWpConfigMoveAppsKeyReport = new KeyReport();
            Resources r = DeviceInfo.getContext().getResources();
            String poPoliciesWpConfigMoveAppsNumber = ReportManager.getInstance().getTitleForApiKey(PO_POLICIES_WP_CONFIG_MOVE_APPS);
            String apkPolicyNumber = r.getString(R.string.profile_policies_title);

            switch (poPoliciesWpConfigMoveAppsOP) {
                case APPLY:
                    AppLog.info(TAG, "@applyAllowMoveApps - applying...");
                    // APPLY writes the policy's value, while REVOKE below always writes true, so
                    // revoking re-allows moving apps.
                    enable = containerPolicy.allowMoveApps();
                    applyAllowMoveApps(poPoliciesWpConfigMoveAppsKeyReport,
                                       r,
                                       poPoliciesWpConfigMoveAppsNumber,
                                       apkPolicyNumber,
                                       enable);
                    break;
                case REVOKE:
                    AppLog.info(TAG, "@applyAllowMoveApps - revoking...");
                    enable = true;
                    applyAllowMoveApps(poPoliciesWpConfigMoveAppsKeyReport,
                                       r,
                                       poPoliciesWpConfigMoveAppsNumber,
                                       apkPolicyNumber,
                                       enable);
                    break;
                case IDLE:
                    AppLog.info(TAG, "@applyAllowMoveApps - do nothing");
                    // IDLE keeps the stored report for the key. With none stored, the null check
                    // below leaves the category report unchanged.
                    poPoliciesWpConfigMoveAppsKeyReport = this.categoryReport.getKeyReport(PO_POLICIES_WP_CONFIG_MOVE_APPS);
                    break;
            }
            if (poPoliciesWpConfigMoveAppsKeyReport != null) {
                this.categoryReport.setKeyReport(PO_POLICIES_WP_CONFIG_MOVE_APPS, poPoliciesWpConfigMoveAppsKeyReport);
            }

            // result is shared by the three remaining settings. Each branch assigns it before
            // reportResult reads it.
            int result;

            KPUConstants.OPERATION poPoliciesWpConfigPersonalNameOP = operations.get(PO_POLICIES_WP_CONFIG_PERSONAL_NAME);
            KeyReport poPoliciesWpConfigPersonalNameKeyReport = new KeyReport();
            r = DeviceInfo.getContext().getResources();
            String poPoliciesWpConfigPersonalNameNumber = ReportManager.getInstance().getTitleForApiKey(PO_POLICIES_WP_CONFIG_PERSONAL_NAME);
            apkPolicyNumber = r.getString(R.string.profile_policies_title);

            switch (poPoliciesWpConfigPersonalNameOP) {
                case APPLY:
                    // On API 36 or newer, APPLY reports not supported instead of calling the
                    // device. reportNotSupported writes its own report with code 14001 and a
                    // version detail directly under the key.
                    if (ProfileParserUtils.isKnoxApiAtLeast(36)) {
                        AppLog.info(TAG, "@applyCustomizePersonalName - This policy is deprecated in T os");
                        reportNotSupported(PO_POLICIES_WP_CONFIG_PERSONAL_NAME,
                                           poPoliciesWpConfigPersonalNameNumber,
                                           apkPolicyNumber);
                        // keep the report stored by reportNotSupported
                        poPoliciesWpConfigPersonalNameKeyReport = null;
                        break;
                    }

                    String personalName;
                    // Level 28 or lower yields -3. reportResult records that as not supported with
                    // code 14001, not as a failure.
                    if (EnterpriseDeviceManager.getAPILevel() <= 28) {
                        AppLog.info(TAG, "@applyCustomizePersonalName - Knox version below 3.4");
                        result = -3;
                    } else {
                        personalName = containerPolicy.getPersonalName();
                        AppLog.info(TAG, "@applyCustomizePersonalName - applying...");

                        // An empty name is sent as null, the same value REVOKE sends.
                        if (TextUtils.isEmpty(personalName)) {
                            personalName = null;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("key-name", personalName);

                        // Resource type 5 carries the personal name. The work-profile name below
                        // uses type 4 with the same bundle key.
                        result = utils.setCustomResource(5, bundle);
                        AppLog.info(TAG, "@applyCustomizePersonalName =" + result);
                    }

                    reportResult(poPoliciesWpConfigPersonalNameKeyReport,
                                 r,
                                 poPoliciesWpConfigPersonalNameNumber,
                                 apkPolicyNumber,
                                 result);
                    break;
                case REVOKE:
                    AppLog.info(TAG, "@applyCustomizePersonalName - revoking...");
                    if (ProfileParserUtils.isKnoxApiAtLeast(36)) {
                        AppLog.info(TAG, "@applyCustomizePersonalName - This policy is deprecated in T os");
                        // Revoking on API 36 or newer makes no call and is reported as success,
                        // while APPLY on the same devices reports not supported.
                        result = 0;
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("key-name", null);
                        result = utils.setCustomResource(5, bundle);
                        AppLog.info(TAG, "@applyCustomizePersonalName = " + result);
                    }

                    reportResult(poPoliciesWpConfigPersonalNameKeyReport,
                                 r,
                                 poPoliciesWpConfigPersonalNameNumber,
                                 apkPolicyNumber,
                                 result);
                    break;
                case IDLE:
                    AppLog.info(TAG, "@applyCustomizePersonalName - do nothing");
                    poPoliciesWpConfigPersonalNameKeyReport = this.categoryReport.getKeyReport(PO_POLICIES_WP_CONFIG_PERSONAL_NAME);
                    break;
            }
            // The report is stored only when non-null. Both the cleared report on the
            // not-supported path and a missing IDLE report leave the entry written earlier in
            // place.
            if (poPoliciesWpConfigPersonalNameKeyReport != null) {
                this.categoryReport.setKeyReport(PO_POLICIES_WP_CONFIG_PERSONAL_NAME, poPoliciesWpConfigPersonalNameKeyReport);
            }

            KPUConstants.OPERATION poPoliciesWpConfigWpNameOP = operations.get(PO_POLICIES_WP_CONFIG_WP_NAME);
            KeyReport poPoliciesWpConfigWpNameKeyReport = new KeyReport();
            r = DeviceInfo.getContext().getResources();
            String poPoliciesWpConfigWpNameNumber = ReportManager.getInstance().getTitleForApiKey(PO_POLICIES_WP_CONFIG_WP_NAME);
            apkPolicyNumber = r.getString(R.string.profile_policies_title);

            switch (poPoliciesWpConfigWpNameOP) {
                case APPLY:
                    // Gated like the personal name: not supported on API 36 or newer, -3 at level
                    // 28 or lower, otherwise the name is sent with resource type 4.
                    if (ProfileParserUtils.isKnoxApiAtLeast(36)) {
                        AppLog.info(TAG, "@applyCustomizeWorkProfileName - This policy is deprecated in T os");
                        reportNotSupported(PO_POLICIES_WP_CONFIG_WP_NAME,
                                           poPoliciesWpConfigWpNameNumber,
                                           apkPolicyNumber);
                        // keep the report stored by reportNotSupported
                        poPoliciesWpConfigWpNameKeyReport = null;
                        break;
                    }
                    String workProfileName;
                    if (EnterpriseDeviceManager.getAPILevel() <= 28) {
                        AppLog.info(TAG, "@applyCustomizeWorkProfileName - Knox version below 3.4");
                        result = -3;
                    } else {
                        workProfileName = containerPolicy.getWorkProfileName();
                        AppLog.info(TAG, "@applyCustomizeWorkProfileName - applying...");

                        if (TextUtils.isEmpty(workProfileName)) {
                            workProfileName = null;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("key-name", workProfileName);
                        result = utils.setCustomResource(4, bundle);
                        AppLog.info(TAG, "@applyCustomizeWorkProfileName =" + result);
                    }

                    reportResult(poPoliciesWpConfigWpNameKeyReport,
                                 r,
                                 poPoliciesWpConfigWpNameNumber,
                                 apkPolicyNumber,
                                 result);
                    break;
                case REVOKE:
                    AppLog.info(TAG, "@applyCustomizeWorkProfileName - revoking...");
                    if (ProfileParserUtils.isKnoxApiAtLeast(36)) {
                        AppLog.info(TAG, "@applyCustomizeWorkProfileName - This policy is deprecated in T os");
                        result = 0;
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("key-name", null);
                        result = utils.setCustomResource(4, bundle);
                        AppLog.info(TAG, "@applyCustomizeWorkProfileName = " + result);
                    }

                    reportResult(poPoliciesWpConfigWpNameKeyReport,
                                 r,
                                 poPoliciesWpConfigWpNameNumber,
                                 apkPolicyNumber,
                                 result);
                    break;
                case IDLE:
                    AppLog.info(TAG, "@applyCustomizeWorkProfileName - do nothing");
                    poPoliciesWpConfigWpNameKeyReport = this.categoryReport.getKeyReport(
                            PO_POLICIES_WP_CONFIG_WP_NAME);
                    break;
            }
            if (poPoliciesWpConfigWpNameKeyReport != null) {
                this.categoryReport.setKeyReport(PO_POLICIES_WP_CONFIG_WP_NAME, poPoliciesWpConfigWpNameKeyReport);
            }

            KPUConstants.OPERATION poPoliciesWpConfigStoragePathOP = operations.get(PO_POLICIES_WP_CONFIG_STORAGE_PATH);
            KeyReport poPoliciesWpConfigStoragePathKeyReport = new KeyReport();
            r = DeviceInfo.getContext().getResources();
            String poPoliciesWpConfigStoragePathNumber = ReportManager.getInstance().getTitleForApiKey(PO_POLICIES_WP_CONFIG_STORAGE_PATH);
            apkPolicyNumber = r.getString(R.string.profile_policies_title);

            boolean isOwnerPath;
            switch (poPoliciesWpConfigStoragePathOP) {
                case APPLY:
                    // The storage path uses a plain level comparison against 36 and is supported
                    // only at 36 or higher, the reverse of the two name settings.
                    if (EnterpriseDeviceManager.getAPILevel() < 36) {
                        AppLog.info(TAG, "@applyCaptureStoragePath - Knox version below 3.9");
                        result = -3;
                    } else {
                        // The boolean from the policy becomes the value of the save-to-owner
                        // restriction.
                        isOwnerPath = containerPolicy.getStoragePath();
                        AppLog.info(TAG, "@applyCaptureStoragePath - applying...");
                        result = utils.setRestriction(RESTRICTION_PROPERTY_SCREENCAPTURE_SAVE_TO_OWNER,
                                                      isOwnerPath);
                        AppLog.info(TAG, "@applyCaptureStoragePath =" + result);
                    }

                    reportResult(poPoliciesWpConfigStoragePathKeyReport,
                                 r,
                                 poPoliciesWpConfigStoragePathNumber,
                                 apkPolicyNumber,
                                 result);
                    break;
                case REVOKE:
                    // Below level 36, REVOKE reports success without a call, while APPLY reports
                    // not supported.
                    if (EnterpriseDeviceManager.getAPILevel() < 36) {
                        AppLog.info(TAG, "@applyCaptureStoragePath - Knox version below 3.9");
                        result = 0;
                    } else {
                        AppLog.info(TAG, "@applyCaptureStoragePath - revoking...");
                        result = utils.setRestriction(RESTRICTION_PROPERTY_SCREENCAPTURE_SAVE_TO_OWNER,
                                                      true);
                        AppLog.info(TAG, "@applyCaptureStoragePath = " + result);
                    }

                    reportResult(poPoliciesWpConfigStoragePathKeyReport,
                                 r,
                                 poPoliciesWpConfigStoragePathNumber,
                                 apkPolicyNumber,
                                 result);
                    break;
                case IDLE:
                    AppLog.info(TAG, "@applyCaptureStoragePath - do nothing");
                    poPoliciesWpConfigStoragePathKeyReport = this.categoryReport.getKeyReport(
                            PO_POLICIES_WP_CONFIG_STORAGE_PATH);
                    break;
            }
            if (poPoliciesWpConfigStoragePathKeyReport != null) {
                this.categoryReport.setKeyReport(PO_POLICIES_WP_CONFIG_STORAGE_PATH, poPoliciesWpConfigStoragePathKeyReport);
            }

        } else {
            AppLog.info(TAG, "@apply - not enough permissions");

            // A missing permission fails the whole category and files the error under
            // PO_POLICIES_WP_CONFIG. None of the four settings is applied or reported.
            errorReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String error = resources.getString(R.string.error_missing_permission);

            LogHelper.setErrorReport(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_CONTAINER"}, error, 13009, errorReport);
            this.categoryReport.setKeyReport(PO_POLICIES_WP_CONFIG, errorReport);
        }

        // Saved once on every path, with status already set to POLICY_FAILURE if any setting
        // failed.
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
    }

    /**
     * Maps an integer result onto the report. 0 gives status 1 with success text. -3 gives status
     * 1, policy status true and not-supported text with code 14001. Any other value gives status
     * 2, sets the category status to POLICY_FAILURE and adds the name
     * RestrictionPolicyMdmUtils.errorNames holds for that code, or null if the code is absent. So
     * -3 from a level-28 device counts as handled, not failed.
     */
    public final void reportResult(KeyReport keyReport,
                                   Resources resources,
                                   String policyNumber,
                                   String apkPolicyNumber,
                                   int result) {
        if (result == 0) {
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, policyNumber, apkPolicyNumber), 0, null));
        } else if (result == -3) {
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_not_support, policyNumber, apkPolicyNumber), 14001, null));
        } else {
            keyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, policyNumber, apkPolicyNumber), 0, RestrictionPolicyMdmUtils.errorNames.get(result)));
        }
    }

    /**
     * Builds a new report instead of filling the caller's and stores it directly under api. The
     * key is marked handled, with code 14001 and a detail saying this version or higher is not
     * supported.
     */
    public void reportNotSupported(String api, String policyNumber, String apkPolicyNumber) {
        Resources r = DeviceInfo.getContext().getResources();

        String details = r.getString(R.string.this_knox_version_or_higher_not_supported);
        String message = r.getString(R.string.policy_not_support, policyNumber, apkPolicyNumber);

        KeyReport keyReport = new KeyReport();
        keyReport.setPolicyStatus(true);
        keyReport.setReportStatus(1);
        keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 14001, details));
        this.categoryReport.setKeyReport(api, keyReport);
    }

    public final void applyAllowMoveApps(KeyReport keyReport, Resources resources, String policyNumber,
                                         String apkPolicyNumber, boolean enable) {
        AppLog.info("ContainerConfigurationPolicyMDMUtils", "@allowMoveAppsToContainer");
        boolean result;
        try {
            // Any Throwable from the call, including one from a null policy object, is logged and
            // treated as false.
            result = utils.rcpPolicy.allowMoveAppsToContainer(enable);
        } catch (Throwable e) {
            AppLog.errorWithException("ContainerConfigurationPolicyMDMUtils", e.getMessage(), e);
            result = false;
        }

        if (result) {
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, policyNumber, apkPolicyNumber), 0, null));
        } else {
            AppLog.info(TAG, "@applyAllowMoveApps - failed");

            keyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, policyNumber, apkPolicyNumber), 0, null));
        }
    }

    @Override
    public boolean hasChanges() {
        boolean restrictionChange = super.hasChanges();

        // From Android R up to below Tiramisu, re-apply move apps when the device value differs from the policy
        if (ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R) &&
            !ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            // Built here if still null, and then reused by onFinish.
            if (utils == null) {
                utils = new ContainerConfigurationPolicyMdmUtils(this.targetMode);
            }
            KPUConstants.OPERATION poPoliciesWpConfigMoveAppsOP = operations.get(PO_POLICIES_WP_CONFIG_MOVE_APPS);
            if (poPoliciesWpConfigMoveAppsOP == KPUConstants.OPERATION.IDLE) {
                boolean policyValue = containerPolicy.allowMoveApps();
                AppLog.info("ContainerConfigurationPolicyMDMUtils", "@getAllowMoveAppsToContainer");
                boolean restrictionValue;
                try {
                    restrictionValue = utils.rcpPolicy.isMoveAppsToContainerAllowed();
                } catch (Throwable e) {
                    AppLog.errorWithException("ContainerConfigurationPolicyMDMUtils", e.getMessage(), e);
                    // A failed query counts as false, so a policy value of true then forces a
                    // reapply.
                    restrictionValue = false;
                }
                if (policyValue != restrictionValue) {
                    AppLog.info(TAG, "Policy needs to be reapplied for allow move apps to container");
                    restrictionChange = true;
                    // Changing the stored operation is what sends the next onFinish into the APPLY
                    // branch for move apps.
                    this.operations.put(PO_POLICIES_WP_CONFIG_MOVE_APPS, KPUConstants.OPERATION.APPLY);
                }
            }
        }
        return restrictionChange;
    }
}
