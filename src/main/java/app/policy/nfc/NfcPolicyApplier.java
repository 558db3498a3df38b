/*
 * Applies the two NFC controls of an NfcPolicy: whether the user may change the NFC state, and
 * whether NFC is turned on. It writes per-control and summary results into the category report.
 * onResult stores both owner policies, feeds them to generateDecisionMapping and clears a stale
 * permission error, and setPolicyTargetMode registers both API keys. onFinish checks permissions
 * and NFC hardware, registers the adapter state receiver that NfcPolicyMdmUtils waits on, runs the
 * user-change control before the turn-on control, then unregisters the receiver. buildKeyReport
 * updates status, conditionalSuccess and failureMessages, which onFinish then turns into the
 * summary under doDevControlsNfcIsControlled.
 */
package app.policy.nfc;

import android.content.IntentFilter;
import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;

import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NfcPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

public class NfcPolicyApplier extends BasePolicyApplier {
    public NfcPolicy policy;
    public NfcPolicy secondaryPolicy;
    public NfcPolicyMdmUtils utils;
    /**
     * Becomes true when either control succeeds or is left unchanged. This lets a category that
     * failed on one control be summarised as a conditional success.
     */
    public boolean conditionalSuccess;
    /**
     * Holds the failure texts from buildKeyReport, appended with no separator. They are added in
     * brackets to the summary when the category fails.
     */
    public String failureMessages;

    public NfcPolicyApplier() {
        this.policy = null;
        this.secondaryPolicy = null;
        this.conditionalSuccess = false;
        this.failureMessages = "";
        this.categoryName = "NFC_POLICY_CATEGORY";
        this.initializeReport();
        // The same permission name is passed as the argument of the missing-permission error in
        // onFinish.
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_HW_CONTROL");
    }

    @Override
    public void onResult(Object generalInfo, Object secondaryInfo) {
        AppLog.info("NfcPolicyApplier", "@setPolicyData");
        this.policy = null;
        this.secondaryPolicy = null;
        if (generalInfo != null) {
            this.policy = ((BaseOwnerPolicy)generalInfo).getNfcPolicy();
        }

        if (secondaryInfo != null) {
            this.secondaryPolicy = ((BaseOwnerPolicy)secondaryInfo).getNfcPolicy();
        }

        this.generateDecisionMapping(this.policy, this.secondaryPolicy, this.categoryReport);
        // The key doDevControlsNfc only ever holds a permission error from an earlier onFinish. It
        // is dropped and the report saved at once, so that stale error does not remain.
        if (this.categoryReport.getKeyReport("doDevControlsNfc") != null) {
            this.categoryReport.removeKeyFromReport("doDevControlsNfc");
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }

        AppLog.info("NfcPolicyApplier", "@setPolicyData - set");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        // Both keys are added in every target mode, with no mode check.
        this.apiNames.add("doDevControlsNfcTurnOn");
        this.apiNames.add("doDevControlsNfcUserChange");
    }

    @Override
    public void onFinish() {
        AppLog.info("NfcPolicyApplier", "@apply");
        // A new helper is made on each run; it picks the parent or own device manager's NfcPolicy
        // from targetMode.
        this.utils = new NfcPolicyMdmUtils(this.targetMode);
        KeyReport nfcPolicyKeyReport = new KeyReport();
        Resources resources = DeviceInfo.getContext().getResources();
        String policiesFeatureTitle = resources.getString(R.string.device_policies_title);
        String resultMessage = "";
        if (this.checkOwnerPermissions()) {
            // The summary title comes from the IsControlled key, which is used only for the
            // combined report stored at the end of this branch.
            String title = ReportManager.getInstance().getTitleForApiKey("doDevControlsNfcIsControlled");
            boolean isNfcSupported;

            // The inner catch logs an Exception from the feature lookup, and the outer catch
            // silently covers any other Throwable. Both treat NFC as absent.
            try {
                try {
                    isNfcSupported = DeviceInfo.getContext().getPackageManager().hasSystemFeature("android.hardware.nfc");
                } catch (Exception e) {
                    AppLog.error("NfcPolicyApplier", e.getMessage());
                    isNfcSupported = false;
                }
            } catch (Throwable e) {
                isNfcSupported = false;
            }

            if (isNfcSupported) {
                AppLog.info("NfcPolicyMDMUtils", "@registerNFCAdapterStateChangeBroadcastReceiver");
                // The receiver is registered before either control runs, so
                // startNfcAndLockStateChange can be woken by the adapter state broadcast. It is
                // unregistered only after both controls have finished.
                NfcPolicyMdmUtils.stateChangeReceiver = new NfcPolicyMdmUtils.NfcStateChangeReceiver();
                IntentFilter filter = new IntentFilter("android.nfc.action.ADAPTER_STATE_CHANGED");
                DeviceInfo.getContext().registerReceiver(NfcPolicyMdmUtils.stateChangeReceiver, filter);
                KPUConstants.OPERATION operationNfcUserChange = this.operations.get("doDevControlsNfcUserChange");
                KeyReport keyReport = new KeyReport();
                Resources nfcUserChangeResources = DeviceInfo.getContext().getResources();
                String nfcUserChangeTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsNfcUserChange");
                String nfcUserChangePolicyTitle = nfcUserChangeResources.getString(R.string.device_policies_title);
                boolean nfcUserChangeResult;
                // Ordinal 1 applies the policy value, and 2 keeps the previous key report and
                // counts as a conditional success. 3 revokes by allowing user changes again.
                switch (operationNfcUserChange.ordinal()) {
                    case 1:
                        boolean applyNfcUserChange = this.policy.getUserChange();
                        LogHelper.logBoolean("@applyNfcUserChange : ", applyNfcUserChange, "NfcPolicyApplier");
                        nfcUserChangeResult = this.utils.allowNfcStateChange(applyNfcUserChange);
                        LogHelper.logBoolean("@applyNfcUserChange =", nfcUserChangeResult, "NfcPolicyApplier");
                        keyReport = this.buildKeyReport(nfcUserChangeResources, nfcUserChangeTitle, nfcUserChangePolicyTitle, nfcUserChangeResult);
                        break;
                    case 2:
                        AppLog.info("NfcPolicyApplier", "@applyNfcUserChange - do nothing...");
                        keyReport = this.categoryReport.getKeyReport("doDevControlsNfcUserChange");
                        this.conditionalSuccess = true;
                        break;
                    case 3:
                        AppLog.info("NfcPolicyApplier", "@applyNfcUserChange - revoking...");
                        nfcUserChangeResult = this.utils.allowNfcStateChange(true);
                        keyReport = this.buildKeyReport(nfcUserChangeResources, nfcUserChangeTitle, nfcUserChangePolicyTitle, nfcUserChangeResult);
                }

                // Stored before the turn-on control runs, because that control reuses the same
                // local variables.
                this.categoryReport.setKeyReport("doDevControlsNfcUserChange", keyReport);
                operationNfcUserChange = this.operations.get("doDevControlsNfcTurnOn");
                keyReport = new KeyReport();
                nfcUserChangeResources = DeviceInfo.getContext().getResources();
                nfcUserChangeTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsNfcTurnOn");
                nfcUserChangePolicyTitle = nfcUserChangeResources.getString(R.string.device_policies_title);
                // The turn-on control runs second. If user changes are blocked by then, startNfc
                // lifts the block briefly to switch the adapter and restores it afterwards.
                switch (operationNfcUserChange.ordinal()) {
                    case 1:
                        boolean applyDevControlsNfcTurnOn = this.policy.getTurnOn();
                        LogHelper.logBoolean("@applyNfcTurnOn : ", applyDevControlsNfcTurnOn, "NfcPolicyApplier");
                        nfcUserChangeResult = this.utils.startNfc(applyDevControlsNfcTurnOn);
                        LogHelper.logBoolean("@applyNfcTurnOn = ", nfcUserChangeResult, "NfcPolicyApplier");
                        keyReport = this.buildKeyReport(nfcUserChangeResources, nfcUserChangeTitle, nfcUserChangePolicyTitle, nfcUserChangeResult);
                        break;
                    case 2:
                        AppLog.info("NfcPolicyApplier", "@applyNfcTurnOn - do nothing...");
                        keyReport = this.categoryReport.getKeyReport("doDevControlsNfcTurnOn");
                        this.conditionalSuccess = true;
                        break;
                    case 3:
                        AppLog.info("NfcPolicyApplier", "@applyNfcTurnOn - revoking...");
                        // Revoking this control turns NFC on.
                        nfcUserChangeResult = this.utils.startNfc(true);
                        keyReport = this.buildKeyReport(nfcUserChangeResources, nfcUserChangeTitle, nfcUserChangePolicyTitle, nfcUserChangeResult);
                }

                this.categoryReport.setKeyReport("doDevControlsNfcTurnOn", keyReport);
                AppLog.info("NfcPolicyMDMUtils", "@unregisterNFCAdapterStateChangeBroadcastReceiver");
                DeviceInfo.getContext().unregisterReceiver(NfcPolicyMdmUtils.stateChangeReceiver);
                // Example: user change fails but turn-on succeeds. Status is then POLICY_FAILURE
                // and conditionalSuccess is true, so the summary gets status 1 and the
                // conditional-success text, with the failure text in brackets.
                if (this.status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                    if (this.conditionalSuccess) {
                        nfcPolicyKeyReport.setReportStatus(1);
                        resultMessage = resources.getString(R.string.policy_conditional_success, title, policiesFeatureTitle);
                    } else {
                        nfcPolicyKeyReport.setReportStatus(2);
                        resultMessage = resources.getString(R.string.policy_failure, title, policiesFeatureTitle);
                    }

                    resultMessage = ProfileParserUtils.formatBracketed(resultMessage, 0, this.failureMessages);
                    nfcPolicyKeyReport.setMessage(resultMessage);
                } else if (this.status == KPUConstants.KPU_STATUS.SUCCESS) {
                    nfcPolicyKeyReport.setReportStatus(1);
                    nfcPolicyKeyReport.setPolicyStatus(true);
                    resultMessage = resources.getString(R.string.policy_success, title, policiesFeatureTitle);
                    resultMessage = ProfileParserUtils.formatBracketed(resultMessage, 0, null);
                    nfcPolicyKeyReport.setMessage(resultMessage);
                }
            } else {
                // Missing NFC hardware counts as a success with its own message, and neither
                // control is attempted.
                AppLog.info("NfcPolicyApplier", "@apply - device does not support NFC");
                nfcPolicyKeyReport.setReportStatus(1);
                nfcPolicyKeyReport.setPolicyStatus(true);
                resultMessage = resources.getString(R.string.device_not_support_nfc);
                resultMessage = ProfileParserUtils.formatBracketed(resultMessage, 0, null);
                nfcPolicyKeyReport.setMessage(resultMessage);
            }

            this.categoryReport.setKeyReport("doDevControlsNfcIsControlled", nfcPolicyKeyReport);
        } else {
            AppLog.info("NfcPolicyApplier", "@apply - not enough permissions");
            // Neither control is attempted without the permission; the whole category is marked as
            // failed.
            nfcPolicyKeyReport.setReportStatus(2);
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String missingPermissionMessage = resources.getString(R.string.error_missing_permission);
            LogHelper.setErrorReport(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_HW_CONTROL"}, missingPermissionMessage, 13009, nfcPolicyKeyReport);
            // The permission error uses the key "doDevControlsNfc", which onResult removes on
            // the next run.
            this.categoryReport.setKeyReport("doDevControlsNfc", nfcPolicyKeyReport);
        }

        // Saved on every path.
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
    }

    /**
     * Builds the per-control key report from a boolean result. Success sets conditionalSuccess.
     * Failure sets the category status to POLICY_FAILURE and appends the plain failure text to
     * failureMessages, while the returned report holds the bracketed form.
     */
    public final KeyReport buildKeyReport(Resources resources, String nfcUserChangeTitle, String nfcUserChangePolicyTitle, boolean nfcUserChangeResult) {
        KeyReport nfcUserChangeKeyReport;
        if (nfcUserChangeResult) {
            nfcUserChangeKeyReport = KeyReport.setKeyReport(0, true, ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, nfcUserChangeTitle, nfcUserChangePolicyTitle), 0, null));
            this.conditionalSuccess = true;
        } else {
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String failureMessage = resources.getString(R.string.policy_failure, nfcUserChangeTitle, nfcUserChangePolicyTitle);
            this.failureMessages = this.failureMessages + failureMessage;
            nfcUserChangeKeyReport = KeyReport.setKeyReport(0, false, ProfileParserUtils.formatBracketed(failureMessage, 0, null));
        }

        return nfcUserChangeKeyReport;
    }
}
