/*
 * Robolectric tests of PeripheralPolicyApplier with one barcode scanner profile, reading back what
 * the PeripheralManager stub recorded in its state map. scanner switches to device owner and
 * builds the policy. The first test installs the plugin package through the shadow package
 * manager, applies the policy and then removes it; the second leaves the plugin out and checks the
 * failure message.
 */
package app.kpu.peripheral;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import app.config.model.ManagedConfigParser;

import com.samsung.android.knox.ex.peripheral.PeripheralManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PeripheralPolicyApplierTest {
    private static final String PLUGIN = "com.samsung.android.knox.peripheralplugin";

    /**
     * processBundleToInternalModel is called directly because profilePeripheralConfigs sits at the
     * top level beside doPolicies, as an array holding one profile: plugin barcode, peripheral
     * scanner, connectivity ID AA:BB.
     */
    private static DeviceOwnerPolicy scanner() {
        owner(false);
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle("doPolicies", bundle("doPoliciesIsControlled", true,
                "doPeripheralConfigurationPolicy", bundle("doPeripheralConfigurationPolicyIsControlled", true)),
                "profilePeripheralConfigs", new Bundle[]{bundle("profilePeripheralPluginName", "barcode", "profilePeripheralName", "scanner",
                        "profilePeripheralScannerConfig", bundle("profilePeripheralScannerConnectivityID", "AA:BB"))})).getDoPolicy();
    }

    @Test
    public void scannerProfileIsEnabledAndDisabledWhenRemoved() {
        // Installing the plugin here is what separates this test from missingPluginFails, which
        // applies the same policy without it.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PLUGIN;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
        Map<String, Object> device = PeripheralManager.getInstance(null).state.values;
        DeviceOwnerPolicy on = scanner();
        apply(PeripheralPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        Bundle profile = (Bundle) device.get("enable");
        // enable receives a Bundle whose KEY_PLUGIN_BUNDLE_LIST holds one Bundle per plugin; the
        // first one is named barcode.
        assertEquals("barcode", profile.<Bundle>getParcelableArrayList("KEY_PLUGIN_BUNDLE_LIST").get(0).getString("KEY_PLUGIN_NAME_STR"));
        // A true value is also recorded under start, next to the enable entry.
        assertEquals(true, device.get("start"));
        assertEquals("[Peripheral Configurations applied successfully to Device policies.]", message("PERIPHERAL_CATEGORY", "profilePeripheralConfigs"));

        // Removing the policy clears the enable entry rather than writing a new profile.
        apply(PeripheralPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertNull(device.get("enable"));
    }

    @Test
    public void missingPluginFails() {
        // With no plugin package installed, the message names the plugin package followed by
        // ERROR_APP_NOT_INSTALLED and a trailing semicolon.
        apply(PeripheralPolicyApplier::new, DO_POLICY, scanner(), new DeviceOwnerPolicy());
        assertEquals("[Peripheral Configurations could not be applied to Device policies.][" + PLUGIN + ": ERROR_APP_NOT_INSTALLED; ]",
                message("PERIPHERAL_CATEGORY", "profilePeripheralConfigs"));
    }
}
