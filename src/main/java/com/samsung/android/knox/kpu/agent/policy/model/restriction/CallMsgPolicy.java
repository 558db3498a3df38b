/*
 * Models call and message restrictions: four restriction configurations for incoming and outgoing
 * calls and SMS, an RCS messaging permission and a disclaimer text. getAPIValue maps key names to
 * these stored values and returns null for unknown names and for unset fields. isAllowRCSMessaging
 * instead turns an unset value into true. maskFields hides the disclaimer and asks each
 * configuration that is present to mask itself, changing this object in place.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class CallMsgPolicy implements
        IPolicyModel,
        Maskable {
    /**
     * CALL_CONTROL_KEY, SMS_CONTROL_KEY and CALL_MSG_ISCONTROLLED_KEY have no case in getAPIValue,
     * so asking for them returns null.
     */
    public static final String CALL_CONTROL_KEY = "doCallControls";
    public static final String SMS_CONTROL_KEY = "doMsgControls";
    public static final String CALL_MSG_ALLOW_MSG_RCS_KEY = "doMsgAllowRCS";
    public static final String CALL_MSG_DISCLAIMER_TEXT_KEY = "doMsgDisclaimer";
    public static final String CALL_MSG_ISCONTROLLED_KEY = "doMsgIsControlled";

    private Boolean mIsPolicyEnabled;
    private PhoneRestrictionConfiguration mIncomingCallControlConfiguration;
    private PhoneRestrictionConfiguration mOutgoingCallControlConfiguration;
    private PhoneRestrictionConfiguration mIncomingSMSControlConfiguration;
    private PhoneRestrictionConfiguration mOutgoingSMSControlConfiguration;
    private Boolean mAllowRCSMessaging;
    private String mDisclaimerText;

    public String getDisclaimerText() {
        return mDisclaimerText;
    }

    public PhoneRestrictionConfiguration getIncomingCallControlConfiguration() {
        return mIncomingCallControlConfiguration;
    }

    public PhoneRestrictionConfiguration getIncomingSMSControlConfiguration() {
        return mIncomingSMSControlConfiguration;
    }

    public PhoneRestrictionConfiguration getOutgoingCallControlConfiguration() {
        return mOutgoingCallControlConfiguration;
    }

    public PhoneRestrictionConfiguration getOutgoingSMSControlConfiguration() {
        return mOutgoingSMSControlConfiguration;
    }

    public boolean isAllowRCSMessaging() {
        return mAllowRCSMessaging != null ? mAllowRCSMessaging : true;
    }

    @Override
    public Object getAPIValue(String policyName) {
        Object policyFieldValue;

        // A null policyName makes the string switch throw NullPointerException.
        switch (policyName) {
            case CALL_MSG_ALLOW_MSG_RCS_KEY:
                policyFieldValue = mAllowRCSMessaging;
                break;
            case CALL_MSG_DISCLAIMER_TEXT_KEY:
                policyFieldValue = mDisclaimerText;
                break;
            // These four keys are plain literals with no named constant. Callers must spell them
            // exactly, because matching in a string switch is case-sensitive.
            case "doBlockIncomingCallRestriction":
                policyFieldValue = mIncomingCallControlConfiguration;
                break;
            case "doBlockOutgoingCallRestriction":
                policyFieldValue = mOutgoingCallControlConfiguration;
                break;
            case "doBlockIncomingSMSRestriction":
                policyFieldValue = mIncomingSMSControlConfiguration;
                break;
            case "doBlockOutgoingSMSRestriction":
                policyFieldValue = mOutgoingSMSControlConfiguration;
                break;
            default:
                policyFieldValue = null;
                break;
        }

        return policyFieldValue;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled != null? mIsPolicyEnabled : false;
    }

    @Override
    public void maskFields() {
        // A null or empty disclaimer stays unchanged, so a reader can still tell that no text was
        // set; any other text becomes the placeholder.
        if (!TextUtils.isEmpty(mDisclaimerText)) {
            mDisclaimerText = "STRING_USED";
        }

        // Each configuration is null-checked because its setter accepts null.
        if (mIncomingCallControlConfiguration != null) {
            mIncomingCallControlConfiguration.maskFields();
        }

        if (mOutgoingCallControlConfiguration != null) {
            mOutgoingCallControlConfiguration.maskFields();
        }

        if (mIncomingSMSControlConfiguration != null) {
            mIncomingSMSControlConfiguration.maskFields();
        }

        if (mOutgoingSMSControlConfiguration != null) {
            mOutgoingSMSControlConfiguration.maskFields();
        }
    }

    public void setAllowRCSMessaging(Boolean allowRCSMessaging) {
        mAllowRCSMessaging = allowRCSMessaging;
    }

    public void setDisclaimerText(String disclaimerText) {
        mDisclaimerText = disclaimerText;
    }

    public void setIncomingCallControlConfiguration
            (PhoneRestrictionConfiguration incomingCallControlConfiguration) {
        mIncomingCallControlConfiguration = incomingCallControlConfiguration;
    }

    public void setIncomingSMSControlConfiguration
            (PhoneRestrictionConfiguration incomingSMSControlConfiguration) {
        mIncomingSMSControlConfiguration = incomingSMSControlConfiguration;
    }

    public void setOutgoingCallControlConfiguration
            (PhoneRestrictionConfiguration outgoingCallControlConfiguration) {
        mOutgoingCallControlConfiguration = outgoingCallControlConfiguration;
    }

    public void setOutgoingSMSControlConfiguration
            (PhoneRestrictionConfiguration outgoingSMSControlConfiguration) {
        mOutgoingSMSControlConfiguration = outgoingSMSControlConfiguration;
    }

    /**
     * Takes a primitive boolean, so after this call the field cannot return to null through this
     * class, and isPolicyEnabled returns exactly the value passed in.
     */
    public void setPolicyEnabled(boolean policyEnabled) {
        mIsPolicyEnabled = policyEnabled;
    }
}
