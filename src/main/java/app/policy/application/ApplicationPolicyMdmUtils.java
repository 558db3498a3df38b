/*
 * Wraps an SDK ApplicationPolicy for application rules. These cover install and uninstall, removal
 * from package and signature white and black lists, battery-optimization exemptions, and the
 * update, notification and USB lists. The policy object is chosen once in the constructor from the
 * target mode and shared by all policy wrappers. Most wrappers catch any Throwable, log it and
 * return false or -2, so callers test a result instead of handling exceptions. installPackage,
 * uninstallPackage, clearDisableUpdateLists and clearUsbDefaultAccess catch only
 * SecurityException. A separate group of methods stores the auto-launch package set and a response
 * flag in one device-protected preferences file.
 */
package app.policy.application;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;

import app.util.LogHelper;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicyMdmUtils extends MdmUtils {
    private static final String TAG = "ApplicationPolicyMDMUtils";

    /**
     * Names for the int codes these wrappers return; -2 is what the battery white-list methods
     * return when the policy throws.
     */
    public static final Map<Integer, String> errorMessages = new HashMap<>();

    static {
        // Create Map with possible error messages
        errorMessages.put(0, "ERROR_NONE");
        errorMessages.put(-1, "ERROR_INVALID_INPUT");
        errorMessages.put(-2, "ERROR_UNKNOWN");
        errorMessages.put(-3, "ERROR_SIGNATURE_MISMATCH");
        errorMessages.put(-5, "ERROR_APP_NOT_INSTALLED");
    }

    /**
     * Set only in the constructor; every policy wrapper below calls through it.
     */
    public ApplicationPolicy policy;

    public ApplicationPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE policyTargetMode) {
        // Target mode with ordinal 2 uses the secondary manager, every other mode the primary one
        int ordinal = policyTargetMode.ordinal();
        this.policy = (ordinal == 2 ? parentDeviceManager : deviceManager).getApplicationPolicy();
    }

    /**
     * Returns a new empty set when nothing was saved. A set returned by SharedPreferences must not
     * be modified, so callers should copy it before adding or removing packages.
     */
    public final Set<String> getAutoLaunchPackages() {
        Context context = DeviceInfo.getContext();

        // Support Direct Boot
        Context deviceProtectedContext = context.createDeviceProtectedStorageContext();

        SharedPreferences loginPreferences = deviceProtectedContext.getSharedPreferences("AppAutoLaunchPreferences", Context.MODE_PRIVATE);
        return loginPreferences.getStringSet("APP_AUTO_LAUNCH_KEY", new HashSet<>());
    }

    /**
     * Replaces the whole stored set under the key and file that getAutoLaunchPackages reads.
     * apply() writes to disk asynchronously, but a later read in this process sees the new set at
     * once.
     */
    public void saveAutoLaunchPackages(Set<String> packages) {
        Context context = DeviceInfo.getContext();

        // Support Direct Boot
        Context deviceProtectedContext = context.createDeviceProtectedStorageContext();

        SharedPreferences autoLaunchPreferences = deviceProtectedContext.getSharedPreferences("AppAutoLaunchPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor appAutoLaunchEditor = autoLaunchPreferences.edit();
        appAutoLaunchEditor.putStringSet("APP_AUTO_LAUNCH_KEY", packages);
        appAutoLaunchEditor.apply();
    }

    /**
     * Defaults to false when the flag was never written. It shares its preferences file with the
     * auto-launch package set.
     */
    public boolean getKaiResponseReceived() {
        Context context = DeviceInfo.getContext();

        // Support Direct Boot
        Context deviceProtectedContext = context.createDeviceProtectedStorageContext();

        SharedPreferences appAutoLaunchPreferences = deviceProtectedContext.getSharedPreferences("AppAutoLaunchPreferences", Context.MODE_PRIVATE);
        boolean result = appAutoLaunchPreferences.getBoolean("APP_AUTO_LAUNCH_KAI_RESPONSE_RECEIVED_KEY", false);

        AppLog.logWithDetail("ApplicationPolicyMDMUtils", "getKaiResponseReceived", "result == " + result);

        return result;
    }

    /**
     * Written with apply(), so getKaiResponseReceived in this process sees the new value at once
     * while the disk write finishes later.
     */
    public void setKaiResponseReceived(boolean value) {
        AppLog.logWithDetail("ApplicationPolicyMDMUtils", "setKaiResponseReceived", "value == " + value);

        Context context = DeviceInfo.getContext();

        // Support Direct Boot
        Context deviceProtectedContext = context.createDeviceProtectedStorageContext();

        SharedPreferences autoLaunchPreferences = deviceProtectedContext.getSharedPreferences("AppAutoLaunchPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor appAutoLaunchEditor = autoLaunchPreferences.edit();
        appAutoLaunchEditor.putBoolean("APP_AUTO_LAUNCH_KAI_RESPONSE_RECEIVED_KEY", value);
        appAutoLaunchEditor.apply();
    }

    /**
     * Install package into device
     *
     * @param apkPath Path to APK file
     */
    public boolean installPackage(String apkPath) {
        boolean isOK = false;

        try {
            // Only SecurityException is caught, giving false; any other exception from the policy
            // propagates to the caller.
            isOK = policy.installApplication(apkPath);
        } catch (SecurityException e) {
            LogHelper.logWithPrefix("SecurityException: ", e, TAG);
        }
        return isOK;
    }

    /**
     * Uninstall package from device, App data will be deleted.
     *
     * @param pkgName          Package Name
     */
    public boolean uninstallPackage(String pkgName) {
        boolean isOK = false;

        try {
            // Returns the policy's boolean and logs the outcome. A SecurityException yields false,
            // and other exceptions propagate.
            isOK = policy.uninstallApplication(pkgName, false);
            if (!isOK) {
                AppLog.error(TAG, "Uninstalling of application package has failed.");
            } else {
                AppLog.debug(TAG, "Uninstalling of application package has been successful!");
            }
        } catch (SecurityException e) {
            LogHelper.logWithPrefix("SecurityException: ", e, TAG);
        }
        return isOK;
    }


    /**
     * This wrapper and the list wrappers below return the policy's boolean, or false after logging
     * any Throwable. So false means either a refused change or an error.
     */
    public boolean removeClearDataBlackList(List<String> packageList) {
        try {
            return policy.removePackagesFromClearDataBlackList(packageList);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    /**
     * Passes the single package name through unchanged; a refusal and a throw both read as false.
     */
    public boolean addPackageToWhiteList(String packageName) {
        try {
            return policy.addAppPackageNameToWhiteList(packageName);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    public boolean removePackageFromWhiteList(String packageName) {
        try {
            return policy.removeAppPackageNameFromWhiteList(packageName);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    /**
     * The signature string is passed through as given; no format check is made here.
     */
    public boolean removeSignatureFromWhiteList(String signature) {
        try {
            return policy.removeAppSignatureFromWhiteList(signature);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    public boolean removePackageFromBlackList(String packageName) {
        try {
            return policy.removeAppPackageNameFromBlackList(packageName);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    public boolean removeSignatureFromBlackList(String signature) {
        try {
            return policy.removeAppSignatureFromBlackList(signature);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    public boolean removeClearCacheBlackList(List<String> packages) {
        try {
            return policy.removePackagesFromClearCacheBlackList(packages);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    public boolean removeForceStopBlackList(List<String> packages) {
        try {
            return policy.removePackagesFromForceStopBlackList(packages);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    public boolean removeWidgetBlackList(List<String> packages) {
        try {
            return policy.removePackagesFromWidgetBlackList(packages);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    public boolean removeWidgetWhiteList(List<String> packages) {
        try {
            return policy.removePackagesFromWidgetWhiteList(packages);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    /**
     * Set application enable
     * @param packageName
     */
    public boolean setApplicationEnabled(String packageName){
        // Returns the policy's boolean, or false on any Throwable, like the list wrappers.
        try {
            return policy.setEnableApplication(packageName);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    public int addPackageToBatteryWhiteList(String packageName) {
        // Built before the try, so an error while constructing the identity is not caught here.
        // The policy's int code is returned unchanged, while NoSuchMethodError and any other
        // Throwable are logged and give -2.
        AppIdentity appIdentity = new AppIdentity(packageName, null);
        try {
            return policy.addPackageToBatteryOptimizationWhiteList(appIdentity);
        } catch (NoSuchMethodError ex1) {
            AppLog.errorWithException(TAG, ex1.getMessage(), ex1);
        } catch (Throwable ex2) {
            AppLog.errorWithException(TAG, ex2.getMessage(), ex2);
        }

        return -2;
    }


    /**
     * Removes every package the policy reports, one call per package, and keeps going after a
     * failure.
     */
    public int removeAllFromBatteryWhiteList() {
        // If the list is empty the loop never assigns, so 0 is returned.
        int errorCode = 0;

        List<String> batteryOptimizationWhiteList = null;
        try {
            batteryOptimizationWhiteList = policy.getPackagesFromBatteryOptimizationWhiteList();
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        // If the read threw, the list is still null, so nothing is removed and 0 is returned.
        if (batteryOptimizationWhiteList != null) {
            for (String packageName : batteryOptimizationWhiteList) {
                AppIdentity appIdentity = new AppIdentity(packageName, null);
                try {
                    // The first failing removal's code is returned, and a throw counts as -2.
                    int code = policy.removePackageFromBatteryOptimizationWhiteList(appIdentity);
                    // Example: removal codes 0, -5, -1 give -5, because the later -1 does not
                    // replace the first failure.
                    if (code != 0 && errorCode == 0) {
                        errorCode = code;
                    }
                } catch (Throwable ex) {
                    AppLog.errorWithException(TAG, ex.getMessage(), ex);
                    if (errorCode == 0) {
                        errorCode = -2;
                    }
                }
            }
        }

        return errorCode;
    }

    public boolean clearDisableUpdateLists() {
        boolean result = false;
        try {
            // If this throws, the black list is not cleared. The result is true only if both
            // lists are cleared.
            result = policy.clearDisableUpdateWhiteList();
            // The white-list result is evaluated first, so && only short-circuits on the
            // black-list call's result and never skips that call.
            result = policy.clearDisableUpdateBlackList() && result;
        } catch (SecurityException e) {
            AppLog.debug(TAG, "SecurityException: " + e);
        }

        return result;
    }


    public boolean clearNotificationPackages() {
        try {
            // Returns the policy's boolean, or false after logging any Throwable.
            return policy.clearPackagesFromNotificationList();
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return false;
    }


    public boolean clearUsbDefaultAccess(String userUid) {
        boolean result = false;
        try {
            // userUid is passed as given. Only a SecurityException is caught, giving false; other
            // exceptions propagate.
            result = policy.clearUsbDevicesForDefaultAccess(userUid);
        } catch (SecurityException e) {
            AppLog.debug(TAG, "SecurityException: " + e);
        }

        return result;
    }
}
