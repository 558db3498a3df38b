/*
 * Wraps Knox device-manager calls that keep this app installed and in control: restricting which
 * packages may become device admins, admin removability, Knox delegation and uninstall blocking.
 * The constructor fetches the Knox manager instances and the application policy once, and every
 * method uses those fields or the policy passed in. Each call is aimed at this app's own package
 * or at an allowlist built around it. Errors are logged and swallowed rather than thrown, so
 * methods that return a boolean report false when the Knox call throws.
 */
package app.kpu.policy;

import android.content.Context;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.storage.KpuPreferences;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**************************************************************************************************
 * @class Function
 * <p>
 * - This file contains MDM utility commands
 *************************************************************************************************/
public class DefaultPolicyMdmUtils {

    private final String ID = "DefaultPolicyMDMUtils";

    public EnterpriseDeviceManager deviceManager;

    public EnterpriseKnoxManager knoxManager;

    public ApplicationPolicy applicationPolicy;

    public Context context;



    /**
     * Must run before any other method, since every method works through the manager fields filled
     * in here; applicationPolicy is taken from the device manager rather than looked up
     * separately.
     */
    public DefaultPolicyMdmUtils(Context context) {
        this.context = context;

        deviceManager = EnterpriseDeviceManager.getInstance(context);

        knoxManager = EnterpriseKnoxManager.getInstance(context);

        applicationPolicy = deviceManager.getApplicationPolicy();
    }

    /**************************************************************************************************
     * @param policy
     * <p>
     * - If new admins can still be activated, allowlist the known admin packages,
     * store the allowlist and prevent activation of any other admin
     *************************************************************************************************/
    public final void applyAdminActivationPolicy(ApplicationPolicy policy) {
        // Throwable is caught so that Knox errors, including linkage errors, are only logged.
        try {
            String message;
            // The whole allowlist step runs only while new admin activation is still allowed. Once
            // it has been prevented, a later call just logs and leaves the stored allowlist as it
            // is.
            if (policy.isNewAdminActivationEnabled(false)) {
                AppLog.info(ID, "@applyAdminActivationPolicy");
                // The owner package is added next to this app's own package so that neither is
                // blocked by the activation lock applied below.
                String adminPackageName = ProfileParserUtils.getOwnerPackageName(DeviceInfo.getContext());
                String[] defaultPackages = {"com.sec.knox.kccagent", "com.samsung.android.kgclient",
                        "com.samsung.android.knox.efota", "com.samsung.android.knox.efota.plugin",
                        "com.samsung.android.knox.core.efota", context.getPackageName(), adminPackageName};
                // The HashSet removes duplicates. For example, if this app's package is both a
                // fixed entry and an active admin, it appears only once.
                Set<String> allowlist = new HashSet<>(Arrays.asList(defaultPackages));
                List<String> adminPackages = ProfileParserUtils.getActiveAdminPackages(DeviceInfo.getContext());
                // Packages that are already active admins are kept allowed, so locking activation
                // does not exclude them.
                if (!adminPackages.isEmpty()) {
                    allowlist.addAll(adminPackages);
                }
                // The list order follows HashSet iteration order, so it is not stable between
                // runs.
                ArrayList<String> allowlistedPackages = new ArrayList<>(allowlist);
                AppLog.info(ID, "allowlisted admin pkgs " + allowlistedPackages);
                // The allowlist is stored and activation is prevented even if this call returns
                // false; the result is only logged.
                boolean added = policy.addNewAdminActivationAppWhiteList(allowlistedPackages);
                KpuPreferences preferences = KpuPreferences.getInstance();
                // apply() writes the preference set asynchronously, so a read made straight after
                // this may not see it on disk yet.
                preferences.editor.putStringSet("WHITELIST_PACKAGES_KEY", new HashSet<>(allowlistedPackages));
                preferences.editor.apply();
                AppLog.info(ID, "Add new allowlist " + added);
                // The allowlist is registered before activation is prevented, so allowed packages
                // are in place at the moment the lock takes effect.
                message = "Prevent new admin activation result " + policy.preventNewAdminActivation(true);
            } else {
                message = "Admin activation already disallowed ";
            }
            AppLog.info(ID, message);
        } catch (Throwable e) {
            AppLog.error(ID, e.getMessage());
        }
    }

    /**************************************************************************************************
     * - Check if KPU can be revoked using mdm
     *************************************************************************************************/

    public boolean isAdminRemovable() {
        // A false result means either that the admin is not removable or that the query threw;
        // callers cannot tell these cases apart.
        boolean result = false;
        try {
            result = deviceManager.getAdminRemovable(context.getPackageName());
        } catch (Exception e) {
            AppLog.error(ID, "Failed to get admin removable " + e.getMessage());
        }
        return result;

    }

    /**************************************************************************************************
     * @param disabled
     * <p>
     * - Enable or disable Knox delegation, returns the result of the call
     *************************************************************************************************/
    public boolean setKnoxDelegation(boolean disabled) {
        boolean result = false;
        try {
            AppLog.info(ID, "@setKnoxDelegationEnabled - " + disabled);
            // The flag is passed unchanged to setKnoxDelegationEnabled, and its result is
            // returned. The method returns false if the call throws.
            result = knoxManager.getAdvancedRestrictionPolicy().setKnoxDelegationEnabled(disabled);
            AppLog.info(ID, "@setKnoxDelegationEnabled - result : " + result);

        } catch (Throwable e) {
            AppLog.errorWithException(ID, e.getMessage(), e);
        }

        return result;
    }

    /**************************************************************************************************
     * @param disabled
     * <p>
     * - Set whether the KPU admin can be removed
     *************************************************************************************************/
    public void setKpuAdminRemovable(boolean disabled) {
        try {
            AppLog.info(ID, "@setKpuAdminRemovable" + disabled);
            // The flag is passed unchanged as the removable argument for this app's own package.
            deviceManager.setAdminRemovable(disabled, context.getPackageName());
        } catch (Throwable e) {
            AppLog.errorWithException(ID, e.getMessage(), e);
        }
    }

    /**************************************************************************************************
     * @param disabled
     * <p>
     * - Disable or enable uninstalling KPU
     *************************************************************************************************/
    public void setUninstallationDisabled(boolean disabled) {
        AppLog.info(ID, "@setKpuUninstallationDisabled");
        try {
            // True blocks uninstalling this app's own package and false allows it again; failures
            // are only logged.
            if (disabled) {
                applicationPolicy.setApplicationUninstallationDisabled(context.getPackageName());
            } else {
                applicationPolicy.setApplicationUninstallationEnabled(context.getPackageName());
            }
        } catch (Throwable e) {
            AppLog.errorWithException(ID, e.getMessage(), e);
        }
    }
}
