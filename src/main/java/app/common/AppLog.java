/*
 * Writes Android log lines under tags made from a shared prefix plus the caller's tag. The prefix
 * is "KPU-", then the device owner mode, then a colon. debug and info split messages longer than
 * 3000 characters into numbered chunks so each fits in one log entry. error and errorWithException
 * join prefix and tag directly and never split. logWithDetail decorates a message with the method
 * name and sends it through info.
 */
package app.common;

import android.text.TextUtils;
import android.util.Log;

import app.util.LogHelper;

public class AppLog {
    /**
     * Computed once when the class loads and never updated. If DeviceInfo.init has not yet set the
     * owner mode at that moment, the prefix keeps UNKNOWN for the life of the process.
     */
    public static String logTagPrefix = LogHelper.startMessage("KPU-").append(DeviceInfo.getOwnerMode()).append(":").toString();

    public static void logWithDetail(String TAG, String methodName, String format) {
        if (!TextUtils.isEmpty(methodName)) {
            if (!TextUtils.isEmpty(format)) {
                format = String.format("@%s - %s", methodName, format);
            } else {
                format = String.format("@%s", methodName);
            }
        }
        info(TAG, format);
    }

    public static void debug(String TAG, String msg) {
        String tag = LogHelper.buildTag(new StringBuilder(), logTagPrefix, TAG);
        // Reads msg.length() before anything else, so unlike info it needs a non-null msg.
        if (msg.length() > 3000) {
            Log.d(tag, LogHelper.startMessage("msg.length = ").append(msg.length()).toString());
            // For a 7000-character message, 7000/3000 = 2, so i runs 0..2. It logs [0,3000) as "0
            // of 2", [3000,6000) as "1 of 2" and the rest as "2 of 2".
            for (int i = 0; i <= msg.length() / 3000; i++) {
                int max = 3000 * (i + 1);
                if (max >= msg.length()) {
                    Log.d(tag, (i + " of " + (msg.length() / 3000)) + " " + msg.substring(3000 * i));
                } else {
                    Log.d(tag, (i + " of " + (msg.length() / 3000)) + " " + msg.substring(3000 * i, max));
                }
            }
        } else {
            Log.d(tag, msg);
        }
    }

    public static void error(String TAG, String msg) {
        String tag = logTagPrefix + TAG;
        Log.e(tag, msg);
    }

    public static void errorWithException(String TAG, String msg, Throwable th) {
        String tag = logTagPrefix + TAG;
        Log.e(tag, msg, th);
    }

    public static void info(String TAG, String msg) {
        String tag = LogHelper.buildTag(new StringBuilder(), logTagPrefix, TAG);
        // A null message is dropped silently instead of throwing.
        if (msg != null) {
            if (msg.length() > 3000) {
                Log.i(tag, LogHelper.startMessage("msg.length = ").append(msg.length()).toString());
                for (int i = 0; i <= msg.length() / 3000; i++) {
                    int max = 3000 * (i + 1);
                    if (max >= msg.length()) {
                        Log.i(tag, (i + " of " + (msg.length() / 3000)) + " " + msg.substring(3000 * i));
                    } else {
                        Log.i(tag, (i + " of " + (msg.length() / 3000)) + " " + msg.substring(3000 * i, max));
                    }
                }
            } else {
                Log.i(tag, msg);
            }
        }
    }

}
