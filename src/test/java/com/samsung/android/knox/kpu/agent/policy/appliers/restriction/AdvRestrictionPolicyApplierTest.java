/*
 * Exercises the advanced restriction applier in device-owner and profile-owner runs, and the
 * SIM-state receiver that restarts the policy flow. Applied values are read back from three
 * places: the advanced restriction policy's state map, the custom device manager's state, and the
 * application restrictions given to the Settings package. Report text comes from the
 * RESTRICTION_CATEGORY messages. Removal is tested by running again with an empty configuration as
 * the new policy and the applied one as the previous policy. The dual-SIM test lowers the API
 * level and seeds a stored report before it broadcasts a SIM change.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.restriction;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;

import app.kpu.policy.apply.RestrictionPolicyMdmUtils;
import app.kpu.storage.KpuPreferences;

@RunWith(RobolectricTestRunner.class)
public class AdvRestrictionPolicyApplierTest {
    private static final String CATEGORY = "RESTRICTION_CATEGORY";

    /**
     * Returns the state map of the advanced restriction policy object, so each read shows the
     * values left by the latest apply.
     */
    private static Map<String, Object> device() {
        return EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication()).getAdvancedRestrictionPolicy().state.values;
    }

    /**
     * Switches to device-owner mode, parses the entries under doAdvancedRestrictions and applies
     * them against an empty previous policy. It returns the parsed policy so a test can pass it
     * later as the previous one to revoke it.
     */
    private static DeviceOwnerPolicy applyDo(Object... entries) {
        owner(false);
        DeviceOwnerPolicy policy = parse("doPolicies", "doAdvancedRestrictions", bundle(entries)).getDoPolicy();
        apply(AdvRestrictionPolicyApplier::new, DO_POLICY, policy, new DeviceOwnerPolicy());
        return policy;
    }

    @Test
    public void advancedRestrictionsApplyAndAreRevokedWhenRemoved() {
        DeviceOwnerPolicy on = applyDo("doAdvancedRestrictionsIsControlled", true, "doAdvancedRestrictionsWifiScan", false,
                "doAdvancedRestrictionsRemoteControl", false, "doRestrictionUsbConnectionType", "MTP", "doAdvancedRestrictionWIPS",
                bundle("doAdvancedRestrictionWIPSIsControlled", true, "doAdvancedRestrictionWIPSEnforcement", "ON", "doAdvancedRestrictionWIPSAdvanceProtection", "OFF"));
        Map<String, Object> system = CustomDeviceManager.getInstance().state.values;
        // The two allow keys take the policy's false values directly, while USB connection type
        // MTP is recorded as 1 in the custom device state.
        assertEquals(Arrays.asList(false, false, 1), Arrays.asList(device().get("allowWifiScanning"), device().get("allowRemoteControl"),
                system.get("setUsbConnectionType")));
        // WIPS enforcement ON and advanced protection OFF reach the Settings restrictions as the
        // strings 1 and 0.
        assertEquals("1 0", wips().getString("wips_enforcement") + " " + wips().getString("wips_advanced_protection"));
        assertEquals("[Restriction USB Connection Type (device) applied successfully to Device policies.]",
                message(CATEGORY, "doRestrictionUsbConnectionType"));

        // Revocation sets both allows back to true and the USB type to 0, and removes the
        // MobileWIPS bundle entirely, which the null check below confirms.
        apply(AdvRestrictionPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(Arrays.asList(true, true, 0), Arrays.asList(device().get("allowWifiScanning"), device().get("allowRemoteControl"),
                system.get("setUsbConnectionType")));
        assertNull(wips());
    }

    /** What the Settings app is told about mobile WIPS (through its app restrictions). */
    private static Bundle wips() {
        return ApplicationRestrictionsManager.getInstance(RuntimeEnvironment.getApplication())
                .getApplicationRestrictions("com.android.settings", 0).getBundle("MobileWIPS");
    }

    @Test
    public void remoteControlAppliesInTheWorkProfile() {
        // Profile-owner mode, although the result is read from the same advanced restriction state
        // as the device-owner runs.
        owner(true);
        apply(AdvRestrictionPolicyApplier::new, PO_POLICY, parse("poPolicies", "poAdvancedRestrictions", bundle(
                "poAdvancedRestrictionsIsControlled", true, "poAdvancedRestrictionsRemoteControl", false)).getPoPolicy(), new ProfileOwnerPolicy());
        assertEquals(false, device().get("allowRemoteControl"));
        assertEquals("[Advanced Restrictions Remote Control (work profile) applied successfully to Profile policies.]",
                message(CATEGORY, "poAdvancedRestrictionsRemoteControl"));
    }

    @Test
    public void ccModeOnADeviceWithoutItIsReportedAsNotSupported() {
        applyDo("doAdvancedRestrictionsIsControlled", true, "doAdvancedRestrictionsCCmode", true);
        // Nothing is written to setCCMode. The report joins the not-supported sentence, a numeric
        // code and the reason, each in its own brackets.
        assertNull(device().get("setCCMode"));
        assertEquals("[Advanced Restrictions C Cmode (device) is not supported for Device policies on this device.][15008]"
                + "[This device does not support Common Criteria mode.]", message(CATEGORY, "doAdvancedRestrictionsCCmode"));
    }

    /** Below API level 31 a failed dual-SIM restriction is retried once a second SIM shows up. */
    @Test
    public void simStateChangeRerunsTheFlowOnlyAfterAFailedDualSimRestriction() {
        Application app = RuntimeEnvironment.getApplication();
        EnterpriseDeviceManager.apiLevel = 30;
        // Marks the policy as received from the framework and enables the SIM-state receiver
        // before any broadcast is sent.
        KpuPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", "FRAMEWORK").apply();
        RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(true);
        // The first pass saves a successful dual-SIM key report (status 1, success true) and the
        // second a failed one (status 2, success false). Only the failed pass is expected to start
        // KPUService.
        for (boolean failed : new boolean[]{false, true}) {
            CategoryReport report = new CategoryReport();
            report.setKeyReport("doAdvancedRestrictionsDualSim", KeyReport.setKeyReport(failed ? 2 : 1, !failed, ""));
            ReportManager.getInstance().saveReportWithCategory(CATEGORY, report, KPUConstants.KPU_STATUS.SUCCESS);
            // A LOADED state on slot 1 is the SIM event the receiver reacts to.
            app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("slot", 1).putExtra("ss", "LOADED"));
            // The broadcast is delivered on the main looper, so the looper must be idled before
            // looking for a started service.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            // getNextStartedService removes the intent it returns, so each pass sees only the
            // service its own broadcast started.
            assertEquals(failed ? KPUService.class.getName() : null, started == null ? null : started.getComponent().getClassName());
        }
    }
}
