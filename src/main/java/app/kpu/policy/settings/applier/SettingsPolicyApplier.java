/*
 * Applies the settings section of a device policy and records one key report for each policy key.
 * onResult keeps the settings sections of the two incoming policies and hands them to
 * generateDecisionMapping. onFinish then reads each key's operation from operations and, in a
 * fixed order, applies it, revokes it or keeps the earlier report, calling SettingsPolicyMdmUtils
 * or its settingsManager. The three report helpers fill a KeyReport, and reportFailure also sets
 * the shared status to POLICY_FAILURE, which onFinish saves through ReportManager at its end.
 * hasChanges can reopen the power-off key when a stored report holds the version-not-supported
 * text.
 */
package app.kpu.policy.settings.applier;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.policy.util.PolicyUtils;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.InputMethod;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.PowerSaving;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SystemLocale;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fields not declared here, such as operations, categoryReport, status, targetMode, apiNames,
 * categoryName and requiredPermissions, come from the superclass chain. Every method below reads
 * or writes them, so their state carries across calls.
 */
public class SettingsPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "SettingsPolicyApplier";
    /**
     * Settings section of the first policy passed to onResult. It is null until then, or when that
     * policy was null. Every APPLY branch in onFinish and setInputMethod dereferences it without a
     * check, so an APPLY operation needs it to be set.
     */
    public SettingsPolicy settingsPolicy = null;
    /**
     * Settings section of the second policy. This class reads it only when passing it to
     * generateDecisionMapping in onResult; onFinish never consults it.
     */
    public SettingsPolicy secondSettingsPolicy = null;
    /**
     * Created on the first onFinish with the targetMode current at that moment, then reused by
     * later runs. A later change of target mode therefore does not reach this object, though
     * branches here that read targetMode directly do see it.
     */
    public SettingsPolicyMdmUtils settingsPolicyUtils = null;

    /**
     * Sets the category key under which onFinish saves its report, prepares the category report
     * through the inherited initializeReport, and lists the two permissions that are named in the
     * missing-permission error text built in onFinish.
     */
    public SettingsPolicyApplier() {
        super();
        categoryName = "SETTINGS_POLICY_CATEGORY";
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING");
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE policyTargetMode) {
        targetMode = policyTargetMode;
        apiNames.add("doSettingsHideBackUpAndReset");
        apiNames.add("doSettingsHideAirplaneMode");
        apiNames.add("doSettingsHideLanguage");
        apiNames.add("doSettingsHideLockScreen");
        apiNames.add("doSettingsHideBluetooth");
        apiNames.add("doSettingsHideDeveloper");
        apiNames.add("doSettingsHideWiFi");
        apiNames.add("doSettingsSystemLocale");
        apiNames.add("doSettingsMobileDataEnable");
        apiNames.add("doSettingsAutoStartUp");
        apiNames.add("doSettingsInputMethod");
        apiNames.add("doSettingsNoBatteryMode");
        apiNames.add("doSettingsScreenBrightness");
        apiNames.add("doSettingsPowerSavings");
        apiNames.add("doSettingsPowerOFF");
    }

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");

        // The utils object is built only once and captures targetMode, so setPolicyTargetMode must
        // run before the first onFinish for the right mode to be used.
        if (settingsPolicyUtils == null) {
            settingsPolicyUtils = new SettingsPolicyMdmUtils(targetMode);
        }

        // Shared only by the two auto start-up branches, which both assign it before reading it.
        int result;

        // When this check fails no device setting is touched; the else branch records one
        // "doSettings" failure key instead of the per-API keys.
        if (checkOwnerPermissions()) {
            // Outside DO and WPCOD modes nothing is applied and no key report is written, but the
            // category report is still saved at the end of the method.
            if (isDoOrWpcodMode()) {
                // -- Hide Backup and Reset --
                KPUConstants.OPERATION setBackupAndResetHiddenState = operations.get("doSettingsHideBackUpAndReset");
                // A fresh report is used for APPLY and REVOKE; the IDLE case swaps in the stored
                // report so the previous outcome stays as it was.
                KeyReport settingsBackUpAndResetReport = new KeyReport();
                Resources settingsBackUpAndResetResources = DeviceInfo.getContext().getResources();
                // The display title of the key, passed with the device-policies title as the two
                // format arguments of the success and failure strings.
                String settingsBackUpAndResetApiName = ReportManager.getInstance().getTitleForApiKey("doSettingsHideBackUpAndReset");
                String devicePolicyName = settingsBackUpAndResetResources.getString(R.string.device_policies_title);

                // Each switch here runs on an enum from operations; a null value makes the switch
                // throw NullPointerException, so the decision mapping must hold an operation for
                // every key listed in setPolicyTargetMode.
                switch (setBackupAndResetHiddenState) {
                    case APPLY:
                        AppLog.info(TAG, "@setBackUpAndResetHiddenState");
                        boolean backupAndResetState = settingsPolicy.getBackUpAndResetState();
                        // The same policy flag is written with two different second arguments.
                        // Both calls always run, even when the first one returns an error.
                        int result1 = settingsPolicyUtils.setSettingsHiddenState(backupAndResetState, 2048);
                        int result2 = settingsPolicyUtils.setSettingsHiddenState(backupAndResetState, 4096);
                        // The first non-zero code wins: results 0 and -3 give -3, results -5 and
                        // -3 give -5, and only 0 and 0 count as success.
                        int r3 = result1 != 0 ? result1 : result2;
                        if (r3 != 0) {
                            AppLog.info(TAG, "@setBackUpAndResetHiddenState - failed");
                            String error = settingsBackUpAndResetResources.getString(R.string.policy_failure, settingsBackUpAndResetApiName, devicePolicyName);
                            // The numeric code becomes the bracketed detail of the message;
                            // errorType 0 is passed for every per-key failure in this method.
                            reportFailure(settingsBackUpAndResetReport, error, 0, String.valueOf(r3));
                        } else {
                            String success = settingsBackUpAndResetResources.getString(R.string.policy_success, settingsBackUpAndResetApiName, devicePolicyName);
                            reportSuccess(settingsBackUpAndResetReport, success, 0, null);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setBackUpAndResetHiddenState - do nothing...");
                        // IDLE re-stores the report saved by an earlier run, so an earlier failure
                        // for this key stays visible without calling the device again.
                        settingsBackUpAndResetReport = categoryReport.getKeyReport("doSettingsHideBackUpAndReset");
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setBackUpAndResetHiddenState - revoking...");
                        // Revoke always passes false with the same two second arguments as APPLY
                        // and combines the two codes the same way.
                        int revokeResult1 = settingsPolicyUtils.setSettingsHiddenState(false, 2048);
                        int revokeResult2 = settingsPolicyUtils.setSettingsHiddenState(false, 4096);
                        int revokeResult = revokeResult1 != 0 ? revokeResult1 : revokeResult2;

                        LogHelper.logValue("Revoke result -> ", revokeResult, TAG);
                        if (revokeResult != 0) {
                            String revokeError = settingsBackUpAndResetResources.getString(R.string.policy_failure, settingsBackUpAndResetApiName, devicePolicyName);
                            reportFailure(settingsBackUpAndResetReport, revokeError, 0, String.valueOf(revokeResult));
                        } else {
                            String revokeSuccess = settingsBackUpAndResetResources.getString(R.string.policy_success, settingsBackUpAndResetApiName, devicePolicyName);
                            reportSuccess(settingsBackUpAndResetReport, revokeSuccess, 0, null);
                        }
                        break;
                }

                // Written back after the switch whichever case ran, replacing any earlier report
                // for this key.
                categoryReport.setKeyReport("doSettingsHideBackUpAndReset", settingsBackUpAndResetReport);

                // -- Hide Airplane Mode --
                KPUConstants.OPERATION setAirplaneModeHiddenState = operations.get("doSettingsHideAirplaneMode");
                KeyReport settingsAirplaneModeReport = new KeyReport();
                Resources settingsAirplaneModeResources = DeviceInfo.getContext().getResources();
                String settingsAirplaneModeApiName = ReportManager.getInstance().getTitleForApiKey("doSettingsHideAirplaneMode");
                String devicePolicyNameTag = settingsAirplaneModeResources.getString(R.string.device_policies_title);

                switch (setAirplaneModeHiddenState) {
                    case APPLY:
                        AppLog.info(TAG, "@setAiplaneModeHiddenState");
                        boolean airplaneModeState = settingsPolicy.getAirplaneModeState();
                        // Airplane mode needs one call, so its code is reported directly with no
                        // combining step.
                        int result3 = settingsPolicyUtils.setSettingsHiddenState(airplaneModeState, 4);
                        if (result3 != 0) {
                            AppLog.info(TAG, "@setAiplaneModeHiddenState - failed");
                            String error = settingsAirplaneModeResources.getString(R.string.policy_failure, settingsAirplaneModeApiName, devicePolicyNameTag);
                            reportFailure(settingsAirplaneModeReport, error, 0, String.valueOf(result3));
                        } else {
                            String success = settingsAirplaneModeResources.getString(R.string.policy_success, settingsAirplaneModeApiName, devicePolicyNameTag);
                            reportSuccess(settingsAirplaneModeReport, success, 0, null);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setAiplaneModeHiddenState - do nothing...");
                        settingsAirplaneModeReport = categoryReport.getKeyReport("doSettingsHideAirplaneMode");
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setAiplaneModeHiddenState - revoking...");
                        // Revoke passes false whatever the policy content was.
                        int revokeResult = settingsPolicyUtils.setSettingsHiddenState(false, 4);
                        LogHelper.logValue("Revoke result -> ", revokeResult, TAG);
                        if (revokeResult != 0) {
                            String revokeError = settingsAirplaneModeResources.getString(R.string.policy_failure, settingsAirplaneModeApiName, devicePolicyNameTag);
                            reportFailure(settingsAirplaneModeReport, revokeError, 0, String.valueOf(revokeResult));
                        } else {
                            String revokeSuccess = settingsAirplaneModeResources.getString(R.string.policy_success, settingsAirplaneModeApiName, devicePolicyNameTag);
                            reportSuccess(settingsAirplaneModeReport, revokeSuccess, 0, null);
                        }
                        break;
                }

                categoryReport.setKeyReport("doSettingsHideAirplaneMode", settingsAirplaneModeReport);

                // -- Hide Language --
                KPUConstants.OPERATION setLanguageHiddenState = operations.get("doSettingsHideLanguage");
                KeyReport setLanguageHiddenStateReport = new KeyReport();
                Resources setLanguageHiddenStateResources = DeviceInfo.getContext().getResources();
                String setLanguageHiddenStateApiName = ReportManager.getInstance().getTitleForApiKey("doSettingsHideLanguage");
                String devicePolicyNameTag1 = setLanguageHiddenStateResources.getString(R.string.device_policies_title);

                switch (setLanguageHiddenState) {
                    case APPLY:
                        AppLog.info(TAG, "@setLanguageHiddenState");
                        boolean languageState = settingsPolicy.getLanguageState();
                        // Same shape as the airplane-mode block with a different second argument;
                        // a non-zero code fails this key and, through reportFailure, the whole
                        // category.
                        int result4 = settingsPolicyUtils.setSettingsHiddenState(languageState, 32);
                        if (result4 != 0) {
                            AppLog.info(TAG, "@setLanguageHiddenState - failed");
                            String error = setLanguageHiddenStateResources.getString(R.string.policy_failure, setLanguageHiddenStateApiName, devicePolicyNameTag1);
                            reportFailure(setLanguageHiddenStateReport, error, 0, String.valueOf(result4));
                        } else {
                            String success = setLanguageHiddenStateResources.getString(R.string.policy_success, setLanguageHiddenStateApiName, devicePolicyNameTag1);
                            reportSuccess(setLanguageHiddenStateReport, success, 0, null);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setLanguageHiddenState - do nothing...");
                        setLanguageHiddenStateReport = categoryReport.getKeyReport("doSettingsHideLanguage");
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setLanguageHiddenState - revoking...");
                        int revokeResult = settingsPolicyUtils.setSettingsHiddenState(false, 32);
                        LogHelper.logValue("Revoke result -> ", revokeResult, TAG);
                        if (revokeResult != 0) {
                            String revokeError = setLanguageHiddenStateResources.getString(R.string.policy_failure, setLanguageHiddenStateApiName, devicePolicyNameTag1);
                            reportFailure(setLanguageHiddenStateReport, revokeError, 0, String.valueOf(revokeResult));
                        } else {
                            String revokeSuccess = setLanguageHiddenStateResources.getString(R.string.policy_success, setLanguageHiddenStateApiName, devicePolicyNameTag1);
                            reportSuccess(setLanguageHiddenStateReport, revokeSuccess, 0, null);
                        }
                        break;
                }

                categoryReport.setKeyReport("doSettingsHideLanguage", setLanguageHiddenStateReport);

                // -- Set Lock Screen Hidden State --
                KPUConstants.OPERATION setLockScreenHiddenState = operations.get("doSettingsHideLockScreen");
                // Lock screen follows the same pattern as the keys above: APPLY passes the
                // policy's boolean unchanged, REVOKE passes false, IDLE keeps the stored report.
                KeyReport settingLockScreenReport = new KeyReport();
                Resources settingLockScreenResources = DeviceInfo.getContext().getResources();
                String settingLockScreenApiTag = ReportManager.getInstance().getTitleForApiKey("doSettingsHideLockScreen");
                String devicePolicyTag = settingLockScreenResources.getString(R.string.device_policies_title);
                switch (setLockScreenHiddenState) {
                    case APPLY:
                        AppLog.info(TAG, "@setLockScreenHiddenState");
                        boolean lockScreenPolicy = settingsPolicy.getLockScreenState();
                        // The result code is the only thing checked; no read-back of the setting
                        // is made to confirm it.
                        int lockScreenResult = settingsPolicyUtils.setSettingsHiddenState(lockScreenPolicy, 16);
                        if (lockScreenResult != 0) {
                            AppLog.info(TAG, "@setLockScreenHiddenState - failed");
                            String failMsg = settingLockScreenResources.getString(R.string.policy_failure, settingLockScreenApiTag, devicePolicyTag);
                            reportFailure(settingLockScreenReport, failMsg, 0, String.valueOf(lockScreenResult));
                        } else {
                            String successMsg = settingLockScreenResources.getString(R.string.policy_success, settingLockScreenApiTag, devicePolicyTag);
                            reportSuccess(settingLockScreenReport, successMsg, 0, null);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setLockScreenHiddenState - do nothing...");
                        settingLockScreenReport = categoryReport.getKeyReport("doSettingsHideLockScreen");
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setLockScreenHiddenState - revoking...");
                        int revokeLockScreen = settingsPolicyUtils.setSettingsHiddenState(false, 16);
                        LogHelper.logValue("Revoke result -> ", revokeLockScreen, TAG);
                        if (revokeLockScreen != 0) {
                            String failMsg = settingLockScreenResources.getString(R.string.policy_failure, settingLockScreenApiTag, devicePolicyTag);
                            reportFailure(settingLockScreenReport, failMsg, 0, String.valueOf(revokeLockScreen));
                        } else {
                            String successMsg = settingLockScreenResources.getString(R.string.policy_success, settingLockScreenApiTag, devicePolicyTag);
                            reportSuccess(settingLockScreenReport, successMsg, 0, null);
                        }
                        break;
                }

                categoryReport.setKeyReport("doSettingsHideLockScreen", settingLockScreenReport);

                // -- Set Bluetooth Hidden State --
                KPUConstants.OPERATION setBluetoothHiddenState = operations.get("doSettingsHideBluetooth");
                // Every block builds its own Resources, title and report locals and shares no
                // state with the others except categoryReport and status, so a block can be moved
                // or removed on its own.
                KeyReport settingBluetoothReport = new KeyReport();
                Resources settingBluetoothResources = DeviceInfo.getContext().getResources();
                String settingBluetoothApiTag = ReportManager.getInstance().getTitleForApiKey("doSettingsHideBluetooth");
                String devicePolicyTag1 = settingBluetoothResources.getString(R.string.device_policies_title);
                switch (setBluetoothHiddenState) {
                    case APPLY:
                        AppLog.info(TAG, "@setBluetoothHiddenState");
                        boolean bluetoothPolicy = settingsPolicy.getBluetoothState();
                        // The boolean from getBluetoothState goes through unchanged as the first
                        // argument.
                        int bluetoothResult = settingsPolicyUtils.setSettingsHiddenState(bluetoothPolicy, 2);
                        if (bluetoothResult != 0) {
                            AppLog.info(TAG, "@setBluetoothHiddenState - failed");
                            String failMsg = settingBluetoothResources.getString(R.string.policy_failure, settingBluetoothApiTag, devicePolicyTag1);
                            reportFailure(settingBluetoothReport, failMsg, 0, String.valueOf(bluetoothResult));
                        } else {
                            String successMsg = settingBluetoothResources.getString(R.string.policy_success, settingBluetoothApiTag, devicePolicyTag1);
                            reportSuccess(settingBluetoothReport, successMsg, 0, null);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setBluetoothHiddenState - do nothing...");
                        settingBluetoothReport = categoryReport.getKeyReport("doSettingsHideBluetooth");
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setBluetoothHiddenState - revoking...");
                        // A failing revoke still marks the category failed, the same as a failing
                        // apply.
                        int bluetoothHiddenStateResult = settingsPolicyUtils.setSettingsHiddenState(false, 2);
                        LogHelper.logValue("Revoke result -> ", bluetoothHiddenStateResult, TAG);
                        if (bluetoothHiddenStateResult != 0) {
                            String failMsg = settingBluetoothResources.getString(R.string.policy_failure, settingBluetoothApiTag, devicePolicyTag1);
                            reportFailure(settingBluetoothReport, failMsg, 0, String.valueOf(bluetoothHiddenStateResult));
                        } else {
                            String successMsg = settingBluetoothResources.getString(R.string.policy_success, settingBluetoothApiTag, devicePolicyTag1);
                            reportSuccess(settingBluetoothReport, successMsg, 0, null);
                        }
                        break;
                }

                categoryReport.setKeyReport("doSettingsHideBluetooth", settingBluetoothReport);

                // -- Set Developer Hidden State --
                KPUConstants.OPERATION setDeveloperHiddenState = operations.get("doSettingsHideDeveloper");
                KeyReport settingDeveloperReport = new KeyReport();
                Resources settingDeveloperResources = DeviceInfo.getContext().getResources();
                String settingDeveloperApiTag = ReportManager.getInstance().getTitleForApiKey("doSettingsHideDeveloper");
                String devicePolicyTag2 = settingDeveloperResources.getString(R.string.device_policies_title);
                switch (setDeveloperHiddenState) {
                    case APPLY:
                        AppLog.info(TAG, "@setDeveloperHiddenState");
                        boolean developerPolicy = settingsPolicy.getDeveloperState();
                        // The developer flag is handled like the other hide keys; only the second
                        // argument differs.
                        int developerResult = settingsPolicyUtils.setSettingsHiddenState(developerPolicy, 256);
                        if (developerResult != 0) {
                            AppLog.info(TAG, "@setDeveloperHiddenState - failed");
                            String failMsg = settingDeveloperResources.getString(R.string.policy_failure, settingDeveloperApiTag, devicePolicyTag2);
                            reportFailure(settingDeveloperReport, failMsg, 0, String.valueOf(developerResult));
                        } else {
                            String successMsg = settingDeveloperResources.getString(R.string.policy_success, settingDeveloperApiTag, devicePolicyTag2);
                            reportSuccess(settingDeveloperReport, successMsg, 0, null);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setDeveloperHiddenState - do nothing...");
                        settingDeveloperReport = categoryReport.getKeyReport("doSettingsHideDeveloper");
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setDeveloperHiddenState - revoking...");
                        // Revoke passes false with the same second argument as the APPLY call
                        // above.
                        int developerHiddenStateResult = settingsPolicyUtils.setSettingsHiddenState(false, 256);
                        LogHelper.logValue("Revoke result -> ", developerHiddenStateResult, TAG);
                        if (developerHiddenStateResult != 0) {
                            String failMsg = settingDeveloperResources.getString(R.string.policy_failure, settingDeveloperApiTag, devicePolicyTag2);
                            reportFailure(settingDeveloperReport, failMsg, 0, String.valueOf(developerHiddenStateResult));
                        } else {
                            String successMsg = settingDeveloperResources.getString(R.string.policy_success, settingDeveloperApiTag, devicePolicyTag2);
                            reportSuccess(settingDeveloperReport, successMsg, 0, null);
                        }
                        break;
                }

                categoryReport.setKeyReport("doSettingsHideDeveloper", settingDeveloperReport);

                // -- Set Wi-Fi Hidden State --
                KPUConstants.OPERATION setWiFiHiddenState = operations.get("doSettingsHideWiFi");
                KeyReport settingWiFiReport = new KeyReport();
                Resources settingWiFiResources = DeviceInfo.getContext().getResources();
                String settingWiFiApiTag = ReportManager.getInstance().getTitleForApiKey("doSettingsHideWiFi");
                String devicePolicyTag3 = settingWiFiResources.getString(R.string.device_policies_title);
                switch (setWiFiHiddenState) {
                    case APPLY:
                        AppLog.info(TAG, "@setWiFiHiddenState");
                        boolean wiFiPolicy = settingsPolicy.getWiFiState();
                        // The Wi-Fi flag uses the same call with its own second argument and the
                        // same success and failure handling.
                        int wiFiResult = settingsPolicyUtils.setSettingsHiddenState(wiFiPolicy, 1);
                        if (wiFiResult != 0) {
                            AppLog.info(TAG, "@setWiFiHiddenState - failed");
                            String failMsg = settingWiFiResources.getString(R.string.policy_failure, settingWiFiApiTag, devicePolicyTag3);
                            reportFailure(settingWiFiReport, failMsg, 0, String.valueOf(wiFiResult));
                        } else {
                            String successMsg = settingWiFiResources.getString(R.string.policy_success, settingWiFiApiTag, devicePolicyTag3);
                            reportSuccess(settingWiFiReport, successMsg, 0, null);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setWiFiHiddenState - do nothing...");
                        settingWiFiReport = categoryReport.getKeyReport("doSettingsHideWiFi");
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setWiFiHiddenState - revoking...");
                        // Logged through LogHelper before the code is checked, as in the other
                        // revoke branches.
                        int wiFiHiddenStateResult = settingsPolicyUtils.setSettingsHiddenState(false, 1);
                        LogHelper.logValue("Revoke result -> ", wiFiHiddenStateResult, TAG);

                        if (wiFiHiddenStateResult != 0) {
                            String failMsg = settingWiFiResources.getString(R.string.policy_failure, settingWiFiApiTag, devicePolicyTag3);
                            reportFailure(settingWiFiReport, failMsg, 0, String.valueOf(wiFiHiddenStateResult));
                        } else {
                            String successMsg = settingWiFiResources.getString(R.string.policy_success, settingWiFiApiTag, devicePolicyTag3);
                            reportSuccess(settingWiFiReport, successMsg, 0, null);
                        }
                        break;
                }

                categoryReport.setKeyReport("doSettingsHideWiFi", settingWiFiReport);

                // -- Set System Locale --
                KPUConstants.OPERATION setSystemLocale = operations.get("doSettingsSystemLocale");
                // Unlike the hide keys, this block calls settingsManager on the utils object
                // directly and catches any Throwable itself.
                KeyReport setSystemLocaleReport = new KeyReport();
                Resources setSystemLocaleResources = DeviceInfo.getContext().getResources();
                String setSystemLocaleApiTag = ReportManager.getInstance().getTitleForApiKey("doSettingsSystemLocale");
                String devicePolicyTag4 = setSystemLocaleResources.getString(R.string.device_policies_title);

                switch (setSystemLocale) {
                    case APPLY:
                        AppLog.info(TAG, "@setSystemLocale");
                        SystemLocale systemLocale = settingsPolicy.getSystemLocale();
                        // getSystemLocale must return non-null for APPLY; these reads sit outside
                        // the try block, so a null would throw out of onFinish rather than be
                        // reported.
                        String language = systemLocale.mLanguage;
                        String country = systemLocale.mCountry;
                        int systemLocaleResult;
                        try {
                            // Logged under the utils tag rather than TAG, as are the error logs in
                            // the other direct settingsManager calls.
                            AppLog.info("SettingsPolicyMDMUtils", "@setSystemLocale");
                            systemLocaleResult = settingsPolicyUtils.settingsManager.setSystemLocale(language, country);
                        } catch (Throwable e) {
                            AppLog.errorWithException("SettingsPolicyMDMUtils", e.getMessage(), e);
                            // -2000 is the code this class uses for a caught exception;
                            // setInputMethod also uses it for an unsupported target mode.
                            systemLocaleResult = -2000;
                        }
                        if (systemLocaleResult != 0) {
                            AppLog.info(TAG, "@setSystemLocale - failed");
                            String failMsg = setSystemLocaleResources.getString(R.string.policy_failure, setSystemLocaleApiTag, devicePolicyTag4);
                            reportFailure(setSystemLocaleReport, failMsg, 0, String.valueOf(systemLocaleResult));
                        } else {
                            String successMsg = setSystemLocaleResources.getString(R.string.policy_success, setSystemLocaleApiTag, devicePolicyTag4);
                            reportSuccess(setSystemLocaleReport, successMsg, 0, null);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setSystemLocale - do nothing...");
                        setSystemLocaleReport = categoryReport.getKeyReport("doSettingsSystemLocale");
                        break;
                    case REVOKE:
                        // Revoke makes no device call and reports success, so a locale set earlier
                        // stays in place.
                        AppLog.info(TAG, "@setSystemLocale - revoke, do nothing...");
                        String revokeMessage = setSystemLocaleResources.getString(R.string.policy_success, setSystemLocaleApiTag, devicePolicyTag4);
                        reportSuccess(setSystemLocaleReport, revokeMessage, 0, null);
                        break;
                }

                // Set the key into report
                categoryReport.setKeyReport("doSettingsSystemLocale", setSystemLocaleReport);


                // -- Set Mobile Data Enabled --
                KPUConstants.OPERATION setMobileDataEnabled = operations.get(
                        "doSettingsMobileDataEnable");
                KeyReport setMobileDataEnabledReport = new KeyReport();
                Resources setMobileDataEnabledResources = DeviceInfo.getContext().getResources();
                String setMobileDataEnabledApiTag = ReportManager.getInstance().getTitleForApiKey(
                        "doSettingsMobileDataEnable");
                String devicePolicyTag5 = setMobileDataEnabledResources.getString(
                        R.string.device_policies_title);

                switch (setMobileDataEnabled) {
                    case APPLY:
                        AppLog.info(TAG, "@setMobileDataState");
                        // The boolean from getMobileDataEnabled is passed unchanged to
                        // setMobileDataState inside the try below.
                        boolean mobileDataPolicy = settingsPolicy.getMobileDataEnabled();
                        int mobileDataResult;
                        try {
                            mobileDataResult = settingsPolicyUtils.settingsManager.setMobileDataState(
                                    mobileDataPolicy);
                        } catch (Throwable e) {
                            AppLog.errorWithException("SettingsPolicyMDMUtils", e.getMessage(), e);
                            mobileDataResult = -2000;
                        }
                        // Three outcomes: 0 gives the policy success text, -6 gives a success with
                        // the no-SIM text, and any other code is a failure carrying the number. A
                        // -6 result therefore never sets status to POLICY_FAILURE.
                        if (mobileDataResult == 0) {
                            String message = setMobileDataEnabledResources.getString(
                                    R.string.policy_success,
                                    setMobileDataEnabledApiTag,
                                    devicePolicyTag5);
                            reportSuccess(setMobileDataEnabledReport, message, 0, null);
                        } else if (mobileDataResult != -6) {
                            AppLog.info(TAG, "@setMobileDataState - failed");
                            String failMsg = setMobileDataEnabledResources.getString(
                                    R.string.policy_failure,
                                    setMobileDataEnabledApiTag,
                                    devicePolicyTag5);
                            reportFailure(
                                    setMobileDataEnabledReport,
                                    failMsg,
                                    0,
                                    String.valueOf(mobileDataResult));
                        } else {
                            AppLog.info(TAG, "@setMobileDataState - device does not support SIM");
                            String message = setMobileDataEnabledResources.getString(
                                    R.string.device_not_support_sim);
                            reportSuccess(setMobileDataEnabledReport, message, 0, null);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setMobileDataState - do nothing...");
                        setMobileDataEnabledReport = categoryReport.getKeyReport(
                                "doSettingsMobileDataEnable");
                        break;
                    case REVOKE:
                        // Revoke makes no device call and reports success, leaving the mobile data
                        // state as it was.
                        AppLog.info(TAG, "@setMobileDataState - revoke, do nothing...");
                        String message = setMobileDataEnabledResources.getString(
                                R.string.policy_success,
                                setMobileDataEnabledApiTag,
                                devicePolicyTag5);
                        reportSuccess(setMobileDataEnabledReport, message, 0, null);
                        break;
                }

                // Set the key into report
                categoryReport.setKeyReport(
                        "doSettingsMobileDataEnable",
                        setMobileDataEnabledReport);

                // -- Set Force Auto Start Up --
                KPUConstants.OPERATION setForceAutoStartUp = operations.get(
                        "doSettingsAutoStartUp");
                KeyReport setForceAutoStartUpReport = new KeyReport();
                Resources setForceAutoStartUpResources = DeviceInfo.getContext().getResources();
                String setForceAutoStartUpApiTag = ReportManager.getInstance().getTitleForApiKey(
                        "doSettingsAutoStartUp");
                String policyTitle = setForceAutoStartUpResources.getString(
                        R.string.device_policies_title);

                // The operation is logged before the switch; toString on a null operation would
                // throw here, before the switch would.
                AppLog.logWithDetail(TAG, "setForceAutoStartUpState", setForceAutoStartUp.toString());
                switch (setForceAutoStartUp) {
                    case APPLY:
                        // Only devices for which one of the two chip checks in ProfileParserUtils
                        // holds get the call; others get a success report with the not-supported
                        // text, so the category is not failed.
                        if (!ProfileParserUtils.isExynosChip() && !ProfileParserUtils.isQcomChip()) {
                            AppLog.logWithDetail(
                                    TAG,
                                    "setForceAutoStartUpState",
                                    "API not supported by this device");
                            String errorMsg = setForceAutoStartUpResources.getString(
                                    R.string.policy_not_support,
                                    setForceAutoStartUpApiTag,
                                    policyTitle);
                            reportSuccess(setForceAutoStartUpReport, errorMsg, 0, null);
                        } else {
                            // The policy boolean maps to mode 1 when true and 0 when false.
                            int mode = settingsPolicy.getForceAutoStartUp() ? 1 : 0;
                            result = settingsPolicyUtils.setForceAutoStartUp(mode);
                            // The requested state is saved whatever setForceAutoStartUp returned,
                            // so a failed call still records the new value.
                            settingsPolicyUtils.saveForceAutoStartupEnabled(mode != 0);
                            if (result != 0) {
                                String failMsg = setForceAutoStartUpResources.getString(
                                        R.string.policy_failure,
                                        setForceAutoStartUpApiTag,
                                        policyTitle);
                                reportFailure(
                                        setForceAutoStartUpReport,
                                        failMsg,
                                        0,
                                        String.valueOf(result));
                            } else {
                                String successMsg = setForceAutoStartUpResources.getString(
                                        R.string.policy_success,
                                        setForceAutoStartUpApiTag,
                                        policyTitle);
                                reportSuccess(setForceAutoStartUpReport, successMsg, 0, null);
                            }
                        }
                        break;
                    case IDLE:
                        setForceAutoStartUpReport = categoryReport.getKeyReport(
                                "doSettingsAutoStartUp");
                        break;
                    case REVOKE:
                        // The same chip test as APPLY, so an unsupported device reports success on
                        // revoke too.
                        if (!ProfileParserUtils.isExynosChip() && !ProfileParserUtils.isQcomChip()) {
                            String successMsg = setForceAutoStartUpResources.getString(
                                    R.string.policy_not_support,
                                    setForceAutoStartUpApiTag,
                                    policyTitle);
                            reportSuccess(setForceAutoStartUpReport, successMsg, 0, null);
                        } else {
                            // Revoke writes mode 0 and saves false, matching APPLY with the flag
                            // off.
                            int mode = 0;
                            result = settingsPolicyUtils.setForceAutoStartUp(mode);
                            settingsPolicyUtils.saveForceAutoStartupEnabled(false);
                            if (result != 0) {
                                String failMsg = setForceAutoStartUpResources.getString(
                                        R.string.policy_failure,
                                        setForceAutoStartUpApiTag,
                                        policyTitle);
                                reportFailure(
                                        setForceAutoStartUpReport,
                                        failMsg,
                                        0,
                                        String.valueOf(result));
                            } else {
                                String successMsg = setForceAutoStartUpResources.getString(
                                        R.string.policy_success,
                                        setForceAutoStartUpApiTag,
                                        policyTitle);
                                reportSuccess(setForceAutoStartUpReport, successMsg, 0, null);
                            }
                        }
                        break;
                }

                // Set the key into report
                categoryReport.setKeyReport(
                        "doSettingsAutoStartUp",
                        setForceAutoStartUpReport);

                // The input method key is handled in its own method; an early return there exits
                // only setInputMethod, so the keys after it are still processed here.
                setInputMethod();

                // -- Set No Battery Mode --
                KPUConstants.OPERATION setNoBatteryMode = operations.get("doSettingsNoBatteryMode");
                KeyReport setNoBatteryModeReport = new KeyReport();
                Resources setNoBatteryModeResources = DeviceInfo.getContext().getResources();
                String setNoBatteryModeApiTag = ReportManager.getInstance().getTitleForApiKey("doSettingsNoBatteryMode");
                String policyTitle1 = setNoBatteryModeResources.getString(R.string.device_policies_title);

                switch (setNoBatteryMode) {
                    case APPLY:
                        AppLog.info(TAG, "@setNoBatteryMode");
                        // Supported only from Android Q on and for exactly three listed model
                        // strings; the same test is repeated under REVOKE. Example: a listed model
                        // on API 28 is reported as not supported but successful.
                        if (!ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.Q)
                                || !(DeviceInfo.getModel().equals("SM-T570")
                                || DeviceInfo.getModel().equals("SM-T575")
                                || DeviceInfo.getModel().equals("SM-T577"))) {
                            AppLog.info(TAG, "@setNoBatteryMode - API not supported by this device");
                            String message = setNoBatteryModeResources.getString(R.string.policy_not_support, setNoBatteryModeApiTag, policyTitle1);
                            reportSuccess(setNoBatteryModeReport, message, 0, null);
                        } else {
                            boolean noBatteryModePolicy = settingsPolicy.getNoBatteryMode();
                            // The boolean from getNoBatteryMode is passed unchanged; 0 is the only
                            // success code.
                            int noBatteryModeResult = settingsPolicyUtils.setNoBatteryMode(noBatteryModePolicy);
                            if (noBatteryModeResult == 0) {
                                String message = setNoBatteryModeResources.getString(R.string.policy_success, setNoBatteryModeApiTag, policyTitle1);
                                reportSuccess(setNoBatteryModeReport, message, 0, null);
                            } else {
                                AppLog.info(TAG, "@setNoBatteryMode - failed");
                                String failMsg = setNoBatteryModeResources.getString(R.string.policy_failure, setNoBatteryModeApiTag, policyTitle1);
                                reportFailure(setNoBatteryModeReport, failMsg, 0, String.valueOf(noBatteryModeResult));
                            }
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setNoBatteryMode - do nothing...");
                        setNoBatteryModeReport = categoryReport.getKeyReport("doSettingsNoBatteryMode");
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setNoBatteryMode - revoke");
                        if (!ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.Q)
                                || !(DeviceInfo.getModel().equals("SM-T570")
                                || DeviceInfo.getModel().equals("SM-T575")
                                || DeviceInfo.getModel().equals("SM-T577"))) {
                            AppLog.info(TAG, "@setNoBatteryMode - API not supported by this device");
                            String message = setNoBatteryModeResources.getString(R.string.policy_not_support, setNoBatteryModeApiTag, policyTitle1);
                            reportSuccess(setNoBatteryModeReport, message, 0, null);
                        } else {
                            // Revoke passes false to the same method, under the same device test
                            // as APPLY.
                            int noBatteryModeRevokeResult = settingsPolicyUtils.setNoBatteryMode(false);
                            if (noBatteryModeRevokeResult == 0) {
                                String message = setNoBatteryModeResources.getString(R.string.policy_success, setNoBatteryModeApiTag, policyTitle1);
                                reportSuccess(setNoBatteryModeReport, message, 0, null);
                            } else {
                                AppLog.info(TAG, "@setNoBatteryMode - failed");
                                String failMsg = setNoBatteryModeResources.getString(R.string.policy_failure, setNoBatteryModeApiTag, policyTitle1);
                                reportFailure(setNoBatteryModeReport, failMsg, 0, String.valueOf(noBatteryModeRevokeResult));
                            }
                        }
                        break;
                }

                // Set the key into report
                categoryReport.setKeyReport("doSettingsNoBatteryMode", setNoBatteryModeReport);

                // -- Set Screen Brightness Level --
                KPUConstants.OPERATION setScreenBrightnessLevel = operations.get("doSettingsScreenBrightness");
                KeyReport setScreenBrightnessLevelReport = new KeyReport();
                Resources setScreenBrightnessLevelResources = DeviceInfo.getContext().getResources();
                // The title here is a fixed literal rather than a ReportManager lookup, so it does
                // not follow the title mapping used by the other keys.
                String setScreenBrightnessLevelApiTag = "Set Screen Brightness level";
                String policyTitle4 = setScreenBrightnessLevelResources.getString(R.string.device_policies_title);

                switch (setScreenBrightnessLevel) {
                    case APPLY:
                        AppLog.info(TAG, "@setScreenBrightnessLevel");
                        String screenBrightnessLevelPolicy = settingsPolicy.getScreenBrightnessLevel();
                        int screenBrightnessLevelResult;
                        try {
                            AppLog.debug("SettingsPolicyMDMUtils", "@setScreenBrightnessLevel" + screenBrightnessLevelPolicy);
                            // An empty string gives result 0 without any call. A null string
                            // throws on isEmpty inside the try and is reported as -2000.
                            if (!screenBrightnessLevelPolicy.isEmpty()) {
                                if (screenBrightnessLevelPolicy.equals("USE_AUTO")) {
                                    // -1 selects automatic brightness
                                    screenBrightnessLevelResult = settingsPolicyUtils.settingsManager.setBrightness(-1);
                                } else {
                                    // Integer.valueOf throws NumberFormatException on non-numeric
                                    // text, caught below as -2000. Example: "128" sets 128, "300"
                                    // gives -50 with no call, and "abc" gives -2000.
                                    int brightnessLevel = Integer.valueOf(screenBrightnessLevelPolicy);
                                    // The accepted range is 0 to 255 inclusive; -50 is the code
                                    // reported for anything outside it.
                                    if (brightnessLevel >= 0 && brightnessLevel <= 255) {
                                        screenBrightnessLevelResult = settingsPolicyUtils.settingsManager.setBrightness(brightnessLevel);
                                    } else {
                                        screenBrightnessLevelResult = -50;
                                    }
                                }
                            } else {
                                screenBrightnessLevelResult = 0;
                            }
                        } catch (Throwable e) {
                            AppLog.errorWithException("SettingsPolicyMDMUtils", e.getMessage(), e);
                            screenBrightnessLevelResult = -2000;
                        }
                        if (screenBrightnessLevelResult == 0) {
                            String message = setScreenBrightnessLevelResources.getString(R.string.policy_success, setScreenBrightnessLevelApiTag, policyTitle4);
                            reportSuccess(setScreenBrightnessLevelReport, message, 0, null);
                        } else {
                            AppLog.info(TAG, "@setScreenBrightnessLevel - failed");
                            String failMsg = setScreenBrightnessLevelResources.getString(R.string.policy_failure, setScreenBrightnessLevelApiTag, policyTitle4);
                            reportFailure(setScreenBrightnessLevelReport, failMsg, 0, String.valueOf(screenBrightnessLevelResult));
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setScreenBrightnessLevel - do nothing...");
                        setScreenBrightnessLevelReport = categoryReport.getKeyReport("doSettingsScreenBrightness");
                        break;
                    case REVOKE:
                        // Revoke makes no device call and reports success, so the brightness set
                        // earlier stays.
                        AppLog.info(TAG, "@setScreenBrightnessLevel - revoke, do nothing...");
                        String message = setScreenBrightnessLevelResources.getString(R.string.policy_success, setScreenBrightnessLevelApiTag, policyTitle4);
                        reportSuccess(setScreenBrightnessLevelReport, message, 0, null);
                        break;
                }

                // Set the key into report
                categoryReport.setKeyReport("doSettingsScreenBrightness", setScreenBrightnessLevelReport);

                // -- Set Power Saving Mode --

                KPUConstants.OPERATION setPowerSavingMode = operations.get("doSettingsPowerSavings");
                KeyReport setPowerSavingModeReport = new KeyReport();
                Resources setPowerSavingModeResources = DeviceInfo.getContext().getResources();
                String setPowerSavingModeApiTag = ReportManager.getInstance().getTitleForApiKey("doSettingsPowerSavings");
                String policyTitle2 = setPowerSavingModeResources.getString(R.string.device_policies_title);

                // WPCOD mode is refused for this key before its operation is examined; the report
                // is handed to the inherited reportUnsupportedMode, and the key is stored here
                // only in the else branch.
                if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                    AppLog.info(TAG, "@setPowerSavingMode - WPCOD not supported for power saving mode Policy");
                    reportUnsupportedMode(targetMode, "doSettingsPowerSavings", setPowerSavingModeReport);
                } else {
                    switch (setPowerSavingMode) {
                        case APPLY:
                            AppLog.info(TAG, "@setPowerSavingMode");
                            // Below Android R the key gets a not-supported text but counts as
                            // success, so the category is not failed.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                AppLog.info(TAG, "@setPowerSavingMode - power saving mode is not supported.");
                                String message = setPowerSavingModeResources.getString(R.string.policy_not_support, setPowerSavingModeApiTag, policyTitle2);
                                reportSuccess(setPowerSavingModeReport, message, 0, null);
                            } else {
                                PowerSaving powerSaving = settingsPolicy.getPowerSavingMode();
                                // The three PowerSaving flags are passed in order: enabled, CPU
                                // limit, reduced brightness.
                                boolean ps = powerSaving.mPowerSavingEnabled;
                                boolean cp = powerSaving.mPowerSavingLimitCPU;
                                boolean br = powerSaving.mPowerSavingReduceBrightness;
                                int powerSavingModeResult = settingsPolicyUtils.setPowerSavingMode(ps, cp, br);
                                if (powerSavingModeResult == 0) {
                                    String message = setPowerSavingModeResources.getString(R.string.policy_success, setPowerSavingModeApiTag, policyTitle2);
                                    reportSuccess(setPowerSavingModeReport, message, 0, null);
                                } else {
                                    AppLog.info(TAG, "@setPowerSavingMode - failed");
                                    String failMsg = setPowerSavingModeResources.getString(R.string.policy_failure, setPowerSavingModeApiTag, policyTitle2);
                                    reportFailure(setPowerSavingModeReport, failMsg, 0, String.valueOf(powerSavingModeResult));
                                }
                            }
                            break;
                        case IDLE:
                            AppLog.info(TAG, "@setPowerSavingMode - do nothing...");
                            setPowerSavingModeReport = categoryReport.getKeyReport("doSettingsPowerSavings");
                            break;
                        case REVOKE:
                            AppLog.info(TAG, "@setPowerSavingMode - revoke");
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                AppLog.info(TAG, "@setPowerSavingMode - power saving mode is not supported.");
                                String message = setPowerSavingModeResources.getString(R.string.policy_not_support, setPowerSavingModeApiTag, policyTitle2);
                                reportSuccess(setPowerSavingModeReport, message, 0, null);
                            } else {
                                // Revoke turns all three flags off in a single call.
                                int powerSavingModeResultRevoke = settingsPolicyUtils.setPowerSavingMode(false, false, false);
                                if (powerSavingModeResultRevoke == 0) {
                                    String message = setPowerSavingModeResources.getString(R.string.policy_success, setPowerSavingModeApiTag, policyTitle2);
                                    reportSuccess(setPowerSavingModeReport, message, 0, null);
                                } else {
                                    AppLog.info(TAG, "@setPowerSavingMode - failed");
                                    String failMsg = setPowerSavingModeResources.getString(R.string.policy_failure, setPowerSavingModeApiTag, policyTitle2);
                                    reportFailure(setPowerSavingModeReport, failMsg, 0, String.valueOf(powerSavingModeResultRevoke));
                                }
                            }
                            break;
                    }

                    // Set the key into report
                    categoryReport.setKeyReport("doSettingsPowerSavings", setPowerSavingModeReport);
                }

                // -- Set Power Off --
                AppLog.info(TAG, "@setEnableAutoPowerOff()");
                KPUConstants.OPERATION setEnableAutoPowerOff = operations.get("doSettingsPowerOFF");
                KeyReport setEnableAutoPowerOffReport = new KeyReport();
                Resources setEnableAutoPowerOffResources = DeviceInfo.getContext().getResources();
                String setEnableAutoPowerOffApiTag = ReportManager.getInstance().getTitleForApiKey("doSettingsPowerOFF");
                String policyTitle3 = setEnableAutoPowerOffResources.getString(R.string.device_policies_title);

                AppLog.logWithDetail(TAG, "setEnableAutoPowerOff", setEnableAutoPowerOff.toString());
                switch (setEnableAutoPowerOff) {
                    case APPLY:
                        AppLog.logWithDetail(TAG, "@setEnableAutoPowerOff()", "Apply");
                        boolean enableAutoPowerOffPolicy = settingsPolicy.getEnableAutoPowerOff();
                        // For Android Version less than 11
                        if (!ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
                            AppLog.info(TAG, "@setEnableAutoPowerOff() -> not support by Android version");
                            if (enableAutoPowerOffPolicy) {
                                // Built by hand because reportSuccess always formats with a null
                                // detail, and this report needs the not-supported text as its
                                // detail.
                                setEnableAutoPowerOffReport.setReportStatus(1);
                                setEnableAutoPowerOffReport.setPolicyStatus(true);
                                String policyNotSupportMsg = setEnableAutoPowerOffResources.getString(R.string.error_android_version_not_supported, setEnableAutoPowerOffApiTag, policyTitle3);
                                String message = setEnableAutoPowerOffResources.getString(R.string.policy_success, setEnableAutoPowerOffApiTag, policyTitle3);
                                setEnableAutoPowerOffReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, "" + policyNotSupportMsg));
                                categoryReport.setKeyReport("doSettingsPowerOFF", setEnableAutoPowerOffReport);
                            } else {
                                String message = setEnableAutoPowerOffResources.getString(R.string.policy_success, setEnableAutoPowerOffApiTag, policyTitle3);
                                reportSuccess(setEnableAutoPowerOffReport, message, 0, null);
                            }
                        } else {
                            // For Android Version R(11) or above
                            int enableAutoPowerOffResultApply = settingsPolicyUtils.setForceAutoShutDown(enableAutoPowerOffPolicy);
                            if (enableAutoPowerOffResultApply == 0) {
                                String message = setEnableAutoPowerOffResources.getString(R.string.policy_success, setEnableAutoPowerOffApiTag, policyTitle3);
                                reportSuccess(setEnableAutoPowerOffReport, message, 0, null);
                            } else if (enableAutoPowerOffResultApply == -6) {
                                reportSuccessWithCode(setEnableAutoPowerOffResources, setEnableAutoPowerOffReport,
                                        policyTitle3, setEnableAutoPowerOffApiTag, enableAutoPowerOffResultApply);
                            } else {
                                String failMsg = setEnableAutoPowerOffResources.getString(R.string.policy_failure, setEnableAutoPowerOffApiTag, policyTitle3);
                                // Unlike the other keys, the detail here is the errorMessages text
                                // for the code rather than the number itself.
                                reportFailure(setEnableAutoPowerOffReport, failMsg, 0, SettingsPolicyMdmUtils.errorMessages.get(enableAutoPowerOffResultApply));
                            }
                        }
                        break;
                    case IDLE:
                        AppLog.logWithDetail(TAG, "@setEnableAutoPowerOff()", "Idle");
                        setEnableAutoPowerOffReport = categoryReport.getKeyReport("doSettingsPowerOFF");
                        break;
                    case REVOKE:
                        AppLog.logWithDetail(TAG, "@setEnableAutoPowerOff()", "Revoke");
                        // For Android Version less than 11
                        if (!ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
                            String successMessage = setEnableAutoPowerOffResources.getString(R.string.policy_success, setEnableAutoPowerOffApiTag, policyTitle3);
                            reportSuccess(setEnableAutoPowerOffReport, successMessage, 0, null);
                        } else {
                            // For Android Version R(11) or above
                            int enableAutoPowerOffResultRevoke = settingsPolicyUtils.setForceAutoShutDown(false);
                            if (enableAutoPowerOffResultRevoke == 0) {
                                String successMessage = setEnableAutoPowerOffResources.getString(R.string.policy_success, setEnableAutoPowerOffApiTag, policyTitle3);
                                reportSuccess(setEnableAutoPowerOffReport, successMessage, 0, null);
                            } else if (enableAutoPowerOffResultRevoke == -6) {
                                reportSuccessWithCode(setEnableAutoPowerOffResources, setEnableAutoPowerOffReport,
                                        policyTitle3, setEnableAutoPowerOffApiTag, enableAutoPowerOffResultRevoke);
                            } else {
                                String failMsg = setEnableAutoPowerOffResources.getString(R.string.policy_failure, setEnableAutoPowerOffApiTag, policyTitle3);
                                reportFailure(setEnableAutoPowerOffReport, failMsg, 0, SettingsPolicyMdmUtils.errorMessages.get(enableAutoPowerOffResultRevoke));
                            }
                        }
                        break;
                }

                // Set the key into report
                categoryReport.setKeyReport("doSettingsPowerOFF", setEnableAutoPowerOffReport);

            }
        } else {
            KeyReport missingPermissionReport = LogHelper.createReport(TAG, "@apply - not enough permissions");
            String errorMsg = LogHelper.getStringById(R.string.error_missing_permission);
            String errorCode = DeviceInfo.getContext().getResources().getString(
                    R.string.error_missing_permission_key,
                    "com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING, " +
                            "com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
            // Status 2 with error code 13009 marks the missing-permission case; "doSettings" is
            // kept apart from the per-API keys, and onResult removes it on the next policy
            // delivery.
            missingPermissionReport.setReportStatus(2);
            missingPermissionReport.setMessage(ProfileParserUtils.formatBracketed(errorMsg, 13009, errorCode
            ));
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;  //overwrite status to failure
            categoryReport.setKeyReport("doSettings", missingPermissionReport);
        }
        // Saved on every path, including the permission failure and the case where the mode check
        // skipped everything, with whatever status reportFailure left.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public boolean hasChanges() {
        boolean hasChanges = super.hasChanges();

        AppLog.info(TAG, "@checkPolicyChange()");
        boolean hasSettingsApiLevelChanges = false;
        if (isDoOrWpcodMode() && ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            // Only IDLE is re-examined, since APPLY and REVOKE already lead onFinish to run the
            // key.
            if (operations.get("doSettingsPowerOFF") == KPUConstants.OPERATION.IDLE) {
                Resources settingLockScreenResources = DeviceInfo.getContext().getResources();
                String title = ReportManager.getInstance().getTitleForApiKey("doSettingsPowerOFF");
                String policyTitle = settingLockScreenResources.getString(R.string.device_policies_title);
                KeyReport keyReport = categoryReport.getKeyReport("doSettingsPowerOFF");
                // Rebuilt with the same format arguments as in onFinish, so contains() can match
                // the text stored in the message.
                String policyNotSupportMsg = settingLockScreenResources.getString(R.string.error_android_version_not_supported, title, policyTitle);
                if (keyReport != null && !TextUtils.isEmpty(keyReport.getMessage()) && keyReport.getMessage().contains(policyNotSupportMsg)) {
                    // Earlier report said the Android version was not supported, so apply again
                    hasSettingsApiLevelChanges = true;
                    // Writes to operations as a side effect, so calling hasChanges changes what
                    // the next onFinish does for this key.
                    operations.put("doSettingsPowerOFF", KPUConstants.OPERATION.APPLY);
                } else {
                    hasSettingsApiLevelChanges = false;
                }
            }
        }

        // The result is true when either the inherited check or the power-off test found a change.
        return (hasChanges | hasSettingsApiLevelChanges);
    }

    @Override
    public void onResult(Object newPolicy, Object secondNewPolicy) {
        AppLog.info(TAG, "@setPolicyData");
        settingsPolicy = null;
        secondSettingsPolicy = null;
        if (newPolicy != null) {
            settingsPolicy = ((BaseOwnerPolicy) newPolicy).getSettingsPolicy();
        }
        if (secondNewPolicy != null) {
            secondSettingsPolicy = ((BaseOwnerPolicy) secondNewPolicy).getSettingsPolicy();
        }

        // Both settings sections, either of which may be null, are passed with the category report
        // to the inherited mapping step.
        generateDecisionMapping(settingsPolicy, secondSettingsPolicy, categoryReport);
        // A "doSettings" key is written only by the permission failure in onFinish; removing it
        // and saving at once drops that failure from the saved report before the next run.
        if (categoryReport.getKeyReport("doSettings") != null) {
            categoryReport.removeKeyFromReport("doSettings");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        AppLog.info(TAG, "@setPolicyData - set");
    }

    /**
     * A success report whose bracketed detail is the errorMessages text for successCode; the
     * power-off branches use it for -6. It leaves status unchanged.
     */
    public final void reportSuccessWithCode(Resources resources, KeyReport report, String policyTitle, String apiTag, int successCode) {
        report.setReportStatus(1);
        report.setPolicyStatus(true);
        String message = resources.getString(R.string.policy_success,
                apiTag,
                policyTitle);
        String format = ProfileParserUtils.formatBracketed(message,
                0,
                SettingsPolicyMdmUtils.errorMessages.get(successCode));
        report.setMessage(format);
    }

    /**
     * Marks the key failed and the whole category failed. Nothing in this class sets status back,
     * so one failing key makes the saved category a failure.
     */
    public final void reportFailure(KeyReport report, String failMsg, int errorType, String errorMessage) {
        report.setReportStatus(2);
        report.setPolicyStatus(false);
        String message = ProfileParserUtils.formatBracketed(failMsg, errorType, errorMessage);
        report.setMessage(message);
        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
    }

    /**
     * Marks the key applied with status 1 and a message whose detail is always null. It leaves
     * status unchanged, so an earlier failure in the same run still decides the saved category.
     */
    public final void reportSuccess(KeyReport report, String successMsg, int errorType, String errorMessage) {
        report.setReportStatus(1);
        report.setPolicyStatus(true);
        String message = ProfileParserUtils.formatBracketed(successMsg, errorType, null);
        report.setMessage(message);
    }

    /**
     * Handles doSettingsInputMethod. APPLY resolves the configured package, with a paired
     * fallback, and sets it in a way that depends on targetMode; in DO mode a missing package
     * records a failure and starts an install listener instead. The key report is stored at the
     * end, except on that early return, which stores it beforehand.
     */
    public final void setInputMethod() {
        int result;
        KPUConstants.POLICY_TARGET_MODE currentTargetMode;
        // -- Set Input Method --
        KPUConstants.OPERATION setInputMethod = operations.get("doSettingsInputMethod");
        KeyReport setInputMethodReport = new KeyReport();
        Resources setInputMethodResources = DeviceInfo.getContext().getResources();
        String setInputMethodApiTag = ReportManager.getInstance().getTitleForApiKey("doSettingsInputMethod");
        String policyTitle = setInputMethodResources.getString(R.string.device_policies_title);

        switch (setInputMethod) {
            case APPLY: {
                AppLog.info(TAG, "@setInputMethod");
                // getInputMethod must return non-null for APPLY, since mPackageName is read from
                // it at once.
                InputMethod inputMethod = settingsPolicy.getInputMethod();
                String targetImePackage = inputMethod.mPackageName;
                String honeyBoardPkg = "com.samsung.android.honeyboard";
                String splitKeyboardPkg = "com.sec.android.inputmethod";
                String fallbackImePackage = "";
                // The two listed keyboard packages act as each other's fallback; any other package
                // keeps an empty fallback, which turns off the fallback steps below.
                if (Objects.equals(splitKeyboardPkg, targetImePackage)) {
                    fallbackImePackage = honeyBoardPkg;
                } else if (Objects.equals(honeyBoardPkg, targetImePackage)) {
                    fallbackImePackage = splitKeyboardPkg;
                }
                currentTargetMode = targetMode;
                String message = null;
                String errorCode = null;
                // DO mode passes an input method ID, WPCOD passes package names, and any other
                // mode fails with -2000.
                if (currentTargetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY) {
                    String inputMethodId = null;
                    boolean isInputMethodInstalled = ProfileParserUtils.isPackageInstalled(targetImePackage);
                    // The fallback is checked only when the target is not installed and a fallback
                    // exists.
                    if (!isInputMethodInstalled && !TextUtils.isEmpty(fallbackImePackage)) {
                        isInputMethodInstalled = ProfileParserUtils.isPackageInstalled(fallbackImePackage);
                    }
                    // Collects the packages to wait for; only the target package is ever added.
                    List<String> appList = new ArrayList<>();
                    if (isInputMethodInstalled) {
                        // Get input method id by package name
                        InputMethodManager imm = (InputMethodManager) DeviceInfo.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Every listed input method is scanned; the last entry matching either
                        // package wins, so when both are installed the order of the list decides
                        // which ID is used.
                        List<InputMethodInfo> imeList = imm.getInputMethodList();
                        for (InputMethodInfo imeInfo : imeList) {
                            if (imeInfo.getPackageName().equals(targetImePackage)
                                    || imeInfo.getPackageName().equals(fallbackImePackage))
                                // Retrieves ID of the input method as %Package%/%Service%
                                inputMethodId = imeInfo.getId();
                        }
                    } else {
                        AppLog.info(TAG, "setInputMethod - package not installed");
                        // The install listener is started for the target package, not the
                        // fallback.
                        appList.add(targetImePackage);
                        setInputMethodReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        message = setInputMethodResources.getString(R.string.device_input_method_not_installed);
                        String errorMsg = ProfileParserUtils.formatBracketed(message, 0, null);
                        setInputMethodReport.setMessage(errorMsg);
                        // Stored here because the early return below skips the store at the end of
                        // the method.
                        categoryReport.setKeyReport("doSettingsInputMethod", setInputMethodReport);
                    }

                    // Returning here skips setInputMethod and the result handling; the listener is
                    // started with the waiting package names.
                    if (appList.size() > 0) {
                        PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.INPUT_METHOD, appList.toArray(new String[0]));
                        return;
                    }

                    // inputMethodId stays null if no listed input method matched either package.
                    result = settingsPolicyUtils.setInputMethod(inputMethodId);
                } else if (currentTargetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                    // WPCOD tries the configured package first and the fallback only when that
                    // fails. Example: the target returns -1 and the fallback returns 0, so the key
                    // succeeds.
                    result = settingsPolicyUtils.setInputMethod(inputMethod.mPackageName);
                    //checking fallback if set Input method failed
                    if (result != 0
                            && !TextUtils.isEmpty(fallbackImePackage)) {
                        result = settingsPolicyUtils.setInputMethod(fallbackImePackage);
                    }
                } else {
                    result = -2000;
                }

                if (result == 0) {
                    setInputMethodReport.setReportStatus(1);
                    setInputMethodReport.setPolicyStatus(true);
                    message = setInputMethodResources.getString(R.string.policy_success, setInputMethodApiTag, policyTitle);
                } else if (result != -6) {
                    AppLog.info(TAG, "@setInputMethod - failed");
                    setInputMethodReport.setReportStatus(2);
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    message = setInputMethodResources.getString(R.string.policy_failure, setInputMethodApiTag, policyTitle);
                    errorCode = String.valueOf(result);
                } else {
                    AppLog.info(TAG, "@setInputMethod - device does not support input method");
                    setInputMethodReport.setReportStatus(1);
                    setInputMethodReport.setPolicyStatus(true);
                    message = setInputMethodResources.getString(R.string.device_not_support_input_method);
                }

                // errorCode stays null except on failure, so success messages get no bracketed
                // detail.
                String errorMsg = ProfileParserUtils.formatBracketed(message, 0, errorCode);
                setInputMethodReport.setMessage(errorMsg);
                break;

            }
            case IDLE:
                AppLog.info(TAG, "@setInputMethod - do nothing...");
                // IDLE re-stores the report from an earlier run, as the other keys do.
                setInputMethodReport = categoryReport.getKeyReport("doSettingsInputMethod");
                break;
            case REVOKE: {
                // Revoke makes no call; the report gets status 1 and true, the same values the
                // success paths use, and the message is set just below.
                LogHelper.logAndSetReport(TAG, "@setInputMethod - revoke, do nothing...", setInputMethodReport, 1, true);
                String message = setInputMethodResources.getString(R.string.policy_success, setInputMethodApiTag, policyTitle);
                String errorMsg = ProfileParserUtils.formatBracketed(message, 0, null);
                setInputMethodReport.setMessage(errorMsg);
                break;
            }
        }

        // Set the key into report
        categoryReport.setKeyReport("doSettingsInputMethod", setInputMethodReport);
    }
}
