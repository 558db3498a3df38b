/*
 * Applies the firmware-upgrade category of a policy. onResult extracts the owner and WPC firmware
 * policies and hands them to generateDecisionMapping; onFinish then drives FirmwareUpgradeMdmUtils
 * for auto update, OTA and recovery mode and records one KeyReport per key in categoryReport. The
 * install-launch-client key can instead start an asynchronous KFM client update through
 * AppUpdateHandler, which FirmwareUpgradeCallback finishes through reportFotaInstallLaunchClient.
 * status is shared state: a failed key sets it to POLICY_FAILURE, and every save passes it along.
 * onFinish builds its MDM wrapper from the targetMode that setPolicyTargetMode stores.
 */
package policy.mdm.firmware;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import app.common.AppLog;
import app.common.DeviceInfo;
import net.beldelix.JsonUtils;
import app.kpu.policy.BasePolicyApplier;
import app.kpu.storage.KpuPreferences;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.firmware.FirmwareUpgradePolicy;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import kpu.install.AppUpdateHandler;

public class FirmwareUpgradePolicyApplier extends BasePolicyApplier
{
	/**
	 * Supplies the values that each apply operation in onFinish reads. wpcFirmwarePolicy is only
	 * passed on to generateDecisionMapping.
	 */
	public FirmwareUpgradePolicy ownerFirmwarePolicy = null;
	public FirmwareUpgradePolicy wpcFirmwarePolicy = null;
	/**
	 * Created in onFinish, or on demand by startKfmActivity while it is still null.
	 */
	public FirmwareUpgradeMdmUtils mdmUtils;

	public FirmwareUpgradePolicyApplier()
	{
		// Every saved report is keyed by this category name. KNOX_RESTRICTION_MGMT is also the
		// permission named in the missing-permission report that onFinish writes.
		categoryName = "FIRMWAREUPGRADE_CATEGORY";
		initializeReport();
		requiredPermissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
	}

	@Override
	public void setPolicyTargetMode(final KPUConstants.POLICY_TARGET_MODE targetMode)
	{
		this.targetMode = targetMode;

		// The four API keys are registered only in DO or WPCOD mode; onFinish reads the operation
		// for exactly these keys.
		if (isDoOrWpcodMode())
		{
			apiNames.add("doFotaUpdateAutoUpdate");
			apiNames.add("doFotaUpdateRecoveryMode");
			apiNames.add("doFotaUpdateOTA");
			apiNames.add("doFotaUpdateInstallLaunchClient");
		}
	}

	@Override
	public void onResult(Object ownerPolicy, Object wpcPolicy)
	{
		AppLog.debug("FirmwareUpgradePolicyApplier", "@setPolicyData");
		// Reset first, so a policy absent from this call does not linger from an earlier one.
		ownerFirmwarePolicy = null;
		wpcFirmwarePolicy = null;

		if (ownerPolicy != null)
		{
			BaseOwnerPolicy policyJson = (BaseOwnerPolicy) ownerPolicy;
			ownerFirmwarePolicy = policyJson.getFirmwareUpgradePolicy();
		}

		if (wpcPolicy != null)
		{
			BaseOwnerPolicy policyJson = (BaseOwnerPolicy) wpcPolicy;
			wpcFirmwarePolicy = policyJson.getFirmwareUpgradePolicy();
		}

		generateDecisionMapping(ownerFirmwarePolicy, wpcFirmwarePolicy, categoryReport);

		// Only the missing-permission branch of onFinish writes a doFotaUpdate key. It is dropped
		// here and the report saved again, so a new pass does not keep a stale permission error.
		if (categoryReport.getKeyReport("doFotaUpdate") != null)
		{
			categoryReport.removeKeyFromReport("doFotaUpdate");
			ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
		}
		AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "setPolicyData", "set");
	}

	@Override
	public void onFinish()
	{
		AppLog.debug("FirmwareUpgradePolicyApplier", "@apply");
		KPUConstants.OPERATION apiOperation;

		// A fresh wrapper is built on each apply pass, so the current targetMode selects the
		// parent managers or its own.
		mdmUtils = new FirmwareUpgradeMdmUtils(targetMode);
		if (checkOwnerPermissions())
		{
			// Auto update and OTA also need the advanced restriction permission. Without it those
			// two keys are not touched this pass, while recovery mode and install-launch-client
			// still run.
			if (hasPermission("com.samsung.android.knox.permission.KNOX_ADVANCED_RESTRICTION"))
			{
				apiOperation = operations.get("doFotaUpdateAutoUpdate");
				KeyReport keyReport = new KeyReport();
				Resources resources = DeviceInfo.getContext().getResources();
				String title = ReportManager.getInstance().getTitleForApiKey("doFotaUpdateAutoUpdate");
				String policyTitle = resources.getString(R.string.device_policies_title);

				// Operation ordinals: 1 = apply, 2 = idle, 3 = revoke
				switch (apiOperation.ordinal())
				{
					case 1:
					{
						AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "allowFirmwareAutoUpdate", resources.getString(R.string.slog_msg_apply));
						boolean isAutoUpdateAllowed = ownerFirmwarePolicy.isAllowFotaAutoUpdate();

						int err = mdmUtils.allowAutoUpdate(isAutoUpdateAllowed);
						reportStatusAndMessage(keyReport, resources, title, policyTitle, err);
						break;
					}
					case 3:
					{
						AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "allowFirmwareAutoUpdate", resources.getString(R.string.slog_msg_revoke));
						// Revoking leaves automatic firmware update disallowed, while revoke for
						// OTA and recovery mode re-allows them by passing true.
						int err = mdmUtils.allowAutoUpdate(false);
						reportStatusAndMessage(keyReport, resources, title, policyTitle, err);
						break;
					}
					case 2:
						AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "allowFirmwareAutoUpdate", resources.getString(R.string.slog_msg_idle));
						// Idle reuses the report already saved for this key, so its last result
						// survives the save at the end.
						keyReport = categoryReport.getKeyReport("doFotaUpdateAutoUpdate");
						break;
				}
				// An operation ordinal outside 1 to 3 stores the empty KeyReport created above.
				categoryReport.setKeyReport("doFotaUpdateAutoUpdate", keyReport);

				apiOperation = operations.get("doFotaUpdateOTA");
				keyReport = new KeyReport();
				resources = DeviceInfo.getContext().getResources();
				title = ReportManager.getInstance().getTitleForApiKey("doFotaUpdateOTA");
				policyTitle = resources.getString(R.string.device_policies_title);

				switch (apiOperation.ordinal())
				{
					case 1:
					{
						AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "allowFirmwareOtaUpgrade", resources.getString(R.string.slog_msg_apply));
						boolean isOtaUpdateAllowed = ownerFirmwarePolicy.isAllowFotaOtaUpdate();

						int err = mdmUtils.allowOtaUpgrade(isOtaUpdateAllowed);
						reportStatusAndMessage(keyReport, resources, title, policyTitle, err);
						break;
					}
					case 3:
					{
						AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "allowFirmwareOtaUpgrade", resources.getString(R.string.slog_msg_revoke));
						int err = mdmUtils.allowOtaUpgrade(true);
						reportStatusAndMessage(keyReport, resources, title, policyTitle, err);
						break;
					}
					case 2:
						AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "allowFirmwareOtaUpgrade", resources.getString(R.string.slog_msg_idle));
						keyReport = categoryReport.getKeyReport("doFotaUpdateOTA");
						break;
				}
				categoryReport.setKeyReport("doFotaUpdateOTA", keyReport);
			}

			apiOperation = operations.get("doFotaUpdateRecoveryMode");
			KeyReport keyReport = new KeyReport();
			Resources resources = DeviceInfo.getContext().getResources();
			String title = ReportManager.getInstance().getTitleForApiKey("doFotaUpdateRecoveryMode");
			String policyTitle = resources.getString(R.string.device_policies_title);

			switch (apiOperation.ordinal())
			{
				case 1:
				{
					AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "allowFirmwareRecoveryUpdate", resources.getString(R.string.slog_msg_apply));
					boolean isRecoveryUpdateAllowed = ownerFirmwarePolicy.isAllowFotaRecoveryModeUpdate();

					int err = mdmUtils.allowRecoveryUpdate(isRecoveryUpdateAllowed);
					reportStatusAndMessage(keyReport, resources, title, policyTitle, err);
					break;
				}
				case 3:
				{
					AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "allowFirmwareRecoveryUpdate", resources.getString(R.string.slog_msg_revoke));
					int err = mdmUtils.allowRecoveryUpdate(true);
					reportStatusAndMessage(keyReport, resources, title, policyTitle, err);
					break;
				}
				case 2:
					AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "allowFirmwareRecoveryUpdate", resources.getString(R.string.slog_msg_idle));
					keyReport = categoryReport.getKeyReport("doFotaUpdateRecoveryMode");
					break;
			}
			categoryReport.setKeyReport("doFotaUpdateRecoveryMode", keyReport);

			apiOperation = operations.get("doFotaUpdateInstallLaunchClient");
			keyReport = new KeyReport();
			resources = DeviceInfo.getContext().getResources();
			title = ReportManager.getInstance().getTitleForApiKey("doFotaUpdateInstallLaunchClient");
			policyTitle = resources.getString(R.string.device_policies_title);

			switch (apiOperation.ordinal())
			{
				case 1:
				{
					AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "enableFotaUpdateInstallLaunchClient", resources.getString(R.string.slog_msg_apply));
					boolean isInstallApplied = false;

					// When the policy disables the launch client, nothing is installed and the key
					// falls through to an immediate success report.
					if (ownerFirmwarePolicy.isEnableFotaUpdateInstallLaunchClient())
					{
						// In WPCOD mode the stored cross-profile DO firmware policy is checked
						// only until the migration flag is set. If isCrossProfileApplied returns
						// true for it, no second client install starts.
						if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY && !getMigrationFlag("doFotaUpdateInstallLaunchClient"))
						{
							try
							{
								isInstallApplied = isCrossProfileApplied("doFotaUpdateInstallLaunchClient", ownerFirmwarePolicy,
										JsonUtils.GSON
												.fromJson(KpuPreferences.getInstance().getCrossProfilePolicy(), KPUConfigurations.class)
												.getDoPolicy()
												.getFirmwareUpgradePolicy());
							}
							catch (Exception e)
							{
								// A parse failure, or a null DO policy along the chain, leaves
								// isInstallApplied false, so the install still goes ahead.
								AppLog.error("FirmwareUpgradePolicyApplier", "Failed to parse policy");
							}
							// Set even after a parse failure, so the cross-profile check is not
							// repeated for this key.
							setMigrationFlag("doFotaUpdateInstallLaunchClient", true);
						}

						if (!isInstallApplied)
						{
							// The report for this key is completed asynchronously by FirmwareUpgradeCallback
							AsyncPolicyCallBackTracker.addCallBackEventName(KPUConstants.kfmUpdateCallbackTag);
							FirmwareUpgradeCallback callback = new FirmwareUpgradeCallback(this);
							Context context = DeviceInfo.getContext();
							// The KFM package name depends on whether the device is SEP lite;
							// startKfmActivity makes the same choice.
							String kfmPackageName = ProfileParserUtils.isSepLite(DeviceInfo.getContext(), false) ? "com.samsung.android.knox.core.efota" : "com.samsung.android.knox.efota";
							Handler handler = new AppUpdateHandler(context, callback);
							// Message 0 carries the package name to AppUpdateHandler, which was
							// given the callback as its update listener.
							handler.sendMessage(Message.obtain(handler, 0, kfmPackageName));
							// Saves the other keys now and returns before the
							// install-launch-client key is set. reportFotaInstallLaunchClient
							// writes that key and saves again when the update finishes.
							ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
							return;
						}
					}

					// Reached when the launch client is disabled or isCrossProfileApplied returned
					// true; both count as success.
					keyReport.setReportStatus(1);
					keyReport.setPolicyStatus(true);
					String message = resources.getString(R.string.policy_success, title, policyTitle);
					keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
					break;
				}
				case 3:
				{
					AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "enableFotaUpdateInstallLaunchClient", resources.getString(R.string.slog_msg_revoke));

					// Revoke calls no platform API and only records success.
					keyReport.setReportStatus(1);
					keyReport.setPolicyStatus(true);
					String message = resources.getString(R.string.policy_success, title, policyTitle);
					keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
					break;
				}
				case 2:
					AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "enableFotaUpdateInstallLaunchClient", resources.getString(R.string.slog_msg_idle));
					keyReport = categoryReport.getKeyReport("doFotaUpdateInstallLaunchClient");
					break;
			}
			categoryReport.setKeyReport("doFotaUpdateInstallLaunchClient", keyReport);
		}
		else
		{
			AppLog.logWithDetail("FirmwareUpgradePolicyApplier", "apply", "not enough permissions");

			KeyReport keyReport = new KeyReport();
			keyReport.setReportStatus(2);
			Resources resources = DeviceInfo.getContext().getResources();
			status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

			String failedToApplyMsg = resources.getString(R.string.error_missing_permission);
			LogHelper.setErrorReport(resources, R.string.error_missing_permission_key, new Object[] { "com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT" }, failedToApplyMsg, 13009, keyReport);
			// Stored under the general doFotaUpdate key rather than the four API keys; onResult
			// removes it on the next pass.
			categoryReport.setKeyReport("doFotaUpdate", keyReport);
		}
		ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
	}

	/**
	 * Maps an MDM result code to a key report. A code of 0 gives status 1 with a success message;
	 * any other code gives status 2, sets the applier's status to POLICY_FAILURE and takes the
	 * error name from FirmwareUpgradeMdmUtils.errorNames. For example, err 4 yields status 2 with
	 * the name mapped for 4, while an unmapped code gets a null error name.
	 */
	public final void reportStatusAndMessage(KeyReport report, Resources resources, String title, String policyTitle, int err)
	{
		String errorName = null;
		String message;
		if (err != 0)
		{
			report.setReportStatus(2);
			status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
			message = resources.getString(R.string.policy_failure, title, policyTitle);
			errorName = FirmwareUpgradeMdmUtils.errorNames.get(err);
		}
		else
		{
			report.setReportStatus(1);
			report.setPolicyStatus(true);
			message = resources.getString(R.string.policy_success, title, policyTitle);
		}
		report.setMessage(ProfileParserUtils.formatBracketed(message, 0, errorName));
	}

	/**
	 * Launches the KFM StartActivity through ApplicationPolicy.startApp and returns its result, or
	 * false if the call throws.
	 */
	public boolean startKfmActivity()
	{
		AppLog.debug("FirmwareUpgradePolicyApplier", "@startKFMActivity");
		Context context = DeviceInfo.getContext();

		boolean retVal = false;
		String kfmPackageName = ProfileParserUtils.isSepLite(context, false) ? "com.samsung.android.knox.core.efota" : "com.samsung.android.knox.efota";
		// Built on demand, so a call made while mdmUtils is still null does not fail here.
		if (mdmUtils == null)
		{
			mdmUtils = new FirmwareUpgradeMdmUtils(targetMode);
		}

		try
		{
			retVal = mdmUtils.applicationPolicy.startApp(kfmPackageName, "com.samsung.android.knox.efota.activities.StartActivity");
		}
		catch (final Throwable t)
		{
			AppLog.errorWithException("FirmwareUpgradeMDMUtils", t.getMessage(), t);
		}
		return retVal;
	}

	/**
	 * Completes the install-launch-client key started asynchronously in onFinish. It writes a
	 * success or failure report into the parent's category report, saves the whole category with
	 * the parent's status and removes the kfmUpdateCallbackTag registered there. errorName stays
	 * null, so no error name is attached even on failure.
	 */
	public static void reportFotaInstallLaunchClient(FirmwareUpgradePolicyApplier parent, boolean isSuccess)
	{
		AppLog.debug("FirmwareUpgradePolicyApplier", "@finalizeFotaUpdateInstallLaunchClient");

		AppLog.debug("FirmwareUpgradePolicyApplier", "@saveReportFotaUpdateInstallLaunchClient");
		KeyReport keyReport = new KeyReport();
		Resources resources = DeviceInfo.getContext().getResources();
		String title = ReportManager.getInstance().getTitleForApiKey("doFotaUpdateInstallLaunchClient");
		String policyTitle = resources.getString(R.string.device_policies_title);
		String message;
		String errorName = null;

		if (isSuccess)
		{
			keyReport.setReportStatus(1);
			keyReport.setPolicyStatus(true);
			message = resources.getString(R.string.policy_success, title, policyTitle);
		}
		else
		{
			keyReport.setReportStatus(2);
			// A failed install marks the whole category as failed in the saved report.
			parent.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
			message = resources.getString(R.string.policy_failure, title, policyTitle);
		}
		keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, errorName));
		parent.categoryReport.setKeyReport("doFotaUpdateInstallLaunchClient", keyReport);
		ReportManager.getInstance().saveReportWithCategory(parent.categoryName, parent.categoryReport, parent.status);
		// Pairs with the addCallBackEventName call in onFinish and ends the pending asynchronous
		// event.
		AsyncPolicyCallBackTracker.removeCallBackEvent(KPUConstants.kfmUpdateCallbackTag);
	}
}
