/*
 * Static helpers for logging through AppLog, building message builders and KeyReports, and reading
 * app strings and device-protected preferences. Each group of same-shaped methods has one body;
 * the others only delegate to it, so changing that body changes every alias. For reports,
 * logReport sets the statuses and setReportMessage sets the text through
 * ProfileParserUtils.formatBracketed, so filling a report takes one call of each. The string and
 * preference helpers need DeviceInfo.getContext() to return a context at the time of the call.
 */
package app.util;

import android.content.SharedPreferences;
import android.content.res.Resources;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.kpu.agent.report.KeyReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared log, message and report helpers. Many names share one body; the aliases delegate.
 */
public final class LogHelper {

    /**
     * The private constructor stops instantiation; every member is static.
     */
    private LogHelper() {
    }

    /* Message builders. AppLog builds its tag prefix with these, so they must not log. */

    public static StringBuilder newBuilder(String s) {
        // Each call returns a fresh builder seeded with s, so callers never share one. A null s
        // makes the StringBuilder constructor throw NullPointerException.
        return new StringBuilder(s);
    }

    public static StringBuilder newStringBuilder(String s) {
        // This and the builder names that follow return exactly what newBuilder does, so they are
        // interchangeable.
        return newBuilder(s);
    }

    public static StringBuilder createBuilder(String s) {
        return newBuilder(s);
    }

    public static StringBuilder createMessageBuilder(String s) {
        return newBuilder(s);
    }

    public static StringBuilder newMessageBuilder(String s) {
        return newBuilder(s);
    }

    public static StringBuilder newMessage(String s) {
        return newBuilder(s);
    }

    public static StringBuilder startMessage(String s) {
        return newBuilder(s);
    }

    public static StringBuilder createAppendBuilder(String s) {
        return newBuilder(s);
    }

    /* Log msg under tag, then hand back a new empty builder, list or report. */

    public static StringBuilder logAndCreateBuilder(String tag, String msg) {
        // msg is logged at info level before the builder is returned. The builder starts empty; it
        // is not seeded with msg.
        AppLog.info(tag, msg);
        return new StringBuilder();
    }

    public static StringBuilder debugStringBuilder(String tag, String msg) {
        // Same as logAndCreateBuilder, but logs at debug level.
        AppLog.debug(tag, msg);
        return new StringBuilder();
    }

    /**
     * The element type is inferred from the caller's target type; the list is empty and mutable.
     */
    public static <T> ArrayList<T> logAndCreateList(String tag, String msg) {
        AppLog.info(tag, msg);
        return new ArrayList<>();
    }

    /**
     * The KeyReport keeps its constructor defaults; unlike createReport(int), no status is set.
     */
    public static KeyReport logAndCreateReport(String tag, String msg) {
        AppLog.info(tag, msg);
        return new KeyReport();
    }

    public static KeyReport startReport(String tag, String msg) {
        // createReport and createKeyReport each also exist with a single int parameter. A (String,
        // String) call picks this logging form, and an int call picks the status form, which logs
        // nothing.
        return logAndCreateReport(tag, msg);
    }

    public static KeyReport createReport(String tag, String msg) {
        return logAndCreateReport(tag, msg);
    }

    public static KeyReport createKeyReport(String tag, String msg) {
        return logAndCreateReport(tag, msg);
    }

    /* New report with the given report status. */

    public static KeyReport createReport(int reportStatus) {
        // Only the report status is set and nothing is logged; the message and policy status are
        // left for the caller.
        KeyReport report = new KeyReport();
        report.setReportStatus(reportStatus);
        return report;
    }

    public static KeyReport createKeyReport(int reportStatus) {
        return createReport(reportStatus);
    }

    public static KeyReport newKeyReport(int reportStatus) {
        return createReport(reportStatus);
    }

    /* Mutable key set holding one key; callers may add more. */

    public static HashSet<String> newKeySet(String key) {
        // A HashSet ignores a later duplicate of key and accepts a null key.
        HashSet<String> keys = new HashSet<>();
        keys.add(key);
        return keys;
    }

    /**
     * The declared type is Set, but the object is still the mutable HashSet from newKeySet.
     */
    public static Set<String> createKeySet(String key) {
        return newKeySet(key);
    }

    public static Set<String> newHashSet(String key) {
        return newKeySet(key);
    }

    public static Set<String> setOf(String key) {
        return newKeySet(key);
    }

    /* Concatenation into the given builder. */

    public static String concatStrings(StringBuilder sb, String a, String b) {
        // sb is modified, and its whole content is returned, not only a and b. For example, sb "x"
        // with a "y" and b "z" returns "xyz" and sb keeps "xyz". A null a or b is appended as
        // "null".
        return sb.append(a).append(b).toString();
    }

    public static String appendMessage(StringBuilder sb, String a, String b) {
        return concatStrings(sb, a, b);
    }

    public static String appendText(StringBuilder sb, String a, String b) {
        return concatStrings(sb, a, b);
    }

    public static String buildTag(StringBuilder sb, String a, String b) {
        return concatStrings(sb, a, b);
    }

    public static String appendBracketed(StringBuilder sb, String prev, String msg, int code, String extra) {
        // prev goes first, then the text that ProfileParserUtils.formatBracketed returns for msg,
        // code and extra. sb keeps everything appended, and its full content is returned.
        return sb.append(prev).append(ProfileParserUtils.formatBracketed(msg, code, extra)).toString();
    }

    public static String appendErrorMessage(StringBuilder sb, String prev, String msg, int code, String extra) {
        return appendBracketed(sb, prev, msg, code, extra);
    }

    public static String appendFormattedMessage(StringBuilder sb, String prev, String msg, int code, String extra) {
        return appendBracketed(sb, prev, msg, code, extra);
    }

    /* prefix + value logged under tag (tag last). */

    private static void info(String prefix, Object value, String tag) {
        // The tag comes last in the parameters but first in the AppLog call. int and boolean
        // values are boxed and turned into text by the concatenation. For example, prefix "count :
        // " with 3 logs "count : 3", and a null value logs "null".
        AppLog.info(tag, prefix + value);
    }

    private static void debug(String prefix, Object value, String tag) {
        // Same concatenation as info, but at debug level.
        AppLog.debug(tag, prefix + value);
    }

    /**
     * The compiler picks the int or boolean overload from the argument type; both end in info.
     */
    public static void logValue(String prefix, int value, String tag) {
        info(prefix, value, tag);
    }

    public static void logValue(String prefix, boolean value, String tag) {
        info(prefix, value, tag);
    }

    public static void logWithValue(String prefix, int value, String tag) {
        info(prefix, value, tag);
    }

    public static void logWithValue(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    public static void logStatus(String prefix, boolean value, String tag) {
        info(prefix, value, tag);
    }

    public static void logStatus(String prefix, int value, String tag) {
        info(prefix, value, tag);
    }

    /**
     * Like every public logging alias from here to logKeyParsing, this only forwards to info. The
     * names differ only in which value type they accept.
     */
    public static void logBoolean(String prefix, boolean value, String tag) {
        info(prefix, value, tag);
    }

    public static void logWithBoolean(String prefix, boolean value, String tag) {
        info(prefix, value, tag);
    }

    public static void logWithFlag(String prefix, boolean value, String tag) {
        info(prefix, value, tag);
    }

    public static void logResult(String prefix, boolean value, String tag) {
        info(prefix, value, tag);
    }

    public static void logInfoValue(String prefix, boolean value, String tag) {
        info(prefix, value, tag);
    }

    public static void logInt(String prefix, int value, String tag) {
        info(prefix, value, tag);
    }

    public static void logWithInt(String prefix, int value, String tag) {
        info(prefix, value, tag);
    }

    public static void logIndex(String prefix, int value, String tag) {
        info(prefix, value, tag);
    }

    public static void logWithResult(String prefix, int value, String tag) {
        info(prefix, value, tag);
    }

    public static void logWithString(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    public static void logDetail(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    public static void logTagged(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    public static void logMessage(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    public static void logObject(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    public static void logConcat(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    public static void logKey(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    public static void logParsingKey(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    public static void logKeyParsing(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    /**
     * AppLog has no warn level. An unknown key is only skipped, so this stays at info, not error.
     */
    public static void logWarning(String prefix, String value, String tag) {
        info(prefix, value, tag);
    }

    /**
     * These debug aliases forward to debug, so their lines appear only at debug level.
     */
    public static void logDebug(String prefix, String value, String tag) {
        debug(prefix, value, tag);
    }

    public static void logDebugValue(String prefix, String value, String tag) {
        debug(prefix, value, tag);
    }

    public static void logDebugWithValue(String prefix, String value, String tag) {
        debug(prefix, value, tag);
    }

    public static void debugKey(String prefix, String value, String tag) {
        debug(prefix, value, tag);
    }

    public static void logDebugWithInt(String prefix, int value, String tag) {
        debug(prefix, value, tag);
    }

    /* Log the parsed key, then tell whether it is the expected one. */

    public static boolean logKeyMatches(String prefix, String key, String tag, String expected) {
        // The key is logged before the comparison, so it is logged whether or not it matches.
        // expected.equals(key) gives false for a null key and throws NullPointerException for a
        // null expected. For example, expected "ssid" with key "ssid" returns true.
        AppLog.info(tag, prefix + key);
        return expected.equals(key);
    }

    public static boolean logParsingKeyMatches(String prefix, String key, String tag, String expected) {
        return logKeyMatches(prefix, key, tag, expected);
    }

    public static boolean logKeyParsingAndMatch(String prefix, String key, String tag, String expected) {
        return logKeyMatches(prefix, key, tag, expected);
    }

    /* Log msg, then set the report and policy status; the caller sets the message. */

    public static void logReport(String tag, String msg, KeyReport report, int reportStatus, boolean policyStatus) {
        // The message is only logged, not stored. The report gets the status and policy status,
        // and its message stays as it was until a setReportMessage form is called.
        AppLog.info(tag, msg);
        report.setReportStatus(reportStatus);
        report.setPolicyStatus(policyStatus);
    }

    public static void logReportStatus(String tag, String msg, KeyReport report, int reportStatus, boolean policyStatus) {
        logReport(tag, msg, report, reportStatus, policyStatus);
    }

    public static void logWithReportStatus(String tag, String msg, KeyReport report, int reportStatus, boolean policyStatus) {
        logReport(tag, msg, report, reportStatus, policyStatus);
    }

    public static void logAndSetReport(String tag, String msg, KeyReport report, int reportStatus, boolean policyStatus) {
        logReport(tag, msg, report, reportStatus, policyStatus);
    }

    public static void logAndSetReportStatus(String tag, String msg, KeyReport report, int reportStatus, boolean policyStatus) {
        logReport(tag, msg, report, reportStatus, policyStatus);
    }

    public static void logAndSetStatus(String tag, String msg, KeyReport report, int reportStatus, boolean policyStatus) {
        logReport(tag, msg, report, reportStatus, policyStatus);
    }

    /*
     * Report message from a string resource; the caller sets the statuses. Shape (.., String, int, ..)
     * brackets the resource text as the detail after message and code; shape (.., int, String, ..)
     * uses it as the message, followed by code and detail.
     */

    public static void setReportMessage(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        // res.getString formats the resource with formatArgs, and a missing resId throws
        // Resources.NotFoundException. The two setReportMessage overloads differ only in the order
        // of int and String. Swapping those two arguments still compiles but selects the other
        // shape, so the resource text lands in the other place.
        report.setMessage(ProfileParserUtils.formatBracketed(message, code, res.getString(resId, formatArgs)));
    }

    public static void setErrorReport(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        setReportMessage(res, resId, formatArgs, message, code, report);
    }

    public static void setErrorMessage(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        setReportMessage(res, resId, formatArgs, message, code, report);
    }

    public static void setFailureMessage(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        setReportMessage(res, resId, formatArgs, message, code, report);
    }

    public static void setFormattedMessage(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        setReportMessage(res, resId, formatArgs, message, code, report);
    }

    public static void setLocalizedError(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        setReportMessage(res, resId, formatArgs, message, code, report);
    }

    public static void setMissingPermissionReport(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        setReportMessage(res, resId, formatArgs, message, code, report);
    }

    public static void setReportErrorMessage(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        setReportMessage(res, resId, formatArgs, message, code, report);
    }

    public static void reportErrorMessage(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        setReportMessage(res, resId, formatArgs, message, code, report);
    }

    public static void reportErrorWithKey(Resources res, int resId, Object[] formatArgs, String message, int code, KeyReport report) {
        setReportMessage(res, resId, formatArgs, message, code, report);
    }

    public static void setReportMessage(Resources res, int resId, Object[] formatArgs, int code, String extra, KeyReport report) {
        // Here the resource text is the message passed to formatBracketed, and extra is the
        // trailing detail.
        report.setMessage(ProfileParserUtils.formatBracketed(res.getString(resId, formatArgs), code, extra));
    }

    public static void setResultReport(Resources res, int resId, Object[] formatArgs, int code, String extra, KeyReport report) {
        setReportMessage(res, resId, formatArgs, code, extra, report);
    }

    public static void setSuccessMessage(Resources res, int resId, Object[] formatArgs, int code, String extra, KeyReport report) {
        setReportMessage(res, resId, formatArgs, code, extra, report);
    }

    public static void setFormattedReportMessage(Resources res, int resId, Object[] formatArgs, int code, String extra, KeyReport report) {
        setReportMessage(res, resId, formatArgs, code, extra, report);
    }

    public static void reportMessage(Resources res, int resId, Object[] formatArgs, int code, String extra, KeyReport report) {
        setReportMessage(res, resId, formatArgs, code, extra, report);
    }

    public static void reportFailure(Resources res, int resId, Object[] formatArgs, int code, String extra, KeyReport report) {
        setReportMessage(res, resId, formatArgs, code, extra, report);
    }

    public static void reportConditionalSuccess(Resources res, int resId, Object[] formatArgs, int code, String extra, KeyReport report) {
        setReportMessage(res, resId, formatArgs, code, extra, report);
    }

    public static void applyFormattedMessage(Resources res, int resId, Object[] formatArgs, int code, String extra, KeyReport report) {
        setReportMessage(res, resId, formatArgs, code, extra, report);
    }

    /*
     * Exceptions: (prefix, t, tag) logs prefix + t; (t, prefix builder, tag) logs the prefix and
     * t's message; (t, tag) logs t's message with its stack trace.
     */

    public static void logException(String prefix, Throwable t, String tag) {
        // Concatenation uses Throwable.toString, which gives the class name and the message. For
        // example, prefix "SecurityException: " with a SecurityException "denied" logs
        // "SecurityException: java.lang.SecurityException: denied".
        AppLog.error(tag, prefix + t);
    }

    public static void logException(Throwable t, StringBuilder prefix, String tag) {
        // The message is appended into the caller's builder, so prefix keeps it afterwards. A null
        // message is appended as "null".
        AppLog.error(tag, prefix.append(t.getMessage()).toString());
    }

    public static void logException(Throwable t, String tag) {
        // The throwable goes to AppLog with its message, so the stack trace is logged too; the
        // message text may be null.
        AppLog.errorWithException(tag, t.getMessage(), t);
    }

    public static void logError(String prefix, Throwable t, String tag) {
        // logError, logThrowable and the aliases that follow map one to one onto the three
        // logException shapes by parameter order.
        logException(prefix, t, tag);
    }

    public static void logError(Throwable t, StringBuilder prefix, String tag) {
        logException(t, prefix, tag);
    }

    public static void logError(Throwable t, String tag) {
        logException(t, tag);
    }

    public static void logThrowable(String prefix, Throwable t, String tag) {
        logException(prefix, t, tag);
    }

    public static void logThrowable(Throwable t, StringBuilder prefix, String tag) {
        logException(t, prefix, tag);
    }

    public static void logThrowable(Throwable t, String tag) {
        logException(t, tag);
    }

    public static void logExceptionMessage(String prefix, Throwable t, String tag) {
        logException(prefix, t, tag);
    }

    public static void logWithPrefix(String prefix, Throwable t, String tag) {
        logException(prefix, t, tag);
    }

    public static void logWithMessage(Throwable t, StringBuilder prefix, String tag) {
        logException(t, prefix, tag);
    }

    public static void logThrowableWithPrefix(Throwable t, StringBuilder prefix, String tag) {
        logException(t, prefix, tag);
    }

    public static void logErrorWithMessage(Throwable t, StringBuilder prefix, String tag) {
        logException(t, prefix, tag);
    }

    /* App string resources. */

    public static String getString(int resId) {
        // Uses the context from DeviceInfo; a missing resId throws Resources.NotFoundException.
        return DeviceInfo.getContext().getString(resId);
    }

    public static String getStringById(int resId) {
        return getString(resId);
    }

    public static String getStringResource(int resId) {
        return getString(resId);
    }

    public static String getTitleString(int resId) {
        return getString(resId);
    }

    /* Strings in device-protected shared preferences. */

    private static SharedPreferences preferences(String file, int mode) {
        // Device-protected storage can be read before the user first unlocks the device. Its
        // preference files are separate from the normal ones with the same name, so values stored
        // here are not found through the normal context. mode is passed through unchanged.
        return DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences(file, mode);
    }

    public static String readPreference(String file, int mode, String key, String defValue) {
        // defValue is returned when the key is absent. A key that holds a value that is not a
        // String makes getString throw ClassCastException.
        return preferences(file, mode).getString(key, defValue);
    }

    public static String getPreferenceString(String file, int mode, String key, String defValue) {
        return readPreference(file, mode, key, defValue);
    }

    public static void savePreference(String file, int mode, String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the disk write may not have finished when this returns.
        preferences(file, mode).edit().putString(key, value).apply();
    }

    public static void putPreferenceString(String file, int mode, String key, String value) {
        savePreference(file, mode, key, value);
    }
}
