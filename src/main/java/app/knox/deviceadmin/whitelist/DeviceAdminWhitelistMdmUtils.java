package app.knox.deviceadmin.whitelist;

import app.common.AppLog;
import app.util.LogHelper;
import app.kpu.policy.MdmUtils;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.ArrayList;
import java.util.Set;

/**
 * <code>DeviceAdminWhitelistMdmUtils</code> class is responsible for creating {@link ApplicationPolicy} and providing methods for making operation
 * of the policies of the category 'deviceAdminWhitelistPolicy' in platform like adding apps in the whitelist.
 */
public class DeviceAdminWhitelistMdmUtils extends MdmUtils {
    private static final String TAG = "DeviceAdminWhitelistPolicyMDMUtils";

    public ApplicationPolicy applicationPolicy;

    /**
     * The ApplicationPolicy is picked once per instance. onFinish() builds a new instance each
     * run, so a target mode change takes effect on the next run.
     */
    public DeviceAdminWhitelistMdmUtils(KPUConstants.POLICY_TARGET_MODE targetMode) {
        // Target mode ordinal 2 uses the parent manager, every other mode the own one.
        switch (targetMode.ordinal()) {
            case 2:
                applicationPolicy = parentDeviceManager.getApplicationPolicy();
                break;
            default:
                applicationPolicy = deviceManager.getApplicationPolicy();
                break;
        }
    }

    /**
     * Used for adding the whitelist apps collectively from both PO and DO mode
     * @param packagesname Latest updated packages name set to be processed.
     * @return Whether applying the operation with the packages set is success or not.
     */
    public boolean addDeviceAdminWhitelist(Set<String> packagesname){
        AppLog.info(TAG, "@addDeviceAdminWhitelist()");
        boolean ret = false;
        try {
            // The set is copied into an ArrayList for the platform call. Its iteration order is
            // not defined.
            ArrayList<String> list_of_packages = new ArrayList<>(packagesname);
            ret = applicationPolicy.addNewAdminActivationAppWhiteList(list_of_packages);
        } catch (SecurityException ex) {
            LogHelper.logException("Exception", ex, TAG);
        } catch (Throwable e) {
            AppLog.info(TAG, "Exception" + e);
            e.printStackTrace();
        }
        // This stays false when the call throws, so any exception is reported by callers as a
        // failed operation.
        return ret;
    }

}
