/*
 * Sends the pending cross-profile policy bundle held by KpuConfigManager. On success it schedules
 * CrossProfileResponseWorker to wait for the reply. A failed send gets one WorkManager retry, and
 * a second failure saves a retry-expired report instead.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;
import app.config.model.KpuConfigManager;
import app.util.LogHelper;

import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

public class CrossProfileRetryWorker extends Worker {

    public CrossProfileRetryWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLog.debug("CrossProfileRetryWorker", "@POCrossProfileRetryWorker >> doWork() ");
        // getRunAttemptCount starts at 0, so attempts is 1 on the first run and 2 after one retry.
        // A failed first send returns retry. A failed second send stores the report and returns
        // success, and any later run does nothing.
        int attempts = getRunAttemptCount() + 1;
        LogHelper.logInt("Run attempts count = ", attempts, "CrossProfileRetryWorker");
        boolean isSent = true;
        if (attempts <= 2) {
        	KpuConfigManager configManager = KpuConfigManager.getInstance();
        	AppLog.debug("ManagedConfigManager", "@getKpuPolicyBundle");
        	Bundle bundle = configManager.pendingExtras;
        	isSent = PolicyUtils.sendCrossProfilePolicy(bundle);
        	if (!isSent) {
        		if (attempts == 2) {
        			AppLog.error("CrossProfileRetryWorker", "@scheduleWorkWithLimit- PO_POLICY_TRANSFER_RETRY retry period expired, DO no response, send error report");
        			// Here the retry flag is set only in PO owner mode.
        			boolean isCrossProfileRetry = DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO;
					ReportManager.getInstance().saveCrossProfileRetryExpired(isCrossProfileRetry);
        		} else {
        			return Result.retry();
        		}
        	} else {
        		//starts waiting period 13 minutes
				KpuWorkHandler.getInstance()
                    .scheduleWorkWithoutData(
                			780000L,
                            KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE,
                            CrossProfileResponseWorker.class);
        	}
        }
        
        return Result.success();
    }
}
