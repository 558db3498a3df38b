/*
 * Checks DexPolicyApplier in device-owner mode. Applying the DeX controls and customization writes
 * into the DeX manager's state map, and applying a policy without them restores the default
 * values. A second test shows how invalid package names fail their own keys, mark the
 * customization as partly applied, and lower the overall status. The dex helper builds a policy
 * with a disabled-package list and one list reused for both hidden and auto-launched apps.
 */
package kpu.dex.policy;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.*;

import app.config.model.ManagedConfigParser;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DexPolicyApplierTest {
    private static DeviceOwnerPolicy dex(String disabledPackages, String hiddenApps) {
        // Sets the knox desktop floating feature to true in the feature table before the policy is
        // parsed.
        owner(false);
        SemFloatingFeature.getInstance().values.put("SEC_FLOATING_FEATURE_COMMON_SUPPORT_KNOX_DESKTOP", true);
        // hiddenApps fills both profileDexHideAppsInDrawer and profileDexAutoLaunchAppList, and
        // the screen timeout is fixed at 600.
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle(
                "doPolicies", bundle("doPoliciesIsControlled", true, "doDexPolicies", bundle("doDexIsControlled", true,
                        "doDexIsCustomized", true, "doDexControls", bundle("doDexAllowConnection", false, "doDexDisablePackages", disabledPackages))),
                "profileDexCustomization", bundle("profileDexSetTimeout", 600, "profileDexHideAppsInDrawer", hiddenApps,
                        "profileDexAutoLaunchAppList", hiddenApps))).getDoPolicy();
    }

    @Test
    public void dexIsRestrictedCustomizedAndRestoredWhenRemoved() {
        // Live state map of the DeX manager, read again after each apply.
        Map<String, Object> device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getDexManager().state.values;
        DeviceOwnerPolicy on = dex("com.game.one", "com.game.two");
        apply(DexPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        // doDexAllowConnection false shows up as setDexDisabled true, and the comma list becomes a
        // one-entry DisableList.
        assertEquals(true, device.get("setDexDisabled"));
        assertEquals(Collections.singletonList("com.game.one"), device.get("DisableList"));
        assertEquals(600, device.get("setScreenTimeout"));
        assertEquals("[DeX Allow Connection (device) applied successfully to Device policies.]", message("DEX_CATEGORY", "doDexAllowConnection"));
        // startsWith is used because the customization message carries more text after its first
        // bracket.
        assertTrue(message("DEX_CATEGORY", "doDexIsCustomized").startsWith("[DeX Is Customized (device) applied successfully to Device policies.]"));

        // parse("doPolicies") yields a policy with no DeX part, so diffing it against on restores
        // DeX: enabled, an empty disable list and a timeout of 30.
        apply(DexPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(false, device.get("setDexDisabled"));
        assertEquals(Collections.emptyList(), device.get("DisableList"));
        assertEquals(30, device.get("setScreenTimeout"));
        assertTrue(ReportManager.getInstance().getReportWithCategory("DEX_CATEGORY").isPolicyAppliedSuccess("profileDexSetTimeout"));
    }

    @Test
    public void invalidPackageNamesFailTheirKeysAndTheCategory() {
        // Only com.game.one is a valid name here; "1bad name" and "2bad" both fail validation.
        DeviceOwnerPolicy invalid = dex("com.game.one,1bad name", "2bad");
        apply(DexPolicyApplier::new, DO_POLICY, invalid, new DeviceOwnerPolicy());
        // The message names only the invalid entries, after error code 15003.
        assertEquals("[Invalid package name.][15003][Invalid package names: 1bad name]", message("DEX_CATEGORY", "doDexDisablePackages"));
        // A failed subkey makes the customization key "partly applied" rather than failed
        // outright.
        assertTrue(message("DEX_CATEGORY", "doDexIsCustomized").startsWith("[DeX Is Customized (device) partly applied to Device policies.]"));
        assertEquals(KPUConstants.KPU_STATUS.POLICY_FAILURE, ReportManager.getInstance().getReport().getStatus());

        // The invalid auto-launch list set nothing, so its removal has nothing to clear and succeeds.
        apply(DexPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), invalid);
        assertTrue(ReportManager.getInstance().getReportWithCategory("DEX_CATEGORY").isPolicyAppliedSuccess("profileDexAutoLaunchAppList"));
    }
}
