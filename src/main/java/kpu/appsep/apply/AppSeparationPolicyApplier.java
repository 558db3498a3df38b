/*
 * Applies an app separation policy through Knox container calls and records a result per policy
 * key in the category report. onResult stores the current and previous policy objects, hands them
 * to the base-class decision mapping and drops any stale "appSepPolicies" entry. onFinish then
 * runs only on Knox API level 33 or higher with owner permissions, handling the separation mode
 * key first and the app list key second. The two steps share appListNeedsApply: when the mode step
 * pushes a full config that already carries the app list, the list step reports success without a
 * second Knox call. Every outcome is saved once, with the shared status, at the end of onFinish.
 */
package kpu.appsep.apply;

import android.content.res.Resources;
import android.os.Bundle;

import app.util.LogHelper;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.kpu.agent.policy.model.AppSeparationPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.List;

public class AppSeparationPolicyApplier extends BasePolicyApplier {
    /**
     * Replaced with a fresh instance at the start of each onFinish run.
     */
    public KnoxCallGuard knoxGuard;
    /**
     * Reset to true at the start of each onFinish and cleared only when setAppSeparationConfig
     * succeeds with the app list inside its bundle, which tells the later list step that the
     * whitelist is already in place.
     */
    public boolean appListNeedsApply;

    /**
     * Set by onResult and null whenever the matching argument is not an AppSeparationPolicy.
     */
    public AppSeparationPolicy previousPolicy;
    /**
     * Supplies the separation type and the comma-separated app list that onFinish sends to Knox.
     */
    public AppSeparationPolicy currentPolicy;

    private static final String TAG = "AppSepPolicyApplier";

    public AppSeparationPolicyApplier() {
        AppLog.info(TAG, "@AppSepPolicyApplier");

        // Key under which ReportManager saves this applier's report, both in onResult and at the
        // end of onFinish.
        categoryName = "APPSEP_CATEGORY";
        initializeReport();

        // The same permission name is quoted in the missing-permission message that onFinish
        // writes.
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_APP_SEPARATION");

        // onFinish looks up an operation for each of these two keys and writes a key report under
        // the same name.
        apiNames.add("appSepAllowListingAppsLocation");
        apiNames.add("appSepAllowListingAppsList");
    }

    /**
     * set current and previous policy from AppSeparation
     *
     * @param currentObject,prevObject current and previous policy
     */
    @Override
    public void onResult(Object currentObject, Object prevObject) {
        AppLog.info(TAG, "@setPolicyData");
        // Both are cleared first so that an argument of the wrong type leaves null rather than a
        // policy kept from an earlier run.
        currentPolicy = null;
        previousPolicy = null;

        if (currentObject instanceof AppSeparationPolicy) {
            currentPolicy = (AppSeparationPolicy) currentObject;
        } else
            AppLog.info(TAG, "@setPolicyData - no currentPolicyObject for App Separation");

        if (prevObject instanceof AppSeparationPolicy) {
            previousPolicy = (AppSeparationPolicy) prevObject;
        } else
            AppLog.info(TAG, "@setPolicyData - no prevPolicyObject for App Separation");

        // Both policies, either of which may be null, go to the base-class mapping together with
        // the category report before onFinish runs.
        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);

        // Only onFinish's whole-category outcomes (missing permission or unsupported API) use this
        // key, so removing it and saving straight away keeps an old one from outliving a new
        // policy.
        KeyReport prevRep = categoryReport.getKeyReport("appSepPolicies");
        if(prevRep != null){
            categoryReport.removeKeyFromReport("appSepPolicies");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        AppLog.info(TAG, "@setPolicyData - set");
    }

    /**
     * Apply AppSeparation policy.
     */

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");

        knoxGuard = new KnoxCallGuard();

        // Starts true on every run so the list step makes its own Knox call unless the mode step
        // proves the list is already set.
        appListNeedsApply = true;

        KeyReport result = new KeyReport();
        Resources resources = DeviceInfo.getContext().getResources();

        // Used only by the unsupported-API message below; the supported path replaces it with the
        // title for each key.
        String knoxPolicyName = ReportManager.getInstance().getTitleForApiKey("appSepPolicies");
        // Below API level 33 neither key is touched and one "not supported" entry is written for
        // the whole category.
        if (EnterpriseDeviceManager.getAPILevel() >= 33) {
            if (checkOwnerPermissions()) {
                AppLog.info(TAG, "@applyAppSeparationConfig");
                // The operation's ordinal drives the switch below; an ordinal outside 1 to 3
                // matches no case and leaves result1 as the empty report created next.
                KPUConstants.OPERATION operation = operations.get("appSepAllowListingAppsLocation");
                KeyReport result1 = new KeyReport();

                resources = DeviceInfo.getContext().getResources();
                knoxPolicyName = ReportManager.getInstance().getTitleForApiKey("appSepAllowListingAppsLocation");
                boolean setAppSepConfigResult;

                // 1 = apply, 2 = idle, 3 = revoke
                switch (operation.ordinal()) {
                    case 1:
                        AppLog.info(TAG, "@applyAppSeparationConfig - apply...");
                        AppSeparationPolicy.APP_SEP_TYPE appSepType = currentPolicy.getAppSepType();

                        // Knox only needs to be called when the stored separation type differs from the requested one
                        boolean needToCall;
                        // Reads the stored config and maps its boolean to a type: stored
                        // APP_SEPARATION_OUTSIDE true with OUTSIDE requested gives needToCall
                        // false, while stored false (INSIDE) with OUTSIDE requested gives true. A
                        // null bundle or any thrown error also forces the call, so a failed read
                        // never blocks the write.
                        try {
                            Bundle appSepBundle = KnoxContainerManager.getAppSeparationConfig();
                            if (appSepBundle == null) {
                                AppLog.info("AppSeparationPolicyUtils", "@isAppSeparationNeedToCall - appSepBundle...");
                                needToCall = true;
                            } else if (appSepType == (appSepBundle.getBoolean("APP_SEPARATION_OUTSIDE")
                                    ? AppSeparationPolicy.APP_SEP_TYPE.OUTSIDE : AppSeparationPolicy.APP_SEP_TYPE.INSIDE)) {
                                needToCall = false;
                            } else {
                                needToCall = true;
                            }
                        } catch (Throwable e) {
                            AppLog.errorWithException("AppSeparationPolicyUtils", e.getMessage(), e);
                            needToCall = true;
                        }

                        if(needToCall) {
                            AppLog.info(TAG, "@applyAppSeparationConfig - called...");
                            // Copied into an ArrayList because Bundle.putStringArrayList takes
                            // that type.
                            List<String> allowListingAppsList = ProfileParserUtils.splitCommaList(currentPolicy.getAppsList());
                            ArrayList<String> allowListingAppsArrayList = new ArrayList<>();
                            allowListingAppsArrayList.addAll(allowListingAppsList);
                            Bundle config = new Bundle();
                            // The flag is true only for OUTSIDE; every other type is written as
                            // false.
                            config.putBoolean("APP_SEPARATION_OUTSIDE",
                                    appSepType == AppSeparationPolicy.APP_SEP_TYPE.OUTSIDE);
                            config.putStringArrayList("APP_SEPARATION_APP_LIST", allowListingAppsArrayList);
                            try {
                                // A thrown error is treated the same as a false return.
                                setAppSepConfigResult = KnoxContainerManager.setAppSeparationConfig(config);
                            } catch (Throwable e) {
                                AppLog.errorWithException("AppSeparationPolicyUtils", e.getMessage(), e);
                                setAppSepConfigResult = false;
                            }

                            /**
                             * If setting config is done, indicate current apps list is already setup and no further action required.
                             */
                            if(setAppSepConfigResult){
                                appListNeedsApply = false;
                            }
                        } else {
                            // An unchanged type counts as success without a call;
                            // appListNeedsApply stays true, so the list step still pushes the
                            // whitelist itself.
                            setAppSepConfigResult = true;
                        }

                        if (setAppSepConfigResult) {
                            result1.setReportStatus(1);
                            result1.setPolicyStatus(true);
                            String msg = resources.getString(R.string.policy_success,
                                    knoxPolicyName, "App Separation mode");
                            result1.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                        } else {
                            result1.setReportStatus(2);
                            // status is only ever set to failure in this method, never back, so
                            // one failed key marks the whole category as failed.
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            result1.setPolicyStatus(false);
                            String msg = resources.getString(R.string.policy_failure,
                                    knoxPolicyName, "App Separation mode");
                            result1.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                        }
                        break;

                    case 2:
                        AppLog.info(TAG, "@applyAppSeparationConfig - Idle, do nothing...");
                        // Carries forward the report already stored for this key, so an idle run
                        // keeps the last outcome; it is null if none was stored.
                        result1 = categoryReport.getKeyReport("appSepAllowListingAppsLocation");
                        break;

                    case 3:
                        AppLog.info(TAG, "@applyAppSeparationConfig - revoking...");
                        try {
                            // A null config is passed to clear the separation config; success and
                            // failure are reported as in the apply case.
                            setAppSepConfigResult = KnoxContainerManager.setAppSeparationConfig(null);
                        } catch (Throwable e) {
                            AppLog.errorWithException("AppSeparationPolicyUtils", e.getMessage(), e);
                            setAppSepConfigResult = false;
                        }
                        if (setAppSepConfigResult) {
                            result1.setReportStatus(1);
                            result1.setPolicyStatus(true);
                            String msg = resources.getString(R.string.policy_success,
                                    knoxPolicyName, "App Separation mode");
                            result1.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                        } else {
                            result1.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            result1.setPolicyStatus(false);
                            String msg = resources.getString(R.string.policy_failure,
                                    knoxPolicyName, "App Separation mode");
                            result1.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                        }
                        break;
                }
                // Stored under its own key whichever case ran, before the list step begins.
                categoryReport.setKeyReport("appSepAllowListingAppsLocation", result1);

                AppLog.info(TAG, "@applyWhiteList");
                // Handled after the mode step because it depends on appListNeedsApply as left by
                // that step.
                KPUConstants.OPERATION mListoperation = operations.get("appSepAllowListingAppsList");
                KeyReport mListresult = new KeyReport();

                resources = DeviceInfo.getContext().getResources();
                knoxPolicyName = ReportManager.getInstance().getTitleForApiKey("appSepAllowListingAppsList");

                // 1 = apply, 2 = idle, 3 = revoke
                switch (mListoperation.ordinal()) {
                    case 1:
                        AppLog.info(TAG, "@applyWhiteList - apply...");
                        boolean setAllowListingAppsListResult;
                        // Skips the whitelist call when setAppSeparationConfig has already
                        // succeeded with the same list, yet still reports success for this key.
                        if (!appListNeedsApply) {
                            AppLog.info(TAG, "@applyWhiteList - not apply cause we already set list in config...");
                            mListresult.setReportStatus(1);
                            mListresult.setPolicyStatus(true);
                            String msg = resources.getString(R.string.policy_success,
                                    knoxPolicyName, "App Separation mode");
                            mListresult.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                        } else {
                            AppLog.info(TAG, "@applyWhiteList - called...");
                            // Same comma split as in the mode step, but here the List goes to the
                            // whitelist call directly.
                            List<String> allowListingAppsList = ProfileParserUtils.splitCommaList(currentPolicy.getAppsList());
                            try {
                                // A thrown error is reported as failure, the same as a false
                                // return.
                                setAllowListingAppsListResult = KnoxContainerManager.setAppSeparationWhitelistedApps(allowListingAppsList);
                            } catch (Throwable e) {
                                AppLog.errorWithException("AppSeparationPolicyUtils", e.getMessage(), e);
                                setAllowListingAppsListResult = false;
                            }

                            if (setAllowListingAppsListResult) {
                                mListresult.setReportStatus(1);
                                mListresult.setPolicyStatus(true);
                                String msg = resources.getString(R.string.policy_success,
                                        knoxPolicyName, "App Separation mode");
                                mListresult.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                            } else {
                                mListresult.setReportStatus(2);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                mListresult.setPolicyStatus(false);
                                String msg = resources.getString(R.string.policy_failure,
                                        knoxPolicyName, "App Separation mode");
                                mListresult.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                            }
                        }
                        break;

                    case 2:
                        AppLog.info(TAG, "@applyWhiteList - Idle, do nothing...");
                        // As in the mode step, an idle run keeps the stored report for this key,
                        // which may be null.
                        mListresult = categoryReport.getKeyReport("appSepAllowListingAppsList");
                        break;

                    case 3:
                        AppLog.info(TAG, "@applyWhiteList - revoking...");
                        // The whitelist is cleared only while a current policy exists and is
                        // enabled; in any other case no Knox call is made and success is reported.
                        if (currentPolicy != null && currentPolicy.getEnabled()) {
                            try {
                                // An empty list is sent so that no apps remain whitelisted.
                                setAllowListingAppsListResult = KnoxContainerManager.setAppSeparationWhitelistedApps(new ArrayList<String>());
                            } catch (Throwable e) {
                                AppLog.errorWithException("AppSeparationPolicyUtils", e.getMessage(), e);
                                setAllowListingAppsListResult = false;
                            }

                            if (setAllowListingAppsListResult) {
                                mListresult.setReportStatus(1);
                                mListresult.setPolicyStatus(true);
                                String msg = resources.getString(R.string.policy_success,
                                        knoxPolicyName, "App Separation mode");
                                mListresult.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                            } else {
                                mListresult.setReportStatus(2);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                mListresult.setPolicyStatus(false);
                                String msg = resources.getString(R.string.policy_failure,
                                        knoxPolicyName, "App Separation mode");
                                mListresult.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                            }
                        } else {
                            mListresult.setReportStatus(1);
                            mListresult.setPolicyStatus(true);
                            String msg = resources.getString(R.string.policy_success,
                                    knoxPolicyName, "App Separation mode");
                            mListresult.setMessage(ProfileParserUtils.formatBracketed(msg, 0, null));
                        }
                        break;
                }
                // Stored under its own key whichever case ran, after the mode key's report.
                categoryReport.setKeyReport("appSepAllowListingAppsList", mListresult);

            } else {
                AppLog.info(TAG, "@apply - not enough permissions");
                // Report status 2 marks failure, matching the failure branches of both key steps.
                result.setReportStatus(2);
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                String msg = resources.getString(R.string.error_missing_permission);
                // The numeric code and the permission name are passed into the bracketed message
                // along with the missing-permission text.
                result.setMessage(ProfileParserUtils.formatBracketed(msg,
                        13009,
                        resources.getString(R.string.error_missing_permission_key,
                                "com.samsung.android.knox.permission.KNOX_APP_SEPARATION")));
                // Written under the whole-category key, which onResult removes again on the next
                // policy.
                categoryReport.setKeyReport("appSepPolicies", result);
            }
        } else {
            // The helper fills in result; status is left unchanged, so an unsupported API does not
            // by itself mark the category as failed.
            LogHelper.logWithReportStatus(TAG, "@apply - API not support, knox version is low", result, 1, true);
            String msg = resources.getString(R.string.policy_not_support, knoxPolicyName, "App Separation mode");
            // The not-supported message is built with the whole-category title fetched before the
            // API check, with code 14001.
            result.setMessage(ProfileParserUtils.formatBracketed(msg, 14001, null));
            categoryReport.setKeyReport("appSepPolicies", result);
        }
        // One save covers every branch, so the key reports and the final status reach
        // ReportManager together.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }
}
