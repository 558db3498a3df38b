/*
 * Value object for NTP server settings: a URL plus four ints for timeout, attempt count and two
 * polling intervals. equals and hashCode both cover all five fields, so equal configs always hash
 * alike. maskFields swaps a non-empty URL for a fixed marker in place, and comparisons made after
 * that see the marker.
 */
package com.samsung.android.knox.kpu.agent.policy.model.datetime;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class DateTimeNTPServerConfig implements Maskable {
    public static final String DO_DATE_TIME_NTP_SERVER_MAX_ATTEMPTS_KEY = "doDateTimeNTPServerMaxAttempts";
    public static final String DO_DATE_TIME_NTP_SERVER_POLLING_INTERVAL_KEY = "doDateTimeNTPServerPollingInterval";
    public static final String DO_DATE_TIME_NTP_SERVER_POLLING_INTERVAL_SHORTER_KEY = "doDateTimeNTPServerPollingIntervalShorter";
    public static final String DO_DATE_TIME_NTP_SERVER_TIMEOUT_KEY = "doDateTimeNTPServerTimeout";
    public static final String DO_DATE_TIME_NTP_SERVER_URL_KEY = "doDateTimeNTPServerURL";
    /**
     * The int fields stay 0 until their setters run, and no range is checked.
     */
    private int mNTPServerMaxAttempts;
    private int mNTPServerPollingInterval;
    private int mNTPServerPollingIntervalShorter;
    private int mNTPServerTimeout;
    private String mNTPServerURL;

    public void setNTPServerURL(String ntpServerURL) {
        this.mNTPServerURL = ntpServerURL;
    }

    public String getNTPServerURL() {
        return this.mNTPServerURL;
    }

    public int getNTPServerMaxAttempts() {
        return this.mNTPServerMaxAttempts;
    }

    public void setNTPServerMaxAttempts(int nTPServerMaxAttempts) {
        this.mNTPServerMaxAttempts = nTPServerMaxAttempts;
    }

    public void setNTPServerPollingInterval(int nTPServerPollingInterval) {
        this.mNTPServerPollingInterval = nTPServerPollingInterval;
    }

    public int getNTPServerPollingInterval() {
        return this.mNTPServerPollingInterval;
    }

    public void setNTPServerPollingIntervalShorter(int nTPServerPollingIntervalShorter) {
        this.mNTPServerPollingIntervalShorter = nTPServerPollingIntervalShorter;
    }

    public int getNTPServerPollingIntervalShorter() {
        return this.mNTPServerPollingIntervalShorter;
    }

    public int getNTPServerTimeout() {
        return this.mNTPServerTimeout;
    }

    public void setNTPServerTimeout(int nTPServerTimeout) {
        this.mNTPServerTimeout = nTPServerTimeout;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DateTimeNTPServerConfig)) {
            return false;
        }
        DateTimeNTPServerConfig other = (DateTimeNTPServerConfig) obj;
        // Objects.equals lets two null URLs match, while a null URL and an empty one still differ
        // here.
        if (Objects.equals(other.mNTPServerURL, this.mNTPServerURL) && other.mNTPServerTimeout == this.mNTPServerTimeout && other.mNTPServerMaxAttempts == this.mNTPServerMaxAttempts && other.mNTPServerPollingInterval == this.mNTPServerPollingInterval && other.mNTPServerPollingIntervalShorter == this.mNTPServerPollingIntervalShorter) {
            return true;
        }
        return false;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // The hash starts from the URL's hash (0 for null or empty), adds 31, then folds in each
        // int with a multiply-by-31 step. With a null URL, timeout 5, attempts 3, interval 10 and
        // shorter 2 it gives ((((31*31+5)*31+3)*31+10)*31)+2 = 28781301. Folding null and empty to
        // 0 keeps the hash consistent with equals, and int overflow simply wraps.
        return (((((((((TextUtils.isEmpty(this.mNTPServerURL) ? 0 : this.mNTPServerURL.hashCode()) + 31) * 31) + this.mNTPServerTimeout) * 31) + this.mNTPServerMaxAttempts) * 31) + this.mNTPServerPollingInterval) * 31) + this.mNTPServerPollingIntervalShorter;
    }

    @Override // com.samsung.android.knox.kpu.agent.policy.model.Maskable
    public void maskFields() {
        // The ints are never masked, and a null or empty URL stays as it is.
        if (!TextUtils.isEmpty(this.mNTPServerURL)) {
            this.mNTPServerURL = "STRING_USED";
        }
    }
}
