package app.policy.devicecustomization;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;

import app.config.model.ManagedConfigParser;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceCustomizationPolicyApplierTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private DeviceOwnerPolicy customization(String volume) {
        owner(false);
        Settings.Global.putString(resolver, "device_name", "Galaxy");
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle(
                "doPolicies", bundle("doPoliciesIsControlled", true,
                        "doDeviceCustomizationControls", bundle("doDeviceCustomizationIsControlled", true)),
                "profileDeviceCustomization", bundle(
                        "profileDeviceName", bundle("doSettingsDeviceName", "Scanner-7", "doSettingsAllowDeviceNameChangeByUser", false),
                        "profileDeviceAudioVolumes", new Bundle[]{bundle("profileDeviceAudioVolumeStream", "MEDIA",
                                "profileDeviceAudioVolumeLevel", volume)}))).getDoPolicy();
    }

    @Test
    public void deviceNameAndVolumeAreSetAndTheNameRestoredWhenRemoved() {
        DeviceOwnerPolicy on = customization("7");
        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals("Scanner-7", Settings.Global.getString(resolver, "device_name"));
        assertEquals(7, CustomDeviceManager.getInstance().state.values.get("setAudioVolume:3"));
        assertEquals("[Device Audio Volumes applied successfully to Device policies.]", message("DEV_CUSTOM_CATEGORY", "profileDeviceAudioVolumes"));
        assertTrue(message("DEV_CUSTOM_CATEGORY", "doDeviceCustomizationIsControlled").startsWith("[Device Customization Enabled (device) applied successfully to Device policies.]"));

        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals("Galaxy", Settings.Global.getString(resolver, "device_name"));
    }

    @Test
    public void missingVolumeLevelIsInvalid() {
        apply(DeviceCustomizationPolicyApplier::new, DO_POLICY, customization(""), new DeviceOwnerPolicy());
        assertEquals("[Device Audio Volumes could not be applied to Device policies.][Invalid input data: Media Playback]",
                message("DEV_CUSTOM_CATEGORY", "profileDeviceAudioVolumes"));
    }
}
