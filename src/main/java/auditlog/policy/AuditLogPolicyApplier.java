/*
 * Applies the audit log part of a provisioning profile, for the device or the work profile, and
 * records the outcome in a category report. The methods rely on the order setPolicyTargetMode,
 * onResult, onFinish. The first picks the keys and title, the second loads the current and base
 * audit log policies, and onFinish reads the operation stored for the config key. Depending on
 * that operation, onFinish enables the log, turns the configured groups, outcome and severity into
 * rule codes and schedules the dump alarm. Otherwise it disables the log and its alarm, or it
 * re-arms the alarm after a reset. Both branches of onFinish end by saving the category report
 * with the status built up along the way.
 */
package auditlog.policy;

import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.appliers.auditlog.AuditLogFrequencyReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.log.AuditLogRulesInfo;

import java.util.ArrayList;
import java.util.List;

public class AuditLogPolicyApplier extends BasePolicyApplier {

    /**
     * Key of the high-level report entry, doAuditLog or poAuditLog. A missing-permission failure
     * is stored under it, and onResult removes it again.
     */
    public String policyKey;
    /**
     * Key whose operation drives onFinish and under which its result is reported; it is also added
     * to apiNames.
     */
    public String policyConfigKey;
    public String modeTitle;
    public Resources resources = DeviceInfo.getContext().getResources();
    public AuditLogPolicy baseAppliedPolicy;
    public AuditLogPolicy appliedPolicy;
    public AuditLogHelper auditLogHelper;
    /**
     * Recreated on every onFinish, so alarms are set and cancelled through a fresh instance, keyed
     * by the target mode name.
     */
    public AuditLogFrequencyReceiver frequencyReceiver;
    /**
     * Created once and reused on every apply. When a policy has no configuration, the previous
     * rules are kept and still sent to setAuditLogRules.
     */
    public AuditLogRulesInfo rulesInfo;
    /**
     * Configured frequency in hours: 0 sets no alarm and 2 is treated as ten minutes. It keeps the
     * value from the last configuration that supplied one.
     */
    public int frequency;

    /**
     * Registers the Knox audit log permission, the same one named in the missing-permission error
     * in onFinish.
     */
    public AuditLogPolicyApplier() {
        categoryName = "KNOX_AUDIT_LOG_CATEGORY";
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_AUDIT_LOG");
        rulesInfo = new AuditLogRulesInfo();
    }

    @Override
    public void onFinish() {
        AppLog.info("AuditLogPolicyApplier", "@apply()");

        auditLogHelper = new AuditLogHelper(targetMode);
        frequencyReceiver = new AuditLogFrequencyReceiver();

        // Without the permission nothing is applied, and a failure entry is stored under policyKey
        // instead of policyConfigKey.
        if (checkOwnerPermissions()) {
            AppLog.info("AuditLogPolicyApplier", "@applyAuditLogPolicy");

            String key = policyConfigKey;
            // operations must hold an entry for policyConfigKey; if it is missing, operation is
            // null and the switch throws NullPointerException.
            KPUConstants.OPERATION operation = operations.get(key);
            KeyReport keyReport = new KeyReport();
            Resources res = DeviceInfo.getContext().getResources();
            String policyTitle = ReportManager.getInstance().getTitleForApiKey(key);

            // Ordinals other than 1, 2 and 3 match no case and store an empty KeyReport under the
            // config key.
            switch (operation.ordinal()) {
                // Nothing to do for no change
                case 2:
                    AppLog.info("AuditLogPolicyApplier", "@applyAuditLogPolicy - do nothing...");
                    // Reuses the report already stored for the key, so an unchanged policy keeps
                    // its earlier result.
                    keyReport = categoryReport.getKeyReport(key);
                    boolean auditLogEnabled = false;
                    try {
                        auditLogEnabled = auditLogHelper.auditLog.isAuditLogEnabled();
                    } catch (SecurityException e) {
                        LogHelper.logException("SecurityException: ", e, "AuditLogPolicyMDMUtils");
                    }
                    // A SecurityException from the check above leaves auditLogEnabled false, which
                    // skips re-arming even when the boot-reset flag is set.
                    if (auditLogEnabled && AuditLogHelper.isBootResetEnabled()) {
                        ProfileParserUtils.setComponentEnabled(true, AuditLogFrequencyReceiver.class);
                        frequencyReceiver.setAlarm(DeviceInfo.getContext(), 0, targetMode.name());
                    }
                    break;

                // Enable the audit log and apply the configured rules
                case 1:
                    // The receiver component is enabled first, even if enabling the log then
                    // fails.
                    ProfileParserUtils.setComponentEnabled(true, AuditLogFrequencyReceiver.class);
                    boolean auditEnabled = auditLogHelper.enableAuditLog();
                    AppLog.info("AuditLogPolicyApplier", "@setAuditLogRules");

                    AuditLogConfiguration configuration = appliedPolicy.getAuditLogConfiguration();
                    if (configuration != null) {
                        String[] groupsArray = configuration.getAuditLogPolicyGroup();
                        AuditLogConfiguration.AUDIT_LOG_OUTCOME outcome = configuration.getAuditLogOutcome();
                        AuditLogConfiguration.AUDIT_LOG_SEVERITY severity = configuration.getAuditLogSeverity();
                        // frequency changes only when a configuration exists; otherwise the alarm
                        // below uses the value from an earlier apply.
                        frequency = configuration.getAuditLogFrequency();

                        // Each named group adds its code and ALL adds all five. Duplicates are
                        // kept, so ALL plus NETWORK yields 5, 4, 3, 1, 2, 3, and unknown names add
                        // nothing.
                        List<Integer> groups = new ArrayList<>();
                        if (groupsArray != null) {
                            for (String group : groupsArray) {
                                if (group.equals("ALL")) {
                                    groups.add(5);
                                    groups.add(4);
                                    groups.add(3);
                                    groups.add(1);
                                    groups.add(2);
                                    continue;
                                }
                                if (group.equals("APPLICATION")) {
                                    groups.add(5);
                                }
                                if (group.equals("EVENTS")) {
                                    groups.add(4);
                                }
                                if (group.equals("NETWORK")) {
                                    groups.add(3);
                                }
                                if (group.equals("SECURITY")) {
                                    groups.add(1);
                                }
                                if (group.equals("SYSTEM")) {
                                    groups.add(2);
                                }
                            }
                        }

                        rulesInfo.setGroupsRule(groups);
                        // Outcome ALL maps to 2 and SUCCESS to 1; any other value, including null,
                        // maps to 0.
                        if (outcome == AuditLogConfiguration.AUDIT_LOG_OUTCOME.ALL) {
                            rulesInfo.setOutcomeRule(2);
                        } else if (outcome == AuditLogConfiguration.AUDIT_LOG_OUTCOME.SUCCESS) {
                            rulesInfo.setOutcomeRule(1);
                        } else {
                            rulesInfo.setOutcomeRule(0);
                        }

                        // Severity ALL maps to 5, ALERT to 1, CRITICAL to 2 and ERROR to 3; any
                        // other value, including null, maps to 4.
                        if (severity == AuditLogConfiguration.AUDIT_LOG_SEVERITY.ALL) {
                            rulesInfo.setSeverityRule(5);
                        } else if (severity == AuditLogConfiguration.AUDIT_LOG_SEVERITY.ALERT) {
                            rulesInfo.setSeverityRule(1);
                        } else if (severity == AuditLogConfiguration.AUDIT_LOG_SEVERITY.CRITICAL) {
                            rulesInfo.setSeverityRule(2);
                        } else if (severity == AuditLogConfiguration.AUDIT_LOG_SEVERITY.ERROR) {
                            rulesInfo.setSeverityRule(3);
                        } else {
                            rulesInfo.setSeverityRule(4);
                        }
                    }

                    // Rules are sent only if the log reports itself enabled. A SecurityException
                    // from this check is not caught here.
                    if (auditLogHelper.auditLog.isAuditLogEnabled()) {
                        try {
                            auditLogHelper.auditLog.setAuditLogRules(rulesInfo);
                        } catch (SecurityException e) {
                            AppLog.error("AuditLogPolicyMDMUtils", "SecurityException: " + e);
                        }
                    } else {
                        AppLog.error("AuditLogPolicyMDMUtils", "Audit log is disabled");
                    }

                    // The earlier alarm for this mode is cancelled first, so a frequency of 0
                    // leaves no alarm and keeps the stored interval unchanged.
                    frequencyReceiver.cancelAlarm(DeviceInfo.getContext(), targetMode.name());
                    if (frequency != 0) {
                        long timeInMillis;
                        if (frequency == 2) {
                            // 10 minutes, for testing
                            timeInMillis = 10 * 60 * 1000L;
                            AppLog.info("AuditLogPolicyApplier", "@applyAuditLogPolicy - set alarm to 10 mins for testing...");
                        } else {
                            // Hours to milliseconds in long arithmetic, so 24 gives 86,400,000. The
                            // product is formed as a long, so intervals above 596 hours
                            // (2,145,600,000 ms) still fit.
                            timeInMillis = frequency * 60L * 60 * 1000;
                        }

                        // The interval is saved per scope, matching the mode name the alarm is
                        // keyed by.
                        if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                            AuditLogHelper.setWorkProfileFrequency(timeInMillis);
                        } else {
                            AuditLogHelper.setDeviceFrequency(timeInMillis);
                        }
                        frequencyReceiver.setAlarm(DeviceInfo.getContext(), timeInMillis, targetMode.name());
                    }

                    // The reported success reflects only enableAuditLog; a failure to set rules is
                    // logged but does not change the report.
                    LogHelper.logResult("@applyAuditLogPolicy...applying", auditEnabled, "AuditLogPolicyApplier");
                    reportResult(keyReport, res, policyTitle, auditEnabled);
                    break;

                // Disable the audit log and stop the alarm
                case 3:
                    AppLog.info("AuditLogPolicyApplier", "@applyAuditLogPolicy - revoking...");
                    boolean auditRevoked = auditLogHelper.disableAuditLog();

                    if (frequencyReceiver != null) {
                        frequencyReceiver.cancelAlarm(DeviceInfo.getContext(), targetMode.name());
                    }
                    // The receiver is disabled after its alarm is cancelled, whether or not
                    // disabling the log succeeded.
                    ProfileParserUtils.setComponentEnabled(false, AuditLogFrequencyReceiver.class);

                    AppLog.info("AuditLogPolicyApplier", "Revoke result -> " + auditRevoked);
                    reportResult(keyReport, res, policyTitle, auditRevoked);
                    break;
            }
            // Stored under the config key for every operation, including the unchanged case that
            // reused its earlier report.
            categoryReport.setKeyReport(key, keyReport);
        } else {
            AppLog.info("AuditLogPolicyApplier", "@apply - not enough permissions");
            KeyReport keyReport = new KeyReport();
            keyReport.setReportStatus(2);
            // status carries POLICY_FAILURE into the saveReportWithCategory call after this
            // branch.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String message = resources.getString(R.string.error_missing_permission);
            LogHelper.setErrorMessage(resources, R.string.error_missing_permission_key,
                    new Object[]{"com.samsung.android.knox.permission.KNOX_AUDIT_LOG"}, message, 13009, keyReport);
            categoryReport.setKeyReport(policyKey, keyReport);
        }
        // Runs on both branches, so the report is saved even when the permission is missing.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        // The keys and title chosen here are used by onResult and onFinish, so this must run
        // before them.
        targetMode = mode;
        if (isDoOrWpcodMode()) {
            policyKey = "doAuditLog";
            policyConfigKey = "doAuditLogPolicyConfig";
            modeTitle = resources.getString(R.string.device_policies_title);
        } else {
            policyKey = "poAuditLog";
            policyConfigKey = "poAuditLogPolicyConfig";
            modeTitle = resources.getString(R.string.profile_policies_title);
        }
        apiNames.add(policyConfigKey);
    }

    @Override
    public void onResult(Object currentPolicy, Object basePolicy) {
        // Both fields are cleared first, so a null argument leaves null rather than the policy
        // from an earlier call.
        appliedPolicy = null;
        baseAppliedPolicy = null;

        if (currentPolicy != null) {
            BaseOwnerPolicy basePolicyEx = (BaseOwnerPolicy) currentPolicy;
            appliedPolicy = basePolicyEx.getAuditLogPolicy();
        }
        if (basePolicy != null) {
            BaseOwnerPolicy basePolicyEx = (BaseOwnerPolicy) basePolicy;
            baseAppliedPolicy = basePolicyEx.getAuditLogPolicy();
        }

        generateDecisionMapping(appliedPolicy, baseAppliedPolicy, categoryReport);

        // Check if the category has a high-level report that should be removed
        if (categoryReport.getKeyReport(policyKey) != null) {
            categoryReport.removeKeyFromReport(policyKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        AppLog.info("AuditLogPolicyApplier", "@setPolicyData - set");
    }

    @Override
    public boolean hasChanges() {
        // When the boot-reset flag is stored this returns true whatever the parent reports, so the
        // unchanged case can reach the alarm re-arming in onFinish.
        boolean hasChanges = super.hasChanges();
        return AuditLogHelper.isBootResetEnabled() ? true : hasChanges;
    }

    /**
     * On success it sets report status 1 and policy status true. On failure it sets status 2 and
     * also sets the applier's status to POLICY_FAILURE, which onFinish then saves. The message
     * combines the policy title with the modeTitle chosen in setPolicyTargetMode.
     */
    public final void reportResult(KeyReport keyReport,
                                   Resources res,
                                   String policyTitle,
                                   boolean success) {
        String message;
        if (success) {
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            message = res.getString(R.string.policy_success, policyTitle, modeTitle);
        } else {
            keyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            message = res.getString(R.string.policy_failure, policyTitle, modeTitle);
        }
        keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
    }

}
