/*
 * Checks, under Robolectric, how the key-mapping applier turns a device-owner policy into a
 * hard-key broadcast registration, a background service and report messages. Each test builds a
 * policy with the shared run helpers, applies it over a previous policy, then reads the recorded
 * device calls, the broadcasts the app sent and the report text. setUp gives one input device key
 * code 1015 before any apply. pressPttKey consumes the service start that an apply has queued, so
 * it must come after that apply.
 */
package app.policy.keymapping;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.*;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;

import app.common.DeviceInfo;
import app.config.model.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KeyMappingPolicyApplierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recorded calls of the custom device manager, read by the tests under keys of the form method
     * name, colon, key code.
     */
    private final Map<String, Object> device = CustomDeviceManager.getInstance().state.values;

    @Before
    public void setUp() {
        owner(false);
        InputManager inputManager = app.getSystemService(InputManager.class);
        // Registers input device -1 as having key 1015, the key whose mapping every test in this
        // class checks.
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(-1).build());
        shadowOf(inputManager).addInputDeviceKeys(-1, new int[]{1015});
    }

    /**
     * Builds a controlled key-mapping policy that maps the PTT key for packageName to the press
     * action com.radio.PRESS; the name is passed through as given, so the invalid-package test can
     * reuse this builder.
     */
    private static DeviceOwnerPolicy ptt(String packageName) {
        return parse("doPolicies", "doDevControlKeyMapping", bundle("doDevControlKeyMappingIsControlled", true,
                "doDevControlPTTKeyMappingForApplication", bundle("doDevControlPTTKeyMappingPackageName", packageName,
                        "doDevControlPTTKeyMappingIntentPress", "com.radio.PRESS"))).getDoPolicy();
    }

    /**
     * The report text for the PTT entry under the key-mapping category, in the bracketed form the
     * asserts compare against.
     */
    private static String pttReport() {
        return message("KEY_MAPPING_POLICY_CATEGORY_KEY", "doDevControlPTTKeyMappingForApplication");
    }

    /** Starts the service the applier asked for and sends it a PTT key-down report. */
    private KPUKeyMappingService pressPttKey(String reportTypeExtra) {
        // getNextStartedService removes the intent it returns, so each call takes the next queued
        // start; the service is created and given one start command with start id 1.
        KPUKeyMappingService service = Robolectric.buildService(KPUKeyMappingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // The report is addressed to this app's package only, carries key code 1015 and sets the
        // caller's report-type extra to 1.
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.HARD_KEY_REPORT").setPackage(app.getPackageName())
                .putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1015).putExtra(reportTypeExtra, 1));
        // Runs the main looper so the receiver handles the report before the caller checks the
        // results.
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void pttKeyIsForwardedToTheAppAndReleasedWhenRemoved() {
        DeviceOwnerPolicy on = ptt("com.radio.ptt");
        // The last argument is the policy applied before, here an empty one, so this is a first
        // apply.
        apply(KeyMappingPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        // The hard key is registered to this app's own package, not to com.radio.ptt; the app's
        // service then forwards the press.
        assertEquals(app.getPackageName(), device.get("setHardKeyIntentBroadcast:1015"));
        assertEquals("[Device Control PTT Key Mapping For Application (device) applied successfully to Device policies.]", pttReport());

        pressPttKey("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the forwarded press: its action is the policy's press intent
        // and its package is the mapped app.
        assertEquals("com.radio.PRESS", sent.get(sent.size() - 1).getAction());
        assertEquals("com.radio.ptt", sent.get(sent.size() - 1).getPackage());

        // Removal: an empty doPolicies policy is applied over the previous one, which clears the
        // registration and queues a start intent that carries the stop action.
        apply(KeyMappingPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertNull(device.get("setHardKeyIntentBroadcast:1015"));
        assertEquals("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void longPressLaunchesTheMappedAppOnOlderDevices() {
        // Lowers the API level for this test only; FreshProcess sets it back to 36 before each
        // test.
        EnterpriseDeviceManager.apiLevel = 33;
        DeviceInfo.getInstance().init(app);
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.launcher", "com.launcher.Home");
        // The only running task has a launcher home activity on top.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));
        // Generic mapping: a long press on the XCOVER key launches com.radio.ptt; the
        // configuration list sits beside doPolicies in the bundle, not inside it.
        DeviceOwnerPolicy on = ManagedConfigParser.getInstance().processBundleToInternalModel(bundle("doPolicies",
                bundle("doPoliciesIsControlled", true, "doDevControlKeyMapping", bundle("doDevControlKeyMappingIsControlled", true,
                        "doDevControlKeyMappingGenericIsControlled", true)), "profileDevControlKeyMappingConfigurations", new Bundle[]{
                bundle("profileDevControlKeyMapping", "XCOVER_KEY_LONG_PRESS", "profileDevControlKeyMappingPackageName", "com.radio.ptt")})).getDoPolicy();
        apply(KeyMappingPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        // This report uses the plain report-type extra, not the _NEW one used in the PTT test.
        KPUKeyMappingService service = pressPttKey("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE");
        // Advances the service's own handler thread by one second, so any work it posted with a
        // delay of up to one second runs.
        shadowOf(service.handlerThread.getLooper()).idleFor(Duration.ofSeconds(1));
        // Expects exactly one startApp call, for com.radio.ptt.
        assertEquals(Collections.singletonList("com.radio.ptt"), EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().state.values.get("startApp"));
    }

    @Test
    public void invalidPackageIsRejected() {
        // A name containing spaces is rejected: the report gives the reason, and no hard-key
        // broadcast is registered.
        apply(KeyMappingPolicyApplier::new, DO_POLICY, ptt("not a package"), new DeviceOwnerPolicy());
        assertEquals("[Device Control PTT Key Mapping For Application (device) could not be applied to Device policies.][Invalid package provided]", pttReport());
        assertNull(device.get("setHardKeyIntentBroadcast:1015"));
    }
}
