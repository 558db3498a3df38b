/*
 * Checks the Bluetooth controls applier. A profile list becomes per-profile state entries, the
 * UUID allow list and discoverability are written alongside them, and removing the policy turns
 * every profile back on and clears the list. A further test shows that NONE listed with another
 * profile is refused before any profile state is written.
 */
package policy.bluetooth;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPolicyApplierTest {
    private static final String CATEGORY = "BLUETOOTH_POLICY_CATEGORY";

    /**
     * Turns on the Bluetooth system feature, nests the entries under doDevControlsBt in
     * doDevControls, applies them against an empty policy and returns the policy for the later
     * removal.
     */
    private static DeviceOwnerPolicy applyBluetooth(Object... entries) {
        owner(false);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        DeviceOwnerPolicy policy = parse("doPolicies", "doDevControls", bundle("doDevControlsBt", bundle(entries))).getDoPolicy();
        apply(BluetoothPolicyApplier::new, DO_POLICY, policy, new DeviceOwnerPolicy());
        return policy;
    }

    /**
     * Live state map of the Bluetooth policy, read after each apply.
     */
    private static Map<String, Object> device() {
        return EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getBluetoothPolicy().state.values;
    }

    @Test
    public void bluetoothControlsApplyAndAreRevokedWhenRemoved() {
        DeviceOwnerPolicy on = applyBluetooth("doDevControlsBtIsControlled", true, "doDevControlsBtProfiles", new String[]{"A2DP", "HFP"},
                "doDevControlsBtUUIDRestrictionWhitelist", new String[]{"uuid-1", "uuid-2"}, "doDevControlBtDeviceDiscoverable", false);
        // Keys read in a fixed order: three profile-state entries, the UUID allow list and the
        // discoverable flag.
        String[] settings = {"setProfileState:8", "setProfileState:2", "setProfileState:16", "BluetoothUUIDWhiteList", "setDiscoverableState"};
        // With A2DP and HFP listed, the first two profile states are true and the third false; the
        // UUIDs keep their order.
        assertEquals(Arrays.asList(true, true, false, Arrays.asList("uuid-1", "uuid-2"), false),
                Arrays.asList(Arrays.stream(settings).map(device()::get).toArray()));
        // The success message also gives the count of UUIDs added, here 2.
        assertEquals("[Device Controls Bluetooth UUID Restriction Whitelist (device) applied successfully to Device policies.]"
                + "[2 Bluetooth UUIDs added to the allow list.]", message(CATEGORY, "doDevControlsBtUUIDRestrictionWhitelist"));

        apply(BluetoothPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        // Removal sets all three profile states and discoverability to true and leaves an empty
        // UUID list.
        assertEquals(Arrays.asList(true, true, true, Collections.emptyList(), true),
                Arrays.asList(Arrays.stream(settings).map(device()::get).toArray()));
    }

    @Test
    public void noneTogetherWithAProfileIsAnInvalidCombination() {
        applyBluetooth("doDevControlsBtIsControlled", true, "doDevControlsBtProfiles", new String[]{"NONE", "A2DP"});
        // The invalid combination writes no profile state at all.
        assertNull(device().get("setProfileState:8"));
        assertEquals("[Invalid combination of values.]", message(CATEGORY, "doDevControlsBtProfiles"));
    }
}
