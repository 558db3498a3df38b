/*
 * Policy model for audit logging that pairs an enable flag with an AuditLogConfiguration. It also
 * defines the key names and the intent action and extra names used with it. Both fields start as
 * null. isPolicyEnabled reads an unset flag as false. getAPIValue hands out the configuration only
 * for the PO or DO configuration key. maskFields passes through to the configuration when one is
 * set.
 */
package com.samsung.android.knox.kpu.agent.policy.model.auditlog;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class AuditLogPolicy implements IPolicyModel, Maskable {

    /**
     * The PO_ and DO_ keys form two parallel sets with the same suffixes. Of these, getAPIValue
     * responds only to the two *_POLICY_CONFIGURATION keys.
     */
    public static final String PO_AUDIT_LOG_IS_CONTROLLED_KEY = "poAuditLogIsControlled";
    public static final String PO_AUDIT_LOG_POLICY_FREQUENCY = "poAuditLogFrequency";
    public static final String PO_AUDIT_LOG_POLICY_OUTCOME = "poAuditLogOutcome";
    public static final String PO_AUDIT_LOG_POLICY_SEVERITY = "poAuditLogSeverityLevel";
    public static final String PO_AUDIT_LOG_POLICY_GROUP = "poAuditLogPolicies";
    public static final String PO_AUDIT_LOG_POLICY_CONFIGURATION = "poAuditLogPolicyConfig";

    public static final String DO_AUDIT_LOG_IS_CONTROLLED_KEY = "doAuditLogIsControlled";
    public static final String DO_AUDIT_LOG_POLICY_FREQUENCY = "doAuditLogFrequency";
    public static final String DO_AUDIT_LOG_POLICY_OUTCOME = "doAuditLogOutcome";
    public static final String DO_AUDIT_LOG_POLICY_SEVERITY = "doAuditLogSeverityLevel";
    public static final String DO_AUDIT_LOG_POLICY_GROUP = "doAuditLogPolicies";
    public static final String DO_AUDIT_LOG_POLICY_CONFIGURATION = "doAuditLogPolicyConfig";

    /**
     * The extra names mirror the configuration fields (frequency, group, outcome, severity) and
     * add scope, content URI and result.
     */
    public static final String AUDIT_LOG_DUMP = "com.samsung.android.knox.intent.ACTION_AUDITLOG_DUMP";
    public static final String AUDIT_LOG_EXTRA_FREQUENCY = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_FREQUENCY";
    public static final String AUDIT_LOG_EXTRA_GROUP = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_GROUP";
    public static final String AUDIT_LOG_EXTRA_OUTCOME = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_OUTCOME";
    public static final String AUDIT_LOG_EXTRA_POLICY_SCOPE = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_POLICY_SCOPE";
    public static final String AUDIT_LOG_EXTRA_PROVISIONING_CONTENT_URI = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_URI";
    public static final String AUDIT_LOG_EXTRA_RESULT = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_RESULT";
    public static final String AUDIT_LOG_EXTRA_SEVERITY = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_SEVERITY";
    public static final String AUDIT_LOG_WORK_PROFILE = "WorkProfile";
    public static final String AUDIT_LOG_DEVICE_WIDE = "Device";

    public static final int AUDIT_LOG_FREQUENCY_TWO_HOURS = 2;

    /**
     * 10 * 60 * 1000 = 600000 milliseconds.
     */
    public static final int AUDIT_LOG_TEST_ALARM_TIMER = 10 * 60 * 1000; // 10 minutes in milliseconds

    private AuditLogConfiguration mAuditLogConfiguration;
    /**
     * Kept as a Boolean so that an unset flag (null) can be told apart from an explicit false.
     */
    private Boolean mIsPolicyEnabled;

    public AuditLogPolicy() {
        this.mAuditLogConfiguration = null;
        this.mIsPolicyEnabled = null;
    }

    @Override
    public Object getAPIValue(String str) {
        // A null key throws NullPointerException here. Any other key, including the frequency or
        // outcome keys, returns null even though the configuration holds those values.
        if (str.equals(DO_AUDIT_LOG_POLICY_CONFIGURATION) || str.equals(PO_AUDIT_LOG_POLICY_CONFIGURATION)) {
            return this.mAuditLogConfiguration;
        }

        return null;
    }

    public AuditLogConfiguration getAuditLogConfiguration() {
        return this.mAuditLogConfiguration;
    }

    @Override
    public boolean isPolicyEnabled() {
        // Treats null as false, so a policy whose flag was never set reports disabled.
        return this.mIsPolicyEnabled == null ? false : this.mIsPolicyEnabled.booleanValue();
    }

    @Override
    public void maskFields() {
        // Skipped when no configuration is set, so masking a fresh policy does nothing.
        if(this.mAuditLogConfiguration != null) {
            this.mAuditLogConfiguration.maskFields();
        }
    }

    public void setAuditLogConfiguration(AuditLogConfiguration auditLogConfiguration) {
        this.mAuditLogConfiguration = auditLogConfiguration;
    }

    public void setPolicyEnabled(Boolean policyEnabled) {
        this.mIsPolicyEnabled = policyEnabled;
    }
}
