/*
 * Wraps the BootBanner reboot-banner calls, taking the banner object from parentDeviceManager when
 * the target mode's ordinal is 2 and from deviceManager otherwise.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.banner;

import android.text.TextUtils;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.lockscreen.BootBanner;

public class BannerPolicyMdmUtils extends MdmUtils {
	public BootBanner bootBanner;
	
	public BannerPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE targetMode) {
		int ordinal = targetMode.ordinal();
		if(ordinal == 2)
			bootBanner =  parentDeviceManager.getBootBanner();
		else
			bootBanner = deviceManager.getBootBanner();
	}

	/**
	 * Enabling with a non-empty message uses the two-argument call, and enabling with a null or
	 * empty message uses the one-argument call; disabling ignores the message, and a
	 * SecurityException makes the method return false.
	 */
	public boolean setEnableRebootBanner(boolean enable, String message) {
		AppLog.info("BannerPolicyMDMUtils", "@setEnableRebootBanner");
		boolean result = false;
		try {
			if (enable) {
				if (!TextUtils.isEmpty(message))
					result = bootBanner.enableRebootBanner(true, message);
				else
					result = bootBanner.enableRebootBanner(true);

			} else
				result = bootBanner.enableRebootBanner(false);

			if (result)
				AppLog.info("BannerPolicyMDMUtils", "@setEnableRebootBanner succeeded");
			else
				AppLog.info("BannerPolicyMDMUtils", "@setEnableRebootBanner failed");
		} catch (SecurityException e) {
			LogHelper.logException( "SecurityException: ", e, "BannerPolicyMDMUtils" );
		}
		return result;
	}
}
