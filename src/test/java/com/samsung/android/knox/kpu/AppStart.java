/*
 * Runs the app from provisioning to its start screen in a single test. The device is provisioned
 * with the EMM as device owner before the launcher activity is built. If the kpu.config property
 * names a file, its restrictions are handed over and the flow events and the verbose report lines
 * are printed. The screen is then given about a second to settle before its texts are read and the
 * window is drawn.
 */
package com.samsung.android.knox.kpu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.util.AtomicFile;
import android.view.View;
import android.widget.TextView;

import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.KPUStartActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import kpu.ui.report.ReportEntry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's host: launches the app as a user would (launcher activity created, started, resumed), prints
 * what the start screen shows and writes it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The device as the EMM provisioned it: the EMM is the device owner.
        Context app = RuntimeEnvironment.getApplication();
        // Provisioning happens before the activity is built, so the activity starts on a device
        // that already has an owner.
        FlowRun.device(KPUConstants.OWNER_MODE.DO);
        KPUStartActivity activity = Robolectric.buildActivity(KPUStartActivity.class).setup().get();
        // Without kpu.config, the test only shows the start screen as it looks after launch.
        String configuration = System.getProperty("kpu.config");
        if (configuration != null) {
            // The EMM hands over its managed configuration: the app restrictions are set, then the app is told.
            shadowOf(app.getSystemService(RestrictionsManager.class))
                    .setApplicationRestrictions(ProfileParserUtils.readRestrictions(new AtomicFile(new File(configuration))));
            app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            // With a null stopAt, run never stops early: it delivers every queued service start
            // and returns the events it recorded.
            System.out.println("Flow: " + new FlowRun().run(null).events);
            for (ReportEntry entry : ReportManager.getInstance().generateVerboseReportModelV2()) {
                System.out.println(entry.title + ": " + entry.description);
            }
        }
        // Twenty rounds of a 50 ms sleep followed by a main-looper idle, about one second in all,
        // let work posted from other threads reach the UI.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        int[] ids = {R.id.customized_app_name_do_po, R.id.app_version, R.id.text_config_profile_name, R.id.config_date,
                R.id.pkg, R.id.result};
        for (int id : ids) {
            TextView view = activity.findViewById(id);
            // A text is printed only if its view is visible and every ancestor is shown.
            if (view.getVisibility() == View.VISIBLE && view.isShown()) {
                System.out.println(view.getText());
            }
        }
        View root = activity.getWindow().getDecorView();
        // Lays the window out at exactly 720 × 1280, so a bitmap of the same size holds the whole
        // screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Uses target/start-screen.png when kpu.screenshot is not set.
        File png = new File(System.getProperty("kpu.screenshot", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
