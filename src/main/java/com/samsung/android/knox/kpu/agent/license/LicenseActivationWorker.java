/*
 * Runs when the license activation timer expires and reads the delay and a retry flag from the
 * worker input data. It first clears the activation-started preference. On retry it raises
 * ACTIVATE_UEM_LICENSE, tears down LicenseManager's handler thread and cancels its listeners.
 * Otherwise it builds an error report for the kpePremiumLicenseKey field with code 13008 and sends
 * it as SEND_ERROR_REPORT.
 */
package com.samsung.android.knox.kpu.agent.license;

import android.content.Context;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.policy.util.PolicyUtils;

import app.license.activation.LicenseManager;
import app.license.activation.LicenseResultListener;
import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;

import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.kpu.demo.R;

import java.util.List;

/**
 * A Worker that handles the expiry of the license activation timer
 */
public class LicenseActivationWorker extends Worker {

    private static final String TAG = LicenseActivationWorker.class.getSimpleName();

    public LicenseActivationWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        AppLog.debug(TAG, "@LicenseActivationWorker >> doWork() ");

        // Missing inputs fall back to a delay of 0 and a retry flag of false, so absent data takes
        // the error-report branch.
        long workDelay = getInputData().getLong(KPUConstants.WORKER_DATA_TYPE.WORK_DELAY.name(), 0L);
        boolean isUEMLicenseActivationRequested = getInputData().getBoolean(KPUConstants.WORKER_DATA_TYPE.RETRY_LICENSE_ACTIVATION.name(), false);

        AppLog.debug(TAG, DeviceInfo.getContext()
                .getResources()
                .getString(R.string.error_license_activation_no_response, workDelay));

        // Cleared in both branches before anything else, so the activation is no longer marked as
        // started whatever the outcome.
        KpuPreferences.getInstance().setLicenseActivationStarted(false);

        if (isUEMLicenseActivationRequested) {
            // RETRY UEM ACTIVATION
            AppLog.debug(TAG, "UEM license activation timer expire, retry UEM license activation ...");
            PolicyUtils.handleEvent(KPUEvent.ACTIVATE_UEM_LICENSE);

            // Notify the license manager and its listeners about the timeout
            LicenseManager licenseManager = LicenseManager.getInstance();
            AppLog.debug("LicenseManager", "@notifyLicenseActivationTimeout");
            // The thread is quit and both handler fields are set to null together, so
            // LicenseManager keeps no reference to the stopped looper.
            HandlerThread handlerThread = licenseManager.handlerThread;
            if (handlerThread != null) {
                handlerThread.quitSafely();
                licenseManager.handlerThread = null;
                licenseManager.handler = null;
            }
            List<LicenseResultListener> listeners = licenseManager.listeners;
            // Each registered listener gets onCancel; a null or empty list is skipped.
            if (listeners != null && !listeners.isEmpty()) {
                for (LicenseResultListener listener : licenseManager.listeners) {
                    listener.onCancel();
                }
            }

        } else {
            AppLog.debug(TAG, "KPU license activation timer expire, report error ...");

            // The same formatted string is logged above, with workDelay filling the resource's
            // format argument.
            final String message = DeviceInfo.getContext()
                    .getResources()
                    .getString(R.string.error_license_activation_no_response, workDelay);

            ErrorParams errorParams = new ErrorParams.Builder("kpePremiumLicenseKey", message).code(13008).build();
            PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, errorParams);
        }

        return Result.success();
    }
}
