/*
 * Applies the certificate part of an owner policy through a CertificateManagementPolicyUtils
 * object and records one KeyReport per sub-policy in the inherited categoryReport.
 * setPolicyTargetMode fixes the owner mode first, which chooses the do or po report keys and
 * titles. onResult stores the new and previous certificate policies. onFinish then reads the
 * operations map for each key and works through revocation checking, blocking certificate removal,
 * trusted CA certificates, certificate installs and, last, app access to private keys, switching
 * on APPLY, REVOKE or IDLE in each step. The private-key step can wait for packages that are not
 * installed yet: it schedules retry work, and a local broadcast receiver runs it again while
 * advancing retryState, until it succeeds or gives up; only then does it save the report and tear
 * down the retry setup.
 */
package app.policy.certificate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.kpu.policy.BasePolicyApplier;
import app.profile.parser.ProfileParserUtils;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;

import kpu.ui.UiManager;

import app.util.LogHelper;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;
import com.samsung.android.knox.kpu.agent.policy.appliers.certificate.CertificateManagementRetryWorker;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.AppToReadPrivateKeyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

/**
 * One applier serves both device-owner and profile-owner modes; the mode only changes the report
 * keys and title strings it uses.
 */
public class CertificateManagementPolicyApplier extends BasePolicyApplier {
    /**
     * Also used as the AsyncPolicyCallBackTracker event name, added when the first retry is
     * scheduled and removed once the private-key step settles.
     */
    private static final String logTag = "CertificateManagementPolicyApplier";
    /**
     * Recreated at the start of every onFinish. applyPrivateKeyPolicy, including the run made from
     * the retry receiver, uses whichever instance the last onFinish created, so onFinish must have
     * run before a retry broadcast is handled.
     */
    public CertificateManagementPolicyUtils mdmUtils = null;

    /**
     * Report key under which the revocation-check result is stored. It differs from the
     * "...EnableRevoke" key whose operation drives that step and whose old report the IDLE case
     * reads.
     */
    public String reportKey;

    /**
     * Retry states for the private-key step: 0 is the first try, 1 is the final try, and 2 means
     * settled. The receiver moves 0 to 1 to 2, and only state 2 lets applyPrivateKeyPolicy store
     * and save its report.
     */
    private static final int RETRY_NOT_REQUIRED = 2;
    private static final int FIRST_ATTEMPT = 0;
    private static final int FINAL_ATTEMPT = 1;

    /**
     * Marks that a listed package was missing. This separates a failure that may be retried from a
     * failed add, which is reported at once.
     */
    private static final int PACKAGE_UNINSTALLED = -1;

    /**
     * Reset to FIRST_ATTEMPT (0) at the start of each applyPrivateKeyPolicy call, so here 0 just
     * means no missing package was found.
     */
    public int packageCheckResult = FIRST_ATTEMPT;

    public int retryState = FIRST_ATTEMPT;

    /**
     * Also true in WPCOD mode, because it comes from isDoOrWpcodMode, so WPCOD uses the
     * do-prefixed keys.
     */
    public boolean isDeviceOwner;
    public String policyTitle;
    public Resources resources;
    /**
     * Replaced on every onResult, and null when the matching argument is null. previousPolicy is
     * read to undo revocation settings, installed certificates and other state written by the
     * earlier policy.
     */
    public CertificateManagementPolicy policy = null;
    public CertificateManagementPolicy previousPolicy = null;

    /**
     * Sets the category name and the two permissions that the missing-permission message in
     * onFinish lists, caches Resources, and registers the retry receiver.
     */
    public CertificateManagementPolicyApplier() {
        super();

        categoryName = "CERTIFICATE_MANAGEMENT_CATEORY";
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CERTIFICATE");
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_CERT_PROVISIONING");

        initializeReport();

        // Cached for the revocation step and for the private-key install messages. Several later
        // blocks look up Resources again into a local variable of the same name.
        resources = DeviceInfo.getContext().getResources();

        if (retryReceiver == null) {
            retryReceiver = new CertificateRetryReceiver();
        }
        // retryReceiver is static, so every applier instance shares one receiver object. It is
        // unregistered only when the private-key step settles (state 2).
        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).registerReceiver(retryReceiver,
                new IntentFilter("com.samsung.android.knox.kpu.intent.action.RETRY_CERTIFICATE_MANAGEMENT"));

        retryState = FIRST_ATTEMPT;
    }

    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;

        // Because WPCOD counts as device owner here, the WPCOD branch in onFinish can remove the
        // do-prefixed API keys that this method registered.
        isDeviceOwner = this.isDoOrWpcodMode();
        if (isDeviceOwner) {
            reportKey = "doCertificatePolicyRevoke";
            // policyTitle is the same string that the later blocks compute locally as target, so
            // messages name either the device or the profile policies.
            policyTitle = resources.getString(R.string.device_policies_title);

            apiNames.add("doCertificatePolicyEnableOCSP");
            apiNames.add("doCertificatePolicyEnableRevoke");
            apiNames.add("doCertificatePolicyRevokeAppList");
            apiNames.add("doCertificatePolicyBlockCertRemoval");
            apiNames.add("doCertificatePolicyTrustedCA");
            apiNames.add("doCertificatePolicyToReadPrivateKeysbyApps");
            apiNames.add("doCertificatePolicyInstallCertificate");
        } else {
            reportKey = "poCertificatePolicyRevoke";
            policyTitle = resources.getString(R.string.profile_policies_title);

            apiNames.add("poCertificatePolicyEnableOCSP");
            apiNames.add("poCertificatePolicyEnableRevoke");
            apiNames.add("poCertificatePolicyRevokeAppList");
            apiNames.add("poCertificatePolicyBlockCertRemoval");
            apiNames.add("poCertificatePolicyTrustedCA");
            apiNames.add("poCertificatePolicyToReadPrivateKeysbyApps");
            apiNames.add("poCertificatePolicyInstallCertificate");
        }
    }

    @Override
    public void onResult(Object policy, Object oldPolicy) {
        AppLog.info(logTag, "@setPolicyData");

        // Cleared first so that a null argument does not leave the policy from an earlier call in
        // place.
        this.policy = null;
        this.previousPolicy = null;

        if (policy != null)
            this.policy = ((BaseOwnerPolicy) policy).getCertificatePolicy();

        if (oldPolicy != null)
            this.previousPolicy = ((BaseOwnerPolicy) oldPolicy).getCertificatePolicy();

        generateDecisionMapping(this.policy, this.previousPolicy, categoryReport);
        // Continues only when a category-wide entry exists under doCertificatePolicy or
        // poCertificatePolicy. onFinish writes such an entry on the WPCOD and missing-permission
        // paths, and it is removed here and the report saved again.
        if ((isDeviceOwner && categoryReport.getKeyReport("doCertificatePolicy") == null) ||
                (!isDeviceOwner && categoryReport.getKeyReport("poCertificatePolicy") == null))
            return;

        String apiKey = isDeviceOwner ? "doCertificatePolicy" : "poCertificatePolicy";
        categoryReport.removeKeyFromReport(apiKey);

        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    @Override
    public void onFinish() {
        mdmUtils = new CertificateManagementPolicyUtils();
        KeyReport report = new KeyReport();

        Resources appResources = DeviceInfo.getContext().getResources();
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {

            LogHelper.logReport(logTag, "Certificate Management policy not supported in WPCOD mode", report, 1, true);
            LogHelper.setReportMessage(appResources, R.string.error_policy_mode_not_supported, new Object[]{"WP-C"}, 0, null, report);

            // Stored under the do key because WPCOD mode sets isDeviceOwner. The per-API entries
            // below are then removed so that this single error is the only certificate entry.
            categoryReport.setKeyReport("doCertificatePolicy", report);

            if (categoryReport.getKeyMap() != null) {
                if (categoryReport.getKeyMap().containsKey("doCertificatePolicyEnableOCSP"))
                    categoryReport.removeKeyFromReport("doCertificatePolicyEnableOCSP");

                if (categoryReport.getKeyMap().containsKey("doCertificatePolicyEnableRevoke"))
                    categoryReport.removeKeyFromReport("doCertificatePolicyEnableRevoke");

                if (categoryReport.getKeyMap().containsKey("doCertificatePolicyRevokeAppList"))
                    categoryReport.removeKeyFromReport("doCertificatePolicyRevokeAppList");

                if (categoryReport.getKeyMap().containsKey("doCertificatePolicyBlockCertRemoval"))
                    categoryReport.removeKeyFromReport("doCertificatePolicyBlockCertRemoval");

                if (categoryReport.getKeyMap().containsKey("doCertificatePolicyTrustedCA"))
                    categoryReport.removeKeyFromReport("doCertificatePolicyTrustedCA");

                if (categoryReport.getKeyMap().containsKey("doCertificatePolicyToReadPrivateKeysbyApps"))
                    categoryReport.removeKeyFromReport("doCertificatePolicyToReadPrivateKeysbyApps");

                if (categoryReport.getKeyMap().containsKey("doCertificatePolicyInstallCertificate"))
                    categoryReport.removeKeyFromReport("doCertificatePolicyInstallCertificate");
            }
        } else if (checkOwnerPermissions()) {
            {
                String keyOCSPCheck = isDeviceOwner ?
                        "doCertificatePolicyEnableOCSP"
                        : "poCertificatePolicyEnableOCSP";
                String keyRevoke = isDeviceOwner ?
                        "doCertificatePolicyEnableRevoke"
                        : "poCertificatePolicyEnableRevoke";
                String keyRevokeApplist = isDeviceOwner ?
                        "doCertificatePolicyRevokeAppList"
                        : "poCertificatePolicyRevokeAppList";

                //REVOCATION CHECK
                KPUConstants.OPERATION enableOCSPCheckOperation = operations.get(keyOCSPCheck);
                // All three operations are read together. The revocation type decides APPLY or
                // REVOKE, while an IDLE type still reacts to a changed app list or OCSP flag.
                KPUConstants.OPERATION enableRevokeOperation = operations.get(keyRevoke);
                KPUConstants.OPERATION enableRevokeAppListOperation = operations.get(keyRevokeApplist);

                String checkRevokeKeyTitle = ReportManager.getInstance().getTitleForApiKey(keyRevoke);
                KeyReport keyReport1 = new KeyReport();
                StringBuilder errorLogString;
                // The switch has no SKIP or default branch, so keyReport1 stays the fresh
                // KeyReport in any other case and is still stored below.
                switch (enableRevokeOperation) {

                    case APPLY:
                        AppLog.info(logTag, "@applyEnableRevocationCheck - applying...");
                        CertificateManagementPolicy.REVOKE_TYPE revokeType = policy.getCertificateEnableRevoke();
                        errorLogString = new StringBuilder();
                        // DISABLE switches revocation off for "*", which this code uses to mean all
                        // applications.
                        if (revokeType == CertificateManagementPolicy.REVOKE_TYPE.DISABLE) {
                            AppLog.info(logTag, "@applyEnableRevocationCheck - applying, do not enable...");
                            // setRevocationCheck returns an int that this code treats as success
                            // only when it is 0; any other value adds a failure note.
                            int status_rev_check_cleared = mdmUtils.setRevocationCheck("*", false);
                            if (status_rev_check_cleared != 0) {
                                errorLogString.append("[Failed to disable revocation check]");
                            }
                        } else if (revokeType == CertificateManagementPolicy.REVOKE_TYPE.ALL_APPLICATIONS) {
                            // For all applications, revocation is enabled on "*" first, and OCSP
                            // is set only if that returned 0. If revocation fails, OCSP is left
                            // untouched and the failure text is recorded.
                            errorLogString = LogHelper.logAndCreateBuilder(logTag, "@applyEnableRevocationCheck - applying for all...");
                            boolean enableOCSP = policy.isOcspCheckEnabled();
                            int revoke_status = mdmUtils.setRevocationCheck("*", true);
                            if (revoke_status == 0) {
                                revoke_status = mdmUtils.setOcspCheck("*", enableOCSP);
                                if (revoke_status != 0) {
                                    errorLogString.append("[Failed to apply OCSP check for all packages");
                                }
                            } else {
                                errorLogString.append("[Failed to enable OCSP check for all packages");
                            }
                            if (revoke_status != 0) {
                                errorLogString.append("[Failed to enable revocation check for all packages");
                            }
                        } else if (revokeType == CertificateManagementPolicy.REVOKE_TYPE.SELECTED_APPLICATIONS) {
                            AppLog.info(logTag, "@applyEnableRevocationCheck - applying for selected...");
                            List<String> pkgNameList;
                            boolean enableOCSP = policy.isOcspCheckEnabled();

                            // Undoes the earlier policy before applying the new list. If it
                            // covered all apps, the wildcard is turned off; if it covered selected
                            // apps, each previously listed package is turned off, so packages
                            // dropped from the list lose both checks. Return values here are
                            // ignored.
                            if (this.previousPolicy != null) {
                                if (this.previousPolicy.getCertificateEnableRevoke() == CertificateManagementPolicy.REVOKE_TYPE.ALL_APPLICATIONS) {
                                    mdmUtils.setOcspCheck("*", false);
                                    mdmUtils.setRevocationCheck("*", false);
                                } else {
                                    if (this.previousPolicy.getCertificateEnableRevoke() == CertificateManagementPolicy.REVOKE_TYPE.SELECTED_APPLICATIONS) {
                                        pkgNameList = ProfileParserUtils.splitCommaList(this.previousPolicy.getCertificateRevokeAppList());
                                        for (String item : pkgNameList) {
                                            mdmUtils.setOcspCheck(item, false);
                                            mdmUtils.setRevocationCheck(item, false);
                                        }
                                    }
                                }
                            }
                            // For each package, OCSP is set only after revocation succeeds.
                            // Example: with the list "a,b" and revocation failing for b, the
                            // builder gets "[Failed to enable revocation check for package = b",
                            // and the key is reported as failed.
                            pkgNameList = ProfileParserUtils.splitCommaList(policy.getCertificateRevokeAppList());
                            for (String item : pkgNameList) {
                                int revoke_status = mdmUtils.setRevocationCheck(item, true);
                                if (revoke_status != 0) {
                                    errorLogString.append("[Failed to enable revocation check for package = " + item);
                                } else {
                                    int ocsp_status = mdmUtils.setOcspCheck(item, enableOCSP);
                                    if (ocsp_status != 0) {
                                        errorLogString.append("[Failed to enable OCSP check for package = " + item);
                                    }
                                }
                            }
                        }

                        // Any text in the builder means at least one call failed. The report then
                        // gets policyStatus false and report status 2, and the shared status
                        // becomes POLICY_FAILURE.
                        if (!errorLogString.toString().isEmpty()) {
                            keyReport1.setPolicyStatus(false);
                            keyReport1.setReportStatus(2);
                            // status is only ever set to POLICY_FAILURE in this class, so one
                            // failing item marks the whole category as failed when it is saved.
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            keyReport1.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure,
                                    checkRevokeKeyTitle,
                                    policyTitle),
                                    0,
                                    errorLogString.toString()));
                        } else {
                            keyReport1.setPolicyStatus(true);
                            keyReport1.setReportStatus(1);
                            keyReport1.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success,
                                    checkRevokeKeyTitle,
                                    policyTitle), 0, null));
                        }
                        break;
                    // Revoke turns off revocation on "*" only and reports success without checking
                    // the returned value.
                    case REVOKE:
                        AppLog.info(logTag, "@applyEnableRevocationCheck - revoking...");
                        mdmUtils.setRevocationCheck("*", false);
                        keyReport1.setPolicyStatus(true);
                        keyReport1.setReportStatus(1);
                        keyReport1.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success,
                                checkRevokeKeyTitle,
                                policyTitle), 0, null));
                        break;
                    case IDLE:
                        AppLog.info(logTag, "@applyEnableRevocationCheck - idle...");

                        // The revocation type is unchanged, but the selected-app list changed. The
                        // old list is cleared and the new one applied, using the same per-package
                        // steps as APPLY.
                        if (enableRevokeAppListOperation == KPUConstants.OPERATION.APPLY && policy.getCertificateEnableRevoke() == CertificateManagementPolicy.REVOKE_TYPE.SELECTED_APPLICATIONS) {

                            errorLogString = LogHelper.logAndCreateBuilder(logTag, "@applyEnableRevocationCheck - idle..app list change");

                            boolean enableOCSP = policy.isOcspCheckEnabled();
                            List<String> revoke_list;

                            // Here every package in the previous policy's list is cleared,
                            // whatever revocation type that policy had.
                            if (this.previousPolicy != null) {
                                revoke_list = ProfileParserUtils.splitCommaList(this.previousPolicy.getCertificateRevokeAppList());
                                for (String item : revoke_list) {
                                    mdmUtils.setOcspCheck(item, false);
                                    mdmUtils.setRevocationCheck(item, false);
                                }
                            }
                            revoke_list = ProfileParserUtils.splitCommaList(policy.getCertificateRevokeAppList());
                            for (String item : revoke_list) {
                                int revoke_status = mdmUtils.setRevocationCheck(item, true);
                                if (revoke_status != 0) {
                                    errorLogString.append("[Failed to enable revocation check for package = " + item);
                                } else {
                                    int ocsp_status = mdmUtils.setOcspCheck(item, enableOCSP);
                                    if (ocsp_status != 0) {
                                        errorLogString.append("[Failed to enable OCSP check for package = " + item);
                                    }
                                }
                            }

                            if (errorLogString.toString().isEmpty()) {
                                keyReport1.setPolicyStatus(true);
                                keyReport1.setReportStatus(1);
                                keyReport1.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success,
                                        checkRevokeKeyTitle,
                                        policyTitle), 0, null));
                            } else {
                                keyReport1.setPolicyStatus(false);
                                keyReport1.setReportStatus(2);

                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                keyReport1.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure,
                                        checkRevokeKeyTitle,
                                        policyTitle),
                                        0,
                                        errorLogString.toString()));
                            }
                        } else if (enableOCSPCheckOperation == KPUConstants.OPERATION.APPLY) {

                            // Only the OCSP flag changed. OCSP is updated for the current scope
                            // without touching revocation; with DISABLE neither branch runs, the
                            // builder stays empty and the result is success.
                            errorLogString = LogHelper.logAndCreateBuilder(logTag, "@applyEnableRevocationCheck - idle..OCSP value change");

                            boolean enableOCSP = policy.isOcspCheckEnabled();
                            List<String> revoke_list;

                            revokeType = policy.getCertificateEnableRevoke();
                            if (revokeType == CertificateManagementPolicy.REVOKE_TYPE.SELECTED_APPLICATIONS) {
                                revoke_list = ProfileParserUtils.splitCommaList(this.policy.getCertificateRevokeAppList());
                                for (String item : revoke_list) {
                                    int ocsp_status = mdmUtils.setOcspCheck(item, enableOCSP);
                                    if (ocsp_status != 0) {
                                        errorLogString.append("[Failed to enable OCSP check for package = " + item);
                                    }
                                }
                            } else if (revokeType == CertificateManagementPolicy.REVOKE_TYPE.ALL_APPLICATIONS) {
                                int status_ocsp = mdmUtils.setOcspCheck("*", enableOCSP);
                                if (status_ocsp != 0)
                                    errorLogString.append("[Failed to enable OCSP check for all packages");
                            }

                            if (errorLogString.toString().isEmpty()) {
                                keyReport1.setPolicyStatus(true);
                                keyReport1.setReportStatus(1);
                                keyReport1.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success,
                                        checkRevokeKeyTitle,
                                        policyTitle), 0, null));
                            } else {
                                keyReport1.setPolicyStatus(false);
                                keyReport1.setReportStatus(2);
                                keyReport1.setMessage(errorLogString.toString());

                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                keyReport1.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure,
                                        checkRevokeKeyTitle,
                                        policyTitle),
                                        0,
                                        errorLogString.toString()));
                            }

                        } else {
                            // Nothing relevant changed, so the earlier report is reused. If that
                            // lookup returns null, nothing is stored for this step.
                            keyReport1 = categoryReport.getKeyReport(keyRevoke);
                        }

                        break;
                }
                if (keyReport1 != null) {
                    // Stored under reportKey rather than under any of the three keys read above.
                    categoryReport.setKeyReport(reportKey, keyReport1);
                }
            }

            // Block user remove certificate
            {

                String blockRemoval = isDeviceOwner ? "doCertificatePolicyBlockCertRemoval" : "poCertificatePolicyBlockCertRemoval";

                KPUConstants.OPERATION blockRemovalOperation = operations.get(blockRemoval);

                KeyReport keyReport = new KeyReport();
                Resources resources = DeviceInfo.getContext().getResources();
                String title = ReportManager.getInstance().getTitleForApiKey(blockRemoval);
                String target = isDeviceOwner ? resources.getString(R.string.device_policies_title) : resources.getString(R.string.profile_policies_title);


                switch (blockRemovalOperation) {
                    case APPLY:
                        // The argument allows user removal, so the block flag is inverted;
                        // REVOKE passes true to allow removal again.
                        if(mdmUtils.setUserRemoveCertificates(!policy.getIsBlockRemoveCertificate())) {
                            keyReport.setReportStatus(1);
                            keyReport.setPolicyStatus(true);
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, title, target), 0, null));
                        } else {

                            AppLog.info(logTag, "@applyBlockCertificateRemoval - failed");
                            keyReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, title, target),
                                    0, null));
                        }
                        break;
                    case REVOKE:
                        AppLog.info(logTag, "@applyBlockCertificateRemoval - revoking...");

                        if(mdmUtils.setUserRemoveCertificates(true)) {
                            keyReport.setReportStatus(1);
                            keyReport.setPolicyStatus(true);
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, title, target),
                                    0, null));
                        } else {
                            AppLog.info(logTag, "@applyBlockCertificateRemoval - failed");
                            keyReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, title, target),
                                    0, null));
                        }
                        break;
                    case IDLE:
                        AppLog.info(logTag, "@applyBlockCertificateRemoval - do nothing");
                        // IDLE keeps the stored report for this key; a null result skips the store
                        // below.
                        keyReport = categoryReport.getKeyReport(blockRemoval);
                        break;
                }

                if (keyReport != null) {
                    categoryReport.setKeyReport(blockRemoval, keyReport);
                }
            }

            // Add Trusted CA Certificates
            {

                String trustedCa = isDeviceOwner ? "doCertificatePolicyTrustedCA" : "poCertificatePolicyTrustedCA";

                KPUConstants.OPERATION trustedCaOperation = operations.get(trustedCa);

                KeyReport keyReport = new KeyReport();
                Resources resources = DeviceInfo.getContext().getResources();
                String title = ReportManager.getInstance().getTitleForApiKey(trustedCa);
                String target = isDeviceOwner ? resources.getString(R.string.device_policies_title) : resources.getString(R.string.profile_policies_title);


                switch (trustedCaOperation) {
                    case APPLY:
                        List trustedCaList = new ArrayList<>();
                        try {
                            // A SecurityException leaves trustedCaList empty, so the existing list
                            // is not cleared before new certificates are added.
                            trustedCaList = mdmUtils.certificatePolicy.getTrustedCaCertificateList();
                        } catch (SecurityException e) {
                            AppLog.info("CertificateManagementPolicyMDMUtils",
                                    "@getTrustedCaCertificateList - exception : " + e.getMessage());
                        }

                        if(trustedCaList.size()> 0){
                            //clear trusted ca certificates
                            AppLog.info(logTag, "@applyAddTrustedCaCertificate - clearing trusted CA certificate list");
                            // APPLY replaces the whole trusted list: existing entries are cleared,
                            // then every certificate parsed below is added in one call.
                            mdmUtils.clearTrustedCaCertificateList();
                        }

                        boolean result = false;
                        String failureLog = null;

                        List<CertificateConfiguration> certificateConfigList = policy.getTrustedCACertificates();
                        ArrayList<X509Certificate> certificateArrayList = new ArrayList<>();

                        // Copied into an ArrayList so that matched aliases can be removed. Any
                        // alias still present after parsing is reported as invalid in the success
                        // message.
                        List<String> aliasList = new ArrayList<>(ProfileParserUtils.splitCommaList(policy.getTrustedCaCertificateAliasList()));

                        try {
                            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                            for(CertificateConfiguration certificateConfig : certificateConfigList) {

                                // An entry with no data is skipped, and its alias stays in
                                // aliasList, so it appears among the invalid aliases.
                                if(certificateConfig.getCertificateData() == null) continue;

                                // Whitespace is stripped because the basic java.util.Base64
                                // decoder rejects characters outside its alphabet, including line
                                // breaks.
                                String encodedString = certificateConfig.getCertificateData().replaceAll("\\s+","");
                                InputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8)));
                                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);

                                certificateArrayList.add(certificate);
                                aliasList.remove(certificateConfig.getCertificateAlias());
                            }
                        } catch (CertificateException e) {
                            e.printStackTrace();
                        }

                        // If nothing was parsed, result stays false and the failure message
                        // carries the certificate-not-found text.
                        if( certificateArrayList.size() > 0){
                            try {
                                AppLog.info("CertificateManagementPolicyMDMUtils", "@addTrustedCaCertificateList");
                                result = mdmUtils.certificatePolicy.addTrustedCaCertificateList(certificateArrayList);
                                AppLog.info("CertificateManagementPolicyMDMUtils",
                                        "@addTrustedCaCertificateList - result -> " + result);
                            } catch (SecurityException e) {
                                AppLog.info("CertificateManagementPolicyMDMUtils",
                                        "@addTrustedCaCertificateList - exception : " + e.getMessage());
                                AppLog.errorWithException("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
                                result = false;
                            }
                        } else {
                            AppLog.info(logTag, "@applyAddTrustedCaCertificates - certificates not found");
                            failureLog = resources.getString(R.string.error_certificate_not_found);
                        }


                        // Example: the alias list "rootA,rootB" with only rootA parsed and added
                        // gives a conditional success whose detail names "rootB".
                        if(result){
                            keyReport.setReportStatus(1);
                            keyReport.setPolicyStatus(true);

                            boolean invalidAlias = false;

                            StringBuilder builder = new StringBuilder();
                            String message = resources.getString(R.string.policy_success, title, target);
                            if (!aliasList.isEmpty()) {
                                invalidAlias = true;
                                String delim = "";
                                for (String alias : aliasList) {

                                    AppLog.error(logTag, "Invalid certificate with alias: " + alias);

                                    builder.append(delim).append(alias);
                                    delim = ", ";
                                }
                            }

                            if (!invalidAlias) {
                                keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                            } else {
                                message = resources.getString(R.string.policy_conditional_success, title, target);
                                String postSuccess = DeviceInfo.getContext().getResources().getString(R.string.error_invalid_certificate_list, builder.toString());
                                keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, postSuccess));
                            }

                        } else {

                            AppLog.info(logTag, "@applyAddTrustedCaCertificates - failed");
                            keyReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, title, target),
                                    0, failureLog));
                        }
                        break;
                    case REVOKE:
                        AppLog.info(logTag, "@applyAddTrustedCaCertificates - revoking...");

                        // Revoke clears the trusted list and reports based on the boolean that
                        // clearTrustedCaCertificateList returns.
                        if(mdmUtils.clearTrustedCaCertificateList()) {
                            keyReport.setReportStatus(1);
                            keyReport.setPolicyStatus(true);
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, title, target),
                                    0, null));
                        } else {
                            AppLog.info(logTag, "@applyAddTrustedCaCertificates - failed");
                            keyReport.setReportStatus(2);
                            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, title, target),
                                    0, null));
                        }
                        break;
                    case IDLE:
                        AppLog.info(logTag, "@applyAddTrustedCaCertificates - do nothing");
                        keyReport = categoryReport.getKeyReport(trustedCa);
                        break;
                }

                if (keyReport != null) {
                    categoryReport.setKeyReport(trustedCa, keyReport);
                }
            }

            // Install Certificates
            {

                String install = isDeviceOwner ? "doCertificatePolicyInstallCertificate" : "poCertificatePolicyInstallCertificate";

                KPUConstants.OPERATION operation = operations.get(install);

                KeyReport keyReport = new KeyReport();
                Resources resources = DeviceInfo.getContext().getResources();
                String title = ReportManager.getInstance().getTitleForApiKey(install);
                String target = isDeviceOwner ? resources.getString(R.string.device_policies_title) : resources.getString(R.string.profile_policies_title);

                switch (operation) {
                    case APPLY:
                        AppLog.info(logTag, "@applyInstallCertificate - applying");

                        //Delete existing certificate
                        if (previousPolicy != null
                                && previousPolicy.getInstallCertificateList() != null) {
                            for (CertificateConfiguration oldCertconfig : this.previousPolicy.getInstallCertificateList()) {
                                if (oldCertconfig != null) {
                                    int usage = CertificateManagementPolicyUtils.toKeystoreUsage(oldCertconfig.getCertificateInstallUsage());
                                    List<CertificateInfo> certInfoList = mdmUtils.getCertificates(usage);

                                    if (certInfoList != null) {
                                        for (CertificateInfo info : certInfoList) {
                                            if (info.getAlias().equals(oldCertconfig.getCertificateAlias())) {
                                                AppLog.info(logTag, "@applyInstallCertificate - deleting previous certificate");
                                                mdmUtils.deleteCertificate(info, usage);
                                            }
                                        }
                                    }
                                }
                            }
                        }


                        // Read only to name null config entries by position.
                        // aliasList.get(counter) needs an entry at each index where the config
                        // list holds null.
                        List<String> aliasList = ProfileParserUtils.splitCommaList(policy.getInstallCertificateAliasList());
                        List<String> errorCertificateAliasList = new ArrayList<>();
                        int counter = 0;
                        boolean partialSuccess = false;
                        LinkedList<CertificateConfiguration> certificateConfigList = policy.getInstallCertificateList();
                        // A null or empty install list leaves keyReport as a fresh KeyReport with
                        // nothing set, and it is still stored below.
                        if (certificateConfigList != null && !certificateConfigList.isEmpty()) {

                            for (CertificateConfiguration item : certificateConfigList) {

                                if(item != null ){
                                    boolean result = false;
                                    try {
                                        AppLog.info("CertificateManagementPolicyMDMUtils", "@installCertificateToKeyStore");
                                        // A CA type is installed as "CERT" and every other type as
                                        // "PKCS12", together with the alias, password and keystore
                                        // usage.
                                        String certificateType = item.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.CA ? "CERT" : "PKCS12";
                                        String encodedString = item.getCertificateData().replaceAll("\\s+", "");
                                        byte[] certificateBytes = Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8));
                                        result = mdmUtils.certificateProvisioning.installCertificateToKeystore(
                                                certificateType,
                                                certificateBytes,
                                                item.getCertificateAlias(),
                                                item.getCertificateInstallPassword(),
                                                CertificateManagementPolicyUtils.toKeystoreUsage(item.getCertificateInstallUsage()));
                                        AppLog.info("CertificateManagementPolicyMDMUtils",
                                                "@installCertificateToKeyStore - result -> " + result);
                                    } catch (Throwable e) {
                                        AppLog.info("CertificateManagementPolicyMDMUtils",
                                                "@installCertificateToKeyStore - exception : " + e.getMessage());
                                        AppLog.errorWithException("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
                                    }

                                    if (result) {
                                        partialSuccess = true;
                                    } else {
                                        AppLog.error(logTag, "Failed to install certificate");
                                        errorCertificateAliasList.add("Certificate alias = " + item.getCertificateAlias());
                                    }

                                } else {
                                    AppLog.error(logTag, aliasList.get(counter) + "-- corresponding cert config object is null");
                                    errorCertificateAliasList.add("Invalid certificate alias = " + aliasList.get(counter));
                                }

                                // counter advances for every entry, null or not, so it stays
                                // aligned with the position in the config list.
                                counter++;
                            }

                            // One successful install is enough for report status 1. Example: with
                            // three entries where only the second fails, the message is a
                            // conditional success with "Failed to install certificate for :
                            // Certificate alias = " plus that alias.
                            if (partialSuccess){
                                keyReport.setPolicyStatus(true);
                                keyReport.setReportStatus(1);
                                String message;
                                String postSuccess = null;
                                if (errorCertificateAliasList.size() > 0) {
                                    message = this.resources.getString(R.string.policy_conditional_success, title, this.policyTitle);
                                    StringBuilder builder = LogHelper.newBuilder("Failed to install certificate for : ");
                                    String delim = "";
                                    for (String errorItem : errorCertificateAliasList) {
                                        builder.append(delim).append(errorItem);
                                        delim = ", ";
                                    }
                                    postSuccess = builder.toString();
                                } else {
                                    message = this.resources.getString(R.string.policy_success, title, this.policyTitle);
                                }

                                keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0,postSuccess));

                            } else {
                                keyReport.setPolicyStatus(false);
                                keyReport.setReportStatus(2);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                // No entry installed: the failure detail text is the string
                                // "false".
                                keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, title, target), 0, String.valueOf(false)));
                            }
                        }
                        break;

                    case REVOKE:
                        AppLog.info(logTag, "@applyInstallCertificate - revoking...");

                        //Delete existing certificate
                        if (previousPolicy != null
                                && previousPolicy.getInstallCertificateList() != null) {
                            // Revoke deletes the previous policy's certificates using the same
                            // alias and usage matching as APPLY, then reports success whatever the
                            // deletes returned.
                            for (CertificateConfiguration oldCertConfig : this.previousPolicy.getInstallCertificateList()) {
                                if (oldCertConfig != null) {
                                    int usage = CertificateManagementPolicyUtils.toKeystoreUsage(oldCertConfig.getCertificateInstallUsage());
                                    List<CertificateInfo> certInfoList = mdmUtils.getCertificates(usage);

                                    if (certInfoList != null) {
                                        for (CertificateInfo info : certInfoList) {
                                            if (info.getAlias().equals(oldCertConfig.getCertificateAlias())) {
                                                AppLog.info(logTag, "@applyInstallCertificate - deleting previous certificate");
                                                mdmUtils.deleteCertificate(info, usage);
                                            }
                                        }
                                    }
                                }
                            }
                        }


                        keyReport.setReportStatus(1);
                        keyReport.setPolicyStatus(true);
                        LogHelper.setReportMessage(resources, R.string.policy_success, new Object[]{title, target}, 0, null, keyReport);

                        break;
                    case IDLE:
                        AppLog.info(logTag, "@applyInstallCertificate - do nothing");
                        keyReport = categoryReport.getKeyReport(install);
                        break;
                }

                if (keyReport != null) {
                    categoryReport.setKeyReport(install, keyReport);
                }
            }

            // Runs last. It may save the report itself when it settles, and the save after this
            // if/else runs in any case.
            applyPrivateKeyPolicy();
        } else {
            AppLog.info(logTag, "@apply - not enough permissions");

            String apiKey = isDeviceOwner ? "doCertificatePolicy" : "poCertificatePolicy";

            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
            // The permission path writes one category-wide entry; the next onResult removes it if
            // it is still present.
            String errorMessage = resources.getString(R.string.error_missing_permission);
            String errorKey = resources.getString(R.string.error_missing_permission_key, TextUtils.join(", ", requiredPermissions));

            report.setReportStatus(2);
            report.setMessage(ProfileParserUtils.formatBracketed(errorMessage, 13009, errorKey));

            categoryReport.setKeyReport(apiKey, report);
        }

        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Applies the private-key access list and decides whether a later retry is needed. It is
     * called from onFinish and again from the retry receiver, and it stores and saves its report
     * only when retryState reaches RETRY_NOT_REQUIRED.
     */
    public final void applyPrivateKeyPolicy() {
        String addApps = isDeviceOwner ? "doCertificatePolicyToReadPrivateKeysbyApps" : "poCertificatePolicyToReadPrivateKeysbyApps";
        KPUConstants.OPERATION operation = operations.get(addApps);

        KeyReport keyReport = new KeyReport();
        Resources resources = DeviceInfo.getContext().getResources();
        String title = ReportManager.getInstance().getTitleForApiKey(addApps);
        String target = isDeviceOwner ? resources.getString(R.string.device_policies_title) : resources.getString(R.string.profile_policies_title);

        // Reset on every call so that a missing package found on an earlier attempt does not count
        // on this one.
        packageCheckResult = FIRST_ATTEMPT;
        switch (operation) {
            case APPLY:
                AppLog.info(logTag, "@applyAddAppsToReadPrivateKeys - applying...");

                // The existing grants are cleared on every APPLY, including retries, so grants
                // added on an earlier attempt do not build up.
                List<PermissionApplicationPrivateKey> list = mdmUtils.getPermissionApplicationPrivateKeys();
                if (list.size() > 0) {
                    AppLog.info(logTag, "@applyAddAppsToReadPrivateKeys - clearing permission application private key list");
                    mdmUtils.clearPermissionApplicationPrivateKey();
                }

                // When the feature is off, APPLY clears the grants above, adds none and reports
                // success.
                if (policy.isAppToReadPrivateKeyEnabled()) {
                    List<AppToReadPrivateKeyConfiguration> permissionApplicationPrivateKeyList = policy.getAppToReadPrivateConfigList();
                    boolean allConfigsValid = true;
                    if (permissionApplicationPrivateKeyList != null) {
                        list = new ArrayList<PermissionApplicationPrivateKey>();
                        for (AppToReadPrivateKeyConfiguration appToReadPrivateKeyConfiguration : permissionApplicationPrivateKeyList) {
                            // Package, host, port and alias must all be non-empty; the storage
                            // name is passed as given.
                            if (TextUtils.isEmpty(appToReadPrivateKeyConfiguration.getAllowedAppsPkgName()) ||
                                    TextUtils.isEmpty(appToReadPrivateKeyConfiguration.getAllowedAppsHost()) ||
                                    TextUtils.isEmpty(appToReadPrivateKeyConfiguration.getAllowedAppsPort()) ||
                                    TextUtils.isEmpty(appToReadPrivateKeyConfiguration.getAllowedAppsAlias()))
                            {
                                allConfigsValid = false;
                                break;
                            }
                            // The port text is parsed as a base-10 int before the key object is
                            // built.
                            list.add(new PermissionApplicationPrivateKey(appToReadPrivateKeyConfiguration.getAllowedAppsPkgName(), appToReadPrivateKeyConfiguration.getAllowedAppsHost(),
                                    Integer.parseInt(appToReadPrivateKeyConfiguration.getAllowedAppsPort()),appToReadPrivateKeyConfiguration.getAllowedAppsAlias(),appToReadPrivateKeyConfiguration.getAllowedAppsStorageName()));
                        }
                        // a single incomplete entry invalidates the whole configuration
                        if (!allConfigsValid) {
                            list = null;
                        }
                    } else {
                        list = null;
                    }

                    if (list == null) {
                        AppLog.info(logTag, "@applyAddAppsToReadPrivateKeys - invalid config");
                        retryState = RETRY_NOT_REQUIRED;
                        keyReport.setReportStatus(2);
                        status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                        keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, title, target)
                                , 0, resources.getString(R.string.error_invalid_config_permission_application_list)));
                    } else {
                        boolean result = true;
                        String failReason = null;
                        // Each package is looked up with PackageManager. getApplicationInfo throws
                        // NameNotFoundException for a package that is not installed, which the
                        // catch turns into isInstalled false.
                        for(PermissionApplicationPrivateKey key : list) {
                            boolean isInstalled = true;
                            String packageName = key.getPackageName();
                            try {
                                DeviceInfo.getContext().getPackageManager().getApplicationInfo(packageName, 0);
                            }
                            catch (Exception exception) {
                                isInstalled = false;
                                AppLog.error(logTag, "Package " + packageName + " is not installed");
                            }
                            if (!isInstalled) {
                                packageCheckResult = PACKAGE_UNINSTALLED;
                                result = false;
                                // Stops at the first missing package. Packages before it were
                                // already added, and the next attempt clears them before adding
                                // again.
                                break;
                            }

                            // The non-short-circuit & means later keys are still added after one
                            // add returns false; result just stays false.
                            result = result & mdmUtils.addPermissionApplicationPrivateKey(key);
                        }

                        if (result) {
                            retryState = RETRY_NOT_REQUIRED;
                            String message = resources.getString(R.string.policy_success, title, target);
                            keyReport.setReportStatus(1);
                            keyReport.setPolicyStatus(true);
                            keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                        } else {
                            // A missing package leaves retryState as it is, so a retry may still
                            // follow. A failed add sets RETRY_NOT_REQUIRED and is final.
                            if (packageCheckResult == PACKAGE_UNINSTALLED) {
                                failReason = resources.getString(R.string.error_package_not_installed);
                            } else {
                                retryState = RETRY_NOT_REQUIRED;
                                failReason = resources.getString(R.string.error_add_permission_application_private_key);
                            }

                            AppLog.info(logTag, "@applyAddAppsToReadPrivateKeys - failed");
                            // While a retry is pending, keyReport stays empty and is not stored or
                            // saved.
                            if (retryState == RETRY_NOT_REQUIRED) {
                                keyReport.setReportStatus(2);
                                status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                                keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, title, target)
                                        , 0, failReason));
                            }
                        }

                        if (retryState != RETRY_NOT_REQUIRED) {
                            // Only the first attempt schedules work, after 60000 ms (60 seconds),
                            // and registers the callback event. The next delay, 300000 ms, is
                            // scheduled by the receiver.
                            if (retryState == FIRST_ATTEMPT) {
                                AsyncPolicyCallBackTracker.addCallBackEventName(logTag);
                                KpuWorkHandler.getInstance().scheduleWorkWithoutData(60000L, KPUConstants.WORK_REQUEST.CERTIFICATE_MANAGEMENT_RETRY, CertificateManagementRetryWorker.class);
                            }

                            // The UI shows retrying until a later attempt settles.
                            UiManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
                            UiManager.getInstance().refreshProgress();
                        }
                    }
                } else {
                    retryState = RETRY_NOT_REQUIRED;
                    String message = resources.getString(R.string.policy_success, title, target);
                    keyReport.setReportStatus(1);
                    keyReport.setPolicyStatus(true);
                    keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                }
                break;

            case REVOKE:
                AppLog.info(logTag, "@applyAddAppsToReadPrivateKeys - revoking...");

                retryState = RETRY_NOT_REQUIRED;
                // Revoke clears every grant and reports success; no retry is involved.
                list = mdmUtils.getPermissionApplicationPrivateKeys();
                if (list.size() > 0) {
                    AppLog.info(logTag, "@applyAddAppsToReadPrivateKeys - clearing permission application private key list");
                    mdmUtils.clearPermissionApplicationPrivateKey();
                }
                keyReport.setReportStatus(1);
                keyReport.setPolicyStatus(true);
                keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_success, title, target),
                        0, null));
                break;

            case IDLE:
                AppLog.info(logTag, "@applyAddAppsToReadPrivateKeys - idle");

                retryState = RETRY_NOT_REQUIRED;
                // IDLE reuses the stored report; if that lookup returns null, nothing is stored or
                // saved below, although retryState is set to RETRY_NOT_REQUIRED.
                keyReport = categoryReport.getKeyReport(addApps);
                break;

            case SKIP:
                AppLog.info(logTag, "@applyAddAppsToReadPrivateKeys - skipping...");

                retryState = RETRY_NOT_REQUIRED;
                // Traced case by case: with a null policy the stored report is reused; with the
                // feature off the result is success; with the feature on the result is a failure
                // with the invalid-configuration text.
                if (policy == null || !policy.isAppToReadPrivateKeyEnabled()) {
                    if (policy == null || policy.isAppToReadPrivateKeyEnabled()) {
                        keyReport = categoryReport.getKeyReport(addApps);
                    } else {
                        String message = resources.getString(R.string.policy_success, title, target);
                        keyReport.setReportStatus(1);
                        keyReport.setPolicyStatus(true);
                        keyReport.setMessage(ProfileParserUtils.formatBracketed(message, 0, null));
                    }
                } else {
                    keyReport.setReportStatus(2);
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                    keyReport.setMessage(ProfileParserUtils.formatBracketed(resources.getString(R.string.policy_failure, title, target)
                            , 0, resources.getString(R.string.error_invalid_config_permission_application_list)));
                }
                break;

            default:
                break;
        }

        // Runs once the step is settled. It stores the report, cancels pending retry work,
        // unregisters the shared receiver, saves the category report and removes the callback
        // event.
        if (retryState == RETRY_NOT_REQUIRED && keyReport != null) {
            categoryReport.setKeyReport(addApps, keyReport);

            KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.CERTIFICATE_MANAGEMENT_RETRY);

            // Since the receiver is static, a later applier instance registers it again in its
            // constructor.
            if (retryReceiver != null)
                LocalBroadcastManager.getInstance(DeviceInfo.getContext()).unregisterReceiver(retryReceiver);

            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
            AsyncPolicyCallBackTracker.removeCallBackEvent(logTag);
        }
    }

    /**
     * Shared by all instances and created only once; it remains registered from construction until
     * the private-key step settles.
     */
    public static CertificateRetryReceiver retryReceiver;
    /**
     * Inner class, so it reads and changes retryState and calls applyPrivateKeyPolicy on the
     * applier instance that created it.
     */
    public class CertificateRetryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the retry action is handled; the action name is compared without regard to
            // case.
            if("com.samsung.android.knox.kpu.intent.action.RETRY_CERTIFICATE_MANAGEMENT".equalsIgnoreCase(intent.getAction())) {

                // Example trace with a package still missing: state 0 moves to 1, five minutes of
                // work is scheduled and the step runs again, still pending. On the next broadcast
                // state 1 moves to 2, and the step runs once more and then reports the missing
                // package as a failure.
                switch (retryState) {

                    case FIRST_ATTEMPT:
                        AppLog.info(logTag,"2nd attempt to apply Certificate Management policy");
                        retryState = FINAL_ATTEMPT;
                        break;

                    case FINAL_ATTEMPT:
                        AppLog.info(logTag, "final attempt to apply Certificate Management policy");
                        retryState = RETRY_NOT_REQUIRED;
                        break;

                    default:
                        break;
                }

                if (retryState == FINAL_ATTEMPT) {
                    // 300000 ms is five minutes and is scheduled only when entering the final
                    // attempt.
                    KpuWorkHandler.getInstance().scheduleWorkWithoutData(300000L, KPUConstants.WORK_REQUEST.CERTIFICATE_MANAGEMENT_RETRY, CertificateManagementRetryWorker.class);
                }

                UiManager.getInstance().setState(KPUConstants.KPU_STATE.APPLYING_POLICIES);
                UiManager.getInstance().refreshProgress();
                // Runs the private-key step again with the updated state. Its outcome decides
                // whether the report is saved now or waits for the next broadcast.
                applyPrivateKeyPolicy();
            }
        }
    }
}
