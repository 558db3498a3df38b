/*
 * Reacts to the outcome of an app update by scheduling follow-up work through KpuWorkHandler.
 * Success schedules the KES delay worker after 35 seconds. On error, when isSdkVersion(29) holds,
 * a cross-profile response wait of 780000 ms (13 minutes) is scheduled and the cross-profile
 * policy event is raised at once; otherwise a cross-profile retry worker runs after 60 seconds.
 */
package kpu.agent.policy.apply;

import app.common.KpuWorkHandler;
import app.profile.parser.ProfileParserUtils;
import app.policy.util.PolicyUtils;
import kpu.install.AppUpdateListener;

import com.samsung.android.knox.kpu.agent.policy.CrossProfileResponseWorker;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileRetryWorker;
import com.samsung.android.knox.kpu.agent.policy.manager.KESDelayWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

public class PolicyFlowListener implements AppUpdateListener {

    /**
     * The policy manager argument is neither stored nor used.
     */
    public PolicyFlowListener(PolicyManager policyManager) {
    }

    @Override
    public void onSuccess() {
        KpuWorkHandler.getInstance().scheduleWorkWithoutData(
                35000L,
                KPUConstants.WORK_REQUEST.KES_INSTALL_DELAY, KESDelayWorker.class);
    }

    @Override
    public void onError(int err) {
        // The error code is not inspected; only the API level check chooses the branch.
        if (ProfileParserUtils.isSdkVersion(29)) {
            KpuWorkHandler.getInstance().scheduleWorkWithoutData(
                    780000L,
                    KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE,
                    CrossProfileResponseWorker.class);
            PolicyUtils.handleEvent(KPUEvent.SEND_CROSS_PROFILE_POLICY);
        } else {
            KpuWorkHandler.getInstance().scheduleWorkWithoutData(
                    60000L,
                    KPUConstants.WORK_REQUEST.PO_POLICY_TRANSFER_RETRY,
                    CrossProfileRetryWorker.class);
        }
    }
}
