/*
 * Tests two Wi-Fi appliers against the Wi-Fi policy's recorded setter values. WifiPolicyApplier2
 * handles the block list, auto-connect, minimum security, the hotspot and network configuration;
 * AdvancedWifiPolicyApplier handles per-network roaming settings. Network configuration goes
 * through licence activation, so those tests drive the main looper and ScheduledWork by hand to
 * reach either the refused-licence outcome or the timeout outcome. setUp puts every test in the
 * device-owner case and fetches the device map afresh, and text() builds the expected report line
 * from ReportManager's title for a key.
 */
package app.kpu.policy.wifi;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ScheduledWork;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import app.config.model.ManagedConfigParser;
import app.kpu.storage.KpuPreferences;

@RunWith(RobolectricTestRunner.class)
public class WifiPolicyApplierTest {
    private static final String CATEGORY = "WIFI_POLICY_CATEGORY";
    /**
     * The advanced Wi-Fi result is reported under this control key, not under the per-network
     * profile keys.
     */
    private static final String ADVANCED = "doDevControlsAdvancedWifiIsControlled";
    private final Context app = RuntimeEnvironment.getApplication();
    private Map<String, Object> device;

    @Before
    public void setUp() {
        owner(false);
        device = EnterpriseDeviceManager.getInstance(app).getWifiPolicy().state.values;
    }

    /**
     * A null detail leaves out the second bracketed part, which gives the plain message shape.
     */
    private static String text(String key, String outcome, String detail) {
        return "[" + ReportManager.getInstance().getTitleForApiKey(key) + " " + outcome + " to Device policies.]"
                + (detail == null ? "" : "[" + detail + "]");
    }

    /**
     * Unlike parse(), this puts a one-element profile array next to doPolicies under the given
     * top-level key, so the control can use network profiles.
     */
    private static DeviceOwnerPolicy policy(String control, Bundle controls, String profilesKey, Bundle profile) {
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle("doPolicies", bundle("doPoliciesIsControlled",
                true, "doDevControls", bundle(control, controls)), profilesKey, new Bundle[]{profile})).getDoPolicy();
    }

    /** Asks for one network; the platform grants NETWORK_SETTINGS to system apps only, so the licence is asked for. */
    private void applyNetworkConfiguration() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The entry is nulled in place in the package info the package manager holds. indexOf
        // gives -1 if the manifest does not request NETWORK_SETTINGS, which would throw here, so
        // the manifest must list it.
        info.requestedPermissions[Arrays.asList(info.requestedPermissions).indexOf("android.permission.NETWORK_SETTINGS")] = null;
        apply(WifiPolicyApplier2::new, DO_POLICY, policy("doDevControlsWifi", bundle("doDevControlsWifiIsControlled", true,
                "doDevControlWifiConfiguration", true), "profileDevControlsWifiConfigs", bundle("profileDevControlsWifiConfigNetworkName",
                "Office", "profileDevControlsWifiConfigSecurityType", "PSK", "profileDevControlsWifiConfigPassword", "office-pass")),
                new DeviceOwnerPolicy());
        // LicenseActivationRetry asks the licence stand-in 2 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        // Idling 1999 ms stops just short of the 2 s delay, and runOneTask then runs only the next
        // queued task, the licence request.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /**
     * Builds one advanced Wi-Fi profile for the network Corp; only the roam trigger differs
     * between the tests that use it.
     */
    private static DeviceOwnerPolicy roaming(int trigger) {
        return policy("doDevControlsAdvancedWifi", bundle(ADVANCED, true), "profileDevControlsAdvancedWifiConfigurations",
                bundle("profileDevControlsAdvancedWifiName", "Corp", "profileDevControlsAdvancedWifiRoamBand", "5GHz",
                        "profileDevControlsAdvancedWifiRoamTrigger", trigger, "profileDevControlsAdvancedWifiDHCPRenewalControl", true,
                        "profileDevControlsAdvancedWifiDisableNetworkBlacklisting", false));
    }

    @Test
    public void wifiKeysApplyAndAreRevokedWhenRemoved() {
        // The block list is one comma-separated string and is expected to reach the policy as two
        // SSIDs.
        DeviceOwnerPolicy on = parse("doPolicies", "doDevControls", bundle("doDevControlsWifi", bundle("doDevControlsWifiIsControlled",
                true, "doDevControlsWifiBlockNetworkConnection", "Guest,Cafe", "doDevControlsWifiAutomaticConnection", false,
                "doDevControlsWifiMinimumSecurity", "WPA", "doDevControlsWifiHotspotSsid", "CorpAP",
                "doDevControlsWifiHotspotPassword", "secret123"))).getDoPolicy();
        apply(WifiPolicyApplier2::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(Arrays.asList("Guest", "Cafe"), device.get("WifiSsidBlackList"));
        assertEquals(false, device.get("setAutomaticConnectionToWifi"));
        assertEquals(2, device.get("setMinimumRequiredSecurity"));
        // The hotspot SSID and password are written together with the security type WPA2_PSK, and
        // the hotspot result is reported under the SSID key.
        assertEquals(Arrays.asList("CorpAP", "WPA2_PSK", "secret123"), device.get("setWifiApSetting"));
        String[] keys = {"doDevControlsWifiBlockNetworkConnection", "doDevControlsWifiAutomaticConnection",
                "doDevControlsWifiMinimumSecurity", "doDevControlsWifiHotspotSsid"};
        for (String key : keys) {
            assertEquals(text(key, "applied successfully", null), message(CATEGORY, key));
        }

        // An empty DeviceOwnerPolicy as the new policy, with the old one as the previous policy,
        // makes the applier revoke: empty block list, auto-connect back on, minimum security 0.
        apply(WifiPolicyApplier2::new, DO_POLICY, new DeviceOwnerPolicy(), on);
        assertEquals(Arrays.asList(), device.get("WifiSsidBlackList"));
        assertEquals(true, device.get("setAutomaticConnectionToWifi"));
        assertEquals(0, device.get("setMinimumRequiredSecurity"));
        // Each revocation reports the same success text as the first run did.
        for (String key : keys) {
            assertEquals(text(key, "applied successfully", null), message(CATEGORY, key));
        }
    }

    @Test
    public void aHotspotPasswordUnderEightCharactersFails() {
        // short12 is seven characters, one short of the eight in the test name, so
        // setWifiApSetting never receives a value.
        apply(WifiPolicyApplier2::new, DO_POLICY, parse("doPolicies", "doDevControls", bundle("doDevControlsWifi", bundle(
                "doDevControlsWifiIsControlled", true, "doDevControlsWifiHotspotSsid", "CorpAP",
                "doDevControlsWifiHotspotPassword", "short12"))).getDoPolicy(), new DeviceOwnerPolicy());
        assertNull(device.get("setWifiApSetting"));
        assertEquals(text("doDevControlsWifiHotspotSsid", "could not be applied", app.getString(R.string.error_message_password_length)),
                message(CATEGORY, "doDevControlsWifiHotspotSsid"));
    }

    @Test
    public void networkConfigurationEndsInTheRefusedLicence() throws Exception {
        applyNetworkConfiguration();
        // Runs the licence answer posted by the retry, so the refusal reaches the report.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text("doDevControlWifiConfiguration", "could not be applied", app.getString(R.string.error_license_activation_fail)),
                message(CATEGORY, "doDevControlWifiConfiguration"));
        // After the refusal, no fallback timeout work is left scheduled.
        assertNull(ScheduledWork.find("LICENSE_ACTIVATION_FOR_WIFI_CONFIG"));
        // Running the delayed work afterwards must leave no licence callback tag in the async
        // tracker.
        ScheduledWork.run("LICENSE_ACTIVATION_FOR_WIFI_CONFIG_DELAY");
        assertFalse(KpuPreferences.getInstance().getAsyncCallbackTracker().contains("WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG"));
    }

    @Test
    public void anUnansweredLicenceTimesOutInTheFallbackWorker() throws Exception {
        applyNetworkConfiguration();
        // The looper is not idled here, so the licence never answers, and running the fallback
        // work directly gives the timeout message.
        ScheduledWork.run("LICENSE_ACTIVATION_FOR_WIFI_CONFIG");
        assertEquals(text("doDevControlWifiConfiguration", "could not be applied", app.getString(R.string.error_license_activation_timeout)),
                message(CATEGORY, "doDevControlWifiConfiguration"));
    }

    @Test
    public void roamingSettingsApplyPerNetworkAndAreRevokedWhenRemoved() {
        // -70 is within the accepted range. The recorded list holds the band, the trigger, two
        // values of 10, then the DHCP and blacklisting flags, in that order.
        DeviceOwnerPolicy on = roaming(-70);
        apply(AdvancedWifiPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(Arrays.asList("5GHz", -70, 10, 10, true, false), device.get("setAdvancedWifiConfig:Corp"));
        // The success detail is the network name, Corp.
        assertEquals(text(ADVANCED, "applied successfully", "Corp"), message("ADVANCE_WIFI_POLICY_CATEGORY", ADVANCED));

        apply(AdvancedWifiPolicyApplier::new, DO_POLICY, new DeviceOwnerPolicy(), on);
        // Removal deletes the per-network entry instead of resetting its values.
        assertFalse(device.containsKey("setAdvancedWifiConfig:Corp"));
    }

    @Test
    public void aRoamTriggerAboveMinus50Fails() {
        // -30 is above -50, the limit named in the test, so nothing is written and the detail
        // quotes the rejected trigger.
        apply(AdvancedWifiPolicyApplier::new, DO_POLICY, roaming(-30), new DeviceOwnerPolicy());
        assertFalse(device.containsKey("setAdvancedWifiConfig:Corp"));
        assertEquals(text(ADVANCED, "could not be applied", "Invalid roam trigger: -30"), message("ADVANCE_WIFI_POLICY_CATEGORY", ADVANCED));
    }
}
