/*
 * Holds the result for one policy key: a numeric report status, a success flag, a message and
 * data. The static factory fills all of these except data.
 */
package com.samsung.android.knox.kpu.agent.report;

import app.kpu.internal.agent.core.utils.SensitiveData;

/**
 * Report for a specific policy key.
 */

public class KeyReport {

    /**
     * ReportUtils removes entries with status 0 from the filtered report and treats status 2 as a
     * failure; for status 1 it keeps the message only when the message has negative wording or the
     * policy status is false.
     */
    private int mReportStatus;
    private boolean mPolicyStatus;
    @SensitiveData
    private String mData;
    private String mMessage;

    /* Functionality */

    /**
     * Creates a key report with the given report status, policy status and message.
     */
    public static KeyReport setKeyReport(int status, boolean success, String message) {
        // Data is left null here; only setData fills it.
        KeyReport report = new KeyReport();
        report.setReportStatus(status);
        report.setPolicyStatus(success);
        report.setMessage(message);
        return report;
    }

    /* Getters */

    public String getData() {
        return mData;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean getPolicyStatus() {
        return mPolicyStatus;
    }

    public int getReportStatus() {
        return mReportStatus;
    }

    /* Setters */

    public void setData(String data) {
        mData = data;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setPolicyStatus(boolean val) {
        mPolicyStatus = val;
    }

    public void setReportStatus(int status) {
        mReportStatus = status;
    }
}
