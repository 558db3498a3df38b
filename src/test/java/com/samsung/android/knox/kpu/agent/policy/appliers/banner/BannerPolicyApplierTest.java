/*
 * Applies a device-owner banner policy with a message and checks that the reboot banner is enabled
 * with that text and that the success report was saved; applying a policy without the banner
 * against the first one then turns it off.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.banner;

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
public class BannerPolicyApplierTest {
    @Test
    public void rebootBannerIsShownAndRemovedWithTheKeys() {
        owner(false);
        // The state map is fetched once and checked after both applies, so both changes must be
        // made to this same map.
        Map<String, Object> banner = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getBootBanner().state.values;
        DeviceOwnerPolicy on = parse("doPolicies", "doDevControls", bundle("doDevControlsBanner",
                bundle("doDevControlsBannerIsControlled", true, "doDevControlsBannerMessage", "Company device"))).getDoPolicy();
        apply(BannerPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals("Company device", banner.get("enableRebootBanner:message"));
        assertEquals(true, banner.get("enableRebootBanner"));
        assertEquals("[Device Controls Banner Enabled (device) applied successfully to Device policies.]",
                message("BANNER_POLICY_CATEGORY", "doDevControlsBannerIsControlled"));

        // parse with no entries still marks doPoliciesIsControlled true, giving a policy without
        // the banner; passing the first policy as old lets the applier see the removal.
        apply(BannerPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(false, banner.get("enableRebootBanner"));
    }
}
