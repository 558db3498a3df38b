/*
 * A Runnable that logs that no license response has arrived and raises the ACTIVATE_UEM_LICENSE
 * event through PolicyUtils. The LicenseManager passed to it is not stored.
 */
package app.license.activation;

import app.common.AppLog;
import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.common.KPUEvent;

public class LicenseTimeoutTask implements Runnable {

    public LicenseTimeoutTask(LicenseManager manager) {
    }

    @Override
    public void run() {
        AppLog.error("LicenseManager", "Not yet received license response");
        PolicyUtils.handleEvent(KPUEvent.ACTIVATE_UEM_LICENSE);
    }
}
