/*
 * Runs the device's start-up work when a boot broadcast arrives. A full boot first cancels all
 * scheduled work and sets the audit log boot-reset flag. On API level R and below, it may then
 * switch forced auto start-up back on. After that the path splits. An organization-owned managed
 * profile on the owner user only gets admin-migration work. Any other setup starts the policy
 * services and, for an active admin with a usable policy source, schedules the KSP start worker. A
 * locked boot only starts the battery optimization service.
 */
package com.samsung.android.knox.kpu.agent.reboot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserHandle;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;
import app.kpu.policy.MdmUtils;
import auditlog.policy.AuditLogHelper;
import app.kpu.policy.settings.applier.SettingsPolicyMdmUtils;
import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.AdminMigrationWorker;
import com.samsung.android.knox.kpu.agent.flow.StartKspWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * Broadcast Receiver class to handle the boot completed and locked boot completed events.
 */

public class BootUpReceiver extends BroadcastReceiver {

    /**
     * State value from getForceAutoStartUpState that the code treats as auto start-up switched
     * off; only this value leads on to the stored-preference check below.
     */
    private static final int FORCE_AUTO_START_UP_DISABLE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent or any other action matches neither branch, so the receiver does nothing.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AppLog.debug("BootUpReceiver", "@onReceive - device rebooted!");
            //Cancel previously scheduled works
            KpuWorkHandler.getInstance().cancelAllWorks();
            // The flag is set before the profile checks, so it is still set when the method
            // returns early further down.
            AuditLogHelper.setBootResetEnabled(true);
            // The forced auto start-up check runs only up to API level 30 (R).
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                SettingsPolicyMdmUtils settingsPolicyMdmUtils = new SettingsPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                int forceAutoStartUpStatus;
                // -2000 is used when the state cannot be read
                try {
                    AppLog.debug("SettingsPolicyMDMUtils", "@getForceAutoStartUpState");
                    forceAutoStartUpStatus = settingsPolicyMdmUtils.settingsManager.getForceAutoStartUpState();
                } catch (NoSuchMethodError e) {
                    // A missing method on the settings manager and any other failure both yield
                    // -2000; that is not 0, so the re-enable step is skipped.
                    AppLog.errorWithException("SettingsPolicyMDMUtils", e.getMessage(), e);
                    forceAutoStartUpStatus = -2000;
                } catch (Throwable e) {
                    AppLog.errorWithException("SettingsPolicyMDMUtils", e.getMessage(), e);
                    forceAutoStartUpStatus = -2000;
                }
                if(forceAutoStartUpStatus == FORCE_AUTO_START_UP_DISABLE) {
                    // The preference is read through device-protected storage, which Android makes
                    // readable before the user unlocks.
                    Context deContext = DeviceInfo.getContext().createDeviceProtectedStorageContext();
                    SharedPreferences settingsPrefs = deContext.getSharedPreferences(
                            "SettingsPreferences", 0);
                    boolean forceAutoStartUpEnabled = settingsPrefs.getBoolean(
                            "FORCE_AUTO_STARTUP_ENABLE_KEY", false);
                    // Example: with a read state of 0 and FORCE_AUTO_STARTUP_ENABLE_KEY set to
                    // true, setForceAutoStartUp(1) is called; if the key is absent it defaults to
                    // false and nothing changes.
                    if(forceAutoStartUpEnabled) {
                        settingsPolicyMdmUtils.setForceAutoStartUp(1);
                    } // else do not re-enable AutoStartUp
                }

            }
            // This branch schedules only migration work, 1000 ms later, and skips policy start-up
            // entirely; the work is admin deactivation while the admin is active, otherwise the
            // owner uninstall.
            if (DeviceInfo.isOrganizationOwnedManagedProfile() && UserHandle.myUserId() == UserHandle.USER_OWNER) {
                // In DO, Current profile is Owner profile.
                // If admin is still active, deactivate it. Otherwise only the
                // uninstall request for the Owner profile is triggered.
                if (MdmUtils.isAdminActive2(context.getApplicationContext()))
                    KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L, KPUConstants.WORK_REQUEST.ADMIN_DEACTIVATION, AdminMigrationWorker.class);
                else
                    KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L, KPUConstants.WORK_REQUEST.APP_UNINSTALL_DO, AdminMigrationWorker.class);
            } else {
                // Policy services start whether or not an admin is active; only the KSP scheduling
                // below needs an active admin.
                PolicyUtils.startPolicyApplicationServices();
                if (MdmUtils.isAdminActive2(context.getApplicationContext())) {
                    KPUConstants.POLICY_SOURCE policySource = KpuPreferences.getInstance().getPolicySource();
                    // An unknown or cross-profile source returns here, before the license flag
                    // reset and the KSP work are reached.
                    if (policySource == KPUConstants.POLICY_SOURCE.CROSS_PROFILE || policySource == KPUConstants.POLICY_SOURCE.UNKNOWN) {
                        AppLog.debug("BootUpReceiver", "@onReceive - Ignore because source is not set or it is cross-profile. Ignoring..");
                        return;
                    }

                    // A license activation flag still set after the reboot is cleared before the
                    // KSP worker is scheduled 120000 ms (two minutes) later.
                    if (KpuPreferences.getInstance().isLicenseActivationStarted()) {
                        AppLog.debug("BootUpReceiver", "Resetting license activation flag");
                        KpuPreferences.getInstance().setLicenseActivationStarted(false);
                    }

                    // Start KSP handler to fire policy events
                    KpuWorkHandler.getInstance().scheduleWorkWithoutData(
                            120000L,
                            KPUConstants.WORK_REQUEST.START_KSP_REBOOT, StartKspWorker.class);
                }
            }
        } else if (intent != null && Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())){
            // The locked boot broadcast arrives before user unlock; the rest of the work waits for
            // ACTION_BOOT_COMPLETED.
            AppLog.debug("BootUpReceiver", "@onReceive - device locked rebooted!");
            PolicyUtils.startBatteryOptimizationService();
        }
    }
}
