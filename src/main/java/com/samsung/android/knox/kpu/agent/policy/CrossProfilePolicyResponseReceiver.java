/*
 * Receives replies from the other profile and routes them by action. Each recognized action first
 * marks a cross-profile response as received. Policy responses go to PolicyUtils only when their
 * flow ID matches the pending key or the reply is a restore. App-install replies are relayed
 * locally to the install monitor. Reports are stored and then handled by
 * CrossProfileUpdateReportWorker.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.KpuWorkHandler;
import app.config.model.KpuConfigManager;

import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;

public class CrossProfilePolicyResponseReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AppLog.debug("CrossProfilePolicyResponseReceiver", "@CrossProfilePolicyResponseReceiver - > onReceive() ");

		if (intent != null && intent.getAction() != null &&
				intent.getAction().equals(KPUConstants.POLICY_RESPONSE_ACTION)) {
			AppLog.debug("CrossProfilePolicyResponseReceiver", "@CrossProfilePolicyResponseReceiver - > policy response get from DO...");
			KpuPreferences.getInstance().setKspCrossProfileResponseReceived(true);
			String responseUniqueFlowId = intent.getStringExtra("KEY_UNIQUE_FLOW_ID");
			boolean isRestore = intent.getBooleanExtra("CROSS_PROFILE_STOP_TRANSFER", false);
			// The ID match ignores case, so an ID of ab12 matches a pending key of AB12. A restore
			// reply skips the check entirely, and a reply with no ID that is not a restore is
			// discarded.
			if ((responseUniqueFlowId != null && responseUniqueFlowId.equalsIgnoreCase(KpuConfigManager.getInstance().pendingKey)) || isRestore) {
				PolicyUtils.handleCrossProfilePolicyResponse(intent, isRestore);
			} else {
				AppLog.debug("CrossProfilePolicyResponseReceiver", "the response flow ID is deprecated, discarding it");
			}
		} else if (intent != null && "com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE".equals(intent.getAction())) {
			KpuPreferences.getInstance().setKspCrossProfileResponseReceived(true);
			String installedPackages = intent.getStringExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES");
			// Builds the same PACKAGE_ADDED intent as AppInstallationWorker, so the monitor
			// handles install notices from either source the same way.
			Intent kspResponseIntent = new Intent(context, KPUAppListenerService.PackageInstallMonitorReceiver.class);
			kspResponseIntent.setAction("com.samsung.android.knox.kpu.action.PACKAGE_ADDED");
			kspResponseIntent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", installedPackages);
			LocalBroadcastManager.getInstance(context).sendBroadcast(kspResponseIntent);
		} else if (intent != null && "com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT".equals(intent.getAction())) {
			KpuPreferences.getInstance().setKspCrossProfileResponseReceived(true);
			String policyReapplyReportBundleJson = intent.getStringExtra(KPUConstants.policyResponseBundleKey);
			// The report JSON is kept in preferences rather than passed as work data, because the
			// worker below is scheduled without data.
			KpuPreferences.getInstance().setCrossProfileReport(policyReapplyReportBundleJson);
			KpuWorkHandler.getInstance()
					.scheduleWorkWithoutData(
							1000L,
							KPUConstants.WORK_REQUEST.COMP_UPDATE_REPORT,
							CrossProfileUpdateReportWorker.class);
		}
	}
}
