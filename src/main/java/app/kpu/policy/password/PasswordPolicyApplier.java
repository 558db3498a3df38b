/*
 * Pushes the owner's password settings to the device through SecurityPolicyMdm and records one
 * KeyReport per setting in the shared category report. setPolicyTargetMode must run first, because
 * it picks the "do" or "po" report keys and registers them in apiNames. onResult then stores the
 * owner and profile password policies and lets generateDecisionMapping fill operations with APPLY,
 * REVOKE or IDLE per key. hasChanges can turn some IDLE decisions back into APPLY after reading
 * the live device state. onFinish walks the keys in a fixed order while status, errorMessages and
 * policyApplied gather each group's outcome for its summary report, which ReportManager saves.
 */
package app.kpu.policy.password;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserHandle;

import app.common.AppLog;
import app.common.DeviceInfo;
import net.beldelix.JsonUtils;
import app.kpu.policy.BasePolicyApplier;
import app.kpu.storage.KpuPreferences;
import app.profile.parser.ProfileParserUtils;
import app.reflection.ReflectionHelper;
import app.reflection.ReflectionInvoker;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.report.DelayedPoliciesTracker;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

/**
 * Inherits categoryName, categoryReport, status, operations, apiNames, targetMode and
 * requiredPermissions from BasePolicyApplier, and the methods here work mostly by reading and
 * changing that inherited state.
 */
public class PasswordPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "PasswordPolicyApplier";

    /**
     * Set when at least one key of the current group succeeded or was left IDLE. Together with
     * status it decides between conditional success and failure for a group summary. It starts
     * false and is set back to false before the restriction group.
     */
    public boolean policyApplied = false;
    /**
     * Source of every value onFinish writes to the device. Each APPLY branch dereferences it, so
     * it must be non-null whenever a decision is APPLY.
     */
    public PasswordPolicy ownerPasswordPolicy;
    /**
     * Only handed to generateDecisionMapping; none of its values are applied in onFinish.
     */
    public PasswordPolicy profilePasswordPolicy;
    /**
     * Report and operation keys, one per setting, filled by setPolicyTargetMode: "po" names for
     * PO_POLICY and "do" names for DO or WPCOD. They stay null until that call.
     */
    public String mFaceKey;
    public String mFingerprintKey;
    public String mIrisKey;
    public String mMultifactorKey;
    public String mChangeKey;
    public String mMaxCharSequenceKey;
    public String mMaxNumericSequenceKey;
    public String mMinLengthKey;
    public String mMaxTimeToLockKey;
    public String mMaxFailedWipeKey;
    public String mMaxFailedDisableKey;
    public String mQualityKey;
    public String mKeyguardKey;
    public String mVisibilityKey;

    /**
     * Failure text collected for the current group and folded into that group's summary message;
     * cleared before the restriction group starts.
     */
    public String errorMessages = "";
    /**
     * Device-side helper bound to targetMode. hasChanges replaces it on each call, and onFinish
     * builds one only when none exists yet.
     */
    public SecurityPolicyMdm policyHelper;

    /**
     * Sets the report category, prepares categoryReport through initializeReport and declares the
     * security permission this applier needs.
     */
    public PasswordPolicyApplier() {
        categoryName = "PASSWORD_CATEGORY";
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_SECURITY");
    }

    @Override
    public void onResult(Object ownerPolicy, Object profilePolicy) {
        AppLog.info(TAG, "@setPolicyData");
        ownerPasswordPolicy = null;
        profilePasswordPolicy = null;

        if (ownerPolicy != null) {
            ownerPasswordPolicy = ((BaseOwnerPolicy) ownerPolicy).getPasswordPolicy();
        }
        if (profilePolicy != null) {
            profilePasswordPolicy = ((BaseOwnerPolicy) profilePolicy).getPasswordPolicy();
        }

        generateDecisionMapping(ownerPasswordPolicy, profilePasswordPolicy, categoryReport);

        // Removes the group-level "doPasswordPolicy" or "poPasswordPolicy" entry that onFinish
        // writes when the permission check fails, so a new run does not carry an old
        // missing-permission failure. The report is saved only when something was removed. The
        // mode here comes from DeviceInfo's owner mode, not from targetMode.
        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
            if (categoryReport.getKeyReport("doPasswordPolicy") != null) {
                categoryReport.removeKeyFromReport("doPasswordPolicy");
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
        } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            if (categoryReport.getKeyReport("poPasswordPolicy") != null) {
                categoryReport.removeKeyFromReport("poPasswordPolicy");
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
        }
        AppLog.info(TAG, "@setPolicyData - set");
    }

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");

        // Reuses the helper left by hasChanges when there is one; otherwise it builds one for the
        // current targetMode.
        if (policyHelper == null) {
            policyHelper = new SecurityPolicyMdm(targetMode);
        }

        // These resources are read only by the missing-permission branch at the end.
        Resources resources = DeviceInfo.getContext().getResources();

        // Without the owner permissions no setting is applied or revoked; the else branch writes a
        // single failure entry instead.
        if (checkOwnerPermissions()) {
            String passwordBiometrickey;
            String passwordBiometricAuth;
            String passwordBiometricAuthTitle;
            // WPCOD counts as device mode here, so it gets the "doPasswordBiometric" summary key
            // and the device-policies title.
            boolean isModeDO = isDoOrWpcodMode();
            KeyReport passwordBiometricReport = new KeyReport();
            Resources biometricRes = DeviceInfo.getContext().getResources();

            if (isModeDO) {
                passwordBiometrickey = "doPasswordBiometric";
                // The summary title is looked up once here and reused when the biometric group
                // report is built after multifactor.
                passwordBiometricAuth = ReportManager.getInstance().getTitleForApiKey(passwordBiometrickey);
                passwordBiometricAuthTitle = biometricRes.getString(R.string.device_policies_title);
            } else {
                passwordBiometrickey = "poPasswordBiometric";
                passwordBiometricAuth = ReportManager.getInstance().getTitleForApiKey(passwordBiometrickey);
                passwordBiometricAuthTitle = biometricRes.getString(R.string.profile_policies_title);
            }

            // biometric authentication
            {
                KPUConstants.OPERATION operation;
                KeyReport keyReport;
                String keyName;
                String errorMessage;
                Resources res;

                // fingerprint
                {
                    // None of the switches in this method has a default branch. A missing entry in
                    // operations makes the switch throw NullPointerException, so the decision map
                    // has to cover this key.
                    operation = operations.get(mFingerprintKey);
                    // Starts from a fresh report made with 0. Only a successful apply or revoke
                    // marks it, so a failed key is stored in this default state.
                    keyReport = LogHelper.createKeyReport(0);
                    keyName = ReportManager.getInstance().getTitleForApiKey(mFingerprintKey);
                    res = DeviceInfo.getContext().getResources();
                    switch (operation) {
                        case APPLY: {
                            AppLog.info(TAG, "@applyFingerprintScanner - applying...");
                            boolean allowFp = ownerPasswordPolicy.isEnableFp();

                            boolean canApply = true;

                            // Blocking fingerprint is refused while iris is reported off and
                            // multifactor is on. WPCOD skips this check. Example: enableFp false,
                            // iris off and multifactor on give POLICY_FAILURE with code 15005, and
                            // no device call is made.
                            if (!allowFp && targetMode != KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY && !policyHelper.isIrisAuthenticationEnabled() && policyHelper.isMultifactorAuthenticationEnabled()) {
                                // Checking current status of multifactor authentication before disabling biometrics
                                AppLog.info(TAG, "@applyFingerprintScanner - cannot apply...");
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                errorMessage = res.getString(R.string.error_message_biometric_auth);
                                // The failure text goes into errorMessages, not into this key's
                                // report, so it appears only in the group summary.
                                errorMessages = LogHelper.appendErrorMessage(new StringBuilder(), errorMessages, keyName, 15005, errorMessage);
                                canApply = false;
                            }

                            if (canApply) {
                                // On success both the key report and policyApplied are set. On
                                // failure status drops to POLICY_FAILURE, and the key's title with
                                // "false" is added to errorMessages.
                                if (policyHelper.applyBiometricAuthentication(1, allowFp)) {
                                    keyReport.setPolicyStatus(true);
                                    policyApplied = true;
                                } else {
                                    AppLog.info(TAG, "@applyFingerprintScanner - failed");
                                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                    errorMessages = errorMessages + ProfileParserUtils.formatBracketed(keyName, 0, String.valueOf(false));
                                }
                            }
                        }
                        break;
                        case REVOKE: {
                            AppLog.info(TAG, "@applyFingerprintScanner - revoking...");

                            // Revoke passes true, so removing the policy allows this biometric
                            // again rather than leaving it blocked. The multifactor guard is not
                            // checked on this path.
                            boolean revoked = policyHelper.applyBiometricAuthentication(1, true);
                            LogHelper.logStatus("Revoke status -> ", revoked, TAG);
                            if (revoked) {
                                policyApplied = true;
                                keyReport.setPolicyStatus(true);
                            } else {
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                errorMessages = errorMessages + ProfileParserUtils.formatBracketed(keyName, 0, String.valueOf(false));
                            }
                        }
                        break;
                        case IDLE:
                            AppLog.info(TAG, "@applyFingerprintScanner - idling...");

                            // IDLE keeps the report saved by an earlier run and counts as applied
                            // for the group summary.
                            keyReport = categoryReport.getKeyReport(mFingerprintKey);
                            policyApplied = true;
                            break;
                    }
                    categoryReport.setKeyReport(mFingerprintKey, keyReport);
                }

                // iris
                {
                    // Same flow as fingerprint, with the iris key and the iris type code.
                    operation = operations.get(mIrisKey);
                    keyReport = LogHelper.createKeyReport(0);
                    keyName = ReportManager.getInstance().getTitleForApiKey(mIrisKey);
                    res = DeviceInfo.getContext().getResources();
                    switch (operation) {
                        case APPLY: {
                            AppLog.info(TAG, "@applyIrisScanner - applying...");
                            AppLog.info(TAG, "@applyIrisScanner");

                            boolean allowIris = ownerPasswordPolicy.isEnableIris();

                            boolean canApply = true;

                            // The guard here checks the no-argument
                            // isBiometricAuthenticationEnabled instead of iris state. Blocking
                            // iris is refused while that check reports off and multifactor is on,
                            // except under WPCOD.
                            if (!allowIris && targetMode != KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY && !policyHelper.isBiometricAuthenticationEnabled() && policyHelper.isMultifactorAuthenticationEnabled()) {
                                // Checking current status of multifactor authentication before disabling biometrics
                                AppLog.info(TAG, "@applyIrisScanner - cannot apply...");
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                errorMessage = res.getString(R.string.error_message_biometric_auth);
                                errorMessages = LogHelper.appendErrorMessage(new StringBuilder(), errorMessages, keyName, 15005, errorMessage);
                                canApply = false;
                            }

                            if (canApply) {
                                if (policyHelper.applyBiometricAuthentication(2, allowIris)) {
                                    keyReport.setPolicyStatus(true);
                                    policyApplied = true;
                                } else {
                                    AppLog.info(TAG, "@applyIrisScanner - failed");
                                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                    errorMessages = errorMessages + ProfileParserUtils.formatBracketed(keyName, 0, String.valueOf(false));
                                }
                            }
                        }
                        break;
                        case REVOKE: {
                            AppLog.info(TAG, "@applyIrisScanner - revoking...");

                            // Revoke allows iris again, as the fingerprint revoke does.
                            boolean revoked = policyHelper.applyBiometricAuthentication(2, true);
                            LogHelper.logStatus("@revokeIrisScanner: Revoke status -> ", revoked, TAG);
                            if (revoked) {
                                keyReport.setPolicyStatus(true);
                                policyApplied = true;
                            } else {
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                errorMessages = errorMessages + ProfileParserUtils.formatBracketed(keyName, 0, String.valueOf(false));
                            }
                        }
                        break;
                        case IDLE:
                            AppLog.info(TAG, "@applyIrisScanner - idling...");

                            keyReport = categoryReport.getKeyReport(mIrisKey);
                            policyApplied = true;
                            break;
                    }
                    categoryReport.setKeyReport(mIrisKey, keyReport);
                }

                // face
                {
                    operation = operations.get(mFaceKey);
                    keyReport = LogHelper.createKeyReport(0);
                    keyName = ReportManager.getInstance().getTitleForApiKey(mFaceKey);
                    // Unlike fingerprint and iris, face has no multifactor guard, so the policy
                    // flag is applied directly.
                    switch (operation) {
                        case APPLY: {
                            AppLog.info(TAG, "@allowFaceRecognition - applying...");
                            boolean ownerFaceFlag = ownerPasswordPolicy.isEnableFace();

                            if (policyHelper.applyBiometricAuthentication(4, ownerFaceFlag)) {
                                keyReport.setPolicyStatus(true);
                                policyApplied = true;
                            } else {
                                AppLog.info(TAG, "@allowFaceRecognition - failed");
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                errorMessages = errorMessages + ProfileParserUtils.formatBracketed(keyName, 0, String.valueOf(false));
                            }
                        }
                        break;
                        case REVOKE: {
                            AppLog.info(TAG, "@allowFaceRecognition - revoking...");

                            // Revoke allows face recognition again, using the same type code as
                            // the apply branch.
                            boolean revoked = policyHelper.applyBiometricAuthentication(4, true);
                            LogHelper.logStatus("Revoke status -> ", revoked, TAG);
                            if (revoked) {
                                keyReport.setPolicyStatus(true);
                                policyApplied = true;
                            } else {
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                errorMessages = errorMessages + ProfileParserUtils.formatBracketed(keyName, 0, String.valueOf(false));
                            }
                        }
                        break;
                        case IDLE:
                            AppLog.info(TAG, "@allowFaceRecognition - idle");
                            keyReport = categoryReport.getKeyReport(mFaceKey);
                            policyApplied = true;
                            break;
                    }
                    categoryReport.setKeyReport(mFaceKey, keyReport);
                }
            }

            // multifactor authentication
            {
                String keyName = ReportManager.getInstance().getTitleForApiKey(mMultifactorKey);
                KeyReport keyReport = LogHelper.createKeyReport(0);

                Resources res = DeviceInfo.getContext().getResources();
                // The scope title is used only by the pre-P not-supported message below.
                String scope = res.getString(isDoOrWpcodMode() ? R.string.device_policies_title : R.string.profile_policies_title);

                KPUConstants.OPERATION operation = operations.get(mMultifactorKey);

                switch (operation) {
                    case APPLY: {
                        boolean result = true;
                        int errorCode = 0;
                        String errorMsg = "";
                        AppLog.info(TAG, "@applyMultifactorAuthentication - applying...");
                        boolean isMultifactorEnabled = ownerPasswordPolicy.isEnableMultifactorAuth();

                        // Multifactor is handled only from Android P. Below P the key reports
                        // success with a not-supported message. That message is assigned to
                        // errorMessages rather than appended, so it takes the place of any
                        // biometric failure text gathered earlier.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // Turning multifactor on needs at least one of the two biometric
                            // states reported on. Otherwise the key fails with code 15004, and
                            // errorMsg is also put on this key's own report. Turning it off has no
                            // such precondition.
                            if (!policyHelper.isBiometricAuthenticationEnabled() && !policyHelper.isIrisAuthenticationEnabled() && isMultifactorEnabled) {
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                AppLog.info(TAG, "@applyMultifactorAuthentication - failed , cannot apply");
                                errorMsg = res.getString(R.string.error_multifactor_auth);
                                errorCode = 15004;
                                keyReport.setMessage(errorMsg);
                                result = false;
                            } else {
                                if (isMultifactorEnabled) {
                                    KPUConstants.POLICY_SOURCE policySource = KpuPreferences.getInstance().getPolicySource();
                                    // Enabling happens now only for WPCOD, or for DO when the
                                    // policy source is FRAMEWORK or KES_PCT. Any other
                                    // combination, such as a PO_POLICY target, only registers the
                                    // PASSWORD_MULTIFACTOR event with DelayedPoliciesTracker. In
                                    // that case result stays true, so the key is reported as
                                    // applied although nothing was set yet.
                                    if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY || (targetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY && (policySource == KPUConstants.POLICY_SOURCE.FRAMEWORK || policySource == KPUConstants.POLICY_SOURCE.KES_PCT))) {
                                        boolean isPolicyMigrated = false;
                                        // For WPCOD this migration check runs once per key. It
                                        // parses the stored cross-profile configuration, takes the
                                        // DO password policy from it and asks
                                        // isCrossProfileApplied whether the setting is already in
                                        // place. The flag is set even when parsing throws, so
                                        // later runs skip the check and apply directly.
                                        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY && !getMigrationFlag(mMultifactorKey)) {
                                            try {
                                                PasswordPolicy profilePasswordPolicySnapshot = JsonUtils.GSON.fromJson(KpuPreferences.getInstance().getCrossProfilePolicy(), KPUConfigurations.class).getDoPolicy().getPasswordPolicy();
                                                isPolicyMigrated = isCrossProfileApplied(mMultifactorKey, ownerPasswordPolicy, profilePasswordPolicySnapshot);
                                            } catch (Exception e) {
                                                AppLog.error(TAG, "Failed to parse cross profile policy");
                                            }
                                            setMigrationFlag(mMultifactorKey, true);
                                        }
                                        // When the setting was already carried over, no call is
                                        // made and result stays true.
                                        if (!isPolicyMigrated) {
                                            result = policyHelper.applyMultifactorAuthentication(true);
                                        }
                                    } else {
                                        DelayedPoliciesTracker.addCallBackEventName(KPUConstants.DELAY_APPLIED_POLICY.PASSWORD_MULTIFACTOR.name());
                                    }
                                } else {
                                    result = policyHelper.applyMultifactorAuthentication(false);
                                }
                            }
                        } else {
                            result = true;
                            // The not-supported text is formatted with this key's title and the
                            // scope title.
                            errorMessages = res.getString(R.string.policy_not_support, keyName, scope);
                        }

                        // errorMsg and errorCode differ from "" and 0 only in the biometric
                        // precondition case. Other failures report an empty message with code 0.
                        if (!result) {
                            keyReport.setMessage(errorMsg);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            errorMessages = errorMessages + ProfileParserUtils.formatBracketed(keyName, errorCode, errorMsg);
                        } else {
                            keyReport.setPolicyStatus(true);
                            policyApplied = true;
                        }
                    }
                    break;
                    case REVOKE: {
                        AppLog.info(TAG, "@applyMultifactorAuthentication - revoking...");

                        boolean result = true;
                        // Below Android P revoke makes no call and counts as success.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            result = policyHelper.applyMultifactorAuthentication(false);
                        }
                        LogHelper.logStatus("@applyMultifactorAuthentication: Revoke status -> ", result, TAG);
                        if (!result) {
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            errorMessages = errorMessages + ProfileParserUtils.formatBracketed(keyName, 0, String.valueOf(false));
                        } else {
                            keyReport.setPolicyStatus(true);
                            policyApplied = true;
                        }
                    }
                    break;
                    case IDLE:
                        AppLog.info(TAG, "@applyMultifactorAuthentication - idling...");
                        keyReport = categoryReport.getKeyReport(mMultifactorKey);
                        policyApplied = true;
                        break;
                }
                categoryReport.setKeyReport(mMultifactorKey, keyReport);
            }

            String biometricMessage;
            // Builds the biometric group summary from the shared status. A failure with at least
            // one success or IDLE gives report status 1 and the conditional-success text. A
            // failure with none gives status 2 and the failure text. Example: fingerprint fails
            // and iris applies, so status is POLICY_FAILURE, policyApplied is true and the summary
            // is conditional success with errorMessages attached.
            if (status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                if (policyApplied) {
                    passwordBiometricReport.setReportStatus(1);
                    biometricMessage = biometricRes.getString(R.string.policy_conditional_success, passwordBiometricAuth, passwordBiometricAuthTitle);
                } else {
                    passwordBiometricReport.setReportStatus(2);
                    biometricMessage = biometricRes.getString(R.string.policy_failure, passwordBiometricAuth, passwordBiometricAuthTitle);
                }
                passwordBiometricReport.setMessage(ProfileParserUtils.formatBracketed(biometricMessage, 0, errorMessages));
            } else if (status == KPUConstants.KPU_STATUS.SUCCESS) {
                passwordBiometricReport.setPolicyStatus(true);
                passwordBiometricReport.setReportStatus(1);
                biometricMessage = biometricRes.getString(R.string.policy_success, passwordBiometricAuth, passwordBiometricAuthTitle);
                passwordBiometricReport.setMessage(ProfileParserUtils.formatBracketed(biometricMessage, 0, errorMessages));
            }
            categoryReport.setKeyReport(passwordBiometrickey, passwordBiometricReport);
            // Saving here records the biometric outcome before later blocks change status.
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);

            // password quality
            {
                // This block has to stay ahead of the minimum-length block, which reads the device
                // quality that this block may have just changed.
                boolean isDoMode = isDoOrWpcodMode();
                String key = mQualityKey;
                String qualityTitle = ReportManager.getInstance().getTitleForApiKey(key);
                Resources res = DeviceInfo.getContext().getResources();
                KeyReport qualityReport = new KeyReport();
                String scope = res.getString(isDoMode ? R.string.device_policies_title : R.string.profile_policies_title);
                // A WPCOD target gets an unsupported-mode report instead of a device call.
                if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                    AppLog.info(TAG, "@applyPasswordQuality - WPCOD not supported for BasePassword Policies");
                    reportUnsupportedMode(targetMode, key, qualityReport);
                } else {
                    switch (operations.get(key)) {
                        case APPLY: {
                            AppLog.info(TAG, "@applyPasswordQuality - applying...");
                            int passwordQuality = ownerPasswordPolicy.getPasswordQuality();
                            boolean result = policyHelper.applyPasswordQuality(passwordQuality);
                            LogHelper.logStatus("@applyPasswordQuality = ", result, TAG);
                            // reportPolicyStatus writes a complete report and may set status to
                            // POLICY_FAILURE. It leaves policyApplied and errorMessages alone, so
                            // quality is not part of any group summary.
                            reportPolicyStatus(qualityTitle, res, qualityReport, scope, result);
                            break;
                        }
                        case REVOKE: {
                            AppLog.info(TAG, "@applyPasswordQuality - revoking...");
                            // 0 equals DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, so revoke
                            // removes the quality requirement.
                            boolean result = policyHelper.applyPasswordQuality(0);
                            reportPolicyStatus(qualityTitle, res, qualityReport, scope, result);
                            break;
                        }
                        case IDLE:
                            AppLog.info(TAG, "@applyPasswordQuality - idling...");
                            qualityReport = categoryReport.getKeyReport(key);
                            break;
                    }
                    // An IDLE key with no earlier report yields null, which is not stored.
                    if (qualityReport != null) {
                        categoryReport.setKeyReport(key, qualityReport);
                    }
                    // The status saved here still includes any biometric failure, because status
                    // is reset only for the restriction group below.
                    ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
                }
            }

            // password restriction section
            boolean isRestrictionModeDO = isDoOrWpcodMode();
            String passwordRestriction;
            String passwordRestrictionTitle;
            KeyReport passwordRestrictionReport = new KeyReport();
            Resources restrictionRes = DeviceInfo.getContext().getResources();
            if (isRestrictionModeDO) {
                passwordRestrictionTitle = restrictionRes.getString(R.string.device_policies_title);
                passwordRestriction = "doPasswordRestriction";
            } else {
                passwordRestrictionTitle = restrictionRes.getString(R.string.profile_policies_title);
                passwordRestriction = "poPasswordRestriction";
            }
            String passwordRestrictionName = ReportManager.getInstance().getTitleForApiKey(passwordRestriction);
            // Starts the restriction group afresh. Earlier failures are already saved, and these
            // three accumulators now track only character sequence, numeric sequence and minimum
            // length.
            policyApplied = false;
            status = KPUConstants.KPU_STATUS.SUCCESS;
            errorMessages = "";

            // max character sequence length
            {
                String key = mMaxCharSequenceKey;
                String name = ReportManager.getInstance().getTitleForApiKey(key);
                // The scope title here follows DeviceInfo's owner mode, not the isDoOrWpcodMode
                // check used for the group summary.
                boolean isModeDo = DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO;
                Resources res = DeviceInfo.getContext().getResources();
                KeyReport keyReport = LogHelper.createKeyReport(0);
                String scope = res.getString(isModeDo ? R.string.device_policies_title : R.string.profile_policies_title);
                switch (operations.get(key)) {
                    case APPLY: {
                        AppLog.info(TAG, "@applyPwdCharacterSequenceLength - applying...");
                        // The policy value is passed unchanged. Revoke below writes 0 in place of
                        // it.
                        int maxCharSeqLength = ownerPasswordPolicy.getMaxCharacterSequenceLength();
                        boolean result = policyHelper.applyMaxCharacterSequenceLength(maxCharSeqLength);
                        // The detail is null because this setting has no specific explanation.
                        // reportPolicyResultWithMessage only flags the key and feeds the group
                        // summary; it sets neither a message nor a report status on keyReport.
                        reportPolicyResultWithMessage(name, res, keyReport, scope, null, result);
                    }
                    break;
                    case REVOKE: {
                        AppLog.info(TAG, "@applyPwdCharacterSequenceLength - revoking...");
                        boolean result = policyHelper.applyMaxCharacterSequenceLength(0);
                        reportPolicyResultWithMessage(name, res, keyReport, scope, null, result);
                    }
                    break;
                    case IDLE:
                        AppLog.info(TAG, "@applyPwdCharacterSequenceLength - idling...");
                        // IDLE keeps the earlier report and counts as applied, so an unchanged key
                        // cannot turn the group into a plain failure.
                        keyReport = categoryReport.getKeyReport(key);
                        policyApplied = true;
                        break;
                }
                if (keyReport != null) {
                    categoryReport.setKeyReport(key, keyReport);
                }
            }

            // max numeric sequence length
            {
                String key = mMaxNumericSequenceKey;
                String name = ReportManager.getInstance().getTitleForApiKey(key);
                boolean isModeDo = DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO;
                Resources res = DeviceInfo.getContext().getResources();
                KeyReport keyReport = LogHelper.createKeyReport(0);
                String scope = res.getString(isModeDo ? R.string.device_policies_title : R.string.profile_policies_title);
                switch (operations.get(key)) {
                    case APPLY: {
                        AppLog.info(TAG, "@applyPwdNumericSequenceLength - applying...");
                        // The policy value is passed unchanged; as with character sequences,
                        // revoke writes 0 instead.
                        int maxNumericSeqLength = ownerPasswordPolicy.getMaxNumericSequenceLength();
                        boolean result = policyHelper.applyMaxNumericSequenceLength(maxNumericSeqLength);
                        reportPolicyResultWithMessage(name, res, keyReport, scope, null, result);
                    }
                    break;
                    case REVOKE: {
                        AppLog.info(TAG, "@applyPwdNumericSequenceLength - revoking...");
                        boolean result = policyHelper.applyMaxNumericSequenceLength(0);
                        reportPolicyResultWithMessage(name, res, keyReport, scope, null, result);
                    }
                    break;
                    case IDLE:
                        AppLog.info(TAG, "@applyPwdNumericSequenceLength - idling...");
                        keyReport = categoryReport.getKeyReport(key);
                        policyApplied = true;
                        break;
                }
                if (keyReport != null) {
                    categoryReport.setKeyReport(key, keyReport);
                }
            }

            // minimum length
            {
                String key = mMinLengthKey;
                String name = ReportManager.getInstance().getTitleForApiKey(key);
                boolean isModeDo = DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO;
                Resources res = DeviceInfo.getContext().getResources();
                KeyReport keyReport = LogHelper.createKeyReport(0);
                String scope = res.getString(isModeDo ? R.string.device_policies_title : R.string.profile_policies_title);
                // Minimum length is unsupported for WPCOD, but policyApplied is set, so this key
                // alone cannot make the group a plain failure.
                if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                    AppLog.info(TAG, "@applyPwdMinLength - WPCOD not supported for BasePassword Policies");
                    policyApplied = true;
                    reportUnsupportedMode(targetMode, key, keyReport);
                } else {
                    switch (operations.get(key)) {
                        case APPLY: {
                            AppLog.info(TAG, "@applyPwdMinLength - applying...");
                            int passwordLength = ownerPasswordPolicy.getMinPasswordLength();
                            boolean result = false;
                            String errorMsg = null;
                            // A length only applies from numeric quality upward. With quality
                            // numeric or higher the length is applied. With lower quality, a
                            // requested length of 0 succeeds without a call, and any other length
                            // fails with the invalid-quality detail. Example: unspecified quality
                            // with length 6 fails, while numeric quality with length 6 calls
                            // applyPasswordMinimumLength(6).
                            if (policyHelper.getPasswordQualityPolicy() >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                                result = policyHelper.applyPasswordMinimumLength(passwordLength);
                            } else if (passwordLength == 0) {
                                result = true;
                            } else {
                                errorMsg = res.getString(R.string.error_invalid_password_quality);
                            }
                            reportPolicyResultWithMessage(name, res, keyReport, scope, errorMsg, result);
                        }
                        break;
                        case REVOKE: {
                            AppLog.info(TAG, "@applyPwdMinLength - revoking...");
                            boolean result = true;
                            // The minimum length is only reset when the current password quality supports a length
                            if (policyHelper.getPasswordQualityPolicy() >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                                result = policyHelper.applyPasswordMinimumLength(0);
                            }
                            reportPolicyResultWithMessage(name, res, keyReport, scope, null, result);
                        }
                        break;
                        case IDLE:
                            AppLog.info(TAG, "@applyPwdMinLength - idling...");
                            keyReport = categoryReport.getKeyReport(key);
                            policyApplied = true;
                            break;
                    }
                    if (keyReport != null) {
                        categoryReport.setKeyReport(key, keyReport);
                    }
                }
            }

            String restrictionMessage;
            // The restriction group summary follows the same rule as the biometric one, but its
            // status and flags cover only the three restriction keys.
            if (status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                if (policyApplied) {
                    passwordRestrictionReport.setReportStatus(1);
                    restrictionMessage = restrictionRes.getString(R.string.policy_conditional_success, passwordRestrictionName, passwordRestrictionTitle);
                } else {
                    passwordRestrictionReport.setReportStatus(2);
                    restrictionMessage = restrictionRes.getString(R.string.policy_failure, passwordRestrictionName, passwordRestrictionTitle);
                }
                passwordRestrictionReport.setMessage(ProfileParserUtils.formatBracketed(restrictionMessage, 0, errorMessages));
            } else if (status == KPUConstants.KPU_STATUS.SUCCESS) {
                passwordRestrictionReport.setPolicyStatus(true);
                passwordRestrictionReport.setReportStatus(1);
                restrictionMessage = restrictionRes.getString(R.string.policy_success, passwordRestrictionName, passwordRestrictionTitle);
                passwordRestrictionReport.setMessage(ProfileParserUtils.formatBracketed(restrictionMessage, 0, errorMessages));
            }

            categoryReport.setKeyReport(passwordRestriction, passwordRestrictionReport);
            // Saving here records the restriction outcome. The standalone keys that follow add to
            // this status without resetting it.
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);

            // idle timeout
            {
                boolean isDoMode = isDoOrWpcodMode();
                String idleTimeoutTitle = ReportManager.getInstance().getTitleForApiKey(mMaxTimeToLockKey);
                Resources res = DeviceInfo.getContext().getResources();
                KeyReport idleTimeoutReport = new KeyReport();
                String scope = res.getString(isDoMode ? R.string.device_policies_title : R.string.profile_policies_title);
                // Idle timeout is unsupported for WPCOD and gets only an unsupported-mode report
                // there.
                if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                    AppLog.info(TAG, "@applyMaxTimeToLock - WPCOD not supported for BasePassword Policies");
                    reportUnsupportedMode(targetMode, mMaxTimeToLockKey, idleTimeoutReport);
                } else {
                    switch (operations.get(mMaxTimeToLockKey)) {
                        case APPLY: {
                            AppLog.info(TAG, "@applyMaxTimeToLock - applying...");
                            // The timeout from the policy is passed unchanged, while revoke writes
                            // 0.
                            int maxTimeValue = ownerPasswordPolicy.getMaxTimeToLock();
                            boolean result = policyHelper.applyMaxTimeToLock(maxTimeValue);
                            LogHelper.logStatus("@applyMaxTimeToLock = ", result, TAG);
                            reportPolicyStatus(idleTimeoutTitle, res, idleTimeoutReport, scope, result);
                            break;
                        }
                        case REVOKE: {
                            AppLog.info(TAG, "@applyMaxTimeToLock - revoking...");
                            boolean result = policyHelper.applyMaxTimeToLock(0);
                            reportPolicyStatus(idleTimeoutTitle, res, idleTimeoutReport, scope, result);
                            break;
                        }
                        case IDLE:
                            AppLog.info(TAG, "@applyMaxTimeToLock - idling...");
                            idleTimeoutReport = categoryReport.getKeyReport(mMaxTimeToLockKey);
                            break;
                    }
                    if (idleTimeoutReport != null) {
                        categoryReport.setKeyReport(mMaxTimeToLockKey, idleTimeoutReport);
                    }
                    ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
                }
            }

            // max failed password wipe data
            {
                boolean isDoMode = isDoOrWpcodMode();
                String mMaxFailedWipeTitle = ReportManager.getInstance().getTitleForApiKey(mMaxFailedWipeKey);
                Resources res = DeviceInfo.getContext().getResources();
                KeyReport maxFailedPasswordWipeDataReport = new KeyReport();
                String scope = res.getString(isDoMode ? R.string.device_policies_title : R.string.profile_policies_title);
                // Wipe after failed attempts is unsupported for WPCOD, and also for a PO target on
                // an organization-owned managed profile. Both cases get only an unsupported-mode
                // report.
                if ((targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY
                        || (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY && DeviceInfo.isOrganizationOwnedManagedProfile()))) {
                    AppLog.info(TAG, "@applyMaxFailedAttemptWipeData - WPCOD not supported for BasePassword Policies");
                    reportUnsupportedMode(targetMode, mMaxFailedWipeKey, maxFailedPasswordWipeDataReport);
                } else {
                    switch (operations.get(mMaxFailedWipeKey)) {
                        case APPLY: {
                            AppLog.info(TAG, "@applyMaxFailedAttemptWipeData - applying...");
                            // The attempt count is passed unchanged, while revoke writes 0.
                            int failedPasswords = ownerPasswordPolicy.getMaxFailedAttemptWipeData();
                            boolean result = policyHelper.applyMaxFailedPasswordsForWipe(failedPasswords);
                            LogHelper.logStatus("@applyMaxFailedAttemptWipeData = ", result, TAG);
                            reportPolicyStatus(mMaxFailedWipeTitle, res, maxFailedPasswordWipeDataReport, scope, result);
                            break;
                        }
                        case REVOKE: {
                            AppLog.info(TAG, "@applyMaxFailedAttemptWipeData - revoking...");
                            boolean result = policyHelper.applyMaxFailedPasswordsForWipe(0);
                            reportPolicyStatus(mMaxFailedWipeTitle, res, maxFailedPasswordWipeDataReport, scope, result);
                            break;
                        }
                        case IDLE:
                            AppLog.info(TAG, "@applyMaxFailedAttemptWipeData - idling...");
                            maxFailedPasswordWipeDataReport = categoryReport.getKeyReport(mMaxFailedWipeKey);
                            break;
                    }
                    if (maxFailedPasswordWipeDataReport != null) {
                        categoryReport.setKeyReport(mMaxFailedWipeKey, maxFailedPasswordWipeDataReport);
                    }
                    ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
                }
            }

            // max failed disable
            {
                boolean isDoMode = isDoOrWpcodMode();
                String maxFailedDisableTitle = ReportManager.getInstance().getTitleForApiKey(mMaxFailedDisableKey);
                Resources res = DeviceInfo.getContext().getResources();
                KeyReport maxFailedDisableReport = new KeyReport();
                String scope = res.getString(isDoMode ? R.string.device_policies_title : R.string.profile_policies_title);
                // This setting has no mode exclusion, so it is also tried under WPCOD.
                switch (operations.get(mMaxFailedDisableKey)) {
                    case APPLY: {
                        AppLog.info(TAG, "@applyMaxFailedAttemptDisable - applying...");
                        // The attempt count is passed unchanged, while revoke writes 0.
                        int mMaxFailedAttemptsDisable = ownerPasswordPolicy.getMaxFailedAttemptDisable();
                        boolean result = policyHelper.applyMaxFailedPasswordsForDeviceDisable(mMaxFailedAttemptsDisable);
                        LogHelper.logStatus("@applyMaxFailedAttemptDisable =", result, TAG);
                        reportPolicyStatus(maxFailedDisableTitle, res, maxFailedDisableReport, scope, result);
                        break;
                    }
                    case REVOKE: {
                        AppLog.info(TAG, "@applyMaxFailedAttemptDisable - revoking...");
                        boolean result = policyHelper.applyMaxFailedPasswordsForDeviceDisable(0);
                        reportPolicyStatus(maxFailedDisableTitle, res, maxFailedDisableReport, scope, result);
                        break;
                    }
                    case IDLE:
                        AppLog.info(TAG, "@applyMaxFailedAttemptDisable - idling...");
                        maxFailedDisableReport = categoryReport.getKeyReport(mMaxFailedDisableKey);
                        break;
                }
                if (maxFailedDisableReport != null) {
                    categoryReport.setKeyReport(mMaxFailedDisableKey, maxFailedDisableReport);
                }
                // The status saved here covers every standalone key handled since the restriction
                // reset.
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }

            // keyguard disable
            {
                boolean isDoMode = isDoOrWpcodMode();
                String keyguardTitle = ReportManager.getInstance().getTitleForApiKey(mKeyguardKey);
                Resources res = DeviceInfo.getContext().getResources();
                KeyReport keyguardReport = new KeyReport();
                String scope = res.getString(isDoMode ? R.string.device_policies_title : R.string.profile_policies_title);
                if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                    AppLog.info(TAG, "@applyKeyguardDisableFeature - WPCOD not supported for BasePassword Policies");
                    reportUnsupportedMode(targetMode, mKeyguardKey, keyguardReport);
                } else {
                    switch (operations.get(mKeyguardKey)) {
                        case APPLY: {
                            AppLog.info(TAG, "@applyKeyguardDisableFeature - applying...");
                            // The feature mask from the policy is passed unchanged.
                            int features = ownerPasswordPolicy.getKeyguardDisableFeature();
                            String errorMsg;
                            // Builds the same report as reportPolicyStatus, except that a failure
                            // does not set policyStatus to false explicitly.
                            if (policyHelper.disableKeyguardFeatures(features)) {
                                keyguardReport.setReportStatus(1);
                                keyguardReport.setPolicyStatus(true);
                                errorMsg = res.getString(R.string.policy_success, keyguardTitle, scope);
                            } else {
                                AppLog.info(TAG, "@applyKeyguardDisableFeature - failed");
                                keyguardReport.setReportStatus(2);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                errorMsg = res.getString(R.string.policy_failure, keyguardTitle, scope);
                            }
                            keyguardReport.setMessage(ProfileParserUtils.formatBracketed(errorMsg, 0, null));
                            break;
                        }
                        case REVOKE:
                            AppLog.info(TAG, "@applyKeyguardDisableFeature - revoking...");
                            // 0 is DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE, so revoke
                            // disables no keyguard feature.
                            reportPolicyStatus(keyguardTitle, res, keyguardReport, scope, policyHelper.disableKeyguardFeatures(0));
                            break;
                        case IDLE:
                            AppLog.info(TAG, "@applyKeyguardDisableFeature - idling...");
                            keyguardReport = categoryReport.getKeyReport(mKeyguardKey);
                            break;
                    }
                    if (keyguardReport != null) {
                        categoryReport.setKeyReport(mKeyguardKey, keyguardReport);
                    }
                    ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
                }
            }

            // password visibility
            {
                boolean isDoMode = isDoOrWpcodMode();
                String passwordVisibilityTitle = ReportManager.getInstance().getTitleForApiKey(mVisibilityKey);
                Resources res = DeviceInfo.getContext().getResources();
                KeyReport visibilityReport = new KeyReport();
                String scope = res.getString(isDoMode ? R.string.device_policies_title : R.string.profile_policies_title);
                // Like max failed disable, visibility has no WPCOD exclusion.
                switch (operations.get(mVisibilityKey)) {
                    case APPLY: {
                        AppLog.info(TAG, "@applyPasswordVisibility - applying...");
                        boolean visibility = ownerPasswordPolicy.isEnableVisibility();
                        boolean result = policyHelper.applyPasswordVisibility(visibility);
                        LogHelper.logStatus("@applyPasswordVisibility = ", result, TAG);
                        reportPolicyStatus(passwordVisibilityTitle, res, visibilityReport, scope, result);
                        break;
                    }
                    case REVOKE: {
                        AppLog.info(TAG, "@applyPasswordVisibility - revoking...");
                        // Revoke passes true as the value to restore.
                        boolean result = policyHelper.applyPasswordVisibility(true);
                        reportPolicyStatus(passwordVisibilityTitle, res, visibilityReport, scope, result);
                        break;
                    }
                    case IDLE:
                        AppLog.info(TAG, "@applyPasswordVisibility - idling...");
                        visibilityReport = categoryReport.getKeyReport(mVisibilityKey);
                        break;
                }
                if (visibilityReport != null) {
                    categoryReport.setKeyReport(mVisibilityKey, visibilityReport);
                }
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
            // Runs last and resets status itself, so its saved result covers only the
            // change-enforcement key.
            applyPasswordChangeEnforce(isDoOrWpcodMode());
        } else {
            // Missing permission leads to one failure entry under the group-level key, with code
            // 13009 and the permission name as format argument. No setting is applied or revoked.
            KeyReport keyReport = new KeyReport();
            String passwordPolicyKey = isDoOrWpcodMode() ? "doPasswordPolicy" : "poPasswordPolicy";

            keyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String errorMessage = resources.getString(R.string.error_missing_permission);

            LogHelper.setReportMessage(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_SECURITY"}, errorMessage, 13009, keyReport);

            categoryReport.setKeyReport(passwordPolicyKey, keyReport);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
    }

    @Override
    public boolean hasChanges() {
        // The base result comes first. This method only adds reasons to report a change and never
        // turns true into false.
        boolean result = super.hasChanges();
        // A fresh helper on each call, so the live state read below matches the current
        // targetMode.
        policyHelper = new SecurityPolicyMdm(targetMode);
        // getMinPasswordLength is read only when the decision is IDLE, so only that case needs
        // ownerPasswordPolicy.
        if (operations.get(mMinLengthKey) == KPUConstants.OPERATION.IDLE && ownerPasswordPolicy.getMinPasswordLength() > 0) {
            // A requested minimum length that the device no longer enforces has to be applied again
            int minPasswordLength;
            try {
                ComponentName admin = new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class);
                // Asks for the length set by this app's admin receiver. A SecurityException is
                // treated as no length at all.
                minPasswordLength = policyHelper.basePasswordPolicy.getPasswordMinimumLength(admin);
            } catch (SecurityException e) {
                LogHelper.logException("SecurityException: ", e, "SecurityPolicyMDMUtils");
                minPasswordLength = 0;
            }
            // Example: the policy asks for 8, the device reports 0 and quality is numeric, so the
            // decision becomes APPLY and result is true. With quality below numeric the length
            // could not be applied anyway, so nothing changes.
            if (minPasswordLength == 0 && policyHelper.getPasswordQualityPolicy() >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                AppLog.logWithDetail(TAG, "hasPolicyChanged()", "mMinPasswordLengthKey decision changed to APPLY");
                operations.put(mMinLengthKey, KPUConstants.OPERATION.APPLY);
                result = true;
            }
        }

        // Runs only for PO targets on SDK 30 to 32, since the isSdkAtLeast(33) check excludes 33
        // and later.
        if (ProfileParserUtils.isSdkAtLeast(30) && targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY && !ProfileParserUtils.isSdkAtLeast(33)) {
            // Reapply face authentication when the device state differs from the policy
            boolean faceChanged = true;
            // Uses the literal PO face key, which equals mFaceKey for PO_POLICY. Decisions other
            // than IDLE need no recheck and leave result unchanged.
            if (operations.get("poPasswordBioFace") == KPUConstants.OPERATION.IDLE) {
                boolean policyRequestedFaceRecognition = ownerPasswordPolicy.isEnableFace();
                if (policyHelper == null) {
                    policyHelper = new SecurityPolicyMdm(targetMode);
                }
                boolean isFaceAuthEnabled;
                try {
                    // Uses the same type code the face block passes. Any Throwable is logged and
                    // treated as disabled. Example: the policy enables face and the device reports
                    // false, so the decision becomes APPLY and result is true.
                    isFaceAuthEnabled = policyHelper.passwordPolicy.isBiometricAuthenticationEnabled(4);
                } catch (Throwable e) {
                    AppLog.errorWithException("SecurityPolicyMDMUtils", e.getMessage(), e);
                    isFaceAuthEnabled = false;
                }
                if (policyRequestedFaceRecognition != isFaceAuthEnabled) {
                    AppLog.info(TAG, "Need to reapply biometric face");
                    operations.put("poPasswordBioFace", KPUConstants.OPERATION.APPLY);
                } else {
                    faceChanged = false;
                }
            } else {
                faceChanged = false;
            }
            result |= faceChanged;
        }
        return result;
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        targetMode = mode;

        if (mode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
            mFaceKey = "poPasswordBioFace";
            mFingerprintKey = "poPasswordBioFp";
            mIrisKey = "poPasswordBioIris";
            mMultifactorKey = "poPasswordMultifactorAuth";
            mChangeKey = "poPasswordChange";
            mMaxCharSequenceKey = "poPasswordMaxCharacterSequenceLength";
            mMaxNumericSequenceKey = "poPasswordMaxNumericSequenceLength";
            mMinLengthKey = "poPasswordMinLength";
            mMaxTimeToLockKey = "poPasswordMaxTimeToWorkProfileLock";
            mMaxFailedWipeKey = "poPasswordMaxFailedAttemptToWipeData";
            mMaxFailedDisableKey = "poPasswordMaxFailedAttemptToDisableWorkProfile";
            mQualityKey = "poPasswordQualityDefinition";
            mKeyguardKey = "poPasswordDisableKeyguardFeature";
            mVisibilityKey = "poPasswordVisibility";

        } else if (isDoOrWpcodMode()) {
            mFaceKey = "doPasswordBioFace";
            mFingerprintKey = "doPasswordBioFp";
            mIrisKey = "doPasswordBioIris";
            mMultifactorKey = "doPasswordMultifactorAuth";
            mChangeKey = "doPasswordChange";
            mMaxCharSequenceKey = "doPasswordMaxCharacterSequenceLength";
            mMaxNumericSequenceKey = "doPasswordMaxNumericSequenceLength";
            mMinLengthKey = "doPasswordMinLength";
            mMaxTimeToLockKey = "doPasswordMaxTimeToDeviceLock";
            mMaxFailedWipeKey = "doPasswordMaxFailedAttemptToWipeData";
            mMaxFailedDisableKey = "doPasswordMaxFailedAttemptToDisableDevice";
            mQualityKey = "doPasswordQualityDefinition";
            mKeyguardKey = "doPasswordDisableKeyguardFeature";
            mVisibilityKey = "doPasswordVisibility";
        }

        // Registers all fourteen keys as the setting names this applier handles.
        apiNames.add(mFaceKey);
        apiNames.add(mFingerprintKey);
        apiNames.add(mIrisKey);
        apiNames.add(mMultifactorKey);
        apiNames.add(mChangeKey);
        apiNames.add(mMaxCharSequenceKey);
        apiNames.add(mMaxNumericSequenceKey);
        apiNames.add(mMinLengthKey);
        apiNames.add(mMaxTimeToLockKey);
        apiNames.add(mMaxFailedWipeKey);
        apiNames.add(mMaxFailedDisableKey);
        apiNames.add(mQualityKey);
        apiNames.add(mKeyguardKey);
        apiNames.add(mVisibilityKey);
    }

    /**
     * Handles the change-enforcement key on its own; isDOMode only selects the scope title. Status
     * is reset to SUCCESS first, so the saved status reflects this key alone.
     */
    public final void applyPasswordChangeEnforce(boolean isDOMode) {
        String key = mChangeKey;
        String name = ReportManager.getInstance().getTitleForApiKey(key);
        Resources res = DeviceInfo.getContext().getResources();
        KeyReport keyReport = new KeyReport();

        String scope = res.getString(isDOMode ? R.string.device_policies_title : R.string.profile_policies_title);

        status = KPUConstants.KPU_STATUS.SUCCESS;

        switch (operations.get(mChangeKey)) {
            case APPLY: {
                AppLog.info(TAG, "@applyPwdChangeEnforce - applying...");
                // Both the timeout and the enforce flag come from the password change config, and
                // gracePeriod goes unchanged to enforcePasswordChange.
                int gracePeriod = ownerPasswordPolicy.getPasswordChangeConfig().getChangeEnforceTimeout();
                boolean enforceFlag = ownerPasswordPolicy.getPasswordChangeConfig().getChangeEnforce();
                String errorMsg;
                boolean result = true;
                // With enforcement off nothing is called and the key reports success.
                if (enforceFlag) {
                    // From Knox API level 36 two preconditions are checked. Each break leaves the
                    // switch early and skips reportPolicyStatus. The error report filled by
                    // reportPolicyError is still stored and saved after the switch.
                    if (ProfileParserUtils.isKnoxApiAtLeast(36)) {
                        // Enforcing a change needs some quality. With PASSWORD_QUALITY_UNSPECIFIED
                        // the key fails with its own message.
                        if (policyHelper.getPasswordQualityPolicy() == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
                            errorMsg = res.getString(R.string.error_invalid_password_quality_enforce_password);
                            reportPolicyError(name, res, keyReport, scope, errorMsg);
                            AppLog.info(TAG, "@applyPwdChangeEnforce - report error, Quality is 0...");
                            break;
                        }

                        // WPCOD also requires that the profile shares the device lock. An instance
                        // is built by reflection with the Context, and
                        // isSeparateProfileChallengeEnabled is called with this user's id. If that
                        // call throws, the value is taken as true, so an unknown state ends in the
                        // error path.
                        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                            try {
                                int userId = UserHandle.myUserId();
                                // ProfileParserUtils.cancelChecker is a shared static helper,
                                // created on first use and reused for both reflective calls.
                                if (ProfileParserUtils.cancelChecker == null) {
                                    ProfileParserUtils.cancelChecker = new ReflectionHelper();
                                }
                                ReflectionInvoker instanceInvoker = ProfileParserUtils.cancelChecker;
                                Context context = DeviceInfo.getContext();
                                Object isDualLockedPolicy;
                                try {
                                    isDualLockedPolicy = instanceInvoker.createInstance(new Class[]{Context.class}, context);
                                } catch (Throwable e) {
                                    // If construction fails, the invoke target is null and only
                                    // the outcome of the invoke call decides.
                                    e.printStackTrace();
                                    isDualLockedPolicy = null;
                                }

                                if (ProfileParserUtils.cancelChecker == null) {
                                    ProfileParserUtils.cancelChecker = new ReflectionHelper();
                                }
                                ReflectionInvoker methodInvoker = ProfileParserUtils.cancelChecker;
                                boolean isSeparateProfileChallengeEnabled;
                                try {
                                    isSeparateProfileChallengeEnabled = (Boolean) methodInvoker.invoke(isDualLockedPolicy, "isSeparateProfileChallengeEnabled", new Class[]{int.class}, userId);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    isSeparateProfileChallengeEnabled = true;
                                }

                                if (isSeparateProfileChallengeEnabled) {
                                    errorMsg = res.getString(R.string.error_failure_enforce_password);
                                    reportPolicyError(name, res, keyReport, scope, errorMsg);
                                    AppLog.info(TAG, "@applyPwdChangeEnforce - report error, One-lock disabled...");
                                    break;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                errorMsg = e.getMessage();
                                reportPolicyError(name, res, keyReport, scope, errorMsg);
                                break;
                            }
                        }
                    }

                    // The policy source is checked after the preconditions. Sources other than
                    // FRAMEWORK and KES_PCT only register ENFORCE_PASSWORD_CHANGE with
                    // DelayedPoliciesTracker and report success. Unlike multifactor, this applies
                    // to every target mode.
                    KPUConstants.POLICY_SOURCE policySource = KpuPreferences.getInstance().getPolicySource();
                    if (policySource != KPUConstants.POLICY_SOURCE.FRAMEWORK && policySource != KPUConstants.POLICY_SOURCE.KES_PCT) {
                        DelayedPoliciesTracker.addCallBackEventName(KPUConstants.DELAY_APPLIED_POLICY.ENFORCE_PASSWORD_CHANGE.name());
                    } else {
                        boolean isPolicyMigrated = false;
                        // Same once-per-key migration check as for multifactor: the flag is set
                        // even when parsing fails.
                        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY && !getMigrationFlag(key)) {
                            try {
                                PasswordPolicy profilePasswordPolicySnapshot = JsonUtils.GSON.fromJson(KpuPreferences.getInstance().getCrossProfilePolicy(), KPUConfigurations.class).getDoPolicy().getPasswordPolicy();
                                isPolicyMigrated = isCrossProfileApplied(key, ownerPasswordPolicy, profilePasswordPolicySnapshot);
                            } catch (Exception e) {
                                AppLog.error(TAG, "Failed to parse cross profile policy");
                            }
                            setMigrationFlag(key, true);
                        }
                        // A migrated setting needs no call. Otherwise a false return from
                        // enforcePasswordChange fails the key.
                        if (!isPolicyMigrated && !policyHelper.enforcePasswordChange(gracePeriod)) {
                            result = false;
                        }
                    }
                }
                reportPolicyStatus(name, res, keyReport, scope, result);
            }
            break;
            case REVOKE: {
                AppLog.info(TAG, "@applyPwdChangeEnforce - revoking...");
                // Revoke makes no device call and reports success.
                reportPolicyStatus(name, res, keyReport, scope, true);
            }
            break;
            case IDLE:
                AppLog.info(TAG, "@applyPwdChangeEnforce - idling...");
                keyReport = categoryReport.getKeyReport(key);
                break;
        }
        // IDLE without an earlier report yields null, which is not stored.
        if (keyReport != null) {
            categoryReport.setKeyReport(key, keyReport);
        }
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Used by the restriction group. Success marks the key and sets policyApplied. Failure sets
     * status and appends the failure text for name and scope to errorMessages, together with
     * errorMsgFailed, which may be null. keyReport gets no message or report status here; the
     * group summary carries the text.
     */
    public final void reportPolicyResultWithMessage(String name, Resources res, KeyReport keyReport, String scope, String errorMsgFailed, boolean result) {
        if (result) {
            keyReport.setPolicyStatus(true);
            policyApplied = true;
        } else {
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String failureMessage = res.getString(R.string.policy_failure, name, scope);
            errorMessages = LogHelper.appendErrorMessage(new StringBuilder(), errorMessages, failureMessage, 0, errorMsgFailed);
        }
    }

    /**
     * Used for standalone keys: writes report status 1 with the success text, or 2 with the
     * failure text, plus policyStatus. Status can only move to POLICY_FAILURE here, and
     * policyApplied and errorMessages are left alone.
     */
    public final void reportPolicyStatus(String name, Resources res, KeyReport keyReport, String scope, boolean result) {
        String errorMsg;
        if (result) {
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            errorMsg = res.getString(R.string.policy_success, name, scope);
        } else {
            keyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            keyReport.setPolicyStatus(false);
            errorMsg = res.getString(R.string.policy_failure, name, scope);
        }
        keyReport.setMessage(ProfileParserUtils.formatBracketed(errorMsg, 0, null));
    }

    /**
     * Records a failure with an explanation: report status 2, status POLICY_FAILURE, and the
     * failure text for name and scope formatted with errorMsg as detail and code 0.
     */
    public final void reportPolicyError(String name, Resources res, KeyReport keyReport, String scope, String errorMsg) {
        keyReport.setReportStatus(2);
        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
        keyReport.setPolicyStatus(false);
        LogHelper.setFormattedReportMessage(res, R.string.policy_failure, new Object[]{name, scope}, 0, errorMsg, keyReport);
    }
}
