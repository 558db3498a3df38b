/*
 * Keeps a persisted set of pending asynchronous callback event names and starts the next step once
 * every callback has arrived. Names are added and removed by reading the set from KpuPreferences,
 * changing it, and writing it back under ASYNC_CALL_BACK_TRACKER_KEY. When a removal empties the
 * set, one follow-up event goes to PolicyUtils.handleEvent: a cross-profile send, a KES update, or
 * a report send.
 */
package com.samsung.android.knox.kpu.agent.report;

import android.os.Build;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.profile.parser.ProfileParserUtils;
import kpu.ui.UiManager;
import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.common.KPUEvent;

import java.util.Set;

/**
 * Tracks the status of callback receipts from policy handling. Calculate and send report after callback is received
 */

public class AsyncPolicyCallBackTracker {

    private static final String TAG = "AsyncPolicyCallBackTracker";

    public static void addCallBackEventName(String eventName) {
        AppLog.debug(TAG, "@addCallBackEventName : event name -> " + eventName);
        // The set holds each name once, so adding the same name twice needs only one removal to
        // clear it.
        Set<String> callbackEvents = KpuPreferences.getInstance().getAsyncCallbackTracker();
        callbackEvents.add(eventName);
        KpuPreferences kpuPreferences = KpuPreferences.getInstance();
        kpuPreferences.editor.putStringSet("ASYNC_CALL_BACK_TRACKER_KEY", callbackEvents);
        kpuPreferences.editor.apply();
    }

    public static void removeCallBackEvent(String eventName) {
        AppLog.debug(TAG, "@removeCallBackEvent : event name -> " + eventName);
        Set<String> callbackEvents = KpuPreferences.getInstance().getAsyncCallbackTracker();
        // An already empty set is left alone and fires no event, so only the removal that empties
        // a non-empty set triggers the follow-up.
        if(!callbackEvents.isEmpty()) {
            callbackEvents.remove(eventName);
            KpuPreferences kpuPreferences = KpuPreferences.getInstance();
            kpuPreferences.editor.putStringSet("ASYNC_CALL_BACK_TRACKER_KEY", callbackEvents);
            kpuPreferences.editor.apply();
            if(callbackEvents.isEmpty()) {
                KPUEvent event;
                // Example: with APPLY_CROSS_PROFILE_POLICIES true, isSdkAtLeast(R) false and no
                // KSP cross-profile response yet, the event is UPDATE_KES; if either of those two
                // conditions holds, it is SEND_CROSS_PROFILE_POLICY.
                if(KpuPreferences.getInstance().prefs.getBoolean("APPLY_CROSS_PROFILE_POLICIES", false)) {
                    if(ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R)
                            || KpuPreferences.getInstance().isKspCrossProfileResponseReceived()) {
                        event = KPUEvent.SEND_CROSS_PROFILE_POLICY;
                    } else {
                        event = KPUEvent.UPDATE_KES;
                    }
                } else {
                    ReportManager reportManager = ReportManager.getInstance();
                    Report report = reportManager.getReport();
                    if(report != null) {
                        // The status toast needs a current report; SEND_REPORT is fired either
                        // way.
                        UiManager.getInstance().showStatusToast(report.getStatus());
                    }
                    event = KPUEvent.SEND_REPORT;
                }
                PolicyUtils.handleEvent(event);
            }
        }
    }

    public static void clearCallBackEvents() {
        KpuPreferences.getInstance().setAsyncCallbackTracker(null);
    }
}
