/*
 * Drives the KPU flow as a chain of events recorded by FlowRun, from broadcasts and restriction
 * changes through licence activation, reading the managed configuration, applying policies and
 * sending reports. Each test sets the owner mode with FlowRun.device and, where needed, sets the
 * app restrictions through the RestrictionsManager shadow. It then runs the flow from its start or
 * sends a single event, passing an event at which recording stops. Assertions cover the recorded
 * event order, the report messages, the keyed app states sent out, analytics, and the state
 * written to the device policy objects.
 */
package kpu.flow;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.common.KPUConstants.OWNER_MODE.*;
import static com.samsung.android.knox.kpu.common.KPUEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;
import app.kpu.storage.KpuPreferences;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.analytics.IKnoxAnalyticsService;
import com.samsung.android.knox.analytics.KnoxAnalyticsData;
import com.samsung.android.knox.kpu.FlowRun;
import com.samsung.android.knox.kpu.ScheduledWork;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KpuFlowHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The restrictions set here are what the flow later reads as the managed configuration.
     */
    private void configure(Bundle restrictions) {
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
    }

    @Test
    public void pushedConfigurationEndsInTheRefusedLicenceReport() {
        FlowRun.device(DO);
        configure(bundle("schemaVersion", "12.1.0", "profileName", "Sample"));
        // The configuration has no kpePremiumLicenseKey, and run(null) follows the flow through to
        // KPU_COMPLETE.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        FlowRun flow = new FlowRun().run(null);
        // The licence step fails, so the error report comes before the normal report and no policy
        // step runs.
        assertEquals(Arrays.asList(KPU_START, ACTIVATE_KPU_LICENSE, SEND_ERROR_REPORT, SEND_REPORT, KPU_COMPLETE), flow.events);
        assertEquals("[The license key is invalid.][13001][License error: ERROR_INVALID_LICENSE]",
                message("KPU_CATEGORY", "kpePremiumLicenseKey"));
        // A licence failure sets the whole report to FAILURE, not POLICY_FAILURE.
        assertEquals(KPUConstants.KPU_STATUS.FAILURE, ReportManager.getInstance().getReport().getStatus());
        // The first keyed state sent out is the licence key's error.
        KeyedAppState sent = KeyedAppStatesReporter.sentStates.get(0);
        assertEquals("kpePremiumLicenseKey", sent.getKey());
        assertEquals(KeyedAppState.SEVERITY_ERROR, sent.getSeverity());
        // a second push within the minute is throttled
        app.sendBroadcast(new Intent("com.android.vending.APPLICATION_RESTRICTIONS_CHANGED"));
        assertTrue(new FlowRun().run(null).events.isEmpty());
    }

    @Test
    public void changeInitiatedStartsTheFlowLaterUnlessAPushComesFirst() throws Exception {
        FlowRun.device(DO);
        // CHANGE_INITIATED does not start the flow at once; it only schedules the START_KSP work.
        app.sendBroadcast(new Intent("com.android.vending.APPLICATION_RESTRICTIONS_CHANGE_INITIATED"));
        FlowRun flow = new FlowRun().run(null);
        ScheduledWork.run("START_KSP");
        // Only running START_KSP produces KPU_START, and recording stops short of
        // ACTIVATE_KPU_LICENSE.
        assertEquals(Arrays.asList(KPU_START), flow.run(ACTIVATE_KPU_LICENSE).events);

        app.sendBroadcast(new Intent("com.android.vending.APPLICATION_RESTRICTIONS_CHANGE_INITIATED"));
        // NOTIFY_KPU_INTERNAL starts the flow straight away and removes the START_KSP work still
        // pending, so find returns null afterwards.
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.NOTIFY_KPU_INTERNAL"));
        // Events accumulate across runs on the same FlowRun, so the second start appends another
        // KPU_START.
        assertEquals(Arrays.asList(KPU_START, KPU_START), flow.run(ACTIVATE_KPU_LICENSE).events);
        assertNull(ScheduledWork.find("START_KSP"));
    }

    @Test
    public void withoutAnOwnerTheFlowReportsTheOwnerError() {
        // With owner mode UNKNOWN, KPU_START alone puts code 11003 under the profileName key.
        FlowRun.device(UNKNOWN);
        new FlowRun().send(KPU_START, null);
        assertTrue(message("KPU_CATEGORY", "profileName").contains("[11003]"));
    }

    @Test
    public void activatedAdminReadsTheConfigurationAndReportsAnEmptyOne() {
        FlowRun.device(DO);
        // ACTIVATE_ADMIN activates the admin and then reads the restrictions; since none were set,
        // the configuration counts as empty (12005) and goes to the error report.
        FlowRun flow = new FlowRun().send(ACTIVATE_ADMIN, null);
        assertTrue(MdmUtils.isAdminActive2(app));
        assertEquals(Arrays.asList(ACTIVATE_ADMIN, OBTAIN_APP_RESTRICTION, SEND_ERROR_REPORT, SEND_REPORT, KPU_COMPLETE),
                flow.events);
        assertEquals("[The managed configuration is empty or invalid.][12005]", message("KPU_CATEGORY", "profileName"));
    }

    @Test
    public void configurationWithAnUnknownKeyIsReported() {
        FlowRun.device(DO);
        // doNoSuchPolicy is not a known key inside doPolicies; it is reported as 12003 and no
        // previous policy is stored.
        configure(bundle("schemaVersion", "12.1.0", "profileName", "Sample",
                "doPolicies", bundle("doPoliciesIsControlled", true, "doNoSuchPolicy", true)));
        new FlowRun().send(OBTAIN_APP_RESTRICTION, null);
        assertTrue(message("KPU_CATEGORY", "profileName").contains("[12003]"));
        assertNull(KpuPreferences.getInstance().getPreviousPolicy());
    }

    // Begins behind the licence steps: at the default policies, the step after the EMM licence.
    @Test
    public void changedPoliciesAreAppliedAndReportedThenFoundUnchanged() {
        FlowRun.device(DO);
        // Marks the EMM licence as already active before the configuration is set.
        FlowRun.emmLicensed();
        configure(bundle("schemaVersion", "12.1.0", "profileName", "Sample", "doPolicies", bundle(
                "doPoliciesIsControlled", true,
                "doRestrictions", bundle("doRestrictionsIsControlled", true, "doRestrictionCamera", false))));
        List<String> analytics = new ArrayList<>();
        // Registers an analytics service under knox_analytics that keeps only the event name, cut
        // out of each report's toString by the regex.
        ShadowServiceManager.addBinderService("knox_analytics", IKnoxAnalyticsService.class, new IKnoxAnalyticsService() {
            public void report(KnoxAnalyticsData data) {
                analytics.add(data.toString().replaceAll("(?s).*event=([^,]*),.*", "$1"));
            }

            public IBinder asBinder() {
                return null;
            }
        });
        FlowRun.KaiProvider.install();
        // The first send stops before ACTIVATE_UEM_LICENSE, and the second resumes at
        // APPLY_KPU_DEFAULT_POLICY, the step after the EMM licence, then runs to the end.
        FlowRun flow = new FlowRun().send(OBTAIN_APP_RESTRICTION, ACTIVATE_UEM_LICENSE).send(APPLY_KPU_DEFAULT_POLICY, null);
        // Three analytics events arrive, in this order: the policy update, the agent info and the
        // policy result.
        assertEquals(Arrays.asList("policyUpdate", "kspAgentInfo", "policyResult"), analytics);
        assertTrue(FlowRun.KaiProvider.inserted.getAsString("KEY_KSP_POLICY_RESULT").contains("\"SUCCESS\""));
        assertEquals(Arrays.asList(OBTAIN_APP_RESTRICTION, APPLY_KPU_DEFAULT_POLICY, APPLY_UEM_POLICY, SEND_REPORT,
                KPU_COMPLETE), flow.events);
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(app);
        assertEquals(false, edm.getRestrictionPolicy().state.values.get("setCameraState"));
        // Once the flow has applied policies, this app's admin can no longer be removed.
        assertFalse(edm.getAdminRemovable(app.getPackageName()));
        assertEquals("[Restriction Camera (device) applied successfully to Device policies.]",
                message("GENERAL_RESTRICTION_CATEGORY", "doRestrictionCamera"));
        assertEquals("Profile name: Sample", message("KPU_CATEGORY", "profileName"));
        assertFalse(KeyedAppStatesReporter.sentStates.isEmpty());
        // The stored previous policy is what the second run diffs against.
        assertNotNull(KpuPreferences.getInstance().getPreviousPolicy());

        flow.events.clear();
        // Sending the same configuration again finds no change, so SEND_REPORT drops out of the
        // event list.
        flow.send(OBTAIN_APP_RESTRICTION, ACTIVATE_UEM_LICENSE).send(APPLY_KPU_DEFAULT_POLICY, null);
        assertEquals(Arrays.asList(OBTAIN_APP_RESTRICTION, APPLY_KPU_DEFAULT_POLICY, APPLY_UEM_POLICY, KPU_COMPLETE),
                flow.events);
    }

    @Test
    public void emmLicenceIsRefusedAfterTheConfigurationIsRead() {
        FlowRun.device(DO);
        // A licence key in the configuration makes the flow request activation for the EMM
        // package; the refusal is reported as 13001.
        configure(bundle("schemaVersion", "12.1.0", "profileName", "Sample", "kpePremiumLicenseKey", "KEY-1"));
        FlowRun flow = new FlowRun().send(OBTAIN_APP_RESTRICTION, null);
        assertEquals(Arrays.asList(OBTAIN_APP_RESTRICTION, ACTIVATE_UEM_LICENSE, SEND_ERROR_REPORT, SEND_REPORT,
                KPU_COMPLETE), flow.events);
        assertEquals(Arrays.asList(FlowRun.EMM), KnoxEnterpriseLicenseManager.getInstance(app).activationRequests);
        assertTrue(message("KPU_CATEGORY", "kpePremiumLicenseKey").contains("[13001]"));
    }

    // Begins behind the licence steps: a work profile on a company-owned device applies its own policies, then the
    // device-wide ones through the parent profile.
    @Test
    public void workProfileAppliesItsOwnAndTheDeviceWidePolicies() {
        // PO mode on a device flagged organization-owned with a managed profile, whose profile
        // owner and active admin is the EMM component; DeviceInfo is initialised only after this
        // state is set.
        FlowRun.device(PO);
        ComponentName emm = new ComponentName(FlowRun.EMM, FlowRun.EMM + ".Admin");
        ShadowDevicePolicyManager dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        dpm.setOrganizationOwnedDeviceWithManagedProfile(true);
        dpm.setProfileOwner(emm);
        dpm.setActiveAdmin(emm);
        DeviceInfo.getInstance().init(app);
        FlowRun.emmLicensed();
        configure(bundle("schemaVersion", "12.1.0", "profileName", "Sample",
                "poPolicies", bundle("poPoliciesIsControlled", true,
                        "poRestrictions", bundle("poRestrictionsIsControlled", true, "poRestrictionCamera", false)),
                "doPolicies", bundle("doPoliciesIsControlled", true,
                        "doRestrictions", bundle("doRestrictionsIsControlled", true, "doRestrictionCamera", false))));
        FlowRun flow = new FlowRun().send(OBTAIN_APP_RESTRICTION, ACTIVATE_UEM_LICENSE).send(APPLY_KPU_DEFAULT_POLICY, null);
        // SEND_CROSS_PROFILE_POLICY comes between applying the policies and sending the report.
        assertEquals(Arrays.asList(OBTAIN_APP_RESTRICTION, APPLY_KPU_DEFAULT_POLICY, APPLY_UEM_POLICY,
                SEND_CROSS_PROFILE_POLICY, SEND_REPORT, KPU_COMPLETE), flow.events);
        assertEquals(false, EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy().state.values.get("setCameraState"));
        // The camera is turned off through both the profile's own instance and the parent
        // instance.
        assertEquals(false, EnterpriseDeviceManager.getParentInstance(app).getRestrictionPolicy().state.values.get("setCameraState"));
        assertEquals("[Restriction Camera (device) applied successfully to Device policies.]",
                message("GENERAL_RESTRICTION_CATEGORY", "doRestrictionCamera"));
    }
}
