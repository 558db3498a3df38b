/*
 * Inflates the start layout against the application's own resources, then checks that the
 * apply-policy button exists and that the name view shows the app_name string, so a removed view
 * id or a changed string binding fails this test.
 */
package com.samsung.android.knox.kpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.knox.kpu.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void startLayoutInflatesWithTheAppsStrings() {
        Application app = RuntimeEnvironment.getApplication();
        // A null parent inflates the layout without attaching it anywhere, which is enough for
        // findViewById on the returned root view.
        View start = LayoutInflater.from(app).inflate(R.layout.kpu_start, null);
        assertNotNull(start.findViewById(R.id.btn_apply_policy));
        TextView name = start.findViewById(R.id.customized_app_name_do_po);
        assertEquals(app.getString(R.string.app_name), name.getText().toString());
    }
}
