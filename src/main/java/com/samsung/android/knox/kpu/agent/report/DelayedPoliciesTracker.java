/*
 * Keeps a persisted set of delayed policy names under DELAYED_POLICIES_KEY in KpuPreferences. It
 * reads, changes and writes the set back the same way the callback tracker does, but emptying the
 * set triggers no follow-up event.
 */
package com.samsung.android.knox.kpu.agent.report;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;

import java.util.Set;

/**
 * Tracks the names of policies whose application is delayed.
 */

public class DelayedPoliciesTracker {

    private static final String TAG = "DelayedPoliciesTracker";

    public static void addCallBackEventName(String eventName) {
        AppLog.debug(TAG, "@addDelayedPolicy : event name -> " + eventName);
        Set<String> smsPolicies = KpuPreferences.getInstance().getDelayedPolicies();
        smsPolicies.add(eventName);
        KpuPreferences kpuPreferences = KpuPreferences.getInstance();
        kpuPreferences.editor.putStringSet("DELAYED_POLICIES_KEY", smsPolicies);
        kpuPreferences.editor.apply();
    }

    public static void removeCallBackEvent(String eventName) {
        AppLog.debug(TAG, "@removeDelayedPolicy : event name -> " + eventName);
        Set<String> smsPolicies = KpuPreferences.getInstance().getDelayedPolicies();
        // With an empty set nothing is removed or written back.
        if(!smsPolicies.isEmpty()) {
            smsPolicies.remove(eventName);
            KpuPreferences kpuPreferences = KpuPreferences.getInstance();
            kpuPreferences.editor.putStringSet("DELAYED_POLICIES_KEY", smsPolicies);
            kpuPreferences.editor.apply();
        }
    }

    public static void clearCallBackEvents() {
        KpuPreferences.getInstance().setDelayedPolicies(null);
    }
}
