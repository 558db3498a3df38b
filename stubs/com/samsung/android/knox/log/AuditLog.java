// Stand-in for the device SDK's AuditLog: whether the audit log is on and its rules, kept in memory.
// The log holds no records here, so a dump writes nothing; it is recorded (state "dumpLogFile" =
// number of dumps) and answered, as on a device, with the DUMP_LOG_RESULT broadcast (AUDIT_RESULT 0).
package com.samsung.android.knox.log;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.samsung.android.knox.DeviceState;

public class AuditLog {
    private final Context context;
    public final DeviceState state = new DeviceState();

    public AuditLog(Context context) {
        this.context = context;
    }

    public boolean enableAuditLog() {
        return state.put("enableAuditLog", true);
    }

    public boolean disableAuditLog() {
        return state.put("enableAuditLog", false);
    }

    public boolean isAuditLogEnabled() {
        return state.get("enableAuditLog", false);
    }

    public boolean setAuditLogRules(AuditLogRulesInfo rules) {
        return state.put("setAuditLogRules", rules);
    }

    public AuditLogRulesInfo getAuditLogRules() {
        return state.get("setAuditLogRules", null);
    }

    public boolean dumpLogFile(long begin, long end, String filter, ParcelFileDescriptor outputFile) {
        state.put("dumpLogFile", state.get("dumpLogFile", 0) + 1);
        DeviceState.sendLater(context, new Intent("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT")
                .putExtra("com.samsung.android.knox.intent.extra.AUDIT_RESULT", 0));
        return true;
    }
}
