/*
 * Keeps one policy report as a JSON string in KpuPreferences, merges per-category results into it,
 * tracks a running overall status, and reads the report back for display, export and delivery.
 * Callers get the shared instance from getInstance. Its constructor loads the titles and default
 * values of the app restrictions declared in the manifest into static maps, and these later label
 * report entries. Stored reports are parsed with Gson into Report, CategoryReport and KeyReport
 * objects. Keys with a non-zero report status become ReportEntry rows for the UI or KeyedAppState
 * items sent through the androidx enterprise feedback reporter. The cross-profile report is merged
 * in only while cross-profile transfer is not stopped and the SDK is below 30.
 */
package com.samsung.android.knox.kpu.agent.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesCallback;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.google.gson.JsonSyntaxException;
import app.util.LogHelper;
import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import net.beldelix.JsonUtils;
import com.samsung.android.knox.kpu.kai.KaiReport;
import app.profile.parser.ProfileParserUtils;
import kpu.ui.report.ReportEntry;

import com.samsung.android.knox.kpu.agent.ui.KPUReportActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to handle All about policy report
 */
public class ReportManager {

    private static final String TAG = "ReportManager";
    /**
     * Static map from restriction key to its manifest title. It is filled by initKeyTitlePair, so
     * it stays empty until the first instance is built. generateDynamicKeyTitleV2 and
     * getTitleForApiKey read it.
     */
    private static Map<String, String> appRestrictionsTitleMap = new HashMap<>();
    /**
     * Static map from restriction key to its manifest default value. The value type follows the
     * restriction type: Boolean, String, String array or Integer, as chosen in retrieveValue.
     */
    private static Map<String, Object> appRestrictionsDefaultValueMap = new HashMap<>();
    /**
     * Lock used by getInstance and by the type-based exportFile. The synchronized methods lock on
     * the instance instead, so they do not exclude holders of this lock.
     */
    private static final Object MSYNCH = new Object();
    private static ReportManager sInstance;
    /**
     * Static, but assigned in the constructor. initKeyTitlePair calls it directly, so it must be
     * set before that call.
     */
    private static RestrictionsManager mRestrictionsManager = null;
    /**
     * Running status across saveReportWithCategory calls. Once it holds POLICY_FAILURE or FAILURE,
     * later saves keep it until resetStatus or updateReportWithCategoryForReapply replaces it.
     */
    private KPUConstants.KPU_STATUS mStatus = KPUConstants.KPU_STATUS.SUCCESS;

    /**
     * Private, so instances come only from getInstance. The restrictions manager is fetched first
     * because initKeyTitlePair reads the manifest restrictions through it.
     */
    private ReportManager() {
        mRestrictionsManager = (RestrictionsManager) DeviceInfo.getContext()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        initKeyTitlePair();
    }

    /**
     * Adds one KeyedAppState per key whose report status is non-zero. The map key becomes the
     * state key and the report status becomes the severity. Null KeyReports are skipped, and
     * message and data are set only when they are non-null.
     */
    private void addKeyToEnterpriseReport(Collection<KeyedAppState> keyedAppStates, Map<String, KeyReport> keyMap) {
        AppLog.info(TAG, "@addKeyToEnterpriseReport");
        for (Map.Entry<String, KeyReport> entry : keyMap.entrySet()) {
            KeyReport keyReport = entry.getValue();
            if (keyReport != null) {
                // A report status of 0 means the key has nothing to report, so it never reaches
                // the enterprise report.
                if (keyReport.getReportStatus() != 0) {
                    KeyedAppState.KeyedAppStateBuilder builder = KeyedAppState.builder();
                    builder.setKey(entry.getKey());
                    builder.setSeverity(keyReport.getReportStatus());
                    if (keyReport.getMessage() != null) {
                        builder.setMessage(keyReport.getMessage());
                    }
                    if (keyReport.getData() != null) {
                        builder.setData(keyReport.getData());
                    }
                    keyedAppStates.add(builder.build());
                }
            }
        }
    }

    /**
     * Sends the KSP policy and the result of its evaluation to the KAI content provider
     *
     * @param ksp    The KSP policy stored locally on the device in String format
     * @param report The report/result of the KSP policy evaluation
     */
    public void checkAndSendKAIReport(String ksp, Report report) {
        AppLog.info(TAG, "@checkAndSendKAIReport()");
        Context context = DeviceInfo.getContext();
        KaiReport kaiReport = new KaiReport();
        // With a null report, reason, resultData and lastUpdate keep whatever KaiReport starts
        // with. Only policy data, version and profile name are filled in that case.
        if (report != null) {
            kaiReport.reason = report.getStatus().toString();
            kaiReport.resultData = ReportUtils.generateFilteredReport(report);
            kaiReport.lastUpdate = String.valueOf(report.getTimeStamp());
        }
        // The KSP text goes through ReportUtils.maskKspConfigForKAI before being placed in the
        // values; the raw ksp string is never put in them.
        kaiReport.policyData = ReportUtils.maskKspConfigForKAI(ksp);
        kaiReport.version = DeviceInfo.getVersionName();
        final String profileName = KpuPreferences.getInstance().prefs.getString("PROFILE_NAME_KEY",
                null);
        // org.json's put removes a key whose value is null. The empty-string fallback therefore
        // keeps the name key present in the policy info object when no profile name is stored.
        kaiReport.profileName = (profileName == null ? "" : profileName);
        boolean success = false;
        // Holds three columns, each a JSON object turned into a string: policy info (name, last
        // update, version), policy data, and policy result (data and reason).
        ContentValues values = new ContentValues();

        try {
            AppLog.info("KAIReportProvider", "Output of KSP kaiReport to KAI: \n" + kaiReport.toString());
            // Policy info
            JSONObject policyInfo = new JSONObject();
            policyInfo.put("KEY_KSP_POLICY_INFO_NAME", kaiReport.profileName);
            policyInfo.put("KEY_KSP_POLICY_INFO_LAST_UPDATE", kaiReport.lastUpdate);
            policyInfo.put("KEY_KSP_VERSION", kaiReport.version);
            values.put("KEY_KSP_POLICY_INFO", policyInfo.toString());

            // Policy data
            JSONObject policyData = new JSONObject();
            policyData.put("KEY_KSP_POLICY_DATA", kaiReport.policyData);
            values.put("KEY_KSP_POLICY", policyData.toString());

            // Policy result data
            JSONObject policyResult = new JSONObject();
            policyResult.put("KEY_KSP_POLICY_RESULT_DATA", kaiReport.resultData);
            policyResult.put("KEY_KSP_POLICY_RESULT_REASON", kaiReport.reason);
            values.put("KEY_KSP_POLICY_RESULT", policyResult.toString());

            // The insert has its own catch so that any provider error is logged and success stays
            // false. Nothing thrown by the insert leaves this method.
            try {
                Uri result = context.getContentResolver().insert(Uri.parse(
                        "content://com.samsung.android.knox.dai.framework.providers.DaiContentProvider/KSPReport"),
                        values);
                // A null Uri returned by insert counts as a failure, just as an exception does.
                if (result == null) {
                    // Failure
                    AppLog.error("KAIReportProvider", "Failed to insert data in KAI");
                } else {
                    success = true;
                }
            } catch (Throwable throwable) {
                AppLog.error("KAIReportProvider", throwable.getMessage());
            }
        } catch (JSONException e) {
            // Nothing is sent when the report can't be built
        }

        // Only a successful insert sets KAI_REPORT_SENT to true. On failure the flag is left
        // unchanged.
        if (success) {
            AppLog.info(TAG, "@checkAndSendKAIReport() -> reportProvider.insertReport(kaiReport) succeed");
            KpuPreferences preferences = KpuPreferences.getInstance();
            preferences.editor.putBoolean("KAI_REPORT_SENT", true);
            preferences.editor.apply();
        } else {
            AppLog.info(TAG, "@checkAndSendKAIReport() -> reportProvider.insertReport(kaiReport) fail");
        }
    }

    /**
     * Export the current policy or report in string format to a local file named "ConfigurationResult" or
     * "ReceivedPolicies", followed by the date and ".txt"
     *
     * @param type The kind of content to export
     */
    public void exportFile(KPUConstants.VERBOSE_EXPORT_TYPE type, KPUReportActivity.ExportCallback callback) {
        AppLog.debug(TAG,
                "exportFile(): type =  " + (type == KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT ? "CONFIGURATION_RESULT" : "RECEIVED_POLICIES"));
        // Holding MSYNCH serializes exports by type with each other and with getInstance.
        synchronized (MSYNCH) {
            switch (type) {
                case CONFIGURATION_RESULT:
                    String resultFileName = "ConfigurationResult" + ProfileParserUtils.getTimestamp() + ".txt";
                    // The cross-profile report string is appended straight after the main report
                    // only while transfer is not stopped and the SDK is below 30. Otherwise only
                    // the main report is written.
                    String report = (KpuPreferences.getInstance().isCrossProfileTransferStopped() || ProfileParserUtils.isSdkAtLeast(30)
                            ? KpuPreferences.getInstance().getReport() : KpuPreferences.getInstance().getReport() + KpuPreferences.getInstance().getCrossProfileReport());
                    exportFile(resultFileName, report, callback);
                    break;
                case RECEIVED_POLICIES:
                    String policyFileName = "ReceivedPolicies" + ProfileParserUtils.getTimestamp() + ".txt";
                    // Construct full policy information to display
                    String policy = KpuPreferences.getInstance().getCurrentPolicy();
                    String compPolicy = KpuPreferences.getInstance().getCrossProfilePolicy();
                    // The cross-profile policy is appended under a separator line only when one is
                    // stored and the SDK is below 30. This branch does not check the
                    // transfer-stopped flag.
                    if (compPolicy != null && !ProfileParserUtils.isSdkAtLeast(30)) {
                        policy += "\n" + "------Cross Profile Policy-----" + "\n" + compPolicy;
                    }
                    exportFile(policyFileName, policy, callback);
                    break;
                // Any other export type shows a short toast through the callback's activity and
                // writes no file.
                default:
                    Toast.makeText(callback.activity.mContext, callback.activity.getResources().getString(R.string.export_type_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A method that generate Verbose report data model
     *
     * @return a List of family type {@link ReportEntry}
     */
    public List<ReportEntry> generateVerboseReportModelV2() {
        AppLog.info(TAG, "@generateVerboseReportModel");
        // Main-report entries come first. Cross-profile entries are collected in their own list
        // and appended at the end.
        List<ReportEntry> fullReportModel = new ArrayList<>();

        String reportString = KpuPreferences.getInstance().getReport();
        if (reportString != null) {
            try {
                // A malformed stored string throws JsonSyntaxException, which is caught below and
                // logged. The main-report part is then left empty, and the cross-profile part is
                // still tried.
                Report report = JsonUtils.GSON.fromJson(reportString, Report.class);
                HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
                // Only go on if there are entries
                if (categoryMap != null && categoryMap.size() > 0) {
                    // Each category's key map goes through addReportToModel. Categories that are
                    // null or have empty key maps add nothing.
                    for (Map.Entry<String, CategoryReport> entryCategory : categoryMap.entrySet()) {
                        CategoryReport categoryReport = entryCategory.getValue();
                        if (categoryReport != null) {
                            Map<String, KeyReport> keyMap = categoryReport.getKeyMap();
                            // Only go on if there are entries
                            if (keyMap != null && keyMap.size() > 0) {
                                addReportToModel(fullReportModel, keyMap);
                            }
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                AppLog.errorWithException(TAG, e.getMessage(), e);
            }
        }

        // Uses the same gate as export and generateReport: cross-profile entries are included only
        // while transfer is running and the SDK is below 30.
        if (!KpuPreferences.getInstance().isCrossProfileTransferStopped() && !ProfileParserUtils.isSdkAtLeast(30)) {
            List<ReportEntry> crossProfileReportList = new ArrayList<>();
            String crossProfileReport = KpuPreferences.getInstance().getCrossProfileReport();
            if (crossProfileReport != null) {
                try {
                    Report report = JsonUtils.GSON.fromJson(crossProfileReport, Report.class);
                    HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
                    // Only go on if there are entries
                    if (categoryMap != null && categoryMap.size() > 0) {
                        for (Map.Entry<String, CategoryReport> entryCategory : categoryMap.entrySet()) {
                            CategoryReport categoryReport = entryCategory.getValue();
                            if (categoryReport != null) {
                                Map<String, KeyReport> keyMap = categoryReport.getKeyMap();
                                // Only go on if there are entries
                                if (keyMap != null && keyMap.size() > 0) {
                                    addReportToModel(crossProfileReportList, keyMap);
                                }
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    AppLog.errorWithException(TAG, e.getMessage(), e);
                }
            }
            // Appending an empty list leaves the model unchanged, so a missing or unreadable
            // cross-profile report simply adds nothing.
            fullReportModel.addAll(crossProfileReportList);
        }

        return fullReportModel;
    }

    /**
     * A method to retrieve the stored cross profile report, similar to {@link #getReport}
     *
     * @return A {@link Report}, or null if it can't be read
     */
    public Report getCrossProfileReport() {
        // Mirrors getReport but reads the cross-profile string from KpuPreferences.
        String currentReport = KpuPreferences.getInstance().getCrossProfileReport();
        Report report = null;
        try {
            // Gson returns null for null or empty input, so a missing stored report gives null
            // without an exception. Parse errors are caught below and also give null.
            report = JsonUtils.GSON.fromJson(currentReport, Report.class);
        } catch (Throwable e) {
            LogHelper.logError(e, LogHelper.newMessageBuilder("@getCrossProfileReport - exception reading current report : "), TAG);
        }
        return report;
    }

    /**
     * A method to retrieve the stored report
     *
     * @return A {@link Report}, or null if it can't be read
     */
    public Report getReport() {
        String currentReport = KpuPreferences.getInstance().getReport();
        Report report = null;
        try {
            // Parses the whole stored report on every call. No parsed copy is cached, so each
            // caller gets a fresh object, and edits to it are lost unless written back.
            report = JsonUtils.GSON.fromJson(currentReport, Report.class);
        } catch (Throwable e) {
            LogHelper.logError(e, LogHelper.newMessageBuilder("@getReport - exception reading current report : "), TAG);
        }
        return report;
    }

    /**
     * A method to get the report of one category
     *
     * @return A {@link CategoryReport}, or null if there is none
     */
    public CategoryReport getReportWithCategory(String category) {
        AppLog.info(TAG, "@getReportWithCategory -> " + category);
        String reportStr = KpuPreferences.getInstance().getReport();
        Report report;
        // A null or empty stored report skips parsing and returns null.
        if (!TextUtils.isEmpty(reportStr)) {
            try {
                report = JsonUtils.GSON.fromJson(reportStr, Report.class);
                // A parse error is caught below and also ends in null, so callers cannot tell a
                // missing category from an unreadable report.
                if (report == null || report.getCategoryReport(category) == null) {
                    return null;
                } else {
                    return report.getCategoryReport(category);
                }
            } catch (Exception ex) {
                AppLog.errorWithException(TAG, ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * A method to remove one category from the stored report
     *
     * @param category The category to remove
     */
    public void removeReport(String category) {
        LogHelper.logWithValue("@removeReport -> ", category, TAG);
        // A null or empty category is a no-op, and the stored report is not rewritten.
        if (category == null || category.isEmpty()) {
            return;
        }
        // Reads, edits and writes back the whole report. When no report can be read, nothing is
        // written. Timestamp and status are kept as stored.
        Report report = getReport();
        if (report != null) {
            HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
            if (categoryMap != null) {
                categoryMap.remove(category);
            }
            report.setCategoryMap(categoryMap);
            String reportStr = JsonUtils.GSON.toJson(report);
            AppLog.info(TAG, "@removeReport - removed!");
            KpuPreferences.getInstance().setReport(reportStr);
        }
    }

    /**
     * Overwrites the stored report with the given one serialized as JSON. It does not touch
     * mStatus or the timestamp.
     */
    public void saveReport(Report report) {
        String reportStr = JsonUtils.GSON.toJson(report);
        KpuPreferences.getInstance().setReport(reportStr);
    }

    /**
     * A method to save report
     *
     * @param category The category the report is stored under
     */
    public synchronized void saveReportWithCategory(String category, CategoryReport categoryReport, KPUConstants.KPU_STATUS status) {
        AppLog.info(TAG, "@saveReportWithCategory -> " + category);
        // Read-modify-write of the whole report. The method is synchronized on the instance, so
        // concurrent calls to it do not drop each other's categories.
        Report report = getReport();
        HashMap<String, CategoryReport> categoryMap = null;
        if (report != null) {
            categoryMap = report.getCategoryMap();
        } else {
            report = new Report();
        }
        if (categoryMap == null) {
            categoryMap = new HashMap<>();
        }
        // An existing entry for the same category is replaced whole, not merged key by key.
        categoryMap.put(category, categoryReport);
        // Every save refreshes the report timestamp with the current wall-clock time in
        // milliseconds.
        report.setTimeStamp(System.currentTimeMillis());
        // Failures stick. If mStatus is POLICY_FAILURE and a call passes SUCCESS, the stored
        // status stays POLICY_FAILURE. Starting from SUCCESS, a call with FAILURE sets FAILURE,
        // and later calls cannot lower it.
        if (mStatus != KPUConstants.KPU_STATUS.POLICY_FAILURE && mStatus != KPUConstants.KPU_STATUS.FAILURE) {
            mStatus = status;
        }
        report.setStatus(mStatus);
        report.setCategoryMap(categoryMap);
        String reportStr = JsonUtils.GSON.toJson(report);
        KpuPreferences.getInstance().setReport(reportStr);
    }

    /**
     * Returns the stored report as JSON with the KPU_CATEGORY profileName entry removed. If that
     * entry's policy status is false, it is first copied under doPoliciesIsControlled. The stored
     * report itself is not rewritten.
     */
    public String updateCrossProfileReport() {
        AppLog.info(TAG, "@updateCrossProfileReport");
        Report report = getReport();
        if (report != null) {
            HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
            if (categoryMap != null) {
                CategoryReport categoryReport = categoryMap.get("KPU_CATEGORY");
                if (categoryReport != null) {
                    KeyReport profileNameReport = categoryReport.getKeyReport("profileName");
                    if (profileNameReport != null) {
                        // Only a profileName entry whose policy status is false is carried over. A
                        // true one is dropped without a replacement key.
                        if (!profileNameReport.getPolicyStatus()) {
                            categoryReport.setKeyReport("doPoliciesIsControlled", profileNameReport);
                        }
                        categoryReport.removeKeyFromReport("profileName");
                        categoryMap.put("KPU_CATEGORY", categoryReport);
                        report.setCategoryMap(categoryMap);
                    }
                }
            }
        }
        // With no readable report, Gson serializes null as the four-character string "null", not
        // as a Java null.
        return JsonUtils.GSON.toJson(report);
    }

    /**
     * Sets the final status after a reapply. Categories are left as stored, the timestamp is
     * refreshed, and then mStatus goes back to SUCCESS. With no readable report nothing changes,
     * not even mStatus.
     */
    public synchronized void updateReportWithCategoryForReapply(KPUConstants.KPU_STATUS status) {
        AppLog.info(TAG, "@updateReportWithCategoryForReapply -> " + status.name());
        Report report = getReport();
        if (report != null) {
            HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
            report.setTimeStamp(System.currentTimeMillis());
            // Check if there is still any failure after clearing the report for a reapply of policies
            // If there is one while status == SUCCESS, the status becomes POLICY_FAILURE so that the previous
            // failure is not lost
            if (status == KPUConstants.KPU_STATUS.SUCCESS && ReportUtils.checkIfFailureStillExistAfterReapply(categoryMap)) {
                // For example, if SUCCESS is passed but ReportUtils still finds a failure among
                // the categories, the report is stored as POLICY_FAILURE. Any other status is
                // stored as passed.
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            }
            mStatus = status;
            report.setStatus(mStatus);
            String reportStr = JsonUtils.GSON.toJson(report);
            KpuPreferences.getInstance().setReport(reportStr);
            // The stored report keeps the computed status. Only the in-memory running status is
            // reset, so the next saveReportWithCategory sequence starts from SUCCESS.
            resetStatus();
        }
    }

    /**
     * Builds one ReportEntry per key with a non-zero report status. The title comes from
     * generateDynamicKeyTitleV2 and may be null; message becomes description and data becomes
     * hint. Report status sets the level and policy status sets visibility.
     */
    private void addReportToModel(List<ReportEntry> fullReportModel, Map<String, KeyReport> keyMap) {
        AppLog.info(TAG, "@addReportToModel");
        for (Map.Entry<String, KeyReport> entryKey : keyMap.entrySet()) {
            KeyReport keyReport = entryKey.getValue();
            if (keyReport != null) {
                if (keyReport.getReportStatus() != 0) {
                    ReportEntry.Builder builder = new ReportEntry.Builder();
                    builder.key = entryKey.getKey();
                    builder.title = (generateDynamicKeyTitleV2(entryKey.getKey()));
                    if (keyReport.getMessage() != null) {
                        builder.description = keyReport.getMessage();
                    }
                    if (keyReport.getData() != null) {
                        builder.hint = keyReport.getData();
                    }
                    builder.level = keyReport.getReportStatus();
                    builder.visible = keyReport.getPolicyStatus();
                    fullReportModel.add(new ReportEntry(builder));
                }
            }
        }
    }

    /**
     * Looks up the manifest title first. Failing that, two keys get titles from string resources,
     * and any other key returns null.
     */
    private String generateDynamicKeyTitleV2(String apiKey) {
        LogHelper.logWithValue("@generateDynamicKeyTitleV2: apiKey == ", apiKey, TAG);

        // Look for key in predefined key title map
        String resultTitle = appRestrictionsTitleMap.get(apiKey);
        if (resultTitle != null) {
            return resultTitle;
        }

        // If it's not, check if it's one of the 2 ebilling specific keys
        Resources _res = DeviceInfo.getContext().getResources();
        switch (apiKey) {
            case "doEBillingPolicy":
                resultTitle = _res.getString(R.string.do_ebilling_policy_title);
                break;
            case "poEBillingPolicy":
                resultTitle = _res.getString(R.string.po_ebilling_policy_title);
                break;
        }
        return resultTitle;
    }

    /**
     * Maps the three error codes that the callback handles to their constant names. Any other
     * code, including success, gives an empty string.
     */
    private String getErrorString(int error) {
        LogHelper.logWithInt("@getErrorString: errorId == ", error, TAG);
        String errorString = "";
        switch (error) {
            case KeyedAppStatesCallback.STATUS_TRANSACTION_TOO_LARGE_ERROR:
                errorString = "STATUS_TRANSACTION_TOO_LARGE_ERROR";
                break;
            case KeyedAppStatesCallback.STATUS_EXCEEDED_BUFFER_ERROR:
                errorString = "STATUS_EXCEEDED_BUFFER_ERROR";
                break;
            case KeyedAppStatesCallback.STATUS_UNKNOWN_ERROR:
                errorString = "STATUS_UNKNOWN_ERROR";
                break;
        }
        return errorString;
    }

    /**
     * Created lazily under MSYNCH, so only the first caller runs the constructor and its manifest
     * read. DeviceInfo.getContext must already return a usable context at that point.
     */
    public static ReportManager getInstance() {
        synchronized (MSYNCH) {
            if (sInstance == null) {
                sInstance = new ReportManager();
            }
            return sInstance;
        }
    }

    /**
     * A method to initialize the maps of keys to their titles and default values, read from the app restrictions
     * declared in the manifest
     */
    private void initKeyTitlePair() {
        AppLog.debug(TAG, "initKeyTitlePair()");
        // Reads the restriction entries the app's own manifest declares, then clears both static
        // maps before refilling them so no keys from an earlier load remain.
        List<RestrictionEntry> restrictions = mRestrictionsManager.getManifestRestrictions(
                DeviceInfo.getContext().getPackageName());
        appRestrictionsTitleMap.clear();
        appRestrictionsDefaultValueMap.clear();
        retrieveValue(restrictions.toArray(new RestrictionEntry[0]));
    }

    /**
     * Logs each state's key and severity in HashSet iteration order, which is not stable between
     * runs.
     */
    private void printReport(HashSet<KeyedAppState> statusSet) {
        String result = "KeyReport";
        AppLog.info(TAG, result);
        for (KeyedAppState status : statusSet) {
            result = status.getKey() + ": severity -> " + status.getSeverity();
            AppLog.info(TAG, result);
        }
    }

    /**
     * Walks the entries depth-first and recurses into nested restrictions, so nested keys go into
     * the same flat maps as top-level ones. A later entry with the same key overwrites an earlier
     * one. A null or empty array ends a branch.
     */
    private void retrieveValue(RestrictionEntry[] restrictionList) {
        if (restrictionList == null || restrictionList.length <= 0) {
            return;
        }
        for (RestrictionEntry entry : restrictionList) {
            appRestrictionsTitleMap.put(entry.getKey(), entry.getTitle());
            // Types not listed here, such as the bundle types, get a title but no default value.
            switch (entry.getType()) {
                case RestrictionEntry.TYPE_BOOLEAN:
                    appRestrictionsDefaultValueMap.put(entry.getKey(), entry.getSelectedState());
                    break;
                case RestrictionEntry.TYPE_CHOICE:
                case RestrictionEntry.TYPE_STRING:
                    appRestrictionsDefaultValueMap.put(entry.getKey(), entry.getSelectedString());
                    break;
                case RestrictionEntry.TYPE_MULTI_SELECT:
                    // RestrictionEntry.TYPE_MULTI_SELECT has string values
                    appRestrictionsDefaultValueMap.put(entry.getKey(), entry.getAllSelectedStrings());
                    break;
                case RestrictionEntry.TYPE_INTEGER:
                    // RestrictionEntry.TYPE_INTEGER has integer values
                    appRestrictionsDefaultValueMap.put(entry.getKey(), entry.getIntValue());
                    break;
            }
            // Nested restrictions are read as well
            retrieveValue(entry.getRestrictions());
        }
    }

    /**
     * Export the current policy or report in string format to the file at the given uri.
     *
     * @param type The kind of content to export
     * @param uri  Where the content is written
     * @param page The text to write; when null a placeholder text is written
     */
    public void exportFile(KPUConstants.VERBOSE_EXPORT_TYPE type, Uri uri, String page, KPUReportActivity.ExportCallback callback) {
        boolean success = false;
        ParcelFileDescriptor pfd = null;
        try {
            // Opens the URI in write mode through the content resolver. A null descriptor leaves
            // success false without throwing.
            pfd = DeviceInfo.getContext().getContentResolver().openFileDescriptor(uri, "w");
            if (pfd != null) { // This block already creates a file
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                // A null page writes the fixed placeholder text instead of failing.
                String textContent = (page == null ? "No policies received" : page);
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                fileOutputStream.write((textContent).getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();
                success = true;
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        } finally {
            // The descriptor is closed in finally, whether or not the write succeeded.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The callback gets a label derived from the type, not from the URI. CONFIGURATION_RESULT
        // gives "ConfigurationResult" and any other type gives "Policies Received".
        if (success) {
            String fileType = (type == KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT
                    ? "ConfigurationResult" : "Policies Received");
            callback.showExportSuccess(fileType);
        } else {
            String fileType = (type == KPUConstants.VERBOSE_EXPORT_TYPE.CONFIGURATION_RESULT
                    ? "ConfigurationResult" : "Policies Received");
            callback.showExportError(fileType);
        }
    }

    /**
     * Writes the given content to a file in the Downloads directory
     *
     * @param filename The file name with extension ".txt"
     * @param content  The text to write
     */
    private void exportFile(String filename, String content, KPUReportActivity.ExportCallback callback) {

        String state = Environment.getExternalStorageState();
        AppLog.info(TAG, "Storage state = " + state);
        // When external storage is not mounted, nothing is written and neither callback method is
        // called.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File outFile = null;
            // Below Android Q the file goes in the shared public Downloads directory.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
            } else {
                // From Android Q the file goes to the Downloads directory inside the app's own external files directory
                outFile = new File(DeviceInfo.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
            }
            // The path shown to the user starts at the Downloads segment. For example, an absolute
            // path ending in "/files/Download/ReceivedPolicies<ts>.txt" is shown as
            // "Download/ReceivedPolicies<ts>.txt".
            int startIndex = outFile.getAbsolutePath().indexOf(Environment.DIRECTORY_DOWNLOADS);
            String exportFilePath = outFile.getAbsolutePath().substring(startIndex);
            AppLog.debug(TAG, "filepath=" + exportFilePath);

            boolean success = false;
            FileOutputStream fileOutputStream = null;
            try {
                // A false return means the file already exists. The write still goes ahead.
                if (!outFile.createNewFile()) {
                    AppLog.info(TAG, "Failed to create new file");
                }

                // Opened in append mode, so if a file with this name already exists the content is
                // added after its current text.
                fileOutputStream = new FileOutputStream(outFile, true);
                fileOutputStream.write((content).getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing a FileOutputStream a second time has no effect. This close matters when
                // write or flush throws before the close in the try block.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Success and error both report the Downloads-relative path rather than a type label.
            if (success) {
                callback.showExportSuccess(exportFilePath);
            } else {
                callback.showExportError(exportFilePath);
            }
        }
    }

    /**
     * A method to send a report to enterprise
     *
     * @param context Context object used to create the reporter
     */
    public void sendReport(Context context) {
        AppLog.info(TAG, "@sendReport");
        KeyedAppStatesReporter mKeyedAppStatesReporter = null;
        // The callback only logs. Unlisted result codes produce just the raw-value log line, and
        // nothing is retried or stored.
        KeyedAppStatesCallback mKeyedAppStatesCallback = new KeyedAppStatesCallback() {
            @Override
            public void onResult(int result, Throwable t) {
                LogHelper.logWithInt("@KeyedAppStatesCallback -> onResult: state == ", result, TAG);
                switch (result) {
                    case KeyedAppStatesCallback.STATUS_SUCCESS:
                        AppLog.info(TAG, "@KeyedAppStatesCallback -> success");
                        break;
                    case KeyedAppStatesCallback.STATUS_EXCEEDED_BUFFER_ERROR:
                    case KeyedAppStatesCallback.STATUS_UNKNOWN_ERROR:
                    case KeyedAppStatesCallback.STATUS_TRANSACTION_TOO_LARGE_ERROR:
                        if (t != null) {
                            AppLog.error(TAG, LogHelper.newMessageBuilder("@KeyedAppStatesCallback -> ").append(getErrorString(result)).append(" : exception == ").append(t.getMessage()).toString());
                        } else {
                            AppLog.error(TAG, LogHelper.newMessageBuilder("@KeyedAppStatesCallback -> ").append(getErrorString(result)).toString());
                        }
                        break;
                }
            }
        };
        try {
            // Creating the reporter, building the states and sending all sit in one try. Any
            // exception is logged, and the report is not sent.
            mKeyedAppStatesReporter = KeyedAppStatesReporter.create(context);
            Collection<KeyedAppState> keyedAppStates = generateReport();
            // generateReport always builds and returns a HashSet, so this cast holds.
            printReport((HashSet<KeyedAppState>) keyedAppStates);
            // setStatesImmediate asks the reporter to deliver the states now instead of batching
            // them. The outcome arrives later on the callback.
            mKeyedAppStatesReporter.setStatesImmediate(keyedAppStates, mKeyedAppStatesCallback);
        } catch (Exception e) {
            AppLog.error(TAG, "Sending report exception");
            e.printStackTrace();
        }
    }

    /**
     * Walks the report the same way as generateVerboseReportModelV2 but produces KeyedAppState
     * items. The main report comes first, then the cross-profile report under the same SDK and
     * transfer gate.
     */
    private Collection<KeyedAppState> generateReport() {
        AppLog.info(TAG, "@generateReport");
        HashSet<KeyedAppState> keyedAppStates = new HashSet<>();
        Report report = getReport();
        if (report != null) {
            HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
            if (categoryMap != null && categoryMap.size() > 0) {
                for (Map.Entry<String, CategoryReport> entryCategory : categoryMap.entrySet()) {
                    CategoryReport categoryReport = entryCategory.getValue();
                    if (categoryReport != null) {
                        Map<String, KeyReport> keyMap = categoryReport.getKeyMap();
                        if (keyMap != null && keyMap.size() > 0) {
                            addKeyToEnterpriseReport(keyedAppStates, keyMap);
                        }
                    }
                }
            }
        }

        if (!KpuPreferences.getInstance().isCrossProfileTransferStopped() && !ProfileParserUtils.isSdkAtLeast(30)) {
            Report crossProfileReport = getCrossProfileReport();
            if (crossProfileReport != null) {
                HashMap<String, CategoryReport> categoryMap = crossProfileReport.getCategoryMap();
                if (categoryMap != null && categoryMap.size() > 0) {
                    for (Map.Entry<String, CategoryReport> entryCategory : categoryMap.entrySet()) {
                        CategoryReport categoryReport = entryCategory.getValue();
                        if (categoryReport != null) {
                            Map<String, KeyReport> keyMap = categoryReport.getKeyMap();
                            if (keyMap != null && keyMap.size() > 0) {
                                addKeyToEnterpriseReport(keyedAppStates, keyMap);
                            }
                        }
                    }
                }
            }
        }

        return keyedAppStates;
    }

    /**
     * Returns the manifest default typed as retrieveValue stored it, or null for unknown keys and
     * for types that were not recorded.
     */
    public Object getAppRestrictionsDefaultValue(String key) {
        return appRestrictionsDefaultValueMap.get(key);
    }

    public String getTitleForApiKey(String apiKey) {
        return appRestrictionsTitleMap.get(apiKey);
    }

    /**
     * A method to debug by printing current verbose report
     */
    public void printCurrentReport() {
        String currentReport = KpuPreferences.getInstance().getReport();
        AppLog.info(TAG, "@printCurrentReport : ");
        AppLog.info(TAG, "" + currentReport);
    }

    /**
     * Logs the main report, then the cross-profile report.
     */
    public void printCurrentCompReport() {
        String currentReport = KpuPreferences.getInstance().getReport();
        AppLog.info(TAG, "@printCurrentCompReport : ");
        AppLog.info(TAG, "" + currentReport);
        LogHelper.logWithValue("", KpuPreferences.getInstance().getCrossProfileReport(), TAG);
    }

    /**
     * Synchronized on the instance like the save methods, so a reset cannot interleave with
     * saveReportWithCategory.
     */
    public synchronized void resetStatus() {
        mStatus = KPUConstants.KPU_STATUS.SUCCESS;
    }

    /**
     * Records an error for the side left waiting on the other profile's response. onDOSide true
     * selects doPoliciesIsControlled, false selects poPoliciesIsControlled. The entry is saved
     * under KPU_CATEGORY with POLICY_FAILURE, which makes the running status a failure unless it
     * is already FAILURE.
     */
    public void saveCrossProfileResponseExpired(boolean onDOSide) {
        AppLog.info(TAG, "@saveCrossProfileResponseExpired");
        Report report = ReportManager.getInstance().getReport();
        CategoryReport categoryReport = null;
        if (report != null) {
            HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
            categoryReport = categoryMap.get("KPU_CATEGORY");
        }
        // With no stored report or no KPU_CATEGORY entry, a fresh category is created, so the
        // error entry is still saved.
        if (categoryReport == null) {
            categoryReport = new CategoryReport();
        }

        String responseExpiredKey = onDOSide ? "doPoliciesIsControlled" : "poPoliciesIsControlled";
        KeyReport expiredKeyReport = new KeyReport();
        // Error severity is non-zero, so addReportToModel and addKeyToEnterpriseReport both
        // include this entry. A false policy status marks it as not visible in the UI model.
        expiredKeyReport.setReportStatus(KeyedAppState.SEVERITY_ERROR);
        expiredKeyReport.setPolicyStatus(false);
        expiredKeyReport.setMessage(ProfileParserUtils.formatBracketed(DeviceInfo.getContext().getResources().getString(R.string.error_comp_wait_report_expire), 0, null));

        categoryReport.setKeyReport(responseExpiredKey, expiredKeyReport);
        ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", categoryReport, KPUConstants.KPU_STATUS.POLICY_FAILURE);
    }

    /**
     * Same flow as saveCrossProfileResponseExpired, but the message is built by
     * LogHelper.applyFormattedMessage from a resource format with two profile titles and the
     * number 15007.
     */
    public void saveCrossProfileRetryExpired(boolean onDOSide) {
        AppLog.info(TAG, "@saveCrossProfileRetryExpired");
        Resources resources = DeviceInfo.getContext().getResources();
        Report report = ReportManager.getInstance().getReport();
        CategoryReport categoryReport = null;
        if (report != null) {
            HashMap<String, CategoryReport> categoryMap = report.getCategoryMap();
            categoryReport = categoryMap.get("KPU_CATEGORY");
        }
        if (categoryReport == null) {
            categoryReport = new CategoryReport();
        }

        String responseExpiredKey = onDOSide ? "doPoliciesIsControlled" : "poPoliciesIsControlled";
        KeyReport expiredKeyReport = new KeyReport();
        expiredKeyReport.setReportStatus(KeyedAppState.SEVERITY_ERROR);
        expiredKeyReport.setPolicyStatus(false);
        // onDOSide true gives the profile_owner_title string as the source and device_owner_title
        // as the target. false swaps them.
        String fromProfile = onDOSide ? resources.getString(R.string.profile_owner_title) : resources.getString(R.string.device_owner_title);
        String toProfile = onDOSide ? resources.getString(R.string.device_owner_title) : resources.getString(R.string.profile_owner_title);
        LogHelper.applyFormattedMessage(DeviceInfo.getContext().getResources(), R.string.error_cross_profile_retry_expire, new Object[]{fromProfile, toProfile}, 15007, null, expiredKeyReport);

        categoryReport.setKeyReport(responseExpiredKey, expiredKeyReport);
        ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", categoryReport, KPUConstants.KPU_STATUS.POLICY_FAILURE);
    }
}
