/*
 * WorkManager job that triggers an NPA retry: it logs, sends an in-process broadcast with the
 * RETRY_NPA action aimed at the applier's retry receiver class, and always reports success, so
 * WorkManager never reschedules it and further retrying is left to that receiver.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.npa;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import app.common.DeviceInfo;
import kpu.agent.policy.mdm.npa.NpaPolicyApplier;

public class NPARetryWorker extends Worker {

    public NPARetryWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        AppLog.info("NPARetryWorker", "@NPARetryWorker >> doWork() ");

        Intent fIntent = new Intent(DeviceInfo.getContext(), NpaPolicyApplier.NpaRetryReceiver.class);
        fIntent.setAction("com.samsung.android.knox.kpu.intent.action.RETRY_NPA");
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // process; if none is registered, nothing happens.
        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).sendBroadcast(fIntent);

        return Result.success();
    }
}
