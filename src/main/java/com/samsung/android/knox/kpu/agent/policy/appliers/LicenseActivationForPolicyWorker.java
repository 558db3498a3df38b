/*
 * Background work that settles a Wi-Fi configuration license activation tracked as an async
 * callback. The input data names an ACTIVATE_LICENSE_POLICY_TYPE. WIFI_CONFIG writes a
 * license-timeout failure for the doDevControlWifiConfiguration key into the WIFI_POLICY_CATEGORY
 * report. Both WIFI_CONFIG and WIFI_CONFIG_DELAY then remove the matching event from
 * AsyncPolicyCallBackTracker.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers;

import android.content.Context;
import android.content.res.Resources;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import app.common.DeviceInfo;

import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

public class LicenseActivationForPolicyWorker extends Worker {
    /**
     * Starts as SUCCESS and becomes POLICY_FAILURE only on the WIFI_CONFIG path, where it is saved
     * with the report.
     */
    public KPUConstants.KPU_STATUS status = KPUConstants.KPU_STATUS.SUCCESS;

    public LicenseActivationForPolicyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        AppLog.info(LicenseActivationForPolicyWorker.class.getSimpleName(), "@LicenseActivationForPolicyWorker >> doWork() ");

        // A missing type string skips all work, and the worker still succeeds.
        String workerType = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_POLICY_TYPE.name());
        if (workerType != null) {
            KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE workerEnumType = null;
            try {
                // An unknown name throws IllegalArgumentException, which is logged and leaves
                // workerEnumType null, so nothing is reported.
                workerEnumType = KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.valueOf(workerType);
            } catch (NullPointerException | IllegalArgumentException e) {
                e.printStackTrace();
                AppLog.error(LicenseActivationForPolicyWorker.class.getSimpleName(), e.getMessage());
            }

            if (workerEnumType != null) {
                switch (workerEnumType) {
                    case WIFI_CONFIG:
                        /*Report creating when license activation for wifi fails*/
                        AppLog.info(LicenseActivationForPolicyWorker.class.getSimpleName(), "createWifiConfigLicenseActivationFailReport");
                        // Reuses the stored category report so other Wi-Fi keys stay in it; a new
                        // one is made only when none exists.
                        CategoryReport details = ReportManager.getInstance().getReportWithCategory("WIFI_POLICY_CATEGORY");
                        if (details == null) details = new CategoryReport();
                        KeyReport keyReport = new KeyReport();
                        Resources resources = DeviceInfo.getContext().getResources();

                        String policyTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlWifiConfiguration");
                        String message = resources.getString(R.string.device_policies_title);
                        String failReason = DeviceInfo.getContext().getResources().getString(R.string.error_license_activation_timeout);
                        // Status 2 is set on the key together with POLICY_FAILURE for the saved
                        // category.
                        keyReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        // Fills keyReport with the policy_failure text, formatted from the policy
                        // title and section title, plus the license timeout reason.
                        LogHelper.reportFailure(resources, R.string.policy_failure, new Object[]{policyTitle, message}, 0, failReason, keyReport);
                        details.setKeyReport("doDevControlWifiConfiguration", keyReport);
                        ReportManager.getInstance().saveReportWithCategory("WIFI_POLICY_CATEGORY", details, status);
                        // The callback event is dropped only after the failure report has been
                        // saved.
                        AsyncPolicyCallBackTracker.removeCallBackEvent("WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG");
                        break;
                    case WIFI_CONFIG_DELAY:
                        // The delay path only stops tracking the callback and writes no report.
                        AsyncPolicyCallBackTracker.removeCallBackEvent("WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG");
                        break;
                    default:
                        break;
                }
            }
        }
        // Success is returned on every path, including parse failures, so WorkManager does not
        // retry this work.
        return new ListenableWorker.Result.Success();
    }
}
