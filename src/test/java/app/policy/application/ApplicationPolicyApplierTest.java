/*
 * Drives ApplicationPolicyApplier through device-owner and profile-owner runs, then checks the
 * application policy's recorded state and the report messages it leaves. Each test builds a policy
 * from a managed-config bundle and applies it against an empty previous policy. Most tests then
 * apply a reduced policy with the first one as the previous policy, to check that the applier
 * revokes what it set. list() reads the recorded state. The report singleton holds the per-key
 * messages and the overall status. The auto-launch test also follows the feedback receiver's
 * enabled state across the enrollment answer broadcast.
 */
package app.policy.application;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.appliers.application.ApplicationFeedbackReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import app.config.model.ManagedConfigParser;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPolicyApplierTest {
    /**
     * Report category under which every application key's message is looked up.
     */
    private static final String CATEGORY = "APPLICATION_CATEGORY";
    /**
     * Installed in setUp, and named as the auto-launch target in the enrollment test.
     */
    private static final String KAI = "com.samsung.android.knox.dai";
    private Application app;

    @Before
    public void setUp() {
        // Both packages are put into the shadow package manager before each test, so the
        // disabled-app target and the launch target exist as installed packages during every run.
        app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[]{"com.example.off", KAI}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** doPolicies with doAppMgmt, and the USB configurations beside them as the EMM sends them. */
    private static DeviceOwnerPolicy device(Bundle[] usb, Object... entries) {
        // Value entries become the doAppMgmt block, and the block is always marked controlled, so
        // callers pass only policy keys and values.
        Bundle appMgmt = bundle(entries);
        appMgmt.putBoolean("doAppMgmtIsControlled", true);
        // The USB configurations sit at the top level beside doPolicies, not inside it;
        // device(null) passes a null array through.
        Bundle config = bundle("doPolicies", bundle("doPoliciesIsControlled", true, "doAppMgmt", appMgmt),
                "profileAllowedUSBDevicesForAppsConfigurations", usb);
        // The whole config goes through the parser, and only its device-owner part is returned.
        return ManagedConfigParser.getInstance().processBundleToInternalModel(config).getDoPolicy();
    }

    private List<?> list(String name) {
        // Reads the list the fake application policy recorded under this name.
        Object value = EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().state.values.get(name);
        // A name that was never written reads as an empty list, so contains and isEmpty work
        // before anything is applied.
        return value == null ? Collections.emptyList() : (List<?>) value;
    }

    private String success(String key, String owner) {
        // Builds the expected message from the report's own title for the key, so titles are not
        // hard-coded; the result is wrapped in brackets like the real message.
        return "[" + ReportManager.getInstance().getTitleForApiKey(key) + " applied successfully to " + owner + ".]";
    }

    /** Policy key (after "doAppMgmt"), the device list it fills, and the value. */
    private static final String[] LISTS = {"WhitelistAppByName", "AppPackageNameWhiteList", "p.allowed",
            "BlacklistAppByName", "AppPackageNameBlackList", "p.blocked", "WhitelistAppBySignature", "AppSignatureWhiteList", "A1",
            "BlacklistAppBySignature", "AppSignatureBlackList", "B2", "DisableApp", "DisabledApplications", "com.example.off",
            "BatteryWhitelist", "BatteryOptimizationWhiteList", "p.battery", "ForceStopBlacklist", "ForceStopBlackList", "p.stop",
            "ClearCacheBlocklist", "ClearCacheBlackList", "p.cache", "ClearDataBlocklist", "ClearDataBlackList", "p.data",
            "NotificationWhitelist", "NotificationWhiteList", "p.notify", "AllowlistWidget", "WidgetWhiteList", "p.w1",
            "BlocklistWidget", "WidgetBlackList", "p.w2", "AppUpdates", "DisableUpdateBlackList", "p.frozen"};

    @Test
    public void deviceOwnerListsApplyAndAreRevokedWhenRemoved() {
        owner(false);
        // Two slots per triple plus two for the USB access flag: 13 * 2 + 2 = 28.
        Object[] entries = new Object[LISTS.length / 3 * 2 + 2];
        // Triple index i maps to pair slot i / 3 * 2. For example, i = 3 fills slots 2 and 3 with
        // "doAppMgmtBlacklistAppByName" and "p.blocked".
        for (int i = 0; i < LISTS.length; i += 3) {
            entries[i / 3 * 2] = "doAppMgmt" + LISTS[i];
            entries[i / 3 * 2 + 1] = LISTS[i + 2];
        }
        // Slot 25 is the AppUpdates value (i = 36 gives 12 * 2 + 1). Its string is replaced with a
        // bundle of type BLOCK and list p.frozen, while the key in slot 24 stays
        // doAppMgmtAppUpdates.
        entries[entries.length - 3] = bundle("doAppMgmtAppUpdatesDoType", "BLOCK", "doAppMgmtAppUpdatesDoList", "p.frozen");
        entries[entries.length - 2] = "doAppMgmtToAllowUSBDeviceAccessForApps";
        entries[entries.length - 1] = true;
        // One USB configuration for package p.usb, carrying a vendor id and a product id.
        Bundle[] usb = {bundle("profileAllowedUSBDevicesPackageName", "p.usb", "profileAllowedUSBDevicesConfiguration",
                bundle("profileAllowedUSBDevicesVendorId", "04e8", "profileAllowedUSBDevicesProductId", "6860"))};
        DeviceOwnerPolicy on = device(usb, entries);
        // An empty previous policy means every key in on is new.
        apply(ApplicationPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        for (int i = 0; i < LISTS.length; i += 3) {
            // Every value must land in its list, and every key must report success. startsWith
            // allows extra text after the success part.
            assertTrue(LISTS[i], list(LISTS[i + 1]).contains(LISTS[i + 2]));
            String key = "doAppMgmt" + LISTS[i];
            assertTrue(key, message(CATEGORY, key).startsWith(success(key, "Device policies")));
        }
        // The single USB configuration yields exactly one entry in the state list keyed by its
        // package name.
        assertEquals(1, list("UsbDevicesForDefaultAccess:p.usb").size());
        assertEquals(KPUConstants.KPU_STATUS.SUCCESS, ReportManager.getInstance().getReport().getStatus());

        // device(null) has no list keys, and passing on as the previous policy makes every list
        // key a removal.
        apply(ApplicationPolicyApplier::new, DO_POLICY, device(null), on);
        for (int i = 0; i < LISTS.length; i += 3) {
            assertFalse(LISTS[i], list(LISTS[i + 1]).contains(LISTS[i + 2]));
            String key = "doAppMgmt" + LISTS[i];
            // On revocation each key's message is exactly the success text, with nothing appended.
            assertEquals(key, success(key, "Device policies"), message(CATEGORY, key));
        }
        // After revocation the battery list is not empty: it still holds this app's own package
        // name.
        assertEquals(Collections.singletonList(app.getPackageName()), list("BatteryOptimizationWhiteList"));
        assertTrue(list("UsbDevicesForDefaultAccess:p.usb").isEmpty());

        // An empty battery list clears the list as well and keeps this agent on it.
        apply(ApplicationPolicyApplier::new, DO_POLICY, device(null, "doAppMgmtBatteryWhitelist", ""), on);
        assertEquals(Collections.singletonList(app.getPackageName()), list("BatteryOptimizationWhiteList"));
    }

    /** One bad name stops the whole list, and the failing key marks the whole report failed. */
    @Test
    public void profileOwnerInstallsTheListedAppsButNoneWhenANameIsInvalid() {
        // Profile-owner run.
        owner(true);
        BaseOwnerPolicy one = parse("poPolicies", "poAppMgmt", bundle("poAppMgmtIsControlled", true,
                "poAppMgmtInstallApp", "com.example.apk")).getPoPolicy();
        apply(ApplicationPolicyApplier::new, PO_POLICY, one, new ProfileOwnerPolicy());
        // A single valid name is recorded as installed.
        assertEquals(Collections.singletonList("com.example.apk"), list("installApplication"));
        assertTrue(message(CATEGORY, "poAppMgmtInstallApp").startsWith(success("poAppMgmtInstallApp", "Profile policies")));

        // Three comma-separated names, the third containing a space, applied with the first policy
        // as the previous one.
        apply(ApplicationPolicyApplier::new, PO_POLICY, parse("poPolicies", "poAppMgmt", bundle("poAppMgmtIsControlled", true,
                "poAppMgmtInstallApp", "com.example.apk,com.example.two,not a package")).getPoPolicy(), one);
        // com.example.two was not added either, so the names are checked before any install
        // happens.
        assertEquals(Collections.singletonList("com.example.apk"), list("installApplication"));
        // The message names only the rejected entries.
        assertEquals("[Invalid package name.][15003][Invalid package names: not a package]",
                message(CATEGORY, "poAppMgmtInstallApp"));
        // The one failing key is enough to turn the overall status into POLICY_FAILURE.
        assertEquals(KPUConstants.KPU_STATUS.POLICY_FAILURE, ReportManager.getInstance().getReport().getStatus());
    }

    /** KAI is asked to enroll instead of being started; until it answers, the same policy is applied again. */
    @Test
    public void autoLaunchAsksKaiToEnrollUntilItAnswers() throws InterruptedException {
        owner(false);
        // A device policy whose only key auto-launches the KAI package.
        DeviceOwnerPolicy launch = device(null, "doAppMgmtAutoLaunchApp", KAI);
        // The applier pauses 2 s per launched app on the device clock, which Robolectric moves only on request: it
        // runs on a worker thread, as in the flow, while the clock moves on.
        Thread worker = new Thread(() -> apply(ApplicationPolicyApplier::new, DO_POLICY, launch, new DeviceOwnerPolicy()));
        worker.start();
        // Each pass moves the device clock 1 s, then waits up to 100 ms of real time. A 2 s pause
        // therefore needs at least two passes before the worker ends.
        while (worker.isAlive()) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            worker.join(100);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the enrollment request, not a launch.
        assertEquals("com.samsung.android.knox.dai.intent.action.START_ENROLLMENT", sent.get(sent.size() - 1).getAction());
        ComponentName feedback = new ComponentName(app, ApplicationFeedbackReceiver.class);
        // The feedback receiver is switched on while an answer is pending.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(feedback));
        // An unchanged policy still counts as a change, so the flow would apply it again.
        assertTrue(changed(launch));

        // Simulates the answer, addressed to this package.
        app.sendBroadcast(new Intent("com.samsung.android.knox.dai.intent.action.ENROLLMENT_REQUEST_RECEIVED").setPackage(app.getPackageName()));
        // Runs the main looper so the receiver handles the broadcast before the checks.
        ShadowLooper.idleMainLooper();
        // Once the answer arrives, the receiver is switched off and the same policy no longer
        // counts as changed.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(feedback));
        assertFalse(changed(launch));
    }

    /**
     * Gives a fresh applier the same policy as both new and previous, and returns hasChanges.
     * Because the two policies are identical, a true result cannot come from a policy difference.
     */
    private static boolean changed(BaseOwnerPolicy unchanged) {
        ApplicationPolicyApplier applier = new ApplicationPolicyApplier();
        applier.setPolicyTargetMode(DO_POLICY);
        applier.onResult(unchanged, unchanged);
        return applier.hasChanges();
    }
}
