/*
 * Tests the policy exchange between the two sides of a cross-profile pair: the device side
 * applying a transferred policy and answering, a transfer without a policy answered as invalid,
 * the profile side sending, retrying and matching answers to its flow id, the profile side
 * updating the agent before the cross-profile install, and a received report passed on to keyed
 * app states and the KaiProvider. Each test sets the owner mode with FlowRun.device, steps the
 * flow's events through FlowRun and runs delayed work through ScheduledWork instead of waiting for
 * it.
 */
package com.samsung.android.knox.kpu.agent.policy;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.common.KPUConstants.OWNER_MODE.*;
import static com.samsung.android.knox.kpu.common.KPUEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.SemSystemProperties;

import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.common.KpuWorkHandler;
import app.config.model.KpuConfigManager;
import app.kpu.storage.KpuPreferences;
import app.policy.util.PolicyUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.FlowRun;
import com.samsung.android.knox.kpu.ScheduledWork;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CrossProfileTransferTest {
    /**
     * A device-owner policy that turns the camera off and multifactor password authentication on;
     * the profile side test later checks that its profileName "Work" reaches the sent intent.
     */
    private static final Bundle POLICY = bundle("schemaVersion", "12.1.0", "profileName", "Work", "doPolicies", bundle(
            "doPoliciesIsControlled", true,
            "doRestrictions", bundle("doRestrictionsIsControlled", true, "doRestrictionCamera", false),
            "doPasswordPolicy", bundle("doPasswordIsControlled", true, "doPasswordMultifactorAuth", true)));
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the transfer broadcast the device side reacts to, with flow id "flow-1" and user id
     * 10; a null policy leaves the policy extra null, which the invalid-data test relies on.
     */
    private Intent transfer(Bundle policy) {
        return new Intent("com.samsung.android.knox.kpu.action.POLICY_TRANSFER").putExtra("KEY_UNIQUE_FLOW_ID", "flow-1")
                .putExtra("KEY_USER_ID", 10).putExtra(KPUConstants.policyBundleKey, policy);
    }

    // The device side begins behind the licence check: at reading the policy the profile sent.
    @Test
    public void deviceSideAppliesTheSentPolicyAndAnswers() {
        FlowRun.device(DO);
        FlowRun.emmLicensed();
        app.sendBroadcast(transfer(POLICY));
        // The recorded events show the report is sent before the delayed policies are applied.
        FlowRun flow = new FlowRun().run(ACTIVATE_KPU_LICENSE).send(OBTAIN_APP_RESTRICTION, null);
        assertEquals(Arrays.asList(KPU_START, OBTAIN_APP_RESTRICTION, APPLY_KPU_DEFAULT_POLICY, APPLY_UEM_POLICY,
                SEND_REPORT), flow.events);
        // the multifactor setting is a delayed policy: it is applied 5 s after the report
        shadowOf(flow.service.workerThread.workerThread.getLooper()).idleFor(Duration.ofSeconds(5));
        // The first five events were checked above, so subList(5, 7) checks only the two that
        // follow once the worker looper has advanced 5 seconds.
        assertEquals(Arrays.asList(APPLY_DELAYED_POLICIES, KPU_COMPLETE), flow.run(null).events.subList(5, 7));
        assertEquals(true, EnterpriseDeviceManager.getInstance(app).getPasswordPolicy().state.values
                .get("setMultifactorAuthenticationEnabled"));
        // The camera restriction is not delayed and is already applied by the first pass.
        assertEquals(false, EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy().state.values.get("setCameraState"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The answer is taken as the most recent broadcast; it must carry the response action, the
        // same flow id as the transfer and a report that names the camera key.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals(KPUConstants.POLICY_RESPONSE_ACTION, answer.getAction());
        assertEquals("flow-1", answer.getStringExtra("KEY_UNIQUE_FLOW_ID"));
        assertTrue(answer.getStringExtra(KPUConstants.policyResponseBundleKey).contains("doRestrictionCamera"));
    }

    @Test
    public void transferWithoutAPolicyIsAnsweredAsInvalid() throws Exception {
        FlowRun.device(DO);
        app.sendBroadcast(transfer(null));
        // With no policy the flow records no events, and the answer comes only from the
        // COMP_SEND_INVALID_DATA_RESPONSE work, as an activity start whose report extra is null.
        FlowRun flow = new FlowRun().run(null);
        ScheduledWork.run("COMP_SEND_INVALID_DATA_RESPONSE");
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(KPUConstants.POLICY_RESPONSE_ACTION, answer.getAction());
        assertEquals("flow-1", answer.getStringExtra("KEY_UNIQUE_FLOW_ID"));
        assertNull(answer.getStringExtra(KPUConstants.policyResponseBundleKey));
        assertTrue(flow.events.isEmpty());
    }

    // Below SDK 30 the profile side sends its policy under a new flow id; a failed send is retried by a worker.
    @Test
    public void profileSideRetriesWaitsAndTakesOnlyTheAnswerToItsFlow() throws Exception {
        FlowRun.device(PO);
        // The profile side reads its policy from the application restrictions set here, then stops
        // before the UEM licence event.
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(POLICY);
        FlowRun flow = new FlowRun().send(OBTAIN_APP_RESTRICTION, ACTIVATE_UEM_LICENSE);
        // A fresh flow id is saved before each send; the sent intent carries it, and only an
        // answer with that id is stored.
        PolicyUtils.generateAndSaveUniqueFlowId(false);
        // Scheduled by hand with a 60000 ms delay; ScheduledWork.run ignores the delay and runs it
        // now.
        KpuWorkHandler.getInstance().scheduleWorkWithoutData(60000L, KPUConstants.WORK_REQUEST.PO_POLICY_TRANSFER_RETRY,
                CrossProfileRetryWorker.class);
        ScheduledWork.run("PO_POLICY_TRANSFER_RETRY");
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("Work", sent.getBundleExtra(KPUConstants.policyBundleKey).getString("profileName"));
        Intent answer = new Intent(KPUConstants.POLICY_RESPONSE_ACTION).putExtra(KPUConstants.policyResponseBundleKey, "{}")
                .putExtra("KEY_UNIQUE_FLOW_ID", sent.getStringExtra("KEY_UNIQUE_FLOW_ID"));
        // Creating the response activity with a matching flow id stores the "{}" report and leaves
        // no COMP_WAIT_RESPONSE work enqueued.
        Robolectric.buildActivity(CrossProfilePolicyResponseActivity.class, answer).create();
        assertEquals("{}", KpuPreferences.getInstance().getCrossProfileReport());
        assertNull(ScheduledWork.find("COMP_WAIT_RESPONSE"));

        // a second send whose answer does not come in time
        KpuPreferences.getInstance().setCrossProfileReport(null);
        PolicyUtils.generateAndSaveUniqueFlowId(false);
        ScheduledWork.run("PO_POLICY_TRANSFER_RETRY");
        // Running the wait work with no answer received records the timeout message against
        // doPoliciesIsControlled in KPU_CATEGORY.
        ScheduledWork.run("COMP_WAIT_RESPONSE");
        assertEquals("[No report was received from the other profile in time.]",
                message("KPU_CATEGORY", "doPoliciesIsControlled"));
        // The replayed answer still carries the first flow id, which no longer matches the newly
        // generated one, so it is dropped.
        Robolectric.buildActivity(CrossProfilePolicyResponseActivity.class, answer).create();
        assertNull(KpuPreferences.getInstance().getCrossProfileReport());
        // One OBTAIN_APP_RESTRICTION from setup, then a SEND_REPORT and a KPU_COMPLETE for each of
        // the two sends, both reports coming before both completions.
        assertEquals(Arrays.asList(OBTAIN_APP_RESTRICTION, SEND_REPORT, SEND_REPORT, KPU_COMPLETE, KPU_COMPLETE),
                flow.run(null).events);
    }

    // Below SDK 30 the profile side first brings the management agent up to date from the update server.
    @Test
    public void profileSideInstallsTheAgentFromTheUpdateServerThenGoesOnToTheCrossProfileInstall() throws Exception {
        FlowRun.device(PO);
        // The build type and the update-server lookup URL are read from system properties; the
        // server is closed by try-with-resources once the flow has been sent up to UPDATE_KES.
        SemSystemProperties.values.put("ro.build.type", "user");
        FlowRun flow;
        try (UpdateServer server = new UpdateServer()) {
            SemSystemProperties.values.put("persist.kpu.gslb_url", server.lookupUrl());
            flow = new FlowRun().send(UPDATE_KES, null);
        }
        // Exactly one install call is expected, for a downloaded file whose path ends in
        // app_download.apk.
        List<?> installed = (List<?>) EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().state.values.get("installApplication");
        assertEquals(1, installed.size());
        assertTrue(((String) installed.get(0)).endsWith("app_download.apk"));
        // The flow continues to INSTALL_KSP_CROSS_PROFILE only after the KES_INSTALL_DELAY work
        // has run.
        ScheduledWork.run("KES_INSTALL_DELAY");
        assertEquals(Arrays.asList(UPDATE_KES, INSTALL_KSP_CROSS_PROFILE), flow.run(null).events.subList(0, 2));
    }

    @Test
    public void reportOfTheDeviceSideIsPassedOnToTheEmmAndKai() throws Exception {
        FlowRun.device(PO);
        FlowRun.KaiProvider.install();
        KpuPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", "FRAMEWORK").apply();
        // A saved report with one key, poRestrictionCamera, is what the two later works pass on
        // together with the received "{}" report.
        CategoryReport category = new CategoryReport();
        category.setKeyReport("poRestrictionCamera", KeyReport.setKeyReport(1, true, "applied"));
        ReportManager.getInstance().saveReportWithCategory("GENERAL_RESTRICTION_CATEGORY", category, KPUConstants.KPU_STATUS.SUCCESS);
        Robolectric.buildActivity(CrossProfilePolicyResponseActivity.class, new Intent(
                "com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT").putExtra(KPUConstants.policyResponseBundleKey, "{}")).create();
        assertEquals("{}", KpuPreferences.getInstance().getCrossProfileReport());
        // COMP_UPDATE_REPORT sends the saved key as a keyed app state; CHECK_AND_SEND_KAI_REPORT
        // then inserts a KEY_KSP_POLICY_RESULT value containing it into the KaiProvider.
        ScheduledWork.run("COMP_UPDATE_REPORT");
        assertEquals("poRestrictionCamera", KeyedAppStatesReporter.sentStates.get(0).getKey());
        ScheduledWork.run("CHECK_AND_SEND_KAI_REPORT");
        assertTrue(FlowRun.KaiProvider.inserted.getAsString("KEY_KSP_POLICY_RESULT").contains("poRestrictionCamera"));
    }
}
