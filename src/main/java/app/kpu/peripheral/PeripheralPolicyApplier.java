/*
 * Applies a peripheral configuration policy through the Knox PeripheralManager and records each
 * outcome as a key report in a category report. setPolicyTargetMode sets apiKey, then onResult
 * takes the PeripheralPolicy out of the owner policies, and onFinish checks the target mode and
 * permissions before calling applyPeripheralConfigs. On APPLY that method builds a nested plugin,
 * peripheral and scanner Bundle, then enables and starts the manager. On REVOKE it disables the
 * manager. applyKeyReport turns each result code into a report status and message. Later failures
 * from the start listener or the ServiceStartReceiver broadcast rewrite the same key report and
 * save the category again, so the saved report can change after onFinish returns.
 */
package app.kpu.peripheral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;

import app.policy.util.PolicyUtils;

import app.common.AppLog;

import app.common.DeviceInfo;

import app.kpu.policy.BasePolicyApplier;

import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.ex.peripheral.PeripheralManager;
import com.samsung.android.knox.ex.peripheral.PeripheralResultListener;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PluginProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.ScannerProfile;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The fields targetMode, apiNames, operations, categoryReport, categoryName and status used below
 * come from BasePolicyApplier, and all methods here share them.
 */
public class PeripheralPolicyApplier extends BasePolicyApplier {
    private static final String TAG = "PeripheralPolicyApplier";

    /**
     * Assigned only in applyPeripheralConfigs, after the API level check passes; applyProfile and
     * the REVOKE branch both rely on that assignment having happened first.
     */
    public PeripheralManager peripheralManager;
    /**
     * Holds the most recently registered ServiceStartReceiver; the receiver's unregister step
     * removes whatever instance this field points to at that moment.
     */
    public ServiceStartReceiver receiver = null;

    /**
     * Set by onResult from the owner policy; the APPLY branch reads its peripheral configs, so
     * onResult has to run before onFinish.
     */
    public PeripheralPolicy policy = null;
    /**
     * Within this class it is only passed to generateDecisionMapping together with policy.
     */
    public PeripheralPolicy otherPolicy = null;
    /**
     * Stays null until setPolicyTargetMode runs; it is the key under which every key report of
     * this applier is stored and the key used to look up the report title.
     */
    public String apiKey = null;

    // Names of the result codes that are reported back through applyKeyReport
    public static final Map<Integer, String> resultCodeNames = new HashMap<>();
    static {
        // Codes missing from this map give null from get, so a failure with an unlisted framework
        // code carries null as its reason; -2 never gets here because applyKeyReport handles it
        // separately.
        resultCodeNames.put(0, "RESULT_CODE_SUCCESS");
        resultCodeNames.put(1, "RESULT_CODE_FAIL_SERVICE_UNAVAILABLE");
        resultCodeNames.put(2, "RESULT_CODE_FAIL_WRONG_ARGUMENT");
        resultCodeNames.put(3, "RESULT_CODE_FAIL_PERMISSION_ERROR");
        resultCodeNames.put(-1, "RESULT_CODE_INVALID");
        resultCodeNames.put(10, "ERROR_FRAMEWORK_INVALID_PROFILE");
        resultCodeNames.put(-5, "ERROR_APP_NOT_INSTALLED");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        // The literal given to apiKey must match the key applyPeripheralConfigs uses to read
        // operations, otherwise that lookup finds no operation.
        this.targetMode = targetMode;
        this.apiKey = "profilePeripheralConfigs";
        this.apiNames.add(this.apiKey);

    }

    /**
     * categoryName is assigned before initializeReport runs, so that call already sees the
     * category name.
     */
    public PeripheralPolicyApplier() {
        this.categoryName = "PERIPHERAL_CATEGORY";
        initializeReport();
    }

    @Override
    public void onFinish() {
        String status_message = "";
        AppLog.info(TAG, "@apply");
        KeyReport keyReport = new KeyReport();
        Resources resources = DeviceInfo.getContext().getResources();

        // The WP-C mode is recorded as report status 1 with policy status true, although nothing
        // is applied; status is not changed in this branch.
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.info(TAG, "@apply - WPCOD not supported for Peripheral ");
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            status_message = resources.getString(R.string.error_policy_mode_not_supported, "WP-C");
            status_message = ProfileParserUtils.formatBracketed(status_message, 0, null);

            keyReport.setMessage(status_message);
            categoryReport.setKeyReport(apiKey, keyReport);
        } else if (checkOwnerPermissions()) {
            // applyPeripheralConfigs stores its own key report in categoryReport and may set
            // status to POLICY_FAILURE, so the save below picks up both.
            applyPeripheralConfigs();
        } else {
            AppLog.info(TAG, "@apply - not enough permissions");
            // Missing owner permissions give report status 2 and error code 13009, and the
            // category status becomes POLICY_FAILURE.
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String errMsg = resources.getString(R.string.error_missing_permission);
            String errMsgReport = resources.getString(R.string.error_missing_permission_key);

            keyReport.setReportStatus(2);
            status_message = ProfileParserUtils.formatBracketed(errMsg,
                    13009, errMsgReport);

            keyReport.setMessage(status_message);
            categoryReport.setKeyReport(apiKey, keyReport);
        }

        // Runs after all three branches, so the category is saved once per onFinish whatever the
        // outcome.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public void onResult(Object ownerPolicy, Object otherOwnerPolicy) {
        AppLog.info(TAG, "@setPolicyData");
        policy = null;
        otherPolicy = null;

        // Either argument may be null, and the matching field then stays null because both were
        // cleared above.
        if (ownerPolicy != null)
            policy = ((BaseOwnerPolicy) ownerPolicy).getPeripheralPolicy();
        if (otherOwnerPolicy != null)
            otherPolicy = ((BaseOwnerPolicy) otherOwnerPolicy).getPeripheralPolicy();

        generateDecisionMapping(policy, otherPolicy, categoryReport);

        // If a key report already exists for apiKey once the decision mapping is done, it is
        // removed and the category is saved without it.
        KeyReport report = categoryReport.getKeyReport(apiKey);
        if (report != null) {
            categoryReport.removeKeyFromReport(apiKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        AppLog.info(TAG, "@setPolicyData - set");
    }

    public void applyPeripheralConfigs() {
        // The operation comes from the inherited operations map, keyed by the same string
        // setPolicyTargetMode gives apiKey.
        KPUConstants.OPERATION operation = operations.get("profilePeripheralConfigs");

        KeyReport keyReport = new KeyReport();
        int result;

        // Below API level 34 the method stores a code -2 report and returns before the manager
        // is obtained.
        if (EnterpriseDeviceManager.getAPILevel() < 34) {
            // Code -2 becomes report status 1, policy status true and message code 14001, marking
            // the policy as not supported rather than failed.
            applyKeyReport(keyReport, -2);
            categoryReport.setKeyReport(apiKey, keyReport);
            return;
        }

        //initialize peripheral framework
        peripheralManager = PeripheralManager.getInstance(DeviceInfo.getContext());

        switch (operation) {
            case APPLY:
                AppLog.info(TAG, "@applyPeripheralConfig - apply..");
                // The profile is only built when the plugin package is installed; otherwise the
                // else branch below runs.
                if (ProfileParserUtils.isPackageInstalled("com.samsung.android.knox.peripheralplugin")) {
                    // ## Generate Peripheral Profile  ##
                    Map<String, PluginProfile> peripheralConfigs = policy.getPeripheralConfigs();
                    // A null bundle means at least one entry was rejected and becomes result 2; a
                    // null or empty config map still yields a non-null bundle, so applyProfile is
                    // called.
                    Bundle profileBundle = generateProfile(peripheralConfigs);

                    //## Apply Peripheral Profile  ##
                    if (profileBundle != null) {
                        AppLog.info(TAG, "@applyPeripheralConfig - not null..");
                        try {
                            result = applyProfile(profileBundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception thrown while enabling or starting is reported as code
                            // 3, whose name in resultCodeNames is
                            // RESULT_CODE_FAIL_PERMISSION_ERROR.
                            result = 3;
                        }

                    } else {
                        result = 2;
                    }
                } else {
                    ArrayList<String> packageList = new ArrayList<>();
                    packageList.add("com.samsung.android.knox.peripheralplugin");
                    // Starts an install listener for the plugin package and reports -5;
                    // applyKeyReport turns that into a failure message naming the package.
                    PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.PERIPHERAL_PLUGIN, packageList.toArray(new String[0]));
                    result = -5;
                }

                applyKeyReport(keyReport, result);
                break;

            case REVOKE:
                AppLog.info(TAG, "@applyPeripheralConfig - revoke..");
                // Starting from 0 means revoking an already disabled manager counts as success;
                // otherwise the code returned by disable decides the report.
                result = 0;

                if (peripheralManager.isEnabled()) {
                    AppLog.info(TAG, "@revokeProfile - disable");
                    result = peripheralManager.disable();
                }
                applyKeyReport(keyReport, result);
                break;

            default:
                AppLog.info(TAG, "@applyPeripheralConfig - do nothing...");
                // Other operations apply nothing and reuse the key report already stored, which
                // may be null.
                keyReport = categoryReport.getKeyReport(apiKey);
                break;

        }

        // keyReport can only be null in the default branch, when no report was stored for apiKey.
        if (keyReport != null)
            categoryReport.setKeyReport(apiKey, keyReport);
    }

    // Builds the profile bundle for the peripheral framework; returns null if any entry is invalid
    private Bundle generateProfile(Map<String, PluginProfile> peripheralConfigs) {
        // Only map values are used and keys are ignored. One plugin "A" holding peripheral "P"
        // with one scanner gives KEY_PLUGIN_BUNDLE_LIST [A with KEY_PERIPHERAL_BUNDLE_LIST [P with
        // KEY_PERIPHERAL_CONNECTIVITY_BUNDLE_LIST [scanner]]]. A null plugin, peripheral or
        // scanner, an empty name or ID, a null set, or a rejected connectivity type discards the
        // whole profile.
        AppLog.info(TAG, "@generateProfile");
        Bundle profileBundle = new Bundle();
        profileBundle.putString("KEY_PROFILE_NAME_STR", "KSP_profile");
        ArrayList<Bundle> pluginBundles = new ArrayList<>();

        if (peripheralConfigs != null) {
            for (Map.Entry<String, PluginProfile> pluginEntry : peripheralConfigs.entrySet()) {
                PluginProfile plugin = pluginEntry.getValue();
                Bundle pluginBundle = new Bundle();

                if (plugin == null || plugin.getPeripheralPluginName().isEmpty()) {
                    AppLog.info(TAG, "@generateProfile - getPluginName empty");
                    return null;
                }
                AppLog.info(TAG, "@generateProfile - Plugin Name :  " + plugin.getPeripheralPluginName());
                pluginBundle.putString("KEY_PLUGIN_NAME_STR", plugin.getPeripheralPluginName());
                // Every plugin bundle names the same plugin package, the one checked for
                // installation in applyPeripheralConfigs.
                pluginBundle.putString("KEY_PLUGIN_PACKAGE_NAME_STR", "com.samsung.android.knox.peripheralplugin");

                Map<String, PeripheralProfile> peripheralset = plugin.getPeripheralset();
                if (peripheralset == null)
                    return null;

                ArrayList<Bundle> peripheralBundles = new ArrayList<>();
                for (Map.Entry<String, PeripheralProfile> peripheralEntry : peripheralset.entrySet()) {
                    Bundle peripheralBundle = new Bundle();
                    PeripheralProfile peripheral = peripheralEntry.getValue();

                    if (peripheral == null || peripheral.getPeripheralName().isEmpty()) {
                        AppLog.info(TAG, "@generateProfile - getPeripheralPluginName empty");
                        return null;
                    }
                    AppLog.info(TAG, "@generateProfile - Peripheral Name :  " + peripheral.getPeripheralName());
                    peripheralBundle.putString("KEY_PERIPHERAL_NAME_STR", peripheral.getPeripheralName());

                    Set<ScannerProfile> scannerSet = peripheral.getScannerSet();
                    if (scannerSet == null)
                        return null;

                    ArrayList<Bundle> scannerBundles = new ArrayList<>();
                    for (ScannerProfile scanner : scannerSet) {
                        if (scanner == null || scanner.getScannerConnectivityID().isEmpty())
                            return null;

                        Bundle scannerBundle = new Bundle();
                        // applyPeripheralConfigs returns before this point below level 34, so the
                        // check that follows only rejects scanners on exactly 34; higher levels
                        // accept any connectivity type string.
                        AppLog.info(TAG, "@generateProfile - Scanner ID  :  " + scanner.getScannerConnectivityID());

                        // Bluetooth LE scanners are not accepted on API level 34
                        if (EnterpriseDeviceManager.getAPILevel() == 34
                                && scanner.getScannerConnectivityType().equals("BLUETOOTH_SMART"))
                            return null;

                        // Data mode, prefix, suffix and the three flags are copied as given, with
                        // no check beyond the non-empty connectivity ID.
                        scannerBundle.putString("KEY_PERIPHERAL_CONNECTIVITY_TYPE_STR", scanner.getScannerConnectivityType());
                        scannerBundle.putString("KEY_PERIPHERAL_CONNECTIVITY_IDENTIFIER_STR", scanner.getScannerConnectivityID());
                        scannerBundle.putString("KEY_PERIPHERAL_BARCODE_DATA_PROCESS_MODE_STR", scanner.getScannerDataMode());
                        scannerBundle.putString("KEY_PERIPHERAL_PREFIX_STR", scanner.getScannerPrefix());
                        scannerBundle.putString("KEY_PERIPHERAL_SUFFIX_STR", scanner.getScannerSuffix());
                        scannerBundle.putBoolean("KEY_PERIPHERAL_BARCODE_ENABLE_TIMESTAMP_BOOL", scanner.getScannerTimeStamp());
                        scannerBundle.putBoolean("KEY_PERIPHERAL_ENABLE_BEEP_SOUND_BOOL", scanner.getScannerBeepSound());
                        scannerBundle.putBoolean("KEY_PERIPHERAL_ENABLE_CHECK_DUPLICATED_BARCODE_BOOL", scanner.getScannerCheckDuplicate());
                        scannerBundles.add(scannerBundle);
                    }
                    // The scanner list is attached only after its loop finishes, so an early
                    // return never leaves a half-filled bundle in use.
                    peripheralBundle.putParcelableArrayList("KEY_PERIPHERAL_CONNECTIVITY_BUNDLE_LIST", scannerBundles);
                    peripheralBundles.add(peripheralBundle);
                }
                pluginBundle.putParcelableArrayList("KEY_PERIPHERAL_BUNDLE_LIST", peripheralBundles);
                pluginBundles.add(pluginBundle);
            }
            // With a null config map this key is never set and the bundle holds only the profile
            // name.
            profileBundle.putParcelableArrayList("KEY_PLUGIN_BUNDLE_LIST", pluginBundles);
        }

        return profileBundle;
    }

    public final int applyProfile(Bundle profileBundle) {
        AppLog.info(TAG, "@applyProfile");
        int result = -1;

        // An enabled manager is disabled first so that enable loads the new bundle; the result of
        // this disable call is not checked.
        if (peripheralManager.isEnabled()) {
            AppLog.info(TAG, "@applyProfile - reload profile");
            peripheralManager.disable();
        }

        // start is called only when enable returns 0; any other code is returned as is and the
        // listener is never registered.
        if ((result = peripheralManager.enable(profileBundle)) == 0) {
            AppLog.info(TAG, "@applyProfile - start !");

            peripheralManager.start(new PeripheralResultListener() {
                @Override
                public void onFail(int errorCode, String message) {
                    AppLog.info(TAG, "@applyProfile - onFail : " + message + "error code : " + errorCode);
                    KeyReport keyReport = new KeyReport();
                    // onFail runs after applyProfile has returned, so it overwrites the key report
                    // that onFinish already saved and saves the category again.
                    applyKeyReport(keyReport, errorCode);
                    categoryReport.setKeyReport(apiKey, keyReport);
                    ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
                }

                @Override
                public void onSuccess(Bundle bundle) {
                    // Success from start only logs, leaving in place the success report written
                    // from enable's 0.
                    AppLog.info(TAG, "@applyProfile - start onSuccess");
                }
            });
        }

        // The receiver is registered only when enable succeeded, and each call replaces the
        // receiver field with a new instance.
        if (result == 0) {
            AppLog.info(TAG, "@registerResultBroadcastReceiver");
            receiver = new ServiceStartReceiver();
            IntentFilter filter = new IntentFilter("com.samsung.android.peripheral.framework.ACTION_SERVICE_START");

            // The receiver is registered on the application context from DeviceInfo, the same
            // context the receiver later uses to unregister itself.
            DeviceInfo.getContext().registerReceiver(receiver, filter);
        }
        // The returned code reflects only enable; the outcome of start arrives later through the
        // listener or the broadcast.
        return result;
    }

    /**
     * Maps a result code onto report fields: 0 gives status 1 and success, -2 gives status 1 with
     * code 14001, and -5 or any other code gives status 2 and sets status to POLICY_FAILURE. For
     * example, 1 yields the reason RESULT_CODE_FAIL_SERVICE_UNAVAILABLE. status is only ever moved
     * to failure here, never back.
     */
    public void applyKeyReport(KeyReport report, int resultCode) {
        String status_message = "";

        Resources resources = DeviceInfo.getContext().getResources();
        // The title is looked up by apiKey, so the message text depends on setPolicyTargetMode
        // having run.
        String api = ReportManager.getInstance().getTitleForApiKey(apiKey);
        String peripheralPolicy = resources.getString(R.string.device_policies_title);

        if (resultCode == 0) {
            AppLog.info(TAG, "@applyKeyReport - RESULT_CODE_SUCCESS");
            report.setReportStatus(1);
            report.setPolicyStatus(true);
            status_message = resources.getString(R.string.policy_success, api, peripheralPolicy);
            status_message = ProfileParserUtils.formatBracketed(status_message, 0, null);
        } else if (resultCode == -2) {
            AppLog.info(TAG, "@applyKeyReport - Knox version below 3.7 !!!");
            report.setReportStatus(1);
            report.setPolicyStatus(true);

            status_message = resources.getString(R.string.policy_not_support, api, peripheralPolicy);
            status_message = ProfileParserUtils.formatBracketed(status_message, 14001, null);
        } else if (resultCode == -5) {
            AppLog.info(TAG, "@applyKeyReport -not installed ");
            report.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            // The -5 message names the plugin package and ERROR_APP_NOT_INSTALLED instead of the
            // bare code name.
            String formatedMsg = ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, api, peripheralPolicy), 0,
                    resources.getString(R.string.package_error_report_message, "com.samsung.android.knox.peripheralplugin", resultCodeNames.get(resultCode)));
            status_message = formatedMsg;
        } else {
            AppLog.info(TAG, "@applyKeyReport - error " + resultCode);
            report.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String formatedMsg = ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, api, peripheralPolicy), 0,
                    resultCodeNames.get(resultCode));
            status_message = formatedMsg;
        }

        report.setMessage(status_message);
    }

    /**
     * An inner class, so it reads apiKey and receiver from the enclosing applier instance.
     */
    public class ServiceStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.info(TAG, "@PeripheralResultBroadcastReceiver -> onReceive() - intent = " + intent);

            // A null intent or any other action skips the report update but still reaches the
            // unregister call below.
            if (intent != null && "com.samsung.android.peripheral.framework.ACTION_SERVICE_START".equals(intent.getAction())) {
                // A missing extra defaults to 0, which is treated as success and leaves the
                // existing report untouched.
                int serviceStartResult = intent.getIntExtra("serviceStartResult", 0);
                AppLog.info(TAG, "@PeripheralResultBroadcastReceiver - need to update report: " + serviceStartResult);

                if (serviceStartResult != 0) {
                    KeyReport keyReport = new KeyReport();

                    Context context2 = DeviceInfo.getContext();
                    Resources resources = context2.getResources();
                    String api = ReportManager.getInstance().getTitleForApiKey(apiKey);
                    String device_policies_title = resources.getString(R.string.device_policies_title);

                    String description = intent.getStringExtra("serviceStartDescription");

                    //update report
                    keyReport.setReportStatus(2);
                    keyReport.setPolicyStatus(false);

                    // A non-empty description is appended after "]". For example, code 1 with
                    // description "timeout" gives "RESULT_CODE_FAIL_SERVICE_UNAVAILABLE]timeout".
                    String reason = resultCodeNames.get(serviceStartResult);
                    if (description != null && !description.isEmpty())
                        reason = reason + "]" + description;
                    String formatedMsg = ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, api, device_policies_title),
                            0, reason);
                    keyReport.setMessage(formatedMsg);

                    // Reads the saved category from ReportManager instead of the categoryReport
                    // field; the literal equals the categoryName set in the constructor.
                    CategoryReport cr = ReportManager.getInstance().getReportWithCategory("PERIPHERAL_CATEGORY");
                    cr.setKeyReport(apiKey, keyReport);
                    // The category is saved as POLICY_FAILURE directly, while the applier's own
                    // status field is left unchanged.
                    ReportManager.getInstance().saveReportWithCategory("PERIPHERAL_CATEGORY", cr, KPUConstants.KPU_STATUS.POLICY_FAILURE);
                }
            }

            // Unregisters after the first delivery, whatever its action or result, so each
            // registration handles at most one broadcast.
            unregisterResultBroadcastReceiver();
        }

        private void unregisterResultBroadcastReceiver() {
            AppLog.info(TAG, "@unregisterResultBroadcastReceiver");

            Context context = DeviceInfo.getContext();
            // Removes the instance currently held in receiver, which is this one unless
            // applyProfile has since registered a newer receiver.
            context.unregisterReceiver(receiver);
        }
    }
}
