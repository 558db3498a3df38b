/*
 * Applies a set of advanced device restrictions (Wi-Fi and BLE scanning, CC mode, dual SIM,
 * MobileWIPS, USB connection type and remote control) through RestrictionPolicyMdmUtils and
 * records one KeyReport per restriction in the shared restriction category report.
 * setPolicyTargetMode chooses which keys take part, onResult stores the incoming policies and
 * builds the decision mapping, and onFinish reads the per-key operation for each key and applies,
 * keeps or revokes it before saving the report. onFinish reads remoteControlKey, which only
 * setPolicyTargetMode assigns, so the target mode has to be set before applying. hasChanges can
 * turn an idle WIPS key back into an apply. SimStateChangedReceiver restarts the whole flow when
 * the second SIM slot changes state after a failed dual-SIM apply.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.restriction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.telephony.SubscriptionManager;

import app.policy.util.PolicyUtils;

import app.kpu.policy.BasePolicyApplier;
import app.kpu.policy.apply.RestrictionPolicyMdmUtils;
import app.kpu.storage.KpuPreferences;
import app.common.DeviceInfo;
import app.common.AppLog;
import app.profile.parser.ProfileParserUtils;

import app.util.LogHelper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.WIPSConfigItem;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.Objects;

public class AdvRestrictionPolicyApplier extends BasePolicyApplier {
    /**
     * Created on the first onFinish from the current targetMode and reused by every later call.
     */
    public RestrictionPolicyMdmUtils controller;
    /**
     * Advanced restriction section of the first policy given to onResult; every apply branch in
     * onFinish reads its desired values from here.
     */
    public AdvancedRestrictionPolicy policy = null;
    /**
     * Advanced restriction section of the second policy given to onResult; it is only passed to
     * generateDecisionMapping and is never read while applying.
     */
    public AdvancedRestrictionPolicy otherPolicy = null;
    /**
     * Operation and report key for remote control, set by setPolicyTargetMode to the do or po
     * variant so one code path serves both modes.
     */
    public String remoteControlKey;
    private final static String TAG = "AdvRestrictionPolicyApplier";

    /**
     * Stores the advanced restriction policies and builds the decision mapping.
     */
    @Override
    public void onResult(Object policyData, Object otherPolicyData) {
        AppLog.info(TAG, "@setPolicyData");
        // Both sides are cleared first, so a null argument leaves that side null instead of
        // keeping a policy from an earlier call.
        this.policy = this.otherPolicy = null;

        if(policyData != null) {
            this.policy = ((BaseOwnerPolicy)policyData).getAdvancedRestrictionPolicy();
        }

        if(otherPolicyData != null) {
            this.otherPolicy = ((BaseOwnerPolicy)otherPolicyData).getAdvancedRestrictionPolicy();
        }

        this.generateDecisionMapping(this.policy, this.otherPolicy, this.categoryReport);
        // "doAdvancedRestrictions" is the key the missing-permission branch of onFinish writes
        // outside PO mode; a leftover entry is removed and saved at once so it doesn't sit next to
        // the per-restriction keys of a new apply.
        KeyReport legacyReport = this.categoryReport.getKeyReport("doAdvancedRestrictions");
        if(legacyReport != null) {
            this.categoryReport.removeKeyFromReport("doAdvancedRestrictions");
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }

        AppLog.info(TAG, "@setPolicyData - set");
    }

    /**
     * Applies the policies to the device and saves the report.
     */
    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");
        // Built lazily so the controller gets the target mode that setPolicyTargetMode has already
        // stored.
        if(this.controller == null) {
            this.controller = new RestrictionPolicyMdmUtils(this.targetMode);
        }

        // When permissions are missing nothing is applied, and a single permission report takes
        // the place of the per-restriction reports.
        if(this.checkOwnerPermissions()) {
            KeyReport report;
            Resources resources;
            String title;
            String policiesTitle;
            KPUConstants.OPERATION revoke;
            int result;
            // The six device-wide restrictions run only in DO or WPCOD mode, in the same order
            // setPolicyTargetMode adds their keys; remote control below runs in every mode.
            if(this.isDoOrWpcodMode()) {
                revoke = this.operations.get("doAdvancedRestrictionsWifiScan");
                report = new KeyReport();
                resources = DeviceInfo.getContext().getResources();
                title = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionsWifiScan");
                policiesTitle = resources.getString(R.string.device_policies_title);
                // ordinal 1 = apply, 2 = idle, 3 = revoke
                switch(revoke.ordinal()) {
                    // Apply pushes the policy value; result 0 is success, -3 is reported as not
                    // supported with code 14001, and any other code is looked up in errorNames for
                    // the failure detail.
                    case 1: {
                        AppLog.info(TAG, "@allowWifiScanning - apply");
                        boolean allowWiFiScanning = this.policy.isAllowWiFiScanning();
                        result = this.controller.allowWifiScanning(allowWiFiScanning);
                        if(result == 0) {
                            this.reportSuccess(report, title, policiesTitle, 0, null);
                        }
                        else if(result == -3) {
                            AppLog.info(TAG, "@allowWifiScanning - API not support, knox version is low");
                            this.reportNotSupported(report, title, policiesTitle, 14001, null);
                        }
                        else {
                            AppLog.info(TAG, "@allowWifiScanning - failed");
                            this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                        }

                        break;
                    }
                    // Idle keeps the report from the previous run unchanged; it can be null for a
                    // key that was never reported, which the null check after the switch handles.
                    case 2: {
                        AppLog.info(TAG, "@allowWifiScanning - idle");
                        report = this.categoryReport.getKeyReport("doAdvancedRestrictionsWifiScan");
                        break;
                    }
                    case 3: {
                        AppLog.info(TAG, "@allowWifiScanning - revoke");
                        // Revoke re-allows scanning by passing true, so removing the policy
                        // returns the device to unrestricted scanning.
                        result = this.controller.allowWifiScanning(true);
                        LogHelper.logStatus("Revoke status -> ", result, TAG);
                        if(result != 0) {
                            if(result == -3) {
                                this.reportNotSupported(report, title, policiesTitle, 14001, null);
                            }
                            else {
                                this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                            }
                        }
                        else {
                            this.reportSuccess(report, title, policiesTitle, 0, null);
                        }

                        break;
                    }
                }

                if(report != null) {
                    this.categoryReport.setKeyReport("doAdvancedRestrictionsWifiScan", report);
                }

                // Same apply, idle and revoke pattern as Wi-Fi scanning, using allowBle and the
                // policy's Bluetooth scanning flag.
                revoke = this.operations.get("doAdvancedRestrictionsBLEScan");
                report = new KeyReport();
                resources = DeviceInfo.getContext().getResources();
                title = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionsBLEScan");
                policiesTitle = resources.getString(R.string.device_policies_title);
                switch(revoke.ordinal()) {
                    case 1: {
                        AppLog.info(TAG, "@allowBLE - apply");
                        boolean allowBluetoothScanning = this.policy.isAllowBluetoothScanning();
                        result = this.controller.allowBle(allowBluetoothScanning);
                        if(result == 0) {
                            this.reportSuccess(report, title, policiesTitle, 0, null);
                        }
                        else if(result == -3) {
                            AppLog.info(TAG, "@allowBLE - API not support, knox version is low");
                            this.reportNotSupported(report, title, policiesTitle, 14001, null);
                        }
                        else {
                            AppLog.info(TAG, "@allowBLE - failed");
                            this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                        }

                        break;
                    }
                    case 2: {
                        AppLog.info(TAG, "@allowBLE - idle");
                        report = this.categoryReport.getKeyReport("doAdvancedRestrictionsBLEScan");
                        break;
                    }
                    case 3: {
                        AppLog.info(TAG, "@allowBLE - revoke");
                        // Revoke passes true to lift the BLE scanning restriction.
                        result = this.controller.allowBle(true);
                        LogHelper.logStatus("Revoke status -> ", result, TAG);
                        if(result != 0) {
                            if(result == -3) {
                                this.reportNotSupported(report, title, policiesTitle, 14001, null);
                            }
                            else {
                                this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                            }
                        }
                        else {
                            this.reportSuccess(report, title, policiesTitle, 0, null);
                        }

                        break;
                    }
                }

                this.categoryReport.setKeyReport("doAdvancedRestrictionsBLEScan", report);
                revoke = this.operations.get("doAdvancedRestrictionsCCmode");
                report = new KeyReport();
                resources = DeviceInfo.getContext().getResources();
                title = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionsCCmode");
                policiesTitle = resources.getString(R.string.device_policies_title);
                switch(revoke.ordinal()) {
                    case 1: {
                        // Support is checked through a system property before any call, so devices
                        // without CC mode get code 15008 and a localized reason and the controller
                        // is never called.
                        if(!this.isCcModeSupported()) {
                            AppLog.info(TAG, "@allowCCMode - device does not support CC Mode");
                            this.reportNotSupported(report, title, policiesTitle, 15008, resources.getString(R.string.device_not_support_cc_mode));
                        }
                        else {
                            AppLog.info(TAG, "@allowCCMode - apply");
                            boolean allowCCMode = this.policy.isAllowCCMode();
                            result = this.controller.setCcMode(allowCCMode);
                            // Unlike the scanning keys there is no -3 branch here: every nonzero
                            // result from setCcMode is reported as a failure.
                            if(result != 0) {
                                AppLog.info(TAG, "@allowCCMode - failed");
                                this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                            }
                            else {
                                this.reportSuccess(report, title, policiesTitle, 0, null);
                            }
                        }

                        break;
                    }
                    case 2: {
                        AppLog.info(TAG, "@allowCCMode - idle");
                        report = this.categoryReport.getKeyReport("doAdvancedRestrictionsCCmode");
                        break;
                    }
                    case 3: {
                        if(!this.isCcModeSupported()) {
                            AppLog.info(TAG, "@allowCCMode - device does not support CC Mode");
                            this.reportNotSupported(report, title, policiesTitle, 15008, resources.getString(R.string.device_not_support_cc_mode));
                        }
                        else {
                            AppLog.info(TAG, "@allowCCMode - revoke");
                            // Revoke passes false, turning CC mode off, the opposite direction to
                            // the scanning revokes, which pass true.
                            result = this.controller.setCcMode(false);
                            LogHelper.logStatus("Revoke Status -> ", result, TAG);
                            if(result != 0) {
                                this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                            }
                            else {
                                this.reportSuccess(report, title, policiesTitle, 0, null);
                            }
                        }

                        break;
                    }
                }

                this.categoryReport.setKeyReport("doAdvancedRestrictionsCCmode", report);
                resources = DeviceInfo.getContext().getResources();
                policiesTitle = resources.getString(R.string.device_policies_title);
                revoke = this.operations.get("doAdvancedRestrictionsDualSim");
                report = new KeyReport();
                title = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionsDualSim");
                switch(revoke.ordinal()) {
                    case 1: {
                        // Support comes from the maximum active subscription count, so single-slot
                        // devices are reported as not supported without touching the SIM APIs.
                        if(!AdvRestrictionPolicyApplier.isDualSimSupported()) {
                            AppLog.info(TAG, "@allowDualSim - device does not support 2nd SIM");
                            // Below Knox API level 31 the SIM-state receiver is switched off here,
                            // because there is no second slot whose changes could make a retry
                            // useful.
                            if(EnterpriseDeviceManager.getAPILevel() < 31) {
                                RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(false);
                            }

                            this.reportNotSupported(report, title, policiesTitle, 15008, resources.getString(R.string.device_not_support_dual_sim));
                        }
                        else {
                            boolean allowDualSim = this.policy.isAllowDualSim();
                            AppLog.info(TAG, "@allowDualSim - apply");
                            // There are two paths by Knox API level: below 31 the value goes to
                            // setSim1Restrictions and the SIM-state receiver is managed; from 31
                            // on it goes to setTelephonySim2Grayout.
                            if(EnterpriseDeviceManager.getAPILevel() < 31) {
                                result = this.controller.setSim1Restrictions(allowDualSim);
                                if(result != 0) {
                                    if(result != -3) {
                                        AppLog.info(TAG, "@allowDualSim - failed");
                                        // The receiver is switched on only after a real failure,
                                        // so a later SIM change in the second slot can rerun the
                                        // flow; after success or not-supported it is switched off
                                        // because a retry can't change the outcome.
                                        RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(true);
                                        this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                                    }
                                    else {
                                        AppLog.info(TAG, "@allowDualSim - API not support, knox version is low");
                                        RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(false);
                                        this.reportNotSupported(report, title, policiesTitle, 14001, null);
                                    }
                                }
                                else {
                                    RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(false);
                                    this.reportSuccess(report, title, policiesTitle, 0, null);
                                }
                            }
                            else {
                                // On the newer path any SIM1 restriction set by the older path is
                                // lifted first; the result of that call is ignored and only the
                                // grayout result is reported.
                                if(!this.controller.isSim1FullyAllowed()) {
                                    this.controller.setSim1Restrictions(true);
                                }

                                // The first argument carries the policy value; the revoke branch
                                // calls the same method with true for both arguments.
                                result = this.controller.setTelephonySim2Grayout(allowDualSim, false);
                                if(result == 0) {
                                    this.reportSuccess(report, title, policiesTitle, 0, null);
                                }
                                else if(result == -3) {
                                    AppLog.info(TAG, "@allowDualSim - API not support, knox version is low");
                                    this.reportNotSupported(report, title, policiesTitle, 14001, null);
                                }
                                else {
                                    AppLog.info(TAG, "@allowDualSim - failed");
                                    this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                                }
                            }
                        }

                        break;
                    }
                    case 2: {
                        AppLog.info(TAG, "@allowDualSim - idle");
                        report = this.categoryReport.getKeyReport("doAdvancedRestrictionsDualSim");
                        break;
                    }
                    case 3: {
                        // A revoke on a single-slot device is reported as not supported in the
                        // same way as an apply.
                        if(!AdvRestrictionPolicyApplier.isDualSimSupported()) {
                            AppLog.info(TAG, "@allowDualSim - device does not support 2nd SIM");
                            if(EnterpriseDeviceManager.getAPILevel() < 31) {
                                RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(false);
                            }

                            this.reportNotSupported(report, title, policiesTitle, 15008, resources.getString(R.string.device_not_support_dual_sim));
                        }
                        else {
                            AppLog.info(TAG, "@allowDualSim - revoke");
                            if(EnterpriseDeviceManager.getAPILevel() < 31) {
                                // The older revoke path fully allows SIM1 again and then handles
                                // the receiver with the same rules as apply.
                                result = this.controller.setSim1Restrictions(true);
                                LogHelper.logStatus("Revoke status -> ", result, TAG);
                                if(result != 0) {
                                    if(result != -3) {
                                        RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(true);
                                        this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                                    }
                                    else {
                                        RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(false);
                                        this.reportNotSupported(report, title, policiesTitle, 14001, null);
                                    }
                                }
                                else {
                                    RestrictionPolicyMdmUtils.enableSimStateChangedReceiver(false);
                                    this.reportSuccess(report, title, policiesTitle, 0, null);
                                }
                            }
                            else {
                                // The newer revoke path also lifts any SIM1 restriction before
                                // resetting the grayout.
                                if(!this.controller.isSim1FullyAllowed()) {
                                    this.controller.setSim1Restrictions(true);
                                }

                                result = this.controller.setTelephonySim2Grayout(true, true);
                                LogHelper.logStatus("Revoke status -> ", result, TAG);
                                if(result == 0) {
                                    this.reportSuccess(report, title, policiesTitle, 0, null);
                                }
                                else if(result == -3) {
                                    this.reportNotSupported(report, title, policiesTitle, 14001, null);
                                }
                                else {
                                    this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                                }
                            }
                        }

                        break;
                    }
                }

                if(report != null) {
                    this.categoryReport.setKeyReport("doAdvancedRestrictionsDualSim", report);
                }

                // The WIPS title comes from LogHelper.getTitleString rather than straight from
                // resources, but the report calls are the same as for the other keys.
                revoke = this.operations.get("doAdvancedRestrictionWIPS");
                title = ReportManager.getInstance().getTitleForApiKey("doAdvancedRestrictionWIPS");
                report = new KeyReport();
                policiesTitle = LogHelper.getTitleString(R.string.device_policies_title);
                switch(revoke.ordinal()) {
                    case 1: {
                        AppLog.info(TAG, "@applyWIPSConfig - apply");
                        // MobileWIPS needs Knox API level 31 or higher; on lower levels both apply
                        // and revoke report not supported without a controller call, and
                        // hasChanges retries the key once the level is high enough.
                        if(EnterpriseDeviceManager.getAPILevel() < 31) {
                            AppLog.info(TAG, "@applyWIPSConfig - API not supported by current Knox sdk version");
                            this.reportNotSupported(report, title, policiesTitle, 14001, null);
                        }
                        else {
                            WIPSConfigItem wipsConfigItem = this.policy.getWIPSConfigItem();
                            // When both settings are null or OFF the MobileWIPS restrictions are
                            // cleared instead of being written, so an all-off policy behaves like
                            // a revoke.
                            if((wipsConfigItem.getWIPSEnforcement() == null || wipsConfigItem.getWIPSEnforcement() == WIPSConfigItem.OPERATION.OFF) && (wipsConfigItem.getWIPSAdvProtection() == null || wipsConfigItem.getWIPSAdvProtection() == WIPSConfigItem.OPERATION.OFF)) {
                                result = this.controller.clearMobileWips();
                            }
                            else {
                                WIPSConfigItem.OPERATION wipsEnforcement = wipsConfigItem.getWIPSEnforcement();
                                WIPSConfigItem.OPERATION wipsAdvProtection = wipsConfigItem.getWIPSAdvProtection();
                                // MobileWIPS settings are pushed as application restrictions of the Settings app
                                try {
                                    // The existing Settings app restrictions are read and the
                                    // MobileWIPS bundle is added to them, so other Settings keys
                                    // are kept; putBundle replaces any earlier MobileWIPS entry.
                                    Bundle settingsBundle = this.controller.getAppRestrictions("com.android.settings");
                                    Bundle wipsBundle = new Bundle();
                                    wipsBundle.putBoolean("grayout", true);
                                    wipsBundle.putString("value", "1");
                                    // Only OFF maps to "0", so a null value becomes "1" when the
                                    // other setting is on; for example enforcement ON with
                                    // protection null writes wips_enforcement "1" and
                                    // wips_advanced_protection "1".
                                    wipsBundle.putString("wips_enforcement", wipsEnforcement == WIPSConfigItem.OPERATION.OFF ? "0" : "1");
                                    wipsBundle.putString("wips_advanced_protection", wipsAdvProtection == WIPSConfigItem.OPERATION.OFF ? "0" : "1");
                                    settingsBundle.putBundle("MobileWIPS", wipsBundle);
                                    this.controller.setAppRestrictions("com.android.settings", settingsBundle);
                                    result = 0;
                                } catch(NoSuchMethodError e) {
                                    result = -3;
                                    AppLog.errorWithException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                } catch(Throwable e) {
                                    result = -2;
                                    AppLog.errorWithException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                                }
                            }

                            // Both the clear path and the bundle path end here, so either one is
                            // reported the same way by its result code.
                            if(result != 0) {
                                if(result == -3) {
                                    AppLog.info(TAG, "@applyWIPSConfig - API not supported by current Knox sdk version");
                                    this.reportNotSupported(report, title, policiesTitle, 14001, null);
                                }
                                else {
                                    this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                                }
                            }
                            else {
                                this.reportSuccess(report, title, policiesTitle, 0, null);
                            }
                        }

                        break;
                    }
                    case 2: {
                        AppLog.info(TAG, "@applyWIPSConfig - idle");
                        report = this.categoryReport.getKeyReport("doAdvancedRestrictionWIPS");
                        break;
                    }
                    case 3: {
                        AppLog.info(TAG, "@applyWIPSConfig - revoke");
                        if(EnterpriseDeviceManager.getAPILevel() < 31) {
                            AppLog.info(TAG, "@applyWIPSConfig - API not supported by current Knox sdk version");
                            this.reportNotSupported(report, title, policiesTitle, 14001, null);
                        }
                        else {
                            // Revoke clears the MobileWIPS restrictions, the same call an all-off
                            // apply uses.
                            result = this.controller.clearMobileWips();
                            if(result != 0) {
                                if(result == -3) {
                                    AppLog.info(TAG, "@applyWIPSConfig - API not supported by current Knox sdk version");
                                    this.reportNotSupported(report, title, policiesTitle, 14001, null);
                                }
                                else {
                                    this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                                }
                            }
                            else {
                                this.reportSuccess(report, title, policiesTitle, 0, null);
                            }
                        }

                        break;
                    }
                }

                if(report != null) {
                    this.categoryReport.setKeyReport("doAdvancedRestrictionWIPS", report);
                }

                revoke = this.operations.get("doRestrictionUsbConnectionType");
                report = new KeyReport();
                resources = DeviceInfo.getContext().getResources();
                title = ReportManager.getInstance().getTitleForApiKey("doRestrictionUsbConnectionType");
                policiesTitle = resources.getString(R.string.device_policies_title);
                switch(revoke.ordinal()) {
                    case 1: {
                        AppLog.info(TAG, "@setUsbConnectionType - apply");
                        // The enum's ordinal is passed as the int mode, so the order of the
                        // USB_CONNECTION_TYPE constants has to match what setUsbConnectionType2
                        // expects.
                        AdvancedRestrictionPolicy.USB_CONNECTION_TYPE usbConnectionType = this.policy.getUsbConnectionType();
                        result = this.controller.setUsbConnectionType2(usbConnectionType.ordinal());
                        if(result == 0) {
                            this.reportSuccess(report, title, policiesTitle, 0, null);
                        }
                        else if(result == -3) {
                            AppLog.info(TAG, "@setUsbConnectionType - API not support by this device");
                            this.reportNotSupported(report, title, policiesTitle, 14001, null);
                        }
                        else {
                            AppLog.info(TAG, "@setUsbConnectionType - failed");
                            // Result -43 gets a dedicated localized message; every other failure
                            // code goes through errorNames.
                            this.reportFailure(report, title, policiesTitle, 0, result == -43 ? resources.getString(R.string.error_invalid_mode_type) : RestrictionPolicyMdmUtils.errorNames.get(result));
                        }

                        break;
                    }
                    case 2: {
                        AppLog.info(TAG, "@setUsbConnectionType - idle");
                        report = this.categoryReport.getKeyReport("doRestrictionUsbConnectionType");
                        break;
                    }
                    case 3: {
                        AppLog.info(TAG, "@setUsbConnectionType - revoke");
                        // Revoke sends the ordinal of DEFAULT, restoring the default connection
                        // type.
                        result = this.controller.setUsbConnectionType2(AdvancedRestrictionPolicy.USB_CONNECTION_TYPE.DEFAULT.ordinal());
                        LogHelper.logStatus("Revoke status -> ", result, TAG);
                        if(result != 0) {
                            if(result == -3) {
                                this.reportNotSupported(report, title, policiesTitle, 14001, null);
                            }
                            else {
                                this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                            }
                        }
                        else {
                            this.reportSuccess(report, title, policiesTitle, 0, null);
                        }

                        break;
                    }
                }

                if(report != null) {
                    this.categoryReport.setKeyReport("doRestrictionUsbConnectionType", report);
                }
            }

            // Remote control runs for every target mode; its key was chosen by
            // setPolicyTargetMode.
            revoke = this.operations.get(this.remoteControlKey);
            report = new KeyReport();
            resources = DeviceInfo.getContext().getResources();
            title = ReportManager.getInstance().getTitleForApiKey(this.remoteControlKey);
            // The device title is used for DO and WPCOD, and any other mode (for example PO) is
            // labeled with the profile title.
            int titleResId = R.string.device_policies_title;
            if(this.targetMode != KPUConstants.POLICY_TARGET_MODE.DO_POLICY && this.targetMode != KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
                titleResId = R.string.profile_policies_title;
            }

            policiesTitle = resources.getString(titleResId);
            switch(revoke.ordinal()) {
                case 1: {
                    AppLog.info(TAG, "@allowRCControl - apply");
                    boolean allowRC = this.policy.isAllowRC();
                    // As with CC mode there is no -3 branch; every nonzero result is a failure.
                    result = this.controller.allowRemoteControl(allowRC);
                    if(result != 0) {
                        AppLog.info(TAG, "@allowRCControl - failed");
                        this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    }
                    else {
                        this.reportSuccess(report, title, policiesTitle, 0, null);
                    }

                    break;
                }
                case 2: {
                    AppLog.info(TAG, "@allowRCControl - idle");
                    report = this.categoryReport.getKeyReport(this.remoteControlKey);
                    break;
                }
                case 3: {
                    AppLog.info(TAG, "@allowRCControl - revoke");
                    // Revoke passes true, allowing remote control again.
                    result = this.controller.allowRemoteControl(true);
                    LogHelper.logStatus("Revoke Status -> ", result, TAG);
                    if(result != 0) {
                        this.reportFailure(report, title, policiesTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(result));
                    }
                    else {
                        this.reportSuccess(report, title, policiesTitle, 0, null);
                    }

                    break;
                }
                // Any other ordinal leaves the new, empty report, which is still stored below.
                default: {
                    break;
                }
            }

            this.categoryReport.setKeyReport(this.remoteControlKey, report);
        }
        else {
            AppLog.info(TAG, "@apply - not enough permissions");
            // PO mode uses the po key and every other mode uses the do key, the same key onResult
            // removes before the next apply.
            String reportKey = this.targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY ? "poAdvancedRestrictions" : "doAdvancedRestrictions";
            // Report status 2 is the value reportFailure also uses, so the permission error counts
            // as a failure in the report.
            KeyReport report = LogHelper.createKeyReport(2);
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            Resources resources = DeviceInfo.getContext().getResources();
            String message = resources.getString(R.string.error_missing_permission);
            // The three required permissions are passed as one joined string, giving a single
            // format argument for the message.
            LogHelper.setMissingPermissionReport(resources, R.string.error_missing_permission_key, new Object[]{"com.samsung.android.knox.permission.KNOX_ADVANCED_RESTRICTION, com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION, com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING"}, message, 13009, report);
            this.categoryReport.setKeyReport(reportKey, report);
        }

        // Reached by both branches, so the report is saved even when nothing was applied; status
        // is POLICY_FAILURE if any reportFailure call or the permission branch set it.
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        String apiName;
        // The keys are added in the order onFinish processes them; the remote control key is added
        // last in every mode.
        if(this.isDoOrWpcodMode()) {
            this.apiNames.add("doAdvancedRestrictionsWifiScan");
            this.apiNames.add("doAdvancedRestrictionsBLEScan");
            this.apiNames.add("doAdvancedRestrictionsCCmode");
            this.apiNames.add("doAdvancedRestrictionsDualSim");
            this.apiNames.add("doAdvancedRestrictionWIPS");
            this.apiNames.add("doRestrictionUsbConnectionType");
            apiName = "doAdvancedRestrictionsRemoteControl";
        }
        else {
            apiName = "poAdvancedRestrictionsRemoteControl";
        }

        this.remoteControlKey = apiName;
        this.apiNames.add(this.remoteControlKey);
    }

    @Override
    public boolean hasChanges() {
        // Starts from the base class result and can only change it from false to true.
        boolean changed = super.hasChanges();
        String[] keys = new String[]{"doAdvancedRestrictionWIPS"};
        int i;
        for(i = 0; i < 1; ++i) {
            String key = keys[i];
            // Only the WIPS key is checked: if it is idle and the device now reports Knox API
            // level 31 or higher, an earlier not-supported result may now apply.
            if(this.operations.get(key) == KPUConstants.OPERATION.IDLE && EnterpriseDeviceManager.getAPILevel() >= 31) {
                KeyReport keyReport = this.categoryReport.getKeyReport(key);
                // retry a policy that was reported as not supported on an older Knox API level
                if(keyReport != null && "Policy Not supported".equals(keyReport.getMessage())) {
                    AppLog.info(TAG, "Applying policy for WIPS configuration from previous not supported");
                    this.operations.put("doAdvancedRestrictionWIPS", KPUConstants.OPERATION.APPLY);
                    changed = true;
                }
            }
        }

        return changed;
    }

    public AdvRestrictionPolicyApplier() {
        super();
        // The receiver looks up the report under this same category name, so the two must stay in
        // sync.
        this.categoryName = "RESTRICTION_CATEGORY";
        this.initializeReport();
        // These are the same three permissions named in the missing-permission report written by
        // onFinish.
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_ADVANCED_RESTRICTION");
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION");
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING");
    }

    public static boolean isDualSimSupported() {
        boolean supported = false;
        // If the service is missing the maximum count is taken as 0. A device with a maximum of 2
        // subscriptions is supported; one with 1 is not.
        Object service = DeviceInfo.getContext().getSystemService("telephony_subscription_service");
        int maxCount = service != null ? ((SubscriptionManager)service).getActiveSubscriptionInfoCountMax() : 0;
        if(maxCount > 1) {
            supported = true;
        }

        return supported;
    }

    /**
     * Only the code and the optional detail differ between callers; the message is the localized
     * not-supported text with the title and policies title filled in.
     */
    public void reportNotSupported(KeyReport report, String title, String policiesTitle, int errorCode, String errorDetail) {
        String message = DeviceInfo.getContext().getResources().getString(R.string.policy_not_support, new Object[]{title, policiesTitle});
        // Not-supported is marked with policy status true and report status 1, the same as
        // success, so it doesn't set POLICY_FAILURE and doesn't trigger the dual-SIM retry in the
        // receiver.
        report.setPolicyStatus(true);
        report.setReportStatus(1);
        report.setMessage(ProfileParserUtils.formatBracketed(message, errorCode, errorDetail));
    }

    /**
     * This is the only report helper that changes the applier's status, so one failed restriction
     * marks the whole category run as POLICY_FAILURE.
     */
    public void reportFailure(KeyReport report, String title, String policiesTitle, int errorCode, String errorDetail) {
        String message = DeviceInfo.getContext().getResources().getString(R.string.policy_failure, new Object[]{title, policiesTitle});
        // A policy status of false is what SimStateChangedReceiver looks for before retrying the
        // dual-SIM restriction.
        report.setReportStatus(2);
        report.setPolicyStatus(false);
        report.setMessage(ProfileParserUtils.formatBracketed(message, errorCode, errorDetail));
        this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
    }

    /**
     * errorDetail is accepted to match the other helpers but ignored; null is always passed as the
     * detail.
     */
    public void reportSuccess(KeyReport report, String title, String policiesTitle, int errorCode, String errorDetail) {
        String message = DeviceInfo.getContext().getResources().getString(R.string.policy_success, new Object[]{title, policiesTitle});
        report.setReportStatus(1);
        report.setPolicyStatus(true);
        report.setMessage(ProfileParserUtils.formatBracketed(message, errorCode, null));
    }

    /**
     * Returns true only when the property is exactly "Enabled". Any other value gives false, and a
     * null value makes equals throw, which the catch also turns into false.
     */
    public boolean isCcModeSupported() {
        boolean syncMode;
        try {
            String ccModeProperty = SemSystemProperties.get("ro.security.mdf.ux");
            AppLog.debug(TAG, "@isCCModeSupportedByDevice ccModeProperty : " + ccModeProperty);
            syncMode = ccModeProperty.equals("Enabled") ? true : false;
        } catch(Exception e) {
            AppLog.error(TAG, e.getMessage());
            syncMode = false;
        }
        return syncMode;
    }

    /**
     * Only reacts below Knox API level 31, the same range in which onFinish switches this receiver
     * on and off.
     */
    public static class SimStateChangedReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.info(TAG, "SimStateChangedReceiver - > onReceive()");
            if(EnterpriseDeviceManager.getAPILevel() < 31) {
                // A missing slot extra gives -1 and is ignored; only slot index 1 passes the check
                // below.
                int slot = intent.getIntExtra("slot", -1);
                String simState = intent.getStringExtra("ss");
                // A missing "ss" extra reads as null, which is not "READY", so the event still
                // counts as a second-slot change.
                if((slot == 1) && !Objects.equals(simState, "READY")) {
                    try {
                        AppLog.debug(TAG, "SimStateChangedReceiver - > onReceive - 2nd simcard inserted");
                        CategoryReport categoryReport = ReportManager.getInstance().getReportWithCategory("RESTRICTION_CATEGORY");
                        if(categoryReport != null) {
                            KeyReport keyReport = categoryReport.getKeyReport("doAdvancedRestrictionsDualSim");
                            // Policy status false is only set by reportFailure, so not-supported
                            // or successful dual-SIM reports never trigger a retry.
                            if((keyReport != null) && (!keyReport.getPolicyStatus())) {
                                AppLog.info(TAG, "SimStateChangedReceiver - > Retry after SIM2 inserted");
                                KpuPreferences preferences = KpuPreferences.getInstance();
                                // Restarts the whole policy flow from the stored policy source,
                                // which reapplies every category, not just dual SIM.
                                PolicyUtils.initiateKpuFlow(preferences.getPolicySource(), null);
                            }
                        }
                    } catch(Exception e) {
                        // Any exception from the report lookup or the restart is logged and
                        // dropped, so the broadcast is never failed.
                        AppLog.error(TAG, e.getMessage());
                    }
                }
            }
        }
    }

}
