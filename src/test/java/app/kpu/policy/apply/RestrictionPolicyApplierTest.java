/*
 * Tests the general restriction applier for device-owner and profile-owner runs, reading results
 * from the restriction policy's recorded setter values. Each test calls owner() before parse() and
 * apply(), and that call picks which owner case the run is in. A passing run must report one
 * success message per key. A bad USB interface name must both block its setter and mark the whole
 * report as a policy failure.
 */
package app.kpu.policy.apply;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.*;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RestrictionPolicyApplierTest {
    private static final String CATEGORY = "GENERAL_RESTRICTION_CATEGORY";

    private static Map<String, Object> device() {
        return EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getRestrictionPolicy().state.values;
    }

    /** One key of this applier and one of each helper it hands on to (common, connection, USB and SD card). */
    @Test
    public void doRestrictionsApplyAndAreRevokedWhenRemoved() {
        owner(false);
        // keys and setters below are parallel arrays: each key is expected to drive the setter at
        // the same index.
        String[] keys = {"doRestrictionDevMode", "doRestrictionCamera", "doRestrictionWifi", "doRestrictionUsbExceptionList"};
        // All three boolean keys are set to false and the USB list names two interfaces. The list
        // is expected to reach its setter as the single value 5, as asserted below.
        DeviceOwnerPolicy on = parse("doPolicies", "doRestrictions", bundle("doRestrictionsIsControlled", true, keys[0], false,
                keys[1], false, keys[2], false, keys[3], new String[]{"AUD", "HID"})).getDoPolicy();
        apply(RestrictionPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        String[] setters = {"allowDeveloperMode", "setCameraState", "allowWiFi", "setUsbExceptionList"};
        assertEquals(Arrays.asList(false, false, false, 5), Arrays.asList(Arrays.stream(setters).map(device()::get).toArray()));
        // The expected text is built from ReportManager's own title for each key, so titles are
        // not hard-coded and stay in step with the report.
        for (String key : keys) {
            assertEquals("[" + ReportManager.getInstance().getTitleForApiKey(key) + " applied successfully to Device policies.]",
                    message(CATEGORY, key));
        }

        // Revoking with an empty policy is expected to restore each boolean to true and the USB
        // exception value to 0.
        apply(RestrictionPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(Arrays.asList(true, true, true, 0), Arrays.asList(Arrays.stream(setters).map(device()::get).toArray()));
    }

    @Test
    public void poRestrictionsApplyInTheWorkProfile() {
        owner(true);
        // In this setup the profile-owner camera key lands on the same restriction policy object.
        // The report text still says work profile and Profile policies.
        apply(RestrictionPolicyApplier::new, PO_POLICY, parse("poPolicies", "poRestrictions", bundle("poRestrictionsIsControlled", true,
                "poRestrictionCamera", false)).getPoPolicy(), new ProfileOwnerPolicy());
        assertEquals(false, device().get("setCameraState"));
        assertEquals("[Restriction Camera (work profile) applied successfully to Profile policies.]", message(CATEGORY, "poRestrictionCamera"));
    }

    @Test
    public void anUnknownUsbInterfaceFailsTheExceptionListWithInvalidInput() {
        owner(false);
        // KEYBOARD is not accepted next to AUD, so the whole list is rejected and the setter is
        // never called, not even with a partial list.
        apply(RestrictionPolicyApplier::new, DO_POLICY, parse("doPolicies", "doRestrictions", bundle("doRestrictionsIsControlled", true,
                "doRestrictionUsbExceptionList", new String[]{"AUD", "KEYBOARD"})).getDoPolicy(), new DeviceOwnerPolicy());
        assertNull(device().get("setUsbExceptionList"));
        assertEquals("[Restriction USB Exception List (device) could not be applied to Device policies.][ERROR_INVALID_INPUT]",
                message(CATEGORY, "doRestrictionUsbExceptionList"));
        // A single failed key is enough to set the overall report status to POLICY_FAILURE.
        assertEquals(KPUConstants.KPU_STATUS.POLICY_FAILURE, ReportManager.getInstance().getReport().getStatus());
    }
}
