/*
 * Checks the battery optimization policy. Applying a timeout starts KPUBatteryOptimizationService.
 * While the service runs, turning the screen off schedules an alarm at the timeout, turning it
 * back on leaves none pending, and a firing alarm triggers a power-off. Removing the policy stops
 * the service and disables ShutdownReceiver, and a timeout under ten minutes is refused before any
 * service starts.
 */
package policy.battery;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.KPUBatteryOptimizationService;
import com.samsung.android.knox.kpu.agent.policy.ShutdownReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationPolicyApplierTest {
    private static final String CATEGORY = "BATTERY_OPTIMIZATION_POLICY_CATEGORY";
    private static final String KEY = "doDevControlBatteryOptimizationIsControlled";
    private Application app;

    @Before
    public void setUp() {
        owner(false);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Wraps the timeout in seconds, with the controlled flag set, under doDevControls in a
     * device-owner policy.
     */
    private static DeviceOwnerPolicy timer(int seconds) {
        return parse("doPolicies", "doDevControls", bundle("doDevControlBatteryOptimization",
                bundle(KEY, true, "doDevControlBatteryOptimizationTimeout", seconds))).getDoPolicy();
    }

    /**
     * The broadcast is only delivered to the service's receiver once the main looper is idled.
     */
    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDevicePowersOffWhenTheScreenStaysOffForTheTimer() throws Exception {
        DeviceOwnerPolicy on = timer(900);
        apply(BatteryOptimizationPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertTrue(message(CATEGORY, KEY).endsWith("applied successfully to Device policies.]"));
        // Robolectric records the service start but does not run it, so the test builds the
        // service from the recorded intent and calls create and startCommand itself.
        Intent start = shadowOf(app).getNextStartedService();
        KPUBatteryOptimizationService service =
                Robolectric.buildService(KPUBatteryOptimizationService.class, start).create().startCommand(0, 1).get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        screen(Intent.ACTION_SCREEN_OFF);
        // Screen on after screen off leaves no alarm pending.
        screen(Intent.ACTION_SCREEN_ON);
        assertNull(alarms.getNextScheduledAlarm());
        screen(Intent.ACTION_SCREEN_OFF);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 900 seconds become an alarm 900_000 ms ahead, allowing 1000 ms of drift.
        assertEquals(900_000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);
        // Firing the alarm's PendingIntent and idling the looper makes the device record powerOff
        // as 1.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(1, CustomDeviceManager.getInstance().state.values.get("powerOff"));

        apply(BatteryOptimizationPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        // Removing the policy starts the service with a new intent; feeding that intent in makes
        // it stop itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ShutdownReceiver.class)));
        assertTrue(message(CATEGORY, KEY).endsWith("applied successfully to Device policies.]"));
    }

    @Test
    public void aTimerUnderTenMinutesIsRefused() {
        // 599 seconds is one second under the 600-second minimum, so no service intent is
        // recorded.
        apply(BatteryOptimizationPolicyApplier::new, DO_POLICY, timer(599), new DeviceOwnerPolicy());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(message(CATEGORY, KEY).endsWith(
                "could not be applied to Device policies.][The shutdown time must be at least ten minutes.]"));
    }
}
