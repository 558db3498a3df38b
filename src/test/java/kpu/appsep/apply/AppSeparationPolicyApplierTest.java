/*
 * Checks that app separation policies, parsed from a managed-configuration bundle and applied
 * through the policy manager in APPSEP_POLICY mode, reach the container manager, are reported per
 * key, and are revoked when a later configuration drops them. A second test sends the device's
 * asynchronous activation answer as a broadcast and follows it into the report and the scheduled
 * VPN retry work. The helpers build a configuration from a location and an app list, diff a new
 * configuration against an old one, and format the expected success message for a key.
 */
package kpu.appsep.apply;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.APPSEP_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.ListenableWorker;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.kpu.ScheduledWork;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.config.model.ManagedConfigParser;
import kpu.agent.policy.apply.PolicyManager;

@RunWith(RobolectricTestRunner.class)
public class AppSeparationPolicyApplierTest {
    /**
     * Report category under which both keys below are looked up; LOCATION and APPS serve both as
     * bundle keys and as report keys.
     */
    private static final String CATEGORY = "APPSEP_CATEGORY";
    private static final String LOCATION = "appSepAllowListingAppsLocation";
    private static final String APPS = "appSepAllowListingAppsList";
    private Application app;

    @Before
    public void setUp() {
        owner(false);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Nests the two values under appSepAllowListingPolicies with both controlled flags set to
     * true, then parses the whole bundle into the internal model; apps is one comma-separated
     * string.
     */
    private static KPUConfigurations appSeparation(String location, String apps) {
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle("appSepPolicies",
                bundle("appSepPoliciesIsControlled", true, "appSepAllowListingPolicies", bundle(LOCATION, location, APPS, apps))));
    }

    /**
     * Applies only what differs between newConfig and oldConfig; every test compares the returned
     * int against 3.
     */
    private static int apply(KPUConfigurations newConfig, KPUConfigurations oldConfig) {
        return PolicyManager.getInstance().applyPolicies(newConfig, oldConfig, APPSEP_POLICY);
    }

    /**
     * Builds the bracketed per-key success text from the report's own title for the key, so a
     * changed title does not break the assertions.
     */
    private static String success(String key) {
        return "[" + ReportManager.getInstance().getTitleForApiKey(key) + " applied successfully to App Separation mode.]";
    }

    @Test
    public void appSeparationAppliesAndIsRevokedWhenRemoved() {
        // INSIDE becomes APP_SEPARATION_OUTSIDE false, and the comma list is split into two
        // entries in their given order.
        KPUConfigurations inside = appSeparation("INSIDE", "com.example.a,com.example.b");
        assertEquals(3, apply(inside, new KPUConfigurations()));
        Bundle config = KnoxContainerManager.getAppSeparationConfig();
        assertFalse(config.getBoolean("APP_SEPARATION_OUTSIDE"));
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), config.getStringArrayList("APP_SEPARATION_APP_LIST"));
        assertEquals(success(LOCATION), message(CATEGORY, LOCATION));
        // The config call already sent the list, which is reported as applied too.
        assertEquals(success(APPS), message(CATEGORY, APPS));

        // Same mode, other apps: only the allow list is sent.
        KPUConfigurations other = appSeparation("INSIDE", "com.example.c");
        // With inside as the previous configuration, only the changed list differs, and it lands
        // under AppSeparationWhitelistedApps as a one-entry list.
        assertEquals(3, apply(other, inside));
        assertEquals(Arrays.asList("com.example.c"), KnoxContainerManager.appSeparation.values.get("AppSeparationWhitelistedApps"));
        assertEquals(success(APPS), message(CATEGORY, APPS));

        // An empty configuration diffed against other removes the whole config, yet both keys
        // still report success.
        assertEquals(3, apply(new KPUConfigurations(), other));
        assertNull(KnoxContainerManager.getAppSeparationConfig());
        assertEquals(success(LOCATION), message(CATEGORY, LOCATION));
        assertEquals(success(APPS), message(CATEGORY, APPS));
    }

    /** The device answers asynchronously: a failure is written into the report, a success re-applies the VPN. */
    @Test
    public void theDevicesAnswerToActivationIsHandled() throws Exception {
        // The OUTSIDE configuration is applied first; the answer intent is addressed to this app's
        // package with type ACTIVATE, and each send copies it so the two broadcasts can carry
        // different status values.
        apply(appSeparation("OUTSIDE", "com.example.a"), new KPUConfigurations());
        Intent answer = new Intent("com.samsung.android.knox.intent.action.SEPARATION_ACTION_RETURN")
                .setPackage(app.getPackageName()).putExtra("type", "ACTIVATE");
        app.sendBroadcast(new Intent(answer).putExtra("status", false));
        // The receiver only runs once the main looper is idled, and the failure reaches the report
        // only when the APP_SEPARATION_REPORT work runs.
        ShadowLooper.idleMainLooper();
        ScheduledWork.run("APP_SEPARATION_REPORT");
        assertEquals("[" + ReportManager.getInstance().getTitleForApiKey(LOCATION) + " could not be applied to App Separation mode.]"
                + "[App Separation failed to activate.]", message(CATEGORY, LOCATION));
        // One failed key lowers the overall report status to POLICY_FAILURE.
        assertEquals(KPUConstants.KPU_STATUS.POLICY_FAILURE, ReportManager.getInstance().getReport().getStatus());

        app.sendBroadcast(new Intent(answer).putExtra("status", true));
        ShadowLooper.idleMainLooper();
        // A true status queues APP_SEPARATION_VPN_RETRY instead of writing the report, and running
        // that work returns success.
        assertNotNull(ScheduledWork.find("APP_SEPARATION_VPN_RETRY"));
        assertEquals(ListenableWorker.Result.success(), ScheduledWork.run("APP_SEPARATION_VPN_RETRY"));
    }
}
