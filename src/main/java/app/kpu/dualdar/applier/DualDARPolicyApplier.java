/*
 * Applies a Dual DAR policy and records the outcome of each policy key in categoryReport, which is
 * then saved through ReportManager. setPolicyTargetMode must run first because it sets isDoMode,
 * policyTitle and the key names. onResult then loads the policy to apply and its default and
 * builds the per-key operations. hasChanges creates dualDarPolicyMdm, which is only assigned
 * there, and may raise the minimum-length key to APPLY. onFinish then checks device support and
 * permission before applying, idling or revoking the data-lock config and, in device-owner modes,
 * the inner-layer password length and password.
 */
package app.kpu.dualdar.applier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Base64;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.config.model.KpuConfigManager;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARConfig;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Policy applier for the DUALDAR_CATEGORY. Its shared fields carry state between the
 * setPolicyTargetMode, onResult, hasChanges and onFinish steps, so they are only meaningful after
 * those calls have run in that order.
 */
public class DualDARPolicyApplier extends BasePolicyApplier {

    private static final String TAG = "DualDARPolicyApplier";

    /**
     * Wrapper that makes the device calls; it is created in hasChanges from targetMode, and
     * onFinish uses it without creating one.
     */
    public DualDarPolicyMdm dualDarPolicyMdm;
    /**
     * Policy to apply, taken from the first argument of onResult; it stays null if that argument
     * is null.
     */
    public DualDARPolicy dualDarPolicy;
    /**
     * Policy taken from the second argument of onResult; onFinish also writes it into the stored
     * config when permissions are missing.
     */
    public DualDARPolicy dualDarPolicyDefault;

    /**
     * Either "doDualDar" or "poDualDar", chosen in setPolicyTargetMode.
     */
    public String policyKey;
    public String policyTitle;
    /**
     * True for device-owner or WPCOD targets; it selects the report keys and enables the
     * inner-password steps.
     */
    public boolean isDoMode;
    public Resources resources;

    /**
     * Sets the category name and the required Dual DAR permission, and caches Resources from the
     * app context for building every report message.
     */
    public DualDARPolicyApplier() {
        categoryName = "DUALDAR_CATEGORY";
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_DUAL_DAR");
        resources = DeviceInfo.getContext().getResources();
    }

    /**
     * Runs the whole apply pass and ends with a single saveReportWithCategory call, so every
     * branch above only fills categoryReport and may set status to POLICY_FAILURE.
     */
    @Override
    public void onFinish() {
        AppLog.debug(TAG, "@apply");
        // The enable-state key follows the target mode, so device-owner and profile-owner results
        // are kept under separate keys.
        String currentKey = isDoMode ? "doDualDarIsEnabled" : "poDualDarIsEnabled";
        String title = ReportManager.getInstance().getTitleForApiKey(currentKey);
        KeyReport configReport = new KeyReport();

        // Stays true only when the device and mode support Dual DAR and the permission check
        // passes. Every rejecting branch clears it and stores a not-applicable or failure report
        // under currentKey instead.
        boolean isPolicyActive = true;
        String result;
        // Checks run in order: device type first, then WPCOD mode, then SDK version and mode
        // support. The first check that fails decides the reported reason.
        if(ProfileParserUtils.isSepLite(DeviceInfo.getContext(),true)) {
            AppLog.debug(TAG, "@apply - Dual DAR policy is not supported for One UI Core devices");
            result = resources.getString(R.string.error_sep_lite_not_supported);
            isPolicyActive = false;
            // Not-applicable is reported with a positive status, and status is left as it was, so
            // an unsupported device does not count as a policy failure.
            reportNotApplicable(configReport, result,0,null);
            categoryReport.setKeyReport(currentKey,configReport);
        } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.debug(TAG, "@apply - WPCOD not supported for Dual DAR on DO");
            result = resources.getString(R.string.error_policy_mode_not_supported, "WP-C");
            isPolicyActive = false;
            reportNotApplicable(configReport, result,0,null);
            categoryReport.setKeyReport(currentKey,configReport);
        } else {
            String dualDarVersion;
            try {
                // A SecurityException is treated like a missing version, which leaves isSupported
                // false and leads to the "device does not support" report.
                dualDarVersion = com.samsung.android.knox.ddar.DualDARPolicy.getDualDARVersion();
            } catch (SecurityException e) {
                AppLog.error("DualDARPolicyMDMUtils", "@DualDARPolicyMDMUtils - SecurityException for KNOXDUALDAR : " + e);
                dualDarVersion = null;
            }
            boolean isSupported = false;
            if (dualDarVersion != null) {
                // Only ordinals 0 and 1 can be supported. Any other target mode keeps isSupported
                // false even when a version is present.
                int modeOrdinal = targetMode.ordinal();
                if (modeOrdinal == 0) {
                    try {
                        // The fallback requires a version strictly above 1.4 by compareVersions,
                        // so "1.4" is rejected and "1.5" is accepted.
                        isSupported = com.samsung.android.knox.ddar.DualDARPolicy.isDualDarSupportedForManagedDevice();
                    } catch (NoSuchMethodError e) {
                        // Fall back to the version when the SDK lacks the managed-device check
                        isSupported = ProfileParserUtils.compareVersions(dualDarVersion, "1.4", "\\.") > 0;
                    }
                } else if (modeOrdinal == 1) {
                    // Here the test is at-least rather than strictly-above, so "1.1" passes and
                    // "1.0" is rejected.
                    isSupported = ProfileParserUtils.compareVersions(dualDarVersion, "1.1", "\\.") >= 0;
                }
            }
            if(isSupported) {
                // Without the permission nothing is applied. The in-memory KPU config instead
                // receives dualDarPolicyDefault under the matching owner policy, and that owner
                // policy is created if absent.
                if(!checkOwnerPermissions()){
                    isPolicyActive = false;
                    AppLog.debug(TAG, "@apply - not enough permissions");
                    KPUConfigurations kpuConfigInstance = KpuConfigManager.getInstance().getKpuConfig();
                    if (kpuConfigInstance != null) {
                        if (isDoMode) {
                            if (kpuConfigInstance.getDoPolicy() != null) {
                                kpuConfigInstance.getDoPolicy().setDualDARPolicy(dualDarPolicyDefault);
                            } else {
                                DeviceOwnerPolicy doPolicy = new DeviceOwnerPolicy();
                                doPolicy.setDualDARPolicy(dualDarPolicyDefault);
                                kpuConfigInstance.setDoPolicy(doPolicy);
                            }
                        } else {
                            if (kpuConfigInstance.getPoPolicy() != null) {
                                kpuConfigInstance.getPoPolicy().setDualDARPolicy(dualDarPolicyDefault);
                            } else {
                                ProfileOwnerPolicy poPolicy = new ProfileOwnerPolicy();
                                poPolicy.setDualDARPolicy(dualDarPolicyDefault);
                                kpuConfigInstance.setPoPolicy(poPolicy);
                            }
                        }
                        // The updated instance is published as the manager's current config.
                        KpuConfigManager.getInstance().currentConfig = kpuConfigInstance;
                    }
                    // reportFailure also sets status to POLICY_FAILURE, so the saved category is
                    // marked failed.
                    reportFailure(configReport,resources.getString(R.string.error_ddar_license), 13011,
                            resources.getString(R.string.error_missing_permission_key,"com.samsung.android.knox.permission.KNOX_DUAL_DAR"));
                    categoryReport.setKeyReport(currentKey,configReport);
                }
            } else {
                AppLog.debug(TAG, "@apply - Dual DAR policy is not supported by this device");
                result = DeviceInfo.getContext().getResources().getString(R.string.device_not_support, "Dual DAR Policy");
                isPolicyActive = false;
                reportNotApplicable(configReport, result,0,null);
                categoryReport.setKeyReport(currentKey,configReport);
            }
        }

        if (isPolicyActive) {
            AppLog.debug(TAG, "@setConfig - setConfig");
            String operationStoreKey = isDoMode ? "doDualDar" : "poDualDar";
            // The operation comes from the map built by generateDecisionMapping in onResult, under
            // the same key that the report is later stored with.
            KPUConstants.OPERATION operation = operations.get(operationStoreKey);

            KeyReport keyReport = new KeyReport();
            title = ReportManager.getInstance().getTitleForApiKey(operationStoreKey);
            String ddarPolicyComplianceMessage ="";
            switch (operation) {
                case APPLY:
                    String errorMessage = "";
                    // APPLY copies the config's DE restriction flag and timeout into a Bundle. The
                    // whitelist is added only after every package name has been validated.
                    DualDARConfig ddarConfig = dualDarPolicy.getDualDARConfig();
                    Bundle ddarBundle=new Bundle();
                    ddarBundle.putBoolean("dualdar-config-de-restriction",ddarConfig.mRestrictDe);
                    ddarBundle.putLong("dualdar-config-datalock-timeout",ddarConfig.mTimeoutValue);
                    String invalidPackageList = "";
                    String separator = "";
                    boolean isValidList = true;
                    // Valid names become AppIdentity entries. Invalid ones are joined with ", "
                    // for the message: for "com.a", "1bad" and "x y", the list reads "1bad, x y"
                    // because the separator is empty before the first invalid name.
                    List<String> packageList = ProfileParserUtils.splitCommaList(ddarConfig.mRestrictDeApps);
                    ArrayList<AppIdentity> whitelistAppIdentity = new ArrayList<>();
                    for(String packageName : packageList) {
                        if (!ProfileParserUtils.isValidPackageName(packageName)) {
                            AppLog.error(TAG, "Invalid package name" + packageName);
                            invalidPackageList = invalidPackageList + separator + packageName;
                            separator = ", ";
                            isValidList = false;
                        } else {
                            AppIdentity appIdentity = new AppIdentity(packageName,null);
                            whitelistAppIdentity.add(appIdentity);
                        }
                    }
                    int   errorCode=0;
                    // A single invalid name skips the device call entirely and reports code 15003
                    // with the list of invalid names.
                    if(isValidList) {
                        ddarBundle.putParcelableArray("dualdar-config-datalock-whitelistpackages",whitelistAppIdentity.toArray(new AppIdentity[0]));
                        // The config is sent only if dual encryption is enabled for the current
                        // user. Otherwise the key fails with code 15006 without calling
                        // applyConfig.
                        if(SemPersonaManager.isDarDualEncryptionEnabled(UserHandle.myUserId())) {
                            int errorCodeDDARConfig = dualDarPolicyMdm.applyConfig(ddarBundle);
                            if (errorCodeDDARConfig != 0) {
                                // A non-zero result is shown by its name from errorNames, wrapped
                                // in square brackets.
                                errorMessage = errorMessage + "[" + DualDarPolicyMdm.errorNames.get(errorCodeDDARConfig) + "]";
                                AppLog.debug(TAG, "@setConfig  - Failed");
                                keyReport.setReportStatus(2);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle);
                            } else {
                                ddarPolicyComplianceMessage = resources.getString(R.string.policy_success, title, policyTitle);
                            }
                        } else {
                            ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle );
                            errorMessage = errorMessage + resources.getString(R.string.error_to_workspace_without_ddar, title, policyTitle);
                            errorCode = 15006;
                        }
                    } else {
                        errorCode = 15003;
                        ddarPolicyComplianceMessage = resources.getString(R.string.error_invalid_pkg_name);
                        errorMessage = errorMessage + resources.getString(R.string.error_invalid_pkg_name_list, invalidPackageList);
                    }

                    // An empty errorMessage marks success. In both cases the message is then
                    // replaced by the bracketed compliance text built just below, so the plain
                    // errorMessage set on failure does not survive.
                    if (errorMessage.isEmpty()) {
                        keyReport.setReportStatus(1);
                        keyReport.setPolicyStatus(true);
                    } else {
                        keyReport.setReportStatus(2);
                        keyReport.setPolicyStatus(false);
                        keyReport.setMessage(errorMessage);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    }
                    keyReport.setMessage(ProfileParserUtils.formatBracketed(ddarPolicyComplianceMessage, errorCode,
                            errorMessage.isEmpty() ? null : errorMessage));
                    break;
                case IDLE:
                    AppLog.debug(TAG, "@setConfig - do nothing...");
                    // IDLE keeps the earlier report for this key; if none exists, the null check
                    // below leaves the category untouched.
                    keyReport = categoryReport.getKeyReport(operationStoreKey);
                    break;
                case REVOKE:
                    AppLog.debug(TAG, "@setConfig - revoking...");
                    errorMessage = "";
                    // Revoking sends a neutral config: an empty whitelist, the DE restriction off
                    // and a timeout of -1.
                    Bundle revokeBundle = new Bundle();
                    revokeBundle.putParcelableArray("dualdar-config-datalock-whitelistpackages",
                            new ArrayList<AppIdentity>().toArray(new AppIdentity[0]));
                    revokeBundle.putBoolean("dualdar-config-de-restriction", false);
                    revokeBundle.putLong("dualdar-config-datalock-timeout", -1L);
                    int errorCodeDDARConfig = dualDarPolicyMdm.applyConfig(revokeBundle);
                    if (errorCodeDDARConfig != 0) {
                        errorMessage = errorMessage + "[" + DualDarPolicyMdm.errorNames.get(errorCodeDDARConfig) + "]";
                        AppLog.debug(TAG, "@setConfig  - Failed");
                        keyReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle);
                    } else {
                        ddarPolicyComplianceMessage = resources.getString(R.string.policy_success, title, policyTitle);
                    }
                    if (errorMessage.isEmpty()) {
                        keyReport.setReportStatus(1);
                        keyReport.setPolicyStatus(true);
                    } else {
                        keyReport.setPolicyStatus(false);
                        keyReport.setMessage(errorMessage);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    }
                    // Revoke results always carry code 0; only the error name tells one failure
                    // from another.
                    keyReport.setMessage(ProfileParserUtils.formatBracketed(ddarPolicyComplianceMessage, 0,
                            errorMessage.isEmpty() ? null : errorMessage));
            }
            if (keyReport != null) {
                categoryReport.setKeyReport(operationStoreKey, keyReport);
            }

            // WPCOD targets were already rejected before isPolicyActive could stay true, so in
            // practice this section runs for the other device-owner mode. Each of the two keys
            // builds its own report.
            if (isDoOrWpcodMode()) {
                int errorCode;
                String errorMessage;
                configReport = new KeyReport();
                title = ReportManager.getInstance().getTitleForApiKey("doDualDarPasswordMinLength");
                operation = operations.get("doDualDarPasswordMinLength");
                switch (operation) {
                    case APPLY:
                        AppLog.debug(TAG , "@applyInnerPasswordMinimumLength - applying...");
                        try {
                            // getPasswordMinLengthForInner can throw NumberFormatException, which
                            // is caught below and reported as invalid input.
                            int passwordMinimumLength = dualDarPolicy.getPasswordMinLengthForInner();
                            errorCode = dualDarPolicyMdm.setPasswordMinimumLength(passwordMinimumLength);
                            if (errorCode != 0) {
                                // Result -7 counts as success only when the requested length is 0.
                                // For any positive length it is reported as an invalid password
                                // quality instead of by its error name.
                                if(errorCode == -7) {
                                    if(passwordMinimumLength == 0 ) {
                                        reportSuccess(configReport, title,policyTitle, 0,null);
                                    } else {
                                        ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle );
                                        errorMessage = resources.getString(R.string.error_invalid_password_quality);
                                        reportFailure(configReport, ddarPolicyComplianceMessage, 0, errorMessage);
                                    }
                                } else {
                                    AppLog.debug(TAG,"@applyInnerPasswordMinimumLength - failed");
                                    ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle );
                                    errorMessage = DualDarPolicyMdm.errorNames.get(errorCode);
                                    reportFailure(configReport, ddarPolicyComplianceMessage, 0, errorMessage);
                                }
                            } else {
                                reportSuccess(configReport,title,policyTitle,0,null);
                            }
                        } catch (NumberFormatException nfe) {
                            AppLog.error(TAG, "@applyInnerPasswordMinimumLength - invalid input data, please input integer number" + nfe);
                            ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle );
                            errorMessage = resources.getString(R.string.error_invalid_input_data);
                            reportFailure(configReport, ddarPolicyComplianceMessage, 0, errorMessage);
                        }
                        break;
                    case IDLE:
                        AppLog.debug(TAG , "@applyInnerPasswordMinimumLength - idling...");
                        configReport = categoryReport.getKeyReport("doDualDarPasswordMinLength");
                        break;
                    case REVOKE:
                        AppLog.debug(TAG , "@applyInnerPasswordMinimumLength - revoking...");
                        // Revoking resets the minimum length to 0, and both 0 and -7 count as
                        // success, which matches the zero-length case of APPLY.
                        errorCode = dualDarPolicyMdm.setPasswordMinimumLength(0);
                        if(errorCode == 0 || errorCode == -7) {
                            reportSuccess(configReport, title,policyTitle,0,null);
                        } else {
                            AppLog.debug(TAG,"@applyInnerPasswordMinimumLength - failed");
                            ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle );
                            errorMessage = DualDarPolicyMdm.errorNames.get(errorCode);
                            reportFailure(configReport, ddarPolicyComplianceMessage, 0, errorMessage);
                        }
                        break;
                }
                if (configReport != null) {
                    categoryReport.setKeyReport("doDualDarPasswordMinLength", configReport);
                }

                configReport = new KeyReport();
                title = ReportManager.getInstance().getTitleForApiKey("doDualDarSetNewPasswordInnerLayer");
                operation = operations.get("doDualDarSetNewPasswordInnerLayer");

                switch(operation) {
                    case APPLY:
                        AppLog.debug(TAG, "@applyInnerPassword - applying...");
                        // The reset token is kept in device-protected storage, so it can be read
                        // before the user unlocks. The same token is reused on later runs.
                        SharedPreferences preferences = DeviceInfo.getContext().createDeviceProtectedStorageContext()
                                .getSharedPreferences("DualDarPreferences", Context.MODE_PRIVATE);
                        byte[] tokenBytes = null;
                        String token = preferences.getString("DualDarEncryptedToken", null);
                        // On first use the code draws 32 bytes from a strong SecureRandom,
                        // Base64-encodes them, encrypts them and stores them. Later runs skip this
                        // and read the stored value.
                        if (token == null) {
                            try {
                                tokenBytes = SecureRandom.getInstanceStrong().generateSeed(32);
                                token = ProfileParserUtils.encryptAndBase64(Base64.encodeToString(tokenBytes, Base64.NO_WRAP));
                                SharedPreferences.Editor editor = DeviceInfo.getContext().createDeviceProtectedStorageContext()
                                        .getSharedPreferences("DualDarPreferences", Context.MODE_PRIVATE).edit();
                                editor.putString("DualDarEncryptedToken", token);
                                editor.apply();
                            } catch (NoSuchAlgorithmException e) {
                            }
                        }
                        // The stored value is turned back into the Base64 text, and tokenBytes
                        // becomes that text's bytes, so later runs pass the same bytes as the run
                        // that registered the token.
                        token = ProfileParserUtils.base64DecodeAndDecrypt(token);
                        if (token != null) {
                            tokenBytes = token.getBytes();
                        }
                        // The token is registered only if none is active yet, and it is checked
                        // for activity again afterwards. Either failure breaks out of the switch,
                        // so the password is not reset and the failure report is still stored
                        // below.
                        if (!dualDarPolicyMdm.isResetPasswordTokenActive()) {
                            try {
                                errorCode = dualDarPolicyMdm.dualDarPolicy.setResetPasswordTokenForInner(tokenBytes) ? 0 : -2;
                            } catch (SecurityException e) {
                                AppLog.error("DualDARPolicyMDMUtils", "SecurityException:" + e);
                                errorCode = -2;
                            } catch (NoSuchMethodError e) {
                                AppLog.errorWithException("DualDARPolicyMDMUtils", e.getMessage(), e);
                                errorCode = -6;
                            }
                            if (errorCode != 0) {
                                ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle) ;
                                errorMessage = DualDarPolicyMdm.errorNames.get(errorCode);
                                reportFailure(configReport, ddarPolicyComplianceMessage, 0, errorMessage);
                                break;
                            } else if (!dualDarPolicyMdm.isResetPasswordTokenActive()) {
                                ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle);
                                errorMessage = resources.getString(R.string.error_activate_inner_layer_token);
                                reportFailure(configReport, ddarPolicyComplianceMessage, 0, errorMessage);
                                break;
                            }
                        }
                        // The minimum is floored at 4. If the device reports 0 or 3, the password
                        // needs 4 characters; if it reports 6, it needs 6. A 3-character inner
                        // password is then rejected with the length error.
                        int minLength = dualDarPolicyMdm.getPasswordMinimumLength();
                        if (minLength < 4) {
                            minLength = 4;
                        }
                        if (dualDarPolicy.getInnerPassword().length() >= minLength) {
                            // The code is preset to -6, so a NoSuchMethodError, which is only
                            // logged, is reported by that error name.
                            errorCode = -6;
                            try {
                                errorCode = dualDarPolicyMdm.dualDarPolicy.resetPasswordWithTokenForInner(dualDarPolicy.getInnerPassword(), tokenBytes) ? 0 : -2;
                            } catch (SecurityException e) {
                                AppLog.error("DualDARPolicyMDMUtils", "SecurityException:" + e);
                                errorCode = -2;
                            } catch (NoSuchMethodError e) {
                                AppLog.errorWithException("DualDARPolicyMDMUtils", e.getMessage(), e);
                            }
                            if (errorCode == 0) {
                                reportSuccess(configReport, title, policyTitle, 0, null);
                            } else {
                                AppLog.debug(TAG,"@applyInnerPassword - failed");
                                ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle);
                                errorMessage = DualDarPolicyMdm.errorNames.get(errorCode);
                                reportFailure(configReport, ddarPolicyComplianceMessage, 0, errorMessage);
                            }
                        } else {
                            ddarPolicyComplianceMessage = resources.getString(R.string.policy_failure, title, policyTitle);
                            errorMessage = resources.getString(R.string.error_invalid_password_length);
                            reportFailure(configReport, ddarPolicyComplianceMessage, 0, errorMessage);
                        }
                        break;
                    case IDLE:
                        AppLog.debug(TAG , "@applyInnerPassword - idling...");
                        configReport = categoryReport.getKeyReport("doDualDarSetNewPasswordInnerLayer");
                        break;
                    case REVOKE:
                        AppLog.debug(TAG, "@applyInnerPassword - revoking...");
                        // Revoking the inner password makes no device call and always reports
                        // success.
                        reportSuccess(configReport, title,policyTitle,0,null);
                        break;
                }
                if (configReport != null) {
                    categoryReport.setKeyReport("doDualDarSetNewPasswordInnerLayer", configReport);
                }
            }
        }
        // The single save point for onFinish. The category is stored with whatever status the
        // steps above left, including a failure set by any one key.
        ReportManager reportManager = ReportManager.getInstance();
        reportManager.saveReportWithCategory(categoryName, categoryReport, status );
    }

    /**
     * Marks the key as failed, wraps the message with its code and detail, and sets the category
     * status to POLICY_FAILURE. Nothing here resets that status on a later success.
     */
    public final void reportFailure(KeyReport report, String errorMessage, int errorCode, String errorDetailMessage) {
        report.setReportStatus(2);
        report.setPolicyStatus(false);
        report.setMessage(ProfileParserUtils.formatBracketed(errorMessage, errorCode, errorDetailMessage));
        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
    }

    /**
     * Always reports the standard success text built from the key title and policy title, with the
     * given code.
     */
    public final void reportSuccess(KeyReport report, String title, String policyTitle, int code, String message) {
        String ddarPolicyComplianceMessage = resources.getString(R.string.policy_success, title, policyTitle);
        report.setReportStatus(1);
        report.setPolicyStatus(true);
        report.setMessage(ProfileParserUtils.formatBracketed(ddarPolicyComplianceMessage, code, null));
    }

    /**
     * Same shape as a success report, but with a caller-supplied message, and it leaves the
     * category status unchanged.
     */
    public final void reportNotApplicable(KeyReport report, String errorMessage, int errorCode, String errorDetailMessage) {
        report.setReportStatus(1);
        report.setPolicyStatus(true);
        report.setMessage(ProfileParserUtils.formatBracketed(errorMessage, errorCode, errorDetailMessage));
    }

    /**
     * Must run before onResult and onFinish, since both read isDoMode. Device-owner and WPCOD
     * modes register all three keys, while other modes register only "poDualDar".
     */
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        if (isDoOrWpcodMode()) {
            isDoMode = true;
            policyKey = "doDualDar";
            policyTitle = resources.getString(R.string.device_policies_title);
            apiNames.add(policyKey);
            apiNames.add("doDualDarPasswordMinLength");
            apiNames.add("doDualDarSetNewPasswordInnerLayer");
        } else {
            isDoMode = false;
            policyKey = "poDualDar";
            policyTitle = resources.getString(R.string.profile_policies_title);
            apiNames.add(policyKey);
        }
    }

    /**
     * The first argument supplies the policy to apply and the second the default. The comparison
     * made by generateDecisionMapping fills the operations map that onFinish and hasChanges read.
     */
    @Override
    public void onResult(Object doOwnerPolicy, Object poOwnerPolicy) {
        dualDarPolicy = null;
        dualDarPolicyDefault = null;
        if (doOwnerPolicy != null) {
            dualDarPolicy = ((BaseOwnerPolicy) doOwnerPolicy).getDualDARPolicy();
        }

        if (poOwnerPolicy != null) {
            dualDarPolicyDefault = ((BaseOwnerPolicy) poOwnerPolicy).getDualDARPolicy();
        }

        generateDecisionMapping(dualDarPolicy, dualDarPolicyDefault, categoryReport);

        // A leftover enable-state report from an earlier unsupported pass is removed and the
        // category saved at once, so a now-supported device no longer shows the old reason. The
        // device-owner branch returns right after this save.
        if(isDoMode) {
            if(categoryReport.getKeyReport("doDualDarIsEnabled")!= null) {
                categoryReport.removeKeyFromReport("doDualDarIsEnabled");
                ReportManager reportManager = ReportManager.getInstance();
                reportManager.saveReportWithCategory(categoryName, categoryReport, status);
                AppLog.debug(TAG, "@setPolicyData - set");
                return;
            }
        }
        if(!isDoMode) {
            if(categoryReport.getKeyReport("poDualDarIsEnabled")!= null) {
                categoryReport.removeKeyFromReport("poDualDarIsEnabled");
                ReportManager reportManager = ReportManager.getInstance();
                reportManager.saveReportWithCategory(categoryName, categoryReport, status);
            }
        }
        AppLog.debug(TAG, "@setPolicyData - set");
    }

    /**
     * Creates dualDarPolicyMdm for the current target mode, which onFinish depends on. It also
     * forces the minimum-length key to APPLY when it was idle, the policy asks for a positive
     * length and the device reports 0. For example, a policy length of 6 with the device at 0
     * makes the key APPLY and the result true.
     */
    @Override
    public boolean hasChanges() {
        boolean result = super.hasChanges();
        try{
            dualDarPolicyMdm = new DualDarPolicyMdm(targetMode);
            if (operations.get("doDualDarPasswordMinLength") == KPUConstants.OPERATION.IDLE) {
                if (dualDarPolicy.getPasswordMinLengthForInner() > 0 && dualDarPolicyMdm.getPasswordMinimumLength() == 0) {
                    AppLog.logWithDetail(TAG, "hasPolicyChanged()", "doDualDarPasswordMinLength decision changed to APPLY");
                    operations.put("doDualDarPasswordMinLength", KPUConstants.OPERATION.APPLY);
                    result = true;
                }
            }
        } catch (NoSuchMethodError e) {
            // A NoSuchMethodError from the wrapper is only printed, so the result falls back to
            // the base-class decision.
            e.printStackTrace();
        }
        return result;
    }
}
