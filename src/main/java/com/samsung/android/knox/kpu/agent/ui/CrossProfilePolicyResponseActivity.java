/*
 * Relays the results that the other profile sends back after cross-profile work, with no layout of
 * its own. onCreate reads the intent action and takes one of three branches: a policy response, an
 * app-install response or a report. Each branch first records in KpuPreferences that a
 * cross-profile response arrived. A policy response goes on to PolicyUtils only when its flow ID
 * matches the pending key or when a stop-transfer flag is set. The other two branches schedule
 * delayed background work, and every path ends in finish() with transition animations turned off.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Activity;
import android.os.Bundle;

import app.policy.util.PolicyUtils;

import app.kpu.storage.KpuPreferences;
import app.config.model.KpuConfigManager;
import app.common.AppLog;
import app.common.KpuWorkHandler;

import com.samsung.android.knox.kpu.agent.policy.AppInstallationWorker;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileUpdateReportWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * Processing the response sent from DO after the policy was applied in Cross profile container.
 */
public class CrossProfilePolicyResponseActivity extends Activity {
    private static final String TAG = "CrossProfilePolicyResponseActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppLog.info(TAG, "@CrossProfilePolicyResponseActivity - > onCreate() ");
        super.onCreate(savedInstanceState);

        // A null intent or an unknown action matches no branch and only reaches the final
        // finish().
        if (getIntent() != null && KPUConstants.POLICY_RESPONSE_ACTION.equals(getIntent().getAction())) {
            AppLog.info(TAG, "@CrossProfilePolicyResponseActivity - > policy response get from DO...");
            // This is set before the flow-ID check, so a stale response that is later discarded
            // still counts as received.
            KpuPreferences.getInstance().setKspCrossProfileResponseReceived(true);
            final String uniqueId = getIntent().getStringExtra("KEY_UNIQUE_FLOW_ID");
            final boolean stopCrossProfileTransfer  = getIntent().getBooleanExtra(
                    "CROSS_PROFILE_STOP_TRANSFER", false);
            // Because && binds tighter than ||, this reads as (ID present and equal to pendingKey,
            // ignoring case) or stop flag. For example, "abc" against "ABC" is handled, a null ID
            // with stop true is handled, and "old" with stop false is discarded.
            if (uniqueId != null
                    && uniqueId.equalsIgnoreCase(KpuConfigManager.getInstance().pendingKey)
                    || stopCrossProfileTransfer) {
                PolicyUtils.handleCrossProfilePolicyResponse(getIntent(), stopCrossProfileTransfer);
            }else {
                AppLog.info(TAG, "the response flow ID is deprecated, discarding it");
            }

        } else if (getIntent() != null
                && "com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE".equals(getIntent().getAction())) {
            KpuPreferences.getInstance().setKspCrossProfileResponseReceived(true);
            String appsComponentNames = getIntent().getStringExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES");
            // The package string is handed unchanged to AppInstallationWorker as work data, and
            // the work runs after a 2000 ms delay.
            KpuWorkHandler.getInstance().scheduleWork(2000L,
                    KPUConstants.WORK_REQUEST.APP_INSTALLED_EVENT, appsComponentNames, AppInstallationWorker.class);
            finish();
            // Returning here skips the shared finish() at the end, so finish is not called twice.
            return;
        } else if (getIntent() != null
                && "com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT".equals(getIntent().getAction())) {
            KpuPreferences.getInstance().setKspCrossProfileResponseReceived(true);
            String policyResponseReport = getIntent().getStringExtra(KPUConstants.policyResponseBundleKey);
            // The report is stored before scheduling because the work request below carries no
            // data.
            KpuPreferences.getInstance().setCrossProfileReport(policyResponseReport);
            // schedule work request to update the cross profile report
            KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L,
                    KPUConstants.WORK_REQUEST.COMP_UPDATE_REPORT,
                    CrossProfileUpdateReportWorker.class);
        }

        finish();
    }

    /**
     * Method to handle the animation when app finishes
     */
    @Override
    public void finish(){
        // Zero resource IDs remove the exit animation, so this relay screen closes without a
        // visible transition.
        overridePendingTransition(0, 0);
        super.finish();
    }

    /**
     * onPause callback for disabling the animations
     */
    @Override
    public void onPause() {
        super.onPause();
        // Applied after super.onPause so that leaving the activity also shows no animation.
        overridePendingTransition(0, 0);
    }
}
