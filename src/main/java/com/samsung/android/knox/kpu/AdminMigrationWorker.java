/*
 * A WorkManager worker that reads one string from its input data. It then either removes the
 * agent's active device admin or uninstalls the agent's own package in DO_POLICY mode.
 */
package com.samsung.android.knox.kpu;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import app.policy.application.ApplicationPolicyMdmUtils;

import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * Takes the agent off a user where it must not stay: ADMIN_DEACTIVATION removes its still-active device admin
 * (whose onDisabled then queues the uninstall), APP_UNINSTALL_DO uninstalls the agent.
 */
public class AdminMigrationWorker extends Worker {

    public AdminMigrationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing key gives null, which fails the ADMIN_DEACTIVATION check and leads to the
        // uninstall branch.
        String type = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.ADMIN_MIGRATION.name());
        AppLog.info("AdminMigrationWorker", "@doWork - " + type);
        Context context = getApplicationContext();
        if (KPUConstants.WORK_REQUEST.ADMIN_DEACTIVATION.name().equals(type)) {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .removeActiveAdmin(new ComponentName(context, KPUAdminReceiver.class));
        } else {
            new ApplicationPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE.DO_POLICY).uninstallPackage(context.getPackageName());
        }
        // Success is returned whichever branch ran, so WorkManager does not retry this work.
        return Result.success();
    }
}
