/*
 * Drives periodic audit log dumps through an exact alarm. When the alarm fires, the intent carries
 * an "intentType" extra. The receiver then stores the owner mode in device-protected preferences,
 * dumps the log to a descriptor, and schedules the next alarm. A later DUMP_LOG_RESULT broadcast
 * reads that stored mode back. After a successful dump it re-enables audit logging, and in every
 * case it passes the last rules and frequency to sendDumpBroadcast. setAlarm and cancelAlarm must
 * build matching PendingIntents, which they do through the mode-based request code.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.auditlog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;

import app.common.AppLog;
import app.common.DeviceInfo;
import auditlog.policy.AuditLogHelper;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.log.AuditLogRulesInfo;

public class AuditLogFrequencyReceiver extends BroadcastReceiver {
    private static final String TAG = "AuditLogFrequencyReceiver";

    /**
     * These public fields hold values from the most recent call only. setAlarm and cancelAlarm
     * overwrite alarmManager and pendingIntent.
     */
    public long frequencyMillis;
    public AlarmManager alarmManager;
    public PendingIntent pendingIntent;
    public AuditLogHelper auditLogPolicy;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info(TAG, "@AuditLogFrequencyReceiver -> onReceive");

        if ((intent != null) && (intent.getAction() != null && intent.getAction().equals("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT"))) {

            // The mode is only stored by the alarm path below. A result that arrives before any
            // stored mode returns here.
            KPUConstants.POLICY_TARGET_MODE targetModel = getTargetModeSettings();
            if(targetModel == null) {
                AppLog.error(TAG, "Unknown mode");
                return;
            }
            frequencyMillis = (targetModel == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) ? AuditLogHelper.getWorkProfileFrequency() : AuditLogHelper.getDeviceFrequency();

            if(frequencyMillis == -1L) { // no active audit log frequency
                return;
            } else {
                auditLogPolicy = new AuditLogHelper(targetModel);
                // The rules are read before the post-success disable and enable. If logging is off
                // or a SecurityException occurs, they stay null, and every result branch then
                // returns without sending.
                AuditLogRulesInfo lastRuleInfo = null;
                if (auditLogPolicy.auditLog.isAuditLogEnabled()) {
                    try {
                        lastRuleInfo = auditLogPolicy.auditLog.getAuditLogRules();
                    } catch (SecurityException e) {
                        AppLog.error("AuditLogPolicyMDMUtils", "SecurityException: " + e);
                    }
                } else {
                    AppLog.error("AuditLogPolicyMDMUtils", "Audit log is disabled");
                }

                AppLog.info(TAG, "@AuditLogResultReceiver - > Audit Log dump completed");
                // A missing result extra yields -1, which falls into the generic failure branch.
                int auditResult = intent.getIntExtra("com.samsung.android.knox.intent.extra.AUDIT_RESULT", -1);
                if(auditResult == 0) {
                    AppLog.info(TAG, "Dump log success");
                    // Logging is turned off and on again only after a successful dump; the failure
                    // branches leave it as it is.
                    auditLogPolicy.disableAuditLog();
                    auditLogPolicy.enableAuditLog();
                    if (lastRuleInfo == null) {
                        return;
                    }
                    auditLogPolicy.sendDumpBroadcast(lastRuleInfo, frequencyMillis, true, targetModel.name());
                } else if (auditResult == -2000){
                    AppLog.info(TAG, "Dump log unknown error");
                    if (lastRuleInfo == null) {
                        return;
                    }
                    auditLogPolicy.sendDumpBroadcast(lastRuleInfo, frequencyMillis, false, targetModel.name());
                } else {
                    AppLog.error(TAG, "Dump log failed: auditResult == "+auditResult);
                    if (lastRuleInfo == null) {
                        return;
                    }
                    auditLogPolicy.sendDumpBroadcast(lastRuleInfo, frequencyMillis, false, targetModel.name());
                }
            }
        } else if ((intent != null) && ("com.samsung.android.knox.kpu.EXTRA_DUMPLOG".equals(intent.getStringExtra("intentType")))){
            String targetModeStr = intent.getStringExtra("policyMode");
            // policyMode must be an exact constant name. setAlarm fills it from its targetModeStr
            // argument, and a null or unknown value throws out of onReceive.
            KPUConstants.POLICY_TARGET_MODE targetMode = KPUConstants.POLICY_TARGET_MODE.valueOf(targetModeStr);
            // Get Frequency Millis
            frequencyMillis = (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) ? AuditLogHelper.getWorkProfileFrequency() : AuditLogHelper.getDeviceFrequency();

            auditLogPolicy = new AuditLogHelper(targetMode);
            AppLog.info(TAG, "@AuditLogFrequencyReceiver -> dumpLog "+targetModeStr);

            //Set mode to storage.
            Context deStorage = DeviceInfo.getContext().createDeviceProtectedStorageContext();
            SharedPreferences sp = deStorage.getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("AUDIT_LOG_OWNER_MODE_KEY", targetModeStr);
            editor.apply();

            // Set Frequency Millis
            if(targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                // This writes back the value that was just read for the same mode.
                AuditLogHelper.setWorkProfileFrequency(frequencyMillis);
            } else {
                AuditLogHelper.setDeviceFrequency(frequencyMillis);
            }
            // Start Dump
            AppLog.info("AuditLogPolicyMDMUtils", "dumpAuditLog: ");
            if (auditLogPolicy.auditLog.isAuditLogEnabled()) {
                ParcelFileDescriptor descriptor = null;
                try {
                    // The descriptor is closed in the finally block, whether the dump succeeded or
                    // threw SecurityException.
                    descriptor = auditLogPolicy.createDumpDescriptor(targetMode);
                    auditLogPolicy.auditLog.dumpLogFile(-1L, -1L, null, descriptor);
                } catch (SecurityException e) {
                    AppLog.error("AuditLogPolicyMDMUtils", "SecurityException: " + e);
                } finally {
                    if (descriptor != null) {
                        try {
                            descriptor.close();
                        } catch (IOException e) {
                            AppLog.error(TAG, "Failed to close dump descriptor: " + e);
                        }
                    }
                }
            } else {
                AppLog.error("AuditLogPolicyMDMUtils", "Audit log is disabled");
            }
            // Set alarm for next frequency
            if(frequencyMillis != -1L) { // no active audit log frequency
                setAlarm(context, frequencyMillis, targetModeStr);
            }
        }
    }

    /**
     * Returns null when no mode was stored or the stored string is not a constant name.
     */
    private KPUConstants.POLICY_TARGET_MODE getTargetModeSettings() {
        KPUConstants.POLICY_TARGET_MODE targetModel = null;

        Context deStorage = DeviceInfo.getContext().createDeviceProtectedStorageContext();
        SharedPreferences sp = deStorage.getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE);
        String modeString = sp.getString("AUDIT_LOG_OWNER_MODE_KEY", null);
        try {
            if(modeString != null) {
                targetModel = KPUConstants.POLICY_TARGET_MODE.valueOf(modeString);
            }
        } catch(IllegalArgumentException e) {
            AppLog.error(TAG, "Failed to get the owner mode");
        }

        return targetModel;
    }


    /**
     * The intent carries no extras. PendingIntent matching ignores extras, so with the same
     * request code this finds the alarm that setAlarm created.
     */
    public void cancelAlarm(Context context, String targetModeStr) {
        AppLog.info(TAG, "@AuditLogFrequencyReceiver -> cancelAlarm "+targetModeStr);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent dumpLogIntent = new Intent(context, AuditLogFrequencyReceiver.class);
        // Profile-owner and device-owner modes use different request codes, so their two alarms
        // never replace each other. The comparison ignores case.
        int requestCode = targetModeStr.equalsIgnoreCase(KPUConstants.POLICY_TARGET_MODE.PO_POLICY.name()) ? 232339 : 232338;
        int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                dumpLogIntent, FLAGS);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public void setAlarm(Context context, long frequencyMillis, String targetModeStr) {
        AppLog.info(TAG, "@AuditLogFrequencyReceiver -> setAlarm "+targetModeStr);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent dumpLogIntent = new Intent(context, AuditLogFrequencyReceiver.class);
        dumpLogIntent.putExtra("intentType",
                "com.samsung.android.knox.kpu.EXTRA_DUMPLOG");
        dumpLogIntent.putExtra("policyMode", targetModeStr);

        int requestCode = targetModeStr.equalsIgnoreCase(KPUConstants.POLICY_TARGET_MODE.PO_POLICY.name()) ? 232339 : 232338;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // rescheduling keeps a single alarm per mode.
        int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                dumpLogIntent, FLAGS);

        // Elapsed realtime does not follow wall-clock changes. Example: a frequency of 3600000
        // fires one hour after this call. ELAPSED_REALTIME_WAKEUP with setExactAndAllowWhileIdle
        // lets the alarm fire during Doze as well.
        long triggerAtMillis = SystemClock.elapsedRealtime() + frequencyMillis;
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
        AuditLogHelper.setBootResetEnabled(false);
    }

}
