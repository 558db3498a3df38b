/*
 * Wraps the Knox audit log policy object for one target mode and handles the files and settings
 * around it. The constructor picks the device or parent audit log, and enableAuditLog and
 * disableAuditLog switch it. The static accessors keep the boot-reset flag and the alarm interval
 * for each scope in device-protected shared preferences. createDumpDescriptor prepares an empty
 * dump file for a scope, and sendDumpBroadcast announces a content URI for that scope together
 * with the rules, frequency and result. Both methods pick the same file name for the work-profile
 * mode and for every other mode, so the URI names the file the descriptor opened.
 */
package auditlog.policy;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.log.AuditLogRulesInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class AuditLogHelper extends MdmUtils {
    /**
     * Set once in the constructor; AuditLogPolicyApplier reads it directly to check the log state
     * and to push rules.
     */
    public AuditLog auditLog;

    /**
     * Ordinal 2 takes the audit log from the inherited parentKnoxManager; ordinals 0 and 1, and
     * any other value, use knoxManager.
     */
    public AuditLogHelper(KPUConstants.POLICY_TARGET_MODE targetMode) {
        switch (targetMode.ordinal()) {
            case 0:
            case 1:
            default:
                auditLog = knoxManager.getAuditLogPolicy();
                break;
            case 2:
                auditLog = parentKnoxManager.getAuditLogPolicy();
                break;
        }
    }

    /**
     * Device-protected storage can be read before the user first unlocks after boot. Returns false
     * when the flag was never written.
     */
    public static boolean isBootResetEnabled() {
        SharedPreferences preferences = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("AUDIT_LOG_BOOT_RESET_KEY", false);
    }

    /**
     * Returns the stored device alarm interval in milliseconds, or -1 when none has been stored.
     */
    public static long getDeviceFrequency() {
        SharedPreferences preferences = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE);
        return preferences.getLong("AUDIT_LOG_FREQUENCY_DEVICE_KEY", -1);
    }

    /**
     * Same as getDeviceFrequency, but for the work-profile key; returns -1 when unset.
     */
    public static long getWorkProfileFrequency() {
        SharedPreferences preferences = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE);
        return preferences.getLong("AUDIT_LOG_FREQUENCY_WORK_PROFILE_KEY", -1);
    }

    /**
     * apply() commits in the background and reports no failure, so callers get no sign of whether
     * the value reached disk.
     */
    public static void setBootResetEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("AUDIT_LOG_BOOT_RESET_KEY", isEnabled);
        editor.apply();
    }

    /**
     * Stores the interval the applier computed in milliseconds; a frequency of 1 hour arrives here
     * as 1 * 60 * 60 * 1000 = 3,600,000.
     */
    public static void setDeviceFrequency(long value) {
        SharedPreferences.Editor editor = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).edit();
        editor.putLong("AUDIT_LOG_FREQUENCY_DEVICE_KEY", value);
        editor.apply();
    }

    public static void setWorkProfileFrequency(long value) {
        SharedPreferences.Editor editor = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).edit();
        editor.putLong("AUDIT_LOG_FREQUENCY_WORK_PROFILE_KEY", value);
        editor.apply();
    }

    /**
     * Returns false both when the policy call reports failure and when it throws
     * SecurityException.
     */
    public boolean disableAuditLog() {
        boolean result;

        try {
            result = auditLog.disableAuditLog();
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "AuditLogPolicyMDMUtils");
            result = false;
        }
        return result;
    }

    public boolean enableAuditLog() {
        boolean result;

        try {
            result = auditLog.enableAuditLog();
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "AuditLogPolicyMDMUtils");
            result = false;
        }
        return result;
    }

    /**
     * PO_POLICY uses dump-workProfile.gz and every other mode uses dump-device.gz in the app's
     * files directory. An existing file is deleted and recreated. If createNewFile fails the error
     * is only logged, because the open below passes MODE_CREATE and MODE_TRUNCATE and can still
     * create an empty file. Returns null when opening fails; the caller owns the descriptor and
     * must close it.
     */
    public ParcelFileDescriptor createDumpDescriptor(KPUConstants.POLICY_TARGET_MODE targetMode) {
        File file;
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
            file = DeviceInfo.getContext().getFileStreamPath("dump-workProfile.gz");
        } else {
            file = DeviceInfo.getContext().getFileStreamPath("dump-device.gz");
        }

        if (file.exists()) {
            file.delete();
        }

        try {
            AppLog.info("AuditLogPolicyMDMUtils", "Creating the file");
            file.createNewFile();
        } catch (IOException e) {
            AppLog.info("AuditLogPolicyMDMUtils", "Dump failed: " + e.getMessage());
        }

        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (FileNotFoundException e) {
            AppLog.info("AuditLogPolicyMDMUtils", "FileNotFoundException: " + e);
            return null;
        } catch (SecurityException e) {
            AppLog.info("AuditLogPolicyMDMUtils", "SecurityException: " + e);
            return null;
        }
    }

    /**
     * mode is compared case-insensitively with the name of PO_POLICY, so callers pass the target
     * mode's name() rather than the enum. Any other string selects the device file and the Device
     * scope.
     */
    public void sendDumpBroadcast(AuditLogRulesInfo rules,
                                  long frequency,
                                  boolean result,
                                  String mode) {
        AppLog.info("AuditLogPolicyMDMUtils", "sendAuditLogBroadcast");
        String uri;
        String scope;
        if (mode.equalsIgnoreCase(KPUConstants.POLICY_TARGET_MODE.PO_POLICY.name())) {
            uri = "content://com.samsung.android.knox.kpu.ProvisioningContentProvider/dump-workProfile.gz";
            scope = "WorkProfile";
        } else {
            uri = "content://com.samsung.android.knox.kpu.ProvisioningContentProvider/dump-device.gz";
            scope = "Device";
        }

        Intent intent = new Intent();
        intent.setAction("com.samsung.android.knox.intent.ACTION_AUDITLOG_DUMP");
        intent.setPackage("com.example.auditlogreader");
        // Read access to the URI is granted to the receiving package before sending.
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach that package even while it is in
        // the stopped state.
        DeviceInfo.getContext().grantUriPermission("com.example.auditlogreader", Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_URI", Uri.parse(uri));
        intent.setClipData(ClipData.newUri(DeviceInfo.getContext().getContentResolver(), "", Uri.parse(uri)));
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_RESULT", result);
        // The cast to ArrayList selects the Serializable putExtra overload; a groups list of any
        // other class throws ClassCastException here.
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_GROUP", (ArrayList) rules.getGroupsRule());
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_OUTCOME", rules.getOutcomeRule());
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_SEVERITY", rules.getSeverityRule());
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_FREQUENCY", frequency);
        intent.putExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_POLICY_SCOPE", scope);
        DeviceInfo.getContext().sendBroadcast(intent);
    }
}
