/*
 * Tests the APN applier across three runs: it creates an APN from an empty previous policy,
 * updates it when the configured APN changes, and deletes it when the policy is removed. policy()
 * builds a DO policy naming CorpAPN together with the configApns entry it refers to, and varies
 * only the MCC. Besides the APN entries, the applier greys out the telephony UI's APN menu through
 * application restrictions and lifts that restriction on removal.
 */
package app.policy.apn;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.net.apn.ApnSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import app.config.model.ManagedConfigParser;

@RunWith(RobolectricTestRunner.class)
public class ApnSettingsPolicyApplierTest {
    /**
     * The same success message is expected after both the create run and the delete run.
     */
    private static final String SUCCESS = "[Device Controls APN Enabled (device) applied successfully to Device policies.]";

    private static DeviceOwnerPolicy policy(String mcc) {
        // doDevControlsApnConfigNames refers to the configApns entry by its configApnName, so the
        // two names must match.
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle("doPolicies", bundle("doPoliciesIsControlled", true,
                "doDevControls", bundle("doDevControlsApnPolicy", bundle("doDevControlsApnIsControlled", true,
                        "doDevControlsApnConfigNames", "CorpAPN", "doDevControlsApnAllowChange", false))),
                "configApns", new Bundle[]{bundle("configApnName", "CorpAPN", "configApnApn", "corp.example", "configApnMcc", mcc,
                        "configApnMnc", "260", "configApnPreferred", true)})).getDoPolicy();
    }

    @Test
    public void apnIsCreatedUpdatedAndDeletedWithTheMenuLock() {
        owner(false);
        Context app = RuntimeEnvironment.getApplication();
        Map<String, Object> apns = EnterpriseDeviceManager.getInstance(app).getApnSettingsPolicy().state.values;
        ApplicationRestrictionsManager restrictions = ApplicationRestrictionsManager.getInstance(app);
        DeviceOwnerPolicy first = policy("310");
        apply(ApnSettingsPolicyApplier::new, DO_POLICY, first, new DeviceOwnerPolicy());
        // The first APN gets id 1, and because it is marked preferred, setPreferredApn receives 1
        // as a long.
        assertEquals("corp.example", ((ApnSettings) apns.get("apn:1")).apn);
        assertEquals(1L, apns.get("setPreferredApn"));
        // doDevControlsApnAllowChange false shows up as grayout true in the APN menu bundle for
        // user 0.
        assertEquals(true, restrictions.getApplicationRestrictions("com.samsung.android.app.telephonyui", 0)
                .getBundle("telephonyui_access_point_names_menu").getBoolean("grayout"));
        assertEquals(SUCCESS, message("APN_SETTINGS_CATEGORY", "doDevControlsApnIsControlled"));

        DeviceOwnerPolicy second = policy("311");
        // Only the MCC changes, so APN 1 is updated in place and no second APN is created.
        apply(ApnSettingsPolicyApplier::new, DO_POLICY, second, first);
        assertEquals("311", ((ApnSettings) apns.get("apn:1")).mcc);
        assertFalse(apns.containsKey("apn:2"));

        // Removal deletes APN 1 and drops the whole menu bundle, not just its grayout flag.
        apply(ApnSettingsPolicyApplier::new, DO_POLICY, new DeviceOwnerPolicy(), second);
        assertFalse(apns.containsKey("apn:1"));
        assertNull(restrictions.getApplicationRestrictions("com.samsung.android.app.telephonyui", 0)
                .getBundle("telephonyui_access_point_names_menu"));
        assertEquals(SUCCESS, message("APN_SETTINGS_CATEGORY", "doDevControlsApnIsControlled"));
    }
}
