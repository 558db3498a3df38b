/*
 * Stores one set of password settings that getAPIValue exposes under paired DO_ and PO_ string
 * keys; both keys of a pair read the same field, so the two scopes share values. int settings read
 * as 0 until set. Nullable Boolean settings reach callers in two ways: getAPIValue returns them
 * raw, possibly null, while the is* getters substitute a default. Visibility, iris, fingerprint
 * and face default to true; multifactor auth and policy enabled default to false.
 */
package com.samsung.android.knox.kpu.agent.policy.model.password;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class PasswordPolicy implements IPolicyModel, Maskable {

    /**
     * Keys come in DO_/PO_ pairs, and getAPIValue answers both keys of a pair from the same field.
     */
    public static final String DO_PASSWORD_QUALITY_KEY = "doPasswordQualityDefinition";
    public static final String PO_PASSWORD_QUALITY_KEY = "poPasswordQualityDefinition";
    /**
     * getAPIValue has no case for the biometric bundle, restriction or is-controlled keys, so
     * looking them up returns null.
     */
    public static final String DO_PASSWORD_BIOMETRIC_BUNDLE_KEY = "doPasswordBiometric";
    public static final String PO_PASSWORD_BIOMETRIC_BUNDLE_KEY = "poPasswordBiometric";
    public static final String DO_PASSWORD_CHANGE_BUNDLE_KEY = "doPasswordChange";
    public static final String PO_PASSWORD_CHANGE_BUNDLE_KEY = "poPasswordChange";
    public static final String DO_PASSWORD_RESTRICTION_BUNDLE_KEY = "doPasswordRestriction";
    public static final String PO_PASSWORD_RESTRICTION_BUNDLE_KEY = "poPasswordRestriction";
    public static final String DO_PASSWORD_POL_ISCONTROLLED_KEY = "doPasswordIsControlled";
    public static final String PO_PASSWORD_POL_ISCONTROLLED_KEY = "poPasswordIsControlled";

    public static final String DO_PASSWORD_MIN_LENGTH_KEY = "doPasswordMinLength";
    public static final String PO_PASSWORD_MIN_LENGTH_KEY = "poPasswordMinLength";
    public static final String DO_PASSWORD_MAX_FAILED_ATTEMPT_WIPE_DATA_KEY = "doPasswordMaxFailedAttemptToWipeData";
    public static final String PO_PASSWORD_MAX_FAILED_ATTEMPT_WIPE_DATA_KEY = "poPasswordMaxFailedAttemptToWipeData";
    public static final String DO_PASSWORD_MAX_TIME_TO_LOCK_KEY = "doPasswordMaxTimeToDeviceLock";
    public static final String PO_PASSWORD_MAX_TIME_TO_LOCK_KEY = "poPasswordMaxTimeToWorkProfileLock";
    public static final String DO_PASSWORD_MAX_FAILED_ATTEMPT_DISABLE_KEY = "doPasswordMaxFailedAttemptToDisableDevice";
    public static final String PO_PASSWORD_MAX_FAILED_ATTEMPT_DISABLE_KEY = "poPasswordMaxFailedAttemptToDisableWorkProfile";
    public static final String DO_PASSWORD_MAX_CHARACTER_SEQUENCE_LENGTH_KEY = "doPasswordMaxCharacterSequenceLength";
    public static final String PO_PASSWORD_MAX_CHARACTER_SEQUENCE_LENGTH_KEY = "poPasswordMaxCharacterSequenceLength";
    public static final String DO_PASSWORD_MAX_NUMERIC_SEQUENCE_LENGTH_KEY = "doPasswordMaxNumericSequenceLength";
    public static final String PO_PASSWORD_MAX_NUMERIC_SEQUENCE_LENGTH_KEY = "poPasswordMaxNumericSequenceLength";

    public static final String DO_PASSWORD_VISIBILITY_KEY = "doPasswordVisibility";
    public static final String PO_PASSWORD_VISIBILITY_KEY = "poPasswordVisibility";

    public static final String DO_ENABLE_IRIS_KEY = "doPasswordBioIris";
    public static final String PO_ENABLE_IRIS_KEY = "poPasswordBioIris";
    public static final String DO_ENABLE_FINGERPRINT_KEY = "doPasswordBioFp";
    public static final String PO_ENABLE_FINGERPRINT_KEY = "poPasswordBioFp";
    public static final String DO_ENABLE_FACE_KEY = "doPasswordBioFace";
    public static final String PO_ENABLE_FACE_KEY = "poPasswordBioFace";
    public static final String DO_PASSWORD_MULTIFACTOR_AUTH_KEY = "doPasswordMultifactorAuth";
    public static final String PO_PASSWORD_MULTIFACTOR_AUTH_KEY = "poPasswordMultifactorAuth";

    public static final String DO_KEYGUARD_DISABLE_FEATURE_KEY = "doPasswordDisableKeyguardFeature";
    public static final String PO_KEYGUARD_DISABLE_FEATURE_KEY = "poPasswordDisableKeyguardFeature";
    /**
     * These enforce and timeout keys also have no case in getAPIValue and return null there. The
     * change settings are reached only through the PasswordChangeConfig object under the change
     * bundle keys.
     */
    public static final String DO_PASSWORD_CHANGE_ENFORCE_KEY = "doPasswordChangeEnforce";
    public static final String PO_PASSWORD_CHANGE_ENFORCE_KEY = "poPasswordChangeEnforce";
    public static final String DO_PASSWORD_CHANGE_ENFORCE_TIMEOUT_KEY = "doPasswordChangeEnforcetimeout";
    public static final String PO_PASSWORD_CHANGE_ENFORCE_TIMEOUT_KEY = "poPasswordChangeEnforceTimeout";

    /**
     * int fields start at 0 and getAPIValue returns them as boxed Integers, so they are never
     * null.
     */
    private int mPasswordQuality;
    private int mMinPasswordLength;
    private int mMaxTimeToLock;
    private int mMaxFailedAttemptDisable;
    private int mMaxCharacterSequenceLength;
    private int mMaxNumericSequenceLength;
    private int mMaxFailedAttemptWipeData;
    /**
     * May be null; getAPIValue passes null through, while isEnableVisibility turns it into true.
     */
    private Boolean mPasswordVisibility;

    private Boolean mEnableIris;
    private Boolean mEnableFp;
    private Boolean mEnableFace;
    private Boolean mEnableMultifactorAuth;
    private int mKeyguardDisableFeature;
    /**
     * May be null. The getter and getAPIValue both return this same object without copying it, so
     * callers that change it change this policy.
     */
    private PasswordChangeConfig mPasswordChangeConfig;

    /**
     * isPolicyEnabled reads null as disabled.
     */
    private Boolean mIsPolicyEnabled;

    @Override
    public Object getAPIValue(String key) {
        // A String switch compares with equals, so matching is case-sensitive and a null key
        // throws NullPointerException. Unknown keys fall to default and return null.
        switch (key) {
            case PO_PASSWORD_QUALITY_KEY:
            case DO_PASSWORD_QUALITY_KEY:
                // Autoboxed to Integer, so a caller must cast the Object result back to a number.
                return mPasswordQuality;
            case PO_PASSWORD_MIN_LENGTH_KEY:
            case DO_PASSWORD_MIN_LENGTH_KEY:
                return mMinPasswordLength;
            case DO_PASSWORD_MAX_TIME_TO_LOCK_KEY:
            case PO_PASSWORD_MAX_TIME_TO_LOCK_KEY:
                return mMaxTimeToLock;
            case DO_PASSWORD_MAX_FAILED_ATTEMPT_DISABLE_KEY:
            case PO_PASSWORD_MAX_FAILED_ATTEMPT_DISABLE_KEY:
                return mMaxFailedAttemptDisable;
            case DO_PASSWORD_MAX_CHARACTER_SEQUENCE_LENGTH_KEY:
            case PO_PASSWORD_MAX_CHARACTER_SEQUENCE_LENGTH_KEY:
                return mMaxCharacterSequenceLength;
            case DO_PASSWORD_MAX_NUMERIC_SEQUENCE_LENGTH_KEY:
            case PO_PASSWORD_MAX_NUMERIC_SEQUENCE_LENGTH_KEY:
                return mMaxNumericSequenceLength;
            case PO_PASSWORD_MAX_FAILED_ATTEMPT_WIPE_DATA_KEY:
            case DO_PASSWORD_MAX_FAILED_ATTEMPT_WIPE_DATA_KEY:
                return mMaxFailedAttemptWipeData;
            case DO_PASSWORD_VISIBILITY_KEY:
            case PO_PASSWORD_VISIBILITY_KEY:
                // Returns the raw Boolean, which may be null, unlike isEnableVisibility. The same
                // holds for the iris, fingerprint, face and multifactor cases below.
                return mPasswordVisibility;

            case PO_ENABLE_IRIS_KEY:
            case DO_ENABLE_IRIS_KEY:
                return mEnableIris;
            case DO_ENABLE_FINGERPRINT_KEY:
            case PO_ENABLE_FINGERPRINT_KEY:
                return mEnableFp;
            case DO_ENABLE_FACE_KEY:
            case PO_ENABLE_FACE_KEY:
                return mEnableFace;
            case DO_PASSWORD_MULTIFACTOR_AUTH_KEY:
            case PO_PASSWORD_MULTIFACTOR_AUTH_KEY:
                return mEnableMultifactorAuth;
            case DO_KEYGUARD_DISABLE_FEATURE_KEY:
            case PO_KEYGUARD_DISABLE_FEATURE_KEY:
                return mKeyguardDisableFeature;
            case DO_PASSWORD_CHANGE_BUNDLE_KEY:
            case PO_PASSWORD_CHANGE_BUNDLE_KEY:
                // Returns the whole config object rather than its enforce flag or timeout, so the
                // caller reads those through PasswordChangeConfig.
                return mPasswordChangeConfig;

            // A null result cannot be told apart from a known Boolean key whose value was never
            // set.
            default:
                return null;
        }
    }

    @Override
    public boolean isPolicyEnabled() {
        // Unboxing a null Boolean would throw, so null maps to false.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        mIsPolicyEnabled = isPolicyEnabled;
    }

    @Override
    public void maskFields() {
        // no-op
    }

    public int getPasswordQuality() {
        return mPasswordQuality;
    }

    public void setPasswordQuality(int passwordQuality) {
        mPasswordQuality = passwordQuality;
    }

    public int getMinPasswordLength() {
        return mMinPasswordLength;
    }

    public void setMinPasswordLength(int minPasswordLength) {
        mMinPasswordLength = minPasswordLength;
    }

    public int getMaxTimeToLock() {
        return mMaxTimeToLock;
    }

    public void setMaxTimeToLock(int maxTimeToLock) {
        mMaxTimeToLock = maxTimeToLock;
    }

    public int getMaxFailedAttemptDisable() {
        return mMaxFailedAttemptDisable;
    }

    public void setMaxFailedAttemptDisable(int maxFailedAttemptDisable) {
        mMaxFailedAttemptDisable = maxFailedAttemptDisable;
    }

    public int getMaxCharacterSequenceLength() {
        return mMaxCharacterSequenceLength;
    }

    public void setMaxCharacterSequenceLength(int maxCharacterSequenceLength) {
        mMaxCharacterSequenceLength = maxCharacterSequenceLength;
    }

    public int getMaxNumericSequenceLength() {
        return mMaxNumericSequenceLength;
    }

    public void setMaxNumericSequenceLength(int maxNumericSequenceLength) {
        mMaxNumericSequenceLength = maxNumericSequenceLength;
    }

    public int getMaxFailedAttemptWipeData() {
        return mMaxFailedAttemptWipeData;
    }

    public void setMaxFailedAttemptWipeData(int maxFailedAttemptWipeData) {
        mMaxFailedAttemptWipeData = maxFailedAttemptWipeData;
    }

    public boolean isEnableVisibility() {
        // Unset visibility counts as enabled; only an explicit FALSE returns false.
        return mPasswordVisibility == null ? true : mPasswordVisibility;
    }

    public void setPasswordVisibility(Boolean passwordVisibility) {
        mPasswordVisibility = passwordVisibility;
    }

    public boolean isEnableIris() {
        // Like visibility, unset iris counts as enabled; the fingerprint and face getters follow
        // the same rule.
        return mEnableIris == null ? true : mEnableIris;
    }

    public void setEnableIris(Boolean enableIris) {
        mEnableIris = enableIris;
    }

    public boolean isEnableFp() {
        return mEnableFp == null ? true : mEnableFp;
    }

    public void setEnableFp(Boolean enableFp) {
        mEnableFp = enableFp;
    }

    public boolean isEnableFace() {
        return mEnableFace == null ? true : mEnableFace;
    }

    public void setEnableFace(Boolean enableFace) {
        mEnableFace = enableFace;
    }

    public boolean isEnableMultifactorAuth() {
        // Unlike the biometric getters, unset multifactor auth counts as disabled.
        return mEnableMultifactorAuth == null ? false : mEnableMultifactorAuth;
    }

    public void setEnableMultifactorAuth(Boolean enableMultifactorAuth) {
        mEnableMultifactorAuth = enableMultifactorAuth;
    }

    public int getKeyguardDisableFeature() {
        return mKeyguardDisableFeature;
    }

    public void setKeyguardDisableFeature(int keyguardDisableFeature) {
        mKeyguardDisableFeature = keyguardDisableFeature;
    }

    /**
     * Returns null when no config has been set, so callers must check before calling its getters.
     */
    public PasswordChangeConfig getPasswordChangeConfig() {
        return mPasswordChangeConfig;
    }

    public void setPasswordChangeConfig(PasswordChangeConfig passwordChangeConfig) {
        mPasswordChangeConfig = passwordChangeConfig;
    }
}
