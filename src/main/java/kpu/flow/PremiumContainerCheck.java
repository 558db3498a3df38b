/*
 * Runnable that logs that the container is not yet premium and raises CHECK_PREMIUM_CONTAINER
 * through PolicyUtils each time it runs.
 */
package kpu.flow;

import app.common.AppLog;
import app.policy.util.PolicyUtils;
import com.samsung.android.knox.kpu.common.KPUEvent;

public class PremiumContainerCheck implements Runnable {

    public PremiumContainerCheck(KpuFlowHandler handler) {}

    @Override
    public void run() {

        AppLog.error("KPUFlowHandler", "Not yet upgraded to a premium container");
        PolicyUtils.handleEvent(KPUEvent.CHECK_PREMIUM_CONTAINER);
    }
}
