/*
 * Applies the battery optimization shutdown-timer policy and records the outcome in this
 * category's report. onResult must run first: it takes the battery sub-policy from the new and old
 * owner policies, passes both to generateDecisionMapping and drops any stale permission-failure
 * entry. onFinish then reads the operation for its one key and opens, keeps or closes the shutdown
 * timer through ProfileParserUtils. reportResult turns a true/false outcome into a key report. The
 * category report is saved together with the shared status field, which any failure sets to
 * POLICY_FAILURE.
 */
package policy.battery;

import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

public class BatteryOptimizationPolicyApplier extends BasePolicyApplier {

    private static final String TAG = "BatteryOptimizationPolicyApplier";
    /**
     * policy comes from the new owner policy and secondPolicy from the old one. onResult clears
     * both and sets them again, and the apply branch of onFinish dereferences policy.
     */
    public BatteryOptimizationPolicy policy = null, secondPolicy = null;

    public BatteryOptimizationPolicyApplier(){
        this.categoryName = "BATTERY_OPTIMIZATION_POLICY_CATEGORY";
        this.initializeReport();
        // checkOwnerPermissions tests this permission in onFinish, and the same string is named in
        // the missing-permission message.
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        apiNames.add("doDevControlBatteryOptimizationIsControlled");
    }

    @Override
    public void onFinish() {
        KeyReport keyReport = LogHelper.logAndCreateReport("BatteryOptimizationPolicyApplier", "@apply");
        Resources resources = DeviceInfo.getContext().getResources();
        if (checkOwnerPermissions()) {
            AppLog.info(TAG, "@applyBatteryOptimizationPolicy");
            String apiName = "doDevControlBatteryOptimizationIsControlled";

            // The operation's ordinal picks the branch below. Any other ordinal matches no case,
            // so the new, empty shutDownTimeReport is still stored at the end.
            KPUConstants.OPERATION operation = operations.get(apiName);
            KeyReport shutDownTimeReport = new KeyReport();
            Resources resources1 = DeviceInfo.getContext().getResources();
            String title = ReportManager.getInstance().getTitleForApiKey(apiName);
            String categoryTitle = resources1.getString(R.string.device_policies_title);
            boolean result;
            // ordinal 1: apply, 2: do nothing, 3: revoke
            switch (operation.ordinal()) {
                case 1:
                    int shutDownTimerLength = policy.getShutDownTimerLength();
                    AppLog.info(TAG, "@applyBatteryOptimizationPolicy");
                    // The minimum is 600 seconds, which is ten minutes. For example, 599 fails
                    // with report status 2 and never reaches the device, while 600 goes on to open
                    // the timer.
                    if (shutDownTimerLength < 600) {
                        AppLog.info(TAG, "@applyBatteryOptimizationPolicy - failed: shutdown timer length less than 600 seconds");
                        shutDownTimeReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        String message = resources1.getString(R.string.policy_failure,
                                title, categoryTitle);
                        shutDownTimeReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, resources1.getString(R.string.battery_opt_shutdown_time_less_than_ten_minutes)));
                    } else {
                        // Opens the shutdown timer with the configured length. The boolean it
                        // returns decides between the success and failure report.
                        result = ProfileParserUtils.handleShutdownForBatteryOptimization(BatteryOptimizationPolicy.ShutdownEvent.OPEN_SHUT_DOWN, shutDownTimerLength);
                        AppLog.info(TAG, "@applyBatteryOptimizationPolicy = " + result);
                        reportResult(shutDownTimeReport, resources1, title, categoryTitle, result);
                    }
                    break;
                case 2:
                    AppLog.info(TAG, "@applyBatteryOptimizationPolicy - do nothing...");
                    // Reuses the key report already stored, so the saved report for this key stays
                    // as it was.
                    shutDownTimeReport = categoryReport.getKeyReport(apiName);
                    break;
                case 3:
                    // Closes the shutdown timer, passing 0 as the length. The outcome is reported
                    // the same way as an apply.
                    result = ProfileParserUtils.handleShutdownForBatteryOptimization(BatteryOptimizationPolicy.ShutdownEvent.CLOSE_SHUT_DOWN, 0);
                    AppLog.info(TAG, "@applyBatteryOptimizationPolicy - revoking...");
                    reportResult(shutDownTimeReport, resources1, title, categoryTitle, result);
                    break;
            }
            // Runs for every branch, so each run overwrites the entry under the API key.
            categoryReport.setKeyReport(apiName, shutDownTimeReport);
        } else {
            AppLog.info(TAG, "@apply - not enough permissions");
            keyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String errorMsg = resources.getString(R.string.error_missing_permission);
            LogHelper.setReportMessage(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM"}, errorMsg, 13009, keyReport);
            // The permission failure is filed under "doDevControlBatteryOptimization" instead of
            // the API key. onResult removes this entry on the next policy update.
            categoryReport.setKeyReport("doDevControlBatteryOptimization", keyReport);
        }
        // status is the inherited field. It is set to POLICY_FAILURE only on the failure paths in
        // this method and in reportResult; otherwise it keeps its earlier value.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public void onResult(Object newPolicy, Object oldPolicy) {
        AppLog.info(TAG, "@setPolicyData");
        this.policy = null;
        this.secondPolicy = null;
        if (newPolicy != null) {
            this.policy = ((BaseOwnerPolicy) newPolicy).getBatteryOptimizationPolicy();
        }
        if (oldPolicy != null) {
            this.secondPolicy = ((BaseOwnerPolicy) oldPolicy).getBatteryOptimizationPolicy();
        }
        // The decision mapping compares the new and old sub-policies, either of which may be null,
        // and fills the per-key operations that onFinish reads.
        generateDecisionMapping(this.policy, this.secondPolicy, categoryReport);
        // If a permission-failure entry is left from an earlier run, removes it and saves the
        // report again at once, so it no longer appears.
        if (categoryReport.getKeyReport("doDevControlBatteryOptimization") != null) {
            categoryReport.removeKeyFromReport("doDevControlBatteryOptimization");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        AppLog.info(TAG, "@setPolicyData - set");
    }

    /**
     * On success, sets report status 1 and policy status true. On failure, sets report status 2
     * and moves the shared status to POLICY_FAILURE. Both messages are formatted with code 0 and
     * no bracketed detail.
     */
    public final void reportResult(KeyReport report, Resources resources, String title, String categoryTitle, boolean result) {
        if (result) {
            report.setReportStatus(1);
            report.setPolicyStatus(true);
            String message = resources.getString(R.string.policy_success, title, categoryTitle);
            report.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
        } else {
            report.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String message = resources.getString(R.string.policy_failure, title, categoryTitle);
            report.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
        }
    }
}
