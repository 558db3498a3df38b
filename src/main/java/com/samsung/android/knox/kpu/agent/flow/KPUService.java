/*
 * Runs the KPU flow as a started service. onStartCommand reads an event and an optional parcelable
 * payload from each intent and decides whether to forward them. sendEvent posts them as messages
 * to the handler of the WorkerThreadHolder created in onCreate. The serviceStarted flag and the
 * KPU_APPLY_MANAGED_CONFIG preference together defer a second KPU_START that arrives while a flow
 * is running, and a later stop request replays it instead of stopping. While the UI state is not
 * IDLE the service runs in foreground with the UiManager notification, and onDestroy quits the
 * worker thread.
 */
package com.samsung.android.knox.kpu.agent.flow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;

import app.kpu.storage.KpuPreferences;
import kpu.flow.WorkerThreadHolder;
import app.config.model.KpuConfigManager;
import app.config.model.BundleParcelable;
import kpu.ui.UiManager;
import app.common.AppLog;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

/**
 * Application service that handles KPU startup requests
 */
public class KPUService extends Service {

    private static final String TAG = KPUService.class.getSimpleName();

    /**
     * Created in onCreate and set to null in onDestroy. sendEvent dereferences it, so events can
     * only be posted between those two calls.
     */
    public WorkerThreadHolder workerThread;
    /**
     * True from the first forwarded KPU_START until handleStopService runs. While it is true,
     * later KPU_START events are deferred instead of sent.
     */
    public boolean serviceStarted = false;

    public KPUService() {
        AppLog.debug(TAG, "KPUService CONSTRUCTOR");
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        workerThread = new WorkerThreadHolder();

        // Service restarted while the app is in background and a flow is in progress
        UiManager uiManager = UiManager.getInstance();
        // Covers a restart while the app is in background and a flow is in progress. The
        // notification shows the message for the current state and uses id 256, the same id
        // onStartCommand uses.
        if (!UiManager.getInstance().isInForeground() && uiManager.getState() != KPUConstants.KPU_STATE.IDLE) {
            String notiMessage = uiManager.getStateMessage(uiManager.getState());
            AppLog.debug(TAG, "@onCreate, starting foreground service...");
            startForeground(256, uiManager.buildNotification(this, notiMessage));
        }
        AppLog.debug(TAG, "@onCreate - done");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or action stops the flow and the service; a sticky restart delivers
        // exactly such a null intent.
        if (intent == null || intent.getAction() == null) {
            handleStopService();
            return START_STICKY;
        }

        String intentAction = intent.getAction();
        AppLog.debug(TAG, "@onStartCommand intent -> " + intentAction);
        boolean startService = false;

        KPUEvent event = (KPUEvent) intent.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT");
        Parcelable ksec = intent.getParcelableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PAYLOAD");

        // For a foreground start the notification appears only while the UI state is not IDLE, but
        // the event is forwarded either way.
        if ("com.samsung.android.knox.kpu.ACTION_START_FOREGROUND_SERVICE".equals(intentAction)) {
            AppLog.debug(TAG, "@onStartCommand, starting foreground service for event" + event);

            UiManager uiManager = UiManager.getInstance();

            if (uiManager.getState() != KPUConstants.KPU_STATE.IDLE)
                startForeground(256, uiManager.buildNotification(this, uiManager.getStateMessage(uiManager.getState())));
            startService = true;
        } else if ("com.samsung.android.knox.kpu.ACTION_START_SERVICE".equals(intentAction)) {
            AppLog.debug(TAG, "@onStartCommand, starting service for event : " + event);

            // Leaves foreground and removes its notification before a plain start is forwarded.
            stopForeground(true);

            // Dismiss the notification if it is still being shown
            UiManager.getInstance().stopNotification(this);

            startService = true;
        }
        else if ("com.samsung.android.knox.kpu.ACTION_STOP_KPU_SERVICE".equals(intentAction)) {
            if (KpuPreferences.getInstance().prefs.getBoolean("KPU_APPLY_MANAGED_CONFIG", false)) {
                AppLog.debug(TAG, "There was a new policy push, reapply policies");

                // For a cross-profile source, the deferred payload in pendingParcel is copied
                // field by field into activeParcel. pendingParcel is then cleared so a later stop
                // request does not copy it again.
                if (KpuPreferences.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    // Move the pending cross profile data into the current one
                    AppLog.debug("KPUUtils", "@readNewCrossProfilePolicy");
                    KpuConfigManager configManager = KpuConfigManager.getInstance();
                    BundleParcelable pendingData = configManager.pendingParcel;
                    BundleParcelable currentData = configManager.activeParcel;
                    if (pendingData != null) {
                        currentData.key = pendingData.key;
                        currentData.extras = pendingData.extras;
                        KpuConfigManager.getInstance().pendingParcel = null;
                    }
                }

                // KPU Start flow
                sendEvent(KPUEvent.KPU_START, ksec);
            }
            else if (KpuPreferences.getInstance().isKpuFlowComplete()) {
                // KPU flow is complete, stop the service.
                handleStopService();
            }
            else {
                AppLog.debug(TAG, "Ignoring event");
            }
        }

        // Only the two start actions set this flag; stop requests and unknown actions go straight
        // to the return.
        if (startService) {
            if (event == KPUEvent.KPU_START) {
                // A second KPU_START while a flow runs is not sent. The preference flag makes the
                // next stop request replay the start, and a BundleParcelable payload waits in
                // pendingParcel. Example: start A begins the flow, start B arrives and is parked,
                // then the stop request after A finds the flag and sends KPU_START again.
                if (serviceStarted) {
                    AppLog.debug(TAG, "Service is already running");
                    // Mark that the policies have to be applied again
                    KpuPreferences preferences = KpuPreferences.getInstance();
                    preferences.editor.putBoolean("KPU_APPLY_MANAGED_CONFIG", true);
                    preferences.editor.apply();
                    // Store potential pending for now
                    if (ksec instanceof BundleParcelable) {
                        KpuConfigManager.getInstance().pendingParcel = (BundleParcelable) ksec;
                    }
                    return START_STICKY;
                }
                else {
                    // Initial
                    serviceStarted = true;
                }

                // On the first start, a BundleParcelable payload becomes the active configuration
                // before the event is sent.
                if (ksec instanceof BundleParcelable) {
                    AppLog.debug(TAG, "Setting cross profile data");
                    KpuConfigManager.getInstance().activeParcel = (BundleParcelable) ksec;
                }
            }
            // Events other than KPU_START are forwarded every time, with no serviceStarted check.
            sendEvent(event, ksec);
        }
        return START_STICKY;
    }

    /**
     * Stops the KPU flow and the service
     */
    public final void handleStopService() {
        AppLog.debug(TAG, "@handleStopService");
        UiManager.getInstance().stopFlow();

        // Dismiss notification
        UiManager.getInstance().stopNotification(this);
        // Reset for next invocation
        serviceStarted = false;
        // serviceStarted is cleared before stopSelf, so the next KPU_START is sent rather than
        // deferred.
        stopSelf();
    }

    /**
     * The enum ordinal goes in what, so the receiving handler must map ordinals back to KPUEvent.
     * A non-null payload rides in obj, and a null one sends a bare message.
     */
    public final void sendEvent(KPUEvent event, Object ksec) {
        WorkerThreadHolder holder = workerThread;
        if (ksec == null) {
            AppLog.debug("KPUWorkerThread", "@sendEvent -> #################### " + event.name() + " ####################");
            Message message = Message.obtain(holder.handler, event.ordinal());
            holder.handler.sendMessage(message);
        } else {
            AppLog.debug("KPUWorkerThread",
                    "@sendEvent with params -> #################### " + event.name() + " ####################");
            Message message = Message.obtain(holder.handler, event.ordinal(), ksec);
            holder.handler.sendMessage(message);
        }
    }

    @Override
    public void onDestroy() {
        WorkerThreadHolder holder = workerThread;
        AppLog.debug("KPUWorkerThread", "@quitSafely");
        // quitSafely lets messages that are already due be handled before the looper stops;
        // delayed messages still pending are dropped.
        if (holder.workerThread != null) {
            AppLog.debug("KPUWorkerThread", "@quitSafely - quitting...");
            holder.workerThread.quitSafely();
        }
        workerThread = null;
        AppLog.debug(TAG, "@onDestroy - done");
        super.onDestroy();
    }
}
