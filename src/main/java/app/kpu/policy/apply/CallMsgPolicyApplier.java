/*
 * Applies the messaging part of an owner policy to the device: an RCS switch, a disclaimer text,
 * and block lists with exception patterns for incoming and outgoing calls and SMS. Each key is
 * driven by its entry in the inherited operations map: apply, revoke or idle. onResult must run
 * before onFinish, because it stores the current and previous messaging policies that onFinish
 * dereferences and passes them to generateDecisionMapping. setPolicyTargetMode supplies the
 * targetMode that onFinish hands to a new PhoneRestrictionPolicyWrapper. onFinish checks
 * permissions, applies the RCS and disclaimer keys, then calls applyControls first for calls and
 * then for SMS. Every outcome is written into categoryReport, and status, kpuStatus,
 * partialSuccess and failureDetails gather failures across sub-policies until the whole category
 * report is saved.
 */
package app.kpu.policy.apply;

import android.content.res.Resources;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.CallMsgPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

/**
 * Relies on members it does not declare and inherits from BasePolicyApplier: categoryName,
 * categoryReport, operations, status, targetMode, apiNames and requiredPermissions. Two status
 * values are kept apart. The inherited status covers the whole category and is what gets saved.
 * kpuStatus covers only the block-list controls of the current applyControls pass.
 */
public class CallMsgPolicyApplier
        extends BasePolicyApplier {

    /**
     * Log tag passed to AppLog and LogHelper. The per-number catch blocks log under their own
     * literal tag instead.
     */
    private static final String TAG = "CallMsgPolicyApplier";

    /**
     * Recreated at the start of every onFinish from targetMode. applyControls and
     * applyOutgoingCallControls read it, so they only work after onFinish has assigned it. Clear
     * operations go through the wrapper's int-returning methods. Per-number additions call its
     * phoneRestrictionPolicy field directly and turn the boolean or exception into a code
     * themselves.
     */
    public PhoneRestrictionPolicyWrapper phonePolicy;

    /**
     * Set by onResult from the current owner policy and null when that policy object is null. The
     * apply branches dereference it without a null check.
     */
    public CallMsgPolicy currentPolicy;
    /**
     * Read only in the apply branches of the block controls, to decide whether a list held from
     * the previous policy must be cleared before the new entries are added. It may be null.
     */
    public CallMsgPolicy previousPolicy;

    /**
     * Starts at SUCCESS and is switched to POLICY_FAILURE by any failing block control or revoke.
     * The summary switch at the end of applyControls reads it to pick between the failure and
     * success messages for doCallControls or doMsgControls.
     */
    public KPUConstants.KPU_STATUS kpuStatus = KPUConstants.KPU_STATUS.SUCCESS;

    /**
     * Becomes true once any block control in the pass succeeds, fully revokes, or is reported as
     * unsupported. When kpuStatus is POLICY_FAILURE, this flag selects report status 1 with the
     * conditional-success text instead of status 2 with the failure text.
     */
    public boolean partialSuccess = false;
    /**
     * Accumulates the failure text of every block control in the pass, together with any no-voice
     * explanation. The summary key of applyControls places it in brackets after its message, both
     * on success and on failure.
     */
    public String failureDetails = "";

    /**
     * Everything here runs once per instance. categoryName is the key passed to
     * saveReportWithCategory, both in onFinish and when onResult removes the stale permission
     * entry.
     */
    public CallMsgPolicyApplier() {
        categoryName = "CALLMSG_CATEGORY";

        // initialize report
        initializeReport();

        // The same permission string is quoted in the missing-permission failure message built by
        // onFinish, so a change here should be mirrored there.
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION");
    }

    // logic and mapping of api functions
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        // Stored so that onFinish can build PhoneRestrictionPolicyWrapper with it. The six names
        // added below are the same string keys that onFinish and applyControls look up in
        // operations. The doBlock…Exception titles are fetched separately for messages but are not
        // registered here.
        targetMode = mode;
        // api list
        apiNames.add("doMsgAllowRCS");
        apiNames.add("doMsgDisclaimer");

        apiNames.add("doBlockIncomingCallRestriction");
        apiNames.add("doBlockOutgoingCallRestriction");

        apiNames.add("doBlockIncomingSMSRestriction");
        apiNames.add("doBlockOutgoingSMSRestriction");
    }

    @Override
    public void onFinish() {

        // Runs the whole category. It sets up the wrapper, checks permissions, applies each key
        // according to its operation, and saves categoryReport under categoryName with the
        // accumulated status on every path, including when the mode check fails and nothing is
        // applied.
        AppLog.info(TAG, "@apply");

        // A fresh wrapper per run, so a targetMode changed through setPolicyTargetMode takes
        // effect on the next onFinish.
        phonePolicy = new PhoneRestrictionPolicyWrapper(targetMode);

        // When this is false, no policy call is made. Only the single doCallAndMsgControls failure
        // entry is written before saving.
        boolean canContinueApply = checkOwnerPermissions();

        if (canContinueApply) {
            // Outside this mode, the method skips straight to the save with categoryReport and
            // status unchanged. Inside it, the order is RCS, then disclaimer, then call controls,
            // then SMS controls. The SMS pass resets kpuStatus, partialSuccess and failureDetails,
            // so it must stay after the call pass for each summary to reflect its own pass.
            if (isDoOrWpcodMode()) {
                // category - apply control for api
                KPUConstants.OPERATION op;
                KeyReport report;
                Resources res;
                String key;
                String policy;

                // apply apis
                // doMsgAllowRCS
                key = "doMsgAllowRCS";
                // op.ordinal() is called with no null check, so operations must hold an entry for
                // every key looked up here and in applyControls.
                op = operations.get(key);
                // Left empty and still stored under the key if the ordinal matches none of the
                // cases 1, 2 or 3.
                report = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                // Per-key title from ReportManager. Together with the device-policies title, it
                // fills the success and failure message templates in buildReport.
                String doMsgAllowRCSTitle = ReportManager.getInstance().getTitleForApiKey(key);
                String doMsgAllowRCSPolicyTitle = res.getString(R.string.device_policies_title);
                boolean applyStatus;
                int applyResult;
                // Ordinal 1 applies the current value, 3 restores the device default, and 2 keeps
                // the stored report. Any other ordinal falls through with the empty report.
                switch (op.ordinal()) {
                    case 1:
                        // apply

                        AppLog.info(TAG, "@allowRCS");

                        // The policy value is passed straight through, so false disables RCS and
                        // true enables it.
                        applyStatus = currentPolicy.isAllowRCSMessaging();
                        // The returned int goes to buildReport. 0 gives a success report with
                        // status 1. Any other code gives a failure report with status 2 and the
                        // message found for that code in
                        // PhoneRestrictionPolicyWrapper.errorMessages.
                        applyResult = phonePolicy.setRcsEnabled(applyStatus);

                        LogHelper.logValue("@allowRCS - ", applyResult, TAG);
                        // buildReport also sets status to POLICY_FAILURE for a non-zero code. It
                        // leaves kpuStatus, partialSuccess and failureDetails untouched, so RCS
                        // and disclaimer failures never affect the doCallControls or doMsgControls
                        // summaries.
                        report = buildReport(res, doMsgAllowRCSTitle, doMsgAllowRCSPolicyTitle, applyResult);
                        break;
                    case 3:
                        // revoke

                        AppLog.info(TAG, "@allowRCS - revoking...");

                        // revoke clear
                        applyResult = phonePolicy.setRcsEnabled(true);
                        // Revoke always re-enables RCS, whatever value the previous policy held.
                        report = buildReport(res, doMsgAllowRCSTitle, doMsgAllowRCSPolicyTitle, applyResult);
                        break;
                    case 2:

                        AppLog.info(TAG, "@allowRCS - do nothing...");

                        // idle
                        report = categoryReport.getKeyReport(key);
                        break;
                }
                // update report for this api
                categoryReport.setKeyReport(key, report);

                // apply apis
                // doMsgDisclaimer
                key = "doMsgDisclaimer";
                // Same structure as the RCS block, except that the apply branch validates the text
                // length before calling the wrapper.
                op = operations.get(key);
                report = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                String doMsgRoamingTitle = ReportManager.getInstance().getTitleForApiKey(key);
                String doMsgRoamingPolicyTitle = res.getString(R.string.device_policies_title);
                String disclaimer;
                // Same ordinal mapping as for RCS: 1 apply, 3 revoke, 2 keep the stored report.
                switch (op.ordinal()) {
                    case 1:
                        // apply

                        AppLog.info(TAG, "@setDisclaimerText");

                        // May be null. In that case the length below counts as 0, the check
                        // passes, and null is sent to setDisclaimerText, which is the same value
                        // the revoke branch uses.
                        disclaimer = currentPolicy.getDisclaimerText();
                        // Example: a 30-character text gives 30 and is applied, while a
                        // 31-character text gives 31 and is rejected without calling the device.
                        int disclaimerSize = (disclaimer != null) ? disclaimer.length() : 0;
                        // Rejection path: the report is filled in by hand instead of through
                        // buildReport. The break leaves only the switch, so the rejected report is
                        // still stored and both applyControls passes still run.
                        if (disclaimerSize > 30) {
                            AppLog.info(TAG, "@setDisclaimerText - size of input is more than 30 characters");

                            // Status 2 matches what buildReport uses for a failure. policyStatus
                            // is not set on this report.
                            report.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            // The failure template takes the key title and the device-policies
                            // title. The bracketed part that follows holds the long-text reason.
                            policy = res.getString(R.string.policy_failure, doMsgRoamingTitle, doMsgRoamingPolicyTitle);
                            report.setMessage(ProfileParserUtils.formatBracketed(policy, 0, res.getString(R.string.error_call_msg_long_disclaimer_text)));
                            break;
                        }

                        // 0 means success to buildReport. Any other code is looked up in
                        // PhoneRestrictionPolicyWrapper.errorMessages for the failure text.
                        applyResult = phonePolicy.setDisclaimerText(disclaimer);
                        AppLog.info(TAG, "@setDisclaimerText - applied" + applyResult);
                        report = buildReport(res, doMsgRoamingTitle, doMsgRoamingPolicyTitle, applyResult);
                        break;
                    case 3:
                        // revoke

                        AppLog.info(TAG, "@setDisclaimerText - revoking...");

                        // revoke clear
                        applyResult = phonePolicy.setDisclaimerText(null);
                        // The null argument on the line above is the revoke value. Its result code
                        // is logged, then reported through buildReport like an apply result.
                        AppLog.info(TAG, "Revoke result -> " + applyResult);
                        report = buildReport(res, doMsgRoamingTitle, doMsgRoamingPolicyTitle, applyResult);
                        break;
                    case 2:

                        // Idle keeps the previous disclaimer report, exactly as in the RCS block.
                        AppLog.info(TAG, "@setDisclaimerText - do nothing...");

                        // idle
                        report = categoryReport.getKeyReport(key);
                        break;
                }
                // update report for this api
                categoryReport.setKeyReport(key, report);

                // sub policy of doBlockIncomingCallRestriction, doBlockOutgoingCallRestriction
                applyControls(true);

                // sub policy of doBlockIncomingSMSRestriction, doBlockOutgoingSMSRestriction
                applyControls(false);
            }
        } else {
            // Permission failure: one report replaces the per-key entries for this run, and it is
            // stored under a key that is not in apiNames.
            AppLog.info(TAG, "@apply - not enough permissions");

            // category failed to apply since it is missing permission
            KeyReport report = new KeyReport();
            // Status 2 is the failure status used throughout this class.
            report.setReportStatus(2);

            Resources res = DeviceInfo.getContext().getResources();
            // Forces the saved category status to POLICY_FAILURE even though no policy call was
            // attempted.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String policy = res.getString(R.string.error_missing_permission);
            // The permission name fills the message's format argument. The number 13009 is passed
            // through to LogHelper unchanged.
            LogHelper.setFailureMessage(
                    res,
                    R.string.error_missing_permission_key,
                    new Object[]{"com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION"},
                    policy,
                    13009,
                    report);

            // onResult removes this key on the next run and re-saves the report, so a permission
            // failure does not outlive the following policy data.
            categoryReport.setKeyReport("doCallAndMsgControls", report);
        }

        // Reached on every path through onFinish. It persists the per-key and summary entries
        // written above, together with the accumulated category status.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public void onResult(Object current, Object previous) {
        // Receives the new and old owner policy objects, keeps only their messaging policies, and
        // hands both, with categoryReport, to generateDecisionMapping before onFinish runs.
        AppLog.info(TAG, "@setPolicyData");

        // previous could be null and so as current
        currentPolicy = null;
        // Both fields are cleared first, so a null argument leaves null instead of the policy from
        // an earlier call.
        previousPolicy = null;
        if (current != null) {
            // Both arguments are cast to BaseOwnerPolicy, so any other type throws
            // ClassCastException here.
            currentPolicy = ((BaseOwnerPolicy) current).getMessagingPolicy();
        }
        if (previous != null) {
            previousPolicy = ((BaseOwnerPolicy) previous).getMessagingPolicy();
        }

        // Receives either policy as null when its owner object was null.
        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);

        // if doCallAndMsgControls exist in categoryReport, remove it
        if (categoryReport.getKeyReport("doCallAndMsgControls") != null) {
            // Drops the stale permission-failure entry written by onFinish. The report is saved
            // again right away, using the status currently held, so the removal is persisted
            // before the next onFinish.
            categoryReport.removeKeyFromReport("doCallAndMsgControls");

            // Saved only when the entry existed. Otherwise onResult does not write the report.
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        AppLog.info(TAG, "@setPolicyData - set");
    }

    /**
     * With isCall true, handles incoming calls inline and outgoing calls through
     * applyOutgoingCallControls, then summarises them under doCallControls. With isCall false,
     * handles incoming and outgoing SMS and summarises them under doMsgControls. Each sub-policy
     * stores its own report. The shared fields collect failures for the final summary switch.
     */
    public final void applyControls(boolean isCall) {
        String categoryKey;
        if (isCall) {
            // The call pass does not reset kpuStatus, partialSuccess or failureDetails. It starts
            // from the field initialisers, or from whatever an earlier SMS pass on this instance
            // left in them.
            categoryKey = "doCallControls";
        } else {
            categoryKey = "doMsgControls";

            // reset partialSuccess and failureDetails
            kpuStatus = KPUConstants.KPU_STATUS.SUCCESS;
            // Reset here so the doMsgControls summary does not inherit failures or successes
            // recorded during the call pass that ran just before.
            partialSuccess = false;
            failureDetails = "";
        }

        // get policy name
        String categoryTitle = ReportManager.getInstance().getTitleForApiKey(categoryKey);

        String message;
        // Written under categoryKey by the summary switch. It stays empty if kpuStatus is neither
        // POLICY_FAILURE nor SUCCESS.
        KeyReport categoryKeyReport = new KeyReport();

        Resources res = DeviceInfo.getContext().getResources();
        String policy = res.getString(R.string.device_policies_title);

        String key;
        KPUConstants.OPERATION op;
        KeyReport report;

        int appliedIncomingCallRestrictionResult;
        int appliedIncomingCallExceptionResult;
        // The revoke results start at 0 and change only when a previous list is actually cleared,
        // so an untouched list never produces a revoke failure message.
        int revokeIncomingCallRestrictionResult = 0;
        int revokeIncomingCallExceptionResult = 0;

        int appliedIncomingSMSRestrictionResult;
        int appliedIncomingSMSExceptionResult;
        int revokeIncomingSMSRestrictionResult = 0;
        int revokeIncomingSMSExceptionResult = 0;

        int appliedOutgoingSMSRestrictionResult;
        int appliedOutgoingSMSExceptionResult;
        int revokeOutgoingSMSRestrictionResult = 0;
        int revokeOutgoingSMSExceptionResult = 0;

        // Incoming call handling is inlined here. Outgoing calls are delegated to
        // applyOutgoingCallControls, which makes its own voice check and writes the same shared
        // fields.
        if (isCall) {
            // Incoming call control
            key = "doBlockIncomingCallRestriction";
            op = operations.get(key);
            // Starting report for this key. reportUnsupportedSubPolicy fills this same object when
            // the device lacks voice.
            report = LogHelper.createReport(0);
            res = DeviceInfo.getContext().getResources();
            String doBlockIncomingCallRestrictionTitle = ReportManager.getInstance().getTitleForApiKey("doBlockIncomingCallRestriction");
            // The exception title is fetched only for messages. It is also what the substring
            // checks on the failure list look for.
            String doBlockIncomingCallExceptionTitle = ReportManager.getInstance().getTitleForApiKey("doBlockIncomingCallException");
            String doBlockIncomingCallPolicyTitle = res.getString(R.string.device_policies_title);

            // Without voice capability, nothing is sent to the device. reportUnsupportedSubPolicy
            // stores a success-style report for this key with the reason attached, and sets
            // partialSuccess.
            if (!ProfileParserUtils.isVoiceCapable(DeviceInfo.getContext())) {
                reportUnsupportedSubPolicy(
                        res,
                        key,
                        report,
                        doBlockIncomingCallPolicyTitle,
                        doBlockIncomingCallRestrictionTitle,
                        doBlockIncomingCallExceptionTitle);
            } else {
                message = "";

                // Same ordinal mapping as in onFinish. Revoke clears both lists unconditionally,
                // and idle keeps the stored report.
                switch (op.ordinal()) {
                    case 1:
                        // apply
                        AppLog.logWithDetail(TAG, "@setIncomingCallControls", "Apply");

                        // get list of info
                        String incomingCallRestrictionCriteria = currentPolicy.getIncomingCallControlConfiguration().getRestriction();
                        // currentPolicy and its incoming-call configuration are dereferenced
                        // without null checks, unlike previousPolicy below.
                        String incomingCallExceptionCriteria = currentPolicy.getIncomingCallControlConfiguration().getException();

                        // Collects every failure text for both the restriction and the exception
                        // lists. An empty result at the end means the whole sub-policy succeeded.
                        StringBuilder errorsList = new StringBuilder();

                        // check restriction in previous policy
                        // revoke if restriction exist
                        String separator = "";
                        // The old list is cleared only if the previous policy had non-empty
                        // restriction text. The new entries are then added from scratch rather
                        // than merged.
                        if (previousPolicy != null && previousPolicy.getIncomingCallControlConfiguration() != null && !TextUtils.isEmpty(previousPolicy.getIncomingCallControlConfiguration().getRestriction())) {
                            // revoke restriction
                            revokeIncomingCallRestrictionResult = phonePolicy.clearIncomingCallRestriction();
                        }

                        // Non-empty text is split on commas and each number is added on its own.
                        // When the text is empty, only a failed clear of the old list can produce
                        // an error.
                        if (!TextUtils.isEmpty(incomingCallRestrictionCriteria)) {
                            // Ensures the sub-policy failure header is written once, before the
                            // first failed number only.
                            boolean isIncomingCallRestrictionsFailed = false;

                            // loop over the separated numbers
                            for (String number : ProfileParserUtils.splitCommaList(incomingCallRestrictionCriteria)) {
                                // Entries that splitCommaList returns as empty are skipped without
                                // any call.
                                if (!number.isEmpty()) {
                                    // add restriction
                                    try {
                                        // Calls the underlying policy object directly. true is
                                        // recorded as 0, and a false return or a caught exception
                                        // becomes a non-zero code.
                                        if (phonePolicy.phoneRestrictionPolicy.addIncomingCallRestriction(number)) {
                                            appliedIncomingCallRestrictionResult = 0;
                                        } else {
                                            // A false return and each exception type map to fixed
                                            // codes that are used as keys into
                                            // PhoneRestrictionPolicyWrapper.errorMessages. The loop
                                            // continues with the next number, so one bad entry
                                            // does not stop the rest.
                                            appliedIncomingCallRestrictionResult = -57;
                                        }
                                    } catch (SecurityException e) {
                                        LogHelper.logException(e, LogHelper.newBuilder("SecurityException: "), "PhoneRestrictionPolicyMDMUtils");
                                        // SecurityException is logged with its own prefix before
                                        // its code is recorded.
                                        appliedIncomingCallRestrictionResult = -37;
                                    } catch (UnsupportedOperationException e) {
                                        AppLog.error("PhoneRestrictionPolicyMDMUtils", e.getMessage());
                                        // Only the restriction additions give
                                        // UnsupportedOperationException its own code. In the
                                        // exception-pattern loop below, it falls into the
                                        // Throwable branch.
                                        appliedIncomingCallRestrictionResult = -3;
                                    } catch (Throwable e) {
                                        LogHelper.logError(e, "PhoneRestrictionPolicyMDMUtils");
                                        appliedIncomingCallRestrictionResult = -2;
                                    }

                                    // Example: with restriction "111,222" where both fail,
                                    // errorsList becomes the header, then "111" with its bracketed
                                    // reason, then ", " and "222" with its reason. The first entry
                                    // carries no separator because separator is still empty.
                                    if (appliedIncomingCallRestrictionResult != 0) {
                                        // add message before the first failed restriction
                                        if (!isIncomingCallRestrictionsFailed) {
                                            errorsList.append(res.getString(R.string.sub_policy_failure, doBlockIncomingCallRestrictionTitle, doBlockIncomingCallPolicyTitle));
                                            isIncomingCallRestrictionsFailed = true;
                                        }

                                        // stage failed restriction
                                        errorsList.append(separator).append(ProfileParserUtils.formatBracketed(number, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(appliedIncomingCallRestrictionResult)));
                                        // From here on, every later failure in either loop is
                                        // prefixed with ", ", because separator is shared by the
                                        // restriction and exception loops.
                                        separator = ", ";
                                    }
                                }
                            }
                        } else {
                            // error
                            if (revokeIncomingCallRestrictionResult != 0) {
                                // set restriction failure message
                                message = res.getString(R.string.policy_failure, doBlockIncomingCallRestrictionTitle, doBlockIncomingCallPolicyTitle);
                                // With empty restriction text, a failed clear is reported as a
                                // complete failure message. separator is not updated here, so a
                                // later exception failure is appended directly after it.
                                errorsList.append(ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(revokeIncomingCallRestrictionResult)));
                            }
                        }

                        // check exception criteria in previous policy
                        // revoke if exception exist
                        if (previousPolicy != null && previousPolicy.getIncomingCallControlConfiguration() != null && !TextUtils.isEmpty(previousPolicy.getIncomingCallControlConfiguration().getException())) {
                            // revoke exception
                            revokeIncomingCallExceptionResult = phonePolicy.clearIncomingCallExceptions();
                        }

                        // Same as the restriction side, but using exception patterns. The old
                        // exception list is cleared only when the previous policy had exception
                        // text.
                        if (!TextUtils.isEmpty(incomingCallExceptionCriteria)) {
                            // Marks that the exception-failure header has been written, so it
                            // appears only once.
                            boolean isIncomingCallExceptionsFailed = false;

                            // loop over the separated numbers
                            for (String number : ProfileParserUtils.splitCommaList(incomingCallExceptionCriteria)) {
                                if (!number.isEmpty()) {
                                    // add exception pattern
                                    try {
                                        // Direct call on the underlying policy object, mapped to
                                        // codes in the same way as the restriction additions.
                                        if (phonePolicy.phoneRestrictionPolicy.addIncomingCallExceptionPattern(number)) {
                                            appliedIncomingCallExceptionResult = 0;
                                        } else {
                                            appliedIncomingCallExceptionResult = -57;
                                        }
                                    } catch (SecurityException e) {
                                        LogHelper.logException(e, LogHelper.newBuilder("SecurityException: "), "PhoneRestrictionPolicyMDMUtils");
                                        appliedIncomingCallExceptionResult = -37;
                                    } catch (Throwable e) {
                                        LogHelper.logError(e, "PhoneRestrictionPolicyMDMUtils");
                                        // Every other throwable, UnsupportedOperationException
                                        // included, maps to the same code here.
                                        appliedIncomingCallExceptionResult = -2;
                                    }

                                    // Unlike the restriction loop, the separator goes before the
                                    // header. So when restriction failures came first, the
                                    // exception header is preceded by ", " and the first failed
                                    // pattern directly follows the header.
                                    if (appliedIncomingCallExceptionResult != 0) {
                                        errorsList.append(separator);

                                        // add message before the first failed exception
                                        if (!isIncomingCallExceptionsFailed) {
                                            // The header names the exception title, which the
                                            // summary below detects by substring.
                                            errorsList.append(res.getString(R.string.sub_policy_failure, doBlockIncomingCallExceptionTitle, doBlockIncomingCallPolicyTitle));
                                            isIncomingCallExceptionsFailed = true;
                                        }

                                        // stage failed exception
                                        errorsList.append(ProfileParserUtils.formatBracketed(number, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(appliedIncomingCallExceptionResult)));
                                        separator = ", ";
                                    }
                                }
                            }
                        } else {
                            // error
                            if (revokeIncomingCallExceptionResult != 0) {
                                // set exception failure message
                                message = res.getString(R.string.policy_failure, doBlockIncomingCallExceptionTitle, doBlockIncomingCallPolicyTitle);
                                // Failed clear of the old exception list when the new exception
                                // text is empty.
                                errorsList.append(ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(revokeIncomingCallExceptionResult)));
                            }
                        }

                        // evaluate generated failure list
                        String failedList = errorsList.toString();
                        // Any staged text counts as failure, whether it came from an addition or
                        // from a clear.
                        if (!failedList.isEmpty()) {
                            // status marks the saved category, while kpuStatus drives this pass's
                            // summary entry.
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            kpuStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            // The wording depends on which titles appear in the staged text.
                            // Example: only an exception failure was staged, so the single-title
                            // template is used with the exception title. Both titles present
                            // select the combined template.
                            if (failedList.contains(doBlockIncomingCallRestrictionTitle) && failedList.contains(doBlockIncomingCallExceptionTitle)) {
                                // add message for sub policies
                                message = res.getString(R.string.sub_policies_failure, doBlockIncomingCallRestrictionTitle, doBlockIncomingCallExceptionTitle, doBlockIncomingCallPolicyTitle);
                            } else if (failedList.contains(doBlockIncomingCallRestrictionTitle)) {
                                // add message for restriction
                                message = res.getString(R.string.policy_failure, doBlockIncomingCallRestrictionTitle, doBlockIncomingCallPolicyTitle);
                            } else if (failedList.contains(doBlockIncomingCallExceptionTitle)) {
                                // add message for exception
                                message = res.getString(R.string.policy_failure, doBlockIncomingCallExceptionTitle, doBlockIncomingCallPolicyTitle);
                            }
                            // The chosen headline wraps the full staged list in brackets. The same
                            // list is then appended to failureDetails for the summary entry.
                            message = ProfileParserUtils.formatBracketed(message, 0, failedList);

                            // set message for report
                            report.setMessage(message);

                            // add failed output to failure details
                            failureDetails = LogHelper.concatStrings(
                                    new StringBuilder(),
                                    failureDetails,
                                    failedList);
                        } else {
                            // Any fully successful sub-policy sets partialSuccess. If another
                            // sub-policy in the pass fails, the summary becomes conditional
                            // success, status 1, rather than failure.
                            partialSuccess = true;

                            // set status and message for api
                            report.setPolicyStatus(true);
                            // The success message takes the restriction, exception and
                            // device-policies titles, with 0 and null passed through to LogHelper
                            // unchanged.
                            LogHelper.setSuccessMessage(
                                    res,
                                    R.string.sub_policies_success,
                                    new Object[]{doBlockIncomingCallRestrictionTitle,
                                            doBlockIncomingCallExceptionTitle, doBlockIncomingCallPolicyTitle},
                                    0, null,
                                    report
                            );
                        }
                        break;
                    // Revoke clears both lists whatever the previous policy held, and reports each
                    // result separately through buildRevokeReport.
                    case 3:
                        // revoke - revoke all
                        AppLog.logWithDetail(TAG, "@setIncomingCallControls", "Revoke");

                        // revoke restriction
                        revokeIncomingCallRestrictionResult = phonePolicy.clearIncomingCallRestriction();
                        // A non-zero result here becomes a failure line in buildRevokeReport.
                        LogHelper.logValue("Revoke Incoming call restriction result -> ", revokeIncomingCallRestrictionResult, TAG);

                        // revoke exception
                        revokeIncomingCallExceptionResult = phonePolicy.clearIncomingCallExceptions();
                        LogHelper.logValue("Revoke Incoming call exception result -> ", revokeIncomingCallExceptionResult, TAG);

                        // update report
                        report = buildRevokeReport(res, doBlockIncomingCallRestrictionTitle, doBlockIncomingCallExceptionTitle, doBlockIncomingCallPolicyTitle, revokeIncomingCallRestrictionResult, revokeIncomingCallExceptionResult);
                        break;
                    case 2:
                        // Nothing is cleared or added, and the previously stored report is kept.
                        AppLog.logWithDetail(TAG, "@setIncomingCallControls", "Idle");

                        // idle - do nothing in apply, carry report from last time
                        report = categoryReport.getKeyReport("doBlockIncomingCallRestriction");
                        break;
                }
                // set report for api
                categoryReport.setKeyReport("doBlockIncomingCallRestriction", report);
            }

            // Outgoing call control
            applyOutgoingCallControls();
        } else {
            // Incoming SMS control
            key = "doBlockIncomingSMSRestriction";
            // The SMS pass mirrors the incoming-call flow, using the SMS configuration and the SMS
            // clear and add methods.
            op = operations.get(key);
            report = LogHelper.createReport(0);
            res = DeviceInfo.getContext().getResources();
            String doBlockIncomingSMSRestrictionTitle = ReportManager.getInstance().getTitleForApiKey("doBlockIncomingSMSRestriction");
            String doBlockIncomingSMSExceptionTitle = ReportManager.getInstance().getTitleForApiKey("doBlockIncomingSMSException");
            String doBlockIncomingSMSPolicyTitle = res.getString(R.string.device_policies_title);

            // SMS controls are also gated on isVoiceCapable. On a device without voice, both SMS
            // keys receive the unsupported report.
            if (!ProfileParserUtils.isVoiceCapable(DeviceInfo.getContext())) {
                reportUnsupportedSubPolicy(
                        res,
                        key,
                        report,
                        doBlockIncomingSMSPolicyTitle,
                        doBlockIncomingSMSRestrictionTitle,
                        doBlockIncomingSMSExceptionTitle);
            } else {
                message = "";

                // Ordinal 1 applies, 3 revokes both SMS lists, and 2 keeps the stored report.
                switch (op.ordinal()) {
                    case 1:
                        // apply
                        AppLog.logWithDetail(TAG, "@setIncomingSMSControls", "Apply");

                        // get list of info
                        String incomingSMSRestrictionCriteria = currentPolicy.getIncomingSMSControlConfiguration().getRestriction();
                        // currentPolicy and its incoming-SMS configuration are dereferenced
                        // without null checks.
                        String incomingSMSExceptionCriteria = currentPolicy.getIncomingSMSControlConfiguration().getException();

                        StringBuilder errorsList = new StringBuilder();

                        // check restriction in previous policy
                        // revoke if restriction exist
                        String separator = "";
                        // The previous SMS restriction list is cleared only when the previous
                        // policy had text for it. Otherwise the revoke result keeps its initial 0.
                        if (previousPolicy != null && previousPolicy.getIncomingSMSControlConfiguration() != null && !TextUtils.isEmpty(previousPolicy.getIncomingSMSControlConfiguration().getRestriction())) {
                            // revoke restriction
                            revokeIncomingSMSRestrictionResult = phonePolicy.clearIncomingSmsRestriction();
                        }

                        // Each comma-separated number is added on its own, and each failure is
                        // staged with its bracketed reason.
                        if (!TextUtils.isEmpty(incomingSMSRestrictionCriteria)) {
                            boolean isIncomingSMSRestrictionsFailed = false;

                            // loop over the separated numbers
                            for (String number : ProfileParserUtils.splitCommaList(incomingSMSRestrictionCriteria)) {
                                if (!number.isEmpty()) {
                                    // add restriction
                                    try {
                                        // true becomes 0. A false return or a caught exception
                                        // becomes the matching non-zero code.
                                        if (phonePolicy.phoneRestrictionPolicy.addIncomingSmsRestriction(number)) {
                                            appliedIncomingSMSRestrictionResult = 0;
                                        } else {
                                            appliedIncomingSMSRestrictionResult = -57;
                                        }
                                    } catch (SecurityException e) {
                                        LogHelper.logException(e, LogHelper.newBuilder("SecurityException: "), "PhoneRestrictionPolicyMDMUtils");
                                        appliedIncomingSMSRestrictionResult = -37;
                                    } catch (UnsupportedOperationException e) {
                                        AppLog.error("PhoneRestrictionPolicyMDMUtils", e.getMessage());
                                        // As with calls, UnsupportedOperationException gets its
                                        // own code only for restriction additions.
                                        appliedIncomingSMSRestrictionResult = -3;
                                    } catch (Throwable e) {
                                        LogHelper.logError(e, "PhoneRestrictionPolicyMDMUtils");
                                        appliedIncomingSMSRestrictionResult = -2;
                                    }

                                    // Failures are staged in the same header-then-entries format
                                    // as the incoming-call restriction loop.
                                    if (appliedIncomingSMSRestrictionResult != 0) {
                                        // add message before the first failed restriction
                                        if (!isIncomingSMSRestrictionsFailed) {
                                            errorsList.append(res.getString(R.string.sub_policy_failure, doBlockIncomingSMSRestrictionTitle, doBlockIncomingSMSPolicyTitle));
                                            isIncomingSMSRestrictionsFailed = true;
                                        }

                                        // stage failed restriction
                                        errorsList.append(separator).append(ProfileParserUtils.formatBracketed(number, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(appliedIncomingSMSRestrictionResult)));
                                        separator = ", ";
                                    }
                                }
                            }
                        } else {
                            // error
                            if (revokeIncomingSMSRestrictionResult != 0) {
                                // set restriction failure message
                                message = res.getString(R.string.policy_failure, doBlockIncomingSMSRestrictionTitle, doBlockIncomingSMSPolicyTitle);
                                // Empty SMS restriction text with a failed clear is staged as a
                                // full failure message, with no separator update.
                                errorsList.append(ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(revokeIncomingSMSRestrictionResult)));
                            }
                        }

                        // check exception criteria in previous policy
                        // revoke if exception exist
                        if (previousPolicy != null && previousPolicy.getIncomingSMSControlConfiguration() != null && !TextUtils.isEmpty(previousPolicy.getIncomingSMSControlConfiguration().getException())) {
                            // revoke exception
                            revokeIncomingSMSExceptionResult = phonePolicy.clearIncomingSmsExceptions();
                        }

                        // The exception-pattern side is handled separately from the restrictions
                        // but appended to the same errorsList.
                        if (!TextUtils.isEmpty(incomingSMSExceptionCriteria)) {
                            boolean isIncomingSMSExceptionsFailed = false;

                            // loop over the separated numbers
                            for (String number : ProfileParserUtils.splitCommaList(incomingSMSExceptionCriteria)) {
                                if (!number.isEmpty()) {
                                    // add exception pattern
                                    try {
                                        // Direct add of an exception pattern, mapped to codes in
                                        // the same way.
                                        if (phonePolicy.phoneRestrictionPolicy.addIncomingSmsExceptionPattern(number)) {
                                            appliedIncomingSMSExceptionResult = 0;
                                        } else {
                                            appliedIncomingSMSExceptionResult = -57;
                                        }
                                    } catch (SecurityException e) {
                                        LogHelper.logException(e, LogHelper.newBuilder("SecurityException: "), "PhoneRestrictionPolicyMDMUtils");
                                        appliedIncomingSMSExceptionResult = -37;
                                    } catch (Throwable e) {
                                        LogHelper.logError(e, "PhoneRestrictionPolicyMDMUtils");
                                        // UnsupportedOperationException also ends up here for SMS
                                        // exception patterns.
                                        appliedIncomingSMSExceptionResult = -2;
                                    }

                                    if (appliedIncomingSMSExceptionResult != 0) {
                                        // The separator comes before the header, as in the
                                        // incoming-call exception loop.
                                        errorsList.append(separator);

                                        // add message before the first failed exception
                                        if (!isIncomingSMSExceptionsFailed) {
                                            errorsList.append(res.getString(R.string.sub_policy_failure, doBlockIncomingSMSExceptionTitle, doBlockIncomingSMSPolicyTitle));
                                            isIncomingSMSExceptionsFailed = true;
                                        }

                                        // stage failed exception
                                        errorsList.append(ProfileParserUtils.formatBracketed(number, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(appliedIncomingSMSExceptionResult)));
                                        separator = ", ";
                                    }
                                }
                            }
                        } else {
                            // error
                            if (revokeIncomingSMSExceptionResult != 0) {
                                // set exception failure message
                                message = res.getString(R.string.policy_failure, doBlockIncomingSMSExceptionTitle, doBlockIncomingSMSPolicyTitle);
                                // A failed clear of the SMS exception list is reported only when
                                // no new exception text is given.
                                errorsList.append(ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(revokeIncomingSMSExceptionResult)));
                            }
                        }

                        // evaluate generated failure list
                        String failedList = errorsList.toString();
                        // A non-empty list marks both status and kpuStatus as failed and builds
                        // the headline from the titles it contains.
                        if (!failedList.isEmpty()) {
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            kpuStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            if (failedList.contains(doBlockIncomingSMSRestrictionTitle) && failedList.contains(doBlockIncomingSMSExceptionTitle)) {
                                // add message for sub policies
                                message = res.getString(R.string.sub_policies_failure, doBlockIncomingSMSRestrictionTitle, doBlockIncomingSMSExceptionTitle, doBlockIncomingSMSPolicyTitle);
                            } else if (failedList.contains(doBlockIncomingSMSRestrictionTitle)) {
                                // add message for restriction
                                message = res.getString(R.string.policy_failure, doBlockIncomingSMSRestrictionTitle, doBlockIncomingSMSPolicyTitle);
                            } else if (failedList.contains(doBlockIncomingSMSExceptionTitle)) {
                                // add message for exception
                                message = res.getString(R.string.policy_failure, doBlockIncomingSMSExceptionTitle, doBlockIncomingSMSPolicyTitle);
                            }
                            // The bracketed list is also appended to failureDetails for the
                            // doMsgControls summary.
                            message = ProfileParserUtils.formatBracketed(message, 0, failedList);

                            // set message for report
                            report.setMessage(message);

                            // add failed output to failure details
                            failureDetails = LogHelper.concatStrings(
                                    new StringBuilder(),
                                    failureDetails,
                                    failedList);
                        } else {
                            // A successful incoming-SMS control sets partialSuccess, which affects
                            // only this SMS pass's summary.
                            partialSuccess = true;

                            // set status and message for api
                            report.setPolicyStatus(true);
                            LogHelper.setSuccessMessage(
                                    res,
                                    R.string.sub_policies_success,
                                    new Object[]{doBlockIncomingSMSRestrictionTitle,
                                            doBlockIncomingSMSExceptionTitle, doBlockIncomingSMSPolicyTitle},
                                    0, null,
                                    report
                            );
                        }
                        break;
                    // Revoke clears both incoming-SMS lists unconditionally.
                    case 3:
                        // revoke - revoke all
                        AppLog.logWithDetail(TAG, "@setIncomingSMSControls", "Revoke");

                        // revoke restriction
                        revokeIncomingSMSRestrictionResult = phonePolicy.clearIncomingSmsRestriction();
                        LogHelper.logValue("Revoke Incoming SMS restriction result -> ", revokeIncomingSMSRestrictionResult, TAG);

                        // revoke exception
                        revokeIncomingSMSExceptionResult = phonePolicy.clearIncomingSmsExceptions();
                        LogHelper.logValue("Revoke Incoming SMS exception result -> ", revokeIncomingSMSExceptionResult, TAG);

                        // update report
                        report = buildRevokeReport(res, doBlockIncomingSMSRestrictionTitle, doBlockIncomingSMSExceptionTitle, doBlockIncomingSMSPolicyTitle, revokeIncomingSMSRestrictionResult, revokeIncomingSMSExceptionResult);
                        break;
                    case 2:
                        // Idle keeps the last stored incoming-SMS report.
                        AppLog.logWithDetail(TAG, "@setIncomingSMSControls", "Idle");

                        // idle - do nothing in apply, carry report from last time
                        report = categoryReport.getKeyReport("doBlockIncomingSMSRestriction");
                        break;
                }
                // set result for api
                categoryReport.setKeyReport("doBlockIncomingSMSRestriction", report);
            }

            // Outgoing SMS control
            key = "doBlockOutgoingSMSRestriction";
            // Outgoing SMS is handled inline, unlike outgoing calls, and runs after incoming SMS
            // even if that failed.
            op = operations.get(key);
            report = LogHelper.createReport(0);
            res = DeviceInfo.getContext().getResources();
            String doBlockOutgoingSMSRestrictionTitle = ReportManager.getInstance().getTitleForApiKey("doBlockOutgoingSMSRestriction");
            String doBlockOutgoingSMSExceptionTitle = ReportManager.getInstance().getTitleForApiKey("doBlockOutgoingSMSException");
            String doBlockOutgoingSMSPolicyTitle = res.getString(R.string.device_policies_title);

            // Each SMS key runs its own voice check, so the unsupported reason is appended to
            // failureDetails once per key.
            if (!ProfileParserUtils.isVoiceCapable(DeviceInfo.getContext())) {
                reportUnsupportedSubPolicy(
                        res,
                        key,
                        report,
                        doBlockOutgoingSMSPolicyTitle,
                        doBlockOutgoingSMSRestrictionTitle,
                        doBlockOutgoingSMSExceptionTitle);
            } else {
                message = "";

                // Ordinal 1 applies, 3 revokes, and 2 keeps the stored report, as for the other
                // keys.
                switch (op.ordinal()) {
                    case 1:
                        // apply
                        AppLog.logWithDetail(TAG, "@setOutgoingSMSControls", "Apply");

                        // get list of info
                        String outgoingSMSRestrictionCriteria = currentPolicy.getOutgoingSMSControlConfiguration().getRestriction();
                        // Outgoing-SMS configuration from the current policy, dereferenced without
                        // a null check.
                        String outgoingSMSExceptionCriteria = currentPolicy.getOutgoingSMSControlConfiguration().getException();

                        StringBuilder errorsList = new StringBuilder();

                        // check restriction in previous policy
                        // revoke if restriction exist
                        String separator = "";
                        // Clears the earlier outgoing-SMS restriction list only when the previous
                        // policy had restriction text.
                        if (previousPolicy != null && previousPolicy.getOutgoingSMSControlConfiguration() != null && !TextUtils.isEmpty(previousPolicy.getOutgoingSMSControlConfiguration().getRestriction())) {
                            // revoke restriction
                            revokeOutgoingSMSRestrictionResult = phonePolicy.clearOutgoingSmsRestriction();
                        }

                        // Numbers are split on commas. Empty entries are skipped, and each failure
                        // is staged under a single header.
                        if (!TextUtils.isEmpty(outgoingSMSRestrictionCriteria)) {
                            boolean isOutgoingSMSRestrictionsFailed = false;

                            // loop over the separated numbers
                            for (String number : ProfileParserUtils.splitCommaList(outgoingSMSRestrictionCriteria)) {
                                if (!number.isEmpty()) {
                                    // add restriction
                                    try {
                                        // Direct call on the underlying policy object. true is
                                        // recorded as 0.
                                        if (phonePolicy.phoneRestrictionPolicy.addOutgoingSmsRestriction(number)) {
                                            appliedOutgoingSMSRestrictionResult = 0;
                                        } else {
                                            appliedOutgoingSMSRestrictionResult = -57;
                                        }
                                    } catch (SecurityException e) {
                                        LogHelper.logException(e, LogHelper.newBuilder("SecurityException: "), "PhoneRestrictionPolicyMDMUtils");
                                        appliedOutgoingSMSRestrictionResult = -37;
                                    } catch (UnsupportedOperationException e) {
                                        AppLog.error("PhoneRestrictionPolicyMDMUtils", e.getMessage());
                                        // A distinct code, used only on the restriction side.
                                        appliedOutgoingSMSRestrictionResult = -3;
                                    } catch (Throwable e) {
                                        LogHelper.logError(e, "PhoneRestrictionPolicyMDMUtils");
                                        appliedOutgoingSMSRestrictionResult = -2;
                                    }

                                    // Header once, then the number with its bracketed reason,
                                    // joined by the shared separator.
                                    if (appliedOutgoingSMSRestrictionResult != 0) {
                                        // add message before the first failed restriction
                                        if (!isOutgoingSMSRestrictionsFailed) {
                                            errorsList.append(res.getString(R.string.sub_policy_failure, doBlockOutgoingSMSRestrictionTitle, doBlockOutgoingSMSPolicyTitle));
                                            isOutgoingSMSRestrictionsFailed = true;
                                        }

                                        // stage failed restriction
                                        errorsList.append(separator).append(ProfileParserUtils.formatBracketed(number, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(appliedOutgoingSMSRestrictionResult)));
                                        separator = ", ";
                                    }
                                }
                            }
                        } else {
                            // error
                            if (revokeOutgoingSMSRestrictionResult != 0) {
                                // set restriction failure message
                                message = res.getString(R.string.policy_failure, doBlockOutgoingSMSRestrictionTitle, doBlockOutgoingSMSPolicyTitle);
                                // Failed clear with empty new restriction text.
                                errorsList.append(ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(revokeOutgoingSMSRestrictionResult)));
                            }
                        }

                        // check exception criteria in previous policy
                        // revoke if exception exist
                        if (previousPolicy != null && previousPolicy.getOutgoingSMSControlConfiguration() != null && !TextUtils.isEmpty(previousPolicy.getOutgoingSMSControlConfiguration().getException())) {
                            // revoke exception
                            revokeOutgoingSMSExceptionResult = phonePolicy.clearOutgoingSmsExceptions();
                        }

                        // Exception patterns for outgoing SMS, staged into the same errorsList.
                        if (!TextUtils.isEmpty(outgoingSMSExceptionCriteria)) {
                            boolean isOutgoingSMSExceptionsFailed = false;

                            // loop over the separated numbers
                            for (String number : ProfileParserUtils.splitCommaList(outgoingSMSExceptionCriteria)) {
                                if (!number.isEmpty()) {
                                    // add exception pattern
                                    try {
                                        // Same boolean-to-code mapping as above.
                                        if (phonePolicy.phoneRestrictionPolicy.addOutgoingSmsExceptionPattern(number)) {
                                            appliedOutgoingSMSExceptionResult = 0;
                                        } else {
                                            appliedOutgoingSMSExceptionResult = -57;
                                        }
                                    } catch (SecurityException e) {
                                        LogHelper.logException(e, LogHelper.newBuilder("SecurityException: "), "PhoneRestrictionPolicyMDMUtils");
                                        appliedOutgoingSMSExceptionResult = -37;
                                    } catch (Throwable e) {
                                        LogHelper.logError(e, "PhoneRestrictionPolicyMDMUtils");
                                        appliedOutgoingSMSExceptionResult = -2;
                                    }

                                    if (appliedOutgoingSMSExceptionResult != 0) {
                                        // Separator before the header, matching the other
                                        // exception loops.
                                        errorsList.append(separator);

                                        // add message before the first failed exception
                                        if (!isOutgoingSMSExceptionsFailed) {
                                            errorsList.append(res.getString(R.string.sub_policy_failure, doBlockOutgoingSMSExceptionTitle, doBlockOutgoingSMSPolicyTitle));
                                            isOutgoingSMSExceptionsFailed = true;
                                        }

                                        // stage failed exception
                                        errorsList.append(ProfileParserUtils.formatBracketed(number, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(appliedOutgoingSMSExceptionResult)));
                                        separator = ", ";
                                    }
                                }
                            }
                        } else {
                            // error
                            if (revokeOutgoingSMSExceptionResult != 0) {
                                // set exception failure message
                                message = res.getString(R.string.policy_failure, doBlockOutgoingSMSExceptionTitle, doBlockOutgoingSMSPolicyTitle);
                                // Failed clear of the exception list when the new exception text
                                // is empty.
                                errorsList.append(ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(revokeOutgoingSMSExceptionResult)));
                            }
                        }

                        // evaluate generated failure list
                        String failedList = errorsList.toString();
                        // Builds the headline and bracketed detail in the same way as the incoming
                        // sides, and feeds failureDetails.
                        if (!failedList.isEmpty()) {
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            kpuStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            if (failedList.contains(doBlockOutgoingSMSRestrictionTitle) && failedList.contains(doBlockOutgoingSMSExceptionTitle)) {
                                // add message for sub policies
                                message = res.getString(R.string.sub_policies_failure, doBlockOutgoingSMSRestrictionTitle, doBlockOutgoingSMSExceptionTitle, doBlockOutgoingSMSPolicyTitle);
                            } else if (failedList.contains(doBlockOutgoingSMSRestrictionTitle)) {
                                // add message for restriction
                                message = res.getString(R.string.policy_failure, doBlockOutgoingSMSRestrictionTitle, doBlockOutgoingSMSPolicyTitle);
                            } else if (failedList.contains(doBlockOutgoingSMSExceptionTitle)) {
                                // add message for exception
                                message = res.getString(R.string.policy_failure, doBlockOutgoingSMSExceptionTitle, doBlockOutgoingSMSPolicyTitle);
                            }
                            message = ProfileParserUtils.formatBracketed(message, 0, failedList);

                            // set message for report
                            report.setMessage(message);

                            // add failed output to failure details
                            failureDetails = LogHelper.concatStrings(
                                    new StringBuilder(),
                                    failureDetails,
                                    failedList);
                        } else {
                            // Success of this key alone is enough to turn an SMS pass failure
                            // elsewhere into conditional success.
                            partialSuccess = true;

                            // set status and message for api
                            report.setPolicyStatus(true);
                            LogHelper.setSuccessMessage(
                                    res,
                                    R.string.sub_policies_success,
                                    new Object[]{doBlockOutgoingSMSRestrictionTitle,
                                            doBlockOutgoingSMSExceptionTitle, doBlockOutgoingSMSPolicyTitle},
                                    0, null,
                                    report
                            );
                        }
                        break;
                    // Both outgoing-SMS lists are cleared regardless of the previous policy.
                    case 3:
                        // revoke - revoke all
                        AppLog.logWithDetail(TAG, "@setOutgoingSMSControls", "Revoke");

                        // revoke restriction
                        revokeOutgoingSMSRestrictionResult = phonePolicy.clearOutgoingSmsRestriction();
                        LogHelper.logValue("Revoke Outgoing SMS restriction result -> ", revokeOutgoingSMSRestrictionResult, TAG);

                        // revoke exception
                        revokeOutgoingSMSExceptionResult = phonePolicy.clearOutgoingSmsExceptions();
                        LogHelper.logValue("Revoke Outgoing SMS exception result -> ", revokeOutgoingSMSExceptionResult, TAG);

                        // update report
                        report = buildRevokeReport(res, doBlockOutgoingSMSRestrictionTitle, doBlockOutgoingSMSExceptionTitle, doBlockOutgoingSMSPolicyTitle, revokeOutgoingSMSRestrictionResult, revokeOutgoingSMSExceptionResult);
                        break;
                    case 2:
                        // Keeps the last outgoing-SMS report.
                        AppLog.logWithDetail(TAG, "@setOutgoingSMSControls", "Idle");

                        // idle - do nothing in apply, carry report from last time
                        report = categoryReport.getKeyReport("doBlockOutgoingSMSRestriction");
                        break;
                }
                // set result for api
                categoryReport.setKeyReport("doBlockOutgoingSMSRestriction", report);
            }
        }

        // record category report for doCallControls or doMsgControls
        switch (kpuStatus) {
            // Example: incoming SMS failed and outgoing SMS succeeded, so kpuStatus is
            // POLICY_FAILURE and partialSuccess is true. That gives status 1, the
            // conditional-success text, and failureDetails in brackets. If both had failed, the
            // result would be status 2 with the failure text.
            case POLICY_FAILURE:
                // The no-voice path also sets partialSuccess, so an unsupported key alongside a
                // failing one also yields conditional success.
                if (partialSuccess) {
                    // conditional success has report status 1
                    categoryKeyReport.setReportStatus(1);
                    message = res.getString(R.string.policy_conditional_success, categoryTitle, policy);
                } else {
                    // failure has report status 2
                    categoryKeyReport.setReportStatus(2);
                    message = res.getString(R.string.policy_failure, categoryTitle, policy);
                }

                // failureDetails holds every failure and unsupported text gathered in this pass.
                categoryKeyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, failureDetails));
                break;
            // SUCCESS remains only if no block control or revoke in the pass failed.
            case SUCCESS:
                // report status should be 1
                categoryKeyReport.setReportStatus(1);

                // set status for completeness
                categoryKeyReport.setPolicyStatus(true);

                // failureDetails can still be non-empty here, for example with the no-voice
                // explanation, so the success message may carry bracketed detail.
                message = res.getString(R.string.policy_success, categoryTitle, policy);

                // reset message - just use the format
                categoryKeyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, failureDetails));
                break;
        }

        // Written after the per-key reports, so the summary reflects every sub-policy of the pass.
        categoryReport.setKeyReport(categoryKey, categoryKeyReport);
    }

    /**
     * Called only from applyControls for the call pass. It follows the incoming-call pattern and
     * updates the shared status, kpuStatus, partialSuccess and failureDetails, but leaves the
     * doCallControls summary to the caller.
     */
    public final void applyOutgoingCallControls() {
        String key = "doBlockOutgoingCallRestriction";
        // Must be present in operations: ordinal() is read without a null check.
        KPUConstants.OPERATION op = operations.get(key);
        KeyReport report = LogHelper.createReport(0);
        String message;

        // One code variable serves both the restriction and the exception loops. It is assigned on
        // every path before it is read.
        int appliedResult;
        // Stays 0 unless a previous outgoing-call list is cleared, so an untouched list never
        // reports a revoke failure.
        int revokeOutgoingCallResevationResult = 0;
        int revokeOutgoingCallExceptionResult = 0;

        Resources res = DeviceInfo.getContext().getResources();
        String doBlockOutgoingCallRestrictionTitle = ReportManager.getInstance().getTitleForApiKey("doBlockOutgoingCallRestriction");
        String doBlockOutgoingCallExceptionTitle = ReportManager.getInstance().getTitleForApiKey("doBlockOutgoingCallException");
        String doBlockOutgoingCallPolicyTitle = res.getString(R.string.device_policies_title);

        // Same no-voice handling as the other keys: success-style report, partialSuccess set, and
        // the reason appended.
        if (!ProfileParserUtils.isVoiceCapable(DeviceInfo.getContext())) {
            reportUnsupportedSubPolicy(
                    res,
                    key,
                    report,
                    doBlockOutgoingCallPolicyTitle,
                    doBlockOutgoingCallRestrictionTitle,
                    doBlockOutgoingCallExceptionTitle);
        } else {
            message = "";

            // Ordinal 1 applies, 3 revokes both lists, and 2 keeps the stored report.
            switch (op.ordinal()) {
                case 1:
                    // apply
                    AppLog.logWithDetail(TAG, "@setOutgoingCallControls", "Apply");

                    // get list of info
                    String outgoingCallRestrictionCriteria = currentPolicy.getOutgoingCallControlConfiguration().getRestriction();
                    // Dereferenced without a null check on currentPolicy or its outgoing-call
                    // configuration.
                    String outgoingCallExceptionCriteria = currentPolicy.getOutgoingCallControlConfiguration().getException();

                    StringBuilder errorsList = new StringBuilder();

                    // check restriction in previous policy
                    // revoke if restriction exist
                    String separator = "";
                    // Clears the old outgoing-call restriction list only if the previous policy
                    // had restriction text.
                    if (previousPolicy != null && previousPolicy.getOutgoingCallControlConfiguration() != null && !TextUtils.isEmpty(previousPolicy.getOutgoingCallControlConfiguration().getRestriction())) {
                        // revoke restriction
                        revokeOutgoingCallResevationResult = phonePolicy.clearOutgoingCallRestriction();
                    }

                    // Non-empty text: each comma-separated number is added on its own, and
                    // failures are staged with bracketed reasons.
                    if (!TextUtils.isEmpty(outgoingCallRestrictionCriteria)) {
                        boolean isOutgoingCallRestrictionsFailed = false;

                        // loop over the separated numbers
                        for (String number : ProfileParserUtils.splitCommaList(outgoingCallRestrictionCriteria)) {
                            if (!number.isEmpty()) {
                                // add restriction
                                try {
                                    // Direct call on the underlying policy object. true is
                                    // recorded as 0.
                                    if (phonePolicy.phoneRestrictionPolicy.addOutgoingCallRestriction(number)) {
                                        appliedResult = 0;
                                    } else {
                                        appliedResult = -57;
                                    }
                                } catch (SecurityException e) {
                                    LogHelper.logException(e, LogHelper.newBuilder("SecurityException: "), "PhoneRestrictionPolicyMDMUtils");
                                    appliedResult = -37;
                                } catch (UnsupportedOperationException e) {
                                    AppLog.error("PhoneRestrictionPolicyMDMUtils", e.getMessage());
                                    // UnsupportedOperationException has its own code on the
                                    // restriction side only.
                                    appliedResult = -3;
                                } catch (Throwable e) {
                                    LogHelper.logError(e, "PhoneRestrictionPolicyMDMUtils");
                                    appliedResult = -2;
                                }
                                // Header before the first failure, then each number joined by the
                                // shared separator.
                                if (appliedResult != 0) {
                                    // add message before the first failed restriction
                                    if (!isOutgoingCallRestrictionsFailed) {
                                        errorsList.append(res.getString(R.string.sub_policy_failure, doBlockOutgoingCallRestrictionTitle, doBlockOutgoingCallPolicyTitle));
                                        isOutgoingCallRestrictionsFailed = true;
                                    }

                                    // stage failed restriction
                                    errorsList.append(separator).append(ProfileParserUtils.formatBracketed(number, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(appliedResult)));
                                    separator = ", ";
                                }
                            }
                        }
                    } else {
                        // error
                        if (revokeOutgoingCallResevationResult != 0) {
                            // set restriction failure message
                            message = res.getString(R.string.policy_failure, doBlockOutgoingCallRestrictionTitle, doBlockOutgoingCallPolicyTitle);
                            // Failed clear when the new restriction text is empty. The separator
                            // is left unchanged.
                            errorsList.append(ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(revokeOutgoingCallResevationResult)));
                        }
                    }

                    // check exception criteria in previous policy
                    // revoke if exception exist
                    if (previousPolicy != null && previousPolicy.getOutgoingCallControlConfiguration() != null && !TextUtils.isEmpty(previousPolicy.getOutgoingCallControlConfiguration().getException())) {
                        // revoke exception
                        revokeOutgoingCallExceptionResult = phonePolicy.clearOutgoingCallExceptions();
                    }

                    // Exception patterns, appended to the same errorsList as the restrictions.
                    if (!TextUtils.isEmpty(outgoingCallExceptionCriteria)) {
                        boolean isOutgoingCallExceptionsFailed = false;

                        // loop over the separated numbers
                        for (String number : ProfileParserUtils.splitCommaList(outgoingCallExceptionCriteria)) {
                            if (!number.isEmpty()) {
                                // add exception pattern
                                try {
                                    // Direct add of an exception pattern, mapped to codes in the
                                    // same way.
                                    if (phonePolicy.phoneRestrictionPolicy.addOutgoingCallExceptionPattern(number)) {
                                        appliedResult = 0;
                                    } else {
                                        appliedResult = -57;
                                    }
                                } catch (SecurityException e) {
                                    LogHelper.logException(e, LogHelper.newBuilder("SecurityException: "), "PhoneRestrictionPolicyMDMUtils");
                                    appliedResult = -37;
                                } catch (Throwable e) {
                                    LogHelper.logError(e, "PhoneRestrictionPolicyMDMUtils");
                                    // Catches every remaining throwable,
                                    // UnsupportedOperationException included.
                                    appliedResult = -2;
                                }
                                if (appliedResult != 0) {
                                    // Separator before the header, as in the other exception
                                    // loops.
                                    errorsList.append(separator);

                                    // add message before the first failed exception
                                    if (!isOutgoingCallExceptionsFailed) {
                                        errorsList.append(res.getString(R.string.sub_policy_failure, doBlockOutgoingCallExceptionTitle, doBlockOutgoingCallPolicyTitle));
                                        isOutgoingCallExceptionsFailed = true;
                                    }

                                    // stage failed exception
                                    errorsList.append(ProfileParserUtils.formatBracketed(number, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(appliedResult)));
                                    separator = ", ";
                                }
                            }
                        }
                    } else {
                        // error
                        if (revokeOutgoingCallExceptionResult != 0) {
                            // set exception failure message
                            message = res.getString(R.string.policy_failure, doBlockOutgoingCallExceptionTitle, doBlockOutgoingCallPolicyTitle);
                            // Failed clear of the exception list when no new exception text is
                            // given.
                            errorsList.append(ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(revokeOutgoingCallExceptionResult)));
                        }
                    }

                    // evaluate generated failure list
                    String failedList = errorsList.toString();
                    // Failure marks status and kpuStatus. The headline is picked by which titles
                    // appear in the staged text.
                    if (!failedList.isEmpty()) {
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        kpuStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        if (failedList.contains(doBlockOutgoingCallRestrictionTitle) && failedList.contains(doBlockOutgoingCallExceptionTitle)) {
                            // add message for sub policies
                            message = res.getString(R.string.sub_policies_failure, doBlockOutgoingCallRestrictionTitle, doBlockOutgoingCallExceptionTitle, doBlockOutgoingCallPolicyTitle);
                        } else if (failedList.contains(doBlockOutgoingCallRestrictionTitle)) {
                            // add message for restriction
                            message = res.getString(R.string.policy_failure, doBlockOutgoingCallRestrictionTitle, doBlockOutgoingCallPolicyTitle);
                        } else if (failedList.contains(doBlockOutgoingCallExceptionTitle)) {
                            // add message for exception
                            message = res.getString(R.string.policy_failure, doBlockOutgoingCallExceptionTitle, doBlockOutgoingCallPolicyTitle);
                        }
                        message = ProfileParserUtils.formatBracketed(message, 0, failedList);

                        // set message for report
                        report.setMessage(message);

                        // add failed output to failure details
                        failureDetails = LogHelper.concatStrings(
                                new StringBuilder(),
                                failureDetails,
                                failedList);
                    } else {
                        // Sets partialSuccess for the call pass summary computed by applyControls
                        // after this method returns.
                        partialSuccess = true;

                        // set status and message for api
                        report.setPolicyStatus(true);
                        LogHelper.setSuccessMessage(
                                res,
                                R.string.sub_policies_success,
                                new Object[]{doBlockOutgoingCallRestrictionTitle,
                                        doBlockOutgoingCallExceptionTitle, doBlockOutgoingCallPolicyTitle},
                                0, null,
                                report
                        );
                    }
                    break;
                // Revoke clears both outgoing-call lists unconditionally and reports both results.
                case 3:
                    // revoke - revoke all
                    AppLog.logWithDetail(TAG, "@setOutgoingCallControls", "Revoke");

                    // revoke restriction
                    revokeOutgoingCallResevationResult = phonePolicy.clearOutgoingCallRestriction();
                    LogHelper.logValue("Revoke Outgoing call restriction result -> ", revokeOutgoingCallResevationResult, TAG);

                    // revoke exception
                    revokeOutgoingCallExceptionResult = phonePolicy.clearOutgoingCallExceptions();
                    LogHelper.logValue("Revoke Outgoing call exception result -> ", revokeOutgoingCallExceptionResult, TAG);

                    // update report
                    report = buildRevokeReport(res, doBlockOutgoingCallRestrictionTitle, doBlockOutgoingCallExceptionTitle, doBlockOutgoingCallPolicyTitle, revokeOutgoingCallResevationResult, revokeOutgoingCallExceptionResult);
                    break;
                case 2:
                    // Idle keeps the last stored outgoing-call report.
                    AppLog.logWithDetail(TAG, "@setOutgoingCallControls", "Idle");

                    // idle - do nothing in apply, carry report from last time
                    report = categoryReport.getKeyReport("doBlockOutgoingCallRestriction");
                    break;
            }

            // set report for api
            categoryReport.setKeyReport("doBlockOutgoingCallRestriction", report);
        }
    }

    /**
     * Used for the RCS and disclaimer keys. Example: 0 gives status 1, policyStatus true and the
     * success message with nothing in brackets. Any other code gives status 2, policyStatus false
     * and the errorMessages text for that code, and also sets the shared status to POLICY_FAILURE.
     */
    public final KeyReport buildReport(Resources res, String title, String titlePolicy, int result) {

        KeyReport report;
        String message;

        if (result == 0) {
            message = res.getString(R.string.policy_success, title, titlePolicy);
            // null is passed as the bracketed detail because a success has no reason to show.
            message = ProfileParserUtils.formatBracketed(message, 0, null);

            report = KeyReport.setKeyReport(1, true, message);
        } else {
            // Only the category status is touched. kpuStatus and failureDetails stay as they are.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            message = res.getString(R.string.policy_failure, title, titlePolicy);
            message = ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(result));
            report = KeyReport.setKeyReport(2, false, message);
        }

        return report;
    }

    /**
     * Records a block-control key as succeeded but unsupported on a device without voice. The
     * report gets policyStatus true and the success template, with the no-voice reason in
     * brackets. The reason is also appended to failureDetails and partialSuccess is set. The
     * report is stored under key right here, because the caller skips its own store on this path.
     */
    public final void reportUnsupportedSubPolicy(Resources res, String key, KeyReport report, String policyTitle, String restrictionTitle, String exceptionTitle) {
        // construct unsupported message
        StringBuilder unsupportedMessage = new StringBuilder();
        // The reason names both the restriction and the exception titles passed in.
        unsupportedMessage.append(res.getString(R.string.error_sub_policy_not_supported_due_to_no_voice, restrictionTitle, exceptionTitle));

        // set status and message for api
        // use success key and status true
        report.setPolicyStatus(true);

        // Ensures that a failing key elsewhere in the same pass yields conditional success rather
        // than plain failure.
        partialSuccess = true;

        // override message
        report.setMessage(ProfileParserUtils.formatBracketed(res.getString(R.string.sub_policies_success, restrictionTitle, exceptionTitle, policyTitle), 0, unsupportedMessage.toString()));

        // add failed output to failure details
        failureDetails = failureDetails + unsupportedMessage.toString();

        // update api's report to category report
        categoryReport.setKeyReport(key, report);
    }

    /**
     * Turns the two clear results of a revoke into one report, with result1 for the first title
     * and result2 for the second. Every branch uses report status 0. Success sets partialSuccess.
     * Each failure sets status and kpuStatus and appends its text to failureDetails.
     */
    public final KeyReport buildRevokeReport(Resources res, String title1, String title2, String policyTitle, int result1, int result2) {
        KeyReport report;
        String message;

        // construct error part of message
        StringBuilder errorMessage = new StringBuilder();

        // Both clears returned 0: success, with policyStatus true and an empty bracket.
        if (result1 == 0 && result2 == 0) {
            // success
            partialSuccess = true;

            // revoke - success, all is good
            message = res.getString(R.string.sub_policies_success, title1, title2, policyTitle);
            message = ProfileParserUtils.formatBracketed(message, 0, null);

            report = KeyReport.setKeyReport(0, true, message);
        } else {
            // only sub policy 2 failed
            if (result1 == 0) {
                // set failed message
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                // result1 is 0 but result2 is not, because the both-zero case was handled above.
                // Only the second title is named, with the errorMessages text for result2.
                kpuStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                message = res.getString(R.string.policy_failure, title2, policyTitle);
                message = ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(result2));
                report = KeyReport.setKeyReport(0, false, message);
                failureDetails = LogHelper.concatStrings(
                        new StringBuilder(),
                        failureDetails,
                        message);
            } else if (result2 != 0) {
                // both failed
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                // Both codes are non-zero. Each title gets its own failure line, and the two lines
                // are joined under the combined headline.
                kpuStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                // set failed message for sub policy 1
                message = res.getString(R.string.policy_failure, title1, policyTitle);
                message = ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(result1));
                errorMessage.append(message);
                // Separator between the two per-title failure lines inside the bracket.
                errorMessage.append(", ");

                // set failed message for sub policy 2
                message = res.getString(R.string.policy_failure, title2, policyTitle);
                message = ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(result2));
                errorMessage.append(message);

                // format sub policies generated message
                message = res.getString(R.string.sub_policies_failure, title1, title2, policyTitle);
                // Example: both clears fail, so the message is the combined headline with both
                // failure lines in brackets, separated by ", ".
                message = ProfileParserUtils.formatBracketed(message, 0, errorMessage.toString());
                report = KeyReport.setKeyReport(0, false, message);
                // Only the two joined failure lines are appended to failureDetails, not the
                // combined headline.
                failureDetails = failureDetails + errorMessage.toString();
            } else {
                // only sub policy 1 failed
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                // result1 is non-zero and result2 is 0: only the first title is reported as
                // failed.
                kpuStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                message = res.getString(R.string.policy_failure, title1, policyTitle);
                message = ProfileParserUtils.formatBracketed(message, 0, PhoneRestrictionPolicyWrapper.errorMessages.get(result1));
                report = KeyReport.setKeyReport(0, false, message);
                failureDetails = LogHelper.concatStrings(
                        new StringBuilder(),
                        failureDetails,
                        message);
            }
        }

        return report;
    }

    @Override
    public String toString() {
        // Class.toString, which gives "class " followed by the fully qualified class name.
        return CallMsgPolicyApplier.class.toString();
    }
}
