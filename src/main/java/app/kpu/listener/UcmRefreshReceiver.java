/*
 * Listens for the UCM agent refresh broadcast for a KPUAppListenerService. When the refresh is
 * done, it asks that service to apply the UCM category policy, but only if the service's policy
 * buffer reports no pending packages for that category. Other actions are only logged.
 */
package app.kpu.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.common.AppLog;

/**
 * Receives the UCM agent refresh result
 */
public class UcmRefreshReceiver extends BroadcastReceiver {

    public final KPUAppListenerService service;

    public UcmRefreshReceiver(KPUAppListenerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("KPUAppListenerService", "Received : " + intent.getAction());
        if ("com.samsung.android.knox.intent.action.UCM_REFRESH_AGENT_DONE".equals(intent.getAction())) {
            AppLog.debug("KPUAppListenerService", "Plugin refresh is done");
            // Start ucm policy application once no package is pending for it
            String categoryName = KPUConstants.POLICY_TYPE.UCM_CATEGORY.name();
            // While packages are still pending for the UCM category, this broadcast sends no
            // message.
            if (service.mPolicyBuffer.hasNoPending(categoryName)) {
                service.mServiceHandler.sendPolicyMessage(KPUAppListenerService.EVENT_TYPE.EVT_UPDATE_POLICY_APPLIED,
                        KPUConstants.POLICY_TYPE.UCM_CATEGORY);
            }
        }
    }
}
