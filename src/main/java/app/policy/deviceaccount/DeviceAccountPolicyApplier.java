/*
 * Controls which accounts may be added to the device by rebuilding addition blacklists from the
 * policy, and reports the result for the category. setPolicyTargetMode must run first, because it
 * sets ownerMode, which later picks the do- or po-prefixed report keys and the title. onResult
 * stores the new and previous policy and drops a stale permission error. On apply, onFinish clears
 * the addition lists of a fixed set of account types and then re-adds the blacklisted accounts
 * from each config; on revoke it only clears. setReportResult turns the boolean outcome into a key
 * report.
 */
package app.policy.deviceaccount;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.util.LogHelper;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountAdditionConfig;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DeviceAccountPolicyApplier extends BasePolicyApplier {

    private final static String LOG_TAG = "DeviceAccountPolicyApplier";

    /**
     * True in DO or WPCOD mode; it selects the do or po key names in onResult and onFinish.
     */
    public boolean ownerMode = false;
    public DeviceAccountPolicy policy = null;
    public DeviceAccountPolicy oldPolicy = null;
    public DeviceAccountPolicyMdmUtils mdmUtils = null;
    public Resources resources;

    public DeviceAccountPolicyApplier() {
        super();
        categoryName = "DEVICE_ACCOUNT_CATEGORY";
        initializeReport();
        resources = DeviceInfo.getContext().getResources();
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_SECURITY");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode){
        this.targetMode = mode;
        // The assignment inside the condition stores the mode check in ownerMode while choosing
        // which addition key to register.
        if(ownerMode = isDoOrWpcodMode())
            apiNames.add("doDeviceAccountAdditionIsEnabled");
        else
            apiNames.add("poDeviceAccountAdditionIsEnabled");
        // The configurations key is registered in both modes; onFinish looks up the operation
        // under it but stores the report under the mode-specific addition key.
        apiNames.add("profileDeviceAccountPolicyConfigurations");
    }

    @Override
    public void onResult(Object info, Object old_info) {
        AppLog.debug(LOG_TAG, "@setPolicyData");
        // Both fields are reset first, so a null argument clears stale policy data.
        policy = null;
        oldPolicy = null;
        if (info != null) {
            policy = ((BaseOwnerPolicy)info).getDeviceAccountPolicy();
        }
        if (old_info != null) {
            oldPolicy = ((BaseOwnerPolicy)old_info).getDeviceAccountPolicy();
        }
        generateDecisionMapping(policy, oldPolicy, categoryReport);

        // Removes the missing-permission entry that onFinish writes for the current mode, and
        // saves the report at once.
        if (ownerMode) {
            if (categoryReport.getKeyReport("doDeviceAccountPolicy") != null) {
                categoryReport.removeKeyFromReport("doDeviceAccountPolicy");
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
        } else {
            if (categoryReport.getKeyReport("poDeviceAccountPolicy") != null) {
                categoryReport.removeKeyFromReport("poDeviceAccountPolicy");
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
        }
        AppLog.debug(LOG_TAG, "@setPolicyData - set");
    }

    @Override
    public void onFinish() {
        boolean res;
        mdmUtils = new DeviceAccountPolicyMdmUtils(targetMode);
        // Used only in the missing-permission branch.
        KeyReport report = new KeyReport();
        KeyReport errorReport;

        if (checkOwnerPermissions()) {
            String mdmKey = ownerMode ? "doDeviceAccountAdditionIsEnabled" :
                    "poDeviceAccountAdditionIsEnabled";
            String apiTitle = ReportManager.getInstance().getTitleForApiKey(mdmKey);
            errorReport = new KeyReport();
            String apiKey = "profileDeviceAccountPolicyConfigurations";
            // The operation comes from the configurations key, while the result is reported under
            // mdmKey.
            KPUConstants.OPERATION operation = operations.get(apiKey);
            Resources resources = DeviceInfo.getContext().getResources();
            // These locals shadow the fields of the same names; the final save uses the
            // categoryName field, not this title.
            String categoryName = resources.getString(ownerMode ? R.string.device_policies_title :  R.string.profile_policies_title);

            List<String> knownAccountTypes;
            // From Android Q on, the list holds one extra account type; before Q that same type is
            // skipped when adding blacklist entries, so clearing and adding cover the same types.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                knownAccountTypes = Arrays.asList(
                        "com.samsung.android.email",
                        "com.samsung.android.exchange",
                        "com.samsung.android.ldap",
                        "com.osp.app.signin",
                        "com.google",
                        "com.google.android.gm.legacyimap",
                        "com.google.android.gm.pop3",
                        "com.google.android.gm.exchange",
                        "com.google.work",
                        "com.facebook.auth.login"
                );
            }else {
                knownAccountTypes = Arrays.asList(
                        "com.samsung.android.email",
                        "com.samsung.android.exchange",
                        "com.samsung.android.ldap",
                        "com.osp.app.signin",
                        "com.google",
                        "com.google.android.gm.legacyimap",
                        "com.google.android.gm.pop3",
                        "com.google.android.gm.exchange",
                        "com.google.work"
                );
            }

            boolean appliedStatus;

            // 1: apply, 2: report only, 3: revoke
            switch (operation.ordinal()) {
                case 1:{
                    AppLog.debug(LOG_TAG, "@addAccountsToBlackWhiteList - applying...");

                    // Clearing every known type first makes apply replace earlier lists rather
                    // than add to them.
                    res = mdmUtils.clearAdditionAccounts(knownAccountTypes);

                    // add the account types of every blacklist configuration
                    Set<DeviceAccountAdditionConfig> configs = policy.getDeviceAccountAdditionConfigs();
                    AppLog.debug("DeviceAccountPolicyMDMUtils", "@addAccountsToAdditionBlackWhiteList");
                    boolean addStatus = true;
                    try {
                        for (DeviceAccountAdditionConfig config : configs) {
                            // Strips all Unicode separator characters, then splits on commas: "a,
                            // b ,c" becomes [a, b, c], while an empty string gives a single empty
                            // entry.
                            String accounts = config.mAccounts.replaceAll("\\p{Z}", "");
                            ArrayList<String> accountList = new ArrayList<>(Arrays.asList(accounts.split(",")));
                            // Only blacklist configs are applied; configs of any other type are
                            // ignored here.
                            if (config.mConfigType == DeviceAccountAdditionConfig.CONFIG_TYPE.BLACKLIST
                                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                    || !Objects.equals(config.mAccountType, "com.facebook.auth.login"))) {
                                // The non-short-circuit & runs every add call and keeps addStatus
                                // false once any add has failed.
                                addStatus = mdmUtils.deviceAccountPolicy.addAccountsToAdditionBlackList(config.mAccountType, accountList) & addStatus;
                            }
                        }
                    } catch (SecurityException e) {
                        LogHelper.logException("Exception", e, "DeviceAccountPolicyMDMUtils");
                        // An exception ends the loop, so the remaining configs are skipped and the
                        // whole apply counts as failed.
                        addStatus = false;
                    } catch (Throwable e) {
                        AppLog.debug("DeviceAccountPolicyMDMUtils", "Exception" + e);
                        e.printStackTrace();
                        addStatus = false;
                    }

                    // Both clearing and adding must succeed; for example, a failed clear with
                    // successful adds still reports failure.
                    appliedStatus = res & addStatus;
                    LogHelper.logWithFlag("@addAccountsToBlackWhiteList = ", appliedStatus, LOG_TAG);
                    setReportResult(apiTitle, errorReport, resources, categoryName, appliedStatus);

                    break;
                }
                case 3:{
                    AppLog.debug(LOG_TAG, "@addAccountsToBlackWhiteList - revoking...");

                    // Revoke only clears the known types, leaving no addition blacklist for them.
                    res = mdmUtils.clearAdditionAccounts(knownAccountTypes);
                    LogHelper.logWithFlag("Revoke status -> ", res, LOG_TAG);
                    setReportResult(apiTitle, errorReport, resources, categoryName, res);

                    break;
                }
                case 2:{
                    AppLog.debug(LOG_TAG, "@addAccountsToBlackWhiteList - do nothing");
                    // Reuses the existing entry for mdmKey; if there is none, errorReport becomes
                    // null and nothing is stored.
                    errorReport = categoryReport.getKeyReport(mdmKey);
                    break;
                }
            }
            if (errorReport != null) {
                categoryReport.setKeyReport(mdmKey, errorReport);
            }

        } else {
            AppLog.debug(LOG_TAG, "@apply - not enough permissions");

            String mdmKey = ownerMode? "doDeviceAccountPolicy" : "poDeviceAccountPolicy";
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String errorMsg = resources.getString(R.string.error_missing_permission);
            // The detail lists all required permissions joined by a comma and a space, and is then
            // bracketed with error code 13009.
            String codeNum = resources.getString(R.string.error_missing_permission_key, TextUtils.join(", ", requiredPermissions));

            report.setReportStatus(2);
            errorMsg = ProfileParserUtils.formatBracketed(errorMsg, 13009, codeNum);
            report.setMessage(errorMsg);

            // Stored under the do or po policy key, which onResult removes on the next update.
            categoryReport.setKeyReport(mdmKey, report);
        }

        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Success sets report status 1 and the policy flag. Failure sets status 2, marks the whole
     * category POLICY_FAILURE, which onFinish then saves, and appends the text false.
     */
    public final void setReportResult(String apiTitle, KeyReport apiReport, Resources resources, String categoryName, boolean appliedStatus) {
        if (appliedStatus) {
            apiReport.setReportStatus(1);
            apiReport.setPolicyStatus(true);

            apiReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, apiTitle, categoryName), 0, null));
        }
        else {
            apiReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            apiReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, apiTitle, categoryName),
                    0, String.valueOf(appliedStatus)));
        }
    }
}
