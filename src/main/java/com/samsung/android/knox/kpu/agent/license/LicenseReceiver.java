/*
 * Receives license status broadcasts and logs the status, error code and result type with readable
 * names. It then forwards the error code to LicenseManager.notifyActivation. errorCodeName is a
 * pure lookup from integer codes to constant names, and in this file it is used only for logging.
 */
package com.samsung.android.knox.kpu.agent.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.license.activation.LicenseManager;
import app.common.AppLog;

/**
 * Broadcast receiver used to receive updates from the Knox license service
 */
public class LicenseReceiver extends BroadcastReceiver {

    private static final String TAG = LicenseReceiver.class.getSimpleName();

    /**
     * Error codes, status codes and result types share one switch, and no value repeats, so each
     * input maps to one name. For example, 701 gives ERROR_LICENSE_EXPIRED and 2 gives
     * STATUS_DEVICE_NOT_SUPPORTED. Any unlisted code returns an empty string, so the log shows a
     * blank name instead of failing.
     */
    public static String errorCodeName(int errorCode) {
        switch (errorCode) {
            // Error Codes
            case 0:
                return "ERROR_NONE";
            case 102:
                return "ERROR_UNKNOWN";
            case 301:
                return "ERROR_INTERNAL";
            case 101:
                return "ERROR_NULL_PARAMS";
            case 201:
                return "ERROR_INVALID_LICENSE";
            case 203:
                return "ERROR_LICENSE_TERMINATED";
            case 204:
                return "ERROR_INVALID_PACKAGE_NAME";
            case 205:
                return "ERROR_NOT_CURRENT_DATE";
            case 206:
                return "ERROR_SIGNATURE_MISMATCH";
            case 207:
                return "ERROR_VERSION_CODE_MISMATCH";
            case 501:
                return "ERROR_NETWORK_DISCONNECTED";
            case 502:
                return "ERROR_NETWORK_GENERAL";
            case 601:
                return "ERROR_USER_DISAGREES_LICENSE_AGREEMENT";
            case 401:
                return "ERROR_INTERNAL_SERVER";
            case 700:
                return "ERROR_LICENSE_DEACTIVATED";
            case 701:
                return "ERROR_LICENSE_EXPIRED";
            case 702:
                return "ERROR_LICENSE_QUANTITY_EXHAUSTED";
            case 703:
                return "ERROR_LICENSE_ACTIVATION_NOT_FOUND";
            // Status codes
            case 2:
                return "STATUS_DEVICE_NOT_SUPPORTED";
            case 1:
                return "STATUS_NOT_ATTESTED";
            case 3:
                return "STATUS_UNKNOWN_ERROR";
            case 800:
                return "LICENSE_RESULT_TYPE_ACTIVATION";
            case 801:
                return "LICENSE_RESULT_TYPE_VALIDATION";
            case 802:
                return "LICENSE_RESULT_TYPE_DEACTIVATION";
            default:
                return "";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug(TAG, "@onReceive - action : " + action);
        // Only the license status action is handled; a null or different action returns before
        // LicenseManager is notified.
        if (action == null || !action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) return;

        String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
        // Missing extras fall back to error code 0 (ERROR_NONE) and result type 801
        // (LICENSE_RESULT_TYPE_VALIDATION). A broadcast without them is therefore forwarded as
        // code 0.
        int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0);
        int licenseResultType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 801);

        AppLog.debug(TAG, "@onReceive[KnoxEnterpriseLicenseManager] -> status : " + status);
        AppLog.debug(TAG, "@onReceive[KnoxEnterpriseLicenseManager] -> errorCode : " + errorCodeName(errorCode));
        // The result type is only logged and has no effect on what is passed to LicenseManager.
        AppLog.debug(TAG, "@onReceive[KnoxEnterpriseLicenseManager] -> licenseResultType : " + errorCodeName(licenseResultType));

        // notifyActivation result
        LicenseManager.getInstance().notifyActivation(errorCode);
    }
}
