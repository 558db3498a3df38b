/*
 * Wraps the Knox DualDAR policy object for the current target mode and turns its calls into result
 * codes or fallback values, so SecurityException and NoSuchMethodError do not escape. The
 * constructor picks the policy object once. Every other method reads that dualDarPolicy field, and
 * errorNames gives readable names for integer result codes.
 */
package app.kpu.dualdar.applier;

import android.os.Bundle;
import android.os.UserHandle;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.ddar.DualDARPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.HashMap;
import java.util.Map;

public class DualDarPolicyMdm extends MdmUtils {
    public DualDARPolicy dualDarPolicy;

    /**
     * Lookup from an integer result code to a readable name.
     */
    public static final Map<Integer, String> errorNames;

    static {
        errorNames = new HashMap<>();
        errorNames.put(0, "ERROR_NONE");
        errorNames.put(-1, "ERROR_FAILURE_IN_SETTING_DATA_LOCK_TIMEOUT");
        errorNames.put(-2, "ERROR_FAILURE_IN_SETTING_WHITELIST_PACKAGES");
        errorNames.put(-2, "ERROR_UNKNOWN");
        errorNames.put(-3, "ERROR_NOT_SUPPORTED");
    }

    /**
     * Ordinal 0 takes the device-wide policy and ordinal 1 the container policy for
     * UserHandle.myUserId(). If the platform lacks either getter, the NoSuchMethodError leaves
     * dualDarPolicy null instead of failing construction.
     */
    public DualDarPolicyMdm(KPUConstants.POLICY_TARGET_MODE mode) {
        try {
            switch (mode.ordinal()) {
                case 0:
                    dualDarPolicy = deviceManager.getDualDARPolicy();
                    return;
                case 1:
                    dualDarPolicy = knoxManager.getKnoxContainerManager(UserHandle.myUserId()).getDualDARPolicy();
                    return;
            }
        } catch (final NoSuchMethodError e) {
            e.printStackTrace();
            dualDarPolicy = null;
            return;
        }
        // Other modes fall back to the device manager, outside the NoSuchMethodError handling
        dualDarPolicy = deviceManager.getDualDARPolicy();
    }

    public int setPasswordMinimumLength(final int noOfChar) {
        // Starts at -2, so a false result from the platform and a caught SecurityException both
        // return -2. Only a true result gives 0; a missing platform method gives -6 and an
        // IllegalStateException gives -7.
        int error = -2;
        try {
            if (dualDarPolicy.setPasswordMinimumLengthForInner(noOfChar)) {
                error = 0;
            }
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException:", e, "DualDARPolicyMDMUtils");
        } catch (NoSuchMethodError e) {
            AppLog.errorWithException("DualDARPolicyMDMUtils", e.getMessage(), e);
            error = -6;
        } catch (IllegalStateException ie) {
            AppLog.errorWithException("DualDARPolicyMDMUtils", ie.getMessage(), ie);
            error = -7;
        }
        return error;
    }

    public int getPasswordMinimumLength() {
        try {
            return dualDarPolicy.getPasswordMinimumLengthForInner();
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException:", e, "DualDARPolicyMDMUtils");
        } catch (NoSuchMethodError e) {
            AppLog.errorWithException("DualDARPolicyMDMUtils", e.getMessage(), e);
        }
        // Reached only after a caught exception, so callers cannot tell this fallback 0 from a
        // real minimum length of 0.
        return 0;
    }

    public boolean isResetPasswordTokenActive() {
        try {
            return dualDarPolicy.isResetPasswordTokenActiveForInner();
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException:", e, "DualDARPolicyMDMUtils");
        } catch (NoSuchMethodError e) {
            AppLog.errorWithException("DualDARPolicyMDMUtils", e.getMessage(), e);
        }
        // A failed query reads the same as an inactive token.
        return false;
    }

    /**
     * Only SecurityException is caught, and then -2 comes back.
     */
    public int applyConfig(final Bundle bundle) {
        int error = 0;
        try {
            // Apart from a SecurityException, the platform's own code is passed through unchanged.
            error = dualDarPolicy.setConfig(bundle);
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException:", e, "DualDARPolicyMDMUtils");
            error = -2;
        }
        return error;
    }
}
