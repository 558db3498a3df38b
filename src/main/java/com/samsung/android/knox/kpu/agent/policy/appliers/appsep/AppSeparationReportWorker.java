/*
 * Builds a failure entry for the app separation report from the worker's input data. It looks up a
 * display title for the report key, fills a failure message from string resources, and stores the
 * entry in the app separation category with a policy-failure status. The report is sent right away
 * only when no asynchronous callbacks are still tracked; otherwise it is only saved here.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.appsep;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.storage.KpuPreferences;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.Map;

/*
    Updates the app separation report after a failed app separation action.
 */
public class AppSeparationReportWorker extends Worker {

    private static final String TAG = "AppSeparationReportWorker";

    public AppSeparationReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        AppLog.info(TAG, "@AppSeparationReportWorker >> doWork() ");

        // The map holds whatever AppSeparationReceiver put in. ACTION_TYPE is absent for
        // allow-list failures, so actName is null then.
        Map<String, Object> data = getInputData().getKeyValueMap();
        AppLog.info(TAG, "@updateAppSeparationReport:  data ==" + data);

        String categoryReportKey = (String) data.get(KPUConstants.WORKER_DATA_TYPE.REPORT_KEY.name());
        String actName = (String) data.get(KPUConstants.WORKER_DATA_TYPE.ACTION_TYPE.name());

        KeyReport appSepKeyReport = new KeyReport();
        Context context = DeviceInfo.getContext();
        Resources res = context.getResources();
        // The title is only used inside the message; the entry itself is stored under the raw key
        // below.
        String reportKey = ReportManager.getInstance().getTitleForApiKey(categoryReportKey);
        // Every entry written by this worker has status 2 and policy status false.
        appSepKeyReport.setReportStatus(2);
        appSepKeyReport.setPolicyStatus(false);

        String mainStatus =  res.getString(R.string.policy_failure, reportKey, "App Separation mode");
        // Example: with actName "activate", details is the app_separation_failure text formatted
        // with "activate". With actName null, details is null.
        String details = TextUtils.isEmpty(actName) ? null : res.getString(R.string.app_separation_failure, actName);

        String message = ProfileParserUtils.formatBracketed(mainStatus, 0, details);

        appSepKeyReport.setMessage(message);

        CategoryReport appSepCatReport = ReportManager.getInstance().getReportWithCategory("APPSEP_CATEGORY");

        // The key report goes into the category under categoryReportKey, e.g.
        // "appSepAllowListingAppsLocation".
        appSepCatReport.setKeyReport(categoryReportKey, appSepKeyReport);

        ReportManager.getInstance().saveReportWithCategory("APPSEP_CATEGORY", appSepCatReport, KPUConstants.KPU_STATUS.POLICY_FAILURE);

        AppLog.info(TAG, "@sendReportForAppSepPostponedResult");

        // An empty tracker means no other result is still outstanding, so this report can be sent
        // immediately.
        if (KpuPreferences.getInstance().getAsyncCallbackTracker().size() == 0){
            AppLog.info(TAG, "no pendingCallback, send updated app separation report now");
            ReportManager.getInstance().sendReport(context);
        }

        // Success is returned whether or not the report was sent.
        return new ListenableWorker.Result.Success();
    }

}
