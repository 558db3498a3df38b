/*
 * Applies the Wi-Fi part of a device-owner policy and records one key report per policy key in the
 * category report. onResult pulls the current and previous Wi-Fi policies out of the owner policy
 * objects and passes them to generateDecisionMapping. onFinish then reads the per-key operation
 * (APPLY, REVOKE or IDLE) for each key in a fixed order, calls helpers on mdmUtils, fills a
 * KeyReport through applyResult and saves the whole category once at the end. Network
 * configurations are added and removed by setWifiConfigs and removeWifiConfigs, which keep the
 * network id of each added SSID in device-protected preferences so a later run can remove exactly
 * those networks. From Android Q on, if the app lacks the network-settings permission, configuring
 * networks is handed to a license-activation listener and a delayed retry instead of running at
 * once.
 */
package app.kpu.policy.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SemSystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiApSetting;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiInfo;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiPolicy;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.kpu.storage.KpuPreferences;
import app.license.activation.LicenseManager;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

/**
 * Keeps the policies from the last onResult call in public fields so that onFinish, setWifiConfigs
 * and the objects given this instance during license activation all read the same pair.
 */
public class WifiPolicyApplier2 extends BasePolicyApplier {
    private static final String TAG = "WifiPolicyApplier";

    /**
     * Replaced with a new instance at the start of every onFinish, built for the current
     * targetMode. setWifiConfigs and removeWifiConfigs use it as well, so they depend on onFinish
     * having run at least once.
     */
    public WifiPolicyMdmUtils mdmUtils;
    /**
     * Set to null at the start of every onResult and stays null when no policy object is passed.
     */
    public WifiPolicy policy = null;
    /**
     * Used only to find what to undo: the old blocked-SSID list and the networks that
     * removeWifiConfigs takes off the device.
     */
    public WifiPolicy previousPolicy = null;

    public WifiPolicyApplier2() {
        // Also the key under which saveReportWithCategory stores this applier's report, both in
        // onResult and at the end of onFinish.
        this.categoryName = "WIFI_POLICY_CATEGORY";
        initializeReport();
    }

    @Override
    public void onResult(Object policyObj, Object previousPolicyObj) {

        AppLog.info(TAG, "@setPolicyData");
        // Both fields are cleared first, so a null argument leaves null behind and never the
        // policy from an earlier call.
        policy = null;
        previousPolicy = null;
        if(policyObj != null) {
            policy = ((BaseOwnerPolicy)policyObj).getWifiPolicy();
        }

        if(previousPolicyObj != null) {
          previousPolicy = ((BaseOwnerPolicy) previousPolicyObj).getWifiPolicy();
        }
        // The category report is passed in with both policies, so it must already exist from
        // initializeReport in the constructor.
        generateDecisionMapping(policy, previousPolicy, categoryReport);

        // remove the missing-permission key report
        if (categoryReport.getKeyReport("doDevControlsWifi") != null) {
            categoryReport.removeKeyFromReport("doDevControlsWifi");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        AppLog.info(TAG, "@setPolicyData - set");
    }

    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");
        // Created per run so the MDM helpers always follow the targetMode set most recently by
        // setPolicyTargetMode.
        mdmUtils = new WifiPolicyMdmUtils(this.targetMode);
        KeyReport keyReport = new KeyReport();
        Resources res = DeviceInfo.getContext().getResources();

        // When permissions are missing, no per-key block runs and only the doDevControlsWifi error
        // report is written.
        if (checkOwnerPermissions()) {
            // check wifi feature
            boolean supportWifi = false;
            // Any exception from the package manager leaves supportWifi false, so the device is
            // then reported as having no Wi-Fi instead of the run failing.
            try {
                supportWifi = DeviceInfo.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage());
            }

            if(supportWifi)
            {
                // doDevControlsWifiHotspotSsid
                OPERATION operation = operations.get("doDevControlsWifiHotspotSsid");
                keyReport = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                String reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsWifiHotspotSsid");
                String policiesTitle = res.getString(R.string.device_policies_title);
                // result and message are shared by all the key blocks, so each branch assigns
                // result before it is read.
                boolean result = true;
                String message = null;
                switch (operation) {
                    case APPLY:
                        // The SSID and password come from the policy's hotspot settings. The
                        // system properties are checked before either is used.
                        WifiApSetting apSetting = policy.getWifiApSetting();
                        String ssid = apSetting.getWifiHotspotSsid();
                        String passwd = apSetting.getWifiHotspotPassword();
                        AppLog.info(TAG, "@applyWifiHotspot : " + ssid);

                        // check carrier is wifi-only or not
                        boolean isWifiOnlyDevice = false;
                        String carrier = SemSystemProperties.get("ro.carrier", "Unknown").trim();
                        String isNoRil = SemSystemProperties.get("ro.radio.noril", "no").trim();
                        // If value is "wifi-only" - device can support only Wi-Fi
                        // If value is "yes" - device does not support RIL
                        if ("wifi-only".equalsIgnoreCase(carrier) || "yes".equalsIgnoreCase(isNoRil)) {
                            isWifiOnlyDevice = true;
                        }

                        if (isWifiOnlyDevice) {
                            result = true;
                            message = res.getString(R.string.error_message_wifihotspot_not_supported);
                        } else {
                            String policyReportMessage = null;
                            // With a non-empty SSID, the password must be empty (open hotspot) or
                            // at least 8 characters long (WPA2 PSK). For example, "abc123" has 6
                            // characters, so it gets the password-length error and the key fails
                            // without calling the MDM.
                            if (!TextUtils.isEmpty(ssid)) {
                                if (TextUtils.isEmpty(passwd) || passwd.length() >= 8) {
                                    AppLog.info("WifiPolicyMDMUtils", "@setWifiProfile");
                                    try {
                                        boolean setResult;
                                        if (TextUtils.isEmpty(passwd)) {
                                            // No password is passed as null together with the
                                            // "Open" security type.
                                            setResult = mdmUtils.wifiPolicy.setWifiApSetting(ssid, "Open", null);
                                        } else {
                                            setResult = mdmUtils.wifiPolicy.setWifiApSetting(ssid, "WPA2_PSK", passwd);
                                        }
                                        if (setResult) {
                                            AppLog.info("WifiPolicyMDMUtils", "@setWifiProfile succeeded");
                                            result = true;
                                        } else {
                                            AppLog.info("WifiPolicyMDMUtils", "@setWifiProfile failed");
                                            result = false;
                                        }
                                    } catch (SecurityException e) {
                                        LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
                                        result = false;
                                    }
                                } else {
                                    policyReportMessage = res.getString(R.string.error_message_password_length);
                                    result = false;
                                }
                            } else {
                                // With an empty SSID, an empty password means there is nothing to
                                // set, which counts as success. A password without an SSID is
                                // reported as an error.
                                if(TextUtils.isEmpty(passwd)) {
                                    result = true;
                                } else {
                                    policyReportMessage = res.getString(R.string.error_message_wifihotspot_ssid_empty);
                                    result = false;
                                }
                            }
                            // When there is no error text, an empty string rather than null is
                            // passed on to applyResult as the extra message.
                            if(policyReportMessage != null) {
                                message = policyReportMessage;
                            } else {
                                message = "";
                            }
                        }

                        LogHelper.logWithBoolean("@applyWifiHotspot = ", result, TAG);
                        applyResult(keyReport, res, reportTitle, policiesTitle, message, result);
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@applyWifiHotspot - revoking...");
                        // Revoking the hotspot key reports success without calling the MDM, so the
                        // last hotspot SSID and password stay on the device.
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, true);
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@applyWifiHotspot - do nothing...");
                        // IDLE keeps the report from the previous run, so the device state and the
                        // report are left exactly as they were.
                        keyReport = categoryReport.getKeyReport("doDevControlsWifiHotspotSsid");
                        break;
                }
                categoryReport.setKeyReport("doDevControlsWifiHotspotSsid", keyReport);

                // doDevControlsWifiHotspotUserChange
                operation = operations.get("doDevControlsWifiHotspotUserChange");
                keyReport = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsWifiHotspotUserChange");
                policiesTitle = res.getString(R.string.device_policies_title);
                switch (operation) {
                    case APPLY:
                        boolean allowWifiApSettingUserModification = policy.getWifiHotspotUserChange();
                        LogHelper.logWithBoolean("@applyWifiHotspotUserChange : ", allowWifiApSettingUserModification, TAG);
                        // The helper's boolean return value decides whether this key is reported
                        // as a success or a failure.
                        result = mdmUtils.allowWifiApSettingUserModification(allowWifiApSettingUserModification);
                        LogHelper.logWithBoolean("@applyWifiHotspotUserChange =", result, TAG);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@applyWifiHotspotUserChange - revoking...");
                        // Revoking sets the permissive value (true), so users can change the
                        // hotspot settings again.
                        result = mdmUtils.allowWifiApSettingUserModification(true);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@applyWifiHotspotUserChange - do nothing...");
                        keyReport = categoryReport.getKeyReport("doDevControlsWifiHotspotUserChange");
                        break;
                }
                categoryReport.setKeyReport("doDevControlsWifiHotspotUserChange", keyReport);

                // doDevControlsWifiOpenConnection
                operation = operations.get("doDevControlsWifiOpenConnection");
                keyReport = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsWifiOpenConnection");
                policiesTitle = res.getString(R.string.device_policies_title);
                switch (operation) {
                    case APPLY:
                        boolean allowOpenWifi = policy.getWifiOpenConnection();
                        LogHelper.logWithBoolean("@applyWifiOpenConnection : ", allowOpenWifi, TAG);
                        // The value applied here is also read by the minimum-security block
                        // further down.
                        result = mdmUtils.allowWifiOpenConnection(allowOpenWifi);
                        LogHelper.logWithBoolean("@applyWifiOpenConnection = ", result, TAG);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@applyWifiOpenConnection - revoking...");
                        // Revoking sets the permissive value (true), so open networks are allowed
                        // again.
                        result = mdmUtils.allowWifiOpenConnection(true);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@applyWifiOpenConnection - do nothing...");
                        keyReport = categoryReport.getKeyReport("doDevControlsWifiOpenConnection");
                        break;
                }
                categoryReport.setKeyReport("doDevControlsWifiOpenConnection", keyReport);

                // doDevControlsWifiBlockNetworkConnection
                operation = operations.get("doDevControlsWifiBlockNetworkConnection");
                keyReport = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsWifiBlockNetworkConnection");
                policiesTitle = res.getString(R.string.device_policies_title);
                switch (operation) {
                    case APPLY:
                        // Get list of SSIDs from profile / mdm policy
                        List<String> ssids = ProfileParserUtils.splitCommaList(policy.getBlockNetworkConnection());

                        // Remove all SSIDs from the blocked list if the previous policy still enabled
                        if(previousPolicy != null && previousPolicy.isPolicyEnabled() && !TextUtils.isEmpty(previousPolicy.getBlockNetworkConnection()) ){
                            // S_V2 is API 32. Up to that level, the older per-SSID calls are used.
                            // From API 33 on, the list-based calls and the restriction switch are
                            // used.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                                mdmUtils.clearBlockedNetworks();
                            } else {
                                mdmUtils.clearWifiSsidsFromBlackList();
                            }
                        }

                        // Add SSIDs to list
                        // One shot to add all is implemented. only for Android 13+
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                            // SSIDs are added one at a time, and the loop stops at the first
                            // failure. For example, with "A,B,C" where B fails, A stays blocked, C
                            // is never tried and the key is reported as failed.
                            result = false;
                            for (String ssid : ssids) {
                                AppLog.info("WifiPolicyMDMUtils", "@addBlockedNetwork");
                                try {
                                    if (mdmUtils.wifiPolicy.addBlockedNetwork(ssid)) {
                                        AppLog.info("WifiPolicyMDMUtils", "addBlockedNetwork [" + ssid + "] succeeded");
                                        result = true;
                                    } else {
                                        AppLog.info("WifiPolicyMDMUtils", "addBlockedNetwork [" + ssid + "] failed");
                                        result = false;
                                    }
                                } catch (SecurityException e) {
                                    LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
                                    result = false;
                                }

                                if (!result) {
                                    break;
                                }
                            }
                        } else {
                            // Add all into blocked list
                            AppLog.info("WifiPolicyMDMUtils", "@addWifiSsidsToBlackList");
                            try {
                                // All SSIDs are passed in a single call, so any failure fails the
                                // whole list.
                                if (mdmUtils.wifiPolicy.addWifiSsidsToBlackList(ssids)) {
                                    AppLog.info("WifiPolicyMDMUtils", "addWifiSsidsToBlackList succeeded");
                                    result = true;
                                } else {
                                    AppLog.info("WifiPolicyMDMUtils", "addWifiSsidsToBlackList failed");
                                    result = false;
                                }
                            } catch (SecurityException e) {
                                LogHelper.logException("SecurityException: ", e, "WifiPolicyMDMUtils");
                                result = false;
                            }

                            // If success, enable
                            if (result) {
                                if (!mdmUtils.isWifiSsidRestrictionActive()) {
                                    result = mdmUtils.activateWifiSsidRestriction(true);
                                }
                            }
                        }
                        // This key builds its report inline instead of calling applyResult. It
                        // passes an empty extra message, and on failure it also sets the policy
                        // status to false explicitly.
                        if (!result) {
                            AppLog.info(TAG, "@addBlockedNetwork - failed");
                            keyReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            message = res.getString(R.string.policy_failure, reportTitle, policiesTitle);
                            message = ProfileParserUtils.formatBracketed(message, 0, "");
                            keyReport.setMessage(message);
                            keyReport.setPolicyStatus(false);
                        } else {
                            keyReport.setReportStatus(1);
                            keyReport.setPolicyStatus(true);
                            message = res.getString(R.string.policy_success, reportTitle, policiesTitle);
                            message = ProfileParserUtils.formatBracketed(message, 0, "");
                            keyReport.setMessage(message);
                        }
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@addBlockedNetwork - revoking...");

                        // Remove all SSIDs from the blocked list
                        boolean reportStatus = false;
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                            reportStatus = mdmUtils.clearBlockedNetworks();
                        } else {
                            reportStatus = mdmUtils.clearWifiSsidsFromBlackList();

                            // If success, disable
                            if (reportStatus) {
                                if (mdmUtils.isWifiSsidRestrictionActive()) {
                                    reportStatus = mdmUtils.activateWifiSsidRestriction(false);
                                }
                            }
                        }
                        if (!reportStatus) {
                            keyReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            message = res.getString(R.string.policy_failure, reportTitle, policiesTitle);
                            // Unlike the APPLY branch, null is passed here as the extra message.
                            message = ProfileParserUtils.formatBracketed(message, 0, null);
                            keyReport.setMessage(message);
                        } else {
                            keyReport.setReportStatus(1);
                            keyReport.setPolicyStatus(true);
                            message = res.getString(R.string.policy_success, reportTitle, policiesTitle);
                            message = ProfileParserUtils.formatBracketed(message, 0, null);
                            keyReport.setMessage(message);
                        }
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@addBlockedNetwork - do nothing...");
                        // The current list is logged even though nothing is applied, which shows
                        // the SSIDs that the earlier run left blocked.
                        AppLog.info(TAG, "@addBlockedNetwork " + policy.getBlockNetworkConnection());
                        keyReport = categoryReport.getKeyReport("doDevControlsWifiBlockNetworkConnection");
                        break;
                }
                categoryReport.setKeyReport("doDevControlsWifiBlockNetworkConnection", keyReport);

                // doDevControlsWifiAutomaticConnection
                operation = operations.get("doDevControlsWifiAutomaticConnection");
                keyReport = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsWifiAutomaticConnection");
                policiesTitle = res.getString(R.string.device_policies_title);
                switch (operation) {
                    case APPLY:
                        boolean allowAutoWifiConnection = policy.getAutoConnection();
                        LogHelper.logWithBoolean("@setAutomaticConnectionToWifi : ", allowAutoWifiConnection, TAG);
                        // The helper's boolean return value decides whether this key is reported
                        // as a success or a failure.
                        result = mdmUtils.setAutomaticConnectionToWifi(allowAutoWifiConnection);
                        LogHelper.logWithBoolean("@setAutomaticConnectionToWifi = ", result, TAG);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setAutomaticConnectionToWifi - revoking...");
                        // Revoking sets the permissive value (true), so Wi-Fi connects
                        // automatically again.
                        result = mdmUtils.setAutomaticConnectionToWifi(true);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setAutomaticConnectionToWifi - do nothing...");
                        keyReport = categoryReport.getKeyReport("doDevControlsWifiAutomaticConnection");
                        break;
                }
                categoryReport.setKeyReport("doDevControlsWifiAutomaticConnection", keyReport);

                // doDevControlsWifiMinimumSecurity
                // doDevControlsWifiOpenConnection must be applied first over doDevControlsWifiMinimumSecurity
                operation = operations.get("doDevControlsWifiMinimumSecurity");
                keyReport = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsWifiMinimumSecurity");
                policiesTitle = res.getString(R.string.device_policies_title);
                switch (operation) {
                    case APPLY:
                        String type = policy.getMinimumSecurity();
                        LogHelper.logWithString("@setMinimumRequiredSecurity : ", type, TAG);
                        result = true;

                        // When the policy allows open networks, the minimum security type is not
                        // sent at all, and the key is reported as a success.
                        if(!policy.getWifiOpenConnection()) {
                            result = mdmUtils.setMinimumRequiredSecurityType(type);
                        }
                        AppLog.info(TAG, "@setMinimumRequiredSecurity =" + result);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setMinimumRequiredSecurity - revoking...");
                        // Revoking sets the lowest type, "OPEN", so no minimum is enforced any
                        // more.
                        result = mdmUtils.setMinimumRequiredSecurityType("OPEN");
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setMinimumRequiredSecurity - do nothing...");
                        keyReport = categoryReport.getKeyReport("doDevControlsWifiMinimumSecurity");

                        // Even when this key itself is unchanged, it is set again if the
                        // open-connection key was just applied. That is why this block must run
                        // after that one. For example, if open connections change from allowed to
                        // blocked while the minimum type stays the same, the open-connection key
                        // is APPLY, this key is IDLE, and the type is sent again here.
                        OPERATION wifiOpenConnectionOperation = operations.get("doDevControlsWifiOpenConnection");
                        if(wifiOpenConnectionOperation == OPERATION.APPLY) {
                            result = true;
                            if(!policy.getWifiOpenConnection()) {
                                type = policy.getMinimumSecurity();
                                result = mdmUtils.setMinimumRequiredSecurityType(type);
                            }
                            AppLog.info(TAG, "@setMinimumRequiredSecurity =" + result);
                            // Here the earlier report fetched above is overwritten with a fresh
                            // result.
                            applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        }
                        break;
                }
                categoryReport.setKeyReport("doDevControlsWifiMinimumSecurity", keyReport);

                // doDevControlsWifiPasswordToBeVisible
                operation = operations.get("doDevControlsWifiPasswordToBeVisible");
                keyReport = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsWifiPasswordToBeVisible");
                policiesTitle = res.getString(R.string.device_policies_title);
                switch (operation) {
                    case APPLY:
                        boolean showPassword = policy.getShowPassword();
                        LogHelper.logWithBoolean("@setShowPassword : ", showPassword, TAG);
                        // The policy says whether to show the password, and the helper takes the
                        // opposite flag, so showPassword true sets hidden to false.
                        result = mdmUtils.setPasswordHidden(!showPassword);
                        LogHelper.logWithBoolean("@setShowPassword = ", result, TAG);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setShowPassword - revoking...");
                        // Revoking makes passwords visible again.
                        result = mdmUtils.setPasswordHidden(false);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setShowPassword - do nothing...");
                        keyReport = categoryReport.getKeyReport("doDevControlsWifiPasswordToBeVisible");
                        break;
                }
                categoryReport.setKeyReport("doDevControlsWifiPasswordToBeVisible", keyReport);

                // doDevControlsWifiStateChange
                operation = operations.get("doDevControlsWifiStateChange");
                keyReport = new KeyReport();
                res = DeviceInfo.getContext().getResources();
                reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlsWifiStateChange");
                policiesTitle = res.getString(R.string.device_policies_title);
                switch (operation) {
                    case APPLY:
                        boolean allow = policy.getStateChange();
                        LogHelper.logWithBoolean("@setWifiStateChangeAllowed : ", allow, TAG);
                        // The helper's boolean return value decides whether this key is reported
                        // as a success or a failure.
                        result = mdmUtils.setWifiStateChangeAllowed(allow);
                        LogHelper.logWithBoolean("@setWifiStateChangeAllowed = ", result, TAG);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case REVOKE:
                        AppLog.info(TAG, "@setWifiStateChangeAllowed - revoking...");
                        // Revoking sets the permissive value (true), so users can turn Wi-Fi on
                        // and off again.
                        result = mdmUtils.setWifiStateChangeAllowed(true);
                        applyResult(keyReport, res, reportTitle, policiesTitle, null, result);
                        break;
                    case IDLE:
                        AppLog.info(TAG, "@setWifiStateChangeAllowed - do nothing...");
                        keyReport = categoryReport.getKeyReport("doDevControlsWifiStateChange");
                        break;
                }
                categoryReport.setKeyReport("doDevControlsWifiStateChange", keyReport);

                //doDevControlWifiConfiguration
                AppLog.info(TAG, "@setWifiConfigsAndCheckPermission");
                // Q is API 29. On older versions the configuration key is reported as a success
                // with a not-supported message, and no network is touched.
                if (ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                    // The deferred path is taken only when all four conditions hold: the key is
                    // APPLY, configuring is enabled, the config set is not empty, and the app
                    // lacks the network-settings permission. In every other case setWifiConfigs
                    // runs at once.
                    boolean needReapplyToActivateLicense = (operations.get("doDevControlWifiConfiguration") == OPERATION.APPLY)
                            && policy.isConfigureWifiNetwork() && !policy.getWifiConfigs().isEmpty()
                            && !ProfileParserUtils.isPermissionGranted("android.permission.NETWORK_SETTINGS",
                            DeviceInfo.getContext().getPackageName());
                    if (needReapplyToActivateLicense) {
                        AppLog.info(TAG, "@activateLicenseForWifiConfig");
                        // A Handler built with no arguments posts to the looper of the current
                        // thread, so the delayed retry runs on the thread that called onFinish.
                        Handler eventHandlerToSetupLicenseActivationReceiver = new Handler();
                        AppLog.info(TAG, "@getKlmEulaShown");
                        // The setting's current value, or 0 when it is missing, is passed to both
                        // the listener and setEulaShowFlag.
                        int originalEulaShownValue = Settings.Secure.getInt(DeviceInfo.getContext().getContentResolver(), "klm_eula_shown", 0);
                        String eventName = LicenseManager.kpuLicenseKey;
                        AsyncPolicyCallBackTracker.addCallBackEventName("WIFI_CONFIG_ACTIVATE_LICENSE_ASYNC_CALLBACK_TAG");
                        // The listener and the retry get this instance, so they can later use
                        // policy, mdmUtils and setWifiConfigs from this run.
                        LicenseManager.getInstance().listeners.add(new WifiPolicyApplier(this, eventHandlerToSetupLicenseActivationReceiver, originalEulaShownValue));
                        // The flag is written as 1 only when it was not already 1.
                        setEulaShowFlag(DeviceInfo.getContext(), 1, originalEulaShownValue);
                        // The retry is posted 2000 ms after this point, on the handler created
                        // above.
                        eventHandlerToSetupLicenseActivationReceiver.postDelayed(new LicenseActivationRetry(this, eventName), 2000L);
                    } else {
                        setWifiConfigs();
                    }
                } else {
                    keyReport = new KeyReport();
                    res = DeviceInfo.getContext().getResources();
                    reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlWifiConfiguration");
                    policiesTitle = res.getString(R.string.device_policies_title);
                    message = DeviceInfo.getContext().getString(R.string.error_wifi_configuration_policy_not_support_message);
                    applyResult(keyReport, res, reportTitle, policiesTitle, message, true);
                    categoryReport.setKeyReport("doDevControlWifiConfiguration", keyReport);
                }
            } else {
                AppLog.info(TAG, "@apply - device does not support WiFi");
                // On a device without Wi-Fi, only this one success report is written. None of the
                // per-key blocks run.
                keyReport.setReportStatus(1);
                keyReport.setPolicyStatus(true);
                String message = ProfileParserUtils.formatBracketed(res.getString(R.string.device_not_support_wifi), 0, null);
                keyReport.setMessage(message);
                categoryReport.setKeyReport("doDevControlsWifiIsControlled", keyReport);
            }
        } else {
            AppLog.info(TAG, "@apply - not enough permissions");
            keyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String message = res.getString(R.string.error_missing_permission);
            // The permission name and the code 13009 are passed into the error report together
            // with the message.
            LogHelper.setErrorReport(res, R.string.error_missing_permission_key, new Object[]
                            {"com.samsung.android.knox.permission.KNOX_WIFI"},
                    message,
                    13009,
                    keyReport);
            // This key is the one onResult removes once a later policy arrives.
            categoryReport.setKeyReport("doDevControlsWifi", keyReport);
        }

        // In this class, status is only ever changed to POLICY_FAILURE, so one failed key marks
        // the whole saved category as failed.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public boolean hasChanges() {
        boolean needToApply = super.hasChanges();

        // check if it is necessary to update
        String reApplyListKey = "POLICY_REAPPLY_LIST_KEY";
        // The set can hold keys from other categories, so only the configuration key is checked
        // here.
        Set<String> reapplyList = KpuPreferences.getInstance().prefs.getStringSet(reApplyListKey, null);
        if ((reapplyList != null) && reapplyList.contains("doDevControlWifiConfiguration")) {
            OPERATION operation = operations.get("doDevControlWifiConfiguration");
            // An IDLE configuration key that is listed for reapply is turned into APPLY, so
            // onFinish runs setWifiConfigs for it. The entry is not removed from the preference
            // set here.
            if (operation == OPERATION.IDLE) {
                operations.put("doDevControlWifiConfiguration", OPERATION.APPLY);
                needToApply = true;
            }
        }
        return needToApply;
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        // The key names added below are the policy keys for which this applier is given
        // operations.
        targetMode = mode;
        // set API keys
        apiNames.add("doDevControlsWifiHotspotSsid");
        apiNames.add("doDevControlsWifiHotspotUserChange");
        apiNames.add("doDevControlsWifiOpenConnection");
        apiNames.add("doDevControlsWifiUserProfileChange");
        apiNames.add("doDevControlsWifiUserPolicyChange");
        apiNames.add("doDevControlsWifiBlockNetworkConnection");
        apiNames.add("doDevControlsWifiAutomaticConnection");
        apiNames.add("doDevControlsWifiPasswordToBeVisible");
        apiNames.add("doDevControlsWifiStateChange");
        apiNames.add("doDevControlsWifiMinimumSecurity");
        apiNames.add("doDevControlWifiConfiguration");
    }
    /**
     * Turns a boolean outcome into a report. Success gives report status 1 and policy status true.
     * Failure gives report status 2, sets the category status to POLICY_FAILURE and leaves the
     * policy status as it was. The title string is then bracket-formatted with the optional extra
     * message, which may be null.
     */
    public final void applyResult(KeyReport keyReport, Resources res, String reportTitle, String policiesTitle, String message, boolean result) {
        String policyMessage = "";
        if (result) {
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            policyMessage = res.getString(R.string.policy_success, reportTitle, policiesTitle);
        } else {
            keyReport.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            policyMessage = res.getString(R.string.policy_failure, reportTitle, policiesTitle);
        }
        policyMessage = ProfileParserUtils.formatBracketed(policyMessage, 0, message);
        keyReport.setMessage(policyMessage);
    }

    /**
     * Takes off the device the networks listed in the previous policy, looking each one up by SSID
     * in the stored SSID-to-network-id map. Configs whose SSID has no stored id are skipped, so
     * only networks this code added can be removed. Entries stay in the map unless their removal
     * succeeds, and the map is saved back afterwards.
     */
    public final void removeWifiConfigs() {
        if(previousPolicy != null) {
            Set<WifiConfig> configs = previousPolicy.getWifiConfigs();
            if (configs!= null && configs.size() > 0) {
                WifiPolicyMdmUtils mdmUtils = this.mdmUtils;
                AppLog.info("WifiPolicyMDMUtils", "@removeWifiConfigs");

                // The previous configs are converted the same way setWifiConfigs converts new
                // ones, so the SSID used for the lookup matches the one used when the id was
                // stored.
                WifiInfo[] infos = WifiPolicyMdmUtils.toWifiInfoArray(configs);

                HashMap<String, Integer> addedNetworkInfo = loadAddedNetworkInfo();

                for (WifiInfo info:infos) {
                    WifiConfiguration wifiConfig = mdmUtils.configHolder.toWifiConfiguration(info);

                    // A config whose converted SSID is empty is skipped without an error, because
                    // removal has no report of its own.
                    if (TextUtils.isEmpty(wifiConfig.SSID)) {
                        AppLog.debug("WifiPolicyMDMUtils", "@removeWifiConfigs - null");
                        continue;
                    }

                    WifiManager wifiManager = mdmUtils.wifiManager;
                    if (wifiManager == null) {
                        AppLog.error("WifiPolicyMDMUtils", "@removeWifiConfigs - no wifi service");
                        continue;
                    }

                    // Wi-Fi is switched on through the helper before each removal attempt.
                    mdmUtils.enableWifi(wifiManager);

                    // remove by netIds
                    if (addedNetworkInfo.size() > 0 && addedNetworkInfo.containsKey(info.ssid)) {
                        int netId = addedNetworkInfo.get(info.ssid);

                        // One attempt plus up to 3 retries, with sleeps that double each time:
                        // 500, 1000 and then 2000 ms. That is up to 3.5 s of blocking for each
                        // network that keeps failing.
                        boolean result = mdmUtils.removeNetwork(netId);

                        // Retry for removing
                        int maxRetryCount = 3;
                        int sleepTime = 500;
                        while (!result && maxRetryCount > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (Exception e) {
                                AppLog.debug("WifiPolicyMDMUtils", "@tryRemovingNetwork - exception : " + e.getMessage());
                                e.printStackTrace();
                            }
                            sleepTime *= 2;
                            maxRetryCount--;
                            AppLog.debug("WifiPolicyMDMUtils", "@tryRemovingNetwork - retry count : " + maxRetryCount);
                            result = mdmUtils.removeNetwork(netId);
                        }

                        // If removing network succeeded, remove the entry from the addedNetworkInfo
                        if (result) {
                            // Only successful removals are dropped from the map. A network that
                            // could not be removed stays listed, so a later run can try again.
                            addedNetworkInfo.remove(info.ssid);
                        }
                    }
                }

                // update the preferences with the remaining
                mdmUtils.saveAddedNetworkInfo(addedNetworkInfo);
            }
        }
    }

    /**
     * Reports the configuration key. It is called directly from onFinish, or later through the
     * license-activation objects that hold this instance. For APPLY it first removes the previous
     * policy's networks and then adds each new one, collecting one error message for each network
     * that fails instead of stopping.
     */
    public final void setWifiConfigs() {
        OPERATION operation = operations.get("doDevControlWifiConfiguration");
        KeyReport keyReport = new KeyReport();
        Resources res = DeviceInfo.getContext().getResources();
        String reportTitle = ReportManager.getInstance().getTitleForApiKey("doDevControlWifiConfiguration");
        String policiesTitle = res.getString(R.string.device_policies_title);
        boolean result = true;
        switch (operation) {
            case APPLY:
                Set<WifiConfig> configs = policy.getWifiConfigs();
                AppLog.info(TAG, "@setWifiConfigs : " + configs.toString());

                // Remove the previous policy's Wi-Fi configurations
                removeWifiConfigs();

                boolean configureWifiNetwork = policy.isConfigureWifiNetwork();
                AppLog.info("WifiPolicyMDMUtils", "@setWifiConfigs");
                List<String> errors = new ArrayList<>();
                // An empty config set is a success unless the policy asks for networks to be
                // configured, in which case the empty list itself is reported as an error.
                if (configs.size() > 0) {
                    WifiInfo[] infos = WifiPolicyMdmUtils.toWifiInfoArray(configs);
                    HashMap<String, Integer> addedNetworkInfo = loadAddedNetworkInfo();
                    for (WifiInfo info : infos) {
                        WifiConfiguration wifiConfig = mdmUtils.configHolder.toWifiConfiguration(info);

                        // A config whose converted SSID is empty is skipped and recorded as an
                        // error, because it cannot be added.
                        if (TextUtils.isEmpty(wifiConfig.SSID)) {
                            AppLog.debug("WifiPolicyMDMUtils", "@configWifi - null");
                            errors.add(DeviceInfo.getContext().getString(R.string.error_empty_wifi_network_name_message));
                            continue;
                        }

                        if (mdmUtils.wifiManager == null) {
                            AppLog.error("WifiPolicyMDMUtils", "@configWifi - no wifi service");
                            errors.add(DeviceInfo.getContext().getString(R.string.error_no_wifi_service_message));
                            continue;
                        }

                        // Only above Q, that is from API 30 on, is the framework class checked by
                        // reflection for a MAC randomization field. When that field is missing, a
                        // config that asks to skip randomization is not added.
                        if (ProfileParserUtils.isSdkAbove(Build.VERSION_CODES.Q)) {
                            // check whether WifiConfiguration has a MAC randomization setting
                            boolean macRandomizationSupported;
                            if (ProfileParserUtils.isSdkAbove(Build.VERSION_CODES.Q)) {
                                try {
                                    if (ProfileParserUtils.getFieldSafely(wifiConfig.getClass(), "macRandomizationSetting") != null) {
                                        macRandomizationSupported = true;
                                    } else {
                                        AppLog.debug("UMC:WifiConfigurationProvider", "MacAddressRandomization not support");
                                        macRandomizationSupported = false;
                                    }
                                } catch (Throwable e) {
                                    AppLog.error("UMC:WifiConfigurationProvider", e.getMessage());
                                    e.printStackTrace();
                                    macRandomizationSupported = false;
                                }
                            } else {
                                macRandomizationSupported = true;
                            }
                            // A config that does not ask to skip randomization is still added even
                            // when the field is missing.
                            if (!macRandomizationSupported && info.skipMacRandomization) {
                                errors.add(DeviceInfo.getContext().getString(R.string.error_wifi_skip_mac_randomization_not_support_message, info.ssid));
                                continue;
                            }
                        }

                        mdmUtils.enableWifi(mdmUtils.wifiManager);
                        boolean skipMacRandomization = info.skipMacRandomization;
                        // The same retry schedule as for removal is used here: up to 3 retries
                        // after 500, 1000 and 2000 ms, as long as the helper returns -1.
                        int netId = mdmUtils.addNetwork(wifiConfig, skipMacRandomization);

                        // Retry for adding
                        int sleepTime = 500;
                        int maxRetryCount = 3;
                        while (netId == -1 && maxRetryCount > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (Exception e) {
                                AppLog.debug("WifiPolicyMDMUtils", "@tryAddingNetwork - exception : " + e.getMessage());
                                e.printStackTrace();
                            }
                            sleepTime *= 2;
                            maxRetryCount--;
                            AppLog.debug("WifiPolicyMDMUtils", "@tryAddingNetwork - retry count : " + maxRetryCount);
                            netId = mdmUtils.addNetwork(wifiConfig, skipMacRandomization);
                        }

                        if (netId == -1) {
                            errors.add(DeviceInfo.getContext().getString(R.string.error_add_wifi_network_fail_message, info.ssid));
                            continue;
                        }

                        AppLog.debug("WifiPolicyMDMUtils", "@configWifi - adding network succeeded");
                        // The id is stored before the enable step, so the network can still be
                        // removed later even if enabling it fails.
                        addedNetworkInfo.put(info.ssid, netId);
                        boolean enableResult;
                        try {
                            // Any Throwable from enableNetwork counts as an enable failure and is
                            // added to the errors instead of ending the loop.
                            enableResult = mdmUtils.wifiManager.enableNetwork(netId, true);
                        } catch (Throwable e) {
                            LogHelper.logThrowable(e, "WifiPolicyMDMUtils");
                            enableResult = false;
                        }
                        AppLog.debug("WifiPolicyMDMUtils", "@configWifi - enableResult = " + enableResult);
                        if (!enableResult) {
                            errors.add(DeviceInfo.getContext().getString(R.string.error_enable_network_fail_message, info.ssid));
                        }
                    }
                    // The map is saved once after the loop, holding both the earlier entries and
                    // the newly added ones.
                    mdmUtils.saveAddedNetworkInfo(addedNetworkInfo);
                } else if (configureWifiNetwork) {
                    errors.add(DeviceInfo.getContext().getString(R.string.profile_device_controls_wifi_configs_empty));
                }
                result = true;

                AppLog.info(TAG, "@setWifiConfigs = " + errors.toString());
                String message = null;
                // Errors whose text contains the skip-MAC-randomization phrase do not fail the key
                // on their own. For example, a single such error for one network gives success
                // with that message, while the same error plus a failed add gives failure. The
                // check compares literal text, so it depends on the resolved string resource
                // containing that phrase.
                boolean onlyNotSupportedSkipMacRundomization = true;
                if(errors.size() > 0) {

                    for(String error:errors){
                        if(!error.contains("Skip Mac Randomization is not supported")) {
                            onlyNotSupportedSkipMacRundomization = false;
                        }
                    }

                    // All collected errors are joined into one bracketed message, which is shown
                    // whether the key succeeds or fails.
                    message = ProfileParserUtils.joinBracketed(errors);
                    if(onlyNotSupportedSkipMacRundomization == true)
                        result = true;
                    else
                     result = false;
                }
                applyResult(keyReport, res, reportTitle, policiesTitle, message, result);

                boolean isNewStatus = keyReport.getPolicyStatus();
                // This reads the previous report, because the new one is stored only at the end of
                // the method. When the two outcomes differ, the report-status-changed flag is set.
                boolean isAlreadyReported = categoryReport.isPolicyAppliedSuccess("doDevControlWifiConfiguration");
                if (isNewStatus != isAlreadyReported) {
                    KpuPreferences preferences = KpuPreferences.getInstance();
                    preferences.editor.putBoolean("REPORT_STATUS_CHANGED_KEY", true);
                    preferences.editor.apply();
                }

                break;
            case REVOKE:
                AppLog.info(TAG, "@setWifiConfigs - revoking...");
                // Revoking removes the previous policy's networks and reports success, whatever
                // the removal results were.
                removeWifiConfigs();
                applyResult(keyReport, res, reportTitle, policiesTitle, null, true);
                break;
            case IDLE:
                AppLog.info(TAG, "@setWifiConfigs - do nothing...");
                keyReport = categoryReport.getKeyReport("doDevControlWifiConfiguration");
                break;
        }
        categoryReport.setKeyReport("doDevControlWifiConfiguration", keyReport);
    }

    /**
     * Reads the map of added networks from device-protected storage, which is available before the
     * user first unlocks. A missing entry parses as an empty object. Values must be stored as JSON
     * integers; any other type throws, which is caught and keeps only the entries read up to that
     * point.
     */
    private HashMap<String, Integer> loadAddedNetworkInfo() {
        HashMap<String, Integer> addedNetworkInfo = new HashMap<>();
        try {
            Context deviceContext = DeviceInfo.getContext().createDeviceProtectedStorageContext();
            SharedPreferences wifiConfigPreferences = deviceContext.getSharedPreferences("WifiConfigPreferences", Context.MODE_PRIVATE);
            // The map is kept as a single JSON object string under one key.
            // mdmUtils.saveAddedNetworkInfo writes it back after networks are added or removed.
            JSONObject addedNetworkJSONInfo = new JSONObject(wifiConfigPreferences.getString("ADDED_WIFI_NETWORK_INFO_KEY", new JSONObject().toString()));
            Iterator<String> iterator = addedNetworkJSONInfo.keys();
            while (iterator.hasNext()) {
                String ssid = iterator.next();
                addedNetworkInfo.put(ssid, (Integer) addedNetworkJSONInfo.get(ssid));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addedNetworkInfo;
    }

    /**
     * Writes the setting only when the original value is not 1, and otherwise returns true without
     * writing. For example, an original of 0 and a value of 1 stores 1, while an original of 1
     * leaves the setting untouched. When a write happens, the result of putInt is returned.
     */
    public final boolean setEulaShowFlag(Context context, int value, int originalValue) {
        LogHelper.logWithInt("setEulaShowFlag ", value, TAG);
        boolean result = true;
        if (originalValue != 1) {
            result = Settings.Secure.putInt(context.getContentResolver(), "klm_eula_shown", value);
        }
        return result;
    }
}
