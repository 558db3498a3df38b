/*
 * Picks the Knox application, restriction and advanced restriction policy objects for a policy
 * target mode. It wraps the three firmware-update switches so each returns 0 on success or 4 on
 * any failure, codes that errorNames labels in the applier's reports.
 */
package policy.mdm.firmware;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.HashMap;
import java.util.Map;

public class FirmwareUpgradeMdmUtils extends MdmUtils
{
	public ApplicationPolicy applicationPolicy;
	public RestrictionPolicy restrictionPolicy;
	public AdvancedRestrictionPolicy advancedRestrictionPolicy;

	/**
	 * Only 0 and 4 are listed. FirmwareUpgradePolicyApplier.reportStatusAndMessage looks up a
	 * nonzero code here to get the report's error name.
	 */
	public static final Map<Integer, String> errorNames = new HashMap<>();

	static
	{
		errorNames.put(0, "ERROR_UPDATE_FOTA_NONE");
		errorNames.put(4, "ERROR_UPDATE_FOTA_UNKNOWN,");
	}

	/**
	 * Ordinal 2 draws all three objects from the parent managers; every other mode uses
	 * deviceManager and knoxManager.
	 */
	public FirmwareUpgradeMdmUtils(KPUConstants.POLICY_TARGET_MODE mode)
	{
		switch (mode.ordinal())
		{
			case 2:
				advancedRestrictionPolicy = parentKnoxManager.getAdvancedRestrictionPolicy();
				break;
			default:
				advancedRestrictionPolicy = knoxManager.getAdvancedRestrictionPolicy();
				break;
		}

		switch (mode.ordinal())
		{
			case 2:
				restrictionPolicy = parentDeviceManager.getRestrictionPolicy();
				break;
			default:
				restrictionPolicy = deviceManager.getRestrictionPolicy();
				break;
		}

		switch (mode.ordinal())
		{
			case 2:
				applicationPolicy = parentDeviceManager.getApplicationPolicy();
				break;
			default:
				applicationPolicy = deviceManager.getApplicationPolicy();
				break;
		}
	}

	/**
	 * Returns 4 for a false result. Any Throwable is logged and also sets the result to 4.
	 */
	public int allowAutoUpdate(final boolean isAutoUpdateAllowed)
	{
		int error = 0;

		try
		{
			boolean success = advancedRestrictionPolicy.allowFirmwareAutoUpdate(isAutoUpdateAllowed);
			if (!success)
			{
				error = 4;
			}
		}
		catch (final Throwable t)
		{
			AppLog.errorWithException("FirmwareUpgradeMDMUtils", t.getMessage(), t);
			error = 4;
		}
		return error;
	}

	public int allowRecoveryUpdate(final boolean isRecoveryUpdateAllowed)
	{
		int error = 0;
		try
		{
			boolean success = restrictionPolicy.allowFirmwareRecovery(isRecoveryUpdateAllowed);
			if (!success)
			{
				error = 4;
			}
		}
		catch (final Throwable t)
		{
			// Catching Throwable also turns Errors, such as a NoSuchMethodError from the platform,
			// into code 4 instead of ending the apply pass.
			AppLog.errorWithException("FirmwareUpgradeMDMUtils", t.getMessage(), t);
			error = 4;
		}
		return error;
	}

	public int allowOtaUpgrade(final boolean isOtaUpgradeAllowed)
	{
		int error = 0;
		try
		{
			// Uses the same 0 or 4 mapping as allowRecoveryUpdate. The applier passes true here on
			// revoke, so a failed re-allow is also reported as code 4.
			boolean success = restrictionPolicy.allowOTAUpgrade(isOtaUpgradeAllowed);
			if (!success)
			{
				error = 4;
			}
		}
		catch (final Throwable t)
		{
			AppLog.errorWithException("FirmwareUpgradeMDMUtils", t.getMessage(), t);
			error = 4;
		}
		return error;
	}
}
