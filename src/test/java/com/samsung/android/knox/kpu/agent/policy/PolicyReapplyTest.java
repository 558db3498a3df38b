/*
 * Tests the ways the flow starts again without a new managed configuration: a boot broadcast, a
 * boot on the owner user of an organisation-owned device with a managed profile, a reapply
 * broadcast naming policy keys, a policy delivered by content URI, and a deep link that downloads
 * the policy over HTTP. Each test checks what was scheduled through ScheduledWork, the events
 * through FlowRun, or what was stored in KpuPreferences and the policy objects' state values.
 */
package com.samsung.android.knox.kpu.agent.policy;

import static com.samsung.android.knox.kpu.common.KPUConstants.OWNER_MODE.*;
import static com.samsung.android.knox.kpu.common.KPUEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.common.DeviceInfo;
import app.config.model.KpuConfigManager;
import app.kpu.policy.MdmUtils;
import app.kpu.storage.KpuPreferences;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.FlowRun;
import com.samsung.android.knox.kpu.ScheduledWork;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.ui.PctPolicyTransferActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PolicyReapplyTest {
    /**
     * Restriction XML with a schema version and a profile name; one test compares the saved file
     * with it byte for byte, another checks that "PCT profile" becomes the current config's
     * profile name.
     */
    private static final String PCT_POLICY = "<restrictions><entry key=\"schemaVersion\">12.1.0</entry>"
            + "<entry key=\"profileName\">PCT profile</entry></restrictions>";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheFlowOfTheLastSourceLater() throws Exception {
        FlowRun.device(DO);
        // The boot receiver starts nothing itself: the flow stays empty until the START_KSP_REBOOT
        // work runs.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, KPUAdminReceiver.class));
        // The last policy source is saved as FRAMEWORK before the boot broadcast is sent.
        KpuPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", "FRAMEWORK").apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        FlowRun flow = new FlowRun().run(null);
        assertTrue(flow.events.isEmpty());
        ScheduledWork.run("START_KSP_REBOOT");
        assertEquals(Arrays.asList(KPU_START), flow.run(ACTIVATE_KPU_LICENSE).events);
    }

    @Test
    public void bootOnTheOwnerUserOfACompanyOwnedDeviceTakesTheAgentOff() throws Exception {
        // DeviceInfo is re-initialised after the policy manager state is set, so it reads the
        // organisation-owned profile setup rather than the UNKNOWN mode.
        FlowRun.device(UNKNOWN);
        ShadowDevicePolicyManager dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        ComponentName admin = new ComponentName(app, KPUAdminReceiver.class);
        dpm.setOrganizationOwnedDeviceWithManagedProfile(true);
        dpm.setActiveAdmin(admin);
        DeviceInfo.getInstance().init(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver's posted tasks run first; ScheduledWork.run throws AssertionError
        // when nothing is enqueued under ADMIN_DEACTIVATION.
        ShadowLooper.idleMainLooper();
        ScheduledWork.run("ADMIN_DEACTIVATION");
        assertFalse(MdmUtils.isAdminActive2(app));
        // The admin-disabled broadcast, addressed to the app's own admin component, leads to
        // APP_UNINSTALL_DO work that uninstalls only the app's own package.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        ScheduledWork.run("APP_UNINSTALL_DO");
        assertEquals(Arrays.asList(app.getPackageName()),
                EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().state.values.get("uninstallApplication"));
    }

    @Test
    public void reapplyRequestStartsTheFlowAndItsUnchangedReportIsNotSent() {
        FlowRun.device(DO);
        // The named keys are stored as a set under POLICY_REAPPLY_LIST_KEY; after the flow reports
        // and completes, no keyed app state is sent and the stored set is removed.
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.REAPPLY_POLICY").putStringArrayListExtra(
                "com.samsung.android.knox.intent.extra.REAPPLY_POLICY_LIST", new ArrayList<>(Arrays.asList("doRestrictions"))));
        FlowRun flow = new FlowRun().run(ACTIVATE_KPU_LICENSE);
        assertEquals(Collections.singleton("doRestrictions"),
                KpuPreferences.getInstance().prefs.getStringSet("POLICY_REAPPLY_LIST_KEY", null));
        flow.send(SEND_REPORT, null);
        assertEquals(Arrays.asList(KPU_START, SEND_REPORT, KPU_COMPLETE), flow.events);
        assertTrue(KeyedAppStatesReporter.sentStates.isEmpty());
        assertNull(KpuPreferences.getInstance().prefs.getStringSet("POLICY_REAPPLY_LIST_KEY", null));
    }

    @Test
    public void pctPolicyFromTheAgentIsSavedAndStartsTheFlow() throws Exception {
        FlowRun.device(DO);
        Uri uri = Uri.parse("content://com.sec.enterprise.knox.cloudmdm.smdms.provider/pct");
        // The resolver returns the XML for this URI; the READ_AND_SAVE_NEW_PCT_POLICY work reads
        // it, writes it to a file whose path is saved under PCT_POLICY_SAVE_PATH, and the flow
        // then starts.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PCT_POLICY.getBytes()));
        app.sendBroadcast(new Intent("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.SEND_APP_CONTENT")
                .putExtra("com.sec.enterprise.knox.cloudmdm.smdms.extra.APP_CONTENT_URI", uri));
        FlowRun flow = new FlowRun().run(null);
        ScheduledWork.run("READ_AND_SAVE_NEW_PCT_POLICY");
        assertEquals(Arrays.asList(IGNORE, KPU_START), flow.run(ACTIVATE_KPU_LICENSE).events);
        String saved = KpuPreferences.getInstance().prefs.getString("PCT_POLICY_SAVE_PATH", null);
        assertEquals(PCT_POLICY, new String(Files.readAllBytes(Paths.get(saved))));
    }

    @Test
    public void deepLinkDownloadsThePolicyTheFlowThenReads() throws Exception {
        FlowRun.device(DO);
        // Port 0 lets the system pick a free loopback port, which is read back to build the deep
        // link.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/policy.xml", exchange -> {
            // The declared length counts chars, which equals the byte count here because the XML
            // is plain ASCII.
            exchange.sendResponseHeaders(200, PCT_POLICY.length());
            exchange.getResponseBody().write(PCT_POLICY.getBytes());
            exchange.close();
        });
        server.start();
        try {
            Robolectric.buildActivity(PctPolicyTransferActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("kpu://pct?url=http://localhost:" + server.getAddress().getPort() + "/policy.xml"))).create();
            // The download runs off the test thread, so this polls up to 200 times at 25 ms, about
            // 5 seconds, for the started flow service; the server is stopped in finally whether or
            // not it arrived.
            for (int i = 0; i < 200 && shadowOf(app).peekNextStartedService() == null; i++) {
                Thread.sleep(25);
            }
        } finally {
            server.stop(0);
        }
        FlowRun flow = new FlowRun().run(ACTIVATE_KPU_LICENSE).send(OBTAIN_APP_RESTRICTION, ACTIVATE_UEM_LICENSE);
        assertEquals(Arrays.asList(KPU_START, OBTAIN_APP_RESTRICTION), flow.events);
        assertEquals("PCT profile", KpuConfigManager.getInstance().currentConfig.getProfilename());
    }
}
