/*
 * Checks ContainerConfigurationPolicyApplier as profile owner. The work-profile config settings
 * reach the container manager and the profile policy, and they are reset when the block is
 * removed. A second test lowers the reported API level to 35. There the profile name is still
 * applied, but the storage path key is reported as not supported.
 */
package app.policy.container;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContainerConfigurationPolicyApplierTest {
    private static final String CATEGORY = "CONTAINER_CONFIGURATION_CATEGORY";
    /**
     * The container manager for the current user id; its RCP and configuration policies are read
     * back in the asserts.
     */
    private final KnoxContainerManager container = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication())
            .getKnoxContainerManager(UserHandle.myUserId());
    private final Map<String, Object> profile = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getProfilePolicy().state.values;

    /**
     * Marks the work-profile config block controlled and nests it under poPolicies, so callers
     * pass only setting keys.
     */
    private static ProfileOwnerPolicy workProfile(Object... entries) {
        Bundle config = bundle(entries);
        config.putBoolean("poPoliciesWpConfigIsControlled", true);
        return parse("poPolicies", "poPoliciesWpConfig", config).getPoPolicy();
    }

    @Test
    public void moveAppsAndCaptureStoragePathAreAppliedAndRevokedWhenRemoved() {
        owner(true);
        // Both settings are off, so each should turn its device setting off.
        ProfileOwnerPolicy on = workProfile("poPoliciesWpConfigMoveApps", false, "poPoliciesWpConfigStoragePath", false);
        apply(ContainerConfigurationPolicyApplier::new, PO_POLICY, on, new ProfileOwnerPolicy());
        assertEquals(false, container.getRCPPolicy().isMoveAppsToContainerAllowed());
        // The storage-path key lands on this screen-capture restriction in the profile policy.
        assertEquals(false, profile.get("setRestriction:restriction_property_screencapture_save_to_owner"));
        assertEquals("[Policies Wp Configuration Move Apps (work profile) applied successfully to Profile policies.]",
                message(CATEGORY, "poPoliciesWpConfigMoveApps"));
        assertEquals("[Policies Wp Configuration Storage Path (work profile) applied successfully to Profile policies.]",
                message(CATEGORY, "poPoliciesWpConfigStoragePath"));

        // With the block removed, both settings return to true.
        apply(ContainerConfigurationPolicyApplier::new, PO_POLICY, parse("poPolicies").getPoPolicy(), on);
        assertEquals(true, container.getRCPPolicy().isMoveAppsToContainerAllowed());
        assertEquals(true, profile.get("setRestriction:restriction_property_screencapture_save_to_owner"));
    }

    @Test
    public void belowKnoxApi36TheProfileNameIsAppliedAndTheStoragePathNotSupported() {
        // The level is set before owner and apply, so the applier sees 35 for the whole run.
        EnterpriseDeviceManager.apiLevel = 35;
        owner(true);
        apply(ContainerConfigurationPolicyApplier::new, PO_POLICY, workProfile("poPoliciesWpConfigWpName", "Work",
                "poPoliciesWpConfigStoragePath", true), new ProfileOwnerPolicy());
        // The name is stored as a bundle under key-name inside the recorded setCustomResource:4
        // call.
        assertEquals("Work", ((Bundle) container.getContainerConfigurationPolicy().state.values.get("setCustomResource:4")).getString("key-name"));
        // The unsupported setting gets its own message with a code, while the name in the same
        // block is still applied.
        assertEquals("[Policies Wp Configuration Storage Path (work profile) is not supported for Profile policies on this device.][14001]",
                message(CATEGORY, "poPoliciesWpConfigStoragePath"));
    }
}
