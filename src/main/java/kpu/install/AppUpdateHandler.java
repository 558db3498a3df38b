/*
 * Runs an app download and install as a chain of messages on one Handler, with each step posting
 * the next: resolve a download URL for the package, download the file, check the archive's package
 * name, install it, then report. State passes between steps through the appUrl and apkPath fields,
 * while each message carries the package name in obj. Failed URL or download steps retry after 60
 * seconds from one shared budget. Any other failure posts a RESULT message whose arg1 holds a
 * negative code, and RESULT calls the AppUpdateListener.
 */
package kpu.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.os.SemSystemProperties;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.DefaultPolicyMdmUtils;
import app.policy.application.ApplicationPolicyMdmUtils;
import app.profile.parser.ProfileParserUtils;
import com.samsung.android.knox.kpu.common.KPUConstants;
import net.beldelix.NetUtils;

import java.io.File;

public class AppUpdateHandler extends Handler {
    /**
     * This retry budget is shared by the URL and download steps and is not reset between them. For
     * example, two URL retries leave one download retry, and once it reaches 0 the next failure
     * ends the run with -2.
     */
    public int retryCount = 3;

    public Context context;
    public AppUpdateListener callback;

    /**
     * Each is set by one step and read by later ones: appUrl by GET_DOWNLOAD_URL for DOWNLOAD_APP,
     * and apkPath by DOWNLOAD_APP for validation, install and deletion.
     */
    public String appUrl, apkPath;

    /**
     * Message.what values are these constants' ordinals, so reordering them changes which step a
     * message runs; GET_DOWNLOAD_URL must stay at 0 because InstallManager.startUpdate sends 0.
     */
    enum appUpdateEvent {GET_DOWNLOAD_URL, DOWNLOAD_APP, VALIDATE_PACKAGE, INSTALL_APP, RESULT};

    /**
     * Handler() with no Looper binds to the constructing thread's Looper, so every step, including
     * the blocking download and waits, runs on that thread.
     */
    public AppUpdateHandler(Context context, AppUpdateListener callback) {
        super();
        this.context = context;
        this.callback = callback;
    }

    @Override()
    public void handleMessage(Message msg) {
        AppLog.info("AppUpdateHandler", "@handleMessage");
        String pkg;

        int errorCode = -1;

        // msg.what must be a valid ordinal. A break leaves the switch only on failure and falls
        // through to sendResult, while every success or retry path returns early.
        switch (appUpdateEvent.values()[msg.what]) {
            case GET_DOWNLOAD_URL: {
                AppLog.info("AppUpdateHandler", "@handleMessage msg: GET_DOWNLOAD_URL");
                pkg = (String) msg.obj;

                if ("com.sec.enterprise.knox.cloudmdm.smdms".equals(pkg)) {
                    Context context = this.context;
                    String smdmsServerUrl = SemSystemProperties.get("persist.kpu.gslb_url", ProfileParserUtils.getDebugFlagIsNotProductShip() ? "https://stage-gslb.vendor.example" : "https://gslb.vendor.example");

                    // The lookup result is the base address; when it is null, appUrl stays null
                    // and the empty check below treats it as a failure.
                    appUrl = NetUtils.resolveEndpoint(smdmsServerUrl + "/KnoxGSLB/lookup/" + "umc-cdn");
                    if (appUrl != null) {
                        appUrl += "/latest";
                        String productCode = SemSystemProperties.get("ro.build.type");
                        AppLog.debug("NetUtils", "Build type =" + productCode);
                        // A user build gets "/latest" alone, or "/latest_M" on a lite device. Any
                        // other build type is appended, so an eng build gives "/latest_eng", and
                        // with no build type only "/latest" is added.
                        if (productCode != null) {
                            if (productCode.equals("user")) {
                                if (ProfileParserUtils.isSepLite(context, false)) {
                                    appUrl = appUrl + "_M";
                                }
                            } else {
                                productCode = "_" + productCode;
                                appUrl = appUrl + productCode;
                            }
                        }
                    }

                } else if ("com.samsung.android.knox.efota".equals(pkg) || "com.samsung.android.knox.core.efota".equals(pkg)) {
                    String smdmsServerUrl = SemSystemProperties.get("persist.kpu.gslb_url", ProfileParserUtils.getDebugFlagIsNotProductShip() ? "https://stage-gslb.vendor.example" : "https://gslb.vendor.example");

                    String url = NetUtils.resolveEndpoint(smdmsServerUrl + "/KnoxGSLB/lookup/" + "umc-cdn");

                    String efotaUrl = "";
                    if (!TextUtils.isEmpty(url)) {
                        boolean isLiteDevice = ProfileParserUtils.isSepLite(DeviceInfo.getContext(), false);
                        efotaUrl = url + (isLiteDevice ? "/kfm/KnoxEfota_Core.apk" : "/kfm/KnoxEfota.apk");
                    }
                    appUrl = efotaUrl;
                }

                // For a package matching neither branch, appUrl keeps its previous value, which is
                // null on a fresh handler, so the step fails.
                if (TextUtils.isEmpty(appUrl)) {
                    AppLog.error("AppUpdateHandler", "Download URL failure");
                    if (retryCount > 0) {
                        retryCount--;
                        // Retries the same step with the same package after 60 seconds instead of
                        // failing at once.
                        sendMessageDelayed(Message.obtain(AppUpdateHandler.this, appUpdateEvent.GET_DOWNLOAD_URL.ordinal(), pkg), 60000L);
                        return;
                    }
                    errorCode = -2;
                } else {
                    sendStep(appUpdateEvent.DOWNLOAD_APP, pkg);
                    return;
                }
                break;
            }
            case DOWNLOAD_APP: {
                AppLog.info("AppUpdateHandler", "@handleMessage msg: DOWNLOAD_APP");
                pkg = (String) msg.obj;
                AppLog.info("NetUtils", "downloadApp  url: " + appUrl);
                String downloadedPath = "";
                try {
                    // Any exception is swallowed, leaving downloadedPath empty so the failure path
                    // below handles it like an empty result.
                    downloadedPath = NetUtils.downloadFile(appUrl, "app_download.apk");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                apkPath = downloadedPath;
                if (!TextUtils.isEmpty(apkPath)) {
                    sendStep(appUpdateEvent.VALIDATE_PACKAGE, pkg);
                    return;
                } else {
                    if (retryCount > 0) {
                        AppLog.error("AppUpdateHandler", "Download app failure, retrying again" + retryCount);
                        retryCount--;
                        sendMessageDelayed(Message.obtain(AppUpdateHandler.this, appUpdateEvent.DOWNLOAD_APP.ordinal(), pkg), 60000L);
                        return;
                    }
                }
                AppLog.error("AppUpdateHandler", "Download app failure");
                errorCode = -2;
                break;
            }
            case VALIDATE_PACKAGE: {
                pkg = (String) msg.obj;
                // Compares the archive's declared package name with the requested one, so a wrong
                // or unreadable file fails with -3 before any install attempt.
                PackageInfo pInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
                if (pInfo != null && pInfo.packageName != null && pInfo.packageName.equals(pkg)) {
                    sendStep(appUpdateEvent.INSTALL_APP, pkg);
                    return;
                }
                AppLog.error("AppUpdateHandler", "Package name validation failure");
                errorCode = -3;
                break;
            }
            case INSTALL_APP: {
                AppLog.info("AppUpdateHandler", "@handleMessage msg: INSTALL_APP");
                pkg = (String) msg.obj;

                // The variable is never opened, so each block(3000) below waits the full 3000 ms
                // before moving on.
                ConditionVariable cond = new ConditionVariable(false);

                DefaultPolicyMdmUtils defaultPolicyUtils = null;

                // Delegation is switched off around the install only on API 28 or newer, in
                // device-owner mode, for the two packages above. Otherwise defaultPolicyUtils
                // stays null, which is why both later uses are guarded by this flag.
                boolean needEfotaDelegation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) &&
                        ("com.samsung.android.knox.efota".equals(pkg) || "com.samsung.android.knox.core.efota".equals(pkg));

                if (needEfotaDelegation) {
                    defaultPolicyUtils = new DefaultPolicyMdmUtils(context);
                    defaultPolicyUtils.setKnoxDelegation(false);
                    cond.block(3000L);
                }

                // Profile-owner mode on an organization-owned managed profile gives WPCOD_POLICY,
                // other profile-owner mode gives PO_POLICY, and everything else gives DO_POLICY.
                KPUConstants.POLICY_TARGET_MODE policyTarget = DeviceInfo.isOrganizationOwnedManagedProfile() && (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) ?
                        KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY : (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO ?
                        KPUConstants.POLICY_TARGET_MODE.PO_POLICY : KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                ApplicationPolicyMdmUtils appPolicyUtils = new ApplicationPolicyMdmUtils(policyTarget);
                boolean isInstalled = false;
                try {
                    // An exception is logged and counted as not installed, so it ends with -1 just
                    // like a false return.
                    isInstalled = appPolicyUtils.policy.installApplication(apkPath, false);
                } catch (Exception e) {
                    AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                }

                // Runs whether or not the install succeeded, so delegation is turned back on
                // before either outcome is reported.
                if (needEfotaDelegation) {
                    defaultPolicyUtils.setKnoxDelegation(true);
                    cond.block(3000L);
                }

                if (isInstalled) {
                    // Once installed successfully, the downloaded apk file is deleted
                    String path = apkPath;
                    AppLog.debug("Utils", "utils remove file " + path);
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    } else {
                        AppLog.debug("Utils", "file does not exist !");
                    }
                    // Obtained without arg1, which defaults to 0, so RESULT reports success.
                    sendMessage(Message.obtain(AppUpdateHandler.this, appUpdateEvent.RESULT.ordinal()));
                    return;
                }
                AppLog.error("AppUpdateHandler", "Installation failure");
                errorCode = -1;
                break;
            }
            case RESULT: {
                // arg1 of 0 means success; the failure codes are -1 for install, -2 for URL or
                // download, and -3 for package validation.
                if (msg.arg1 == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(msg.arg1);
                }
                return;
            }
        }

        // Reached only through a break, so the failing step has set errorCode.
        sendResult(errorCode);
    }

    /**
     * Posts RESULT with the code in arg1, which is handled on a later pass through handleMessage.
     */
    public final void sendResult(int result) {
        sendMessage(Message.obtain(AppUpdateHandler.this, appUpdateEvent.RESULT.ordinal(), result, 0));
    }

    /**
     * Posts the next step immediately with the package name as obj, which each step reads back.
     */
    public final void sendStep(appUpdateEvent step, Object pkg) {
        sendMessage(Message.obtain(AppUpdateHandler.this, step.ordinal(), pkg));
    }
}
