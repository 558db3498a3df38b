/*
 * Checks the audit-log applier. setUp applies a policy with two log groups, a success outcome,
 * error severity and a 24-hour frequency over an empty previous policy, so each test starts from
 * that applied state. The first test reads back the rules, the dump alarm and the report, then
 * removes the policy. The second fires the alarm and follows the dump broadcast to the file that a
 * content provider in this process serves.
 */
package auditlog.policy;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.log.AuditLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileNotFoundException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuditLogPolicyApplierTest {
    private static final String CATEGORY = "KNOX_AUDIT_LOG_CATEGORY";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read after apply; its recorded state also counts the dumpLogFile calls.
     */
    private final AuditLog auditLog = EnterpriseKnoxManager.getInstance(app).getAuditLogPolicy();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private DeviceOwnerPolicy on;

    @Before
    public void setUp() {
        owner(false);
        on = parse("doPolicies", "doAuditLog", bundle("doAuditLogIsControlled", true, "doAuditLogPolicyConfig", bundle(
                "doAuditLogPolicies", new String[]{"SECURITY", "NETWORK"}, "doAuditLogOutcome", "SUCCESS",
                "doAuditLogSeverityLevel", "ERROR", "doAuditLogFrequency", "24"))).getDoPolicy();
        apply(AuditLogPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
    }

    @Test
    public void theAuditLogIsEnabledWithItsRulesAndDumpAlarmThenDisabledWhenRemoved() {
        assertEquals(true, auditLog.isAuditLogEnabled());
        // The test expects SECURITY and NETWORK as groups 1 and 3, SUCCESS as outcome 1 and ERROR
        // as severity 3.
        assertEquals(List.of(1, 3), auditLog.getAuditLogRules().getGroupsRule());
        assertEquals(1, auditLog.getAuditLogRules().getOutcomeRule());
        assertEquals(3, auditLog.getAuditLogRules().getSeverityRule());
        // 24 hours is 24 × 3,600,000 = 86,400,000 ms, counted from the elapsed-realtime clock, not
        // from wall-clock time.
        assertEquals(SystemClock.elapsedRealtime() + 24 * 3600_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("[Audit Log Policy Configuration (device) applied successfully to Device policies.]", message(CATEGORY, "doAuditLogPolicyConfig"));

        apply(AuditLogPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(false, auditLog.isAuditLogEnabled());
        // Removal cancels the dump alarm as well as disabling the log.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theAlarmDumpsTheLogAndHandsTheDumpToTheReaderThroughTheProvider() throws Exception {
        // Fires the alarm that setUp scheduled and runs the main looper, so the dump and its
        // broadcast take place.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Intent dump = null;
        // Keeps the last dump broadcast if more than one was sent.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.samsung.android.knox.intent.ACTION_AUDITLOG_DUMP".equals(sent.getAction())) {
                dump = sent;
            }
        }
        assertEquals(1, auditLog.state.values.get("dumpLogFile"));
        assertEquals(true, dump.getBooleanExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_RESULT", false));
        assertEquals("Device", dump.getStringExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_POLICY_SCOPE"));
        // The frequency is sent in milliseconds: 86,400,000 for 24 hours.
        assertEquals(24 * 3600_000L, dump.getLongExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_FREQUENCY", 0));
        Uri uri = dump.getParcelableExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_URI");
        // The URI resolves to a provider in this process, so openFile can be called on it
        // directly.
        ContentProvider provider = app.getContentResolver().acquireContentProviderClient(uri).getLocalContentProvider();
        // The dumped file is empty here, so its size is 0.
        assertEquals(0, provider.openFile(uri, "r").getStatSize());
        // Replacing "device" with "other" in the URI gives FileNotFoundException, so only the
        // device-scope file is served.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse(uri.toString().replace("device", "other")), "r"));
        // After the alarm fires, the next one is due another 24 hours from now.
        assertEquals(SystemClock.elapsedRealtime() + 24 * 3600_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
