/*
 * Applies the preferred network type bitmask from a NetworkModePolicy and records the outcome in
 * the category report. onResult takes the primary and secondary owner policies, passes them to
 * generateDecisionMapping and clears any permission error left by an earlier run.
 * setPolicyTargetMode registers the API key only in DO or WPCOD mode. onFinish then reads the
 * operation chosen for that key and checks permissions, SDK level, model and sales code. It sets
 * the bitmask on TelephonyManager through reflection and saves the report, relying on the state
 * that onResult and setPolicyTargetMode stored.
 */
package app.policy.networkmode;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SemSystemProperties;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;

import app.util.LogHelper;

import com.samsung.android.feature.SemCscFeature;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NetworkModePolicy;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.regex.Pattern;

public class NetworkModePolicyApplier extends BasePolicyApplier {
    /**
     * The pattern may match anywhere in the model string. For example, "XX-G990U" matches, while
     * "XX-G990B" and "XX-G98U" do not.
     */
    public static final Pattern MODEL_PATTERN = Pattern.compile("G99\\d[U]");
    public NetworkModeErrors utils;
    /**
     * Set from the primary owner policy in onResult; onFinish reads its bitmask when the operation
     * is an apply.
     */
    public NetworkModePolicy policy;
    /**
     * Set from the secondary owner policy; in this class it only feeds generateDecisionMapping.
     */
    public NetworkModePolicy secondaryPolicy;

    public NetworkModePolicyApplier() {
        this.policy = null;
        this.secondaryPolicy = null;
        // onResult and the permission branch of onFinish both rely on this key.
        this.categoryName = "NETWORK_MODE_CATEGORY";
        this.initializeReport();
    }

    @Override
    public void onResult(Object generalInfo, Object secondaryInfo) {
        AppLog.info("NetworkModePolicyApplier", "@setPolicyData");
        this.policy = null;
        this.secondaryPolicy = null;
        // Either owner policy may be absent, and a null argument leaves the matching field null
        // when the decision mapping runs.
        if (generalInfo != null) {
            this.policy = ((BaseOwnerPolicy)generalInfo).getNetworkModePolicy();
        }

        if (secondaryInfo != null) {
            this.secondaryPolicy = ((BaseOwnerPolicy)secondaryInfo).getNetworkModePolicy();
        }

        this.generateDecisionMapping(this.policy, this.secondaryPolicy, this.categoryReport);
        // A report under doDevControlsNetworkMode is written only by the failed-permission branch
        // of onFinish. Removing it and saving at once keeps that stale error out of the stored
        // report.
        if (this.categoryReport.getKeyReport("doDevControlsNetworkMode") != null) {
            this.categoryReport.removeKeyFromReport("doDevControlsNetworkMode");
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }

        AppLog.info("NetworkModePolicyApplier", "@setPolicyData - set");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        // Outside DO or WPCOD mode the key is not registered, and onFinish skips the apply as
        // well. In that mode only the permission result and the save take place.
        if (this.isDoOrWpcodMode()) {
            this.apiNames.add("doDevControlsNetworkModeType");
        }

    }

    @Override
    public void onFinish() {
        AppLog.info("NetworkModePolicyApplier", "@apply");
        // Created on the first onFinish and kept for later runs.
        if (this.utils == null) {
            this.utils = new NetworkModeErrors();
        }

        String resultMessage = "";
        if (this.checkOwnerPermissions()) {
            if (this.isDoOrWpcodMode()) {
                KPUConstants.OPERATION operationNetworkModeType = this.operations.get("doDevControlsNetworkModeType");
                KeyReport networkModeKeyReport = new KeyReport();
                Resources resources = DeviceInfo.getContext().getResources();
                String title = ReportManager.getInstance().getTitleForApiKey("doDevControlsNetworkModeType");
                String policiesFeatureTitle = resources.getString(R.string.device_policies_title);
                // The ordinal picks the path: 1 applies the policy, and 2 keeps the previous key
                // report. 3 re-stores the previous report without any telephony call. Any other
                // ordinal leaves the fresh empty report, which the code below still stores.
                switch (operationNetworkModeType.ordinal()) {
                    case 1:
                        AppLog.info("NetworkModePolicyApplier", "@setNetworkModeType - applying...");
                        boolean isDeviceSupportedNetworkMode = false;
                        // The model is checked only on SDK 30 or later; below that the device is
                        // always treated as not supported.
                        if (Build.VERSION.SDK_INT >= 30) {
                            isDeviceSupportedNetworkMode = MODEL_PATTERN.matcher(DeviceInfo.getModel()).find();
                        }

                        if (isDeviceSupportedNetworkMode) {
                            boolean cscTMmatched = false;
                            String cscName = "";

                            try {
                                // ro.csc.sales_code is read first, and ril.sales_code only when it
                                // is empty. A thrown error leaves cscName as the empty string,
                                // which matches none of the codes below.
                                cscName = SemSystemProperties.get("ro.csc.sales_code");
                                if (TextUtils.isEmpty(cscName)) {
                                    cscName = SemSystemProperties.get("ril.sales_code");
                                }
                            } catch (Throwable e) {
                                AppLog.errorWithException("Utils", e.getMessage(), e);
                            }

                            // Sales codes TMB, TMK and ASR go straight on to the apply; any other
                            // code falls through to the XAA-plus-US check.
                            cscTMmatched = "TMB".equals(cscName) || "TMK".equals(cscName) || "ASR".equals(cscName);
                            if (!cscTMmatched) {
                                boolean cscXAAUSmatched = false;
                                cscName = "";
                                String countryIsoName = "";

                                // The sales code is read again, together with CountryISO. If
                                // either read throws, the affected value stays empty and the check
                                // below fails.
                                try {
                                    cscName = SemSystemProperties.get("ro.csc.sales_code");
                                    if (TextUtils.isEmpty(cscName)) {
                                        cscName = SemSystemProperties.get("ril.sales_code");
                                    }

                                    countryIsoName = SemCscFeature.getInstance().getString("CountryISO");
                                } catch (Throwable e) {
                                    AppLog.errorWithException("Utils", e.getMessage(), e);
                                }

                                // Both parts must hold; for example, sales code XAA with
                                // CountryISO "CA" is still rejected.
                                cscXAAUSmatched = "XAA".equals(cscName) && "US".equals(countryIsoName);
                                if (!cscXAAUSmatched) {
                                    // An unsupported device is reported with status 1, and
                                    // this.status is left unchanged, so it is not counted as a
                                    // policy failure. The break leaves the switch, so the message
                                    // set here is the one that gets stored.
                                    LogHelper.logAndSetReportStatus("NetworkModePolicyApplier", "@setNetworkModeType - Feature not supported by this device", networkModeKeyReport, 1, true);
                                    resultMessage = resources.getString(R.string.policy_not_support, title, policiesFeatureTitle);
                                    resultMessage = ProfileParserUtils.formatBracketed(resultMessage, 0, null);
                                    networkModeKeyReport.setMessage(resultMessage);
                                    break;
                                }
                            }

                            // errorOccurred starts at -1, so a zero bitmask skips the call and is
                            // reported as a failure. With the map in NetworkModeErrors, its reason
                            // then reads ERROR_INVALID_INPUT.
                            long bitmask = this.policy.getNetworkModeType();
                            int errorOccurred = -1;
                            if (bitmask != 0L) {
                                AppLog.info("NetworkModePolicyMDMUtils", "@setNetworkModeType : " + bitmask);
                                try {
                                    // The preferred network type bitmask is set and read back through reflection
                                    Class<?> telephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
                                    Object telephonyManager = telephonyManagerClass.getConstructor(Context.class).newInstance(DeviceInfo.getContext());
                                    telephonyManagerClass.getMethod("setPreferredNetworkTypeBitmask", long.class).invoke(telephonyManager, bitmask);
                                    // Reading the value back confirms that the write took effect.
                                    // A different value, such as writing 5 and reading back 3,
                                    // counts as failure code -1.
                                    long currentBitmask = (Long) telephonyManagerClass.getMethod("getPreferredNetworkTypeBitmask").invoke(telephonyManager);
                                    if (bitmask == currentBitmask) {
                                        errorOccurred = 0;
                                    } else {
                                        AppLog.error("NetworkModePolicyMDMUtils", "Bitmask is not updated - " + currentBitmask);
                                        errorOccurred = -1;
                                    }
                                } catch (Throwable e) {
                                    AppLog.errorWithException("NetworkModePolicyMDMUtils", e.getMessage(), e);
                                    // Any throw gives -2, including a missing class, constructor
                                    // or method, and the map names that code ERROR_UNKNOWN.
                                    errorOccurred = -2;
                                }
                            }

                            // Only code 0 is a success. A failure marks the whole category as
                            // POLICY_FAILURE and adds the mapped code name in brackets to the
                            // message.
                            if (errorOccurred == 0) {
                                networkModeKeyReport.setReportStatus(1);
                                networkModeKeyReport.setPolicyStatus(true);
                                resultMessage = resources.getString(R.string.policy_success, title, policiesFeatureTitle);
                                resultMessage = ProfileParserUtils.formatBracketed(resultMessage, 0, null);
                            } else {
                                AppLog.info("NetworkModePolicyApplier", "@setNetworkModeType - failed");
                                networkModeKeyReport.setReportStatus(2);
                                this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                resultMessage = resources.getString(R.string.policy_failure, title, policiesFeatureTitle);
                                resultMessage = ProfileParserUtils.formatBracketed(resultMessage, 0, NetworkModeErrors.errorMessages.get(errorOccurred));
                            }
                        } else {
                            LogHelper.logAndSetReportStatus("NetworkModePolicyApplier", "@setNetworkModeType - Feature not supported by this device", networkModeKeyReport, 1, true);
                            resultMessage = resources.getString(R.string.policy_not_support, title, policiesFeatureTitle);
                            resultMessage = ProfileParserUtils.formatBracketed(resultMessage, 0, null);
                        }

                        networkModeKeyReport.setMessage(resultMessage);
                        break;
                    case 2:
                        AppLog.info("NetworkModePolicyApplier", "@setNetworkModeType - do nothing");
                        // Do nothing reuses the report saved earlier under the same key. If there
                        // is none, the null check below leaves the category report untouched.
                        networkModeKeyReport = this.categoryReport.getKeyReport("doDevControlsNetworkModeType");
                        break;
                    case 3:
                        AppLog.info("NetworkModePolicyApplier", "@setNetworkModeType - revoking...");
                        networkModeKeyReport = this.categoryReport.getKeyReport("doDevControlsNetworkModeType");
                }

                if (networkModeKeyReport != null) {
                    this.categoryReport.setKeyReport("doDevControlsNetworkModeType", networkModeKeyReport);
                }
            }
        } else {
            // Without owner permissions no network call is attempted. The error report carries
            // code 13009 and an empty permission name argument.
            AppLog.info("NetworkModePolicyApplier", "@apply - not enough permissions");
            KeyReport keyReport = new KeyReport();
            keyReport.setReportStatus(2);
            Resources resources = DeviceInfo.getContext().getResources();
            this.status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String missingPermissionMessage = resources.getString(R.string.error_missing_permission);
            LogHelper.setErrorReport(resources, R.string.error_missing_permission_key, new Object[]{""}, missingPermissionMessage, 13009, keyReport);
            // This uses a different key from the one applied above; onResult removes it on
            // the next run.
            this.categoryReport.setKeyReport("doDevControlsNetworkMode", keyReport);
        }

        // Saved on every path, including modes where nothing was applied.
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
    }
}
