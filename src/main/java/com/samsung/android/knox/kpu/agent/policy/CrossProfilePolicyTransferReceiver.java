/*
 * Accepts broadcasts from the other profile. A broadcast either hands over a policy bundle or asks
 * this side to watch for app installs. Both paths first store the sender's user ID under
 * CROSS_PROFILE_USER_ID, and store 0 when the extra is absent. A policy transfer logs the bundle
 * as JSON and starts the KPU flow with source CROSS_PROFILE and the whole intent.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.agent.ui.KPUStartActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;

public class CrossProfilePolicyTransferReceiver extends BroadcastReceiver {

    public CrossProfilePolicyTransferReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null && intent.getAction().equals("com.samsung.android.knox.kpu.action.POLICY_TRANSFER")) {

            AppLog.debug("CrossProfilePolicyTransferReceiver", LogHelper.startMessage("@onReceive action - ").append(intent.getAction()).toString());
            int remoteUserId = intent.getIntExtra("KEY_USER_ID", 0);
            KpuPreferences kpuPreferences = KpuPreferences.getInstance();
            kpuPreferences.editor.putInt("CROSS_PROFILE_USER_ID", remoteUserId);
            kpuPreferences.editor.apply();
            LogHelper.logObject(
                    "@CrossProfilePolicyTransferReceiver - > policyBundle == ",
                    ProfileParserUtils.bundleToJsonString(intent.getBundleExtra(KPUConstants.policyBundleKey)),
                    "CrossProfilePolicyTransferReceiver");
            PolicyUtils.initiateKpuFlow(KPUConstants.POLICY_SOURCE.CROSS_PROFILE, intent);

        } else if (intent.getAction() != null && intent.getAction().equals("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN")) {

            int remoteUserId = intent.getIntExtra("KEY_USER_ID", 0);
            KpuPreferences kpuPreferences = KpuPreferences.getInstance();
            kpuPreferences.editor.putInt("CROSS_PROFILE_USER_ID", remoteUserId);
            kpuPreferences.editor.apply();
            // The start activity is disabled before listening begins. The package array is null
            // when the extra is missing, and it is passed on unchanged.
            ProfileParserUtils.setComponentEnabled(false, KPUStartActivity.class);
            String[] appList = intent.getStringArrayExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES");
            PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY, appList);
        }
    }
}
