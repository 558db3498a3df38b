/*
 * Handles a broadcast asking for policies to be applied again. It stores the requested policy
 * names, clears the report-status-changed flag and then starts the KPU flow with FRAMEWORK as the
 * source.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.ArrayList;
import java.util.HashSet;

public class PolicyReapplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("com.samsung.android.knox.intent.action.REAPPLY_POLICY")) {
            AppLog.info(PolicyReapplyReceiver.class.getSimpleName(), "@onReceive action - " + intent.getAction());
            ArrayList<String> reapplyPolicyList = intent.getStringArrayListExtra("com.samsung.android.knox.intent.extra.REAPPLY_POLICY_LIST");
            // A missing list extra stores an empty set, and repeated names collapse to one entry.
            HashSet<String> reapplyPolicyHashList = reapplyPolicyList != null ? new HashSet<>(reapplyPolicyList) : new HashSet<>();
            KpuPreferences listPreferences = KpuPreferences.getInstance();
            listPreferences.editor.putStringSet("POLICY_REAPPLY_LIST_KEY", reapplyPolicyHashList);
            listPreferences.editor.apply();
            KpuPreferences statusPreferences = KpuPreferences.getInstance();
            statusPreferences.editor.putBoolean("REPORT_STATUS_CHANGED_KEY", false);
            statusPreferences.editor.apply();
            // Called only after both preference edits have been passed to apply, and no further
            // data goes with it.
            PolicyUtils.initiateKpuFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
        }
    }
}
