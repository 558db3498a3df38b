/*
 * Robolectric tests of DualDARPolicyApplier for the device and for the work-profile container,
 * reading back what the Knox stubs recorded in their state.values maps, whose keys match API call
 * names. Before each test, setUp sets the DualDAR version to 1.5 and adds the current user to the
 * encrypted user ids, the static state the applier reads. The device tests apply a policy and then
 * remove it, and a last test shows one invalid package stopping the whole config.
 */
package app.kpu.dualdar.applier;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.UserHandle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.knox.ddar.DualDARPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DualDARPolicyApplierTest {
    private static final String CATEGORY = "DUALDAR_CATEGORY";
    /**
     * Recorded values of the device-level DualDARPolicy; the device tests read setConfig and the
     * inner-password entries from this map.
     */
    private final Map<String, Object> device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getDualDARPolicy().state.values;

    @Before
    public void setUp() {
        DualDARPolicy.dualDarVersion = "1.5";
        SemPersonaManager.dualDarEncryptedUserIds.add(UserHandle.myUserId());
    }

    /**
     * Builds an enabled device policy from comma-separated restricted apps, a minimum
     * inner-password length given as the string 6, and an inner-layer password.
     */
    private static DeviceOwnerPolicy dualDar(String apps) {
        return parse("doPolicies", "doDualDar", bundle("doDualDarIsEnabled", true, "doDualDarRestrictDeApps", apps,
                "doDualDarPasswordMinLength", "6", "doDualDarSetNewPasswordInnerLayer", "inner-secret")).getDoPolicy();
    }

    @Test
    public void deviceDualDarConfigAndInnerPasswordAreAppliedAndRevokedWhenRemoved() {
        owner(false);
        DeviceOwnerPolicy on = dualDar("com.example.mail");
        apply(DualDARPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        // setConfig holds a Bundle whose whitelist key carries one AppIdentity parcelable per
        // package.
        Bundle config = (Bundle) device.get("setConfig");
        assertEquals("com.example.mail", ((AppIdentity) config.getParcelableArray("dualdar-config-datalock-whitelistpackages")[0]).getPackageName());
        // The string 6 from the bundle arrives as the int 6.
        assertEquals(6, device.get("setPasswordMinimumLengthForInner"));
        // Setting the inner-layer password is recorded as a resetPasswordWithTokenForInner call
        // with the value true.
        assertEquals(true, device.get("resetPasswordWithTokenForInner"));
        assertEquals("[DualDAR Set New Password Inner Layer (device) applied successfully to Device policies.]",
                message(CATEGORY, "doDualDarSetNewPasswordInnerLayer"));

        // Removal writes a fresh config instead of clearing setConfig, so the checks read values
        // inside it: timeout -1 and inner minimum length 0.
        apply(DualDARPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        config = (Bundle) device.get("setConfig");
        assertEquals(-1L, config.getLong("dualdar-config-datalock-timeout"));
        assertEquals(0, device.get("setPasswordMinimumLengthForInner"));
    }

    @Test
    public void profileDualDarConfigGoesToTheContainer() {
        owner(true);
        // getBoolean with a default of true makes the check below fail if the de-restriction key
        // is missing rather than set to false.
        apply(DualDARPolicyApplier::new, PO_POLICY, parse("poPolicies", "poDualDar", bundle("poDualDarIsEnabled", true,
                "poDualDarRestrictDe", false)).getPoPolicy(), new ProfileOwnerPolicy());
        // The profile config goes to the container manager for the current user, not to the
        // device-level map in the device field.
        Bundle config = (Bundle) EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication()).getKnoxContainerManager(UserHandle.myUserId())
                .getDualDARPolicy().state.values.get("setConfig");
        assertEquals(false, config.getBoolean("dualdar-config-de-restriction", true));
        assertEquals("[DualDAR (work profile) applied successfully to Profile policies.]", message(CATEGORY, "poDualDar"));
    }

    @Test
    public void anInvalidPackageNameRejectsTheWholeConfig() {
        owner(false);
        // One entry with spaces in the list blocks the whole apply, so setConfig is never
        // recorded, not even for the valid package.
        apply(DualDARPolicyApplier::new, DO_POLICY, dualDar("com.example.mail,not a package"), new DeviceOwnerPolicy());
        assertNull(device.get("setConfig"));
        // The failure message has three bracketed parts: the text, the code 15003, and the
        // rejected names.
        assertEquals("[Invalid package name.][15003][Invalid package names: not a package]", message(CATEGORY, "doDualDar"));
    }
}
