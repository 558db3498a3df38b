/*
 * Re-applies the device-owner VPN policy after app separation activates. It loads the current and
 * the re-apply configurations and takes the previous device-owner policy from the second and the
 * new one from the first. It runs the VPN applier in device-owner mode only when the VPN app
 * control type permits it. Any throwable makes the work request ask to be retried.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.appsep;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.common.AppLog;
import com.samsung.android.knox.kpu.agent.policy.appliers.knoxvpn.VpnPolicyApplier;
import app.policy.util.PolicyUtils;

import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

/*
    Re-applies the device owner VPN policy.
 */
public class AppSeparationVpnRetryWorker extends Worker {

    private static final String TAG = "AppSeparationReportWorker";

    public AppSeparationVpnRetryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        AppLog.info(TAG, "@AppSeperationVpnRetryWorker >> doWork() ");

        synchronized (this) {
            AppLog.info(TAG, "@reapplyVpn");
            try {
                KPUConfigurations currentConfig = PolicyUtils.loadCurrentConfigurations();
                // The re-apply configuration supplies the old side of the comparison passed to
                // onResult.
                KPUConfigurations fallbackConfig = PolicyUtils.loadReapplyConfigurations();

                // When there is no re-apply configuration or it has no device-owner policy, an
                // empty policy stands in as the old state.
                DeviceOwnerPolicy oldDoConfig = ((fallbackConfig != null) && (fallbackConfig.getDoPolicy() != null)) ?
                        fallbackConfig.getDoPolicy() :
                        new DeviceOwnerPolicy();

                // The new policy is used only when the current device-owner policy exists and is
                // enabled; otherwise an empty policy is used.
                DeviceOwnerPolicy newDoConfig = ((currentConfig != null) && (currentConfig.getDoPolicy() != null) && currentConfig.getDoPolicy().getEnabled()) ?
                        currentConfig.getDoPolicy() :
                        new DeviceOwnerPolicy();

                DeviceOwnerPolicy doPolicy = ((currentConfig != null) && (currentConfig.getDoPolicy() != null) && currentConfig.getDoPolicy().getEnabled()) ?
                        currentConfig.getDoPolicy() :
                        new DeviceOwnerPolicy();

                // A disabled or absent VPN policy becomes an empty VpnPolicy.
                VpnPolicy vpnPolicy = ((doPolicy.getVpnPolicy() != null) && doPolicy.getVpnPolicy().isPolicyEnabled()) ?
                        doPolicy.getVpnPolicy() :
                        new VpnPolicy();

                // Without app control, nothing is applied and the worker still reports success.
                if (vpnPolicy.getVpnAppControl() != null) {
                    boolean proceed = false;
                    // Types "0" and "1" always proceed. Type "2" proceeds only with a non-empty
                    // per-app profile-owner list. Any other value leaves proceed false. A null
                    // type makes the string switch throw NullPointerException, which the catch
                    // below turns into a retry.
                    switch (vpnPolicy.getVpnAppControl().getVpnType()) {
                        case "0":
                        case "1":
                            proceed = true;
                            break;
                        case "2":
                            proceed = !TextUtils.isEmpty(vpnPolicy.getVpnAppControl().getPerAppPOApps());
                            break;
                    }
                    if (proceed) {
                        VpnPolicyApplier vpnPolicyApplier = new VpnPolicyApplier();
                        // The mode is set before onResult so the applier works against the
                        // device-owner target.
                        vpnPolicyApplier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        vpnPolicyApplier.onResult(newDoConfig, oldDoConfig);
                        // This runs after onResult, so the profile package changes follow the
                        // newly applied policy.
                        vpnPolicyApplier.addRemovePackagesToExistingProfile();
                    }
                }
            } catch (Throwable e) {
                AppLog.info(TAG, "@reapplyVpn - exception : " + e.getMessage());
                e.printStackTrace();
                // Retrying lets WorkManager run the worker again later with its backoff, instead
                // of dropping the reapply.
                return ListenableWorker.Result.retry();
            }
        }

        return new ListenableWorker.Result.Success();
    }
}
