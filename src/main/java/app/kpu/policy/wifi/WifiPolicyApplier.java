/*
 * Handles the license activation result for the wifi configuration policy. On success or error it
 * removes itself from the license manager's listeners, then posts the work to the given handler.
 * That work cancels the two-minute fallback worker, saves the category report, queues a
 * five-second worker and resets the user's EULA flag to 0. On success it applies the wifi configs
 * first; on error it records a failure report instead.
 */
package app.kpu.policy.wifi;

import android.content.res.Resources;
import android.os.Handler;

import com.samsung.android.knox.kpu.agent.policy.appliers.LicenseActivationForPolicyWorker;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;
import app.kpu.policy.BasePolicyApplier;
import app.license.activation.LicenseManager;
import app.license.activation.LicenseResultListener;
import app.util.LogHelper;

import java.util.Objects;

public class WifiPolicyApplier implements LicenseResultListener {
    public final WifiPolicyApplier2 policyReporter;
    public final Handler mainHandler;
    public final int userId;

    @Override
    public void onError(ErrorParams errorParams) {
        AppLog.info("WifiPolicyApplier", "@activateLicenseForWifiConfig - onFailure");
        // Removing this instance here, before the posted work runs, keeps it out of the manager's
        // listener list once it has a result.
        LicenseManager.getInstance().listeners.remove(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A result has arrived, so the two-minute worker queued by LicenseActivationRetry
                // under this request name is no longer needed.
                KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG);
                WifiPolicyApplier2 wifiPolicyApplier2 = policyReporter;
                // Throws NullPointerException before any report is built if the applier is null.
                Objects.requireNonNull(wifiPolicyApplier2);
                AppLog.info("WifiPolicyApplier", "createWifiConfigLicenseActivationFailReport");
                KeyReport report = new KeyReport();
                Resources resources = DeviceInfo.getContext().getResources();
                wifiPolicyApplier2.applyResult(report, resources, ReportManager.getInstance().getTitleForApiKey("doDevControlWifiConfiguration"), resources.getString(R.string.device_policies_title), LogHelper.getString(R.string.error_license_activation_fail), false);
                // Stores the failure entry under the wifi configuration key so the save below
                // includes it.
                wifiPolicyApplier2.categoryReport.setKeyReport("doDevControlWifiConfiguration", report);
                ReportManager.getInstance().saveReportWithCategory(wifiPolicyApplier2.categoryName, wifiPolicyApplier2.categoryReport, wifiPolicyApplier2.status);
                // Queued under a different request name from the one cancelled above, so that
                // cancel does not remove this five-second worker.
                KpuWorkHandler.getInstance().scheduleWorkWithoutData(5000L, KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG_DELAY, LicenseActivationForPolicyWorker.class);
                policyReporter.setEulaShowFlag(DeviceInfo.getContext(), 0, userId);
            }
        });
    }

    @Override
    public void onSuccess() {
        AppLog.info("WifiPolicyApplier", "@activateLicenseForWifiConfig - onSuccess");
        LicenseManager.getInstance().listeners.remove(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG);
                // Wifi configs are applied only once activation succeeded, and the report is saved
                // after this call returns.
                WifiPolicyApplier.this.policyReporter.setWifiConfigs();
                ReportManager instance = ReportManager.getInstance();
                BasePolicyApplier basePolicyApplier = WifiPolicyApplier.this.policyReporter;
                instance.saveReportWithCategory(basePolicyApplier.categoryName, basePolicyApplier.categoryReport, basePolicyApplier.status);
                KpuWorkHandler.getInstance().scheduleWorkWithoutData(5000L, KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_WIFI_CONFIG_DELAY, LicenseActivationForPolicyWorker.class);
                WifiPolicyApplier.this.policyReporter.setEulaShowFlag(DeviceInfo.getContext(), 0, WifiPolicyApplier.this.userId);
            }
        });
    }

    /**
     * Does nothing, so the fallback worker stays queued and this listener stays registered.
     */
    @Override
    public void onCancel() {
    }

    /**
     * The handler decides which thread runs the result handling; userId selects whose EULA flag is
     * reset.
     */
    public WifiPolicyApplier(WifiPolicyApplier2 wifiPolicyApplier2, Handler handler, int userId) {
        policyReporter = wifiPolicyApplier2;
        mainHandler = handler;
        this.userId = userId;
    }
}
