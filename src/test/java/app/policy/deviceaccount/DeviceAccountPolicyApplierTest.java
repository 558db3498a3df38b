/*
 * Checks DeviceAccountPolicyApplier's account-addition blacklist for Google accounts. As device
 * owner, the two listed addresses are blacklisted and then cleared when the block is removed. In a
 * work profile, the same list is applied and reported for the profile. A device run set up through
 * FlowRun instead of owner() gets a missing-permission report and writes nothing.
 */
package app.policy.deviceaccount;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.FlowRun;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import app.config.model.ManagedConfigParser;

@RunWith(RobolectricTestRunner.class)
public class DeviceAccountPolicyApplierTest {
    /** An account-addition policy ("do" or "po") with one blacklist configuration for Google accounts. */
    private static KPUConfigurations blacklist(String p) {
        // The addresses are comma-separated with a space after the comma; the asserts expect two
        // entries without surrounding spaces.
        Bundle blacklist = bundle("profileDeviceAccountPolicyAddAccountType", "com.google",
                "profileDeviceAccountPolicyAddAccountsToAdditionList", "a@example.com, b@example.com");
        // p builds every key name. For example, "do" gives doPolicies, doPoliciesIsControlled,
        // doDeviceAccountPolicy and doDeviceAccountAdditionIsEnabled. The configuration array sits
        // at the top level for both prefixes.
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle(p + "Policies", bundle(p + "PoliciesIsControlled", true,
                p + "DeviceAccountPolicy", bundle(p + "DeviceAccountPolicyIsControlled", true, p + "DeviceAccountAdditionIsEnabled", true)),
                "profileDeviceAccountPolicyConfigurations", new Bundle[]{blacklist}));
    }

    private static Object blacklisted() {
        // The blacklist is recorded under the account type as a suffix; it is null until something
        // is written.
        return EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getDeviceAccountPolicy().state.values
                .get("AdditionBlackList:com.google");
    }

    @Test
    public void accountAdditionBlacklistAppliesAndIsClearedWhenRemoved() {
        owner(false);
        DeviceOwnerPolicy on = blacklist("do").getDoPolicy();
        apply(DeviceAccountPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), blacklisted());
        assertEquals("[Device Account Addition Enabled (device) applied successfully to Device policies.]",
                message("DEVICE_ACCOUNT_CATEGORY", "doDeviceAccountAdditionIsEnabled"));

        apply(DeviceAccountPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        // Removal leaves an empty list rather than no entry.
        assertEquals(Collections.emptyList(), blacklisted());
    }

    @Test
    public void accountAdditionBlacklistAppliesInTheWorkProfile() {
        owner(true);
        apply(DeviceAccountPolicyApplier::new, PO_POLICY, blacklist("po").getPoPolicy(), new ProfileOwnerPolicy());
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), blacklisted());
        assertEquals("[Device Account Addition Enabled (work profile) applied successfully to Profile policies.]",
                message("DEVICE_ACCOUNT_CATEGORY", "poDeviceAccountAdditionIsEnabled"));
    }

    @Test
    public void anOwnerWithoutTheSecurityPermissionGetsTheMissingPermissionReport() {
        // Sets up a device-owner run through FlowRun instead of owner(false); this run is the one
        // that yields the missing-permission report.
        FlowRun.device(KPUConstants.OWNER_MODE.DO);
        apply(DeviceAccountPolicyApplier::new, DO_POLICY, blacklist("do").getDoPolicy(), new DeviceOwnerPolicy());
        // Nothing was written, so the entry is still null rather than an empty list.
        assertEquals(null, blacklisted());
        // The failure is reported on the policy-level key doDeviceAccountPolicy, not on the
        // addition key.
        assertTrue(message("DEVICE_ACCOUNT_CATEGORY", "doDeviceAccountPolicy")
                .endsWith("[13009][Missing permission: com.samsung.android.knox.permission.KNOX_SECURITY]"));
    }
}
