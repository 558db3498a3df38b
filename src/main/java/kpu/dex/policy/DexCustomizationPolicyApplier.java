/*
 * Applies the DeX customization part of a profile to the device one policy key at a time, and
 * records a KeyReport per key in categoryReport. onFinish runs every step in a fixed order. Each
 * step looks up its key's operation in the operations map. On APPLY it pushes values from
 * customProfile; on REVOKE it resets them or removes what secondaryCustomProfile added; on IDLE it
 * keeps the stored report. Device calls go through dexUtils, and all steps share the inherited
 * status and conditionalSuccess fields plus the errors string.
 */
package kpu.dex.policy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexAppShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexUrlShortcut;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Across this class, status is only ever assigned POLICY_FAILURE and conditionalSuccess is only
 * ever assigned true. One failing key therefore leaves the whole run failed, and no later step can
 * undo that. conditionalSuccess records that at least one key succeeded, was treated as not
 * supported, or was left IDLE.
 */
public class DexCustomizationPolicyApplier extends DexPolicyApplier {
    private static final String TAG = "DexCustomizationPolicyApplier";

    /**
     * Collects formatBracketed entries from the steps in the order they run. It is only appended
     * to in this class, never cleared, and is public so it can be read after onFinish.
     * Not-supported outcomes are appended here too, even when their key is reported as succeeded.
     */
    public String errors = "";

    @Override
    public void onFinish() {
        AppLog.debug(TAG, "@apply");

        // The two revoke flags record whether each desktop service key's operation was REVOKE.
        // Together they decide the last argument of setDesktopServiceSettings.
        // desktopServiceChanged decides whether anything is sent at all.
        boolean skipWelcomeScreen = false;
        boolean mouseCursorEnabled = false;
        boolean desktopServiceChanged = false;
        boolean skipWelRevoke = false;
        boolean mouseCurRevoke = false;
        // operations must hold both keys. Switching on a null OPERATION throws
        // NullPointerException, which would end onFinish before any later step runs. The same
        // holds for the key lookup at the start of every step below.
        KPUConstants.OPERATION opSkipWelcomeScreen = operations.get("profileDexSkipWelcome");
        KPUConstants.OPERATION opMouseCursorEnabled = operations.get("profileDexMouseCursor");
        switch (opSkipWelcomeScreen) {
            case APPLY:
                // APPLY takes the profile's value and marks the pair for sending. This means
                // customProfile must be non-null whenever either key is APPLY or IDLE.
                skipWelcomeScreen = customProfile.getSkipWelcomeScreen();
                desktopServiceChanged = true;
                break;
            case REVOKE:
                // REVOKE sends false for this setting rather than reading the profile. It also
                // flags the revoke so the combined call below can tell a full revoke from a
                // partial one.
                skipWelcomeScreen = false;
                desktopServiceChanged = true;
                skipWelRevoke = true;
                break;
            case IDLE:
                // IDLE still reads the profile value because both settings go out in one
                // setDesktopServiceSettings call. When only the other key changes, this setting is
                // re-sent as the profile has it instead of dropping to false.
                skipWelcomeScreen = customProfile.getSkipWelcomeScreen();
                break;
            default:
                break;
        }
        switch (opMouseCursorEnabled) {
            case APPLY:
                mouseCursorEnabled = customProfile.isEnableMouseCursor();
                desktopServiceChanged = true;
                break;
            case REVOKE:
                mouseCursorEnabled = false;
                desktopServiceChanged = true;
                mouseCurRevoke = true;
                break;
            case IDLE:
                // Mirrors the IDLE handling of the skip-welcome key, so that a change to
                // skip-welcome alone re-sends the mouse cursor value the profile holds.
                mouseCursorEnabled = customProfile.isEnableMouseCursor();
                break;
            default:
                break;
        }
        // When both keys are IDLE (or any operation outside the three cases), nothing is sent and
        // no report is written for them. Whatever categoryReport already holds for these keys
        // stays as it is.
        if (desktopServiceChanged) {
            // The last flag is set only when both settings are revoked
            if (skipWelRevoke && mouseCurRevoke) {
                dexUtils.setDesktopServiceSettings(skipWelcomeScreen, mouseCursorEnabled, true);
            } else {
                // Worked example: skip welcome REVOKE with mouse cursor APPLY and a profile value
                // of true sends (false, true, false). Only when both are REVOKE does the call
                // become (false, false, true).
                dexUtils.setDesktopServiceSettings(skipWelcomeScreen, mouseCursorEnabled, false);
            }

            // Both keys get a success report whenever either one was applied or revoked, even if
            // the other was left as IDLE.
            KeyReport report = new KeyReport();
            report.setReportStatus(0);
            report.setPolicyStatus(true);
            categoryReport.setKeyReport("profileDexSkipWelcome", report);
            report = new KeyReport();
            report.setReportStatus(0);
            report.setPolicyStatus(true);
            categoryReport.setKeyReport("profileDexMouseCursor", report);
            // The result of setDesktopServiceSettings is not read here, so this pair always
            // reports success once a call was made.
            conditionalSuccess = true;
        }

        // Each step below reads and writes only its own keys. Their order sets the order in which
        // entries are appended to errors, and a throw escaping one step stops the steps after it.
        processDexOverscanSkipping();
        processDesktopCommunitySettings();
        processHDMIAutoStart();
        processShortCutList();
        applyUrlShortcuts();
        processLaunchApps();
        processFileCopy();
        processDexSettingsConfigItems();
        applyStabilizerMode();
    }

    /**
     * Sends skip-overscan and the hidden app list to the desktop launcher in one app-config
     * Bundle. As in onFinish, IDLE still reads the profile value so that the untouched
     * setting is re-sent unchanged.
     */
    private void processDexOverscanSkipping() {
        // err ends up holding the localized invalid-package text, or stays empty when every name
        // was valid or the list was empty.
        String err = "";
        boolean overscanSkp = false;
        // Starts empty, so an operation outside the three cases sends an empty hidden list when
        // the overscan key triggers a send.
        String hideAppsInDrawer = "";
        boolean launcherSettingsChanged = false;
        KPUConstants.OPERATION opSkip = operations.get("profileDexSkipOverscan");
        KPUConstants.OPERATION opApps = operations.get("profileDexHideAppsInDrawer");
        switch (opSkip) {
            case APPLY:
                overscanSkp = customProfile.getSkipOverscan();
                launcherSettingsChanged = true;
                break;
            case REVOKE:
                overscanSkp = false;
                launcherSettingsChanged = true;
                break;
            case IDLE:
                overscanSkp = customProfile.getSkipOverscan();
                break;
            default:
                break;
        }

        switch (opApps) {
            case APPLY:
                hideAppsInDrawer = customProfile.getHideAppsInDrawer();
                launcherSettingsChanged = true;
                break;
            case REVOKE:
                hideAppsInDrawer = "";
                launcherSettingsChanged = true;
                break;
            case IDLE:
                hideAppsInDrawer = customProfile.getHideAppsInDrawer();
                break;
            default:
                break;
        }

        // Nothing is sent and no report is written unless at least one of the two keys was APPLY
        // or REVOKE.
        if (launcherSettingsChanged) {
            int error = 0;
            StringBuilder errorBuilder = new StringBuilder();
            // An empty list skips validation entirely. REVOKE, or an empty profile value,
            // therefore sends an empty hidden string and leaves no error.
            if (!hideAppsInDrawer.isEmpty()) {
                List<String> packageNames = ProfileParserUtils.splitCommaList(hideAppsInDrawer);
                StringBuilder failedPackageList = new StringBuilder();
                String separator = "";

                // Every entry is checked, and failures are joined with ", ". Worked example: with
                // invalid entries x and y, the first append adds "" plus x and the second adds ",
                // " plus y, giving "x, y".
                for (String pkg : packageNames) {
                    if (!ProfileParserUtils.isValidPackageName(pkg)) {
                        AppLog.error(TAG, "Invalid package" + pkg);
                        failedPackageList.append(separator).append(pkg);
                        separator = ", ";
                        error = 15003;
                        // Any invalid name clears the whole hidden list. The launcher still
                        // receives the overscan value, but it gets an empty hidden string rather
                        // than a partial list.
                        hideAppsInDrawer = "";
                    }
                }

                // error doubles as a flag here. It stays 0 unless at least one invalid name was
                // seen, and then holds 15003, which is reused in the report message below.
                if (error == 15003) {
                    Resources resources = DeviceInfo.getContext().getResources();
                    errorBuilder.append(resources.getString(R.string.error_invalid_pkg_name_list, failedPackageList.toString()));
                }
            }

            err = errorBuilder.toString();
            Bundle bundle = new Bundle();
            bundle.putBoolean("app_config_skip_overscan", overscanSkp);
            bundle.putString("app_config_hidden", hideAppsInDrawer);
            // A throw from setAppConfig is logged, and both keys below are then reported as failed.
            boolean restrictionsApplied = true;
            try {
                // Catching Throwable also covers errors such as NoSuchMethodError, so a missing or
                // failing launcher API marks both keys failed instead of ending onFinish.
                dexUtils.setAppRestrictions("com.sec.android.app.desktoplauncher", bundle);
                AppLog.debug("DexPolicyMDMUtils", "@changeDesktopLauncherSettings - result : true");
            } catch (Throwable e) {
                restrictionsApplied = false;
                AppLog.error("DexPolicyMDMUtils", "@changeDesktopLauncherSettings - exception : " + e.getMessage());
            }

            // Overscan is reported as succeeded unless the launcher call threw. The hidden-apps key
            // can also fail through invalid package names, under code 15003.
            KeyReport report = new KeyReport();
            report.setReportStatus(0);
            report.setPolicyStatus(restrictionsApplied);
            if (!restrictionsApplied) {
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            }
            categoryReport.setKeyReport("profileDexSkipOverscan", report);
            report = new KeyReport();
            report.setReportStatus(0);
            // There are three outcomes for the hidden-apps key. Valid names with a successful call
            // give success. Valid names with a throw give failure with no message, status having
            // been set just above. Invalid names give failure with a 15003 message, whether or not
            // the call threw.
            if (err.isEmpty() && restrictionsApplied) {
                report.setPolicyStatus(true);
                conditionalSuccess = true;
            } else if (err.isEmpty()) {
                report.setPolicyStatus(false);
            } else {
                report.setPolicyStatus(false);
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                Resources resources = DeviceInfo.getContext().getResources();
                String policyTitle = resources.getString(R.string.error_invalid_pkg_name);
                // This bracketed message goes only to the key report. Unlike the other steps, this
                // method adds nothing to errors.
                report.setMessage(ProfileParserUtils.formatBracketed(policyTitle, error, err));
            }

            categoryReport.setKeyReport("profileDexHideAppsInDrawer", report);
        }

    }

    /**
     * Sends three panel-button flags to the desktop community package in one Bundle. Each flag is
     * true when its DEX_PANEL_ITEM name appears in the profile's disabled array.
     */
    private void processDesktopCommunitySettings() {
        boolean processDexCommunitySettings = false;
        boolean exitDexButton = false;
        boolean labsButton = false;
        boolean contextMenu = false;
        KPUConstants.OPERATION opPanel = operations.get("profileDexPanelButtons");
        // REVOKE leaves arr null, so on revoke all three flags come from arrayContains called with
        // a null array.
        String[] arr = null;
        switch (opPanel) {
            case APPLY:
                AppLog.debug(TAG, "@processDesktopCommunitySettings - applying...");
                arr = customProfile.getDisableDexPanelButtons();
                processDexCommunitySettings = true;
                break;
            case REVOKE:
                AppLog.debug(TAG, "@processDesktopCommunitySettings - revoking...");
                processDexCommunitySettings = true;
                break;
            // IDLE falls through to default. No Bundle is sent, the stored report stays untouched
            // and, unlike other steps, conditionalSuccess is not set.
            case IDLE:
                AppLog.debug(TAG, "@processDesktopCommunitySettings - do nothing...");
            default:
                break;
        }

        if (processDexCommunitySettings) {
            // The array is matched against the enum constant names Exit, Labs and Context, so the
            // profile must hold those exact strings for a button to be disabled.
            exitDexButton = DexPolicyUtils.arrayContains(
                    arr, DexCustomizationProfile.DEX_PANEL_ITEM.Exit.name());
            labsButton = DexPolicyUtils.arrayContains(
                    arr, DexCustomizationProfile.DEX_PANEL_ITEM.Labs.name());
            contextMenu = DexPolicyUtils.arrayContains(
                    arr, DexCustomizationProfile.DEX_PANEL_ITEM.Context.name());
            Bundle bundle = new Bundle();
            bundle.putBoolean("app_config_disable_exit_dex_button", exitDexButton);
            bundle.putBoolean("app_config_disable_dex_labs_button", labsButton);
            bundle.putBoolean("app_config_disable_ctx_menu", contextMenu);
            boolean restrictionsApplied = true;
            try {
                // As with the launcher settings, any Throwable from setAppRestrictions is caught.
                // The key is then reported failed and status becomes POLICY_FAILURE.
                dexUtils.setAppRestrictions("com.sec.android.desktopcommunity", bundle);
                AppLog.debug("DexPolicyMDMUtils", "@setDesktopCommunitySetttings - result : true");
            } catch (Throwable e) {
                restrictionsApplied = false;
                AppLog.error("DexPolicyMDMUtils", "@setDesktopCommunitySetttings - exception : " + e.getMessage());
            }
            KeyReport report = new KeyReport();
            report.setReportStatus(0);
            report.setPolicyStatus(restrictionsApplied);
            categoryReport.setKeyReport("profileDexPanelButtons", report);
            if (restrictionsApplied) {
                conditionalSuccess = true;
            } else {
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            }
        }

    }

    /**
     * Sets HDMI auto start to the profile's value on APPLY and to false on REVOKE, then maps the
     * returned code onto the key report and errors.
     */
    private void processHDMIAutoStart() {
        KPUConstants.OPERATION opHDMI = operations.get("profileDexHdmiAutoStart");
        String policyTitle = "";
        boolean hdmiEnabledStatus = false;
        // The failure branches below never call setPolicyStatus on this report. They record the
        // outcome through status and errors instead.
        KeyReport report = new KeyReport();
        report.setReportStatus(0);
        int returnCode = 0;
        String setfailreason = "";
        Resources resources = DeviceInfo.getContext().getResources();
        // The localized policy title is looked up for every operation, IDLE included, because the
        // messages below embed it.
        policyTitle = ReportManager.getInstance().getTitleForApiKey("profileDexHdmiAutoStart");
        String policyCatTitle = resources.getString(R.string.device_policies_title);
        switch (opHDMI) {
            case APPLY:
                AppLog.debug(TAG, "@processHDMIAutoStart - applying...");
                AppLog.debug(TAG, "@processHDMIAutoStart");
                hdmiEnabledStatus = customProfile.getHDMIAutoStart();
                returnCode = dexUtils.setHdmiAutoStart(hdmiEnabledStatus);
                // A return of 0 is success. -6 counts as success but adds a 14001 not-supported
                // entry to errors. Any other code fails the run and adds the errorNames text under
                // code 0. Example: -6 leaves status untouched and sets conditionalSuccess to true.
                if (returnCode != 0) {
                    // -6: API not supported by the current Knox SDK
                    if (returnCode == -6) {
                        AppLog.debug(TAG, "@processHDMIAutoStart - api not support with current Knox sdk version");
                        report.setPolicyStatus(true);
                        conditionalSuccess = true;
                        setfailreason = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                        errors += ProfileParserUtils.formatBracketed(policyTitle, 14001,
                                setfailreason);
                    } else {
                        AppLog.debug(TAG, "@processHDMIAutoStart - failed");
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        setfailreason = DexPolicyUtils.errorNames.get(returnCode);
                        errors += ProfileParserUtils.formatBracketed(policyTitle, 0,
                                setfailreason);
                    }
                } else {
                    report.setPolicyStatus(true);
                    conditionalSuccess = true;
                }
                break;
            case REVOKE:
                AppLog.debug(TAG, "@processHDMIAutoStart - revoking...");
                hdmiEnabledStatus = false;
                // REVOKE sends false and handles the returned code exactly as APPLY does.
                returnCode = dexUtils.setHdmiAutoStart(hdmiEnabledStatus);
                if (returnCode != 0) {
                    if (returnCode == -6) {
                        AppLog.debug(TAG, "@processHDMIAutoStart - api not support with current Knox sdk version");
                        report.setPolicyStatus(true);
                        conditionalSuccess = true;
                        setfailreason = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                        errors += ProfileParserUtils.formatBracketed(policyTitle, 14001,
                                setfailreason);
                    } else {
                        AppLog.debug(TAG, "@processHDMIAutoStart - failed");
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        setfailreason = DexPolicyUtils.errorNames.get(returnCode);
                        errors += ProfileParserUtils.formatBracketed(policyTitle, 0,
                                setfailreason);
                    }
                } else {
                    report.setPolicyStatus(true);
                    conditionalSuccess = true;
                }
                break;
            case IDLE:
                AppLog.debug(TAG, "@processHDMIAutoStart - do nothing...");
                // Reuses the report already stored for the key, so the write at the end leaves it
                // unchanged. The other steps handle IDLE the same way.
                report = categoryReport.getKeyReport("profileDexHdmiAutoStart");
                // IDLE counts toward conditionalSuccess even though nothing is sent to the device.
                conditionalSuccess = true;
                break;
            default:
                break;
        }

        // On IDLE the object written here is the one just read from categoryReport. On default it
        // is the fresh report, which carries only report status 0.
        categoryReport.setKeyReport("profileDexHdmiAutoStart", report);
    }

    /**
     * Replaces DeX app shortcuts. On APPLY it removes the previous profile's shortcuts, then adds
     * the new ones. On REVOKE it removes the previous profile's shortcuts only.
     */
    private void processShortCutList() {
        KPUConstants.OPERATION opShortcuts = operations.get("profileDexAppShortcuts");
        KeyReport report = new KeyReport();
        report.setReportStatus(0);
        String policyTitle = ReportManager.getInstance().getTitleForApiKey("profileDexAppShortcuts");
        switch (opShortcuts) {
            case APPLY:
                AppLog.debug(TAG, "@processShortCutList - applying...");
                // Cleanup skips entries with an empty package name and ignores each removal
                // result. A throw only logs, so cleanup can never fail this key.
                if (secondaryPolicy != null && secondaryCustomProfile != null) {
                    // Remove the shortcuts of the previous profile
                    List<DexAppShortcut> oldShortcuts = secondaryCustomProfile.getDexAppShortcutList();
                    try {
                        AppLog.debug("DexPolicyMDMUtils", "@clearDexAppShortcuts");
                        if (oldShortcuts != null && !oldShortcuts.isEmpty()) {
                            for (DexAppShortcut shortcut : oldShortcuts) {
                                if (!TextUtils.isEmpty(shortcut.mPackageName)) {
                                    dexUtils.removeShortcut(shortcut);
                                }
                            }
                        } else {
                            AppLog.debug("DexPolicyMDMUtils", "@clearDexAppShortcuts - no dex shortcut to be removed");
                        }
                        AppLog.debug("DexPolicyMDMUtils", "@clearDexAppShortcuts - done");
                    } catch (Throwable e) {
                        AppLog.error("DexPolicyMDMUtils", "@clearDexAppShortcuts - exception : " + e.getMessage());
                    }
                }

                int returnCode = 0;
                boolean shortcutFailed = false;
                StringBuilder errorsBuilder = new StringBuilder();
                // With no policy, no profile or an empty new list, nothing is added.
                // shortcutFailed stays false and the key succeeds with an empty message, after any
                // old shortcuts were already removed.
                if (policy != null && customProfile != null && customProfile.getDexAppShortcutList() != null &&
                        !customProfile.getDexAppShortcutList().isEmpty()) {
                    boolean allValid = true;
                    StringBuilder failedPackageList = new StringBuilder();
                    String separator = "";

                    // Validation is all or nothing. One invalid package name means no shortcut
                    // from this profile is added, and a single 15003 entry lists every bad name.
                    for (DexAppShortcut shortcut : customProfile.getDexAppShortcutList()) {
                        if (!ProfileParserUtils.isValidPackageName(shortcut.mPackageName)) {
                            AppLog.error(TAG, "Invalid packagename" + shortcut.mPackageName);
                            allValid = false;
                            failedPackageList.append(separator).append(shortcut.mPackageName);
                            separator = ", ";
                        }
                    }

                    if (allValid) {
                        for (DexAppShortcut shortcut : customProfile.getDexAppShortcutList()) {
                            // -2000 is preset for each shortcut so that a throw inside the block,
                            // which leaves returnCode untouched, still counts as a failure.
                            returnCode = -2000;
                            // A labeled block lets the -33 path use break addShortcut to skip the
                            // add call and fall straight to the result check below.
                            addShortcut:
                            {
                                try {
                                    AppLog.debug("DexPolicyMDMUtils", "@addShortcut");
                                    AppLog.debug("DexPolicyMDMUtils", "@addShortcut - x : " + shortcut.mPosX);
                                    AppLog.debug("DexPolicyMDMUtils", "@addShortcut - y : " + shortcut.mPosY);
                                    AppLog.debug("DexPolicyMDMUtils",
                                            "@addShortcut - componentName packageName : " + shortcut.mPackageName);
                                    AppLog.debug("DexPolicyMDMUtils",
                                            "@addShortcut - componentName activityName : " + shortcut.mClassName);
                                    String packageName = shortcut.mPackageName;
                                    String className = shortcut.mClassName;
                                    String resultLog;
                                    if (packageName != null) {
                                        ComponentName componentName;
                                        // An explicit class name is used as given. On API 30 or
                                        // later an empty class name is passed. Earlier releases
                                        // resolve the package's launch activity, and a package
                                        // with no launch intent yields -33. Example: a package
                                        // with no class on API 29 and no launcher activity gives
                                        // -33, reported through errorNames.
                                        if (className != null && !className.isEmpty()) {
                                            componentName = new ComponentName(packageName, className);
                                        } else if (Build.VERSION.SDK_INT >= 30) {
                                            componentName = new ComponentName(packageName, "");
                                        } else {
                                            Intent launchIntent = DeviceInfo.getContext().getPackageManager()
                                                    .getLaunchIntentForPackage(packageName);
                                            if (launchIntent == null) {
                                                AppLog.debug("DexPolicyMDMUtils", "Invalid Package : " + packageName);
                                                returnCode = -33;
                                                break addShortcut;
                                            }
                                            componentName = launchIntent.getComponent();
                                        }
                                        if (componentName != null) {
                                            AppLog.debug("DexPolicyMDMUtils",
                                                    "@addShortcut - final componentName : " + componentName.toString());
                                        }
                                        // The Knox manager's result becomes returnCode directly,
                                        // and 0 means the shortcut was added.
                                        returnCode = dexUtils.dexManager.addShortcut(shortcut.mPosX, shortcut.mPosY,
                                                componentName);
                                        resultLog = "@addShortcut - addShortcut result = " + returnCode;
                                    } else {
                                        resultLog = "@addShortcut - package is null";
                                        // A null package name is treated like a throw and reported
                                        // with the -2000 name.
                                        returnCode = -2000;
                                    }
                                    AppLog.debug("DexPolicyMDMUtils", resultLog);
                                } catch (Throwable e) {
                                    AppLog.error("DexPolicyMDMUtils", "@addShortcut - exception : " + e.getMessage());
                                }
                            }
                            // Each failing shortcut appends its own bracketed entry, and the loop
                            // carries on with the rest. errorsBuilder can therefore hold several
                            // entries.
                            if (returnCode != 0) {
                                shortcutFailed = true;
                                errorsBuilder.append(ProfileParserUtils.formatBracketed(policyTitle, 0,
                                        DexPolicyUtils.errorNames.get(returnCode)));
                            }
                        }
                    } else {
                        // Invalid names yield one entry under code 15003, carrying the
                        // comma-separated list built above.
                        shortcutFailed = true;
                        errorsBuilder.append(ProfileParserUtils.formatBracketed(DeviceInfo.getContext().getResources().
                                        getString(R.string.error_invalid_pkg_name), 15003,
                                DeviceInfo.getContext().getResources().
                                        getString(R.string.error_invalid_pkg_name_list, failedPackageList.toString())));
                    }
                }

                // On failure, the collected text goes both to errors and to the report message. On
                // success the builder is always empty here, so the message is set to an empty
                // string.
                if (shortcutFailed) {
                    AppLog.debug(TAG, "@processShortCutList - failed");
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    errors += errorsBuilder.toString();
                    report.setMessage(errorsBuilder.toString());
                } else {
                    report.setPolicyStatus(true);
                    report.setMessage(errorsBuilder.toString());
                    conditionalSuccess = true;
                }
                break;
            case REVOKE:
                AppLog.debug(TAG, "@processShortCutList - revoking...");
                // The variables declared in the APPLY case share the switch block's scope. They
                // are reassigned here rather than declared, and returnCode is always assigned
                // before it is read.
                errorsBuilder = new StringBuilder();
                shortcutFailed = false;
                if (secondaryPolicy != null && secondaryCustomProfile != null && secondaryCustomProfile.getDexAppShortcutList() != null &&
                        !secondaryCustomProfile.getDexAppShortcutList().isEmpty()) {
                    for (DexAppShortcut shortcut : secondaryCustomProfile.getDexAppShortcutList()) {
                        // Unlike the cleanup before an apply, every old shortcut is passed to
                        // removeShortcut without a package-name check. Any non-zero result marks
                        // the revoke failed.
                        returnCode = dexUtils.removeShortcut(shortcut);
                        if (returnCode != 0) {
                            errorsBuilder.append(ProfileParserUtils.formatBracketed(policyTitle, 0,
                                    DexPolicyUtils.errorNames.get(returnCode)));
                            shortcutFailed = true;
                        }
                    }
                }

                if (shortcutFailed) {
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    errors += errorsBuilder.toString();
                    report.setMessage(errorsBuilder.toString());
                } else {
                    report.setPolicyStatus(true);
                    report.setMessage(errorsBuilder.toString());
                    conditionalSuccess = true;
                }
                break;
            case IDLE:
                AppLog.debug(TAG, "@processShortCutList - do nothing...");
                // IDLE falls through to default's break, which does nothing more.
                report = categoryReport.getKeyReport("profileDexAppShortcuts");
                conditionalSuccess = true;
            default:
                break;
        }

        categoryReport.setKeyReport("profileDexAppShortcuts", report);
    }

    /**
     * Installs the profile's URL shortcuts after removing the previous profile's. A -6 result,
     * whether returned or caused by a missing method, is treated as not supported rather than
     * failed.
     */
    public final void applyUrlShortcuts() {
        KPUConstants.OPERATION opUrlShortcuts = operations.get("profileDexUrlShortcuts");
        String policyTitle = "";
        String policyCatTitle = "";
        KeyReport report = new KeyReport();
        report.setReportStatus(0);
        Resources resources = DeviceInfo.getContext().getResources();
        policyTitle = ReportManager.getInstance().getTitleForApiKey("profileDexUrlShortcuts");
        policyCatTitle = resources.getString(R.string.device_policies_title);
        switch (opUrlShortcuts) {
            case APPLY:
                AppLog.debug(TAG, "@processURLShortCutList - applying...");
                // The previous profile's URL shortcuts are removed first, skipping entries with an
                // empty package name. Results and throws are only logged, so this cleanup cannot
                // fail the key.
                if (secondaryPolicy != null && secondaryCustomProfile != null) {
                    // Remove the URL shortcuts of the previous profile
                    List<DexUrlShortcut> oldShortcuts = secondaryCustomProfile.getDexUrlShortcutList();
                    try {
                        AppLog.debug("DexPolicyMDMUtils", "@clearDexUrlShortcuts");
                        if (oldShortcuts != null && !oldShortcuts.isEmpty()) {
                            for (DexUrlShortcut shortcut : oldShortcuts) {
                                if (!TextUtils.isEmpty(shortcut.mUrlPackageName)) {
                                    dexUtils.removeUrlShortcut(shortcut);
                                }
                            }
                        } else {
                            AppLog.debug("DexPolicyMDMUtils", "@clearDexUrlShortcuts - no dex url shortcut to be removed");
                        }
                        AppLog.debug("DexPolicyMDMUtils", "@clearDexUrlShortcuts - done");
                    } catch (Throwable e) {
                        AppLog.error("DexPolicyMDMUtils", "@clearDexUrlShortcuts - exception : " + e.getMessage());
                    }
                }

                int returnCode = 0;
                boolean shortcutFailed = false;
                boolean isUrlMethodNotSupported = false;
                StringBuilder errorsBuilder = new StringBuilder();
                if (policy != null && customProfile != null && customProfile.getDexUrlShortcutList() != null &&
                        !customProfile.getDexUrlShortcutList().isEmpty()) {
                    for (DexUrlShortcut shortcut : customProfile.getDexUrlShortcutList()) {
                        // returnCode is reset for each shortcut. An entry with an empty URL skips
                        // the block entirely, so it counts as success with nothing added.
                        returnCode = 0;
                        if (!TextUtils.isEmpty(shortcut.mUrl)) {
                            addUrlShortcut:
                            {
                                try {
                                    AppLog.debug("DexPolicyMDMUtils", "@addURLShortcut");
                                    AppLog.debug("DexPolicyMDMUtils", "@addURLShortcut - x : " + shortcut.mPosX);
                                    AppLog.debug("DexPolicyMDMUtils", "@addURLShortcut - y : " + shortcut.mPosY);
                                    AppLog.debug("DexPolicyMDMUtils", "@addURLShortcut - title : " + shortcut.mUrlTitle);
                                    AppLog.debug("DexPolicyMDMUtils", "@addURLShortcut - url : " + shortcut.mUrl);
                                    AppLog.debug("DexPolicyMDMUtils",
                                            "@addURLShortcut - packageName : " + shortcut.mUrlPackageName);
                                    String urlPackageName = shortcut.mUrlPackageName;
                                    ComponentName componentName;
                                    // Only the package name is used here. On API 30 or later it is
                                    // paired with an empty class name. Earlier releases use the
                                    // package's launch component and yield -33 when the package
                                    // has none. A throw here is caught below as -2000.
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        componentName = new ComponentName(urlPackageName, "");
                                    } else {
                                        Intent launchIntent = DeviceInfo.getContext().getPackageManager()
                                                .getLaunchIntentForPackage(urlPackageName);
                                        if (launchIntent == null) {
                                            AppLog.debug("DexPolicyMDMUtils", "Invalid Package : " + urlPackageName);
                                            returnCode = -33;
                                            break addUrlShortcut;
                                        }
                                        componentName = launchIntent.getComponent();
                                    }
                                    if (componentName != null) {
                                        AppLog.debug("DexPolicyMDMUtils",
                                                "@addURLShortcut - final componentName : " + componentName.toString());
                                    }
                                    // The title, URL and component are passed together, and 0
                                    // means the shortcut was added.
                                    returnCode = dexUtils.dexManager.addURLShortcut(shortcut.mPosX, shortcut.mPosY,
                                            shortcut.mUrlTitle, shortcut.mUrl, componentName);
                                    AppLog.debug("DexPolicyMDMUtils", "@addURLShortcut - addURLShortcut result = " + returnCode);
                                } catch (SecurityException e) {
                                    returnCode = -2000;
                                    AppLog.errorWithException("DexPolicyMDMUtils", e.getMessage(), e);
                                } catch (NoSuchMethodError e) {
                                    // The method is missing in older Knox SDK versions
                                    AppLog.errorWithException("DexPolicyMDMUtils", e.getMessage(), e);
                                    returnCode = -6;
                                } catch (Throwable e) {
                                    returnCode = -2000;
                                    AppLog.error("DexPolicyMDMUtils", "@addURLShortcut - exception : " + e.getMessage());
                                }
                            }
                        }

                        // Example: three shortcuts returning 0, -6 and another non-zero code set
                        // both isUrlMethodNotSupported and shortcutFailed, and add two entries to
                        // errorsBuilder. The failure branch below then wins.
                        if (returnCode != 0) {
                            if (returnCode == -6) {
                                isUrlMethodNotSupported = true;
                                String setfailreason = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                                // Not-supported entries in this step carry code 0, whereas the
                                // HDMI and launch-app steps use 14001.
                                errorsBuilder.append(ProfileParserUtils.formatBracketed(policyTitle, 0,
                                        setfailreason));
                            } else {
                                shortcutFailed = true;
                                String setfailreason = DexPolicyUtils.errorNames.get(returnCode);
                                errorsBuilder.append(ProfileParserUtils.formatBracketed(policyTitle, 0,
                                        setfailreason));
                            }
                        }
                    }
                }

                // Failure takes priority over not-supported. Not-supported still reports success
                // but appends its text to errors and to the message. Plain success leaves the
                // message unset.
                if (shortcutFailed) {
                    AppLog.debug(TAG, "@processURLShortCutList - failed");
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    errors += errorsBuilder.toString();
                    report.setMessage(errorsBuilder.toString());
                } else if (isUrlMethodNotSupported) {
                    AppLog.debug(TAG, "@processURLShortCutList - API not support");
                    report.setPolicyStatus(true);
                    report.setMessage(errorsBuilder.toString());
                    conditionalSuccess = true;
                    errors += errorsBuilder.toString();
                } else {
                    report.setPolicyStatus(true);
                    conditionalSuccess = true;
                }
                break;
            case REVOKE:
                AppLog.debug(TAG, "@processURLShortCutList - revoking...");
                // These variables are reassigned because they were declared in the APPLY case's
                // scope within the same switch block.
                errorsBuilder = new StringBuilder();
                shortcutFailed = false;
                isUrlMethodNotSupported = false;
                if (secondaryPolicy != null && secondaryCustomProfile != null && secondaryCustomProfile.getDexUrlShortcutList() != null &&
                        !secondaryCustomProfile.getDexUrlShortcutList().isEmpty()) {
                    for (DexUrlShortcut shortcut : secondaryCustomProfile.getDexUrlShortcutList()) {
                        // removeUrlShortcut results are classified like the add results. -6 means
                        // not supported and any other non-zero code is a failure.
                        returnCode = dexUtils.removeUrlShortcut(shortcut);
                        if (returnCode != 0) {
                            String setfailreason = "";
                            if (returnCode == -6) {
                                isUrlMethodNotSupported = true;
                                setfailreason = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                            } else {
                                setfailreason = DexPolicyUtils.errorNames.get(returnCode);
                                shortcutFailed = true;
                            }

                            // Every non-zero result adds an entry, including not-supported ones,
                            // so errorsBuilder may be non-empty even when the key succeeds.
                            errorsBuilder.append(ProfileParserUtils.formatBracketed(policyTitle, 0,
                                    setfailreason));
                        }
                    }
                }

                if (shortcutFailed) {
                    AppLog.debug(TAG, "@processURLShortCutList - revoke failed");
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    errors += errorsBuilder.toString();
                    report.setMessage(errorsBuilder.toString());
                } else if (isUrlMethodNotSupported) {
                    AppLog.debug(TAG, "@processURLShortCutList - revoke API not support");
                    report.setPolicyStatus(true);
                    report.setMessage(errorsBuilder.toString());
                    conditionalSuccess = true;
                    errors += errorsBuilder.toString();
                } else {
                    report.setPolicyStatus(true);
                    conditionalSuccess = true;
                }
                break;
            case IDLE:
                AppLog.debug(TAG, "@processURLShortCutList - idling...");
                report = categoryReport.getKeyReport("profileDexUrlShortcuts");
                conditionalSuccess = true;
            default:
                break;
        }

        categoryReport.setKeyReport("profileDexUrlShortcuts", report);
    }

    /**
     * Sets the DeX auto-launch app list on APPLY and clears it on REVOKE, using the
     * foreground-mode package list kept by dexUtils.
     */
    private void processLaunchApps() {
        KPUConstants.OPERATION opLaunch = operations.get("profileDexAutoLaunchAppList");
        int returnCode;
        String title = "";
        String policyTitle = "";
        String policyCatTitle = "";
        KeyReport report = new KeyReport();
        report.setReportStatus(0);
        Resources resources = DeviceInfo.getContext().getResources();
        policyCatTitle = resources.getString(R.string.device_policies_title);
        policyTitle = ReportManager.getInstance().getTitleForApiKey("profileDexAutoLaunchAppList");
        StringBuilder errorsBuilder;
        switch (opLaunch) {
            case APPLY:
                // Knox API level 28 corresponds to Knox 3.3
                if (DeviceInfo.getApiLevel() < 28) {
                    AppLog.debug(TAG, "@processLaunchApps - knox version below 3.3");
                    title = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                    report.setPolicyStatus(true);
                    conditionalSuccess = true;
                    // The not-supported text is passed as the title with code 14001 and no
                    // message, and the key still reports success.
                    errors += ProfileParserUtils.formatBracketed(title, 14001, null);
                } else {
                    AppLog.debug(TAG, "@processLaunchApps - applying...");
                    errorsBuilder = new StringBuilder();
                    List<String> dexForegroundModeList = dexUtils.getForegroundModePackageList();
                    String packageNames = customProfile.getLaunchAppList();
                    // Any existing foreground-mode list is cleared first by calling with 7 and an
                    // empty list. The clear's result is not checked.
                    if (dexForegroundModeList != null && !dexForegroundModeList.isEmpty()) {
                        AppLog.debug(TAG, "@processLaunchApps - clearing packages...");
                        dexUtils.setForegroundPackages(7, new ArrayList<>());
                    }

                    // A null or empty profile string is reported as success after any clear above,
                    // with no new packages set.
                    if (packageNames != null && !packageNames.isEmpty()) {
                        List<String> installedPackages = ProfileParserUtils.splitCommaList(packageNames);
                        // A split that yields no entries fails the key without adding anything to
                        // errors.
                        if (!installedPackages.isEmpty()) {
                            // errorCode starts at 15003 for the invalid-name case and is set to 0
                            // once every name passes validation.
                            int errorCode = 15003;
                            StringBuilder failedPackageList = new StringBuilder();
                            boolean allValidPkgNames = true;
                            String separator = "";

                            for (String s : installedPackages) {
                                if (!ProfileParserUtils.isValidPackageName(s)) {
                                    allValidPkgNames = false;
                                    failedPackageList.append(separator).append(s);
                                    separator = ", ";
                                }
                            }

                            if (allValidPkgNames) {
                                // Packages are set one at a time with 5 and a one-element list.
                                // Each failure is reported by its own package name, and the
                                // remaining packages are still attempted.
                                for (String installedPackage : installedPackages) {
                                    List<String> temps = new ArrayList<>();
                                    temps.add(installedPackage);
                                    returnCode = dexUtils.setForegroundPackages(5, temps);
                                    if (returnCode != 0) {
                                        // title is rewritten with the same launch-failure text on
                                        // each failure; only the per-package messages accumulate.
                                        title = resources.getString(R.string.error_dex_fail_launch_applications);
                                        errorsBuilder.append(resources.getString(R.string.package_error_report_message,
                                                installedPackage, DexPolicyUtils.errorNames.get(returnCode)));
                                    }
                                }
                                errorCode = 0;
                            } else {
                                title = resources.getString(R.string.error_invalid_pkg_name);
                                String error = resources.getString(R.string.error_invalid_pkg_name_list, failedPackageList.toString());
                                errorsBuilder.append(error);
                            }

                            String errorMessage = errorsBuilder.toString();
                            // Example: names a.b and c.d, where c.d returns a non-zero code, give
                            // one package_error_report_message entry and policy status false.
                            // errors then receives the launch-failure title with code 0.
                            if (errorMessage.isEmpty()) {
                                report.setPolicyStatus(true);
                                conditionalSuccess = true;
                            } else {
                                AppLog.debug(TAG, "@processLaunchApps - failed");
                                report.setPolicyStatus(false);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                errors += ProfileParserUtils.formatBracketed(title, errorCode, errorMessage);
                            }
                        } else {
                            AppLog.debug(TAG, "@processLaunchApps - empty list");
                            report.setPolicyStatus(false);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        }
                    } else {
                        AppLog.debug(TAG, "@processLaunchApps - empty");
                        report.setPolicyStatus(true);
                        conditionalSuccess = true;
                    }
                }
                break;
            case REVOKE:
                AppLog.debug(TAG, "@processLaunchApps - revoking...");
                List<String> temps2 = dexUtils.getForegroundModePackageList();
                // The clear is sent only when the device has entries. With none, there is nothing
                // to revoke and the key succeeds.
                if (temps2 != null && !temps2.isEmpty()) {
                    List<String> foregroundPkgs = new ArrayList<>();
                    // The clear returns 0 for success. -6 counts as success with a 14001 entry.
                    // Any other code fails the run and adds the errorNames text under code 0.
                    returnCode = dexUtils.setForegroundPackages(7, foregroundPkgs);
                    if (returnCode != 0) {
                        if (returnCode == -6) {
                            AppLog.debug(TAG, "@processLaunchApps - api not support with current Knox sdk version");
                            report.setPolicyStatus(true);
                            conditionalSuccess = true;
                            String setfailreason = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                            errors += ProfileParserUtils.formatBracketed(policyTitle, 14001, setfailreason);
                        } else {
                            AppLog.debug(TAG, "@processLaunchApps - failed");
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            String setfailreason = DexPolicyUtils.errorNames.get(returnCode);
                            errors += ProfileParserUtils.formatBracketed(policyTitle, 0, setfailreason);
                        }
                    } else {
                        report.setPolicyStatus(true);
                        conditionalSuccess = true;
                    }
                } else {
                    report.setPolicyStatus(true);
                    conditionalSuccess = true;
                }
                break;
            case IDLE:
                AppLog.debug(TAG, "@processLaunchApps - idling...");
                report = categoryReport.getKeyReport("profileDexAutoLaunchAppList");
                conditionalSuccess = true;
            default:
                break;
        }

        categoryReport.setKeyReport("profileDexAutoLaunchAppList", report);
    }

    /**
     * Sets which DeX file-copy directions are allowed. The profile's two flags are applied on
     * APPLY, and both directions are allowed on REVOKE.
     */
    private void processFileCopy() {
        KPUConstants.OPERATION opFileCopy = operations.get("profileDexFileCopy");
        int returnCode = 0;
        String policyTitle = "";
        String policyCatTitle = "";
        String title = "";
        KeyReport report = new KeyReport();
        report.setReportStatus(0);
        Resources resources = DeviceInfo.getContext().getResources();
        policyTitle = ReportManager.getInstance().getTitleForApiKey("profileDexFileCopy");
        policyCatTitle = resources.getString(R.string.device_policies_title);
        switch (opFileCopy) {
            case APPLY:
                AppLog.debug(TAG, "@processFileCopy - applying...");
                // A Knox API level below 32 is reported as success with a 14001 not-supported
                // entry. This check runs before customProfile is read.
                if (EnterpriseDeviceManager.getAPILevel() < 32) {
                    AppLog.debug(TAG, "@processFileCopy - api not support with current Knox sdk version");
                    report.setPolicyStatus(true);
                    conditionalSuccess = true;
                    title = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                    errors += ProfileParserUtils.formatBracketed(policyTitle, 14001, title);
                } else {
                    // getFileCopy is dereferenced directly, so it must be non-null on APPLY. Both
                    // directions are sent in one call.
                    boolean isPcToDexAllowed = customProfile.getFileCopy().getFileCopyPCtoDex();
                    boolean isDexToPcAllowed = customProfile.getFileCopy().getFileCopyDextoPC();
                    returnCode = dexUtils.setFileCopyTransfer(isPcToDexAllowed, isDexToPcAllowed);
                    if (returnCode != 0) {
                        AppLog.debug(TAG, "@processFileCopy - failed");
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        title = DexPolicyUtils.errorNames.get(returnCode);
                        errors += ProfileParserUtils.formatBracketed(policyTitle, 0, title);
                    } else {
                        report.setPolicyStatus(true);
                        conditionalSuccess = true;
                    }
                }
                break;
            case REVOKE:
                AppLog.debug(TAG, "@processFileCopy - revoking...");
                if (EnterpriseDeviceManager.getAPILevel() < 32) {
                    AppLog.debug(TAG, "@processFileCopy - api not support with current Knox sdk version");
                    report.setPolicyStatus(true);
                    conditionalSuccess = true;
                    title = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                    errors += ProfileParserUtils.formatBracketed(policyTitle, 14001, title);
                } else {
                    // Revoking allows both directions, and the result is handled exactly as on
                    // APPLY.
                    boolean isPcToDexAllowed = true;
                    boolean isDexToPcAllowed = true;
                    returnCode = dexUtils.setFileCopyTransfer(isPcToDexAllowed, isDexToPcAllowed);
                    if (returnCode != 0) {
                        AppLog.debug(TAG, "@processFileCopy - failed");
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        title = DexPolicyUtils.errorNames.get(returnCode);
                        errors += ProfileParserUtils.formatBracketed(policyTitle, 0, title);
                    } else {
                        report.setPolicyStatus(true);
                        conditionalSuccess = true;
                    }
                }
                break;
            case IDLE:
                AppLog.debug(TAG, "@processFileCopy - do nothing...");
                report = categoryReport.getKeyReport("profileDexFileCopy");
                conditionalSuccess = true;
            default:
                break;
        }

        categoryReport.setKeyReport("profileDexFileCopy", report);
    }

    /**
     * Applies the DeX settings config items, passing the previous profile's items along so
     * dexUtils can work from both sets. On REVOKE only the previous items are passed.
     */
    private void processDexSettingsConfigItems() {
        KPUConstants.OPERATION opDexSettings = operations.get("profileDexSettingsConfigItems");
        String title = "";
        String policyTitle = "";
        String policyCatTitle = "";
        // Holds the code returned by setDexSettingsConfigItems, where 0 means success.
        int success = 0;
        String report = "";
        KeyReport mKnoxReport = new KeyReport();
        mKnoxReport.setReportStatus(0);
        Resources resources = DeviceInfo.getContext().getResources();
        policyCatTitle = resources.getString(R.string.device_policies_title);
        policyTitle = ReportManager.getInstance().getTitleForApiKey("profileDexSettingsConfigItems");
        switch (opDexSettings) {
            case APPLY:
                AppLog.debug(TAG, "@processDexSettingsConfigItems - applying...");
                // Success is set up front. Only the generic failure branch below turns the policy
                // status to false.
                mKnoxReport.setPolicyStatus(true);
                conditionalSuccess = true;
                if (EnterpriseDeviceManager.getAPILevel() < 32) {
                    AppLog.debug(TAG, "@processDexSettingsConfigItems - API not supported by current Knox sdk version");
                    title = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                    errors += ProfileParserUtils.formatBracketed(policyTitle, 0, title);
                    // With API level below 32, the not-supported entry goes into errors under code
                    // 0 rather than 14001.
                    mKnoxReport.setMessage("Policy Not supported");
                } else {
                    Set<DexSettingsConfigItem> currentConfigItems = customProfile.getDexSettingsConfigItems();
                    Set<DexSettingsConfigItem> previousConfigItems = null;
                    if (secondaryCustomProfile != null) {
                        previousConfigItems = secondaryCustomProfile.getDexSettingsConfigItems();
                    }

                    // The third argument is true when the profile has no items, whether null or
                    // empty. The previous items are passed either way, and they are null when
                    // there is no previous profile.
                    if (currentConfigItems != null && !currentConfigItems.isEmpty()) {
                        success = dexUtils.setDexSettingsConfigItems(currentConfigItems, previousConfigItems, false);
                    } else {
                        success = dexUtils.setDexSettingsConfigItems(currentConfigItems, previousConfigItems, true);
                    }

                    if (success != 0) {
                        // -6 and -50 both count as success with a not-supported entry. In errors
                        // they are told apart by codes 14001 and 15008.
                        if (success == -6) {
                            AppLog.debug(TAG, "@processDexSettingsConfigItems - API not supported by current Knox sdk version");
                            conditionalSuccess = true;
                            mKnoxReport.setPolicyStatus(true);
                            title = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                            errors += ProfileParserUtils.formatBracketed(policyTitle, 14001, title);
                        } else if (success == -50) {
                            // -50: not supported by this device
                            AppLog.debug(TAG, "@processDexSettingsConfigItems - functionality not supported by current device.");
                            conditionalSuccess = true;
                            mKnoxReport.setPolicyStatus(true);
                            title = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                            errors += ProfileParserUtils.formatBracketed(policyTitle, 15008, title);
                        } else {
                            // Any other code fails. The failure text becomes the bracket title
                            // with no message, and the report is given no message.
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            mKnoxReport.setPolicyStatus(false);
                            title = resources.getString(R.string.policy_failure, policyTitle, policyCatTitle);
                            errors += ProfileParserUtils.formatBracketed(title, 0, null);
                        }
                    } else {
                        conditionalSuccess = true;
                        mKnoxReport.setPolicyStatus(true);
                        report = resources.getString(R.string.policy_success, policyTitle, policyCatTitle);
                        mKnoxReport.setMessage(report);
                    }
                }
                break;
            case REVOKE:
                AppLog.debug(TAG, "@processDexSettingsConfigItems - revoking...");
                mKnoxReport.setPolicyStatus(true);
                conditionalSuccess = true;
                if (EnterpriseDeviceManager.getAPILevel() < 32) {
                    AppLog.debug(TAG, "@processDexSettingsConfigItems - API not supported by current Knox sdk version");
                    title = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
                    mKnoxReport.setMessage("Policy Not supported");
                    errors = errors + ProfileParserUtils.formatBracketed(policyTitle, 0, title);
                } else {
                    Set<DexSettingsConfigItem> previousConfigItems = null;
                    if (secondaryCustomProfile != null) {
                        previousConfigItems = secondaryCustomProfile.getDexSettingsConfigItems();
                    }

                    // REVOKE passes null current items, the previous profile's items and true. Any
                    // non-zero result fails, with no special case for -6 or -50.
                    if (dexUtils.setDexSettingsConfigItems(null, previousConfigItems, true) != 0) {
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        mKnoxReport.setPolicyStatus(false);
                        title = resources.getString(R.string.policy_failure, policyTitle, policyCatTitle);
                        mKnoxReport.setMessage(title);
                        errors += ProfileParserUtils.formatBracketed(title, 0, null);
                    } else {
                        conditionalSuccess = true;
                        mKnoxReport.setPolicyStatus(true);
                        report = resources.getString(R.string.policy_success, policyTitle, policyCatTitle);
                        mKnoxReport.setMessage(report);
                    }
                }
                break;
            case IDLE:
                AppLog.debug(TAG, "@processDexSettingsConfigItems - do nothing...");
                mKnoxReport = categoryReport.getKeyReport("profileDexSettingsConfigItems");
                conditionalSuccess = true;
            default:
                break;
        }

        // Skips the write when the IDLE lookup found no stored report.
        if (mKnoxReport != null) {
            categoryReport.setKeyReport("profileDexSettingsConfigItems", mKnoxReport);
        }

    }

    /**
     * Stabilizer mode is handled only for the four listed sales codes with SDK_INT above 30,
     * meaning API level 31 or later. Anywhere else, every operation, IDLE included, reports
     * success with "Policy Not supported" and adds a not-supported entry to errors.
     */
    public final void applyStabilizerMode() {
        KPUConstants.OPERATION opStabilizerMode = operations.get("ProfileDeXSettingsStabilizerMode");
        String title = "";
        String policyTitle = "";
        String policyCatTitle = "";
        Resources resources = DeviceInfo.getContext().getResources();
        KeyReport report = new KeyReport();
        report.setReportStatus(0);
        policyTitle = ReportManager.getInstance().getTitleForApiKey("ProfileDeXSettingsStabilizerMode");
        policyCatTitle = resources.getString(R.string.device_policies_title);
        int osVersion = Build.VERSION.SDK_INT;
        boolean isSupportedDevice = false;
        // equals is called on the constant, so a null sales code simply means the device is
        // treated as unsupported.
        String countryCode = ProfileParserUtils.getSalesCode();
        if (("XSA".equals(countryCode) || "OPS".equals(countryCode) || "TEL".equals(countryCode)
                || "VAU".equals(countryCode))) {
            isSupportedDevice = true;
        }

        if (isSupportedDevice && osVersion > 30) {
            switch (opStabilizerMode) {
                case APPLY:
                    AppLog.debug(TAG, "@processStabilizerMode - applying...");
                    boolean applyStabilizer = customProfile.getStabilizerMode();
                    // APPLY passes the profile value with false, and REVOKE passes false with
                    // true. Any non-zero code is failure, reported through errorNames under code
                    // 0.
                    int stabilizerError = dexUtils.setDexStabilizerMode(applyStabilizer, false);
                    if (stabilizerError == 0) {
                        report.setPolicyStatus(true);
                        conditionalSuccess = true;
                    } else {
                        AppLog.debug(TAG, "@processStabilizerMode - failed");
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        title = DexPolicyUtils.errorNames.get(stabilizerError);
                        errors += ProfileParserUtils.formatBracketed(policyTitle, 0, title);
                    }
                    break;
                case REVOKE:
                    stabilizerError = dexUtils.setDexStabilizerMode(false, true);
                    if (stabilizerError == 0) {
                        conditionalSuccess = true;
                        report.setPolicyStatus(true);
                    } else {
                        AppLog.debug(TAG, "@processStabilizerMode - failed");
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        title = DexPolicyUtils.errorNames.get(stabilizerError);
                        errors += ProfileParserUtils.formatBracketed(policyTitle, 0, title);
                    }
                    break;
                case IDLE:
                    AppLog.debug(TAG, "@processStabilizerMode - idling...");
                    // IDLE reuses the stored report as the other steps do, and falls through to
                    // default.
                    report = categoryReport.getKeyReport("ProfileDeXSettingsStabilizerMode");
                    conditionalSuccess = true;
                default:
                    break;
            }
        } else {
            // This branch never reads customProfile or the operation, so it also runs when the key
            // is IDLE.
            AppLog.debug(TAG, "@processStabilizerMode - this supports only S OS & AUS models ");
            title = resources.getString(R.string.policy_not_support, policyTitle, policyCatTitle);
            errors += ProfileParserUtils.formatBracketed(policyTitle, 0, title);
            report.setMessage("Policy Not supported");
            report.setPolicyStatus(true);
            conditionalSuccess = true;
        }

        // In the supported branch under default, the fresh report carrying only report status 0 is
        // written.
        categoryReport.setKeyReport("ProfileDeXSettingsStabilizerMode", report);
    }

    /**
     * Fills the fields inherited from DexPolicyApplier. secondaryPolicy and secondaryCustomProfile
     * stand for the previous profile and are null-checked before use. customProfile is read
     * without a check in onFinish on APPLY and IDLE, so it must be non-null for those
     * operations.
     */
    public DexCustomizationPolicyApplier(HashMap<String, KPUConstants.OPERATION> operations, KPUConstants.KPU_STATUS status, CategoryReport categoryReport,
                                         KPUConstants.POLICY_TARGET_MODE targetMode, DexPolicyUtils utils,
                                         DexPolicy policy, DexPolicy secondaryPolicy, DexCustomizationProfile customProfile,
                                         DexCustomizationProfile secondaryCustomProfile) {
        // The constructor only stores references. No device call or report write happens until
        // onFinish runs.
        this.operations = operations;
        this.status = status;
        this.categoryReport = categoryReport;
        this.targetMode = targetMode;
        this.dexUtils = utils;
        this.policy = policy;
        this.secondaryPolicy = secondaryPolicy;
        this.customProfile = customProfile;
        this.secondaryCustomProfile = secondaryCustomProfile;
    }
}
