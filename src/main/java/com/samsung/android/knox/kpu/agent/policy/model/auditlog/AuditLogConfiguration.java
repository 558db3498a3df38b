/*
 * Holds the filters for an audit log dump: a list of policy group names, an outcome filter, a
 * severity filter and a frequency. Callers fill it through the setters and read it back through
 * the getters. equals and hashCode both cover all four values, so two configurations with the same
 * content match. The frequency setter takes text and falls back to a default when the text is
 * empty. maskFields leaves every field unchanged.
 */
package com.samsung.android.knox.kpu.agent.policy.model.auditlog;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Arrays;

public class AuditLogConfiguration implements Maskable {

    /**
     * Default frequency, stored when setAuditLogFrequency receives null or empty text.
     */
    private static final int AUDIT_LOG_FREQUENCY = 6;

    private String[] mAuditLogPolicyGroup;
    private AUDIT_LOG_OUTCOME mAuditLogOutcome;
    private AUDIT_LOG_SEVERITY mAuditLogSeverity;
    private int mAuditLogFrequency;

    public enum AUDIT_LOG_OUTCOME {
        ALL,
        FAILURE,
        SUCCESS
    }

    public enum AUDIT_LOG_SEVERITY {
        ALL,
        ALERT,
        CRITICAL,
        ERROR,
        WARNING
    }

    public AuditLogConfiguration() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AuditLogConfiguration)) {
            return false;
        }
        AuditLogConfiguration other = (AuditLogConfiguration) obj;
        // deepEquals compares the group arrays entry by entry, so two separate arrays holding the
        // same names in the same order count as equal. The enums are compared by identity.
        if (!Arrays.deepEquals(other.mAuditLogPolicyGroup, this.mAuditLogPolicyGroup) ||
            other.mAuditLogOutcome != this.mAuditLogOutcome ||
            other.mAuditLogSeverity != this.mAuditLogSeverity ||
                other.mAuditLogFrequency != this.mAuditLogFrequency) {
            return false;
        }
        return true;
    }

    public int getAuditLogFrequency() {
        return this.mAuditLogFrequency;
    }

    public AUDIT_LOG_OUTCOME getAuditLogOutcome() {
        return this.mAuditLogOutcome;
    }

    public String[] getAuditLogPolicyGroup() {
        return this.mAuditLogPolicyGroup;
    }

    public AUDIT_LOG_SEVERITY getAuditLogSeverity() {
        return this.mAuditLogSeverity;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // A null array and an empty array both leave result at 1. Null and empty group names each
        // add 0, so they hash alike.
        if (this.mAuditLogPolicyGroup != null && this.mAuditLogPolicyGroup.length > 0) {
          for (String policyGroup : this.mAuditLogPolicyGroup) {
              result = ((result * 31) + (TextUtils.isEmpty(policyGroup) ? 0 : policyGroup.hashCode()));
            }
        }
        // Worked example: no groups, both enums null and frequency 6 give ((1*31+0)*31+0)*31+6 =
        // 29797.
        return ((((((result * 31) + (this.mAuditLogOutcome == null ? 0 : this.mAuditLogOutcome.ordinal())) * 31) + (this.mAuditLogSeverity == null ? 0 : this.mAuditLogSeverity.ordinal())) * 31) + this.mAuditLogFrequency);
    }

    @Override
    public void maskFields() {
    }

    public void setAuditLogFrequency(String timerFrequency) {
        // Null or "" stores 6 and "2" stores 2. Non-numeric text such as "2h" makes parseInt throw
        // NumberFormatException, and the old value is kept.
        this.mAuditLogFrequency = TextUtils.isEmpty(timerFrequency) ? AUDIT_LOG_FREQUENCY : Integer.parseInt(timerFrequency);
    }

    public void setAuditLogOutcome(AUDIT_LOG_OUTCOME auditLogOutcome) {
        this.mAuditLogOutcome = auditLogOutcome;
    }

    public void setAuditLogPolicyGroup(String[] auditLogPolicyGroup) {
        this.mAuditLogPolicyGroup = auditLogPolicyGroup;
    }

    public void setAuditLogSeverity(AUDIT_LOG_SEVERITY auditLogSeverity) {
        this.mAuditLogSeverity = auditLogSeverity;
    }
}
