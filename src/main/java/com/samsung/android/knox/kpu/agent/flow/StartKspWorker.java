package com.samsung.android.knox.kpu.agent.flow;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.policy.util.PolicyUtils;

import app.common.AppLog;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

/**
 * Worker which executes a delayed trigger for the next phase of KPU.
 */
public class StartKspWorker extends Worker {

    private static final String TAG = "StartKSPWorker";

    /**
     * Construct an instance of {@link Worker}.
     *
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public StartKspWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        AppLog.debug(TAG, "@StartKspWorker >> doWork() ");
        // The input must hold a WORK_REQUEST name under the START_KSP key. valueOf throws when the
        // name is missing or unknown.
        KPUConstants.WORK_REQUEST request = KPUConstants.WORK_REQUEST.valueOf(
                getInputData().getString(KPUConstants.WORKER_DATA_TYPE.START_KSP.name()));
        // Dispatch is by ordinal position in WORK_REQUEST, so reordering that enum changes which
        // branch runs. Every other value succeeds without any action.
        switch (request.ordinal()) {
            case 6:
            {
                PolicyUtils.initiateKpuFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
            }
            break;

            case 7:
            {
                PolicyUtils.handleEvent(KPUEvent.KPU_START);
            }
            break;

            default:
                break;

        }
        return Result.success();
    }
}
