/*
 * Starts license activation for the key it holds, after first queuing a worker that runs two
 * minutes later if nothing cancels it first.
 */
package app.kpu.policy.wifi;

import com.samsung.android.knox.kpu.agent.policy.appliers.LicenseActivationForPolicyWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.common.KpuWorkHandler;
import app.license.activation.LicenseManager;

public class LicenseActivationRetry implements Runnable {
    /**
     * License key handed to activateLicenses each time run executes.
     */
    public final String key;

    public LicenseActivationRetry(WifiPolicyApplier2 wifiPolicyApplier2, String str) {
        this.key = str;
    }

    @Override
    public void run() {
        // Schedule a fallback activation worker before starting the activation
        KpuWorkHandler.getInstance().scheduleWorkWithoutData(120000L, KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG, LicenseActivationForPolicyWorker.class);
        LicenseManager.getInstance().activateLicenses(this.key);
    }
}
