/*
 * Enables, keeps or disables the custom reboot banner for a device policy and records the result
 * in the banner category report. setPolicyTargetMode fixes the target mode and API key. onResult
 * loads this owner's and the other owner's banner policy and builds the decision mapping. onFinish
 * acts on the chosen operation through BannerPolicyMdmUtils; it reads policy when applying, so
 * onResult must come first. The category report is saved at the end of every onFinish, even when
 * nothing was changed.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.banner;

import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BannerPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

public class BannerPolicyApplier extends BasePolicyApplier {
    public BannerPolicy otherPolicy = null;
    public BannerPolicy policy = null;
    public BannerPolicyMdmUtils mdmUtils;

    public BannerPolicyApplier() {
        categoryName = "BANNER_POLICY_CATEGORY";
        initializeReport();

        // add required permissions to process this category policy
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_SECURITY");
    }

    // sets this owner's and the other owner's banner policy data
    @Override
    public void onResult(Object me, Object other) {
        AppLog.info("BannerPolicyApplier", "@setPolicyData");
        // Cleared first, so an absent owner object leaves null rather than an earlier policy.
        policy = null;
        otherPolicy = null;

        if(me != null)
            policy = ((BaseOwnerPolicy)me).getBannerPolicy();

        if(other != null)
            otherPolicy = ((BaseOwnerPolicy)other).getBannerPolicy();

        generateDecisionMapping(policy, otherPolicy, categoryReport);
        // Removes the missing-permission entry that onFinish writes under this key and saves the
        // report again.
        if (categoryReport.getKeyReport("doDevControlsBanner") != null) {
            categoryReport.removeKeyFromReport("doDevControlsBanner");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        AppLog.info("BannerPolicyApplier", "@setPolicyData - set");
    }

    // sets the target mode and the api keys to process
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        // The operation is looked up under this key, but the result is written under
        // doDevControlsBannerIsControlled.
        apiNames.add("doDevControlsBannerMessage");
    }

    // method to perform the actual policy applying
    @Override
    public void onFinish() {
        AppLog.info("BannerPolicyApplier", "@apply");
        mdmUtils = new BannerPolicyMdmUtils(targetMode);
        if(checkOwnerPermissions()) {
            // If the permission check passes but isDoOrWpcodMode is false, no key report is
            // written and the report is only saved below with the current status.
            if (isDoOrWpcodMode()) {
                KPUConstants.OPERATION operation = operations.get("doDevControlsBannerMessage");
                KeyReport keyReport = new KeyReport();
                Resources resource = DeviceInfo.getContext().getResources();
                // This local String holds message text and shadows the status field, so the
                // overall result has to be set through this.status.
                String status;
                String policyTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsBannerIsControlled");
                String appName = resource.getString(R.string.device_policies_title);
                // Ordinals 1, 2 and 3 are apply, idle and revoke; any other ordinal leaves the
                // fresh empty keyReport, which is still stored below.
                switch (operation.ordinal()) {
                    case 1: // apply
                        AppLog.info("BannerPolicyApplier", "@allowCustomRebootBanner");
                        String bannerMesage = policy.getBannerMessage();
                        // The enabled flag is passed straight through, so a disabled policy also
                        // turns the banner off in the apply branch.
                        boolean policyStatus = policy.isPolicyEnabled();
                        if (mdmUtils.setEnableRebootBanner(policyStatus,bannerMesage)) {
                            status = resource.getString(R.string.policy_success, policyTitle, appName);
                            keyReport = KeyReport.setKeyReport(1, true, ProfileParserUtils.formatBracketed(status, 0, null));
                        } else {
                            AppLog.info("BannerPolicyApplier", "@allowCustomRebootBanner - failed");
                            status = resource.getString(R.string.policy_failure, policyTitle, appName);
                            // The failure detail is just the text false, because the helper
                            // returns only a boolean.
                            keyReport = KeyReport.setKeyReport(2, false, ProfileParserUtils.formatBracketed(status, 0, String.valueOf(false)));
                            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        }
                        break;
                    case 2: // idle
                        AppLog.info("BannerPolicyApplier", "@allowCustomRebootBanner - do nothing...");
                        // Idle writes back whatever the report already holds for the result key,
                        // without touching the device.
                        keyReport = categoryReport.getKeyReport("doDevControlsBannerIsControlled");
                        break;
                    case 3: // revoke
                        AppLog.info("BannerPolicyApplier", "@allowCustomRebootBanner - revoking...");
                        // Revoke disables the banner without looking at the other owner's policy;
                        // the helper ignores the message when disabling.
                        boolean allow = mdmUtils.setEnableRebootBanner(false, null);
                        LogHelper.logBoolean("Revoke result -> ", allow, "BannerPolicyApplier");
                        if (!allow) {
                            status = resource.getString(R.string.policy_failure, policyTitle, appName);
                            keyReport = KeyReport.setKeyReport(2, false, ProfileParserUtils.formatBracketed(status, 0, String.valueOf(false)));
                            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        } else {
                            status = resource.getString(R.string.policy_success, policyTitle, appName);
                            keyReport = KeyReport.setKeyReport(1, true, ProfileParserUtils.formatBracketed(status, 0, null));
                        }
                        break;
                }
                categoryReport.setKeyReport("doDevControlsBannerIsControlled", keyReport);
            }
        }else {
            AppLog.info("BannerPolicyApplier", "@apply - not enough permissions");
            final KeyReport keyReport = new KeyReport();
            keyReport.setReportStatus(2); // failed
            Resources resources = DeviceInfo.getContext().getResources();
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String permission = resources.getString(R.string.error_missing_permission);
            // The security permission name and error code 13009 are filled into the
            // missing-permission template; the entry goes under doDevControlsBanner, the key that
            // onResult removes.
            LogHelper.setErrorReport(resources, R.string.error_missing_permission_key, new Object[]{ "com.samsung.android.knox.permission.KNOX_SECURITY" }, permission, 13009, keyReport);
            // report the missing permission
            categoryReport.setKeyReport("doDevControlsBanner", keyReport);
        }
        // save the category report with its status
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }
}
