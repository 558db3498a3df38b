/*
 * Runnable that raises the APPLY_DELAYED_POLICIES event through PolicyUtils each time it runs.
 */
package kpu.flow;

import app.policy.util.PolicyUtils;
import com.samsung.android.knox.kpu.common.KPUEvent;

public class DelayedPoliciesTask implements Runnable{

    public DelayedPoliciesTask(KpuFlowHandler handler) {}

    @Override
    public void run() {
            PolicyUtils.handleEvent(KPUEvent.APPLY_DELAYED_POLICIES);
    }
}
