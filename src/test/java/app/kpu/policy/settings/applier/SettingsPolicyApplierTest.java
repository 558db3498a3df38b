/*
 * Tests the settings applier, which writes a hidden-menu state, the screen brightness and the
 * system locale through CustomDeviceManager. It also checks that an out-of-range brightness is
 * reported as a failure. settings() builds the same policy for both tests; only the brightness
 * string differs.
 */
package app.kpu.policy.settings.applier;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsPolicyApplierTest {
    private static DeviceOwnerPolicy settings(String brightness) {
        owner(false);
        // Brightness is given as a string and applied as an int. The locale language and country
        // are joined with an underscore, so de and AT become de_AT.
        return parse("doPolicies", "doSettings", bundle("doSettingsIsControlled", true, "doSettingsHideAirplaneMode", true,
                "doSettingsScreenBrightness", brightness, "doSettingsSystemLocale",
                bundle("doSettingsSystemLocaleLanguage", "de", "doSettingsSystemLocaleCountry", "AT"))).getDoPolicy();
    }

    @Test
    public void settingsAreAppliedAndTheHiddenMenuComesBackWhenRemoved() {
        Map<String, Object> device = CustomDeviceManager.getInstance().state.values;
        DeviceOwnerPolicy on = settings("128");
        apply(SettingsPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(true, device.get("setSettingsHiddenState:4"));
        assertEquals(128, device.get("setBrightness"));
        assertEquals("de_AT", device.get("setSystemLocale"));
        assertEquals("[Settings Hide Airplane Mode (device) applied successfully to Device policies.]",
                message("SETTINGS_POLICY_CATEGORY", "doSettingsHideAirplaneMode"));

        // Removing the policy sets the hidden state back to false; the entry stays in the map
        // rather than being deleted.
        apply(SettingsPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(false, device.get("setSettingsHiddenState:4"));
    }

    @Test
    public void brightnessOutOfRangeFails() {
        // 300 is outside the range the applier accepts, so no brightness is set and the failure
        // line is followed by -50 as its detail.
        apply(SettingsPolicyApplier::new, DO_POLICY, settings("300"), new DeviceOwnerPolicy());
        assertEquals("[Set Screen Brightness level could not be applied to Device policies.][-50]",
                message("SETTINGS_POLICY_CATEGORY", "doSettingsScreenBrightness"));
    }
}
