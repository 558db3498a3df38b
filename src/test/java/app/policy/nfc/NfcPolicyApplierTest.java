/*
 * Checks how the NFC applier switches NFC through the enterprise NFC policy and reports the
 * result. The first test applies a policy and then removes it, and expects NFC to go off and then
 * back on. The second runs the apply on its own thread, because with user changes locked the apply
 * only finishes after an adapter-state broadcast, which the test sends from the main thread.
 */
package app.policy.nfc;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NfcPolicyApplierTest {
    private static final String CATEGORY = "NFC_POLICY_CATEGORY";
    private final Application app = RuntimeEnvironment.getApplication();
    private NfcPolicy nfc;

    @Before
    public void setUp() {
        owner(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = EnterpriseDeviceManager.getInstance(app).getNfcPolicy();
    }

    /**
     * turnOn and userChange become doDevControlsNfcTurnOn and doDevControlsNfcUserChange under a
     * controlled NFC entry.
     */
    private static DeviceOwnerPolicy nfcControls(boolean turnOn, boolean userChange) {
        return parse("doPolicies", "doDevControls", bundle("doDevControlsNfc", bundle("doDevControlsNfcIsControlled", true,
                "doDevControlsNfcTurnOn", turnOn, "doDevControlsNfcUserChange", userChange))).getDoPolicy();
    }

    @Test
    public void nfcControlsApplyAndAreRevokedWhenRemoved() {
        // NFC starts on, so turning it off can be seen.
        nfc.startNFC(true);
        DeviceOwnerPolicy on = nfcControls(false, true);
        apply(NfcPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertFalse(nfc.isNFCStarted());
        assertEquals("[Device Controls Nfc Enabled (device) applied successfully to Device policies.]",
                message(CATEGORY, "doDevControlsNfcIsControlled"));

        // Removing the policy brings NFC back to started, the state it had before the first apply.
        apply(NfcPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertTrue(nfc.isNFCStarted());
    }

    /** On the flow's worker thread: with user changes locked, NFC is switched and locked again once the adapter reports. */
    @Test
    public void turningNfcOnWhileLockedWaitsForTheAdapterStateBroadcast() throws InterruptedException {
        DeviceOwnerPolicy on = nfcControls(true, false);
        // The apply blocks until the adapter reports, so it runs on a separate thread while this
        // thread drives the main looper.
        Thread flow = new Thread(() -> apply(NfcPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy()));
        flow.start();
        // Waits until the applier has started NFC, or the flow thread has ended, so the state
        // broadcast comes after the switch.
        while (flow.isAlive() && !nfc.isNFCStarted()) {
            Thread.yield();
        }
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        // The receiver runs on the main looper, which only this thread idles.
        ShadowLooper.idleMainLooper();
        // Waits at most four seconds; the assert fails if the flow is still running or user
        // changes are still allowed.
        flow.join(4000);
        assertFalse(flow.isAlive() || nfc.isNFCStateChangeAllowed());
        assertEquals("[Device Controls Nfc Turn On (device) applied successfully to Device policies.]", message(CATEGORY, "doDevControlsNfcTurnOn"));
    }
}
