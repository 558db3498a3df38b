/*
 * Tests three things about the NPA applier. It registers a network-monitor profile for the
 * configured client and removes it with the policy. It fails with the configured error text when
 * the policy names a profile that is not defined. It schedules a retry that registers the profile
 * once the client package is installed. Each configuration defines one data-points profile,
 * CorpNPA, and a do or po NPA policy that points at a profile name. Registered profiles are read
 * back from the network analytics object.
 */
package kpu.agent.policy.mdm.npa;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.samsung.android.knox.DeviceState;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ScheduledWork;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.config.model.ManagedConfigParser;

@RunWith(RobolectricTestRunner.class)
public class NpaPolicyApplierTest {
    private static final String SUCCESS = "[NPA (device) applied successfully to Device policies.]";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        owner(false);
    }

    /**
     * Registers the client package with the package manager. Without it, the first apply does not
     * register the profile and leaves NPA_RETRY scheduled, as the retry test shows.
     */
    private void installClient() {
        PackageInfo client = new PackageInfo();
        client.packageName = "com.cisco.anyconnect.vpn.android.avf";
        shadowOf(app.getPackageManager()).installPackage(client);
    }

    /** The "do" or "po" NPA policy naming the given profile, with the CorpNPA profile collecting every data point. */
    private static KPUConfigurations config(String owner, String profileName) {
        // The owner prefix is put on every policy key, so the same builder produces both
        // device-owner and profile-owner configurations.
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle(owner + "Policies", bundle(owner
                + "PoliciesIsControlled", true, owner + "NPA", bundle(owner + "NPAIsControlled", true, owner + "NPAClient", "0",
                owner + "NPADataPointsProfile", profileName)), "profileNPADataPointsConfiguration", bundle("profileNPADataPointsName",
                "CorpNPA", "profileNPADataPoints", bundle("profileNPADataPointsSelectAll", true))));
    }

    private List<String> registered() {
        return EnterpriseKnoxManager.getInstance(app).getNetworkAnalytics().getNetworkMonitorProfiles();
    }

    @Test
    public void profileIsRegisteredWithItsDataPointsAndRemovedWithThePolicy() throws Exception {
        installClient();
        DeviceOwnerPolicy on = config("do", "CorpNPA").getDoPolicy();
        apply(NpaPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        // With select-all set, the flags at NETWORK_ANALYTICS_PARAMETERS, profile_attribute, flags
        // come out as this fixed value.
        assertEquals("1048575", DeviceState.jsonString(registered().get(0), "NETWORK_ANALYTICS_PARAMETERS", "profile_attribute", "flags"));
        assertEquals(SUCCESS, message("KNOX_NPA_CATEGORY", "doNPA"));
        // The first attempt succeeded, so no retry is left waiting.
        assertNull(ScheduledWork.find("NPA_RETRY"));

        // Running again with an empty new policy unregisters the profile, and the removal is
        // reported with the same success text.
        apply(NpaPolicyApplier::new, DO_POLICY, new DeviceOwnerPolicy(), on);
        assertEquals(0, registered().size());
        assertEquals(SUCCESS, message("KNOX_NPA_CATEGORY", "doNPA"));
    }

    @Test
    public void aProfileNameOtherThanThePolicysFailsWithTheConfigText() {
        installClient();
        // OtherNPA has no matching data-points definition, so nothing is registered and the
        // message ends with the wrong-config string resource.
        apply(NpaPolicyApplier::new, DO_POLICY, config("do", "OtherNPA").getDoPolicy(), new DeviceOwnerPolicy());
        assertEquals(0, registered().size());
        assertEquals("[NPA (device) could not be applied to Device policies.][" + app.getString(R.string.error_npa_wrong_config) + "]",
                message("KNOX_NPA_CATEGORY", "doNPA"));
    }

    @Test
    public void theRetryWorkerRegistersOnceTheClientIsInstalled() throws Exception {
        // No client is installed at this point, so the apply leaves NPA_RETRY scheduled.
        apply(NpaPolicyApplier::new, DO_POLICY, config("do", "CorpNPA").getDoPolicy(), new DeviceOwnerPolicy());
        assertNotNull(ScheduledWork.find("NPA_RETRY"));

        installClient();
        // Runs the scheduled retry directly, then idles the main looper so any work it posted
        // completes before the checks.
        ScheduledWork.run("NPA_RETRY");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, registered().size());
        assertEquals(SUCCESS, message("KNOX_NPA_CATEGORY", "doNPA"));
    }

    @Test
    public void profileOwnerProfileIsRegisteredFromTheWorkProfile() {
        // Profile-owner mode, with the po-prefixed configuration, registers into the same network
        // analytics list.
        owner(true);
        installClient();
        apply(NpaPolicyApplier::new, PO_POLICY, config("po", "CorpNPA").getPoPolicy(), new ProfileOwnerPolicy());
        assertEquals(1, registered().size());
        assertEquals("[NPA (work profile) applied successfully to Profile policies.]", message("KNOX_NPA_CATEGORY", "poNPA"));
    }
}
