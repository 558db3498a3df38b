/*
 * WorkManager job that triggers a VPN retry: it logs, sends an in-process broadcast with the
 * RETRY_VPN action aimed at the VPN applier's retry receiver class, and always reports success, so
 * WorkManager never reschedules it and further retrying is left to that receiver.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.vpn;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import app.common.DeviceInfo;
import com.samsung.android.knox.kpu.agent.policy.appliers.knoxvpn.VpnPolicyApplier;

public class VpnRetryWorker extends Worker {

    public VpnRetryWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        AppLog.info("VpnRetryWorker", "@VpnRetryWorker >> doWork() ");

        Intent fIntent = new Intent(DeviceInfo.getContext(), VpnPolicyApplier.RetryVpnReceiver.class);
        fIntent.setAction("com.samsung.android.knox.kpu.intent.action.RETRY_VPN");
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // process; if none is registered, nothing happens.
        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).sendBroadcast(fIntent);

        return Result.success();
    }
}
