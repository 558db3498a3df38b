package app.knox.deviceadmin.whitelist;

import android.content.res.Resources;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.util.LogHelper;
import app.kpu.policy.BasePolicyApplier;
import app.kpu.storage.KpuPreferences;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceadmin.DeviceAdminWhitelistPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <code>DeviceAdminWhitelistPolicyApplier</code> class is responsible for utilising the policy
 * 'deviceAdminWhitelistPolicy'. To add the apps in the whitelist or revoke them.
 */
public class DeviceAdminWhitelistPolicyApplier extends BasePolicyApplier {

    private static final String TAG = "DeviceAdminWhitelistPolicyApplier";

    /**
     * API key of this policy for the current target mode.
     */
    public String apiKey;

    /**
     * Object of {@link DeviceAdminWhitelistMdmUtils} for applying the policy to the android platform
     */
    public DeviceAdminWhitelistMdmUtils utils;

    /**
     * Object of {@link DeviceAdminWhitelistPolicy} in the current configuration.
     */
    public DeviceAdminWhitelistPolicy policy = null;

    /**
     * Object of {@link DeviceAdminWhitelistPolicy} in the previous configuration.
     */
    public DeviceAdminWhitelistPolicy previousPolicy = null;

    /**
     * Constructor
     */
    public DeviceAdminWhitelistPolicyApplier(){
        // The category name is set before initializeReport(), and onFinish() saves the report
        // under this name.
        categoryName = "DEVICE_ADMIN_WHITELIST_CATEGORY";
        initializeReport();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_APP_MGMT");
    }

    /**
     * For setting the <code>apiKey</code> to the respective {@link KPUConstants.POLICY_TARGET_MODE} key, namely
     * PO and DO.
     * @param targetMode Object of {@link KPUConstants.POLICY_TARGET_MODE}
     */
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode){
        this.targetMode = targetMode;
        // DO and WPCOD modes share the "do" key; every other mode uses the "po" key.
        apiKey = isDoOrWpcodMode() ? "doDeviceAdminWhitelist" : "poDeviceAdminWhitelist";
        apiNames.add(apiKey);
    }

    /**
     * Applies the policy after a permission check and saves the generated reports to the central storage.
     */
    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");
        String keyName;
        /**
         * Utils specific to this policy and single profie/device mode are passed.
         */
        utils = new DeviceAdminWhitelistMdmUtils(targetMode);
        /*
         * Check for enough permission to proceed with the category.
         */
        if(checkOwnerPermissions()){
            // This uses the same mode test as apiKey, so the stored operation and the report entry
            // line up with the key registered in setPolicyTargetMode().
            keyName = isDoOrWpcodMode() ? "doDeviceAdminWhitelist" : "poDeviceAdminWhitelist";
            KPUConstants.OPERATION operation = operations.get(keyName);
            String keyTitle = ReportManager.getInstance().getTitleForApiKey(keyName);
            KeyReport keyReport = new KeyReport();

            Resources resources = DeviceInfo.getContext().getResources();
            String policyTarget = resources.getString(isDoOrWpcodMode()
                    ? R.string.device_policies_title
                    : R.string.profile_policies_title);
            boolean keyPassed;

            // Operation ordinals: 1 apply, 2 do nothing, 3 revoke.
            switch (operation.ordinal()) {
                case 1:
                    AppLog.info(TAG, "@addDeviceAdminWhitelist - applying...");
                    /**
                     * Policy operation is to apply.
                     */
                    String deviceAdminWhitelist = policy.getDeviceAdminWhitelist();
                    // An empty list still calls the platform, but only with the packages kept in
                    // preferences, so the previously stored whitelist is sent again.
                    if (TextUtils.isEmpty(deviceAdminWhitelist)) {
                        Set<String> old_whitelist = KpuPreferences.getInstance().getWhitelistPackages();
                        keyPassed = utils.addDeviceAdminWhitelist(old_whitelist);
                        AppLog.info(TAG, "@addDeviceAdminWhitelist = " + keyPassed);
                        reportPolicyResult(keyTitle, keyReport, resources, policyTarget, keyPassed);
                    } else {
                        Set<String> old_whitelist = KpuPreferences.getInstance().getWhitelistPackages();
                        // The HashSet drops repeated names, and adding the stored packages makes a
                        // union. For example, "a,b,a" with stored {b,c} sends {a,b,c}.
                        Set<String> newpackagesname = new HashSet<>(ProfileParserUtils.splitCommaList(deviceAdminWhitelist));
                        // If the list splits into no names, nothing is sent and the new key report
                        // is stored without a result.
                        if (newpackagesname.size() > 0) {
                            // Already existing list
                            newpackagesname.addAll(old_whitelist);
                            keyPassed = utils.addDeviceAdminWhitelist(newpackagesname);
                            StringBuilder whitelistLog = LogHelper.createAppendBuilder("Whitelisted apps");
                            AppLog.info("DeviceAdminWhitelistPolicyMDMUtils", "@getDeviceAdminWhitelist()");
                            List<String> currentWhitelist;
                            try {
                                // The platform list is read back only for the log line below. It
                                // does not affect keyPassed.
                                currentWhitelist = utils.applicationPolicy.getNewAdminActivationAppWhiteList();
                            } catch (SecurityException ex) {
                                LogHelper.logException("Exception", ex, "DeviceAdminWhitelistPolicyMDMUtils");
                                currentWhitelist = null;
                            } catch (Throwable e) {
                                AppLog.info("DeviceAdminWhitelistPolicyMDMUtils", "Exception" + e);
                                e.printStackTrace();
                                currentWhitelist = null;
                            }
                            AppLog.info(TAG, whitelistLog.append(Arrays.toString(currentWhitelist == null ? null : currentWhitelist.toArray())).toString());
                            AppLog.info(TAG, "@addDeviceAdminWhitelist =" + keyPassed);
                            reportPolicyResult(keyTitle, keyReport, resources, policyTarget, keyPassed);
                        }
                    }
                    break;
                case 3:
                    AppLog.info(TAG, "@addDeviceAdminWhitelist - revoking...");
                    Set<String> old_whitelist = KpuPreferences.getInstance().getWhitelistPackages();
                    // Revoke sends only the packages kept in preferences, through the same call as
                    // an empty apply. The policy's own list is not sent.
                    keyPassed = utils.addDeviceAdminWhitelist(old_whitelist);
                    AppLog.info(TAG, "Revoke status -> " + keyPassed);
                    reportPolicyResult(keyTitle, keyReport, resources, policyTarget, keyPassed);
                    break;
                case 2:
                    AppLog.info(TAG, "@addDeviceAdminWhitelist - do nothing");
                    // "Do nothing" keeps whatever report the category already holds for this key,
                    // which may be null.
                    keyReport = categoryReport.getKeyReport(keyName);
                    break;
            }
            // This skips the null that the "do nothing" case can return, so no empty entry is
            // written.
            if(null != keyReport){
                categoryReport.setKeyReport(keyName, keyReport);
            }
        } else {
            AppLog.info(TAG, "@apply - not enough permissions");
            // A permission failure is reported under the "DeviceAdminPolicies" key, not the
            // whitelist key. onResult() removes that entry on the next run.
            keyName = isDoOrWpcodMode()
                    ? "doDeviceAdminPolicies"
                    : "poDeviceAdminPolicies";

            KeyReport keyReport = LogHelper.createReport(2);
            Resources resources = DeviceInfo.getContext().getResources();
            // Marking the category failed here means the save below records the failure even
            // though no policy call was made.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String errorMessage = resources.getString(R.string.error_missing_permission);
            LogHelper.setErrorMessage(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_APP_MGMT"}, errorMessage, 13009, keyReport);
            categoryReport.setKeyReport(keyName, keyReport);
        }
        // This runs on both paths, so the category report is saved after every onFinish() with the
        // status as it stands.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Parsed policy data is provided to the respective apply method.
     * @param policyObj Object of {@link BaseOwnerPolicy} in the current configuration.
     * @param previousPolicyObj Object of {@link BaseOwnerPolicy} in the previous configuration.
     */
    @Override
    public void onResult(Object policyObj, Object previousPolicyObj) {
        AppLog.info(TAG, "@setPolicyData");
        // Both fields are cleared first, so a side that is absent in this result does not keep the
        // policy from an earlier call.
        policy = null;
        previousPolicy = null;

        if (policyObj != null) {
            policy = ((BaseOwnerPolicy)policyObj).getDeviceAdminWhitelistPolicy();
        }
        if (previousPolicyObj != null) {
            previousPolicy = ((BaseOwnerPolicy)previousPolicyObj).getDeviceAdminWhitelistPolicy();
        }

        generateDecisionMapping(policy, previousPolicy, categoryReport);
        String keyName = isDoOrWpcodMode() ? "doDeviceAdminPolicies" : "poDeviceAdminPolicies";

        /**
         * Drop a missing-permission report left for this mode.
         */
        if(null != categoryReport.getKeyReport(keyName)){
            categoryReport.removeKeyFromReport(keyName);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
    }

    /**
     * To update the {@link KeyReport} obtained post <code>Adding/Revoking</code> in {@link #onFinish()}.
     * @param keyTitle Localized Key title.
     * @param keyReport {@link KeyReport} of the <code>keyName</code> associated.
     * @param resources Context resource.
     * @param policyTarget Localized Policy target name to be used in the message for the user.
     * @param keyPassed Defines success and failure of the operation performed.
     */
    public final void reportPolicyResult(String keyTitle, KeyReport keyReport, Resources resources, String policyTarget, boolean keyPassed){
        String s_message;
        if (keyPassed) {
            // On success this method sets report status 1, and on failure it sets 2.
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            s_message = resources.getString(R.string.policy_success, keyTitle, policyTarget);
        } else {
            keyReport.setReportStatus(2);
            // This method never sets status back on success, so a single failing key leaves the
            // category in POLICY_FAILURE.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            s_message = resources.getString(R.string.policy_failure, keyTitle, policyTarget);
        }
        keyReport.setMessage(ProfileParserUtils.formatBracketed(s_message, 0, null));
    }
}
