/*
 * Runs after a cross-profile report has been stored. It has PolicyUtils send the report that
 * follows a policy reapply, then posts an UpdateReportEvent on RxBus to notify subscribers. It
 * always returns success.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;

import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;

public class CrossProfileUpdateReportWorker extends Worker {

	public CrossProfileUpdateReportWorker(
			@NonNull Context context,
			@NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {

		AppLog.debug("CrossProfileUpdateReportWorker", "@CrossProfileUpdateReportWorker >> doWork() ");
		PolicyUtils.sendReportAfterPolicyReapply();
		RxBus.getInstance().post(new UpdateReportEvent());
		return Result.success();
	}
}
