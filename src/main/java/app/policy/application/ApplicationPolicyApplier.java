/*
 * Applies the application-management part of an owner policy to the device and writes one report
 * entry per policy key. onResult stores the incoming and saved policies and lets the base class
 * build the per-key operation map. setPolicyTargetMode picks the device-owner or profile-owner key
 * names. onFinish then drives its keys through APPLY, SKIP, IDLE or REVOKE, calls the MDM helper,
 * and writes a KeyReport into the shared categoryReport. Package-name keys are passed to
 * ApplicationPackagesPolicyApplier, which shares the same operations, report, status and helper,
 * and the category report is saved through ReportManager once the work is done.
 */
package app.policy.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.ConditionVariable;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.kpu.storage.KpuPreferences;
import app.policy.util.PolicyUtils;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.application.UsbDeviceConfig;
import com.samsung.android.knox.kpu.agent.policy.appliers.application.ApplicationFeedbackReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.report.DelayedPoliciesTracker;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state that one apply pass needs: both policies, the helper, the mode-specific key
 * names and the titles used in report messages. The call order is setPolicyTargetMode, then
 * onResult, then onFinish (or hasNonSkipOperations), because the keys and policyTitle must exist
 * before any operation is looked up or any message is formatted.
 */
public class ApplicationPolicyApplier extends BasePolicyApplier {
    private static final String LOG_TAG = "ApplicationPolicyApplier";
    /**
     * Registered as a required permission in the constructor. onFinish does nothing to the device
     * unless checkOwnerPermissions passes, and the missing-permission report quotes this exact
     * string.
     */
    private static final String APPLICATION_MANAGEMENT_PERMISSION = "com.samsung.android.knox.permission.KNOX_APP_MGMT";
    /**
     * Auto-launch entries are compared with this name by the part before "/" and without regard to
     * case. A matching entry is started with a broadcast instead of startApp, and hasChanges uses
     * the same match to force a re-apply until a response is recorded.
     */
    private static final String KAI_PKG_NAME = "com.samsung.android.knox.dai";

    /**
     * Set only in onResult, and may be null when no current policy object was passed. Most APPLY
     * branches read it without a null check, so they depend on the decision map never choosing
     * APPLY without a policy.
     */
    public ApplicationPolicy currentPolicy;
    /**
     * The previously saved policy. The APPLY branches diff against it to undo dropped entries, and
     * REVOKE uses it to undo everything it listed. It is null on a first apply, which every use
     * here checks.
     */
    public ApplicationPolicy previousPolicy;
    /**
     * Rebuilt at the start of onFinish, hasChanges and applyAutoLaunch so that each pass reads
     * fresh helper state, such as the saved launched-app set and the flag that records a response.
     * hasNonSkipOperations reuses whatever instance was built last.
     */
    public ApplicationPolicyMdmUtils mdmUtils;
    /**
     * True for device-owner and WPCOD modes. hasNonSkipOperations uses the packages applier's own
     * flag to decide between the DO-only keys (updates, widgets) and the PO-only install key.
     */
    public boolean isDeviceOwner;
    /**
     * All key fields stay null until setPolicyTargetMode fills them. In device-owner mode
     * installAppKey stays null, and in profile-owner mode appUpdatesKey and the two widget keys
     * stay null.
     */
    public String batteryWhitelistKey = null;
    public String signatureWhitelistKey = null;
    public String signatureBlacklistKey = null;
    public String disableAppKey = null;
    public String usbAccessKey = null;
    public String autoLaunchKey = null;
    public String notificationWhitelistKey = null;
    public String whitelistByNameKey = null;
    public String blacklistByNameKey = null;
    public String forceStopBlacklistKey = null;
    public String installAppKey = null;
    public String appUpdatesKey = null;
    public String allowlistWidgetKey = null;
    public String blocklistWidgetKey = null;
    public String clearCacheBlocklistKey = null;
    public String clearDataBlocklistKey = null;
    /**
     * Scratch field shared by every step. Each apply method overwrites it with its own key's title
     * before building messages, so a step that skipped that assignment would report another key's
     * title.
     */
    public String apiTitle;
    /**
     * Filled from resources in setPolicyTargetMode and used as the second argument of every
     * success and failure message; before that call it is null.
     */
    public String policyTitle;
    /**
     * Taken once in the constructor from the DeviceInfo context and used for all report strings.
     */
    public Resources resources;

    /**
     * Sets the category that reports are saved under, lets the base class create categoryReport,
     * and adds the application-management permission that checkOwnerPermissions later verifies.
     */
    public ApplicationPolicyApplier() {
        categoryName = "APPLICATION_CATEGORY";
        initializeReport();
        requiredPermissions.add(APPLICATION_MANAGEMENT_PERMISSION);
        resources = DeviceInfo.getContext().getResources();
    }

    @Override
    public void onFinish() {
        AppLog.info(LOG_TAG, "@apply");
        // A fresh helper for this pass. It is also handed to the packages applier, so both
        // appliers act through the same instance.
        mdmUtils = new ApplicationPolicyMdmUtils(targetMode);

        // Without the permission, no device API is called. A single report under "doAppMgmt" or
        // "poAppMgmt" records the failure, and onResult removes that entry again on a later pass.
        if (checkOwnerPermissions()) {
            addPackageToBatteryOptimizationWhiteList();
            addAppSignaturesToWhitelist();
            addAppSignaturesToBlacklist();
            setDisableApplication();
            setApplicationAutoLaunch();
            // The USB default-access key is handled inline rather than in its own method. It
            // follows the same pattern: read the title and operation, build r, and store it under
            // usbAccessKey.
            apiTitle = ReportManager.getInstance().getTitleForApiKey(usbAccessKey);
            KPUConstants.OPERATION operation = operations.get(usbAccessKey);
            KeyReport r = new KeyReport();
            // In WPCOD mode the key is reported as unsupported through the base-class helper, and
            // the operation switch is not entered at all.
            if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                AppLog.info(LOG_TAG, "@addUsbDevicesForDefaultAccess - WPCOD not supported");
                reportUnsupportedMode(targetMode, usbAccessKey, r);
            } else {
                switch (operation) {
                    case APPLY:
                        AppLog.info(LOG_TAG, "@addUsbDevicesForDefaultAccess - applying...");
                        Map<String, HashSet<UsbDeviceConfig>> appUsbDeviceAccessConfig = currentPolicy.getAppUsbDeviceAccessConfigMap();
                        // Every package from the previous map is cleared first, so packages
                        // dropped from the new policy lose their access before the current map is
                        // applied.
                        if (previousPolicy != null && !previousPolicy.getAppUsbDeviceAccessConfigMap().isEmpty()) {
                            for(String pkgName : previousPolicy.getAppUsbDeviceAccessConfigMap().keySet()) {
                                mdmUtils.clearUsbDefaultAccess(pkgName);
                            }
                        }
                        if (!appUsbDeviceAccessConfig.isEmpty()) {
                            boolean hasError = false;
                            ArrayList<String> invalidPkgs = new ArrayList<>();
                            // Each package gets its own add call with its device set. One failing
                            // package does not stop the rest; it is only collected in invalidPkgs
                            // for the message.
                            for (Map.Entry<String, HashSet<UsbDeviceConfig>> entry : appUsbDeviceAccessConfig.entrySet()) {
                                String pkg = entry.getKey();
                                HashSet<UsbDeviceConfig> deviceConfigs = entry.getValue();
                                boolean res;
                                try {
                                    // The HashSet is copied into a new ArrayList because the
                                    // helper's policy call takes a list. A SecurityException is
                                    // treated the same as a false result.
                                    res = mdmUtils.policy.addUsbDevicesForDefaultAccess(pkg, new ArrayList<>(deviceConfigs));
                                } catch (SecurityException e) {
                                    AppLog.error("ApplicationPolicyMDMUtils", "SecurityException: " + e);
                                    res = false;
                                }

                                if (!res) {
                                    AppLog.error(LOG_TAG, "Failed to add usb device for default access");
                                    invalidPkgs.add("Profile with pkg name = " + entry.getKey());
                                    hasError = true;
                                }
                            }
                            // Policy status stays true even when some packages failed, so partial
                            // failure gives a conditional-success message instead of
                            // POLICY_FAILURE.
                            r.setPolicyStatus(true);
                            r.setReportStatus(1);

                            // Example: with packages a and b where only b fails, the bracketed
                            // detail reads "Failed to apply USB device access for : Profile with
                            // pkg name = b". A second failure would be joined with ", ".
                            if (hasError) {
                                String message = resources.getString(R.string.policy_conditional_success, apiTitle, policyTitle);
                                StringBuilder failedPkgs = new StringBuilder("Failed to apply USB device access for : ");
                                String separator = "";
                                for (String failedProfiles : invalidPkgs) {
                                    failedPkgs.append(separator).append(failedProfiles);
                                    separator = ", ";
                                }
                                r.setMessage(ProfileParserUtils.formatBracketed(message, 0, failedPkgs.toString()));
                            } else {
                                String message = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                                r.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                            }
                        } else if (currentPolicy.getEnableAppUsbDeviceAccess()) {
                            AppLog.info(LOG_TAG, "addUsbDevicesForDefaultAccess -policy enabled but no data");
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            r.setPolicyStatus(false);
                            r.setReportStatus(2);
                            String message = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                            r.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                        } else {
                            r.setPolicyStatus(true);
                            r.setReportStatus(1);
                            String message = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                            r.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                        }
                        break;
                    case IDLE:
                        AppLog.info(LOG_TAG, "@addUsbDevicesForDefaultAccess - idle");
                        // IDLE keeps whatever report the key already has. getKeyReport can return
                        // null, which the r != null check below handles by storing nothing.
                        r = categoryReport.getKeyReport(usbAccessKey);
                        break;
                    case REVOKE:
                        // REVOKE clears default access for every package in the previous map and
                        // always reports success, because the clear calls return nothing to check.
                        if (previousPolicy != null && !previousPolicy.getAppUsbDeviceAccessConfigMap().isEmpty()) {
                            for(String pkgName : previousPolicy.getAppUsbDeviceAccessConfigMap().keySet()) {
                                mdmUtils.clearUsbDefaultAccess(pkgName);
                            }
                        }
                        r.setPolicyStatus(true);
                        r.setReportStatus(1);
                        String message = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        r.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                        break;
                    default:
                        break;
                }
                // The guard matters for IDLE, where no earlier report may exist. SKIP reaches the
                // default branch, so r stays a blank report and is still stored.
                if (r != null) {
                    categoryReport.setKeyReport(usbAccessKey, r);
                }
            }
            // The packages applier is built on the same operations, status, report, helper and
            // both policies. Its key methods therefore write into this category's report.
            ApplicationPackagesPolicyApplier applicationPackagesPolicyApplier = new ApplicationPackagesPolicyApplier(operations, status,
                    categoryReport, targetMode, mdmUtils, currentPolicy, previousPolicy);
            applicationPackagesPolicyApplier.onFinish();
            // Status is copied back because the packages applier may have set POLICY_FAILURE on
            // its own copy. Without this line, its failures would be lost from the saved report.
            status = applicationPackagesPolicyApplier.status;
        } else {
            AppLog.info(LOG_TAG, "@apply - not enough permissions");
            KeyReport r = new KeyReport();
            String reportKey;
            // The key follows the device owner mode, not targetMode. It matches the key that
            // onResult checks when it removes the stale entry.
            if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                reportKey = "poAppMgmt";
            } else {
                reportKey = "doAppMgmt";
            }
            r.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            String errorMessage = resources.getString(R.string.error_missing_permission);
            String missingPermission = resources.getString(R.string.error_missing_permission_key, new Object[]{APPLICATION_MANAGEMENT_PERMISSION});
            // The message pairs the generic missing-permission text with the permission name,
            // passed as the bracketed detail under code 13009.
            r.setMessage(ProfileParserUtils.formatBracketed(errorMessage, 13009, missingPermission));

            categoryReport.setKeyReport(reportKey, r);
        }
        // The report is saved on both paths, so a permission failure is persisted along with the
        // POLICY_FAILURE status.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public void onResult(Object currentPolicyObj, Object savedPolicyObj) {
        currentPolicy = null;
        previousPolicy = null;
        if (currentPolicyObj != null) {
            currentPolicy = ((BaseOwnerPolicy) currentPolicyObj).getApplicationPolicy();
        }
        if (savedPolicyObj != null) {
            previousPolicy = ((BaseOwnerPolicy) savedPolicyObj).getApplicationPolicy();
        }

        // This must run before onFinish or hasChanges, because every step looks its operation up
        // in the map built here.
        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);

        // The permission entry written by onFinish is removed once a new policy arrives. The
        // report is saved only if an entry was actually removed, so an unchanged report is not
        // rewritten.
        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
            if (categoryReport.getKeyReport("doAppMgmt") != null) {
                categoryReport.removeKeyFromReport("doAppMgmt");
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
        } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            if (categoryReport.getKeyReport("poAppMgmt") != null) {
                categoryReport.removeKeyFromReport("poAppMgmt");
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
        }
        AppLog.info(LOG_TAG, "@setPolicyData - set");
    }

    @Override
    public boolean hasChanges() {
        boolean changes = super.hasChanges();
        // Recreate the MDM utils so that the latest KAI response state is used.
        mdmUtils = new ApplicationPolicyMdmUtils(targetMode);
        //Check if KAI is requested and in result set. Also check if we have already received it or not
        if (operations.get(autoLaunchKey) == KPUConstants.OPERATION.IDLE || operations.get(autoLaunchKey) == KPUConstants.OPERATION.APPLY) {
            // Only the package part of each entry counts. Example:
            // "com.samsung.android.knox.dai/SomeActivity" matches, while an entry whose package
            // differs does not.
            String autoLaunchApps = currentPolicy.getAutoLaunchApp();
            AppLog.logWithDetail("ApplicationPolicyMDMUtils", "checkIfSpecificAppIncludedInAutoLaunchList",
                    "packageName == " + KAI_PKG_NAME);
            List<String> autoLaunchList = ProfileParserUtils.splitCommaList(autoLaunchApps);
            boolean kaiInAutoLaunchList = false;
            for (String app : autoLaunchList) {
                if (app.split("/")[0].equalsIgnoreCase(KAI_PKG_NAME.split("/")[0])) {
                    kaiInAutoLaunchList = true;
                    break;
                }
            }
            AppLog.logWithDetail("ApplicationPolicyMDMUtils", "checkIfSpecificAppIncludedInAutoLaunchList",
                    "packageName == " + KAI_PKG_NAME + " , result == " + kaiInAutoLaunchList);
            // Without a recorded response the KAI launch is retried on every pass. Once the
            // response flag is set, this block leaves the base decision untouched.
            if (kaiInAutoLaunchList && !mdmUtils.getKaiResponseReceived())
            {
                changes = true;
                AppLog.logWithDetail(LOG_TAG,"hasPolicyChanged()","mAppAutoLaunchKey decision changed to APPLY, remove KAI from launched list if present");
                operations.put(autoLaunchKey, KPUConstants.OPERATION.APPLY);
                AppLog.logWithDetail("ApplicationPolicyMDMUtils", "checkIfSpecificAppIncludedInLaunchedAppsList",
                        "packageName == " + KAI_PKG_NAME);
                boolean kaiInLaunchedList = false;
                // setApplicationAutoLaunch skips any entry already present in this saved set.
                // Leaving KAI in the set would block the retry, so it is looked for here.
                for (String app : mdmUtils.getAutoLaunchPackages()) {
                    if (app.split("/")[0].equalsIgnoreCase(KAI_PKG_NAME.split("/")[0])) {
                        kaiInLaunchedList = true;
                        break;
                    }
                }
                AppLog.logWithDetail("ApplicationPolicyMDMUtils", "checkIfSpecificAppIncludedInLaunchedAppsList",
                        "packageName == " + KAI_PKG_NAME + " , result == " + kaiInLaunchedList);
                if (kaiInLaunchedList) {
                    AppLog.logWithDetail("ApplicationPolicyMDMUtils", "removeSpecificAppFromLaunchedAppList",
                            "packageName == " + KAI_PKG_NAME);
                    // The set is rebuilt without every KAI-package entry, matched by package part
                    // without regard to case, and saved back. All other launched apps stay
                    // recorded and are not started again.
                    Set<String> launchedApps = mdmUtils.getAutoLaunchPackages();
                    HashSet<String> remainingApps = new HashSet<>();
                    for (String app : launchedApps) {
                        if (!app.split("/")[0].equalsIgnoreCase(KAI_PKG_NAME.split("/")[0])) {
                            remainingApps.add(app);
                        } else {
                            AppLog.logWithDetail("ApplicationPolicyMDMUtils", "removeSpecificAppFromLaunchedAppList",
                                    "removed " + app);
                        }
                    }
                    mdmUtils.saveAutoLaunchPackages(remainingApps);
                }
            }
        }
        return changes;
    }

    @Override
    public boolean hasNonSkipOperations() {
        boolean hasNonSkipOperations = super.hasNonSkipOperations();
        Set<KPUConstants.OPERATION> operationSet = new HashSet<>(operations.values());

        // Example: operations {SKIP, IDLE} gives true and runs the skip reporting, while {SKIP,
        // APPLY} gives false and leaves the reporting to onFinish.
        boolean apply = (operationSet.contains(KPUConstants.OPERATION.SKIP) && !operationSet.contains(KPUConstants.OPERATION.APPLY) && !operationSet.contains(KPUConstants.OPERATION.REVOKE));

        if (apply) {
            if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                // Each method is called only for keys whose own operation is SKIP. Calling it for
                // an IDLE key would rewrite that key's stored report with itself.
                if (operations.get(batteryWhitelistKey) == KPUConstants.OPERATION.SKIP) {
                    addPackageToBatteryOptimizationWhiteList();
                }

                if (operations.get(signatureWhitelistKey) == KPUConstants.OPERATION.SKIP) {
                    addAppSignaturesToWhitelist();
                }

                if (operations.get(signatureBlacklistKey) == KPUConstants.OPERATION.SKIP) {
                    addAppSignaturesToBlacklist();
                }

                if (operations.get(disableAppKey) == KPUConstants.OPERATION.SKIP) {
                    setDisableApplication();
                }

                if (operations.get(autoLaunchKey) == KPUConstants.OPERATION.SKIP) {
                    setApplicationAutoLaunch();
                }

                // A separate packages applier is built here with the same shared state, because
                // hasNonSkipOperations runs without onFinish.
                ApplicationPackagesPolicyApplier appPack = new ApplicationPackagesPolicyApplier(operations, status,
                        categoryReport, targetMode, mdmUtils, currentPolicy, previousPolicy);

                if (appPack.currentPolicy != null && appPack.currentPolicy.isPolicyEnabled()) {
                    if (appPack.operations.get(appPack.notificationWhitelistKey) == KPUConstants.OPERATION.SKIP) {
                        appPack.addPackagesToNotificationWhiteList();
                    }
                    if (appPack.operations.get(appPack.whitelistByNameKey) == KPUConstants.OPERATION.SKIP) {
                        appPack.addAppPackagesToWhitelist();
                    }
                    if (appPack.operations.get(appPack.blacklistByNameKey) == KPUConstants.OPERATION.SKIP) {
                        appPack.addAppPackagesToBlacklist();
                    }
                    if (appPack.operations.get(appPack.forceStopBlacklistKey) == KPUConstants.OPERATION.SKIP) {
                        appPack.setForceStopBlacklist();
                    }
                    if (appPack.operations.get(appPack.clearCacheBlocklistKey) == KPUConstants.OPERATION.SKIP) {
                        appPack.setClearCacheBlocklist();
                    }
                    if (appPack.operations.get(appPack.clearDataBlocklistKey) == KPUConstants.OPERATION.SKIP) {
                        appPack.setClearDataBlocklist();
                    }
                    // Update and widget keys exist only in device-owner mode; in profile-owner
                    // mode their key fields are null, so they are not looked up.
                    if (appPack.isDeviceOwner) {
                        if (appPack.operations.get(appPack.appUpdatesKey) == KPUConstants.OPERATION.SKIP) {
                            appPack.addPackagesToDisableUpdateforDO();
                        }
                        if (appPack.operations.get(appPack.allowlistWidgetKey) == KPUConstants.OPERATION.SKIP) {
                            appPack.addWidgetsToAllowlist();
                        }
                        if (appPack.operations.get(appPack.blocklistWidgetKey) == KPUConstants.OPERATION.SKIP) {
                            appPack.addWidgetsToBlocklist();
                        }
                    }
                    // The install key exists only in profile-owner mode, matching the keys
                    // registered in setPolicyTargetMode.
                    if (!appPack.isDeviceOwner) {
                        if (appPack.operations.get(appPack.installAppKey) == KPUConstants.OPERATION.SKIP) {
                            appPack.installApplication();
                        }
                    }
                }
                // Saved only when the policy exists and is enabled, so the missing-key reports
                // written above are persisted.
                ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            }
        }
        // The extra reporting never changes the answer; callers still get the base-class decision.
        return hasNonSkipOperations;
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        this.targetMode = mode;
        // WPCOD falls into the device-owner branch. USB access and auto-launch check targetMode
        // separately and report WPCOD as unsupported.
        if (isDoOrWpcodMode()) {
            isDeviceOwner = true;
            batteryWhitelistKey = "doAppMgmtBatteryWhitelist";
            notificationWhitelistKey = "doAppMgmtNotificationWhitelist";
            whitelistByNameKey = "doAppMgmtWhitelistAppByName";
            blacklistByNameKey = "doAppMgmtBlacklistAppByName";
            signatureWhitelistKey = "doAppMgmtWhitelistAppBySignature";
            signatureBlacklistKey = "doAppMgmtBlacklistAppBySignature";
            disableAppKey = "doAppMgmtDisableApp";
            forceStopBlacklistKey = "doAppMgmtForceStopBlacklist";
            usbAccessKey = "doAppMgmtToAllowUSBDeviceAccessForApps";
            appUpdatesKey = "doAppMgmtAppUpdates";
            autoLaunchKey = "doAppMgmtAutoLaunchApp";
            allowlistWidgetKey = "doAppMgmtAllowlistWidget";
            blocklistWidgetKey = "doAppMgmtBlocklistWidget";
            clearCacheBlocklistKey = "doAppMgmtClearCacheBlocklist";
            clearDataBlocklistKey = "doAppMgmtClearDataBlocklist";

            // The title shown in every message for this mode; it must be set before any apply
            // method runs.
            policyTitle = resources.getString(R.string.device_policies_title);

            // Only keys added to apiNames take part in the base decision mapping, so a key set
            // here but not added would never get an operation.
            apiNames.add(batteryWhitelistKey);
            apiNames.add(notificationWhitelistKey);
            apiNames.add(whitelistByNameKey);
            apiNames.add(blacklistByNameKey);
            apiNames.add(signatureWhitelistKey);
            apiNames.add(signatureBlacklistKey);
            apiNames.add(disableAppKey);
            apiNames.add(forceStopBlacklistKey);
            apiNames.add(appUpdatesKey);
            apiNames.add(usbAccessKey);
            apiNames.add(allowlistWidgetKey);
            apiNames.add(blocklistWidgetKey);
        } else {
            // In profile-owner mode there are no app-update or widget keys, and the install key is
            // added instead.
            isDeviceOwner = false;
            batteryWhitelistKey = "poAppMgmtBatteryWhitelist";
            notificationWhitelistKey = "poAppMgmtNotificationWhitelist";
            whitelistByNameKey = "poAppMgmtWhitelistAppByName";
            blacklistByNameKey = "poAppMgmtBlacklistAppByName";
            signatureWhitelistKey = "poAppMgmtWhitelistAppBySignature";
            signatureBlacklistKey = "poAppMgmtBlacklistAppBySignature";
            disableAppKey = "poAppMgmtDisableApp";
            forceStopBlacklistKey = "poAppMgmtForceStopBlacklist";
            installAppKey = "poAppMgmtInstallApp";
            usbAccessKey = "poAppMgmtToAllowUSBDeviceAccessForApps";
            autoLaunchKey = "poAppMgmtAutoLaunchApp";
            clearCacheBlocklistKey = "poAppMgmtClearCacheBlocklist";
            clearDataBlocklistKey = "poAppMgmtClearDataBlocklist";

            policyTitle = resources.getString(R.string.profile_policies_title);

            apiNames.add(batteryWhitelistKey);
            apiNames.add(notificationWhitelistKey);
            apiNames.add(whitelistByNameKey);
            apiNames.add(blacklistByNameKey);
            apiNames.add(signatureWhitelistKey);
            apiNames.add(signatureBlacklistKey);
            apiNames.add(disableAppKey);
            apiNames.add(forceStopBlacklistKey);
            apiNames.add(installAppKey);
            apiNames.add(usbAccessKey);
        }
        // Added for both modes. autoLaunchKey must be registered because hasChanges reads its
        // operation.
        apiNames.add(autoLaunchKey);
        apiNames.add(clearCacheBlocklistKey);
        apiNames.add(clearDataBlocklistKey);
    }

    /**
     * Keeps the battery-optimization whitelist equal to the policy list plus this agent's own
     * package. It rebuilds the whole list instead of diffing with the previous policy. A failure
     * on any package marks the key and the overall status as failed.
     */
    public final void addPackageToBatteryOptimizationWhiteList() {
        apiTitle = ReportManager.getInstance().getTitleForApiKey(batteryWhitelistKey);
        KPUConstants.OPERATION operation = operations.get(batteryWhitelistKey);
        KeyReport r = new KeyReport();
        switch (operation) {
            case APPLY:
                AppLog.info(LOG_TAG, "@AddPackageToBatteryOptimizationWhiteList - applying...");
                // An empty or absent policy value gives an empty list and takes the clearing
                // branch below.
                List<String> packageList = ProfileParserUtils.splitCommaList(currentPolicy.getBatteryOptWhitelist());
                String message;
                if (packageList.size() > 0) {
                    StringBuilder errorMessageBuilder = new StringBuilder();

                    // The whole whitelist is cleared before the add calls, and the agent's own
                    // package is added back first. That way it stays exempt even if a later add
                    // fails.
                    mdmUtils.removeAllFromBatteryWhiteList();

                    mdmUtils.addPackageToBatteryWhiteList(DeviceInfo.getContext().getPackageName());

                    ArrayList<String> packagesToInstall = new ArrayList<String>();
                    AppLog.info(LOG_TAG,"@AddPackageToBatteryOptimizationWhiteList - adding pkgs");
                    for (String pkg : packageList) {
                        // Any non-zero code counts as failure. The package is kept for the install
                        // listener and named in the error text, with the helper's message for that
                        // code.
                        int res = mdmUtils.addPackageToBatteryWhiteList(pkg);
                        if (res != 0) {
                            packagesToInstall.add(pkg);
                            errorMessageBuilder.append(resources.getString(R.string.package_error_report_message, pkg, ApplicationPolicyMdmUtils.errorMessages.get(res)));
                        }
                    }
                    String errorString = errorMessageBuilder.toString();
                    if (errorString.isEmpty()) {
                        r.setReportStatus(1);
                        r.setPolicyStatus(true);
                        // The count is the size of the policy list. Example: "a,b,c" with no
                        // errors reports 3 applications added.
                        String stringWithCount = resources.getString(R.string.number_of_applications_added_battery_opt, packageList.size());
                        String policyStatusSuccess = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        message = ProfileParserUtils.formatBracketed(policyStatusSuccess, 0, stringWithCount);
                    } else {
                        r.setReportStatus(2);
                        r.setMessage(errorString);
                        r.setPolicyStatus(false);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        String errorMessage = "";
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        }
                        message = ProfileParserUtils.formatBracketed(errorMessage, 0, errorString);
                    }
                    r.setMessage(message);

                    // Failed packages are passed to the install listener under the
                    // battery-whitelist policy type, so they can be handled when an install
                    // happens.
                    if (packagesToInstall.size() > 0) {
                        AppLog.info(LOG_TAG, "@AddPackageToBatteryOptimizationWhiteList - start app install listener");
                        PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.BATTERY_OPTIMIZATION_WHITELIST, packagesToInstall.toArray(new String[0]));
                    }
                } else {
                    // An empty list clears the whitelist but keeps this agent's own package on it.
                    // Only the result of the removal decides success.
                    int removeStatus;
                    removeStatus = mdmUtils.removeAllFromBatteryWhiteList();
                    // The own package is re-added whatever the removal result, so even a failed
                    // clear does not leave the agent off the list.
                    mdmUtils.addPackageToBatteryWhiteList(DeviceInfo.getContext().getPackageName());
                    if (removeStatus == 0) {
                        r.setReportStatus(1);
                        r.setPolicyStatus(true);
                        String emptyPkgMessage = resources.getString(R.string.number_of_applications_added_battery_opt, 0);
                        message = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        r.setMessage(ProfileParserUtils.formatBracketed(message, 0, emptyPkgMessage));
                    } else {
                        r.setReportStatus(2);
                        r.setPolicyStatus(false);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        String policyFailureMessage = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        String failureMessage = ApplicationPolicyMdmUtils.errorMessages.get(removeStatus);
                        r.setMessage(ProfileParserUtils.formatBracketed(policyFailureMessage, 0, failureMessage));
                    }
                }
                break;
            // A skipped key is reported only when the policy exists and is enabled. It then gets a
            // success status with the missing-key message under code 12005; otherwise the blank
            // report is stored.
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    AppLog.info(LOG_TAG, "@AddPackageToBatteryOptimizationWhiteList - skip");
                    r.setReportStatus(1);
                    r.setPolicyStatus(true);
                    message = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    r.setMessage(ProfileParserUtils.formatBracketed(message, 12005, null));
                }
                break;
            case IDLE:
                AppLog.info(LOG_TAG, "@AddPackageToBatteryOptimizationWhiteList - idle");
                // Reuses the stored report unchanged; a null result means nothing is written for
                // this key.
                r = categoryReport.getKeyReport(batteryWhitelistKey);
                break;
            case REVOKE:
                AppLog.info(LOG_TAG, "@AddPackageToBatteryOptimizationWhiteList - revoking...");
                int revokeStatus;
                // Revoking works like applying an empty list: clear everything and add back the
                // agent's own package, with success decided only by the removal code.
                revokeStatus = mdmUtils.removeAllFromBatteryWhiteList();
                mdmUtils.addPackageToBatteryWhiteList(DeviceInfo.getContext().getPackageName());
                AppLog.info(LOG_TAG, "Revoke status -> " + revokeStatus);
                if( revokeStatus == 0 ){
                    r.setReportStatus(1);
                    r.setPolicyStatus(true);
                    String stringWithCount = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    message = ProfileParserUtils.formatBracketed(stringWithCount, 0, null);
                } else {
                    r.setReportStatus(2);
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    String errorMessage = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                    String reportMessage = ApplicationPolicyMdmUtils.errorMessages.get(revokeStatus);
                    message = ProfileParserUtils.formatBracketed(errorMessage, 0, reportMessage);
                }
                r.setMessage(message);
                break;
        }
        // SKIP with a disabled or absent policy stores a blank KeyReport here, because r was
        // created non-null.
        if (r != null) {
            categoryReport.setKeyReport(batteryWhitelistKey, r);
        }
    }

    /**
     * Syncs the signature whitelist with the policy. Signatures from the previous policy that are
     * missing from the new one are removed, then every current signature is added again. A single
     * failed add marks the key and the overall status as failed.
     */
    public final void addAppSignaturesToWhitelist() {
        apiTitle = ReportManager.getInstance().getTitleForApiKey(signatureWhitelistKey);
        KPUConstants.OPERATION operation = operations.get(signatureWhitelistKey);
        KeyReport r = new KeyReport();
        switch (operation) {
            case APPLY:
                AppLog.info(LOG_TAG, "@addAppSignaturesToWhitelist - applying...");
                String currentSignatures = currentPolicy.getAppSignaturesFromWhitelist();
                String oldSignatures = null;
                if (previousPolicy != null) {
                    oldSignatures = previousPolicy.getAppSignaturesFromWhitelist();
                }
                List<String> newList = ProfileParserUtils.splitCommaList(currentSignatures);
                List<String> oldList = ProfileParserUtils.splitCommaList(oldSignatures);
                // Example: previous "s1,s2,s3" and current "s2,s4" gives removals s1 and s3, then
                // adds s2 and s4; s2 is re-added, not skipped.
                List<String> deletedSignatures = listDifference(oldList, newList);
                // The cast holds because listDifference always builds an ArrayList.
                ArrayList<String> signatureList = (ArrayList<String>) deletedSignatures;
                for (String signature : signatureList) {
                    mdmUtils.removeSignatureFromWhiteList(signature);
                }
                if (newList.size() > 0) {
                    StringBuilder errorMessageBuilder = new StringBuilder();
                    // Any Throwable from the add call is logged and counted as a failed add, so
                    // one bad signature does not stop the rest of the loop.
                    for (String signature : newList) {
                        boolean result;
                        try {
                            result = mdmUtils.policy.addAppSignatureToWhiteList(signature);
                        } catch (Throwable e) {
                            AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                            result = false;
                        }
                        if (!result) {
                            // Failed adds are reported with the helper's message keyed by -3,
                            // together with the signature itself.
                            errorMessageBuilder.append(resources.getString(R.string.signature_error_report_message, signature, ApplicationPolicyMdmUtils.errorMessages.get(-3)));
                        }
                    }
                    String errorMessage = errorMessageBuilder.toString();

                    String message;
                    if (errorMessage.isEmpty()) {
                        r.setReportStatus(1);
                        r.setPolicyStatus(true);
                        String stringWithCount = resources.getString(R.string.number_of_application_signatures_added_whitelist, newList.size());
                        String policyStatusSuccess = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        message = ProfileParserUtils.formatBracketed(policyStatusSuccess, 0, stringWithCount);
                    } else {
                        r.setReportStatus(2);
                        r.setMessage(errorMessage);
                        r.setPolicyStatus(false);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        String errorString = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        message = ProfileParserUtils.formatBracketed(errorString, 0, errorMessage);
                    }
                    r.setMessage(message);
                } else {
                    // An empty current list only removes the dropped signatures and reports plain
                    // success with no count.
                    r.setReportStatus(1);
                    r.setPolicyStatus(true);
                    String successString = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    String message = ProfileParserUtils.formatBracketed(successString, 0, null);
                    r.setMessage(message);
                }
                break;
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    String message;
                    AppLog.info(LOG_TAG, "@addAppSignaturesToWhitelist - skip");
                    r.setReportStatus(1);
                    r.setPolicyStatus(true);
                    message = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    r.setMessage(ProfileParserUtils.formatBracketed(message, 12005, null));
                }
                break;
            case IDLE:
                AppLog.info(LOG_TAG, "@addAppSignaturesToWhitelist - idle");
                r = categoryReport.getKeyReport(signatureWhitelistKey);
                break;
            case REVOKE:
                AppLog.info(LOG_TAG, "@addAppSignaturesToWhitelist - revoking...");
                // Only the signatures recorded in the previous policy are removed, one by one.
                // Success is reported without checking the remove calls.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getAppSignaturesFromWhitelist())) {
                    String oldSignatureList = previousPolicy.getAppSignaturesFromWhitelist();
                    List<String> pkgList = ProfileParserUtils.splitCommaList(oldSignatureList);
                    // remove all signatures
                    for (String signature : pkgList) {
                        mdmUtils.removeSignatureFromWhiteList(signature);
                    }
                }
                r.setReportStatus(1);
                r.setPolicyStatus(true);
                String message = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                r.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                break;
        }
        if (r != null) {
            categoryReport.setKeyReport(signatureWhitelistKey, r);
        }
    }

    /**
     * Same flow as the whitelist method, but against the signature blacklist: dropped signatures
     * are removed, all current ones are added again, and any failed add fails the key and the
     * overall status.
     */
    public final void addAppSignaturesToBlacklist() {
        apiTitle = ReportManager.getInstance().getTitleForApiKey(signatureBlacklistKey);
        KPUConstants.OPERATION operation = operations.get(signatureBlacklistKey);
        KeyReport r = new KeyReport();
        switch (operation) {
            case APPLY:
                AppLog.info(LOG_TAG, "@addAppSignaturesToBlacklist - applying...");
                String currentSignatures = currentPolicy.getAppSignaturesFromBlacklist();
                String oldSignatures = null;
                if (previousPolicy != null) {
                    oldSignatures = previousPolicy.getAppSignaturesFromBlacklist();
                }

                List<String> newList = ProfileParserUtils.splitCommaList(currentSignatures);
                List<String> oldList = ProfileParserUtils.splitCommaList(oldSignatures);
                // Example: previous "x,y" and current "y" gives one removal, x, before y is added
                // again.
                List<String> deletedSignatures = listDifference(oldList, newList);
                ArrayList<String> signatureList = (ArrayList<String>) deletedSignatures;
                for (String signature : signatureList) {
                    mdmUtils.removeSignatureFromBlackList(signature);
                }
                if (newList.size() > 0) {
                    StringBuilder errorMessageBuilder = new StringBuilder();
                    AppLog.info(LOG_TAG,"@addAppSignaturesToBlacklist - adding signatures");
                    for (String signature : newList) {
                        boolean result;
                        try {
                            // Any Throwable counts as a failed add, so the remaining signatures
                            // are still tried.
                            result = mdmUtils.policy.addAppSignatureToBlackList(signature);
                        } catch (Throwable e) {
                            AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                            result = false;
                        }
                        if (!result) {
                            errorMessageBuilder.append(resources.getString(R.string.signature_error_report_message, signature, ApplicationPolicyMdmUtils.errorMessages.get(-3)));
                        }
                    }
                    String errorMessage = errorMessageBuilder.toString();
                    String message;
                    if (errorMessage.isEmpty()) {
                        r.setReportStatus(1);
                        r.setPolicyStatus(true);
                        String stringWithCount = resources.getString(R.string.number_of_application_signatures_added_blacklist, newList.size());
                        String policyStatusSuccess = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        message = ProfileParserUtils.formatBracketed(policyStatusSuccess, 0, stringWithCount);
                    } else {
                        r.setReportStatus(2);
                        r.setMessage(errorMessage);
                        r.setPolicyStatus(false);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        String errorString = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        message = ProfileParserUtils.formatBracketed(errorString, 0, errorMessage);
                    }
                    r.setMessage(message);
                } else {
                    r.setReportStatus(1);
                    r.setPolicyStatus(true);
                    String successString = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    String message = ProfileParserUtils.formatBracketed(successString, 0, null);
                    r.setMessage(message);
                }
                break;
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    String message;
                    AppLog.info(LOG_TAG, "@addAppSignaturesToBlacklist - skip");
                    r.setReportStatus(1);
                    r.setPolicyStatus(true);
                    message = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    r.setMessage(ProfileParserUtils.formatBracketed(message, 12005, null));
                }
                break;
            case IDLE:
                AppLog.info(LOG_TAG, "@addAppSignaturesToBlacklist - idle");
                r = categoryReport.getKeyReport(signatureBlacklistKey);
                break;
            case REVOKE:
                AppLog.info(LOG_TAG, "@addAppSignaturesToBlacklist - revoking...");
                // An absent or empty previous list means nothing is removed, but the revoke is
                // still reported as success.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getAppSignaturesFromBlacklist())) {
                    String oldSignatureList = previousPolicy.getAppSignaturesFromBlacklist();
                    List<String> pkgList = ProfileParserUtils.splitCommaList(oldSignatureList);
                    // remove all signatures
                    for (String signature : pkgList) {
                        mdmUtils.removeSignatureFromBlackList(signature);
                    }
                }
                r.setReportStatus(1);
                r.setPolicyStatus(true);
                String message = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                r.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                break;
        }
        if (r != null) {
            categoryReport.setKeyReport(signatureBlacklistKey, r);
        }
    }

    /**
     * Disables the listed applications and re-enables those dropped since the previous policy. All
     * names are validated first, and one invalid name blocks every disable call and yields a
     * single 15003 error. Packages not yet installed are sent to the install listener instead of
     * being disabled, except in WPCOD mode.
     */
    public final void setDisableApplication() {
        apiTitle = ReportManager.getInstance().getTitleForApiKey(disableAppKey);
        KPUConstants.OPERATION operation = operations.get(disableAppKey);
        KeyReport r = new KeyReport();
        switch (operation) {
            case APPLY:
                AppLog.info(LOG_TAG, "@setDisableApplication - applying...");
                String currentPackages = currentPolicy.getDisableApp();
                String oldPackages = null;
                if (previousPolicy != null) {
                    oldPackages = previousPolicy.getDisableApp();
                }

                List<String> newList = ProfileParserUtils.splitCommaList(currentPackages);
                List<String> oldList = ProfileParserUtils.splitCommaList(oldPackages);
                List<String> deletedPackages = listDifference(oldList, newList);
                ArrayList<String> packageList = (ArrayList<String>) deletedPackages;

                // Re-enabling happens before validation, so dropped packages are turned back on
                // even when the new list holds an invalid name.
                for (String pkg : packageList) {
                    mdmUtils.setApplicationEnabled(pkg);
                }
                if (newList.size() > 0) {
                    StringBuilder errorMessageBuilder = new StringBuilder();
                    String errorCodeTitle = "";
                    int errorCode = 0;
                    boolean validPackageCheck = true;
                    StringBuilder invalidPackages = new StringBuilder();
                    String separator = "";
                    // The first loop only collects invalid names. Example: "com.a,bad name,com.b"
                    // lists "bad name" and disables nothing.
                    for (String pkg : newList) {
                        if (!ProfileParserUtils.isValidPackageName(pkg)){
                            AppLog.error(LOG_TAG, "Invalid packagename" + pkg);
                            invalidPackages.append(separator).append(pkg);
                            separator = ", ";
                            validPackageCheck = false;
                        }
                    }
                    if(validPackageCheck) {
                        AppLog.info(LOG_TAG, "@setDisableApplication - disabling pkg");
                        ArrayList<String> packagesToInstall = new ArrayList<String>();
                        for (String pkg : newList) {
                            boolean result = false;
                            // Outside WPCOD, a package that is not installed is reported with the
                            // -5 message and queued for the install listener. In WPCOD mode, the
                            // disable call is attempted anyway.
                            if (!ProfileParserUtils.isPackageInstalled(pkg) && targetMode != KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                                packagesToInstall.add(pkg);
                                errorMessageBuilder.append(resources.getString(R.string.package_error_report_message, pkg, ApplicationPolicyMdmUtils.errorMessages.get(-5)));
                            } else {
                                try {
                                    // A false result or any Throwable gives the -1 message for
                                    // that package, and the loop goes on.
                                    result = mdmUtils.policy.setDisableApplication(pkg);
                                } catch (Throwable e) {
                                    AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                                    result = false;
                                }
                                if (!result) {
                                    errorMessageBuilder.append(resources.getString(R.string.package_error_report_message, pkg, ApplicationPolicyMdmUtils.errorMessages.get(-1)));
                                }
                            }
                        }

                        if (packagesToInstall.size() > 0) {
                            PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY, packagesToInstall.toArray(new String[0]));
                        }
                    } else {
                        // The invalid-name title and code 15003 replace the generic failure title
                        // in the final message chosen below.
                        errorCodeTitle = resources.getString(R.string.error_invalid_pkg_name);
                        errorCode = 15003;
                        String errorMessage = resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages.toString());
                        errorMessageBuilder.append(errorMessage);
                    }
                    String errorMessage = errorMessageBuilder.toString();
                    if (errorMessage.isEmpty()) {
                        r.setReportStatus(1);
                        r.setPolicyStatus(true);
                        String stringWithCount = resources.getString(R.string.number_of_application_disabled, newList.size());
                        String policyStatusSuccess = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        String message = ProfileParserUtils.formatBracketed(policyStatusSuccess, 0, stringWithCount);
                        r.setMessage(message);
                    } else {
                        r.setReportStatus(2);
                        r.setMessage(errorMessage);
                        r.setPolicyStatus(false);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        String errorString = "";
                        // The generic policy-failure title is used unless the invalid-name branch
                        // set its own title.
                        if (TextUtils.isEmpty(errorCodeTitle)) {
                            errorString = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        } else {
                            errorString = errorCodeTitle;
                        }
                        r.setMessage(ProfileParserUtils.formatBracketed(errorString, errorCode, errorMessage));
                    }
                } else {
                    r.setReportStatus(1);
                    r.setPolicyStatus(true);
                    String successString = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    String message = ProfileParserUtils.formatBracketed(successString, 0, null);
                    r.setMessage(message);
                }
                break;
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    String message;
                    AppLog.info(LOG_TAG, "@setDisableApplication - skip");
                    r.setReportStatus(1);
                    r.setPolicyStatus(true);
                    message = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    r.setMessage(ProfileParserUtils.formatBracketed(message, 12005, null));
                }
                break;
            case IDLE:
                AppLog.info(LOG_TAG, "@setDisableApplication - idle");
                r = categoryReport.getKeyReport(disableAppKey);
                break;
            case REVOKE:
                AppLog.info(LOG_TAG, "@setDisableApplication - revoking...");
                // Every package the previous policy disabled is enabled again, and success is
                // reported without checking the enable calls.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getDisableApp())) {
                    String oldPackageList = previousPolicy.getDisableApp();
                    List<String> pkgList = ProfileParserUtils.splitCommaList(oldPackageList);
                    // enable all packages
                    for (String pkg : pkgList) {
                        mdmUtils.setApplicationEnabled(pkg);
                    }
                }
                r.setReportStatus(1);
                r.setPolicyStatus(true);
                String successString = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                String message = ProfileParserUtils.formatBracketed(successString, 0, null);
                r.setMessage(message);
                break;
        }
        if (r != null) {
            categoryReport.setKeyReport(disableAppKey, r);
        }
    }

    /**
     * Entry point that reruns only auto-launch: it builds a fresh helper, applies the key and
     * saves the category report. The operations and currentPolicy must already be set by an
     * earlier onResult.
     */
    public void applyAutoLaunch() {
        AppLog.info(LOG_TAG, "@applyAutoLaunch");
        mdmUtils = new ApplicationPolicyMdmUtils(targetMode);
        setApplicationAutoLaunch();
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Launches the listed apps or components once each and records the launched entries in the
     * helper's saved set, so later passes do not start them again. The KAI package is started by
     * an enrollment broadcast rather than startApp. An empty list or REVOKE clears the saved set
     * without stopping anything.
     */
    public final void setApplicationAutoLaunch() {
        AppLog.info(LOG_TAG, "@setApplicationAutoLaunch");
        apiTitle = ReportManager.getInstance().getTitleForApiKey(autoLaunchKey);

        KPUConstants.OPERATION operation = operations.get(autoLaunchKey);
        KeyReport r = new KeyReport();
        // WPCOD is rejected before the switch, so no operation, not even REVOKE, touches the
        // launched set in that mode.
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.info(LOG_TAG, "@setApplicationAutoLaunch - WPCOD not supported");
            reportUnsupportedMode(targetMode, autoLaunchKey, r);
        } else {
            switch (operation) {
                case APPLY:
                    AppLog.info(LOG_TAG, "@setApplicationAutoLaunch - applying...");

                    List<String> packageList = ProfileParserUtils.splitCommaList(currentPolicy.getAutoLaunchApp());
                    if (packageList.size() > 0) {
                        String errorCodeTitle = "";
                        int errorCode = 0;
                        StringBuilder errorMessageBuilder = new StringBuilder();
                        StringBuilder errorPackageBuilder = new StringBuilder();
                        boolean validPackageCheck = true;
                        String separator = "";
                        for (String pkg : packageList) {
                            // Entries may be a package or "package/Class". As in the disable flow,
                            // one invalid entry stops every launch and gives code 15003.
                            if (!ProfileParserUtils.isValidPackageOrComponentName(pkg)){
                                AppLog.error(LOG_TAG, "Invalid package name or component name:" + pkg);
                                errorPackageBuilder.append(separator).append(pkg);
                                separator = ", ";
                                validPackageCheck = false;
                            }
                        }
                        if(validPackageCheck) {
                            HashSet<String> packagesToInstall = new HashSet<String>();
                            // While this preference is set, launching is deferred: only a callback
                            // event name is registered, and the key is reported as success because
                            // no error text was collected.
                            if (KpuPreferences.getInstance().prefs.getBoolean("KPU_FLOW_DELAY_POLICY_APPLY", false)) {
                                DelayedPoliciesTracker.addCallBackEventName(KPUConstants.DELAY_APPLIED_POLICY.APP_AUTO_LAUNCH.name());
                            } else {
                                ConditionVariable conditionVariable;
                                for (String pkg : packageList) {
                                    // Installation is checked on the package part only; the
                                    // component part is kept for startApp.
                                    if (ProfileParserUtils.isPackageInstalled(pkg.split("/")[0])) {
                                        conditionVariable = new ConditionVariable(false);
                                        AppLog.info("ApplicationPolicyMDMUtils", "@launchApplication");
                                        // The saved set is read again for every entry, so launches
                                        // recorded earlier in this loop are seen.
                                        Set<String> launchedApps = mdmUtils.getAutoLaunchPackages();
                                        boolean result = false;
                                        try {
                                            // The check is an exact string match against the full
                                            // entry. "com.x" and "com.x/.Main" are therefore
                                            // tracked as separate launches.
                                            if (launchedApps.contains(pkg)) {
                                                AppLog.info("ApplicationPolicyMDMUtils", "application : " + pkg + " already launched on this device");
                                                result = true;
                                            } else {
                                                // The KAI package gets an explicit broadcast instead
                                                // of startApp, and the launch counts as successful
                                                // as soon as the broadcast is sent.
                                                if (KAI_PKG_NAME.equalsIgnoreCase(pkg.split("/")[0])) {
                                                    // Make sure the feedback receiver is enabled before asking KAI to start enrollment
                                                    PackageManager packageManager = DeviceInfo.getContext().getPackageManager();
                                                    Context context = DeviceInfo.getContext();
                                                    ComponentName feedbackReceiver = new ComponentName(context, ApplicationFeedbackReceiver.class);
                                                    if (packageManager.getComponentEnabledSetting(feedbackReceiver) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                                                        packageManager.setComponentEnabledSetting(feedbackReceiver,
                                                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                                    }
                                                    // The response flag is reset before the broadcast,
                                                    // so hasChanges keeps forcing APPLY until a new
                                                    // response is recorded.
                                                    mdmUtils.setKaiResponseReceived(false);
                                                    // The action and the receiver component are both
                                                    // fixed, so the broadcast reaches only that receiver
                                                    // in the KAI package.
                                                    Intent intent = new Intent("com.samsung.android.knox.dai.intent.action.START_ENROLLMENT");
                                                    intent.setComponent(new ComponentName(KAI_PKG_NAME,
                                                            "com.samsung.android.knox.dai.framework.receivers.DaiExternalRequestReceiver"));
                                                    // The agent's own package name goes in the standard
                                                    // package-name extra.
                                                    intent.putExtra("android.intent.extra.PACKAGE_NAME", DeviceInfo.getContext().getPackageName());
                                                    DeviceInfo.getContext().sendBroadcast(intent);
                                                    AppLog.info("ApplicationPolicyMDMUtils", "Send broadcast to KAI");
                                                    result = true;
                                                } else if (pkg.contains("/")) {
                                                    // Example: "com.x/.Main" calls startApp("com.x",
                                                    // ".Main"), while a plain "com.x" passes null as the
                                                    // component.
                                                    result = mdmUtils.policy.startApp(pkg.split("/")[0], pkg.split("/")[1]);
                                                } else {
                                                    result = mdmUtils.policy.startApp(pkg, null);
                                                }
                                                if (result) {
                                                    AppLog.info("ApplicationPolicyMDMUtils", "application package is running on device");
                                                    // Only successful launches are added to the saved
                                                    // set and persisted at once, so a failure is retried
                                                    // on the next APPLY.
                                                    launchedApps.add(pkg);
                                                    mdmUtils.saveAutoLaunchPackages(launchedApps);
                                                } else {
                                                    AppLog.info("ApplicationPolicyMDMUtils", "application package is not running on device");
                                                }
                                            }
                                        } catch (SecurityException e) {
                                            // A SecurityException leaves result false, so the
                                            // entry gets the -1 error message below.
                                            AppLog.error("ApplicationPolicyMDMUtils", "SecurityException: " + e);
                                        }
                                        if (!result) {
                                            errorMessageBuilder.append(resources.getString(R.string.package_error_report_message, pkg, ApplicationPolicyMdmUtils.errorMessages.get(-1)));
                                        }
                                        // The ConditionVariable is local and never opened, so this
                                        // always waits the full 2000 ms after each installed entry
                                        // before the next launch.
                                        conditionVariable.block(2000L);
                                    } else {
                                        // Only the package part is queued, and the HashSet
                                        // collapses duplicates. "com.x" and "com.x/.Main" together
                                        // start one listener entry.
                                        packagesToInstall.add(pkg.split("/")[0]);
                                        errorMessageBuilder.append(resources.getString(R.string.package_error_report_message, pkg, ApplicationPolicyMdmUtils.errorMessages.get(-5)));
                                    }
                                }
                            }

                            if (packagesToInstall.size() > 0) {
                                AppLog.info(LOG_TAG, "@setApplicationAutoLaunch - start app install listener");
                                PolicyUtils.startAppInstallListener(KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH, packagesToInstall.toArray(new String[0]));
                            }
                        } else {
                            errorCodeTitle = resources.getString(R.string.error_invalid_pkg_name);
                            errorCode = 15003;
                            String errorMessage = resources.getString(R.string.error_invalid_pkg_name_list, errorPackageBuilder.toString());
                            errorMessageBuilder.append(errorMessage);
                        }
                        String errorMessage = errorMessageBuilder.toString();
                        if (errorMessage.isEmpty()) {
                            r.setReportStatus(1);
                            r.setPolicyStatus(true);
                            String successString = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                            String message = ProfileParserUtils.formatBracketed(successString, 0, null);
                            r.setMessage(message);
                        } else {
                            r.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            String errorString = "";
                            if (TextUtils.isEmpty(errorCodeTitle)) {
                                errorString = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                            } else {
                                errorString = errorCodeTitle;
                            }
                            r.setMessage(ProfileParserUtils.formatBracketed(errorString, errorCode, errorMessage));
                        }
                    } else {
                        // empty value means clear existing entries.
                        mdmUtils.saveAutoLaunchPackages(null);
                        r.setReportStatus(1);
                        r.setPolicyStatus(true);
                        String successString = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        String message = ProfileParserUtils.formatBracketed(successString, 0, null);
                        r.setMessage(message);
                    }
                    break;

                case SKIP:
                    if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                        String message;
                        AppLog.info(LOG_TAG, "@setApplicationAutoLaunch - skip");
                        r.setReportStatus(1);
                        r.setPolicyStatus(true);
                        message = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                        r.setMessage(ProfileParserUtils.formatBracketed(message, 12005, null));
                    }
                    break;
                case IDLE:
                    AppLog.info(LOG_TAG, "@setApplicationAutoLaunch - idle");
                    r = categoryReport.getKeyReport(autoLaunchKey);
                    break;
                case REVOKE:
                    // Revoke clears the saved set and nothing more; apps that were started are not
                    // stopped.
                    AppLog.info(LOG_TAG, "@setApplicationAutoLaunch - revoking...");
                    //removes all values
                    mdmUtils.saveAutoLaunchPackages(null);
                    r.setReportStatus(1);
                    r.setPolicyStatus(true);

                    String message = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    r.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                    break;
            }
            if (r != null) {
                categoryReport.setKeyReport(autoLaunchKey, r);
            }
        }
    }

    // Returns the entries of oldList that are not in newList.
    public final List<String> listDifference(List<String> oldList, List<String> newList) {
        // The map collapses duplicates, and because newList is written second, any item in both
        // lists ends as true. Example: old [a,b,c] and new [b,d] gives a:false, b:true, c:false,
        // d:true, so the result is a and c.
        HashMap<String, Boolean> hashMap = new HashMap<String, Boolean>();
        for (String item : oldList) {
            hashMap.put(item, false);
        }
        for (String item : newList) {
            hashMap.put(item, true);
        }

        ArrayList<String> uniqueList = new ArrayList<>();
        // Results follow HashMap iteration order, not the order of oldList, so the callers'
        // removal loops do not depend on order.
        Iterator iterator = hashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            boolean have = (boolean) pair.getValue();
            if (!have) {
                uniqueList.add((String) pair.getKey());
            }
        }
        // Always returns a new ArrayList, which the callers cast to ArrayList. Null lists are not
        // accepted, so callers pass the results of splitCommaList.
        return uniqueList;
    }
}
