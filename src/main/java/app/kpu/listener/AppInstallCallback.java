/*
 * Reacts to an app install result for a set of packages. On success it schedules a repeated
 * cross-profile broadcast message on the service's handler; on error it does nothing.
 */
package app.kpu.listener;

import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;

import app.common.AppLog;
import kpu.install.AppUpdateListener;

public class AppInstallCallback implements AppUpdateListener {

    public final KPUAppListenerService service;
    public final String[] packageNames;

    public AppInstallCallback(KPUAppListenerService service, final String[] packageNames) {
        this.service = service;
        this.packageNames = packageNames;
    }

    @Override
    public void onSuccess() {
        AppLog.info("KPUAppListenerService", "Install complete");
        // The message carries the same packageNames array given to the constructor, with a delay
        // argument of 35000.
        service.mServiceHandler.sendPackagesDelayedMessage(KPUAppListenerService.EVENT_TYPE.EVT_SEND_KES_CROSS_PROFILE_BROADCAST_REPEAT, packageNames, 35000L);
    }

    @Override
    public void onError(int errorCode) {
    }

}
