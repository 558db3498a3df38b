/*
 * Restarts the policy flow when the system reports changed application restrictions: unless the
 * push throttle refuses, it cancels any pending START_KSP work and starts a framework-sourced
 * policy flow.
 */
package app.config.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.common.KPUConstants;

import app.common.AppLog;
import app.common.KpuWorkHandler;
import app.common.PushThrottle;
import app.policy.util.PolicyUtils;

public class ManagedConfigReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent != null && "android.intent.action.APPLICATION_RESTRICTIONS_CHANGED".equals(intent.getAction())) {
      AppLog.info("ManagedConfigReceiver", "@onReceive - restriction changed!");

      // A refused push drops this broadcast, and nothing queues it.
      if (PushThrottle.getInstance().allowPolicyPush()) {
        KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.START_KSP);
        PolicyUtils.initiateKpuFlow(KPUConstants.POLICY_SOURCE.FRAMEWORK, null);
      }
    }
  }

}
