/*
 * Applies the general restriction category of an owner policy through an MDM helper and records
 * the outcome of each key in a shared category report. onResult takes the restriction section out
 * of the current and fallback owner policies and passes both to generateDecisionMapping with the
 * report. onFinish then reads one operation per key from the operations map. In device-owner or
 * WPCOD mode it runs its own keys in a fixed order, and for every mode that passes the permission
 * check it hands the remaining keys to three sub-appliers that share its map, report, mode, helper
 * and policy. reportFailure marks the whole category as failed, while reportSuccess never clears
 * that mark. hasChanges adds a profile-owner bluetooth drift check, and setPolicyTargetMode picks
 * which API keys the category covers.
 */
package app.kpu.policy.apply;

import android.content.res.Resources;
import android.os.Build;
import android.os.UserHandle;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;
import com.samsung.android.knox.kpu.demo.R;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.util.LogHelper;
import app.kpu.policy.BasePolicyApplier;
import app.kpu.policy.MdmUtils;
import app.profile.parser.ProfileParserUtils;

/**
 * Coordinates the restriction category. Its own keys are handled inline, and the rest are
 * delegated to the common, connection and USB/SD-card sub-appliers in that order.
 */
public class RestrictionPolicyApplier extends BasePolicyApplier {
    /**
     * Created in onFinish from targetMode when still null, then passed to every sub-applier so
     * they all issue calls through the same helper. It is not created in hasChanges, which builds
     * its own helper on the sub-applier instead.
     */
    public RestrictionPolicyMdmUtils mdmUtils;
    /**
     * Stays null when onResult gets no current policy.
     */
    public RestrictionPolicy restrictionPolicy = null;
    /**
     * Reset on every onResult, so a missing fallback argument leaves it null. It only feeds
     * generateDecisionMapping here.
     */
    public RestrictionPolicy fallbackPolicy = null;

    /**
     * Takes in new policy data. It extracts the restriction sections, lets generateDecisionMapping
     * work on them with the category report, and clears any earlier missing-permission entry.
     */
    @Override
    public void onResult(Object currentPolicy, Object fallbackPolicy) {
        AppLog.info("RestrictionPolicyApplier", "@setPolicyData");
        // Both fields are cleared first so that a null argument cannot leave the policy from an
        // earlier call in place.
        this.restrictionPolicy = null;
        this.fallbackPolicy = null;
        // The casts need both arguments to be BaseOwnerPolicy instances. Any other non-null type
        // throws ClassCastException.
        if (currentPolicy != null) this.restrictionPolicy = ((BaseOwnerPolicy)currentPolicy).getRestrictionPolicy();
        if (fallbackPolicy != null) this.fallbackPolicy = ((BaseOwnerPolicy)fallbackPolicy).getRestrictionPolicy();
        generateDecisionMapping(this.restrictionPolicy, this.fallbackPolicy, this.categoryReport);

        // "doRestrictions" is only written by onFinish when the permission check fails. Removing
        // it here and saving right away keeps a stale permission error from being shown next to
        // the new data.
        if (this.categoryReport.getKeyReport("doRestrictions") != null) {
            this.categoryReport.removeKeyFromReport("doRestrictions");
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }
        AppLog.info("RestrictionPolicyApplier", "@setPolicyData - set");
    }

    /**
     * Runs the decided operations against the device and always ends by saving the category report
     * with the resulting status, whether or not permissions were present.
     */
    @Override
    public void onFinish() {
        AppLog.info("RestrictionPolicyApplier", "@apply");
        // Lazy creation ties the helper to the target mode set before the first onFinish. A later
        // mode change does not rebuild it.
        if (this.mdmUtils == null) this.mdmUtils = new RestrictionPolicyMdmUtils(this.targetMode);
        // Without the owner permissions no MDM call is made at all. The category is then reported
        // as a single "doRestrictions" failure in the else branch.
        if (this.checkOwnerPermissions()) {
            // Only the keys from here to the end of this block are device-owner keys handled
            // directly. In profile-owner mode the whole block is skipped, and only the
            // sub-appliers below run.
            if (this.isDoOrWpcodMode()) {
                // The map is expected to hold an entry for this key. A missing entry gives null,
                // and calling ordinal() on it throws.
                OPERATION doRestrictionDevModeOperation = this.operations.get("doRestrictionDevMode");
                KeyReport doRestrictionDevModeKeyReport = new KeyReport();
                Resources resources = DeviceInfo.getContext().getResources();

                String apiName = ReportManager.getInstance().getTitleForApiKey("doRestrictionDevMode");
                String policyCategory = resources.getString(R.string.device_policies_title);
                int res = 0;
                // Each key block switches on the ordinal, as its logs show: 1 applies the policy
                // value, 2 is idle, and 3 revokes by calling the helper with a fixed value. Any
                // other ordinal matches no case, so the fresh empty KeyReport is stored for the
                // key unchanged.
                switch (doRestrictionDevModeOperation.ordinal()) {
                    case 1:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowDeveloperMode", "apply");
                        // The apply branch needs restrictionPolicy to be non-null. onResult
                        // leaves it null when no current policy was given, and this call would
                        // then throw.
                        boolean allowDeveloperMode = this.restrictionPolicy.isAllowDeveloperMode();
                        // The helper returns 0 on success. For example, a policy with developer
                        // mode disallowed calls allowDeveloperMode(false), and a result of 0 leads
                        // to reportSuccess with report status 1.
                        res = this.mdmUtils.allowDeveloperMode(allowDeveloperMode);
                        if (0 != res) {
                            AppLog.info("RestrictionPolicyApplier", "@allowDeveloperMode - failed");
                            // A non-zero result r is turned into a label through errorNames.get(r)
                            // for the message. The error code argument is 0 in every call in this
                            // class.
                            reportFailure(doRestrictionDevModeKeyReport, apiName, policyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(res));
                            break;
                        }
                        reportSuccess(doRestrictionDevModeKeyReport, apiName, policyCategory, 0, null);
                        break;
                    case 2:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowDeveloperMode", "idle");
                        // Idle makes no device call and keeps whatever report the key already has.
                        // If the category report has none, the variable becomes null and the null
                        // check below skips storing it.
                        doRestrictionDevModeKeyReport = this.categoryReport.getKeyReport("doRestrictionDevMode");
                        break;
                    case 3:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowDeveloperMode", "revoke");
                        // Revoke ignores the policy value and passes true. It therefore does not
                        // read restrictionPolicy and works even when onResult got no current
                        // policy.
                        res = this.mdmUtils.allowDeveloperMode(true);
                        if (0 != res) {
                            reportFailure(doRestrictionDevModeKeyReport, apiName, policyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(res));
                            break;
                        }
                        reportSuccess(doRestrictionDevModeKeyReport, apiName, policyCategory, 0, null);
                        break;
                }

                // Only the idle branch can leave the variable null. Apply, revoke and unmatched
                // ordinals all store a non-null report.
                if (doRestrictionDevModeKeyReport != null) this.categoryReport.setKeyReport("doRestrictionDevMode", doRestrictionDevModeKeyReport);

                OPERATION doRestrictionPowerSaverOperation = this.operations.get("doRestrictionPowerSaver");
                KeyReport doRestrictionPowerSaverKeyReport = new KeyReport();
                Resources doRestrictionPowerSaverResources = DeviceInfo.getContext().getResources();
                String doRestrictionPowerSaverApiName = ReportManager.getInstance().getTitleForApiKey("doRestrictionPowerSaver");
                String doRestrictionPowerSaverPolicyCategory = doRestrictionPowerSaverResources.getString(R.string.device_policies_title);
                int doRestrictionPowerSaverRes = 0;

                // Same apply, idle and revoke pattern as developer mode, for the power saver
                // setting.
                switch (doRestrictionPowerSaverOperation.ordinal()) {
                    case 1:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowPowerSavingMode", "apply");
                        // Like developer mode, the apply branch reads restrictionPolicy, so a null
                        // policy throws here. The same holds for every apply branch below.
                        boolean allowPowerSaver = this.restrictionPolicy.isAllowPowerSaver();
                        doRestrictionPowerSaverRes = this.mdmUtils.allowPowerSavingMode(allowPowerSaver);
                        if (0 != doRestrictionPowerSaverRes) {
                            AppLog.info("RestrictionPolicyApplier", "@allowPowerSavingMode - failed");
                            reportFailure(doRestrictionPowerSaverKeyReport, doRestrictionPowerSaverApiName, doRestrictionPowerSaverPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doRestrictionPowerSaverRes));
                            break;
                        }
                        reportSuccess(doRestrictionPowerSaverKeyReport, doRestrictionPowerSaverApiName, doRestrictionPowerSaverPolicyCategory, 0, null);
                        break;
                    case 2:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowPowerSavingMode", "idle");
                        doRestrictionPowerSaverKeyReport = this.categoryReport.getKeyReport("doRestrictionPowerSaver");
                        break;
                    case 3:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowPowerSavingMode", "revoke");
                        doRestrictionPowerSaverRes = this.mdmUtils.allowPowerSavingMode(true);
                        if (0 != doRestrictionPowerSaverRes) {
                            reportFailure(doRestrictionPowerSaverKeyReport, doRestrictionPowerSaverApiName, doRestrictionPowerSaverPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doRestrictionPowerSaverRes));
                            break;
                        }
                        reportSuccess(doRestrictionPowerSaverKeyReport, doRestrictionPowerSaverApiName, doRestrictionPowerSaverPolicyCategory, 0, null);
                        break;
                }

                // Results are written back key by key, so a failure in a later block still leaves
                // the reports of the earlier keys in the category report.
                if (doRestrictionPowerSaverKeyReport != null) this.categoryReport.setKeyReport("doRestrictionPowerSaver", doRestrictionPowerSaverKeyReport);

                OPERATION doRestrictionDataSaverOperation = this.operations.get("doRestrictionDataSaver");
                KeyReport doRestrictionDataSaverKeyReport = new KeyReport();
                Resources doRestrictionDataSaverResources = DeviceInfo.getContext().getResources();
                String doRestrictionDataSaverApiName = ReportManager.getInstance().getTitleForApiKey("doRestrictionDataSaver");
                String doRestrictionDataSaverPolicyCategory = doRestrictionDataSaverResources.getString(R.string.device_policies_title);
                int doRestrictionDataSaverRes = 0;

                // Same pattern for data saving, with revoke passing true.
                switch (doRestrictionDataSaverOperation.ordinal()) {
                    case 1:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowDataSaving", "apply");
                        boolean allowDataSaver = this.restrictionPolicy.isAllowDataSaver();
                        doRestrictionDataSaverRes = this.mdmUtils.allowDataSaving(allowDataSaver);
                        if (0 != doRestrictionDataSaverRes) {
                            AppLog.info("RestrictionPolicyApplier", "@allowDataSaving - failed");
                            reportFailure(doRestrictionDataSaverKeyReport, doRestrictionDataSaverApiName, doRestrictionDataSaverPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doRestrictionDataSaverRes));
                            break;
                        }
                        reportSuccess(doRestrictionDataSaverKeyReport, doRestrictionDataSaverApiName, doRestrictionDataSaverPolicyCategory, 0, null);
                        break;
                    case 2:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowDataSaving", "idle");
                        doRestrictionDataSaverKeyReport = this.categoryReport.getKeyReport("doRestrictionDataSaver");
                        break;
                    case 3:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowDataSaving", "revoke");
                        doRestrictionDataSaverRes = this.mdmUtils.allowDataSaving(true);
                        if (0 != doRestrictionDataSaverRes) {
                            reportFailure(doRestrictionDataSaverKeyReport, doRestrictionDataSaverApiName, doRestrictionDataSaverPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doRestrictionDataSaverRes));
                            break;
                        }
                        reportSuccess(doRestrictionDataSaverKeyReport, doRestrictionDataSaverApiName, doRestrictionDataSaverPolicyCategory, 0, null);
                        break;
                }

                if (doRestrictionDataSaverKeyReport != null) this.categoryReport.setKeyReport("doRestrictionDataSaver", doRestrictionDataSaverKeyReport);

                OPERATION doRestrictionSettingOperation = this.operations.get("doRestrictionSetting");
                KeyReport doRestrictionSettingKeyReport = new KeyReport();
                Resources doRestrictionSettingResources = DeviceInfo.getContext().getResources();
                String doRestrictionSettingApiName = ReportManager.getInstance().getTitleForApiKey("doRestrictionSetting");
                String doRestrictionSettingPolicyCategory = doRestrictionSettingResources.getString(R.string.device_policies_title);
                int doRestrictionSettingRes = 0;

                // Same pattern for settings changes, with revoke passing true.
                switch (doRestrictionSettingOperation.ordinal()) {
                    case 1:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowSettingsChanges", "apply");
                        boolean allowSetting = this.restrictionPolicy.isAllowSetting();
                        doRestrictionSettingRes = this.mdmUtils.allowSettingsChanges(allowSetting);
                        if (0 != doRestrictionSettingRes) {
                            AppLog.info("RestrictionPolicyApplier", "@allowSettingsChanges - failed");
                            reportFailure(doRestrictionSettingKeyReport, doRestrictionSettingApiName, doRestrictionSettingPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doRestrictionSettingRes));
                            break;
                        }
                        reportSuccess(doRestrictionSettingKeyReport, doRestrictionSettingApiName, doRestrictionSettingPolicyCategory, 0, null);
                        break;
                    case 2:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowSettingsChanges", "idle");
                        doRestrictionSettingKeyReport = this.categoryReport.getKeyReport("doRestrictionSetting");
                        break;
                    case 3:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowSettingsChanges", "revoke");
                        doRestrictionSettingRes = this.mdmUtils.allowSettingsChanges(true);
                        if (0 != doRestrictionSettingRes) {
                            reportFailure(doRestrictionSettingKeyReport, doRestrictionSettingApiName, doRestrictionSettingPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doRestrictionSettingRes));
                            break;
                        }
                        reportSuccess(doRestrictionSettingKeyReport, doRestrictionSettingApiName, doRestrictionSettingPolicyCategory, 0, null);
                        break;
                }

                if (doRestrictionSettingKeyReport != null) this.categoryReport.setKeyReport("doRestrictionSetting", doRestrictionSettingKeyReport);

                // The backup report and its message parts are prepared before the mode check, but
                // they are only used in the non-WPCOD branch.
                KeyReport doRestrictionBackuponGoogleServer = new KeyReport();
                Resources doRestrictionBackuponGoogleServerResources = DeviceInfo.getContext().getResources();
                String doRestrictionBackuponGoogleServerApiName = ReportManager.getInstance().getTitleForApiKey("doRestrictionBackuponGoogleServer");
                String doRestrictionBackuponGoogleServerPolicyCategory = doRestrictionBackuponGoogleServerResources.getString(R.string.device_policies_title);

                // In WPCOD mode the backup operation is never read and no MDM call is made.
                // reportUnsupportedMode gets the fresh report, and this method stores nothing for
                // the key in that case.
                if (this.targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                    AppLog.info("RestrictionPolicyApplier", "@allowBackup - WPCOD not supported");
                    this.reportUnsupportedMode(this.targetMode, "doRestrictionBackuponGoogleServer", doRestrictionBackuponGoogleServer);
                }

                else {
                    OPERATION operation = this.operations.get("doRestrictionBackuponGoogleServer");
                    int ex = 0;
                    // Unlike the blocks above, the revoke case here and for smart switch picks
                    // success or failure with an if/else instead of breaking early. Both forms
                    // give the same reports.
                    switch (operation.ordinal()) {
                        case 1:
                            AppLog.logWithDetail("RestrictionPolicyApplier", "allowBackup", "apply");
                            boolean backupEnabled = this.restrictionPolicy.isAllowBackup();
                            ex = this.mdmUtils.setBackup(backupEnabled);
                            if (0 != ex) {
                                AppLog.info("RestrictionPolicyApplier", "@allowBackup - failed");
                                reportFailure(doRestrictionBackuponGoogleServer, doRestrictionBackuponGoogleServerApiName, doRestrictionBackuponGoogleServerPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(ex));
                                break;
                            }
                            reportSuccess(doRestrictionBackuponGoogleServer, doRestrictionBackuponGoogleServerApiName, doRestrictionBackuponGoogleServerPolicyCategory, 0, null);
                            break;
                        case 2:
                            AppLog.logWithDetail("RestrictionPolicyApplier", "allowBackup", "idle");
                            doRestrictionBackuponGoogleServer = this.categoryReport.getKeyReport("doRestrictionBackuponGoogleServer");
                            break;
                        case 3:
                            AppLog.logWithDetail("RestrictionPolicyApplier", "allowBackup", "revoke");
                            ex = this.mdmUtils.setBackup(true);
                            if (0 == ex) reportSuccess(doRestrictionBackuponGoogleServer, doRestrictionBackuponGoogleServerApiName, doRestrictionBackuponGoogleServerPolicyCategory, 0, null);
                            else reportFailure(doRestrictionBackuponGoogleServer, doRestrictionBackuponGoogleServerApiName, doRestrictionBackuponGoogleServerPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(ex));
                            break;
                    }

                    // This store sits inside the non-WPCOD branch, so it only runs when the backup
                    // operation was actually handled.
                    if (doRestrictionBackuponGoogleServer != null) this.categoryReport.setKeyReport("doRestrictionBackuponGoogleServer", doRestrictionBackuponGoogleServer);
                }

                OPERATION doNonMarketOperation = this.operations.get("doRestrictionInstallNonGooglePlayApps");
                KeyReport doNonMarketKeyReport = new KeyReport();
                Resources doNonMarketResources = DeviceInfo.getContext().getResources();
                String doNonMarketApiName = ReportManager.getInstance().getTitleForApiKey("doRestrictionInstallNonGooglePlayApps");
                String doNonMarketPolicyCategory = doNonMarketResources.getString(R.string.device_policies_title);
                int doNonMarketRes = 0;

                // Non-market app installs follow the same pattern and run in both device-owner and
                // WPCOD modes. The policy value goes to setAllowNonMarketApps.
                switch (doNonMarketOperation.ordinal()) {
                    case 1:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowNonMarketAppAccess", "apply");
                        boolean nonMarketAppAccess = this.restrictionPolicy.isAllowNonMarketAppAccess();
                        doNonMarketRes = this.mdmUtils.setAllowNonMarketApps(nonMarketAppAccess);
                        if (0 != doNonMarketRes) {
                            AppLog.info("RestrictionPolicyApplier", "@allowNonMarketAppAccess - failed");
                            reportFailure(doNonMarketKeyReport, doNonMarketApiName, doNonMarketPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doNonMarketRes));
                            break;
                        }
                        reportSuccess(doNonMarketKeyReport, doNonMarketApiName, doNonMarketPolicyCategory, 0, null);
                        break;
                    case 2:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowNonMarketAppAccess", "idle");
                        doNonMarketKeyReport = this.categoryReport.getKeyReport("doRestrictionInstallNonGooglePlayApps");
                        break;
                    case 3:
                        AppLog.logWithDetail("RestrictionPolicyApplier", "allowNonMarketAppAccess", "revoke");
                        doNonMarketRes = this.mdmUtils.setAllowNonMarketApps(true);
                        if (0 != doNonMarketRes) {
                            reportFailure(doNonMarketKeyReport, doNonMarketApiName, doNonMarketPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doNonMarketRes));
                            break;
                        }
                        reportSuccess(doNonMarketKeyReport, doNonMarketApiName, doNonMarketPolicyCategory, 0, null);
                        break;
                }

                if (doNonMarketKeyReport != null) this.categoryReport.setKeyReport("doRestrictionInstallNonGooglePlayApps", doNonMarketKeyReport);

                // This category text comes from LogHelper instead of the Resources object the
                // other blocks use. Its title lookup is also deferred into the non-WPCOD branch.
                String smartSwitchPolicyCategory = LogHelper.getString(R.string.device_policies_title);
                OPERATION operation = this.operations.get("doRestrictionSmartSwitch");
                KeyReport keyReport = new KeyReport();
                // Smart switch is skipped in WPCOD mode in the same way as backup: the operation
                // is fetched but not read, and the report goes only to reportUnsupportedMode.
                if (this.targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                    AppLog.info("RestrictionPolicyApplier", "@allowSmartSwitch - WPCOD not supported");
                    this.reportUnsupportedMode(this.targetMode, "doRestrictionSmartSwitch", keyReport);
                }

                else {
                    String apiName1 = ReportManager.getInstance().getTitleForApiKey("doRestrictionSmartSwitch");
                    int smartSwitchRes = 0;
                    switch (operation.ordinal()) {
                        case 1:
                            AppLog.logWithDetail("RestrictionPolicyApplier", "allowSmartSwitch", "apply");
                            boolean allowSmartSwitch = this.restrictionPolicy.isAllowSmartSwitch();
                            // The policy's smart switch flag is applied through
                            // setEasyMoverRunAllowed, and a non-zero return is reported as a
                            // failure.
                            smartSwitchRes = this.mdmUtils.setEasyMoverRunAllowed(allowSmartSwitch);
                            if (0 != smartSwitchRes) {
                                AppLog.info("RestrictionPolicyApplier", "@allowSmartSwitch - failed");
                                reportFailure(keyReport, apiName1, smartSwitchPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(smartSwitchRes));
                                break;
                            }
                            reportSuccess(keyReport, apiName1, smartSwitchPolicyCategory, 0, null);
                            break;
                        case 2:
                            AppLog.logWithDetail("RestrictionPolicyApplier", "allowSmartSwitch", "idle");
                            keyReport = this.categoryReport.getKeyReport("doRestrictionSmartSwitch");
                            break;
                        case 3:
                            AppLog.logWithDetail("RestrictionPolicyApplier", "allowSmartSwitch", "revoke");
                            smartSwitchRes = this.mdmUtils.setEasyMoverRunAllowed(false);
                            if (0 == smartSwitchRes) reportSuccess(keyReport, apiName1, smartSwitchPolicyCategory, 0, null);
                            else reportFailure(keyReport, apiName1, smartSwitchPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(smartSwitchRes));
                            break;
                    }

                    if (keyReport != null) this.categoryReport.setKeyReport("doRestrictionSmartSwitch", keyReport);
                }

                OPERATION doRestrictionFactoryResetOperation = this.operations.get("doRestrictionFactoryReset");
                KeyReport doRestrictionFactoryResetKeyReport = new KeyReport();
                Resources doRestrictionFactoryResetResources = DeviceInfo.getContext().getResources();
                // Factory reset is the third key that is unsupported in WPCOD mode. In that mode
                // it gets the same unsupported-mode report with no MDM call.
                if (this.targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                    AppLog.info("RestrictionPolicyApplier", "@allowFactoryReset - WPCOD not supported");
                    this.reportUnsupportedMode(this.targetMode, "doRestrictionFactoryReset", doRestrictionFactoryResetKeyReport);
                }

                else {
                    String doRestrictionFactoryResetApiName = ReportManager.getInstance().getTitleForApiKey("doRestrictionFactoryReset");
                    String doRestrictionFactoryResetPolicyCategory = doRestrictionFactoryResetResources.getString(R.string.device_policies_title);
                    int doRestrictionFactoryResetRes = 0;

                    // On the apply path, a failure is logged through logWithDetail with "failed"
                    // rather than through AppLog.info as in the other blocks. The report it writes
                    // is the same.
                    switch (doRestrictionFactoryResetOperation.ordinal()) {
                        case 1:
                            AppLog.logWithDetail("RestrictionPolicyApplier", "allowFactoryReset", "apply");
                            boolean allowFactoryReset = this.restrictionPolicy.isAllowFactoryReset();
                            doRestrictionFactoryResetRes = this.mdmUtils.allowFactoryReset(allowFactoryReset);
                            if (0 != doRestrictionFactoryResetRes) {
                                AppLog.logWithDetail("RestrictionPolicyApplier", "allowFactoryReset", "failed");
                                reportFailure(doRestrictionFactoryResetKeyReport, doRestrictionFactoryResetApiName, doRestrictionFactoryResetPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doRestrictionFactoryResetRes));
                                break;
                            }
                            reportSuccess(doRestrictionFactoryResetKeyReport, doRestrictionFactoryResetApiName, doRestrictionFactoryResetPolicyCategory, 0, null);
                            break;
                        case 2:
                            AppLog.logWithDetail("RestrictionPolicyApplier", "allowFactoryReset", "idle");
                            doRestrictionFactoryResetKeyReport = this.categoryReport.getKeyReport("doRestrictionFactoryReset");
                            break;
                        case 3:
                            AppLog.logWithDetail("RestrictionPolicyApplier", "allowFactoryReset", "revoke");
                            doRestrictionFactoryResetRes = this.mdmUtils.allowFactoryReset(true);
                            if (0 != doRestrictionFactoryResetRes) {
                                reportFailure(doRestrictionFactoryResetKeyReport, doRestrictionFactoryResetApiName, doRestrictionFactoryResetPolicyCategory, 0, RestrictionPolicyMdmUtils.errorNames.get(doRestrictionFactoryResetRes));
                                break;
                            }
                            reportSuccess(doRestrictionFactoryResetKeyReport, doRestrictionFactoryResetApiName, doRestrictionFactoryResetPolicyCategory, 0, null);
                            break;
                    }

                    if (doRestrictionFactoryResetKeyReport != null) this.categoryReport.setKeyReport("doRestrictionFactoryReset", doRestrictionFactoryResetKeyReport);
                }
            }

            // Each sub-applier gets the current status and is read back afterwards. Because of
            // this, a failure recorded here or by an earlier sub-applier carries through to the
            // saved status, as long as the sub-appliers keep the POLICY_FAILURE value they are
            // given.
            CommonRestrictionPolicyApplier commonRestrictionPolicyApplier = new CommonRestrictionPolicyApplier(this.operations, this.status, this.categoryReport, this.targetMode, this.mdmUtils, this.restrictionPolicy);
            commonRestrictionPolicyApplier.onFinish();
            // Reading the status back is needed because the sub-applier keeps its own status
            // field. Without this line, its failures would not reach the saved report.
            this.status = commonRestrictionPolicyApplier.status;

            // The connection keys are applied after the common ones, through the same helper and
            // the same report.
            ConnectionRestrictionPolicyApplier connectionRestrictionPolicyApplier = new ConnectionRestrictionPolicyApplier(this.operations, this.status, this.categoryReport, this.targetMode, this.mdmUtils, this.restrictionPolicy);
            connectionRestrictionPolicyApplier.onFinish();
            this.status = connectionRestrictionPolicyApplier.status;

            // The USB and SD card keys run last, so their status is the one that decides the final
            // saved status.
            UsbAndSdCardRestrictionPolicyApplier usbAndSdCardRestrictionPolicyApplier = new UsbAndSdCardRestrictionPolicyApplier(this.operations, this.status, this.categoryReport, this.targetMode, this.mdmUtils, this.restrictionPolicy);
            usbAndSdCardRestrictionPolicyApplier.onFinish();
            this.status = usbAndSdCardRestrictionPolicyApplier.status;
        }

        else {
            // Permission failure path: no key is processed, and one report under "doRestrictions"
            // stands for the whole category.
            AppLog.info("RestrictionPolicyApplier", "@apply - not enough permissions");
            KeyReport keyReport = new KeyReport();
            // Report status 2 is the failed state that reportFailure also uses.
            keyReport.setReportStatus(2);
            Resources resources = DeviceInfo.getContext().getResources();
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String defaultMessage = resources.getString(R.string.error_missing_permission);
            // The listed permissions are the four added in the constructor. The localized text is
            // looked up by key, and defaultMessage is used as the fallback.
            LogHelper.setLocalizedError(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT, com.samsung.android.knox.permission.KNOX_BLUETOOTH, com.samsung.android.knox.permission.KNOX_WIFI, com.samsung.android.knox.permission.KNOX_HW_CONTROL"}, defaultMessage, 13009, keyReport);
            // onResult removes this key again when new policy data arrives.
            this.categoryReport.setKeyReport("doRestrictions", keyReport);
        }

        // Runs in both branches, so each onFinish persists the category even when every key was
        // idle.
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
    }

    /**
     * Builds the failed message from the API title and category text, then formats it with the
     * error code and error label through formatBracketed.
     */
    public void reportFailure(KeyReport report, String key, String categories, int errorCode, String exception) {
        String message = DeviceInfo.getContext().getResources().getString(R.string.policy_failure, key, categories);

        report.setReportStatus(2);
        report.setPolicyStatus(false);
        report.setMessage(ProfileParserUtils.formatBracketed(message, errorCode, exception));
        // Sets the category status to POLICY_FAILURE. Nothing in this class sets it back, so one
        // failed key marks the whole category as failed.
        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
    }

    /**
     * Marks one key as applied with report status 1 and policy status true. The category status is
     * left as it is, so an earlier failure is kept.
     */
    public void reportSuccess(KeyReport report, String key, String categories, int errorCode, String exception) {
        String message = DeviceInfo.getContext().getResources().getString(R.string.policy_success, key, categories);

        report.setReportStatus(1);
        report.setPolicyStatus(true);
        report.setMessage(ProfileParserUtils.formatBracketed(message, errorCode, null));
    }

    /**
     * Sets the category name before initializeReport is called. The permissions added here are
     * what checkOwnerPermissions is expected to check in onFinish.
     */
    public RestrictionPolicyApplier() {
        categoryName = "GENERAL_RESTRICTION_CATEGORY";
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_BLUETOOTH");
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_WIFI");
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_HW_CONTROL");
    }

    /**
     * Adds a profile-owner bluetooth check on top of the base result. This can turn an idle
     * bluetooth key into an apply when the device state no longer matches the policy.
     */
    @Override
    public boolean hasChanges() {
        boolean hasChanges = super.hasChanges();
        // The sub-applier is built only to reuse its fields for the bluetooth check. It gets
        // this.mdmUtils, which is still null if onFinish has not run yet.
        CommonRestrictionPolicyApplier commonRestrictionPolicyApplier = new CommonRestrictionPolicyApplier(this.operations, this.status, this.categoryReport, this.targetMode, this.mdmUtils, this.restrictionPolicy);
        // Profile owner bluetooth state is only rechecked on SDK 30 to 32
        if (ProfileParserUtils.isSdkAtLeast(30) && commonRestrictionPolicyApplier.targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY
                && !ProfileParserUtils.isSdkAtLeast(33)) {
            // The helper is created on the sub-applier only. this.mdmUtils stays unchanged.
            if (commonRestrictionPolicyApplier.mdmUtils == null) {
                commonRestrictionPolicyApplier.mdmUtils = new RestrictionPolicyMdmUtils(commonRestrictionPolicyApplier.targetMode);
            }
            boolean needsReapply;
            // Only an idle key is checked. A key already set to apply or revoke needs no extra
            // change.
            if (commonRestrictionPolicyApplier.operations.get("poRestrictionBluetooth") == OPERATION.IDLE) {
                // This read needs restrictionPolicy to be non-null. It is reached whenever the
                // bluetooth key is idle in this SDK range.
                boolean allowBluetooth = commonRestrictionPolicyApplier.restrictionPolicy.isAllowBluetooth();
                MdmUtils utils = commonRestrictionPolicyApplier.mdmUtils;
                needsReapply = true;
                boolean bluetoothEnabled;
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        // Reads the live bluetooth state from the Knox container configuration of
                        // the current user. Below SDK 29 the state is taken as enabled.
                        bluetoothEnabled = utils.knoxManager.getKnoxContainerManager(UserHandle.myUserId())
                                .getContainerConfigurationPolicy().isBluetoothEnabled();
                    } else {
                        bluetoothEnabled = true;
                    }
                } catch (Throwable e) {
                    // Any Throwable is logged and the state is taken as enabled. A policy that
                    // disallows bluetooth then still triggers a reapply, while one that allows it
                    // does not.
                    AppLog.errorWithException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                    bluetoothEnabled = true;
                }
                // For example, a policy with bluetooth disallowed (false) on a device that reports
                // bluetooth enabled (true) gives a mismatch. The key is then switched to APPLY,
                // and the method returns true.
                if (allowBluetooth != bluetoothEnabled) {
                    AppLog.info("CommonRestrictionPolicyApplier", "Policy needs to be reapplied for bluetooth in PO");
                    // This changes the operations map held by the sub-applier, so a later onFinish
                    // treats bluetooth as a key to apply rather than an idle one.
                    commonRestrictionPolicyApplier.operations.put("poRestrictionBluetooth", OPERATION.APPLY);
                } else {
                    needsReapply = false;
                }
            } else {
                needsReapply = false;
            }
            // OR-ing keeps a true result from the base class even when bluetooth matches.
            hasChanges |= needsReapply;
        }
        return hasChanges;
    }

    /**
     * Stores the mode and adds the API keys the category covers for it. It adds 30 keys for
     * device-owner or WPCOD mode, 6 for profile-owner mode, and none for any other mode.
     */
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        // The mode is stored before the check below, and the helper created later in onFinish uses
        // this value.
        this.targetMode = mode;
        // The list covers both the keys handled inline in onFinish and those handled by the three
        // sub-appliers. Keys that are unsupported in WPCOD mode are still listed, because onFinish
        // reports them as unsupported.
        if (this.isDoOrWpcodMode()) {
            apiNames.add("doRestrictionWifi");
            apiNames.add("doRestrictionWifiDirect");
            apiNames.add("doRestrictionCellular");
            apiNames.add("doRestrictionTetheringAllow");
            apiNames.add("doRestrictionTetheringAllowWifi");
            apiNames.add("doRestrictionTetheringAllowBt");
            apiNames.add("doRestrictionTetheringAllowUsb");
            apiNames.add("doRestrictionUsbMediaPlayer");
            apiNames.add("doRestrictionUsbHostStorage");
            apiNames.add("doRestrictionUsbExceptionList");
            apiNames.add("doRestrictionUsbDebug");
            apiNames.add("doRestrictionDevMode");
            apiNames.add("doRestrictionPowerSaver");
            apiNames.add("doRestrictionDataSaver");
            apiNames.add("doRestrictionVPN");
            apiNames.add("doRestrictionEncryptSdcard");
            apiNames.add("doRestrictionSDCardAccess");
            apiNames.add("doRestrictionVideoRecording");
            apiNames.add("doRestrictionBackuponGoogleServer");
            apiNames.add("doRestrictionInstallNonGooglePlayApps");
            apiNames.add("doRestrictionAndroidBeam");
            apiNames.add("doRestrictionUWB");
            apiNames.add("doRestrictionBt");
            apiNames.add("doRestrictionMic");
            apiNames.add("doRestrictionShareVia");
            apiNames.add("doRestrictionSetting");
            apiNames.add("doRestrictionCamera");
            apiNames.add("doRestrictionClipboard");
            apiNames.add("doRestrictionSmartSwitch");
            apiNames.add("doRestrictionFactoryReset");
        }

        else if (mode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
            // Profile-owner mode gets only these six keys. Among them, bluetooth is the one that
            // hasChanges can switch to apply.
            apiNames.add("poRestrictionBluetooth");
            apiNames.add("poRestrictionMic");
            apiNames.add("poRestrictionShareVia");
            apiNames.add("poRestrictionCamera");
            apiNames.add("poRestrictionVideoRecording");
            apiNames.add("poRestrictionClipboard");
        }
    }
}
