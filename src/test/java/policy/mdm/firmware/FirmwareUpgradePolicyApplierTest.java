package policy.mdm.firmware;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradePolicyApplierTest {
    @Test
    public void firmwareUpdatesAreControlledAndAllowedAgainWhenRemoved() {
        owner(false);
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> restriction = EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy().state.values;
        Map<String, Object> advanced = EnterpriseKnoxManager.getInstance(app).getAdvancedRestrictionPolicy().state.values;
        DeviceOwnerPolicy on = parse("doPolicies", "doFotaUpdate", bundle("doFotaUpdateIsControlled", true,
                "doFotaUpdateAutoUpdate", true, "doFotaUpdateOTA", false, "doFotaUpdateRecoveryMode", false)).getDoPolicy();
        apply(FirmwareUpgradePolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(true, advanced.get("allowFirmwareAutoUpdate"));
        assertEquals(false, restriction.get("allowOTAUpgrade"));
        assertEquals(false, restriction.get("allowFirmwareRecovery"));
        assertEquals("[FOTA Update OTA (device) applied successfully to Device policies.]", message("FIRMWAREUPGRADE_CATEGORY", "doFotaUpdateOTA"));

        apply(FirmwareUpgradePolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(false, advanced.get("allowFirmwareAutoUpdate"));
        assertEquals(true, restriction.get("allowOTAUpgrade"));
        assertEquals(true, restriction.get("allowFirmwareRecovery"));
    }
}
