package com.samsung.android.knox.kpu.agent.report;

import app.common.AppLog;
import net.beldelix.JsonUtils;
import com.google.gson.JsonSyntaxException;

import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains the util methods for report related operations.
 */

public class ReportUtils {

    private static final String TAG = "ReportUtils";
    /**
     * Matched as substrings of the lowercased message. For example, "not support" also matches
     * "Not Supported".
     */
    private static final String REPORT_FILTER_NEGATIVE_WORDING_ERROR = "error";
    private static final String REPORT_FILTER_NEGATIVE_WORDING_FAIL = "fail";
    private static final String REPORT_FILTER_NEGATIVE_WORDING_MISSING = "missing";
    private static final String REPORT_FILTER_NEGATIVE_WORDING_NOT_PROCESS = "not processed";
    private static final String REPORT_FILTER_NEGATIVE_WORDING_NOT_SUPPORT = "not support";

    /**
     * Return a JSON formatted report string.
     *
     * @return - Json Report String.
     */
    public static String generateFilteredReport(Report report) {
        AppLog.debug(TAG, "@generateFilteredReport()");
        try {
            HashMap<String, CategoryReport> categoryReportMap = report.getCategoryMap();

            if (categoryReportMap != null && categoryReportMap.size() > 0) {
                for (Map.Entry<String, CategoryReport> catObj : categoryReportMap.entrySet()) {
                    CategoryReport catReport = catObj.getValue();
                    if (catReport != null) {
                        Map<String, KeyReport> keyMap = catReport.getKeyMap();
                        if (keyMap != null && keyMap.size() > 0) {
                            filterReport(keyMap);
                        }

                    }
                }
            }
            return JsonUtils.GSON.toJson(report);
        } catch (JsonSyntaxException e) {
            AppLog.errorWithException(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Parses the KSP configuration JSON and serializes it again with the model filter factories registered.
     *
     * @param kspJsonResponse - Original KSP response or configuration JSON.
     * @return Filtered JSON, an empty string if nothing was parsed, or null on error.
     */
    public static String maskKspConfigForKAI(String kspJsonResponse) {
        KPUConfigurations kpuConfigurations = null;
        String filteredJson = null;
        try {
            kpuConfigurations = JsonUtils.GSON.fromJson(kspJsonResponse, KPUConfigurations.class);
            if (kpuConfigurations != null) {
                filteredJson = JsonUtils.FILTERED_GSON.toJson(kpuConfigurations);
            } else {
                filteredJson = "";
            }
        } catch (Throwable e) {
            AppLog.error(TAG, e.getMessage());
        }

        return filteredJson;
    }

    /**
     * Checks if there is any failure report on policy after receiving reports from all reapplied policies.
     *
     * @param categoryReports Failure report on policy to be applied.
     * @return status Status of failure policy existance
     */
    public static boolean checkIfFailureStillExistAfterReapply(HashMap<String, CategoryReport> categoryReports) {
        // Null or empty input gives false.
        AppLog.debug(TAG, "@checkIfFailureStillExistAfterReapply()");
        boolean failureStillExist = false;
        try {
            if (categoryReports != null) {
                if (categoryReports.size() > 0) {
                    for (Map.Entry<String, CategoryReport> catObj : categoryReports.entrySet()) {
                        CategoryReport catReport = catObj.getValue();
                        if (catReport != null) {
                            Map<String, KeyReport> keyMap = catReport.getKeyMap();
                            if (keyMap != null && keyMap.size() > 0) {
                                // The |= keeps the result true once any category has a status 2
                                // entry.
                                failureStillExist |= checkFailureReport(keyMap);
                            }

                        }
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            AppLog.errorWithException(TAG, e.getMessage(), e);
        }
        return failureStillExist;
    }

    /**
     * Checks the key map for any policies which reported as failure.
     *
     * @param keyMap REport status map for particular sms key.
     * @return status True if any failure report present on the sub-policy otherwise false.
     */
    private static boolean checkFailureReport(Map<String, KeyReport> keyMap) {
        AppLog.debug(TAG, "@checkFailureReport");
        boolean status = false;
        for (Map.Entry<String, KeyReport> keyObj : keyMap.entrySet()) {
            KeyReport keyReport = keyObj.getValue();
            // report status 2 marks a failure
            if (keyReport != null && keyReport.getReportStatus() == 2) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * Removes the policies applied with success (report status 0) from the report and clears
     * the messages that carry no failure information.
     */
    private static void filterReport(Map<String, KeyReport> keyMap) {
        AppLog.debug(TAG, "@filterReport");
        Iterator<Map.Entry<String, KeyReport>> keysIt = keyMap.entrySet().iterator();
        while (keysIt.hasNext()) {
            Map.Entry<String, KeyReport> keyObj = keysIt.next();
            KeyReport keyReport = keyObj.getValue();
            // Removing through the iterator keeps the loop valid while the map shrinks.
            if (keyReport != null && keyReport.getReportStatus() == 0) {
                keysIt.remove();
            } else if (keyReport != null && keyReport.getReportStatus() != 2) {
                String message = keyReport.getMessage().toLowerCase();
                //we need to send the report to KSP if message is FAILURE or ERROR,
                // NOT SUPPORT/MISSING/NOT PROCESS message. and policy status = FALSE
                if (keyReport.getReportStatus() == 1
                        && (message.contains(REPORT_FILTER_NEGATIVE_WORDING_ERROR)
                        || message.contains(REPORT_FILTER_NEGATIVE_WORDING_FAIL)
                        || message.contains(REPORT_FILTER_NEGATIVE_WORDING_NOT_SUPPORT)
                        || message.contains(REPORT_FILTER_NEGATIVE_WORDING_MISSING)
                        || message.contains(REPORT_FILTER_NEGATIVE_WORDING_NOT_PROCESS)
                        || !keyReport.getPolicyStatus())) {
                } else {
                    keyReport.setMessage(null);
                }
            }
        }
    }
}
