/*
 * WorkManager job that runs a delayed step: it reads a WORK_REQUEST name from its input data and
 * fires the matching KPU event through PolicyUtils for two specific kinds, ignoring every other
 * kind and reporting success.
 */
package com.samsung.android.knox.kpu.agent.policy.manager;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

public class KESDelayWorker extends Worker {

    public KESDelayWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        AppLog.info("KESDelayWorker", "@KESDelayWorker >> doWork() ");

        // Dispatch by the ordinal of the delayed work request kind
        switch (KPUConstants.WORK_REQUEST.valueOf(getInputData().getString(KPUConstants.WORKER_DATA_TYPE.KES_DELAY.name())).ordinal()) {

            case 8:
                PolicyUtils.handleEvent(KPUEvent.INSTALL_KSP_CROSS_PROFILE);
                break;

            case 9:
                PolicyUtils.handleEvent(KPUEvent.SEND_CROSS_PROFILE_POLICY);
                break;

            default:
                break;
        }

        return Result.success();
    }
}
