/*
 * Static wrappers around the Knox universal credential manager that set up a credential storage
 * for policy. They find a storage by its package name, take or release management of it, enforce
 * it as the lock type, and edit its whitelist and exempt list. Every wrapper goes through the one
 * shared ucmManager. Each catches SecurityException and turns it into -1, false or null instead of
 * letting it propagate, so a refused call and a manager failure look the same to callers.
 * errorNames holds readable constant names for the manager's negative result codes.
 */
package app.kpu.ucm.apply;

import android.os.Bundle;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.util.LogHelper;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.ucm.configurator.CredentialStorage;
import com.samsung.android.knox.ucm.configurator.UniversalCredentialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UcmPolicyUtils {

    /**
     * Obtained once, when the class is initialised, from the context that DeviceInfo holds; every
     * method below calls through this instance.
     */
    public static UniversalCredentialManager ucmManager = UniversalCredentialManager.getUCMManager(DeviceInfo.getContext());
    /**
     * Lookup from a negative result code to its constant name. Codes absent from the map,
     * including 0, have no entry, so get returns null for them.
     */
    public static final Map<Integer, String> errorNames = new HashMap<>();

    static {
        errorNames.put(-1, "ERROR_UCM_FAILURE");
        errorNames.put(-11, "ERROR_UCM_MISSING_ARGUMENT");
        errorNames.put(-10, "ERROR_UCM_STORAGE_ALREADY_CONFIGURED");
        errorNames.put(-24, "ERROR_UCM_CALLER_NOT_CONTAINER_OWNER");
        errorNames.put(-27, "ERROR_UCM_PASSWORD_UNSUPPORTED_STORAGE");
        errorNames.put(-12, "ERROR_UCM_STORAGE_NOT_ENABLED");
        errorNames.put(-21, "ERROR_UCM_INVALID_EXEMPT_TYPE");
        errorNames.put(-15, "ERROR_UCM_INVALID_ACCESS_TYPE");
        errorNames.put(-16, "ERROR_UCM_ALIAS_EMPTY");
        errorNames.put(-14, "ERROR_UCM_ALIAS_NOT_EXIST");
        errorNames.put(-23, "ERROR_UCM_CALLER_NOT_ALLOWED_TO_MANAGE_STORAGE");
        errorNames.put(-22, "ERROR_UCM_STORAGE_NOT_MANAGEABLE");
        errorNames.put(-13, "ERROR_UCM_STORAGE_NOT_VALID");
        errorNames.put(-18, "ERROR_UCM_APP_SIGNATURE_INVALID");
        errorNames.put(-20, "ERROR_UCM_ALIAS_ALREADY_EXIST");
        errorNames.put(-29, "ERROR_UCM_INSTALL_DELEGATION_NOT_ALLOWED");
        errorNames.put(-17, "ERROR_UCM_INVALID_AUTH_TYPE");
        errorNames.put(-25, "ERROR_UCM_INVALID_CERTIFICATE");
        errorNames.put(-19, "ERROR_UCM_INVALID_STORAGE_OPTION");
        errorNames.put(-26, "ERROR_UCM_KEYGUARD_CONFIGURED");
        errorNames.put(-28, "ERROR_UCM_PASSWORD_QUALITY_NOT_UNSPECIFIED");
        errorNames.put(-30, "ERROR_UCM_STORAGE_DELEGATION_NOT_ALLOWED");
    }

    /**
     * Builds one AppIdentity per package name, setting only the package name. It then asks the
     * manager to whitelist them, with access type 104 and the scope sent as the alias in the auth
     * bundle. Returns the manager's code, or -1 on SecurityException. A null appList throws
     * NullPointerException, which is not caught.
     */
    public static int addAppsToWhitelist(CredentialStorage storage,
                                         List<String> appList,
                                         String scope) {
        int result = -1;
        try {
            List<AppIdentity> apps = new ArrayList<>();
            for (String s : appList) {
                AppIdentity app = new AppIdentity();
                app.setPackageName(s);
                apps.add(app);
            }
            Bundle authParams = new Bundle();
            authParams.putInt("access_type", 104);
            authParams.putString("alias", scope);
            result = ucmManager.addPackagesToWhiteList(storage, apps, authParams);
        } catch (SecurityException e) {
            AppLog.error("UCMPolicyMDMUtils", e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Uses the same bundle shape as addAppsToWhitelist, access type 104 with scope as the alias,
     * and returns -1 when the call throws SecurityException.
     */
    public static int clearWhitelist(CredentialStorage storage, String scope) {
        int result = -1;
        try {
            Bundle authParams = new Bundle();
            authParams.putInt("access_type", 104);
            authParams.putString("alias", scope);
            result = ucmManager.clearWhiteList(storage, authParams);
        } catch (SecurityException e) {
            AppLog.error("UCMPolicyMDMUtils", e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Always resets the enforced lock-type storage first, then enforces the given one, and only
     * the second call sets result. With directSet false and a null storage, the enforcement is
     * cleared and -1 is returned. With directSet true, the storage is passed with the direct-set
     * extra even if it is null.
     */
    public static int enforceLockType(CredentialStorage storage, boolean directSet) {
        int result = -1;

        try {
            // Called with null before the requested storage is enforced
            ucmManager.enforceCredentialStorageAsLockType(null);
            if (directSet) {
                Bundle extras = new Bundle();
                extras.putBoolean("enforce_lock_type_direct_set", true);
                result = ucmManager.enforceCredentialStorageAsLockType(storage, extras);
            } else if (storage != null) {
                result = ucmManager.enforceCredentialStorageAsLockType(storage);
            }

        } catch (SecurityException e) {
            AppLog.error("UCMPolicyMDMUtils", e.getMessage());
        }
        return result;
    }

    /**
     * Scans the manager's available storages and returns the first one whose packageName equals
     * the argument exactly. Returns null for a null or empty name, a null array, no match, or a
     * SecurityException.
     */
    public static CredentialStorage findCredentialStorage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            CredentialStorage[] availableCredentialStorages = ucmManager.getAvailableCredentialStorages();
            if (availableCredentialStorages == null) {
                return null;
            }
            for (CredentialStorage ucmStorage : availableCredentialStorages) {
                if (packageName.equals(ucmStorage.packageName)) {
                    AppLog.info("UCMPolicyMDMUtils", "Found credential storage " + ucmStorage.name);
                    return ucmStorage;
                }
            }
            return null;
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "UCMPolicyMDMUtils");
            return null;
        }
    }

    /**
     * Returns false both when the storage is not managed and when the check is refused, so callers
     * cannot tell these apart.
     */
    public static boolean isCredentialStorageManaged(CredentialStorage storage) {
        try {
            return ucmManager.isCredentialStorageManaged(storage);
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "UCMPolicyMDMUtils");
            return false;
        }
    }

    /**
     * Passes manage through unchanged, so this one call both takes and releases management;
     * returns -1 on SecurityException.
     */
    public static int manageCredentialStorage(CredentialStorage storage, boolean manage) {
        try {
            return ucmManager.manageCredentialStorage(storage, manage);
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "UCMPolicyMDMUtils");
            return -1;
        }
    }

    /**
     * A null or empty excludeList reaches the manager as a null list rather than an empty one.
     * Otherwise each name becomes an AppIdentity as in addAppsToWhitelist, and 106 is passed as
     * the type argument. Returns -1 on SecurityException.
     */
    public static int removeFromExemptList(CredentialStorage storage, List<String> excludeList) {
        int result = -1;
        try {
            List<AppIdentity> apps = null;
            if (excludeList != null && !excludeList.isEmpty()) {
                apps = new ArrayList<>();
                for (String s : excludeList) {
                    AppIdentity app = new AppIdentity();
                    app.setPackageName(s);
                    apps.add(app);
                }
            }
            result = ucmManager.removePackagesFromExemptList(storage, 106, apps);
        } catch (SecurityException e) {
            AppLog.error("UCMPolicyMDMUtils", e.getMessage());
            result = -1;
        }
        return result;
    }
}
