/*
 * Handles two broadcasts. A SEND_APP_CONTENT broadcast carries a policy content URI. This class
 * stores the URI under PCT_POLICY_CONTENT_URI_KEY, schedules PCTPolicyReceiveWorker to copy it and
 * moves the UI to CHECKING_POLICIES. The worker reads that same key, so the write has to come
 * before scheduling. An UNINSTALL_KSP broadcast schedules AdminMigrationWorker, but only under a
 * device-ownership check.
 */
package com.samsung.android.knox.kpu.agent.pct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserHandle;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;
import kpu.ui.UiManager;
import app.util.LogHelper;

import app.policy.util.PolicyUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.AdminMigrationWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

public class PCTPolicyTransferReceiver extends BroadcastReceiver {

    public PCTPolicyTransferReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null) {

            AppLog.debug("PCTPolicyTransferReceiver", LogHelper.startMessage("@onReceive action - ").append(intent.getAction()).toString());

            if (intent.getAction().equals("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.SEND_APP_CONTENT")) {

                Uri uri = (Uri) intent.getParcelableExtra("com.sec.enterprise.knox.cloudmdm.smdms.extra.APP_CONTENT_URI");
                // Both a non-null URI extra and a Knox API level above 33 are required; otherwise
                // the broadcast is dropped and nothing is stored.
                if (uri != null && EnterpriseDeviceManager.getAPILevel() > 33) {

                    AppLog.debug("PCTPolicyTransferReceiver", "uri == " + uri);

                    KpuPreferences kpuPreferences = KpuPreferences.getInstance();
                    kpuPreferences.editor.putString("PCT_POLICY_CONTENT_URI_KEY", uri.toString());
                    // apply writes to disk asynchronously, but it updates the in-memory
                    // preferences at once, so the worker scheduled next sees the URI.
                    kpuPreferences.editor.apply();

                    KpuWorkHandler.getInstance()
                            .scheduleWorkWithoutData(
                                    20000L,
                                    KPUConstants.WORK_REQUEST.READ_AND_SAVE_NEW_PCT_POLICY,
                                    PCTPolicyReceiveWorker.class);

                    UiManager.getInstance().setState(KPUConstants.KPU_STATE.CHECKING_POLICIES);
                    // Only the UI state and an IGNORE event are handled here; the policy flow
                    // itself is started by the scheduled worker after its copy succeeds.
                    PolicyUtils.handleEvent(KPUEvent.IGNORE);

                }

            } else if (intent.getAction().equals("com.samsung.android.knox.kpu.action.UNINSTALL_KSP")) {

                // Migration is scheduled only on an organization-owned managed profile device, and
                // only when this code runs as user 0.
                if (DeviceInfo.isOrganizationOwnedManagedProfile() && UserHandle.myUserId() == 0) {

                    KpuWorkHandler.getInstance()
                            .scheduleWorkWithoutData(
                                    1000L,
                                    KPUConstants.WORK_REQUEST.APP_UNINSTALL_DO,
                                    AdminMigrationWorker.class);
                }
            }
        }
    }
}
