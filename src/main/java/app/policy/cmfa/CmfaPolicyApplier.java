/*
 * Applies a CMFA setting from policy data and records the outcome in a per-category report.
 * onResult stores the CMFA sections of both policy objects and runs generateDecisionMapping on
 * them. setPolicyTargetMode registers the one API name whose operation onFinish reads. onFinish
 * checks the required permission, the device kind and the enterprise API level, then uses
 * CmfaPolicyUtils either to enable a profile read from an asset or to disable CMFA. It writes a
 * KeyReport under the method key and saves the category report at the end of every call.
 */
package app.policy.cmfa;

import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.cmfa.CMFAPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

public class CmfaPolicyApplier extends BasePolicyApplier {

    private static final String TAG = "CMFAPolicyApplier";
    private static final String PO_CMFA = "poCMFA";
    private static final String PO_CMFA_METHOD = "poCMFAMethod";
    private static final String CMFA_CATEGORY = "CMFA_CATEGORY";

    /**
     * onFinish assigns this only on the path where the API level is 33 or higher, creating a new
     * instance on each such call.
     */
    public CmfaPolicyUtils utils;
    public CMFAPolicy cmfaPolicy = null;
    public CMFAPolicy ownerPolicy = null;

    public CmfaPolicyApplier() {
        this.categoryName = CMFA_CATEGORY;
        initializeReport();
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_SECURITY");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        apiNames.add(PO_CMFA_METHOD);
    }

    @Override
    public void onResult(Object ownerPolicyObj, Object policyObject) {
        AppLog.info(TAG, "@setPolicyData");
        // Both fields are cleared first, so a null argument leaves the field null rather than
        // keeping a section from an earlier call.
        cmfaPolicy = null;
        ownerPolicy = null;

        if (ownerPolicyObj != null) {
            // The section from the first argument is the one onFinish later applies; the other
            // section is used here only for the decision mapping.
            cmfaPolicy = ((BaseOwnerPolicy) ownerPolicyObj).getCMFAPolicy();
        }

        if (policyObject != null) {
            ownerPolicy = ((BaseOwnerPolicy) policyObject).getCMFAPolicy();
        }

        generateDecisionMapping(cmfaPolicy, ownerPolicy, this.categoryReport);

        // An entry under the category key is removed and the report is saved at once, so the
        // stored report loses it even if onFinish never runs.
        if (this.categoryReport.getKeyReport(CMFA_CATEGORY) != null) {
            this.categoryReport.removeKeyFromReport(CMFA_CATEGORY);
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
        }

        AppLog.info(TAG, "@setPolicyData - set");
    }

    @Override
    public void onFinish() {
        // errorReport is filled and stored only when the permission check fails.
        KeyReport errorReport = LogHelper.startReport(TAG, "@apply");
        Resources resources = DeviceInfo.getContext().getResources();

        if (checkOwnerPermissions()) {
            KPUConstants.OPERATION poCMFAOP = this.operations.get(PO_CMFA_METHOD);
            KeyReport poCMFAKeyReport = new KeyReport();
            Resources r = DeviceInfo.getContext().getResources();
            String poCMFANumber = ReportManager.getInstance().getTitleForApiKey(PO_CMFA_METHOD);
            String apkPolicyNumber = r.getString(R.string.profile_policies_title);

            // Devices detected as lite get report status 1 and policy status true with a
            // not-supported message and code 0. The policy counts as handled with no CMFA call.
            // The report is saved here and again at the end.
            if (ProfileParserUtils.isSepLite(DeviceInfo.getContext(), true)) {
                AppLog.info(TAG, "@apply - CMFA policy is not supported for One UI Core devices");
                poCMFAKeyReport.setReportStatus(1);
                poCMFAKeyReport.setPolicyStatus(true);
                poCMFAKeyReport.setMessage(ProfileParserUtils.formatBracketed(r.getString(R.string.error_sep_lite_not_supported), 0, null));
                this.categoryReport.setKeyReport(PO_CMFA_METHOD, poCMFAKeyReport);
                ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
            } else if (EnterpriseDeviceManager.getAPILevel() >= 33) {
                utils = new CmfaPolicyUtils(this.targetMode);

                CMFAPolicy newCMFAPolicy = cmfaPolicy;
                String cmfaMethod = null;
                switch (poCMFAOP) {
                    case APPLY:
                        AppLog.info(TAG, "@applyCMFA - applying...");

                        // The method string is used as an asset file path. A null method makes
                        // setCmfaProfile return 2, which reportResult records as a failure.
                        cmfaMethod = newCMFAPolicy.getCMFAMethod();
                        int resultCMFAMethod = utils.setCmfaProfile(cmfaMethod);
                        reportResult(poCMFAKeyReport, r, poCMFANumber, apkPolicyNumber, resultCMFAMethod);

                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@applyCMFA - revoking...");
                        // setCmfaProfile treats "NONE" as a request to disable CMFA instead of
                        // reading an asset.
                        cmfaMethod = "NONE";
                        resultCMFAMethod = utils.setCmfaProfile(cmfaMethod);
                        reportResult(poCMFAKeyReport, r, poCMFANumber, apkPolicyNumber, resultCMFAMethod);

                        break;
                    case IDLE:
                        AppLog.info(TAG, "@applyCMFA - do nothing");
                        // IDLE keeps the report the key already holds. If none is stored, the null
                        // check below leaves the category report unchanged.
                        poCMFAKeyReport = this.categoryReport.getKeyReport(PO_CMFA_METHOD);

                        break;
                }

                if (poCMFAKeyReport != null) {
                    this.categoryReport.setKeyReport(PO_CMFA_METHOD, poCMFAKeyReport);
                }
            } else {
                AppLog.info(TAG, "@applyCMFA - Knox version below 3.7 !!!");
                poCMFAKeyReport.setMessage(ProfileParserUtils.formatBracketed(r.getString(R.string.policy_not_support, poCMFANumber, apkPolicyNumber), 14001, null));
                poCMFAKeyReport.setReportStatus(1);
                poCMFAKeyReport.setPolicyStatus(true);
                this.categoryReport.setKeyReport(PO_CMFA_METHOD, poCMFAKeyReport);
            }
        } else {
            AppLog.info(TAG, "@apply - not enough permissions");

            errorReport.setReportStatus(2);
            // A missing permission fails the whole category, and the error is filed under PO_CMFA
            // rather than the method key.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String error = resources.getString(R.string.error_missing_permission);

            LogHelper.setErrorReport(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_SECURITY"}, error, 13009, errorReport);
            this.categoryReport.setKeyReport(PO_CMFA, errorReport);
        }

        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
    }

    /**
     * A result of 0 marks the key successful. Any other value sets report status 2, sets the
     * shared status to POLICY_FAILURE and looks up the code in CmfaPolicyUtils.resultMessages. For
     * example, 3 gives RESULT_CODE_FAIL_PERMISSION_ERROR, while a code outside 0 to 3 gives null
     * as the detail.
     */
    public final void reportResult(KeyReport poCMFAKeyReport, Resources r, String poCMFANumber, String apkPolicyNumber, int resultCMFAMethod) {
        String result;
        String errorName = null;
        if (resultCMFAMethod == 0) {
            poCMFAKeyReport.setReportStatus(1);
            poCMFAKeyReport.setPolicyStatus(true);
            result = r.getString(R.string.policy_success, poCMFANumber, apkPolicyNumber);
        } else {
            poCMFAKeyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            result = r.getString(R.string.policy_failure, poCMFANumber, apkPolicyNumber);
            errorName = CmfaPolicyUtils.resultMessages.get(resultCMFAMethod);
        }
        poCMFAKeyReport.setMessage(ProfileParserUtils.formatBracketed(result, 0, errorName));
    }
}
