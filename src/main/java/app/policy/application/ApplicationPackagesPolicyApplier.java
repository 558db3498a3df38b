/*
 * Applies the application-package keys of a profile to the device through mdmUtils and records the
 * outcome of each key in categoryReport. onFinish is the entry point. It runs the key methods in a
 * fixed order and picks the device-owner or non-device-owner set of methods. Most APPLY paths
 * split comma-separated policy strings into lists and use subtractList to find the entries the
 * previous policy had but the current one dropped, so they can be removed first. The methods share
 * the inherited apiTitle, which each one overwrites, and the status field. Apart from the
 * constructor, status is only ever set to POLICY_FAILURE here, so one failing key leaves it failed
 * for every later key.
 */
package app.policy.application;

import android.os.Build;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.agent.policy.model.application.AppUpdate;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Applies the application category of a profile. For each policy key, the operation chosen for
 * that key decides the path. SKIP reports a missing key. APPLY compares the current policy with
 * the previous one and pushes the difference to mdmUtils. REVOKE undoes what the previous policy
 * set. IDLE keeps the stored report. Every method writes at most one KeyReport per key into
 * categoryReport.
 */
public class ApplicationPackagesPolicyApplier extends ApplicationPolicyApplier {
    /**
     * Log tag passed to every AppLog and LogHelper call in this class.
     */
    private static final String CLASS_NAME = "ApplicationPackagesPolicyApplier";

    /**
     * Stores the operation map, both policies and the report sink in inherited fields, so every
     * key method reads the same snapshot. targetMode goes through setPolicyTargetMode rather than
     * a direct assignment. The constructor then names the category and adds the app-management
     * permission to the inherited requiredPermissions collection.
     */
    public ApplicationPackagesPolicyApplier(HashMap<String, KPUConstants.OPERATION> operations,
                                            KPUConstants.KPU_STATUS status,
                                            CategoryReport categoryReport,
                                            KPUConstants.POLICY_TARGET_MODE targetMode,
                                            ApplicationPolicyMdmUtils mdmUtils,
                                            ApplicationPolicy currentPolicy,
                                            ApplicationPolicy previousPolicy) {
        this.operations = operations;
        this.status = status;
        this.categoryReport = categoryReport;
        this.mdmUtils = mdmUtils;
        this.currentPolicy = currentPolicy;
        this.previousPolicy = previousPolicy;
        this.setPolicyTargetMode(targetMode);
        categoryName = "APPLICATION_CATEGORY";
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_APP_MGMT");
    }

    // Entries of m1 that are not in m2
    private List<String> subtractList(List<String> m1, List<String> m2) {
        // m2 is written after m1, so its true values overwrite m1's false values, and only keys
        // that appear in m1 alone stay false. Because a HashMap collects the keys, duplicates
        // collapse and the result follows hash order, not input order. Example: m1 [a, b, c, a]
        // and m2 [b, d] give a=false, b=true, c=false, d=true, so the result is a and c, once
        // each.
        Map<String, Boolean> map = new HashMap<>();
        for (String s : m1) {
            map.put(s, false);
        }
        for (String s : m2) {
            map.put(s, true);
        }

        // The result is a new ArrayList, so callers may change it in place; the widget methods
        // rely on this when they run Collections.replaceAll on it.
        ArrayList<String> subTodk = new ArrayList<>();
        for (Map.Entry<String, Boolean> pair : map.entrySet()) {
            if (!pair.getValue()) {
                subTodk.add(pair.getKey());
            }
        }
        return subTodk;
    }


    @Override
    public void onFinish() {
        // Each call below reads its own key from operations and writes its own report. They do not
        // depend on one another's results, apart from the shared status field that any of them may
        // set to POLICY_FAILURE.
        AppLog.info(CLASS_NAME, "@apply");
        addPackagesToNotificationWhiteList();
        addAppPackagesToWhitelist();
        addAppPackagesToBlacklist();
        setForceStopBlacklist();
        setClearCacheBlocklist();
        setClearDataBlocklist();
        // Disable-update lists and widget lists are handled only for a device owner. The next
        // block is the exact complement, so each run takes exactly one of the two branches.
        if (isDeviceOwner) {
            addPackagesToDisableUpdateforDO();
            addWidgetsToAllowlist();
            addWidgetsToBlocklist();
        }
        if (!isDeviceOwner) {
            // Installation is attempted only when the agent is not the device owner, after the six
            // common list keys have been applied.
            installApplication();

            // On profile-owner devices below Android 11 the CloudMDM agent package is allowlisted
            if (!ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R) &&
                    DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                mdmUtils.addPackageToWhiteList("com.sec.enterprise.knox.cloudmdm.smdms");
            }
        }
    }

    /**
     * Keeps the device app allowlist in step with the policy's comma-separated whitelist. APPLY
     * removes entries the previous policy had and the current one dropped, then adds every current
     * entry. One failed add marks the key and the category as failed.
     */
    public final void addAppPackagesToWhitelist() {
        // This local status holds message text and shadows the status field. Failure is recorded
        // through this.status, so the two must not be confused when editing.
        String status;
        StringBuilder errReports = new StringBuilder();
        apiTitle = ReportManager.getInstance().getTitleForApiKey(whitelistByNameKey);
        // The switch below unboxes this value; if operations has no entry for the key, switching
        // on null throws a NullPointerException. Every key used here must therefore be present in
        // the map.
        KPUConstants.OPERATION operation = operations.get(whitelistByNameKey);
        KeyReport kr = new KeyReport();
        switch (operation) {
            case SKIP:
                // Without an enabled current policy, SKIP stores the fresh KeyReport with no
                // message. With one, it records the missing-key text with code 12005, and
                // logReport is given the same 1/true pair that success branches set directly.
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@addAppPackagesToWhitelist - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;
            case APPLY:
                AppLog.info(CLASS_NAME, "@addAppPackagesToWhitelist - applying...");
                // APPLY reads currentPolicy without a null check, so the operation map must only
                // choose APPLY when a current policy exists. previousPolicy may be null, and is
                // then treated as an empty previous list.
                String whitelistPkgs = currentPolicy.getAppPackagesFromWhitelist();
                String prevWhitelistPkgs = null;
                if (previousPolicy != null) {
                    prevWhitelistPkgs = previousPolicy.getAppPackagesFromWhitelist();
                }
                List<String> wlPkgs = ProfileParserUtils.splitCommaList(whitelistPkgs);
                List<String> wlPrevPkgs = ProfileParserUtils.splitCommaList(prevWhitelistPkgs);

                // Entries are removed before any are added. An entry kept in both lists is never
                // removed, because subtractList drops it. Example: previous "a,b,c" and current
                // "b,d" remove a and c, then add b and d.
                List<String> wlDisabledPkgs = subtractList(wlPrevPkgs, wlPkgs);
                for (String disabledPkg : wlDisabledPkgs) {
                    // The bare wildcard entry "*" is sent to mdmUtils as ".*". The same mapping is
                    // applied on removal, so an entry added this way can later be removed.
                    if (Objects.equals(disabledPkg, "*")) {
                        disabledPkg = ".*";
                    }
                    mdmUtils.removePackageFromWhiteList(disabledPkg);
                }
                if (wlPkgs.size() > 0) {
                    AppLog.info(CLASS_NAME, "@addAppPackagesToWhitelist - adding pkgs");
                    for (String pkg : wlPkgs) {
                        if (Objects.equals(pkg, "*")) {
                            pkg = ".*";
                        }

                        // Each package is added on its own call, and each failure appends one
                        // formatted line to errReports. One bad package does not stop the rest
                        // from being tried.
                        boolean report = mdmUtils.addPackageToWhiteList(pkg);
                        if (!report) {
                            errReports.append(resources.getString(R.string.package_error_report_message,
                                    pkg, "Fail"));
                        }
                    }
                    // An empty error buffer means every add succeeded. The success message reports
                    // wlPkgs.size(), which counts the entries given, so duplicates in the policy
                    // string count twice.
                    if (errReports.toString().isEmpty()) {
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0,
                                resources.getString(R.string.number_of_application_packages_added_whitelist,
                                        wlPkgs.size())));
                    } else {
                        // Report status 2 pairs with policy status false here and in every other
                        // failure branch. The final message wraps the failure headline around the
                        // collected per-package errors.
                        kr.setReportStatus(2);
                        kr.setMessage(errReports.toString());
                        kr.setPolicyStatus(false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports.toString()));
                    }
                } else {
                    // An empty current list still counts as success; the dropped previous entries
                    // have already been removed above, so the allowlist ends up empty of this
                    // policy's entries.
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                }
                break;
            case REVOKE:
                AppLog.info(CLASS_NAME, "@addAppPackagesToWhitelist - revoking...");
                // Removal results are not checked, so REVOKE always reports success. With no
                // previous list, nothing is touched.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getAppPackagesFromWhitelist())) {
                    List<String> pkgs = ProfileParserUtils.splitCommaList(previousPolicy.getAppPackagesFromWhitelist());
                    for (String pkg : pkgs) {
                        if (Objects.equals(pkg, "*")) {
                            pkg = ".*";
                        }
                        mdmUtils.removePackageFromWhiteList(pkg);
                    }
                }
                //add policy removed report
                kr.setReportStatus(1);
                kr.setPolicyStatus(true);
                status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                break;
            case IDLE:
                AppLog.info(CLASS_NAME, "@addAppPackagesToWhitelist - idle");
                // IDLE reuses whatever report is already stored for the key. That report may be
                // null, which the guard below turns into a no-op.
                kr = categoryReport.getKeyReport(whitelistByNameKey);
                break;
        }
        // A null here only comes from IDLE; every other branch leaves kr as the report built
        // above, even when SKIP put nothing into it.
        if (kr != null) {
            categoryReport.setKeyReport(whitelistByNameKey, kr);
        }
    }

    /**
     * Works like the allowlist method but for the package blocklist. Each add calls
     * mdmUtils.policy directly and catches any Throwable, so an exception from one package counts
     * as that package failing and the loop goes on.
     */
    public final void addAppPackagesToBlacklist() {
        // errReports starts as null and only becomes a string after the add loop runs.
        String status, errReports = null;
        StringBuilder reportBuilder = new StringBuilder();
        apiTitle = ReportManager.getInstance().getTitleForApiKey(blacklistByNameKey);
        KPUConstants.OPERATION operation = operations.get(blacklistByNameKey);
        KeyReport kr = new KeyReport();
        switch (operation) {
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@addAppPackagesToBlacklist - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;
            case APPLY:
                AppLog.info(CLASS_NAME, "@addAppPackagesToBlacklist - applying...");
                String blacklistPkgs = currentPolicy.getAppPackagesFromBlacklist();
                String prevBlacklistPkgs = null;
                if (previousPolicy != null) {
                    prevBlacklistPkgs = previousPolicy.getAppPackagesFromBlacklist();
                }
                List<String> bLpkgs = ProfileParserUtils.splitCommaList(blacklistPkgs);
                List<String> bLPrevPkgs = ProfileParserUtils.splitCommaList(prevBlacklistPkgs);

                // Same diff as the allowlist. Example: previous "x,y" and current "y" remove only
                // x before y is added again.
                List<String> blDisabledList = subtractList(bLPrevPkgs, bLpkgs);
                for (String disabledPkg : blDisabledList) {
                    if (Objects.equals(disabledPkg, "*")) {
                        disabledPkg = ".*";
                    }
                    mdmUtils.removePackageFromBlackList(disabledPkg);
                }
                if (bLpkgs.size() > 0) {
                    AppLog.info(CLASS_NAME, "@addAppPackagesToBlacklist - adding pkgs");
                    for (String pkg : bLpkgs) {
                        if (Objects.equals(pkg, "*")) {
                            pkg = ".*";
                        }
                        boolean report;
                        try {
                            // Catching Throwable, not just Exception, means errors thrown by the
                            // platform call also end up as a "Fail" line rather than stopping
                            // onFinish.
                            report = mdmUtils.policy.addAppPackageNameToBlackList(pkg);
                        } catch (Throwable e) {
                            AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                            report = false;
                        }
                        if (!report) {
                            reportBuilder.append(resources.getString(R.string.package_error_report_message,
                                    pkg, "Fail"));
                        }
                    }
                    // errReports stays null unless packages were added, so the empty-list and
                    // REVOKE messages carry no detail.
                    errReports = reportBuilder.toString();
                    // Success needs every package add to return true and throw nothing; the
                    // message then counts bLpkgs.size() entries.
                    if (errReports.isEmpty()) {
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0,
                                resources.getString(R.string.number_of_application_packages_added_blacklist,
                                        bLpkgs.size())));
                    } else {
                        kr.setReportStatus(2);
                        kr.setMessage(errReports);
                        kr.setPolicyStatus(false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports));
                    }
                } else {
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports));
                }
                break;

            case REVOKE:
                AppLog.info(CLASS_NAME, "@addAppPackagesToBlacklist - revoking...");
                // REVOKE removes each entry of the previous blocklist, mapping "*" to ".*" as
                // APPLY does. Removal results are ignored, so the key is always reported as
                // succeeding.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getAppPackagesFromBlacklist())) {
                    List<String> pkgs = ProfileParserUtils.splitCommaList(previousPolicy.getAppPackagesFromBlacklist());
                    for (String pkg : pkgs) {
                        if (Objects.equals(pkg, "*")) {
                            pkg = ".*";
                        }
                        mdmUtils.removePackageFromBlackList(pkg);
                    }
                }
                kr.setReportStatus(1);
                kr.setPolicyStatus(true);
                status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports));
                break;

            case IDLE:
                AppLog.info(CLASS_NAME, "@addAppPackagesToBlacklist - idle");
                kr = categoryReport.getKeyReport(blacklistByNameKey);
                break;
        }
        if (kr != null) {
            categoryReport.setKeyReport(blacklistByNameKey, kr);
        }
    }

    /**
     * Handles the notification allowlist. Unlike the package lists, APPLY does not diff: it clears
     * the stored notification packages and writes the whole current list in one call, so a single
     * boolean covers all entries.
     */
    public final void addPackagesToNotificationWhiteList() {
        String status, errReports = null;
        boolean report;
        apiTitle = ReportManager.getInstance().getTitleForApiKey(notificationWhitelistKey);
        KPUConstants.OPERATION operation = operations.get(notificationWhitelistKey);
        KeyReport kr = new KeyReport();

        // Under WPCOD_POLICY the fresh report goes to reportUnsupportedMode, and the method
        // returns before the switch, so the operation for this key is never read and the
        // setKeyReport at the end is not reached.
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.info(CLASS_NAME, "@addPackagesToNotificationWhiteList - WPCOD not supported");
            reportUnsupportedMode(targetMode, notificationWhitelistKey, kr);
            return;
        }

        switch (operation) {
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@addPackagesToNotificationWhiteList - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;

            case APPLY:
                AppLog.info(CLASS_NAME, "@addPackagesToNotificationWhiteList - applying...");
                String allowNotifications = currentPolicy.getNotificationsWhitelist();
                List<String> pkgs = ProfileParserUtils.splitCommaList(allowNotifications);
                if (pkgs.size() > 0) {
                    // The clear result is ignored on this path; only the result of the add call
                    // decides the report.
                    mdmUtils.clearNotificationPackages();
                    AppLog.info(CLASS_NAME, "@addPackagesToNotificationBlackList - adding pkgs");
                    try {
                        // A thrown exception is logged and treated like a false return, giving a
                        // failure report whose message has no detail, because errReports is still
                        // null.
                        report = mdmUtils.policy.addPackagesToNotificationWhiteList(pkgs, true);
                    } catch (Throwable e) {
                        AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        report = false;
                    }
                    if (report) {
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0,
                                resources.getString(R.string.number_of_applications_added_notifications, pkgs.size())));
                    } else {
                        kr.setReportStatus(2);
                        kr.setPolicyStatus(false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports));
                    }
                } else {
                    // With an empty current list, the device is cleared only if the previous
                    // policy had entries. Example: previous "a,b" and current "" call
                    // clearNotificationPackages, and its result decides the report. With no
                    // previous policy, or an empty previous list, nothing is touched and success
                    // with a count of 0 is reported.
                    if (previousPolicy != null) {
                        report = ProfileParserUtils.splitCommaList(previousPolicy.getNotificationsWhitelist()).size() > 0 ? mdmUtils.clearNotificationPackages(): true;
                    } else {
                        report = true;
                    }

                    if (report) {
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0,
                                resources.getString(R.string.number_of_applications_added_notifications, 0)));
                    } else {
                        kr.setReportStatus(2);
                        kr.setPolicyStatus(false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports));
                    }
                }

                break;

            case REVOKE:
                AppLog.info(CLASS_NAME, "@addPackagesToNotificationWhiteList - revoking...");
                // REVOKE clears the list outright instead of removing the previous entries one by
                // one. The clear result is not checked.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getNotificationsWhitelist())) {
                    mdmUtils.clearNotificationPackages();
                }
                kr.setReportStatus(1);
                kr.setPolicyStatus(true);
                status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports));
                break;

            case IDLE:
                AppLog.info(CLASS_NAME, "@addPackagesToNotificationWhiteList - idle");
                kr = categoryReport.getKeyReport(notificationWhitelistKey);
                break;
        }
        if (kr != null) {
            categoryReport.setKeyReport(notificationWhitelistKey, kr);
        }
    }

    /**
     * Installs the packages named by the policy and uninstalls those the previous policy named but
     * the current one does not. onFinish calls it only when the agent is not the device owner.
     */
    public final void installApplication() {
        String status, errReports = null;
        StringBuilder reportBuilder = new StringBuilder();
        boolean report;
        apiTitle = ReportManager.getInstance().getTitleForApiKey(installAppKey);
        KPUConstants.OPERATION operation = operations.get(installAppKey);
        KeyReport kr = new KeyReport();
        // Stays 0 for ordinary failures. It is set to 15003 only when a package name fails
        // validation, and is then passed into the formatted message.
        int errorCode = 0;
        switch (operation) {
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@installApplication - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;

            case APPLY:
                AppLog.info(CLASS_NAME, "@installApplication - applying...");
                String installApp = currentPolicy.getInstallApp();
                String prevInstallApp = null;
                if (previousPolicy != null) {
                    prevInstallApp = previousPolicy.getInstallApp();
                }
                List<String> pkgs = ProfileParserUtils.splitCommaList(installApp);
                List<String> prevPkgs = ProfileParserUtils.splitCommaList(prevInstallApp);

                // Uninstalls run before any validation or install. They happen even if an invalid
                // name later stops every install.
                List<String> uninstallPkgs = subtractList(prevPkgs, pkgs);
                if (uninstallPkgs.size() > 0) {
                    AppLog.info(CLASS_NAME, "@installApplication - uninstPkgs..." + uninstallPkgs);
                    for (String pkg : uninstallPkgs) {
                        report = mdmUtils.uninstallPackage(pkg);
                        if (!report) {
                            // Each uninstall failure is wrapped in brackets. This text never fails
                            // the key: it is only appended to the success message, and it is
                            // dropped when an install fails.
                            reportBuilder.append("[");
                            reportBuilder.append(resources.getString(R.string.error_uninstall_application, pkg));
                            reportBuilder.append("]");
                        }
                    }
                }
                StringBuilder installFailures = new StringBuilder();
                boolean failInStalledPkgs = false;
                StringBuilder inValidPkgslist = new StringBuilder();
                StringBuilder commaStr = new StringBuilder();
                // Every name is validated before any install starts, so one invalid name blocks
                // installation of all packages, including the valid ones.
                for (String pkg : pkgs) {
                    if (!ProfileParserUtils.isValidPackageName(pkg)) {
                        AppLog.error(CLASS_NAME, "Invalid packagename" + pkg);
                        failInStalledPkgs = true;
                        inValidPkgslist.append(commaStr);
                        inValidPkgslist.append(pkg);
                        // commaStr is empty before the first invalid name and ", " afterwards, so
                        // the names are joined without a leading separator. Example: invalid names
                        // "bad!" and "x y" give "bad!, x y".
                        commaStr = new StringBuilder(", ");
                    }
                }

                // Only with all names valid is each package installed on its own call; each failed
                // install appends one formatted "Fail" line.
                if (!failInStalledPkgs) {
                    AppLog.info(CLASS_NAME, "@installApplication - adding pkgs");
                    for (String pkg : pkgs) {
                        report = mdmUtils.installPackage(pkg);
                        if (!report) {
                            installFailures.append(resources.getString(R.string.package_error_report_message,
                                    pkg, "Fail"));
                        }
                    }
                } else {
                    // Setting errReports here makes it the headline in the failure message instead
                    // of the generic policy-failure text chosen below.
                    errReports = resources.getString(R.string.error_invalid_pkg_name);
                    errorCode = 15003;
                    installFailures.append(resources.getString(R.string.error_invalid_pkg_name_list, inValidPkgslist.toString()));
                }

                // Any text in installFailures means failure, whether it came from invalid names or
                // from failed installs. The last setMessage replaces the raw failReason set just
                // before it.
                String failReason = installFailures.toString();
                if (!failReason.isEmpty()) {
                    kr.setReportStatus(2);
                    kr.setMessage(failReason);
                    kr.setPolicyStatus(false);
                    // The generic failure headline is used only when no invalid-name headline was
                    // set, which means the failure came from installs.
                    if (TextUtils.isEmpty(errReports)) {
                        errReports = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                    }
                    this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    kr.setMessage(ProfileParserUtils.formatBracketed(errReports, errorCode, failReason));
                } else {
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    // The success count is pkgs.size(), and any bracketed uninstall errors are
                    // appended directly after the count text.
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 0,
                            resources.getString(R.string.number_of_applications_installed,
                                    pkgs.size()) + reportBuilder.toString()));
                }
                break;

            case REVOKE:
                AppLog.info(CLASS_NAME, "@installApplication - revoking...");
                // REVOKE here requires a non-null previousPolicy, because it is read without a
                // check. An empty previous list reports success.
                List<String> removePkgs = ProfileParserUtils.splitCommaList(previousPolicy.getInstallApp());
                // Every package of the previous install list is uninstalled. Each failure appends
                // its text with no separator or brackets, unlike the APPLY path.
                StringBuilder failUninstString = new StringBuilder();

                if (!removePkgs.isEmpty()) {
                    for (String pkg : removePkgs) {
                        report = mdmUtils.uninstallPackage(pkg);
                        if (!report) {
                            failUninstString.append(resources.getString(R.string.error_uninstall_application, pkg));
                        }
                    }
                }

                String failUninstStr = failUninstString.toString();
                // An empty failure string, including the case where the previous list was empty,
                // reports success. Any uninstall failure marks the key and the category as failed.
                if (failUninstStr.isEmpty()) {
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    errReports = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    kr.setMessage(ProfileParserUtils.formatBracketed(errReports, 0, null));
                } else {
                    kr.setReportStatus(2);
                    this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    errReports = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                    kr.setMessage(ProfileParserUtils.formatBracketed(errReports, 0, failUninstStr));
                }
                break;

            case IDLE:
                AppLog.info(CLASS_NAME, "@installApplication - idle");
                kr = categoryReport.getKeyReport(installAppKey);
                break;
        }
        if (kr != null) {
            categoryReport.setKeyReport(installAppKey, kr);
        }
    }

    /**
     * Sets the device-owner app-update lists from the policy's AppUpdate, whose type picks an
     * allow list (ALLOW) or a block list (BLOCK). Previously written lists are cleared before the
     * new one is applied.
     */
    public final void addPackagesToDisableUpdateforDO() {

        String status, errReports = null;
        boolean successInstallation;
        apiTitle = ReportManager.getInstance().getTitleForApiKey(appUpdatesKey);
        KPUConstants.OPERATION operation = operations.get(appUpdatesKey);
        KeyReport kr = new KeyReport();


        switch (operation) {
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@addPackagesToDisableUpdateforDO - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;

            case APPLY:
                AppLog.info(CLASS_NAME, "@addPackagesToDisableUpdateforDO - applying...");
                // APPLY needs both currentPolicy and its getDoAppUpdate() to be non-null, since
                // mApps and mType are read without a check.
                AppUpdate appUpdate = currentPolicy.getDoAppUpdate();


                String apps = appUpdate.mApps;
                AppUpdate.APP_UPDATE appupdate = appUpdate.mType;

                // Both lists are cleared whenever the previous type was ALLOW or BLOCK, even if
                // the new settings are the same. Example: previous BLOCK "a,b" and current ALLOW
                // "c" clear everything, then add c to the allow list.
                if (previousPolicy != null && previousPolicy.getDoAppUpdate() != null) {
                    AppUpdate.APP_UPDATE prevAppupdate = previousPolicy.getDoAppUpdate().mType;
                    if (prevAppupdate == AppUpdate.APP_UPDATE.ALLOW || prevAppupdate == AppUpdate.APP_UPDATE.BLOCK) {
                        AppLog.info(CLASS_NAME, "addPackagesToDisableUpdateforDO clearing prev lists");
                        mdmUtils.clearDisableUpdateLists();
                    }
                }

                List<String> pkgs = ProfileParserUtils.splitCommaList(apps);
                // An empty app list or type NONE skips the add and reports success with a count of
                // 0. Any lists cleared above stay empty.
                if (pkgs.size() > 0 && appupdate != AppUpdate.APP_UPDATE.NONE) {
                    AppLog.info(CLASS_NAME, "@addPackagesToDisableUpdateforDO - adding pkgs");
                    try {
                        if (appupdate == AppUpdate.APP_UPDATE.ALLOW) {
                            successInstallation = mdmUtils.policy.addPackagesToDisableUpdateWhiteList(pkgs, true);
                        } else if (appupdate == AppUpdate.APP_UPDATE.BLOCK) {
                            successInstallation = mdmUtils.policy.addPackagesToDisableUpdateBlackList(pkgs);
                        } else {
                            successInstallation = false;
                        }
                    } catch (SecurityException e) {
                        AppLog.debug("ApplicationPolicyMDMUtils", "SecurityException: " + e);
                        successInstallation = false;
                    }

                    if (successInstallation) {
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        errReports = resources.getString(R.string.number_of_applications_added_app_update, pkgs.size());
                    } else {
                        kr.setReportStatus(2);
                        kr.setPolicyStatus(false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);

                    }
                } else {
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    errReports = resources.getString(R.string.number_of_applications_added_app_update, 0);

                }

                // One setMessage covers both branches. On failure errReports is still null, so the
                // message carries only the headline.
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports));
                break;

            case REVOKE:
                AppLog.info(CLASS_NAME, "@installApplication - revoking...");
                //remove all the pkg from all the lists.
                boolean report = mdmUtils.clearDisableUpdateLists();
                LogHelper.logValue("Revoke status -> ", report, CLASS_NAME);
                if (report) {
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    errReports = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                } else {
                    kr.setReportStatus(2);
                    this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    errReports = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                }
                kr.setMessage(ProfileParserUtils.formatBracketed(errReports, 0, null));
                break;

            case IDLE:
                AppLog.info(CLASS_NAME, "@addPackagesToDisableUpdateforDO - idle");
                kr = categoryReport.getKeyReport(appUpdatesKey);
                break;
        }
        if (kr != null) {
            categoryReport.setKeyReport(appUpdatesKey, kr);
        }

    }

    /**
     * Keeps the force-stop blocklist in step with the policy. Dropped entries are removed in one
     * batch call, then the whole current list is added in one call, so one boolean covers every
     * package.
     */
    public final void setForceStopBlacklist() {
        String status;
        String errReports = null;
        boolean report;
        apiTitle = ReportManager.getInstance().getTitleForApiKey(forceStopBlacklistKey);
        KPUConstants.OPERATION operation = operations.get(forceStopBlacklistKey);
        KeyReport kr = new KeyReport();
        // Not applied under WPCOD_POLICY; the key gets the unsupported-mode handling and the
        // switch is never reached.
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.info(CLASS_NAME, "@setForceStopBlacklist - WPCOD not supported");
            reportUnsupportedMode(targetMode, forceStopBlacklistKey, kr);
            return;
        }
        switch (operation) {
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@setForceStopBlacklist - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;

            case APPLY:
                AppLog.info(CLASS_NAME, "@setForceStopBlacklist - applying...");
                String blockList = currentPolicy.getForceStopBlacklist();
                String prevBlockList = null;
                if (previousPolicy != null) {
                    prevBlockList = previousPolicy.getForceStopBlacklist();
                }

                List<String> blockedPkgs = ProfileParserUtils.splitCommaList(blockList);
                List<String> prevBlockPkgs = ProfileParserUtils.splitCommaList(prevBlockList);

                // Only the removal list is passed through copyWithoutOwnPackage; the add list goes
                // to the device as parsed.
                List<String> unBlockedList = subtractList(prevBlockPkgs, blockedPkgs);
                unBlockedList = ProfileParserUtils.copyWithoutOwnPackage(unBlockedList);
                // The removal call is made even when the diff is empty, for example on a first
                // APPLY with no previous policy.
                mdmUtils.removeForceStopBlackList(unBlockedList);

                if (blockedPkgs.size() > 0) {
                    AppLog.info(CLASS_NAME, "@setForceStopBlacklist - add pkg");
                    try {
                        // One call adds the whole list. A false return or any thrown Throwable
                        // marks the whole key as failed, and no per-package detail is kept.
                        report = mdmUtils.policy.addPackagesToForceStopBlackList(blockedPkgs);
                    } catch (Throwable e) {
                        AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        report = false;
                    }
                    if (report) {
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        errReports = resources.getString(R.string.number_of_application_packages_added_force_stop_blacklist, blockedPkgs.size());
                    } else {
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        kr.setReportStatus(2);
                        kr.setPolicyStatus(false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    }
                } else {
                    status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                }
                // On failure errReports is still null, so the message has only the headline. On
                // success it carries the package count, and with an empty list only the success
                // headline.
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports));
                break;

            case REVOKE:
                AppLog.info(CLASS_NAME, "@setForceStopBlacklist - revoking...");
                // Removal results are not checked, so REVOKE always reports success.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getForceStopBlacklist())) {
                    List<String> removedPkgs = ProfileParserUtils.splitCommaList(previousPolicy.getForceStopBlacklist());
                    removedPkgs = ProfileParserUtils.copyWithoutOwnPackage(removedPkgs);
                    mdmUtils.removeForceStopBlackList(removedPkgs);
                }
                kr.setReportStatus(1);
                kr.setPolicyStatus(true);
                status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                break;

            case IDLE:
                AppLog.info(CLASS_NAME, "@setForceStopBlacklist - idle");
                kr = categoryReport.getKeyReport(forceStopBlacklistKey);
                break;
        }
        if (kr != null) {
            categoryReport.setKeyReport(forceStopBlacklistKey, kr);
        }
    }

    /**
     * Same diff, filter and batch pattern as the force-stop blocklist, applied to the clear-cache
     * blocklist. The StringBuilder only ever holds the success count text.
     */
    public final void setClearCacheBlocklist() {
        String status;
        StringBuilder errReports = new StringBuilder();
        boolean report;
        apiTitle = ReportManager.getInstance().getTitleForApiKey(clearCacheBlocklistKey);
        KPUConstants.OPERATION operation = operations.get(clearCacheBlocklistKey);
        KeyReport kr = new KeyReport();
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.info(CLASS_NAME, "@setClearCacheBlocklist - WPCOD not supported");
            reportUnsupportedMode(targetMode, clearCacheBlocklistKey, kr);
            return;
        }
        switch (operation) {
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@setClearCacheBlocklist - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;

            case APPLY:
                AppLog.info(CLASS_NAME, "@setClearCacheBlocklist - applying...");
                String blockList = currentPolicy.getClearCacheBlocklist();
                String prevBlockList = null;
                if (previousPolicy != null) {
                    prevBlockList = previousPolicy.getClearCacheBlocklist();
                }

                List<String> blockedList = ProfileParserUtils.splitCommaList(blockList);
                List<String> prevBlockPkgs = ProfileParserUtils.splitCommaList(prevBlockList);

                // Example: previous "a,b" and current "b" remove a (after the
                // copyWithoutOwnPackage filter), then send [b] in one add call.
                List<String> unBlockedList = subtractList(prevBlockPkgs, blockedList);
                unBlockedList = ProfileParserUtils.copyWithoutOwnPackage(unBlockedList);
                mdmUtils.removeClearCacheBlackList(unBlockedList);
                if (blockedList.size() > 0) {
                    AppLog.info(CLASS_NAME, "@setClearCacheBlocklist - add pkg");
                    try {
                        report = mdmUtils.policy.addPackagesToClearCacheBlackList(blockedList);
                    } catch (Throwable e) {
                        AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        report = false;
                    }
                    // A false return or a caught Throwable both lead here; the message has no
                    // detail because the call gives no per-package result.
                    if (!report) {
                        kr.setReportStatus(2);
                        kr.setPolicyStatus(false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                    } else {
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        errReports.append(resources.getString(R.string.number_of_application_packages_added_clear_cache_blocklist, blockedList.size()));
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports.toString()));
                    }
                } else {
                    status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                }
                break;

            case REVOKE:
                AppLog.info(CLASS_NAME, "@setClearCacheBlocklist - revoking...");
                // REVOKE runs the previous list through the same filter before removing it;
                // removal results are ignored, so success is always reported.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getClearCacheBlocklist())) {
                    List<String> removedList = ProfileParserUtils.splitCommaList(previousPolicy.getClearCacheBlocklist());
                    removedList = ProfileParserUtils.copyWithoutOwnPackage(removedList);
                    mdmUtils.removeClearCacheBlackList(removedList);
                }
                status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                kr.setReportStatus(1);
                kr.setPolicyStatus(true);
                break;

            case IDLE:
                AppLog.info(CLASS_NAME, "@setClearCacheBlocklist - idle");
                kr = categoryReport.getKeyReport(clearCacheBlocklistKey);
                break;
        }
        if (kr != null) {
            categoryReport.setKeyReport(clearCacheBlocklistKey, kr);
        }
    }

    /**
     * Mirrors the clear-cache method for the clear-data blocklist: remove the filtered dropped
     * entries, then add the current list in one call that decides the report.
     */
    public final void setClearDataBlocklist() {
        String status;
        StringBuilder errReports = new StringBuilder();
        boolean report;
        apiTitle = ReportManager.getInstance().getTitleForApiKey(clearDataBlocklistKey);
        KPUConstants.OPERATION operation = operations.get(clearDataBlocklistKey);
        KeyReport kr = new KeyReport();
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.info(CLASS_NAME, "@setClearDataBlocklist - WPCOD not supported");
            reportUnsupportedMode(targetMode, clearDataBlocklistKey, kr);
            return;
        }
        switch (operation) {
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@setClearDataBlocklist - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;

            case APPLY:
                AppLog.info(CLASS_NAME, "@setClearDataBlocklist - applying...");
                String blockList = currentPolicy.getClearDataBlocklist();
                String prevBlockList = null;
                if (previousPolicy != null) {
                    prevBlockList = previousPolicy.getClearDataBlocklist();
                }

                List<String> blockedList = ProfileParserUtils.splitCommaList(blockList);
                List<String> prevBlockPkgs = ProfileParserUtils.splitCommaList(prevBlockList);

                // Only the removal list passes through copyWithoutOwnPackage; blockedList is added
                // as parsed.
                List<String> unBlockedList = subtractList(prevBlockPkgs, blockedList);
                unBlockedList = ProfileParserUtils.copyWithoutOwnPackage(unBlockedList);
                mdmUtils.removeClearDataBlackList(unBlockedList);


                if (blockedList.size() > 0) {
                    AppLog.info(CLASS_NAME, "@setClearDataBlocklist - add pkg");
                    try {
                        report = mdmUtils.policy.addPackagesToClearDataBlackList(blockedList);
                    } catch (Throwable e) {
                        AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        report = false;
                    }
                    // The failure branch sets this.status, so a clear-data failure also leaves the
                    // category failed for the widget keys that onFinish runs next.
                    if (!report) {
                        kr.setReportStatus(2);
                        kr.setPolicyStatus(false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                    } else {
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        errReports.append(resources.getString(R.string.number_of_application_packages_added_clear_data_blocklist, blockedList.size()));
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, errReports.toString()));
                    }

                } else {
                    status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                }
                break;

            case REVOKE:
                AppLog.info(CLASS_NAME, "@setClearDataBlocklist - revoking...");

                // Removal results are not checked, so REVOKE always reports success.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getClearDataBlocklist())) {
                    List<String> removedList = ProfileParserUtils.splitCommaList(previousPolicy.getClearDataBlocklist());
                    removedList = ProfileParserUtils.copyWithoutOwnPackage(removedList);
                    mdmUtils.removeClearDataBlackList(removedList);
                }
                status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                kr.setReportStatus(1);
                kr.setPolicyStatus(true);
                break;

            case IDLE:
                AppLog.info(CLASS_NAME, "@setClearDataBlocklist - idle");
                kr = categoryReport.getKeyReport(clearDataBlocklistKey);
                break;
        }
        if (kr != null) {
            categoryReport.setKeyReport(clearDataBlocklistKey, kr);
        }
    }


    /**
     * Keeps the widget allowlist in step with the policy for a device owner. Dropped entries are
     * removed in one call, then the current list is added in one call. The wildcard is rewritten
     * with Collections.replaceAll instead of per-item checks.
     */
    public final void addWidgetsToAllowlist() {
        String status;
        boolean report;
        apiTitle = ReportManager.getInstance().getTitleForApiKey(allowlistWidgetKey);
        KPUConstants.OPERATION operation = operations.get(allowlistWidgetKey);
        KeyReport kr = new KeyReport();

        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.info(CLASS_NAME, "@addWidgetsToAllowlist - WPCOD not supported");
            reportUnsupportedMode(targetMode, allowlistWidgetKey, kr);
            return;
        }
        switch (operation) {
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@addWidgetsToAllowlist - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;

            case APPLY:
                AppLog.info(CLASS_NAME, "@addWidgetsToAllowlist - applying...");
                String wlPkgs = currentPolicy.getWidgetWhitelist();
                String prevWhitelistPkgs = null;
                if (previousPolicy != null) {
                    prevWhitelistPkgs = previousPolicy.getWidgetWhitelist();
                }

                List<String> wlPkgList = ProfileParserUtils.splitCommaList(wlPkgs);
                List<String> prevWLPkgList = ProfileParserUtils.splitCommaList(prevWhitelistPkgs);

                // The wildcard is rewritten only after subtractList has compared the raw strings,
                // so a "*" present in both lists matches and is not removed.
                List<String> unWhitelistedPkgs = subtractList(prevWLPkgList, wlPkgList);
                Collections.replaceAll(unWhitelistedPkgs, "*", ".*");
                mdmUtils.removeWidgetWhiteList(unWhitelistedPkgs);

                if (wlPkgList.size() > 0) {
                    // replaceAll changes wlPkgList in place, so a "*" entry is sent as ".*"; the
                    // list size, and so the reported count, does not change.
                    Collections.replaceAll(wlPkgList, "*", ".*");
                    try {
                        report = mdmUtils.policy.addPackagesToWidgetWhiteList(wlPkgList);
                    } catch (Throwable e) {
                        AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        report = false;
                    }
                    if (report) {
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0,
                                resources.getString(R.string.number_of_widget_packages_added_widget_allowlist, wlPkgList.size())));
                    } else {
                        // This failure branch hands kr to logReport with 2/false instead of
                        // calling the setters directly, then sets a headline-only message.
                        LogHelper.logReport(CLASS_NAME, "@addWidgetsToAllowlist - failed",
                                kr, 2, false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                    }
                } else {
                    status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                }
                break;

            case REVOKE:
                AppLog.info(CLASS_NAME, "@addWidgetsToAllowlist - revoking...");
                // Removal results are not checked, so REVOKE always reports success.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getWidgetWhitelist())) {
                    List<String> removedPkgs = ProfileParserUtils.splitCommaList(previousPolicy.getWidgetWhitelist());
                    Collections.replaceAll(removedPkgs, "*", ".*");
                    mdmUtils.removeWidgetWhiteList(removedPkgs);
                }
                kr.setReportStatus(1);
                kr.setPolicyStatus(true);
                status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                break;

            case IDLE:
                AppLog.info(CLASS_NAME, "@addWidgetsToAllowlist - idle");
                kr = categoryReport.getKeyReport(allowlistWidgetKey);
                break;
        }
        if (kr != null) {
            categoryReport.setKeyReport(allowlistWidgetKey, kr);
        }
    }

    /**
     * Works like the widget allowlist method, but writes the widget blocklist through
     * removeWidgetBlackList and addPackagesToWidgetBlackList.
     */
    public final void addWidgetsToBlocklist() {
        String status;
        boolean report;
        apiTitle = ReportManager.getInstance().getTitleForApiKey(blocklistWidgetKey);
        KPUConstants.OPERATION operation = operations.get(blocklistWidgetKey);
        KeyReport kr = new KeyReport();

        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            AppLog.info(CLASS_NAME, "@addWidgetsToBlocklist - WPCOD not supported");
            reportUnsupportedMode(targetMode, blocklistWidgetKey, kr);
            return;
        }

        switch (operation) {
            case SKIP:
                if (currentPolicy != null && currentPolicy.isPolicyEnabled()) {
                    status = resources.getString(R.string.error_missing_policy_key, apiTitle, policyTitle);
                    LogHelper.logReport(CLASS_NAME, "@addWidgetsToBlocklist - skip",
                            kr, 1, true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 12005, null));
                }
                break;

            case APPLY:
                AppLog.info(CLASS_NAME, "@addWidgetsToBlocklist - applying...");
                // Despite their names, wlPkgs, prevWhitelistPkgs, wlPkgList and prevWLPkgList hold
                // widget blocklist values in this method.
                String wlPkgs = currentPolicy.getWidgetBlacklist();
                String prevWhitelistPkgs = null;
                if (previousPolicy != null) {
                    prevWhitelistPkgs = previousPolicy.getWidgetBlacklist();
                }
                List<String> wlPkgList = ProfileParserUtils.splitCommaList(wlPkgs);
                List<String> prevWLPkgList = ProfileParserUtils.splitCommaList(prevWhitelistPkgs);

                // Example: previous "*,a" and current "a" give an unblocked list of "*", which
                // replaceAll turns into ".*" before the removal call.
                List<String> unBlockedPkgs = subtractList(prevWLPkgList, wlPkgList);
                Collections.replaceAll(unBlockedPkgs, "*", ".*");
                mdmUtils.removeWidgetBlackList(unBlockedPkgs);
                if (wlPkgList.size() > 0) {
                    Collections.replaceAll(wlPkgList, "*", ".*");
                    try {
                        // One call covers the whole list; a false return or any Throwable fails
                        // the key and sets this.status.
                        report = mdmUtils.policy.addPackagesToWidgetBlackList(wlPkgList);
                    } catch (Throwable e) {
                        AppLog.errorWithException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                        report = false;
                    }
                    if (report) {
                        status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                        kr.setReportStatus(1);
                        kr.setPolicyStatus(true);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0,
                                resources.getString(R.string.number_of_widget_packages_added_widget_blocklist,
                                        wlPkgList.size())));
                    } else {
                        LogHelper.logReport(CLASS_NAME, "@addWidgetsToBlocklist - failed",
                                kr, 2, false);
                        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        status = resources.getString(R.string.policy_failure, apiTitle, policyTitle);
                        kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                    }
                } else {
                    status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                    kr.setReportStatus(1);
                    kr.setPolicyStatus(true);
                    kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                }

                break;

            case REVOKE:
                AppLog.info(CLASS_NAME, "@addWidgetsToBlocklist - revoking...");
                // Removal results are not checked, so REVOKE always reports success.
                if (previousPolicy != null && !TextUtils.isEmpty(previousPolicy.getWidgetBlacklist())) {
                    List<String> removedPkgs = ProfileParserUtils.splitCommaList(previousPolicy.getWidgetBlacklist());
                    Collections.replaceAll(removedPkgs, "*", ".*");
                    mdmUtils.removeWidgetBlackList(removedPkgs);
                }
                kr.setReportStatus(1);
                kr.setPolicyStatus(true);
                status = resources.getString(R.string.policy_success, apiTitle, policyTitle);
                kr.setMessage(ProfileParserUtils.formatBracketed(status, 0, null));
                break;

            case IDLE:
                AppLog.info(CLASS_NAME, "@addWidgetsToBlocklist - idle");
                kr = categoryReport.getKeyReport(blocklistWidgetKey);
                break;
        }
        if (kr != null) {
            categoryReport.setKeyReport(blocklistWidgetKey, kr);
        }
    }
}
