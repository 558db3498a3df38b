/*
 * Reacts to device-admin lifecycle callbacks for the KPU agent. Enabling the admin raises
 * OBTAIN_APP_RESTRICTION through PolicyUtils. Disabling it either schedules AdminMigrationWorker
 * or restarts the KPU flow, depending on owner mode. A password change is passed on as a local
 * broadcast to listeners inside this process.
 */
package com.samsung.android.knox.kpu.agent;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.policy.util.PolicyUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;

import com.samsung.android.knox.kpu.AdminMigrationWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

/**
 *  Device Admin Receiver for the KPUAgent application
 */
public class KPUAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = KPUAdminReceiver.class.getSimpleName();

    @Override
    public void onEnabled(Context context, Intent intent) {
        AppLog.debug(TAG, "~~~ KPU Agent admin is ENABLED ~~~");

        PolicyUtils.handleEvent(KPUEvent.OBTAIN_APP_RESTRICTION);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        AppLog.debug(TAG, "~~~ KPU Agent admin is DISABLED ~~~");

        // For any owner mode other than PO, the worker is queued under the APP_UNINSTALL_DO
        // request with a 1000 ms delay. A PO instead restarts the KPU flow at once from the
        // framework source with no payload.
        if (DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
            // Not a profile owner: schedule the admin migration work
            KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L, KPUConstants.WORK_REQUEST.APP_UNINSTALL_DO, AdminMigrationWorker.class);
        } else {
            PolicyUtils.initiateKpuFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
        }
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent, UserHandle user) {

        AppLog.debug(TAG, "~~~ KPU Agent password has changed ~~~");

        // Notify local listeners about the password change
        Intent resetPasswordIntent = new Intent("com.samsung.android.knox.kpu.action.PASSWORD_CHANGED");
        // LocalBroadcastManager delivers only within this process, so only receivers registered
        // through the same manager see this intent. The context comes from DeviceInfo, not from
        // the callback argument.
        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).sendBroadcast(resetPasswordIntent);
    }

}
