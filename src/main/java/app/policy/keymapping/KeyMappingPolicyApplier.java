/*
 * Applies the key-mapping part of an owner policy through Knox calls and records one report entry
 * per policy key. setPolicyTargetMode picks the keys. onResult extracts the current and previous
 * KeyMappingPolicy and builds the per-key operations. onFinish then handles the msTeamsKey, PTT,
 * top-key and side-key features in that order, plus the list-based generic mapping for DO or WPCOD
 * targets, and saves the category report. hasChanges can turn IDLE operations into APPLY when
 * device state or earlier report messages show work left over from API level 33 or below; a
 * KeyMappingPolicyMDMUtils instance, rebuilt at each entry point, makes the device calls.
 */
package app.policy.keymapping;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import app.policy.util.PolicyUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KeyMappingPolicyMDMUtils;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericPTTConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericSideConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericTopConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.List;

/**
 * Builds on BasePolicyApplier, which supplies categoryName, categoryReport, operations,
 * targetMode, status, apiNames and requiredPermissions. This file only ever sets status to
 * POLICY_FAILURE, so one failing key decides the status passed to every later save in the same
 * pass.
 */
public class KeyMappingPolicyApplier extends BasePolicyApplier {

    private static final String TAG = "KeyMappingPolicyApplier";
    /**
     * Labels log lines for the device-level steps performed inline here, keeping them apart from
     * the per-policy lines logged under TAG.
     */
    private static final String MDM_TAG = "KeyMappingPolicyMDMUtils";

    /**
     * Checks run one after another by checkPolicyChangeOnUpgrade.
     */
    public enum DEVICE_UPGRADE_CASE {
        /**
         * Constant order is the order checkPolicyChangeOnUpgrade visits: index 0 is DO, 1 is
         * DO_PO_SAMSUNG_INTENT and 2 is PO_CUSTOM_INTENT. Index 3, equal to values().length, ends
         * the recursion, and a constant with no switch case is simply passed over.
         */
        DO,
        DO_PO_SAMSUNG_INTENT,
        PO_CUSTOM_INTENT
    }

    /**
     * Current key-mapping policy, replaced on each onResult and left null when the owner policy
     * was null. The APPLY branches dereference it, so an APPLY operation needs a non-null policy.
     */
    public KeyMappingPolicy policy = null;
    /**
     * Key-mapping part of the previous owner policy. The REVOKE paths and the paths where the
     * current configuration is null read their old configuration from it, and
     * applyGenericKeyMappingPolicy first undoes every mapping listed in it.
     */
    public KeyMappingPolicy previousPolicy = null;
    /**
     * Device-call helper, created with the current targetMode in onFinish, hasChanges and
     * applyGenericKeyMapping. The stored packages, intents and enable flags it manages are also
     * queried through its static methods.
     */
    public KeyMappingPolicyMDMUtils utils;
    /**
     * Report and operation keys for the four single-key features, set by setPolicyTargetMode to
     * the do- or po-prefixed names. They stay null until that call, and onFinish looks each one up
     * in operations.
     */
    public String msTeamsKey = null;
    public String pttKey = null;
    public String topKey = null;
    public String sideKey = null;

    /**
     * Fixes the report category and requires the KNOX_CUSTOM_SYSTEM permission, the same
     * permission onFinish names in its missing-permission entry; initializeReport runs before any
     * key report is read.
     */
    public KeyMappingPolicyApplier() {
        categoryName = "KEY_MAPPING_POLICY_CATEGORY_KEY";
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
    }

    /**
     * Stores the key-mapping parts of the new and previous owner policies and derives the
     * operations from them through generateDecisionMapping; onFinish and hasChanges read the
     * outcome afterwards.
     */
    @Override
    public void onResult(Object policy, Object previousPolicy) {
        AppLog.debug(TAG, "@setPolicyData");
        // Both fields are cleared before reading, so a null argument leaves the matching field
        // null instead of keeping a policy from an earlier call.
        this.policy = null;
        this.previousPolicy = null;

        if (policy != null) {
            this.policy = ((BaseOwnerPolicy) policy).getKeyMappingPolicy();
        }

        if (previousPolicy != null) {
            this.previousPolicy = ((BaseOwnerPolicy) previousPolicy).getKeyMappingPolicy();
        }
        generateDecisionMapping(this.policy, this.previousPolicy, categoryReport);

        // The doDevControlKeyMapping entry is written only by onFinish when permissions are
        // missing. It is dropped here and the category saved at once, so a stale
        // missing-permission error does not carry into the new pass.
        if (categoryReport.getKeyReport("doDevControlKeyMapping") != null) {
            categoryReport.removeKeyFromReport("doDevControlKeyMapping");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        AppLog.debug(TAG, "@setPolicyData - set");
    }

    /**
     * Runs every key-mapping feature for the current target mode and saves the category report
     * once at the end. Each feature block follows one pattern: WPCOD gets an unsupported-mode
     * entry, PO at API level 33 or below gets an unsupported-version entry, and otherwise the
     * block switches on the operation stored for its key. A failure result in one block is
     * recorded in status but does not stop the later blocks.
     */
    @Override
    public void onFinish() {
        AppLog.debug(TAG, "@apply");
        // A fresh helper per pass picks up the current targetMode; every device call and
        // stored-state update below goes through it.
        utils = new KeyMappingPolicyMDMUtils(targetMode);
        // Starts as an empty report so the missing-permission branch has one to fill; the
        // permitted branch replaces it with the one from LogHelper.startReport.
        KeyReport report = new KeyReport();
        Context context = DeviceInfo.getContext();
        Resources resources = context.getResources();
        if (checkOwnerPermissions()) {
            // This fresh report is the one stored under msTeamsKey, unless the IDLE case swaps in
            // the saved entry.
            report = LogHelper.startReport(TAG, "@applyMicrosoftKeyMappingPolicy");
            Context ctx = DeviceInfo.getContext();
            Resources res = ctx.getResources();
            String subtitle = null;
            // The subtitle names where the policy lands: the device-policy title for DO or WPCOD,
            // the profile-policy title for PO, and null for any other mode. It is formatted into
            // every success and failure message of the block, and the PTT, top and side blocks
            // choose theirs the same way.
            if (isDoOrWpcodMode()) {
                subtitle = res.getString(R.string.device_policies_title);
            } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                subtitle = res.getString(R.string.profile_policies_title);
            }

            // operations must hold an entry for msTeamsKey whenever the mode checks below fall
            // through to the switch, because switching on a null enum value throws
            // NullPointerException.
            KPUConstants.OPERATION op = operations.get(msTeamsKey);
            String policyTitle = ReportManager.getInstance().getTitleForApiKey(msTeamsKey);
            // WPCOD is checked first, so a WPCOD target never reaches the API-level check or any
            // device call for this feature.
            if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                AppLog.debug(TAG, "@applyMicrosoftKeyMappingPolicy - WPCOD not supported");
                reportUnsupportedMode(targetMode, msTeamsKey, report);
            } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY && DeviceInfo.getApiLevel() <= 33) {
                AppLog.debug(TAG, "@applyMicrosoftKeyMappingPolicy - PO not supported if Knox version below 3.7.1");
                reportUnsupportedVersion("PO", msTeamsKey, report);
            } else {
                switch (op) {
                    case APPLY: {
                        AppLog.debug(TAG, "@applyMicrosoftKeyMappingPolicy - apply...");

                        // With the flag on, the device path is chosen by API level; with it off,
                        // the APPLY operation revokes the existing mapping in the else branch.
                        if (policy.isMSTeamsPolicyEnabled()) {
                            AppLog.debug(MDM_TAG, "@enableKeyMappingForMicrosoftTeams");
                            int ret;
                            // At API level 33 or below the hard-key intent state call is used. ret
                            // starts at -1, so a SecurityException raised before ret is assigned
                            // is only logged and ends in the failure branch; a NoSuchMethodError
                            // is mapped to -6 and reported as not supported.
                            if (DeviceInfo.getApiLevel() <= 33) {
                                AppLog.debug(MDM_TAG, "@enableKeyMappingForMicrosoftTeamsWithKnoxAPI");
                                ret = -1;
                                try {
                                    // A device reporting key code 1015 gets the intent state for
                                    // that key and the active-key policy. A device without it that
                                    // passes the model check in ProfileParserUtils gets the
                                    // one-argument state call, the long-press policy and one fixed
                                    // application package disabled. Any other device gets -6.
                                    if (KeyCharacterMap.deviceHasKey(1015)) {
                                        ret = utils.systemManager.setHardKeyIntentState(1, 1015, 3, 1);
                                        utils.applyActiveKeyPolicy(true);
                                    } else if (ProfileParserUtils.isSamsungModelN98x(DeviceInfo.getModel())) {
                                        ret = utils.systemManager.setHardKeyIntentState(1);
                                        utils.applyLongPressKeyPolicy(true);
                                        utils.applicationPolicy.setDisableApplication("com.samsung.android.bixby.bridge");
                                    } else {
                                        ret = -6;
                                    }
                                } catch (SecurityException e) {
                                    LogHelper.logThrowable("SecurityException:", e, MDM_TAG);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                    ret = -6;
                                }
                            } else {
                                // Above API level 33 the broadcast call registers this app's own
                                // package for key code 1015 and then applies the active-key
                                // policy; without the key the result is -6.
                                AppLog.debug(MDM_TAG, "@enableKeyMappingForMicrosoftTeamsWithKnoxV2API");
                                if (KeyCharacterMap.deviceHasKey(1015)) {
                                    utils.systemManager = CustomDeviceManager.getInstance().getSystemManager();
                                    Intent intent = new Intent();
                                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1015);
                                    intent.setPackage(DeviceInfo.getContext().getPackageName());
                                    intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                                    ret = utils.systemManager.setHardKeyIntentBroadcast(true, 1015, null,
                                            DeviceInfo.getContext().getPackageName(), false, false);
                                    utils.applyActiveKeyPolicy(true);
                                } else {
                                    ret = -6;
                                }
                            }
                            // Result handling: -6 is logged as not supported with report status 1
                            // and policy status true, and the success message carries the
                            // ERROR_MESSAGES text for -6 in brackets. Any other non-zero value
                            // marks the report 2 and false and sets status to POLICY_FAILURE.
                            // Example: ret -1 after a SecurityException lands in the failure
                            // branch, whose message here has no bracketed detail.
                            if (ret != 0) {
                                if (ret == -6) {
                                    LogHelper.logReport(TAG, "@applyMicrosoftKeyMappingPolicy - not supported", report, 1, true);
                                    String message = res.getString(R.string.policy_success, policyTitle, subtitle);
                                    message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                                    report.setMessage(message);
                                } else {
                                    report.setReportStatus(2);
                                    report.setPolicyStatus(false);
                                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                    String message = res.getString(R.string.policy_failure, policyTitle, subtitle);
                                    message = ProfileParserUtils.formatBracketed(message, 0, null);
                                    report.setMessage(message);
                                }
                            } else {
                                // Only a zero result sets enable flag value 2 for this feature;
                                // the PTT, top, side and generic-list paths use 4, 8, 16 and 1.
                                this.utils.updateEnableFlags(2, true);
                                report.setReportStatus(1);
                                report.setPolicyStatus(true);
                                String message = res.getString(R.string.policy_success, policyTitle, subtitle);
                                message = ProfileParserUtils.formatBracketed(message, 0, null);
                                report.setMessage(message);
                                AppLog.debug(TAG, "@applyMicrosoftKeyMappingPolicy - success");
                            }
                        } else {
                            // The policy is under APPLY but this feature's flag is off, so the
                            // existing mapping is revoked. Here a failure message carries the
                            // ERROR_MESSAGES text for ret, unlike the enable path, whose failure
                            // message has no detail.
                            int ret = this.utils.revokeMicrosoftTeamsKeyMapping();
                            if (ret != 0) {
                                if (ret == -6) {
                                    LogHelper.logReport(TAG, "@applyMicrosoftKeyMappingPolicy - not supported", report, 1, true);
                                    String message = res.getString(R.string.policy_success, policyTitle, subtitle);
                                    message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                                    report.setMessage(message);
                                } else {
                                    report.setReportStatus(2);
                                    report.setPolicyStatus(false);
                                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                    String message = res.getString(R.string.policy_failure, policyTitle, subtitle);
                                    message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                                    report.setMessage(message);
                                }
                            } else {
                                report.setReportStatus(1);
                                report.setPolicyStatus(true);

                                String message = res.getString(R.string.policy_success, policyTitle, subtitle);
                                message = ProfileParserUtils.formatBracketed(message, 0, null);
                                report.setMessage(message);
                                AppLog.debug(TAG, "@applyMicrosoftKeyMappingPolicy - success");
                            }
                        }

                        // After any change the key-mapping service is started while
                        // isKeyMappingEnabled reports some mapping still on, and stopped
                        // otherwise. Every feature block repeats this, so the service state
                        // follows the last block that changed a mapping.
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }
                        break;
                    }
                    // REVOKE undoes the mapping and settles the service before building the
                    // report; -6 counts as a non-failure here too.
                    case REVOKE: {
                        AppLog.debug(TAG, "@applyMicrosoftKeyMappingPolicy - revoking...");
                        int ret = this.utils.revokeMicrosoftTeamsKeyMapping();
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }
                        // ret 0 builds the success message through LogHelper.reportMessage;
                        // non-zero values share one formatBracketed call that adds the
                        // ERROR_MESSAGES text for ret to either the success or the failure
                        // message.
                        if (ret == 0) {
                            report.setReportStatus(1);
                            report.setPolicyStatus(true);
                            LogHelper.reportMessage(res, R.string.policy_success, new Object[]{policyTitle, subtitle}, 0, null, report);
                            AppLog.debug(TAG, "@applyMicrosoftKeyMappingPolicy - success");
                        } else {
                            String message;
                            if (ret == -6) {
                                LogHelper.logReport(TAG, "@applyMicrosoftKeyMappingPolicy - not supported", report, 1, true);
                                message = res.getString(R.string.policy_success, policyTitle, subtitle);
                            } else {
                                report.setReportStatus(2);
                                report.setPolicyStatus(false);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = res.getString(R.string.policy_failure, policyTitle, subtitle);
                            }
                            message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                            report.setMessage(message);
                        }
                        break;
                    }
                    // IDLE makes no device call and reuses the report already stored under the
                    // key, so the previous result stays visible.
                    case IDLE: {
                        AppLog.debug(TAG, "@applyMicrosoftKeyMappingPolicy - Idle, do nothing...");
                        report = categoryReport.getKeyReport(msTeamsKey);
                        break;
                    }
                }
                // Written only when the switch ran; reportUnsupportedVersion stores its own entry
                // for the version-gated case.
                categoryReport.setKeyReport(msTeamsKey, report);
            }

            // The PTT block reuses the same mode gates; its APPLY work and its IDLE re-apply both
            // go through applyGenericPttKeyMapping, which fills pttReport.
            KeyReport pttReport = LogHelper.startReport(TAG, "@applyGenericPTTKeyMappingPolicy");
            KPUConstants.OPERATION pttOperation = operations.get(pttKey);
            if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                AppLog.debug(TAG, "@applyGenericPTTKeyMappingPolicy - WPCOD not supported");
                reportUnsupportedMode(targetMode, pttKey, pttReport);
            } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY && DeviceInfo.getApiLevel() <= 33) {
                AppLog.debug(TAG, "@applyGenericPTTKeyMappingPolicy - PO not supported if Knox version below 3.7.1");
                reportUnsupportedVersion("PO", pttKey, pttReport);
            } else {
                switch (pttOperation) {
                    case APPLY: {
                        AppLog.debug(TAG, "@applyGenericPTTKeyMappingPolicy - apply...");
                        applyGenericPttKeyMapping(pttReport);
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }
                        break;
                    }
                    case REVOKE: {
                        AppLog.debug(TAG, "@applyGenericPTTKeyMappingPolicy - revoking...");
                        Context ctxPtt = DeviceInfo.getContext();
                        Resources resPtt = ctxPtt.getResources();
                        String subtitlePtt = null;
                        if (isDoOrWpcodMode()) {
                            subtitlePtt = resPtt.getString(R.string.device_policies_title);
                        } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                            subtitlePtt = resPtt.getString(R.string.profile_policies_title);
                        }
                        String policyTitlePtt = ReportManager.getInstance().getTitleForApiKey(pttKey);
                        // The configuration to undo comes from previousPolicy, since the mapping
                        // being removed is the one applied from it.
                        KeyMappingGenericPTTConfiguration config = previousPolicy.getKeyMappingGenericPTTConfiguration();
                        int ret = this.utils.revokeGenericPttKeyMapping(config);
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }
                        // Unlike the other blocks, a PTT revoke treats -6 exactly like 0, with a
                        // success log and no bracketed detail. Other values fail the report and
                        // carry the ERROR_MESSAGES text for ret.
                        if (ret == 0 || ret == -6) {
                            LogHelper.logReport(TAG, "@applyGenericPTTKeyMappingPolicy - success", pttReport, 1, true);
                            String message = resPtt.getString(R.string.policy_success, policyTitlePtt, subtitlePtt);
                            message = ProfileParserUtils.formatBracketed(message, 0, null);
                            pttReport.setMessage(message);
                        } else {
                            LogHelper.logReport(TAG, "@applyGenericPTTKeyMappingPolicy - fail", pttReport, 2, false);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            String message = resPtt.getString(R.string.policy_failure, policyTitlePtt, subtitlePtt);
                            message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                            pttReport.setMessage(message);
                        }
                        break;
                    }
                    case IDLE: {
                        AppLog.debug(TAG, "@applyGenericPTTKeyMappingPolicy - Idle");
                        // IDLE at API level 33 or below keeps the stored entry. Above 33 the PTT
                        // mapping is applied again from the current policy on every pass, even
                        // when the policy has not changed.
                        if (DeviceInfo.getApiLevel() <= 33) {
                            pttReport = categoryReport.getKeyReport(pttKey);
                        } else {
                            applyGenericPttKeyMapping(pttReport);
                        }
                        break;
                    }
                }
                categoryReport.setKeyReport(pttKey, pttReport);
            }

            // Top-key block for key code 1079, following the PTT block's rules but with the enable
            // steps written inline.
            KeyReport topReport = LogHelper.startReport(TAG, "@applyGenericTopKeyMappingPolicy");
            Context ctxTop = DeviceInfo.getContext();
            Resources resTop = ctxTop.getResources();
            String subtitleTop = null;
            if (isDoOrWpcodMode()) {
                subtitleTop = resTop.getString(R.string.device_policies_title);
            } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                subtitleTop = resTop.getString(R.string.profile_policies_title);
            }

            KPUConstants.OPERATION topOp = operations.get(topKey);
            String policyTitleTop = ReportManager.getInstance().getTitleForApiKey(topKey);
            if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                AppLog.debug(TAG, "@applyGenericTopKeyMappingPolicy - WPCOD not supported");
                reportUnsupportedMode(targetMode, topKey, topReport);
            } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY && DeviceInfo.getApiLevel() <= 33) {
                AppLog.debug(TAG, "@applyGenericTopKeyMappingPolicy - PO not supported if Knox version below 3.7.1");
                reportUnsupportedVersion("PO", topKey, topReport);
            } else {
                switch (topOp) {
                    case APPLY: {
                        AppLog.debug(TAG, "@applyGenericTopKeyMappingPolicy - apply...");
                        // A missing top configuration under APPLY means the mapping is removed
                        // using the previous policy's configuration, in the else branch further
                        // down.
                        KeyMappingGenericTopConfiguration config = policy.getKeyMappingGenericTopConfiguration();

                        String message;
                        if (config != null) {
                            int ret;
                            // Checks run in a fixed order and the first hit sets ret. An invalid
                            // package name gives -33; custom intents with both press and release
                            // empty give -40; useSamsungIntent at API level 33 or below clears the
                            // stored top package, intents and enable flag 8 and gives -7. Example:
                            // a valid package, useSamsungIntent false, press "" and release null
                            // give -40, reported as a failure with the ERROR_MESSAGES text.
                            if (!ProfileParserUtils.isValidPackageName(config.getPackageName())) {
                                ret = -33;
                            } else if (!config.getUseSamsungIntent() && TextUtils.isEmpty(config.getTopIntentPress()) && TextUtils.isEmpty(config.getTopIntentRelease())) {
                                ret = -40;
                            } else if (DeviceInfo.getApiLevel() <= 33 && config.getUseSamsungIntent()) {
                                AppLog.debug(MDM_TAG, "@disableKeyMappingForGenericTopWithSamsungIntentNotSupport");
                                KeyMappingPolicyMDMUtils.setGenericTopPackage(null);
                                utils.setGenericTopPressIntent(null);
                                utils.setGenericTopReleaseIntent(null);
                                utils.updateEnableFlags(8, false);
                                ret = -7;
                            } else {
                                AppLog.debug(MDM_TAG, "@enableKeyMappingForGenericTop");
                                // The older API path mirrors the earlier one: ret starts at -1 for
                                // a SecurityException raised before it is assigned,
                                // NoSuchMethodError becomes -6, and the stored package and intents
                                // are set only when the device reports key code 1079.
                                if (DeviceInfo.getApiLevel() <= 33) {
                                    AppLog.debug(MDM_TAG, "@enableKeyMappingForGenericTopWithKnoxAPI");
                                    ret = -1;
                                    try {
                                        if (!KeyCharacterMap.deviceHasKey(1079)) {
                                            ret = -6;
                                        } else {
                                            ret = utils.systemManager.setHardKeyIntentState(1, 1079, 3, 1);
                                            KeyMappingPolicyMDMUtils.setGenericTopPackage(config.getPackageName());
                                            utils.setGenericTopPressIntent(config.getTopIntentPress());
                                            utils.setGenericTopReleaseIntent(config.getTopIntentRelease());
                                            utils.applyXcoverTopKeyPolicy(true);
                                        }
                                    } catch (SecurityException e) {
                                        LogHelper.logThrowable("SecurityException:", e, MDM_TAG);
                                    } catch (NoSuchMethodError e) {
                                        AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                        ret = -6;
                                    }
                                } else {
                                    AppLog.debug(MDM_TAG, "@enableKeyMappingForGenericTopWithKnoxV2API");
                                    if (KeyCharacterMap.deviceHasKey(1079)) {
                                        boolean useSamsungIntent = config.getUseSamsungIntent();
                                        utils.systemManager = CustomDeviceManager.getInstance().getSystemManager();
                                        Intent intent = new Intent();
                                        intent.setPackage(config.getPackageName());
                                        intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1079);
                                        intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                                        intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                                        String topIntentRelease;
                                        // With custom intents the broadcast goes to this app's
                                        // package, and the configured package and press intent are
                                        // stored in the helper. With useSamsungIntent the
                                        // configured package receives the broadcast directly and
                                        // the stored package and press intent are cleared to null.
                                        if (!useSamsungIntent) {
                                            ret = utils.systemManager.setHardKeyIntentBroadcast(true, 1079, null,
                                                    DeviceInfo.getContext().getPackageName(), false, false);
                                            KeyMappingPolicyMDMUtils.setGenericTopPackage(config.getPackageName());
                                            utils.setGenericTopPressIntent(config.getTopIntentPress());
                                            topIntentRelease = config.getTopIntentRelease();
                                        } else {
                                            ret = utils.systemManager.setHardKeyIntentBroadcast(true, 1079, null,
                                                    config.getPackageName(), false, false);
                                            topIntentRelease = null;
                                            KeyMappingPolicyMDMUtils.setGenericTopPackage(null);
                                            utils.setGenericTopPressIntent(null);
                                        }
                                        // One call writes the release intent for both branches,
                                        // null in the useSamsungIntent case, and the top-key
                                        // policy is applied whatever ret the broadcast call
                                        // returned.
                                        utils.setGenericTopReleaseIntent(topIntentRelease);
                                        utils.applyXcoverTopKeyPolicy(true);
                                    } else {
                                        ret = -6;
                                    }
                                }
                            }

                            // Outcome mapping: 0 sets enable flag 8 and gives a plain success; -6
                            // is a non-failure with the -6 text; -7 is a non-failure whose
                            // bracketed part uses code 15009, which the DO_PO_SAMSUNG_INTENT step
                            // of hasChanges searches for. Anything else, including -33 and -40,
                            // fails the report and sets status.
                            if (ret == 0) {
                                AppLog.debug(TAG, "@applyGenericTopKeyMappingPolicy - success");
                                this.utils.updateEnableFlags(8, true);
                                topReport.setReportStatus(1);
                                topReport.setPolicyStatus(true);
                                message = resTop.getString(R.string.policy_success, policyTitleTop, subtitleTop);
                                message = ProfileParserUtils.formatBracketed(message, 0, null);
                            } else if (ret == -6) {
                                LogHelper.logReport(TAG, "@applyGenericTopKeyMappingPolicy - not supported", topReport, 1, true);
                                message = resTop.getString(R.string.policy_success, policyTitleTop, subtitleTop);
                                message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                            } else if (ret == -7) {
                                LogHelper.logReport(TAG, "@applyGenericTopKeyMappingPolicy - Samsung intent not supported", topReport, 1, true);
                                message = resTop.getString(R.string.policy_success, policyTitleTop, subtitleTop);
                                message = ProfileParserUtils.formatBracketed(message, 15009, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                            } else {
                                topReport.setReportStatus(2);
                                topReport.setPolicyStatus(false);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = resTop.getString(R.string.policy_failure, policyTitleTop, subtitleTop);
                                message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                            }
                        } else {
                            // Removal uses the previous top configuration. 0 gives a plain
                            // success, -6 a non-failure with detail, and anything else a failure
                            // with detail that sets status.
                            KeyMappingGenericTopConfiguration previousTopConfig = previousPolicy.getKeyMappingGenericTopConfiguration();
                            int ret = this.utils.revokeGenericTopKeyMapping(previousTopConfig);
                            if (ret == 0) {
                                LogHelper.logReport(TAG, "@applyGenericTopKeyMappingPolicy - success", topReport, 1, true);
                                message = resTop.getString(R.string.policy_success, policyTitleTop, subtitleTop);
                                message = ProfileParserUtils.formatBracketed(message, 0, null);
                            } else {
                                if (ret == -6) {
                                    LogHelper.logReport(TAG, "@applyGenericTopKeyMappingPolicy - not supported", topReport, 1, true);
                                    message = resTop.getString(R.string.policy_success, policyTitleTop, subtitleTop);
                                } else {
                                    LogHelper.logReport(TAG, "@applyGenericTopKeyMappingPolicy - fail", topReport, 2, false);
                                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                    message = resTop.getString(R.string.policy_failure, policyTitleTop, subtitleTop);
                                }
                                message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                            }
                        }
                        // Every branch above assigns message, so it is set on each path that
                        // reaches this line.
                        topReport.setMessage(message);
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }
                        break;
                    }
                    // Revokes the previous top configuration and settles the service before
                    // building the report, the same order the first block's REVOKE uses.
                    case REVOKE: {
                        AppLog.debug(TAG, "@applyGenericTopKeyMappingPolicy - revoking...");
                        KeyMappingGenericTopConfiguration config = previousPolicy.getKeyMappingGenericTopConfiguration();
                        int ret = this.utils.revokeGenericTopKeyMapping(config);
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }

                        String message;
                        if (ret == 0) {
                            LogHelper.logReport(TAG, "@applyGenericTopKeyMappingPolicy - success", topReport, 1, true);
                            message = resTop.getString(R.string.policy_success, policyTitleTop, subtitleTop);
                            message = ProfileParserUtils.formatBracketed(message, 0, null);
                        } else {
                            if (ret == -6) {
                                LogHelper.logReport(TAG, "@applyGenericTopKeyMappingPolicy - not supported", topReport, 1, true);
                                message = resTop.getString(R.string.policy_success, policyTitleTop, subtitleTop);
                            } else {
                                LogHelper.logReport(TAG, "@applyGenericTopKeyMappingPolicy - fail", topReport, 2, false);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = resTop.getString(R.string.policy_failure, policyTitleTop, subtitleTop);
                            }
                            message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                        }
                        topReport.setMessage(message);
                        break;
                    }
                    // Unlike the PTT block, an IDLE top key is never re-applied, whatever the API
                    // level.
                    case IDLE: {
                        AppLog.debug(TAG, "@applyGenericTopKeyMappingPolicy - Idle");
                        topReport = categoryReport.getKeyReport(topKey);
                        break;
                    }
                }
                categoryReport.setKeyReport(topKey, topReport);
            }

            // Side-key block for KeyEvent.KEYCODE_POWER. It admits only API levels above 33 for DO
            // and PO, so its APPLY path has no older-API branch.
            KeyReport sideReport = LogHelper.startReport(TAG, "@applyGenericSideKeyMappingPolicy");
            Context ctxSide = DeviceInfo.getContext();
            Resources resSide = ctxSide.getResources();
            String subtitleSide = null;
            if (isDoOrWpcodMode()) {
                subtitleSide = resSide.getString(R.string.device_policies_title);
            } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                subtitleSide = resSide.getString(R.string.profile_policies_title);
            }

            KPUConstants.OPERATION sideOp = operations.get(sideKey);
            String policyTitleSide = ReportManager.getInstance().getTitleForApiKey(sideKey);
            if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                AppLog.debug(TAG, "@applyGenericSideKeyMappingPolicy - WPCOD not supported");
                reportUnsupportedMode(targetMode, sideKey, sideReport);
            } else if ((targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY || targetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY)
                    && DeviceInfo.getApiLevel() <= 33) {
                AppLog.debug(TAG, "@applyGenericSideKeyMappingPolicy - not supported if Knox version below 3.7.1");
                String mode = targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY ? "PO" : "DO";
                reportUnsupportedVersion(mode, sideKey, sideReport);
            } else {
                switch (sideOp) {
                    case APPLY: {
                        AppLog.debug(TAG, "@applyGenericSideKeyMappingPolicy - apply...");
                        KeyMappingGenericSideConfiguration config = policy.getKeyMappingGenericSideConfiguration();

                        String message;
                        if (config != null) {
                            int ret;
                            // Same -33 and -40 checks as the top key; there is no useSamsungIntent
                            // version check because lower API levels never reach this switch.
                            if (!ProfileParserUtils.isValidPackageName(config.getPackageName())) {
                                ret = -33;
                            } else if (!config.getUseSamsungIntent() && TextUtils.isEmpty(config.getSideIntentPress()) && TextUtils.isEmpty(config.getSideIntentRelease())) {
                                ret = -40;
                            } else {
                                AppLog.debug(MDM_TAG, "@enableKeyMappingForGenericSide");
                                AppLog.debug(MDM_TAG, "@enableKeyMappingForGenericSideWithKnoxV2API");
                                if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_POWER)) {
                                    boolean useSamsungIntent = config.getUseSamsungIntent();
                                    utils.systemManager = CustomDeviceManager.getInstance().getSystemManager();
                                    Intent intent = new Intent();
                                    intent.setPackage(config.getPackageName());
                                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", KeyEvent.KEYCODE_POWER);
                                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                                    intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                                    String sideIntentRelease;
                                    // Custom intents: this app's package receives the broadcast,
                                    // and the configured package and press and release intents are
                                    // stored. useSamsungIntent: the Intent built above, addressed
                                    // to the configured package and carrying the key code and
                                    // report-type extras, is passed to the call, and the stored
                                    // values are cleared.
                                    if (!useSamsungIntent) {
                                        ret = utils.systemManager.setHardKeyIntentBroadcast(true, KeyEvent.KEYCODE_POWER, null,
                                                DeviceInfo.getContext().getPackageName(), false, false);
                                        KeyMappingPolicyMDMUtils.setGenericSidePackage(config.getPackageName());
                                        utils.setGenericSidePressIntent(config.getSideIntentPress());
                                        sideIntentRelease = config.getSideIntentRelease();
                                    } else {
                                        ret = utils.systemManager.setHardKeyIntentBroadcast(true, KeyEvent.KEYCODE_POWER, intent, null, false, false);
                                        KeyMappingPolicyMDMUtils.setGenericSidePackage(null);
                                        utils.setGenericSidePressIntent(null);
                                        sideIntentRelease = null;
                                    }
                                    utils.setGenericSideReleaseIntent(sideIntentRelease);
                                    // The side-key custom-intent policies are enforced whatever
                                    // ret the broadcast call returned.
                                    utils.enforceSideKeyCustomIntentPolicies(true);
                                } else {
                                    ret = -6;
                                }
                            }
                            // Zero sets enable flag 16; the -6, -7 and remaining branches format
                            // their messages the same way as the top block.
                            if (ret == 0) {
                                AppLog.debug(TAG, "@applyGenericSideKeyMappingPolicy - success");
                                this.utils.updateEnableFlags(16, true);
                                sideReport.setReportStatus(1);
                                sideReport.setPolicyStatus(true);
                                message = resSide.getString(R.string.policy_success, policyTitleSide, subtitleSide);
                                message = ProfileParserUtils.formatBracketed(message, 0, null);
                            } else if (ret == -6) {
                                LogHelper.logReport(TAG, "@applyGenericSideKeyMappingPolicy - not supported", sideReport, 1, true);
                                message = resSide.getString(R.string.policy_success, policyTitleSide, subtitleSide);
                                message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                            } else if (ret == -7) {
                                LogHelper.logReport(TAG, "@applyGenericSideKeyMappingPolicy - Samsung intent not supported", sideReport, 1, true);
                                message = resSide.getString(R.string.policy_success, policyTitleSide, subtitleSide);
                                message = ProfileParserUtils.formatBracketed(message, 15009, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                            } else {
                                sideReport.setReportStatus(2);
                                sideReport.setPolicyStatus(false);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = resSide.getString(R.string.policy_failure, policyTitleSide, subtitleSide);
                                message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
                            }
                        } else {
                            // A null side configuration under APPLY removes the previous mapping.
                            // errorDetail stays null only on success, so only a success has an
                            // empty bracketed part.
                            KeyMappingGenericSideConfiguration previousSideConfig = previousPolicy.getKeyMappingGenericSideConfiguration();
                            int ret = this.utils.revokeGenericSideKeyMapping(previousSideConfig);
                            String errorDetail = null;
                            if (ret == 0) {
                                LogHelper.logReport(TAG, "@applyGenericSideKeyMappingPolicy - success", sideReport, 1, true);
                                message = resSide.getString(R.string.policy_success, policyTitleSide, subtitleSide);
                            } else {
                                if (ret == -6) {
                                    LogHelper.logReport(TAG, "@applyGenericSideKeyMappingPolicy - not supported", sideReport, 1, true);
                                    message = resSide.getString(R.string.policy_success, policyTitleSide, subtitleSide);
                                } else {
                                    LogHelper.logReport(TAG, "@applyGenericSideKeyMappingPolicy - fail", sideReport, 2, false);
                                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                    message = resSide.getString(R.string.policy_failure, policyTitleSide, subtitleSide);
                                }
                                errorDetail = KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret);
                            }
                            message = ProfileParserUtils.formatBracketed(message, 0, errorDetail);
                        }
                        sideReport.setMessage(message);
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }
                        break;
                    }
                    // Same outcome rules as the top-key revoke, with the detail gathered in
                    // errorDetail and formatted once after the branches.
                    case REVOKE: {
                        AppLog.debug(TAG, "@applyGenericSideKeyMappingPolicy - revoking...");
                        KeyMappingGenericSideConfiguration config = this.previousPolicy.getKeyMappingGenericSideConfiguration();
                        int ret = this.utils.revokeGenericSideKeyMapping(config);
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }
                        String message;
                        String errorDetail = null;
                        if (ret == 0) {
                            LogHelper.logReport(TAG, "@applyGenericSideKeyMappingPolicy - success", sideReport, 1, true);
                            message = resSide.getString(R.string.policy_success, policyTitleSide, subtitleSide);
                        } else {
                            if (ret == -6) {
                                LogHelper.logReport(TAG, "@applyGenericSideKeyMappingPolicy - not supported", sideReport, 1, true);
                                message = resSide.getString(R.string.policy_success, policyTitleSide, subtitleSide);
                            } else {
                                LogHelper.logReport(TAG, "@applyGenericSideKeyMappingPolicy - fail", sideReport, 2, false);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = resSide.getString(R.string.policy_failure, policyTitleSide, subtitleSide);
                            }
                            errorDetail = KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret);
                        }
                        message = ProfileParserUtils.formatBracketed(message, 0, errorDetail);
                        sideReport.setMessage(message);
                        break;
                    }
                    case IDLE: {
                        AppLog.debug(TAG, "@applyGenericSideKeyMappingPolicy - Idle");
                        sideReport = categoryReport.getKeyReport(sideKey);
                        break;
                    }
                }
                categoryReport.setKeyReport(sideKey, sideReport);
            }

            // The generic list runs only for DO or WPCOD targets and after the four single-key
            // features, so its report entry and enable flag 1 are written last in the pass. A
            // WPCOD target gets an unsupported-mode entry from applyKeyMappingPolicy.
            if (isDoOrWpcodMode()) {
                applyKeyMappingPolicy();
                AppLog.debug(TAG, "@handleAppInstallListener");
                // At API level 33 or above, any packages the helper reports as not installed are
                // handed to an install listener registered for the generic key-mapping type.
                if (DeviceInfo.getApiLevel() >= 33 && this.utils.getPackagesNotInstalled() != null && !this.utils.getPackagesNotInstalled().isEmpty()) {
                    PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC, this.utils.getPackagesNotInstalled().toArray(new String[0]));
                }
            }
        } else {
            // Without the required permission no device call is made. A failure entry naming
            // KNOX_CUSTOM_SYSTEM is stored under doDevControlKeyMapping, which onResult deletes on
            // the next policy delivery.
            AppLog.debug(TAG, "@apply - not enough permissions");
            report.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String msg = resources.getString(R.string.error_missing_permission);
            LogHelper.reportErrorMessage(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM"}, msg, 13009, report);
            categoryReport.setKeyReport("doDevControlKeyMapping", report);
        }
        // Saved once for the whole pass, with status POLICY_FAILURE if any block set it.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Enables or removes the PTT mapping for key code 1015 from the current policy and writes the
     * outcome into report. onFinish calls it for APPLY and, above API level 33, for IDLE. A null
     * PTT configuration means removal using the previous policy's configuration.
     */
    public final void applyGenericPttKeyMapping(KeyReport report) {
        Context ctx = DeviceInfo.getContext();
        Resources res = ctx.getResources();
        int subTitleId;
        String subtitle = null;
        if (isDoOrWpcodMode()) {
            subTitleId = R.string.device_policies_title;
            subtitle = res.getString(subTitleId);
        } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
            subTitleId = R.string.profile_policies_title;
            subtitle = res.getString(subTitleId);
        }

        String policyTitle = ReportManager.getInstance().getTitleForApiKey(pttKey);
        KeyMappingGenericPTTConfiguration config = policy.getKeyMappingGenericPTTConfiguration();
        String message;
        int ret;
        if (config != null) {
            // Validation order matches the top key. -33 is for an invalid package and -40 for
            // custom intents with both press and release empty. -7 is for useSamsungIntent at API
            // level 33 or below, which also clears the stored PTT package, intents and enable flag
            // 4.
            if (!ProfileParserUtils.isValidPackageName(config.getPackageName())) {
                ret = -33;
            } else if (!config.getUseSamsungIntent() && TextUtils.isEmpty(config.getPttIntentPress()) && TextUtils.isEmpty(config.getPttIntentRelease())) {
                ret = -40;
            } else if (DeviceInfo.getApiLevel() <= 33 && config.getUseSamsungIntent()) {
                AppLog.debug(MDM_TAG, "@disableKeyMappingForGenericPTTWithSamsungIntentNotSupport");
                KeyMappingPolicyMDMUtils.setGenericPttPackage(null);
                utils.setGenericPttPressIntent(null);
                utils.setGenericPttReleaseIntent(null);
                utils.updateEnableFlags(4, false);
                ret = -7;
            } else {
                AppLog.debug(MDM_TAG, "@enableKeyMappingForGenericPTT");
                // The older API path sets the intent state for key code 1015 and stores the
                // package and intents only when the device reports that key; a SecurityException
                // raised before ret is assigned leaves -1, and a NoSuchMethodError gives -6.
                if (DeviceInfo.getApiLevel() <= 33) {
                    AppLog.debug(MDM_TAG, "@enableKeyMappingForGenericPTTWithKnoxAPI");
                    ret = -1;
                    try {
                        if (!KeyCharacterMap.deviceHasKey(1015)) {
                            ret = -6;
                        } else {
                            ret = utils.systemManager.setHardKeyIntentState(1, 1015, 3, 1);
                            KeyMappingPolicyMDMUtils.setGenericPttPackage(config.getPackageName());
                            utils.setGenericPttPressIntent(config.getPttIntentPress());
                            utils.setGenericPttReleaseIntent(config.getPttIntentRelease());
                            utils.applyActiveKeyPolicy(true);
                        }
                    } catch (SecurityException e) {
                        LogHelper.logThrowable("SecurityException:", e, MDM_TAG);
                    } catch (NoSuchMethodError e) {
                        AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                        ret = -6;
                    }
                } else {
                    AppLog.debug(MDM_TAG, "@enableKeyMappingForGenericPTTWithKnoxV2API");
                    if (KeyCharacterMap.deviceHasKey(1015)) {
                        boolean useSamsungIntent = config.getUseSamsungIntent();
                        // the broadcast is set only when the key is not mapped already
                        if (!KeyMappingPolicyMDMUtils.isPttLongPressEnabled()) {
                            utils.systemManager = CustomDeviceManager.getInstance().getSystemManager();
                            Intent intent = new Intent();
                            intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                            intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1015);
                            intent.setPackage(config.getPackageName());
                            intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                            // The receiver is this app's package for custom intents and the
                            // configured package for useSamsungIntent.
                            ret = utils.systemManager.setHardKeyIntentBroadcast(true, 1015, null,
                                    !useSamsungIntent ? DeviceInfo.getContext().getPackageName()
                                    : config.getPackageName(), false, false);
                            utils.applyActiveKeyPolicy(true);
                        } else {
                            // With the long-press mapping already active the broadcast step is
                            // skipped and ret is forced to 0. The stored package and intents below
                            // are still updated, and the report shows success.
                            ret = 0;
                        }
                        String pttIntentRelease;
                        // Stored PTT values follow the intent choice: custom intents keep the
                        // configured package and press and release intents, while useSamsungIntent
                        // clears them to null.
                        if (!useSamsungIntent) {
                            KeyMappingPolicyMDMUtils.setGenericPttPackage(config.getPackageName());
                            utils.setGenericPttPressIntent(config.getPttIntentPress());
                            pttIntentRelease = config.getPttIntentRelease();
                        } else {
                            pttIntentRelease = null;
                            KeyMappingPolicyMDMUtils.setGenericPttPackage(null);
                            utils.setGenericPttPressIntent(null);
                        }
                        utils.setGenericPttReleaseIntent(pttIntentRelease);
                    } else {
                        ret = -6;
                    }
                }
            }

            // Zero sets enable flag 4. -6 and -7 are non-failures, and -7 is formatted under code
            // 15009 so that a later hasChanges pass above API level 33 can find it and turn an
            // IDLE PTT key into APPLY. Other values fail the report and set status.
            if (ret == 0) {
                AppLog.debug(TAG, "@applyGenericPTTKeyMappingPolicy - success");
                this.utils.updateEnableFlags(4, true);
                report.setReportStatus(1);
                report.setPolicyStatus(true);
                message = res.getString(R.string.policy_success, policyTitle, subtitle);
                message = ProfileParserUtils.formatBracketed(message, 0, null);
            } else if (ret == -6) {
                LogHelper.logReport(TAG, "@applyGenericPTTKeyMappingPolicy - not supported", report, 1, true);
                message = res.getString(R.string.policy_success, policyTitle, subtitle);
                message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
            } else if (ret == -7) {
                LogHelper.logReport(TAG, "@applyGenericPTTKeyMappingPolicy - Samsung intent not supported", report, 1, true);
                message = res.getString(R.string.policy_success, policyTitle, subtitle);
                message = ProfileParserUtils.formatBracketed(message, 15009, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
            } else {
                report.setReportStatus(2);
                report.setPolicyStatus(false);
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                message = res.getString(R.string.policy_failure, policyTitle, subtitle);
                message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
            }
        } else {
            // Removal through the previous PTT configuration, with the same three-way outcome as
            // the top-key removal.
            KeyMappingGenericPTTConfiguration previousPttConfig = previousPolicy.getKeyMappingGenericPTTConfiguration();
            ret = utils.revokeGenericPttKeyMapping(previousPttConfig);
            if (ret == 0) {
                LogHelper.logReport(TAG, "@applyGenericPTTKeyMappingPolicy - success", report, 1, true);
                message = res.getString(R.string.policy_success, policyTitle, subtitle);
                message = ProfileParserUtils.formatBracketed(message, 0, null);
            } else {
                if (ret == -6) {
                    LogHelper.logReport(TAG, "@applyGenericPTTKeyMappingPolicy - not supported", report, 1, true);
                    message = res.getString(R.string.policy_success, policyTitle, subtitle);
                } else {
                    LogHelper.logReport(TAG, "@applyGenericPTTKeyMappingPolicy - fail", report, 2, false);
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    message = res.getString(R.string.policy_failure, policyTitle, subtitle);
                }
                message = ProfileParserUtils.formatBracketed(message, 0, KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
            }
        }
        // message is assigned on every branch above, so the report always receives one.
        report.setMessage(message);
    }

    /**
     * Selects the do- or po-prefixed report keys for the mode and registers them in apiNames. Only
     * DO and WPCOD also register the generic-list key that applyKeyMappingPolicy uses. This must
     * run before onFinish, which looks these keys up.
     */
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        // targetMode is assigned first because isDoOrWpcodMode reads it.
        if (isDoOrWpcodMode()) {
            msTeamsKey = "doDevControlKeyMappingIsControlledforMSTeams";
            pttKey = "doDevControlPTTKeyMappingForApplication";
            topKey = "doDevControlTopKeyMappingForApplication";
            sideKey = "doDevControlSideKeyMappingForApplication";
            apiNames.add("doDevControlKeyMappingGenericIsControlled");
        } else if (this.targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
            msTeamsKey = "poDevControlKeyMappingIsControlledforMSTeams";
            pttKey = "poDevControlPTTKeyMappingForApplication";
            topKey = "poDevControlTopKeyMappingForApplication";
            sideKey = "poDevControlSideKeyMappingForApplication";
        }
        apiNames.add(msTeamsKey);
        apiNames.add(pttKey);
        apiNames.add(topKey);
        apiNames.add(sideKey);
    }

    /**
     * Starts from the base-class result, rebuilds the helper for the current mode because the
     * upgrade checks query it, and then runs every DEVICE_UPGRADE_CASE from index 0. The checks
     * may rewrite operations, so a later onFinish sees APPLY wherever a check found leftover work.
     */
    @Override
    public boolean hasChanges() {
        boolean hasChanged = super.hasChanges();
        utils = new KeyMappingPolicyMDMUtils(targetMode);
        AppLog.debug(TAG, "@hasPolicyChangedWhenDeviceUpgrade");
        return checkPolicyChangeOnUpgrade(hasChanged, 0);
    }

    /**
     * Recursive step over DEVICE_UPGRADE_CASE. It runs the check at upgradeCaseIndex, which can
     * only turn hasChanged true, then calls itself with the next index until that index equals the
     * number of constants. Example: hasChanges starts at 0, so with three constants the calls go
     * 0, 1, 2, 3, and the call at 3 returns the accumulated value. An index above 3 would throw
     * ArrayIndexOutOfBoundsException, so callers start at 0.
     */
    public final boolean checkPolicyChangeOnUpgrade(boolean hasChanged, int upgradeCaseIndex) {
        AppLog.debug(TAG, "@hasPolicyChangedWhenDeviceUpgrade: initialResult == " + hasChanged + " ; index ==" + upgradeCaseIndex);
        if (upgradeCaseIndex == DEVICE_UPGRADE_CASE.values().length) {
            return hasChanged;
        }

        switch (DEVICE_UPGRADE_CASE.values()[upgradeCaseIndex]) {
            case DO: {
                AppLog.debug(TAG, "@hasPolicyChangedForDO");
                // The DO check applies only to device-owner targets above API level 33. It looks
                // for mappings set through the hard-key intent state calls and moves them to the
                // newer path.
                if (targetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY && DeviceInfo.getApiLevel() > 33) {
                    boolean keyMappingApplied = false;
                    // A still-enabled intent state for key code 1015 means the msTeamsKey and PTT
                    // entries must be applied anew, so each IDLE one becomes APPLY and the old
                    // state is removed with revokeSpecificKeyMappingV1. keyMappingApplied records
                    // that the generic list may need re-applying too.
                    if (utils.isHardKeyIntentEnabled(1015)) {
                        if (operations.get("doDevControlKeyMappingIsControlledforMSTeams") == KPUConstants.OPERATION.IDLE) {
                            operations.put("doDevControlKeyMappingIsControlledforMSTeams", KPUConstants.OPERATION.APPLY);
                            hasChanged = true;
                        }
                        if (operations.get("doDevControlPTTKeyMappingForApplication") == KPUConstants.OPERATION.IDLE) {
                            operations.put("doDevControlPTTKeyMappingForApplication", KPUConstants.OPERATION.APPLY);
                            hasChanged = true;
                        }
                        utils.revokeSpecificKeyMappingV1(1015);
                        keyMappingApplied = true;
                    }
                    // The same handling for key code 1079 with the top-key entry.
                    if (utils.isHardKeyIntentEnabled(1079)) {
                        if (operations.get("doDevControlTopKeyMappingForApplication") == KPUConstants.OPERATION.IDLE) {
                            operations.put("doDevControlTopKeyMappingForApplication", KPUConstants.OPERATION.APPLY);
                            hasChanged = true;
                        }
                        utils.revokeSpecificKeyMappingV1(1079);
                        keyMappingApplied = true;
                    }
                    KeyReport keyReport = categoryReport.getKeyReport("doDevControlKeyMappingGenericIsControlled");
                    AppLog.debug(MDM_TAG, "checkIfSideKeyDoublePressAppliedWithKnoxV1API");
                    // A side-key double press counts as applied when the settings package's
                    // double_press_open_apps restriction holds a non-null value. It also counts
                    // when the stored generic-list report names the side-key double press as
                    // unsupported by the Knox version.
                    Bundle doublePressBundle = utils.getAppRestrictions("com.android.settings").getBundle("double_press_open_apps");
                    boolean sideKeyDoublePressApplied = doublePressBundle != null && doublePressBundle.getString("value", null) != null;
                    if (sideKeyDoublePressApplied || (keyReport != null && !TextUtils.isEmpty(keyReport.getMessage())
                            && keyReport.getMessage().contains("Side key double press not support by this knox version"))) {
                        keyMappingApplied = true;
                    }

                    // An IDLE side key whose stored report holds the DO unsupported-version
                    // message, the one the side block writes for DO at API level 33 or below, is
                    // switched to APPLY.
                    if (operations.get("doDevControlSideKeyMappingForApplication") == KPUConstants.OPERATION.IDLE) {
                        KeyReport sideKeyReport = categoryReport.getKeyReport("doDevControlSideKeyMappingForApplication");
                        Context ctx = DeviceInfo.getContext();
                        Resources res = ctx.getResources();
                        String message = res.getString(R.string.error_policy_mode_knox_version_not_supported, "DO");
                        if (sideKeyReport != null && !TextUtils.isEmpty(sideKeyReport.getMessage()) && sideKeyReport.getMessage().contains(message)) {
                            operations.put("doDevControlSideKeyMappingForApplication", KPUConstants.OPERATION.APPLY);
                            hasChanged = true;
                        }
                    }

                    // The press type is fixed to LONG_PRESS, so pressTypeKey becomes "4". keyCode
                    // "3" matches KeyEvent.KEYCODE_HOME, used by the revoke below. Example:
                    // restrictions {startActivity: {"3": {"4": ...}}} makes homeLongPressApplied
                    // true.
                    KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE type = KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.LONG_PRESS;
                    AppLog.debug(MDM_TAG, "@checkIfSpecificKeyAndPressTypeAppliedWithKnoxV2API: keyCode == 3 , pressType == " + type);
                    ApplicationRestrictionsManager restrictionsManager = ApplicationRestrictionsManager.getInstance(DeviceInfo.getContext());
                    String keyCode = Integer.toString(3);
                    String pressTypeKey;
                    if (type == KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.SHORT_PRESS) {
                        pressTypeKey = "1";
                    } else if (type == KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.LONG_PRESS) {
                        pressTypeKey = "4";
                    } else if (type == KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.DOUBLE_PRESS) {
                        pressTypeKey = "8";
                    } else {
                        pressTypeKey = "1";
                    }
                    Bundle restrictions = restrictionsManager.getApplicationRestrictions("com.android.settings", 0);
                    Bundle startActivity;
                    Bundle keyBundle;
                    // Each test in the chain guards the next, so a missing startActivity bundle or
                    // key entry ends in false instead of a null dereference; the inline
                    // assignments keep the fetched bundles for the following tests.
                    boolean homeLongPressApplied = restrictions.containsKey("startActivity")
                            && (startActivity = restrictions.getBundle("startActivity")) != null
                            && startActivity.containsKey(keyCode) && (keyBundle = startActivity.getBundle(keyCode)) != null
                            && keyBundle.containsKey(pressTypeKey);
                    // A home-key long press found on the device is removed when the generic list
                    // is being revoked; otherwise it marks the list as applied.
                    if (homeLongPressApplied) {
                        if (operations.get("doDevControlKeyMappingGenericIsControlled") == KPUConstants.OPERATION.REVOKE) {
                            utils.enableSpecificKeyPress(false, null, KeyEvent.KEYCODE_HOME, type);
                        } else {
                            keyMappingApplied = true;
                        }
                    }
                    // Any leftover mapping found above turns an IDLE generic-list operation into
                    // APPLY, so the list is applied again through the newer calls.
                    if (keyMappingApplied && operations.get("doDevControlKeyMappingGenericIsControlled") == KPUConstants.OPERATION.IDLE) {
                        operations.put("doDevControlKeyMappingGenericIsControlled", KPUConstants.OPERATION.APPLY);
                        hasChanged = true;
                    }
                }
                break;
            }
            // For DO or PO above API level 33, an IDLE PTT or top key whose stored message
            // contains 15009, the code written by the -7 branches, becomes APPLY. Other modes
            // leave keyMappingKeys null and skip the loop. Example: a PO top key that got -7 at a
            // lower API level has 15009 in its message and is re-applied here.
            case DO_PO_SAMSUNG_INTENT: {
                AppLog.debug(TAG, "@hasPolicyChangedForDOPOSamsungIntent");
                if (DeviceInfo.getApiLevel() > 33) {
                    String[] keyMappingKeys = null;
                    if (targetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY) {
                        keyMappingKeys = new String[]{"doDevControlPTTKeyMappingForApplication", "doDevControlTopKeyMappingForApplication"};
                    } else if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                        keyMappingKeys = new String[]{"poDevControlPTTKeyMappingForApplication", "poDevControlTopKeyMappingForApplication"};
                    }

                    if (keyMappingKeys != null && keyMappingKeys.length > 0) {
                        for (String key : keyMappingKeys) {
                            if (operations.get(key) == KPUConstants.OPERATION.IDLE) {
                                KeyReport keyReport = categoryReport.getKeyReport(key);
                                if (keyReport != null && !TextUtils.isEmpty(keyReport.getMessage()) && keyReport.getMessage().contains(String.valueOf(15009))) {
                                    operations.put(key, KPUConstants.OPERATION.APPLY);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
                break;
            }
            // For PO above API level 33, each of the four single-key entries that is IDLE and
            // whose stored message contains the PO unsupported-version text becomes APPLY. The
            // text is rebuilt from the same resource with "PO" as reportUnsupportedVersion uses,
            // so both must keep the same format argument for the match to work.
            case PO_CUSTOM_INTENT: {
                AppLog.debug(TAG, "@hasPolicyChangedForPOCustomIntent");
                if (DeviceInfo.getApiLevel() > 33 && targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                    KeyReport keyReport;
                    String splitMessage;
                    splitMessage = DeviceInfo.getContext().getResources().getString(R.string.error_policy_mode_knox_version_not_supported, "PO");
                    String[] keys = {"poDevControlKeyMappingIsControlledforMSTeams", "poDevControlPTTKeyMappingForApplication", "poDevControlTopKeyMappingForApplication", "poDevControlSideKeyMappingForApplication"};
                    for (String key : keys) {
                        if (operations.get(key) == KPUConstants.OPERATION.IDLE) {
                            keyReport = categoryReport.getKeyReport(key);
                            if (keyReport != null && !TextUtils.isEmpty(keyReport.getMessage()) && keyReport.getMessage().contains(splitMessage)) {
                                operations.put(key, KPUConstants.OPERATION.APPLY);
                                hasChanged = true;
                            }
                        }
                    }
                }
                break;
            }
        }
        // Moves on to the next check, carrying hasChanged forward so a true from any step survives
        // to the end.
        return checkPolicyChangeOnUpgrade(hasChanged, upgradeCaseIndex + 1);
    }

    /**
     * A separate entry that re-applies only the generic list. For DO or WPCOD it rebuilds the
     * helper, forces an IDLE generic operation to APPLY and runs applyKeyMappingPolicy; for other
     * modes it only saves the category report as it stands.
     */
    public void applyGenericKeyMapping() {
        AppLog.debug(TAG, "@applyGenericKeyMapping");
        if (isDoOrWpcodMode()) {
            this.utils = new KeyMappingPolicyMDMUtils(targetMode);
            if (operations.get("doDevControlKeyMappingGenericIsControlled") == KPUConstants.OPERATION.IDLE) {
                operations.put("doDevControlKeyMappingGenericIsControlled", KPUConstants.OPERATION.APPLY);
            }

            applyKeyMappingPolicy();
        }
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Re-applies the generic key-mapping list. It first removes every mapping from the previous
     * policy's list, then enables each entry of the current list and sums up all problems in one
     * report message. result turns false on hard errors such as an empty or invalid package name,
     * a null key event or an unexpected device result. flag records that some entry other than a
     * side-key double press was enabled.
     */
    public final void applyGenericKeyMappingPolicy(KeyReport report) {
        AppLog.debug(TAG, "@applyGenericKeyMappingPolicy");
        // Revoking first clears mappings the new list no longer names; entries without a key event
        // are passed over.
        if (previousPolicy != null) {
            List<KeyMappingConfiguration> keyMappingConfigs = previousPolicy.getKeyMappingConfigs();
            if (keyMappingConfigs != null && keyMappingConfigs.size() > 0) {
                for (KeyMappingConfiguration config : keyMappingConfigs) {
                    if (config.getKeyEvent() == null) {
                        continue;
                    }
                    KeyMappingConfiguration.KEY_EVENT keyEvent = config.getKeyEvent();
                    String packageName = config.getPackageName();
                    AppLog.debug(MDM_TAG, "@revokeSpecificKeyMapping: keyEvent == " + keyEvent.name());
                    // Above API level 33 each press type is switched off with
                    // enableSpecificKeyPress(false, ...). The key-level policy for 1079, 1015 or
                    // the side key is lifted only when the helper reports no single-key feature
                    // still using that key. The switch relies on KEY_EVENT constant order, so
                    // reordering that enum changes which key is touched.
                    if (DeviceInfo.getApiLevel() > 33) {
                        AppLog.debug(MDM_TAG, "@revokeSpecificKeyMappingWithKnoxV2API");
                        // ordinals 0/1: key 1079 short/long, 2/3: key 1015 short/long, 4: side key double, 5: home key long
                        switch (keyEvent.ordinal()) {
                            case 0:
                                try {
                                    utils.enableSpecificKeyPress(false, null, 1079, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.SHORT_PRESS);
                                    if (!KeyMappingPolicyMDMUtils.isTopKeyEnabled()) {
                                        utils.applyXcoverTopKeyPolicy(false);
                                    }
                                } catch (SecurityException e) {
                                    AppLog.error(MDM_TAG, "SecurityException:" + e);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                }
                                break;
                            case 1:
                                try {
                                    utils.enableSpecificKeyPress(false, null, 1079, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.LONG_PRESS);
                                    if (!KeyMappingPolicyMDMUtils.isTopKeyEnabled()) {
                                        utils.applyXcoverTopKeyPolicy(false);
                                    }
                                } catch (SecurityException e) {
                                    AppLog.error(MDM_TAG, "SecurityException:" + e);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                }
                                break;
                            case 2:
                                try {
                                    utils.enableSpecificKeyPress(false, packageName, 1015, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.SHORT_PRESS);
                                    if (!KeyMappingPolicyMDMUtils.isPttLongPressEnabled() && !KeyMappingPolicyMDMUtils.isPttKeyEnabled()) {
                                        utils.applyActiveKeyPolicy(false);
                                    }
                                } catch (SecurityException e) {
                                    AppLog.error(MDM_TAG, "SecurityException:" + e);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                }
                                break;
                            case 3:
                                try {
                                    utils.enableSpecificKeyPress(false, packageName, 1015, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.LONG_PRESS);
                                    if (!KeyMappingPolicyMDMUtils.isPttLongPressEnabled() && !KeyMappingPolicyMDMUtils.isPttKeyEnabled()) {
                                        utils.applyActiveKeyPolicy(false);
                                    }
                                } catch (SecurityException e) {
                                    AppLog.error(MDM_TAG, "SecurityException:" + e);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                }
                                break;
                            case 4:
                                // The double press is cleared, and the double-press policies are
                                // lifted only when isSideKeyEnabled reports no side-key mapping.
                                utils.enableSpecificKeyPress(false, null, KeyEvent.KEYCODE_POWER, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.DOUBLE_PRESS);
                                if (!KeyMappingPolicyMDMUtils.isSideKeyEnabled()) {
                                    utils.enforceSideKeyDoublePressPolicies(false, null, true);
                                }
                                break;
                            case 5:
                                try {
                                    utils.enableSpecificKeyPress(false, packageName, KeyEvent.KEYCODE_HOME, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.LONG_PRESS);
                                } catch (SecurityException e) {
                                    AppLog.error(MDM_TAG, "SecurityException:" + e);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // At API level 33 or below the intent state for a key is turned off only
                        // when no single-key feature still holds it. The stored per-press package
                        // is cleared after the try block, so it happens even when the device call
                        // throws one of the caught errors.
                        AppLog.debug(MDM_TAG, "@revokeSpecificKeyMappingWithKnoxAPI");
                        switch (keyEvent.ordinal()) {
                            case 0:
                                try {
                                    if (!KeyMappingPolicyMDMUtils.isTopKeyEnabled()) {
                                        utils.systemManager.setHardKeyIntentState(0, 1079, 3, 0);
                                        utils.applyXcoverTopKeyPolicy(false);
                                    }
                                } catch (SecurityException e) {
                                    LogHelper.logThrowable("SecurityException:", e, MDM_TAG);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                }
                                utils.setTopPressKey(null);
                                break;
                            case 1:
                                try {
                                    if (!KeyMappingPolicyMDMUtils.isTopKeyEnabled()) {
                                        utils.systemManager.setHardKeyIntentState(0, 1079, 3, 0);
                                        utils.applyXcoverTopKeyPolicy(false);
                                    }
                                } catch (SecurityException e) {
                                    LogHelper.logThrowable("SecurityException:", e, MDM_TAG);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                }
                                utils.setTopLongPressKey(null);
                                break;
                            case 2:
                                try {
                                    if (!KeyMappingPolicyMDMUtils.isPttLongPressEnabled() && !KeyMappingPolicyMDMUtils.isPttKeyEnabled()) {
                                        utils.systemManager.setHardKeyIntentState(0, 1015, 3, 0);
                                        utils.applyActiveKeyPolicy(false);
                                    }
                                } catch (SecurityException e) {
                                    LogHelper.logThrowable("SecurityException:", e, MDM_TAG);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                }
                                utils.setPttPressKey(null);
                                break;
                            case 3:
                                try {
                                    if (!KeyMappingPolicyMDMUtils.isPttLongPressEnabled() && !KeyMappingPolicyMDMUtils.isPttKeyEnabled()) {
                                        utils.systemManager.setHardKeyIntentState(0, 1015, 3, 0);
                                        utils.applyActiveKeyPolicy(false);
                                    }
                                } catch (SecurityException e) {
                                    LogHelper.logThrowable("SecurityException:", e, MDM_TAG);
                                } catch (NoSuchMethodError e) {
                                    AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                }
                                KeyMappingPolicyMDMUtils.setPttLongPressKey(null);
                                break;
                            // On this path the side-key double press is undone by
                            // enforceSideKeyDoublePressPolicies alone, and a home-key long press
                            // falls to default with no step.
                            case 4:
                                utils.enforceSideKeyDoublePressPolicies(false, null, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // The current list is read without a null check on policy, so this method needs a non-null
        // current policy. The subtitle is the device-policy one because the list is processed only
        // for DO or WPCOD callers.
        List<KeyMappingConfiguration> keyMappingConfigs = policy.getKeyMappingConfigs();

        Context ctx = DeviceInfo.getContext();
        Resources res = ctx.getResources();
        String policyTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlKeyMappingGenericIsControlled");
        String subtitle = res.getString(R.string.device_policies_title);

        StringBuilder errorMessage = new StringBuilder();
        boolean flag;
        // A non-empty list is processed entry by entry; an empty or null list falls to the else
        // branch further down, which reports according to isGenericPolicyEnabled and revokes all
        // key mapping.
        if (keyMappingConfigs != null && keyMappingConfigs.size() > 0) {
            boolean result = true;
            flag = false;
            for (KeyMappingConfiguration keyMappingConfig : keyMappingConfigs) {
                if (keyMappingConfig.getKeyEvent() != null) {
                    AppLog.debug(TAG, "@checkSupportForSpecificKey");

                    boolean ignore = false;
                    // Pre-check for entries the device cannot take. A side-key double press below
                    // API level 33, and every home-key long press, are written to errorMessage
                    // with the -6 text and skipped without making result false.
                    switch (keyMappingConfig.getKeyEvent()) {
                        case SIDE_KEY_DOUBLE_PRESS:
                            if (DeviceInfo.getApiLevel() < 33) {
                                // The first entry has no separator, later not-supported entries
                                // are joined with ";  ", and the empty and invalid package entries
                                // further down use ",". Example: a home-key long press for pkg.one
                                // gives "HOME_KEY_LONG_PRESS : pkg.one " plus the -6 text, and a
                                // later entry with an empty name adds a comma, its event name and
                                // the empty-name text.
                                if (errorMessage.length() == 0) {
                                    errorMessage.append(keyMappingConfig.getKeyEvent().toString()).append(" : ").append(keyMappingConfig.getPackageName()).append(" ").append(KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(-6));
                                } else {
                                    errorMessage.append(";  ").append(keyMappingConfig.getKeyEvent().toString()).append(" : ").append(keyMappingConfig.getPackageName()).append(" ").append(KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(-6));
                                }
                                ignore = true;
                            }
                            break;
                        case HOME_KEY_LONG_PRESS:
                            ignore = true;
                            if (errorMessage.length() == 0) {
                                errorMessage.append(keyMappingConfig.getKeyEvent().toString()).append(" : ").append(keyMappingConfig.getPackageName()).append(" ").append(KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(-6));
                            } else {
                                errorMessage.append(";  ").append(keyMappingConfig.getKeyEvent().toString()).append(" : ").append(keyMappingConfig.getPackageName()).append(" ").append(KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(-6));
                            }
                            break;
                        default:
                            break;
                    }

                    if (ignore) {
                        continue;
                    }

                    // An empty or null package name is a hard error: text is added and result
                    // turns false, but later entries are still processed.
                    if (TextUtils.isEmpty(keyMappingConfig.getPackageName())) {
                        if (errorMessage.length() == 0) {
                            errorMessage.append(keyMappingConfig.getKeyEvent().toString());
                        } else {
                            errorMessage.append(",").append(keyMappingConfig.getKeyEvent().toString());
                        }
                        errorMessage.append(" : ").append(keyMappingConfig.getPackageName()).append(" App package name is empty! \n");
                        result = false;
                    } else if (ProfileParserUtils.isValidPackageOrComponentName(keyMappingConfig.getPackageName())) {
                        KeyMappingConfiguration.KEY_EVENT keyEvent = keyMappingConfig.getKeyEvent();
                        String packageName = keyMappingConfig.getPackageName();
                        AppLog.debug(MDM_TAG, "@enableSpecificKeyMapping");
                        int ret;
                        // Above API level 33, keys 1079 and 1015 and the side key have the press
                        // enabled through enableSpecificKeyPress and the key-level policy applied.
                        // If the single-key feature already holds that key (isTopKeyEnabled,
                        // either PTT check, or isSideKeyEnabled), the entry is left alone and
                        // counts as 0. A device lacking the key gives -6.
                        if (DeviceInfo.getApiLevel() > 33) {
                            AppLog.debug(MDM_TAG, "@enableSpecificKeyMappingWithKnoxV2API");
                            switch (keyEvent.ordinal()) {
                                case 0:
                                    if (KeyCharacterMap.deviceHasKey(1079)) {
                                        if (!KeyMappingPolicyMDMUtils.isTopKeyEnabled()) {
                                            ret = utils.enableSpecificKeyPress(true, packageName, 1079, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.SHORT_PRESS);
                                            utils.applyXcoverTopKeyPolicy(true);
                                        } else {
                                            ret = 0;
                                        }
                                    } else {
                                        ret = -6;
                                    }
                                    break;
                                case 1:
                                    if (KeyCharacterMap.deviceHasKey(1079)) {
                                        if (!KeyMappingPolicyMDMUtils.isTopKeyEnabled()) {
                                            ret = utils.enableSpecificKeyPress(true, packageName, 1079, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.LONG_PRESS);
                                            utils.applyXcoverTopKeyPolicy(true);
                                        } else {
                                            ret = 0;
                                        }
                                    } else {
                                        ret = -6;
                                    }
                                    break;
                                case 2:
                                    if (KeyCharacterMap.deviceHasKey(1015)) {
                                        if (!KeyMappingPolicyMDMUtils.isPttLongPressEnabled() && !KeyMappingPolicyMDMUtils.isPttKeyEnabled()) {
                                            ret = utils.enableSpecificKeyPress(true, packageName, 1015, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.SHORT_PRESS);
                                            utils.applyActiveKeyPolicy(true);
                                        } else {
                                            ret = 0;
                                        }
                                    } else {
                                        ret = -6;
                                    }
                                    break;
                                case 3:
                                    if (KeyCharacterMap.deviceHasKey(1015)) {
                                        if (!KeyMappingPolicyMDMUtils.isPttLongPressEnabled() && !KeyMappingPolicyMDMUtils.isPttKeyEnabled()) {
                                            ret = utils.enableSpecificKeyPress(true, packageName, 1015, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.LONG_PRESS);
                                            utils.applyActiveKeyPolicy(true);
                                        } else {
                                            ret = 0;
                                        }
                                    } else {
                                        ret = -6;
                                    }
                                    break;
                                case 4:
                                    if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_POWER)) {
                                        if (!KeyMappingPolicyMDMUtils.isSideKeyEnabled()) {
                                            ret = utils.enableSpecificKeyPress(true, packageName, KeyEvent.KEYCODE_POWER, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.DOUBLE_PRESS);
                                            utils.enforceSideKeyDoublePressPolicies(true, null, true);
                                        } else {
                                            ret = 0;
                                        }
                                    } else {
                                        ret = -6;
                                    }
                                    break;
                                case 5:
                                    ret = utils.enableSpecificKeyPress(true, packageName, KeyEvent.KEYCODE_HOME, KeyMappingPolicyMDMUtils.KEY_PRESS_TYPE.LONG_PRESS);
                                    break;
                                default:
                                    ret = 0;
                                    break;
                            }
                        } else {
                            // At API level 33 or below the intent state for the key is turned on
                            // only when no single-key feature already holds it, yet the entry's
                            // package is stored either way as the per-press target. A
                            // SecurityException gives -1 and a NoSuchMethodError -6, and ret
                            // starts at 0 so the already-held case counts as success.
                            AppLog.debug(MDM_TAG, "@enableSpecificKeyMapping");
                            switch (keyEvent.ordinal()) {
                                case 0:
                                    ret = 0;
                                    try {
                                        if (KeyCharacterMap.deviceHasKey(1079)) {
                                            if (!KeyMappingPolicyMDMUtils.isTopKeyEnabled()) {
                                                ret = utils.systemManager.setHardKeyIntentState(1, 1079, 3, 1);
                                                utils.applyXcoverTopKeyPolicy(true);
                                            }
                                            utils.setTopPressKey(packageName);
                                        } else {
                                            ret = -6;
                                        }
                                    } catch (SecurityException e) {
                                        AppLog.error(MDM_TAG, "SecurityException:" + e);
                                        ret = -1;
                                    } catch (NoSuchMethodError e) {
                                        AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                        ret = -6;
                                    }
                                    break;
                                case 1:
                                    ret = 0;
                                    try {
                                        if (KeyCharacterMap.deviceHasKey(1079)) {
                                            if (!KeyMappingPolicyMDMUtils.isTopKeyEnabled()) {
                                                ret = utils.systemManager.setHardKeyIntentState(1, 1079, 3, 1);
                                                utils.applyXcoverTopKeyPolicy(true);
                                            }
                                            utils.setTopLongPressKey(packageName);
                                        } else {
                                            ret = -6;
                                        }
                                    } catch (SecurityException e) {
                                        AppLog.error(MDM_TAG, "SecurityException:" + e);
                                        ret = -1;
                                    } catch (NoSuchMethodError e) {
                                        AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                        ret = -6;
                                    }
                                    break;
                                case 2:
                                    ret = 0;
                                    try {
                                        if (KeyCharacterMap.deviceHasKey(1015)) {
                                            if (!KeyMappingPolicyMDMUtils.isPttLongPressEnabled() && !KeyMappingPolicyMDMUtils.isPttKeyEnabled()) {
                                                ret = utils.systemManager.setHardKeyIntentState(1, 1015, 3, 1);
                                                utils.applyActiveKeyPolicy(true);
                                            }
                                            utils.setPttPressKey(packageName);
                                        } else {
                                            ret = -6;
                                        }
                                    } catch (SecurityException e) {
                                        AppLog.error(MDM_TAG, "SecurityException:" + e);
                                        ret = -1;
                                    } catch (NoSuchMethodError e) {
                                        AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                        ret = -6;
                                    }
                                    break;
                                case 3:
                                    ret = 0;
                                    try {
                                        if (KeyCharacterMap.deviceHasKey(1015)) {
                                            if (!KeyMappingPolicyMDMUtils.isPttLongPressEnabled() && !KeyMappingPolicyMDMUtils.isPttKeyEnabled()) {
                                                ret = utils.systemManager.setHardKeyIntentState(1, 1015, 3, 1);
                                                utils.applyActiveKeyPolicy(true);
                                            }
                                            KeyMappingPolicyMDMUtils.setPttLongPressKey(packageName);
                                        } else {
                                            ret = -6;
                                        }
                                    } catch (SecurityException e) {
                                        AppLog.error(MDM_TAG, "SecurityException:" + e);
                                        ret = -1;
                                    } catch (NoSuchMethodError e) {
                                        AppLog.errorWithException(MDM_TAG, e.getMessage(), e);
                                        ret = -6;
                                    }
                                    break;
                                case 4:
                                    // This branch checks EnterpriseDeviceManager.getAPILevel() and
                                    // gives 14001 below 33, which the result switch treats like
                                    // -6. Otherwise the double-press policy is enforced with the
                                    // entry's package.
                                    if (EnterpriseDeviceManager.getAPILevel() < 33) {
                                        ret = 14001;
                                    } else if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_POWER)) {
                                        ret = utils.enforceSideKeyDoublePressPolicies(true, packageName, false);
                                    } else {
                                        AppLog.debug(MDM_TAG, "SIDE_KEY_DOUBLE_PRESS Not support !!");
                                        ret = -6;
                                    }
                                    break;
                                case 5:
                                    AppLog.debug(MDM_TAG, "HOME_KEY_LONG_PRESS Not support !!");
                                    ret = -6;
                                    break;
                                default:
                                    ret = 0;
                                    break;
                            }
                        }
                        // Per-entry classification: 0 sets flag unless the entry is a side-key
                        // double press, and -6 and 14001 add their text but leave result true. -50
                        // and -46 add their own text and fail the list. Any other code is reported
                        // with the -1 text and fails. Example: ret 12 appends the ERROR_MESSAGES
                        // text for -1.
                        switch (ret) {
                            case 0:
                                if (keyMappingConfig.getKeyEvent()
                                        != KeyMappingConfiguration.KEY_EVENT.SIDE_KEY_DOUBLE_PRESS) {
                                    flag = true;
                                }
                                break;
                            case -6:
                            case 14001:
                                appendKeyEventStatus(errorMessage, keyMappingConfig, ret);
                                break;
                            case -50:
                            case -46:
                                appendKeyEventStatus(errorMessage, keyMappingConfig, ret);
                                result = false;
                                break;
                            default:
                                appendKeyEventStatus(errorMessage, keyMappingConfig, -1);
                                result = false;
                                break;
                        }
                    } else {
                        AppLog.error(TAG, "Invalid package name or component name:" + keyMappingConfig.getPackageName());
                        if (errorMessage.length() == 0) {
                            errorMessage.append(keyMappingConfig.getKeyEvent().toString());
                        } else {
                            errorMessage.append(",").append(keyMappingConfig.getKeyEvent().toString());
                        }

                        errorMessage.append(" : ").append(keyMappingConfig.getPackageName()).append(" Package name is invalid! \n");
                        result = false;
                    }
                } else {
                    // An entry with no key event is written as "Null" with its package name and
                    // fails the list; this check comes before anything else uses the event.
                    if (errorMessage.length() == 0) {
                        errorMessage.append("Null").append(" : ");
                    } else {
                        errorMessage.append(",Null").append(" : ");
                    }

                    errorMessage.append(keyMappingConfig.getPackageName()).append(" KeyEvent is null! \n");
                    result = false;
                }
            }
            // Final message: no text means plain success. Text with result still true, as when
            // only not-supported entries were met, gives a success carrying the text in brackets;
            // otherwise the report fails and status is set. Example: a list holding only a
            // home-key long press gives a success whose bracket holds the -6 text for it.
            String message;
            if (errorMessage.toString().isEmpty()) {
                LogHelper.logReport(TAG, "@applyKeyMappingPolicy - success", report, 1, true);
                message = res.getString(R.string.policy_success, policyTitle, subtitle);
                message = ProfileParserUtils.formatBracketed(message, 0, null);
                report.setMessage(message);
            } else {
                AppLog.debug(TAG, "@applyKeyMappingPolicy - failed");
                if (result) {
                    report.setReportStatus(1);
                    report.setPolicyStatus(true);
                    message = res.getString(R.string.policy_success, policyTitle, subtitle);
                } else {
                    report.setReportStatus(2);
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    report.setPolicyStatus(false);
                    message = res.getString(R.string.policy_failure, policyTitle, subtitle);
                }
                message = ProfileParserUtils.formatBracketed(message, 0, errorMessage.toString());
                report.setMessage(message);
            }
        } else {
            AppLog.debug(TAG, "applyKeyMappingPolicy -policy enabled but no data");
            String message;
            String errorDetail;
            // An empty list while isGenericPolicyEnabled is true is a failure with "No key mapping
            // configuration"; with the generic policy off it is a plain success. Either way flag
            // is false and revokeKeyMapping removes all mappings after the message is set.
            if (policy.isGenericPolicyEnabled()) {
                errorMessage.append("No key mapping configuration");
                report.setReportStatus(2);
                report.setPolicyStatus(false);
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                message = res.getString(R.string.policy_failure, policyTitle, subtitle);
                errorDetail = errorMessage.toString();
            } else {
                report.setReportStatus(1);
                report.setPolicyStatus(true);
                message = res.getString(R.string.policy_success, policyTitle, subtitle);
                errorDetail = null;
            }
            flag = false;

            message = ProfileParserUtils.formatBracketed(message, 0, errorDetail);
            report.setMessage(message);
            utils.revokeKeyMapping();
        }

        // Enable flag 1 is set only when at least one entry other than a side-key double press
        // reached ret 0; nothing in this method clears it.
        if (flag) {
            utils.updateEnableFlags(1, true);
        }
    }

    /**
     * Runs the generic-list operation and stores its entry under
     * doDevControlKeyMappingGenericIsControlled. The callers in this file reach it only for DO or
     * WPCOD targets, and a WPCOD target gets the unsupported-mode entry without reading
     * operations. The switch needs a non-null operation for that key.
     */
    public final void applyKeyMappingPolicy() {
        AppLog.debug(TAG, "@applyKeyMappingPolicy");
        KPUConstants.OPERATION op = operations.get("doDevControlKeyMappingGenericIsControlled");
        KeyReport report = new KeyReport();

        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.debug(TAG, "@applyKeyMappingPolicy - WPCOD not supported");
            reportUnsupportedMode(targetMode, "doDevControlKeyMappingGenericIsControlled", report);
        } else {
            switch (op) {
                case APPLY: {
                    AppLog.debug(TAG, "@applyKeyMappingPolicy - apply...");

                    applyGenericKeyMappingPolicy(report);

                    // After the generic list the service is adjusted only at API level 33 or
                    // below; above that level this step leaves it alone.
                    if (DeviceInfo.getApiLevel() <= 33) {
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }
                    }
                    break;
                }

                case REVOKE:
                    AppLog.debug(TAG, "@applyKeyMappingPolicy - revoking...");
                    Context ctxReport = DeviceInfo.getContext();
                    Resources resReport = ctxReport.getResources();
                    String policyTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlKeyMappingGenericIsControlled");
                    String subtitle = resReport.getString(R.string.device_policies_title);

                    // revokeKeyMapping removes the generic mappings. 0 and -6 both give a plain
                    // success without detail, and any other value gives a failure without detail
                    // that sets status.
                    int ret = utils.revokeKeyMapping();

                    if (DeviceInfo.getApiLevel() <= 33) {
                        if (!KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                            AppLog.debug(TAG, "Stopping service");
                            utils.stopKeyMappingService();
                        } else {
                            this.utils.startKeyMappingService();
                        }
                    }

                    String message;
                    switch (ret) {
                        case 0:
                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            message = resReport.getString(R.string.policy_success, policyTitle, subtitle);
                            message = ProfileParserUtils.formatBracketed(message, 0, null);
                            report.setMessage(message);
                            break;

                        case -6:
                            report.setReportStatus(1);
                            report.setPolicyStatus(true);

                            message = resReport.getString(R.string.policy_success, policyTitle, subtitle);
                            message = ProfileParserUtils.formatBracketed(message, 0, null);
                            report.setMessage(message);
                            break;

                        default:
                            report.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                            message = resReport.getString(R.string.policy_failure, policyTitle, subtitle);
                            message = ProfileParserUtils.formatBracketed(message, 0, null);
                            report.setMessage(message);
                            break;
                    }

                    break;

                case IDLE:
                    AppLog.debug(TAG, "@applyKeyMappingPolicy - Idle, do nothing...");
                    // IDLE at API level 33 or below keeps the stored entry; above it the list is
                    // re-applied on every pass, as the PTT key is.
                    if (DeviceInfo.getApiLevel() <= 33) {
                        report = categoryReport.getKeyReport("doDevControlKeyMappingGenericIsControlled");
                    } else {
                        applyGenericKeyMappingPolicy(report);
                    }
                    break;
            }
            // Written for every non-WPCOD outcome, including the IDLE reuse.
            categoryReport.setKeyReport("doDevControlKeyMappingGenericIsControlled", report);
        }
    }

    /**
     * Marks a key as not a failure, stores the version-not-supported message for mode under key
     * and saves the category at once. The hasChanges checks search stored messages for this text,
     * built from the same resource with "DO" or "PO", to decide what to re-apply on a higher API
     * level.
     */
    public final void reportUnsupportedVersion(String mode, String key, KeyReport report) {
        Context context = DeviceInfo.getContext();
        Resources resources = context.getResources();

        report.setPolicyStatus(true);
        report.setReportStatus(1);

        LogHelper.reportMessage(resources, R.string.error_policy_mode_knox_version_not_supported, new Object[]{mode}, 0, null, report);
        categoryReport.setKeyReport(key, report);
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Appends "EVENT : package text" for one entry, with ";  " before it when errorMessage already
     * has content, and returns the same builder. The entry's key event must be non-null. Example:
     * an empty builder, a side-key double press for pkg.one and ret -6 give "SIDE_KEY_DOUBLE_PRESS
     * : pkg.one " followed by the ERROR_MESSAGES text for -6.
     */
    public final StringBuilder appendKeyEventStatus(StringBuilder errorMessage, KeyMappingConfiguration config, int ret) {
        if (errorMessage.length() == 0) {
            errorMessage.append(config.getKeyEvent().toString());
        } else {
            errorMessage.append(";  ").append(config.getKeyEvent().toString());
        }

        errorMessage.append(" : ").append(config.getPackageName()).append(" ").append(KeyMappingPolicyMDMUtils.ERROR_MESSAGES.get(ret));
        return errorMessage;
    }
}
