/*
 * Starts a dedicated HandlerThread and binds a KpuFlowHandler to its Looper, so messages sent
 * through handler run on that thread.
 */
package kpu.flow;

import android.os.HandlerThread;
import app.common.AppLog;

public final class WorkerThreadHolder {

    public HandlerThread workerThread;
    public KpuFlowHandler handler;

    public WorkerThreadHolder() {
        AppLog.info("KPUWorkerThread", "KPUWorkerThread CONSTRUCTOR");
        workerThread = new HandlerThread("KPU Main Worker Thread[" + Long.toString(System.currentTimeMillis()) + "]");
        // start must come before getLooper, which waits for the thread's Looper and returns null
        // if the thread was never started.
        workerThread.start();
        handler = new KpuFlowHandler(workerThread.getLooper());
    }

}
