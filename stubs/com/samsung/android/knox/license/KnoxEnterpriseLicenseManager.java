// Stand-in for the device's KnoxEnterpriseLicenseManager. It always refuses: activateLicense answers
// later, as a licence server that refuses would, with the KNOX_LICENSE_STATUS broadcast to the
// caller's own package carrying status "fail", an error code (101 null parameters, else 201 invalid
// licence) and result type 800 (activation). No licence is ever active, so no service is available.
// The packages activation was requested for are recorded in activationRequests.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.samsung.android.knox.DeviceState;

import java.util.ArrayList;
import java.util.List;

public class KnoxEnterpriseLicenseManager {
    private static KnoxEnterpriseLicenseManager instance;

    private final Context context;
    public final List<String> activationRequests = new ArrayList<>();

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static synchronized KnoxEnterpriseLicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new KnoxEnterpriseLicenseManager(context);
        }
        return instance;
    }

    public void activateLicense(String licenseKey, String packageName) {
        activationRequests.add(packageName);
        int errorCode = TextUtils.isEmpty(licenseKey) || TextUtils.isEmpty(packageName) ? 101 : 201;
        DeviceState.sendLater(context, new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail")
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", errorCode)
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 800));
    }

    public boolean isServiceAvailable(String licenseKey, String serviceName) {
        return false;
    }
}
