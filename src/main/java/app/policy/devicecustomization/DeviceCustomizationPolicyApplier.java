/*
 * Applies a device-customization policy through the enterprise device manager and records one key
 * report per setting, plus a category summary. onResult loads the current and previous
 * DeviceCustomizationPolicy and passes them to generateDecisionMapping. hasChanges can turn some
 * IDLE keys back into APPLY, so that results which were unsupported earlier are tried again.
 * onFinish then walks every key in a fixed order and branches on each key's operation, writing the
 * key's KeyReport into categoryReport and possibly updating the shared status, applied and
 * failureMessage fields. It folds those fields into the closing doDeviceCustomizationIsControlled
 * entry and saves the category; the three helper methods it calls rely on the mdmUtils instance
 * onFinish creates first.
 */
package app.policy.devicecustomization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.util.LogHelper;
import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.AudioVolume;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceName;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.QuickPanelItems;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This applies the device customization category: keyboard, quick panel, battery protection, app
 * suggestion, settings config items, audio volumes, lock-screen shortcuts and device name. Each
 * key follows its operation in operations (IDLE, APPLY or REVOKE) and gets its own key report,
 * and the results are combined into one category report.
 */
public class DeviceCustomizationPolicyApplier extends BasePolicyApplier
{
    private static final String TAG = "DeviceCustomizationPolicyApplier";

    /**
     * Current policy, replaced on every onResult call and null when no current policy was passed
     * in. The APPLY branches dereference it and the objects it returns, so an APPLY operation
     * needs onResult to have received a current policy.
     */
    public DeviceCustomizationPolicy   policy              = null;
    /**
     * Policy that was in force before the current one, also set by onResult. APPLY paths pass its
     * items as the baseline to compare against. The lock-screen step uses its presence to decide
     * whether the device defaults must be stored first. The tooltip and settings REVOKE paths read
     * their items from it.
     */
    public DeviceCustomizationPolicy   previousPolicy      = null;
    /**
     * Set to true by IDLE branches and by any step whose result succeeded or was tolerated. At the
     * end of onFinish it decides whether a POLICY_FAILURE category is reported as conditional
     * success (report status 1) or as failure (report status 2).
     */
    public boolean                     applied             = false;
    /**
     * Running text of per-key failures and not-supported notes, built with += and with the
     * LogHelper append helpers. It is passed as the detail of the closing category message whether
     * the category succeeded or failed, so notes from tolerated steps also reach a successful
     * summary.
     */
    public String                      failureMessage      = "";
    /**
     * Wrapper around the MDM calls, built with the current targetMode at the start of onFinish
     * and, for the keyboard-switch retry, in hasChanges. Its systemManager is also called directly
     * for keyboard modes and audio volumes.
     */
    public DeviceCustomizationMdmUtils mdmUtils;

    /**
     * Names the category under which the report is saved, prepares categoryReport through
     * initializeReport, and adds the one permission this category needs to requiredPermissions.
     * The permission-failure report in onFinish names the same permission string.
     */
    public DeviceCustomizationPolicyApplier()
    {
        this.categoryName = "DEV_CUSTOM_CATEGORY";
        initializeReport();
        this.requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
    }

    /**
     * Stores the mode that DeviceCustomizationMdmUtils is built with and that applyDeviceName and
     * hasChanges test for the WPCOD and DO policy modes, then registers the eleven API keys of
     * this category.
     */
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE mode)
    {
        this.targetMode = mode;
        // Each name added here is an API key whose operation is looked up in operations by
        // that exact string in onFinish and hasChanges.
        apiNames.add("profileDeviceKeyboardPredictiveText");
        apiNames.add("profileDeviceKeyboardSettings");
        apiNames.add("profileDeviceKeyboardToolbar");
        apiNames.add("profileDeviceQPItems");
        apiNames.add("profileDeviceQPEditing");
        apiNames.add("profileDeviceBatteryProtection");
        apiNames.add("profileDeviceAppSuggestion");
        apiNames.add("profileDeviceSettingsConfigItems");
        apiNames.add("profileDeviceAudioVolumes");
        apiNames.add("profileDeviceLockscreenShortcuts");
        apiNames.add("profileDeviceName");
    }

    /**
     * Runs every key in a fixed order: keyboard modes, keyboard toolbar, quick panel items, quick
     * panel editing, battery protection, app suggestion, settings config items, audio volumes,
     * lock-screen shortcuts, device name, and finally the category summary. When
     * checkOwnerPermissions fails, none of these run and only a permission-failure entry is saved.
     */
    @Override
    public void onFinish()
    {
        // Created before anything else because the inline steps and the three helper methods
        // called below all go through this instance.
        mdmUtils = new DeviceCustomizationMdmUtils(targetMode);

        // Summary entry that is filled at the end of either branch. On the permission path it is
        // stored under doDeviceCustomizationControls; otherwise it is stored under
        // doDeviceCustomizationIsControlled.
        KeyReport categoryIsEnabled = LogHelper.createReport(TAG, "@apply");
        Resources resources = DeviceInfo.getContext().getResources();
        String policyTitle = resources.getString(R.string.device_policies_title);
        if(this.checkOwnerPermissions())
        {
            // Title of the whole category, used only in the closing success, conditional-success
            // or failure message.
            String categoryTitle = ReportManager.getInstance().getTitleForApiKey("doDeviceCustomizationIsControlled");
            // keyboard predictive & setting
                boolean keyboardPredictiveText = false;
                boolean keyboardSettings = false;
                boolean isKeyboardPredictiveText = true;
                boolean isKeyboardSetting = true;
                // Switching on an enum value throws NullPointerException when the value is null,
                // so every key read from operations in this method must have an entry there.
                switch (operations.get("profileDeviceKeyboardPredictiveText"))
                {
                    case IDLE:
                    {
                        // do nothing. no overwrite from previous report
                        AppLog.info(TAG, "@applyPredictiveText - do nothing");
                        keyboardPredictiveText = policy.getKeyboardPredictiveText();
                        applied = true;
                        isKeyboardPredictiveText = false;
                        break;
                    }
                    case APPLY:
                    {
                        keyboardPredictiveText = policy.getKeyboardPredictiveText();
                        break;
                    }
                    case REVOKE:
                    {
                        break;
                    }
                    default:
                    {
                        isKeyboardPredictiveText = false;
                        break;
                    }
                }
                switch (operations.get("profileDeviceKeyboardSettings"))
                {
                    case IDLE:
                    {
                        // do nothing. no overwrite from previous report
                        AppLog.info(TAG, "@applySettings - do nothing");
                        keyboardSettings = policy.getKeyboardSettings();
                        applied = true;
                        isKeyboardSetting = false;
                        break;
                    }
                    case APPLY:
                    {
                        keyboardSettings = policy.getKeyboardSettings();
                        break;
                    }
                    case REVOKE:
                    {
                        break;
                    }
                    default:
                    {
                        isKeyboardSetting = false;
                        break;
                    }
                }

                // Runs when at least one keyboard key is APPLY or REVOKE. When both are IDLE the
                // device is not touched and the stored reports for both keys stay as they were.
                if(isKeyboardPredictiveText || isKeyboardSetting) {
                    AppLog.debug("DeviceCustomizationPolicyMDMUtils", "setKeyboardMode, settingOff:" + keyboardSettings + ", predictiveOff:" + keyboardPredictiveText);
                    // Stays -1 when a setKeyboardMode call throws, so an exception leads into the
                    // failure branch below.
                    int result = -1;
                    try {
                        // Modes sent for each pair of flags: both true sends 1 then 2, only
                        // predictive text sends 0 then 1, only settings sends 0 then 2, and
                        // neither sends 0 alone.
                        if (keyboardSettings && keyboardPredictiveText) {
                            // Both calls are made and the first non-zero return code is kept; it
                            // is compared to 0 and then looked up in errorMessages.
                            result = firstErrorCode(mdmUtils.systemManager.setKeyboardMode(1), mdmUtils.systemManager.setKeyboardMode(2));
                        } else if (!keyboardSettings && keyboardPredictiveText) {
                            result = firstErrorCode(mdmUtils.systemManager.setKeyboardMode(0), mdmUtils.systemManager.setKeyboardMode(1));
                        } else if (keyboardSettings) {
                            result = firstErrorCode(mdmUtils.systemManager.setKeyboardMode(0), mdmUtils.systemManager.setKeyboardMode(2));
                        } else {
                            result = mdmUtils.systemManager.setKeyboardMode(0);
                        }
                    } catch (Throwable e) {
                        AppLog.errorWithException("DeviceCustomizationPolicyMDMUtils", e.getMessage(), e);
                    }
                    // Both key reports are replaced even when one of the keys was IDLE, because a
                    // single call sequence covers both. They are marked successful only when the
                    // combined result is 0.
                    KeyReport predictiveTextReport = LogHelper.newKeyReport(0);
                    KeyReport settingsReport = LogHelper.newKeyReport(0);
                    if (result == 0) {
                        predictiveTextReport.setPolicyStatus(true);
                        settingsReport.setPolicyStatus(true);
                        applied = true;
                    } else {
                        AppLog.info(TAG, "@applyKeyboard policies - failed");
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        String apiTitle = ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboard");
                        // The failure is reported under the profileDeviceKeyboard title rather
                        // than under either key, with the text that
                        // DeviceCustomizationMdmUtils.resultNames holds for the returned code.
                        failureMessage += ProfileParserUtils.formatBracketed(apiTitle, 0, DeviceCustomizationMdmUtils.resultNames.get(result));
                    }

                    categoryReport.setKeyReport("profileDeviceKeyboardPredictiveText", predictiveTextReport);
                    categoryReport.setKeyReport("profileDeviceKeyboardSettings", settingsReport);
                }

            // keyboard tool tip
            KPUConstants.OPERATION keyboardTooltipOp = operations.get("profileDeviceKeyboardToolbar");
            // Fresh report with report status 0. The IDLE branch swaps it for the stored report;
            // the other branches fill it in.
            KeyReport report = new KeyReport();
            report.setReportStatus(0);
            String subPolicyTitle = ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbar");
            Context context = DeviceInfo.getContext();
            resources = context.getResources();
            policyTitle = resources.getString(R.string.device_policies_title);
            // There is no default branch, so an operation other than IDLE, APPLY or REVOKE stores
            // the fresh report with status 0.
            switch (keyboardTooltipOp)
            {
                case IDLE:
                {
                    // do nothing. no overwrite from previous report
                    AppLog.info(TAG, "@applyKeyboardTooltips - do nothing");
                    // The stored report can be null when none was saved earlier for this key. The
                    // null check after the switch then writes nothing.
                    report = categoryReport.getKeyReport("profileDeviceKeyboardToolbar");
                    applied = true;
                    break;
                }
                case APPLY:
                {
                    // Marked successful at the start and reset to false only when the MDM call's
                    // result map has no 0 entry.
                    report.setPolicyStatus(true);
                    // Toolbar tooltips need EnterpriseDeviceManager API level 30 or higher. Below
                    // that, the key is counted as applied and gets a not-supported note.
                    if(EnterpriseDeviceManager.getAPILevel() >= 30) {
                        Set<DeviceSettingsConfigItem> tooltipSettings = policy.getKeyboardToolTips();
                        Set<DeviceSettingsConfigItem> previousTooltipSettings = null;
                        if (previousPolicy != null) {
                            previousTooltipSettings = previousPolicy.getKeyboardToolTips();
                        }
                        HashMap<Integer, List<String>> resultMap;
                        // The third argument is true exactly when the new tooltip set is null or
                        // empty. The REVOKE branch passes the same value together with a null set.
                        if (tooltipSettings == null || tooltipSettings.isEmpty()) {
                            resultMap = mdmUtils.applyDeviceSettingsConfigItems(tooltipSettings, previousTooltipSettings, true);
                        } else {
                            resultMap = mdmUtils.applyDeviceSettingsConfigItems(tooltipSettings, previousTooltipSettings, false);
                        }

                        // The result map is keyed by result code, with item names as values. A map
                        // with no 0 key is treated as a failure; any 0 entry counts as success,
                        // even when other codes are present.
                        if (!resultMap.containsKey(0)) {
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            report.setPolicyStatus(false);
                            String failureMsg = resources.getString(R.string.policy_failure, subPolicyTitle, policyTitle);
                            failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, failureMsg, 0, null);
                        } else {
                            AppLog.info(TAG, "@applyKeyboardTooltips success");
                            applied = true;
                            String successMsg = resources.getString(R.string.policy_success, subPolicyTitle, policyTitle);
                            // unsupported settings still count as success, with a detail note
                            String errorDetail = null;
                            // Entries with code -6 turn a success into a success with a note in
                            // failureMessage, and the same detail goes into the report message.
                            // Other non-zero codes that appear next to 0 are not reported here.
                            if(resultMap.containsKey(-6))
                            {
                                errorDetail = resources.getString(R.string.some_policies_not_support_knox_version);
                                failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, successMsg, 0, errorDetail);
                            }
                            report.setMessage(ProfileParserUtils.formatBracketed(successMsg, 0, errorDetail));
                        }
                    }
                    else
                    {
                        // Below level 30 nothing is sent to the device, yet the key counts as
                        // applied and status is left unchanged.
                        AppLog.info(TAG, "@applyKeyboardTooltips - API not supported by current Knox sdk version");
                        String notSupportMsg = resources.getString(R.string.policy_not_support, subPolicyTitle,policyTitle);
                        failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, subPolicyTitle, 0, notSupportMsg);
                        applied = true;
                        report.setMessage("Policy Not supported");
                    }
                    break;
                }
                case REVOKE:
                {
                    AppLog.info(TAG, "@applyKeyboardTooltips - revoking...");
                    applied = true;
                    report.setPolicyStatus(true);
                    if(EnterpriseDeviceManager.getAPILevel() >= 30) {
                        // Passes a null new set together with the previous tooltips and true, the
                        // same call shape as APPLY with an empty policy. REVOKE therefore needs
                        // onResult to have received a previous policy.
                        Set<DeviceSettingsConfigItem> tooltipSettings = previousPolicy.getKeyboardToolTips();
                        HashMap<Integer, List<String>> resultMap = mdmUtils.applyDeviceSettingsConfigItems(null, tooltipSettings, true);
                        if (resultMap.containsKey(0)) {
                            applied = true;
                            String msg = resources.getString(R.string.policy_success, subPolicyTitle, policyTitle);
                            report.setMessage(msg);
                        } else {
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            report.setPolicyStatus(false);
                            String msg = resources.getString(R.string.policy_failure, subPolicyTitle, policyTitle);
                            report.setMessage(msg);
                            failureMessage += ProfileParserUtils.formatBracketed(msg, 0, null);
                        }
                    }
                    else
                    {
                        // Below level 30 the revoke keeps the policy status set to true above and
                        // only adds a not-supported note; status is not changed.
                        AppLog.info(TAG, "@applyKeyboardTooltips - API not supported by current Knox sdk version");
                        String notSupportMsg = resources.getString(R.string.policy_not_support, subPolicyTitle,policyTitle);
                        report.setMessage("Policy Not supported");
                        failureMessage += ProfileParserUtils.formatBracketed(subPolicyTitle, 0, notSupportMsg);
                    }
                    break;
                }
            }
            // Null only when an IDLE key had no stored report; in that case the key stays absent
            // from categoryReport.
            if (report != null)
            {
                categoryReport.setKeyReport("profileDeviceKeyboardToolbar", report);
            }

            // quick panel items
            {
                // Quick panel items are handled as a set of integer codes. Each policy flag adds
                // or removes its own code on top of the items the device currently reports.
                KPUConstants.OPERATION op = operations.get("profileDeviceQPItems");
                KeyReport qpReport = LogHelper.newKeyReport(0);
                String title = ReportManager.getInstance().getTitleForApiKey("profileDeviceQPItems");
                switch (op)
                {
                    case IDLE:
                    {
                        // do nothing. no overwrite from previous report
                        AppLog.info(TAG, "@applySetQuickPanelItems - do nothing");
                        qpReport = categoryReport.getKeyReport("profileDeviceQPItems");
                        applied = true;
                        break;
                    }
                    case APPLY:
                    {
                        AppLog.info(TAG, "@applySetQuickPanelItems - applying");
                        // start from the current quick panel items
                        HashSet<Integer> items = new HashSet<Integer>(mdmUtils.getQuickPanelItems());

                        QuickPanelItems qp =  policy.getQuickPanelItems();
                        // A missing QuickPanelItems ends the APPLY branch with nothing sent. The
                        // fresh report is still stored, its policy status is never set to true,
                        // and status stays unchanged.
                        if(qp == null)
                        {
                            // nothing to apply
                            break;
                        }
                        // Flag-to-code pairs used here: mAirplaneMode 8, mAlwaysOnDisplay 22,
                        // mAutoRotate 4, mWifi 1, mWifiHotspot 12, mBluetooth 5, mNfc 16, mSync
                        // 17, mLocation 2, mAllShareCast 15 and mDormant 9. Example: a current set
                        // of {1, 5, 9} with only mWifi and mAirplaneMode true becomes {1, 8},
                        // before the codes that depend on API level are handled.
                        if(qp.mAirplaneMode)
                        {
                            items.add(8);
                        } else {
                            items.remove(8);
                        }
                        if (qp.mAlwaysOnDisplay)
                        {
                            items.add(22);
                        }
                        else
                        {
                            items.remove(22);
                        }
                        if (qp.mAutoRotate)
                        {
                            items.add(4);
                        } else {
                            items.remove(4);
                        }
                        if (qp.mWifi)
                        {
                            items.add(1);
                        } else {
                            items.remove(1);
                        }
                        if (qp.mWifiHotspot)
                        {
                            items.add(12);
                        } else {
                            items.remove(12);
                        }
                        if (qp.mBluetooth)
                        {
                            items.add(5);
                        } else {
                            items.remove(5);
                        }
                        if (qp.mNfc)
                        {
                            items.add(16);
                        } else {
                            items.remove(16);
                        }
                        if (qp.mSync)
                        {
                            items.add(17);
                        } else {
                            items.remove(17);
                        }
                        if (qp.mLocation)
                        {
                            items.add(2);
                        } else {
                            items.remove(2);
                        }
                        if (qp.mAllShareCast)
                        {
                            items.add(15);
                        }
                        else
                        {
                            items.remove(15);
                        }
                        if (qp.mDormant)
                        {
                            items.add(9);
                        }
                        else
                        {
                            items.remove(9);
                        }
                        /* Quick panel items Dolby for Knox 3.5 */
                        if (EnterpriseDeviceManager.getAPILevel() >= 31) {
                            // Code 25 follows mDolby only at API level 31 or higher. Below that
                            // the code stays as the device had it, and a not-supported note with
                            // code 14001 is added even when mDolby is false.
                            AppLog.debug(TAG, "@applySetQuickPanelItems - adding quick panel dolby to Knox 3.5 up");
                            if (qp.mDolby)
                            {
                                items.add(25);
                            } else {
                                items.remove(25);
                            }
                        }else{
                            Context context1 = DeviceInfo.getContext();
                            resources = context1.getResources();
                            String notSupportMsg = resources.getString(R.string.policy_not_support_sub, title);
                            failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, notSupportMsg, 14001, "Dolby");
                            AppLog.info(TAG, "@applySetQuickPanelItems - adding quick panel dolby is not support, knox version is low");
                        }
                        // Code 24 follows mDex according to API level. Above 28 it is set
                        // directly. At exactly 28 it is tried and dropped again on -50. Below 28
                        // it stays as the device had it and a not-supported note is added.
                        int result;
                        if(EnterpriseDeviceManager.getAPILevel() > 28)
                        {
                            if (qp.mDex)
                            {
                                items.add(24);
                            } else {
                                items.remove(24);
                            }
                            result = mdmUtils.setQuickPanelItems(new ArrayList<Integer>(items));
                        }
                        else if(EnterpriseDeviceManager.getAPILevel() == 28)
                        {
                            /* Quick panel items DEX for Knox 3.3*/
                            if(qp.mDex)
                            {
                                AppLog.debug(TAG, "@applySetQuickPanelItems - Adding Quick panel dex to Knox 3.3 check");
                                items.add(24);
                                result = mdmUtils.setQuickPanelItems(new ArrayList<Integer>(items));
                                // At level 28 a -50 result is handled as the device lacking code
                                // 24. The set is sent again without 24 and the note is added, so
                                // result holds the outcome of the second attempt.
                                if(result == -50)
                                {
                                    AppLog.debug(TAG, "@applySetQuickPanelItems -Quick panel dex not supported on this Knox 3.3 device");
                                    Context context1 = DeviceInfo.getContext();
                                    resources = context1.getResources();
                                    String notSupportMsg = resources.getString(R.string.policy_not_support_sub, title);
                                    failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, notSupportMsg, 14001, "Samsung DeX");
                                    items.remove(24);
                                    result = mdmUtils.setQuickPanelItems(new ArrayList<Integer>(items));
                                }
                            }else{
                                items.remove(24);
                                result = mdmUtils.setQuickPanelItems(new ArrayList<Integer>(items));
                            }
                        }
                        else
                        {
                            // This note is added whatever mDex holds.
                            Context context1 = DeviceInfo.getContext();
                            resources = context1.getResources();
                            String notSupportMsg = resources.getString(R.string.policy_not_support_sub, title);
                            failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, notSupportMsg, 14001, "Samsung DeX");
                            AppLog.info(TAG, "@applySetQuickPanelItems - adding quick panel dex is not support, knox version is low");
                            result = mdmUtils.setQuickPanelItems(new ArrayList<Integer>(items));
                        }
                        // Only the last setQuickPanelItems result decides success. A not-supported
                        // note for code 24 or 25 on its own does not set POLICY_FAILURE.
                        if (result != 0)
                        {
                            LogHelper.logValue("@applySetQuickPanelItems item - failed ", result, TAG);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            failureMessage += ProfileParserUtils.formatBracketed(title, 0, DeviceCustomizationMdmUtils.resultNames.get(result));
                        } else {
                            qpReport.setPolicyStatus(true);
                            applied = true;
                        }
                    }
                    break;
                    case REVOKE:
                    {
                        AppLog.info(TAG, "@applySetQuickPanelItems - revoking");
                        // Revoke adds back every code this class manages, again starting from the
                        // current set, so codes outside that list are kept. Codes 25 and 24 follow
                        // the same level rules as APPLY, including the retry without 24 at level
                        // 28, but no notes are added.
                        HashSet<Integer> items = new HashSet<Integer>(mdmUtils.getQuickPanelItems());
                        items.add(8);  // airplane mode
                        items.add(22); // always on display
                        items.add(4);  // auto rotate
                        items.add(1);  // wifi
                        items.add(12); // wifi hotspot
                        items.add(5);  // bluetooth
                        items.add(15); // allshare cast
                        items.add(16); // nfc
                        items.add(17); // sync
                        items.add(2);  // location
                        items.add(9);  // dormant
                        if (EnterpriseDeviceManager.getAPILevel() >= 31)
                        {
                            AppLog.debug(TAG, "@applySetQuickPanelItems - adding quick panel dolby to Knox 3.5 up");
                            items.add(25);
                        }
                        int result;
                        if(EnterpriseDeviceManager.getAPILevel() > 28)
                        {
                            items.add(24);
                            result = mdmUtils.setQuickPanelItems(new ArrayList<Integer>(items));
                        }
                        else if(EnterpriseDeviceManager.getAPILevel() == 28)
                        {
                            items.add(24);
                            result = mdmUtils.setQuickPanelItems(new ArrayList<Integer>(items));
                            if(result == -50)
                            {
                                items.remove(24);
                                result = mdmUtils.setQuickPanelItems(new ArrayList<Integer>(items));
                            }
                        }
                        else
                        {
                            result = mdmUtils.setQuickPanelItems(new ArrayList<Integer>(items));
                        }

                        // Success marks the key as applied; failure adds the resultNames text for
                        // the returned code to failureMessage.
                        if (result != 0)
                        {
                            LogHelper.logValue("@applySetQuickPanelItems item - failed ", result, TAG);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            failureMessage += ProfileParserUtils.formatBracketed(title, 0, DeviceCustomizationMdmUtils.resultNames.get(result));
                        } else {
                            qpReport.setPolicyStatus(true);
                            applied = true;
                        }
                    }
                    break;
                }
                if (qpReport != null)
                {
                    categoryReport.setKeyReport("profileDeviceQPItems", qpReport);
                }
            }

            // quick panel editing
                KPUConstants.OPERATION editOp = operations.get("profileDeviceQPEditing");
                // Quick panel editing sends edit mode 1 when the policy flag is true and 0 when it
                // is false. REVOKE always sends 1.
                KeyReport qpEditingReport = LogHelper.newKeyReport(0);
                String subPolicyTitle1 = ReportManager.getInstance().getTitleForApiKey("profileDeviceQPEditing");
                switch (editOp)
                {
                    case IDLE:
                    {
                        // do nothing. no overwrite from previous report
                        AppLog.info(TAG, "@applyQuickPanelEditing - do nothing");
                        qpEditingReport = categoryReport.getKeyReport("profileDeviceQPEditing");
                        applied = true;
                        break;
                    }
                    case APPLY:
                    {
                        AppLog.info(TAG, "@applyQuickPanelEditing - applying...");
                        int result;
                        if (policy.getQuickPanelEditing())
                        {
                            result = mdmUtils.setQuickPanelEditMode(1);
                        } else {
                            result = mdmUtils.setQuickPanelEditMode(0);
                        }

                        if (result != 0)
                        {
                            AppLog.info(TAG, "@applyQuickPanelEditing - failed");
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            failureMessage += ProfileParserUtils.formatBracketed(subPolicyTitle1, 0, DeviceCustomizationMdmUtils.resultNames.get(result));
                        } else {
                            qpEditingReport.setPolicyStatus(true);
                            applied = true;
                        }
                        break;
                    }
                    case REVOKE:
                    {
                        AppLog.info(TAG, "@applyQuickPanelEditing - revoking...");
                        int result;
                        result = mdmUtils.setQuickPanelEditMode(1);
                        LogHelper.logValue("Revoke status -> ", result, TAG);

                        if (result != 0)
                        {
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            failureMessage += ProfileParserUtils.formatBracketed(subPolicyTitle1, 0, DeviceCustomizationMdmUtils.resultNames.get(result));
                        } else {
                            qpEditingReport.setPolicyStatus(true);
                            applied = true;
                        }
                    }
                }
                if(qpEditingReport != null)
                {
                    categoryReport.setKeyReport("profileDeviceQPEditing", qpEditingReport);
                }

            // battery protection
            {
                // Battery protection treats a -6 result from setProtectBatteryState as not
                // supported: the key still counts as applied and code 14001 goes into
                // failureMessage. Any other non-zero code sets POLICY_FAILURE.
                KPUConstants.OPERATION batteryProtectOp = operations.get("profileDeviceBatteryProtection");
                KeyReport batteryProtectReport = LogHelper.newKeyReport(0);
                String lockScreenPolicyTitle = ReportManager.getInstance().getTitleForApiKey("profileDeviceBatteryProtection");
                Context context2 = DeviceInfo.getContext();
                resources = context2.getResources();
                policyTitle = resources.getString(R.string.device_policies_title);
                int batteryProtectResult;
                switch (batteryProtectOp)
                {
                    case IDLE:
                    {
                        // do nothing. no overwrite from previous report
                        batteryProtectReport = categoryReport.getKeyReport("profileDeviceBatteryProtection");
                        applied = true;
                        break;
                    }
                    case APPLY:
                    {
                        AppLog.info(TAG, "@applyBatteryProtectionSetting - Apply...");
                        boolean enable = policy.getEnableBatteryProtectionSetting();
                        batteryProtectResult = mdmUtils.setProtectBatteryState(enable);
                        if (batteryProtectResult != 0) {
                            if(batteryProtectResult == -6)
                            {
                                AppLog.info(TAG, "@applyBatteryProtectionSetting - API not supported by this device");
                                batteryProtectReport.setPolicyStatus(true);
                                applied = true;
                                String notSupportMsg = resources.getString(R.string.policy_not_support, lockScreenPolicyTitle,policyTitle);
                                failureMessage += ProfileParserUtils.formatBracketed(lockScreenPolicyTitle, 14001, notSupportMsg);
                            }
                            else
                            {
                                AppLog.info(TAG, "@applyBatteryProtectionSetting -- failed");
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                failureMessage += ProfileParserUtils.formatBracketed(lockScreenPolicyTitle, 0, DeviceCustomizationMdmUtils.resultNames.get(batteryProtectResult));
                            }
                        } else {
                            batteryProtectReport.setPolicyStatus(true);
                            applied = true;
                        }
                    }
                    break;
                    case REVOKE:
                    {
                        AppLog.info(TAG, "@applyBatteryProtectionSetting - Revoke...");
                        // Revoke always sends false, whatever the previous policy held.
                        batteryProtectResult = mdmUtils.setProtectBatteryState(false);
                        LogHelper.logValue("revoke status > ", batteryProtectResult, TAG);
                        if (batteryProtectResult != 0) {
                            if(batteryProtectResult == -6)
                            {
                                AppLog.info(TAG, "@applyBatteryProtectionSetting - API not supported by current Knox sdk version");
                                batteryProtectReport.setPolicyStatus(true);
                                applied = true;
                                String notSupportMsg = resources.getString(R.string.policy_not_support, lockScreenPolicyTitle,policyTitle);
                                failureMessage += ProfileParserUtils.formatBracketed(lockScreenPolicyTitle, 14001, notSupportMsg);
                            }
                            else
                            {
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                failureMessage += ProfileParserUtils.formatBracketed(lockScreenPolicyTitle, 0, DeviceCustomizationMdmUtils.resultNames.get(batteryProtectResult));
                            }
                        } else {
                            batteryProtectReport.setPolicyStatus(true);
                            applied = true;
                        }
                    }
                    break;
                }
                if (batteryProtectReport != null)
                {
                    categoryReport.setKeyReport("profileDeviceBatteryProtection", batteryProtectReport);
                }
            }

            // disable app suggestion
            {
                // App suggestion is applied only above API level 28 or on two listed model
                // strings. The return values of disableAppSuggestion are not read, so on a device
                // that passes that check the key always reports success.
                KPUConstants.OPERATION disableAppSuggestionOp = operations.get("profileDeviceAppSuggestion");
                KeyReport disableAppSuggestionReport = LogHelper.newKeyReport(0);
                String disableAppSuggestionPolicyTitle = ReportManager.getInstance().getTitleForApiKey("profileDeviceAppSuggestion");
                Context context3 = DeviceInfo.getContext();
                resources = context3.getResources();
                policyTitle = resources.getString(R.string.device_policies_title);
                switch (disableAppSuggestionOp)
                {
                    case IDLE:
                    {
                        AppLog.info(TAG, "@applyDisableAppSuggestions - do nothing");
                        disableAppSuggestionReport = categoryReport.getKeyReport("profileDeviceAppSuggestion");
                        applied = true;
                        break;
                    }
                    case APPLY:
                    {
                        AppLog.info(TAG, "@applyDisableAppSuggestions - applying...");
                        disableAppSuggestionReport.setPolicyStatus(true);
                        applied = true;
                        if(EnterpriseDeviceManager.getAPILevel() > 28
                                || DeviceInfo.getModel().equals("SM-T835")
                                || DeviceInfo.getModel().equals("SM-T830")) {
                            // Between the two apply calls only the second flag and the string
                            // differ: disable passes true and "0", enable passes false and "1".
                            // Revoke passes a null string and true for the last flag.
                            if (!policy.getDisableAppSuggestion()) {
                                //Enable Apps suggestion
                                mdmUtils.disableAppSuggestion(false, false, "1", false);
                            } else {
                                //Disable Apps suggestion
                                mdmUtils.disableAppSuggestion(false, true, "0", false);
                            }
                            // Clearing the message matters because hasChanges retries this key
                            // only while its stored message equals "Policy Not supported". A later
                            // successful apply therefore stops the retries.
                            disableAppSuggestionReport.setMessage("");
                        }
                        else
                        {
                            AppLog.info(TAG, "@applyDisableAppSuggestions - API not supported by current Knox sdk version");
                            // report status stays success; the not-supported note goes to the message
                            String notSupportMsg = resources.getString(R.string.policy_not_support, disableAppSuggestionPolicyTitle,policyTitle);
                            // hasChanges looks for this exact text to turn a later IDLE into APPLY
                            // once the device passes the support check.
                            disableAppSuggestionReport.setMessage("Policy Not supported");
                            failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, disableAppSuggestionPolicyTitle, 0, notSupportMsg);
                        }
                    }
                    break;
                    case REVOKE:
                    {
                        AppLog.info(TAG, "@applyDisableAppSuggestions - revoking...");
                        disableAppSuggestionReport.setPolicyStatus(true);
                        disableAppSuggestionReport.setMessage("");
                        applied = true;
                        if(EnterpriseDeviceManager.getAPILevel() > 28
                                || DeviceInfo.getModel().equals("SM-T835")
                                || DeviceInfo.getModel().equals("SM-T830")) {
                            //Enable Apps suggestion
                            mdmUtils.disableAppSuggestion(false, false, null, true);
                        }
                        else
                        {
                            // An unsupported revoke still reports success, with a not-supported
                            // note in failureMessage.
                            AppLog.info(TAG, "@applyDisableAppSuggestions - API not supported by current Knox sdk version");
                            String notSupportMsg = resources.getString(R.string.policy_not_support, disableAppSuggestionPolicyTitle,policyTitle);
                            failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, disableAppSuggestionPolicyTitle, 0, notSupportMsg);
                        }
                    }
                    break;
                }
                if (disableAppSuggestionReport != null)
                {
                    categoryReport.setKeyReport("profileDeviceAppSuggestion", disableAppSuggestionReport);
                }
            }
            // apply & revoke settings config items
            applySettingsConfigItems();

            // apply & revoke audio volumes
            applyAudioVolumes();

            // lock Screen shortcut
                KPUConstants.OPERATION lockScreenOp = operations.get("profileDeviceLockscreenShortcuts");
                // Lock-screen shortcuts use index 0 for the left side and 1 for the right side,
                // matching the leftShortCut and rightShortCut values stored in LockScreenSettings.
                KeyReport lockScreenReport = LogHelper.newKeyReport(0);
                String lockScreenPolicyTitle = ReportManager.getInstance().getTitleForApiKey("profileDeviceLockscreenShortcuts");

                switch (lockScreenOp)
                {
                    case IDLE:
                        AppLog.info(TAG, "@applyLockScreenShortcut - Do nothing...");
                        lockScreenReport = categoryReport.getKeyReport("profileDeviceLockscreenShortcuts");
                        applied = true;
                        break;
                    case APPLY:
                    {
                        AppLog.info(TAG, "@applyLockScreenShortcut - Apply...");
                        // getLockScreenShortcut is dereferenced twice, so APPLY needs the policy
                        // to carry a lock-screen shortcut object. Either side inside it may be
                        // empty.
                        String appLeftShortcut = policy.getLockScreenShortcut().mAppLeftShortcut;
                        String appRightShortcut = policy.getLockScreenShortcut().mAppRightShortcut;

                        // These stay null when the previous policy has no shortcut object, so on a
                        // first apply the revert-to-default branch below cannot run.
                        String previousLeftShortCut = null;
                        String previousRightShortCut = null;
                        // store the current shortcuts when there is no previous policy
                        if(previousPolicy != null
                            && previousPolicy.getLockScreenShortcut() != null)
                        {
                            previousLeftShortCut = previousPolicy.getLockScreenShortcut().mAppLeftShortcut;
                            previousRightShortCut = previousPolicy.getLockScreenShortcut().mAppRightShortcut;
                        }
                        else
                        {
                            // On a first apply the device's current shortcuts are saved in
                            // device-protected preferences, which stay readable before the user
                            // unlocks. The later default lookups go through
                            // mdmUtils.getSavedLockScreenShortcut.
                            AppLog.info(TAG, "@applyLockScreenShortcut - Storing current default shortcuts...");
                            SharedPreferences.Editor editor = DeviceInfo.getContext().createDeviceProtectedStorageContext()
                                    .getSharedPreferences("LockScreenSettings", Context.MODE_PRIVATE).edit();
                            editor.putString("leftShortCut", DeviceCustomizationMdmUtils.getLockScreenShortcut(0));
                            editor.putString("rightShortCut", DeviceCustomizationMdmUtils.getLockScreenShortcut(1));
                            // apply() writes to disk asynchronously but updates the in-memory
                            // preferences at once, so reads in the same process see the new values
                            // immediately.
                            editor.apply();
                        }
                        // Only non-empty sides are validated and set. When both are empty, APPLY
                        // either reverts to the saved defaults or, with no previous shortcuts,
                        // does nothing and stores a report without success.
                        ArrayList<String> packages = new ArrayList<String>();
                        if (!TextUtils.isEmpty(appLeftShortcut))
                        {
                            packages.add(appLeftShortcut);
                        }
                        if (!TextUtils.isEmpty(appRightShortcut))
                        {
                            packages.add(appRightShortcut);
                        }
                        if(packages.size() > 0)
                        {
                            StringBuilder invalidPackages = new StringBuilder();
                            String temp = "";
                            boolean valid = true;
                            // Every invalid name is collected before failing, joined with ", ".
                            // For example, bad names a and b give "a, b" inside the
                            // error_invalid_pkg_name_list text, with code 15003.
                            for(String p: packages)
                            {
                                if(!ProfileParserUtils.isValidPackageName(p))
                                {
                                    AppLog.error(TAG, "Invalid packagename"+ p);
                                    invalidPackages.append(temp);
                                    invalidPackages.append(p);
                                    temp = ", ";
                                    valid = false;
                                }
                            }
                            // This break leaves the whole switch case, so no shortcut is set. The
                            // report is still stored below, without success.
                            if(!valid)
                            {
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                String subError = LogHelper.getStringResource(R.string.error_invalid_pkg_name);
                                String subError2 = DeviceInfo.getContext().getResources().getString(R.string.error_invalid_pkg_name_list, invalidPackages.toString());
                                failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, subError, 15003, subError2);
                                break;
                            }

                            // an empty side keeps the stored default shortcut
                            String leftShortCut = TextUtils.isEmpty(appLeftShortcut) ? mdmUtils.getSavedLockScreenShortcut(0) : appLeftShortcut;
                            // Sides are set left first, and the right side is tried only when the
                            // left call returned 0. An empty side takes the saved default for its
                            // index, so a policy with only a right app restores the stored left
                            // shortcut.
                            int result =  mdmUtils.setLockScreenShortcut(0, leftShortCut);
                            if(result == 0)
                            {
                                AppLog.info(TAG, "@applyLockScreenShortcut --  Applying right");
                                String rightShortCut = TextUtils.isEmpty(appRightShortcut) ? mdmUtils.getSavedLockScreenShortcut(1) : appRightShortcut;
                                result = mdmUtils.setLockScreenShortcut(1, rightShortCut);
                            }
                            else
                            {
                                LogHelper.logValue("@applyLockScreenShortcut --  Applying left failed", result, TAG);
                            }

                            // result holds the code of whichever call ran last, so a left failure
                            // is reported with the left call's code.
                            if (result != 0)
                            {
                                LogHelper.logValue("@applyLockScreenShortcut --  failed()", result, TAG);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                String errorMessage = DeviceCustomizationMdmUtils.resultNames.get(result);
                                lockScreenReport.setMessage(errorMessage);
                                failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, lockScreenPolicyTitle, 0, errorMessage);
                            } else
                            {
                                lockScreenReport.setPolicyStatus(true);
                                applied = true;
                            }
                        }
                        else if(!TextUtils.isEmpty(previousLeftShortCut) ||
                                !TextUtils.isEmpty(previousRightShortCut))
                        {
                            AppLog.info(TAG, "@applyLockScreenShortcut --  reverting to default");
                            // Reached when the new policy names no shortcuts but the previous one
                            // had at least one. Both sides go back to the saved defaults, left
                            // first and then right.
                            String defaultLeftShortCut = mdmUtils.getSavedLockScreenShortcut(0);
                            String defaultRightShortCut = mdmUtils.getSavedLockScreenShortcut(1);

                            int result =  mdmUtils.setLockScreenShortcut(0, defaultLeftShortCut);
                            if(result == 0)
                            {
                                result = mdmUtils.setLockScreenShortcut(1, defaultRightShortCut);
                            }

                            if (result != 0)
                            {
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                String errorMessage = DeviceCustomizationMdmUtils.resultNames.get(result);
                                lockScreenReport.setMessage(errorMessage);
                                failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, lockScreenPolicyTitle, 0, errorMessage);
                            } else
                            {
                                lockScreenReport.setPolicyStatus(true);
                                applied = true;
                            }
                        }
                        break;
                    }

                    case REVOKE:
                    {
                        // REVOKE restores the defaults only when the previous policy carried a
                        // shortcut object. Otherwise nothing is sent and the fresh report is
                        // stored without success.
                        AppLog.info(TAG, "@applyLockScreenShortcut - Revoke...");
                        // revoke to the stored default setting
                        if(previousPolicy != null
                            && previousPolicy.getLockScreenShortcut() != null)
                        {
                            String previousLeft = mdmUtils.getSavedLockScreenShortcut(0);
                            String previousRight = mdmUtils.getSavedLockScreenShortcut(1);

                            int result = mdmUtils.setLockScreenShortcut(0, previousLeft);
                            if(result == 0)
                            {
                                result = mdmUtils.setLockScreenShortcut(1, previousRight);
                            }
                            if(result != 0)
                            {
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                String errorMessage = DeviceCustomizationMdmUtils.resultNames.get(result);
                                lockScreenReport.setMessage(errorMessage);
                                failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, lockScreenPolicyTitle, 0, errorMessage);
                            }
                            else
                            {
                                lockScreenReport.setPolicyStatus(true);
                                applied = true;
                            }
                        }
                        break;
                    }
                }
                if (lockScreenReport != null)
                {
                    categoryReport.setKeyReport("profileDeviceLockscreenShortcuts", lockScreenReport);
                }

            // device name editing
            applyDeviceName();

            // finalize report
            if(status == KPUConstants.KPU_STATUS.POLICY_FAILURE)
            {
                // Example: battery protection fails with a code other than -6 while the keyboard
                // toolbar is IDLE. The IDLE branch set applied, so the category gets report status
                // 1 with the conditional-success text instead of status 2.
                if(applied)
                {
                    categoryIsEnabled.setReportStatus(1);
                    subPolicyTitle = resources.getString(R.string.policy_conditional_success, categoryTitle, policyTitle);
                }
                else
                {
                    categoryIsEnabled.setReportStatus(2);
                    subPolicyTitle = resources.getString(R.string.policy_failure, categoryTitle, policyTitle);
                }
                categoryIsEnabled.setMessage(ProfileParserUtils.formatBracketed(subPolicyTitle, 0, failureMessage));
            }
            else if(status == KPUConstants.KPU_STATUS.SUCCESS)
            {
                // status is only ever set to POLICY_FAILURE in this class, so this branch runs
                // only when it already held SUCCESS before onFinish. Any other value leaves the
                // summary as LogHelper created it.
                categoryIsEnabled.setReportStatus(1);
                categoryIsEnabled.setPolicyStatus(true);
                subPolicyTitle = resources.getString(R.string.policy_success, categoryTitle, policyTitle);
                // Even on success, failureMessage is passed as the detail, so tolerated notes such
                // as unsupported items show up in the summary.
                categoryIsEnabled.setMessage(ProfileParserUtils.formatBracketed(subPolicyTitle, 0, failureMessage));
            }

            categoryReport.setKeyReport("doDeviceCustomizationIsControlled", categoryIsEnabled);
            // Drops the doDeviceCustomizationProfileName entry so it is not saved with this
            // category.
            categoryReport.removeKeyFromReport("doDeviceCustomizationProfileName");
        }
        else
        {
            // Permission failure: nothing is applied, and the summary gets report status 2 and
            // code 13009, naming the missing permission.
            AppLog.info(TAG, "@apply - not enough permissions");
            categoryIsEnabled.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            String error_message = resources.getString(R.string.error_missing_permission);
            LogHelper.setErrorReport(resources, R.string.error_missing_permission_key, new Object[]{ "com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM"}, error_message, 13009, categoryIsEnabled);
            // Stored under doDeviceCustomizationControls, the key that onResult removes the next
            // time a policy is loaded.
            categoryReport.setKeyReport("doDeviceCustomizationControls", categoryIsEnabled);
        }

        // Saved on both paths, with whatever status the steps left.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Adds retry rules on top of the base result. Three keys that are IDLE can be promoted to
     * APPLY when their last stored report shows a result the device may now handle. Promotion
     * writes into operations, which onFinish reads afterwards.
     */
    @Override
    public boolean hasChanges()
    {
        boolean result = super.hasChanges();

        // The loop with its name tests works as three independent checks, and each check runs only
        // while its key is IDLE.
        String[] apis = {
            "profileDeviceSettingsConfigItems",
            "profileDeviceAppSuggestion",
            "profileDeviceName"
        };
        for (final String api : apis)
        {
            if ("profileDeviceSettingsConfigItems".equals(api)
                    && operations.get(api) == KPUConstants.OPERATION.IDLE) {
                // Same support check as applySettingsConfigItems; without it a retry would only
                // reproduce the not-supported result.
                if (EnterpriseDeviceManager.getAPILevel() > 28
                        || DeviceInfo.getModel().equals("SM-T835")
                        || DeviceInfo.getModel().equals("SM-T830")
                ) {
                    KeyReport report = categoryReport.getKeyReport(api);
                    // Retries when the stored message contains 15008 or the not-supported text.
                    // applySettingsConfigItems starts its warning with "15008" when some items
                    // returned -6, and sets "Policy Not supported" when the whole API is
                    // unavailable.
                    if (report != null
                            && !TextUtils.isEmpty(report.getMessage())
                            && (report.getMessage().contains(String.valueOf(15008))
                            || report.getMessage().contains("Policy Not supported"))) {
                        AppLog.info(TAG, "Applying policy for deep settings from previous not supported");
                        operations.put(api, KPUConstants.OPERATION.APPLY);
                        result = true;
                    }

                    // Above level 34, an earlier successful apply whose message names
                    // show_virtual_keyboard_switch is applied again when the policy turns that
                    // setting on, after setShowOnScreenKeyboard(false) has been sent. The name can
                    // appear in the message because success messages append the item names
                    // returned under code 0.
                    if (EnterpriseDeviceManager.getAPILevel() > 34
                            && report != null
                            && report.getPolicyStatus()
                            && !TextUtils.isEmpty(report.getMessage())
                            && report.getMessage().contains("show_virtual_keyboard_switch"))
                    {
                        Set<DeviceSettingsConfigItem> items = policy.getDeviceSettingsConfigItems();
                        if (items != null && !items.isEmpty()) {
                            for (DeviceSettingsConfigItem dc : items) {
                                // "On" means CONFIG_TYPE ON, or SPECIFIC_VALUE with a value of
                                // exactly "1". mValue is read only in the SPECIFIC_VALUE case.
                                if (dc.mName.equals("show_virtual_keyboard_switch"))
                                {
                                    // reapply only when the switch is turned on
                                    if (dc.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.ON
                                            || (dc.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE
                                            && dc.mValue.equals("1")))
                                    {
                                        // A fresh instance is built here because mdmUtils is
                                        // otherwise first assigned in onFinish, which replaces it
                                        // again later.
                                        mdmUtils = new DeviceCustomizationMdmUtils(targetMode);
                                        mdmUtils.setShowOnScreenKeyboard(false);
                                        operations.put(api, KPUConstants.OPERATION.APPLY);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ("profileDeviceAppSuggestion".equals(api)
                    && operations.get(api) == KPUConstants.OPERATION.IDLE) {
                if (EnterpriseDeviceManager.getAPILevel() > 28
                        || DeviceInfo.getModel().equals("SM-T835")
                        || DeviceInfo.getModel().equals("SM-T830")
                        ) {
                    KeyReport report = categoryReport.getKeyReport(api);
                    // Exact match only: a supported apply clears the message, so once the apply
                    // succeeds this check no longer fires.
                    if (report != null && "Policy Not supported".equals(report.getMessage())) {
                        AppLog.info(TAG, "Applying policy for app suggestions from previous not supported");
                        operations.put(api, KPUConstants.OPERATION.APPLY);
                        result = true;
                    }
                }
            }
            else if ("profileDeviceName".equals(api)
                    && operations.get(api) == KPUConstants.OPERATION.IDLE)
            {
                // Device name is retried only in DO_POLICY mode and only once isKnoxApiAtLeast(36)
                // holds. The check looks for the grayout-not-supported-by-version text that
                // applyDeviceName puts into the report when the name was set on an older level.
                if(targetMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY)
                {
                    if (ProfileParserUtils.isKnoxApiAtLeast(36))
                    {
                        String mTitle = ReportManager.getInstance().getTitleForApiKey(api);
                        // The message is rebuilt from the same string resource and title, so the
                        // containment test matches what applyDeviceName wrote.
                        String message = DeviceInfo.getContext().getResources().getString(R.string.error_grayout_menu_not_supported_by_knox_version, mTitle);

                        KeyReport report = categoryReport.getKeyReport(api);
                        if (report != null
                                && !TextUtils.isEmpty(report.getMessage())
                                && report.getMessage().contains(message)) {
                            AppLog.info(TAG, "Applying policy for grayout edit menu of device name from previous not supported");
                            operations.put(api, KPUConstants.OPERATION.APPLY);
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Applies or revokes the device name and its user-editable flag, and stores the outcome under
     * profileDeviceName. onFinish calls it after mdmUtils exists.
     */
    public final void applyDeviceName()
    {
        KPUConstants.OPERATION operation = operations.get("profileDeviceName");
        KeyReport report = LogHelper.newKeyReport(0);
        String deviceNameTitle = ReportManager.getInstance().getTitleForApiKey("profileDeviceName");
        Resources resources = DeviceInfo.getContext().getResources();
        String policyTitle = resources.getString(R.string.device_policies_title);

        // WPCOD mode returns before the operation switch. Whatever the operation, the key is
        // reported as successful with a not-supported-in-this-mode result and counted as applied.
        if(targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY)
        {
            AppLog.logWithDetail(TAG, "@applyDeviceNameEditing", "WPCOD not supported");
            StringBuilder builder = new StringBuilder();
            builder.append(resources.getString(R.string.error_sub_policy_not_supported_wpc, deviceNameTitle));
            KPUConstants.POLICY_TARGET_MODE target = targetMode;
            report.setPolicyStatus(true);
            applied = true;
            // target equals WPCOD_POLICY inside this block, so its single case always runs.
            switch (target)
            {
                case WPCOD_POLICY:
                    LogHelper.setResultReport(resources, R.string.error_policy_mode_not_supported, new Object[]{"WP-C"}, 0, null, report);
                    break;
            }
            // The WPC note is appended to failureMessage without brackets, and the early return
            // skips the null check at the end of the method.
            failureMessage += builder.toString();
            categoryReport.setKeyReport("profileDeviceName", report);
            return;
        }

        switch (operation)
        {
            case IDLE:
            {
                AppLog.logWithDetail(TAG, "@applyDeviceNameEditing", "Idle");
                report = categoryReport.getKeyReport("profileDeviceName");
                applied = true;
                break;
            }
            case APPLY:
            {
                AppLog.logWithDetail(TAG, "@applyDeviceNameEditing", "applying");

                // on the first apply, save the original device name
                String originalDeviceName = mdmUtils.getOriginalDeviceName();
                // First APPLY only: when no original name is recorded yet, the device_name global
                // setting is saved under ORIGINAL_DEVICE_NAME_KEY, or bluetooth_name when
                // device_name is null. REVOKE later sends whatever getOriginalDeviceName returns.
                if(originalDeviceName == null)
                {
                    String currentName = Settings.Global.getString(DeviceInfo.getContext().getContentResolver(), "device_name");
                    String nameToSave = currentName == null
                            ? Settings.Secure.getString(DeviceInfo.getContext().getContentResolver(), "bluetooth_name") : currentName;
                    // Device-protected storage keeps the saved name readable before the user
                    // unlocks, like the lock-screen defaults.
                    SharedPreferences.Editor editor = DeviceInfo.getContext().createDeviceProtectedStorageContext()
                            .getSharedPreferences("DeviceCustomizationPreferences", Context.MODE_PRIVATE).edit();
                    editor.putString("ORIGINAL_DEVICE_NAME_KEY", nameToSave);
                    editor.apply();
                }

                // APPLY needs the policy to carry a DeviceName object. An empty name inside it
                // means no change is made and the key reports plain success.
                DeviceName deviceName = policy.getDeviceName();
                String savedDeviceName = deviceName.getDeviceName();
                StringBuilder failMessageBuilder = new StringBuilder();
                if(!TextUtils.isEmpty(savedDeviceName))
                {

                    // update device name
                    int result = mdmUtils.setDeviceName(savedDeviceName);

                    // update flag "Allow user to change"
                    if(ProfileParserUtils.isKnoxApiAtLeast(36))
                    {
                        // Editability is only set from API 36 onward. A false return, or an older
                        // level, adds a warning, which on its own does not fail the key.
                        if(!mdmUtils.applyDeviceNameEditable(deviceName.isCanChangeByUser(), false))
                        {
                            String message = resources.getString(R.string.error_grayout_menu_not_supported_by_device, deviceNameTitle);
                            failMessageBuilder.append(message);
                        }
                    }
                    else
                    {
                        String message = resources.getString(R.string.error_grayout_menu_not_supported_by_knox_version, deviceNameTitle);
                        failMessageBuilder.append(message);
                    }

                    // failMessage holds at most one of the two warning texts.
                    String failMessage = failMessageBuilder.toString();
                    // verify the save and set policy status
                    if(result == 0)
                    {
                        // Name set: the key succeeds, and any warning is added to both the report
                        // message and failureMessage. With no warning the report message stays
                        // unset.
                        applied = true;
                        report.setPolicyStatus(true);

                        // only show a warning message when the menu could not be grayed out
                        if(!TextUtils.isEmpty(failMessage))
                        {
                            String successMsg = resources.getString(R.string.policy_success, deviceNameTitle, policyTitle);
                            successMsg = ProfileParserUtils.formatBracketed(successMsg, 0, failMessage);

                            failureMessage = LogHelper.appendText(new StringBuilder(), failureMessage, successMsg);

                            report.setMessage(successMsg);
                        }
                    }
                    else
                    {
                        AppLog.logWithDetail(TAG, "@applyDeviceNameEditing", "failed");
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                        String policy_failed_message = resources.getString(R.string.policy_failure, deviceNameTitle, policyTitle);
                        // Example: with resultNames text X for the failing code and warning W, the
                        // report detail becomes "X : W". With no warning, only failureMessage gets
                        // X and the report message stays unset.
                        if(TextUtils.isEmpty(failMessage))
                        {
                            failureMessage += ProfileParserUtils.formatBracketed(policy_failed_message, 0, DeviceCustomizationMdmUtils.resultNames.get(result));
                        }
                        else
                        {
                            policy_failed_message = ProfileParserUtils.formatBracketed(policy_failed_message, 0, DeviceCustomizationMdmUtils.resultNames.get(result) + " : " + failMessage);
                            failureMessage = LogHelper.appendText(new StringBuilder(), failureMessage, policy_failed_message);

                            report.setMessage(policy_failed_message);
                        }
                    }
                }
                else
                {
                    report.setPolicyStatus(true);
                }
                break;
            }
            case REVOKE:
            {
                AppLog.logWithDetail(TAG, "@applyDeviceNameEditing", "revoking");
                // Restores whatever getOriginalDeviceName returns, even when it is null, then
                // makes the name editable again. Only the setDeviceName result decides the
                // outcome.
                String originalDeviceName = mdmUtils.getOriginalDeviceName();
                int result = mdmUtils.setDeviceName(originalDeviceName);
                mdmUtils.applyDeviceNameEditable(true, true);

                AppLog.info(TAG, "Revoke status -> " + result);
                if (result != 0)
                {
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    failureMessage += ProfileParserUtils.formatBracketed(deviceNameTitle, 0, DeviceCustomizationMdmUtils.resultNames.get(result));
                } else {
                    report.setPolicyStatus(true);
                    applied = true;
                }
                break;
            }
        }

        if (report != null)
        {
            categoryReport.setKeyReport("profileDeviceName", report);
        }
    }

    /**
     * Applies or revokes the set of settings config items and turns the per-code result map into
     * report and failure text. Keys in the map are result codes; values are lists of item names.
     */
    public final void applySettingsConfigItems()
    {
        KPUConstants.OPERATION settingConfigOp = operations.get("profileDeviceSettingsConfigItems");
        // Fresh report with status 0; the IDLE branch swaps in the stored report.
        KeyReport settingConfigReport = new KeyReport();
        settingConfigReport.setReportStatus(0);
        String settingConfigTitle = ReportManager.getInstance().getTitleForApiKey("profileDeviceSettingsConfigItems");

        Context context1 = DeviceInfo.getContext();
        Resources resources = context1.getResources();
        String policyTitle = resources.getString(R.string.device_policies_title);
        switch (settingConfigOp)
        {
            case IDLE:
            {
                AppLog.info(TAG, "@applyDeviceSettingsConfigItems - do nothing");
                settingConfigReport = categoryReport.getKeyReport("profileDeviceSettingsConfigItems");
                applied = true;
                break;
            }
            case APPLY:
            {
                AppLog.info(TAG, "@applyDeviceSettingsConfigItems -- Applying");
                // Support needs API level above 28 or one of two listed model strings; hasChanges
                // uses the same check.
                if(EnterpriseDeviceManager.getAPILevel() > 28
                        || DeviceInfo.getModel().equals("SM-T835")
                        || DeviceInfo.getModel().equals("SM-T830")
                 ) {
                    Set<DeviceSettingsConfigItem> configItems = policy.getDeviceSettingsConfigItems();
                    Set<DeviceSettingsConfigItem> previousConfigItems = null;
                    if (previousPolicy != null) {
                        previousConfigItems = previousPolicy.getDeviceSettingsConfigItems();
                    }

                    HashMap<Integer, List<String>> resultMap;
                    // The third argument is true when the new set is null or empty, as with the
                    // tooltips.
                    if (configItems == null || configItems.isEmpty()) {
                        resultMap = mdmUtils.applyDeviceSettingsConfigItems(configItems, previousConfigItems, true);
                    } else {
                        resultMap = mdmUtils.applyDeviceSettingsConfigItems(configItems, previousConfigItems, false);
                    }

                    StringBuilder resultMessage = new StringBuilder();
                    // Any code 0 entry counts as success, even when other items failed or were
                    // unsupported.
                    if (resultMap.containsKey(0)) {
                        applied = true;
                        settingConfigReport.setPolicyStatus(true);
                        // Example: {0: [a, b]} gives the success text followed by " a b".
                        if (resultMap.size() == 1) {
                            resultMessage.append(resources.getString(R.string.policy_success, settingConfigTitle, policyTitle));

                            if (resultMap.get(0) != null) {
                                for (String name : resultMap.get(0)) {
                                    resultMessage.append(" ").append(name);
                                }
                            }
                        } else {
                            // Mixed results. Example: {0: [a], -6: [c]} adds the not-supported
                            // text plus " c" with code 15008 to failureMessage and sets the report
                            // message to "15008 a". Adding -50: [d] appends " 15010 a" and a
                            // second entry with 15010. Codes other than 0, -6 and -50 in a mixed
                            // map are not reported.
                            StringBuilder warningMessage = new StringBuilder();

                            if (resultMap.containsKey(-6)) {
                                AppLog.info(TAG, "@applyDeviceSettingsConfigItems - API not supported by current Knox sdk version");
                                String message = resources.getString(R.string.policy_not_support, settingConfigTitle, policyTitle);
                                StringBuilder detailMessage = new StringBuilder(message);
                                for (String name : resultMap.get(-6)) {
                                    detailMessage.append(" ").append(name);
                                }
                                failureMessage += ProfileParserUtils.formatBracketed(settingConfigTitle, 15008, detailMessage.toString());

                                message = String.valueOf(15008);
                                detailMessage = new StringBuilder(message);
                                if (resultMap.get(0) != null) {
                                    for (String name : resultMap.get(0)) {
                                        detailMessage.append(" ").append(name);
                                    }
                                }
                                warningMessage.append(detailMessage.toString());
                            }

                            if (resultMap.containsKey(-50)) {
                                AppLog.info(TAG, "@applyDeviceSettingsConfigItems - input value is invalid");
                                String message = resources.getString(R.string.policy_input_value_invalid, settingConfigTitle, policyTitle);
                                StringBuilder detailMessage = new StringBuilder(message);
                                for (String name : resultMap.get(-50)) {
                                    detailMessage.append(" ").append(name);
                                }
                                failureMessage += ProfileParserUtils.formatBracketed(settingConfigTitle, 15010, detailMessage.toString());

                                message = String.valueOf(15010);
                                detailMessage = new StringBuilder(message);
                                if (resultMap.get(0) != null) {
                                    for (String name : resultMap.get(0)) {
                                        detailMessage.append(" ").append(name);
                                    }
                                }
                                if (!warningMessage.toString().isEmpty()) {
                                    warningMessage.append(" ");
                                }
                                warningMessage.append(detailMessage.toString());
                            }

                            resultMessage.append(warningMessage.toString());
                        }
                    } else {
                        // No code 0 at all, so the key fails. Every code other than -6 and -50 is
                        // listed by its resultNames text, followed by its item names.
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                        StringBuilder invalidMessage = new StringBuilder(resources.getString(R.string.policy_failure, settingConfigTitle, policyTitle));

                        // list error code in output message result
                        for(Map.Entry<Integer, List<String>> entry : resultMap.entrySet())
                        {
                            if(entry.getKey() != -6
                               && entry.getKey() != -50)
                            {
                                invalidMessage.append(" ").append(DeviceCustomizationMdmUtils.resultNames.get(entry.getKey()));
                                List<String> values = entry.getValue();
                                if(values != null)
                                {
                                    for(String value : values)
                                    {
                                        invalidMessage.append(" ").append(value);
                                    }
                                }
                            }
                        }

                        // Codes -6 and -50 go into a separate detail string instead, with the
                        // not-supported part first.
                        StringBuilder detailMessage = new StringBuilder();

                        boolean hasNotSupportedError = false;
                        if (resultMap.containsKey(-6))
                        {
                            String message = resources.getString(R.string.policy_not_support, settingConfigTitle, policyTitle);
                            StringBuilder notSupportMessage = new StringBuilder(message);
                            for (String name : resultMap.get(-6))
                            {
                                notSupportMessage.append(" ").append(name);
                            }
                            detailMessage.append(notSupportMessage.toString());

                            hasNotSupportedError = true;
                        }

                        boolean hasInvalidValueError = false;
                        if (resultMap.containsKey(-50))
                        {
                            String message = resources.getString(R.string.policy_input_value_invalid, settingConfigTitle, policyTitle);
                            StringBuilder invalidValueMessage = new StringBuilder(message);
                            for (String name : resultMap.get(-50))
                            {
                                invalidValueMessage.append(" ").append(name);
                            }
                            if (!detailMessage.toString().isEmpty())
                            {
                                detailMessage.append(" ");
                            }
                            detailMessage.append(invalidValueMessage.toString());

                            hasInvalidValueError = true;
                        }

                        if (!hasNotSupportedError && !hasInvalidValueError)
                        {
                            failureMessage += ProfileParserUtils.formatBracketed(invalidMessage.toString(), 0, null);
                        }
                        else
                        {
                            // When both kinds are present the bracket code is 15008; 15010 is used
                            // only when invalid values occur without -6. Example: {-6: [c], -50:
                            // [d]} gives the bare failure title with a detail listing c and then
                            // d, under 15008.
                            int errorCode = hasNotSupportedError ? 15008 : 15010;
                            failureMessage += ProfileParserUtils.formatBracketed(invalidMessage.toString(), errorCode, detailMessage.toString());
                        }
                        resultMessage.append(invalidMessage.toString());
                    }

                    // The report message carries the codes or names that hasChanges inspects on
                    // later runs.
                    settingConfigReport.setMessage(resultMessage.toString());
                }
                else
                {
                    AppLog.info(TAG, "@applyDeviceSettingsConfigItems - API not supported by current Knox sdk version");
                    String notSupportMsg = resources.getString(R.string.policy_not_support, settingConfigTitle,policyTitle);
                    settingConfigReport.setPolicyStatus(true);
                    failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, settingConfigTitle, 0, notSupportMsg);
                    applied = true;
                    // Unsupported devices get policy status true and the exact "Policy Not
                    // supported" message, which hasChanges treats as a reason to retry.
                    settingConfigReport.setMessage("Policy Not supported");
                }
                break;
            }
            case REVOKE:
            {
                AppLog.info(TAG, "@applyDeviceSettingsConfigItems - revoking...");
                if(EnterpriseDeviceManager.getAPILevel() > 28
                        || DeviceInfo.getModel().equals("SM-T835")
                        || DeviceInfo.getModel().equals("SM-T830")
                        ) {
                    // REVOKE sends a null new set with the previous items, so it needs a previous
                    // policy. The result map is then read the same way as in APPLY.
                    Set<DeviceSettingsConfigItem> previousConfigItems = previousPolicy.getDeviceSettingsConfigItems();
                    HashMap<Integer, List<String>> resultMap = mdmUtils.applyDeviceSettingsConfigItems(null, previousConfigItems, true);
                    StringBuilder resultMessage = new StringBuilder();
                    // Same success and mixed-result text as APPLY; only the inputs differ.
                    if (resultMap.containsKey(0)) {
                        applied = true;
                        settingConfigReport.setPolicyStatus(true);
                        if (resultMap.size() == 1) {
                            resultMessage.append(resources.getString(R.string.policy_success, settingConfigTitle, policyTitle));

                            if (resultMap.get(0) != null) {
                                for (String name : resultMap.get(0)) {
                                    resultMessage.append(" ").append(name);
                                }
                            }
                        } else {
                            StringBuilder warningMessage = new StringBuilder();

                            if (resultMap.containsKey(-6)) {
                                AppLog.info(TAG, "@applyDeviceSettingsConfigItems - API not supported by current Knox sdk version");
                                String message = resources.getString(R.string.policy_not_support, settingConfigTitle, policyTitle);
                                StringBuilder detailMessage = new StringBuilder(message);
                                for (String name : resultMap.get(-6)) {
                                    detailMessage.append(" ").append(name);
                                }
                                failureMessage += ProfileParserUtils.formatBracketed(settingConfigTitle, 15008, detailMessage.toString());

                                message = String.valueOf(15008);
                                detailMessage = new StringBuilder(message);
                                if (resultMap.get(0) != null) {
                                    for (String name : resultMap.get(0)) {
                                        detailMessage.append(" ").append(name);
                                    }
                                }
                                warningMessage.append(detailMessage.toString());
                            }

                            if (resultMap.containsKey(-50)) {
                                AppLog.info(TAG, "@applyDeviceSettingsConfigItems - input value is invalid");
                                String message = resources.getString(R.string.policy_input_value_invalid, settingConfigTitle, policyTitle);
                                StringBuilder detailMessage = new StringBuilder(message);
                                for (String name : resultMap.get(-50)) {
                                    detailMessage.append(" ").append(name);
                                }
                                failureMessage += ProfileParserUtils.formatBracketed(settingConfigTitle, 15010, detailMessage.toString());

                                message = String.valueOf(15010);
                                detailMessage = new StringBuilder(message);
                                if (resultMap.get(0) != null) {
                                    for (String name : resultMap.get(0)) {
                                        detailMessage.append(" ").append(name);
                                    }
                                }
                                if (!warningMessage.toString().isEmpty()) {
                                    warningMessage.append(" ");
                                }
                                warningMessage.append(detailMessage.toString());
                            }

                            resultMessage.append(warningMessage.toString());
                        }
                    } else {
                        // A full failure picks its code as APPLY does: 15008 if any item returned
                        // -6, otherwise 15010 if any returned -50, otherwise no code and no
                        // detail.
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                        StringBuilder invalidMessage = new StringBuilder(resources.getString(R.string.policy_failure, settingConfigTitle, policyTitle));

                        // list error code in output message result
                        for(Map.Entry<Integer, List<String>> entry : resultMap.entrySet())
                        {
                            if(entry.getKey() != -6
                                    && entry.getKey() != -50)
                            {
                                invalidMessage.append(" ").append(DeviceCustomizationMdmUtils.resultNames.get(entry.getKey()));
                                List<String> values = entry.getValue();
                                if(values != null)
                                {
                                    for(String value : values)
                                    {
                                        invalidMessage.append(" ").append(value);
                                    }
                                }
                            }
                        }

                        StringBuilder detailMessage = new StringBuilder();

                        boolean hasNotSupportedError = false;
                        if (resultMap.containsKey(-6))
                        {
                            String message = resources.getString(R.string.policy_not_support, settingConfigTitle, policyTitle);
                            StringBuilder notSupportMessage = new StringBuilder(message);
                            for (String name : resultMap.get(-6))
                            {
                                notSupportMessage.append(" ").append(name);
                            }
                            detailMessage.append(notSupportMessage.toString());

                            hasNotSupportedError = true;
                        }

                        boolean hasInvalidValueError = false;
                        if (resultMap.containsKey(-50))
                        {
                            String message = resources.getString(R.string.policy_input_value_invalid, settingConfigTitle, policyTitle);
                            StringBuilder invalidValueMessage = new StringBuilder(message);
                            for (String name : resultMap.get(-50))
                            {
                                invalidValueMessage.append(" ").append(name);
                            }
                            if (!detailMessage.toString().isEmpty())
                            {
                                detailMessage.append(" ");
                            }
                            detailMessage.append(invalidValueMessage.toString());

                            hasInvalidValueError = true;
                        }

                        if (!hasNotSupportedError && !hasInvalidValueError)
                        {
                            failureMessage += ProfileParserUtils.formatBracketed(invalidMessage.toString(), 0, null);
                        }
                        else
                        {
                            int errorCode = hasNotSupportedError ? 15008 : 15010;
                            failureMessage += ProfileParserUtils.formatBracketed(invalidMessage.toString(), errorCode, detailMessage.toString());
                        }
                        resultMessage.append(invalidMessage.toString());
                    }
                    settingConfigReport.setMessage(resultMessage.toString());
                }
                else
                {
                    AppLog.info(TAG, "@applyDeviceSettingsConfigItems - API not supported by current Knox sdk version");
                    String notSupportMsg = resources.getString(R.string.policy_not_support, settingConfigTitle,policyTitle);
                    settingConfigReport.setPolicyStatus(true);
                    failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, settingConfigTitle, 0, notSupportMsg);
                    applied = true;
                    settingConfigReport.setMessage("Policy Not supported");
                }
                break;
            }
        }

        // Null only when an IDLE key had no stored report.
        if (settingConfigReport != null)
        {
            categoryReport.setKeyReport("profileDeviceSettingsConfigItems", settingConfigReport);
        }
    }

    /**
     * Sets each audio stream volume from the policy, tolerates partial failure, and records
     * success, conditional success or failure. REVOKE changes nothing on the device.
     */
    public final void applyAudioVolumes()
    {
        KPUConstants.OPERATION setAudioVolumesOp = operations.get("profileDeviceAudioVolumes");
        KeyReport setAudioVolumesReport = new KeyReport();
        setAudioVolumesReport.setReportStatus(0);
        Context context1 = DeviceInfo.getContext();
        Resources resources = context1.getResources();
        String title = ReportManager.getInstance().getTitleForApiKey("profileDeviceAudioVolumes");
        String policyTitle = resources.getString(R.string.device_policies_title);

        switch (setAudioVolumesOp)
        {
            case IDLE:
            {
                // do nothing. no overwrite from previous report
                AppLog.info(TAG, "@applySetAudioVolumes - do nothing...");
                setAudioVolumesReport = categoryReport.getKeyReport("profileDeviceAudioVolumes");
                break;
            }// end IDLE
            case APPLY:
            {
                AppLog.info(TAG, "@applySetAudioVolumes");
                // APPLY needs getAudioVolumes to be non-null. Its size is also compared with the
                // error count when deciding on partial success.
                Set<AudioVolume> audioVolumeList = policy.getAudioVolumes();

                // result Map<errcode, invalid sub policy list>
                HashMap<Integer, List<String>> resultMap = new HashMap<Integer, List<String>>();
                // Two buckets of errors: invalid input (a bad entry or result -38) and other
                // failures (any other non-zero code or an exception).
                List<String> invalidValueList = new ArrayList<String>();
                List<String> failedValueList = new ArrayList<String>();

                AudioManager audioManager = (AudioManager) DeviceInfo.getContext().getSystemService(Context.AUDIO_SERVICE);
                // The current ringer volume is used for the ringer check when the policy sets no
                // valid ringer level.
                int volumeRingBeforeUpdating = audioManager.getStreamVolume(AudioManager.STREAM_RING);

                // check if it is empty value in policy
                if (1 == audioVolumeList.size())
                {
                    // A policy with exactly one entry, of stream type NA and with an empty level,
                    // means audio is not configured. The AUDIO_VOLUME_SKIP marker then bypasses
                    // every later step, so nothing is sent and the report keeps status 0 with no
                    // message.
                    for (AudioVolume audioVolume : audioVolumeList)
                    {
                        if (audioVolume.mStreamType == AudioVolume.AUDIO_STREAM_TYPE.NA
                                && TextUtils.isEmpty(audioVolume.mVolumeLevel))
                        {
                            resultMap.put(AudioVolume.AUDIO_VOLUME_SKIP, null);
                            break;
                        }
                    }
                }

                if (!resultMap.containsKey(AudioVolume.AUDIO_VOLUME_SKIP))
                {
                    // Effective ringer volume, used to decide whether the system-sound and
                    // notification streams may be set.
                    int ringerVolume = volumeRingBeforeUpdating;

                    // find ringer value first
                    for (AudioVolume audioVolume : audioVolumeList)
                    {
                        // When several RINGER entries exist, the last valid one wins. A level that
                        // fails to parse keeps the earlier value.
                        if (audioVolume.mStreamType == AudioVolume.AUDIO_STREAM_TYPE.RINGER)
                        {
                            if (isAudioVolumeValid(AudioVolume.AUDIO_STREAM_TYPE.RINGER, audioVolume.mVolumeLevel))
                            {
                                // store the changed ringer value for checking update system and notifications
                                try
                                {
                                    ringerVolume = Integer.valueOf(audioVolume.mVolumeLevel);
                                }
                                catch (NumberFormatException e)
                                {
                                    AppLog.errorWithException(TAG, e.getMessage(), e);
                                }
                            }
                        }
                    }

                    // check update by stream type
                    for (AudioVolume audioVolume : audioVolumeList)
                    {
                        // check if input is valid or not
                        if (!isAudioVolumeValid(audioVolume.mStreamType, audioVolume.mVolumeLevel))
                        {
                            invalidValueList.add(audioVolume.mStreamType.getInputValue());
                            continue;
                        }

                        // update value by stream type if ringer value is not 0 or no ringer update
                        if (ringerVolume > 0 ||
                            (audioVolume.mStreamType != AudioVolume.AUDIO_STREAM_TYPE.SYSTEM_SOUND &&
                            audioVolume.mStreamType != AudioVolume.AUDIO_STREAM_TYPE.NOTIFICATIONS))
                        {
                            // With the effective ringer at 0 or below, system-sound and
                            // notification entries are skipped; they are neither sent nor counted
                            // as errors. Example: ringer "0" and notifications "5" sends only the
                            // ringer value.
                            int result;
                            try
                            {
                                AppLog.info("DeviceCustomizationPolicyMDMUtils", "@setAudioVolume - audioStream : " + audioVolume.mStreamType + " volumeLevel : " + audioVolume.mVolumeLevel);
                                int streamType = audioVolume.mStreamType.getValue();
                                // A non-numeric level passes isAudioVolumeValid but throws
                                // NumberFormatException here, which the Throwable catch turns into
                                // -2000.
                                int volumeLevel = Integer.valueOf(audioVolume.mVolumeLevel);
                                result = mdmUtils.systemManager.setAudioVolume(streamType, volumeLevel);
                            }
                            catch (SecurityException e)
                            {
                                LogHelper.logException("SecurityException:", e, "DeviceCustomizationPolicyMDMUtils");
                                // SecurityException and any other throwable both map to -2000, the
                                // same code the failure text prints later.
                                result = -2000;
                            }
                            catch (Throwable e)
                            {
                                AppLog.errorWithException("DeviceCustomizationPolicyMDMUtils", e.getMessage(), e);
                                result = -2000;
                            }
                            if (result != 0)
                            {
                                // A -38 from setAudioVolume is counted as invalid input; any other
                                // non-zero code counts as a plain failure.
                                if (result == -38)
                                {
                                    invalidValueList.add(audioVolume.mStreamType.getInputValue());
                                }
                                else
                                {
                                    // failed by other reason
                                    failedValueList.add(audioVolume.mStreamType.getInputValue());
                                }
                            }
                        }
                    } // end audio volume

                    // Code 0 is added only when both lists are empty. Otherwise both error keys
                    // are added, even if one list is empty, so the counts below read 0 from an
                    // empty list rather than finding a missing key.
                    if(invalidValueList.size() + failedValueList.size() == 0)
                    {
                        resultMap.put(0, null);
                    }
                    else
                    {
                        resultMap.put(-50, invalidValueList);
                        resultMap.put(-2000, failedValueList);
                    }
                }

                // do nothing so do not apply and show ui error message
                if (!resultMap.containsKey(AudioVolume.AUDIO_VOLUME_SKIP))
                {
                    int numOfInvalidInput = 0;
                    int numOfFailedOnly = 0;
                    String invalidInputSubPolicyList = null;

                    if(resultMap.containsKey(-50))
                    {
                        List<String> invalidInputList = resultMap.get(-50);
                        numOfInvalidInput = invalidInputList.size();
                    }
                    if(resultMap.containsKey(-2000))
                    {
                        List<String> failedOnlyList = resultMap.get(-2000);
                        numOfFailedOnly = failedOnlyList.size();
                    }
                    // Skipped system-sound or notification entries count neither as errors nor as
                    // successes here.
                    int numOfErrors = numOfInvalidInput + numOfFailedOnly;
                    String reportMessage = resources.getString(R.string.policy_failure, title, policyTitle);

                    if(resultMap.containsKey(0))
                    {
                        // no errors: set success state for updating profile DB as completed and success
                        setAudioVolumesReport.setPolicyStatus(true);
                        applied = true;
                        reportMessage = resources.getString(R.string.policy_success, title, policyTitle);
                    }
                    else
                    {
                        // Partial success when not every entry had an error. Example: three
                        // entries with one invalid give 1 != 3, so the policy status is true with
                        // conditional-success text; three errors out of three set POLICY_FAILURE.
                        if(numOfErrors != audioVolumeList.size())
                        {
                            AppLog.info(TAG, "@applySetAudioVolumes - processed with errors");
                            // set success state for updating profile DB as completed and partial success
                            setAudioVolumesReport.setPolicyStatus(true);
                            applied = true;
                            reportMessage = resources.getString(R.string.policy_conditional_success, title, policyTitle);
                        }
                        else
                        {
                            AppLog.info(TAG, "@applySetAudioVolumes - failed");
                            // policy error
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            setAudioVolumesReport.setPolicyStatus(false);
                        }

                        if(numOfInvalidInput > 0)
                        {
                            AppLog.info(TAG, "@applySetAudioVolumes - invalid input data");
                            // The HashSet drops duplicate stream names, so their order in the
                            // message follows the set's iteration order. Empty names are skipped,
                            // and the rest are joined with ", " after ": ".
                            HashSet<String> notInvalidAudioTypes = new HashSet<String>();
                            String audioTypesText = null;
                            // Display list of invalid audiotypes in the error message
                            if(resultMap.containsKey(-50))
                            {
                                List<String> audioTypes = resultMap.get(-50);
                                for(String audioType: audioTypes)
                                {
                                    notInvalidAudioTypes.add(audioType);
                                }
                                if(resultMap.get(-50).size() > 0)
                                {
                                    StringBuilder audioTypesBuffer = new StringBuilder();
                                    String audioTypesStr = "";
                                    for(String audioType: notInvalidAudioTypes)
                                    {
                                        if(audioType.equals(""))
                                        {
                                            continue;
                                        }
                                        audioTypesBuffer.append(audioTypesStr);
                                        audioTypesBuffer.append(audioType);
                                        audioTypesStr = ", ";
                                    }
                                    if(!audioTypesBuffer.toString().equals(""))
                                    {
                                        audioTypesText = ": " + audioTypesBuffer.toString();
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(audioTypesText))
                            {
                                invalidInputSubPolicyList = resources.getString(R.string.error_invalid_input_data_list, audioTypesText);
                            }
                        }

                        // add generic error as failed only
                        if(numOfFailedOnly > 0)
                        {
                            // Plain failures add the literal "-2000", joined to any invalid-input
                            // list with " & ".
                            if(!TextUtils.isEmpty(invalidInputSubPolicyList))
                            {
                                invalidInputSubPolicyList += " & -2000";
                            }
                            else
                            {
                                invalidInputSubPolicyList = String.valueOf(-2000);
                            }
                        }

                        // Only the error paths add to failureMessage; a clean apply leaves it
                        // alone.
                        failureMessage = LogHelper.appendBracketed(new StringBuilder(), failureMessage, reportMessage, 0, invalidInputSubPolicyList);
                    }

                    // The report message is written for every APPLY that is not skipped, with the
                    // invalid-input and -2000 detail when present.
                    setAudioVolumesReport.setMessage(ProfileParserUtils.formatBracketed(reportMessage, 0, invalidInputSubPolicyList));
                } // end if(!resultMap.containsKey(AudioVolume.AUDIO_VOLUME_SKIP))

                break;
            } // end APPLY
            case REVOKE:
            {
                // Revoke leaves the volumes as they are and only reports success.
                LogHelper.logWithReportStatus(TAG, "@setAudioVolumes - revoke, do nothing...", setAudioVolumesReport, 1, true);
                LogHelper.setResultReport(resources, R.string.policy_success, new Object[]{title, policyTitle}, 0, null, setAudioVolumesReport);
                break;
            } // end REVOKE
        }// end switch

        if (setAudioVolumesReport != null)
        {
            categoryReport.setKeyReport("profileDeviceAudioVolumes", setAudioVolumesReport);
        }
    }

    /**
     * Takes each category policy out of its owner policy and rebuilds the decision mapping. Both
     * fields are reset first, so a missing argument leaves null instead of the earlier policy.
     */
    @Override
    public void onResult(Object currentPolicy, Object previousPolicy) {
        AppLog.info(TAG, "@setPolicyData");
        policy = null;
        this.previousPolicy = null;

        if(currentPolicy != null)
        {
            policy = ((BaseOwnerPolicy)currentPolicy).getDeviceCustomizationPolicy();
        }
        if(previousPolicy != null)
        {
            this.previousPolicy = ((BaseOwnerPolicy)previousPolicy).getDeviceCustomizationPolicy();
        }
        // generateDecisionMapping receives the category report as well as both policies.
        generateDecisionMapping(policy, this.previousPolicy, categoryReport);

        // A doDeviceCustomizationControls entry is written only on the permission-failure path of
        // onFinish. It is removed here and the category saved at once, so the stale entry is not
        // kept.
        if(this.categoryReport.getKeyReport("doDeviceCustomizationControls") != null)
        {
            // remove redundant, unused report
            this.categoryReport.removeKeyFromReport("doDeviceCustomizationControls");
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, status);
        }
        AppLog.info(TAG, "@setPolicyData - set");
    }

    /**
     * Accepts any stream type other than NA with a non-empty level. It does not check that the
     * level is numeric or in range; the later parse and setAudioVolume deal with that.
     */
    public final boolean isAudioVolumeValid(AudioVolume.AUDIO_STREAM_TYPE streamType, String streamVolume)
    {
        AppLog.debug(TAG, "@isAudioVolumeValidInput - steamType : " + streamType + " level : " + streamVolume);

        boolean valid = false;
        try
        {
            // TextUtils.isEmpty treats null and "" alike, so a null level is invalid.
            if (streamType != AudioVolume.AUDIO_STREAM_TYPE.NA && !(TextUtils.isEmpty(streamVolume)))
            {
                valid = true;
            }
        }catch (Exception e)
        {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns the first code unless it is 0. Example: (0, -3) gives -3, (-5, -3) gives -5, and (0,
     * 0) gives 0.
     */
    private static int firstErrorCode(int first, int second)
    {
        return first != 0 ? first : second;
    }
}
