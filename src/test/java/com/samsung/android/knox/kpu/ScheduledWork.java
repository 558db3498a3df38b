/*
 * Finds the newest request enqueued under a unique work name and runs its worker at once on the
 * test thread, with the worker class and input data read back from WorkManager's database. find
 * returns the stored WorkSpec, or null when nothing is pending under the name. run builds
 * WorkerParameters from that spec, creates the worker through the default factory and calls doWork
 * directly, so its Result goes back to the test.
 */
package com.samsung.android.knox.kpu;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Runs the unique work the app enqueued, as WorkManager would once its delay is over: the worker class and the
 * input data come from WorkManager's own store. (Robolectric's clock does not reach WorkManager's delay check.)
 */
public final class ScheduledWork {
    private ScheduledWork() {
    }

    public static WorkSpec find(String uniqueName) throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(uniqueName).get();
        // Only the last entry for the name is checked, so a latest request that already ran or was
        // cancelled reads as nothing pending, even if older entries exist.
        if (infos.isEmpty() || infos.get(infos.size() - 1).getState() != WorkInfo.State.ENQUEUED) {
            return null;
        }
        String id = infos.get(infos.size() - 1).getId().toString();
        // The DAO read goes to a separate thread because Room rejects queries on the main thread
        // unless they are explicitly allowed; get() on the Future makes the call blocking.
        return Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication())
                .getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
    }

    public static ListenableWorker.Result run(String uniqueName) throws Exception {
        WorkSpec spec = find(uniqueName);
        if (spec == null) {
            // Tests call run only for work they expect to be queued, so a missing entry fails the
            // test with the name in the message.
            throw new AssertionError("no enqueued work named " + uniqueName);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Built from the stored id and input data, with no tags, a run attempt count of 1 and a
        // task executor that runs each task inline on the calling thread.
        WorkerParameters parameters = new WorkerParameters(java.util.UUID.fromString(spec.id), spec.input,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(context, spec.workerClassName, parameters);
        // The cast limits this helper to synchronous Worker subclasses; any other ListenableWorker
        // would throw ClassCastException here.
        return ((androidx.work.Worker) worker).doWork();
    }
}
