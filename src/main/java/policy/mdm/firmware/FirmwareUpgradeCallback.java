/*
 * Receives the outcome of the KFM client update that FirmwareUpgradePolicyApplier.onFinish starts,
 * then launches or defers the KFM activity and completes the pending install-launch-client report
 * on the owning applier.
 */
package policy.mdm.firmware;

import app.common.AppLog;
import app.kpu.storage.KpuPreferences;

import com.samsung.android.knox.kpu.agent.report.DelayedPoliciesTracker;
import com.samsung.android.knox.kpu.common.KPUConstants;

import kpu.install.AppUpdateListener;

public class FirmwareUpgradeCallback implements AppUpdateListener
{
    public final FirmwareUpgradePolicyApplier owner;

    public FirmwareUpgradeCallback(FirmwareUpgradePolicyApplier parent)
    {
        owner = parent;
    }

    @Override
    public void onSuccess()
    {
        KPUConstants.POLICY_SOURCE policySource = KpuPreferences.getInstance().getPolicySource();
        // The activity starts now only in WPCOD mode, or in DO mode when the policy source is
        // FRAMEWORK or KES_PCT. Otherwise an EFOTA_LAUNCH_CLIENT event is added to
        // DelayedPoliciesTracker.
        if (owner.targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY
                || (owner.targetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY
                        && (policySource == KPUConstants.POLICY_SOURCE.FRAMEWORK || policySource == KPUConstants.POLICY_SOURCE.KES_PCT)))
        {
            AppLog.debug("FirmwareUpgradePolicyApplier", "KSP will start KFM activity ");
            owner.startKfmActivity();
        }
        else
        {
            AppLog.debug("FirmwareUpgradePolicyApplier", "KSP delay start KFM activity ");
            DelayedPoliciesTracker.addCallBackEventName(KPUConstants.DELAY_APPLIED_POLICY.EFOTA_LAUNCH_CLIENT.name());
        }
        // Success is reported whatever startKfmActivity returns, since its result is not checked.
        FirmwareUpgradePolicyApplier.reportFotaInstallLaunchClient(owner, true);
    }

    @Override
    public void onError(final int error)
    {
        AppLog.debug("FirmwareUpgradePolicyApplier", "KFM download fail");
        // The error code is not used; any failure is reported as a plain policy failure.
        FirmwareUpgradePolicyApplier.reportFotaInstallLaunchClient(owner, false);
    }
}
