/*
 * Checks CmfaPolicyApplier in a work profile. An unknown method file fails with a
 * service-unavailable code and leaves nothing enabled. The shipped cmfa_profile.json asset is
 * passed to the manager unchanged. Removing the block clears the enabled value and still reports
 * success under the same key.
 */
package app.policy.cmfa;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CmfaPolicyApplierTest {
    private static final String CATEGORY = "CMFA_CATEGORY";
    /**
     * The fake manager's recorded state; "enable" holds whatever the applier passed to enable.
     */
    private final Map<String, Object> device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getCmfaManager().state.values;

    private ProfileOwnerPolicy method(String name) {
        return parse("poPolicies", "poCMFA", bundle("poCMFAIsControlled", true, "poCMFAMethod", name)).getPoPolicy();
    }

    @Test
    public void theShippedProfileEnablesCmfaAnUnknownMethodFailsAndRevokingDisablesIt() throws Exception {
        owner(true);
        // A file name with no matching asset.
        ProfileOwnerPolicy unknown = method("unknown.json");
        apply(CmfaPolicyApplier::new, PO_POLICY, unknown, new ProfileOwnerPolicy());
        assertEquals("[CMFA Method (work profile) could not be applied to Profile policies.][RESULT_CODE_FAIL_SERVICE_UNAVAILABLE]",
                message(CATEGORY, "poCMFAMethod"));
        // The failure leaves the manager untouched.
        assertNull(device.get("enable"));

        ProfileOwnerPolicy on = method("cmfa_profile.json");
        apply(CmfaPolicyApplier::new, PO_POLICY, on, unknown);
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("cmfa_profile.json")) {
            // The stored value equals the asset's bytes decoded as UTF-8, so the file content is
            // forwarded as-is.
            assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8), device.get("enable"));
        }
        assertTrue(((String) device.get("enable")).contains("\"cmfa_profile\""));
        assertEquals("[CMFA Method (work profile) applied successfully to Profile policies.]", message(CATEGORY, "poCMFAMethod"));

        // An empty poPolicies block, with on as the previous policy, removes the method.
        apply(CmfaPolicyApplier::new, PO_POLICY, parse("poPolicies").getPoPolicy(), on);
        assertNull(device.get("enable"));
        // The removal reports success under poCMFAMethod, not a separate key.
        assertEquals("[CMFA Method (work profile) applied successfully to Profile policies.]", message(CATEGORY, "poCMFAMethod"));
    }
}
