/*
 * Tests that the roaming applier turns off data and voice-call roaming when the matching
 * user-change keys are false, and turns both back on once a later policy drops them. The roaming
 * keys sit in a bundle nested under doDevControls. Results are read through the roaming policy's
 * getters, not from a recorded-value map.
 */
package app.kpu.policy.apply;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RoamingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoamingPolicyApplierTest {
    @Test
    public void roamingUserChangesApplyAndAreRevokedWhenRemoved() {
        owner(false);
        RoamingPolicy device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getRoamingPolicy();
        DeviceOwnerPolicy on = parse("doPolicies", "doDevControls", bundle("doDevControlsDataRoaming", bundle(
                "doDevControlsDataRoamingIsControlled", true, "doDevControlsDataRoamingUserChange", false,
                "doDevControlsVoiceCallUserChange", false))).getDoPolicy();
        apply(RoamingPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        // Both getters are joined into one string so that a single assert checks the pair.
        assertEquals("false false", device.isRoamingDataEnabled() + " " + device.isRoamingVoiceCallsEnabled());
        assertEquals("[Device Controls Voice Call User Change (device) applied successfully to Device policies.]",
                message("ROAMING_POLICY_CATEGORY", "doDevControlsVoiceCallUserChange"));

        // An empty doPolicies bundle with the previous policy passed last is how a removal is
        // expressed to apply().
        apply(RoamingPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals("true true", device.isRoamingDataEnabled() + " " + device.isRoamingVoiceCallsEnabled());
    }
}
