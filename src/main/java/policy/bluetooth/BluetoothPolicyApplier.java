/*
 * Applies Bluetooth policy to the device and files one key report per setting: allowed profiles,
 * the UUID allow list, the UUID block list and discoverability. onResult runs first: it takes the
 * Bluetooth sub-policy from the new and old owner policies and passes both to
 * generateDecisionMapping. onFinish builds a BluetoothPolicyUtils for the current target mode and
 * checks the permission. It then always handles the profiles key, and handles the other three keys
 * only when isDoOrWpcodMode holds. Each key switches on its operation to apply, keep the earlier
 * report or revoke. reportResult shares the fields resources, policyTitle and apiKeyTitle with
 * onFinish, and every failure sets the shared status to POLICY_FAILURE.
 */
package policy.bluetooth;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class BluetoothPolicyApplier extends BasePolicyApplier {

    private static final String TAG = "BluetoothPolicyApplier";
    /**
     * policy is the new owner's Bluetooth policy and secondPolicy the old one. onResult resets
     * both, and the apply branches dereference policy.
     */
    public BluetoothPolicy policy = null, secondPolicy = null;
    /**
     * Category title used in messages. It is read once in the constructor and used by the
     * UUID-list branches and by reportResult.
     */
    public String policyTitle;
    public Resources resources;
    /**
     * Recreated at the start of every onFinish, so it always reflects the targetMode current at
     * that time.
     */
    public BluetoothPolicyUtils mdmUtils;
    /**
     * Holds the title of the UUID key being processed. onFinish sets it before each list's switch,
     * and reportResult reads it, so that order must be kept.
     */
    public String apiKeyTitle;

    public BluetoothPolicyApplier(){
        this.categoryName = "BLUETOOTH_POLICY_CATEGORY";
        this.initializeReport();
        resources = DeviceInfo.getContext().getResources();
        policyTitle = resources.getString(R.string.device_policies_title);
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_BLUETOOTH");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE pTarget) {
        this.targetMode = pTarget;
        apiNames.add("doDevControlsBtProfiles");
        apiNames.add("doDevControlsBtUUIDRestrictionWhitelist");
        apiNames.add("doDevControlsBtUUIDRestrictionBlacklist");
        apiNames.add("doDevControlBtDeviceDiscoverable");
    }

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");
        // Uses targetMode, so setPolicyTargetMode must have run before this point.
        mdmUtils = new BluetoothPolicyUtils(this.targetMode);
        KeyReport keyReport = new KeyReport();
        Resources resources = DeviceInfo.getContext().getResources();
        if (!checkOwnerPermissions()) {
            AppLog.info(TAG, "@apply - not enough permissions");
            keyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String errorMsg = resources.getString(R.string.error_missing_permission);
            LogHelper.setReportMessage(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_BLUETOOTH"}, errorMsg, 13009, keyReport);
            // The permission failure goes under the umbrella key "doDevControlsBt", and none of
            // the four per-API keys is written. onResult removes this entry on the next update.
            categoryReport.setKeyReport("doDevControlsBt", keyReport);
        } else {
            String apiName = "doDevControlsBtProfiles";
            KPUConstants.OPERATION operation = operations.get(apiName);
            boolean result;
            KeyReport apiReport = new KeyReport();
            Resources resources1 = DeviceInfo.getContext().getResources();
            String title = ReportManager.getInstance().getTitleForApiKey(apiName);
            String categoryTitle = resources1.getString(R.string.device_policies_title);
            // ordinal 1: apply, 2: do nothing, 3: revoke
            switch (operation.ordinal()) {
                case 1:
                    String reportMessage;
                    AppLog.info(TAG, "@applyBluetoothProfiles - applying...");
                    String[] profiles = policy.getBluetoothProfiles();
                    List<String> bluetoothProfilesList = new ArrayList<>(Arrays.asList(profiles));
                    // "NONE" may not be combined with any other profile. ["NONE","A2DP"] fails
                    // here and no device call is made. ["NONE"] alone passes on to
                    // enableBluetoothConfigs as a one-element list.
                    if (bluetoothProfilesList.size() > 1 && bluetoothProfilesList.contains("NONE")) {
                        AppLog.info(TAG, "@applyBluetoothProfiles - invalid combination of input data");
                        apiReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        reportMessage = LogHelper.getString(R.string.error_invalid_combination);
                    } else {
                        if (isBluetoothSupported()) {
                            // A list that contains an empty-string entry anywhere is applied with
                            // enableBluetoothConfigs(null, true), the same call the revoke branch
                            // makes. Otherwise the whole list is passed with the flag set to
                            // false.
                            if (bluetoothProfilesList.contains("")) {
                                result = mdmUtils.enableBluetoothConfigs(null, true);
                            } else {
                                result = mdmUtils.enableBluetoothConfigs(bluetoothProfilesList, false);
                            }
                            if (result) {
                                apiReport.setReportStatus(1);
                                apiReport.setPolicyStatus(true);
                                String message = resources1.getString(R.string.policy_success, title, categoryTitle);
                                reportMessage = message;
                            } else {
                                AppLog.info(TAG, "@applyBluetoothProfiles - failed");
                                apiReport.setReportStatus(2);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                String message = resources1.getString(R.string.policy_failure, title, categoryTitle);
                                reportMessage = message;
                            }
                        } else {
                            // A device without the Bluetooth feature counts as a success. It gets
                            // status 1 and a not-supported message, and nothing is changed on the
                            // device.
                            apiReport.setReportStatus(1);
                            apiReport.setPolicyStatus(true);
                            reportMessage = resources1.getString(R.string.device_not_support_bluetooth);
                        }
                    }
                    apiReport.setMessage(ProfileParserUtils.formatBracketed(reportMessage, 0, null));
                    break;
                case 2:
                    AppLog.info(TAG, "@applyBluetoothProfiles - do nothing...");
                    apiReport = categoryReport.getKeyReport(apiName);
                    break;
                case 3:
                    AppLog.info(TAG, "@applyBluetoothProfiles - revoking...");
                    // The revoke result is ignored, and the key is always reported as a success.
                    mdmUtils.enableBluetoothConfigs(null, true);
                    apiReport.setReportStatus(1);
                    apiReport.setPolicyStatus(true);
                    String message = resources1.getString(R.string.policy_success, title, categoryTitle);
                    apiReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                    break;
            }
            // Overwrites the profiles entry in every branch. In the do-nothing branch this stores
            // the earlier report.
            categoryReport.setKeyReport(apiName, apiReport);
            // Only this mode check gates the allow-list, block-list and discoverability keys.
            // Outside that mode their stored reports are left as they were.
            if (isDoOrWpcodMode()) {
                apiKeyTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsBtUUIDRestrictionWhitelist");
                operation = operations.get("doDevControlsBtUUIDRestrictionWhitelist");
                KeyReport whiteListReport = new KeyReport();
                switch (operation.ordinal()) {
                    case 1:
                        boolean operationSucceed = false;
                        AppLog.info(TAG, "@addBtUUIDRestrictionAllowList - applying...");
                        String[] whiteListArray = policy.getBtUuidRestrictionWhitelist();
                        List<String> btUuidRestrictionWhitelist = new LinkedList<>(Arrays.asList(whiteListArray));
                        // "*" or "NONE" must stand alone. ["*","X"] fails as an invalid
                        // combination, while ["*"] alone goes on to the device as the allow list.
                        if (btUuidRestrictionWhitelist.size() > 1 && (btUuidRestrictionWhitelist.contains("*") || btUuidRestrictionWhitelist.contains("NONE"))) {
                            AppLog.info(TAG, "@addBtUUIDRestrictionAllowList - invalid combination of input data");
                            whiteListReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            String message = LogHelper.getString(R.string.error_invalid_combination);
                            whiteListReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                        } else {
                            // A non-empty list without "NONE" clears the existing allow list,
                            // enables UUID restriction and then adds the new entries. An empty
                            // list or ["NONE"] only clears the allow list. In that case the clear
                            // result becomes the outcome and UUID restriction is left unchanged.
                            if (btUuidRestrictionWhitelist.size() > 0 && !btUuidRestrictionWhitelist.contains("NONE")) {
                                mdmUtils.clearWhitelist();
                                mdmUtils.setUuidRestriction(true);
                                try {
                                    AppLog.info("BluetoothPolicyMDMUtils", "@addBluetoothUUIDsToWhiteList");
                                    operationSucceed = mdmUtils.bluetoothPolicy.addBluetoothUUIDsToWhiteList(btUuidRestrictionWhitelist);
                                } catch (Throwable e) {
                                    AppLog.errorWithException("BluetoothPolicyMDMUtils", e.getMessage(), e);
                                    operationSucceed = false;
                                }
                            } else {
                                operationSucceed = mdmUtils.clearWhitelist();
                            }
                            // On success the detail text is the list size: for example, three
                            // UUIDs give the count message with 3. On failure the detail is
                            // "FAILED".
                            reportResult(whiteListReport, operationSucceed, btUuidRestrictionWhitelist, R.string.number_of_bt_uuids_added_whitelist);
                        }
                        break;
                    case 2:
                        AppLog.info(TAG, "@addBtUUIDRestrictionAllowList - idle");
                        // This can be null if no earlier report exists. The null check below then
                        // skips storing the entry.
                        whiteListReport = categoryReport.getKeyReport("doDevControlsBtUUIDRestrictionWhitelist");
                        break;
                    case 3:
                        AppLog.info(TAG, "@addBtUUIDRestrictionAllowList - revoking...");
                        // This revoke only clears the allow list; unlike the block-list revoke, it
                        // does not turn UUID restriction off. The clear result is ignored and
                        // success is always reported.
                        mdmUtils.clearWhitelist();
                        whiteListReport.setReportStatus(1);
                        whiteListReport.setPolicyStatus(true);
                        String message = this.resources.getString(R.string.policy_success, apiKeyTitle, policyTitle);
                        whiteListReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                        break;
                    // Ordinal 0 with an enabled policy means the key is absent from an active
                    // policy. That case is logged as a skip with status 1 and message code 12005.
                    // Otherwise the report stays empty but is still stored, because it is not
                    // null.
                    case 0:
                        if (policy != null && policy.isPolicyEnabled()) {
                            LogHelper.logAndSetStatus("BluetoothPolicyApplier", "@addBtUUIDRestrictionAllowList - skip", whiteListReport, 1, true);
                            String reportMessage = this.resources.getString(R.string.error_missing_policy_key, apiKeyTitle, policyTitle);
                            whiteListReport.setMessage(ProfileParserUtils.formatBracketed(reportMessage, 12005, null));
                        }
                        break;
                }
                // whiteListReport can be null only after the do-nothing branch.
                if (whiteListReport != null) {
                    categoryReport.setKeyReport("doDevControlsBtUUIDRestrictionWhitelist", whiteListReport);
                }

                // apiKeyTitle must be switched to the block-list key here, because reportResult
                // reads the field rather than taking a parameter.
                apiKeyTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsBtUUIDRestrictionBlacklist");
                operation = operations.get("doDevControlsBtUUIDRestrictionBlacklist");
                KeyReport blackListReport = new KeyReport();
                switch (operation.ordinal()) {
                    case 1:
                        AppLog.info(TAG, "@addBtUUIDRestrictionBlockList - applying...");
                        boolean operationSucceed = false;
                        String[] blackListArray = policy.getBtUuidRestrictionBlacklist();
                        List<String> btUuidRestrictionBlacklist = new LinkedList<>(Arrays.asList(blackListArray));
                        // Uses the same rule as the allow list: "*" or "NONE" is invalid together
                        // with any other entry.
                        if (btUuidRestrictionBlacklist.size() > 1 && (btUuidRestrictionBlacklist.contains("*") || btUuidRestrictionBlacklist.contains("NONE"))) {
                            AppLog.info(TAG, "@addBtUUIDRestrictionBlockList - invalid combination of input data");
                            blackListReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            String message = LogHelper.getString(R.string.error_invalid_combination);
                            blackListReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                        } else {
                            // Uses the same flow as the allow list: clear, enable restriction and
                            // add, or only clear for an empty or "NONE" list.
                            if (btUuidRestrictionBlacklist.size() > 0 && !btUuidRestrictionBlacklist.contains("NONE")) {
                                mdmUtils.clearBlacklist();
                                mdmUtils.setUuidRestriction(true);
                                try {
                                    AppLog.info("BluetoothPolicyMDMUtils", "@addBluetoothUUIDsToBlackList");
                                    operationSucceed = mdmUtils.bluetoothPolicy.addBluetoothUUIDsToBlackList(btUuidRestrictionBlacklist);
                                } catch (Throwable e) {
                                    AppLog.errorWithException("BluetoothPolicyMDMUtils", e.getMessage(), e);
                                    operationSucceed = false;
                                }
                            } else {
                                operationSucceed = mdmUtils.clearBlacklist();
                            }
                            reportResult(blackListReport, operationSucceed, btUuidRestrictionBlacklist, R.string.number_of_bt_uuids_added_blacklist);
                        }
                        break;
                    case 2:
                        AppLog.info(TAG, "@addBtUUIDRestrictionBlockList - idle");
                        blackListReport = categoryReport.getKeyReport("doDevControlsBtUUIDRestrictionBlacklist");
                        break;
                    case 3:
                        AppLog.info(TAG, "@addBtUUIDRestrictionBlockList - revoking...");
                        mdmUtils.clearBlacklist();
                        // Unlike the allow-list revoke, this also turns UUID restriction off after
                        // clearing the block list. The results are ignored and success is
                        // reported.
                        mdmUtils.setUuidRestriction(false);
                        blackListReport.setReportStatus(1);
                        blackListReport.setPolicyStatus(true);
                        String message = this.resources.getString(R.string.policy_success, apiKeyTitle, policyTitle);
                        blackListReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                        break;
                    // Mirrors the allow-list case 0. A key absent from an enabled policy is
                    // reported as skipped with code 12005.
                    case 0:
                        if (policy != null && policy.isPolicyEnabled()) {
                            LogHelper.logAndSetStatus("BluetoothPolicyApplier", "@addBtUUIDRestrictionBlockList - skip", blackListReport, 1, true);
                            String reportMessage = this.resources.getString(R.string.error_missing_policy_key, apiKeyTitle, policyTitle);
                            blackListReport.setMessage(ProfileParserUtils.formatBracketed(reportMessage, 12005, null));
                        }
                        break;
                }
                if (blackListReport != null) {
                    categoryReport.setKeyReport("doDevControlsBtUUIDRestrictionBlacklist", blackListReport);
                }

                operation = operations.get("doDevControlBtDeviceDiscoverable");
                KeyReport discoverableReport = new KeyReport();
                Resources resources2 = DeviceInfo.getContext().getResources();
                String title2 = ReportManager.getInstance().getTitleForApiKey("doDevControlBtDeviceDiscoverable");
                String categoryTitle2 = resources2.getString(R.string.device_policies_title);
                switch (operation.ordinal()) {
                    case 1:
                        // The requested discoverable mode comes straight from the policy, and on a
                        // supported device it is passed to the device unchanged.
                        Boolean discoverableMode = this.policy.getBtDeviceDiscoverableMode();
                        AppLog.info(TAG, "@setBluetoothDeviceDiscoverableMode");
                        String reportMessage;
                        // As with profiles, a device without Bluetooth gets a success status and a
                        // not-supported message, with no device call.
                        if (isBluetoothSupported()) {
                            result = mdmUtils.setDiscoverableMode(discoverableMode);
                            LogHelper.logResult("@setBluetoothDeviceDiscoverableMode = ", result, TAG);
                            if (result) {
                                discoverableReport.setReportStatus(1);
                                discoverableReport.setPolicyStatus(true);
                                reportMessage = resources2.getString(R.string.policy_success, title2, categoryTitle2);
                            } else {
                                discoverableReport.setReportStatus(2);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                reportMessage = resources2.getString(R.string.policy_failure, title2, categoryTitle2);
                            }
                        } else {
                            discoverableReport.setReportStatus(1);
                            discoverableReport.setPolicyStatus(true);
                            reportMessage = resources2.getString(R.string.device_not_support_bluetooth);
                        }
                        discoverableReport.setMessage(ProfileParserUtils.formatBracketed(reportMessage, 0, ""));
                        break;
                    case 2:
                        AppLog.info(TAG, "@setBluetoothDeviceDiscoverableMode - do nothing...");
                        // Reuses the stored report, so a re-store leaves this key as it was.
                        discoverableReport = categoryReport.getKeyReport("doDevControlBtDeviceDiscoverable");
                        break;
                    case 3:
                        AppLog.info(TAG, "@setBluetoothDeviceDiscoverableMode - revoking...");
                        // Revoking sets the device back to discoverable (true). The result is not
                        // checked, and success is always reported.
                        mdmUtils.setDiscoverableMode(true);
                        discoverableReport.setReportStatus(1);
                        discoverableReport.setPolicyStatus(true);
                        String message = resources2.getString(R.string.policy_success, title2, categoryTitle2);
                        discoverableReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                        break;
                }
                categoryReport.setKeyReport("doDevControlBtDeviceDiscoverable", discoverableReport);
            }
        }
        // This save happens on both the permission-failure path and the normal path, together with
        // the shared status.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * The local status string holds the bracketed detail and hides the field, so this.status is
     * used to mark the category as failed. Unlike the other reports, the failure path here also
     * sets policy status to false explicitly.
     */
    public final void reportResult(KeyReport whiteListReport, boolean operationSucceed, List<String> btUuidRestrictionWhitelist, int countMessageId) {
        String status = "";
        String reportMessage = "";
        if (operationSucceed) {
            whiteListReport.setReportStatus(1);
            whiteListReport.setPolicyStatus(true);
            reportMessage = resources.getString(R.string.policy_success, apiKeyTitle, policyTitle);
            status = resources.getString(countMessageId, btUuidRestrictionWhitelist.size());
        } else {
            whiteListReport.setReportStatus(2);
            whiteListReport.setPolicyStatus(false);
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            reportMessage = resources.getString(R.string.policy_failure, apiKeyTitle, policyTitle);
            status = "FAILED";
        }
        whiteListReport.setMessage(ProfileParserUtils.formatBracketed(reportMessage, 0, status));
    }

    @Override
    public void onResult(Object newPolicy, Object oldPolicy) {
        AppLog.info(TAG, "@setPolicyData");
        this.policy = null;
        this.secondPolicy = null;
        if(newPolicy != null){
            this.policy = ((BaseOwnerPolicy) newPolicy).getBluetoothPolicy();
        }
        if(oldPolicy != null){
            this.secondPolicy = ((BaseOwnerPolicy) oldPolicy).getBluetoothPolicy();
        }
        // The decision mapping compares the new and old Bluetooth sub-policies, either of which
        // may be null, and sets the per-key operations read by onFinish.
        generateDecisionMapping(this.policy, this.secondPolicy, categoryReport);
        // Drops a leftover umbrella permission-failure entry and saves the report again at once.
        if (categoryReport.getKeyReport("doDevControlsBt") != null) {
            categoryReport.removeKeyFromReport("doDevControlsBt");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        AppLog.info(TAG, "@setPolicyData - set");
    }

    /**
     * @return true if the device supports Bluetooth
     */
    public final boolean isBluetoothSupported() {
        // false is the default. Any exception while reaching the package manager is logged and
        // treated as unsupported, which callers report as a success with the not-supported
        // message.
        boolean result = false;
        try {
            PackageManager pm = DeviceInfo.getContext().getPackageManager();
            result = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        }
        return result;
    }
}
