/*
 * Checks that DateTimePolicyApplier, run as device owner, turns date and time changes off when
 * IsAllowed is false. It also checks that they are turned on again once the doDateTimeChange block
 * is removed.
 */
package app.policy.datetime;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DateTimePolicyApplierTest {
    @Test
    public void dateTimeChangeIsBlockedAndAllowedAgainWhenRemoved() {
        owner(false);
        // The date-time policy's recorded state, read after each apply.
        Map<String, Object> device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getDateTimePolicy().state.values;
        DeviceOwnerPolicy on = parse("doPolicies", "doDateTimeChange", bundle("doDateTimeChangePolicyIsControlled", true,
                "doDateTimeChangeIsAllowed", false)).getDoPolicy();
        apply(DateTimePolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(false, device.get("setDateTimeChangeEnabled"));
        assertEquals("[Date Time Change Allowed (device) applied successfully to Device policies.]",
                message("DATE_TIME_CATEGORY", "doDateTimeChangeIsAllowed"));

        // An empty doPolicies block, with on as the previous policy, makes this a removal, which
        // sets the value back to true.
        apply(DateTimePolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(true, device.get("setDateTimeChangeEnabled"));
    }
}
