/*
 * Turns an APN settings policy into device APN changes and a category report. onResult stores the
 * current and previous policy and passes them to generateDecisionMapping. onFinish builds the MDM
 * helper, checks the target mode and permissions, then runs applyApnSettings and
 * applyApnAllowChange, which read currentPolicy, previousPolicy and the operations map. Both steps
 * share status, applied and failureMessages, and onFinish folds these into one summary key report.
 * Profiles are linked to device APN ids across runs through a name-to-id map in device-protected
 * shared preferences.
 */
package app.policy.apn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnSettingsPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.net.apn.ApnSettings;

import java.util.List;

public class ApnSettingsPolicyApplier extends BasePolicyApplier {

    private static final String TAG = "ApnSettingsPolicyApplier";
    private static final String MDM_TAG = "ApnSettingsPolicyMDMUtils";
    /**
     * Policy from the last applied profile; null when there was none, and then no profiles are
     * deleted.
     */
    public ApnSettingsPolicy previousPolicy = null;
    public ApnSettingsPolicyMDMUtils mdmUtils;
    public ApnSettingsPolicy currentPolicy = null;
    /**
     * Bracketed error text for the summary message. applyApnSettings replaces it and
     * applyApnAllowChange appends to it.
     */
    public String failureMessages = "";
    /**
     * Chooses between conditional success and failure in onFinish when status is POLICY_FAILURE.
     */
    public boolean applied = false;

    public ApnSettingsPolicyApplier() {
        categoryName = "APN_SETTINGS_CATEGORY";
        initializeReport();
        // This is the same permission named in the missing-permission report that onFinish writes
        // when checkOwnerPermissions fails.
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_APN");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        // Registers the two API keys whose entries in operations the apply steps look up.
        targetMode = mode;
        apiNames.add("configApns");
        apiNames.add("doDevControlsApnAllowChange");
    }

    @Override
    public void onResult(Object current, Object prev) {
        AppLog.info(TAG, "@setPolicyData");
        currentPolicy = null;
        previousPolicy = null;
        // Either argument may be null, and then the matching policy field stays null.
        if (current != null) {
            currentPolicy =
                ((BaseOwnerPolicy) current).getApnSettingsPolicy();
        }

        if (prev != null) {
            previousPolicy =
                ((BaseOwnerPolicy) prev).getApnSettingsPolicy();
        }

        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);

        // A doDevControlsApnPolicy entry is only written by onFinish for an unsupported mode or
        // missing permission. It is dropped here, and the report is saved at once so that a stale
        // error does not remain.
        if (categoryReport.getKeyReport("doDevControlsApnPolicy") != null) {
            categoryReport.removeKeyFromReport("doDevControlsApnPolicy");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        AppLog.info(TAG, "@setPolicyData - set");
    }

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply - APN settings");
        mdmUtils = new ApnSettingsPolicyMDMUtils(targetMode);

        KeyReport apnReport = new KeyReport();

        Context context = DeviceInfo.getContext();
        Resources res = context.getResources();
        String policyTitle = res.getString(R.string.device_policies_title);
        // For WPCOD mode only the mode error is reported. The three API keys are removed so that
        // none of them shows as applied, and status is left as it was.
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            LogHelper.logWithReportStatus(TAG, "@apply - WPCOD not supported for APN",
                    apnReport, 1, true);
            LogHelper.setReportMessage(res, R.string.error_policy_mode_not_supported,
                    new Object[]{"WP-C"},
                    0, null, apnReport);

            categoryReport.setKeyReport("doDevControlsApnPolicy", apnReport);
            categoryReport.removeKeyFromReport("doDevControlsApnIsControlled");
            categoryReport.removeKeyFromReport("configApns");
            categoryReport.removeKeyFromReport("doDevControlsApnAllowChange");
        } else if (checkOwnerPermissions()) {
            String apnParentTitle =
                ReportManager.getInstance()
                    .getTitleForApiKey("doDevControlsApnIsControlled");
            // Order matters: applyApnSettings assigns failureMessages and applyApnAllowChange
            // appends to it. Run the other way round, the allow-change message would be
            // overwritten.
            applyApnSettings();
            applyApnAllowChange();

            // Worked case: a failed profile update sets status to POLICY_FAILURE and leaves
            // applied unchanged. applyApnAllowChange then sets applied to true for any of its
            // three operations, so the summary reads as conditional success (status 1) rather than
            // failure (2).
            if (status == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                String message;
                if (applied) {
                    apnReport.setReportStatus(1);
                    message = res.getString(R.string.policy_conditional_success, apnParentTitle, policyTitle);
                } else {
                    apnReport.setReportStatus(2);
                    message = res.getString(R.string.policy_failure, apnParentTitle, policyTitle);
                }

                apnReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, failureMessages));
            } else if (status == KPUConstants.KPU_STATUS.SUCCESS) {
                apnReport.setReportStatus(1);
                apnReport.setPolicyStatus(true);
                String message = res.getString(R.string.policy_success, apnParentTitle, policyTitle);
                apnReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
            }

            categoryReport.setKeyReport("doDevControlsApnIsControlled",
                apnReport);
        } else {
            AppLog.info(TAG, "@apply - not enough permissions");
            apnReport.setReportStatus(2);
            // Missing permission always forces failure, with error code 13009 under the
            // doDevControlsApnPolicy key.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String errorString = res.getString(R.string.error_missing_permission);
            LogHelper.setReportErrorMessage(res, R.string.error_missing_permission_key,
                    new Object[]{"com.samsung.android.knox.permission.KNOX_APN"}, errorString,
                    13009, apnReport);
            categoryReport.setKeyReport("doDevControlsApnPolicy", apnReport);
        }

        // Runs in every branch, so the category report is saved once per onFinish.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    private void applyApnSettings() {
        AppLog.info(TAG, "@applyApnSettings");
        String apiTitle = ReportManager.getInstance().getTitleForApiKey("configApns");
        // Default report, kept as is if the apply branch throws before setting a status or
        // message.
        KeyReport apnSettingsReport = LogHelper.createKeyReport(0);
        // operations must hold an entry for configApns, since ordinal() on a missing one
        // throws before the try below.
        KPUConstants.OPERATION apn_operation = operations.get("configApns");
        // 1: apply, 2: do nothing, 3: revoke
        switch (apn_operation.ordinal()) {
            case 1:
                AppLog.info(TAG, "@applyApnSettings - applying");
                try {
                    StringBuilder apnErrorMsgBuilder = new StringBuilder();
                    List<ApnProfile> currentApnProfiles =
                        currentPolicy.getApnProfiles();
                    // Cleanup runs only when the previous policy had config names. Example:
                    // previous profiles A and B, current names B and C. A is deleted, then B is
                    // updated and C is created by applyApnProfile.
                    if (previousPolicy != null
                        && previousPolicy.getConfigNames() != null
                        && !previousPolicy.getConfigNames().isEmpty()) {
                        List<ApnProfile> previousApnProfiles =
                            previousPolicy.getApnProfiles();
                        List<String> curApnNames =
                            currentPolicy.getConfigNames();
                        for (ApnProfile apnProfile : previousApnProfiles
                        ) {
                            // A null current name list counts as empty, so every previous profile
                            // is deleted.
                            if (curApnNames == null || !curApnNames.contains(apnProfile.getApnName())) {
                                //delete apn
                                String apnId = ApnSettingsPolicyMDMUtils.getStoredApnId(apnProfile.getApnName());
                                // Failures deleting old profiles are collected in the same
                                // builder, so they reach the report and change status.
                                revokeApnProfile(apnProfile, apnId, apnErrorMsgBuilder);
                            }
                        }
                    }

                    for (ApnProfile apnProfile : currentApnProfiles
                    ) {
                        applyApnProfile(apnProfile, apnErrorMsgBuilder);
                    }
                    // An empty builder means every delete, create, update and preferred-APN call
                    // succeeded.
                    if (apnErrorMsgBuilder.toString().isEmpty()) {
                        apnSettingsReport.setPolicyStatus(true);
                        applied = true;
                    } else {
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        failureMessages = apnErrorMsgBuilder.toString();
                        apnSettingsReport.setMessage(ProfileParserUtils.formatBracketed(
                                apiTitle, 0, failureMessages));
                    }
                } catch (Exception e) {
                    LogHelper.logException(e, TAG);
                }
                break;
            case 3:
                // Revoke deletes each previous profile that has a stored id; profiles without one
                // are skipped inside revokeApnProfile.
                StringBuilder apnErrorMsgBuilder = LogHelper.logAndCreateBuilder(TAG, "@applyApnSettings -revoke");
                if (previousPolicy != null
                    && previousPolicy.getApnProfiles() != null) {
                    List<ApnProfile> apnProfiles = previousPolicy.getApnProfiles();

                    for (ApnProfile apnProfile : apnProfiles
                    ) {
                        String apnId = ApnSettingsPolicyMDMUtils.getStoredApnId(apnProfile.getApnName());
                        revokeApnProfile(apnProfile, apnId, apnErrorMsgBuilder);
                    }
                }

                if (!apnErrorMsgBuilder.toString().isEmpty()) {
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    failureMessages = apnErrorMsgBuilder.toString();
                    apnSettingsReport.setMessage(ProfileParserUtils.formatBracketed(
                            apiTitle, 0, failureMessages));
                } else {
                    apnSettingsReport.setPolicyStatus(true);
                    applied = true;
                }
                break;
            case 2:
                AppLog.info(TAG, "@applyApnSettings - do nothing");
                // Do-nothing reuses the report already stored for configApns, so the earlier
                // result stays visible.
                apnSettingsReport = categoryReport
                    .getKeyReport("configApns");
                applied = true;
                break;
        }
        categoryReport.setKeyReport("configApns", apnSettingsReport);
    }

    public final void applyApnProfile(ApnProfile apnProfile, StringBuilder apnErrorMsgBuilder) {
        boolean isApnUpdateSuccess = true;
        boolean applySuccess = true;
        boolean apnExist = false;
        String apiTitle = ReportManager.getInstance().getTitleForApiKey("configApns");
        // The stored id comes from the map written after a successful create below.
        String storedApnId = ApnSettingsPolicyMDMUtils.getStoredApnId(apnProfile.getApnName());
        long apnId = -1;
        ApnSettings apnSettings = null;
        if (!TextUtils.isEmpty(storedApnId)) {
            // A non-numeric stored value throws NumberFormatException here, outside the local try.
            // It is then caught by the caller's try in applyApnSettings.
            apnId = Long.parseLong(storedApnId);
            AppLog.info(MDM_TAG, "@getApnSettings");
            try {
                apnSettings = mdmUtils.apnSettingsPolicy.getApnSettings(apnId);
            } catch (Throwable e) {
                AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                apnSettings = null;
            }
        }
        // A null here covers no stored id, a lookup that returned null and a lookup that threw. In
        // each case a new APN is created instead of updated.
        if (apnSettings != null) {
            apnExist = true;
            AppLog.info(TAG, "apply apn settings: Apn exists");
        } else {
            apnExist = false;
            apnSettings = new ApnSettings();
        }
        //Apn settings
        apnSettings.name = apnProfile.getApnName();
        apnSettings.apn = apnProfile.getConfigApnApn();
        apnSettings.mcc = apnProfile.getConfigApnMcc();
        apnSettings.mnc = apnProfile.getConfigApnMnc();
        apnSettings.authType = apnProfile.getConfigAuthType();

        //Network settings
        apnSettings.type = apnProfile.getConfigApnType();
        apnSettings.protocol = apnProfile.getConfigApnProtocol();
        apnSettings.roamingProtocol = apnProfile.getConfigRoamingProtocol();

        //MMS Settings
        apnSettings.mmsc = apnProfile.getConfigApnMmsc();
        apnSettings.mmsProxy = apnProfile.getConfigMmsProxy();
        // A null or empty MMS port is stored as an empty string.
        apnSettings.mmsPort = TextUtils.isEmpty(apnProfile.getConfigMmsPort()) ? "" :
            apnProfile.getConfigMmsPort();

        //Advanced settings
        apnSettings.server = apnProfile.getConfigAdvServer();
        apnSettings.proxy = apnProfile.getConfigAdvProxy();
        // -1 marks the port as unset, so the existing or default port is kept.
        if (apnProfile.getConfigAdvPort() != -1) {
            apnSettings.port = apnProfile.getConfigAdvPort();
        }
        apnSettings.user = apnProfile.getConfigAdvUname();
        apnSettings.password = apnProfile.getConfigAdvPassword();

        //MVNO settings
        if (!TextUtils.isEmpty(apnProfile.getMvnoType())) {
            // MVNO fields are written only from API level 28. Below that, a profile with an MVNO
            // type is neither created nor updated, and the message is added to apnErrorMsgBuilder.
            if (Build.VERSION.SDK_INT >= 28) {
                //set to blank if mention none
                if ("none".equals(apnProfile.getMvnoType())) {
                    // The value "none" maps to an empty MVNO type, which clears it.
                    apnSettings.mvno_type = "";
                } else {
                    apnSettings.mvno_type = apnProfile.getMvnoType();
                }
                apnSettings.mvno_value = apnProfile.getMvnoValue();
            } else {
                applySuccess = false;
                Context context = DeviceInfo.getContext();
                Resources res = context.getResources();
                apnErrorMsgBuilder.append("[").append(res.getString(R.string.policy_not_support, apiTitle,
                        res.getString(R.string.device_policies_title))).append("]");
            }
        }

        // applySuccess is false only after the MVNO check above fails, and then neither update nor
        // create runs.
        if (apnExist && applySuccess) {
            //apply the policy to existing apn
            AppLog.info(MDM_TAG, "@updateApnSettings");
            try {
                if (mdmUtils.apnSettingsPolicy.updateApnSettings(apnSettings)) {
                    AppLog.info(MDM_TAG, "@APN updated");
                } else {
                    AppLog.info(MDM_TAG, "@APN update failed");
                    isApnUpdateSuccess = false;
                }
            } catch (Throwable e) {
                AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                isApnUpdateSuccess = false;
            }
            if (!isApnUpdateSuccess) {
                apnErrorMsgBuilder.append("[Failed to update Apn Settings for name = ")
                    .append(apnProfile.getApnName()).append("]");
            } else if (apnProfile.getApnPreferred()) {
                // Uses the id of the fetched ApnSettings, which is the APN that was just updated.
                isApnUpdateSuccess = mdmUtils.setPreferredApn(apnSettings.id);
                if (!isApnUpdateSuccess) {
                    apnErrorMsgBuilder.append("[Failed to set APN with name = ")
                        .append(apnProfile.getApnName()).append(" as preferred APN]");
                }
            }
        } else if (applySuccess) {
            // create apn
            AppLog.info(MDM_TAG, "@createApnSettings");
            try {
                apnId = mdmUtils.apnSettingsPolicy.createApnSettings(apnSettings);
            } catch (Throwable e) {
                AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                apnId = -1;
            }
            AppLog.info(TAG, "apply apn settings: Apn id " + apnId);
            // -1 means creation failed, either from the returned value or from the exception
            // above.
            if (apnId == -1) {
                apnErrorMsgBuilder.append("[Failed to add APN with name = ")
                    .append(apnProfile.getApnName()).append("]");
            } else {
                String apnName = apnProfile.getApnName();
                String apnIdValue = String.valueOf(apnId);
                // Saving name to id lets later runs find this APN to update or delete it.
                // Device-protected storage can be read before the user unlocks the device.
                SharedPreferences.Editor editor = DeviceInfo.getContext().createDeviceProtectedStorageContext()
                    .getSharedPreferences("ApnSettingsPreferences", Context.MODE_PRIVATE).edit();
                editor.putString(apnName, apnIdValue);
                editor.apply();
                if (apnProfile.getApnPreferred()) {
                    // Uses the id returned by createApnSettings, since the new ApnSettings object
                    // was built locally.
                    isApnUpdateSuccess = mdmUtils.setPreferredApn(apnId);
                    if (!isApnUpdateSuccess) {
                        apnErrorMsgBuilder.append("[Failed to set APN with name = ")
                            .append(apnProfile.getApnName()).append(" as preferred APN]");
                    }
                }
            }
        }
    }

    public final void revokeApnProfile(ApnProfile apnProfile, String apnId, StringBuilder apnErrorMsgBuilder) {
        boolean isApnDeleteSuccess = true;

        // A null or empty id means this profile was never created, so there is nothing to delete
        // and no error is recorded.
        if (TextUtils.isEmpty(apnId)) {
            // nothing stored, do nothing
        } else {
            //Delete the APN
            AppLog.info(TAG, "apply prev apn settings: Apn exists, so delete");
            long apnIdLong = Long.parseLong(apnId);
            AppLog.info(MDM_TAG, "@deleteApn");
            try {
                isApnDeleteSuccess = mdmUtils.apnSettingsPolicy.deleteApn(apnIdLong);
            } catch (Throwable e) {
                AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                isApnDeleteSuccess = false;
            }
            if (!isApnDeleteSuccess) {
                apnErrorMsgBuilder.append("[Failed to delete apn for name = ")
                    .append(apnProfile.getApnName())
                    .append("]");
            }
            // The stored entry is removed even when the delete failed, so later runs no longer
            // refer to that APN id.
            String apnName = apnProfile.getApnName();
            SharedPreferences.Editor editor = DeviceInfo.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("ApnSettingsPreferences", Context.MODE_PRIVATE).edit();
            editor.remove(apnName);
            editor.apply();
        }
    }

    private void applyApnAllowChange() {
        AppLog.info(TAG, "@applyApnAllowChange");

        String apiTitle = ReportManager.getInstance().getTitleForApiKey
            ("doDevControlsApnAllowChange");
        KeyReport apnAllowChangeReport = LogHelper.createKeyReport(0);
        KPUConstants.OPERATION apn_allow_change_operation = operations.get("doDevControlsApnAllowChange");

        Context context = DeviceInfo.getContext();
        Resources res = context.getResources();
        String policyTitle = res.getString(R.string.device_policies_title);

        // 1: apply, 2: do nothing, 3: revoke
        switch (apn_allow_change_operation.ordinal()) {
            // Each branch sets applied to true, whether or not the allow-change call can run.
            case 1:
                AppLog.info(TAG, "@applyApnAllowChange - applying...");
                applied = true;
                // Needs enterprise API level 31 or higher. Below that, only a message is added to
                // failureMessages, and status is not changed here.
                if (EnterpriseDeviceManager.getAPILevel() < 31) {
                    AppLog.info(TAG, "@applyApnAllowChange - API not supported by current Knox sdk version");
                    String message = res.getString(R.string.policy_not_support,
                        apiTitle, policyTitle);
                    apnAllowChangeReport
                        .setMessage(ProfileParserUtils.formatBracketed(apiTitle, 0, message));
                    failureMessages = failureMessages + "[" + message + "]";
                    apnAllowChangeReport.setMessage(message);
                } else {
                    // The flag from the current policy is passed straight to setApnAllowChange,
                    // where false grays out the APN menu.
                    boolean allowChangeApn = currentPolicy.getApnAllowChange();
                    mdmUtils.setApnAllowChange(allowChangeApn);
                    apnAllowChangeReport.setPolicyStatus(true);
                }
                break;
            case 3:
                AppLog.info(TAG, "@applyApnAllowChange - revoking...");
                applied = true;
                if (EnterpriseDeviceManager.getAPILevel() < 31) {
                    AppLog.info(TAG, "@applyApnAllowChange - API not supported by current Knox sdk version");
                    String message = res.getString(R.string.policy_not_support,
                        apiTitle, policyTitle);
                    apnAllowChangeReport
                        .setMessage(ProfileParserUtils.formatBracketed(apiTitle, 0, message));
                    failureMessages = failureMessages + "[" + message + "]";
                    apnAllowChangeReport.setMessage(message);
                } else {
                    // Revoking always re-allows changes, which removes the restriction that
                    // blocked the APN menu.
                    mdmUtils.setApnAllowChange(true);
                    apnAllowChangeReport.setPolicyStatus(true);
                }
                break;
            case 2:
                AppLog.info(TAG, "@applyApnAllowChange - do nothing");
                // Reuses the report already stored for this key, as applyApnSettings does for
                // configApns.
                apnAllowChangeReport = categoryReport
                    .getKeyReport("doDevControlsApnAllowChange");
                applied = true;
                break;
        }
        categoryReport.setKeyReport("doDevControlsApnAllowChange",
            apnAllowChangeReport);
    }
}
