/*
 * Checks both views of the report activity. A saved category report is listed by the detail
 * fragment with the key's title and message. Selecting the second spinner entry swaps in the
 * fragment that shows the stored current policy text.
 */
package com.samsung.android.knox.kpu.agent.ui;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.kpu.storage.KpuPreferences;
import app.ui.fragment.PolicyReceivedFragment;
import app.ui.fragment.ReportDetailFragment;

import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReportScreenTest {

    @Test
    public void aSavedReportIsListedAndTheSpinnerShowsTheReceivedPolicies() throws Exception {
        // A failed camera key (status 2) with a message is saved under RESTRICTION_CATEGORY, which
        // gives the list exactly one item.
        CategoryReport category = new CategoryReport();
        KeyReport key = new KeyReport();
        key.setReportStatus(2);
        key.setMessage("Camera could not be disabled");
        category.setKeyReport("doRestrictionCamera", key);
        ReportManager.getInstance().saveReportWithCategory("RESTRICTION_CATEGORY", category,
                KPUConstants.KPU_STATUS.POLICY_FAILURE);
        KpuPreferences.getInstance().setCurrentPolicy("{\"profileName\":\"Field devices\"}");

        KPUReportActivity activity = Robolectric.buildActivity(KPUReportActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list gets child views only after loading and a layout pass. The loop retries up to
        // 80 times, 25 ms apart (about two seconds), and measures and lays out the list on each
        // try so items get bound.
        for (int i = 0; i < 80 && list.getChildCount() == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            list.measure(0, 0);
            list.layout(0, 0, 720, 1280);
        }
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content);
        assertEquals(ReportDetailFragment.class, shown.getClass());
        assertEquals(1, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(0).findViewById(R.id.txt_key_title_item);
        TextView message = list.getChildAt(0).findViewById(R.id.txt_message);
        // The expected title comes from the report manager's own lookup, so the test does not
        // hard-code the text.
        assertEquals(ReportManager.getInstance().getTitleForApiKey("doRestrictionCamera"), title.getText().toString());
        assertEquals("Camera could not be disabled", message.getText().toString());

        // Position 1 is the received-policy entry, and the main looper must run before the
        // fragment swap is visible.
        activity.mSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        shown = activity.getFragmentManager().findFragmentById(R.id.content);
        assertEquals(PolicyReceivedFragment.class, shown.getClass());
        TextView policy = activity.findViewById(R.id.policy_detail);
        // The text view shows the stored policy JSON exactly as it was saved.
        assertEquals("{\"profileName\":\"Field devices\"}", policy.getText().toString());
    }
}
