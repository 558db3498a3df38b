/*
 * Runs as a WorkManager job that sends an in-process local broadcast carrying the
 * certificate-management retry action, with the intent also naming CertificateRetryReceiver, and
 * then reports success. Enqueuing this worker is how a certificate-management retry gets triggered
 * inside this process.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.certificate;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.policy.certificate.CertificateManagementPolicyApplier.CertificateRetryReceiver;

public class CertificateManagementRetryWorker extends Worker {

    private static final String TAG = CertificateManagementRetryWorker.class.getSimpleName();

    public CertificateManagementRetryWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLog.info(TAG, "@CertificateManagementRetryWorker >> doWork() ");

        Intent CMServiceIntent = new Intent(DeviceInfo.getContext(), CertificateRetryReceiver.class);
        CMServiceIntent.setAction("com.samsung.android.knox.kpu.intent.action.RETRY_CERTIFICATE_MANAGEMENT");
        // LocalBroadcastManager delivers only inside this process, and success is returned
        // whatever the receivers do, so WorkManager does not retry this work.
        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).sendBroadcast(CMServiceIntent);
        return Result.success();
    }
}
