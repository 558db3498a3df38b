package app.policy.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserHandle;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;
import app.config.model.KpuConfigManager;
import app.config.model.ManagedConfigParser;
import app.config.model.util.VersionUtils;
import app.support.LogHelper;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.kai.SendKAIReportWorker;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Policy Utility Class
 *
 */
public final class PolicyUtils {

    /**
     * Method to Extract the AuditLogPolicy
     *
     * @param bundle Managed Config Bundle
     *
     * @return AuditLogPolicy Model
     */
    public static AuditLogPolicy extractAuditLogPolicy(Bundle bundle) {

        AppLog.info("AuditLogPolicyParser", "@extractAuditLogPolicyBundle");

        AuditLogPolicy auditLogPolicy = new AuditLogPolicy();
        Set<String> keys = bundle.keySet();

        for (String key : keys) {
            // Stops at the first recorded error, including unknown keys seen earlier in this loop.
            // The policy is still returned with only the keys read before it. Bundle key order is
            // not guaranteed, so which keys were applied can vary.
            if(ManagedConfigParser.getInstance().hasError()){
                break;
            }
            LogHelper.logParsingKey("@extractAuditLogPolicyBundle - parsing key : ", key, "AuditLogPolicyParser");

            switch (key) {

                case "doAuditLogPolicyConfig":
                case "poAuditLogPolicyConfig":
                    // A missing or non-bundle value gives a null configuration, which is still set
                    // on the policy.
                    AuditLogConfiguration auditLogConfiguration = extractAuditLogPolicyConfigurationBundle(bundle.getBundle(key));
                    auditLogPolicy.setAuditLogConfiguration(auditLogConfiguration);
                    break;

                case "doAuditLogIsControlled":
                case "poAuditLogIsControlled":
                    auditLogPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;

                default:
                    // Any key not listed above is an error, which also ends this loop and the
                    // caller's loops on their next error check.
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return auditLogPolicy;
    }

    /**
     * Method to extract Audit Log Configuration bundle
     *
     * @param bundle Audit Log Configuration Bundle
     *
     * @return Audit Log Configuration Model
     */
    private static AuditLogConfiguration extractAuditLogPolicyConfigurationBundle(Bundle bundle) {

        AppLog.info("AuditLogPolicyParser", "@extractAuditLogPolicyConfigurationBundle");
        AuditLogConfiguration auditLogConfiguration = null;

        if (bundle != null) {
            auditLogConfiguration = new AuditLogConfiguration();

            for (String key : bundle.keySet()) {
                if(ManagedConfigParser.getInstance().hasError()){
                    break;
                }

                switch (key) {

                    case "doAuditLogPolicies":
                    case "poAuditLogPolicies":
                        String[] policyArr = bundle.getStringArray(key);
                        // The "ALL" default applies only when the key is present with a null or
                        // non-array value. When the key is absent, the setter is never called.
                        if (policyArr != null) {
                            auditLogConfiguration.setAuditLogPolicyGroup(policyArr);
                        } else {
                            auditLogConfiguration.setAuditLogPolicyGroup(new String[] {"ALL"});
                        }
                        break;

                    case "poAuditLogOutcome":
                    case "doAuditLogOutcome":
                        final String outcome = bundle.getString(key);
                        // valueOf needs the exact, case-sensitive constant name. A null or unknown
                        // value falls back to ALL and does not count as a parse error.
                        AuditLogConfiguration.AUDIT_LOG_OUTCOME auditLogOutcome = AuditLogConfiguration.AUDIT_LOG_OUTCOME.ALL;
                        try {
                            auditLogOutcome = AuditLogConfiguration.AUDIT_LOG_OUTCOME.valueOf(outcome);
                        } catch (IllegalArgumentException | NullPointerException e) {
                            AppLog.error("AuditLogPolicyParser", "Unrecognized value");
                        }
                        auditLogConfiguration.setAuditLogOutcome(auditLogOutcome);
                        break;

                    case "poAuditLogSeverityLevel":
                    case "doAuditLogSeverityLevel":
                        final String severity = bundle.getString(key);
                        // A null or unknown severity falls back to CRITICAL and is only logged.
                        AuditLogConfiguration.AUDIT_LOG_SEVERITY auditLogSeverity = AuditLogConfiguration.AUDIT_LOG_SEVERITY.CRITICAL;
                        try {
                            auditLogSeverity = AuditLogConfiguration.AUDIT_LOG_SEVERITY.valueOf(severity);
                        } catch (IllegalArgumentException | NullPointerException e) {
                            AppLog.error("AuditLogPolicyParser", "Unrecognized value");
                        }
                        auditLogConfiguration.setAuditLogSeverity(auditLogSeverity);
                        break;

                    case "doAuditLogFrequency":
                    case "poAuditLogFrequency":
                        String frequency = bundle.getString(key);
                        if (frequency == null) {
                            // The frequency stays a string. Only null is replaced by "6"; other
                            // values are passed on unchecked.
                            frequency = "6";
                        }
                        auditLogConfiguration.setAuditLogFrequency(frequency);
                        break;

                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
        }

        return auditLogConfiguration;
    }

    /**
     * Utility to trigger or do nothing based on the source.
     */
    public static void sendReportAfterPolicyReapply() {
        AppLog.info("KPUUtils", "@sendReportAfterPolicyReapply");
        KPUConstants.POLICY_SOURCE parsedSource = KpuPreferences.getInstance().getPolicySource();

        // FRAMEWORK and KES_PCT sources report directly from this profile; every other source,
        // including null, takes the cross-profile path below.
        if (parsedSource == KPUConstants.POLICY_SOURCE.FRAMEWORK || parsedSource == KPUConstants.POLICY_SOURCE.KES_PCT) {
            // The report is sent here only when no async callbacks are still tracked; otherwise
            // this method sends nothing.
            if(KpuPreferences.getInstance().getAsyncCallbackTracker().size() == 0) {
                String workName = KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE.toString();
                AppLog.info("KPUWorkHandler", "@isSpecificWorkerRunning -- workName ==" + workName);

                // A worker counts as running while it is blocked, enqueued or running
                boolean workerRunning = false;
                try {
                    // get() blocks the calling thread until WorkManager returns the work list for
                    // this unique name.
                    List<WorkInfo> workInfos = WorkManager.getInstance().getWorkInfosForUniqueWork(workName).get();
                    if (workInfos != null && workInfos.size() > 0) {
                        for (WorkInfo workInfo : workInfos) {
                            WorkInfo.State state = workInfo.getState();
                            // Only BLOCKED, ENQUEUED and RUNNING count as pending; SUCCEEDED,
                            // FAILED and CANCELLED work does not stop the report from being sent.
                            if (state == WorkInfo.State.BLOCKED || state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING) {
                                workerRunning = true;
                                break;
                            }
                        }
                    }
                } catch (ExecutionException | InterruptedException | CancellationException e) {
                    e.printStackTrace();
                    AppLog.error("KPUWorkHandler", e.getMessage());
                } catch (Throwable e) {
                    LogHelper.logException(e, "KPUWorkHandler");
                }

                if (!workerRunning) {
                    AppLog.info("KPUUtils", "Waiting for callback!");
                    com.samsung.android.knox.kpu.agent.report.ReportManager.getInstance().sendReport(DeviceInfo.getContext());
                    // Update Work Request after sending report
                    if (VersionUtils.isKnoxApiAtLeast(34)) {
                        KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L, KPUConstants.WORK_REQUEST.CHECK_AND_SEND_KAI_REPORT, SendKAIReportWorker.class);
                    }
                }
            }
        }
        else {
            AppLog.info("KPUUtils", "Need to send report via Cross profile");
            // The report string is built before the version branch, so both delivery paths carry
            // the same content.
            String report = ReportManager.getInstance().updateCrossProfileReport();
            AppLog.info("KPUUtils", "@sendCrossProfileReport");
            // On API level 29 and above, the report goes out as an intent addressed to the user id
            // stored in preferences.
            if (VersionUtils.isSdkAtLeast(29)) {
                Intent intent = new Intent("com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT");
                intent.putExtra(KPUConstants.CROSS_PROFILE_REPORT_KEY, report);
                sendIntentAsUser(intent, UserHandle.semOf(KpuPreferences.getInstance().getUserId()));
            } else {
                try {
                    Intent intent = new Intent("com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT");
                    // NEW_TASK is required to start an activity from a non-activity context.
                    // CLEAR_TASK also clears any existing task before the activity starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra(KPUConstants.CROSS_PROFILE_REPORT_KEY, report);
                    DeviceInfo.getContext().startActivity(intent);
                } catch (Exception e) {
                    // A failed start is only printed, so the report is not delivered and nothing
                    // retries it.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method to Extract the Map of Certificate Configurations
     *
     * @param bundleArr Certificate Config
     *
     * @return Map of Certificate Configurations
     */
    public static Map<String, CertificateConfiguration> extractCertificateConfigurations(Parcelable[] bundleArr) {

        AppLog.info("CertificateParser", "@extractCertificateBundleArr");
        Map<String, CertificateConfiguration> certificateConfigurations = null;

        // A null array gives null, while an empty array gives an empty map.
        if (bundleArr != null) {

            certificateConfigurations = new HashMap<>();

            for (Parcelable parcelable : bundleArr) {
                // Once any error is recorded, parsing stops and the map parsed so far is returned.
                // That error may come from an unknown key in an earlier entry.
                if(ManagedConfigParser.getInstance().hasError()){
                    break;
                }
                Bundle bundle = (Bundle) parcelable;

                CertificateConfiguration configuration = new CertificateConfiguration();

                Set<String> keys = bundle.keySet();

                Set<String> mandatoryKeys = LogHelper.createKeySet("configCertificateAlias");

                // Every entry must carry an alias. One entry without it makes the whole result
                // null, and entries already parsed are discarded.
                if(ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)){
                    return null;
                }

                for (String key : keys) {

                    if(ManagedConfigParser.getInstance().hasError()){
                        break;
                    }

                    switch(key) {

                        case "configCertificateAlias":
                            configuration.setCertificateAlias(bundle.getString(key));
                            break;

                        case "configCertificateData":
                            configuration.setCertificateData(bundle.getString(key));
                            break;

                        case "configCertificateInstallInfo":

                            Bundle certificateInstallInfo = bundle.getBundle(key);

                            if (certificateInstallInfo != null) {
                                for (String certificateInstallInfoKey : certificateInstallInfo.keySet()) {
                                    // This break leaves only the install info loop; the outer key
                                    // loop checks the error flag again on its next pass.
                                    if(ManagedConfigParser.getInstance().hasError()){
                                        break;
                                    }

                                    switch (certificateInstallInfoKey) {

                                        case "configCertificateInstallCertType":
                                            final String certType = certificateInstallInfo.getString(certificateInstallInfoKey);
                                            // A null or unrecognized type falls back to CA.
                                            CertificateConfiguration.CERTIFICATE_TYPE certificateType = CertificateConfiguration.CERTIFICATE_TYPE.CA;
                                            try {
                                                certificateType = CertificateConfiguration.CERTIFICATE_TYPE.valueOf(certType);
                                            } catch (IllegalArgumentException | NullPointerException e) {
                                                AppLog.error("CertificateParser", "Unrecognized value");
                                            }
                                            configuration.setCertificateInstallType(certificateType);
                                            break;

                                        case "configCertificateInstallCertUsage":
                                            final String certUsage = certificateInstallInfo.getString(certificateInstallInfoKey);
                                            // A null or unrecognized usage falls back to OTHERS.
                                            CertificateConfiguration.CERTIFICATE_USAGE certificateUsage = CertificateConfiguration.CERTIFICATE_USAGE.OTHERS;
                                            try {
                                                certificateUsage = CertificateConfiguration.CERTIFICATE_USAGE.valueOf(certUsage);
                                            } catch (IllegalArgumentException | NullPointerException e) {
                                                AppLog.error("CertificateParser", "Unrecognized value");
                                            }
                                            configuration.setCertificateInstallUsage(certificateUsage);
                                            break;

                                        case "configCertificateInstallPassword":
                                            configuration.setCertificateInstallPassword(certificateInstallInfo.getString(certificateInstallInfoKey));
                                            break;

                                        default:
                                            ManagedConfigParser.getInstance().addUnknownKeyError(certificateInstallInfoKey);
                                            break;
                                    }
                                }
                            }
                            break;

                        default:
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }
                }

                // Entries are keyed by alias, so a later entry with the same alias replaces an
                // earlier one.
                certificateConfigurations.put(configuration.getCertificateAlias(), configuration);
            }

        }

        return certificateConfigurations;
    }

    /**
     * Method to Extract the CertificateManagementPolicy
     *
     * @param bundle CertificateManagement Policy Config
     * @param isDeviceOwner Device owner flag
     *
     * @return CertificateManagementPolicy Model
     */
    public static CertificateManagementPolicy extractCertificateManagementPolicy(Bundle bundle, boolean isDeviceOwner) {

        AppLog.info("CertificateManagementParser", "@extractCertificateManagementBundle");
        CertificateManagementPolicy certificateManagementPolicy = null;

        if (bundle != null) {
            certificateManagementPolicy = new CertificateManagementPolicy();

            final Set<String> keys = bundle.keySet();

            final Set<String> mandatoryKeys = new HashSet<>();

            // The device owner flag picks which controlled key is mandatory. The switch below
            // still accepts both prefixes for every key.
            if (isDeviceOwner) {
                mandatoryKeys.add("doCertificatePolicyIsControlled");
            } else {
                mandatoryKeys.add("poCertificatePolicyIsControlled");
            }

            // A missing mandatory key returns null, not a policy with defaults.
            if(ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)){
                return null;
            }

            for (String key : keys) {
                if(ManagedConfigParser.getInstance().hasError()){
                    break;
                }

                LogHelper.logParsingKey("@extractCertificateManagementBundle - parsing key : ", key, "CertificateManagementParser");

                switch (key) {

                    case "poCertificatePolicyIsControlled":
                    case "doCertificatePolicyIsControlled":
                        certificateManagementPolicy.setPolicyEnabled(bundle.getBoolean(key));
                        break;

                    case "doCertificatePolicyToReadPrivateKeysbyApps":
                    case "poCertificatePolicyToReadPrivateKeysbyApps":
                        certificateManagementPolicy.setAppToReadPrivateKeyEnabled(bundle.getBoolean(key));
                        break;

                    case "poCertificatePolicyInstallCertificate":
                    case "doCertificatePolicyInstallCertificate":
                        certificateManagementPolicy.setInstallCertificateAliasList(bundle.getString(key));
                        break;

                    case "poCertificatePolicyBlockCertRemoval":
                    case "doCertificatePolicyBlockCertRemoval":
                        certificateManagementPolicy.setIsBlockRemoveCertificate(bundle.getBoolean(key));
                        break;

                    case "doCertificatePolicyTrustedCA":
                    case "poCertificatePolicyTrustedCA":
                        certificateManagementPolicy.setTrustedCaCertificateAliasList(bundle.getString(key));
                        break;

                    case "doCertificatePolicyRevoke":
                    case "poCertificatePolicyRevoke":
                        final Bundle revokeBundle = bundle.getBundle(key);
                        if (revokeBundle != null) {
                            for (String subkey : revokeBundle.keySet()) {
                                switch (subkey) {
                                    case "poCertificatePolicyRevokeAppList":
                                    case "doCertificatePolicyRevokeAppList":
                                        certificateManagementPolicy.setCertificateRevokeAppList(revokeBundle.getString(subkey));
                                        break;

                                    case "poCertificatePolicyEnableRevoke":
                                    case "doCertificatePolicyEnableRevoke":
                                        final String revokeType = revokeBundle.getString(subkey);
                                        // A null or unrecognized revoke type falls back to DISABLE
                                        // and is only logged.
                                        CertificateManagementPolicy.REVOKE_TYPE revoke = CertificateManagementPolicy.REVOKE_TYPE.DISABLE;
                                        try {
                                            revoke = CertificateManagementPolicy.REVOKE_TYPE.valueOf(revokeType);
                                        } catch (IllegalArgumentException | NullPointerException e) {
                                            AppLog.error("CertificateManagementParser", "Unrecognized value");
                                        }
                                        certificateManagementPolicy.setCertificateEnableRevoke(revoke);
                                        break;

                                    case "poCertificatePolicyEnableOCSP":
                                    case "doCertificatePolicyEnableOCSP":
                                        certificateManagementPolicy.setIsOcspCheckEnabled(revokeBundle.getBoolean(subkey));
                                        break;

                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(subkey);
                                        break;
                                }
                            }
                        }
                        break;

                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
        } else {
            // A null bundle gives a null policy, so callers must handle null.
            AppLog.info("CertificateManagementParser", "@extractCertificateManagementBundle - null bundle!");
        }

        return certificateManagementPolicy;
    }

    /**
     * Method to Send the Cross Profile Policy
     *
     * @param bundle Managed Config Bundle
     *
     * @return started activity state
     */
    public static boolean sendCrossProfilePolicy(Bundle bundle) {
        // true means only that startActivity returned without throwing, not that the policy was
        // received or applied.
        boolean started = false;
        AppLog.info("KPUUtils", "@sendCrossProfilePolicy");
        try {
            Intent intent = new Intent("com.samsung.android.knox.kpu.action.POLICY_TRANSFER");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(KPUConstants.POLICY_BUNDLE_KEY, bundle);
            // The flow id travels with the bundle so the receiving side can tie this transfer to
            // the current flow.
            intent.putExtra("KEY_UNIQUE_FLOW_ID", KpuConfigManager.getInstance().uniqueFlowId);
            DeviceInfo.getContext().startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            AppLog.info("KPUUtils", e.getMessage());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return started;
    }
}
