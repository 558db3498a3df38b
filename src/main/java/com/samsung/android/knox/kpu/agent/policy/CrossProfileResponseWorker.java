/*
 * Runs when the wait for a reply from the other profile expires, and records that expiry. It
 * checks the app-install listener and clears the response-received flag. It then saves an
 * expired-response report, generates a new flow ID and sends the report, in that order.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;

import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

public class CrossProfileResponseWorker extends Worker {

	public CrossProfileResponseWorker(
			@NonNull Context context,
			@NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {

		AppLog.debug("CrossProfileResponseWorker", "@CrossProfileResponseWorker >> doWork() >> Timer expire ");
		// The expired report is marked as a retry whenever the device is not in DO owner mode.
		boolean isCrossProfileRetry = DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.DO;
		PolicyUtils.checkCrossProfileAppListen();
		KpuPreferences.getInstance().setKspCrossProfileResponseReceived(false);
		ReportManager.getInstance().saveCrossProfileResponseExpired(isCrossProfileRetry);
		PolicyUtils.generateAndSaveUniqueFlowId(true);
		PolicyUtils.handleEvent(KPUEvent.SEND_REPORT);
		return Result.success();
	}
}
