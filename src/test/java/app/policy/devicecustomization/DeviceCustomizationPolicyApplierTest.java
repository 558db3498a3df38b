/*
 * Checks DeviceCustomizationPolicyApplier as device owner. It covers device name and media volume,
 * rejected volume levels, and lock-screen shortcuts that fall back to the device's own pair. Each
 * policy is built by customization(), which wraps a profileDeviceCustomization bundle beside a
 * controlled doDeviceCustomizationControls block. Removal runs pass an empty doPolicies block with
 * the earlier policy as the previous one. Results are read from global settings, the custom device
 * manager's recorded state and the report.
 */
package app.policy.devicecustomization;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;

import app.config.model.ManagedConfigParser;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceCustomizationPolicyApplierTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The device-wide policies with device customisation enabled and the given customisation profile. */
    private DeviceOwnerPolicy customization(Bundle profile) {
        owner(false);
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle(
                "doPolicies", bundle("doPoliciesIsControlled", true,
                        "doDeviceCustomizationControls", bundle("doDeviceCustomizationIsControlled", true)),
                "profileDeviceCustomization", profile)).getDoPolicy();
    }

    private DeviceOwnerPolicy customization(String volume) {
        // Seeds a starting device name, so the removal test can check that exactly this value
        // comes back.
        Settings.Global.putString(resolver, "device_name", "Galaxy");
        // A fixed name with user changes disallowed, plus one MEDIA volume entry whose level
        // string is the argument.
        return customization(bundle(
                "profileDeviceName", bundle("doSettingsDeviceName", "Scanner-7", "doSettingsAllowDeviceNameChangeByUser", false),
                "profileDeviceAudioVolumes", new Bundle[]{bundle("profileDeviceAudioVolumeStream", "MEDIA",
                        "profileDeviceAudioVolumeLevel", volume)}));
    }

    @Test
    public void deviceNameAndVolumeAreSetAndTheNameRestoredWhenRemoved() {
        DeviceOwnerPolicy on = customization("7");
        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals("Scanner-7", Settings.Global.getString(resolver, "device_name"));
        // The level string "7" is stored as the integer 7.
        assertEquals(7, CustomDeviceManager.getInstance().state.values.get("setAudioVolume:3"));
        assertEquals("[Device Audio Volumes applied successfully to Device policies.]", message("DEV_CUSTOM_CATEGORY", "profileDeviceAudioVolumes"));
        // startsWith allows extra text after the success part.
        assertTrue(message("DEV_CUSTOM_CATEGORY", "doDeviceCustomizationIsControlled").startsWith("[Device Customization Enabled (device) applied successfully to Device policies.]"));

        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        // With the block removed, the seeded name is restored.
        assertEquals("Galaxy", Settings.Global.getString(resolver, "device_name"));
    }

    @Test
    public void missingOrNonNumericVolumeLevelFailsTheKey() {
        // An empty level fails the volume key; the reason names the stream by its label, Media
        // Playback.
        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, customization(""), new DeviceOwnerPolicy());
        assertEquals("[Device Audio Volumes could not be applied to Device policies.][Invalid input data: Media Playback]",
                message("DEV_CUSTOM_CATEGORY", "profileDeviceAudioVolumes"));

        // A ringer level that is not a number fails the key; the apply still ends with a report.
        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, customization(bundle("profileDeviceAudioVolumes", new Bundle[]{
                bundle("profileDeviceAudioVolumeStream", "RINGER", "profileDeviceAudioVolumeLevel", "loud")})), new DeviceOwnerPolicy());
        // Only the failure prefix is checked for the non-numeric level.
        assertTrue(message("DEV_CUSTOM_CATEGORY", "profileDeviceAudioVolumes").startsWith("[Device Audio Volumes could not be applied to Device policies.]"));
    }

    /**
     * A null side is left out of the bundle entirely rather than stored as null.
     */
    private DeviceOwnerPolicy lockScreen(String left, String right) {
        Bundle shortcuts = new Bundle();
        if (left != null) shortcuts.putString("profileDeviceLockscreenShortcutsLeft", left);
        if (right != null) shortcuts.putString("profileDeviceLockscreenShortcutsRight", right);
        return customization(bundle("profileDeviceLockscreen", bundle("profileDeviceLockscreenShortcuts", shortcuts)));
    }

    @Test
    public void lockScreenShortcutsFallBackToTheDevicesOwnPair() {
        // The device's own pair: index 0 holds the left shortcut and index 1 the right, as the
        // asserts below show.
        SystemManager device = CustomDeviceManager.getInstance().getSystemManager();
        device.setLockScreenShortcut(0, "com.android.dialer");
        device.setLockScreenShortcut(1, "com.sec.android.app.camera");
        DeviceOwnerPolicy acme = lockScreen("com.acme.scan", "com.acme.radio");
        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, acme, new DeviceOwnerPolicy());
        assertEquals("com.acme.scan", device.getLockScreenShortcut(0));
        assertEquals("com.acme.radio", device.getLockScreenShortcut(1));

        // the block removed: revoked to the saved pair
        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), acme);
        // Both sides return to the pair set before the first apply.
        assertEquals("com.android.dialer", device.getLockScreenShortcut(0));
        assertEquals("com.sec.android.app.camera", device.getLockScreenShortcut(1));

        // an empty side keeps the saved default
        DeviceOwnerPolicy rightOnly = lockScreen(null, "com.acme.radio");
        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, rightOnly, new DeviceOwnerPolicy());
        // The missing left side keeps the device's own left shortcut.
        assertEquals("com.android.dialer", device.getLockScreenShortcut(0));
        assertEquals("com.acme.radio", device.getLockScreenShortcut(1));

        // both entries removed: reverted to the saved pair
        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, lockScreen(null, null), rightOnly);
        // Only the right side is checked here, and it is back to the saved default.
        assertEquals("com.sec.android.app.camera", device.getLockScreenShortcut(1));
        // The shortcut key's report status is true after this revert.
        assertTrue(ReportManager.getInstance().getReport().getCategoryMap().get("DEV_CUSTOM_CATEGORY")
                .getKeyReport("profileDeviceLockscreenShortcuts").getPolicyStatus());
    }
}
