/*
 * Tests that the call-and-message applier writes the disclaimer, the RCS flag and the
 * incoming-call block and exception lists to the phone restriction policy, and reports each key
 * under the call/message category. It also checks that a later run, whose policy no longer holds
 * those keys, undoes them. applyControls builds and applies a device-owner policy from key/value
 * pairs, and phone() reads back the values the phone restriction policy recorded, keyed by setter
 * name.
 */
package app.kpu.policy.apply;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallMsgPolicyApplierTest {
    private static final String CATEGORY = "CALLMSG_CATEGORY";

    /**
     * Forces doMsgIsControlled to true, so callers pass only the keys under test. The empty
     * DeviceOwnerPolicy passed as the previous policy means nothing is revoked on this first run.
     * The parsed policy is returned so a later run can pass it as the previous one.
     */
    private static DeviceOwnerPolicy applyControls(Object... entries) {
        owner(false);
        Bundle controls = bundle(entries);
        controls.putBoolean("doMsgIsControlled", true);
        DeviceOwnerPolicy policy = parse("doPolicies", "doCallAndMsgControls", controls).getDoPolicy();
        apply(CallMsgPolicyApplier::new, DO_POLICY, policy, new DeviceOwnerPolicy());
        return policy;
    }

    private static Map<String, Object> phone() {
        return EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getPhoneRestrictionPolicy().state.values;
    }

    @Test
    public void callAndMessageControlsApplyAndAreRevokedWhenRemoved() {
        DeviceOwnerPolicy on = applyControls("doMsgDisclaimer", "Work phone", "doMsgAllowRCS", false,
                "doCallControls", bundle("doBlockIncomingCallRestriction", "111, 222", "doBlockIncomingCallException", "333"));
        // The values are read in this order and compared with the list below. The comma-separated
        // "111, 222" is expected back as two separate, trimmed entries.
        String[] settings = {"setDisclaimerText", "setRCSEnabled:1", "IncomingCallRestriction", "IncomingCallExceptionPattern"};
        assertEquals(Arrays.asList("Work phone", false, Arrays.asList("111", "222"), Collections.singletonList("333")),
                Arrays.asList(Arrays.stream(settings).map(phone()::get).toArray()));
        assertEquals("[Block Incoming Call Restriction (device) and Block Incoming Call Exception (device) applied successfully"
                + " to Device policies.]", message(CATEGORY, "doBlockIncomingCallRestriction"));
        assertEquals("[Call Controls (device) applied successfully to Device policies.]", message(CATEGORY, "doCallControls"));

        // An empty doPolicies bundle as the new policy, with the earlier policy as the previous
        // one, makes the applier revoke: the disclaimer is cleared to null, RCS goes back to true
        // and both call lists are emptied.
        apply(CallMsgPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(Arrays.asList(null, true, Collections.emptyList(), Collections.emptyList()),
                Arrays.asList(Arrays.stream(settings).map(phone()::get).toArray()));
    }

    @Test
    public void aDisclaimerOverThirtyCharactersIsRefused() {
        // The text is 31 characters, one over the limit named in the test, so nothing is written
        // and the report carries the refusal reason after the failure line.
        applyControls("doMsgDisclaimer", "Thirty-one characters of text!!");
        assertNull(phone().get("setDisclaimerText"));
        assertEquals("[Message Disclaimer (device) could not be applied to Device policies.][The message disclaimer text is too long.]",
                message(CATEGORY, "doMsgDisclaimer"));
    }
}
