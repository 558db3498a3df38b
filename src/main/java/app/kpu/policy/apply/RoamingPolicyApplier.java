/*
 * Pushes two roaming settings, data roaming and voice-call roaming, to the device and records one
 * outcome per setting in a category report. onResult must run before onFinish. onResult takes the
 * roaming part of the primary and fallback owner policies, passes both to generateDecisionMapping
 * with the category report, and drops any leftover permission-failure entry. onFinish then checks
 * owner permissions and, for each setting key, acts on the operation stored in the operations map
 * through a freshly built RestrictionPolicyMdmUtils. reportResult turns each boolean outcome into
 * a key report, and the report is saved with the accumulated status.
 */
package app.kpu.policy.apply;

import android.content.res.Resources;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.RoamingPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

public class RoamingPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "RoamingPolicyApplier";

    /**
     * Roaming part of the primary owner policy, or null when onResult received none; the APPLY
     * branches of onFinish read it.
     */
    public RoamingPolicy policy = null;
    /**
     * Roaming part of the fallback owner policy, or null; it is used only as an argument to
     * generateDecisionMapping.
     */
    public RoamingPolicy fallbackPolicy = null;
    /**
     * Replaced on every onFinish call, so it always carries the target mode that is current at
     * that time.
     */
    public RestrictionPolicyMdmUtils api;

    public RoamingPolicyApplier() {
        // The category name is set before initializeReport is called, and it is the key under
        // which every save in this class stores the report.
        this.categoryName = "ROAMING_POLICY_CATEGORY";
        this.initializeReport();

        // checkOwnerPermissions in onFinish tests this permission, and the insufficient-permission
        // error message names it.
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_ROAMING");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;

        // These two keys are the ones onFinish looks up in the operations map, one per setting.
        this.apiNames.add("doDevControlsDataRoamingUserChange");
        this.apiNames.add("doDevControlsVoiceCallUserChange");
    }

    @Override
    public void onResult(Object policy, Object fallbackPolicy) {
        AppLog.info(TAG, "@setPolicyData");

        // Both fields are cleared first, so a null argument removes a policy left over from an
        // earlier call instead of keeping it.
        this.policy = null;
        this.fallbackPolicy = null;
        if (policy != null) this.policy = ((BaseOwnerPolicy) policy).getRoamingPolicy();
        if (fallbackPolicy != null) this.fallbackPolicy = ((BaseOwnerPolicy) fallbackPolicy).getRoamingPolicy();

        generateDecisionMapping(this.policy, this.fallbackPolicy, this.categoryReport);

        // "doDevControlsDataRoaming" is the key the permission-failure branch of onFinish writes;
        // removing it and saving at once keeps an earlier failure from staying in the new report.
        if (this.categoryReport.getKeyReport("doDevControlsDataRoaming") != null) {
            this.categoryReport.removeKeyFromReport("doDevControlsDataRoaming");
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }

        AppLog.info(TAG, "@setPolicyData - set");
    }

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");

        // The API wrapper is rebuilt here so it picks up any target mode set since the last run.
        this.api = new RestrictionPolicyMdmUtils(this.targetMode);
        KPUConstants.OPERATION operation;
        KeyReport keyReport = new KeyReport();

        // GET COMMON VALUES
        Resources resources = DeviceInfo.getContext().getResources();

        // If the permission check fails, neither setting is touched and only a single failure
        // entry is written.
        if (checkOwnerPermissions()) {
            boolean result;

            // Apply rule for "doDevControlsDataRoamingUserChange"
            AppLog.info(TAG, "@applyRoamingDataChange");

            // The map needs an entry for this key, because a switch on a null enum throws
            // NullPointerException.
            operation = this.operations.get("doDevControlsDataRoamingUserChange");
            keyReport = new KeyReport();
            resources = DeviceInfo.getContext().getResources();
            String title = ReportManager.getInstance().getTitleForApiKey("doDevControlsDataRoamingUserChange");
            String policyTitle = resources.getString(R.string.device_policies_title);
            switch (operation) {
                case APPLY:
                    // APPLY reads this.policy, so onResult must have supplied a non-null primary
                    // policy.
                    boolean droamingDataChange = this.policy.getDataChange();
                    LogHelper.logBoolean("@applyRoamingDataChange : ", droamingDataChange, TAG);
                    result = this.api.setRoamingData(droamingDataChange);
                    LogHelper.logBoolean("@applyRoamingDataChange = ", result, TAG);
                    reportResult(keyReport, resources, title, policyTitle, result);
                    break;
                case IDLE:
                    AppLog.info(TAG, "@applyRoamingDataChange - do nothing...");
                    // IDLE keeps the key report from the previous run unchanged and calls no
                    // device API.
                    keyReport = this.categoryReport.getKeyReport("doDevControlsDataRoamingUserChange");
                    break;
                case REVOKE:
                    AppLog.info(TAG, "@applyRoamingDataChange - revoking...");
                    // REVOKE always passes true, whatever the policy held.
                    result = this.api.setRoamingData(true);
                    reportResult(keyReport, resources, title, policyTitle, result);
                    break;
                default:
                    break;
            }

            // The key report is stored even when IDLE found no earlier entry.
            this.categoryReport.setKeyReport("doDevControlsDataRoamingUserChange", keyReport);

            // Apply rule for "doDevControlsVoiceCallUserChange"
            AppLog.info(TAG, "@applyRoamingCallChange");

            operation = this.operations.get("doDevControlsVoiceCallUserChange");
            keyReport = new KeyReport();
            resources = DeviceInfo.getContext().getResources();
            title = ReportManager.getInstance().getTitleForApiKey("doDevControlsVoiceCallUserChange");
            policyTitle = resources.getString(R.string.device_policies_title);
            switch (operation) {
                case APPLY:
                    boolean droamingCallChange = this.policy.getVoiceChange();
                    LogHelper.logBoolean("@applyRoamingCallChange : ", droamingCallChange, TAG);
                    result = this.api.setRoamingVoiceCalls(droamingCallChange);
                    LogHelper.logBoolean("@applyRoamingCallChange = ", result, TAG);
                    reportResult(keyReport, resources, title, policyTitle, result);
                    break;
                case IDLE:
                    AppLog.info(TAG, "@applyRoamingCallChange - do nothing...");
                    keyReport = this.categoryReport.getKeyReport("doDevControlsVoiceCallUserChange");
                    break;
                case REVOKE:
                    AppLog.info(TAG, "@applyRoamingCallChange - revoking...");
                    result = this.api.setRoamingVoiceCalls(true);
                    reportResult(keyReport, resources, title, policyTitle, result);
                    break;
                default:
                    break;
            }
            this.categoryReport.setKeyReport("doDevControlsVoiceCallUserChange", keyReport);
        }
        else {
            AppLog.info(TAG, "@apply - not enough permissions");
            // Report status 2 is the same code reportResult sets for a failed call.
            keyReport.setReportStatus(2);

            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String insufficientPermissionsMsg = resources.getString(R.string.error_missing_permission);
            // The permission name is passed as the format argument for the error text, and 13009
            // is stored with it in the key report.
            LogHelper.setErrorReport(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_ROAMING"}, insufficientPermissionsMsg, 13009, keyReport);

            // The failure entry is written under the bare setting key, not the per-setting keys,
            // and the next onResult removes it.
            this.categoryReport.setKeyReport("doDevControlsDataRoaming", keyReport);
        }

        // Save the category report
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
    }

    /**
     * A true result gives report status 1 with policy status true and the success message. A false
     * result gives report status 2, sets the applier status to POLICY_FAILURE and uses the failure
     * message. Success never resets the status, so if data roaming fails and voice succeeds, the
     * saved status is still POLICY_FAILURE.
     */
    public final void reportResult(KeyReport keyReport, Resources resources, String title, String policyTitle, boolean result)
    {
        String message;
        if (result) {
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            message = resources.getString(R.string.policy_success, title, policyTitle);
        }
        else {
            keyReport.setReportStatus(2);
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            message = resources.getString(R.string.policy_failure, title, policyTitle);
        }
        // Title and policy title are formatted into the message before it is wrapped by
        // formatBracketed.
        keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
    }
}
