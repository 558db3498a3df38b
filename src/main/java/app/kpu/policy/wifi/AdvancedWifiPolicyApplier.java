/*
 * Applies, keeps or revokes the advanced Wi-Fi configuration of a device policy and records the
 * outcome in the category report. setPolicyTargetMode stores the target mode and registers the
 * single API key. onResult then loads this owner's and the other owner's advanced Wi-Fi policy and
 * builds the decision mapping. onFinish reads the operation chosen for that key and acts on it, so
 * it depends on that order: it builds the MDM helper from targetMode, reads policy when applying
 * and reads otherPolicy when revoking. Every path through onFinish ends by saving the category
 * report with the overall status.
 */
package app.kpu.policy.wifi;

import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.Map;

public class AdvancedWifiPolicyApplier extends BasePolicyApplier {
    /**
     * This owner's advanced Wi-Fi policy, cleared and reloaded on each onResult; the apply branch
     * of onFinish reads its config map.
     */
    public AdvancedWifiPolicy policy = null;
    /**
     * The other owner's policy; the revoke branch uses its config map to decide what to undo.
     */
    public AdvancedWifiPolicy otherPolicy = null;
    /**
     * Recreated on every onFinish from the current targetMode; after applyConfigs, its inputValue
     * field supplies the offending value for the invalid-roam messages.
     */
    public AdvancedWifiMdmUtils mdmUtils;
    /**
     * Looked up for the API key at the start of each permitted onFinish and inserted into every
     * success, failure and unsupported message.
     */
    public String title;

    public AdvancedWifiPolicyApplier() {
        // categoryName is assigned before initializeReport is called, and the same name is used
        // whenever the report is saved.
        categoryName = "ADVANCE_WIFI_POLICY_CATEGORY";
        initializeReport();
    }

    @Override
    public void onResult(final Object me, final Object other) {
        AppLog.info("AdvancedWifiPolicyApplier", "@setPolicyData");
        // Both fields are cleared first, so a missing owner object leaves null rather than a
        // policy from an earlier call.
        policy = null;
        otherPolicy = null;
        if (me != null)
            policy = ((BaseOwnerPolicy) me).getAdvancedWifiPolicy();
        if (other != null)
            otherPolicy = ((BaseOwnerPolicy) other).getAdvancedWifiPolicy();

        generateDecisionMapping(policy, otherPolicy, categoryReport);
        // An entry stored under the permission-error key is removed and the report is saved again,
        // so an earlier missing-permission failure does not remain once new policy data arrives.
        if (categoryReport.getKeyReport("doDevControlsAdvancedWifi") != null) {
            categoryReport.removeKeyFromReport("doDevControlsAdvancedWifi");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        AppLog.info("AdvancedWifiPolicyApplier", "@setPolicyData - set");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        // Only the IsControlled key is registered; onFinish looks up its operation under this same
        // name.
        apiNames.add("doDevControlsAdvancedWifiIsControlled");
    }

    @Override
    public void onFinish() {
        AppLog.info("AdvancedWifiPolicyApplier", "@apply");
        mdmUtils = new AdvancedWifiMdmUtils(targetMode);

        // keyReport is used only on the missing-permission path; the permitted path builds
        // apiKeyReport instead.
        final KeyReport keyReport = new KeyReport();
        Resources resources = DeviceInfo.getContext().getResources();

        String message = "";
        final String apiName = "doDevControlsAdvancedWifiIsControlled";
        // The permission-error entry is stored under this shorter key, which onResult later
        // removes, while results go under apiName.
        final String reportKey = "doDevControlsAdvancedWifi";

        // Without the owner permissions nothing is sent to the device and only a failure entry is
        // recorded.
        if (checkOwnerPermissions()) {
           title =  ReportManager.getInstance().getTitleForApiKey(apiName);
            final KPUConstants.OPERATION operation = operations.get(apiName);
            KeyReport apiKeyReport = new KeyReport();
            Resources res = DeviceInfo.getContext().getResources();
            String appName = res.getString(R.string.device_policies_title);
            // Ordinals 1, 2 and 3 are apply, idle and revoke, as the case labels say; any other
            // ordinal matches no case, so the empty apiKeyReport created above is stored as is.
            switch (operation.ordinal()) {
                case 1: { // apply
                    AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - applying...");
                    Map<String, AdvancedWifiConfig> configMap = policy.getAdvancedWifiConfigMap();
                    // An empty map is a failure only when the policy is enabled; a disabled policy
                    // with no configs is reported as a success without calling the device.
                    if (configMap.isEmpty()) {
                        if (policy.isPolicyEnabled()) {
                            AppLog.info("AdvancedWifiPolicyApplier", "applyAdvanceWifiPolicy - policy enabled but no data");
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            apiKeyReport.setPolicyStatus(false);
                            apiKeyReport.setReportStatus(2); // policy failure
                            message = res.getString(R.string.policy_failure, title, appName);
                            message = ProfileParserUtils.formatBracketed(message, 0, null);
                        } else {
                            apiKeyReport.setPolicyStatus(true);
                            apiKeyReport.setReportStatus(1); // policy success
                            message = res.getString(R.string.policy_success, title, appName);
                            message = ProfileParserUtils.formatBracketed(message, 0, null);
                        }
                        apiKeyReport.setMessage(message);
                    } else {
                        int configSize = configMap.size();
                        // At most five configs are accepted; with six, for example, the whole
                        // policy fails here and applyConfigs is never called.
                        if (configSize > 5) {
                            apiKeyReport.setPolicyStatus(false);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            apiKeyReport.setReportStatus(2); // policy failure
                            message = res.getString(R.string.policy_failure, title, appName);
                            message = ProfileParserUtils.formatBracketed(message, 0, "Failed to apply Advance Wifi Policy : exceed max size ie 5");
                            apiKeyReport.setMessage(message);
                        } else {
                            StringBuilder stringBuilder = new StringBuilder();
                            // The last argument is false here and true in the revoke branch;
                            // stringBuilder collects the detail text that the success message
                            // carries.
                            int resultCode = mdmUtils.applyConfigs(configSize, configMap, stringBuilder, false);
                            if (resultCode == 0) {
                                apiKeyReport.setReportStatus(1);
                                apiKeyReport.setPolicyStatus(true);
                                message = res.getString(R.string.policy_success, title, appName);
                                message = ProfileParserUtils.formatBracketed(message, 0, stringBuilder.toString());
                            } else if (resultCode == -2) {
                                LogHelper.logAndSetReport("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - API not support, knox version is low", apiKeyReport, 1, true);
                                message = res.getString(R.string.policy_not_support, title, appName);
                                message = ProfileParserUtils.formatBracketed(message, 14001, null);
                            } else if (resultCode == -3) {
                                AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - Invalid Roam Band Value");
                                apiKeyReport.setReportStatus(2); // policy failure
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = res.getString(R.string.policy_failure, title, appName);
                                String reason = res.getString(R.string.error_roamband_invalid_input, mdmUtils.inputValue);
                                message = ProfileParserUtils.formatBracketed(message, 0, reason);
                            } else if (resultCode == -4) {
                                AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - Invalid Roam Trigger Value");
                                apiKeyReport.setReportStatus(2); // policy failure
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = res.getString(R.string.policy_failure, title, appName);
                                String reason = res.getString(R.string.error_roamtrigger_invalid_input, mdmUtils.inputValue);
                                message = ProfileParserUtils.formatBracketed(message, 0, reason);
                            } else if (resultCode == -5) {
                                AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - Invalid Roam Delta Value");
                                apiKeyReport.setReportStatus(2); // policy failure
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = res.getString(R.string.policy_failure, title, appName);
                                String reason = res.getString(R.string.error_roamdelta_invalid_input, mdmUtils.inputValue);
                                message = ProfileParserUtils.formatBracketed(message, 0, reason);
                            } else if (resultCode == -6) {
                                AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - Invalid Roam Scan Period Value");
                                apiKeyReport.setReportStatus(2); // policy failure
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = res.getString(R.string.policy_failure, title, appName);
                                String reason = res.getString(R.string.error_roamscanperiod_invalid_input, mdmUtils.inputValue);
                                message = ProfileParserUtils.formatBracketed(message, 0, reason);
                            } else {
                                AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - failed");
                                apiKeyReport.setReportStatus(2); // policy failure
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                message = res.getString(R.string.policy_failure, title, appName);
                                message = ProfileParserUtils.formatBracketed(message, 0, AdvancedWifiMdmUtils.errorMessages.get(resultCode));
                            }
                            apiKeyReport.setMessage(message);
                        }
                    }
                    break;
                }
                case 2: // idle
                    AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - idle");
                    // Idle leaves the device untouched and carries over whatever report the
                    // category already holds for this key; if there is none, the lookup gives null
                    // and the check below skips storing it.
                    apiKeyReport = categoryReport.getKeyReport(apiName);
                    break;
                case 3: { // revoke
                    AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - revoking...");
                    // Revoking works from the other owner's config map, not this owner's.
                    Map<String,AdvancedWifiConfig> configMap = otherPolicy.getAdvancedWifiConfigMap();
                    // With a null map only a log line is written, and the still-empty apiKeyReport
                    // is stored below.
                    if (configMap == null)
                        AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - configMap null...");
                    else {
                        int configSize = configMap.size();
                        StringBuilder stringBuilder = new StringBuilder();
                        // Passing true as the last argument marks this call as the undo; unlike
                        // the apply branch, there is no size check before it.
                        int resultCode = mdmUtils.applyConfigs(configSize, configMap, stringBuilder, true);
                        if(resultCode == 0) {
                            apiKeyReport.setReportStatus(1);
                            apiKeyReport.setPolicyStatus(true);
                            message = res.getString(R.string.policy_success, title, appName);
                            message = ProfileParserUtils.formatBracketed(message, 0, stringBuilder.toString());
                        } else if (resultCode == -2){
                            LogHelper.logAndSetReport("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - API not support, knox version is low", apiKeyReport, 1, true);
                            message = res.getString(R.string.policy_not_support, title, appName);
                            message = ProfileParserUtils.formatBracketed( message, 14001,null);
                        } else {
                            AppLog.info("AdvancedWifiPolicyApplier", "@applyAdvanceWifiPolicy - failed to revoke policy");
                            apiKeyReport.setReportStatus(2); // policy failure
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            message = res.getString(R.string.policy_failure, title, appName);
                            message = ProfileParserUtils.formatBracketed(message, 0, AdvancedWifiMdmUtils.errorMessages.get(resultCode));
                        }
                        apiKeyReport.setMessage(message);
                    }
                    break;
                }
            }
            // The null check matters only for the idle branch, the one place where apiKeyReport is
            // replaced by a lookup.
            if (apiKeyReport != null)
                categoryReport.setKeyReport(apiName, apiKeyReport);
        } else {
            AppLog.info("AdvancedWifiPolicyApplier", "@apply - not enough permissions");

            keyReport.setReportStatus(2); // failed
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String permission = resources.getString(R.string.error_missing_permission);
            // The Wi-Fi permission name and error code 13009 are filled into the
            // missing-permission message template.
            LogHelper.setErrorReport(resources, R.string.error_missing_permission_key, new Object[]{ "com.samsung.android.knox.permission.KNOX_WIFI" }, permission, 13009, keyReport);
            // report the missing permission
            categoryReport.setKeyReport(reportKey, keyReport);
        }

        // save the category report with its status
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

}
