/*
 * Checks that the network-mode applier sets the telephony preferred network type bitmask from the
 * policy, or reports invalid input or lack of support. A custom TelephonyManager shadow stores the
 * bitmask in a static field, so each test can check both the report text returned by applyType and
 * the stored value. The field is not reset between tests, so the first test sets it to zero before
 * it applies.
 */
package app.policy.networkmode;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;

import android.os.SemSystemProperties;
import android.telephony.TelephonyManager;

import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkModePolicyApplierTest.PreferredNetworkType.class)
public class NetworkModePolicyApplierTest {
    /** The telephony service's preferred network type, which Robolectric's TelephonyManager lacks. */
    @Implements(TelephonyManager.class)
    public static class PreferredNetworkType extends ShadowTelephonyManager {
        /**
         * Static, so the value survives across TelephonyManager instances and is shared by both
         * tests.
         */
        static long bitmask;

        @Implementation
        protected boolean setPreferredNetworkTypeBitmask(long value) {
            // Always returns true, so any failure a test sees comes from the applier's own checks.
            bitmask = value;
            return true;
        }

        @Implementation
        protected long getPreferredNetworkTypeBitmask() {
            return bitmask;
        }
    }

    /**
     * Sets the model and sales-code system properties before the owner setup and the apply, then
     * returns the report for the type entry; the second argument is the mode type string.
     */
    private static String applyType(String model, String type) {
        SemSystemProperties.values.put("ro.product.model", model);
        SemSystemProperties.values.put("ro.csc.sales_code", "TMB");
        owner(false);
        apply(NetworkModePolicyApplier::new, DO_POLICY, parse("doPolicies", "doDevControls", bundle("doDevControlsNetworkMode", bundle(
                "doDevControlsNetworkModeIsControlled", true, "doDevControlsNetworkModeType", type))).getDoPolicy(), new DeviceOwnerPolicy());
        return message("NETWORK_MODE_CATEGORY", "doDevControlsNetworkModeType");
    }

    @Test
    public void networkModeTypeIsSetOnASupportedDevice() {
        PreferredNetworkType.bitmask = 0;
        // Type "3" is stored as bitmask 3.
        assertEquals("[Device Controls Network Mode Type (device) applied successfully to Device policies.]", applyType("SM-G991U", "3"));
        assertEquals(3, PreferredNetworkType.bitmask);
    }

    @Test
    public void anEmptyBitmaskFailsAndOtherModelsAreNotSupported() {
        // Type "0" on the supported model fails as invalid input; type "3" on model SM-G991B is
        // reported as not supported.
        assertEquals("[Device Controls Network Mode Type (device) could not be applied to Device policies.][ERROR_INVALID_INPUT]",
                applyType("SM-G991U", "0"));
        assertEquals("[Device Controls Network Mode Type (device) is not supported for Device policies on this device.]",
                applyType("SM-G991B", "3"));
    }
}
