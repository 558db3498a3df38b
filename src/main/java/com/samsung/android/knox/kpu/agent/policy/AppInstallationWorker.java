/*
 * Forwards a package-installed notice, passed in as WorkManager input data, to the in-process
 * install monitor. doWork reads the package name under WORKER_DATA_TYPE.PACKAGE_NAME. It wraps the
 * name in a PACKAGE_ADDED intent aimed explicitly at PackageInstallMonitorReceiver. It sends that
 * intent through LocalBroadcastManager, so it stays inside this process.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import app.common.DeviceInfo;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;

public class AppInstallationWorker extends Worker {

    public AppInstallationWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        AppLog.debug("AppInstallationWorker", "@AppInstallationWorker >> doWork() ");

        // A missing key gives null, which is passed on unchanged as the extra.
        String installedPackageName = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.PACKAGE_NAME.name());
        Intent kspResponseIntent = new Intent(DeviceInfo.getContext(), KPUAppListenerService.PackageInstallMonitorReceiver.class);

        kspResponseIntent.setAction("com.samsung.android.knox.kpu.action.PACKAGE_ADDED");
        kspResponseIntent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", installedPackageName);

        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).sendBroadcast(kspResponseIntent);

        return Result.success();
    }
}
