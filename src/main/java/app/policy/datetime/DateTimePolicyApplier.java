/*
 * Applies, revokes or only reports the device date-and-time change restriction, and records the
 * outcome in a category report. onResult must run before onFinish: it stores the new and previous
 * policy, builds the decision mapping and drops any stale permission-error entry. onFinish takes
 * the operation for the single API key, calls the date-time helper and stores a key report. Each
 * failure sets the shared status to POLICY_FAILURE, and that status is saved with the category
 * report.
 */
package app.policy.datetime;

import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.util.LogHelper;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.datetime.DateTimePolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

public class DateTimePolicyApplier extends BasePolicyApplier {

    private static final String LOG_TAG = "DateTimePolicyApplier";

    public DateTimePolicy policy = null;
    public DateTimePolicy oldPolicy = null;
    public DateTimePolicyMdmUtils mdmUtils = null;
    public Resources resources;

    public DateTimePolicyApplier() {
        super();
        categoryName = "DATE_TIME_CATEGORY";
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_DATE_TIME");
        resources = DeviceInfo.getContext().getResources();
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode){
        // The API key is registered only in DO or WPCOD mode; onFinish looks up its operation
        // under the same name.
        this.targetMode = mode;
        if(isDoOrWpcodMode()){
            apiNames.add("doDateTimeChangeIsAllowed");
        }
    }

    @Override
    public void onResult(Object info, Object old_info) {
        // Both fields are reset first, so a null argument clears data left from an earlier call
        // instead of keeping it.
        policy = null;
        oldPolicy = null;
        if (info != null) {
            policy = ((BaseOwnerPolicy)info).getDateTimePolicy();
        }
        if (old_info != null) {
            oldPolicy = ((BaseOwnerPolicy)old_info).getDateTimePolicy();
        }
        generateDecisionMapping(policy, oldPolicy, categoryReport);

        // Removes the entry written by the missing-permission branch of onFinish, so an earlier
        // permission error does not survive new policy data, and saves the report at once.
        if (categoryReport.getKeyReport("doDateTimeChange") != null) {
            categoryReport.removeKeyFromReport("doDateTimeChange");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        AppLog.debug(LOG_TAG, "@setPolicyData - set");
    }


    @Override
    public void onFinish() {
        AppLog.debug(LOG_TAG, "@apply");
        // A fresh helper is built on each run, so it always uses the current target mode.
        mdmUtils = new DateTimePolicyMdmUtils(targetMode);
        if (checkOwnerPermissions()) {
            String apiKey = "doDateTimeChangeIsAllowed";

            KPUConstants.OPERATION operation = operations.get(apiKey);
            // Default report for apply and revoke; in the report-only case it is replaced by
            // whatever entry the category report already holds.
            KeyReport apiReport = LogHelper.newKeyReport(0);
            String apiTitle = ReportManager.getInstance().getTitleForApiKey(apiKey);
            // This local title shadows the categoryName field only for message text; the save at
            // the end of the method still uses the field.
            String categoryName = resources.getString(R.string.device_policies_title);
            boolean dateTimeChangeEnabled;
            // 1: apply, 2: report only, 3: revoke
            switch (operation.ordinal()) {
                case 1:{
                    AppLog.debug(LOG_TAG, "@setDateTimeChangeEnabled - applying...");
                    // Requires policy to have been set by onResult, because apply reads the
                    // allowed flag from it.
                    dateTimeChangeEnabled = policy.getAllowDateTimeChange();

                    boolean policyStatus = mdmUtils.setDateTimeChangeEnabled(dateTimeChangeEnabled);
                    if (policyStatus) {
                        // Report status 1 marks success and 2 marks failure, the same way
                        // throughout this file.
                        apiReport.setReportStatus(1);
                        apiReport.setPolicyStatus(true);

                        apiReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, apiTitle, categoryName),  0,
                                null));
                    }
                    else {
                        AppLog.debug(LOG_TAG, "@setDateTimeChangeEnabled - failed");
                        apiReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                        // The failure detail is the returned flag as text, so the bracketed suffix
                        // always reads false.
                        apiReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, categoryName),
                                0, String.valueOf(policyStatus)));
                    }
                    break;
                }
                case 3:{
                    AppLog.debug(LOG_TAG, "@setDateTimeChangeEnabled - revoking...");
                    // Revoking re-enables date and time changes; the flag stored here is the
                    // helper's success value, not a policy setting.
                    dateTimeChangeEnabled = mdmUtils.setDateTimeChangeEnabled(true);
                    LogHelper.logWithFlag("Revoke status -> ", dateTimeChangeEnabled, LOG_TAG);
                    if (dateTimeChangeEnabled) {
                        apiReport.setReportStatus(1);
                        apiReport.setPolicyStatus(true);

                        apiReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, apiTitle, categoryName), 0, null));
                    }
                    else {
                        apiReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                        apiReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, categoryName),
                                0, String.valueOf(false)));
                    }
                    break;
                }
                case 2:{
                    AppLog.debug(LOG_TAG, "@setDateTimeChangeEnabled - do nothing...");
                    // May be null if no entry exists yet; in that case the null check below leaves
                    // the category report untouched.
                    apiReport = categoryReport.getKeyReport(apiKey);
                    break;
                }
            }
            if (apiReport != null) {
                categoryReport.setKeyReport(apiKey, apiReport);
            }

        } else {
            AppLog.debug(LOG_TAG, "@apply - not enough permissions");

            // Written under doDateTimeChange rather than the API key, because that is the entry
            // onResult removes on the next policy update.
            KeyReport report = new KeyReport();
            String permission = "com.samsung.android.knox.permission.KNOX_DATE_TIME";
            report.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String message = resources.getString(R.string.error_missing_permission);
            // The missing permission name and error code 13009 are passed to the formatter, which
            // fills this report's message.
            LogHelper.setFormattedMessage(resources,
                    R.string.error_missing_permission_key,
                    new Object[]{permission},
                    message, 13009, report);
            categoryReport.setKeyReport("doDateTimeChange", report);
        }
        // The report is saved on every path, with status unchanged unless a failure above set
        // POLICY_FAILURE.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }
}
