/*
 * Wraps the account policy handle for the chosen target mode and clears the account addition lists
 * for a set of account types, reducing the per-type results and any exception to one boolean.
 */
package app.policy.deviceaccount;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.List;

public class DeviceAccountPolicyMdmUtils extends MdmUtils {
    private static final String TAG = "DeviceAccountPolicyMDMUtils";

    public DeviceAccountPolicy deviceAccountPolicy;

    public DeviceAccountPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE mode) {
        // target mode with ordinal 2 uses the secondary device manager, all others the primary one
        int ordinal = mode.ordinal();
        deviceAccountPolicy = (ordinal == 2 ? parentDeviceManager : deviceManager).getDeviceAccountPolicy();
    }

    public boolean clearAdditionAccounts(List<String> accountTypes) {
        AppLog.debug(TAG, "@clearAccountsFromAdditionList");
        // Stays false unless the loop finishes without throwing.
        boolean status = false;
        try {
            boolean clearStatus = true;
            for(String accountType : accountTypes) {
                // &= keeps clearing the remaining types after one fails; an empty list returns
                // true, and an exception returns false and skips the rest.
                clearStatus &= deviceAccountPolicy.clearAccountsFromAdditionList(accountType);
            }
            status = clearStatus;
        }
        catch (SecurityException e) {
            LogHelper.logException("Exception", e, TAG);
        }
        catch (Throwable e) {
            AppLog.debug(TAG, "Exception" + e);
            e.printStackTrace();
        }
        return status;
    }
}
