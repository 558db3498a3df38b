/*
 * Listener for the result of a license activation that moves the flow on to its next event. On
 * success or error it cancels the pending LICENSE_ACTIVATION work and unregisters itself before
 * raising an event. A cancel does nothing.
 */
package kpu.flow;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;
import app.kpu.policy.MdmUtils;
import app.license.activation.LicenseManager;
import app.license.activation.LicenseResultListener;
import app.policy.util.PolicyUtils;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

public class LicenseActivationCallback implements LicenseResultListener {
    public LicenseActivationCallback(KpuFlowHandler handler) {}

    @Override
    public void onSuccess() {
        AppLog.info("KPUFlowHandler", "@activateKPULicenses - onSuccess");
        KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
        // Removing itself keeps a later activation result from reaching this listener again.
        LicenseManager.getInstance().listeners.remove(this);
        KPUEvent event;
        // With an active admin the flow goes straight on to OBTAIN_APP_RESTRICTION; otherwise
        // admin activation comes first.
        if (MdmUtils.isAdminActive2(DeviceInfo.getContext()))
            event = KPUEvent.OBTAIN_APP_RESTRICTION;
        else
            event = KPUEvent.ACTIVATE_ADMIN;
        PolicyUtils.handleEvent(event);
    }

    @Override
    public void onError(ErrorParams params) {
        AppLog.info("KPUFlowHandler", "@activateKPULicenses - onFailure");
        KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
        LicenseManager.getInstance().listeners.remove(this);
        // Forwards the failure details unchanged as the payload of the error report event.
        PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, params);
    }

    @Override
    public void onCancel() {
    }

}
