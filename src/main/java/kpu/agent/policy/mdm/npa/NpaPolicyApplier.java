/*
 * Applies the network analytics (NPA) part of an owner policy by registering a monitoring profile
 * with Knox NetworkAnalytics for the vendor client package, then saves a success or failure key
 * report. onResult stores the current and previous policies, and hasChanges and
 * hasNonSkipOperations decide whether work is needed. onFinish makes the first attempt and arms a
 * timed retry, and the inner receiver runs later attempts on each RETRY_NPA broadcast. The
 * instance state retryCount and failureCode is shared across these paths. saveNpaReport is the
 * single end point: it cancels retries, unregisters the receiver and clears the async callback
 * event.
 */
package kpu.agent.policy.mdm.npa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;
import app.kpu.policy.BasePolicyApplier;
import kpu.ui.UiManager;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

import com.google.gson.JsonParser;

import com.samsung.android.knox.kpu.agent.policy.appliers.npa.NPARetryWorker;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAProfile;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**************************************************************************************************
 * @class Function
 * <p>
 * - Applies the NPA policy, retrying while it cannot be applied, and reports the result
 *************************************************************************************************/

public class NpaPolicyApplier extends BasePolicyApplier {
    private final String ID = "NPAPolicyApplier";

    /**
     * Set by setPolicyTargetMode; stays null until that is called, and every report entry is
     * written under this key.
     */
    public String reportKey = null;

    /**
     * Both are filled by onResult. The previous policy is used only for change detection.
     */
    public NPAPolicy npaPolicy, previousNpaPolicy;

    /**
     * Keeps its old value when a later onResult has no NPA policy, because it is only replaced
     * when a current NPA policy exists.
     */
    public NPAProfile npaProfile;

    /**
     * Created in onFinish, so the register and revert helpers need onFinish to have run first.
     */
    public NpaAnalyticsHolder npaAnalyticsHolder;

    public PackageManager packageManager;

    /**
     * Static and replaced on every construction. Each instance registers and unregisters its own
     * receiver.
     */
    public static NpaRetryReceiver retryReceiver;

    /**
     * The receiver this instance registers in onFinish and unregisters in saveNpaReport,
     * independent of the shared static field.
     */
    private NpaRetryReceiver ownRetryReceiver;

    public int retryCount = 0;
    public int failureCode = 0; /* 1 - profile validation, 2 - npa vendor not installed, 3 - register profile */

    public NpaPolicyApplier() {
        try {
            // Exceptions here are only logged; construction still goes on to set the category and
            // the required permission.
            retryReceiver = ownRetryReceiver = new NpaRetryReceiver();
            packageManager = DeviceInfo.getContext().getPackageManager();
        } catch (Exception e) {
            LogHelper.logException(e, "NPAPolicyApplier");
        }

        this.categoryName = "KNOX_NPA_CATEGORY";

        initializeReport();
        // The missing-permission report in onFinish names this same permission.
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_NPA");
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        // For example, DO or WPCOD mode gives "doNPA", and any other mode gives "poNPA".
        this.reportKey = isDoOrWpcodMode() ? "doNPA" :
                "poNPA";
    }

    @Override
    public void onFinish() {
        // Created before the mode and permission checks, so it exists even on the early-return
        // paths.
        npaAnalyticsHolder = new NpaAnalyticsHolder();

        String message;
        KeyReport keyReport;

        // WPCOD mode saves a "not supported" entry marked as policy success, without changing
        // status. It returns before the receiver or callback event is registered.
        if(this.targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY)
        {
            AppLog.info(ID, "NPA policy not supported in WPCOD mode");

            Resources resources = DeviceInfo.getContext().getResources();

            keyReport = new KeyReport();
            keyReport.setReportStatus(1);
            keyReport.setPolicyStatus(true);
            message = ProfileParserUtils.formatBracketed(resources.getString(R.string.error_policy_mode_not_supported,
                    "WP-C"), 0, null);
            keyReport.setMessage(message);
            categoryReport.setKeyReport(reportKey, keyReport);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport,
                    status);

            return;
        }

        // A missing permission is saved as a policy failure, and the method returns before any
        // retry machinery starts.
        if (!checkOwnerPermissions()) /* Check Mandatory Permissions required */ {
            AppLog.info(ID, "@apply - not enough permissions");

            keyReport = new KeyReport();
            keyReport.setReportStatus(2);
            Resources resources = DeviceInfo.getContext().getResources();
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            message =
                    ProfileParserUtils.formatBracketed(resources.getString(R.string.error_missing_permission),
                            13009,
                            resources.getString(R.string.error_missing_permission_key,
                                    "com.samsung.android.knox.permission.KNOX_NPA"));
            keyReport.setMessage(message);
            categoryReport.setKeyReport(reportKey, keyReport);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport,
                    status);

            return;
        }

        try {

            IntentFilter intentFilter = new IntentFilter("com.samsung.android.knox.kpu.intent.action.RETRY_NPA");
            // The receiver is registered before the first attempt, so a retry broadcast that
            // arrives while this attempt runs is not lost.
            LocalBroadcastManager.getInstance(DeviceInfo.getContext()).registerReceiver(ownRetryReceiver,
                    intentFilter);
            AppLog.info(ID, "NPA Timer START");

            // Paired with removeCallBackEvent in saveNpaReport. It marks this asynchronous policy
            // as still pending until the report is saved.
            AsyncPolicyCallBackTracker.addCallBackEventName(ID);
            /* Initially kpu applies npa policy with first attempt */
            AppLog.info(ID, "1st attempt to apply NPA policy");
            // retryCount goes 0, 1, 2 for the first, second and final attempt. It is also set to 2
            // once the report is saved, to mean done.
            retryCount = 0;
            checkProfileConfig();

            // retryCount is 2 only if the first attempt finished, whether it succeeded or hit a
            // final failure. Otherwise a retry is scheduled 60000 ms (one minute) later.
            if (retryCount != 2) {
                KpuWorkHandler.getInstance().scheduleWorkWithoutData(60000L, KPUConstants.WORK_REQUEST.NPA_RETRY, NPARetryWorker.class);
            }

        } catch (Exception e) {
            LogHelper.logException(e, "NPAPolicyApplier");
        }
    }


    /**
     * Packs the twenty boolean fields of npaProfile into bits 0x1 through 0x80000. For example, if
     * only mNumL4BytesReceived and mDstPortNum are set, the result is 0x1 | 0x10 = 17, and if all
     * are set it is 0xFFFFF. Returns -1 if reading the profile throws, for example when npaProfile
     * is null; that -1 is then written into the profile JSON unchanged.
     */
    public final int getAnalyticsFlags(){
        int flags = 0;
        try {


            if (npaProfile.mNumL4BytesReceived)
                flags |= 0x1;
            if (npaProfile.mNumL4BytesSent)
                flags |= 0x2;
            if (npaProfile.mEndTime)
                flags |= 0x4;
            if (npaProfile.mReceivingHostIpAddr)
                flags |= 0x8;
            if (npaProfile.mDstPortNum)
                flags |= 0x10;
            if (npaProfile.mFQDNDstIpAddr)
                flags |= 0x20;
            if (npaProfile.mStartTime)
                flags |= 0x40;
            if (npaProfile.mParentProcessName)
                flags |= 0x80;
            if (npaProfile.mProcessId)
                flags |= 0x100;
            if (npaProfile.mEncryptionHashApp)
                flags |= 0x200;
            if (npaProfile.mProcessName)
                flags |= 0x400;
            if (npaProfile.mTransportLayerProtocol)
                flags |= 0x800;
            if (npaProfile.mParentAppId)
                flags |= 0x1000;
            if (npaProfile.mHostIpAddr)
                flags |= 0x2000;
            if (npaProfile.mSrcPortNum)
                flags |= 0x4000;
            if (npaProfile.mAppId)
                flags |= 0x8000;
            if (npaProfile.mAppIdDnsRequest)
                flags |= 0x10000;
            if (npaProfile.mParentProcess)
                flags |= 0x20000;
            if (npaProfile.mEncryptionHashParentApp)
                flags |= 0x40000;
            if (npaProfile.mNetworkInterface)
                flags |= 0x80000;

        } catch (Exception e) {
            LogHelper.logException(e, "NPAPolicyApplier");
            return -1;
        }

        return flags;
    }

    /**
     * Entry point for the first attempt. A bad profile is reported at once, without retries,
     * because validation failures do not depend on whether the vendor app is installed.
     */
    public final void checkProfileConfig() {
        AppLog.info(ID, "@checkNPAProfileConfig");

        try {

            // A null or disabled policy has nothing to register: the profiles registered before are
            // removed and the report is saved.
            if (npaPolicy == null || !npaPolicy.isEnabled()) {
                revertExistingProfiles();
                saveNpaReport();
                return;
            }

            // The profile must exist, have a non-empty name, and carry the same name the policy
            // refers to. For example, policy "A" with profile "B" fails with failureCode 1.
            boolean profileValid = npaProfile != null && npaProfile.mProfileName != null && !npaProfile.mProfileName.isEmpty()
                    && Objects.equals(npaPolicy.getProfileName(), npaProfile.mProfileName);

            if (!profileValid) {
                failureCode = 1;
                saveNpaReport();
            } else {
                applyNpaPolicy();
            }
        } catch (Exception e) {
            LogHelper.logException(e, "NPAPolicyApplier");
        }

    }

    /**
     * Runs one attempt: it checks the vendor app, clears old profiles and registers the new one.
     * It then either saves the report, when retryCount has reached 2, or marks the UI as retrying
     * and leaves the next attempt to the RETRY_NPA broadcast.
     */
    public final void applyNpaPolicy() {
        int installed = 0;
        String vendor = null;

        // Only client value "0" maps to a vendor package; any other value leaves vendor null.
        switch (npaPolicy.getNPAClient()) {
            case "0":
                vendor = "com.cisco.anyconnect.vpn.android.avf";
                break;
        }

        try {
            // A lookup that throws counts as not installed; installed stays 0 in that case.
            packageManager.getApplicationInfo(vendor, 0);

            AppLog.error(ID, "npa client " + vendor + " is installed");
            installed = 1;

        } catch (Exception e) {
            AppLog.error(ID, "npa client " + vendor + " is not installed");
        }

        if (installed == 0) {
            AppLog.info(ID, "NPA client " + vendor + " is not installed");

            failureCode = 2;

            // On the first and second attempts a missing vendor only sets the UI to retrying. The
            // report is saved only once the final attempt also finds no vendor.
            if (retryCount == 2) {
                /* Final attempt has failed, so stop retrying and save report */
                saveNpaReport();
            } else {
                UiManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
                UiManager.getInstance().refreshProgress();
            }

            return;
        }

        try {
            // Cleared before registering, so a failure code left from an earlier attempt cannot
            // carry over into this one.
            failureCode = 0;

            // Removes every profile currently registered before registering the new one, so
            // repeated attempts do not leave duplicates.
            revertExistingProfiles();

            if (npaPolicy != null && npaPolicy.isEnabled()) {
                registerNetworkMonitorProfile();
                if (failureCode != 0) {
                    AppLog.info(ID, "@applyNPAPolicies - fail");
                } else {
                    AppLog.info(ID, "@applyNPAPolicies - success");
                    /* STOP upcoming retries */
                    retryCount = 2;
                }
            } else {
                /* NPA Policy is not found or disabled in config, so no further trials required */
                retryCount = 2;
            }

        } catch (Exception e) {
            AppLog.error(ID, e.toString());
            e.printStackTrace();
        } finally {

            // The finally block also runs when the try block throws. In that case retryCount is
            // unchanged, so a non-final attempt still shows as retrying.
            if (retryCount == 2) {
                /* Final attempt has failed (or success), so stop retrying and save report */
                saveNpaReport();
            } else {
                UiManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
                UiManager.getInstance().refreshProgress();
            }

        }

    }


    /**
     * Ends the NPA run whatever the outcome. It cancels the pending retry work and forces
     * retryCount to 2 so the receiver treats the run as done. It then saves the report,
     * unregisters the receiver and removes the pending callback event.
     */
    public final void saveNpaReport() {
        /* STOP NPA PERIODIC RETRY TIMER */
        KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.NPA_RETRY);
        retryCount = 2;

        AppLog.info(ID, "@saveNPAReport");

        try {
            Resources resources = DeviceInfo.getContext().getResources();
            String failureString = null;
            KeyReport keyReport = new KeyReport();
            // Any code other than 1, 2 or 3 leaves failureString null; code 0 takes the success
            // branch below.
            switch (failureCode) {
                case 1:
                    failureString = resources.getString(R.string.error_npa_wrong_config);
                    break;
                case 2:
                    failureString = resources.getString(R.string.error_npa_vendor_not_intalled);
                    break;
                case 3:
                    failureString = resources.getString(R.string.error_npa_register_profile);
                    break;
            }

            String ownerTypeString;
            String policyName;
            // The title comes from the device's owner mode here, while the entry is stored under
            // reportKey, which comes from the target mode.
            if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                policyName = ReportManager.getInstance().getTitleForApiKey("doNPA");
                ownerTypeString = resources.getString(R.string.device_policies_title);
            } else {
                policyName = ReportManager.getInstance().getTitleForApiKey("poNPA");
                ownerTypeString = resources.getString(R.string.profile_policies_title);
            }
            // Code 0 is also the outcome of the disabled-policy path in checkProfileConfig, so
            // removing a policy is reported as success.
            if (failureCode == 0) {
                status = KPUConstants.KPU_STATUS.SUCCESS;
                String message = resources.getString(R.string.policy_success, policyName, ownerTypeString);
                message = ProfileParserUtils.formatBracketed(message, 0, null);
                keyReport.setMessage(message);
                keyReport.setPolicyStatus(true);
                keyReport.setReportStatus(1);
            } else {
                // Registered profiles are reverted on failure, so a failed policy leaves no NPA
                // profile active.
                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                /* Reverting applied profiles, if error has occurred */
                revertExistingProfiles();
                String message = resources.getString(R.string.policy_failure, policyName, ownerTypeString);
                message = ProfileParserUtils.formatBracketed(message, 0, failureString);
                keyReport.setMessage(message);
                keyReport.setPolicyStatus(false);
                keyReport.setReportStatus(2);
            }

            categoryReport.setKeyReport(reportKey, keyReport);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport,
                    status);

        } catch (Exception e) {
            LogHelper.logException(e, "NPAPolicyApplier");
        }

        // Unregistered after the report is saved, so no further retry broadcast reaches this
        // instance.
        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).unregisterReceiver(ownRetryReceiver);

        AsyncPolicyCallBackTracker.removeCallBackEvent(ID);
    }


    /**
     * Builds the JSON {"NETWORK_ANALYTICS_PARAMETERS":{"profile_attribute":{profile_name,
     * package_name, package_signature, flags}}} and registers it. Any status other than 0, or a
     * throwing call (which leaves status at -1), sets failureCode to 3.
     */
    public final void registerNetworkMonitorProfile() {
        AppLog.info(ID, "@registerNetworkMonitorProfile");

        int status = -1;

        String profileInfoJson = null;

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("profile_name", npaProfile.mProfileName);

            String packageName = null;
            switch (npaPolicy.getNPAClient()) {
                case "0":
                    packageName = "com.cisco.anyconnect.vpn.android.avf";
                    break;
            }

            jsonObject.put("package_name", packageName);

            String packageSignature = null;

            // The signature is the first signing certificate of the vendor package as a character
            // string. It stays null if the lookup throws.
            switch (npaPolicy.getNPAClient()) {
                case "0":
                    try {
                        packageSignature = DeviceInfo.getContext().getPackageManager()
                                .getPackageInfo("com.cisco.anyconnect.vpn.android.avf",
                                        PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
                    } catch (Throwable e) {
                        AppLog.errorWithException("NPAPolicyMDMUtils", e.getMessage(), e);
                    }
                    break;
            }

            jsonObject.put("package_signature", packageSignature);

            int flags = getAnalyticsFlags();

            jsonObject.put("flags", flags);

            JSONObject nestedJsonObject = new JSONObject();
            nestedJsonObject.put("profile_attribute", jsonObject);

            JSONObject finalJsonObject = new JSONObject();
            finalJsonObject.put("NETWORK_ANALYTICS_PARAMETERS", nestedJsonObject);

            profileInfoJson = finalJsonObject.toString();

            AppLog.info(ID, "NPA profile Info Json \n" + profileInfoJson);

        } catch (Exception e) {
            LogHelper.logException(e, "NPAPolicyApplier");
        }

        try {
            // If building the JSON threw, profileInfoJson is still null here and is passed on as
            // is.
            status = npaAnalyticsHolder.networkAnalytics.registerNetworkMonitorProfile(profileInfoJson);
        } catch (Throwable e) {
            AppLog.errorWithException("NPAPolicyMDMUtils", e.getMessage(), e);
        }

        if (status != 0) {
            AppLog.info(ID, "@registerNetworkMonitorProfile - failed");
            failureCode = 3;
        }
    }

    /**
     * Unregisters every profile NetworkAnalytics reports, not only those this applier registered.
     * Names are read from the same nested JSON path that registerNetworkMonitorProfile writes.
     */
    public final void revertExistingProfiles() {

        List<String> registeredinfoList = null;
        try {
            registeredinfoList = npaAnalyticsHolder.networkAnalytics.getNetworkMonitorProfiles();
        } catch (Throwable e) {
            AppLog.errorWithException("NPAPolicyMDMUtils", e.getMessage(), e);
        }
        if (registeredinfoList != null) {
            for (String profileInfo : registeredinfoList) {
                String name = null;
                try {
                    // JsonElement.toString keeps the JSON quotes, for example "\"corp\"", which is
                    // why they are stripped on the next line.
                    name = JsonParser.parseString(profileInfo)
                            .getAsJsonObject()
                            .get("NETWORK_ANALYTICS_PARAMETERS")
                            .getAsJsonObject()
                            .get("profile_attribute")
                            .getAsJsonObject()
                            .get("profile_name")
                            .toString();

                    name = name.replaceAll("\"", "");
                } catch (Exception e) {
                    LogHelper.logException(e, "NPAPolicyApplier");
                }
                LogHelper.logDetail("revert existing npa profile : ", name, "NPAPolicyApplier");
                try {
                    // Runs even when parsing failed and name is null; each failure is only logged,
                    // so the loop moves on to the next profile.
                    npaAnalyticsHolder.networkAnalytics.unregisterNetworkMonitorProfile(name);
                } catch (Throwable e) {
                    AppLog.errorWithException("NPAPolicyMDMUtils", e.getMessage(), e);
                }
            }
        }

    }

    @Override
    public void onResult(Object currentPolicy, Object previousPolicy) {
        // Only a non-null current policy replaces npaPolicy and npaProfile, so a null current
        // policy leaves earlier values in place.
        if (currentPolicy != null) {
            this.npaPolicy = ((BaseOwnerPolicy) currentPolicy).getNPAPolicy();

            if(npaPolicy != null){
                npaProfile = this.npaPolicy.getNPAProfile();
            }
        }
        if (previousPolicy != null) {
            // Remains the earlier value when previousPolicy is null.
            this.previousNpaPolicy = ((BaseOwnerPolicy) previousPolicy).getNPAPolicy();
        }

    }

    @Override
    public boolean hasChanges() {
        // Reports a change when the enabled state went from off to on or from on to off. It also
        // reports one when both are enabled but the policies differ, or when they are equal but
        // the last saved report is not marked as a success for reportKey.
        boolean apply = false;
        String message = null;

        if (this.npaPolicy == null && this.previousNpaPolicy != null) {
            if (previousNpaPolicy.isEnabled()) {
                apply = true;
                message = "Previous policy is enabled and current is null, so revoke";
            }
        } else if (this.npaPolicy != null && this.previousNpaPolicy == null) {
            if (npaPolicy.isEnabled()) {
                apply = true;
                message = "Current NPA policy is enabled and previous is null, so apply";
            }
        } else if(this.npaPolicy != null && this.previousNpaPolicy != null){
           // If both policies are present but neither is enabled, no branch matches and apply
           // stays false.
           if((this.npaPolicy.isEnabled() && !this.previousNpaPolicy.isEnabled())){
               message = "Current NPA policy is enabled and prev NPA is not enabled, so apply";
               apply = true;
           }
           else if(npaPolicy.isEnabled() && this.previousNpaPolicy.isEnabled()){
               if(!this.npaPolicy.equals(this.previousNpaPolicy)){
                   message = "Current NPA policy is not same as previous, so revoke and apply";
                   apply = true;
               }
               else if(this.categoryReport != null && !this.categoryReport.isPolicyAppliedSuccess(reportKey)){
                   message = "Current NPA policy is same as previous, but report failure, so revoke and apply";
                   apply = true;
               }
           }
           else if(!this.npaPolicy.isEnabled() && this.previousNpaPolicy.isEnabled()){
               message = "Current NPA policy is disabled, and previous was enabled so revoke";
               apply = true;
           }
        }


        if (apply) {
            AppLog.info(ID, message);
        }
        return apply;
    }

    @Override
    public boolean hasNonSkipOperations() {
        // Returns false only when neither side has an enabled NPA policy. In that case any stale
        // entry under reportKey is removed from the report and the report is saved.
        boolean apply = true;
        String message = null;
        // Both policies null means NPA was never configured.
        if(this.npaPolicy == null && this.previousNpaPolicy == null){
            apply = false;
            message = "No NPA policy to be applied";
        }
        else if (this.npaPolicy == null && this.previousNpaPolicy != null) {
            if (!previousNpaPolicy.isEnabled()) {
                apply = false;
                message = "Previous policy is not enabled for apply and current is null";
            }
        } else if (this.npaPolicy != null && this.previousNpaPolicy == null) {
            if (!npaPolicy.isEnabled()) {
                apply = false;
                message = "Current NPA policy is not enabled for apply";
            }
        } else if(this.npaPolicy != null && this.previousNpaPolicy != null){
            if(!this.npaPolicy.isEnabled() && !this.previousNpaPolicy.isEnabled()){
                apply = false;
                message = "Current NPA policy and prev NPA is not enabled for apply";
            }
        }
        if(message != null){
            AppLog.info(ID, message);
        }

        // Removing the entry keeps a skipped policy from showing an old result.
        if(!apply && this.categoryReport.getKeyReport(reportKey) != null){
            this.categoryReport.removeKeyFromReport(reportKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName,
                    categoryReport, status);
        }
        return apply;
    }


    /**
     * An inner class, so it reads and advances the owning applier's retryCount directly.
     */
    public class NpaRetryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.samsung.android.knox.kpu.intent.action.RETRY_NPA")) {
                // Moves 0 to 1 for the second attempt and 1 to 2 for the final one. Any other
                // value, including 2 after the run is done, is left unchanged and the attempt
                // still runs.
                switch (retryCount) {
                    case 0:
                        AppLog.info(ID, "2nd attempt to apply NPA policy");
                        retryCount = 1;
                        break;

                    case 1:
                        AppLog.info(ID, "final attempt to apply NPA policy");
                        retryCount = 2;
                        break;
                }

                UiManager.getInstance().setState(KPUConstants.KPU_STATE.APPLYING_POLICIES);
                UiManager.getInstance().refreshProgress();
                // With retryCount at 2, a failure in this attempt saves the final report inside
                // applyNpaPolicy.
                applyNpaPolicy();

                // Still 1 after the second attempt means it did not finish, so the final retry is
                // scheduled 300000 ms (five minutes) later. After the final attempt nothing is
                // scheduled.
                if(retryCount == 1){
                    KpuWorkHandler.getInstance().scheduleWorkWithoutData(300000L, KPUConstants.WORK_REQUEST.NPA_RETRY, NPARetryWorker.class);
                }
            }
        }
    }


}
