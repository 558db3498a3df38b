/*
 * Robolectric tests that run DeviceAdminWhitelistPolicyApplier through the OwnerPolicyRun helpers,
 * once as device owner and once in the work profile. Each test applies a parsed policy against an
 * earlier one, reads the admin-activation whitelist back through the Knox ApplicationPolicy, and
 * checks the message recorded for the category and key. owner(false) comes before the device-owner
 * runs and owner(true) before the work-profile run.
 */
package app.knox.deviceadmin.whitelist;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.kpu.storage.KpuPreferences;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminWhitelistPolicyApplierTest {
    /**
     * The list is copied into a HashSet so the comparison ignores order and duplicates.
     */
    private static Set<String> whitelist() {
        return new HashSet<>(EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getApplicationPolicy()
                .getNewAdminActivationAppWhiteList());
    }

    /** The list sent is the policy's packages plus those the app keeps; removing the key sends the kept ones only. */
    @Test
    public void deviceAdminWhitelistAppliesAndIsRevokedWhenRemoved() {
        owner(false);
        // Seeding this preference before applying makes com.example.kept appear next to the
        // policy's two packages in the first expected set.
        KpuPreferences.getInstance().editor.putStringSet("WHITELIST_PACKAGES_KEY", Collections.singleton("com.example.kept")).apply();
        // The whitelist value is one comma-separated string; a and b become two separate entries.
        DeviceOwnerPolicy on = parse("doPolicies", "doDeviceAdminPolicies", bundle("doDeviceAdminIsControlled", true,
                "doDeviceAdminWhitelist", "com.example.a,com.example.b")).getDoPolicy();
        apply(DeviceAdminWhitelistPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(new HashSet<>(Arrays.asList("com.example.a", "com.example.b", "com.example.kept")), whitelist());
        assertEquals("[Device Admin Whitelist (device) applied successfully to Device policies.]",
                message("DEVICE_ADMIN_WHITELIST_CATEGORY", "doDeviceAdminWhitelist"));

        // A doPolicies bundle with no admin section, applied with on as the earlier policy, takes
        // the removal path.
        apply(DeviceAdminWhitelistPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(Collections.singleton("com.example.kept"), whitelist());
    }

    @Test
    public void deviceAdminWhitelistAppliesInTheWorkProfile() {
        // Nothing is seeded under WHITELIST_PACKAGES_KEY here, and the expected set holds only
        // com.example.a.
        owner(true);
        apply(DeviceAdminWhitelistPolicyApplier::new, PO_POLICY, parse("poPolicies", "poDeviceAdminPolicies", bundle(
                "poDeviceAdminIsControlled", true, "poDeviceAdminWhitelist", "com.example.a")).getPoPolicy(), new ProfileOwnerPolicy());
        assertEquals(Collections.singleton("com.example.a"), whitelist());
        // The message follows the target: (work profile) and Profile policies instead of (device)
        // and Device policies.
        assertEquals("[Device Admin Whitelist (work profile) applied successfully to Profile policies.]",
                message("DEVICE_ADMIN_WHITELIST_CATEGORY", "poDeviceAdminWhitelist"));
    }
}
