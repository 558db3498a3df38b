/*
 * Receives the two result broadcasts that follow app separation requests. An action result names
 * ACTIVATE or DELETE and carries a status flag. A successful activate schedules the VPN retry
 * worker. A failed activate or delete, or a failed allow-list update, schedules the report worker.
 * The data map built here is exactly what AppSeparationReportWorker reads back, so the key names
 * must match on both sides.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.appsep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.KpuWorkHandler;

import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.HashMap;

public class AppSeparationReceiver extends BroadcastReceiver {

    private static final String TAG = "AppSeparationReceiver";

    /**
     * Constant names must match the "type" extra exactly, because valueOf is case-sensitive:
     * "activate" in lower case is rejected.
     */
    public enum SEPARATION_ACTION_TYPE {
        ACTIVATE,
        DELETE
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info(TAG, "@AppSeparationReceiver -> onReceive");

        // Handle Separation Action generic callback
        if ("com.samsung.android.knox.intent.action.SEPARATION_ACTION_RETURN".equals(intent.getAction())) {
            AppLog.info(TAG, "INTENT_SEPARATION_ACTION_RETURN");
            // A missing status extra defaults to true, so the broadcast counts as a success and no
            // report is produced.
            boolean status = intent.getBooleanExtra("status", true);
            String act = intent.getStringExtra("type");
            // A null or empty type ends handling silently. This also keeps valueOf from ever
            // seeing null.
            if (TextUtils.isEmpty(act))
                return;

            SEPARATION_ACTION_TYPE type = null;
            // For an unknown name, valueOf throws IllegalArgumentException and type stays null.
            // The method then returns without scheduling anything.
            try {
                type = SEPARATION_ACTION_TYPE.valueOf(act);
            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
                AppLog.error(TAG, e.getMessage());
            }
            if (type == null)
                return;

            switch (type) {
                case ACTIVATE:
                    if (status) {
                        AppLog.info(TAG, "App separation activate successfully.");
                        // The retry worker takes no input. It re-reads the stored configurations
                        // itself.
                        KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000, KPUConstants.WORK_REQUEST.APP_SEPARATION_VPN_RETRY, AppSeparationVpnRetryWorker.class);

                    } else {
                        AppLog.info(TAG, "App separation activate failure, update report and sent it out");
                        // REPORT_KEY names the report entry. ACTION_TYPE becomes the detail text,
                        // here "activate".
                        HashMap<String, Object> data = new HashMap<>();
                        data.put(KPUConstants.WORKER_DATA_TYPE.REPORT_KEY.name(), "appSepAllowListingAppsLocation");
                        data.put(KPUConstants.WORKER_DATA_TYPE.ACTION_TYPE.name(), "activate");
                        KpuWorkHandler.getInstance().scheduleWork(1000, KPUConstants.WORK_REQUEST.APP_SEPARATION_REPORT, data, AppSeparationReportWorker.class);
                    }
                    break;
                case DELETE:
                    // A successful delete is only logged; nothing is scheduled.
                    if (status)
                        AppLog.info(TAG, "App separation deactivate successfully.");
                    else {
                        AppLog.info(TAG, "App separation delete failure, update report and sent it out");
                        HashMap<String, Object> data = new HashMap<>();
                        data.put(KPUConstants.WORKER_DATA_TYPE.REPORT_KEY.name(), "appSepAllowListingAppsLocation");
                        data.put(KPUConstants.WORKER_DATA_TYPE.ACTION_TYPE.name(), "deactivate");
                        KpuWorkHandler.getInstance().scheduleWork(1000, KPUConstants.WORK_REQUEST.APP_SEPARATION_REPORT, data, AppSeparationReportWorker.class);
                    }
                    break;
                default:
                    break;

            }
        } else if ("com.samsung.android.knox.intent.action.SEPARATION_ALLOWEDLIST_RETURN".equals(intent.getAction())) {
            // Handle allow list callback
            AppLog.info(TAG, "INTENT_SEPARATION_ALLOWEDLIST_RETURN");
            // The allow-list result uses its own extra key. As above, it defaults to success when
            // absent.
            boolean status = intent.getBooleanExtra("SeparationWhiteListReturn", true);

            if (status) {
                AppLog.info(TAG, "App separation whitelist update successfully.");
            } else {
                AppLog.info(TAG, "App separation whitelist update failure, update report and sent it out");
                HashMap<String, Object> data = new HashMap<>();
                // No ACTION_TYPE is put here, so the report worker builds its message without a
                // detail part.
                data.put(KPUConstants.WORKER_DATA_TYPE.REPORT_KEY.name(), "appSepAllowListingAppsList");
                KpuWorkHandler.getInstance().scheduleWork(1000, KPUConstants.WORK_REQUEST.APP_SEPARATION_REPORT, data, AppSeparationReportWorker.class);
            }
        }
    }
}
