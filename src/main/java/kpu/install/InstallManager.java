/*
 * Starts app updates and checks an installed package's version. startUpdate builds a fresh
 * AppUpdateHandler with the stored listener and posts its first step, so results arrive through
 * that listener. isUpToDate compares a version number read from application meta-data.
 * installExistingKes installs the package by name under the PO_POLICY target.
 */
package kpu.install;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.common.AppLog;
import app.policy.application.ApplicationPolicyMdmUtils;
import com.samsung.android.knox.kpu.common.KPUConstants;

public class InstallManager {

    public AppUpdateListener callback;
    /**
     * Holds the AppUpdateHandler created by the most recent startUpdate call.
     */
    public Handler handler;

    public InstallManager(AppUpdateListener cb) {
        callback = cb;
    }

    // The listener given to the constructor is the one startUpdate hands to AppUpdateHandler, which reports the result to it.
    public void registerInstallListener() {
        AppLog.info("InstallManager", "@registerInstallListener");
    }

    public void startUpdate(Context context, String pkg) {
        Handler handler = new AppUpdateHandler(context, callback);
        this.handler = handler;
        // what 0 is the GET_DOWNLOAD_URL ordinal, and the package name goes in obj, as every step
        // expects.
        handler.sendMessage(Message.obtain(handler, 0, pkg));
    }

    public boolean isUpToDate(Context context, int expectedKesVersion) {
        int installedKesVersion = 0;

        // Missing meta-data or any exception, such as the package not being installed, leaves the
        // version at 0, so the check then passes only when expectedKesVersion is 0 or less.
        try {
            PackageManager pm = context.getPackageManager();
            Bundle metaData = pm.getApplicationInfo("com.sec.enterprise.knox.cloudmdm.smdms", PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                installedKesVersion = metaData.getInt("com.sec.enterprise.knox.cloudmdm.smdms.version.AGENT_SERVICE_VERSION", 0);
            }
        } catch (Exception e) {
            AppLog.error("InstallManager", e.getMessage());
        }

        AppLog.info("InstallManager", "Current KES service version" + installedKesVersion);
        // Equal counts as up to date: installed 5 against expected 5 returns true, while installed
        // 4 returns false.
        if (installedKesVersion >= expectedKesVersion) {
            AppLog.info("InstallManager", "No Update needed");
            return true;
        }
        AppLog.info("InstallManager", "Update needed");
        return false;
    }

    public boolean installExistingKes() {
        AppLog.info("InstallManager", " Installing existing KES");
        KPUConstants.POLICY_TARGET_MODE policyTarget = KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
        ApplicationPolicyMdmUtils appPolicyUtils = new ApplicationPolicyMdmUtils(policyTarget);
        return appPolicyUtils.installPackage("com.sec.enterprise.knox.cloudmdm.smdms");
    }
}
