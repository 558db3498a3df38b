package com.samsung.android.knox.kpu.agent.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.policy.util.PolicyUtils;

import app.common.AppLog;
import app.common.KpuWorkHandler;
import app.common.PushThrottle;

import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * Broadcast receiver used to receive update app restrictions broadcasts from Google Play Store
 */
public class KPUConfigurationReceiver extends BroadcastReceiver {

    private static final String TAG = KPUConfigurationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLog.debug(TAG, "@onReceive()");
        // Null intents and null actions are dropped before the switch, because switching on a null
        // string throws NullPointerException.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        AppLog.debug(TAG, "@onReceive() - " + intent.getAction());

        switch (intent.getAction()) {

            // Both push actions check the same throttle instance. This one also cancels the
            // pending START_KSP work, so the delayed start scheduled by CHANGE_INITIATED does not
            // fire after this immediate run.
            case "com.samsung.android.knox.intent.action.NOTIFY_KPU_INTERNAL":
                // Verify Notify KPU Internal does not request repeatedly
                if (PushThrottle.getInstance().allowPolicyPush()) {
                    // Stop the scheduled KSP start
                    KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.START_KSP);
                    PolicyUtils.initiateKpuFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
                }
                break;

            case "com.android.vending.APPLICATION_RESTRICTIONS_CHANGED":
                // Verify KPU does not request repeatedly
                if (PushThrottle.getInstance().allowPolicyPush()) {
                    // Trigger KPU initial flow
                    PolicyUtils.initiateKpuFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
                }
                break;

            // START_KSP runs 20 seconds (20000 ms) later as a fallback. A following
            // NOTIFY_KPU_INTERNAL that passes the throttle cancels it, but RESTRICTIONS_CHANGED
            // does not.
            case "com.android.vending.APPLICATION_RESTRICTIONS_CHANGE_INITIATED":
                // Schedule a delayed KSP start
                KpuWorkHandler.getInstance().scheduleWorkWithoutData(20000L, KPUConstants.WORK_REQUEST.START_KSP, StartKspWorker.class);
                break;

            default:
                break;
        }
    }
}
