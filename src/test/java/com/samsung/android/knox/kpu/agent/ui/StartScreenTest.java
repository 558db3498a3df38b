/*
 * Tests the start activity under a device-owner setup. Its header shows the owner mode, version,
 * profile name, owner package and the result of the latest report. Its apply button starts
 * KPUService with the start event, and its summary area opens the report activity. Before each
 * test, a device owner is registered with DevicePolicyManager and DeviceInfo is initialized from
 * the application, so the header can show DO and that package.
 */
package com.samsung.android.knox.kpu.agent.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.common.DeviceInfo;
import app.config.model.ManagedConfigParser;

import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.kpu.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void emmIsDeviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName("com.example.emm", "com.example.emm.AdminReceiver"));
        DeviceInfo.getInstance().init(app);
    }

    /**
     * Polls up to 80 times, 25 ms apart, running the main looper each time, until the view
     * contains the text. It returns without failing, so the caller's assertion reports any
     * mismatch.
     */
    static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 80 && !view.getText().toString().contains(text); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void showsOwnerModeVersionAndTheLatestReport() throws Exception {
        Bundle configuration = new Bundle();
        configuration.putString("profileName", "Field devices");
        // Parsing this configuration provides the profile name shown in the header.
        ManagedConfigParser.getInstance().processBundleToInternalModel(configuration);
        CategoryReport category = new CategoryReport();
        KeyReport key = new KeyReport();
        // A key with status 2 in a POLICY_FAILURE report is expected to produce the
        // completed-with-errors result text.
        key.setReportStatus(2);
        category.setKeyReport("doRestrictionCamera", key);
        ReportManager.getInstance().saveReportWithCategory("RESTRICTION_CATEGORY", category,
                KPUConstants.KPU_STATUS.POLICY_FAILURE);

        KPUStartActivity activity = Robolectric.buildActivity(KPUStartActivity.class).setup().get();
        // The result text is filled in after the activity starts, so the test waits for it before
        // reading any of the views.
        waitFor(activity.resultView, app.getString(R.string.msg_completed_errors));

        assertEquals(app.getString(R.string.app_name) + " - DO", activity.appNameView.getText().toString());
        assertEquals(app.getString(R.string.app_version, "1.0"), activity.appVersionView.getText().toString());
        assertEquals(app.getString(R.string.configurations_for_profile_name, "Field devices"),
                activity.profileNameView.getText().toString());
        assertEquals(app.getString(R.string.msg_package, "com.example.emm"), activity.packageNameView.getText().toString());
        assertEquals(app.getString(R.string.msg_result, app.getString(R.string.msg_completed_errors)),
                activity.resultView.getText().toString());
    }

    @Test
    public void applyButtonStartsTheFlowAndTheSummaryOpensTheReport() {
        KPUStartActivity activity = Robolectric.buildActivity(KPUStartActivity.class).setup().get();

        activity.applyPolicyButton.performClick();
        // The click hands the start event to KPUService as a serializable extra; the flow is not
        // run inside the activity.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KPUService.class.getName(), service.getComponent().getClassName());
        assertEquals(KPUEvent.KPU_START, service.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT"));

        activity.findViewById(R.id.summary_layout).performClick();
        // The summary click is expected to start the report activity and nothing else.
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(KPUReportActivity.class.getName(), report.getComponent().getClassName());
    }
}
