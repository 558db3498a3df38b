/*
 * Tests the VPN applier for a per-app profile with USB tethering: creation, activation and removal
 * as device owner, failure on an invalid package name, the VPN_RETRY work while the client package
 * is missing, and creation in the work profile as profile owner. Each case applies through
 * OwnerPolicyRun.apply and reads the results through client(), which first runs the main-looper
 * tasks the applier left pending. Reports are checked through OwnerPolicyRun.message.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.knoxvpn;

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
import android.os.Bundle;
import android.os.Looper;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ScheduledWork;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Map;

import app.config.model.ManagedConfigParser;

@RunWith(RobolectricTestRunner.class)
public class VpnPolicyApplierTest {
    private static final String CLIENT = "com.cisco.anyconnect.vpn.android.avf";
    /**
     * Exact device-owner success report; both the create and the remove case must end with it.
     */
    private static final String SUCCESS = "[VPN Policy (device) applied successfully to Device policies.]";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts as device owner; the profile-owner test switches with owner(true).
        owner(false);
        // The certificate check is an AsyncTask: here it runs at once and answers on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void installClient() {
        PackageInfo client = new PackageInfo();
        client.packageName = CLIENT;
        shadowOf(app.getPackageManager()).installPackage(client);
    }

    /** The "do" or "po" VPN policy with per-app list apps for the Cisco profile CorpVPN, with USB tethering. */
    private static KPUConfigurations config(String owner, String apps) {
        // Fills both the device-owner per-app key, nested in doVpnPerAppList, and the flat
        // profile-owner key, so one builder serves either prefix; the profile name CorpVPN ties
        // the policy to the profileVpnConfigurations entry.
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle(owner + "Policies", bundle(owner
                + "PoliciesIsControlled", true, owner + "VpnPolicy", bundle(owner + "VpnIsControlled", true, owner + "VpnProfileName",
                "CorpVPN", owner + "VpnType", "2", "doVpnPerAppList", bundle("doVpnPerAppDoApps", apps), "poVpnPerAppPoApps", apps)),
                "profileVpnConfigurations", new Bundle[]{bundle("profileVpnName", "CorpVPN", "profileVpnVendor", "2",
                        "profileVpnHost", "vpn.example", "profileVpnVpntype", "ssl",
                        "profileVpnUSBTethering", bundle("profileVpnUSBTetheringIsEnabled", true))}));
    }

    /** Runs what onFinish left pending (the certificate check and the client's bind answer) and reads the client. */
    private Map<String, Object> client() {
        // Idling is needed on each call, because results only reach the client's state after the
        // posted certificate check and bind answer run.
        shadowOf(Looper.getMainLooper()).idle();
        // The client's policy object is looked up by a key built from the client package name.
        return ((GenericVpnPolicy) EnterpriseKnoxManager.getInstance(app).state.values.get("getGenericVpnPolicy:" + CLIENT + ":0"))
                .state.values;
    }

    @Test
    public void profileWithAppsAndTetheringIsCreatedAndRemovedWithThePolicy() {
        installClient();
        DeviceOwnerPolicy on = config("do", "com.android.chrome").getDoPolicy();
        // An empty old policy makes every key count as new, so the profile is created and
        // activated.
        apply(VpnPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(Arrays.asList("com.android.chrome"), client().get("Packages:CorpVPN"));
        assertEquals(true, client().get("activateVpnProfile:CorpVPN"));
        assertEquals(true, client().get("allowUsbTetheringOverVpn:CorpVPN"));
        assertEquals(SUCCESS, message("KNOX_VPN_CATEGORY", "doVpnPolicy"));

        apply(VpnPolicyApplier::new, DO_POLICY, new DeviceOwnerPolicy(), on);
        // Applying an empty policy with the old one passed in removes the profile, leaving the
        // profiles map empty.
        assertEquals(0, ((Map<?, ?>) client().get("profiles")).size());
        assertEquals(SUCCESS, message("KNOX_VPN_CATEGORY", "doVpnPolicy"));
    }

    @Test
    public void anInvalidPackageNameFailsWithTheNamesListed() {
        installClient();
        // The second name contains spaces; the error lists it with them removed, so "not a
        // package" appears as "notapackage", and the profile is never activated.
        apply(VpnPolicyApplier::new, DO_POLICY, config("do", "com.android.chrome,not a package").getDoPolicy(), new DeviceOwnerPolicy());
        assertNull(client().get("activateVpnProfile:CorpVPN"));
        assertEquals("[" + app.getString(R.string.error_invalid_pkg_name) + "][15003]["
                + app.getString(R.string.error_invalid_pkg_name_list, "notapackage") + "]", message("KNOX_VPN_CATEGORY", "doVpnPolicy"));
    }

    @Test
    public void theRetryWorkerAppliesOnceTheClientIsInstalled() throws Exception {
        // The client is not installed yet, so once the main looper is idled the applier has
        // enqueued VPN_RETRY instead of creating the profile.
        apply(VpnPolicyApplier::new, DO_POLICY, config("do", "com.android.chrome").getDoPolicy(), new DeviceOwnerPolicy());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ScheduledWork.find("VPN_RETRY"));

        installClient();
        // After the retry succeeds, find returns null because no request under VPN_RETRY is still
        // enqueued.
        ScheduledWork.run("VPN_RETRY");
        assertEquals(true, client().get("activateVpnProfile:CorpVPN"));
        assertEquals(SUCCESS, message("KNOX_VPN_CATEGORY", "doVpnPolicy"));
        assertNull(ScheduledWork.find("VPN_RETRY"));
    }

    @Test
    public void profileOwnerProfileIsCreatedInTheWorkProfile() {
        // owner(true) re-reads DeviceInfo with a managed profile, so the report names the work
        // profile and Profile policies.
        owner(true);
        installClient();
        apply(VpnPolicyApplier::new, PO_POLICY, config("po", "com.android.chrome").getPoPolicy(), new ProfileOwnerPolicy());
        assertEquals(true, client().get("activateVpnProfile:CorpVPN"));
        assertEquals("[VPN Policy (work profile) applied successfully to Profile policies.]", message("KNOX_VPN_CATEGORY", "poVpnPolicy"));
    }
}
