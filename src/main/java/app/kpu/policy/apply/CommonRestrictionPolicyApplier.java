/*
 * Applies six device restrictions in a fixed order (Bluetooth, microphone, share-via, camera,
 * video recording, clipboard), all inside onFinish. Each section follows the same steps. It picks
 * a report title and category key from the target mode, then looks up the pending operation for
 * that key in the operations map. Next it calls the matching mdmUtils setter, or reuses the stored
 * report when the operation is idle. Finally it writes a KeyReport back into categoryReport. The
 * constructor fills the inherited fields that onFinish reads, so onFinish depends on that state
 * being set first.
 */
package app.kpu.policy.apply;

import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;

import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.HashMap;

/**
 * Adds no fields of its own; operations, status, categoryReport, targetMode, mdmUtils,
 * restrictionPolicy, categoryName and requiredPermissions all come from RestrictionPolicyApplier.
 */
public class CommonRestrictionPolicyApplier extends RestrictionPolicyApplier {
    private static final String TAG = "CommonRestrictionPolicyApplier";

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");

        // These locals are reused by all six sections, and each section reassigns them before use.
        KeyReport report = null;
        Resources resource = null;
        String title = null;
        int retVal = 0;
        String categoryType = null;

        // Bluetooth policies
        resource = DeviceInfo.getContext().getResources();
        // The Bluetooth section tests for the PO mode explicitly, while every later section sends
        // every non-device mode down a plain else.
        if (isDoOrWpcodMode()) {
            title = resource.getString(R.string.device_policies_title);
            categoryType = "doRestrictionBt";
        } else if (KPUConstants.POLICY_TARGET_MODE.PO_POLICY == targetMode) {
            title = resource.getString(R.string.profile_policies_title);
            categoryType = "poRestrictionBluetooth";
        }

        // The category key must be present in operations, because its ordinal drives the switch
        // below.
        KPUConstants.OPERATION operation = operations.get(categoryType);
        // A new report is made for each section so that one section's result never leaks into the
        // next; the idle case replaces it with the stored one.
        report = new KeyReport();
        // tempTitle is the API-key title from ReportManager; title is the localized device or
        // profile heading, and both are passed to the report helpers.
        String tempTitle = ReportManager.getInstance().getTitleForApiKey(categoryType);

        // operation ordinal: 1 = apply, 2 = idle, 3 = revoke
        switch (operation.ordinal()) {
            // Apply pushes the policy's own value. Device-wide modes call allowBluetooth, and the
            // profile mode calls setContainerBluetoothEnabled. A nonzero return counts as failure,
            // and its name is looked up in RestrictionPolicyMdmUtils.errorNames, so a return of -2
            // reports whatever name that map holds for -2.
            case 1 -> {
                AppLog.logWithDetail(TAG, "allowBluetooth", "apply");
                boolean value = restrictionPolicy.isAllowBluetooth();
                if (isDoOrWpcodMode()) {
                    retVal = this.mdmUtils.allowBluetooth(value);
                } else {
                    retVal = this.mdmUtils.setContainerBluetoothEnabled(value);
                }
                if (retVal != 0) {
                    AppLog.logWithDetail(TAG, "allowBluetooth", "failed");
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }

            // Idle makes no device call and keeps whatever report categoryReport already holds for
            // this key, which can be null if none was stored.
            case 2 -> {
                AppLog.logWithDetail(TAG, "allowBluetooth", "idle");
                report = categoryReport.getKeyReport(categoryType);
            }

            // Revoke ignores the policy value and passes true, so the feature is allowed again.
            case 3 -> {
                AppLog.logWithDetail(TAG, "allowBluetooth", "revoke");
                if (isDoOrWpcodMode()) {
                    retVal = this.mdmUtils.allowBluetooth(true);
                } else {
                    retVal = this.mdmUtils.setContainerBluetoothEnabled(true);
                }
                if (retVal != 0) {
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }
        }

        // The report is null only when the idle path found no stored report, and then the stored
        // entry is left untouched. An ordinal that matches no case, such as 0, stores the fresh,
        // empty report.
        if (report != null) {
            categoryReport.setKeyReport(categoryType, report);
        }

        // Mic policies
        resource = DeviceInfo.getContext().getResources();
        // Any mode that is not device-wide, including PO, uses the profile title and the
        // poRestrictionMic key.
        if (isDoOrWpcodMode()) {
            title = resource.getString(R.string.device_policies_title);
            categoryType = "doRestrictionMic";
        } else {
            title = resource.getString(R.string.profile_policies_title);
            categoryType = "poRestrictionMic";
        }

        operation = operations.get(categoryType);
        report = new KeyReport();
        tempTitle = ReportManager.getInstance().getTitleForApiKey(categoryType);

        switch (operation.ordinal()) {
            case 1 -> {
                AppLog.logWithDetail(TAG, "setMicrophoneState", "apply");
                // The microphone state is set directly from isAllowMicrophone; true allows and
                // false restricts, with the same 0-is-success convention as the Bluetooth section.
                boolean value = restrictionPolicy.isAllowMicrophone();
                retVal = this.mdmUtils.setMicrophoneState(value);
                if (retVal != 0) {
                    AppLog.logWithDetail(TAG, "setMicrophoneState", "failed");
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }

            case 2 -> {
                AppLog.logWithDetail(TAG, "setMicrophoneState", "idle");
                report = categoryReport.getKeyReport(categoryType);
            }

            case 3 -> {
                AppLog.logWithDetail(TAG, "setMicrophoneState", "revoke");
                // Revoke re-enables the microphone with true, whatever the policy held.
                retVal = this.mdmUtils.setMicrophoneState(true);
                if (retVal != 0) {
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }
        }

        if (report != null) {
            categoryReport.setKeyReport(categoryType, report);
        }

        // Share Via policies
        resource = DeviceInfo.getContext().getResources();
        // Share-via uses the same mode split as the microphone section, with separate do and po
        // keys so each mode keeps its own report.
        if (isDoOrWpcodMode()) {
            title = resource.getString(R.string.device_policies_title);
            categoryType = "doRestrictionShareVia";
        } else {
            title = resource.getString(R.string.profile_policies_title);
            categoryType = "poRestrictionShareVia";
        }

        operation = operations.get(categoryType);
        report = new KeyReport();
        tempTitle = ReportManager.getInstance().getTitleForApiKey(categoryType);

        switch (operation.ordinal()) {
            case 1 -> {
                AppLog.logWithDetail(TAG, "allowShareList", "apply");
                boolean value = restrictionPolicy.isAllowShareVia();
                // allowShareList takes the policy flag, and a nonzero code becomes a failure entry
                // named through errorNames.
                retVal = this.mdmUtils.allowShareList(value);
                if (retVal != 0) {
                    AppLog.logWithDetail(TAG, "allowShareList", "failed");
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }

            case 2 -> {
                AppLog.logWithDetail(TAG, "allowShareList", "idle");
                report = categoryReport.getKeyReport(categoryType);
            }

            case 3 -> {
                AppLog.logWithDetail(TAG, "allowShareList", "revoke");
                // Revoke always calls allowShareList(true).
                retVal = this.mdmUtils.allowShareList(true);
                if (retVal != 0) {
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }
        }

        if (report != null) {
            categoryReport.setKeyReport(categoryType, report);
        }

        // Camera policies
        resource = DeviceInfo.getContext().getResources();
        // The camera keys follow the same do/po naming pattern, and the lookup at 191 needs the
        // chosen key to exist in operations.
        if (isDoOrWpcodMode()) {
            title = resource.getString(R.string.device_policies_title);
            categoryType = "doRestrictionCamera";
        } else {
            title = resource.getString(R.string.profile_policies_title);
            categoryType = "poRestrictionCamera";
        }

        operation = operations.get(categoryType);
        report = new KeyReport();
        tempTitle = ReportManager.getInstance().getTitleForApiKey(categoryType);

        switch (operation.ordinal()) {
            case 1 -> {
                AppLog.logWithDetail(TAG, "setCameraState", "apply");
                boolean value = restrictionPolicy.isAllowCamera();
                // setCameraState is given isAllowCamera directly, so a policy value of false
                // disables the camera.
                retVal = this.mdmUtils.setCameraState(value);
                if (retVal != 0) {
                    AppLog.logWithDetail(TAG, "setCameraState", "failed");
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }

            case 2 -> {
                AppLog.logWithDetail(TAG, "setCameraState", "idle");
                report = categoryReport.getKeyReport(categoryType);
            }

            case 3 -> {
                AppLog.logWithDetail(TAG, "setCameraState", "revoke");
                // Revoke passes true to restore the camera.
                retVal = this.mdmUtils.setCameraState(true);
                if (retVal != 0) {
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }
        }

        if (report != null) {
            categoryReport.setKeyReport(categoryType, report);
        }

        // Video recording policies
        resource = DeviceInfo.getContext().getResources();
        // The video recording section picks its keys the same way as the camera section.
        if (isDoOrWpcodMode()) {
            title = resource.getString(R.string.device_policies_title);
            categoryType = "doRestrictionVideoRecording";
        } else {
            title = resource.getString(R.string.profile_policies_title);
            categoryType = "poRestrictionVideoRecording";
        }

        operation = operations.get(categoryType);
        report = new KeyReport();
        tempTitle = ReportManager.getInstance().getTitleForApiKey(categoryType);

        switch (operation.ordinal()) {
            case 1 -> {
                AppLog.logWithDetail(TAG, "allowVideoRecord", "apply");
                boolean value = restrictionPolicy.isAllowVideoRecord();
                // allowVideoRecord returns 0 on success; any other code goes through errorNames
                // into reportFailure.
                retVal = this.mdmUtils.allowVideoRecord(value);
                if (retVal != 0) {
                    AppLog.logWithDetail(TAG, "allowVideoRecord", "failed");
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }

            case 2 -> {
                AppLog.logWithDetail(TAG, "allowVideoRecord", "idle");
                report = categoryReport.getKeyReport(categoryType);
            }

            case 3 -> {
                AppLog.logWithDetail(TAG, "allowVideoRecord", "revoke");
                // Revoke allows video recording again with true.
                retVal = this.mdmUtils.allowVideoRecord(true);
                if (retVal != 0) {
                    reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                } else {
                    reportSuccess(report, tempTitle, title, 0, null);
                }
            }
        }

        if (report != null) {
            categoryReport.setKeyReport(categoryType, report);
        }

        // Clipboard policies
        resource = DeviceInfo.getContext().getResources();
        // The report is created before the mode check because the unsupported-mode branch also
        // writes into it.
        report = new KeyReport();
        if (isDoOrWpcodMode()) {
            title = resource.getString(R.string.device_policies_title);
            categoryType = "doRestrictionClipboard";
        } else {
            title = resource.getString(R.string.profile_policies_title);
            categoryType = "poRestrictionClipboard";
        }

        // In WPCOD mode no clipboard call is made. reportUnsupportedMode fills the report, and
        // setKeyReport is not called in this branch.
        if (KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY == targetMode) {
            AppLog.info(TAG, "@allowClipboardAccess - WPCOD not supported");
            reportUnsupportedMode(targetMode, categoryType, report);

        } else {
            // The operation and tempTitle are looked up only for modes that support the clipboard.
            operation = operations.get(categoryType);
            tempTitle = ReportManager.getInstance().getTitleForApiKey(categoryType);

            switch (operation.ordinal()) {
                case 1 -> {
                    AppLog.logWithDetail(TAG, "allowClipboard", "apply");
                    boolean value = restrictionPolicy.isAllowClipboard();
                    // setClipboardEnabled receives isAllowClipboard; the result is checked with
                    // the same 0-is-success rule as the other sections.
                    retVal = this.mdmUtils.setClipboardEnabled(value);
                    if (retVal != 0) {
                        AppLog.logWithDetail(TAG, "allowClipboardAccess", "failed");
                        reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                    } else {
                        reportSuccess(report, tempTitle, title, 0, null);
                    }
                }

                case 2 -> {
                    AppLog.logWithDetail(TAG, "allowClipboard", "idle");
                    report = categoryReport.getKeyReport(categoryType);
                }

                case 3 -> {
                    AppLog.logWithDetail(TAG, "allowClipboardAccess", "revoke");
                    // Revoke re-enables the clipboard with true.
                    retVal = this.mdmUtils.setClipboardEnabled(true);
                    if (retVal != 0) {
                        reportFailure(report, tempTitle, title, 0, RestrictionPolicyMdmUtils.errorNames.get(retVal));
                    } else {
                        reportSuccess(report, tempTitle, title, 0, null);
                    }
                }
            }

            // This null check applies only inside the supported-mode branch, where the idle case
            // may have returned null.
            if (report != null) {
                categoryReport.setKeyReport(categoryType, report);
            }
        }
    }


    /**
     * Stores all injected collaborators in the inherited fields and sets categoryName to a fixed
     * key for this applier.
     */
    public CommonRestrictionPolicyApplier(HashMap<String, KPUConstants.OPERATION> operations,
                                          KPUConstants.KPU_STATUS status,
                                          CategoryReport categoryReport,
                                          KPUConstants.POLICY_TARGET_MODE targetMode,
                                          RestrictionPolicyMdmUtils mdmUtils,
                                          RestrictionPolicy restrictionPolicy) {
        this.operations = operations;
        this.status = status;
        this.categoryReport = categoryReport;
        this.targetMode = targetMode;
        this.mdmUtils = mdmUtils;
        this.restrictionPolicy = restrictionPolicy;
        this.categoryName = "GENERAL_RESTRICTION_CATEGORY";

        // Adds four permission strings to the inherited requiredPermissions collection.
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_BLUETOOTH");
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_WIFI");
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_HW_CONTROL");
    }
}
