/*
 * Tests the password applier. Quality and minimum length go to the base password policy, the
 * change timeout goes to the device password policy, and work-profile keys reach the same base
 * setters. The fields read the recorded setter values of both policy objects from one
 * EnterpriseDeviceManager instance. The last test runs the applier on its own thread, because an
 * enforced password change blocks until the admin receiver handles ACTION_PASSWORD_CHANGED.
 */
package app.kpu.policy.password;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import app.kpu.storage.KpuPreferences;

@RunWith(RobolectricTestRunner.class)
public class PasswordPolicyApplierTest {
    private static final String CATEGORY = "PASSWORD_CATEGORY";
    private final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication());
    private final Map<String, Object> base = edm.getBasePasswordPolicy().state.values;
    private final Map<String, Object> device = edm.getPasswordPolicy().state.values;

    /**
     * Builds a controlled device password policy from two key/value pairs, so each test can
     * combine just the keys it needs.
     */
    private static DeviceOwnerPolicy password(String key, Object value, String key2, Object value2) {
        return parse("doPolicies", "doPasswordPolicy", bundle("doPasswordIsControlled", true, key, value, key2, value2)).getDoPolicy();
    }

    @Test
    public void devicePasswordPolicyIsAppliedAndRevokedWhenRemoved() {
        owner(false);
        DeviceOwnerPolicy on = password("doPasswordQualityDefinition", "2", "doPasswordRestriction", bundle("doPasswordMinLength", 6));
        apply(PasswordPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        // Quality definition "2" is expected to become 0x20000, the Android numeric password
        // quality, which lets the minimum length of 6 be accepted.
        assertEquals(0x20000, base.get("setPasswordQuality"));
        assertEquals(6, base.get("setPasswordMinimumLength"));
        assertEquals("[Password Quality Definition (device) applied successfully to Device policies.]", message(CATEGORY, "doPasswordQualityDefinition"));
        assertEquals("[Password Restriction (device) applied successfully to Device policies.]", message(CATEGORY, "doPasswordRestriction"));

        apply(PasswordPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        // Once the policy is removed, the quality is reset to 0.
        assertEquals(0, base.get("setPasswordQuality"));
    }

    @Test
    public void profilePasswordPolicyUsesTheWorkProfileKeys() {
        owner(true);
        apply(PasswordPolicyApplier::new, PO_POLICY, parse("poPolicies", "poPasswordPolicy", bundle("poPasswordIsControlled", true,
                "poPasswordMaxTimeToWorkProfileLock", 60)).getPoPolicy(), new ProfileOwnerPolicy());
        // The policy value 60 reaches setMaximumTimeToLock as the long 60000, so the applier
        // multiplies by 1000.
        assertEquals(60000L, base.get("setMaximumTimeToLock"));
        assertEquals("[Password Max Time To Work Profile Lock (work profile) applied successfully to Profile policies.]",
                message(CATEGORY, "poPasswordMaxTimeToWorkProfileLock"));
    }

    @Test
    public void aMinimumLengthNeedsANumericQuality() {
        owner(false);
        // No quality key is set here, so the min length nested in doPasswordRestriction is
        // refused. The parent key reports partly applied, with the child's failure nested inside
        // its message.
        apply(PasswordPolicyApplier::new, DO_POLICY, password("doPasswordRestriction", bundle("doPasswordMinLength", 6), "doPasswordVisibility", false),
                new DeviceOwnerPolicy());
        assertNull(base.get("setPasswordMinimumLength"));
        assertEquals("[Password Restriction (device) partly applied to Device policies.]"
                + "[[Password Min Length (device) could not be applied to Device policies.][Invalid password quality.]]",
                message(CATEGORY, "doPasswordRestriction"));
    }

    @Test
    public void anEnforcedPasswordChangeWaitsForThePasswordChangedBroadcast() throws Exception {
        owner(false);
        // Records FRAMEWORK as the policy's received source before the run; the enforced change
        // below is exercised with that source set.
        KpuPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", "FRAMEWORK").apply();
        DeviceOwnerPolicy on = password("doPasswordQualityDefinition", "2",
                "doPasswordChange", bundle("doPasswordChangeEnforce", true, "doPasswordChangeEnforcetimeout", 5));
        // apply() blocks on the enforced change, so it runs on a worker thread while this thread
        // delivers the broadcast.
        Thread flow = new Thread(() -> apply(PasswordPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy()));
        flow.start();
        // Polls at most 500 times at 10 ms each, about 5 s, and stops early once the worker thread
        // is WAITING.
        for (int i = 0; i < 500 && flow.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        // Having no report yet shows that the password change is still pending.
        assertNull(message(CATEGORY, "doPasswordChange"));
        new KPUAdminReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        // Drains the main-looper work queued by the receiver, so the waiting worker thread can be
        // released.
        ShadowLooper.idleMainLooper();
        // The join is bounded at 5 s, so a wait that never ends fails the asserts instead of
        // hanging the suite.
        flow.join(5000);
        // doPasswordChangeEnforcetimeout 5 is expected to reach setPasswordChangeTimeout
        // unchanged.
        assertEquals(5, device.get("setPasswordChangeTimeout"));
        assertEquals("[Password Change (device) applied successfully to Device policies.]", message(CATEGORY, "doPasswordChange"));
    }
}
