/*
 * Applies a set of connectivity restrictions (Wi-Fi, Wi-Fi Direct, cellular data, tethering and
 * its Wi-Fi/Bluetooth/USB transports, VPN, Android Beam, UWB) through the shared
 * RestrictionPolicyMdmUtils, then writes one KeyReport per policy key into the shared
 * CategoryReport. The constructor stores the operations map, policy model and report objects, and
 * onFinish walks the keys in a fixed order. Each key follows the same idle/revoke/apply dispatch.
 * Tethering differs: its three transport results are combined into a summary report under
 * "doRestrictionTethering". Android Beam and UWB are gated on the Knox API level, and UWB also on
 * a hardware feature flag.
 */
package app.kpu.policy.apply;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import java.util.HashMap;

/**
 * Handles the connection-related keys of the general restriction category; the apply logic runs in
 * onFinish, not in the constructor.
 */
public class ConnectionRestrictionPolicyApplier extends RestrictionPolicyApplier {
    private static final String TAG = "ConnectionRestrictionPolicyApplier";

    /**
     * Only stores the injected collaborators into inherited fields; no MDM call is made here, so
     * the object is ready but inert until onFinish runs.
     */
    public ConnectionRestrictionPolicyApplier(HashMap<String, KPUConstants.OPERATION> operations, KPUConstants.KPU_STATUS status, CategoryReport categoryReport, KPUConstants.POLICY_TARGET_MODE policyTargetMode, RestrictionPolicyMdmUtils mdmUtils, RestrictionPolicy restrictionPolicy) {
        this.operations = operations;
        this.status = status;
        this.categoryReport = categoryReport;
        this.targetMode = policyTargetMode;
        this.mdmUtils = mdmUtils;
        this.restrictionPolicy = restrictionPolicy;
        // Reports from this applier are filed under the general restriction category rather than a
        // category of their own.
        this.categoryName = "GENERAL_RESTRICTION_CATEGORY";
        // Four Knox permissions are appended to the inherited requiredPermissions list:
        // restriction management plus the Bluetooth, Wi-Fi and hardware-control ones the calls
        // below rely on.
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_BLUETOOTH");
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_WIFI");
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_HW_CONTROL");
    }

    /**
     * Processes each connection key in a fixed sequence: look up its operation, call the matching
     * mdmUtils setter, and store a KeyReport under the same key. Only the tethering summary can
     * move this.status to POLICY_FAILURE. Other single-key failures go only through reportFailure.
     */
    @Override
    public void onFinish() {
        AppLog.info(TAG, "@apply");
        // The whole body is skipped unless isDoOrWpcodMode() is true, in which case no key report
        // is written or updated.
        if (isDoOrWpcodMode()) {
            // Each block starts from a fresh KeyReport. When the operation's ordinal matches no
            // case, that empty report is still stored by the null check after the switch.
            KPUConstants.OPERATION wifiOperation = this.operations.get("doRestrictionWifi");
            KeyReport wifiKeyReport = new KeyReport();
            // Resources and titles are looked up again in every block. The policy title is always
            // the same device_policies_title string, and only the API title varies per key.
            Resources wifiResources = DeviceInfo.getContext().getResources();
            String apiTitle = ReportManager.getInstance().getTitleForApiKey("doRestrictionWifi");
            String policyTitle = wifiResources.getString(R.string.device_policies_title);
            // operation ordinal: 1 = apply, 2 = idle, 3 = revoke
            switch (wifiOperation.ordinal()) {
                // Idle leaves the device untouched and reuses whatever report the category already
                // holds for this key, so an earlier result carries over unchanged.
                case 2:
                    AppLog.logWithDetail(TAG, "allowWifi", "idle");
                    // getKeyReport may hand back null when no earlier report exists, which is why
                    // the store below is guarded.
                    wifiKeyReport = this.categoryReport.getKeyReport("doRestrictionWifi");
                    break;
                // Revoke always passes true, re-allowing Wi-Fi instead of restoring any earlier
                // value, and logs the raw status for tracing.
                case 3:
                    AppLog.logWithDetail(TAG, "allowWifi", "revoke");
                    int status = this.mdmUtils.allowWifi(true);
                    LogHelper.logWithValue("Revoke status -> ", status, TAG);
                    // A status of 0 means success. Any other value is mapped to a readable name
                    // through errorNames, keyed by the boxed status.
                    if (status != 0) {
                        reportFailure(wifiKeyReport, apiTitle, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status)));
                        break;
                    } else {
                        reportSuccess(wifiKeyReport, apiTitle, policyTitle, 0, null);
                        break;
                    }
                // Apply uses the policy model's flag, so allowWifi(false) is what blocks Wi-Fi
                // when the profile disallows it.
                case 1:
                    AppLog.logWithDetail(TAG, "allowWifi", "apply");
                    int status2 = this.mdmUtils.allowWifi(this.restrictionPolicy.isAllowWifi());
                    if (status2 != 0) {
                        AppLog.logWithDetail(TAG, "allowWifi", "failed");
                        reportFailure(wifiKeyReport, apiTitle, policyTitle, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status2)));
                        break;
                    } else {
                        reportSuccess(wifiKeyReport, apiTitle, policyTitle, 0, null);
                        break;
                    }
            }
            // Only skipped when the idle branch found no existing report. In that case the
            // category entry for this key stays absent instead of being overwritten with null.
            if (wifiKeyReport != null) {
                this.categoryReport.setKeyReport("doRestrictionWifi", wifiKeyReport);
            }
            // Wi-Fi Direct repeats the Wi-Fi pattern exactly, using allowWifiDirect and its own
            // report key.
            KPUConstants.OPERATION wifiDirectOperation = this.operations.get("doRestrictionWifiDirect");
            KeyReport wifiDirectKeyReport = new KeyReport();
            Resources wifiDirectResources = DeviceInfo.getContext().getResources();
            String apiTitle2 = ReportManager.getInstance().getTitleForApiKey("doRestrictionWifiDirect");
            String policyTitle2 = wifiDirectResources.getString(R.string.device_policies_title);
            switch (wifiDirectOperation.ordinal()) {
                case 2:
                    AppLog.logWithDetail(TAG, "allowWifiDirect", "idle");
                    wifiDirectKeyReport = this.categoryReport.getKeyReport("doRestrictionWifiDirect");
                    break;
                case 3:
                    AppLog.logWithDetail(TAG, "allowWifiDirect", "revoke");
                    int status3 = this.mdmUtils.allowWifiDirect(true);
                    LogHelper.logWithValue("Revoke status -> ", status3, TAG);
                    if (status3 != 0) {
                        reportFailure(wifiDirectKeyReport, apiTitle2, policyTitle2, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status3)));
                        break;
                    } else {
                        reportSuccess(wifiDirectKeyReport, apiTitle2, policyTitle2, 0, null);
                        break;
                    }
                case 1:
                    AppLog.logWithDetail(TAG, "allowWifiDirect", "apply");
                    int status4 = this.mdmUtils.allowWifiDirect(this.restrictionPolicy.isAllowWifiDirect());
                    if (status4 != 0) {
                        reportFailure(wifiDirectKeyReport, apiTitle2, policyTitle2, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status4)));
                        break;
                    } else {
                        reportSuccess(wifiDirectKeyReport, apiTitle2, policyTitle2, 0, null);
                        break;
                    }
            }
            if (wifiDirectKeyReport != null) {
                this.categoryReport.setKeyReport("doRestrictionWifiDirect", wifiDirectKeyReport);
            }
            // Cellular data uses setCellularData. Revoke passes true, and apply passes
            // isAllowCellular().
            KPUConstants.OPERATION cellularOperation = this.operations.get("doRestrictionCellular");
            KeyReport cellularKeyReport = new KeyReport();
            Resources cellularResources = DeviceInfo.getContext().getResources();
            String apiTitle3 = ReportManager.getInstance().getTitleForApiKey("doRestrictionCellular");
            String policyTitle3 = cellularResources.getString(R.string.device_policies_title);
            switch (cellularOperation.ordinal()) {
                case 2:
                    AppLog.logWithDetail(TAG, "setCellularData", "idle");
                    cellularKeyReport = this.categoryReport.getKeyReport("doRestrictionCellular");
                    break;
                case 3:
                    AppLog.logWithDetail(TAG, "setCellularData", "revoke");
                    int status5 = this.mdmUtils.setCellularData(true);
                    LogHelper.logWithValue("Revoke status -> ", status5, TAG);
                    if (status5 != 0) {
                        reportFailure(cellularKeyReport, apiTitle3, policyTitle3, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status5)));
                        break;
                    } else {
                        reportSuccess(cellularKeyReport, apiTitle3, policyTitle3, 0, null);
                        break;
                    }
                case 1:
                    AppLog.logWithDetail(TAG, "setCellularData", "apply");
                    int status6 = this.mdmUtils.setCellularData(this.restrictionPolicy.isAllowCellular());
                    if (status6 != 0) {
                        AppLog.logWithDetail(TAG, "setCellularData", "failed");
                        reportFailure(cellularKeyReport, apiTitle3, policyTitle3, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status6)));
                        break;
                    } else {
                        reportSuccess(cellularKeyReport, apiTitle3, policyTitle3, 0, null);
                        break;
                    }
            }
            if (cellularKeyReport != null) {
                this.categoryReport.setKeyReport("doRestrictionCellular", cellularKeyReport);
            }
            // Tethering builds two layers: a per-transport report for each sub-key, and the
            // summary report keyReport3, which is stored under "doRestrictionTethering" whatever
            // the outcome.
            Resources resources2 = DeviceInfo.getContext().getResources();
            String tethering_apiTitle = ReportManager.getInstance().getTitleForApiKey("doRestrictionTethering");
            String policyTitle4 = resources2.getString(R.string.device_policies_title);
            KeyReport keyReport3 = new KeyReport();
            // The master tethering switch is read from the "doRestrictionTetheringAllow" key,
            // while the summary is stored under "doRestrictionTethering".
            KPUConstants.OPERATION doRestrictionTethering = this.operations.get("doRestrictionTetheringAllow");
            // Tethering sub-reports start from LogHelper.createReport(0) rather than an empty
            // KeyReport. A failure only sets a message on it, and a success only sets policyStatus
            // true.
            KeyReport tetheringAllowReport = LogHelper.createReport(0);
            String apiTitle4 = ReportManager.getInstance().getTitleForApiKey("doRestrictionTetheringAllow");
            // Starts at 0 so that idle or unmatched operations count as success in the aggregate
            // below. Only revoke and apply can change it.
            int tethering_status = 0;
            switch (doRestrictionTethering.ordinal()) {
                case 2:
                    AppLog.logWithDetail(TAG, "setTethering", "idle");
                    tetheringAllowReport = this.categoryReport.getKeyReport("doRestrictionTetheringAllow");
                    break;
                case 3:
                    AppLog.logWithDetail(TAG, "setTethering", "revoke");
                    tethering_status = this.mdmUtils.setTethering(true);
                    LogHelper.logWithValue("Revoke status -> ", tethering_status, TAG);
                    if (tethering_status != 0) {
                        // The failure message is built with formatBracketed from the API title,
                        // code 0 and the error name, instead of through reportFailure as the
                        // simple keys are.
                        tetheringAllowReport.setMessage(ProfileParserUtils.formatBracketed(apiTitle4, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(tethering_status))));
                        break;
                    } else {
                        tetheringAllowReport.setPolicyStatus(true);
                        break;
                    }
                case 1:
                    AppLog.logWithDetail(TAG, "setTethering", "apply");
                    int tethering_status2 = this.mdmUtils.setTethering(this.restrictionPolicy.isAllowTethering());
                    // Copied out of the case scope so the aggregate check after the switch sees
                    // the apply result too.
                    tethering_status = tethering_status2;
                    if (tethering_status2 != 0) {
                        AppLog.logWithDetail(TAG, "setTethering", "failed");
                        tetheringAllowReport.setMessage(ProfileParserUtils.formatBracketed(apiTitle4, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(tethering_status2))));
                        break;
                    } else {
                        tetheringAllowReport.setPolicyStatus(true);
                        break;
                    }
            }
            // The master report must be stored before the failure message is read back from
            // categoryReport a few lines down. Reversing the order would read a stale or missing
            // report.
            if (tetheringAllowReport != null) {
                this.categoryReport.setKeyReport("doRestrictionTetheringAllow", tetheringAllowReport);
            }
            String messages = "";
            // The AND with true has no effect: the flag is simply whether the master tethering
            // call returned 0.
            boolean isTetheringSuccess = true & (tethering_status == 0);
            if (!isTetheringSuccess) {
                // Collects failure text in order (master, Wi-Fi, Bluetooth, USB). Each later
                // failure is appended to the text gathered so far.
                messages = LogHelper.newBuilder("").append(this.categoryReport.getKeyReport("doRestrictionTetheringAllow").getMessage()).toString();
            }
            boolean tetheringEnabled;
            // Read after setTethering has run above, so the per-transport calls depend on the
            // tethering state at this point in the run.
            try {
                tetheringEnabled = this.mdmUtils.restrictionPolicy.isTetheringEnabled();
            } catch (Throwable e) {
                AppLog.errorWithException("RestrictionPolicyMDMUtils", e.getMessage(), e);
                // If the query throws anything, tethering is assumed enabled, so the transport
                // calls are still attempted rather than silently skipped.
                tetheringEnabled = true;
            }
            // When tethering is reported disabled, the three transport blocks are skipped
            // entirely. Their reports are left as they were, and only the master result feeds the
            // summary.
            if (tetheringEnabled) {
                KPUConstants.OPERATION doRestrictionTetheringAllowWifi = this.operations.get("doRestrictionTetheringAllowWifi");
                KeyReport tetheringAllowWifiReport = LogHelper.createReport(0);
                String apiTitle5 = ReportManager.getInstance().getTitleForApiKey("doRestrictionTetheringAllowWifi");
                int wifi_status = 0;
                // Wi-Fi tethering follows the master's pattern: revoke passes true, apply passes
                // isAllowWifiTethering().
                switch (doRestrictionTetheringAllowWifi.ordinal()) {
                    case 2:
                        AppLog.logWithDetail(TAG, "setWifiTethering", "idle");
                        tetheringAllowWifiReport = this.categoryReport.getKeyReport("doRestrictionTetheringAllowWifi");
                        break;
                    case 3:
                        AppLog.logWithDetail(TAG, "setWifiTethering", "revoke");
                        wifi_status = this.mdmUtils.setWifiTethering(true);
                        LogHelper.logWithValue("Revoke status -> ", wifi_status, TAG);
                        if (wifi_status != 0) {
                            tetheringAllowWifiReport.setMessage(ProfileParserUtils.formatBracketed(apiTitle5, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(wifi_status))));
                            break;
                        } else {
                            tetheringAllowWifiReport.setPolicyStatus(true);
                            break;
                        }
                    case 1:
                        AppLog.logWithDetail(TAG, "setWifiTethering", "apply");
                        int wifi_status2 = this.mdmUtils.setWifiTethering(this.restrictionPolicy.isAllowWifiTethering());
                        wifi_status = wifi_status2;
                        if (wifi_status2 != 0) {
                            AppLog.logWithDetail(TAG, "setWifiTethering", "failed");
                            tetheringAllowWifiReport.setMessage(ProfileParserUtils.formatBracketed(apiTitle5, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(wifi_status2))));
                            break;
                        } else {
                            tetheringAllowWifiReport.setPolicyStatus(true);
                            break;
                        }
                }
                if (tetheringAllowWifiReport != null) {
                    this.categoryReport.setKeyReport("doRestrictionTetheringAllowWifi", tetheringAllowWifiReport);
                }
                // The flag accumulates with &=. Example: the master returns 0, Wi-Fi returns a
                // nonzero code, and Bluetooth and USB return 0, so the flag ends false and
                // messages holds just the Wi-Fi text.
                isTetheringSuccess &= wifi_status == 0;
                if (wifi_status != 0) {
                    // Reads the message back from the report just stored, which is why
                    // setKeyReport precedes this line.
                    messages = LogHelper.newBuilder(messages).append(this.categoryReport.getKeyReport("doRestrictionTetheringAllowWifi").getMessage()).toString();
                }
                KPUConstants.OPERATION doRestrictionTetheringAllowBt = this.operations.get("doRestrictionTetheringAllowBt");
                KeyReport tetheringAllowBluetoothReport = LogHelper.createReport(0);
                String apiTitle6 = ReportManager.getInstance().getTitleForApiKey("doRestrictionTetheringAllowBt");
                int bluetooth_status = 0;
                // Bluetooth tethering uses setBluetoothTethering with isAllowBluetoothTethering()
                // on apply, and feeds the same accumulator and message chain.
                switch (doRestrictionTetheringAllowBt.ordinal()) {
                    case 2:
                        AppLog.logWithDetail(TAG, "setBluetoothTethering", "idle");
                        tetheringAllowBluetoothReport = this.categoryReport.getKeyReport("doRestrictionTetheringAllowBt");
                        break;
                    case 3:
                        AppLog.logWithDetail(TAG, "setBluetoothTethering", "revoke");
                        bluetooth_status = this.mdmUtils.setBluetoothTethering(true);
                        LogHelper.logWithValue("Revoke status -> ", bluetooth_status, TAG);
                        if (bluetooth_status != 0) {
                            tetheringAllowBluetoothReport.setMessage(ProfileParserUtils.formatBracketed(apiTitle6, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(bluetooth_status))));
                            break;
                        } else {
                            tetheringAllowBluetoothReport.setPolicyStatus(true);
                            break;
                        }
                    case 1:
                        AppLog.logWithDetail(TAG, "setBluetoothTethering", "apply");
                        int bluetooth_status2 = this.mdmUtils.setBluetoothTethering(this.restrictionPolicy.isAllowBluetoothTethering());
                        bluetooth_status = bluetooth_status2;
                        if (bluetooth_status2 != 0) {
                            AppLog.logWithDetail(TAG, "setBluetoothTethering", "failed");
                            tetheringAllowBluetoothReport.setMessage(ProfileParserUtils.formatBracketed(apiTitle6, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(bluetooth_status2))));
                            break;
                        } else {
                            tetheringAllowBluetoothReport.setPolicyStatus(true);
                            break;
                        }
                }
                if (tetheringAllowBluetoothReport != null) {
                    this.categoryReport.setKeyReport("doRestrictionTetheringAllowBt", tetheringAllowBluetoothReport);
                }
                isTetheringSuccess &= bluetooth_status == 0;
                if (bluetooth_status != 0) {
                    messages = LogHelper.newBuilder(messages).append(this.categoryReport.getKeyReport("doRestrictionTetheringAllowBt").getMessage()).toString();
                }
                KPUConstants.OPERATION doRestrictionTetheringAllowUsb = this.operations.get("doRestrictionTetheringAllowUsb");
                KeyReport tetheringAllowUsbReport = LogHelper.createReport(0);
                String apiTitle7 = ReportManager.getInstance().getTitleForApiKey("doRestrictionTetheringAllowUsb");
                int usb_status = 0;
                // USB tethering is the last transport checked, using setUsbTethering with
                // isAllowUsbTethering() on apply.
                switch (doRestrictionTetheringAllowUsb.ordinal()) {
                    case 2:
                        AppLog.logWithDetail(TAG, "setUsbTethering", "idle");
                        tetheringAllowUsbReport = this.categoryReport.getKeyReport("doRestrictionTetheringAllowUsb");
                        break;
                    case 3:
                        AppLog.logWithDetail(TAG, "setUsbTethering", "revoke");
                        usb_status = this.mdmUtils.setUsbTethering(true);
                        LogHelper.logWithValue("Revoke status -> ", usb_status, TAG);
                        if (usb_status != 0) {
                            tetheringAllowUsbReport.setMessage(ProfileParserUtils.formatBracketed(apiTitle7, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(usb_status))));
                            break;
                        } else {
                            tetheringAllowUsbReport.setPolicyStatus(true);
                            break;
                        }
                    case 1:
                        AppLog.logWithDetail(TAG, "setUsbTethering", "apply");
                        int usb_status2 = this.mdmUtils.setUsbTethering(this.restrictionPolicy.isAllowUsbTethering());
                        usb_status = usb_status2;
                        if (usb_status2 != 0) {
                            AppLog.logWithDetail(TAG, "setUsbTethering", "failed");
                            tetheringAllowUsbReport.setMessage(ProfileParserUtils.formatBracketed(apiTitle7, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(usb_status2))));
                            break;
                        } else {
                            tetheringAllowUsbReport.setPolicyStatus(true);
                            break;
                        }
                }
                if (tetheringAllowUsbReport != null) {
                    this.categoryReport.setKeyReport("doRestrictionTetheringAllowUsb", tetheringAllowUsbReport);
                }
                isTetheringSuccess &= usb_status == 0;
                if (usb_status != 0) {
                    messages = LogHelper.newBuilder(messages).append(this.categoryReport.getKeyReport("doRestrictionTetheringAllowUsb").getMessage()).toString();
                }
            } else {
                // Only logs here. The summary below is then decided by the master tethering result
                // alone.
                AppLog.info(TAG, "allowTethering is false. SKIP to apply tethering related apis");
            }
            // Every tethering call that ran returned 0 (or was idle), so the summary is reported
            // as a plain success.
            if (isTetheringSuccess) {
                reportSuccess(keyReport3, tethering_apiTitle, policyTitle4, 0, null);
            } else {
                // Any tethering sub-failure marks the whole applier as POLICY_FAILURE, and the
                // summary gets report status 2 with a conditional-success message that embeds the
                // collected failure text.
                this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                keyReport3.setReportStatus(2);
                LogHelper.reportConditionalSuccess(resources2, R.string.policy_conditional_success, new Object[]{tethering_apiTitle, policyTitle4}, 0, messages, keyReport3);
            }
            // Stored unconditionally, unlike the per-key reports, because keyReport3 is always a
            // freshly created object.
            this.categoryReport.setKeyReport("doRestrictionTethering", keyReport3);
            // VPN uses allowVpn: revoke passes true, and apply passes isAllowVPN().
            KPUConstants.OPERATION vpnOperation = this.operations.get("doRestrictionVPN");
            KeyReport vpnKeyReport = new KeyReport();
            Resources vpnResources = DeviceInfo.getContext().getResources();
            String apiTitle8 = ReportManager.getInstance().getTitleForApiKey("doRestrictionVPN");
            String policyTitle5 = vpnResources.getString(R.string.device_policies_title);
            switch (vpnOperation.ordinal()) {
                case 2:
                    AppLog.logWithDetail(TAG, "allowVpn", "idle");
                    vpnKeyReport = this.categoryReport.getKeyReport("doRestrictionVPN");
                    break;
                case 3:
                    AppLog.logWithDetail(TAG, "allowVpn", "revoke");
                    int status7 = this.mdmUtils.allowVpn(true);
                    LogHelper.logWithValue("Revoke status -> ", status7, TAG);
                    if (status7 != 0) {
                        reportFailure(vpnKeyReport, apiTitle8, policyTitle5, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status7)));
                        break;
                    } else {
                        reportSuccess(vpnKeyReport, apiTitle8, policyTitle5, 0, null);
                        break;
                    }
                case 1:
                    AppLog.logWithDetail(TAG, "allowVpn", "apply");
                    int status8 = this.mdmUtils.allowVpn(this.restrictionPolicy.isAllowVPN());
                    if (status8 != 0) {
                        AppLog.logWithDetail(TAG, "allowVpn", "failed");
                        reportFailure(vpnKeyReport, apiTitle8, policyTitle5, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status8)));
                        break;
                    } else {
                        reportSuccess(vpnKeyReport, apiTitle8, policyTitle5, 0, null);
                        break;
                    }
            }
            if (vpnKeyReport != null) {
                this.categoryReport.setKeyReport("doRestrictionVPN", vpnKeyReport);
            }
            // Android Beam is only called below Knox API level 35. At 35 or above, both revoke and
            // apply report the key as unsupported instead.
            KPUConstants.OPERATION beamOperation = this.operations.get("doRestrictionAndroidBeam");
            KeyReport beamKeyReport = new KeyReport();
            Resources beamResources = DeviceInfo.getContext().getResources();
            String apiTitle9 = ReportManager.getInstance().getTitleForApiKey("doRestrictionAndroidBeam");
            String policyTitle6 = beamResources.getString(R.string.device_policies_title);
            switch (beamOperation.ordinal()) {
                case 2:
                    AppLog.logWithDetail(TAG, "allowAndroidBeam", "idle");
                    beamKeyReport = this.categoryReport.getKeyReport("doRestrictionAndroidBeam");
                    break;
                case 3:
                    AppLog.logWithDetail(TAG, "allowAndroidBeam", "revoke");
                    // The level is checked inside the case, so idle still reuses the existing
                    // report even on levels where the API is unsupported.
                    if (EnterpriseDeviceManager.getAPILevel() < 35) {
                        int status9 = this.mdmUtils.allowAndroidBeam(true);
                        LogHelper.logWithValue("Revoke status -> ", status9, TAG);
                        if (status9 == 0) {
                            reportSuccess(beamKeyReport, apiTitle9, policyTitle6, 0, null);
                            break;
                        } else {
                            reportFailure(beamKeyReport, apiTitle9, policyTitle6, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status9)));
                            break;
                        }
                    } else {
                        AppLog.logWithDetail(TAG, "allowAndroidBeam", "API not supported by current Knox sdk version");
                        // Error code 14001 is paired with the message about the Knox version not
                        // supporting this API, formatted with the API title.
                        reportUnsupported(beamKeyReport, apiTitle9, policyTitle6, 14001, beamResources.getString(R.string.error_policy_mode_knox_version_not_supported, apiTitle9));
                        break;
                    }
                case 1:
                    AppLog.logWithDetail(TAG, "allowAndroidBeam", "apply");
                    if (EnterpriseDeviceManager.getAPILevel() < 35) {
                        int status10 = this.mdmUtils.allowAndroidBeam(this.restrictionPolicy.isAllowAndroidBeam());
                        if (status10 == 0) {
                            reportSuccess(beamKeyReport, apiTitle9, policyTitle6, 0, null);
                            break;
                        } else {
                            reportFailure(beamKeyReport, apiTitle9, policyTitle6, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status10)));
                            break;
                        }
                    } else {
                        AppLog.logWithDetail(TAG, "allowAndroidBeam", "API not supported by current Knox sdk version");
                        reportUnsupported(beamKeyReport, apiTitle9, policyTitle6, 14001, beamResources.getString(R.string.error_policy_mode_knox_version_not_supported, apiTitle9));
                        break;
                    }
            }
            if (beamKeyReport != null) {
                this.categoryReport.setKeyReport("doRestrictionAndroidBeam", beamKeyReport);
            }
            // UWB needs Knox API level 33 or higher and the device UWB feature flag. The two
            // unsupported causes get distinct codes: 14001 for the API level, 15008 for the
            // device.
            KPUConstants.OPERATION uwbOperation = this.operations.get("doRestrictionUWB");
            KeyReport uwbKeyReport = new KeyReport();
            Resources uwbResources = DeviceInfo.getContext().getResources();
            String apiTitle10 = ReportManager.getInstance().getTitleForApiKey("doRestrictionUWB");
            String policyTitle7 = uwbResources.getString(R.string.device_policies_title);
            switch (uwbOperation.ordinal()) {
                case 2:
                    AppLog.logWithDetail(TAG, "allowUWB", "idle");
                    uwbKeyReport = this.categoryReport.getKeyReport("doRestrictionUWB");
                    break;
                case 3:
                    AppLog.logWithDetail(TAG, "allowUWB", "revoke");
                    // && short-circuits, so hasUwbFeature is not queried when the API level is
                    // below 33.
                    boolean supported = EnterpriseDeviceManager.getAPILevel() >= 33 && hasUwbFeature();
                    if (supported) {
                        int status11 = this.mdmUtils.allowUwb(true);
                        if (status11 != 0) {
                            reportFailure(uwbKeyReport, apiTitle10, policyTitle7, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status11)));
                            break;
                        } else {
                            reportSuccess(uwbKeyReport, apiTitle10, policyTitle7, 0, null);
                            break;
                        }
                    } else {
                        // Re-checks the level to tell the two causes apart. Example: level 32
                        // gives 14001; level 34 without the feature gives 15008.
                        if (EnterpriseDeviceManager.getAPILevel() < 33) {
                            AppLog.logWithDetail(TAG, "allowUWB", "API not supported by current Knox sdk version");
                            reportUnsupported(uwbKeyReport, apiTitle10, policyTitle7, 14001, uwbResources.getString(R.string.error_policy_mode_knox_version_not_supported, apiTitle10));
                        } else {
                            AppLog.logWithDetail(TAG, "allowUWB", "API not supported by current device");
                            reportUnsupported(uwbKeyReport, apiTitle10, policyTitle7, 15008, uwbResources.getString(R.string.device_not_support_uwb));
                        }
                        break;
                    }
                case 1:
                    AppLog.logWithDetail(TAG, "allowUWB", "apply");
                    boolean supported2 = EnterpriseDeviceManager.getAPILevel() >= 33 && hasUwbFeature();
                    if (supported2) {
                        // Apply passes isAllowUwb(). A nonzero result is reported through
                        // reportFailure with its errorNames text, like the other simple keys.
                        int status12 = this.mdmUtils.allowUwb(this.restrictionPolicy.isAllowUwb());
                        if (status12 != 0) {
                            AppLog.logWithDetail(TAG, "allowUWB", "failed");
                            reportFailure(uwbKeyReport, apiTitle10, policyTitle7, 0, RestrictionPolicyMdmUtils.errorNames.get(Integer.valueOf(status12)));
                            break;
                        } else {
                            reportSuccess(uwbKeyReport, apiTitle10, policyTitle7, 0, null);
                            break;
                        }
                    } else {
                        if (EnterpriseDeviceManager.getAPILevel() < 33) {
                            AppLog.logWithDetail(TAG, "allowUWB", "API not supported by current Knox sdk version");
                            reportUnsupported(uwbKeyReport, apiTitle10, policyTitle7, 14001, uwbResources.getString(R.string.error_policy_mode_knox_version_not_supported, apiTitle10));
                        } else {
                            AppLog.logWithDetail(TAG, "allowUWB", "API not supported by current device");
                            reportUnsupported(uwbKeyReport, apiTitle10, policyTitle7, 15008, uwbResources.getString(R.string.device_not_support_uwb));
                        }
                        break;
                    }
            }
            // The same null guard as the other simple keys. An idle operation with no earlier UWB
            // report leaves the key unset.
            if (uwbKeyReport != null) {
                this.categoryReport.setKeyReport("doRestrictionUWB", uwbKeyReport);
            }
        }
    }

    /**
     * Marks an API that cannot run here as handled, not failed: policyStatus is true and
     * reportStatus is 1. The message wraps the localized "not supported" text (API and policy
     * titles) together with the given code and error message.
     */
    public void reportUnsupported(KeyReport keyReport, String apiTitle, String policyTitle, int errorCode, String errorMessage) {
        String report = DeviceInfo.getContext().getResources().getString(R.string.policy_not_support, apiTitle, policyTitle);
        keyReport.setPolicyStatus(true);
        keyReport.setReportStatus(1);
        // formatBracketed combines the base text, the numeric code and the detail, the same helper
        // the tethering failures use with code 0.
        keyReport.setMessage(ProfileParserUtils.formatBracketed(report, errorCode, errorMessage));
    }

    /**
     * Asks the platform PackageManager whether the "samsung.hardware.uwb" system feature is
     * present.
     */
    public final boolean hasUwbFeature() {
        try {
            PackageManager packageManager = DeviceInfo.getContext().getPackageManager();
            if (packageManager.hasSystemFeature("samsung.hardware.uwb")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
            return false;
        }
    }
}
