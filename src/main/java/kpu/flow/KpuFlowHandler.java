/*
 * Runs a multi-step provisioning flow as an Android Handler: each message names one step by the
 * ordinal of a KPUEvent, the step does its work, and then it hands the next event to
 * PolicyUtils.handleEvent or schedules a worker or delayed task that resumes the flow later. A
 * normal run checks the device, activates licenses, loads and parses the managed configuration,
 * applies default and owner policies, sends a report, applies delayed policies and finishes in
 * complete(). Any failure becomes an error payload that is turned into a failed report, and that
 * path also ends by sending the report. Steps share state through KpuPreferences flags, the
 * current and saved configurations held by KpuConfigManager, ReportManager reports and the
 * retryCount field, so each step relies on what earlier steps stored.
 */
package kpu.flow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.AtomicFile;

import com.google.gson.JsonSyntaxException;

import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;
import app.common.PushThrottle;
import net.beldelix.JsonUtils;
import app.kpu.json.AnalyticsLogger;
import app.config.model.KpuConfigManager;
import app.config.model.ManagedConfigParser;
import app.kpu.policy.MdmUtils;
import kpu.install.AppUpdateHandler;
import kpu.install.InstallManager;
import app.license.activation.ActivationCallbackAdapter;
import app.license.activation.LicenseManager;
import app.license.activation.LicenseTimeoutTask;
import app.license.activation.LicenseResultListener;
import app.kpu.policy.DefaultPolicyMdmUtils;
import app.policy.application.ApplicationPolicyApplier;
import policy.mdm.firmware.FirmwareUpgradePolicyApplier;
import app.kpu.policy.password.PasswordPolicyApplier;
import app.kpu.policy.password.SecurityPolicyMdm;
import kpu.agent.policy.apply.PolicyFlowListener;
import kpu.agent.policy.apply.PolicyManager;
import kpu.ui.HideUiTask;
import kpu.ui.UiManager;
import app.profile.parser.ProfileParserUtils;
import app.reflection.ReflectionHelper;
import app.reflection.ReflectionInvoker;
import app.policy.util.PolicyUtils;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.knox.analytics.KnoxAnalyticsData;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.agent.license.LicenseActivationWorker;
import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyResponseReceiver;
import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyTransferReceiver;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileResponseWorker;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileRetryWorker;
import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.agent.policy.manager.KESDelayWorker;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.DelayedPoliciesTracker;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyTransferActivity;
import com.samsung.android.knox.kpu.agent.ui.KPUStartActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Every step runs inside handleMessage on the looper given to the constructor, so two steps never
 * run at the same time on that thread. The public helper methods below are called from
 * handleMessage, and they queue the next event in the same way the switch cases do.
 */
public class KpuFlowHandler extends Handler {
    /**
     * Counts the re-checks the container-type step has scheduled. That step stops retrying once
     * the count reaches 10, and complete() sets it back to 0, so each new run gets the full number
     * of retries.
     */
    public int retryCount;

    /**
     * The looper decides which thread runs every step. The no-argument Handler objects created
     * inside steps bind to the looper of the thread that creates them, which is this same looper
     * because they are built while handleMessage runs on it.
     */
    public KpuFlowHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message message) {
        // The base Handler.handleMessage does nothing, so this call has no effect on the dispatch
        // below.
        super.handleMessage(message);
        // message.what must be a valid KPUEvent ordinal; a larger or negative value throws
        // ArrayIndexOutOfBoundsException here, before any step runs. The enum value is used only
        // for the log line, because the switch compares its ordinal, which equals message.what.
        KPUEvent identifyEvent = KPUEvent.values()[message.what];
        AppLog.info("KPUFlowHandler", "@handleMessage -> #################### " + identifyEvent.name() + " ####################");
        // Scratch flag reused by several cases with different meanings: admin activation succeeded
        // (ordinal 1), own package already in the battery whitelist (ordinal 4), delayed policies
        // are pending (ordinal 11), error code other than 10000 (ordinal 14).
        boolean flag = false;
        // events are dispatched by their ordinal
        switch (identifyEvent.ordinal()) {
            // Ordinal 0 starts a run. It stops with an error report when the owner mode is unknown
            // (code 11003), when the API level reads -1, or when the device is in profile-owner
            // mode on SDK below 28 (code 11002). Otherwise it clears state left by the last run
            // and queues ACTIVATE_KPU_LICENSE.
            case 0: {
                AppLog.info("KPUFlowHandler", "@start");
                if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.UNKNOWN) {
                    AppLog.info("KPUFlowHandler", "Unknown mode");
                    PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", DeviceInfo.getContext().getResources().getString(R.string.error_missing_owner_device)).code(11003).extraMessage(DeviceInfo.getContext().getResources().getString(R.string.msg_device_running_version, Build.VERSION.RELEASE)).build());
                    return;
                } else if (DeviceInfo.getApiLevel() == -1) {
                    // This branch also shows its message as a toast. Ordinal 13 skips its own
                    // status toast for the DEVICE_NOT_SUPPORTED key, so the user sees this message
                    // only once.
                    String string = DeviceInfo.getContext().getResources().getString(R.string.device_not_support, "Knox Platform for Enterprise");
                    PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("DEVICE_NOT_SUPPORTED", string).build());
                    UiManager.getInstance().showToastOnUi(string);
                    return;
                } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO && Build.VERSION.SDK_INT < 28) {
                    PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", DeviceInfo.getContext().getResources().getString(R.string.error_po_not_supported)).code(11002).extraMessage(DeviceInfo.getContext().getResources().getString(R.string.msg_device_running_version, Build.VERSION.RELEASE)).build());
                    return;
                } else {
                    // In profile-owner mode the framework policy is marked as applied before any
                    // licensing or policy step runs.
                    if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                        KpuPreferences.getInstance().setFrameworkPolicyApplied(true);
                    }
                    AppLog.info("KPUUtils", "@stopAppListenerService");
                    try {
                        // The listener service is stopped only when the retry-after package list
                        // is not empty. A failure to start the stop intent is logged and does not
                        // stop the run.
                        if (!KpuPreferences.getInstance().getRetryAfterPackages().isEmpty()) {
                            Context context = DeviceInfo.getContext();
                            Intent intent = new Intent(context, KPUAppListenerService.class);
                            intent.setAction("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE");
                            DeviceInfo.getContext().startService(intent);
                        }
                    } catch (Throwable th) {
                        AppLog.error("KPUUtils", "@stopAppListenerService - exception : " + th.getMessage());
                    }
                    // Drops callback events recorded by an earlier run, so the trackers hold only
                    // events from this run.
                    AsyncPolicyCallBackTracker.clearCallBackEvents();
                    DelayedPoliciesTracker.clearCallBackEvents();
                    // Three flags are reset for the new run. The UEM license success flag must be
                    // false, because activateUemLicenses returns at once while it is true. The
                    // flow-complete flag stays false until complete() sets it back to true.
                    KpuPreferences instance2 = KpuPreferences.getInstance();
                    SharedPreferences.Editor editor = instance2.editor;
                    editor.putBoolean("KPU_APPLY_MANAGED_CONFIG", false);
                    editor.apply();
                    KpuPreferences instance3 = KpuPreferences.getInstance();
                    SharedPreferences.Editor editor2 = instance3.editor;
                    editor2.putBoolean("KPU_UEM_LICENSE_CALLBACK_SUCCESS_FLAG_KEY", false);
                    editor2.apply();
                    KpuPreferences instance4 = KpuPreferences.getInstance();
                    SharedPreferences.Editor editor3 = instance4.editor;
                    editor3.putBoolean("KPU_FLOW_COMPLETE_PREF_KEY", false);
                    editor3.apply();
                    // Progress is not refreshed for the cross-profile source; ordinal 2 also keeps
                    // KPUStartActivity disabled for that source.
                    UiManager.getInstance().setState(KPUConstants.KPU_STATE.CHECKING_POLICIES);
                    if (KpuPreferences.getInstance().getPolicySource() != KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                        UiManager.getInstance().refreshProgress();
                    }
                    ReportManager.getInstance().printCurrentReport();
                    // The next step is license activation for this app's own premium key (ordinal
                    // 3 logs that step).
                    PolicyUtils.handleEvent(KPUEvent.ACTIVATE_KPU_LICENSE);
                    return;
                }
            }
            // Ordinal 1 makes this app an active admin. When an admin is already active, it goes
            // straight to OBTAIN_APP_RESTRICTION. Otherwise it calls setActiveAdminSilent on the
            // EnterpriseDeviceManager through reflection, passing the KPUAdminReceiver component.
            case 1: {
                if (MdmUtils.isAdminActive2(DeviceInfo.getContext())) {
                    PolicyUtils.handleEvent(KPUEvent.OBTAIN_APP_RESTRICTION);
                    return;
                }
                Context context = DeviceInfo.getContext();
                EnterpriseDeviceManager instance5 = EnterpriseDeviceManager.getInstance(context);
                EnterpriseKnoxManager.getInstance(context);
                instance5.getApplicationPolicy();
                AppLog.info("DefaultPolicyMDMUtils", "@activateAdmin");
                ComponentName adminComponent = new ComponentName(context, KPUAdminReceiver.class);
                try {
                    // The reflection helper is created on first use and kept in a static field, so
                    // later activations reuse the same instance.
                    if (ProfileParserUtils.cancelChecker == null) {
                        ProfileParserUtils.cancelChecker = new ReflectionHelper();
                    }
                    ReflectionInvoker reflectionInvoker = ProfileParserUtils.cancelChecker;
                    // Any Throwable from the reflective call leaves flag false. On success this
                    // case queues no further event.
                    reflectionInvoker.invoke(instance5, "setActiveAdminSilent", new Class[]{ComponentName.class}, adminComponent);
                    flag = true;
                } catch (Throwable th) {
                    AppLog.error("DefaultPolicyMDMUtils", "@activateAdmin exception - " + th.getMessage());
                }
                // A failed activation is reported under key profileName with code 11004, formatted
                // into the message by formatBracketed.
                if (!flag) {
                    PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", ProfileParserUtils.formatBracketed(DeviceInfo.getContext().getResources().getString(R.string.error_activate_admin), 11004, null)).build());
                    return;
                }
                return;
            }
            // Ordinal 2 loads the managed configuration into KpuConfigManager. It picks the bundle
            // by policy source, parses it into currentConfig, and loads the previous policy as
            // savedConfig for comparison. It then records the profile name in the report and
            // chooses either the UEM license step or the default-policy step.
            case 2: {
                AppLog.info("KPUFlowHandler", "@obtainAppRestriction");
                KpuConfigManager instance6 = KpuConfigManager.getInstance();
                Bundle bundle = null;
                RestrictionsManager restrictionsManager = (RestrictionsManager) DeviceInfo.getContext().getApplicationContext().getSystemService("restrictions");
                AppLog.info("ManagedConfigManager", "@obtainAppRestrictions");
                // currentConfig and PROFILE_NAME_KEY are cleared first, so a failure further down
                // never leaves the last run's configuration in place.
                instance6.currentConfig = null;
                KpuPreferences instance7 = KpuPreferences.getInstance();
                SharedPreferences.Editor editor4 = instance7.editor;
                editor4.putString("PROFILE_NAME_KEY", null);
                editor4.apply();
                // When the restrictions service is missing, bundle stays null even for the
                // cross-profile and file sources, and the empty-bundle path below reports error
                // 12005.
                if (restrictionsManager == null) {
                    AppLog.error("ManagedConfigManager", "Can't get RestrictionManager service");
                } else {
                    KPUConstants.POLICY_SOURCE policySource = KpuPreferences.getInstance().getPolicySource();
                    // The cross-profile source reuses the extras of the parcel that
                    // KpuConfigManager already holds, so no system call is needed for that bundle.
                    if (policySource == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                        bundle = instance6.activeParcel.extras;
                    } else if (policySource == KPUConstants.POLICY_SOURCE.KES_PCT) {
                        // The saved-file source reads the path stored under PCT_POLICY_SAVE_PATH
                        // through an AtomicFile. An empty path or a missing file leaves bundle
                        // null.
                        String string2 = KpuPreferences.getInstance().prefs.getString("PCT_POLICY_SAVE_PATH", null);
                        AppLog.info("XmlUtils", "@convertXMLPolicyToBundle");
                        File policyFile;
                        if (!TextUtils.isEmpty(string2) && (policyFile = new File(string2)).exists()) {
                            bundle = ProfileParserUtils.readRestrictions(new AtomicFile(policyFile));
                        }
                        if (bundle != null) {
                            AppLog.info("XmlUtils", "Result == " + bundle.keySet());
                        }
                    } else {
                        // Any other source reads this app's own restrictions from
                        // RestrictionsManager.
                        bundle = restrictionsManager.getApplicationRestrictions();
                    }
                }
                // For a null or empty bundle, PushThrottle's last push time is reset to 0 under
                // its monitor, the current policy is cleared and error 12005 is reported. Nothing
                // is parsed.
                if (bundle == null || bundle.isEmpty()) {
                    AppLog.info("ManagedConfigManager", "@obtainAppRestrictions - appRestrictions is null or empty");
                    PushThrottle instance8 = PushThrottle.getInstance();
                    synchronized (instance8) {
                        AppLog.debug("TimeLogger", "@resetStartTime");
                        instance8.lastPushTime = 0L;
                    }
                    KpuPreferences.getInstance().setCurrentPolicy(null);
                    PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", DeviceInfo.getContext().getResources().getString(R.string.error_empty_bundle)).code(12005).extraMessage(null).build());
                    return;
                }
                // The raw bundle is kept in pendingExtras only in profile-owner mode. On SDK below
                // 30, ordinal 7 sends that bundle to the other profile.
                if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                    instance6.pendingExtras = bundle;
                }
                ManagedConfigParser instance9 = ManagedConfigParser.getInstance();
                KPUConfigurations kPUConfigurations = null;
                AppLog.info("ManagedConfigParser", "~~~~~~~~~~~~~~ @processManagedConfigBundle ~~~~~~~~~~~~~~");
                // A parse exception leaves kPUConfigurations null and sets the parser's lastError
                // to code 12005, so the check after the saved-config step reports it.
                try {
                    kPUConfigurations = instance9.processBundleToInternalModel(bundle);
                } catch (Throwable th) {
                    AppLog.info("ManagedConfigParser", "@processManagedConfigBundle - exception : " + th.getMessage());
                    AppLog.errorWithException("ManagedConfigParser", "@processManagedConfigBundle exception detail printing.", th);
                    instance9.lastError = new ErrorParams.Builder("profileName", DeviceInfo.getContext().getResources().getString(R.string.error_empty_bundle)).code(12005).build();
                }
                AppLog.info("ManagedConfigParser", "~~~~~~~~~~~~~~ @processManagedConfigBundle - done ~~~~~~~~~~~~~~");
                instance6.currentConfig = kPUConfigurations;
                // savedConfig is built from the stored previous policy JSON. When nothing is
                // stored, or the JSON fails to parse, a new empty KPUConfigurations is used, so
                // license and policy comparisons get an object rather than the missing text.
                String previousPolicy = KpuPreferences.getInstance().getPreviousPolicy();
                KPUConfigurations kPUConfigurations2 = new KPUConfigurations();
                if (!TextUtils.isEmpty(previousPolicy)) {
                    try {
                        kPUConfigurations2 = JsonUtils.GSON.fromJson(previousPolicy, KPUConfigurations.class);
                    } catch (JsonSyntaxException e) {
                        AppLog.error("KPUUtils", "JSON exception" + e.getMessage());
                    }
                }
                instance6.savedConfig = kPUConfigurations2;
                // Copies the previous policy into the reapply slot. If encryptAndBase64 returns
                // non-null, the encrypted text is stored with the encrypted flag set to true;
                // otherwise the plain text is stored with the flag false. Both values go out in
                // one apply, so the flag always matches the text stored with it.
                KpuPreferences instance10 = KpuPreferences.getInstance();
                String previousPolicy2 = KpuPreferences.getInstance().getPreviousPolicy();
                String encryptAndBase64 = ProfileParserUtils.encryptAndBase64(previousPolicy2);
                if (encryptAndBase64 != null) {
                    SharedPreferences.Editor editor5 = instance10.editor;
                    editor5.putBoolean("POLICY_ENCRYPTED_FOR_REAPPLY_PREF_KEY", true);
                    editor5.putString("KPU_PREVIOUS_POLICY_FOR_REAPPLY_PREF_KEY", encryptAndBase64);
                } else {
                    SharedPreferences.Editor editor6 = instance10.editor;
                    editor6.putBoolean("POLICY_ENCRYPTED_FOR_REAPPLY_PREF_KEY", false);
                    editor6.putString("KPU_PREVIOUS_POLICY_FOR_REAPPLY_PREF_KEY", previousPolicy2);
                }
                instance10.editor.apply();
                // When parsing failed or the parser recorded an error, the raw bundle is stored as
                // the current policy in JSON form, so the received input is kept. The parser's
                // last error then becomes the error report and the step ends.
                if (instance6.currentConfig == null || ManagedConfigParser.getInstance().hasError()) {
                    String bundleToJsonString = ProfileParserUtils.bundleToJsonString(bundle);
                    KpuPreferences.getInstance().setCurrentPolicy(bundleToJsonString);
                    ManagedConfigParser parser = ManagedConfigParser.getInstance();
                    AppLog.info("ManagedConfigParser", "@reportError");
                    PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, parser.lastError);
                    return;
                }
                AppLog.info("ManagedConfigManager", "@obtainAppRestrictions - processed successfully !");
                // owner holds the premium license key from the new configuration;
                // activateUemLicenses compares it with savedConfig's key to decide whether to
                // activate again.
                instance6.owner = instance6.currentConfig.getKpePremiumLicenseKey();
                KPUConstants.POLICY_SOURCE policySource2 = KpuPreferences.getInstance().getPolicySource();
                if (policySource2 != KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    // In verbose mode KPUStartActivity is enabled and started with the given
                    // intent flags, but only when the UI is not already in the foreground. A
                    // failed launch is only printed, and the run continues.
                    if (instance6.currentConfig.isVerboseMode()) {
                        AppLog.info("ManagedConfigManager", "Starting activity");
                        ProfileParserUtils.setComponentEnabled(true, KPUStartActivity.class);
                        try {
                            if (!UiManager.getInstance().isInForeground()) {
                                Intent intent = new Intent();
                                intent.setFlags(276824096);
                                intent.setClass(DeviceInfo.getContext(), KPUStartActivity.class);
                                DeviceInfo.getContext().startActivity(intent);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        // In non-verbose mode the UI is hidden by posting HideUiTask to
                        // UiManager's handler while holding its list lock, and then the start
                        // activity is disabled.
                        AppLog.info("ManagedConfigManager", "Disabling component");
                        UiManager instance11 = UiManager.getInstance();
                        synchronized (instance11.listLock) {
                            instance11.handler.post(new HideUiTask(instance11));
                        }
                        ProfileParserUtils.setComponentEnabled(false, KPUStartActivity.class);
                    }
                } else {
                    // The cross-profile source never shows the start activity, whatever the
                    // verbose setting.
                    AppLog.info("ManagedConfigManager", "Disabling component");
                    ProfileParserUtils.setComponentEnabled(false, KPUStartActivity.class);
                }
                // The profile name result is saved as a successful KeyReport under key profileName
                // in the KPU_CATEGORY report. An existing category report is reused so its other
                // keys are kept, and an empty name gets its own message text.
                String profilename = instance6.currentConfig.getProfilename();
                CategoryReport reportWithCategory = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
                if (reportWithCategory == null) {
                    reportWithCategory = new CategoryReport();
                }
                KeyReport keyReport = new KeyReport();
                keyReport.setReportStatus(1);
                keyReport.setPolicyStatus(true);
                keyReport.setMessage(TextUtils.isEmpty(profilename) ? DeviceInfo.getContext().getResources().getString(R.string.profile_name_empty_message) : DeviceInfo.getContext().getResources().getString(R.string.profile_name_not_empty_message, profilename));
                reportWithCategory.setKeyReport("profileName", keyReport);
                ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", reportWithCategory, KPUConstants.KPU_STATUS.SUCCESS);
                AppLog.info("KPUUtils", "@saveProfileNameToReport - saved");
                // The parsed configuration is stored as the current policy in JSON. complete()
                // later stores it as the previous policy when the run does not fail.
                KpuPreferences.getInstance().setCurrentPolicy(JsonUtils.GSON.toJson(instance6.currentConfig));
                // The cross-profile source skips license activation and goes straight to the
                // default policy step.
                if (policySource2 != KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    PolicyUtils.handleEvent(KPUEvent.ACTIVATE_UEM_LICENSE);
                    return;
                } else {
                    AppLog.info("ManagedConfigManager", "Skipping license activation, apply default policy");
                    PolicyUtils.handleEvent(KPUEvent.APPLY_KPU_DEFAULT_POLICY);
                    return;
                }
            }
            // Ordinal 3 activates the key in LicenseManager.kpuLicenseKey when this package still
            // needs a premium license. It registers a LicenseActivationCallback bound to this
            // handler and schedules the LICENSE_ACTIVATION worker before it starts activation.
            case 3: {
                AppLog.info("KPUFlowHandler", "@activateKPULicenses");
                String str = LicenseManager.kpuLicenseKey;
                if (PolicyUtils.needsLicenseActivation(KPUConstants.LICENSE_TYPE.PREMIUM, DeviceInfo.getContext().getPackageName())) {
                    LicenseManager licenseManager = LicenseManager.getInstance();
                    LicenseActivationCallback licenseActivationCallback = new LicenseActivationCallback(this);
                    licenseManager.listeners.add(licenseActivationCallback);
                    // The worker is scheduled with a delay of 120000 and the flag FALSE; the UEM
                    // path in activateUemLicenses schedules the same request with TRUE.
                    KpuWorkHandler.getInstance().scheduleWork(120000L, KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION, Boolean.FALSE, LicenseActivationWorker.class);
                    LicenseManager.getInstance().activateLicenses(str);
                    return;
                }
                // When no premium activation is needed, the admin step is skipped if the admin is
                // already active.
                PolicyUtils.handleEvent(MdmUtils.isAdminActive2(DeviceInfo.getContext()) ? KPUEvent.OBTAIN_APP_RESTRICTION : KPUEvent.ACTIVATE_ADMIN);
                return;
            }
            // Ordinal 4 makes sure Knox delegation is settled, then applies baseline protections
            // for this app's own package and queues APPLY_UEM_POLICY. If delegation cannot be
            // enabled, it reports error 11005 instead.
            case 4: {
                AppLog.info("KPUFlowHandler", "@applyKPUDefaultPolicy");
                Context context3 = DeviceInfo.getContext();
                DefaultPolicyMdmUtils defaultPolicyMdmUtils = new DefaultPolicyMdmUtils(context3);
                // In device-owner mode the admin is made non-removable before the delegation step
                // runs.
                if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO && defaultPolicyMdmUtils.isAdminRemovable()) {
                    AppLog.info("KPUFlowHandler", "Setting admin removable to false before delegation");
                    defaultPolicyMdmUtils.setKpuAdminRemovable(false);
                }
                boolean delegated;
                // On SDK 28 and above outside profile-owner mode, KPU_DELEGATION_DECIDED_KEY is
                // persisted only after delegation is confirmed. Later runs therefore skip the Knox
                // calls, and a failed run leaves the key false so that the next run tries again.
                if (Build.VERSION.SDK_INT >= 28 && DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                    AppLog.info("KPUUtils", "@obtainAppRestrictions - android >= P && not in PO, checking delegation");
                    if (!KpuPreferences.getInstance().prefs.getBoolean("KPU_DELEGATION_DECIDED_KEY", false)) {
                        AppLog.info("KPUUtils", "@obtainAppRestrictions - delegation has not been decided!");
                        Context delegationContext = DeviceInfo.getContext();
                        EnterpriseDeviceManager deviceManager = EnterpriseDeviceManager.getInstance(delegationContext);
                        EnterpriseKnoxManager knoxManager = EnterpriseKnoxManager.getInstance(delegationContext);
                        deviceManager.getApplicationPolicy();
                        boolean knoxDelegationEnabled;
                        try {
                            knoxDelegationEnabled = knoxManager.getAdvancedRestrictionPolicy().isKnoxDelegationEnabled();
                            AppLog.info("DefaultPolicyMDMUtils", "@isKnoxDelegationEnabled - result : " + knoxDelegationEnabled);
                        } catch (Throwable th) {
                            AppLog.errorWithException("DefaultPolicyMDMUtils", th.getMessage(), th);
                            knoxDelegationEnabled = false;
                        }
                        boolean delegationSet;
                        // A failed query counts as "not enabled" and a failed enable call counts
                        // as failure. For example, if isKnoxDelegationEnabled throws and
                        // setKnoxDelegationEnabled returns false, delegated ends up false.
                        if (!knoxDelegationEnabled) {
                            try {
                                AppLog.info("DefaultPolicyMDMUtils", "@setKnoxDelegationEnabled - true");
                                delegationSet = knoxManager.getAdvancedRestrictionPolicy().setKnoxDelegationEnabled(true);
                                AppLog.info("DefaultPolicyMDMUtils", "@setKnoxDelegationEnabled - result : " + delegationSet);
                            } catch (Throwable th) {
                                AppLog.errorWithException("DefaultPolicyMDMUtils", th.getMessage(), th);
                                delegationSet = false;
                            }
                        } else {
                            AppLog.info("KPUUtils", "@obtainAppRestrictions - delegation is already enabled");
                            delegationSet = true;
                        }
                        // Only a confirmed delegation writes the decided key; the failure path
                        // writes nothing.
                        if (delegationSet) {
                            AppLog.info("KPUUtils", "@obtainAppRestrictions - delegation is decided!");
                            KpuPreferences instance15 = KpuPreferences.getInstance();
                            SharedPreferences.Editor editor7 = instance15.editor;
                            editor7.putBoolean("KPU_DELEGATION_DECIDED_KEY", true);
                            editor7.apply();
                            delegated = true;
                        } else {
                            AppLog.info("KPUUtils", "@obtainAppRestrictions - delegation failed!");
                            delegated = false;
                        }
                    } else {
                        AppLog.info("KPUUtils", "@obtainAppRestrictions - delegation has been decided. Do nothing.");
                        delegated = true;
                    }
                } else {
                    // Below SDK 28 or in profile-owner mode, no delegation call is made. The key
                    // is simply marked decided, and delegation counts as done.
                    AppLog.info("KPUUtils", "@obtainAppRestrictions - android < P or KPU is in PO");
                    if (!KpuPreferences.getInstance().prefs.getBoolean("KPU_DELEGATION_DECIDED_KEY", false)) {
                        KpuPreferences instance16 = KpuPreferences.getInstance();
                        SharedPreferences.Editor editor8 = instance16.editor;
                        editor8.putBoolean("KPU_DELEGATION_DECIDED_KEY", true);
                        editor8.apply();
                        AppLog.info("KPUUtils", "@obtainAppRestrictions - delegation is decided!");
                    } else {
                        AppLog.info("KPUUtils", "@obtainAppRestrictions - delegation has been decided. Do nothing.");
                    }
                    delegated = true;
                }
                // With delegation done, the admin is made non-removable (if it is not already) and
                // uninstallation is disabled before the list updates below.
                if (delegated) {
                    if (defaultPolicyMdmUtils.isAdminRemovable()) {
                        defaultPolicyMdmUtils.setKpuAdminRemovable(false);
                    }
                    defaultPolicyMdmUtils.setUninstallationDisabled(true);

                    // The own package is added to the force-stop, clear-data and clear-cache
                    // blacklists only when it is not already listed. Names are compared ignoring
                    // case. A failed read counts as "not listed", so an add is still tried, and a
                    // failed add is only logged.
                    AppLog.info("DefaultPolicyMDMUtils", "@addKpuToForceStopBlackList");
                    String forceStopPackage = defaultPolicyMdmUtils.context.getPackageName();
                    AppLog.info("DefaultPolicyMDMUtils", "@checkForceStopBlackList");
                    boolean inForceStopBlackList = false;
                    try {
                        // The list is checked one name at a time and the loop stops at the first
                        // match.
                        Iterator iterator = defaultPolicyMdmUtils.applicationPolicy.getPackagesFromForceStopBlackList().iterator();
                        while (iterator.hasNext()) {
                            if (((String) iterator.next()).equalsIgnoreCase(forceStopPackage)) {
                                inForceStopBlackList = true;
                                break;
                            }
                        }
                    } catch (Throwable th) {
                        AppLog.errorWithException("DefaultPolicyMDMUtils", th.getMessage(), th);
                    }
                    if (!inForceStopBlackList) {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(defaultPolicyMdmUtils.context.getPackageName());
                        try {
                            defaultPolicyMdmUtils.applicationPolicy.addPackagesToForceStopBlackList(list);
                        } catch (Throwable th) {
                            AppLog.errorWithException("DefaultPolicyMDMUtils", th.getMessage(), th);
                        }
                    }

                    AppLog.info("DefaultPolicyMDMUtils", "@addKpuToClearDataBlackList");
                    String clearDataPackage = defaultPolicyMdmUtils.context.getPackageName();
                    AppLog.info("DefaultPolicyMDMUtils", "@checkClearDataBlackList");
                    boolean inClearDataBlackList = false;
                    try {
                        Iterator iterator = defaultPolicyMdmUtils.applicationPolicy.getPackagesFromClearDataBlackList().iterator();
                        while (iterator.hasNext()) {
                            if (((String) iterator.next()).equalsIgnoreCase(clearDataPackage)) {
                                inClearDataBlackList = true;
                                break;
                            }
                        }
                    } catch (Throwable th) {
                        AppLog.errorWithException("DefaultPolicyMDMUtils", th.getMessage(), th);
                    }
                    if (!inClearDataBlackList) {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(defaultPolicyMdmUtils.context.getPackageName());
                        try {
                            defaultPolicyMdmUtils.applicationPolicy.addPackagesToClearDataBlackList(list);
                        } catch (Throwable th) {
                            AppLog.errorWithException("DefaultPolicyMDMUtils", th.getMessage(), th);
                        }
                    }

                    AppLog.info("DefaultPolicyMDMUtils", "@addKpuToClearCacheBlackList");
                    String clearCachePackage = defaultPolicyMdmUtils.context.getPackageName();
                    AppLog.info("DefaultPolicyMDMUtils", "@checkClearCacheBlackList");
                    boolean inClearCacheBlackList = false;
                    try {
                        Iterator iterator = defaultPolicyMdmUtils.applicationPolicy.getPackagesFromClearCacheBlackList().iterator();
                        while (iterator.hasNext()) {
                            if (((String) iterator.next()).equalsIgnoreCase(clearCachePackage)) {
                                inClearCacheBlackList = true;
                                break;
                            }
                        }
                    } catch (Throwable th) {
                        AppLog.errorWithException("DefaultPolicyMDMUtils", th.getMessage(), th);
                    }
                    if (!inClearCacheBlackList) {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(defaultPolicyMdmUtils.context.getPackageName());
                        try {
                            defaultPolicyMdmUtils.applicationPolicy.addPackagesToClearCacheBlackList(list);
                        } catch (Throwable th) {
                            AppLog.errorWithException("DefaultPolicyMDMUtils", th.getMessage(), th);
                        }
                    }

                    // The whitelist add is made without a membership check, and errors are only
                    // logged.
                    AppLog.info("DefaultPolicyMDMUtils", "@addKpuPackageToWhitelist");
                    try {
                        defaultPolicyMdmUtils.applicationPolicy.addAppPackageNameToWhiteList(defaultPolicyMdmUtils.context.getPackageName());
                    } catch (Throwable th) {
                        AppLog.errorWithException("DefaultPolicyMDMUtils", th.getMessage(), th);
                    }

                    // The battery whitelist check uses an exact contains, unlike the
                    // case-insensitive blacklist checks. flag is set only when the package is
                    // already present.
                    AppLog.info("DefaultPolicyMDMUtils", "@addKpuToBatteryOptimizationWhiteList");
                    String batteryPackage = defaultPolicyMdmUtils.context.getPackageName();
                    try {
                        if (defaultPolicyMdmUtils.applicationPolicy.getPackagesFromBatteryOptimizationWhiteList().contains(batteryPackage)) {
                            AppLog.info("DefaultPolicyMDMUtils", batteryPackage + "already added to battery optimization list");
                            flag = true;
                        }
                    } catch (Exception e) {
                        AppLog.error("DefaultPolicyMDMUtils", e.getMessage());
                    }
                    // A failed read leaves flag false, so the add is still tried. Only
                    // SecurityException is caught around the add, so any other exception from it
                    // leaves handleMessage.
                    if (!flag) {
                        AppIdentity identity = new AppIdentity(batteryPackage, null);
                        try {
                            defaultPolicyMdmUtils.applicationPolicy.addPackageToBatteryOptimizationWhiteList(identity);
                        } catch (SecurityException e) {
                            AppLog.errorWithException("DefaultPolicyMDMUtils", e.getMessage(), e);
                        }
                    }

                    // The exemptions are added only when no premium activation is still needed.
                    // The own package and the owner package share one try block, so a failure on
                    // the first one skips the second.
                    if (!PolicyUtils.needsLicenseActivation(KPUConstants.LICENSE_TYPE.PREMIUM, defaultPolicyMdmUtils.context.getPackageName())) {
                        AppLog.info("DefaultPolicyMDMUtils", "@addKpuToCCMExemptList");
                        try {
                            ClientCertificateManager clientCertificateManagerPolicy = defaultPolicyMdmUtils.knoxManager.getClientCertificateManagerPolicy();
                            clientCertificateManagerPolicy.addPackageToExemptList(defaultPolicyMdmUtils.context.getPackageName());
                            clientCertificateManagerPolicy.addPackageToExemptList(ProfileParserUtils.getOwnerPackageName(DeviceInfo.getContext()));
                        } catch (Throwable th2) {
                            AppLog.errorWithException("DefaultPolicyMDMUtils", th2.getMessage(), th2);
                        }
                    }
                    // The admin activation policy is applied to this app's own application policy.
                    // For an organization-owned managed profile, it is also applied through the
                    // parent instance.
                    defaultPolicyMdmUtils.applyAdminActivationPolicy(defaultPolicyMdmUtils.applicationPolicy);
                    if (DeviceInfo.isOrganizationOwnedManagedProfile()) {
                        defaultPolicyMdmUtils.applyAdminActivationPolicy(EnterpriseDeviceManager.getParentInstance(defaultPolicyMdmUtils.context).getApplicationPolicy());
                    }
                    // Every add above logs its own failure and carries on, so reaching this point
                    // does not mean that each protection took effect.
                    PolicyUtils.handleEvent(KPUEvent.APPLY_UEM_POLICY);
                    return;
                }
                // Reached only when delegation was not confirmed; the error carries code 11005 and
                // the running OS release.
                AppLog.error("KPUFlowHandler", "@applyKPUDefaultPolicy- knox delegation failed");
                PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", DeviceInfo.getContext().getResources().getString(R.string.error_knox_delegation)).code(11005).extraMessage(DeviceInfo.getContext().getResources().getString(R.string.msg_device_running_version, Build.VERSION.RELEASE)).build());
                return;
            }
            // Ordinal 5 waits until the persona service reports container type 4. A missing
            // persona service counts as a miss, just like any other type.
            case 5: {
                SemPersonaManager semPersonaManager = (SemPersonaManager) DeviceInfo.getContext().getSystemService("persona");
                if (semPersonaManager == null || semPersonaManager.getCurrentContainerType() != 4) {
                    int count = this.retryCount;
                    // Each miss while retryCount is below 10 raises the count and posts
                    // PremiumContainerCheck 5000 ms later on this thread's looper. Starting from
                    // 0, that allows 10 rechecks, about 50 seconds of waiting.
                    if (count < 10) {
                        this.retryCount = count + 1;
                        new Handler().postDelayed(new PremiumContainerCheck(this), 5000L);
                        return;
                    }
                    // After the retries run out, SDK below 30 fails with code 13010 under key
                    // kpePremiumLicenseKey. SDK 30 and above falls through and continues with the
                    // default policy anyway.
                    if (!ProfileParserUtils.isSdkAtLeast(30)) {
                        AppLog.info("KPUFlowHandler", "Premium key must be provided to support PO");
                        PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("kpePremiumLicenseKey", ProfileParserUtils.formatBracketed(DeviceInfo.getContext().getResources().getString(R.string.error_required_license_not_provided), 13010, null)).build());
                        return;
                    }
                }
                // A matching container type, or exhausted retries on SDK 30 and above, both lead
                // to the default policy step.
                PolicyUtils.handleEvent(KPUEvent.APPLY_KPU_DEFAULT_POLICY);
                return;
            }
            // Ordinal 6 checks the stored activation result while the activation-started flag is
            // set. -1 means no result yet, 0 means success, and any other value is a failure code.
            case 6: {
                if (KpuPreferences.getInstance().isLicenseActivationStarted()) {
                    AppLog.info("KPUFlowHandler", "Checking license activation has completed");
                    LicenseManager licenseManager = LicenseManager.getInstance();
                    int response = KpuPreferences.getInstance().prefs.getInt("KPU_FLOW_LICENSE_ACTIVATION_RESPONSE", -1);
                    // Both outcomes cancel the LICENSE_ACTIVATION worker and reset the started
                    // flag and the response to -1, so the next check sees no stale result. A
                    // failure turns the response code into error params through LicenseManager.
                    if (response != -1) {
                        if (response != 0) {
                            AppLog.info("LicenseManager", "Setting license activation failure response");
                            KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
                            KpuPreferences.getInstance().setLicenseActivationStarted(false);
                            KpuPreferences.getInstance().setLicenseActivationResponse(-1);
                            PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, licenseManager.buildErrorParams(response));
                            return;
                        }
                        AppLog.info("LicenseManager", "Setting license activation success response");
                        KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
                        PolicyUtils.saveLicenseKeyInfoToReport();
                        KpuPreferences.getInstance().setLicenseActivationStarted(false);
                        KpuPreferences.getInstance().setLicenseActivationResponse(-1);
                        // On success, profile-owner mode checks the container first; other modes
                        // apply the default policy. The UEM success listener makes the same
                        // choice.
                        PolicyUtils.handleEvent(DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO ? KPUEvent.CHECK_PREMIUM_CONTAINER : KPUEvent.APPLY_KPU_DEFAULT_POLICY);
                        return;
                    }
                    // With no result yet, LicenseTimeoutTask runs 5000 ms later on this thread's
                    // looper.
                    new Handler().postDelayed(new LicenseTimeoutTask(licenseManager), 5000L);
                    return;
                }
                // When no activation is in progress, a new UEM license activation starts.
                activateUemLicenses();
                return;
            }
            // Ordinal 7 hands the policy to the other profile. On SDK 30 and above it applies the
            // policies directly through applyPolicy(true).
            case 7: {
                if (ProfileParserUtils.isSdkAtLeast(30)) {
                    applyPolicy(true);
                    return;
                }
                KpuConfigManager instance17 = KpuConfigManager.getInstance();
                AppLog.info("ManagedConfigManager", "@getKpuPolicyBundle");
                Bundle bundle2 = instance17.pendingExtras;
                PolicyUtils.generateAndSaveUniqueFlowId(false);
                // Below SDK 30, the bundle sent is pendingExtras stored by ordinal 2, tagged with
                // a fresh flow id. On SDK 29 exactly it goes as a broadcast to the system user,
                // after the transfer receiver is disabled and the response receiver enabled.
                if (ProfileParserUtils.isSdkVersion(29)) {
                    ProfileParserUtils.setComponentEnabled(false, CrossProfilePolicyTransferReceiver.class);
                    ProfileParserUtils.setComponentEnabled(true, CrossProfilePolicyResponseReceiver.class);
                    AppLog.info("KPUUtils", "@sendCrossProfilePolicyBroadcast");
                    Intent intent2 = new Intent("com.samsung.android.knox.kpu.action.POLICY_TRANSFER");
                    intent2.putExtra(KPUConstants.policyBundleKey, bundle2);
                    intent2.putExtra("KEY_UNIQUE_FLOW_ID", KpuConfigManager.getInstance().pendingKey);
                    PolicyUtils.sendBroadcastToContainer(intent2, UserHandle.SYSTEM);
                    return;
                }
                // Below SDK 29 an activity is used instead, and the transfer and response
                // activities are switched in the same way.
                ProfileParserUtils.setComponentEnabled(false, CrossProfilePolicyTransferActivity.class);
                ProfileParserUtils.setComponentEnabled(true, CrossProfilePolicyResponseActivity.class);
                AppLog.info("KPUUtils", "@sendCrossProfilePolicyFirstTime");
                // A failed first send adds the policy-transfer intent filter and tries once more.
                // A second failure schedules PO_POLICY_TRANSFER_RETRY with a delay of 60000
                // instead of waiting for a response.
                if (!PolicyUtils.sendCrossProfilePolicy(bundle2)) {
                    MdmUtils.addPolicyTransferFilter();
                    if (!PolicyUtils.sendCrossProfilePolicy(bundle2)) {
                        KpuWorkHandler.getInstance().scheduleWorkWithoutData(60000L, KPUConstants.WORK_REQUEST.PO_POLICY_TRANSFER_RETRY, CrossProfileRetryWorker.class);
                        return;
                    }
                }
                // After a send succeeds, the wait for the other profile's answer is scheduled with
                // 790000 - 10000 = 780000.
                KpuWorkHandler.getInstance().scheduleWorkWithoutData(790000 - 10000, KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE, CrossProfileResponseWorker.class);
                return;
            }
            // Ordinal 8 sends the install request for the other profile. SDK 29 uses a broadcast;
            // other versions add an intent filter and launch an activity.
            case 8:
                AppLog.info("KPUUtils", "@installKSPCrossProfile");
                // A failed activity launch queues UPDATE_KES instead of the delay worker.
                if (ProfileParserUtils.isSdkVersion(29)) {
                    PolicyUtils.sendKesCrossProfileBroadcast();
                } else {
                    MdmUtils.addKesCrossProfileIntentFilter();
                    if (!PolicyUtils.launchKesCrossProfileActivity()) {
                        AppLog.info("KPUUtils", "@sendKesCrossProfileIntentFirstTime : sending failed. start retry worker");
                        PolicyUtils.handleEvent(KPUEvent.UPDATE_KES);
                        return;
                    }
                    AppLog.info("KPUUtils", "@sendKesCrossProfileIntentFirstTime : sending success. ksp will be installed. start SEND_CROSS_PROFILE_POLICY");
                }
                // Both successful paths resume through KES_KSP_INSTALL_DELAY after a delay of
                // 15000.
                KpuWorkHandler.getInstance().scheduleWorkWithoutData(15000L, KPUConstants.WORK_REQUEST.KES_KSP_INSTALL_DELAY, KESDelayWorker.class);
                return;
            // Ordinal 9 registers an install listener, backed by PolicyManager through
            // PolicyFlowListener, before the version check. An update started in the else branch
            // then has a listener registered for its result.
            case 9: {
                PolicyManager policyManager = PolicyManager.getInstance();
                PolicyFlowListener policyFlowListener = new PolicyFlowListener(policyManager);
                InstallManager installManager = new InstallManager(policyFlowListener);
                installManager.registerInstallListener();
                // If the installed version meets KES_REQUIRED_VERSION, the flow resumes after a
                // delay of 35000; otherwise an update of the named package starts.
                if (installManager.isUpToDate(DeviceInfo.getContext(), KPUConstants.KES_REQUIRED_VERSION)) {
                    KpuWorkHandler.getInstance().scheduleWorkWithoutData(35000L, KPUConstants.WORK_REQUEST.KES_INSTALL_DELAY, KESDelayWorker.class);
                    return;
                } else {
                    installManager.startUpdate(DeviceInfo.getContext(), "com.sec.enterprise.knox.cloudmdm.smdms");
                    return;
                }
            }
            // Ordinal 10 applies owner policies with the current and saved configurations.
            case 10:
                AppLog.info("KPUFlowHandler", "@applyPolicy");
                applyPolicy(false);
                return;
            // Ordinal 11 sends the report and then either applies delayed policies or completes
            // the run.
            case 11: {
                AppLog.info("KPUFlowHandler", "@checkAndSendReport");
                // While any async callback is still tracked, this step returns without sending,
                // and the run stays here until this event is queued again.
                if (KpuPreferences.getInstance().getAsyncCallbackTracker().size() != 0) {
                    AppLog.info("KPUFlowHandler", "Waiting for callback!");
                    return;
                }
                ReportManager.getInstance().printCurrentReport();
                AppLog.info("KPUFlowHandler", "@sendReport");
                // The report has three destinations. The cross-profile source sends a response to
                // the other profile.
                if (KpuPreferences.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    PolicyUtils.sendCrossProfileResponse(ReportManager.getInstance().updateCrossProfileReport(), false);
                } else if (KpuPreferences.getInstance().prefs.getStringSet("POLICY_REAPPLY_LIST_KEY", null) != null) {
                    KpuPreferences instance19 = KpuPreferences.getInstance();
                    SharedPreferences.Editor editor9 = instance19.editor;
                    editor9.putStringSet("POLICY_REAPPLY_LIST_KEY", null);
                    editor9.apply();
                    if (KpuPreferences.getInstance().prefs.getBoolean("REPORT_STATUS_CHANGED_KEY", false)) {
                        ReportManager.getInstance().sendReport(DeviceInfo.getContext());
                    }
                } else {
                    ReportManager.getInstance().sendReport(DeviceInfo.getContext());
                }
                AppLog.info("KPUFlowHandler", "@checkApplyDelayedPolicies");
                // Pending delayed policies are applied by DelayedPoliciesTask 5000 ms later, and
                // in that case KPU_COMPLETE is not queued here. applyDelayedPolicies then queues
                // SEND_REPORT again, or KPU_COMPLETE for the cross-profile source.
                Set<String> delayedPolicies = KpuPreferences.getInstance().getDelayedPolicies();
                if (delayedPolicies != null && delayedPolicies.size() > 0) {
                    AppLog.info("KPUFlowHandler", "apply delayed policy");
                    new Handler().postDelayed(new DelayedPoliciesTask(this), 5000L);
                    flag = true;
                }
                if (!flag) {
                    PolicyUtils.handleEvent(KPUEvent.KPU_COMPLETE);
                    return;
                }
                return;
            }
            case 12:
                applyDelayedPolicies();
                return;
            // Ordinal 13 turns an ErrorParams payload into a failed report; message.obj must hold
            // one, or the cast throws. The report is saved with status FAILURE, and complete()
            // checks that status before it stores the policy as previous.
            case 13: {
                ErrorParams errorParams = (ErrorParams) message.obj;
                AppLog.info("KPUFlowHandler", "@createErrorReport");
                CategoryReport categoryReport = new CategoryReport();
                KeyReport keyReport = new KeyReport();
                keyReport.setReportStatus(2);
                keyReport.setPolicyStatus(false);
                // formatBracketed joins the description, the code and the optional extra message
                // into the report text.
                keyReport.setMessage(ProfileParserUtils.formatBracketed(errorParams.mDescription, errorParams.mCode, errorParams.mExtraMessage));
                categoryReport.setKeyReport(errorParams.mKey, keyReport);
                ReportManager instance22 = ReportManager.getInstance();
                KPUConstants.KPU_STATUS kpu_status = KPUConstants.KPU_STATUS.FAILURE;
                instance22.saveReportWithCategory("KPU_CATEGORY", categoryReport, kpu_status);
                // DEVICE_NOT_SUPPORTED already showed its toast in ordinal 0, so the status toast
                // is skipped for it.
                if (!errorParams.mKey.equals("DEVICE_NOT_SUPPORTED")) {
                    UiManager.getInstance().showStatusToast(kpu_status);
                }
                PolicyUtils.handleEvent(KPUEvent.SEND_REPORT);
                return;
            }
            // Ordinal 14 calls complete with logAnalytics set to true for a null payload, and also
            // for an ErrorParams whose code is not 10000. For example, code 12005 gives true and
            // code 10000 gives false.
            case 14: {
                Object obj = message.obj;
                if (obj != null) {
                    if (((ErrorParams) obj).mCode != 10000) {
                        flag = true;
                    }
                    complete(flag);
                    return;
                }
                complete(true);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Picks the UEM license key and starts its activation, with a one-shot listener that continues
     * the flow. A PO device without a premium key on SDK below 30 fails here; a run that needs no
     * activation skips straight to the default policy.
     */
    public final void activateUemLicenses() {
        String kpePremiumLicenseKey;
        AppLog.info("KPUFlowHandler", "@activateUEMLicenses");
        // Returns at once when an earlier success in this run already set the flag; ordinal 0
        // clears it at the start of each run.
        if (KpuPreferences.getInstance().prefs.getBoolean("KPU_UEM_LICENSE_CALLBACK_SUCCESS_FLAG_KEY", false)) {
            AppLog.info("KPUFlowHandler", "@activateUEMLicenses -> return due to getUEMLicenseCallbackSuccessFlag() == true");
            return;
        }
        // packageName is the owner package whose license is activated, not this app's own package.
        String packageName = ProfileParserUtils.getOwnerPackageName(DeviceInfo.getContext());
        String owner = KpuConfigManager.getInstance().getOwner();
        if (KpuConfigManager.getInstance().savedConfig != null) {
            kpePremiumLicenseKey = KpuConfigManager.getInstance().savedConfig.getKpePremiumLicenseKey();
        } else {
            kpePremiumLicenseKey = null;
        }
        boolean sameKey;
        // The keys count as equal only when both are non-empty and identical. For example, owner
        // "K1" with saved "K1" gives an empty key, so the premium key is not activated again;
        // owner "K2" with saved "K1" activates "K2".
        if (!TextUtils.isEmpty(owner) && !TextUtils.isEmpty(kpePremiumLicenseKey) && kpePremiumLicenseKey.equals(owner)) {
            AppLog.info("KPUUtils", "@compareUEMPremiumLicenseKey -> equal");
            sameKey = true;
        } else {
            AppLog.info("KPUUtils", "@compareUEMPremiumLicenseKey -> not equal");
            sameKey = false;
        }
        String owner2;
        // When the keys differ, owner2 is the new premium key as returned by getOwner.
        if (!sameKey) {
            owner2 = KpuConfigManager.getInstance().getOwner();
        } else {
            owner2 = "";
        }
        if (owner2.isEmpty()) {
            // With no new key, profile-owner mode below SDK 30 that still needs a premium license
            // fails with code 13010.
            if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO && PolicyUtils.needsLicenseActivation(KPUConstants.LICENSE_TYPE.PREMIUM, packageName) && !ProfileParserUtils.isSdkAtLeast(30)) {
                AppLog.info("KPUFlowHandler", "Premium key must be provided to support PO");
                PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("kpePremiumLicenseKey", ProfileParserUtils.formatBracketed(DeviceInfo.getContext().getResources().getString(R.string.error_required_license_not_provided), 13010, null)).build());
                return;
            } else if (!PolicyUtils.needsLicenseActivation(KPUConstants.LICENSE_TYPE.STANDARD, packageName) || KpuPreferences.getInstance().prefs.getBoolean("ON_PREMISE_KEY", false)) {
                AppLog.info("KPUFlowHandler", "@activateUEMLicenses - skipping PO DO license activation");
                PolicyUtils.saveLicenseKeyInfoToReport();
                PolicyUtils.handleEvent(KPUEvent.APPLY_KPU_DEFAULT_POLICY);
                return;
            } else {
                // Otherwise the standard placeholder key is activated.
                AppLog.info("KPUFlowHandler", "@activateUEMLicenses - activating KPE standard key");
                owner2 = "KPE_STANDARD_LICENSE_KEY_PLACEHOLDER";
            }
        }
        LicenseManager instance = LicenseManager.getInstance();
        // One-shot listener: each callback removes itself from LicenseManager's listener list.
        // Success also cancels the timeout worker, sets the success flag so this method will not
        // start again this run, clears the started flag and continues the flow.
        LicenseResultListener licenseResultListener = new LicenseResultListener() {
            @Override
            public void onSuccess() {
                AppLog.info("KPUFlowHandler", "@activateUEMLicenses - onSuccess");
                LicenseManager.getInstance().listeners.remove(this);
                KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
                KpuPreferences instance = KpuPreferences.getInstance();
                SharedPreferences.Editor editor = instance.editor;
                editor.putBoolean("KPU_UEM_LICENSE_CALLBACK_SUCCESS_FLAG_KEY", true);
                editor.apply();
                PolicyUtils.saveLicenseKeyInfoToReport();
                KpuPreferences.getInstance().setLicenseActivationStarted(false);
                PolicyUtils.handleEvent(DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO ? KPUEvent.CHECK_PREMIUM_CONTAINER : KPUEvent.APPLY_KPU_DEFAULT_POLICY);
            }

            // On error, the worker is cancelled and the started flag cleared before the error
            // payload goes to SEND_ERROR_REPORT.
            @Override
            public void onError(ErrorParams errorParams) {
                AppLog.info("KPUFlowHandler", "@activateUEMLicenses - onFailure");
                KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION);
                LicenseManager.getInstance().listeners.remove(this);
                KpuPreferences.getInstance().setLicenseActivationStarted(false);
                PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, errorParams);
            }

            // On cancel, the listener only removes itself; the worker and the flags are left as
            // they are.
            @Override
            public void onCancel() {
                AppLog.info("KPUFlowHandler", "@activateUEMLicenses - onTimeout");
                LicenseManager.getInstance().listeners.remove(this);
            }
        };
        // The listener is registered and the timeout worker scheduled before any activation call.
        // The empty-package check below calls listeners at once, and needs this listener already
        // in the list.
        instance.listeners.add(licenseResultListener);
        KpuWorkHandler.getInstance().scheduleWork(120000L, KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION, Boolean.TRUE, LicenseActivationWorker.class);
        LicenseManager instance2 = LicenseManager.getInstance();
        AppLog.info("LicenseManager", "@activateLicenseForPackage, packageName : " + packageName);
        // An empty owner package gives every registered listener error 1001, including listeners
        // that are not this method's own.
        if (TextUtils.isEmpty(packageName)) {
            AppLog.info("LicenseManager", "@activateLicenseForPackage - empty package name.");
            for (LicenseResultListener listener : instance2.listeners) {
                listener.onError(instance2.buildErrorParams(1001));
            }
            return;
        }
        // The chosen key is stored on LicenseManager as klmKey before either activation path runs.
        instance2.klmKey = owner2;
        if (!owner2.isEmpty()) {
            AppLog.info("LicenseManager", "@activateLicenseForPackage - activating KLM first");
            // Below SDK 28, the agent service version is checked before binding. From SDK 28 on,
            // the started flag is set before activateLicense is called, and ordinal 6 reads the
            // stored response while that flag is set.
            if (Build.VERSION.SDK_INT < 28) {
                ActivationCallbackAdapter activationCallbackAdapter = new ActivationCallbackAdapter(instance2, packageName);
                Context context = DeviceInfo.getContext();
                // version of the installed KES agent service, read from its manifest meta-data
                int kesVersion;
                try {
                    PackageManager packageManager = context.getPackageManager();
                    // 128 is PackageManager.GET_META_DATA, which fills in metaData. A missing
                    // package or missing meta-data gives version 0.
                    Bundle metaData = packageManager.getApplicationInfo("com.sec.enterprise.knox.cloudmdm.smdms", 128).metaData;
                    if (metaData != null) {
                        kesVersion = metaData.getInt("com.sec.enterprise.knox.cloudmdm.smdms.version.AGENT_SERVICE_VERSION", 0);
                    } else {
                        kesVersion = 0;
                    }
                } catch (Exception e) {
                    AppLog.error("InstallManager", e.getMessage());
                    kesVersion = 0;
                }
                AppLog.info("InstallManager", "Current KES service version" + kesVersion);
                boolean upToDate;
                // Version 1 or higher binds directly. For example, version 0 sends an update
                // request through AppUpdateHandler, with ActivationCallbackAdapter handling the
                // result.
                if (kesVersion >= 1) {
                    AppLog.info("InstallManager", "No Update needed");
                    upToDate = true;
                } else {
                    AppLog.info("InstallManager", "Update needed");
                    upToDate = false;
                }
                if (upToDate) {
                    instance2.startBinding(packageName);
                } else {
                    Context context2 = DeviceInfo.getContext();
                    // The message uses what 0, with the package name as obj.
                    Handler appUpdateHandler = new AppUpdateHandler(context2, activationCallbackAdapter);
                    appUpdateHandler.sendMessage(Message.obtain(appUpdateHandler, 0, "com.sec.enterprise.knox.cloudmdm.smdms"));
                }
            } else {
                // The started flag is written before the call, so a check of the flag made while
                // activation runs already sees it set.
                KpuPreferences.getInstance().setLicenseActivationStarted(true);
                KnoxEnterpriseLicenseManager.getInstance(DeviceInfo.getContext()).activateLicense(instance2.klmKey, packageName);
            }
        } else {
            AppLog.info("LicenseManager", "@activateLicenseForPackage, both are null. License activation failed....");
            for (LicenseResultListener listener : instance2.listeners) {
                listener.onError(instance2.buildErrorParams(1000));
            }
        }
    }

    /**
     * Applies the policies that were held back until after the report and records each applied
     * name with DelayedPoliciesTracker, then queues the next event.
     */
    public final void applyDelayedPolicies() {
        AppLog.info("KPUFlowHandler", "@applyDelayedPolicies");
        PasswordPolicyApplier passwordPolicyApplier = new PasswordPolicyApplier();
        // Profile-owner mode targets PO policies; every other mode targets DO policies.
        KPUConstants.POLICY_TARGET_MODE policy_target_mode = DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO ? KPUConstants.POLICY_TARGET_MODE.PO_POLICY : KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
        passwordPolicyApplier.setPolicyTargetMode(policy_target_mode);
        Set<String> delayedPolicies2 = KpuPreferences.getInstance().getDelayedPolicies();
        KpuPreferences instance21 = KpuPreferences.getInstance();
        SharedPreferences.Editor editor10 = instance21.editor;
        // KPU_FLOW_DELAY_POLICY_APPLY is reset before the empty check, so it is cleared even when
        // nothing is pending.
        editor10.putBoolean("KPU_FLOW_DELAY_POLICY_APPLY", false);
        editor10.apply();
        if (delayedPolicies2 == null || delayedPolicies2.size() <= 0) {
            return;
        }
        // Only the four known names are applied and collected here; any other name in the set is
        // left with the tracker.
        HashSet<String> appliedPolicies = new HashSet<>();
        if (delayedPolicies2.contains(KPUConstants.DELAY_APPLIED_POLICY.EFOTA_LAUNCH_CLIENT.name())) {
            FirmwareUpgradePolicyApplier firmwareUpgradePolicyApplier = new FirmwareUpgradePolicyApplier();
            firmwareUpgradePolicyApplier.setPolicyTargetMode(policy_target_mode);
            firmwareUpgradePolicyApplier.startKfmActivity();
            appliedPolicies.add(KPUConstants.DELAY_APPLIED_POLICY.EFOTA_LAUNCH_CLIENT.name());
        }
        if (delayedPolicies2.contains(KPUConstants.DELAY_APPLIED_POLICY.APP_AUTO_LAUNCH.name())) {
            // The saved policy comes from savedConfig, or is a new default when missing. The
            // current policy is used only when present and enabled, so a disabled policy is
            // compared as an empty one.
            KPUConfigurations kPUConfigurations3 = KpuConfigManager.getInstance().getKpuConfig();
            KPUConfigurations kPUConfigurationsSaved = KpuConfigManager.getInstance().savedConfig;
            PolicyManager.getInstance();
            BaseOwnerPolicy savedPolicy;
            BaseOwnerPolicy currentPolicy;
            if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                // The PO and DO branches have the same shape and differ only in which policy part
                // and default class they use.
                savedPolicy = (kPUConfigurationsSaved == null || kPUConfigurationsSaved.getPoPolicy() == null) ? new ProfileOwnerPolicy() : kPUConfigurationsSaved.getPoPolicy();
                if (kPUConfigurations3 == null || kPUConfigurations3.getPoPolicy() == null || !kPUConfigurations3.getPoPolicy().getEnabled()) {
                    currentPolicy = new ProfileOwnerPolicy();
                } else {
                    currentPolicy = kPUConfigurations3.getPoPolicy();
                }
            } else {
                savedPolicy = (kPUConfigurationsSaved == null || kPUConfigurationsSaved.getDoPolicy() == null) ? new DeviceOwnerPolicy() : kPUConfigurationsSaved.getDoPolicy();
                if (kPUConfigurations3 == null || kPUConfigurations3.getDoPolicy() == null || !kPUConfigurations3.getDoPolicy().getEnabled()) {
                    currentPolicy = new DeviceOwnerPolicy();
                } else {
                    currentPolicy = kPUConfigurations3.getDoPolicy();
                }
            }
            ApplicationPolicyApplier applicationPolicyApplier = new ApplicationPolicyApplier();
            // The target mode is set only for DO or PO; any other mode leaves the applier's own
            // default.
            if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                applicationPolicyApplier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
            } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                applicationPolicyApplier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
            }
            // onResult takes the current policy first and the saved one second; auto-launch is
            // applied after that.
            applicationPolicyApplier.onResult(currentPolicy, savedPolicy);
            applicationPolicyApplier.applyAutoLaunch();
            appliedPolicies.add(KPUConstants.DELAY_APPLIED_POLICY.APP_AUTO_LAUNCH.name());
        }
        if (delayedPolicies2.contains(KPUConstants.DELAY_APPLIED_POLICY.ENFORCE_PASSWORD_CHANGE.name())) {
            // SecurityPolicyMdm is created on first use with the applier's target mode and then
            // shared by both password branches.
            if (passwordPolicyApplier.policyHelper == null) {
                passwordPolicyApplier.policyHelper = new SecurityPolicyMdm(passwordPolicyApplier.targetMode);
            }
            KPUConfigurations kPUConfigurations4 = KpuConfigManager.getInstance().getKpuConfig();
            PasswordPolicy passwordPolicy;
            int changeEnforceTimeout;
            // The timeout comes from the DO password policy in device-owner mode and from the PO
            // password policy in any other mode. A missing policy skips enforcement, but the name
            // is still marked as applied.
            if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                if (!(kPUConfigurations4 == null || kPUConfigurations4.getDoPolicy() == null || kPUConfigurations4.getDoPolicy().getPasswordPolicy() == null)) {
                    passwordPolicy = kPUConfigurations4.getDoPolicy().getPasswordPolicy();
                    changeEnforceTimeout = passwordPolicy.getPasswordChangeConfig().getChangeEnforceTimeout();
                    passwordPolicyApplier.policyHelper.enforcePasswordChange(changeEnforceTimeout);
                }
            } else if (!(kPUConfigurations4 == null || kPUConfigurations4.getPoPolicy() == null || kPUConfigurations4.getPoPolicy().getPasswordPolicy() == null)) {
                passwordPolicy = kPUConfigurations4.getPoPolicy().getPasswordPolicy();
                changeEnforceTimeout = passwordPolicy.getPasswordChangeConfig().getChangeEnforceTimeout();
                passwordPolicyApplier.policyHelper.enforcePasswordChange(changeEnforceTimeout);
            }
            appliedPolicies.add(KPUConstants.DELAY_APPLIED_POLICY.ENFORCE_PASSWORD_CHANGE.name());
        }
        // Multi-factor authentication is switched on with no setting read from the configuration.
        if (delayedPolicies2.contains(KPUConstants.DELAY_APPLIED_POLICY.PASSWORD_MULTIFACTOR.name())) {
            if (passwordPolicyApplier.policyHelper == null) {
                passwordPolicyApplier.policyHelper = new SecurityPolicyMdm(passwordPolicyApplier.targetMode);
            }
            passwordPolicyApplier.policyHelper.applyMultifactorAuthentication(true);
            appliedPolicies.add(KPUConstants.DELAY_APPLIED_POLICY.PASSWORD_MULTIFACTOR.name());
        }
        // Tracker entries are removed only after all handled policies have run.
        for (String appliedPolicy : appliedPolicies) {
            DelayedPoliciesTracker.removeCallBackEvent(appliedPolicy);
        }
        // The cross-profile source completes here, since its report went back to the other
        // profile; other sources send the report again.
        PolicyUtils.handleEvent(KpuPreferences.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.CROSS_PROFILE ? KPUEvent.KPU_COMPLETE : KPUEvent.SEND_REPORT);
    }

    /**
     * crossProfile true applies WPCOD policies (ordinal 7 on SDK 30 and above), and false applies
     * owner policies (ordinal 10). Both compare against savedConfig from ordinal 2.
     */
    public final void applyPolicy(boolean crossProfile) {
        try {
            KPUConfigurations configurations = KpuConfigManager.getInstance().getKpuConfig();
            KPUConfigurations savedConfigurations = KpuConfigManager.getInstance().savedConfig;
            // A null configuration is reported as code 12005 with the extra text "KSP Config null"
            // rather than being applied.
            if (configurations != null) {
                if (crossProfile) {
                    PolicyManager.getInstance().applyWpcodPolicies(configurations, savedConfigurations);
                } else {
                    PolicyManager.getInstance().applyOwnerPolicies(configurations, savedConfigurations);
                }
            } else {
                AppLog.info("KPUFlowHandler", "@applyPolicy - null kpuconfig");
                String string = DeviceInfo.getContext().getResources().getString(R.string.error_empty_bundle);
                PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", string).code(12005).extraMessage("KSP Config null").build());
            }
        } catch (Throwable th) {
            // Any Throwable is caught and reported as code 12005 with its message, so the flow
            // reaches the report instead of ending the looper thread.
            AppLog.info("KPUFlowHandler", "@applyPolicy - exception : " + th.getMessage());
            th.printStackTrace();
            String string = DeviceInfo.getContext().getResources().getString(R.string.error_empty_bundle);
            PolicyUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", string).code(12005).extraMessage(th.getMessage()).build());
        }
    }

    /**
     * Ends a run. It stores the policy as previous when the run did not fail, logs analytics,
     * sends the KAI report on newer SDKs, then resets the report, the counters and the UI and
     * stops KPUService.
     */
    public final void complete(boolean logAnalytics) {
        AppLog.info("KPUFlowHandler", "@complete");
        Report report = ReportManager.getInstance().getReport();
        KPUConfigurations configurations = KpuConfigManager.getInstance().getKpuConfig();
        String policyJson;
        // The policy is stored as previous only when a configuration exists and the report status
        // is not FAILURE. A failed run therefore keeps the older previous policy, which ordinal 2
        // loads as savedConfig next time.
        if (configurations != null) {
            policyJson = JsonUtils.GSON.toJson(configurations);
            if (report != null && report.getStatus() != KPUConstants.KPU_STATUS.FAILURE) {
                AppLog.info("KPUFlowHandler", "saved");
                KpuPreferences preferences = KpuPreferences.getInstance();
                // The encrypted text is stored when encryptAndBase64 returns non-null; otherwise
                // the plain JSON is stored with the encrypted flag false, the same pattern as the
                // reapply slot.
                String encryptedPolicy = ProfileParserUtils.encryptAndBase64(policyJson);
                SharedPreferences.Editor editor = preferences.editor;
                if (encryptedPolicy != null) {
                    editor.putBoolean("POLICY_ENCRYPTED_PREF_KEY", true);
                    editor.putString("KPU_PREVIOUS_POLICY_PREF_KEY", encryptedPolicy);
                } else {
                    editor.putBoolean("POLICY_ENCRYPTED_PREF_KEY", false);
                    editor.putString("KPU_PREVIOUS_POLICY_PREF_KEY", policyJson);
                }
                editor.apply();
                // With analytics on, a policyUpdate event carries the filtered policy JSON and the
                // report timestamp. Unknown owner mode skips the event, and analytics errors are
                // only logged.
                if (logAnalytics) {
                    long timeStamp = report.getTimeStamp();
                    try {
                        if (DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.UNKNOWN) {
                            AppLog.info("KPUAnalytics", "@logPolicyReceived");
                            KnoxAnalyticsData data = new KnoxAnalyticsData("KSP", AnalyticsLogger.analyticsVersion, "policyUpdate");
                            data.setProperty("pol", AnalyticsLogger.filterConfigurations(policyJson));
                            data.setProperty("tS", timeStamp);
                            data.setPackageNameProperty(DeviceInfo.getPid());
                            PolicyUtils.logAnalytics(data);
                            AppLog.info("KPUAnalytics", "@logPolicyReceived - logged");
                        }
                    } catch (Throwable th) {
                        AppLog.error("KPUAnalytics", "@logPolicyReceived, exception : " + th.getMessage());
                    }
                } else if (report.getStatus() == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                    report.setStatus(KPUConstants.KPU_STATUS.SUCCESS);
                    ReportManager.getInstance().saveReport(report);
                }
            }
        } else {
            // With no configuration, an empty string is passed on to the KAI report.
            policyJson = "";
        }
        // The KAI report goes only on SDK levels above 34, as decided by isSdkAbove(34).
        if (ProfileParserUtils.isSdkAbove(34)) {
            ReportManager.getInstance().checkAndSendKAIReport(policyJson, report);
        }
        // Agent info is logged on every completion, whatever logAnalytics is.
        AnalyticsLogger.logAgentInfo(DeviceInfo.getVersionName(), DeviceInfo.getOwnerMode());
        // The policyResult event records the final report status and timestamp, and only when
        // analytics are on and a report exists.
        if (report != null && logAnalytics) {
            try {
                if (DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.UNKNOWN) {
                    AppLog.info("KPUAnalytics", "@logPolicyStatus");
                    KnoxAnalyticsData data = new KnoxAnalyticsData("KSP", AnalyticsLogger.analyticsVersion, "policyResult");
                    data.setProperty("res", report.getStatus().toString());
                    data.setProperty("tS", report.getTimeStamp());
                    data.setPackageNameProperty(DeviceInfo.getPid());
                    PolicyUtils.logAnalytics(data);
                    AppLog.info("KPUAnalytics", "@logPolicyStatus - logged");
                }
            } catch (Throwable th) {
                AppLog.error("KPUAnalytics", "@logPolicyStatus, exception : " + th.getMessage());
            }
        }
        // The report status and retryCount are reset and an UpdateReportEvent is posted on RxBus,
        // so listeners can redraw the report, before the UI returns to IDLE.
        ReportManager.getInstance().resetStatus();
        this.retryCount = 0;
        RxBus.getInstance().post(new UpdateReportEvent());
        UiManager.getInstance().setState(KPUConstants.KPU_STATE.IDLE);
        // The flow-complete flag is set back to true; ordinal 0 clears it when the next run
        // starts.
        KpuPreferences preferences = KpuPreferences.getInstance();
        SharedPreferences.Editor editor = preferences.editor;
        editor.putBoolean("KPU_FLOW_COMPLETE_PREF_KEY", true);
        editor.apply();
        // KPUService is stopped by sending it the stop action through startService; a failure is
        // only logged.
        try {
            Intent intent = new Intent(DeviceInfo.getContext(), KPUService.class);
            intent.setAction("com.samsung.android.knox.kpu.ACTION_STOP_KPU_SERVICE");
            DeviceInfo.getContext().startService(intent);
        } catch (Throwable th) {
            AppLog.error("KPUUtils", "@handleEvent - exception : " + th.getMessage());
        }
    }
}
