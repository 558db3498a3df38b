/*
 * Schedules and cancels one-time WorkManager jobs, each keyed by a KPUConstants.WORK_REQUEST
 * value. scheduleWork builds a request for the given worker class with an initial delay and picks
 * input data or backoff from the request's ordinal. It then enqueues the request as unique work
 * named after that value with REPLACE, so scheduling the same request again supersedes a pending
 * one. cancelWork uses the same name, so it removes exactly that job. An uninitialized WorkManager
 * makes each method log an error and return without scheduling or cancelling.
 */
package app.common;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.util.LogHelper;

import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class KpuWorkHandler {

    /**
     * Created lazily; getInstance guards both the null check and the creation with instanceLock.
     */
    public static KpuWorkHandler instance;
    public static final Object instanceLock = new Object();

    public static KpuWorkHandler getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new KpuWorkHandler();
            }
            return instance;
        }
    }

    /**
     * Passes null as data. This suits only requests whose case reads no data; ordinal 3 unboxes
     * data to boolean and would throw NullPointerException.
     */
    public void scheduleWorkWithoutData(long delay, KPUConstants.WORK_REQUEST workRequest, Class<? extends ListenableWorker> worker) {
        scheduleWork(delay, workRequest, null, worker);
    }

    /**
     * delay is in milliseconds. What data must be depends on the request: a String for ordinal 15,
     * a Boolean for 3, a Map for 17, and ignored otherwise.
     */
    public void scheduleWork(long delay, KPUConstants.WORK_REQUEST workName, Object data, Class<? extends ListenableWorker> worker) {
        AppLog.info("KPUWorkHandler", "@scheduleWork -- work request name ==" + workName);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(worker);

        //Set work delay
        Duration duration = Duration.ofMillis(delay);
        builder.setInitialDelay(duration.toMillis(), TimeUnit.MILLISECONDS);

        //Set work data
        Data inputData;
        // Cases are chosen by enum position, not by constant. Reordering or inserting constants in
        // WORK_REQUEST changes which branch each request takes. Ordinals without a case get no
        // input data and default backoff.
        switch (workName.ordinal()) {
            case 15:
                Map<String, Object> workData = new HashMap<>();
                // A non-String data value fails here with ClassCastException.
                workData.put(KPUConstants.WORKER_DATA_TYPE.PACKAGE_NAME.name(), (String) data);
                inputData = new Data.Builder().putAll(workData).build();
                builder.setInputData(inputData);
                break;
            case 10:
                // Ordinal 10 retries with exponential backoff starting at 300000 ms, so a job that
                // keeps asking to retry waits about 5, then 10, then 20 minutes.
                BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
                long backoffDelayDuration = 5 * 60000; // in ms: 5 minutes
                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                builder.setBackoffCriteria(backoffPolicy, backoffDelayDuration, timeUnit);
                break;
            case 4:
                // Ordinals 4 and 5 differ only in the policy type they store: WIFI_CONFIG versus
                // WIFI_CONFIG_DELAY.
                Map<String, Object> licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_POLICY_TYPE.name(), KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.WIFI_CONFIG.name());
                inputData = new Data.Builder().putAll(licenseWorkData).build();
                builder.setInputData(inputData);
                break;
            case 5:
                licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_POLICY_TYPE.name(), KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.WIFI_CONFIG_DELAY.name());
                inputData = new Data.Builder().putAll(licenseWorkData).build();
                builder.setInputData(inputData);
                break;
            case 6:
            // Ordinals 6 and 7 share this branch. The request's own name is stored as the value so
            // the worker can tell which one fired. The same holds for 8/9 and 19/20 below.
            case 7:
                licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.START_KSP.name(), workName.name());
                inputData = new Data.Builder().putAll(licenseWorkData).build();
                builder.setInputData(inputData);
                break;
            case 8:
            case 9:
                licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.KES_DELAY.name(), workName.name());
                inputData = new Data.Builder().putAll(licenseWorkData).build();
                builder.setInputData(inputData);
                break;
            case 3:
                Map<String, Object> delayData = new HashMap<>();
                // Stores the delay in seconds by integer division, so 90000 ms becomes 90 and 1500
                // ms becomes 1.
                delayData.put(KPUConstants.WORKER_DATA_TYPE.WORK_DELAY.name(), delay / 1000);
                delayData.put(KPUConstants.WORKER_DATA_TYPE.RETRY_LICENSE_ACTIVATION.name(), (boolean) data);
                inputData = new Data.Builder().putAll(delayData).build();
                builder.setInputData(inputData);
                break;
            case 12:
                licenseWorkData = new HashMap<>();
                // Ordinals 12 and 13 set the two flags to opposite values.
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.STOP_TRANSFER.name(), true);
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.INVALID_DATA.name(), false);
                inputData = new Data.Builder().putAll(licenseWorkData).build();
                builder.setInputData(inputData);
                break;
            case 13:
                licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.STOP_TRANSFER.name(), false);
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.INVALID_DATA.name(), true);
                inputData = new Data.Builder().putAll(licenseWorkData).build();
                builder.setInputData(inputData);
                break;
            case 19:
            case 20:
                licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.ADMIN_MIGRATION.name(), workName.name());
                inputData = new Data.Builder().putAll(licenseWorkData).build();
                builder.setInputData(inputData);
                break;
            case 17:
                Data.Builder dataBuilder = new Data.Builder();
                // Copies the caller's map entries into the input data as they are.
                dataBuilder.putAll((Map) data);
                inputData = dataBuilder.build();
                builder.setInputData(inputData);
                break;
            default:
                break;
        }

        OneTimeWorkRequest req = builder.build();
        try {
            // The no-argument getInstance throws IllegalStateException when WorkManager has not
            // been initialized; the catch below handles that.
            WorkManager workManager = WorkManager.getInstance();
            String uniqueWorkName = workName.toString();
            // Enqueue the request as unique work named after the work request
            workManager.beginUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, req).enqueue();
        } catch (IllegalStateException e) {
            AppLog.error("KPUWorkHandler", "Failed to initialize Work manager");
        }
    }

    public void cancelAllWorks() {
        AppLog.info("KPUWorkHandler", "@cancelAllWorks");
        try {
            // Cancels every job in this app's WorkManager, including jobs not scheduled through
            // this class.
            WorkManager.getInstance().cancelAllWork();
        } catch (IllegalStateException e) {
            AppLog.error("KPUWorkHandler", "Failed to initialize Work manager");
        }
    }

    public void cancelWork(KPUConstants.WORK_REQUEST workRequest) {
        AppLog.info("KPUWorkHandler", LogHelper.startMessage("@cancelWork -- workName ==").append(workRequest.toString()).toString());
        try {
            WorkManager workManager = WorkManager.getInstance();
            // Must match the unique name used in scheduleWork, or the pending job is not found.
            String uniqueWorkName = workRequest.toString();
            workManager.cancelUniqueWork(uniqueWorkName);
        } catch (IllegalStateException e) {
            AppLog.error("KPUWorkHandler", "Failed to initialize Work manager");
        }
    }
}
