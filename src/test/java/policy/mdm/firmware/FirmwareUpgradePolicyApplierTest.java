/*
 * Checks the FOTA update policy. The auto-update, OTA and recovery flags reach the restriction and
 * advanced restriction policies and are set back when the policy is removed. The
 * install-launch-client key downloads the client from a local update server and installs it. If
 * the server lacks the package, the install does not happen and the key is reported as failed.
 */
package policy.mdm.firmware;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SemSystemProperties;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradePolicyApplierTest {
    @Test
    public void firmwareUpdatesAreControlledAndAllowedAgainWhenRemoved() {
        owner(false);
        Application app = RuntimeEnvironment.getApplication();
        // The FOTA flags land in two places: OTA and recovery in the restriction policy, and auto
        // update in the advanced restriction policy.
        Map<String, Object> restriction = EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy().state.values;
        Map<String, Object> advanced = EnterpriseKnoxManager.getInstance(app).getAdvancedRestrictionPolicy().state.values;
        DeviceOwnerPolicy on = parse("doPolicies", "doFotaUpdate", bundle("doFotaUpdateIsControlled", true,
                "doFotaUpdateAutoUpdate", true, "doFotaUpdateOTA", false, "doFotaUpdateRecoveryMode", false)).getDoPolicy();
        apply(FirmwareUpgradePolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(true, advanced.get("allowFirmwareAutoUpdate"));
        assertEquals(false, restriction.get("allowOTAUpgrade"));
        assertEquals(false, restriction.get("allowFirmwareRecovery"));
        assertEquals("[FOTA Update OTA (device) applied successfully to Device policies.]", message("FIRMWAREUPGRADE_CATEGORY", "doFotaUpdateOTA"));

        // Without the policy, auto update goes back to false while OTA and recovery are allowed
        // again.
        apply(FirmwareUpgradePolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(false, advanced.get("allowFirmwareAutoUpdate"));
        assertEquals(true, restriction.get("allowOTAUpgrade"));
        assertEquals(true, restriction.get("allowFirmwareRecovery"));
    }

    /**
     * Applies doFotaUpdateInstallLaunchClient with the app pointed at the update server, on a worker thread as in the
     * flow, while the device clock moves on (the install waits on it, and a failed download is retried a minute
     * apart); returns what was installed once the key is reported.
     */
    private List<?> installLaunchClient(UpdateServer server) throws InterruptedException {
        owner(false);
        // The system property points the app's lookup at the local server.
        SemSystemProperties.values.put("persist.kpu.gslb_url", server.lookupUrl());
        HandlerThread worker = new HandlerThread("flow");
        worker.start();
        // Applying on a worker thread leaves the test thread free to move the clock on while the
        // install waits.
        new Handler(worker.getLooper()).post(() -> apply(FirmwareUpgradePolicyApplier::new, DO_POLICY, parse("doPolicies",
                "doFotaUpdate", bundle("doFotaUpdateIsControlled", true, "doFotaUpdateInstallLaunchClient", true)).getDoPolicy(),
                new DeviceOwnerPolicy()));
        // the install's two 3 s waits also take 3 s of real time each, so the bound (about a minute) leaves room for them
        for (int second = 0; second < 6000 && message("FIRMWAREUPGRADE_CATEGORY", "doFotaUpdateInstallLaunchClient") == null; second++) {
            // Each pass moves the device clock on by one second and sleeps 10 ms of real time,
            // until the key's message appears or 6000 passes are done.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        worker.quit();
        // Holds what installApplication received, or null if it was never called.
        return (List<?>) EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getApplicationPolicy()
                .state.values.get("installApplication");
    }

    @Test
    public void theClientIsDownloadedFromTheUpdateServerAndInstalled() throws Exception {
        try (UpdateServer server = new UpdateServer()) {
            List<?> installed = installLaunchClient(server);
            assertEquals(1, installed.size());
            // One install, of the downloaded file ending in app_download.apk.
            assertTrue(((String) installed.get(0)).endsWith("app_download.apk"));
        }
        assertEquals("[FOTA Update Install Launch Client (device) applied successfully to Device policies.]",
                message("FIRMWAREUPGRADE_CATEGORY", "doFotaUpdateInstallLaunchClient"));
    }

    @Test
    public void aRefusedDownloadFailsTheKey() throws Exception {
        try (UpdateServer server = new UpdateServer()) {
            // Without /kfm/KnoxEfota.apk the server refuses the download, so installApplication is
            // never called.
            server.packages.remove("/kfm/KnoxEfota.apk");
            assertNull(installLaunchClient(server));
        }
        // The failure message carries no detail beyond the key's title.
        assertEquals("[FOTA Update Install Launch Client (device) could not be applied to Device policies.]",
                message("FIRMWAREUPGRADE_CATEGORY", "doFotaUpdateInstallLaunchClient"));
    }
}
