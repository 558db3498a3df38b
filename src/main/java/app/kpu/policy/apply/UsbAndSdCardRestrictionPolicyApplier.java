/*
 * Applies six USB and SD-card restrictions in a fixed order: media player, host storage, USB
 * exception list, USB debugging, storage-card encryption, and SD-card access. The constructor
 * takes the operations map, status, category report, target mode, API wrapper and restriction
 * policy from its caller, so results go into the report the caller already holds. onFinish acts
 * only when isDoOrWpcodMode() is true. For each key, APPLY reads a value from the restriction
 * policy, REVOKE uses a fixed value, and IDLE keeps the key report already stored. An integer
 * result of 0 counts as success; any other code is looked up in
 * RestrictionPolicyMdmUtils.errorNames and handed to reportFailure. A key report is stored only
 * when it is non-null.
 */
package app.kpu.policy.apply;

import android.content.res.Resources;

import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.HashMap;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.util.LogHelper;

/**
 * Runs inside the general restriction category with the state its creator passes in, instead of
 * reading policies itself.
 */
public class UsbAndSdCardRestrictionPolicyApplier extends RestrictionPolicyApplier {
    /**
     * Every argument is kept as a reference. Writes to categoryReport or operations are therefore
     * seen by the caller that passed them in.
     */
    public UsbAndSdCardRestrictionPolicyApplier(
            HashMap<String, KPUConstants.OPERATION> operations,
            KPUConstants.KPU_STATUS status,
            CategoryReport categoryReport,
            KPUConstants.POLICY_TARGET_MODE targetMode,
            RestrictionPolicyMdmUtils api,
            com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy policy)
    {
        this.operations = operations;
        this.status = status;
        this.categoryReport = categoryReport;
        this.targetMode = targetMode;
        this.mdmUtils = api;
        this.restrictionPolicy = policy;

        // Uses the general restriction category name, so these keys sit in the same category as
        // the caller's restrictions.
        this.categoryName = "GENERAL_RESTRICTION_CATEGORY";

        // Four permissions are registered here; the onFinish below gates on the mode check, not on
        // these.
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_BLUETOOTH");
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_WIFI");
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_HW_CONTROL");
    }

    @Override
    public void onFinish() {
        AppLog.info("UsbAndSdCardRestrictionPolicyApplier", "@apply");

        int result;
        // When the mode check fails, nothing is called and nothing is reported. This method never
        // saves the report itself and only updates categoryReport.
        if (isDoOrWpcodMode()) {

            // APPLY RULE FOR "doRestrictionUsbMediaPlayer"
            KPUConstants.OPERATION operation = this.operations.get("doRestrictionUsbMediaPlayer");
            // A fresh key report is used for APPLY and REVOKE, so no field from a previous run
            // carries over into the new result.
            KeyReport keyReport = new KeyReport();
            Resources resources = DeviceInfo.getContext().getResources();
            String title = ReportManager.getInstance().getTitleForApiKey("doRestrictionUsbMediaPlayer");
            String policyTitle = resources.getString(R.string.device_policies_title);

            boolean doUsbMediaPlayer;
            // The map needs an entry for each key, because a switch on a null operation throws
            // NullPointerException.
            switch (operation) {
                case APPLY:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbMediaPlayerAvailability", "apply");
                    doUsbMediaPlayer = this.restrictionPolicy.isAllowUsbMediaPlayer();
                    result = this.mdmUtils.setUsbMediaPlayerAvailability(doUsbMediaPlayer);
                    // Any nonzero code is a failure; the code's name from errorNames becomes the
                    // detail for reportFailure.
                    if (result != 0) {
                        AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbMediaPlayerAvailability", "failed");
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    }
                    else {
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    }
                    break;
                case IDLE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbMediaPlayerAvailability", "idle");
                    // IDLE returns the stored report, which can be null if this key was never
                    // reported; the check after the switch then skips storing.
                    keyReport = this.categoryReport.getKeyReport("doRestrictionUsbMediaPlayer");
                    break;
                case REVOKE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbMediaPlayerAvailability", "revoke");
                    // REVOKE passes true whatever the policy value is.
                    doUsbMediaPlayer = true;
                    result = this.mdmUtils.setUsbMediaPlayerAvailability(doUsbMediaPlayer);
                    if (result != 0)
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    else
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    break;
                default:
                    break;
            }
            // This guard only matters for IDLE, because APPLY and REVOKE always leave a new
            // non-null report.
            if (keyReport != null)
                this.categoryReport.setKeyReport("doRestrictionUsbMediaPlayer", keyReport);


            // APPLY RULE FOR "doRestrictionUsbHostStorage"
            operation = this.operations.get("doRestrictionUsbHostStorage");
            keyReport = new KeyReport();
            resources = DeviceInfo.getContext().getResources();
            title = ReportManager.getInstance().getTitleForApiKey("doRestrictionUsbHostStorage");
            policyTitle = resources.getString(R.string.device_policies_title);

            boolean allowUsbHostStorage;
            switch (operation) {
                case APPLY:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowUsbHostStorage", "apply");
                    // The host-storage flag comes straight from the policy and is passed to the
                    // API as-is.
                    allowUsbHostStorage = this.restrictionPolicy.isAllowUsbHostStorage();
                    result = this.mdmUtils.allowUsbHostStorage(allowUsbHostStorage);
                    if (result != 0) {
                        AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowUsbHostStorage", "failed");
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    }
                    else {
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    }
                    break;
                case IDLE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowUsbHostStorage", "idle");
                    keyReport = this.categoryReport.getKeyReport("doRestrictionUsbHostStorage");
                    break;
                case REVOKE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowUsbHostStorage", "revoke");
                    // REVOKE passes true for host storage, the same way media player revoke does.
                    allowUsbHostStorage = true;
                    result = this.mdmUtils.allowUsbHostStorage(allowUsbHostStorage);

                    // log the revoke status
                    LogHelper.logInt("Revoke status -> ", result, "UsbAndSdCardRestrictionPolicyApplier");

                    if (result != 0)
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    else
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    break;
                default:
                    break;
            }
            if (keyReport != null)
                this.categoryReport.setKeyReport("doRestrictionUsbHostStorage", keyReport);


            // APPLY RULE FOR "doRestrictionUsbExceptionList"
            operation = this.operations.get("doRestrictionUsbExceptionList");
            keyReport = new KeyReport();
            resources = DeviceInfo.getContext().getResources();
            title = ReportManager.getInstance().getTitleForApiKey("doRestrictionUsbExceptionList");
            policyTitle = resources.getString(R.string.device_policies_title);

            String[] exceptionList;
            int exception;
            switch (operation) {
                case APPLY:
                    // With no exception list, the loop stops early. The fresh, empty key report is
                    // still stored, since it is non-null.
                    if (this.restrictionPolicy.getUsbExceptionList() == null)
                        break;
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbExceptionList", "apply");
                    exceptionList = this.restrictionPolicy.getUsbExceptionList();
                    try {
                        exception = 0;
                        // Each name must match a USBInterface constant, and the bits of all of
                        // them are ORed into one mask. An empty array gives 0, and a repeated name
                        // changes nothing because OR with the same bits is idempotent.
                        for (String s : exceptionList) {
                            exception = exception | RestrictionPolicy.USBInterface.valueOf(s).getValue();
                        }
                    } catch (IllegalArgumentException e) {
                        AppLog.error("UsbAndSdCardRestrictionPolicyApplier", e.getMessage());
                        AppLog.error("UsbAndSdCardRestrictionPolicyApplier","Non permitted value are transfered. Please check the configuration");
                        // After a bad name, -1 is passed on as the mask and the API's result code
                        // decides the report.
                        exception = -1;
                    }
                    result = this.mdmUtils.setUsbExceptionList(exception);
                    if (result != 0) {
                        AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbExceptionList", "failed");
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    }
                    else {
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    }
                    break;
                case IDLE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbExceptionList", "idle");
                    keyReport = this.categoryReport.getKeyReport("doRestrictionUsbExceptionList");
                    break;
                case REVOKE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbExceptionList", "revoke");
                    exception = 0;
                    // REVOKE builds the mask from the OFF constant alone.
                    exception = exception | RestrictionPolicy.USBInterface.valueOf("OFF").getValue();
                    result = this.mdmUtils.setUsbExceptionList(exception);

                    // log the revoke status
                    LogHelper.logInt("Revoke status -> ", result, "UsbAndSdCardRestrictionPolicyApplier");

                    // The same success and failure reporting as APPLY is used, keyed on the
                    // setUsbExceptionList code.
                    if (result != 0)
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    else
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    break;
                default:
                    break;
            }
            if (keyReport != null)
                this.categoryReport.setKeyReport("doRestrictionUsbExceptionList", keyReport);


            // APPLY RULE FOR "doRestrictionUsbDebug"
            operation = this.operations.get("doRestrictionUsbDebug");
            keyReport = new KeyReport();
            resources = DeviceInfo.getContext().getResources();
            title = ReportManager.getInstance().getTitleForApiKey("doRestrictionUsbDebug");
            policyTitle = resources.getString(R.string.device_policies_title);

            boolean allowUsbDebug;
            switch (operation) {
                case APPLY:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbDebuggingEnabled", "apply");
                    // The debugging flag comes straight from the policy, and REVOKE below replaces
                    // it with true.
                    allowUsbDebug = this.restrictionPolicy.isAllowUsbDebug();
                    result = this.mdmUtils.setUsbDebuggingEnabled(allowUsbDebug);
                    if (result != 0) {
                        AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbDebuggingEnabled", "failed");
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    }
                    else {
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    }
                    break;
                case IDLE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbDebuggingEnabled", "idle");
                    keyReport = this.categoryReport.getKeyReport("doRestrictionUsbDebug");
                    break;
                case REVOKE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "setUsbDebuggingEnabled", "revoke");
                    allowUsbDebug = true;
                    result = this.mdmUtils.setUsbDebuggingEnabled(allowUsbDebug);

                    // log the revoke status
                    LogHelper.logInt("Revoke status -> ", result, "UsbAndSdCardRestrictionPolicyApplier");

                    if (result != 0)
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    else
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    break;
                default:
                    break;
            }
            if (keyReport != null)
                this.categoryReport.setKeyReport("doRestrictionUsbDebug", keyReport);


            // APPLY RULE FOR "doRestrictionEncryptSdcard"
            String policyTitle1 = LogHelper.getString(R.string.device_policies_title);
            operation = this.operations.get("doRestrictionEncryptSdcard");
            keyReport = new KeyReport();
            title = ReportManager.getInstance().getTitleForApiKey("doRestrictionEncryptSdcard");

            int externalStorageEncrypt;
            int sdcardEncryptValue;
            boolean allowSdcardEncrypt;
            switch (operation) {
                case APPLY:
                    // One policy flag drives both encryption calls.
                    allowSdcardEncrypt = this.restrictionPolicy.isExternalStorageEncryption();
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowEncryptSdcard", "apply");
                    // Both calls always run, so the second one is made even when the first returns
                    // an error.
                    sdcardEncryptValue = this.mdmUtils.setRequireStorageCardEncryption(allowSdcardEncrypt);
                    externalStorageEncrypt = this.mdmUtils.setExternalStorageEncryption(allowSdcardEncrypt);
                    // The key fails if either call returns nonzero. For example, results 0 and 5
                    // are reported under the name for 5.
                    if ((sdcardEncryptValue != 0) || (externalStorageEncrypt != 0)) {
                        AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowEncryptSdcard", "failed");
                        // The error name comes from the first call's code, or from the second
                        // call's code when only the second call failed.
                        reportFailure(keyReport, title, policyTitle1, 0, RestrictionPolicyMdmUtils.errorNames.get(sdcardEncryptValue != 0 ? sdcardEncryptValue : externalStorageEncrypt));
                    }
                    else {
                        reportSuccess(keyReport, title, policyTitle1, 0, null);
                    }
                    break;
                case IDLE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowEncryptSdcard", "idle");
                    keyReport = this.categoryReport.getKeyReport("doRestrictionEncryptSdcard");
                    break;
                case REVOKE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowEncryptSdcard", "revoke");
                    // REVOKE passes false to both encryption calls, unlike the other keys, whose
                    // revoke value is true or OFF.
                    allowSdcardEncrypt = false;
                    sdcardEncryptValue = this.mdmUtils.setRequireStorageCardEncryption(allowSdcardEncrypt);
                    externalStorageEncrypt = this.mdmUtils.setExternalStorageEncryption(allowSdcardEncrypt);

                    // log the revoke status
                    LogHelper.logInt("Revoke status -> ", sdcardEncryptValue, "UsbAndSdCardRestrictionPolicyApplier");

                    if ((sdcardEncryptValue != 0) || (externalStorageEncrypt != 0))
                        reportFailure(keyReport, title, policyTitle1, 0, RestrictionPolicyMdmUtils.errorNames.get(sdcardEncryptValue != 0 ? sdcardEncryptValue : externalStorageEncrypt));
                    else
                        reportSuccess(keyReport, title, policyTitle1, 0, null);
                    break;
                default:
                    break;
            }
            if (keyReport != null)
                this.categoryReport.setKeyReport("doRestrictionEncryptSdcard", keyReport);


            // APPLY RULE FOR "doRestrictionSDCardAccess"
            operation = this.operations.get("doRestrictionSDCardAccess");
            keyReport = new KeyReport();
            resources = DeviceInfo.getContext().getResources();
            title = ReportManager.getInstance().getTitleForApiKey("doRestrictionSDCardAccess");
            policyTitle = resources.getString(R.string.device_policies_title);

            boolean disableSDCardAccess;
            switch (operation) {
                case APPLY:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowSdcardAccess", "apply");
                    // The value returned by isAllowSdcardAccess is passed directly as
                    // setSdCardState's argument.
                    disableSDCardAccess = this.restrictionPolicy.isAllowSdcardAccess();
                    result = this.mdmUtils.setSdCardState(disableSDCardAccess);
                    if (result != 0) {
                        AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowSdcardAccess", "failed");
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    }
                    else {
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    }
                    break;
                case IDLE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowSdcardAccess", "idle");
                    keyReport = this.categoryReport.getKeyReport("doRestrictionSDCardAccess");
                    break;
                case REVOKE:
                    AppLog.logWithDetail("UsbAndSdCardRestrictionPolicyApplier", "allowSdcardAccess", "revoke");
                    // REVOKE passes true to setSdCardState.
                    disableSDCardAccess = true;
                    result = this.mdmUtils.setSdCardState(disableSDCardAccess);

                    // log the revoke status
                    LogHelper.logInt("Revoke status -> ", result, "UsbAndSdCardRestrictionPolicyApplier");

                    if (result != 0)
                        reportFailure(keyReport, title, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    else
                        reportSuccess(keyReport, title, policyTitle, 0, null);
                    break;
                default:
                    break;
            }
            // This is the last key processed; the report now holds whichever of the six keys
            // produced a non-null key report.
            if (keyReport != null)
                this.categoryReport.setKeyReport("doRestrictionSDCardAccess", keyReport);
        }
    }
}
