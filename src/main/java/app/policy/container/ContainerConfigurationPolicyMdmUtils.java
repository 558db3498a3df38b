/*
 * Wraps the container configuration, RCP and profile policy handles of the current user so that
 * callers get integer result codes instead of exceptions. The constructor fetches the handles
 * once, and the profile handle only on newer API levels, so setRestriction checks for it before
 * use. Each setter logs and swallows any Throwable and reports failure through its return value.
 */
package app.policy.container;

import android.os.Bundle;
import android.os.UserHandle;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.RCPPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.profile.ProfilePolicy;

import java.util.HashMap;
import java.util.Map;

public class ContainerConfigurationPolicyMdmUtils extends MdmUtils {

    private final static String LOG_TAG = "ContainerConfigurationPolicyMDMUtils";

    /**
     * Maps result codes to readable labels; the -3 that setRestriction can return has no entry
     * here.
     */
    public final static Map<Integer, String> errorNames = new HashMap<Integer, String>();
    static {
        errorNames.put(0, "ERROR_NONE");
        errorNames.put(-1, "ERROR_INVALID_KEY");
        errorNames.put(-2, "ERROR_INTERNAL_ERROR");
    }

    public ContainerConfigurationPolicy containerConfigurationPolicy = null;
    public RCPPolicy rcpPolicy = null;

    public ProfilePolicy profilePolicy = null;

    public ContainerConfigurationPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE policyMode) {
        containerConfigurationPolicy = knoxManager.getKnoxContainerManager(UserHandle.myUserId())
                .getContainerConfigurationPolicy();
        rcpPolicy = knoxManager.getKnoxContainerManager(UserHandle.myUserId()).getRCPPolicy();
        // Below API level 36, profilePolicy stays null, which makes setRestriction return -3
        // without calling the platform.
        if (EnterpriseDeviceManager.getAPILevel() >= 36) {
            profilePolicy = deviceManager.getProfilePolicy();
        }
    }
    public int setCustomResource(int key, Bundle params) {
        // Starts at -2 so that a thrown exception yields the internal-error code; otherwise the
        // policy's own return value passes through unchanged.
        int error = -2;
        AppLog.debug(LOG_TAG, "@setCustomResource");
        try {
            error = containerConfigurationPolicy.setCustomResource(key, params);
        } catch (Throwable e) {
            AppLog.errorWithException(LOG_TAG, e.getMessage(), e);
        }
        return error;
    }

    public int setRestriction(String restriction, boolean value) {
        int error = 0;
        LogHelper.logWithFlag("@setRestriction : ", value, LOG_TAG);
        boolean result_act = false;
        try {

            // -3 marks the profile policy as unavailable, which callers can tell apart from -2 for
            // a failed or rejected call.
            if (profilePolicy == null) {
                return -3;
            }
            result_act = profilePolicy.setRestriction(restriction, value);
            // Reads the restriction back only for the debug log; its value does not affect the
            // returned code.
            boolean result = profilePolicy.getRestriction(restriction);
            AppLog.debug(LOG_TAG, "@getRestriction : " + result);
        } catch (Throwable e) {
            AppLog.errorWithException(LOG_TAG, e.getMessage(), e);
        }
        // result_act stays false when the set call returns false or throws, giving -2; a
        // successful set returns 0.
        return (!result_act) ? -2 : error;
    }
}
