/*
 * A WorkManager job that takes the stored current policy and the report manager's latest report
 * and hands both to checkAndSendKAIReport in one step.
 */
package com.samsung.android.knox.kpu.kai;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.kpu.storage.KpuPreferences;

import com.samsung.android.knox.kpu.agent.report.ReportManager;

/**
 * Sends the current policy and its latest report to the KAI content provider.
 */
public class SendKAIReportWorker extends Worker {

    public SendKAIReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        ReportManager.getInstance().checkAndSendKAIReport(KpuPreferences.getInstance().getCurrentPolicy(),
                ReportManager.getInstance().getReport());
        // Success is returned whenever that call returns normally, so this result never asks
        // WorkManager for a retry.
        return Result.success();
    }
}
