/*
 * Applies, revokes or partly updates a VPN configuration through GenericVpnPolicy objects obtained
 * for each installed VPN client. onResult stores the new and legacy policy, and onFinish picks one
 * of three paths: full configuration, app list only, or USB tethering only. Each path registers
 * two receivers, binds the installed clients, and continues in VpnBindResultReceiver once every
 * client has reported a successful bind or one has failed. The full-configuration path first
 * checks certificates on an AsyncTask and allows up to three attempts driven by RetryVpnReceiver,
 * with retryStage and failureCode shared across all steps. Every path ends in saveVpnReport, which
 * writes the category report, cancels retry work and unregisters both receivers.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.knoxvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.security.KeyChain;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.LogHelper;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import app.profile.parser.ProfileParserUtils;
import app.kpu.policy.BasePolicyApplier;
import app.policy.certificate.CertificateManagementPolicyUtils;
import kpu.ui.UiManager;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;
import com.samsung.android.knox.kpu.agent.policy.appliers.vpn.VpnRetryWorker;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VPNParameters;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnAppControl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnConfig;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnTethering;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Basic;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.BuiltInAuthTypeParam;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.BuiltInParam;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.CiscoParam;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Ipsec;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Knox;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.KnoxVpnParameters;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.ProfileAttribute;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.SectraBasic;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.SectraParam;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.SectraServer;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.SectraSsl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Ssl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Vendor;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.VpnProfileJson;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps all state for one apply run in public fields. The two receivers and the certificate task
 * are inner classes that read and write these fields directly, so they only work on the same
 * instance that registerReceivers registered.
 */
public class VpnPolicyApplier extends BasePolicyApplier {
    /**
     * Created only in applyOrRevokeVpnPolicy. applyCertificatePolicies, which saveVpnReport calls
     * on every path, only dereferences it when a certificate alias was set, and aliases are set
     * only on that same path.
     */
    public CertificateManagementPolicyUtils certPolicyUtils;
    /**
     * Recreated at the start of each of the three paths. bindVpnClients and getGenericPolicy read
     * its knoxManager, so it must be assigned before binding starts.
     */
    public KnoxVpnPolicyUtils mdmUtils;
    /**
     * A null policy, or one whose isPolicyEnabled is false, is handled as a revoke: existing
     * profiles are removed and no new one is created.
     */
    public VpnPolicy vpnPolicy;
    public VpnPolicy legacyVpnPolicy;
    /**
     * Non-fatal notes added by allowUsbTetheringOverVpn when tethering is requested on a device
     * below API level 31. saveVpnReport appends them to the success message.
     */
    public List<String> usbTetheringMessages;
    public VpnConfig vpnConfig;
    public VpnAppControl vpnAppControl;
    /**
     * Matched to a profile by profile name in allowUsbTetheringOverVpn. A profile with no matching
     * entry gets no tethering change and no failure.
     */
    public Set<VpnTethering> vpnTetherings;
    public Set<VpnProfile> vpnProfiles = null;
    public String reportKey = null;
    /**
     * Alias from getCertAlias for the primary profile, and for the chained profile on the next
     * line. Each alias is used both for the private-key permission grant and for the
     * installed-certificate check; a null alias skips both.
     */
    public String profileCertAlias = null;
    public String chainedCertAlias = null;
    /**
     * Comma-separated names that failed validation, joined with ", ". A non-null value after
     * validation turns a config failure into INVALID_PACKAGE_NAME_LIST and is inserted into its
     * report message.
     */
    public String invalidPackages = null;
    /**
     * Packages probed by bindVpnClients, six in total. vendorIdToPackage also maps vendor "6",
     * whose package is not in this list, so getGenericPolicy fetches that policy directly.
     */
    public List<String> vpnClientPackages;
    public RetryVpnReceiver retryReceiver = null;
    public VpnBindResultReceiver bindReceiver = null;
    public PackageManager packageManager;
    /**
     * Zero means no failure so far; otherwise it holds one of the codes declared below. Activate,
     * add, remove and tethering steps return at once when it is non-zero, so the first recorded
     * code usually decides the report message.
     */
    public int failureCode = 0;
    public int userId = 0;
    /**
     * While true, VpnBindResultReceiver ignores bind broadcasts. bindVpnClients clears it when it
     * starts binding, and each configuring branch sets it again first, so late broadcasts cannot
     * start a second configuration run.
     */
    public boolean bindPending = true;
    /**
     * Set in onFinish from the operations map. Both APPLY and REVOKE set the same flag; whether a
     * revoke or an apply happens depends on whether vpnPolicy is enabled.
     */
    public boolean applyConfigs = false;
    public boolean applyAppControl = false;
    public boolean applyTethering = false;
    /* Attempt to apply VPN policy
     *   0 : 1st attempt
     *   1 : 2nd attempt
     *   2 : final attempt, the report is saved afterwards
     */
    public int retryStage = 0;
    /**
     * GenericVpnPolicy per bound client, keyed by client package name. bindVpnClients refills it
     * on each bind, and revertExistingProfiles walks every value.
     */
    public HashMap<String, GenericVpnPolicy> genericPolicies = new HashMap<>();
    /**
     * Bind result per client package, seeded with false for each installed client. The receiver
     * flips entries as results arrive and treats the bind as complete when all entries are true or
     * one is false.
     */
    public HashMap<String, Boolean> bindStatus = new HashMap<>();
    /**
     * Resolved from vpnProfiles by matching the profile names in vpnConfig. The primary profile is
     * required; the chained profile, on the next line, is only used when vpnConfig.isChaining is
     * true.
     */
    public VpnProfile primaryProfile = null;
    public VpnProfile chainedProfile = null;

    /**
     * Values for failureCode. saveVpnReport maps each one to a resource message;
     * FAILED_TO_ALLOW_USB_TETHERING is the only one still reported as a conditional success.
     */
    private static final int FAILED_TO_PARSE_PROFILE_CONFIG = 1;
    private static final int INVALID_PACKAGE_NAME_LIST = 2;
    private static final int FAILED_TO_CHECK_USER_CERT = 3;
    private static final int FAILED_TO_BIND = 4;
    private static final int FAILED_TO_CREATE_VPN_PROFILE = 5;
    private static final int FAILED_TO_ADD_REMOVE_PKG = 6;
    private static final int FAILED_TO_ACTIVATE_VPN_PROFILE = 7;
    private static final int FAILED_TO_ALLOW_USB_TETHERING = 8;

    /**
     * Receives the system bind-result broadcast sent for each client and, once binding is
     * complete, runs the branch chosen by applyConfigs, applyAppControl or applyTethering, in that
     * order of priority.
     */
    public class VpnBindResultReceiver extends BroadcastReceiver {
        public VpnBindResultReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.samsung.android.knox.intent.action.VPN_BIND_RESULT")) {
                String vendor = intent.getStringExtra("com.samsung.android.knox.intent.extra.VPN_BIND_VENDOR");
                int cid = intent.getIntExtra("com.samsung.android.knox.intent.extra.VPN_BIND_CID", -1);
                boolean status = intent.getBooleanExtra("com.samsung.android.knox.intent.extra.VPN_BIND_STATUS", false);

                // Results that arrive while no bind is in progress, or that belong to another user
                // ID, are dropped.
                if (bindPending || cid != userId)
                    return;

                // true once every client has reported success, or one has failed
                boolean bindCompleted = false;
                // Entries are keyed by client package name, so a broadcast counts only when its
                // vendor extra equals one of the packages bindVpnClients added. For two clients A
                // and B, both starting false: A reports true, B is still false, so the bind is not
                // complete; B then reports true and it is complete. A false report from either
                // completes it at once with FAILED_TO_BIND.
                if (!bindStatus.isEmpty() && bindStatus.get(vendor) != null) {
                    bindStatus.put(vendor, status);
                    if (status) {
                        bindCompleted = true;
                        for (boolean result : bindStatus.values()) {
                            if (!result) {
                                bindCompleted = false;
                                break;
                            }
                        }
                    } else {
                        bindCompleted = true;
                        AppLog.error("VpnPolicyApplier", "Fail to bind vpn client - " + vendor);
                        failureCode = FAILED_TO_BIND;
                    }
                }

                if (bindCompleted) {
                    // A bind failure before the final stage is left alone here; RetryVpnReceiver
                    // later clears failureCode and starts the certificate check and binding again.
                    // Any other non-zero code, such as an invalid config found earlier, still
                    // enters, skips the configuring steps and reaches saveVpnReport.
                    if (failureCode != FAILED_TO_BIND || retryStage == 2) {
                        AppLog.info("VpnPolicyApplier", "Start to configure vpn policy");
                        bindStatus.clear();
                        if (applyConfigs) {
                            AppLog.info("VpnPolicyApplier", "@applyGenericVpnPolicies");
                            bindPending = true;
                            try {
                                if (failureCode == 0) {
                                    // Every profile on every bound client is deactivated and
                                    // removed before anything is created, so a revoke leaves no
                                    // profiles and an apply starts from none.
                                    revertExistingProfiles();
                                    if (vpnPolicy != null && vpnPolicy.isPolicyEnabled()) {
                                        GenericVpnPolicy genericPolicy = null;
                                        VpnProfile profile;
                                        boolean keepOn = false;
                                        boolean chaining = false;

                                        // The chained profile is created first, always with
                                        // "keepon" and chain value 0. The primary vendor's client
                                        // package is passed by vendor ID, so
                                        // addPackagesToVpnProfile adds that client to the chained
                                        // profile, which is activated before the primary profile
                                        // is built.
                                        if (vpnConfig.isChaining()) {
                                            chaining = true;
                                            profile = chainedProfile;
                                            keepOn = true;

                                            genericPolicy = getGenericPolicyByVendor(profile.getVendor());
                                            if (genericPolicy != null) {
                                                createVpnProfile(genericPolicy, profile, (keepOn ? "keepon" : "ondemand"), 0);
                                                addPackagesToVpnProfile(genericPolicy, vpnConfig.getProfile2Name(), primaryProfile.getVendor());
                                                activateVpnProfile(genericPolicy, vpnConfig.getProfile2Name(), true);
                                            } else {
                                                failureCode = FAILED_TO_BIND;
                                            }
                                        }

                                        if (failureCode == 0) {
                                            profile = primaryProfile;
                                            keepOn = false;

                                            // Here keepOn means on-demand: isOnDemand true gives
                                            // "ondemand", otherwise "keepon". The chain value is 1
                                            // when a chained profile was made in this run, and -1
                                            // otherwise.
                                            if (vpnConfig.isOnDemand())
                                                keepOn = true;

                                            genericPolicy = getGenericPolicyByVendor(profile.getVendor());
                                            if (genericPolicy != null) {
                                                createVpnProfile(genericPolicy, profile, (keepOn ? "ondemand" : "keepon"), (chaining ? 1 : -1));
                                                addPackagesToVpnProfile(genericPolicy, vpnConfig.getProfileName(), null);
                                                activateVpnProfile(genericPolicy, vpnConfig.getProfileName(), true);
                                            } else {
                                                failureCode = FAILED_TO_BIND;
                                            }
                                        }

                                        if (failureCode != 0) {
                                            AppLog.info("VpnPolicyApplier", "@applyGenericVpnPolicies - fail");
                                        } else {
                                            AppLog.info("VpnPolicyApplier", "@applyGenericVpnPolicies - success");
                                            // Tethering runs only after both profiles succeeded,
                                            // using the primary vendor's policy. A tethering
                                            // failure sets its own code but keeps retryStage at 2.
                                            allowUsbTetheringOverVpn(genericPolicy, primaryProfile);
                                            retryStage = 2;
                                        }
                                    } else {
                                        // A disabled policy only needed the revert above, so this
                                        // counts as the finished attempt.
                                        retryStage = 2;
                                    }
                                }
                            } catch (Exception e) {
                                LogHelper.logException(e, "VpnPolicyApplier");
                            }

                            // Only a finished or final attempt writes the report. Otherwise the UI
                            // shows the retry state and waits for the next RETRY_VPN broadcast,
                            // which restarts from the certificate check.
                            if (retryStage == 2) {
                                VpnPolicyApplier.this.saveVpnReport();
                            } else {
                                UiManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
                                UiManager.getInstance().refreshProgress();
                            }
                        } else if (applyAppControl) {
                            AppLog.info("VpnPolicyApplier", "@controlAppList");
                            bindPending = true;
                            try {
                                if (failureCode == 0) {
                                    // If no profile name matches, primaryProfile keeps whatever
                                    // value it already had.
                                    for (VpnProfile profile : vpnProfiles) {
                                        if (Objects.equals(profile.getProfileName(), vpnConfig.getProfileName())) {
                                            primaryProfile = profile;
                                            break;
                                        }
                                    }

                                    GenericVpnPolicy genericPolicy = getGenericPolicyByVendor(primaryProfile.getVendor());
                                    if (genericPolicy != null) {
                                        boolean deactivate = hasPackageRestrictions();
                                        if (deactivate) {
                                            activateVpnProfile(genericPolicy, vpnConfig.getProfileName(), false);
                                        }

                                        removeAllPackagesFromProfile(genericPolicy, vpnConfig.getProfileName());
                                        addPackagesToVpnProfile(genericPolicy, vpnConfig.getProfileName(), null);

                                        if (deactivate) {
                                            activateVpnProfile(genericPolicy, vpnConfig.getProfileName(), true);
                                        }
                                    } else {
                                        failureCode = FAILED_TO_BIND;
                                    }

                                    if (failureCode != 0) {
                                        AppLog.info("VpnPolicyApplier", "@controlAppList - failed");
                                    } else {
                                        // Tethering is applied in the same run only when its
                                        // operation was also requested.
                                        if (applyTethering) {
                                            allowUsbTetheringOverVpn(genericPolicy, primaryProfile);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LogHelper.logException(e, "VpnPolicyApplier");
                                // An exception maps to FAILED_TO_ADD_REMOVE_PKG unless an earlier
                                // step already recorded a more specific code.
                                if (failureCode == 0) {
                                    failureCode = FAILED_TO_ADD_REMOVE_PKG;
                                }
                            }
                            // The report is saved unconditionally, since
                            // addRemovePackagesToExistingProfile set retryStage to 2 and this path
                            // has no retries.
                            VpnPolicyApplier.this.saveVpnReport();

                        } else if (applyTethering) {
                            AppLog.info("VpnPolicyApplier", "@allowUsbTethering");
                            bindPending = true;
                            try {
                                if (failureCode == 0) {
                                    for (VpnProfile profile : vpnProfiles) {
                                        if (Objects.equals(profile.getProfileName(), vpnConfig.getProfileName())) {
                                            primaryProfile = profile;
                                            break;
                                        }
                                    }

                                    GenericVpnPolicy genericPolicy = getGenericPolicyByVendor(primaryProfile.getVendor());
                                    if (genericPolicy != null) {
                                        allowUsbTetheringOverVpn(genericPolicy, primaryProfile);
                                    } else {
                                        failureCode = FAILED_TO_BIND;
                                    }

                                    if (failureCode != 0) {
                                        AppLog.info("VpnPolicyApplier", "@allowUsbTethering - failed");
                                    }
                                }
                            } catch (Exception e) {
                                LogHelper.logException(e, "VpnPolicyApplier");
                                if (failureCode == 0) {
                                    failureCode = FAILED_TO_ALLOW_USB_TETHERING;
                                }
                            }
                            VpnPolicyApplier.this.saveVpnReport();
                        }
                    }
                } else {
                    AppLog.error("VpnPolicyApplier", "Some vpn vendors are not ready to configure");
                }
            }
        }
    }

    /**
     * Handles the local RETRY_VPN broadcast. Stage 0 moves to 1 and stage 1 moves to 2, each
     * clearing failureCode; at stage 2 nothing changes, so an existing failure code stays and the
     * rerun ends in a report.
     */
    public class RetryVpnReceiver extends BroadcastReceiver {
        public RetryVpnReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.samsung.android.knox.kpu.intent.action.RETRY_VPN")) {
                switch (retryStage) {
                    case 0:
                        AppLog.info("VpnPolicyApplier", "2nd attempt to apply VPN policy");
                        failureCode = 0;
                        retryStage = 1;
                        break;
                    case 1:
                        AppLog.info("VpnPolicyApplier", "final attempt to apply VPN policy");
                        failureCode = 0;
                        retryStage = 2;
                        break;
                }

                UiManager.getInstance().setState(KPUConstants.KPU_STATE.APPLYING_POLICIES);
                UiManager.getInstance().refreshProgress();

                // The rerun starts from the certificate check, which leads on to bindVpnClients
                // and then to the bind receiver again.
                checkIfCertInstalled();
                // Only the move to stage 1 schedules one more VPN_RETRY work item, with a delay
                // value of 300000L against the 60000L used for the first one.
                if (retryStage == 1)
                    KpuWorkHandler.getInstance().scheduleWorkWithoutData(300000L, KPUConstants.WORK_REQUEST.VPN_RETRY, VpnRetryWorker.class);
            }
        }
    }


    /**
     * Construction only prepares state. Nothing is registered or bound until onFinish picks a
     * path. Failures while reading the context are logged, and the report category and required
     * permission are set even then.
     */
    public VpnPolicyApplier() {
        try {
            retryReceiver = new RetryVpnReceiver();
            bindReceiver = new VpnBindResultReceiver();
            userId = UserHandle.myUserId();
            packageManager = DeviceInfo.getContext().getPackageManager();
            DeviceInfo.getContext().getPackageName();

            vpnClientPackages = Arrays.asList(
                    "com.samsung.sVpn",
                    "net.pulsesecure.pulsesecure",
                    "com.nmwco.mobility.client",
                    "com.cisco.anyconnect.vpn.android.avf",
                    "com.digisafe.androidVpn",
                    "com.sectra.mobilevpn"
            );
            usbTetheringMessages = new ArrayList<>();
        } catch (Exception e) {
            LogHelper.logException(e, "VpnPolicyApplier");
        }
        // Category under which categoryReport is saved by onFinish, saveVpnReport and the other
        // paths.
        categoryName = "KNOX_VPN_CATEGORY";

        initializeReport();

        // The missing-permission report in onFinish names this same permission.
        requiredPermissions.add("com.samsung.android.knox.permission.KNOX_VPN_GENERIC");
    }

    /**
     * Retry events arrive as in-process LocalBroadcastManager broadcasts, while bind results
     * arrive as system broadcasts. saveVpnReport unregisters both, so each path registers them
     * once before binding. From API 33 an exported flag is required, and RECEIVER_NOT_EXPORTED is
     * used.
     */
    public final void registerReceivers() {
        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).registerReceiver(retryReceiver, new IntentFilter("com.samsung.android.knox.kpu.intent.action.RETRY_VPN"));
        IntentFilter bindFilter = new IntentFilter("com.samsung.android.knox.intent.action.VPN_BIND_RESULT");
        if (ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            DeviceInfo.getContext().registerReceiver(bindReceiver, bindFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            DeviceInfo.getContext().registerReceiver(bindReceiver, bindFilter);
        }
    }

    /**
     * Uses the policy cached by bindVpnClients when there is one. For a client that was not
     * cached, it asks knoxManager directly, which can return null, as bindVpnClients also checks.
     */
    public final GenericVpnPolicy getGenericPolicy(String vpnClient) {
        if (genericPolicies.get(vpnClient) == null) {
            return mdmUtils.knoxManager.getGenericVpnPolicy(vpnClient, userId);
        } else {
            return genericPolicies.get(vpnClient);
        }
    }

    /**
     * Vendor IDs "0" to "6" map to client packages through the same table as vendorIdToPackage. An
     * unknown ID returns null, which every caller records as FAILED_TO_BIND.
     */
    public final GenericVpnPolicy getGenericPolicyByVendor(String vendor) {
        String vpnclient;

        switch (vendor) {
            case "0":
                vpnclient = "com.samsung.sVpn";
                break;
            case "1":
                vpnclient = "net.pulsesecure.pulsesecure";
                break;
            case "2":
                vpnclient = "com.cisco.anyconnect.vpn.android.avf";
                break;
            case "3":
                vpnclient = "com.nmwco.mobility.client";
                break;
            case "4":
                vpnclient = "com.digisafe.androidVpn";
                break;
            case "5":
                vpnclient = "com.sectra.mobilevpn";
                break;
            case "6":
                vpnclient = "com.aruba.via";
                break;
            default:
                return null;
        }

        return getGenericPolicy(vpnclient);
    }

    /**
     * Used by addPackagesToVpnProfile to turn a vendor ID into its client package. An unknown ID
     * gives null, which splitPackageList turns into an empty array.
     */
    public static String vendorIdToPackage(String id) {
        switch (id) {
            case "0":
                return "com.samsung.sVpn";
            case "1":
                return "net.pulsesecure.pulsesecure";
            case "2":
                return "com.cisco.anyconnect.vpn.android.avf";
            case "3":
                return "com.nmwco.mobility.client";
            case "4":
                return "com.digisafe.androidVpn";
            case "5":
                return "com.sectra.mobilevpn";
            case "6":
                return "com.aruba.via";
            default:
                return null;
        }
    }

    /**
     * Returns false at the first rule that fails. isChaining true skips the tethering
     * compatibility check at the end, so that check applies only to the primary profile.
     */
    public final boolean validateConfigs(VpnProfile profile, boolean isChaining) {
        AppLog.info("VpnPolicyApplier", "@validateConfigs");

        // Name, vendor, connection type and host are required for every vendor, and are checked
        // before any vendor-specific rule.
        if (TextUtils.isEmpty(profile.getProfileName()) || TextUtils.isEmpty(profile.getVendor())
                || TextUtils.isEmpty(profile.getConnectionType()) || TextUtils.isEmpty(profile.getHost())) {
            AppLog.info("VpnPolicyApplier", "Wrong necessary config field for vpn connection");
            return false;
        }

        boolean result = true;
        String vendor = profile.getVendor();
        VPNParameters vpnParams;

        switch (vendor) {
            case "0":
                // For vendor "0", the three xauth or hybrid IPsec types are allowed only when
                // getAPILevel is below 35; other types pass unchecked. For example,
                // "ipsec_ike2_psk" passes at any level, while "ipsec_xauth_psk" fails at 35.
                boolean enableOldVpnSupport = false;
                vpnParams = profile.getVPNParameters();

                String vpnType = vpnParams.getBuiltinAuthType();
                switch (vpnType) {
                    case "ipsec_xauth_rsa":
                    case "ipsec_xauth_psk":
                    case "ipsec_hybrid_rsa":
                        if (EnterpriseDeviceManager.getAPILevel() < 35) {
                            enableOldVpnSupport = true;
                        }
                        result = enableOldVpnSupport;
                        break;
                    default:
                        break;
                }

                if (!result) {
                    AppLog.error("VpnPolicyApplier", "Can't configure Knox builtin vpn profile with insecured type as per Android S guideline");
                    return false;
                }
                break;
            // These vendors need no checks beyond the common required fields.
            case "1":
            case "2":
            case "3":
            case "4":
            case "6":
                break;
            case "5":
                // The host is split on commas before whitespace is stripped, and each entry is
                // then stripped on its own. "hostA:443" matches the pattern; "hostA" with no port
                // and "hostA::443" do not.
                String[] servers = profile.getHost().split(",");
                for (String server : servers) {
                    server = server.replaceAll("\\p{Z}", "");
                    AppLog.info("VpnPolicyApplier", "server : " + server);
                    if (!server.matches(".*[^:]:\\d+")) {
                        AppLog.error("VpnPolicyApplier", "Input sectra server is not matched with [Host:Port] format. please configure server with right format");
                        return false;
                    }
                }

                // The count is checked only after every entry has passed the format loop, so seven
                // well-formed servers fail here rather than above.
                if (servers.length > 6) {
                    AppLog.error("VpnPolicyApplier", "Do not input more than six sectra servers");
                    return false;
                }

                if (!Objects.equals(profile.getConnectionType(), "ssl")) {
                    AppLog.error("VpnPolicyApplier", "Sectra mobile supports ssl type only, please configure ssl as connection type");
                    return false;
                }

                vpnParams = profile.getVPNParameters();
                if (vpnParams == null) {
                    AppLog.error("VpnPolicyApplier", "Sectra params are not configured, please add values");
                    return false;
                }

                if (TextUtils.isEmpty(vpnParams.getSectraBaseUrl()) || TextUtils.isEmpty(vpnParams.getSectraDiffService())
                        || TextUtils.isEmpty(vpnParams.getSectraDtlsInactivityTimeout()) || TextUtils.isEmpty(vpnParams.getSectraMtuSize())
                        || TextUtils.isEmpty(vpnParams.getSectraTcpKeepAlive())) {
                    AppLog.error("VpnPolicyApplier", "Some fields of Sectra param is null or empty, please add values");
                    return false;
                }

                // The base URL must start with an http or https scheme.
                if (!(URLUtil.isHttpsUrl(vpnParams.getSectraBaseUrl()) || URLUtil.isHttpUrl(vpnParams.getSectraBaseUrl()))) {
                    AppLog.error("VpnPolicyApplier", "Invalid format - sectra base url, please configure with http or https format");
                    return false;
                }

                // Each numeric field is parsed and range-checked. For example, an MTU of "1400"
                // passes, "1600" fails the 576 to 1500 range, and "abc" throws
                // NumberFormatException, which also returns false.
                try {
                    if (!(Integer.parseInt(vpnParams.getSectraDiffService()) >= 0 && Integer.parseInt(vpnParams.getSectraDiffService()) <= 63)) {
                        AppLog.error("VpnPolicyApplier", "Invalid value - sectra diff service, please input num within range 0 ~ 63");
                        return false;
                    }

                    if (!(Integer.parseInt(vpnParams.getSectraDtlsInactivityTimeout()) >= 1 && Integer.parseInt(vpnParams.getSectraDtlsInactivityTimeout()) <= 300)) {
                        AppLog.error("VpnPolicyApplier", "Invalid value - sectra dlts inactivity timeout, please input num within range 1 ~ 300");
                        return false;
                    }

                    if (!(Integer.parseInt(vpnParams.getSectraMtuSize()) >= 576 && Integer.parseInt(vpnParams.getSectraMtuSize()) <= 1500)) {
                        AppLog.error("VpnPolicyApplier", "Invalid value - sectra mtu size, please input num within range 576 ~ 1500");
                        return false;
                    }

                    if (!(Integer.parseInt(vpnParams.getSectraTcpKeepAlive()) >= 1 && Integer.parseInt(vpnParams.getSectraTcpKeepAlive()) <= 18000)) {
                        AppLog.error("VpnPolicyApplier", "Invalid value - sectra tcp keep alive, please input num within range 1 ~ 18000");
                        return false;
                    }
                } catch (NumberFormatException e) {
                    AppLog.error("VpnPolicyApplier", "Could not parse string");
                    return false;
                }
                break;
            default:
                AppLog.error("VpnPolicyApplier", "Invalid value - not supported vendor");
                return false;
        }

        // Tethering on the primary profile is rejected together with chaining, on-demand or
        // per-UID/PID mode.
        if (!isChaining) {
            if (profile.getVpnUsbTethering() != null && profile.getVpnUsbTethering().isEnabled()) {
                if (vpnConfig.isChaining() || vpnConfig.isOnDemand() || profile.getAddUidPid()) {
                    AppLog.info("VpnPolicyApplier", "VPN tethering feature is not supported with chaining, on demand, uid-pid");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * For each bound client, lists its profiles as JSON strings, takes each name and deactivates
     * then removes that profile. If listing fails for one client, the error is logged and the
     * remaining clients are still processed.
     */
    public final void revertExistingProfiles() {
        AppLog.info("VpnPolicyApplier", "@revertExistingProfiles");
        try {
            for (GenericVpnPolicy genericPolicy : genericPolicies.values()) {
                List<String> existingProfiles;
                try {
                    existingProfiles = genericPolicy.getAllVpnProfiles();
                } catch (Throwable e) {
                    AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
                    existingProfiles = null;
                }
                if (existingProfiles != null) {
                    for (String json : existingProfiles) {
                        String existingProfile = getProfileNameFromJson(json);
                        AppLog.info("VpnPolicyApplier", "revert existing vpn profile : " + existingProfile);
                        mdmUtils.activateVpn(genericPolicy, existingProfile, false);
                        mdmUtils.removeVpnProfile(genericPolicy, existingProfile);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.logException(e, "VpnPolicyApplier");
        }
    }

    /**
     * Reads KNOX_VPN_PARAMETERS.profile_attribute.profileName. toString gives the JSON form with
     * quotes, so {"profileName":"corp"} yields "\"corp\"", which becomes corp once the quotes are
     * stripped. A missing level throws inside the try, and null is returned.
     */
    public final String getProfileNameFromJson(String json) {
        String profileName = null;
        try {
            profileName = new JsonParser().parse(json).getAsJsonObject()
                    .get("KNOX_VPN_PARAMETERS").getAsJsonObject()
                    .get("profile_attribute").getAsJsonObject()
                    .get("profileName").toString();
            profileName = profileName.replaceAll("\"", "");
        } catch (Exception e) {
            LogHelper.logException(e, "VpnPolicyApplier");
        }
        return profileName;
    }

    /**
     * Builds the profile JSON from vendor-specific parameter objects and passes it to
     * policy.createVpnProfile, where 0 means success. onDemand is the mode string and chain is the
     * chaining value chosen by the bind receiver.
     */
    public final void createVpnProfile(GenericVpnPolicy policy, VpnProfile profile, String onDemand, Integer chain) {
        AppLog.info("VpnPolicyApplier", "@createVpnProfile");
        boolean setAutoRetry = false;

        ProfileAttribute profileAttribute = null;
        Knox knoxConfig;
        Vendor vendor;
        Basic vpnPrompt = null;
        Ssl ssl;
        Ipsec ipsec = null;
        BuiltInParam builtInParam;
        BuiltInAuthTypeParam builtInAuthTypeParam;
        SectraParam sectraParam;
        SectraBasic sectraBasic;
        SectraSsl sectraSsl;
        String paramsJson = null;

        try {
            profileAttribute = new ProfileAttribute(profile.getProfileName(), profile.getHost(), true, profile.getConnectionType(), 1);

            Knox.Builder knoxBuilder = new Knox.Builder();
            // The uid/pid flag is passed as 1 or 0 next to the mode and chain values. Proxy
            // settings are added only when the profile has a proxy.
            knoxBuilder.knoxConfig(onDemand, profile.getAddUidPid() ? 1 : 0, chain);
            if (profile.getVpnProxy() != null) {
                knoxBuilder.proxyConfig(profile.getVpnProxy().getServer(), profile.getVpnProxy().getPort(),
                        profile.getVpnProxy().getPacConfig(), profile.getVpnProxy().getAuthType(),
                        profile.getVpnProxy().getUserName(), profile.getVpnProxy().getPassword());
            }

            knoxConfig = knoxBuilder.build();

            String vendorId = profile.getVendor();
            switch (vendorId) {
                case "0":
                    builtInParam = new BuiltInParam(profile.getHost(),
                            profile.getVPNParameters().getBuiltinAuthType(),
                            profile.getVPNParameters().getBuiltinAutoRetry());

                    builtInAuthTypeParam = new BuiltInAuthTypeParam(profile.getVPNParameters().getBuiltinPsk(),
                            profile.getVPNParameters().getBuiltinIdentifier(),
                            profile.getVPNParameters().getBuiltinUserCert(),
                            profile.getVPNParameters().getBuiltinServerCert(),
                            profile.getVPNParameters().getBuiltinCaCert(),
                            profile.getVPNParameters().getBuiltinOcspUrl());

                    // Maps the auth type string to a number. For example, "ipsec_ike2_rsa" gives
                    // 3, and any unlisted type gives -1.
                    int authType;
                    String builtinAuthType = profile.getVPNParameters().getBuiltinAuthType();
                    if (builtinAuthType.equals("ipsec_xauth_rsa")) {
                        authType = 0;
                    } else if (builtinAuthType.equals("ipsec_xauth_psk")) {
                        authType = 1;
                    } else if (builtinAuthType.equals("ipsec_hybrid_rsa")) {
                        authType = 2;
                    } else if (builtinAuthType.equals("ipsec_ike2_rsa")) {
                        authType = 3;
                    } else if (builtinAuthType.equals("ipsec_ike2_psk")) {
                        authType = 4;
                    } else {
                        authType = -1;
                    }

                    vendor = new Vendor(builtInParam, builtInAuthTypeParam, authType);
                    break;
                case "1":
                    vendor = new Vendor(profile.getVPNParameters().getPulseSecRealm(),
                            profile.getVPNParameters().getPulseSecRole(),
                            profile.getVPNParameters().getPulseSecRSASoftToken(),
                            profile.getVPNParameters().getPulseSecSafenetSoftToken(),
                            profile.getVPNParameters().getPulseSecCertAlias(),
                            profile.getVPNParameters().getPulseSecSilentAuth());
                    // With silent authentication and a non-empty cert alias, vpnPrompt becomes
                    // Basic(1). It is placed in the Ssl or Ipsec block below; otherwise that block
                    // gets null.
                    if (profile.getVPNParameters().getPulseSecSilentAuth()
                            && profile.getVPNParameters().getPulseSecCertAlias() != null
                            && !profile.getVPNParameters().getPulseSecCertAlias().isEmpty()) {
                        vpnPrompt = new Basic(1);
                    }
                    break;
                case "2":
                    CiscoParam ciscoParam = new CiscoParam(profile.getHost(),
                            profile.getVPNParameters().getCiscoAuthType(),
                            profile.getVPNParameters().getCiscoIkeIdentity(),
                            profile.getVPNParameters().getCiscoUserGroup(),
                            profile.getVPNParameters().getCiscoCertAlias());
                    vendor = new Vendor(ciscoParam);
                    break;
                case "3":
                    vendor = new Vendor(profile.getHost(),
                            profile.getVPNParameters().getNetMotionUserName(),
                            profile.getVPNParameters().getNetMotionPassword(),
                            profile.getVPNParameters().getNetMotionDomain(),
                            profile.getVPNParameters().getNetMotionValidateServer(),
                            profile.getVPNParameters().getNetMotionCertAlias(),
                            profile.getVPNParameters().getNetMotionDevCertAlias(),
                            profile.getVPNParameters().getNetMotionServerSuffix(),
                            profile.getVPNParameters().getNetMotionDeviceName());
                    break;
                case "4":
                    vendor = new Vendor();
                    break;
                case "5":
                    // Each entry is split at its last colon, so "hostA:443" becomes
                    // SectraServer("hostA", "443"). This relies on validateConfigs having already
                    // confirmed that every entry ends in ":port".
                    ArrayList<SectraServer> sectraServers = new ArrayList<>();
                    String[] servers = profile.getHost().replaceAll("\\p{Z}", "").split(",");
                    for (String server : servers) {
                        int sep = server.lastIndexOf(':');
                        String[] str = {server.substring(0, sep), server.substring(sep + 1)};

                        sectraServers.add(new SectraServer(str[0], str[1]));
                    }

                    sectraBasic = new SectraBasic(profile.getVPNParameters().getSectraBaseUrl(),
                            profile.getVPNParameters().getSectraMtuSize(),
                            profile.getVPNParameters().getSectraDtlsTunnel(),
                            profile.getVPNParameters().getSectraDiffService(),
                            profile.getVPNParameters().getSectraTcpKeepAlive(),
                            profile.getVPNParameters().getSectraDtlsInactivityTimeout());

                    sectraSsl = new SectraSsl(sectraBasic);
                    sectraParam = new SectraParam(sectraServers, sectraSsl);
                    vendor = new Vendor(sectraParam, new ArrayList<>());

                    break;
                default:
                    vendor = null;
            }

            // Exactly one of ssl and ipsec is non-null, depending on whether the connection type
            // is "ssl".
            if (Objects.equals(profile.getConnectionType(), "ssl")) {
                ssl = new Ssl(vpnPrompt, null);
            } else {
                ipsec = new Ipsec(vpnPrompt, null);
                ssl = null;
            }

            KnoxVpnParameters vpnParams = new KnoxVpnParameters(profileAttribute, ssl, ipsec, knoxConfig, vendor);
            VpnProfileJson vpnProfileJson = new VpnProfileJson(vpnParams);
            paramsJson = new GsonBuilder().setPrettyPrinting().create().toJson(vpnProfileJson);
            AppLog.info("VpnPolicyApplier", "Vpn profile Info Json created");

        } catch (Exception e) {
            LogHelper.logException(e, "VpnPolicyApplier");
        }

        // Creation still runs if building the JSON threw. Any Throwable from the policy call
        // counts as not created.
        boolean created;
        try {
            AppLog.info("KnoxVpnPolicyMDMUtils", "@createVpnProfile");
            created = policy.createVpnProfile(paramsJson) == 0;
        } catch (Throwable e) {
            AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            created = false;
        }

        if (!created) {
            AppLog.info("VpnPolicyApplier", "@createVpnProfile - failed");
            failureCode = FAILED_TO_CREATE_VPN_PROFILE;
            return;
        }

        // For vendor "1", auto-retry is requested after creation. If that call fails, it is only
        // logged and the profile still counts as created.
        if (profile.getVendor().equals("1")) {
            if (profile.getVPNParameters() != null) {
                if (profile.getVPNParameters().getPulseSecRetry()) {
                    String profileName = profile.getProfileName();

                    AppLog.info("VpnPolicyApplier", "@setAutoRetryOnConnectionError");
                    try {
                        setAutoRetry = policy.setAutoRetryOnConnectionError(profileName, true);
                    } catch (Throwable e) {
                        AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
                    }
                    if (!setAutoRetry)
                        AppLog.info("VpnPolicyApplier", "@setAutoRetryOnConnectionError - failed");

                    if (!setAutoRetry) {
                        AppLog.info("VpnPolicyApplier", "@createVpnProfile - success, but other API get failed. Ignore to apply autoretry");
                    }
                }
            }
        }
    }

    /**
     * An empty list passes without touching invalidPackages. Otherwise invalidPackages is reset,
     * whitespace is removed, and each comma-separated entry is checked. If entries A and B fail
     * isValidPackageName, invalidPackages becomes "A, B" and the method returns false.
     */
    public final boolean validatePackageNames(String packageList) {
        if (TextUtils.isEmpty(packageList)) {
            return true;
        }

        invalidPackages = null;
        packageList = packageList.replaceAll("\\p{Z}", "");
        String[] packageArr = packageList.split(",");

        StringBuilder sb = new StringBuilder();
        for (String packageName : packageArr) {
            if (!ProfileParserUtils.isValidPackageName(packageName)) {
                AppLog.error("VpnPolicyApplier", "Invalid package name" + packageName);
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(packageName);
            }
        }

        if (sb.length() > 0) {
            invalidPackages = sb.toString();
            return false;
        }

        return true;
    }

    /**
     * Validates the package lists that apply to the configured vpnType. For type "2", the
     * profile-owner list is checked only if the device-owner check left invalidPackages null. An
     * unrecognised type returns false.
     */
    public final boolean validatePackageLists() {
        boolean result = false;
        String vpnType = vpnAppControl.getVpnType();
        switch (vpnType) {
            case "0":
                if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                    result = validatePackageNames(vpnAppControl.getBlackListDOApps());
                    if (result) {
                        result = validatePackageNames(vpnAppControl.getBlackListPOApps());
                    }
                }
                break;
            case "1":
                result = validatePackageNames(vpnAppControl.getBlackListPOApps());
                break;
            case "2":
                if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO)
                    result = validatePackageNames(vpnAppControl.getPerAppDOApps());

                if (invalidPackages == null) {
                    result = validatePackageNames(vpnAppControl.getPerAppPOApps());
                }
                break;
        }
        return result;
    }

    /**
     * Does nothing after an earlier failure. If activation fails, the profile is deactivated and
     * removed, so a failed activation leaves no half-configured profile.
     */
    public final void activateVpnProfile(GenericVpnPolicy policy, String profileName, boolean activate) {
        if (failureCode != 0)
            return;

        AppLog.info("VpnPolicyApplier", activate ? "@activateVpnProfile" : "@deactivateVpnProfile");
        if (!mdmUtils.activateVpn(policy, profileName, activate)) {
            AppLog.info("VpnPolicyApplier", "@activateVpnProfile - failed");
            failureCode = FAILED_TO_ACTIVATE_VPN_PROFILE;
            mdmUtils.activateVpn(policy, profileName, false);
            mdmUtils.removeVpnProfile(policy, profileName);
        }
    }

    /**
     * With packageName set, it is a vendor ID whose client package is added to the device or
     * container list, depending on owner mode. With null, the lists come from vpnAppControl by
     * vpnType. Any failure sets FAILED_TO_ADD_REMOVE_PKG and tears the profile down.
     */
    public final void addPackagesToVpnProfile(GenericVpnPolicy policy, String profileName, String packageName) {
        if (failureCode != 0)
            return;

        AppLog.info("VpnPolicyApplier", "@addPackagesToVpnProfile");
        boolean result = true;
        int containerId = KnoxVpnPolicyUtils.getContainerId();
        if (packageName != null) {
            String[] packageArr;
            if (DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                packageArr = splitPackageList(vendorIdToPackage(packageName));
                result = mdmUtils.addPackages(policy, packageArr, profileName);
            } else {
                packageArr = splitPackageList(vendorIdToPackage(packageName));
                result = mdmUtils.addContainerPackages(policy, containerId, packageArr, profileName);
            }
        } else {
            String vpnType = vpnAppControl.getVpnType();
            String[] packageArr;
            boolean containerResult;
            switch (vpnType) {
                // Type "0" adds all packages, then removes the device-owner exclusion list. The
                // container gets the same with the profile-owner list, and both results must be
                // true.
                case "0":
                    result = false;
                    if (mdmUtils.addAllPackages(policy, profileName)) {
                        packageArr = splitPackageList(vpnAppControl.getBlackListDOApps());
                        result = mdmUtils.removePackages(policy, packageArr, profileName);
                    }

                    // getContainerId returning -1 skips the container step, so only the
                    // device-wide result counts.
                    if (containerId != -1) {
                        containerResult = false;
                        if (mdmUtils.addAllContainerPackages(policy, containerId, profileName)) {
                            packageArr = splitPackageList(vpnAppControl.getBlackListPOApps());
                            containerResult = mdmUtils.removeContainerPackages(policy, containerId, packageArr, profileName);
                        }
                        result &= containerResult;
                    }
                    break;
                case "1":
                    // Type "1" leaves the device-wide list untouched, so only the container result
                    // can fail it; with no container it succeeds.
                    result = true;

                    if (containerId != -1) {
                        containerResult = false;
                        if (mdmUtils.addAllContainerPackages(policy, containerId, profileName)) {
                            packageArr = splitPackageList(vpnAppControl.getBlackListPOApps());
                            containerResult = mdmUtils.removeContainerPackages(policy, containerId, packageArr, profileName);
                        }
                        result &= containerResult;
                    }
                    break;
                case "2":
                    // Type "2" with no per-app lists falls back to the exclusion behaviour of type
                    // "0", but the device-wide part is skipped in profile-owner mode.
                    if (TextUtils.isEmpty(vpnAppControl.getPerAppDOApps()) && TextUtils.isEmpty(vpnAppControl.getPerAppPOApps())) {
                        if (DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                            result = mdmUtils.addAllPackages(policy, profileName);
                            if (result) {
                                packageArr = splitPackageList(vpnAppControl.getBlackListDOApps());
                                result = mdmUtils.removePackages(policy, packageArr, profileName);
                            }
                        }
                        if (containerId != -1) {
                            containerResult = false;
                            if (mdmUtils.addAllContainerPackages(policy, containerId, profileName)) {
                                packageArr = splitPackageList(vpnAppControl.getBlackListPOApps());
                                containerResult = mdmUtils.removeContainerPackages(policy, containerId, packageArr, profileName);
                            }
                            result &= containerResult;
                        }
                    } else {
                        String packageList = "";
                        String doApps = null;
                        String poApps;

                        // For vendor "3", its own client package is put in front of the per-app
                        // list. A device-owner list "com.a,com.b" becomes that package followed by
                        // ",com.a,com.b".
                        if (Objects.equals(primaryProfile.getVendor(), "3")) {
                            packageList = "com.nmwco.mobility.client,";
                        }

                        // In profile-owner mode the prefixed per-app list goes to the container.
                        // Otherwise the device-wide list gets the prefixed device-owner list, and
                        // the container gets the profile-owner list without the prefix.
                        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                            if (!TextUtils.isEmpty(vpnAppControl.getPerAppPOApps())) {
                                packageList += vpnAppControl.getPerAppPOApps();
                            }
                            poApps = packageList;
                        } else {
                            if (!TextUtils.isEmpty(vpnAppControl.getPerAppDOApps())) {
                                packageList += vpnAppControl.getPerAppDOApps();
                            }
                            doApps = packageList;

                            poApps = vpnAppControl.getPerAppPOApps();
                        }

                        if (DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                            packageArr = splitPackageList(doApps);
                            result = mdmUtils.addPackages(policy, packageArr, profileName);
                        }

                        if (containerId != -1) {
                            packageArr = splitPackageList(poApps);
                            result &= mdmUtils.addContainerPackages(policy, containerId, packageArr, profileName);
                        }
                    }

                    break;
            }
        }

        // On failure the profile is deactivated and removed as well, the same cleanup that
        // activateVpnProfile does.
        if (!result) {
            AppLog.info("VpnPolicyApplier", "@addPackagesToVpnProfile - failed");
            failureCode = FAILED_TO_ADD_REMOVE_PKG;
            mdmUtils.activateVpn(policy, profileName, false);
            mdmUtils.removeVpnProfile(policy, profileName);
        }
    }

    /**
     * Clears the device-wide package list unless in profile-owner mode, and the container list
     * when a container exists. A return of 0 from each call means success, and both must succeed.
     */
    public final void removeAllPackagesFromProfile(GenericVpnPolicy policy, String profileName) {
        if (failureCode != 0)
            return;

        AppLog.info("VpnPolicyApplier", "@removeAllPackagesFromVpnProfile");
        boolean result = true;
        int containerId = KnoxVpnPolicyUtils.getContainerId();
        if (DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
            try {
                AppLog.info("KnoxVpnPolicyMDMUtils", "@removeAllPackagesFromVpn");
                result = policy.removeAllPackagesFromVpn(profileName) == 0;
            } catch (Throwable e) {
                AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
                result = false;
            }
        }

        if (containerId != -1) {
            boolean containerResult;
            try {
                AppLog.info("KnoxVpnPolicyMDMUtils", "@removeAllContainerPackagesFromVpn");
                containerResult = policy.removeAllContainerPackagesFromVpn(containerId, profileName) == 0;
            } catch (Throwable e) {
                AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
                containerResult = false;
            }
            result &= containerResult;
        }

        if (!result) {
            AppLog.info("VpnPolicyApplier", "@removeAllPackagesFromVpnProfile - failed");
            failureCode = FAILED_TO_ADD_REMOVE_PKG;
            mdmUtils.activateVpn(policy, profileName, false);
            mdmUtils.removeVpnProfile(policy, profileName);
        }
    }

    /**
     * Null or empty input gives an empty array. Otherwise whitespace is removed before splitting,
     * so " a, b " becomes ["a", "b"].
     */
    public final String[] splitPackageList(String packageList) {
        String[] packageArr = new String[0];
        try {
            if (!TextUtils.isEmpty(packageList)) {
                packageArr = packageList.replaceAll("\\p{Z}", "").split(",");
            }
        } catch (Exception e) {
            LogHelper.logException(e, "VpnPolicyApplier");
        }
        return packageArr;
    }

    /**
     * True when exclusion lists are in effect for the type and owner mode. Type "2" with per-app
     * lists returns false, so the app-control branch rewrites those lists without deactivating the
     * profile.
     */
    public final boolean hasPackageRestrictions() {
        String vpnType = vpnAppControl.getVpnType();
        switch (vpnType) {
            case "0":
                if (!TextUtils.isEmpty(vpnAppControl.getBlackListDOApps())
                        || !TextUtils.isEmpty(vpnAppControl.getBlackListPOApps())) {
                    return true;
                }
                break;
            case "1":
                if (!TextUtils.isEmpty(vpnAppControl.getBlackListPOApps())) {
                    return true;
                }
                break;
            case "2":
                if (TextUtils.isEmpty(vpnAppControl.getPerAppDOApps()) && TextUtils.isEmpty(vpnAppControl.getPerAppPOApps())) {
                    if (DeviceInfo.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                        if (!TextUtils.isEmpty(vpnAppControl.getBlackListDOApps())
                                || !TextUtils.isEmpty(vpnAppControl.getBlackListPOApps())) {
                            return true;
                        }
                    } else  if (!TextUtils.isEmpty(vpnAppControl.getBlackListPOApps())) {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Does nothing after an earlier failure. Any Throwable inside, including a certificate that
     * fails to decode, is recorded as FAILED_TO_ALLOW_USB_TETHERING.
     */
    public final void allowUsbTetheringOverVpn(GenericVpnPolicy policy, VpnProfile profile) {
        if (failureCode != 0)
            return;

        boolean isTetheringOverVpnEnabled = false;
        VpnTethering tethering = null;

        try {
            AppLog.info("VpnPolicyApplier", "@allowUsbTetheringOverVpn");

            for (VpnTethering vpnTethering : vpnTetherings) {
                if (Objects.equals(vpnTethering.getProfileName(), profile.getProfileName())) {
                    tethering = vpnTethering;
                    break;
                }
            }

            if (tethering != null) {
                Bundle certificates = new Bundle();
                byte[] data;

                // Whitespace is removed first because java.util.Base64's basic decoder rejects any
                // character outside its alphabet, including line breaks in the stored text.
                if (!TextUtils.isEmpty(tethering.getCaCert())) {
                    String caCert = tethering.getCaCert().replaceAll("\\s+", "");
                    data = Base64.getDecoder().decode(caCert.getBytes(StandardCharsets.UTF_8));
                    certificates.putByteArray("key-tether-ca-certificate", data);
                }

                if (!TextUtils.isEmpty(tethering.getUserCert())) {
                    String userCert = tethering.getUserCert().replaceAll("\\s+", "");
                    data = Base64.getDecoder().decode(userCert.getBytes(StandardCharsets.UTF_8));
                    certificates.putByteArray("key-tether-user-certificate", data);

                    // Whenever a user certificate is present, the password key is always set,
                    // using an empty string when none is configured.
                    if (!TextUtils.isEmpty(tethering.getUserCertPwd())) {
                        certificates.putString("key-tether-user-cert-password", tethering.getUserCertPwd());
                    } else {
                        certificates.putString("key-tether-user-cert-password", "");
                    }
                }

                // From API level 31, tethering that is already enabled for the profile is switched
                // off first, then set to tethering.isEnabled() with the new certificate bundle.
                // Below that level, an enabled request only adds a report note and is not a
                // failure.
                if (EnterpriseDeviceManager.getAPILevel() >= 31) {
                    try {
                        isTetheringOverVpnEnabled = policy.isUsbTetheringOverVpnEnabled(profile.getProfileName()) == 1;
                    } catch (Throwable e) {
                        AppLog.errorWithException("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
                        isTetheringOverVpnEnabled = false;
                    }
                    if (isTetheringOverVpnEnabled) {
                        mdmUtils.allowUsbTethering(policy, profile.getProfileName(), false, null);
                    }

                    boolean result = mdmUtils.allowUsbTethering(policy, profile.getProfileName(), tethering.isEnabled(), certificates);
                    if (!result) {
                        AppLog.error("VpnPolicyApplier", "@allowUsbTetheringOverVpn - failed");
                        failureCode = FAILED_TO_ALLOW_USB_TETHERING;
                    }
                } else {
                    if (tethering.isEnabled()) {
                        usbTetheringMessages.add("Vpn tethering feature is supported for devices with Knox 3.5 and above");
                        AppLog.info("VpnPolicyApplier", "@allowUsbTetheringOverVpn - device does not support vpn tethering");
                    }
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            failureCode = FAILED_TO_ALLOW_USB_TETHERING;
        }
    }

    /**
     * Grants (true) or revokes (false) this app's package use of each alias's private key for the
     * matching profile host. applyOrRevokeVpnPolicy grants before the certificate check, and
     * saveVpnReport revokes on every path. SecurityException during revoke is logged, and the
     * remaining keys are still processed.
     */
    public void applyCertificatePolicies(boolean applyMode) {
        AppLog.info("VpnPolicyApplier", "@applycertificatePolicies - " + applyMode);
        ArrayList<PermissionApplicationPrivateKey> permissionKeys = new ArrayList<>();
        CertificateManagementPolicyUtils certificateManagementPM = certPolicyUtils;

        if (!TextUtils.isEmpty(profileCertAlias)) {
            permissionKeys.add(new PermissionApplicationPrivateKey(DeviceInfo.getContext().getPackageName(),
                    primaryProfile.getHost(), -1, profileCertAlias, ""));
        }

        if (!TextUtils.isEmpty(chainedCertAlias)) {
            permissionKeys.add(new PermissionApplicationPrivateKey(DeviceInfo.getContext().getPackageName(),
                    chainedProfile.getHost(), -1, chainedCertAlias, ""));
        }

        if (!permissionKeys.isEmpty()) {
            for (PermissionApplicationPrivateKey key : permissionKeys) {
                if (applyMode) {
                    certificateManagementPM.addPermissionApplicationPrivateKey(key);
                } else {
                    try {
                        AppLog.info("CertificateManagementPolicyMDMUtils", "@removePermissionApplicationPrivateKey");
                        AppLog.info("CertificateManagementPolicyMDMUtils", "@removePermissionApplicationPrivateKey - result -> "
                                + certificateManagementPM.certificatePolicy.removePermissionApplicationPrivateKey(key));
                    } catch (SecurityException e) {
                        AppLog.info("CertificateManagementPolicyMDMUtils",
                                "@removePermissionApplicationPrivateKey - exception : " + e.getMessage());
                        AppLog.errorWithException("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * App-control-only path. retryStage is set to 2, so there is a single attempt. Any previous
     * entry under reportKey is removed and saved at once before binding starts.
     */
    public void addRemovePackagesToExistingProfile() {
        AppLog.info("VpnPolicyApplier", "Add/Remove packages to exist vpn profile");
        applyAppControl = true;
        registerReceivers();

        retryStage = 2;
        mdmUtils = new KnoxVpnPolicyUtils();

        if (categoryReport.getKeyReport(reportKey) != null) {
            categoryReport.removeKeyFromReport(reportKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        bindVpnClients();
    }

    /**
     * Full-configuration path: updates the exempt list, resolves and validates the profiles,
     * grants key permissions, starts the certificate check that leads to binding, and schedules
     * the first retry work item.
     */
    public void applyOrRevokeVpnPolicy() {
        AppLog.info("VpnPolicyApplier", "Apply/Revoke vpn policy");
        applyConfigs = true;
        registerReceivers();
        // Marks this applier as pending an asynchronous result; saveVpnReport removes the mark.
        AsyncPolicyCallBackTracker.addCallBackEventName("VpnPolicyApplier");

        mdmUtils = new KnoxVpnPolicyUtils();
        certPolicyUtils = new CertificateManagementPolicyUtils();

        if (categoryReport.getKeyReport(reportKey) != null) {
            categoryReport.removeKeyFromReport(reportKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        if (DeviceInfo.isOrganizationOwnedManagedProfile() && DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            EnterpriseDeviceManager.getParentInstance(DeviceInfo.getContext());
            EnterpriseKnoxManager.getParentInstance(DeviceInfo.getContext());
        }

        if (ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            ApplicationRestrictionsManager.getInstance(DeviceInfo.getContext());
        }

        EnterpriseKnoxManager knoxManager = EnterpriseKnoxManager.getInstance(DeviceInfo.getContext());
        EnterpriseDeviceManager.getInstance(DeviceInfo.getContext());
        CustomDeviceManager.getInstance();

        ClientCertificateManager certMgr = knoxManager.getClientCertificateManagerPolicy();

        ArrayList<String> exemptPackages = new ArrayList<>();
        exemptPackages.add("system_server");
        exemptPackages.add("/system/bin/charon");

        // Both exempt entries are added when the policy is enabled and removed otherwise. A
        // SecurityException for one entry is logged, and the other entry is still processed.
        for (String exemptPackage : exemptPackages) {
            if (vpnPolicy != null && vpnPolicy.isPolicyEnabled()) {
                LogHelper.logWithValue("@addPackageToExemptList : ", exemptPackage, "ClientCertificateManagementPolicyMDMUtils");
                try {
                    certMgr.addPackageToExemptList(exemptPackage);
                } catch (SecurityException e) {
                    AppLog.errorWithException("ClientCertificateManagementPolicyMDMUtils", e.getMessage(), e);
                }
            } else {
                LogHelper.logWithValue("@removePackageFromExemptList : ", exemptPackage, "ClientCertificateManagementPolicyMDMUtils");
                try {
                    certMgr.removePackageFromExemptList(exemptPackage);
                } catch (SecurityException e) {
                    AppLog.errorWithException("ClientCertificateManagementPolicyMDMUtils", e.getMessage(), e);
                }
            }
        }

        AppLog.info("VpnPolicyApplier", "1st attempt to apply vpn policy");
        AppLog.info("VpnPolicyApplier", "@checkVpnProfileConfig");
        boolean isValid = false;

        try {
            if (vpnPolicy != null && vpnPolicy.isPolicyEnabled()) {
                // Profiles are matched by name. If several share a name, the last one wins.
                for (VpnProfile profile : vpnProfiles) {
                    if (Objects.equals(profile.getProfileName(), vpnConfig.getProfileName())) {
                        primaryProfile = profile;
                    }

                    if (Objects.equals(profile.getProfileName(), vpnConfig.getProfile2Name())) {
                        chainedProfile = profile;
                    }
                }

                if (primaryProfile != null) {
                    String profileName = primaryProfile.getProfileName();
                    profileCertAlias = getCertAlias(primaryProfile);

                    // The && chain stops at the first false, so the package lists are validated
                    // only when the profile config is valid.
                    isValid = !TextUtils.isEmpty(profileName) && validateConfigs(primaryProfile, false) && validatePackageLists();
                    if (vpnConfig.isChaining()) {
                        boolean validChainedProfile = false;
                        if (chainedProfile != null) {
                            String chainedProfileName = chainedProfile.getProfileName();
                            chainedCertAlias = getCertAlias(chainedProfile);

                            // A chained profile needs a non-empty name that differs from the
                            // primary's, and a different vendor. A primary and a chained profile
                            // both with vendor "1" make the whole config invalid.
                            validChainedProfile = !TextUtils.isEmpty(chainedProfileName)
                                    && !Objects.equals(profileName, chainedProfileName)
                                    && !Objects.equals(primaryProfile.getVendor(), chainedProfile.getVendor());
                            validChainedProfile &= validateConfigs(chainedProfile, true);
                        }

                        if (!validChainedProfile) {
                            AppLog.error("VpnPolicyApplier", "Wrong Chaining Config");
                            isValid = false;
                        }
                    }
                }
            } else {
                isValid = true;
            }

            // An invalid config sets retryStage to 2 but still goes on through the certificate
            // check and binding. The bind receiver then skips configuration, and saveVpnReport
            // reports this code.
            if (!isValid) {
                if (invalidPackages != null) {
                    failureCode = INVALID_PACKAGE_NAME_LIST;
                } else {
                    failureCode = FAILED_TO_PARSE_PROFILE_CONFIG;
                }

                retryStage = 2;
            }

            applyCertificatePolicies(true);
            checkIfCertInstalled();
        } catch (Exception e) {
            LogHelper.logException(e, "VpnPolicyApplier");
        }

        // The first retry work item is always scheduled; saveVpnReport cancels it when the run
        // ends.
        KpuWorkHandler.getInstance().scheduleWorkWithoutData(60000L, KPUConstants.WORK_REQUEST.VPN_RETRY, VpnRetryWorker.class);
    }

    /**
     * Both aliases are passed even when null; the task skips null or empty ones.
     */
    public final void checkIfCertInstalled() {
        AppLog.info("VpnPolicyApplier", "@checkIfCertInstalled");
        new CertInstalledCheckTask().execute(new String[]{profileCertAlias, chainedCertAlias});
    }

    /**
     * Runs the KeyChain lookups off the main thread, since that call can block, and handles the
     * outcome in onPostExecute.
     */
    public class CertInstalledCheckTask extends AsyncTask {
        public CertInstalledCheckTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // Starts true, so a profile without certificate aliases passes the check.
            boolean result = true;

            String cert1 = (String) objects[0];
            String cert2 = (String) objects[1];

            if (!TextUtils.isEmpty(cert1)) {
                result &= isUserCertInstalled(cert1);
            }

            if (!TextUtils.isEmpty(cert2)) {
                result &= isUserCertInstalled(cert2);
            }

            return result;
        }

        @Override
        public void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            super.onPostExecute(result);

            // A missing certificate before the final stage sets the code, shows the retry state
            // and stops; RetryVpnReceiver clears the code on the next attempt. At stage 2, or when
            // another code is already set, binding goes ahead and the bind receiver ends in a
            // report.
            if (failureCode == 0 && !result) {
                failureCode = FAILED_TO_CHECK_USER_CERT;

                if (retryStage != 2) {
                    UiManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
                    UiManager.getInstance().refreshProgress();
                    return;
                }
            }

            bindVpnClients();
        }

        /**
         * Counts the certificate as installed when KeyChain returns a chain with at least one
         * entry. A null chain or any exception counts as not installed.
         */
        public boolean isUserCertInstalled(String certName) {
            AppLog.info("VpnPolicyApplier", "@IsUserCertInstalled");
            boolean result;

            try {
                X509Certificate[] chain = KeyChain.getCertificateChain(DeviceInfo.getContext(), certName);

                if (chain != null && chain.length >= 1) {
                    result = true;
                    AppLog.info("VpnPolicyApplier", "USER cert is installed with alias " + certName);
                } else {
                    result = false;
                    AppLog.info("VpnPolicyApplier", "USER cert is not installed with alias " + certName);
                }
            } catch (Exception e) {
                result = false;
                LogHelper.logException(e, "VpnPolicyApplier");
            }
            return result;
        }
    }

    /**
     * Resets both maps, marks each installed client as false in bindStatus, then fetches its
     * GenericVpnPolicy. A client that is not installed makes getApplicationInfo throw, and that
     * client is skipped.
     */
    public final void bindVpnClients() {
        bindStatus.clear();
        genericPolicies.clear();

        for (String vpnClient : vpnClientPackages) {
            boolean isInstalled = true;

            try {
                packageManager.getApplicationInfo(vpnClient, 0);
            } catch (Exception e) {
                isInstalled = false;
                AppLog.info("VpnPolicyApplier", "vpn client " + vpnClient + " is not installed");
            }

            if (isInstalled) {
                AppLog.info("VpnPolicyApplier", "vpn client " + vpnClient + " is installed");
                bindStatus.put(vpnClient, false);
            }
        }

        if (!bindStatus.isEmpty()) {
            for (String vpnClient : bindStatus.keySet()) {
                // Cleared before the first fetch, so bind results can be accepted while the rest
                // are still being fetched.
                bindPending = false;
                AppLog.info("VpnPolicyApplier", "Bind to vpn client : " + vpnClient + " for user " + userId);

                GenericVpnPolicy genericVpnPolicy = mdmUtils.knoxManager.getGenericVpnPolicy(vpnClient, userId);
                if (genericVpnPolicy != null) {
                    AppLog.info("VpnPolicyApplier", "vendorService is not null");
                    genericPolicies.put(vpnClient, genericVpnPolicy);
                } else {
                    AppLog.info("VpnPolicyApplier", "vendorService is null, invalid vpn client is installed");
                    bindPending = true;
                    failureCode = FAILED_TO_BIND;
                    retryStage = 2;
                    saveVpnReport();
                    break;
                }
            }
        } else {
            // With no client installed, an enabled policy fails with FAILED_TO_BIND unless a code
            // is already set. A revoke needs no client, so it is reset to success and finished.
            if (failureCode == 0) {
                failureCode = FAILED_TO_BIND;
            }

            AppLog.info("VpnPolicyApplier", "No Vpn client is installed");

            if (vpnPolicy == null || !vpnPolicy.isPolicyEnabled()) {
                failureCode = 0;
                retryStage = 2;
            }

            if (retryStage == 2) {
                saveVpnReport();
            } else {
                UiManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
                UiManager.getInstance().refreshProgress();
            }
        }
    }

    /**
     * Ends every path: it cancels retry work, revokes key grants, builds and saves the report,
     * then unregisters both receivers, so later broadcasts no longer reach this instance.
     */
    public final void saveVpnReport() {
        // stop receiving retry event
        KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.VPN_RETRY);
        applyCertificatePolicies(false);
        AppLog.info("VpnPolicyApplier", "@saveVpnReport");

        try {
            Resources resources = DeviceInfo.getContext().getResources();
            KeyReport report = new KeyReport();
            KeyReport legacyConfigReport = new KeyReport();
            KeyReport legacyTetheringReport = new KeyReport();
            String policyMode;
            String policyScope;
            String errorMessage;

            // The legacy per-operation reports start with status 0, and only their policy status
            // is set below.
            legacyConfigReport.setReportStatus(0);
            legacyTetheringReport.setReportStatus(0);
            StringBuilder failureDetails = new StringBuilder();

            // Maps failureCode to a resource message. A code of 0 leaves failureDetails empty.
            switch (failureCode) {
                case FAILED_TO_PARSE_PROFILE_CONFIG:
                    errorMessage = resources.getString(R.string.error_vpn_wrong_profile_config);
                    failureDetails = new StringBuilder(errorMessage);
                    break;
                case INVALID_PACKAGE_NAME_LIST:
                    errorMessage = resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages);
                    failureDetails = new StringBuilder(errorMessage);
                    break;
                case FAILED_TO_BIND:
                    errorMessage = resources.getString(R.string.error_vpn_bind_fail);
                    failureDetails = new StringBuilder(errorMessage);
                    break;
                case FAILED_TO_CHECK_USER_CERT:
                    errorMessage = resources.getString(R.string.error_vpn_cert_not_installed);
                    failureDetails = new StringBuilder(errorMessage);
                    break;
                case FAILED_TO_CREATE_VPN_PROFILE:
                    errorMessage = resources.getString(R.string.error_vpn_create_vpn_profile);
                    failureDetails = new StringBuilder(errorMessage);
                    break;
                case FAILED_TO_ADD_REMOVE_PKG:
                    errorMessage = resources.getString(R.string.error_vpn_add_remove_packages_to_vpn_profile);
                    failureDetails = new StringBuilder(errorMessage);
                    break;
                case FAILED_TO_ACTIVATE_VPN_PROFILE:
                    errorMessage = resources.getString(R.string.error_vpn_activate_vpn_profile);
                    failureDetails = new StringBuilder(errorMessage);
                    break;
                case FAILED_TO_ALLOW_USB_TETHERING:
                    errorMessage = resources.getString(R.string.error_vpn_allow_vpn_tethering);
                    failureDetails = new StringBuilder(errorMessage);
                    break;
            }

            // The title and scope depend on owner mode: device-owner uses "doVpnPolicy" and any
            // other mode uses "poVpnPolicy".
            if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                policyMode = ReportManager.getInstance().getTitleForApiKey("doVpnPolicy");
                policyScope = resources.getString(R.string.device_policies_title);
            } else {
                policyMode = ReportManager.getInstance().getTitleForApiKey("poVpnPolicy");
                policyScope = resources.getString(R.string.profile_policies_title);
            }

            // On success, tethering notes are joined with ", " and passed as the detail to
            // formatBracketed with code 0; with no notes the detail is empty.
            if (failureCode == 0) {
                if (!usbTetheringMessages.isEmpty()) {
                    for (String message : usbTetheringMessages) {
                        if (failureDetails.length() > 0) {
                            failureDetails.append(", ");
                        }
                        failureDetails.append(message);
                    }
                }

                String policyMessage = resources.getString(R.string.policy_success, policyMode, policyScope);
                report.setMessage(ProfileParserUtils.formatBracketed(policyMessage, 0, failureDetails.toString()));
                report.setPolicyStatus(true);
                report.setReportStatus(1);

                legacyConfigReport.setPolicyStatus(true);
                legacyTetheringReport.setPolicyStatus(true);
            } else {
                // A tethering failure is reported as conditional success. The config legacy report
                // is true when the config or app-control path ran; on the tethering-only path the
                // existing "vpnPolicyConfig" entry is reused.
                if (failureCode == FAILED_TO_ALLOW_USB_TETHERING) {
                    String policyMessage = resources.getString(R.string.policy_conditional_success, policyMode, policyScope);
                    report.setMessage(ProfileParserUtils.formatBracketed(policyMessage, 0, failureDetails.toString()));
                    report.setPolicyStatus(true);
                    report.setReportStatus(1);

                    if (applyConfigs || applyAppControl) {
                        legacyConfigReport.setPolicyStatus(true);
                    } else {
                        legacyConfigReport = categoryReport.getKeyReport("vpnPolicyConfig");
                    }
                } else {
                    // Any other failure sets POLICY_FAILURE and removes all profiles on every
                    // bound client. Invalid package names get error code 15003 and their own
                    // message; everything else gets the generic failure message with code 0.
                    int errorCode = 0;
                    status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

                    // revert existing configs
                    revertExistingProfiles();

                    if (failureCode == INVALID_PACKAGE_NAME_LIST) {
                        errorCode = 15003;
                        errorMessage = resources.getString(R.string.error_invalid_pkg_name);
                    } else {
                        errorMessage = resources.getString(R.string.policy_failure, policyMode, policyScope);
                    }

                    report.setMessage(ProfileParserUtils.formatBracketed(errorMessage, errorCode, failureDetails.toString()));
                    report.setPolicyStatus(false);
                    report.setReportStatus(2);

                    legacyConfigReport.setPolicyStatus(false);
                }

                // The tethering legacy report is false for every non-zero code, including the
                // conditional-success case.
                legacyTetheringReport.setPolicyStatus(false);
            }

            categoryReport.setKeyReport(reportKey, report);

            // The legacy keys are written only when a path flag is set. The config and app-control
            // keys both receive the same legacyConfigReport object.
            if (applyConfigs || applyAppControl || applyTethering) {
                categoryReport.setKeyReport("vpnPolicyConfig", legacyConfigReport);
                categoryReport.setKeyReport("vpnPolicyAppControl", legacyConfigReport);
                categoryReport.setKeyReport("vpnPolicyUsbTethering", legacyTetheringReport);
            }

            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        } catch (Exception e) {
            LogHelper.logException(e, "VpnPolicyApplier");
        }

        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).unregisterReceiver(retryReceiver);
        DeviceInfo.getContext().unregisterReceiver(bindReceiver);
        AsyncPolicyCallBackTracker.removeCallBackEvent("VpnPolicyApplier");
    }

    /**
     * Only vendors "1", "2" and "3" have a certificate alias. Other vendors, or a profile without
     * parameters, give null, which skips both the key grant and the certificate check.
     */
    public final String getCertAlias(VpnProfile profile) {
        VPNParameters vpnParameters = profile.getVPNParameters();

        if (vpnParameters != null) {
            String vendorId = profile.getVendor();
            switch (vendorId) {
                case "1":
                    return vpnParameters.getPulseSecCertAlias();
                case "2":
                    return vpnParameters.getCiscoCertAlias();
                case "3":
                    return vpnParameters.getNetMotionCertAlias();
            }
        }

        return null;
    }

    @Override
    public void onFinish() {
        KeyReport report = LogHelper.createReport("VpnPolicyApplier", "@apply");
        Context context = DeviceInfo.getContext();
        Resources resources = context.getResources();
        String errorMessage;

        // WPCOD target mode is rejected with a report entry, and nothing is applied.
        if (targetMode == KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) {
            LogHelper.logReportStatus("VpnPolicyApplier", "@apply - WPCOD not supported for VPN", report, 1, true);
            errorMessage = resources.getString(R.string.error_policy_mode_not_supported, "WP-C");
            errorMessage = ProfileParserUtils.formatBracketed(errorMessage, 0, null);
            report.setMessage(errorMessage);
        } else {
            if (checkOwnerPermissions()) {
                applyConfigs = false;
                applyAppControl = false;
                applyTethering = false;

                // Each operation key sets its flag on APPLY or REVOKE and leaves it false on IDLE.
                switch (operations.get("vpnPolicyConfig")) {
                    case IDLE:
                        AppLog.info("VpnPolicyApplier", "@vpnPolicyConfig - do nothing");
                        break;
                    case REVOKE:
                        AppLog.info("VpnPolicyApplier", "@vpnPolicyConfig - revoke");

                        applyConfigs = true;
                        break;
                    case APPLY:
                        AppLog.info("VpnPolicyApplier", "@vpnPolicyConfig - apply");

                        applyConfigs = true;
                        break;
                }

                switch (operations.get("vpnPolicyAppControl")) {
                    case IDLE:
                        AppLog.info("VpnPolicyApplier", "@vpnPolicyAppControl - do nothing");
                        break;
                    case REVOKE:
                        AppLog.info("VpnPolicyApplier", "@vpnPolicyAppControl - revoke");

                        applyAppControl = true;
                        break;
                    case APPLY:
                        AppLog.info("VpnPolicyApplier", "@vpnPolicyAppControl - apply");

                        applyAppControl = true;
                        break;
                }

                switch (operations.get("vpnPolicyUsbTethering")) {
                    case IDLE:
                        AppLog.info("VpnPolicyApplier", "@vpnPolicyUsbTethering - do nothing");
                        break;
                    case REVOKE:
                        AppLog.info("VpnPolicyApplier", "@vpnPolicyUsbTethering - revoke");

                        applyTethering = true;
                        break;
                    case APPLY:
                        AppLog.info("VpnPolicyApplier", "@vpnPolicyUsbTethering - apply");

                        applyTethering = true;
                        break;
                }

                // Only one path runs, in priority order config, app control, tethering. The config
                // and app-control branches of the bind receiver can still apply tethering within
                // their own run.
                try {
                    if (applyConfigs) {
                        applyOrRevokeVpnPolicy();
                    } else {
                        if (applyAppControl) {
                            addRemovePackagesToExistingProfile();
                        } else {
                            if (applyTethering) {
                                AppLog.info("VpnPolicyApplier", "Apply usb tethering over vpn feature");
                                applyTethering = true;
                                registerReceivers();
                                retryStage = 2;
                                mdmUtils = new KnoxVpnPolicyUtils();
                                bindVpnClients();
                            } else {
                                AppLog.info("VpnPolicyApplier", "Do nothing");
                            }
                        }
                    }
                } catch (Exception e) {
                    LogHelper.logException(e, "VpnPolicyApplier");
                }
                // Returns without writing a report here; the chosen path writes it later in
                // saveVpnReport.
                return;
            }

            AppLog.info("VpnPolicyApplier", "@apply - not enough permissions");

            // Missing permissions produce a failure report with code 13009 that names the required
            // permission.
            report.setReportStatus(2);
            status = KPUConstants.KPU_STATUS.POLICY_FAILURE;

            errorMessage = resources.getString(R.string.error_missing_permission);
            String extraDetail = resources.getString(R.string.error_missing_permission_key, "com.samsung.android.knox.permission.KNOX_VPN_GENERIC");
            report.setMessage(ProfileParserUtils.formatBracketed(errorMessage, 13009, extraDetail));
        }

        categoryReport.setKeyReport(reportKey, report);
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Device-owner and WPCOD modes report under "doVpnPolicy", all other modes under
     * "poVpnPolicy". The three API names match the operation keys read in onFinish and the legacy
     * keys written in saveVpnReport.
     */
    @Override
    public void setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE targetMode) {
        this.targetMode = targetMode;
        reportKey = isDoOrWpcodMode() ? "doVpnPolicy" : "poVpnPolicy";

        apiNames.add("vpnPolicyConfig");
        apiNames.add("vpnPolicyAppControl");
        apiNames.add("vpnPolicyUsbTethering");
    }

    /**
     * Pulls the VPN sections out of the new policy, and the legacy policy, when present, then
     * passes both with categoryReport to generateDecisionMapping. vpnProfiles stays null when
     * there is no config.
     */
    @Override
    public void onResult(Object newPolicy, Object legacyPolicy) {
        AppLog.info("VpnPolicyApplier", "@setPolicyData");

        if (newPolicy != null) {
            BaseOwnerPolicy baseOwnerPolicy = (BaseOwnerPolicy) newPolicy;
            vpnPolicy = baseOwnerPolicy.getVpnPolicy();
            if (vpnPolicy != null) {
                vpnConfig = vpnPolicy.getVpnConfig();
                vpnAppControl = vpnPolicy.getVpnAppControl();
                vpnTetherings = vpnPolicy.getVpnTethering();
                if (vpnConfig != null) {
                    vpnProfiles = vpnConfig.getVpnProfiles();
                }
            }
        }

        if (legacyPolicy != null) {
            BaseOwnerPolicy baseLegacyPolicy = (BaseOwnerPolicy) legacyPolicy;
            this.legacyVpnPolicy = baseLegacyPolicy.getVpnPolicy();
        }

        generateDecisionMapping(vpnPolicy, legacyVpnPolicy, categoryReport);
        AppLog.info("VpnPolicyApplier", "@setPolicyData - set");
    }

    /**
     * Returns the class's own toString, for example "class " followed by the fully qualified name
     * of VpnPolicyApplier.
     */
    @Override
    public String toString() {
        return VpnPolicyApplier.class.toString();
    }
}
