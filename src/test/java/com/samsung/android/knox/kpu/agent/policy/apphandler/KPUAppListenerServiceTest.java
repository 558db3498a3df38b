/*
 * Tests the listener that waits for packages a policy names before they are installed. Applying a
 * disable-app policy for a missing package records an error and a retry entry and starts the
 * listener service; a package-added broadcast, or an install reported by the other profile through
 * the APP_INSTALLED_EVENT work, makes it act on the package, empty the retry map and stop itself.
 * The main looper and the service's handler thread are idled by hand so each step runs before the
 * next assertion.
 */
package com.samsung.android.knox.kpu.agent.policy.apphandler;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ScheduledWork;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;

import net.beldelix.JsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import app.kpu.storage.KpuPreferences;
import app.policy.application.ApplicationPolicyApplier;
import app.policy.util.PolicyUtils;

@RunWith(RobolectricTestRunner.class)
public class KPUAppListenerServiceTest {
    /**
     * Package name that is not installed until installLater runs.
     */
    private static final String LATER = "com.example.later";
    private Application app;

    @Before
    public void setUp() {
        // Each test runs as device owner, with DeviceInfo re-read.
        owner(false);
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the listener the way Android does for the start request the app sent. */
    private KPUAppListenerService startedListener() {
        // getNextStartedService removes the request from the queue, so each start request can be
        // consumed only once.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(KPUAppListenerService.class.getName(), start.getComponent().getClassName());
        // Created and started with flags 0 and start id 1, as the system would deliver the
        // request.
        return Robolectric.buildService(KPUAppListenerService.class, start).create().startCommand(0, 1).get();
    }

    private void installLater() {
        PackageInfo info = new PackageInfo();
        info.packageName = LATER;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void aPolicyNamingAnAppNotYetInstalledIsAppliedWhenTheAppIsAdded() {
        KPUConfigurations config = parse("doPolicies", "doAppMgmt", bundle("doAppMgmtIsControlled", true, "doAppMgmtDisableApp", LATER));
        KpuPreferences.getInstance().setCurrentPolicy(JsonUtils.GSON.toJson(config));
        // An empty old policy makes the applier treat every key of the new policy as changed.
        apply(ApplicationPolicyApplier::new, DO_POLICY, config.getDoPolicy(), new DeviceOwnerPolicy());
        // The report lists each package that failed with its reason, here the single package with
        // ERROR_APP_NOT_INSTALLED.
        assertTrue(message("APPLICATION_CATEGORY", "doAppMgmtDisableApp").endsWith("[" + LATER + ": ERROR_APP_NOT_INSTALLED; ]"));
        KPUAppListenerService listener = startedListener();
        // Waiting packages are kept per policy category, here a set holding the one package under
        // DISABLE_APPLICATION_CATEGORY.
        assertEquals(Collections.singleton(LATER), KpuPreferences.getInstance().getRetryAfterPackages().get("DISABLE_APPLICATION_CATEGORY"));

        installLater();
        // The package must be in PackageManager before the broadcast; idling the main looper
        // delivers the broadcast, and idling the handler thread runs the work it posted.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + LATER)));
        ShadowLooper.idleMainLooper();
        shadowOf(listener.mHandlerThread.getLooper()).idle();
        List<?> disabled = (List<?>) EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().state.values.get("DisabledApplications");
        assertEquals(Collections.singletonList(LATER), disabled);
        assertTrue(message("APPLICATION_CATEGORY", "doAppMgmtDisableApp").contains("applied successfully to Device policies"));
        assertTrue(KpuPreferences.getInstance().getRetryAfterPackages().isEmpty());
        assertTrue(shadowOf(listener).isStoppedBySelf());
    }

    /** An app installed on the other side of a cross-profile pair comes back through AppInstallationWorker. */
    @Test
    public void anAppReportedInstalledByTheOtherProfileIsTakenOffTheWaitList() throws Exception {
        // Registers the package as waiting without applying a policy, which also sends the start
        // request picked up on the next line.
        PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY, new String[]{LATER});
        KPUAppListenerService listener = startedListener();
        Robolectric.buildActivity(CrossProfilePolicyResponseActivity.class,
                new Intent("com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE")
                        .putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", LATER)).create();
        ScheduledWork.run("APP_INSTALLED_EVENT");
        ShadowLooper.idleMainLooper();
        shadowOf(listener.mHandlerThread.getLooper()).idle();
        assertTrue(KpuPreferences.getInstance().getRetryAfterPackages().isEmpty());
        assertTrue(shadowOf(listener).isStoppedBySelf());
    }
}
