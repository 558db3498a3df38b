/*
 * Base for per-category policy appliers. It compares a current and a previous policy model key by
 * key and records an apply, revoke, skip or idle decision for each supported api name. The
 * resulting operations map drives hasChanges and hasNonSkipOperations. The category report, loaded
 * by initializeReport, receives per-key results such as unsupported-mode errors and is saved
 * together with status. apiNames, categoryName and targetMode must be set before these methods
 * run, since the decision loop, the report lookup and the mode check read them. Helpers also check
 * the owner package's permissions and keep per-key migration flags in device-protected
 * preferences.
 */
package app.kpu.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;

public abstract class BasePolicyApplier implements PolicyCallback {
    /**
     * Permission or service names that the owner package must provide; checkOwnerPermissions needs
     * every entry to pass and returns true when the list is empty.
     */
    public List<String> requiredPermissions = new ArrayList<>();
    /**
     * Status handed to ReportManager on each save and on refreshReportStatus; it starts as
     * SUCCESS.
     */
    public KPUConstants.KPU_STATUS status = KPUConstants.KPU_STATUS.SUCCESS;
    /**
     * Report for categoryName, loaded or newly created by initializeReport, and null before that.
     */
    public CategoryReport categoryReport;
    /**
     * List of supported api names in current Policy Applier
     */
    public List<String> apiNames = new ArrayList<>();
    public KPUConstants.POLICY_TARGET_MODE targetMode;
    public String categoryName;
    /**
     * Decision per api name, filled by generateDecisionMapping. It is never cleared, so entries
     * from an earlier call remain unless the same api name is written again.
     */
    public HashMap<String, KPUConstants.OPERATION> operations = new HashMap<>();

    public boolean checkOwnerPermissions() {
        // When the ON_PREMISE_KEY preference is true, the whole check is bypassed and the method
        // returns true.
        boolean needOwnerCheck = KpuPreferences.getInstance().prefs.getBoolean("ON_PREMISE_KEY", false);
        if (!needOwnerCheck) {
            boolean flag = true;
            String packageNameToCheck = ProfileParserUtils.getOwnerPackageName(DeviceInfo.getContext());
            if (!requiredPermissions.isEmpty()) {
                AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "checkOwnerPermissions - required permissions : ");
                for (String entry : requiredPermissions) {
                    AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "checkOwnerPermissions : " + entry);
                    // The check sits to the left of "&& flag", so every entry is still evaluated
                    // and logged after one fails. An entry passes if it is either a granted
                    // permission or an available service of the owner package.
                    flag = (ProfileParserUtils.isPermissionGranted(entry, packageNameToCheck)
                            || ProfileParserUtils.isServiceAvailable(packageNameToCheck, entry)) && flag;
                }
            } else {
                AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "checkOwnerPermissions - empty");
            }
            // True only if every required entry passed, or if there were no entries.
            return flag;
        } else {
            AppLog.info(BasePolicyApplier.class.getSimpleName(), "Skipping owner permission check");
            return true;
        }
    }

    /**
     * Outcome by case: empty apiNames leaves operations untouched; both policies null skips all;
     * only a previous policy revokes the keys it held, if it was enabled; only a current policy
     * applies its non-null keys, if enabled; both present compares key by key, or acts on a change
     * of the enabled flag. The categoryReport parameter shadows the field.
     */
    public void generateDecisionMapping(IPolicyModel currentPolicy, IPolicyModel previousPolicy, CategoryReport categoryReport) {
        AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping");
        if (this.apiNames == null || this.apiNames.isEmpty()) {
            AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - list of APIs is null or empty!");
            //do nothing
        } else if (previousPolicy == null && currentPolicy == null) {
            AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - skip all. Should never happen!");
            for (String api : apiNames) {
                operations.put(api, KPUConstants.OPERATION.SKIP);
            }
        } else if (previousPolicy != null && currentPolicy == null) {
            // revoke case
            if (previousPolicy.isPolicyEnabled()) {
                // Keys whose previous value is null get SKIP, so only keys the previous policy
                // actually delivered are revoked.
                AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - report missing for all");
                for (String api : apiNames) {
                    // if we have that key stored
                    if (previousPolicy.getAPIValue(api) != null) {
                        operations.put(api, KPUConstants.OPERATION.REVOKE);
                    } else {
                        AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - this key was not delivered with previous configuration");
                        operations.put(api, KPUConstants.OPERATION.SKIP);
                    }
                }
            } else {
                AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - skip all");
                for (String api : apiNames) {
                    operations.put(api, KPUConstants.OPERATION.SKIP);
                }
            }
        } else if (previousPolicy == null) {
            // With no previous policy nothing is revoked: an enabled current policy applies each
            // key it carries, and a disabled one skips every key.
            if (currentPolicy.isPolicyEnabled()) {
                for (String api : apiNames) {
                    AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - apply per api");
                    if (currentPolicy.getAPIValue(api) != null) {
                        operations.put(api, KPUConstants.OPERATION.APPLY);
                    } else { // key not present in current policy
                        operations.put(api, KPUConstants.OPERATION.SKIP);
                    }
                }
            } else {
                /* We do not revoke anything here, because previous policy is null */
                AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - skip all");
                for (String api : apiNames) {
                    operations.put(api, KPUConstants.OPERATION.SKIP);
                }
            }
        } else {
            // Per-key example with both policies enabled: prev "a", current "a" and a successful
            // entry in the report gives IDLE; a failed entry or no report gives APPLY; prev "a",
            // current null gives REVOKE; prev null, current "b" gives APPLY; both null gives SKIP.
            if (currentPolicy.isPolicyEnabled() && previousPolicy.isPolicyEnabled()) {
                AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - checking per api");
                for (String api : apiNames) {
                    Object currentPolicyVal = currentPolicy.getAPIValue(api);
                    Object prevPolicyVal = previousPolicy.getAPIValue(api);
                    // Combined checks for both valid and invalid keys
                    if (prevPolicyVal == null && currentPolicyVal == null)
                    {
                        operations.put(api, KPUConstants.OPERATION.SKIP);
                    } else if (prevPolicyVal != null) { //valid key in previous policy
                        if (currentPolicyVal == null) { //key missing in current policy
                            operations.put(api, KPUConstants.OPERATION.REVOKE);
                        } else {
                            if (ProfileParserUtils.objectsEqual(prevPolicyVal, currentPolicyVal)) {
                                if (categoryReport != null) {
                                    // The categoryReport parameter, not the field, supplies the
                                    // earlier per-key result here.
                                    boolean prevSuccess = categoryReport.isPolicyAppliedSuccess(api);
                                    AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - (PER API) apply api - " + api + " prev status:" + prevSuccess);
                              /* Same configuration: respect the previous status */
                                    if (prevSuccess) {
                                        operations.put(api, KPUConstants.OPERATION.IDLE);
                                    } else {
                                        operations.put(api, KPUConstants.OPERATION.APPLY);
                                    }
                                } else {
                                    operations.put(api, KPUConstants.OPERATION.APPLY);
                                }
                            } else { //not equal but valid keys
                                operations.put(api, KPUConstants.OPERATION.APPLY);
                            }
                        }
                    } else { // key newly added since the previous policy
                        operations.put(api, KPUConstants.OPERATION.APPLY);
                    }
                }
            } else {
                // Both-enabled is handled above, so exactly one of the three following conditions
                // holds, and each api name receives an entry.
                if ((!previousPolicy.isPolicyEnabled()) && currentPolicy.isPolicyEnabled()) {
                    // disabled to enabled
                    AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - apply per api");
                    for (String api : apiNames) {
                        if (currentPolicy.getAPIValue(api) != null) {
                            operations.put(api, KPUConstants.OPERATION.APPLY);
                        } else { // key not present in current policy
                            operations.put(api, KPUConstants.OPERATION.SKIP);
                        }
                    }
                }
                if (!previousPolicy.isPolicyEnabled() && !currentPolicy.isPolicyEnabled()) {
                    AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - skip all");
                    for (String api : apiNames) {
                        operations.put(api, KPUConstants.OPERATION.SKIP);
                    }
                }
                // Enabled to disabled revokes every api name regardless of its stored value.
                if (previousPolicy.isPolicyEnabled() && !currentPolicy.isPolicyEnabled()) {
                    AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - revoke all");
                    for (String api : apiNames) {
                        operations.put(api, KPUConstants.OPERATION.REVOKE);
                    }
                }
            }
        }
        // The map is logged after every call, including when apiNames was empty and only older
        // entries are present.
        AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMapping - Printing decisionMap");
        Set<Map.Entry<String, KPUConstants.OPERATION>> decisionMapSet = operations.entrySet();
        for (Map.Entry<String, KPUConstants.OPERATION> entry : decisionMapSet) {
            String key = entry.getKey();
            KPUConstants.OPERATION value = entry.getValue();
            AppLog.info(BasePolicyApplier.class.getSimpleName(), "Key : " + key + ", Val : " + value.toString());
        }
    }

    /**
     * Sets the key report's policy status to true and its report status to 1, then adds a
     * mode-specific message. Ordinal 1 uses the "PO" label and ordinal 2 uses "WP-C"; any other
     * ordinal keeps the empty message. The report is then stored in categoryReport, and the
     * category is saved with the current status.
     */
    public void reportUnsupportedMode(KPUConstants.POLICY_TARGET_MODE mode, String key, KeyReport report) {
        Resources resources = DeviceInfo.getContext().getResources();
        String message = "";
        report.setPolicyStatus(true);
        report.setReportStatus(1);
        switch (mode.ordinal()) {
            case 1:
                message = ProfileParserUtils.formatBracketed(resources.getString(R.string.error_policy_mode_not_supported, "PO"), 0, null);
                report.setMessage(message);
                break;
            case 2:
                message = ProfileParserUtils.formatBracketed(resources.getString(R.string.error_policy_mode_not_supported, "WP-C"), 0, null);
                report.setMessage(message);
                break;
        }
        // categoryReport is dereferenced here, so initializeReport must have run before this call.
        categoryReport.setKeyReport(key, report);
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    public boolean hasPermission(String permission) {
        // Checks the package returned as the owner, looked up through the PackageManager, rather
        // than this app's own package.
        String packageNameToCheck = ProfileParserUtils.getOwnerPackageName(DeviceInfo.getContext());
        if (DeviceInfo.getContext().getPackageManager().checkPermission(permission, packageNameToCheck) == PackageManager.PERMISSION_GRANTED) {
            AppLog.info(BasePolicyApplier.class.getSimpleName(), "PERMISSION_GRANTED");
            return true;
        } else {
            AppLog.info(BasePolicyApplier.class.getSimpleName(), "PERMISSION_DENIED");
            return false;
        }
    }

    /**
     * Common condition for policies that support skip and apply
     *
     * @return boolean
     */
    public boolean hasChanges() {
        // The values are collapsed into a set, so only presence counts. For example, {IDLE, SKIP}
        // gives false, any APPLY or REVOKE gives true, and an empty map gives false.
        HashSet<KPUConstants.OPERATION> ops = new HashSet<>(operations.values());
        return ops.contains(KPUConstants.OPERATION.APPLY) || ops.contains(KPUConstants.OPERATION.REVOKE);
    }

    public void initializeReport() {
        AppLog.info(BasePolicyApplier.class.getSimpleName(), "@initializeReport");
        ReportManager reportManager = ReportManager.getInstance();
        // Reuses the saved report for this category so that earlier per-key results carry over; a
        // new empty report is made when none is saved.
        categoryReport = reportManager.getReportWithCategory(categoryName);
        if (categoryReport == null) {
            categoryReport = new CategoryReport();
        }
    }

    public boolean hasNonSkipOperations() {
        HashSet<KPUConstants.OPERATION> ops = new HashSet<>(operations.values());
        // True unless SKIP is the only distinct value. {SKIP} gives false, {SKIP, IDLE} gives
        // true, and an empty map also gives true because its set size is 0.
        return (ops.size() != 1) || !ops.contains(KPUConstants.OPERATION.SKIP);
    }

    public boolean isDoOrWpcodMode() {
        // targetMode stays null until setPolicyTargetMode runs, and a null targetMode makes this
        // false.
        return targetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY || targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY;
    }

    /**
     * Get if this key is already migrated
     */
    public boolean getMigrationFlag(String key) {
        // Reads the same "WPCODMigration" file that setMigrationFlag writes, in device-protected
        // storage, so the flag is readable before the user unlocks the device. A key that was
        // never written reads as false.
        return DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("WPCODMigration", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Returns true when the key was applied successfully in the cross profile report
     * and its value is unchanged from the previous policy
     */
    public boolean isCrossProfileApplied(String key, IPolicyModel currentPolicy, IPolicyModel previousPolicy) {
        // Returns true only when all of these hold: a cross-profile report exists; previousPolicy
        // is non-null; that report marks the key successful for categoryName; currentPolicy is
        // non-null and enabled; and both policies give equal values for the key.
        ReportManager reportManager = ReportManager.getInstance();
        Report crossProfileReport = reportManager.getCrossProfileReport();
        if (crossProfileReport != null && previousPolicy != null) {
            // If the cross-profile report has no entry for this category, prevSuccess stays false
            // and the method returns false.
            CategoryReport currentCategoryReport = crossProfileReport.getCategoryMap().get(categoryName);
            boolean prevSuccess = false;
            if (currentCategoryReport != null) {
                prevSuccess = currentCategoryReport.isPolicyAppliedSuccess(key);
            }
            if (prevSuccess && currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                AppLog.info(BasePolicyApplier.class.getSimpleName(), "@" + "generateDecisionMappingFromCrossProfile");
                Object currentPolicyVal = currentPolicy.getAPIValue(key);
                Object prevPolicyVal = previousPolicy.getAPIValue(key);
                if (ProfileParserUtils.objectsEqual(prevPolicyVal, currentPolicyVal)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Set if this key is already migrated
     */
    public void setMigrationFlag(String key, boolean status) {
        Context prefContext = DeviceInfo.getContext().createDeviceProtectedStorageContext();
        SharedPreferences prefs = prefContext.getSharedPreferences("WPCODMigration", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, status);
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value for getMigrationFlag.
        edit.apply();
    }

    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
    }

    /**
     * Updates the report status after a reapply
     */
    public void refreshReportStatus() {
        AppLog.debug(BasePolicyApplier.class.getSimpleName(), "@updateReportStatusAfterReapply()");
        ReportManager reportManager = ReportManager.getInstance();
        // Only the status field is passed; categoryName and categoryReport are not.
        reportManager.updateReportWithCategoryForReapply(status);
    }
}
