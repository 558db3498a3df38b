/*
 * Holds one restriction string and one exception string for a call or message blocking rule as a
 * small value object. Equality and hashing cover both strings. maskFields swaps each non-empty
 * string for a fixed placeholder, so a masked copy shows which values were set without their
 * content.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class PhoneRestrictionConfiguration implements Maskable {
    /**
     * The keys come in restriction and exception pairs for four channels: incoming calls, outgoing
     * calls, incoming SMS and outgoing SMS.
     */
    public static final String CALL_MSG_BLOCK_INCOMING_CALL_RESTRICTION_KEY = "doBlockIncomingCallRestriction";
    public static final String CALL_MSG_BLOCK_INCOMING_CALL_EXCEPTION_KEY = "doBlockIncomingCallException";
    public static final String CALL_MSG_BLOCK_OUTGOING_CALL_RESTRICTION_KEY = "doBlockOutgoingCallRestriction";
    public static final String CALL_MSG_BLOCK_OUTGOING_CALL_EXCEPTION_KEY = "doBlockOutgoingCallException";
    public static final String CALL_MSG_BLOCK_INCOMING_SMS_RESTRICTION_KEY = "doBlockIncomingSMSRestriction";
    public static final String CALL_MSG_BLOCK_INCOMING_SMS_EXCEPTION_KEY = "doBlockIncomingSMSException";
    public static final String CALL_MSG_BLOCK_OUTGOING_SMS_RESTRICTION_KEY = "doBlockOutgoingSMSRestriction";
    public static final String CALL_MSG_BLOCK_OUTGOING_SMS_EXCEPTION_KEY = "doBlockOutgoingSMSException";

    private String mException;
    private String mRestriction;

    @Override
    public boolean equals(final Object o) {

        if (this == o) return true;
        if (!(o instanceof PhoneRestrictionConfiguration)) return false;

        final PhoneRestrictionConfiguration phoneRestriction = (PhoneRestrictionConfiguration) o;

        // Objects.equals tolerates a null on either side. Here an empty string and null are not
        // equal, though both hash alike below.
        return Objects.equals(phoneRestriction.mRestriction, mRestriction) &&
                Objects.equals(phoneRestriction.mException, mException);
    }

    public String getException() {
        return mException;
    }

    public String getRestriction() {
        return mRestriction;
    }

    @Override
    public int hashCode() {

        // Null and empty strings both contribute 0, which keeps hashes consistent with equals.
        // With both fields null or empty, result is 31 + 0 = 31, then 31 * 31 + 0 = 961.
        int result = 31 + (TextUtils.isEmpty(mRestriction) ? 0 : mRestriction.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mException) ? 0 : mException.hashCode());
        return result;
    }

    @Override
    public void maskFields() {

        // Null or empty values stay as they are. After masking, two configurations with different
        // non-empty strings compare equal, because both now hold the placeholder.
        if (!TextUtils.isEmpty(mRestriction)) {
            mRestriction = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mException)) {
            mException = "STRING_USED";
        }

    }

    public void setException(final String mException) {
        this.mException = mException;
    }

    public void setRestriction(final String mRestriction) {
        this.mRestriction = mRestriction;
    }

}
