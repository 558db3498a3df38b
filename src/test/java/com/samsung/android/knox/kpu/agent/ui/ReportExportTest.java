/*
 * Drives the report activity's export menu end to end. A menu click opens a create-document
 * request, and the test answers it with a file in the cache folder. It then waits for the activity
 * to write that file and returns the file name joined to its content. The single test seeds the
 * stored report and the current policy so each export's content can be matched exactly.
 */
package com.samsung.android.knox.kpu.agent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.kpu.storage.KpuPreferences;

import com.samsung.android.knox.kpu.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReportExportTest {
    private static String export(KPUReportActivity activity, int menuItem) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The activity's suggested title becomes the file name, so the name pattern checked later
        // comes from the activity itself.
        File chosen = new File(activity.getCacheDir(), create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Polls up to 200 times, 10 ms apart (about two seconds), until the file is non-empty; if
        // it is still empty after that, the pattern match fails.
        for (int i = 0; i < 200 && chosen.length() == 0; i++) {
            Thread.sleep(10);
        }
        // Runs queued main-thread work, such as showing the toast, before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
        return chosen.getName() + ":" + new String(Files.readAllBytes(chosen.toPath()));
    }

    @Test
    public void menuExportsTheResultsAndTheReceivedPoliciesToTheChosenFiles() throws Exception {
        KpuPreferences.getInstance().setReport("{\"mStatus\":\"SUCCESS\"}");
        KpuPreferences.getInstance().setCurrentPolicy("{\"mProfileName\":\"Sample\"}");
        KPUReportActivity activity = Robolectric.buildActivity(KPUReportActivity.class).setup().get();

        String results = export(activity, R.id.action_export_result);
        assertTrue(results, results.matches("ConfigurationResults_.*\\.txt:\\{\"mStatus\":\"SUCCESS\"}"));
        String policies = export(activity, R.id.action_export_policy_received);
        assertTrue(policies, policies.matches("ReceivedPolicies_.*\\.txt:\\{\"mProfileName\":\"Sample\"}"));
        // Only the latest toast can be read, so this checks the message from the policy export.
        assertEquals(activity.getString(R.string.export_received_policy_success), ShadowToast.getTextOfLatestToast());
    }
}
