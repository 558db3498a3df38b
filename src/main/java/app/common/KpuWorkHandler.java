package app.common;

import androidx.work.ListenableWorker;

import b.t.f_2;
import b.t.n;
import b.t.p;
import b.t.v;
import b.t.z.g;
import b.t.z.l;
import b.t.z.s.o;

import util.LogHelper;

import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Builds one-time work requests, enqueues each as unique work named after its WORK_REQUEST value,
 * and cancels them.
 */
public class KpuWorkHandler {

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
     * Only suitable for requests whose branch ignores data. Case 3 unboxes data as a boolean and
     * throws on null.
     */
    public void scheduleWorkWithoutData(long delay, KPUConstants.WORK_REQUEST workRequest, Class<? extends ListenableWorker> worker) {
        scheduleWork(delay, workRequest, null, worker);
    }

    /**
     * delay is in milliseconds. data must be a String for case 15, a Boolean for case 3 and a Map
     * for case 17; every other case ignores it.
     */
    public void scheduleWork(long delay, KPUConstants.WORK_REQUEST workName, Object data, Class<? extends ListenableWorker> worker) {
        AppLog.info("KPUWorkHandler", "@scheduleWork -- work request name ==" + workName);
        p.a builder = new p.a(worker);

        //Set work delay
        Duration duration = Duration.ofMillis(delay);
        builder.c.i = duration.toMillis();
        // Rejects delays where now plus delay would reach Long.MAX_VALUE. Negative delays pass
        // this check. When it throws, nothing is enqueued.
        int delayOverflows = (int) ((Long.MAX_VALUE - System.currentTimeMillis() <= builder.c.i) ? 1L : 0L);
        if (delayOverflows != 0) {
            throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
        }

        //Set work data
        f_2 inputData;
        // The branches depend on the declaration order of WORK_REQUEST. Reordering or inserting
        // constants changes which branch runs for each request.
        switch (workName.ordinal()) {
            case 15:
                Map<String, Object> workData = new HashMap<>();
                workData.put(KPUConstants.WORKER_DATA_TYPE.PACKAGE_NAME.name(), (String) data);
                inputData = new f_2(workData);
                f_2.e(inputData);
                builder.c.g = inputData;
                break;
            case 10:
                b.t.a backoffPolicy = b.t.a.EXPONENTIAL;
                // 5 minutes is 300,000 ms, inside the clamp range of 10,000 to 18,000,000 ms (10 s
                // to 5 h), so neither warning fires.
                long backoffDelayDuration = 5 * 60000; // in ms: 5 minutes
                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                builder.a = true;

                o spec = builder.c;
                spec.n_2 = backoffPolicy;
                long millis = timeUnit.toMillis(backoffDelayDuration);
                if (millis > 18000000) {
                    n.c().f(o.a_4, "Backoff delay duration exceeds maximum value");
                    millis = 18000000;
                }
                if (millis < 10000) {
                    n.c().f(o.a_4, "Backoff delay duration less than minimum value");
                    millis = 10000;
                }
                spec.o = millis;
                break;
            case 4:
                Map<String, Object> licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_POLICY_TYPE.name(), KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.WIFI_CONFIG.name());
                inputData = new f_2(licenseWorkData);
                f_2.e(inputData);
                builder.c.g = inputData;
                break;
            case 5:
                licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_POLICY_TYPE.name(), KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.WIFI_CONFIG_DELAY.name());
                inputData = new f_2(licenseWorkData);
                f_2.e(inputData);
                builder.c.g = inputData;
                break;
            case 6:
            case 7:
                licenseWorkData = new HashMap<>();
                // The request name itself is the value, so the worker can tell cases 6 and 7
                // apart. Cases 8/9 and 19/20 do the same.
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.START_KSP.name(), workName.name());
                inputData = new f_2(licenseWorkData);
                f_2.e(inputData);
                builder.c.g = inputData;
                break;
            case 8:
            case 9:
                licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.KES_DELAY.name(), workName.name());
                inputData = new f_2(licenseWorkData);
                f_2.e(inputData);
                builder.c.g = inputData;
                break;
            case 3:
                Map<String, Object> delayData = new HashMap<>();
                // Stored in whole seconds. 90,000 ms becomes 90, and 1,500 ms becomes 1.
                delayData.put(KPUConstants.WORKER_DATA_TYPE.WORK_DELAY.name(), delay / 1000);
                delayData.put(KPUConstants.WORKER_DATA_TYPE.RETRY_LICENSE_ACTIVATION.name(), (boolean) data);
                inputData = new f_2(delayData);
                f_2.e(inputData);
                builder.c.g = inputData;
                break;
            case 12:
                licenseWorkData = new HashMap<>();
                // Cases 12 and 13 each set exactly one of STOP_TRANSFER and INVALID_DATA to true.
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.STOP_TRANSFER.name(), true);
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.INVALID_DATA.name(), false);
                inputData = new f_2(licenseWorkData);
                f_2.e(inputData);
                builder.c.g = inputData;
                break;
            case 13:
                licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.STOP_TRANSFER.name(), false);
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.INVALID_DATA.name(), true);
                inputData = new f_2(licenseWorkData);
                f_2.e(inputData);
                builder.c.g = inputData;
                break;
            case 19:
            case 20:
                licenseWorkData = new HashMap<>();
                licenseWorkData.put(KPUConstants.WORKER_DATA_TYPE.ADMIN_MIGRATION.name(), workName.name());
                inputData = new f_2(licenseWorkData);
                f_2.e(inputData);
                builder.c.g = inputData;
                break;
            case 17:
                f_2.a dataBuilder = new f_2.a();
                // data must be a Map; its entries become the input data.
                dataBuilder.b((Map) data);
                inputData = dataBuilder.a();
                builder.c.g = inputData;
                break;
            // Any other request carries no input data.
            default:
                break;
        }

        p req = builder.a();
        try {
            v workManager = v.a();
            String uniqueWorkName = workName.toString();
            List requests = Collections.singletonList(req);
            l workManagerImpl = (l) workManager;
            // requests is a singleton list, so this check never throws.
            if (requests.isEmpty()) {
                throw new IllegalArgumentException("beginUniqueWork needs at least one OneTimeWorkRequest.");
            }
            // Enqueue the request as unique work named after the work request
            new g(workManagerImpl, uniqueWorkName, 1, requests, null).a();
        } catch (IllegalStateException e) {
            // If WorkManager is not initialized, the request is only logged and dropped; the
            // caller gets no exception.
            AppLog.error("KPUWorkHandler", "Failed to initialize Work manager");
        }
    }

    public void cancelAllWorks() {
        AppLog.info("KPUWorkHandler", "@cancelAllWorks");
        try {
            l workManager = (l) v.a();
            b.t.z.t.c_2 cancelTask = new b.t.z.t.c_2(workManager);
            // Run the cancellation on the work manager's task executor
            ((b.t.z.t.v.b_2) workManager.g_2).a.execute(cancelTask);
        } catch (IllegalStateException e) {
            // Same rule as in scheduleWork: a failure to get WorkManager is logged and the cancel
            // is skipped.
            AppLog.error("KPUWorkHandler", "Failed to initialize Work manager");
        }
    }

    public void cancelWork(KPUConstants.WORK_REQUEST workRequest) {
        AppLog.info("KPUWorkHandler", LogHelper.startMessage("@cancelWork -- workName ==").append(workRequest.toString()).toString());
        try {
            v workManager = v.a();
            String uniqueWorkName = workRequest.toString();
            l workManagerImpl = (l) workManager;
            b.t.z.t.b_2 cancelTask = new b.t.z.t.b_2(workManagerImpl, uniqueWorkName, true);
            // Run the cancellation on the work manager's task executor
            ((b.t.z.t.v.b_2) workManagerImpl.g_2).a.execute(cancelTask);
        } catch (IllegalStateException e) {
            AppLog.error("KPUWorkHandler", "Failed to initialize Work manager");
        }
    }
}
