/*
 * Turns nested Bundle trees from managed configuration into policy model objects, and moves
 * policies, responses and reports between profiles and services. Each parser first asks the
 * ManagedConfigParser singleton whether a mandatory key is missing. It then walks the bundle's
 * keys through a switch, hands every unrecognized key to addUnknownKeyError, and stops at the top
 * of each iteration once that singleton reports an error, so failure is kept in shared parser
 * state rather than in the return value. Cross-profile traffic is a broadcast to the stored
 * cross-profile user on SDK 29 and later and an activity start before that, tagged with the flow
 * id held in KpuConfigManager. Events reach KPUService through an intent whose start call depends
 * on whether the UI is in the foreground, while stored policies, flags and reports pass through
 * KpuPreferences.
 */
package app.policy.util;

import android.os.Bundle;
import android.text.TextUtils;
import app.analytics.ipc.AnalyticsService;
import app.common.AppLog;
import app.config.model.ManagedConfigParser;
import app.util.LogHelper;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericPTTConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericSideConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingGenericTopConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAProfile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import android.os.Parcelable;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import app.analytics.build.BuildFlags;
import app.common.DeviceInfo;
import app.common.KpuWorkHandler;
import app.config.model.BundleParcelable;
import app.config.model.KpuConfigManager;
import app.kpu.storage.KpuPreferences;
import app.profile.parser.ProfileParserUtils;
import app.profile.parser.UsbConfigSet;
import com.google.gson.JsonSyntaxException;
import com.samsung.android.knox.analytics.KnoxAnalyticsData;
import com.samsung.android.knox.application.UsbDeviceConfig;
import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyResponseReceiver;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileSendResponseWorker;
import com.samsung.android.knox.kpu.agent.policy.KPUBatteryOptimizationService;
import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KeyMappingPolicyMDMUtils;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.application.AppUpdate;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.clientcertificate.ClientCertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.datetime.DateTimePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountAdditionConfig;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceadmin.DeviceAdminWhitelistPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.AudioVolume;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceName;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.LockScreenShortcut;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.QuickPanelItems;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARConfig;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ebilling.EBillingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordChangeConfig;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.WIPSConfigItem;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnAppControl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnConfig;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnTethering;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.kpu.kai.SendKAIReportWorker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import kpu.ui.UiManager;
import net.beldelix.JsonUtils;

/*
 * Static state shared by the policy parsers, the parsing of managed configuration bundles into
 * their policy models, and the helpers for license reporting, cross-profile messaging and KPU
 * service events.
 */
public final class PolicyUtils {

    /**
     * Log tag used by the flow-id, configuration-loading and cross-profile response helpers near
     * the end of the class; the earlier methods pass their own tag literals instead.
     */
    private static final String TAG = "KPUUtils";

    /**
     * Binder interface to the analytics system service, filled lazily by
     * isAnalyticsServiceAvailable and then reused by logAnalytics. It stays null while the service
     * is not registered, so every availability check repeats the lookup until one succeeds; once
     * set it is never cleared here.
     */
    public static AnalyticsService analyticsService;

    /**
     * Holds the flow id of the last cross-profile delivery that arrived without a bundle or
     * without an id, and may itself be null. initiateKpuFlow writes it just before scheduling
     * COMP_SEND_INVALID_DATA_RESPONSE work, and volatile makes the write visible to any other
     * thread that reads it.
     */
    public static volatile String cachedTag;

    /**
     * Builds a KeyMappingPolicy from the key-mapping bundle. isDeviceOwner only picks which
     * is-controlled key is mandatory; the switch accepts both do and po spellings either way,
     * except the generic flag, which exists only with the do prefix. Returns null for a null
     * bundle or a missing mandatory key. Otherwise it returns the policy even when parsing stopped
     * early, so a partly filled result is possible and the parser's error state, not a null
     * result, is what marks that failure.
     */
    public static KeyMappingPolicy extractKeyMappingBundle(Bundle bundle, boolean isDeviceOwner) {
        AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingBundle");
        if (bundle == null) {
            AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingBundle - null bundle!");
            return null;
        }

        // Created before the mandatory-key check so the early returns below never expose a
        // half-built object; the only non-null result is this instance after the loop.
        KeyMappingPolicy keyMappingPolicy = new KeyMappingPolicy();
        Set<String> keys = bundle.keySet();
        Set<String> mandatoryKeys = new HashSet<>();

        if (isDeviceOwner) {
            mandatoryKeys.add("doDevControlKeyMappingIsControlled");
        } else {
            mandatoryKeys.add("poDevControlKeyMappingIsControlled");
        }

        // The mandatory check runs before any value is read, so a bundle without the is-controlled
        // key for the chosen prefix yields null, and none of its other keys are examined or
        // reported as unknown.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        // The error check sits at the top of each pass, so the key that raised an error is the
        // last one handled and every remaining key is skipped; which keys were handled before the
        // stop follows the bundle's key-set order, not the order of the configuration.
        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            LogHelper.logParsingKey("@extractKeyMappingBundle - parsing key : ", key, "KeyMappingPolicyParser");
            switch (key) {
                case "doDevControlKeyMappingIsControlled":
                case "poDevControlKeyMappingIsControlled":
                    // Both prefixes write the same enabled flag; a bundle carrying both would
                    // leave whichever value was visited last.
                    keyMappingPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                case "doDevControlPTTKeyMappingForApplication":
                case "poDevControlPTTKeyMappingForApplication":
                    // A sub-bundle that is absent, or present without a package name, arrives here
                    // as null, so the PTT configuration is set to null; the side and top branches
                    // below behave the same way with their own parsers.
                    keyMappingPolicy.setKeyMappingGenericPTTConfiguration(extractKeyMappingGenericPTTBundle(bundle.getBundle(key)));
                    break;
                case "doDevControlSideKeyMappingForApplication":
                case "poDevControlSideKeyMappingForApplication":
                    keyMappingPolicy.setKeyMappingGenericSideConfiguration(extractKeyMappingGenericSideBundle(bundle.getBundle(key)));
                    break;
                case "doDevControlTopKeyMappingForApplication":
                case "poDevControlTopKeyMappingForApplication":
                    keyMappingPolicy.setKeyMappingGenericTopConfiguration(extractKeyMappingGenericTopBundle(bundle.getBundle(key)));
                    break;
                case "doDevControlKeyMappingIsControlledforMSTeams":
                case "poDevControlKeyMappingIsControlledforMSTeams":
                    keyMappingPolicy.setMSTeamsPolicyEnabled(bundle.getBoolean(key));
                    break;
                case "doDevControlKeyMappingGenericIsControlled":
                    // Only a do-prefixed spelling exists for the generic flag, so a po bundle that
                    // carries a key with this stem lands in the default branch and is reported as
                    // unknown.
                    keyMappingPolicy.setGenericPolicyEnabled(bundle.getBoolean(key));
                    break;
                default:
                    // Any key outside the list above, including a sub-key placed at this level
                    // instead of inside its nested bundle, is reported to the shared parser rather
                    // than ignored.
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        return keyMappingPolicy;
    }

    /**
     * Parses the PTT sub-bundle with the same stop-on-error loop as its caller. Press and release
     * intents and the package name are copied as given, and the boolean flag is read only when its
     * key is present. A result without a non-empty package name is discarded, so a bundle holding
     * only intents returns null.
     */
    private static KeyMappingGenericPTTConfiguration extractKeyMappingGenericPTTBundle(Bundle bundle) {
        AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingGenericPTTBundle");
        if (bundle == null) {
            AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingGenericPTTBundle - null bundle!");
            return null;
        }

        KeyMappingGenericPTTConfiguration keyMappingGenericPTTConfiguration = new KeyMappingGenericPTTConfiguration();
        Set<String> keys = bundle.keySet();

        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            LogHelper.logParsingKey("@extractKeyMappingGenericPTTBundle - parsing key : ", key, "KeyMappingPolicyParser");
            switch (key) {
                case "doDevControlPTTKeyMappingIntentPress":
                case "poDevControlPTTKeyMappingIntentPress":
                    keyMappingGenericPTTConfiguration.setPttIntentPress(bundle.getString(key));
                    break;
                case "doDevControlPTTKeyMappingIntentRelease":
                case "poDevControlPTTKeyMappingIntentRelease":
                    keyMappingGenericPTTConfiguration.setPttIntentRelease(bundle.getString(key));
                    break;
                case "doDevControlPTTKeyMappingPackageName":
                case "poDevControlPTTKeyMappingPackageName":
                    keyMappingGenericPTTConfiguration.setPackageName(bundle.getString(key));
                    break;
                case "doDevControlUseSamsungIntentForPTT":
                case "poDevControlUseSamsungIntentForPTT":
                    keyMappingGenericPTTConfiguration.setUseSamsungIntent(bundle.getBoolean(key));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        // The package name decides whether the configuration exists at all: a null or empty name
        // turns the whole result into null, discarding the intents and flag read above.
        if (TextUtils.isEmpty(keyMappingGenericPTTConfiguration.getPackageName())) {
            keyMappingGenericPTTConfiguration = null;
        }

        return keyMappingGenericPTTConfiguration;
    }

    /**
     * Same shape as the PTT parser for the side key: press and release intents, package name and a
     * boolean flag, with the result dropped when the package name is empty. A null bundle returns
     * null before anything is allocated.
     */
    private static KeyMappingGenericSideConfiguration extractKeyMappingGenericSideBundle(Bundle bundle) {
        AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingGenericSideBundle");
        KeyMappingGenericSideConfiguration keyMappingGenericSideConfiguration = null;
        if (bundle == null) {
            AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingGenericSideBundle - null bundle!");
            return null;
        }

        keyMappingGenericSideConfiguration = new KeyMappingGenericSideConfiguration();
        Set<String> keys = bundle.keySet();

        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            LogHelper.logParsingKey("@extractKeyMappingGenericSideBundle - parsing key : ", key, "KeyMappingPolicyParser");
            switch (key) {
                case "doDevControlSideKeyMappingIntentPress":
                case "poDevControlSideKeyMappingIntentPress":
                    keyMappingGenericSideConfiguration.setSideIntentPress(bundle.getString(key));
                    break;
                case "doDevControlSideKeyMappingIntentRelease":
                case "poDevControlSideKeyMappingIntentRelease":
                    keyMappingGenericSideConfiguration.setSideIntentRelease(bundle.getString(key));
                    break;
                case "doDevControlSideKeyMappingPackageName":
                case "poDevControlSideKeyMappingPackageName":
                    keyMappingGenericSideConfiguration.setPackageName(bundle.getString(key));
                    break;
                case "doDevControlUseSamsungIntentForSide":
                case "poDevControlUseSamsungIntentForSide":
                    keyMappingGenericSideConfiguration.setUseSamsungIntent(bundle.getBoolean(key));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        // An empty or missing package name discards the side configuration even when both intents
        // were given.
        if (TextUtils.isEmpty(keyMappingGenericSideConfiguration.getPackageName())) {
            keyMappingGenericSideConfiguration = null;
        }

        return keyMappingGenericSideConfiguration;
    }

    /**
     * Parses the top-key sub-bundle like the PTT and side parsers. Two of its case pairs list po
     * before do, which changes nothing because both labels share one branch, and the result is
     * again null when no package name was given.
     */
    private static KeyMappingGenericTopConfiguration extractKeyMappingGenericTopBundle(Bundle bundle) {
        AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingGenericTopBundle");
        KeyMappingGenericTopConfiguration keyMappingGenericTopConfiguration = null;
        if (bundle == null) {
            AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingGenericTopBundle - null bundle!");
            return null;
        }

        keyMappingGenericTopConfiguration = new KeyMappingGenericTopConfiguration();
        Set<String> keys = bundle.keySet();

        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            LogHelper.logParsingKey("@extractKeyMappingGenericTopBundle - parsing key : ", key, "KeyMappingPolicyParser");
            switch (key) {
                case "doDevControlTopKeyMappingIntentRelease":
                case "poDevControlTopKeyMappingIntentRelease":
                    keyMappingGenericTopConfiguration.setTopIntentRelease(bundle.getString(key));
                    break;
                case "poDevControlTopKeyMappingIntentPress":
                case "doDevControlTopKeyMappingIntentPress":
                    keyMappingGenericTopConfiguration.setTopIntentPress(bundle.getString(key));
                    break;
                case "doDevControlTopKeyMappingPackageName":
                case "poDevControlTopKeyMappingPackageName":
                    keyMappingGenericTopConfiguration.setPackageName(bundle.getString(key));
                    break;
                case "poDevControlUseSamsungIntentForTop":
                case "doDevControlUseSamsungIntentForTop":
                    keyMappingGenericTopConfiguration.setUseSamsungIntent(bundle.getBoolean(key));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        // As with the other generic keys, no package name means no top configuration; the caller
        // then stores null.
        if (TextUtils.isEmpty(keyMappingGenericTopConfiguration.getPackageName())) {
            keyMappingGenericTopConfiguration = null;
        }

        return keyMappingGenericTopConfiguration;
    }

    /**
     * Builds an NPAProfile from a profile bundle holding a name and a nested data-points bundle.
     * The profile name key is mandatory and its absence returns null. A profile is built only when
     * extractNPADataPointsBundle reported success, so a bundle with a name but no data-points key
     * returns null, and so does one whose data points list only some of the individual keys,
     * possibly with no error recorded.
     */
    public static NPAProfile extractNPAProfileBundle(Bundle bundle) {
        AppLog.info("NPAPolicyParser", "@extractNPAProfileBundle");
        // Set only by the data-points branch; it stays false when that key is absent or when the
        // data points were incomplete, and either case makes the method return null.
        boolean hasNPAProfileRevision = false;
        if (bundle == null) {
            return null;
        }

        Set<String> keys = bundle.keySet();
        // The profile name is the only mandatory key; the data-points key is optional here, but
        // without it the result is null anyway.
        Set<String> mandatoryKeys = LogHelper.newHashSet("profileNPADataPointsName");
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        NPAProfile.Builder builder = new NPAProfile.Builder();

        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            // The helper's boolean result selects the profile-name branch; the data-points key is
            // then compared directly in the next branch, and anything else is reported as unknown.
            if (LogHelper.logParsingKeyMatches("@extractNPAProfileBundle - parsing key : ", key, "NPAPolicyParser", "profileNPADataPointsName")) {
                builder.profileName(bundle.getString(key));
            } else if (key.equals("profileNPADataPoints")) {
                Bundle npaDataPointsBundle = bundle.getBundle(key);
                // The result of the data-points parse is kept for the final decision; a bundle has
                // at most one such key, so it reflects that single sub-bundle.
                hasNPAProfileRevision = extractNPADataPointsBundle(builder, npaDataPointsBundle);
            } else {
                ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }

        // Builder output is returned only after a successful data-points parse, so the profile
        // name alone never produces a profile.
        if (hasNPAProfileRevision) {
            return builder.build();
        }

        return null;
    }

    /**
     * Fills the builder's 21 data-point flags from the data-points bundle and reports whether it
     * did. selectAll true sets every flag and ignores the rest of the bundle. Otherwise all 20
     * individual keys must be present; any subset makes it return false after reporting foreign
     * keys. It also returns false without touching the builder when the parser already has an
     * error or selectAll itself is missing.
     */
    private static boolean extractNPADataPointsBundle(NPAProfile.Builder builder, Bundle bundle) {
        AppLog.info("NPAPolicyParser", "@extractNPADataPointsBundle");

        // The 20 individual data-point keys. Every string must match the incoming keys and the
        // case labels below character for character; containsAll requires all of them, so a
        // mismatch in this array alone would turn every complete list into the partial case and
        // the profile into null.
        String[] keysArray = {
                "profileNPADataPointsApplicationId",
                "profileNPADataPointsProcessId",
                "profileNPADataPointsParentApplicaitonId",
                "profileNPADataPointsParentProcess",
                "profileNPADataPointsApplicationIdDNSRequest",
                "profileNPADataPointsHostIPAddress",
                "profileNPADataPointsReceivingHostIPAddress",
                "profileNPADataPointsSourcePortNumber",
                "profileNPADataPointsDesitnationPortNumber",
                "profileNPADataPointsFQDNDestinationIPAddress",
                "profileNPADataPointsTransportLayerProtocol",
                "profileNPADataPointsProcessName",
                "profileNPADataPointsParentProcessName",
                "profileNPADataPointsEncryptionHashApplication",
                "profileNPADataPointsEncryptionHashParentApplication",
                "profileNPADataPointsNumberL4BytesSent",
                "profileNPADataPointsNumberL4BytesReceived",
                "profileNPADataPointsNetworkInterface",
                "profileNPADataPointsStartTime",
                "profileNPADataPointsEndTime"
        };

        // Checked before reading anything, so a data-points bundle seen after an earlier parser
        // error leaves the builder untouched and the profile unbuilt.
        if (ManagedConfigParser.getInstance().hasError()) {
            return false;
        }

        Set<String> keys = bundle.keySet();
        // selectAll is mandatory even when all 20 individual keys are given; without it the method
        // returns false before looking at them.
        Set<String> mandatoryKeys = LogHelper.newHashSet("profileNPADataPointsSelectAll");
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return false;
        }

        // With selectAll true the individual keys are not read at all: for example, selectAll true
        // together with ProcessId false still sets the ProcessId flag to true.
        if (bundle.getBoolean("profileNPADataPointsSelectAll")) {
            // The first argument is the select-all flag itself, followed by the 20 data points in
            // the same order as keysArray, giving 21 values in all.
            builder.dataPoints(true, true, true, true, true, true, true, true, true, true, true, true,
                    true, true, true, true, true, true, true, true, true);
            return true;
        }

        // containsAll needs every one of the 20 keys; extra keys such as selectAll do not fail
        // this test.
        if (keys != null && keys.containsAll(Arrays.asList(keysArray))) {
            // getBoolean yields false when a key holds a value of another type, so a data point
            // given as text reads as not selected; the boxed values are unboxed again when passed
            // to dataPoints.
            Boolean applicationIdDataPoint = bundle.getBoolean("profileNPADataPointsApplicationId");
            Boolean processIdDataPoint = bundle.getBoolean("profileNPADataPointsProcessId");
            Boolean parentApplicationIdDataPoint = bundle.getBoolean("profileNPADataPointsParentApplicaitonId");
            Boolean parentProcessIdDataPoint = bundle.getBoolean("profileNPADataPointsParentProcess");
            Boolean applicationIdForDnsRequestsDataPoint = bundle.getBoolean("profileNPADataPointsApplicationIdDNSRequest");
            Boolean hostIpAddressDataPoint = bundle.getBoolean("profileNPADataPointsHostIPAddress");
            Boolean receivingHostIpAddressDataPoint = bundle.getBoolean("profileNPADataPointsReceivingHostIPAddress");
            Boolean sourcePortNumberDataPoint = bundle.getBoolean("profileNPADataPointsSourcePortNumber");
            Boolean destinationPortNumberDataPoint = bundle.getBoolean("profileNPADataPointsDesitnationPortNumber");
            Boolean fqdnDestinationIpAddressDataPoint = bundle.getBoolean("profileNPADataPointsFQDNDestinationIPAddress");
            Boolean l4ProtocolDataPoint = bundle.getBoolean("profileNPADataPointsTransportLayerProtocol");
            Boolean processNameDataPoint = bundle.getBoolean("profileNPADataPointsProcessName");
            Boolean parentProcessNameDataPoint = bundle.getBoolean("profileNPADataPointsParentProcessName");
            Boolean encryptionHashAppDataPoint = bundle.getBoolean("profileNPADataPointsEncryptionHashApplication");
            Boolean encryptionHashParentAppDataPoint = bundle.getBoolean("profileNPADataPointsEncryptionHashParentApplication");
            Boolean numberL4BytesSentDataPoint = bundle.getBoolean("profileNPADataPointsNumberL4BytesSent");
            Boolean numberL4BytesReceivedDataPoint = bundle.getBoolean("profileNPADataPointsNumberL4BytesReceived");
            Boolean networkInterfaceDataPoint = bundle.getBoolean("profileNPADataPointsNetworkInterface");
            Boolean startTimeDataPoint = bundle.getBoolean("profileNPADataPointsStartTime");
            Boolean endTimeDataPoint = bundle.getBoolean("profileNPADataPointsEndTime");

            // An explicit false marks the flags as individually chosen, so the builder gets
            // exactly the 20 values read above.
            boolean selectAll = false;
            builder.dataPoints(selectAll, applicationIdDataPoint, processIdDataPoint,
                    parentApplicationIdDataPoint, parentProcessIdDataPoint, applicationIdForDnsRequestsDataPoint,
                    hostIpAddressDataPoint, receivingHostIpAddressDataPoint, sourcePortNumberDataPoint, destinationPortNumberDataPoint,
                    fqdnDestinationIpAddressDataPoint, l4ProtocolDataPoint, processNameDataPoint, parentProcessNameDataPoint,
                    encryptionHashAppDataPoint, encryptionHashParentAppDataPoint, numberL4BytesSentDataPoint,
                    numberL4BytesReceivedDataPoint, networkInterfaceDataPoint, startTimeDataPoint, endTimeDataPoint);
            return true;
        }

        // Only some data points were given: report the keys that are not data points at all.
        if (keys != null) {
            // Known data-point keys and selectAll are skipped; a partial list made only of valid
            // keys therefore records no error, and the caller returns null with nothing reported.
            for (String key : keys) {
                switch (key) {
                    case "profileNPADataPointsProcessName":
                    case "profileNPADataPointsNumberL4BytesSent":
                    case "profileNPADataPointsDesitnationPortNumber":
                    case "profileNPADataPointsHostIPAddress":
                    case "profileNPADataPointsApplicationId":
                    case "profileNPADataPointsReceivingHostIPAddress":
                    case "profileNPADataPointsStartTime":
                    case "profileNPADataPointsParentApplicaitonId":
                    case "profileNPADataPointsSelectAll":
                    case "profileNPADataPointsFQDNDestinationIPAddress":
                    case "profileNPADataPointsParentProcessName":
                    case "profileNPADataPointsParentProcess":
                    case "profileNPADataPointsProcessId":
                    case "profileNPADataPointsApplicationIdDNSRequest":
                    case "profileNPADataPointsEncryptionHashParentApplication":
                    case "profileNPADataPointsNumberL4BytesReceived":
                    case "profileNPADataPointsTransportLayerProtocol":
                    case "profileNPADataPointsSourcePortNumber":
                    case "profileNPADataPointsEncryptionHashApplication":
                    case "profileNPADataPointsNetworkInterface":
                    case "profileNPADataPointsEndTime":
                        continue;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
        }

        // Reached for every partial list, with or without reported keys, which makes
        // extractNPAProfileBundle return null.
        return false;
    }

    /**
     * Left shift applied to the numeric password quality text before it is stored: for example "3"
     * becomes 3 << 16 = 196608.
     */
    private static final int RCP_BUNDLE2_QUALITY_INSHIFT = 16;

    /**
     * Keyguard value stored when the configuration gives an empty or missing string, so the setter
     * always receives a number.
     */
    private static final int DISABLE_KEYGUARD_FEATURE_ALL_KEYS_NONE = 0;


    /**
     * Builds a RestrictionPolicy from a flat bundle of booleans, a nested tethering bundle and a
     * string-array USB exception list. Many keys exist only with the do prefix and are accepted
     * whatever isDeviceOwner says; only the mandatory is-controlled key depends on that flag.
     * Returns null for a null bundle or a missing is-controlled key, and otherwise the policy,
     * even if parsing stopped early on an error.
     */
    public static RestrictionPolicy extractRestrictionPolicy(final Bundle bundle, final boolean isDeviceOwner) {
        AppLog.debug("RestrictionPolicyParser", "@extractRestrictionPolicy");
        if (bundle == null) {
            AppLog.debug("RestrictionPolicyParser", "@extractRestrictionPolicy - null bundle!");
            return null;
        }

        final RestrictionPolicy policy = new RestrictionPolicy();

        Bundle bundle2;

        final Set<String> keys = bundle.keySet();
        final Set<String> mandatoryKeys = new HashSet<>();
        // The flag only chooses which is-controlled key must be present; it does not filter the
        // keys handled by the switch below.
        if (isDeviceOwner) {
            mandatoryKeys.add("doRestrictionsIsControlled");
        } else {
            mandatoryKeys.add("poRestrictionsIsControlled");
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        Set<String> keys2;

        for (String keyName : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            LogHelper.debugKey("@extractRestrictionPolicy - parsing key : ", keyName, "RestrictionPolicyParser");
            switch (keyName) {
                case "poRestrictionsIsControlled":
                case "doRestrictionsIsControlled":
                    policy.setPolicyEnabled(bundle.getBoolean(keyName));
                    break;
                case "poRestrictionVideoRecording":
                case "doRestrictionVideoRecording":
                    policy.setAllowVideoRecord(bundle.getBoolean(keyName));
                    break;
                case "poRestrictionClipboard":
                case "doRestrictionClipboard":
                    policy.setAllowClipboard(bundle.getBoolean(keyName));
                    break;
                case "poRestrictionShareVia":
                case "doRestrictionShareVia":
                    policy.setAllowShareVia(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionVPN":
                    policy.setAllowVPN(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionCamera":
                case "poRestrictionCamera":
                    policy.setAllowCamera(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionMic":
                case "poRestrictionMic":
                    policy.setAllowMicrophone(bundle.getBoolean(keyName));
                    break;
                // Bluetooth uses different stems for the two prefixes, poRestrictionBluetooth and
                // doRestrictionBt, and both feed the same setter.
                case "poRestrictionBluetooth":
                case "doRestrictionBt":
                    policy.setAllowBluetooth(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionInstallNonGooglePlayApps":
                    policy.setAllowNonMarketAppAccess(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionCellular":
                    policy.setAllowCellular(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionSDCardAccess":
                    policy.setAllowSdcardAccess(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionUWB":
                    policy.setAllowUwb(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionWifi":
                    policy.setAllowWifi(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionSmartSwitch":
                    policy.setAllowSmartSwitch(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionEncryptSdcard":
                    policy.setExternalStorageEncryption(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionDataSaver":
                    policy.setAllowDataSaver(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionUsbDebug":
                    policy.setAllowUsbDebug(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionDevMode":
                    policy.setAllowDeveloperMode(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionWifiDirect":
                    policy.setAllowWifiDirect(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionSetting":
                    policy.setAllowSetting(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionFactoryReset":
                    policy.setAllowFactoryReset(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionBackuponGoogleServer":
                    policy.setAllowBackup(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionTethering":
                    // Tethering settings live in their own bundle; an absent bundle leaves every
                    // tethering field at the model default without reporting anything.
                    bundle2 = bundle.getBundle(keyName);
                    if (bundle2 != null) {
                        keys2 = bundle2.keySet();
                        Set<String> requiredKeys = LogHelper.newHashSet("doRestrictionTetheringAllow");
                        // doRestrictionTetheringAllow is required inside the tethering bundle.
                        // Without it the sub-bundle is skipped, and this break leaves only the
                        // switch, so the outer loop carries on unless the parser's error state is
                        // now set.
                        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys2, requiredKeys)) {
                            break;
                        }
                        // Sub-keys share the parser's error state with the outer loop, so an
                        // unknown sub-key both stops this inner loop and, through the same check,
                        // the outer one.
                        for (String keyName2 : keys2) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            switch (keyName2) {
                                case "doRestrictionTetheringAllow":
                                    policy.setAllowTethering(bundle2.getBoolean(keyName2));
                                    break;
                                case "doRestrictionTetheringAllowUsb":
                                    policy.setAllowUsbTethering(bundle2.getBoolean(keyName2));
                                    break;
                                case "doRestrictionTetheringAllowBt":
                                    policy.setAllowBluetoothTethering(bundle2.getBoolean(keyName2));
                                    break;
                                case "doRestrictionTetheringAllowWifi":
                                    policy.setAllowWifiTethering(bundle2.getBoolean(keyName2));
                                    break;
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyName2);
                                    break;
                            }
                        }
                    }
                    break;
                case "doRestrictionUsbMediaPlayer":
                    policy.setAllowUsbMediaPlayer(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionAndroidBeam":
                    policy.setAllowAndroidBeam(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionPowerSaver":
                    policy.setAllowPowerSaver(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionUsbHostStorage":
                    policy.setAllowUsbHostStorage(bundle.getBoolean(keyName));
                    break;
                case "doRestrictionUsbExceptionList":
                    // getStringArray yields null when the key holds another type, and that null is
                    // stored as the exception list.
                    policy.setUsbExceptionList(bundle.getStringArray(keyName));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(keyName);
                    break;
            }
        }

        // Returned even when the loop stopped on an error, so the parser's error state must be
        // consulted to tell a complete policy from a partial one.
        return policy;
    }

    /**
     * Builds a UcmPolicy from an is-controlled flag and two optional nested bundles for a plugin
     * and a device lock. Each nested bundle is walked with its own error check; an absent one is
     * only logged and leaves its fields at the model defaults. Returns null for a null bundle or a
     * missing is-controlled key for the chosen prefix.
     */
    public static UcmPolicy extractUcmPolicy(final Bundle bundle, final boolean isDeviceOwner) {
        AppLog.debug("UcmPolicyParser", "@extractUcmPolicyBundle");
        if (bundle == null) {
            AppLog.debug("UcmPolicyParser", "@extractUcmPolicyBundle - null bundle!");
            return null;
        }

        final UcmPolicy policy = new UcmPolicy();

        Bundle controlBundle;

        final Set<String> keys = bundle.keySet();
        final Set<String> mandatoryKeys = new HashSet<>();
        if (isDeviceOwner) {
            mandatoryKeys.add("doUcmPolicyIsControlled");
        } else {
            mandatoryKeys.add("poUcmPolicyIsControlled");
        }
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }
        Set<String> controlKeys;

        for (String keyName : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            AppLog.debug("UcmPolicyParser", "@extractUcmPolicyBundle - parsing key : " + keyName);

            switch (keyName) {
                case "doUcmPolicyIsControlled":
                case "poUcmPolicyIsControlled":
                    policy.setPolicyEnabled(bundle.getBoolean(keyName));
                    break;
                case "doUcmPolicyPlugin":
                case "poUcmPolicyPlugin":
                    // controlBundle is reassigned in each nested case, so values from the plugin
                    // bundle and the device-lock bundle never mix.
                    controlBundle = bundle.getBundle(keyName);
                    if (controlBundle != null) {
                        controlKeys = controlBundle.keySet();
                        for (String controlKey : controlKeys) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            LogHelper.debugKey("@extractUcmPolicy control bundle - parsing key : ", controlKey,
                                    "UcmPolicyParser");
                            switch (controlKey) {
                                case "doUcmPolicyPluginEnabled":
                                case "poUcmPolicyPluginEnabled":
                                    policy.setPluginEnable(controlBundle.getBoolean(controlKey));
                                    break;
                                case "doUcmPolicyPluginConfigName":
                                case "poUcmPolicyPluginConfigName":
                                    policy.setConfigName(controlBundle.getString(controlKey));
                                    break;
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(controlKey);
                                    break;
                            }
                        }
                    } else {
                        // A key present with no bundle behind it is logged, not reported as an
                        // error, so parsing of the other keys continues.
                        AppLog.debug("UcmPolicyParser", "@extractUcmPolicy - controlBundle is null");
                    }
                    break;
                case "doUcmPolicyDevLock":
                case "poUcmPolicyDevLock":
                    // Device-lock settings cover an enable flag, a show-setting flag and a
                    // configuration name; unknown sub-keys are reported like top-level ones.
                    controlBundle = bundle.getBundle(keyName);
                    if (controlBundle != null) {
                        controlKeys = controlBundle.keySet();
                        for (String controlKey : controlKeys) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            LogHelper.debugKey("@extractUcmPolicy control bundle - parsing key : ", controlKey,
                                    "UcmPolicyParser");
                            switch (controlKey) {
                                case "doUcmPolicyDevLockEnable":
                                case "poUcmPolicyDevLockEnable":
                                    policy.setDevLockEnable(controlBundle.getBoolean(controlKey));
                                    break;
                                case "doUcmPolicyDevLockShowSetting":
                                case "poUcmPolicyDevLockShowSetting":
                                    policy.setDevLockShowSetting(controlBundle.getBoolean(controlKey));
                                    break;
                                case "doUcmPolicyDevLockConfigName":
                                case "poUcmPolicyDevLockConfigName":
                                    policy.setDevLockConfigName(controlBundle.getString(controlKey));
                                    break;
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(controlKey);
                                    break;
                            }
                        }
                    } else {
                        AppLog.debug("UcmPolicyParser", "@extractUcmPolicy - controlBundle is null");
                    }
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(keyName);
                    break;
            }
        }

        return policy;
    }

    /**
     * Groups allowed USB devices by package from an array of bundles, each naming one package and
     * one vendor and product id pair. Ids are read as hexadecimal strings; a pair where either id
     * is still 0 after parsing is dropped, and an entry with an empty package name never starts a
     * group. Later entries for an already seen package add to its set. Returns null only for a
     * null array; stopping on an error leaves the map holding whatever was grouped so far.
     */
    public static Map<String, HashSet<UsbDeviceConfig>>
    extractUsbDeviceConfigurations(
            final Parcelable[] appsUsbDeviceConfigBundle) {

        AppLog.debug("AppsUsbDeviceConfigurationParser", "@extractRcpConfigurationsBundleArr");

        if (appsUsbDeviceConfigBundle == null) {
            return null;
        }

        final Map<String, HashSet<UsbDeviceConfig>>
                usbDeviceConfigurations = new HashMap<>();

        Bundle bundle;
        // One array element describes one package and device pair; several elements may repeat the
        // same package to allow more devices for it.
        for (Parcelable parcelable : appsUsbDeviceConfigBundle) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            // Each element is cast to Bundle; an element of another Parcelable type throws
            // ClassCastException here, which this method does not catch.
            bundle = (Bundle) parcelable;
            String keyName;
            final Set<String> keys = bundle.keySet();
            // Starts as "" so an element without a package key falls into the not-yet-seen branch
            // below and is rejected by the empty-name test.
            String packageName = "";
            Bundle bundle2;
            Set<String> keys2;
            String valueStr;
            // A fresh config per element, so ids read for one element never carry over to the
            // next.
            UsbDeviceConfig usbDeviceConfig = new UsbDeviceConfig();
            for (String key : keys) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                keyName = key;

                switch (keyName) {
                    case "profileAllowedUSBDevicesPackageName":
                        // getString yields null when the key holds another type; a null name is
                        // rejected later just like an empty one.
                        packageName = bundle.getString(keyName);
                        break;
                    case "profileAllowedUSBDevicesConfiguration":
                        // Unknown keys inside this nested bundle are skipped without a report,
                        // unlike unknown keys at the element level.
                        bundle2 = bundle.getBundle(keyName);

                        if (bundle2 != null) {
                            keys2 = bundle2.keySet();
                            for (String keyName2 : keys2) {
                                if (ManagedConfigParser.getInstance().hasError()) {
                                    break;
                                }
                                switch (keyName2) {
                                    case "profileAllowedUSBDevicesVendorId":
                                        valueStr = bundle2.getString(keyName2);
                                        try {
                                            if (!TextUtils.isEmpty(valueStr)) {
                                                // Any value that does not already contain "0x" is
                                                // prefixed so Integer.decode reads it as
                                                // hexadecimal: "1a2b" becomes 0x1a2b = 6699, and
                                                // "10" becomes 16, not 10.
                                                if (!valueStr.contains("0x")) {
                                                    valueStr = "0x" + valueStr;
                                                }
                                                usbDeviceConfig.vendorId =
                                                        Integer.decode(valueStr);
                                            }
                                        } catch (NumberFormatException e) {
                                            // An unparseable id is only logged and keeps its
                                            // previous value; if that value is 0 the element is
                                            // then left out of the map.
                                            AppLog.error("AppsUsbDeviceConfigurationParser", "Could not parse string"
                                                    + valueStr);
                                        }
                                        break;
                                    case "profileAllowedUSBDevicesProductId":
                                        valueStr = bundle2.getString(keyName2);
                                        try {
                                            if (!TextUtils.isEmpty(valueStr)) {
                                                // Product ids get the same hexadecimal handling as
                                                // vendor ids, for example "ff" is read as 255.
                                                if (!valueStr.contains("0x")) {
                                                    valueStr = "0x" + valueStr;
                                                }
                                                usbDeviceConfig.productId =
                                                        Integer.decode(valueStr);
                                            }
                                        } catch (NumberFormatException e) {
                                            AppLog.error("AppsUsbDeviceConfigurationParser", "Could not parse string"
                                                    + valueStr);
                                        }
                                        break;
                                    default:
                                        // unknown keys inside the configuration bundle are ignored
                                        break;
                                }
                            }
                        }
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(keyName);
                        break;
                }
            }

            // A package already in the map only needs both ids to be non-zero; its name was
            // checked when its set was created.
            if (usbDeviceConfigurations.containsKey(packageName)) {
                final HashSet<UsbDeviceConfig> usbDeviceConfigSet =
                        usbDeviceConfigurations.get(packageName);
                if ((usbDeviceConfig.vendorId != 0) && (usbDeviceConfig.productId != 0)) {
                    AppLog.debug("AppsUsbDeviceConfigurationParser",
                            "Adding usb device config to existing map" + packageName);

                    usbDeviceConfigSet.add(usbDeviceConfig);
                }
            } else {
                // The first element for a package needs a non-empty name and both ids; a null name
                // from getString also fails this test, and an element failing it adds nothing.
                if (!TextUtils.isEmpty(packageName) && (usbDeviceConfig.vendorId != 0)
                        && (usbDeviceConfig.productId != 0)) {
                    AppLog.debug("AppsUsbDeviceConfigurationParser",
                            "Adding usb device config to new map" + packageName);
                    // UsbConfigSet is built from this first config and stored under the package
                    // name; later configs for the same package are added to that same set object.
                    final HashSet<UsbDeviceConfig> newUsbDeviceConfigSet =
                            new UsbConfigSet(usbDeviceConfig);
                    usbDeviceConfigurations.put(packageName, newUsbDeviceConfigSet);
                }
            }
        }

        // Returns an empty map when no element had a name and both ids, and never null for a
        // non-null array.
        return usbDeviceConfigurations;
    }

    /**
     * Builds a PasswordPolicy from flat values, two string-encoded numbers and three nested
     * bundles for biometrics, complexity limits and password change. Several settings use
     * different stems per prefix; for example poPasswordMaxTimeToWorkProfileLock and
     * doPasswordMaxTimeToDeviceLock feed the same setter. Returns null for a null bundle or a
     * missing is-controlled key. Absent biometric or restriction bundles are only logged, while an
     * absent change bundle stores a null change config.
     */
    public static PasswordPolicy extractPasswordPolicy(final Bundle bundle, final boolean isDeviceOwner) {
        AppLog.debug("PasswordPolicyParser", "@extractPassPolBundle");

        if (bundle == null) {
            AppLog.debug("PasswordPolicyParser", "@extractPassPolBundle - null bundle!");
            return null;
        }
        final PasswordPolicy policy = new PasswordPolicy();

        Bundle bundle2;

        final Set<String> keys = bundle.keySet();
        Set<String> keys2;
        final Set<String> mandatoryKeys = new HashSet<>();
        if (isDeviceOwner) {
            mandatoryKeys.add("doPasswordIsControlled");
        } else {
            mandatoryKeys.add("poPasswordIsControlled");
        }

        // Checked before the loop, so a bundle missing the is-controlled key yields null without
        // any other key being reported.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        for (String keyName : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            LogHelper.debugKey("@extractPassPolBundle - parsing key : ", keyName, "PasswordPolicyParser");

            switch (keyName) {
                case "poPasswordIsControlled":
                case "doPasswordIsControlled":
                    policy.setPolicyEnabled(bundle.getBoolean(keyName));

                    break;
                case "poPasswordQualityDefinition":
                case "doPasswordQualityDefinition":
                    // Quality arrives as a decimal string and is stored shifted left by
                    // RCP_BUNDLE2_QUALITY_INSHIFT; empty or missing text stores 0. Example: "5"
                    // gives 5 << 16 = 327680. The text must be a decimal integer, because
                    // Integer.valueOf throws otherwise and nothing in this method catches it.
                    int rcpQualityBundle2 = 0;
                    if (!TextUtils.isEmpty(bundle.getString(keyName))) {
                        rcpQualityBundle2 = Integer.valueOf(bundle.getString(keyName))
                                << RCP_BUNDLE2_QUALITY_INSHIFT;
                    }
                    policy.setPasswordQuality(rcpQualityBundle2);

                    break;
                case "poPasswordMaxTimeToWorkProfileLock":
                // Both prefixes set the same lock timeout despite their different names; getInt
                // yields 0 when the key holds a value of another type.
                case "doPasswordMaxTimeToDeviceLock":
                    policy.setMaxTimeToLock(bundle.getInt(keyName));

                    break;
                case "poPasswordMaxFailedAttemptToWipeData":
                case "doPasswordMaxFailedAttemptToWipeData":
                    // The wipe threshold is an int shared by both prefixes, and 0 is what a
                    // mistyped value reads as.
                    policy.setMaxFailedAttemptWipeData(bundle.getInt(keyName));
                    break;
                case "poPasswordMaxFailedAttemptToDisableWorkProfile":
                case "doPasswordMaxFailedAttemptToDisableDevice":
                    policy.setMaxFailedAttemptDisable(bundle.getInt(keyName));
                    break;
                case "poPasswordVisibility":
                case "doPasswordVisibility":
                    policy.setPasswordVisibility(bundle.getBoolean(keyName));
                    break;
                case "poPasswordDisableKeyguardFeature":
                case "doPasswordDisableKeyguardFeature":
                    // The keyguard value arrives as a decimal string; empty or missing text stores
                    // DISABLE_KEYGUARD_FEATURE_ALL_KEYS_NONE, and non-numeric text throws from
                    // Integer.valueOf without being caught here.
                    int disableKeyguardFeatures = DISABLE_KEYGUARD_FEATURE_ALL_KEYS_NONE;
                    if (!TextUtils.isEmpty(bundle.getString(keyName))) {
                        disableKeyguardFeatures = Integer.valueOf(bundle.getString(keyName));
                    }
                    policy.setKeyguardDisableFeature(disableKeyguardFeatures);
                    break;
                case "doPasswordChange":
                case "poPasswordChange":
                    bundle2 = bundle.getBundle(keyName);
                    // extractPwdChangeConfig returns null for an absent bundle or a missing
                    // enforce key, and that null is passed to the setter as it is.
                    PasswordChangeConfig passwordChangeConfig = extractPwdChangeConfig(bundle2, isDeviceOwner);
                    policy.setPasswordChangeConfig(passwordChangeConfig);
                    break;
                case "doPasswordBiometric":
                case "poPasswordBiometric":
                    bundle2 = bundle.getBundle(keyName);
                    // Biometric flags are read only from the nested bundle; face, fingerprint and
                    // iris keys at the top level would be reported as unknown.
                    if (bundle2 != null) {
                        keys2 = bundle2.keySet();
                        for (String keyName2 : keys2) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            switch (keyName2) {
                                case "doPasswordBioFace":
                                case "poPasswordBioFace":
                                    policy.setEnableFace(bundle2.getBoolean(keyName2));
                                    break;
                                case "doPasswordBioFp":
                                case "poPasswordBioFp":
                                    policy.setEnableFp(bundle2.getBoolean(keyName2));
                                    break;
                                case "doPasswordBioIris":
                                case "poPasswordBioIris":
                                    policy.setEnableIris(bundle2.getBoolean(keyName2));
                                    break;
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyName2);
                                    break;
                            }
                        }
                    } else {
                        AppLog.debug("PasswordPolicyParser", "@extractPassPolBundle - biometricBundle null");
                    }
                    break;
                case "poPasswordRestriction":
                case "doPasswordRestriction":
                    bundle2 = bundle.getBundle(keyName);
                    // Length limits come from a nested bundle as ints; each is stored only when
                    // its key is present, so an empty restriction bundle changes nothing.
                    if (bundle2 != null) {
                        keys2 = bundle2.keySet();
                        for (String keyName2 : keys2) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            switch (keyName2) {
                                case "doPasswordMinLength":
                                case "poPasswordMinLength":
                                    policy.setMinPasswordLength(bundle2.getInt(keyName2));
                                    break;
                                case "doPasswordMaxNumericSequenceLength":
                                case "poPasswordMaxNumericSequenceLength":
                                    policy.setMaxNumericSequenceLength(bundle2.getInt(keyName2));
                                    break;
                                case "doPasswordMaxCharacterSequenceLength":
                                case "poPasswordMaxCharacterSequenceLength":
                                    policy.setMaxCharacterSequenceLength(bundle2.getInt(keyName2));
                                    break;
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyName2);
                                    break;
                            }
                        }
                    } else {
                        AppLog.debug("PasswordPolicyParser",
                                "@extractPassPolBundle - passwordRestrictionBundle is null");
                    }
                    break;
                case "doPasswordMultifactorAuth":
                case "poPasswordMultifactorAuth":
                    // Multi-factor authentication is a top-level flag, not part of the biometric
                    // bundle.
                    policy.setEnableMultifactorAuth(bundle.getBoolean(keyName));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(keyName);
                    break;
            }
        }

        return policy;
    }

    /**
     * Parses the password-change sub-bundle into an enforce flag and a timeout. An absent bundle
     * returns null, and so does a bundle without the enforce key for the chosen prefix. The
     * timeout keys differ in letter case between prefixes, doPasswordChangeEnforcetimeout against
     * poPasswordChangeEnforceTimeout, and each is matched exactly as written, so any other casing
     * is reported as unknown.
     */
    private static PasswordChangeConfig extractPwdChangeConfig(Bundle passwordChangeBundle,
            boolean isDeviceOwner) {
        AppLog.debug("PasswordPolicyParser", "@extractPwdChangeConfig");
        Set<String> controlKeys;
        PasswordChangeConfig passwordChangeConfig = null;

        if (passwordChangeBundle != null) {
            controlKeys = passwordChangeBundle.keySet();
            // Created before the mandatory check but dropped by the early return when the enforce
            // key is missing, so callers never see an enforce-less config.
            passwordChangeConfig = new PasswordChangeConfig();
            Set<String> mandatoryKeys = new HashSet<>();
            if (isDeviceOwner) {
                mandatoryKeys.add("doPasswordChangeEnforce");
            } else {
                mandatoryKeys.add("poPasswordChangeEnforce");
            }

            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(controlKeys, mandatoryKeys)) {
                return null;
            }

            for (String controlKey : controlKeys) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                switch (controlKey) {
                    case "doPasswordChangeEnforce":
                    case "poPasswordChangeEnforce":
                        passwordChangeConfig.setChangeEnforce(passwordChangeBundle.getBoolean(controlKey));
                        break;
                    case "doPasswordChangeEnforcetimeout":
                    case "poPasswordChangeEnforceTimeout":
                        // The timeout is read as an int; a value of another type reads as 0.
                        passwordChangeConfig.setChangeEnforceTimeout(passwordChangeBundle.getInt(controlKey));
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(controlKey);
                        break;
                }
            }
        } else {
            AppLog.debug("PasswordPolicyParser", "@extractPwdChangeConfig - passwordChangeBundle is null");
        }

        // Returned even when the loop stopped on an error, so a config with only some fields set
        // can reach the policy.
        return passwordChangeConfig;
    }


    /**
     * Method to Extract the AuditLogPolicy
     *
     * @param bundle Managed Config Bundle
     *
     * @return AuditLogPolicy Model
     */
    public static AuditLogPolicy extractAuditLogPolicy(Bundle bundle) {

        // The bundle is dereferenced without a null check, so callers must pass a non-null bundle.
        // Unlike most parsers here there is no mandatory key, so a bundle with only a
        // configuration sub-bundle still yields a policy whose enabled flag stays at the model
        // default.
        AppLog.info("AuditLogPolicyParser", "@extractAuditLogPolicyBundle");

        AuditLogPolicy auditLogPolicy = new AuditLogPolicy();
        Set<String> keys = bundle.keySet();

        for (String key : keys) {
            if(ManagedConfigParser.getInstance().hasError()){
                break;
            }
            LogHelper.logParsingKey("@extractAuditLogPolicyBundle - parsing key : ", key, "AuditLogPolicyParser");

            switch (key) {

                case "doAuditLogPolicyConfig":
                case "poAuditLogPolicyConfig":
                    // A missing or null configuration sub-bundle makes the helper return null, and
                    // that null is stored on the policy.
                    AuditLogConfiguration auditLogConfiguration = extractAuditLogPolicyConfigurationBundle(bundle.getBundle(key));
                    auditLogPolicy.setAuditLogConfiguration(auditLogConfiguration);
                    break;

                case "doAuditLogIsControlled":
                case "poAuditLogIsControlled":
                    auditLogPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;

                default:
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

        // A null bundle returns null instead of an empty configuration, which the caller stores as
        // it is.
        if (bundle != null) {
            auditLogConfiguration = new AuditLogConfiguration();

            for (String key : bundle.keySet()) {
                if(ManagedConfigParser.getInstance().hasError()){
                    break;
                }

                switch (key) {

                    case "doAuditLogPolicies":
                    case "poAuditLogPolicies":
                        // A missing value, or one that is not a string array, falls back to the
                        // single group "ALL" rather than leaving the group list unset.
                        String[] policyArr = bundle.getStringArray(key);
                        if (policyArr != null) {
                            auditLogConfiguration.setAuditLogPolicyGroup(policyArr);
                        } else {
                            auditLogConfiguration.setAuditLogPolicyGroup(new String[] {"ALL"});
                        }
                        break;

                    case "poAuditLogOutcome":
                    case "doAuditLogOutcome":
                        final String outcome = bundle.getString(key);
                        // Missing or unrecognized outcome text falls back to ALL; valueOf needs
                        // the exact constant name, so text in another letter case also takes the
                        // default.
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
                        // Missing or unrecognized severity text falls back to CRITICAL, logged but
                        // not reported as a parser error.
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
                        // A missing frequency becomes the string "6"; the value stays a string and
                        // is not checked as a number here.
                        if (frequency == null) {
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
        // The stored policy source picks the path: FRAMEWORK and KES_PCT report locally, while
        // every other source, including null, sends the report to the other profile.
        KPUConstants.POLICY_SOURCE parsedSource = KpuPreferences.getInstance().getPolicySource();

        if (parsedSource == KPUConstants.POLICY_SOURCE.FRAMEWORK || parsedSource == KPUConstants.POLICY_SOURCE.KES_PCT) {
            // Any pending entry in the async callback tracker suppresses the local report on this
            // call.
            if(KpuPreferences.getInstance().getAsyncCallbackTracker().size() == 0) {
                String workName = KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE.toString();
                AppLog.info("KPUWorkHandler", "@isSpecificWorkerRunning -- workName ==" + workName);

                // A worker counts as running while it is blocked, enqueued or running
                boolean workerRunning = false;
                try {
                    // get() blocks the calling thread until WorkManager answers the query for this
                    // unique work name.
                    List<WorkInfo> workInfos = WorkManager.getInstance().getWorkInfosForUniqueWork(workName).get();
                    if (workInfos != null && workInfos.size() > 0) {
                        for (WorkInfo workInfo : workInfos) {
                            WorkInfo.State state = workInfo.getState();
                            if (state == WorkInfo.State.BLOCKED || state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING) {
                                workerRunning = true;
                                break;
                            }
                        }
                    }
                } catch (ExecutionException | InterruptedException | CancellationException e) {
                    // A failed query leaves workerRunning false, so the report is still sent after
                    // the error is logged.
                    e.printStackTrace();
                    AppLog.error("KPUWorkHandler", e.getMessage());
                } catch (Throwable e) {
                    LogHelper.logException(e, "KPUWorkHandler");
                }

                // Sending is skipped while a COMP_WAIT_RESPONSE work item is blocked, enqueued or
                // running.
                if (!workerRunning) {
                    AppLog.info("KPUUtils", "Waiting for callback!");
                    // The report is sent through the application context from DeviceInfo,
                    // independent of any activity.
                    com.samsung.android.knox.kpu.agent.report.ReportManager.getInstance().sendReport(DeviceInfo.getContext());
                    // Update Work Request after sending report
                    if (ProfileParserUtils.isKnoxApiAtLeast(34)) {
                        // The follow-up report worker is scheduled one second later, and only when
                        // the API-level check against 34 holds.
                        KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L, KPUConstants.WORK_REQUEST.CHECK_AND_SEND_KAI_REPORT, SendKAIReportWorker.class);
                    }
                }
            }
        }
        else {
            AppLog.info("KPUUtils", "Need to send report via Cross profile");
            // updateCrossProfileReport returns the report text that travels as the policy-response
            // extra on both delivery paths below.
            String report = ReportManager.getInstance().updateCrossProfileReport();
            AppLog.info("KPUUtils", "@sendCrossProfileReport");
            // On SDK 29 and later the report is broadcast to the stored cross-profile user;
            // earlier releases start an activity for the same action instead, and a failure there
            // is only printed.
            if (ProfileParserUtils.isSdkAtLeast(29)) {
                Intent intent = new Intent("com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT");
                intent.putExtra(KPUConstants.policyResponseBundleKey, report);
                sendBroadcastToContainer(intent, UserHandle.of(KpuPreferences.getInstance().getCrossProfileUserId()));
            } else {
                try {
                    Intent intent = new Intent("com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT");
                    // New-task flags are needed because the activity is started from a
                    // non-activity context; clear-task also drops any earlier task for that
                    // action.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra(KPUConstants.policyResponseBundleKey, report);
                    DeviceInfo.getContext().startActivity(intent);
                } catch (Exception e) {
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

        // Each element must carry configCertificateAlias; one element without it makes the whole
        // result null, discarding configurations already parsed. Results are keyed by alias, so a
        // repeated alias keeps only the later element. A null array returns null rather than an
        // empty map.
        AppLog.info("CertificateParser", "@extractCertificateBundleArr");
        Map<String, CertificateConfiguration> certificateConfigurations = null;

        if (bundleArr != null) {

            certificateConfigurations = new HashMap<>();

            for (Parcelable parcelable : bundleArr) {
                if(ManagedConfigParser.getInstance().hasError()){
                    break;
                }
                // Each element is cast to Bundle, so an element of another Parcelable type throws
                // here.
                Bundle bundle = (Bundle) parcelable;

                CertificateConfiguration configuration = new CertificateConfiguration();

                Set<String> keys = bundle.keySet();

                Set<String> mandatoryKeys = LogHelper.createKeySet("configCertificateAlias");

                // Returning here drops the map built so far, not just the element that lacked an
                // alias.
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
                                    if(ManagedConfigParser.getInstance().hasError()){
                                        break;
                                    }

                                    switch (certificateInstallInfoKey) {

                                        case "configCertificateInstallCertType":
                                            final String certType = certificateInstallInfo.getString(certificateInstallInfoKey);
                                            // Missing or unrecognized type text falls back to CA,
                                            // logged and not reported as a parser error.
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
                                            // Missing or unrecognized usage text falls back to
                                            // OTHERS.
                                            CertificateConfiguration.CERTIFICATE_USAGE certificateUsage = CertificateConfiguration.CERTIFICATE_USAGE.OTHERS;
                                            try {
                                                certificateUsage = CertificateConfiguration.CERTIFICATE_USAGE.valueOf(certUsage);
                                            } catch (IllegalArgumentException | NullPointerException e) {
                                                AppLog.error("CertificateParser", "Unrecognized value");
                                            }
                                            configuration.setCertificateInstallUsage(certificateUsage);
                                            break;

                                        case "configCertificateInstallPassword":
                                            // The install password is copied as the plain string
                                            // from the bundle.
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

                // The configuration is stored even when parsing of this element stopped on an
                // error, so a partly filled configuration can be put before the outer check ends
                // the loop.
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

        // Returns null for a null bundle or a missing is-controlled key for the chosen prefix; the
        // install and trusted-CA alias lists are kept as the raw strings from the bundle, and
        // revocation settings come from an optional nested bundle.
        AppLog.info("CertificateManagementParser", "@extractCertificateManagementBundle");
        CertificateManagementPolicy certificateManagementPolicy = null;

        if (bundle != null) {
            certificateManagementPolicy = new CertificateManagementPolicy();

            final Set<String> keys = bundle.keySet();

            final Set<String> mandatoryKeys = new HashSet<>();

            if (isDeviceOwner) {
                mandatoryKeys.add("doCertificatePolicyIsControlled");
            } else {
                mandatoryKeys.add("poCertificatePolicyIsControlled");
            }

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
                        // Aliases are stored as one unsplit string; splitting them into individual
                        // names happens outside this parser.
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
                        // An absent revoke bundle leaves every revocation field at the model
                        // default without a report.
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
                                        // The revocation type falls back to DISABLE when the text
                                        // is missing or names no REVOKE_TYPE constant.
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
        // Returns true once startActivity returns without throwing; that does not show that the
        // other side accepted or applied the policy.
        boolean started = false;
        AppLog.info("KPUUtils", "@sendCrossProfilePolicy");
        try {
            Intent intent = new Intent("com.samsung.android.knox.kpu.action.POLICY_TRANSFER");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(KPUConstants.policyBundleKey, bundle);
            // The extra carries whatever pendingKey holds, so generateAndSaveUniqueFlowId(false)
            // has to run first for it to be a fresh id rather than an empty or earlier one.
            intent.putExtra("KEY_UNIQUE_FLOW_ID", KpuConfigManager.getInstance().pendingKey);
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

    /**
     * Builds a DeviceCustomizationPolicy from flat flags, nested lock-screen, keyboard,
     * device-name and quick-panel bundles, and two bundle arrays for settings items and audio
     * volumes. There is no mandatory key, and a null bundle returns null. Each nesting level
     * repeats the stop-on-error check; an absent nested bundle generally leaves its part unset,
     * though some nested cases store an explicit null instead.
     */
    public static DeviceCustomizationPolicy extractDeviceCustomizationPolicy(Bundle mangedConfigBundle) {
        AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceCustomizationProfile");

        if (mangedConfigBundle == null) {
            AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceCustomizationProfile - null bundle!");

            return null;
        }

        DeviceCustomizationPolicy deviceCustomizationPolicy = new DeviceCustomizationPolicy();

        Set<String> keys = mangedConfigBundle.keySet();
        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                // error occurred while parsing bundle
                // stop the parser from processing the configuration
                break;
            }

            AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceCustomizationProfile - parsing key : " + key);

            switch (key) {
                case "profileDeviceAppSuggestion":
                    // The value is stored as a disable flag: true from the bundle means app
                    // suggestions are turned off.
                    boolean isAppSuggestionDisabled = mangedConfigBundle.getBoolean(key);
                    deviceCustomizationPolicy.setDisableAppSuggestion(isAppSuggestionDisabled);

                    break;

                case "profileDeviceLockscreen":
                    Bundle lockScreenBundle = mangedConfigBundle.getBundle(key);
                    if (lockScreenBundle != null) {
                        LockScreenShortcut.Builder lockScreenShortcutBuilder = null;
                        // Only the shortcuts sub-bundle is read from the lock-screen bundle; any
                        // other key there is neither read nor reported.
                        Bundle lockScreenShortcutBundle = lockScreenBundle.getBundle("profileDeviceLockscreenShortcuts");
                        if (lockScreenShortcutBundle != null) {
                            AppLog.info("DeviceCustomizationPolicyParser", "extractLockScreenShortcut");

                            lockScreenShortcutBuilder = new LockScreenShortcut.Builder();

                            Set<String> shortcutKeys = lockScreenShortcutBundle.keySet();
                            for (String shortcutKey : shortcutKeys) {
                                if (ManagedConfigParser.getInstance().hasError()) {
                                    // error occurred while parsing bundle
                                    // stop the parser from processing the configuration
                                    break;
                                }

                                switch (shortcutKey) {
                                    case "profileDeviceLockscreenShortcutsLeft":
                                        String leftShortcut = lockScreenShortcutBundle.getString(shortcutKey);
                                        lockScreenShortcutBuilder.leftShortcut(leftShortcut);
                                        break;

                                    case "profileDeviceLockscreenShortcutsRight":
                                        String rightShortcut = lockScreenShortcutBundle.getString(shortcutKey);
                                        lockScreenShortcutBuilder.rightShortcut(rightShortcut);
                                        break;

                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(shortcutKey);
                                        break;
                                }
                            }
                        }

                        // A lock-screen bundle without shortcuts stores an explicit null rather
                        // than leaving the field as it was.
                        if (lockScreenShortcutBuilder != null) {
                            LockScreenShortcut lockScreenShortcut = lockScreenShortcutBuilder.build();
                            deviceCustomizationPolicy.setLockScreenShortcut(lockScreenShortcut);
                        } else {
                            deviceCustomizationPolicy.setLockScreenShortcut(null);
                        }
                    }

                    break;

                case "profileDeviceKeyboard":
                    Bundle keyboardBundle = mangedConfigBundle.getBundle(key);
                    if (keyboardBundle != null) {
                        Set<String> keyboardKeys = keyboardBundle.keySet();
                        for (String keyboardKey : keyboardKeys) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            switch (keyboardKey) {
                                case "profileDeviceKeyboardPredictiveText":
                                    boolean disableKeyboardPredictiveText = keyboardBundle.getBoolean(keyboardKey);

                                    deviceCustomizationPolicy.setKeyboardPredictiveText(disableKeyboardPredictiveText);
                                    break;

                                case "profileDeviceKeyboardSettings":
                                    boolean disableKeyboardSettings = keyboardBundle.getBoolean(keyboardKey);

                                    deviceCustomizationPolicy.setKeyboardSettings(disableKeyboardSettings);
                                    break;

                                case "profileDeviceKeyboardToolbar":
                                    Bundle keyboardToolTipBundle = keyboardBundle.getBundle(keyboardKey);

                                    // A new set per toolbar key, so a toolbar key with no bundle
                                    // behind it still stores an empty set.
                                    Set<DeviceSettingsConfigItem> keyboardItems = new HashSet<>();

                                    if (keyboardToolTipBundle != null) {
                                        AppLog.info("DeviceCustomizationPolicyParser", "Extract keyboard tooltips ");

                                        // One builder serves every toolbar key: each recognized
                                        // key overwrites its name and modify flag, and build runs
                                        // after every key, so each added item reflects the most
                                        // recently recognized key.
                                        DeviceSettingsConfigItem.Builder keyboardItemBuilder = new DeviceSettingsConfigItem.Builder();

                                        Set<String> toolTipKeys = keyboardToolTipBundle.keySet();
                                        for (String toolTipKey : toolTipKeys) {
                                            if (ManagedConfigParser.getInstance().hasError()) {
                                                // error occurred while parsing bundle
                                                // stop the parser from processing the configuration
                                                break;
                                            }

                                            switch (toolTipKey) {
                                                case "profileDeviceKeyboardToolbarHandwriting":
                                                    boolean enableToolTipHWR = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableHWRInput");
                                                    // Toolbar flags arrive as enable switches and are
                                                    // stored as modify = !enable on an item named for
                                                    // the disable setting; for example Handwriting true
                                                    // gives disableHWRInput with modify false.
                                                    keyboardItemBuilder.setModify(!enableToolTipHWR);
                                                    break;

                                                case "profileDeviceKeyboardToolbarBitmoji":
                                                    boolean enableToolTipBitMoji = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarBitmoji");
                                                    keyboardItemBuilder.setModify(!enableToolTipBitMoji);
                                                    break;

                                                case "profileDeviceKeyboardToolbarExpression":
                                                    boolean enableToolTipExpressions = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarExpression");
                                                    keyboardItemBuilder.setModify(!enableToolTipExpressions);
                                                    break;

                                                case "profileDeviceKeyboardToolbarSearch":
                                                    boolean enableToolTipSearch = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarSearch");
                                                    keyboardItemBuilder.setModify(!enableToolTipSearch);
                                                    break;

                                                case "profileDeviceKeyboardToolbarGif":
                                                    boolean enableToolGIFKeyboard = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableGifKeyboard");
                                                    keyboardItemBuilder.setModify(!enableToolGIFKeyboard);
                                                    break;

                                                case "profileDeviceKeyboardToolbarLiveMessage":
                                                    boolean enableToolVoiceInput = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableLiveMessage");
                                                    keyboardItemBuilder.setModify(!enableToolVoiceInput);
                                                    break;

                                                case "profileDeviceKeyboardToolbarTextEditPanel":
                                                    boolean enableTextEditPanel = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableTextEditPanel");
                                                    keyboardItemBuilder.setModify(!enableTextEditPanel);
                                                    break;

                                                case "profileDeviceKeyboardToolbarMojitok":
                                                    boolean enableToolVoiceMojitok = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarMojitok");
                                                    keyboardItemBuilder.setModify(!enableToolVoiceMojitok);
                                                    break;

                                                case "profileDeviceKeyboardToolbarModes":
                                                    boolean enableToolTipModes = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableModes");
                                                    keyboardItemBuilder.setModify(!enableToolTipModes);
                                                    break;

                                                case "profileDeviceKeyboardToolbarVoice":
                                                    boolean enableToolTipVoice = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableVoiceInput");
                                                    keyboardItemBuilder.setModify(!enableToolTipVoice);
                                                    break;

                                                case "profileDeviceKeyboardToolbarSamsungPass":
                                                    boolean enableToolTipSamsungPass = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarSamsungPass");
                                                    keyboardItemBuilder.setModify(!enableToolTipSamsungPass);
                                                    break;

                                                case "profileDeviceKeyboardToolbarEmoticon":
                                                    boolean enableEmoticonInput = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableEmoticonInput");
                                                    keyboardItemBuilder.setModify(!enableEmoticonInput);
                                                    break;

                                                case "profileDeviceKeyboardToolbarSpotify":
                                                    boolean enableToolTipSpotify = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarSpotify");
                                                    keyboardItemBuilder.setModify(!enableToolTipSpotify);
                                                    break;

                                                case "profileDeviceKeyboardToolbarSticker":
                                                    boolean enableSticker = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableSticker");
                                                    keyboardItemBuilder.setModify(!enableSticker);
                                                    break;

                                                case "profileDeviceKeyboardToolbarClipboard":
                                                    boolean enableClipboard = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableClipboard");
                                                    keyboardItemBuilder.setModify(!enableClipboard);
                                                    break;

                                                case "profileDeviceKeyboardToolbarYouTube":
                                                    boolean enableToolTipYoutube = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarYoutube");
                                                    keyboardItemBuilder.setModify(!enableToolTipYoutube);
                                                    break;

                                                case "profileDeviceKeyboardToolbarAremoji":
                                                    boolean enableToolTipAremoji = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarAremoji");
                                                    keyboardItemBuilder.setModify(!enableToolTipAremoji);
                                                    break;

                                                case "profileDeviceKeyboardToolbarTranslation":
                                                    boolean enableToolTipTranslation = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarTranslation");
                                                    keyboardItemBuilder.setModify(!enableToolTipTranslation);
                                                    break;

                                                case "profileDeviceKeyboardToolbarAdjustSize":
                                                    boolean enableToolTipAdjustSize = keyboardToolTipBundle.getBoolean(toolTipKey);

                                                    keyboardItemBuilder.setName("disableToolbarAdjustSize");
                                                    keyboardItemBuilder.setModify(!enableToolTipAdjustSize);
                                                    break;

                                                default:
                                                    ManagedConfigParser.getInstance().addUnknownKeyError(toolTipKey);
                                                    break;
                                            }

                                            // build runs after every key, unknown ones included; a
                                            // null item is skipped, and the set keeps a single
                                            // copy of items it considers equal.
                                            DeviceSettingsConfigItem keyboardItem = keyboardItemBuilder.build();
                                            if (keyboardItem != null) {
                                                keyboardItems.add(keyboardItem);
                                            }
                                        }
                                    }
                                    // Stored even when the loop stopped on an error, so the set
                                    // may hold items for only some of the toolbar keys.
                                    deviceCustomizationPolicy.setKeyboardToolTips(keyboardItems);

                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(keyboardKey);
                                    break;
                            }
                        }
                    }

                    break;

                case "profileDeviceName":
                    Bundle profileDeviceNameBundle = mangedConfigBundle.getBundle(key);
                    if (profileDeviceNameBundle != null) {
                        // A new DeviceName per device-name bundle; its fields stay at the model
                        // defaults for keys that are absent.
                        DeviceName deviceName = new DeviceName();

                        Set<String> deviceNameKeys = profileDeviceNameBundle.keySet();
                        for (String deviceNameKey : deviceNameKeys) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            switch (deviceNameKey) {
                                case "doSettingsDeviceName":
                                    String deviceNameValue = profileDeviceNameBundle.getString(deviceNameKey);
                                    deviceName.setDeviceName(deviceNameValue);
                                    break;

                                case "doSettingsAllowDeviceNameChangeByUser":
                                    boolean isDeviceNameChangeAllowed = profileDeviceNameBundle.getBoolean(deviceNameKey);
                                    deviceName.setCanChangeByUser(isDeviceNameChangeAllowed);
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(deviceNameKey);
                                    break;
                            }
                        }

                        // Stored whenever the bundle exists, even if it held only unknown keys.
                        deviceCustomizationPolicy.setDeviceName(deviceName);
                    }

                    break;

                case "profileDeviceQP":
                    Bundle quickPanelBundle = mangedConfigBundle.getBundle(key);

                    if (quickPanelBundle != null) {
                        Set<String> quickPanelKeys = quickPanelBundle.keySet();
                        for (String quickPanelKey : quickPanelKeys) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            switch (quickPanelKey) {
                                case "profileDeviceQPItems":
                                    // Starts as null so an items key without a bundle behind it
                                    // stores null for the quick-panel items.
                                    QuickPanelItems quickPanelItems = null;

                                    Bundle quickPanelItemsBundle = quickPanelBundle.getBundle(quickPanelKey);
                                    if (quickPanelItemsBundle != null) {
                                        AppLog.info("DeviceCustomizationPolicyParser", "Extract quick panel items");

                                        QuickPanelItems.Builder quickPanelItemsBuilder = new QuickPanelItems.Builder();

                                        Set<String> items = quickPanelItemsBundle.keySet();
                                        for (String qpItem : items) {
                                            if (ManagedConfigParser.getInstance().hasError()) {
                                                // error occurred while parsing bundle
                                                // stop the parser from processing the configuration
                                                break;
                                            }

                                            switch (qpItem) {
                                                case "profileDeviceQPItemSync":
                                                    boolean syncFlag = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.sync(syncFlag);
                                                    break;

                                                case "profileDeviceQPItemWifi":
                                                    boolean isWifiEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    // The hotspot flag is read here together with wifi;
                                                    // a missing hotspot key reads false, and a hotspot
                                                    // key without a wifi key never reaches the builder.
                                                    boolean isHotspotEnabled = quickPanelItemsBundle.getBoolean("profileDeviceQPItemHotspot");
                                                    quickPanelItemsBuilder.connections(isWifiEnabled, isHotspotEnabled);
                                                    break;

                                                case "profileDeviceQPItemHotspot":
                                                    // read together with the wifi item
                                                    break;

                                                case "profileDeviceQPItemBt":
                                                    boolean isBluetoothEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.bluetooth(isBluetoothEnabled);
                                                    break;

                                                case "profileDeviceQPItemLocation":
                                                    boolean isLocationEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.location(isLocationEnabled);
                                                    break;

                                                case "profileDeviceQPItemAirplane":
                                                    boolean isAirplaneModeEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.airplaneMode(isAirplaneModeEnabled);
                                                    break;

                                                case "profileDeviceQPItemDolby":
                                                    boolean isDolbyEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.dolby(isDolbyEnabled);
                                                    break;

                                                case "profileDeviceQPItemRotate":
                                                    boolean isAutoRotateEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.autoRotate(isAutoRotateEnabled);
                                                    break;

                                                case "profileDeviceQPItemAllShareCast":
                                                    boolean isAllShareCastEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.allShareCast(isAllShareCastEnabled);
                                                    break;

                                                case "profileDeviceQPItemNfc":
                                                    boolean isNFCEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.nfc(isNFCEnabled);
                                                    break;

                                                case "profileDeviceQPItemDex":
                                                    boolean isDexEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.dex(isDexEnabled);
                                                    break;

                                                case "profileDeviceQPItemDormantMode":
                                                    boolean isDormantEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.dormant(isDormantEnabled);
                                                    break;

                                                case "profileDeviceQPItemAlwaysOn":
                                                    boolean isAlwaysOnEnabled = quickPanelItemsBundle.getBoolean(qpItem);
                                                    quickPanelItemsBuilder.alwaysOnDisplay(isAlwaysOnEnabled);
                                                    break;

                                                default:
                                                    ManagedConfigParser.getInstance().addUnknownKeyError(qpItem);
                                                    break;
                                            }
                                        }

                                        // Built only when the items bundle exists, after every
                                        // item key has set its part on the builder.
                                        quickPanelItems = quickPanelItemsBuilder.build();
                                    }
                                    // Stored on every pass through this key, so a null items
                                    // bundle replaces any earlier value with null.
                                    deviceCustomizationPolicy.setQuickPanelItems(quickPanelItems);
                                    break;

                                case "profileDeviceQPEditing":
                                    boolean isEditingEnabled = quickPanelBundle.getBoolean(quickPanelKey);
                                    deviceCustomizationPolicy.setQuickPanelEditing(isEditingEnabled);
                                    break;

                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(quickPanelKey);
                                    break;
                            }
                        }
                    }
                    break;

                case "profileDeviceSettingsConfigItems":
                    // Each element of this array describes one settings item with a name, hide and
                    // modify flags, a value and an on-off type.
                    Parcelable[] deviceSettingsConfigItemsBundleArray = mangedConfigBundle.getParcelableArray(key);
                    if (deviceSettingsConfigItemsBundleArray != null) {
                        AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceSettingsConfigItemArray");

                        Set<DeviceSettingsConfigItem> deviceSettingsConfigItems = new HashSet<>();

                        DeviceSettingsConfigItem deviceSettingsConfigItem;

                        for (Parcelable deviceSettingsConfigItemParcelable : deviceSettingsConfigItemsBundleArray) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            Bundle deviceSettingsConfigItemBundle = (Bundle) deviceSettingsConfigItemParcelable;
                            // A null element discards the whole set, including items already
                            // parsed, and null is stored for the settings items.
                            if (deviceSettingsConfigItemBundle == null) {
                                AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceSettingsConfigItemArray - null bundle!");
                                deviceSettingsConfigItems = null;
                                break;
                            }

                            DeviceSettingsConfigItem.Builder deviceSettingsConfigItemBuilder = new DeviceSettingsConfigItem.Builder();

                            Set<String> deviceSettingsConfigItemKeys = deviceSettingsConfigItemBundle.keySet();
                            Set<String> missingKeys = new HashSet<>();
                            // A positive answer from the mandatory-key check discards the whole
                            // set, just as a null element does.
                            boolean atLeastOneKeyMissing = ManagedConfigParser.getInstance().isMandatoryKeyMissing(deviceSettingsConfigItemKeys, missingKeys);
                            if (atLeastOneKeyMissing) {
                                deviceSettingsConfigItems = null;
                                break;
                            }

                            // An exception while parsing one item is logged and only that item is
                            // skipped; items before and after it stay in the set.
                            try {
                                for (String deviceSettingsConfigItemKey : deviceSettingsConfigItemKeys) {
                                    if (ManagedConfigParser.getInstance().hasError()) {
                                        // error occurred while parsing bundle
                                        // stop the parser from processing the configuration
                                        break;
                                    }

                                    AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceSettingsConfigItemArray - parsing key : " + deviceSettingsConfigItemKey);

                                    switch (deviceSettingsConfigItemKey) {
                                        case "profileDeviceSettingsConfigName":
                                            String name = deviceSettingsConfigItemBundle.getString(deviceSettingsConfigItemKey);
                                            deviceSettingsConfigItemBuilder.setName(name);
                                            break;

                                        case "profileDeviceSettingsConfigHide":
                                            boolean hide = deviceSettingsConfigItemBundle.getBoolean(deviceSettingsConfigItemKey);
                                            deviceSettingsConfigItemBuilder.setHide(hide);
                                            break;

                                        case "profileDeviceSettingsConfigModify":
                                            boolean modify = deviceSettingsConfigItemBundle.getBoolean(deviceSettingsConfigItemKey);
                                            deviceSettingsConfigItemBuilder.setModify(modify);
                                            break;

                                        case "profileDeviceSettingsConfigValue":
                                            String value = deviceSettingsConfigItemBundle.getString(deviceSettingsConfigItemKey);
                                            deviceSettingsConfigItemBuilder.setValue(value);
                                            break;

                                        case "profileDeviceSettingsConfigOnoff":
                                            // Missing or unrecognized on-off text falls back to
                                            // NA.
                                            DeviceSettingsConfigItem.CONFIG_TYPE onOff = DeviceSettingsConfigItem.CONFIG_TYPE.NA;
                                            try {
                                                onOff = DeviceSettingsConfigItem.CONFIG_TYPE.valueOf(deviceSettingsConfigItemBundle.getString(deviceSettingsConfigItemKey));
                                            } catch (IllegalArgumentException | NullPointerException exception) {
                                                AppLog.error("DeviceCustomizationPolicyParser", "Exception thrown - " + exception.getMessage());
                                                exception.printStackTrace();
                                            }
                                            deviceSettingsConfigItemBuilder.setConfigType(onOff);
                                            break;

                                        default:
                                            ManagedConfigParser.getInstance().addUnknownKeyError(deviceSettingsConfigItemKey);
                                            // continue moves on to the next key exactly as break
                                            // would, since the switch is the last statement of the
                                            // loop body.
                                            continue;
                                    }
                                }

                                deviceSettingsConfigItem = deviceSettingsConfigItemBuilder.build();
                                // Items without a name are dropped; mName is read directly from
                                // the built item.
                                if (!TextUtils.isEmpty(deviceSettingsConfigItem.mName)) {
                                    deviceSettingsConfigItems.add(deviceSettingsConfigItem);
                                }
                            } catch (Exception e) {
                                AppLog.info("DeviceCustomizationPolicyParser", "@extractDeviceSettingsConfigItemArray - exception  " + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        deviceCustomizationPolicy.setDeviceSettingsConfigItems(deviceSettingsConfigItems);
                    } else {
                        AppLog.info("DeviceCustomizationPolicyParser", "DEV_SETTINGS_CONFIG_ITEMS_BUNDLE_ARRAY_KEY -> null");
                    }

                    break;

                case "profileDeviceAudioVolumes":
                    Parcelable[] audioVolumesBundleArray = mangedConfigBundle.getParcelableArray(key);
                    if (audioVolumesBundleArray != null) {
                        AppLog.info("DeviceCustomizationPolicyParser", "@extraAudioVolumesBundleArray");

                        Set<AudioVolume> audioVolumeSet = new HashSet<>();

                        AudioVolume audioVolume;

                        for (Parcelable audioVolumeBundleParcelable : audioVolumesBundleArray) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                // error occurred while parsing bundle
                                // stop the parser from processing the configuration
                                break;
                            }

                            Bundle audioVolumeBundle = (Bundle) audioVolumeBundleParcelable;
                            // A null element discards the whole audio volume set and stores null,
                            // just as for the settings items.
                            if (audioVolumeBundle == null) {
                                AppLog.info("DeviceCustomizationPolicyParser", "@extraAudioVolumesBundleArray - null bundle!");
                                audioVolumeSet = null;
                                break;
                            }

                            try {
                                // A failure inside extractAudioVolume drops only that element; the
                                // others are still added.
                                audioVolume = extractAudioVolume(audioVolumeBundle);
                                audioVolumeSet.add(audioVolume);
                            } catch (Exception e) {
                                AppLog.info("DeviceCustomizationPolicyParser", "@extraAudioVolumesBundleArray - exception  " + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        // Stored even when the loop stopped early, so the set may hold only the
                        // volumes parsed before the stop.
                        deviceCustomizationPolicy.setAudioVolumes(audioVolumeSet);
                    } else {
                        AppLog.info("DeviceCustomizationPolicyParser", "DEV_SETTINGS_AUDIO_VOLUMES -> null");
                    }

                    break;

                case "profileDeviceBatteryProtection":
                    // The flag is stored as given; true enables the battery protection setting.
                    boolean enableBatteryProtectionSetting = mangedConfigBundle.getBoolean(key);
                    deviceCustomizationPolicy.setEnableBatteryProtectionSetting(enableBatteryProtectionSetting);

                    break;

                case "profileDeviceProfileName":
                    // the profile name is not part of the policy model
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        return deviceCustomizationPolicy;
    }


    /**
     * Sends an intent to this app's own receivers in another user's space. setPackage limits
     * delivery to this package, KEY_USER_ID tells the receiver which user sent it, and setFlags
     * replaces every flag already on the intent with FLAG_INCLUDE_STOPPED_PACKAGES, so flags set
     * by callers do not survive. Only receivers holding the permission named in the last argument
     * get the broadcast.
     */
    public static void sendBroadcastToContainer(Intent intent, UserHandle userHandle) {
        intent.setPackage(DeviceInfo.getContext().getPackageName());
        intent.putExtra("KEY_USER_ID", UserHandle.myUserId());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        DeviceInfo.getContext().sendBroadcastAsUser(intent, userHandle,
                "com.samsung.android.knox.permission.KNOX_CONTAINER");
    }

    // Configuration Parsers
    public static AudioVolume extractAudioVolume(Bundle audioVolumeBundle) {
        // Reads one stream type and level pair. streamType starts at NA and streamLevel at "", and
        // an empty or unknown stream name keeps NA. audioVolumeInfo is called after every key with
        // the values gathered so far, so its last call carries both once both keys have been seen;
        // a bundle with no keys never calls it.
        AudioVolume.Builder audioVolumeBuilder = new AudioVolume.Builder();
        AudioVolume.AUDIO_STREAM_TYPE streamType = AudioVolume.AUDIO_STREAM_TYPE.NA;
        String streamLevel = "";
        for (String config : audioVolumeBundle.keySet()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            switch (config) {
                case "profileDeviceAudioVolumeStream":
                    try {
                        String streamTypeName = audioVolumeBundle.getString(config);
                        if (!TextUtils.isEmpty(streamTypeName)) {
                            // valueOf needs the exact constant name; anything else throws, is
                            // logged, and leaves the stream type at its previous value.
                            streamType = AudioVolume.AUDIO_STREAM_TYPE.valueOf(streamTypeName);
                        }
                    } catch (Exception e) {
                        AppLog.error("DeviceCustomizationPolicyParser",
                                LogHelper.newMessageBuilder("@extractAudioVolumeBundle - ")
                                        .append(e.getMessage()).toString());
                    }
                    break;

                case "profileDeviceAudioVolumeLevel":
                    streamLevel = audioVolumeBundle.getString(config);
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(config);
            }
            // Called even after an unknown key, so the builder always receives the most recent
            // pair of values.
            audioVolumeBuilder.audioVolumeInfo(streamType, streamLevel);
        }
        return audioVolumeBuilder.build();
    }

    /**
     * Maps advanced Wi-Fi configurations by name from an array of bundles. Every element must
     * carry the name key, and one element without it makes the whole result null. A repeated name
     * keeps only the later element. Numeric settings are read as ints, so a value of another type
     * reads as 0; a null array returns null.
     */
    public static Map<String, AdvancedWifiConfig> extractAdvancedWifiConfigs(
            Parcelable[] advancedWifiConfigurationsBundleArr) {
        AppLog.info("AdvancedWifiPolicyParser", "@extractAdvanceWifiConfigurationsBundleArr");
        if (advancedWifiConfigurationsBundleArr == null) {
            return null;
        }

        Map<String, AdvancedWifiConfig> advancedWifiConfigurations = new HashMap<>();
        for (Parcelable advanceWifiParcelable : advancedWifiConfigurationsBundleArr) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            Bundle advanceWifiBundle = (Bundle) advanceWifiParcelable;
            Set<String> keys = advanceWifiBundle.keySet();

            HashSet<String> mandatoryKeys = LogHelper.newKeySet("profileDevControlsAdvancedWifiName");
            // Returning here discards every configuration already parsed, not only the element
            // without a name.
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
                return null;
            }

            // Starts as "" and is replaced by the name key; since the name is mandatory the map
            // key normally comes from the bundle, though getString can still yield null for a
            // value of another type.
            String advancedWifiName = "";

            AdvancedWifiConfig advancedWifiConfig = new AdvancedWifiConfig();
            for (String advancedWifiPolicyKey : keys) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                switch (advancedWifiPolicyKey) {
                    case "profileDevControlsAdvancedWifiName":
                        advancedWifiName = advanceWifiBundle.getString(
                                advancedWifiPolicyKey);
                        advancedWifiConfig.setAdvancedWifiName(advancedWifiName);
                        break;
                    case "profileDevControlsAdvancedWifiRoamTrigger":
                        advancedWifiConfig.setAdvancedWifiRoamTrigger(
                                advanceWifiBundle.getInt(advancedWifiPolicyKey));
                        break;
                    case "profileDevControlsAdvancedWifiRoamDelta":
                        advancedWifiConfig.setAdvancedWifiRoamDelta(
                                advanceWifiBundle.getInt(advancedWifiPolicyKey));
                        break;
                    case "profileDevControlsAdvancedWifiRoamScanPeriod":
                        advancedWifiConfig.setAdvancedWifiRoamScanPeriod(
                                advanceWifiBundle.getInt(advancedWifiPolicyKey));
                        break;
                    case "profileDevControlsAdvancedWifiRoamBand":
                        advancedWifiConfig.setAdvancedWifiRoamBand(
                                advanceWifiBundle.getString(advancedWifiPolicyKey));
                        break;
                    case "profileDevControlsAdvancedWifiDHCPRenewalControl":
                        advancedWifiConfig.setAdvancedWifiWifiDHCPRenewalControl(
                                advanceWifiBundle.getBoolean(advancedWifiPolicyKey));
                        break;
                    case "profileDevControlsAdvancedWifiDisableNetworkBlacklisting":
                        advancedWifiConfig.setAdvancedWifiDisableNetworkBlacklisting(
                                advanceWifiBundle.getBoolean(advancedWifiPolicyKey));
                        break;
                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(
                                advancedWifiPolicyKey);
                }
            }
            // Stored even when the loop stopped early on an error, with whatever fields had been
            // set by then.
            advancedWifiConfigurations.put(advancedWifiName, advancedWifiConfig);
        }
        return advancedWifiConfigurations;
    }

    /**
     * Has no null check and no mandatory key: the bundle must be non-null, and a bundle without
     * the is-controlled key still yields a policy with the enabled flag at its model default.
     */
    public static DeviceAccountPolicy extractDeviceAccountPolicy(
            Bundle deviceAccountPolicyBundle) {
        AppLog.info("DeviceAccountPolicyParser", "@extractDeviceAccountPolicy");
        DeviceAccountPolicy deviceAccountPolicy = new DeviceAccountPolicy();
        for (String deviceAccountKey : deviceAccountPolicyBundle.keySet()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            LogHelper.logKeyParsing("@extractDeviceAccountPolicy - parsing key : ",
                    deviceAccountKey, "DeviceAccountPolicyParser");
            switch (deviceAccountKey) {
                case "doDeviceAccountPolicyIsControlled":
                case "poDeviceAccountPolicyIsControlled":
                    deviceAccountPolicy.setPolicyEnabled(deviceAccountPolicyBundle.getBoolean(
                            deviceAccountKey));
                    break;

                case "doDeviceAccountAdditionIsEnabled":
                case "poDeviceAccountAdditionIsEnabled":
                    deviceAccountPolicy.setDeviceAccountAdditionEnabled(
                            deviceAccountPolicyBundle.getBoolean(deviceAccountKey));
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(deviceAccountKey);
            }
        }
        return deviceAccountPolicy;
    }

    /**
     * Every element must be a non-null Bundle; a null element returns null for the whole array, as
     * does a positive answer from the mandatory-key check. A null array also returns null.
     */
    public static Set<DeviceAccountAdditionConfig> extractDeviceAccountAdditionConfigs(
            Parcelable[] deviceAccountConfigBundleArr) {
        AppLog.info("DeviceAccountAdditionConfigParser",
                "@extractDeviceAccountAdditionConfigArray");
        if (deviceAccountConfigBundleArr == null) {
            return null;
        }

        Set<DeviceAccountAdditionConfig> deviceAccountAdditionConfigs = new HashSet<>();
        for (Parcelable deviceAccountConfigParcelable : deviceAccountConfigBundleArr) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            Bundle deviceAccountConfigBundle = (Bundle) deviceAccountConfigParcelable;
            if (deviceAccountConfigBundle == null) {
                AppLog.info("DeviceAccountAdditionConfigParser",
                        "@extractDeviceAccountAdditionConfigArray - null bundle!");
                return null;
            }

            DeviceAccountAdditionConfig.Builder deviceAccountAdditionConfigBuilder =
                    new DeviceAccountAdditionConfig.Builder();
            Set<String> deviceAccountConfigKeys = deviceAccountConfigBundle.keySet();

            // The mandatory set passed here is created empty.
            Set<String> mandatoryKeys = new HashSet<>();
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(deviceAccountConfigKeys,
                    mandatoryKeys)) {
                return null;
            }

            for (String deviceAccountAdditionConfigKey : deviceAccountConfigKeys) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                if (LogHelper.logKeyParsingAndMatch(
                        "@extractDeviceAccountAdditionConfigArray - parsing key : ",
                        deviceAccountAdditionConfigKey,
                        "DeviceAccountAdditionConfigParser",
                        "profileDeviceAccountPolicyAddAccountsToAdditionList")) {
                    deviceAccountAdditionConfigBuilder.setAccounts(
                            deviceAccountConfigBundle.getString(
                                    deviceAccountAdditionConfigKey));
                    // Giving an accounts list fixes the config type to BLACKLIST; the account type
                    // key sets only the type name.
                    deviceAccountAdditionConfigBuilder.setConfigType(
                            DeviceAccountAdditionConfig.CONFIG_TYPE.BLACKLIST);
                } else if (deviceAccountAdditionConfigKey.equals(
                        "profileDeviceAccountPolicyAddAccountType")) {
                    deviceAccountAdditionConfigBuilder.setAccountType(
                            deviceAccountConfigBundle.getString(
                                    deviceAccountAdditionConfigKey));
                } else {
                    ManagedConfigParser.getInstance().addUnknownKeyError(
                            deviceAccountAdditionConfigKey);
                }
            }

            DeviceAccountAdditionConfig deviceAccountAdditionConfig =
                    deviceAccountAdditionConfigBuilder.build();

            // Entries without an accounts string are left out, so an element holding only an
            // account type contributes nothing.
            if (!TextUtils.isEmpty(deviceAccountAdditionConfig.mAccounts)) {
                deviceAccountAdditionConfigs.add(deviceAccountAdditionConfig);
            }
        }
        return deviceAccountAdditionConfigs;
    }

    /**
     * Returns null for a null bundle or a missing is-controlled key for the chosen prefix; exempt
     * packages stay the raw string from the bundle, split elsewhere if at all.
     */
    public static ClientCertificateManagementPolicy extractClientCertificateManagementPolicy(
            Bundle bundle, boolean forDeviceOwner) {
        AppLog.info("ClientCertificateManagementParser",
                "@extractClientCertificateManagementBundle");
        if (bundle == null) {
            AppLog.info("ClientCertificateManagementParser",
                    "@extractClientCertificateManagementBundle - null bundle!");
            return null;
        }

        ClientCertificateManagementPolicy clientCertificateManagementPolicy =
                new ClientCertificateManagementPolicy();
        Set<String> keys = bundle.keySet();

        Set<String> mandatoryKeys = new HashSet<>();
        if (forDeviceOwner) {
            mandatoryKeys.add("doClientCertificatePolicyIsControlled");
        } else {
            mandatoryKeys.add("poClientCertificatePolicyIsControlled");
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        for (String clientCertificateManagementKey : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            LogHelper.logKeyParsing(
                    "@extractClientCertificateManagementBundle - parsing key : ",
                    clientCertificateManagementKey,
                    "ClientCertificateManagementParser");
            switch (clientCertificateManagementKey) {
                case "doClientCertificatePolicyIsControlled":
                case "poClientCertificatePolicyIsControlled":
                    clientCertificateManagementPolicy.setPolicyEnabled(
                            bundle.getBoolean(clientCertificateManagementKey));
                    break;

                case "doClientCertificatePolicyExemptPackages":
                case "poClientCertificatePolicyExemptPackages":
                    clientCertificateManagementPolicy.setExemptPackages(
                            bundle.getString(clientCertificateManagementKey));
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(
                            clientCertificateManagementKey);
            }
        }

        return clientCertificateManagementPolicy;
    }

    /**
     * Only do-prefixed keys exist. For a device owner the is-controlled key is mandatory;
     * otherwise the mandatory set is empty, so every key in a po bundle is simply reported as
     * unknown. The bundle is dereferenced without a null check.
     */
    public static DateTimePolicy extractDateTimePolicy(Bundle bundle, boolean forDeviceOwner) {
        AppLog.info("DateTimePolicyParser", "@extractDateTimePolicyBundle");
        DateTimePolicy DateTimePolicy = new DateTimePolicy();
        Set<String> keys = bundle.keySet();

        Set<String> mandatoryKeys = new HashSet<>();
        if (forDeviceOwner) {
            mandatoryKeys.add("doDateTimeChangePolicyIsControlled");
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        for (String dateTimeKey : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            // The helper's boolean result selects the is-controlled branch; the allow-change key
            // is compared directly next.
            if (LogHelper.logKeyParsingAndMatch("@extractDateTimePolicyBundle - parsing key : ",
                    dateTimeKey,
                    "DateTimePolicyParser",
                    "doDateTimeChangePolicyIsControlled")) {
                DateTimePolicy.setPolicyEnabled(bundle.getBoolean(dateTimeKey));
            } else if (dateTimeKey.equals("doDateTimeChangeIsAllowed")) {
                DateTimePolicy.setAllowDateTimeChange(
                        bundle.getBoolean(dateTimeKey));
            } else {
                ManagedConfigParser.getInstance().addUnknownKeyError(dateTimeKey);
            }
        }

        return DateTimePolicy;
    }

    /**
     * Returns null for a null bundle or a missing is-controlled key for the chosen prefix; the
     * allow list is copied as one raw string.
     */
    public static DeviceAdminWhitelistPolicy extractDeviceAdminWhitelistPolicy(
            Bundle deviceAdminWhitelistBundle, boolean forDeviceOwner) {
        AppLog.info("DeviceAdminWhitelistPolicyParser", "@extractDeviceAdminWhitelistBundle");
        if (deviceAdminWhitelistBundle == null) {
            AppLog.info("DeviceAdminWhitelistPolicyParser",
                    "@extractDeviceAdminWhitelistBundle - null bundle!");
            return null;
        }

        DeviceAdminWhitelistPolicy deviceAdminWhitelistPolicy = new DeviceAdminWhitelistPolicy();
        Set<String> keys = deviceAdminWhitelistBundle.keySet();

        Set<String> mandatoryKeys = new HashSet<>();
        if (forDeviceOwner) {
            mandatoryKeys.add("doDeviceAdminIsControlled");
        } else {
            mandatoryKeys.add("poDeviceAdminIsControlled");
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            LogHelper.logKeyParsing(
                    "@extractDeviceAdminWhitelistBundle - parsing key : ",
                    key, "DeviceAdminWhitelistPolicyParser");
            switch (key) {
                case "doDeviceAdminIsControlled":
                case "poDeviceAdminIsControlled":
                    deviceAdminWhitelistPolicy.setPolicyEnabled(
                            deviceAdminWhitelistBundle.getBoolean(key));
                    break;

                case "poDeviceAdminWhitelist":
                case "doDeviceAdminWhitelist":
                    deviceAdminWhitelistPolicy.setDeviceAdminWhitelist(
                            deviceAdminWhitelistBundle.getString(key));
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }

        return deviceAdminWhitelistPolicy;
    }

    /**
     * Collects DualDAR settings into locals first and combines them into one DualDARConfig after
     * the loop, so the timeout pair and the restrict-DE pair are set together whatever the key
     * order. Defaults when keys are absent: restrictDe true, no restricted packages, NO_LOCKOUT
     * and a timeout of -1. Password keys exist only with the do prefix.
     */
    public static DualDARPolicy extractDualDarPolicy(
            Bundle dualDarBundle, boolean forDeviceOwner) {
        AppLog.info("DualDARPolicyParser", "@DualDARPolicyParser");
        if (dualDarBundle == null) {
            AppLog.info("DualDARPolicyParser",
                    "@DualDARPolicyParser - null bundle!");
            return null;
        }
        DualDARPolicy dualDARPolicy = new DualDARPolicy();
        // These locals are shared by several case branches and combined only once the loop ends.
        String restrictedDePkgs = null;
        boolean restrictDe = true;
        String timeoutType = DualDARConfig.TIMEOUT_TYPE.NO_LOCKOUT.name();
        long timeoutValue = -1;
        Set<String> keys = dualDarBundle.keySet();
        Set<String> mandatoryKeys = new HashSet<>();
        if (forDeviceOwner) {
            mandatoryKeys.add("doDualDarIsEnabled");
        } else {
            mandatoryKeys.add("poDualDarIsEnabled");
        }
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        for (String key : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            LogHelper.logKeyParsing(
                    "@DualDARPolicyParser - parsing key : ",
                    key, "DualDARPolicyParser");

            switch (key) {
                case "doDualDarIsEnabled":
                case "poDualDarIsEnabled":
                    dualDARPolicy.setEnabled(dualDarBundle.getBoolean(key));
                    break;

                case "poDualDarRestrictDe":
                case "doDualDarRestrictDe":
                    restrictDe = dualDarBundle.getBoolean(key);
                    break;

                case "doDualDarRestrictDeApps":
                case "poDualDarRestrictDeApps":
                    restrictedDePkgs = dualDarBundle.getString(key);
                    break;

                case "doDualDarPasswordMinLength":
                    // Empty or non-numeric text stores null as the inner minimum length; for
                    // example "6" gives 6 and "six" gives null.
                    String minLength = dualDarBundle.getString(key);
                    Integer innerPasswordLength = null;
                    try {
                        if (!TextUtils.isEmpty(minLength)) {
                            innerPasswordLength = Integer.parseInt(minLength);
                        }
                    } catch (NumberFormatException nfe) {
                        AppLog.error("DualDARPolicyParser", "Invalid format" + nfe);
                    }
                    dualDARPolicy.setPasswordMinLengthForInner(innerPasswordLength);
                    break;

                case "doDualDarSetNewPasswordInnerLayer":
                    dualDARPolicy.setInnerPassword(
                            dualDarBundle.getString(key));
                    break;

                case "doDualDarTimeoutType":
                case "poDualDarTimeoutType":
                    timeoutType = dualDarBundle.getString(key);
                    // Empty or missing type text resets to the name of NO_LOCKOUT, so timeoutType
                    // is never null when valueOf runs below.
                    if (TextUtils.isEmpty(timeoutType)) {
                        timeoutType = DualDARConfig.TIMEOUT_TYPE.NO_LOCKOUT.name();
                    }
                    break;

                case "doDualDarTimeoutValue":
                case "poDualDarTimeoutValue":
                    // Example: "15" gives 15 * 60 * 1000 = 900000; missing or non-numeric text
                    // gives -1.
                    try {
                        // Minutes to milliseconds
                        timeoutValue = Long.parseLong(dualDarBundle.getString(key))
                                * 60L
                                * 1000L;
                    } catch (NumberFormatException | NullPointerException e) {
                        AppLog.error("DualDARPolicyParser",
                                "Not a valid format, default to -1");
                        timeoutValue = -1;
                    }
                    break;

                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }
        // The config is built even when the loop stopped on an error, using whatever values were
        // collected by then.
        DualDARConfig.Builder builder = new DualDARConfig.Builder();
        DualDARConfig.TIMEOUT_TYPE type = DualDARConfig.TIMEOUT_TYPE.NO_LOCKOUT;
        try {
            // Text that names no TIMEOUT_TYPE constant is logged and leaves NO_LOCKOUT.
            type = DualDARConfig.TIMEOUT_TYPE.valueOf(timeoutType);
        } catch (IllegalArgumentException ie) {
            AppLog.error("DualDARPolicyParser",
                    "Illegal argument found for dual dar" + timeoutType);
        }
        // The timeout and restrict-DE values reach the builder here, after every key was read.
        builder.timeoutInfo(type, timeoutValue)
                .restrictDeInfo(restrictDe, restrictedDePkgs);
        dualDARPolicy.setDualDARConfig(builder.build());
        return dualDARPolicy;
    }

    // Policy Application Methods
    public static void startPolicyApplicationServices() {
        // The battery service is started first and handles its own exceptions, so a failure there
        // never prevents the key-mapping check; that check and its service start run only while
        // key mapping is enabled.
        startBatteryOptimizationService();
        try {
            if (KeyMappingPolicyMDMUtils.isKeyMappingEnabled()) {
                AppLog.info("KPUUtils", "@startPolicyApplicationServices");
                Intent serviceForKeyInterceptIntent = new Intent(
                        DeviceInfo.getContext(), KPUKeyMappingService.class);
                serviceForKeyInterceptIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                DeviceInfo.getContext().startService(serviceForKeyInterceptIntent);
            }
        } catch (Exception e) {
            AppLog.error("KPUUtils",
                    LogHelper.newMessageBuilder("@startPolicyApplicationServices key-mapping - ")
                            .append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }

    public static void startBatteryOptimizationService() {
        try {
            // Starts the battery service only while shutdown is enabled, passing BOOT_UP_RESTART
            // as the event extra; any exception is logged and swallowed.
            if (ProfileParserUtils.isShutdownEnabled()) {
                AppLog.info("KPUUtils", "@startShutDownService");
                Intent intent = new Intent(DeviceInfo.getContext(),
                        KPUBatteryOptimizationService.class);
                intent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                intent.putExtra("KEY_KPU_EVENT_EXTRA",
                        BatteryOptimizationPolicy.ShutdownEvent.BOOT_UP_RESTART);
                DeviceInfo.getContext().startService(intent);
            }
        } catch (Exception e) {
            AppLog.info("KPUUtils", LogHelper.newMessageBuilder(
                    "@startPolicyApplicationServices battery-optimization - exception : ")
                    .append(e.getMessage())
                    .toString());
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the INSTALL_KSP action, carrying this app's package name, to one fixed package as
     * the system user. FLAG_INCLUDE_STOPPED_PACKAGES lets the target receive it even while
     * stopped. Nothing is returned, and exceptions are not caught here.
     */
    public static void sendKesCrossProfileBroadcast() {
        AppLog.info("KPUUtils", "@sendKESCrossProfileBroadcast");
        int adminApiVersion = KPUConstants.ADMIN_API_VERSION;
        final Intent smdmsInstallIntent = new Intent(
                "com.sec.enterprise.knox.cloudmdm.smdms.intent.action.INSTALL_KSP");
        smdmsInstallIntent.putExtra(
                "com.sec.enterprise.knox.cloudmdm.smdms.intent.extra.KSP_PACKAGE_NAME",
                DeviceInfo.getContext().getPackageName());
        smdmsInstallIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        smdmsInstallIntent
                .setPackage("com.sec.enterprise.knox.cloudmdm.smdms");
        DeviceInfo.getContext().sendBroadcastAsUser(smdmsInstallIntent,
                UserHandle.SYSTEM);
    }

    /**
     * Activity-based counterpart of sendKesCrossProfileBroadcast: starts the INSTALL_KSP activity
     * in a new, cleared task and returns true only when startActivity did not throw. Unlike the
     * broadcast it names no target package, so the system resolves which activity handles the
     * action.
     */
    public static boolean launchKesCrossProfileActivity() {
        boolean status = false;
        AppLog.info("KPUUtils", "@sendKESCrossProfilePolicy");
        try {
            int adminApiVersion = KPUConstants.ADMIN_API_VERSION;
            final Intent smdmsInstallIntent = new Intent(
                    "com.sec.enterprise.knox.cloudmdm.smdms.intent.action.INSTALL_KSP");
            smdmsInstallIntent.putExtra(
                    "com.sec.enterprise.knox.cloudmdm.smdms.intent.extra.KSP_PACKAGE_NAME",
                    DeviceInfo.getContext().getPackageName());
            smdmsInstallIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            DeviceInfo.getContext().startActivity(smdmsInstallIntent);
            status = true;
        } catch (ActivityNotFoundException ae) {
            ae.printStackTrace();
            AppLog.info("KPUUtils", ae.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return status;
    }

    /**
     * Records the license state as a successful key report under kpePremiumLicenseKey in the
     * KPU_CATEGORY report, reusing the saved category report when one exists. Only the last four
     * characters of the key reach the message, appended after the builder's "..." start; for
     * example "ABCDEFGH" becomes "...EFGH", while a key of four characters or fewer is shown
     * whole. An empty key stores the no-license message.
     */
    public static void saveLicenseKeyInfoToReport() {
        String kpePremiumLicenseKey = KpuConfigManager.getInstance().getOwner();
        CategoryReport report = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
        if (report == null) {
            report = new CategoryReport();
        }
        KeyReport keyReport = new KeyReport();
        keyReport.setReportStatus(1);
        keyReport.setPolicyStatus(true);
        String licenseKeyStatus = "";
        if (TextUtils.isEmpty(kpePremiumLicenseKey)) {
            licenseKeyStatus = LogHelper.getString(R.string.no_license_activated);
        } else {
            // Only the last four characters of the key are shown
            StringBuilder maskedKey = LogHelper.newBuilder("...");
            // Keys of four characters or fewer are kept whole, since cutting them would need a
            // negative start index.
            if (kpePremiumLicenseKey != null && !kpePremiumLicenseKey.isEmpty() && kpePremiumLicenseKey.length() > 4) {
                kpePremiumLicenseKey = kpePremiumLicenseKey.substring(kpePremiumLicenseKey.length() - 4);
            }
            maskedKey.append(kpePremiumLicenseKey);
            licenseKeyStatus = DeviceInfo.getContext().getResources().getString(R.string.license_activated_successfully, maskedKey.toString());
        }
        keyReport.setMessage(licenseKeyStatus);
        report.setKeyReport("kpePremiumLicenseKey", keyReport);
        ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", report, KPUConstants.KPU_STATUS.SUCCESS);
        AppLog.debug("KPUUtils", "@saveLicenseKeyInfoToReport - saved");
    }

    /**
     * Builds an ApplicationPolicy whose lists are kept as raw strings. The mandatory is-controlled
     * key follows isDeviceOwner; widget lists and app updates exist only with the do prefix, and
     * poAppMgmtInstallApp only with po. Returns null for a null bundle or a missing is-controlled
     * key.
     */
    public static ApplicationPolicy parseApplicationPolicy(Bundle managedConfigFromRestriction, boolean isDeviceOwner) {
        AppLog.debug("ApplicationPolicyParser", "@extractApplicationPolicy");
        if (managedConfigFromRestriction == null) {
            AppLog.debug("ApplicationPolicyParser", "@extractApplicationPolicy - null bundle!");
            return null;
        }
        ApplicationPolicy applicationPolicy = new ApplicationPolicy();
        Set<String> mangedConfigKeyList = managedConfigFromRestriction.keySet();
        HashSet<String> keysToHaveCheck = new HashSet<>();
        if (isDeviceOwner) {
            keysToHaveCheck.add("doAppMgmtIsControlled");
        } else {
            keysToHaveCheck.add("poAppMgmtIsControlled");
        }
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(managedConfigFromRestriction.keySet(), keysToHaveCheck)) {
            return null;
        }
        for (String key : mangedConfigKeyList) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            LogHelper.logDebug("@extractApplicationPolicy - parsing key : ", key, "ApplicationPolicyParser");
            switch (key) {
                case "doAppMgmtAllowlistWidget":
                    applicationPolicy.setWidgetWhitelist(managedConfigFromRestriction.getString(key));
                    break;
                case "poAppMgmtAutoLaunchApp":
                case "doAppMgmtAutoLaunchApp":
                    applicationPolicy.setAutoLaunchApp(managedConfigFromRestriction.getString(key));
                    break;
                case "poAppMgmtWhitelistAppBySignature":
                case "doAppMgmtWhitelistAppBySignature":
                    applicationPolicy.setAppSignaturesToWhitelist(managedConfigFromRestriction.getString(key));
                    break;
                case "poAppMgmtForceStopBlacklist":
                case "doAppMgmtForceStopBlacklist":
                    applicationPolicy.setForceStopBlacklist(managedConfigFromRestriction.getString(key));
                    break;
                case "poAppMgmtClearDataBlocklist":
                case "doAppMgmtClearDataBlocklist":
                    applicationPolicy.setClearDataBlocklist(managedConfigFromRestriction.getString(key));
                    break;
                case "poAppMgmtClearCacheBlocklist":
                case "doAppMgmtClearCacheBlocklist":
                    applicationPolicy.setClearCacheBlocklist(managedConfigFromRestriction.getString(key));
                    break;
                case "poAppMgmtBlacklistAppBySignature":
                case "doAppMgmtBlacklistAppBySignature":
                    applicationPolicy.setAppSignaturesToBlacklist(managedConfigFromRestriction.getString(key));
                    break;
                case "doAppMgmtToAllowUSBDeviceAccessForApps":
                case "poAppMgmtToAllowUSBDeviceAccessForApps":
                    applicationPolicy.setEnableAppUsbDeviceAccess(managedConfigFromRestriction.getBoolean(key));
                    break;
                case "doAppMgmtDisableApp":
                case "poAppMgmtDisableApp":
                    applicationPolicy.setDisableApp(managedConfigFromRestriction.getString(key));
                    break;
                case "doAppMgmtWhitelistAppByName":
                case "poAppMgmtWhitelistAppByName":
                    applicationPolicy.setAppPackagesToWhitelist(managedConfigFromRestriction.getString(key));
                    break;
                case "doAppMgmtIsControlled":
                case "poAppMgmtIsControlled":
                    applicationPolicy.setEnabled(managedConfigFromRestriction.getBoolean(key));
                    break;
                case "doAppMgmtNotificationWhitelist":
                case "poAppMgmtNotificationWhitelist":
                    applicationPolicy.setNotificationsWhitelist(managedConfigFromRestriction.getString(key));
                    break;
                case "poAppMgmtBlacklistAppByName":
                case "doAppMgmtBlacklistAppByName":
                    applicationPolicy.setAppPackagesToBlacklist(managedConfigFromRestriction.getString(key));
                    break;
                case "poAppMgmtInstallApp":
                    applicationPolicy.setInstallApp(managedConfigFromRestriction.getString(key));
                    break;
                case "doAppMgmtBatteryWhitelist":
                case "poAppMgmtBatteryWhitelist":
                    applicationPolicy.setBatteryOptWhitelist(managedConfigFromRestriction.getString(key));
                    break;
                case "doAppMgmtBlocklistWidget":
                    applicationPolicy.setWidgetBlacklist(managedConfigFromRestriction.getString(key));
                    break;
                // App updates come from a nested bundle; an absent bundle is only logged and
                // leaves the app-update setting unset.
                case "doAppMgmtAppUpdates": {
                    Bundle appUpdateBundle = managedConfigFromRestriction.getBundle(key);
                    if (appUpdateBundle != null) {
                        AppUpdate.Builder builder = new AppUpdate.Builder();
                        Set<String> appUpdateBundleKeyList = appUpdateBundle.keySet();
                        AppUpdate.APP_UPDATE doType = AppUpdate.APP_UPDATE.NONE;
                        String doList = null;
                        for (String appUpdateBundleKey : appUpdateBundleKeyList) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            if (appUpdateBundleKey.equals("doAppMgmtAppUpdatesDoList")) {
                                doList = appUpdateBundle.getString(appUpdateBundleKey);
                            } else if (appUpdateBundleKey.equals("doAppMgmtAppUpdatesDoType")) {
                                String doTypeString = appUpdateBundle.getString(appUpdateBundleKey);
                                try {
                                    // A missing or unrecognized type keeps NONE, and an absent
                                    // list key keeps the list null.
                                    doType = AppUpdate.APP_UPDATE.valueOf(doTypeString);
                                } catch (IllegalArgumentException | NullPointerException e) {
                                    AppLog.error("ApplicationPolicyParser", "Unrecognized value");
                                }
                            } else {
                                ManagedConfigParser.getInstance().addUnknownKeyError(appUpdateBundleKey);
                            }
                        }
                        // Type and list are combined once the nested loop ends, so their order
                        // within the bundle does not matter.
                        builder.appUpdateInfo(doType, doList);
                        applicationPolicy.setDoAppUpdate(builder.build());
                    } else {
                        AppLog.debug("ApplicationPolicyParser", "@extractAppUpdateBundle - app update Bundle is null");
                    }
                    break;
                }
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return applicationPolicy;
    }

    /**
     * Builds an AdvancedRestrictionPolicy from flags, a USB connection type and an optional nested
     * WIPS bundle. Returns null for a null bundle or a missing is-controlled key for the chosen
     * prefix. Most keys exist only with the do prefix and are accepted whatever isDeviceOwner
     * says.
     */
    public static AdvancedRestrictionPolicy parseAdvancedRestrictionPolicy(Bundle managedConfigFromRestriction, boolean isDeviceOwner) {
        AppLog.debug("AdvancedRestrictionPolicyParser", "@extractAdvRestrictionBundle");
        if (managedConfigFromRestriction == null) {
            AppLog.debug("AdvancedRestrictionPolicyParser", "@extractAdvRestrictionBundle - null bundle!");
            return null;
        }
        AdvancedRestrictionPolicy advRestrictionPolicy = new AdvancedRestrictionPolicy();
        Set<String> keySet = managedConfigFromRestriction.keySet();
        HashSet<String> keysToHaveCheck = new HashSet<>();
        if (isDeviceOwner) {
            keysToHaveCheck.add("doAdvancedRestrictionsIsControlled");
        } else {
            keysToHaveCheck.add("poAdvancedRestrictionsIsControlled");
        }
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(managedConfigFromRestriction.keySet(), keysToHaveCheck)) {
            return null;
        }
        for (String key : keySet) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            LogHelper.logDebug("@extractAdvRestrictionBundle - parsing key : ", key, "AdvancedRestrictionPolicyParser");
            switch (key) {
                case "poAdvancedRestrictionsRemoteControl":
                case "doAdvancedRestrictionsRemoteControl":
                    advRestrictionPolicy.setAllowRC(managedConfigFromRestriction.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsWifiScan":
                    advRestrictionPolicy.setAllowWiFiScanning(managedConfigFromRestriction.getBoolean(key));
                    break;
                case "poAdvancedRestrictionsIsControlled":
                case "doAdvancedRestrictionsIsControlled":
                    advRestrictionPolicy.setPolicyEnabled(managedConfigFromRestriction.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsCCmode":
                    advRestrictionPolicy.setAllowCCMode(managedConfigFromRestriction.getBoolean(key));
                    break;
                case "doAdvancedRestrictionsDualSim":
                    advRestrictionPolicy.setAllowDualSim(managedConfigFromRestriction.getBoolean(key));
                    break;
                case "doAdvancedRestrictionWIPS": {
                    // A missing WIPS bundle is only logged and leaves the WIPS item unset.
                    Bundle wipsBundle = managedConfigFromRestriction.getBundle(key);
                    if (wipsBundle == null) {
                        AppLog.debug("AdvancedRestrictionPolicyParser", "DO_WIPS_BUNDLE_KEY -> null");
                        break;
                    }
                    AppLog.debug("AdvancedRestrictionPolicyParser", "@extractWIPSConfigItem");
                    WIPSConfigItem wipsConfig = new WIPSConfigItem();
                    Set<String> wipsKeySet = wipsBundle.keySet();
                    // The WIPS bundle needs its own is-controlled key: when it is missing the item
                    // becomes null; when it is present and false, an item with model defaults is
                    // kept and the other WIPS keys are neither read nor reported.
                    Set<String> wipsKeysToHaveCheck = LogHelper.setOf("doAdvancedRestrictionWIPSIsControlled");
                    if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(wipsKeySet, wipsKeysToHaveCheck)) {
                        wipsConfig = null;
                    } else if (wipsBundle.getBoolean("doAdvancedRestrictionWIPSIsControlled")) {
                        for (String wipsKey : wipsKeySet) {
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            AppLog.debug("AdvancedRestrictionPolicyParser", "@extractWIPSConfigItem - parsing key : " + wipsKey);
                            switch (wipsKey) {
                                case "doAdvancedRestrictionWIPSAdvanceProtection": {
                                    // Both WIPS operations fall back to ON when the text is
                                    // missing or names no OPERATION constant.
                                    WIPSConfigItem.OPERATION advProtectionState = WIPSConfigItem.OPERATION.ON;
                                    try {
                                        advProtectionState = WIPSConfigItem.OPERATION.valueOf(wipsBundle.getString(wipsKey));
                                    } catch (IllegalArgumentException | NullPointerException e) {
                                        AppLog.error("AdvancedRestrictionPolicyParser", "Cannot parse value");
                                    }
                                    wipsConfig.setWIPSAdvProtection(advProtectionState);
                                    break;
                                }
                                // Already handled by the branch that chose to read these keys, so
                                // it is skipped here rather than reported as unknown.
                                case "doAdvancedRestrictionWIPSIsControlled":
                                    break;
                                case "doAdvancedRestrictionWIPSEnforcement": {
                                    WIPSConfigItem.OPERATION enforcementState = WIPSConfigItem.OPERATION.ON;
                                    try {
                                        enforcementState = WIPSConfigItem.OPERATION.valueOf(wipsBundle.getString(wipsKey));
                                    } catch (IllegalArgumentException | NullPointerException e) {
                                        AppLog.error("AdvancedRestrictionPolicyParser", "Cannot parse value");
                                    }
                                    wipsConfig.setWIPSEnforcement(enforcementState);
                                    break;
                                }
                                default:
                                    ManagedConfigParser.getInstance().addUnknownKeyError(wipsKey);
                                    break;
                            }
                        }
                    }
                    // The WIPS item is attached only when the top-level
                    // doAdvancedRestrictionsIsControlled is true. A po bundle never has that key,
                    // so getBoolean yields false and WIPS is never attached there; when the flag
                    // is true and the item is null, null is attached.
                    if (managedConfigFromRestriction.getBoolean("doAdvancedRestrictionsIsControlled")) {
                        advRestrictionPolicy.setWIPSConfigItem(wipsConfig);
                    }
                    break;
                }
                case "doRestrictionUsbConnectionType": {
                    String usbType = managedConfigFromRestriction.getString(key);
                    // Missing or unrecognized text falls back to DEFAULT for the USB connection
                    // type.
                    AdvancedRestrictionPolicy.USB_CONNECTION_TYPE doRestrictionUsbSettingMode = AdvancedRestrictionPolicy.USB_CONNECTION_TYPE.DEFAULT;
                    try {
                        doRestrictionUsbSettingMode = AdvancedRestrictionPolicy.USB_CONNECTION_TYPE.valueOf(usbType);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        AppLog.error("AdvancedRestrictionPolicyParser", "Unrecognized value");
                    }
                    advRestrictionPolicy.setUsbConnectionType(doRestrictionUsbSettingMode);
                    break;
                }
                case "doAdvancedRestrictionsBLEScan":
                    advRestrictionPolicy.setAllowBluetoothScanning(managedConfigFromRestriction.getBoolean(key));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }
        return advRestrictionPolicy;
    }

    /**
     * Returns a policy response to the other profile. stopTransfer travels as
     * CROSS_PROFILE_STOP_TRANSFER, and when it is false the stored cross-profile policy rides
     * along; the flow id comes from the active parcel when there is one. SDK 29 and later
     * broadcast to the stored cross-profile user; earlier releases start an activity for the same
     * action, and any failure there is only printed.
     */
    public static void sendCrossProfileResponse(String data, boolean stopTransfer) {
        AppLog.debug("KPUUtils", "@sendCrossProfileResponse");
        if (ProfileParserUtils.isSdkAtLeast(29)) {
            Intent policyBroadcastFromParentToContainer = new Intent(KPUConstants.POLICY_RESPONSE_ACTION);
            policyBroadcastFromParentToContainer.putExtra(KPUConstants.policyResponseBundleKey, data);
            policyBroadcastFromParentToContainer.putExtra("CROSS_PROFILE_STOP_TRANSFER", stopTransfer);
            // The policy is attached only while the transfer continues, so a stop response carries
            // just the data and the stop flag.
            if (!stopTransfer) {
                policyBroadcastFromParentToContainer.putExtra("KEY_CROSS_PROFILE_POLICY", KpuPreferences.getInstance().getCrossProfilePolicy());
            }
            // Without an active parcel the intent carries no flow id at all.
            if (KpuConfigManager.getInstance().activeParcel != null) {
                policyBroadcastFromParentToContainer.putExtra("KEY_UNIQUE_FLOW_ID", KpuConfigManager.getInstance().activeParcel.key);
            }
            sendBroadcastToContainer(policyBroadcastFromParentToContainer, UserHandle.of(KpuPreferences.getInstance().getCrossProfileUserId()));
            return;
        }
        // The activity path carries the same extras as the broadcast path; only the delivery
        // mechanism differs.
        try {
            Intent notifyTransferSuccessIntent = new Intent(KPUConstants.POLICY_RESPONSE_ACTION);
            notifyTransferSuccessIntent.setFlags(268468224);
            notifyTransferSuccessIntent.putExtra(KPUConstants.policyResponseBundleKey, data);
            notifyTransferSuccessIntent.putExtra("CROSS_PROFILE_STOP_TRANSFER", stopTransfer);
            if (!stopTransfer) {
                notifyTransferSuccessIntent.putExtra("KEY_CROSS_PROFILE_POLICY", KpuPreferences.getInstance().getCrossProfilePolicy());
            }
            if (KpuConfigManager.getInstance().activeParcel != null) {
                notifyTransferSuccessIntent.putExtra("KEY_UNIQUE_FLOW_ID", KpuConfigManager.getInstance().activeParcel.key);
            }
            DeviceInfo.getContext().startActivity(notifyTransferSuccessIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //================================================================
    // ManagedConfig Extract Policy
    //================================================================

    public static NPAPolicy extractNPAPolicy(Bundle bundle, boolean isDeviceOwner) {
        // Both the is-controlled key and the data-points profile key are mandatory for the chosen
        // prefix; a null bundle or a missing one returns null. The profile is stored only by name
        // here.
        AppLog.info("NPAPolicyParser", "@extractNPAPolicyBundle");
        if ( bundle == null) {
            AppLog.info("NPAPolicyParser", "@extractNPAPolicyBundle - null bundle!");
            return null;
        }

        NPAPolicy npaPolicy = new NPAPolicy();

        Set<String> setMangedConfigKeys = bundle.keySet();
        Set<String> setMandatoryKeys = new HashSet<>();

        if (isDeviceOwner) {
            setMandatoryKeys.add("doNPAIsControlled");
            setMandatoryKeys.add("doNPADataPointsProfile");
        } else {
            setMandatoryKeys.add("poNPAIsControlled");
            setMandatoryKeys.add("poNPADataPointsProfile");
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(setMangedConfigKeys, setMandatoryKeys)) {
            return null;
        }

        // An explicit iterator is used, but the loop works exactly like the for-each loops
        // elsewhere, stopping when the parser has an error.
        Iterator<String> mangedConfigKeysIterator = setMangedConfigKeys.iterator();
        while (mangedConfigKeysIterator.hasNext()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            String mangedConfigKey = mangedConfigKeysIterator.next();
            LogHelper.logConcat("@extractNPAPolicyBundle - parsing key : ", mangedConfigKey, "NPAPolicyParser");
            switch(mangedConfigKey){
                case "doNPAIsControlled":
                case "poNPAIsControlled":
                    npaPolicy.setEnabled(bundle.getBoolean(mangedConfigKey));
                    break;
                case "doNPAClient":
                case "poNPAClient":
                    npaPolicy.setNPAClient(bundle.getString(mangedConfigKey));
                    break;
                case "doNPADataPointsProfile":
                case "poNPADataPointsProfile":
                    npaPolicy.setProfileName(bundle.getString(mangedConfigKey));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(mangedConfigKey);
                    break;
            }
        }

        return npaPolicy;
    }

    /**
     * Both the is-controlled key and the APN configs key are mandatory for the chosen prefix. The
     * apps-scope key exists only with po and falls back to ALL_APPLICATIONS when missing or
     * unrecognized.
     */
    public static EBillingPolicy extractEBillingPolicy(Bundle bundle, boolean isDeviceOwner) {
        AppLog.info("EBillingPolicyParser", "@extractEBillingPolicyBundle");
        if ( bundle == null) {
            AppLog.info("EBillingPolicyParser", "@extractEBillingPolicyBundle - null bundle!");
            return null;
        }

        EBillingPolicy eBillingPolicy = new EBillingPolicy();

        Set<String> setMangedConfigKeys = bundle.keySet();
        Set<String> setMandatoryKeys = new HashSet<>();

        if (isDeviceOwner) {
            setMandatoryKeys.add("doEBillingIsControlled");
            setMandatoryKeys.add("doEBillingApnConfigs");
        } else {
            setMandatoryKeys.add("poEBillingIsControlled");
            setMandatoryKeys.add("poEBillingApnConfigs");
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(setMangedConfigKeys, setMandatoryKeys)) {
            return null;
        }

        Iterator<String> mangedConfigKeysIterator = setMangedConfigKeys.iterator();
        while (mangedConfigKeysIterator.hasNext()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            String mangedConfigKey = mangedConfigKeysIterator.next();
            LogHelper.logConcat("@extractEBillingPolicyBundle - parsing key : ", mangedConfigKey, "EBillingPolicyParser");
            switch(mangedConfigKey){
                case "poEBillingApps":
                case "doEBillingApps":
                    eBillingPolicy.setApps(bundle.getString(mangedConfigKey));
                    break;
                case "poEBillingAddAllApps":
                    String appScope = bundle.getString(mangedConfigKey);
                    EBillingPolicy.APPS_SCOPE s = EBillingPolicy.APPS_SCOPE.ALL_APPLICATIONS;
                    try {
                        s = EBillingPolicy.APPS_SCOPE.valueOf(appScope);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        AppLog.error("EBillingPolicyParser", "Unrecognized value");
                    }
                    eBillingPolicy.setAppsScope(s);
                    break;
                case "poEBillingRoaming":
                case "doEBillingRoaming":
                    eBillingPolicy.setRoamingAllowed(bundle.getBoolean(mangedConfigKey));
                    break;
                case "doEBillingIsControlled":
                case "poEBillingIsControlled":
                    eBillingPolicy.setEnabled(bundle.getBoolean(mangedConfigKey));
                    break;
                case "poEBillingApnConfigs":
                case "doEBillingApnConfigs":
                    String aliases = bundle.getString(mangedConfigKey);
                    List<String> certAliasesList = new ArrayList<>();
                    // Empty or missing APN text stores an empty list rather than null; otherwise
                    // the comma-separated text becomes the list from splitCommaList.
                    if (!TextUtils.isEmpty(aliases) ) {
                        List<String> alias = ProfileParserUtils.splitCommaList(aliases);
                        certAliasesList = alias;
                    }
                    eBillingPolicy.setApnConfigs(certAliasesList);
                    break;
                case "doEBillingVpnProfiles":
                case "poEBillingVpnProfiles":
                    // Every element returned by splitCommaList then has all whitespace removed,
                    // for example " corp vpn " becomes "corpvpn"; set writes back in place, so the
                    // returned list must allow modification.
                    List<String> vpnProfilesList = ProfileParserUtils.splitCommaList(bundle.getString(mangedConfigKey));
                    // remove all types of whitespace characters
                    for(int i=0; i<vpnProfilesList.size(); i++){
                        vpnProfilesList.set(i, vpnProfilesList.get(i).replaceAll("\\s+", ""));
                    }
                    eBillingPolicy.setVpnProfiles(vpnProfilesList);
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(mangedConfigKey);
                    break;
            }
        }

        return eBillingPolicy;
    }

    /**
     * The is-controlled key for the chosen prefix is mandatory. The proxy mode exists only with
     * the do prefix and falls back to NONE when missing or unrecognized.
     */
    public static FirewallPolicy extractFirewallPolicy(Bundle bundle, boolean isDeviceOwner) {
        AppLog.logWithDetail("FirewallPolicyParser", "extractFirewallPolicyBundle", "");
        if ( bundle == null) {
            AppLog.logWithDetail("FirewallPolicyParser", "extractFirewallPolicyBundle", "null bundle!");
            return null;
        }

        FirewallPolicy firewallPolicy = new FirewallPolicy();

        Set<String> setMangedConfigKeys = bundle.keySet();
        Set<String> setMandatoryKeys = new HashSet<>();

        if (isDeviceOwner) {
            setMandatoryKeys.add("doFirewallIsControlled");
        } else {
            setMandatoryKeys.add("poFirewallIsControlled");
        }

        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(setMangedConfigKeys, setMandatoryKeys)) {
            return null;
        }

        Iterator<String> mangedConfigKeysIterator = setMangedConfigKeys.iterator();
        while (mangedConfigKeysIterator.hasNext()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            String mangedConfigKey = mangedConfigKeysIterator.next();
            AppLog.logWithDetail("FirewallPolicyParser", "extractFirewallPolicyBundle", "parsing key : " + mangedConfigKey);
            switch(mangedConfigKey){
                case "doFirewallIsControlled":
                case "poFirewallIsControlled":
                    firewallPolicy.setEnabled(bundle.getBoolean(mangedConfigKey));
                    break;
                case "poFirewallConfigName":
                case "doFirewallConfigName":
                    firewallPolicy.setConfigurationName(bundle.getString(mangedConfigKey));
                    break;
                case "doFirewallProxy":
                    String mode = bundle.getString(mangedConfigKey);
                    FirewallPolicy.PROXY_TYPE p = FirewallPolicy.PROXY_TYPE.NONE;
                    try {
                        p = FirewallPolicy.PROXY_TYPE.valueOf(mode);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        AppLog.error("FirewallPolicyParser", "Unrecognized value");
                    }
                    firewallPolicy.setProxy(p);
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(mangedConfigKey);
                    break;
            }
        }
        return firewallPolicy;
    }

    //================================================================
    // KPU service
    //================================================================

    public static void startAppInstallListener(KPUConstants.POLICY_TYPE policyType, String[] packageName) {
        // Starts the app listener service with the policy type and package names as extras; any
        // Throwable, including a refused background start, is logged and swallowed.
        AppLog.info("KPUUtils",
                LogHelper.newBuilder("@handleAppInstallListener: packages = ").append(Arrays.toString(packageName)).toString());
        try {
            Intent service = new Intent(DeviceInfo.getContext(), KPUAppListenerService.class);
            service.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_POLICY_TYPE", policyType);
            service.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PACKAGE_NAME", packageName);
            service.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
            DeviceInfo.getContext().startService(service);
        } catch (Throwable e) {
            LogHelper.logException(e, LogHelper.newBuilder("@handleAppInstallListener - exception : "), "KPUUtils");
        }
    }

    /**
     * Sends one event to KPUService. With the UI in the foreground a plain startService is used;
     * from the background the platform accepts only startForegroundService, which obliges the
     * service to call startForeground. Exceptions are logged and swallowed, so a lost event leaves
     * no trace beyond the log.
     */
    public static void handleEvent(KPUEvent kpuEvent) {
        try {
            Intent kpuSvcIntent = new Intent(DeviceInfo.getContext(), KPUService.class);
            kpuSvcIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT", kpuEvent);

            // The foreground check is read at the moment of the call, so the same event may take
            // either path depending on the UI state.
            if (UiManager.getInstance().isInForeground()) {
                kpuSvcIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                DeviceInfo.getContext().startService(kpuSvcIntent);
            } else {
                kpuSvcIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_FOREGROUND_SERVICE");
                DeviceInfo.getContext().startForegroundService(kpuSvcIntent);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            AppLog.info("KPUUtils", LogHelper.newBuilder("@handleEvent - exception : ").append(msg).toString());
            e.printStackTrace();
        }
    }

    /**
     * Same routing as handleEvent with an added Parcelable payload extra; it catches Throwable
     * rather than only Exception.
     */
    public static void handleEventWithPayload(KPUEvent kpuEvent, Parcelable payload) {
        try {
            Intent kpuSvcIntent = new Intent(DeviceInfo.getContext(), KPUService.class);
            kpuSvcIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT", kpuEvent);
            kpuSvcIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PAYLOAD", payload);
            if (UiManager.getInstance().isInForeground()) {
                kpuSvcIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                DeviceInfo.getContext().startService(kpuSvcIntent);
            } else {
                kpuSvcIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_FOREGROUND_SERVICE");
                DeviceInfo.getContext().startForegroundService(kpuSvcIntent);
            }
        } catch (Throwable e) {
            LogHelper.logException(e, LogHelper.newBuilder("@handleEvent - exception : "), "KPUUtils");
        }
    }

    /**
     * Answers whether a license still has to be activated for packageName. STANDARD checks one
     * permission, and every other type, including null, checks the other. A granted permission
     * means no activation; otherwise the answer is the inverse of isServiceAvailable. An exception
     * keeps the default true, so a failing permission check reports that activation is needed.
     */
    public static boolean needsLicenseActivation(KPUConstants.LICENSE_TYPE type, String packageName) {
        boolean needsActivation = true;
        AppLog.info("KPUUtils", "@requireLicenseActivation, license type : " + type);
        String permission;
        if (type == KPUConstants.LICENSE_TYPE.STANDARD) {
            permission = "com.samsung.android.knox.permission.KNOX_APP_MGMT";
        } else {
            permission = "com.samsung.android.knox.permission.KNOX_ADVANCED_SECURITY";
        }
        try {
            if (!ProfileParserUtils.isPermissionGranted(permission, packageName)) {
                // Without the permission, an available service still counts as activated:
                // isServiceAvailable true gives false here.
                needsActivation = !ProfileParserUtils.isServiceAvailable(packageName, permission);
            } else {
                needsActivation = false;
            }
        } catch (Throwable e) {
            LogHelper.logException(e, LogHelper.newBuilder("@requireLicenseActivation - exception : "), "KPUUtils");
        }
        return needsActivation;
    }

	/**
	 * Builds a VpnPolicy from a profile name, chaining and on-demand flags, a VPN type and per-app
	 * allow and block lists, partly flat and partly nested under doVpnPerAppList and
	 * doVpnBlacklistApps. The is-controlled and profile-name keys for the chosen prefix are
	 * mandatory. The config, app-control and tethering parts are attached after the loop even when
	 * parsing stopped early.
	 */
	public static VpnPolicy extractVpnPolicy(Bundle policyBundle, boolean isDO) {
		final String TAG_ = "VpnPolicyParser";

		AppLog.debug("VpnPolicyParser", "@extractVPNPolicy");
		if (policyBundle == null) {
			AppLog.debug(TAG_, "@extractVPNPolicy - null bundle!");
			return null;
		}

		VpnPolicy vpnPolicy = new VpnPolicy();
		VpnConfig vpnConfig = new VpnConfig();
		VpnAppControl vpnAppControl = new VpnAppControl();
		// The tethering set is attached to the policy as created here.
		HashSet<VpnTethering> tetheringSet = new HashSet<>();
		Set<String> policyKeys = policyBundle.keySet();
		HashSet<String> mandatoryKeys = new HashSet<>();
		if (isDO) {
			mandatoryKeys.add("doVpnIsControlled");
			mandatoryKeys.add("doVpnProfileName");
		} else {
			mandatoryKeys.add("poVpnIsControlled");
			mandatoryKeys.add("poVpnProfileName");
		}

		if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(policyKeys, mandatoryKeys)) {
			return null;
		}

		for (String key : policyKeys) {
			if (ManagedConfigParser.getInstance().hasError()) {
				break;
			}

			AppLog.debug(TAG_, "@extractVPNPolicy - parsing key : " +
					key);
			switch (key) {
				case "doVpnIsControlled":
				case "poVpnIsControlled":
					boolean isControlled = policyBundle.getBoolean(key);
					vpnPolicy.setPolicyEnabled(isControlled);
					break;
				case "doVpnProfileName":
				case "poVpnProfileName":
					String profileName = policyBundle.getString(key);
					vpnConfig.setProfileName(profileName);
					break;
				case "doVpnIsChaining":
				case "poVpnIsChaining":
					boolean chaining = policyBundle.getBoolean(key);
					vpnConfig.setChaining(chaining);
					break;
				case "doVpnProfile2Name":
				case "poVpnProfile2Name":
					String profile2Name = policyBundle.getString(key);
					vpnConfig.setProfile2Name(profile2Name);
					break;
				case "poVpnOnDemand":
				case "doVpnOnDemand":
					boolean onDemand = policyBundle.getBoolean(key);
					vpnConfig.setOnDemand(onDemand);
					break;
				case "doVpnType":
				case "poVpnType":
					String vpnType = policyBundle.getString(key);
					vpnAppControl.setVpnType(vpnType);
					break;
				// poVpnPerAppPoApps here and doVpnPerAppPoApps in the nested bundle share one
				// setter, so when both appear the one visited later wins; the same holds for the
				// two PO block-list keys.
				case "poVpnPerAppPoApps":
					String poApps = policyBundle.getString(key);
					vpnAppControl.setPerAppPOApps(poApps);
					break;
				case "poVpnBlacklistPoApps":
					String poAppsBlackList = policyBundle.getString(key);
					vpnAppControl.setBlackListPOApps(poAppsBlackList);
					break;
				case "doVpnPerAppList":
					Bundle appsControl = policyBundle.getBundle(key);
					if (appsControl != null) {
						Set<String> appsKeys = appsControl.keySet();
						for (String appsKey : appsKeys) {
							if (ManagedConfigParser.getInstance().hasError()) {
								break;
							}
							switch (appsKey) {
								case "doVpnPerAppDoApps":
									String perAppDoApps = appsControl.getString(appsKey);
									vpnAppControl.setPerAppDOApps(perAppDoApps);
									break;
								case "doVpnPerAppPoApps":
									String perAppPoApps = appsControl.getString(appsKey);
									vpnAppControl.setPerAppPOApps(perAppPoApps);
									break;
								default:
									ManagedConfigParser.getInstance().addUnknownKeyError(appsKey);
									break;
							}
						}
					}
					break;
				case "doVpnBlacklistApps":
					Bundle blackListControl = policyBundle.getBundle(key);
					if (blackListControl != null) {
						Set<String> ble = blackListControl.keySet();
						for (String doBl : ble) {
							if (ManagedConfigParser.getInstance().hasError()) {
								break;
							}
							switch (doBl) {
								case "doVpnBlacklistPoApps":
									String poBlApps = blackListControl.getString(doBl);
									vpnAppControl.setBlackListPOApps(poBlApps);
									break;
								case "doVpnBlacklistDoApps":
									String doBlApps = blackListControl.getString(doBl);
									vpnAppControl.setBlackListDOApps(doBlApps);
									break;
								default:
									ManagedConfigParser.getInstance().addUnknownKeyError(doBl);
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
		// The three parts are attached only here, after the loop, whether or not it ended early on
		// an error.
		vpnPolicy.setVpnConfig(vpnConfig);
		vpnPolicy.setVpnAppControl(vpnAppControl);
		vpnPolicy.setVpnTethering(tetheringSet);

		return vpnPolicy;
	}

	/**
	 * Sets KpuConfigManager.pendingKey, the id sent as KEY_UNIQUE_FLOW_ID. clear stores "",
	 * otherwise a fresh random UUID string of 36 characters including hyphens. Only that field is
	 * written.
	 */
	public static void generateAndSaveUniqueFlowId(boolean clear) {
		String TAG_ = TAG;
		AppLog.debug(TAG_, "@generateAndSaveUniqueFlowID" + clear);
		String pendingKey;
		if (clear) {
			pendingKey = "";
		} else {
			pendingKey = UUID.randomUUID().toString();
		}
		KpuConfigManager.getInstance().pendingKey = pendingKey;
	}

	/**
	 * Deserializes the current policy JSON from preferences. Empty text or malformed JSON returns
	 * a new KPUConfigurations, so callers get a default object rather than an exception in those
	 * cases.
	 */
	public static KPUConfigurations loadCurrentConfigurations() {
		String currentPolicy = KpuPreferences.getInstance().getCurrentPolicy();
		KPUConfigurations kpuConfigurations = new KPUConfigurations();
		if (!TextUtils.isEmpty(currentPolicy)) {
			try {
				kpuConfigurations =
						JsonUtils.GSON.fromJson(currentPolicy, KPUConfigurations.class);
			} catch (JsonSyntaxException e) {
				AppLog.error(TAG, "JSON exception" + e.getMessage());
			}
		}
		return kpuConfigurations;
	}

	/**
	 * Reads the policy saved for reapply, decrypting it first when the encrypted flag is set. A
	 * failed decryption keeps the stored text unchanged and hands it to Gson; a JSON error then
	 * yields the default object, as does a missing value.
	 */
	public static KPUConfigurations loadReapplyConfigurations() {
		KpuPreferences kpuPreferences = KpuPreferences.getInstance();
		String reapplyPolicy = kpuPreferences.prefs.getString("KPU_PREVIOUS_POLICY_FOR_REAPPLY_PREF_KEY", null);
		// If the saved is in encrypted format then decrypt it before parsing.
		if (kpuPreferences.prefs.getBoolean("POLICY_ENCRYPTED_FOR_REAPPLY_PREF_KEY", false)) {
			// A null result from decryption keeps the stored text, so parsing below sees the
			// undecrypted value.
			String decryptedData = ProfileParserUtils.base64DecodeAndDecrypt(reapplyPolicy);
			if (decryptedData != null) {
				reapplyPolicy = decryptedData;
			}
		}
		KPUConfigurations kpuConfigurations = new KPUConfigurations();
		if (!TextUtils.isEmpty(reapplyPolicy)) {
			try {
				kpuConfigurations =
						JsonUtils.GSON.fromJson(reapplyPolicy, KPUConfigurations.class);
			} catch (JsonSyntaxException e) {
				AppLog.error(TAG, "JSON exception" + e.getMessage());
			}
		}
		return kpuConfigurations;
	}

	/**
	 * Resolves the analytics binder once through ServiceManager and caches it. A local interface
	 * of the right type is used directly, otherwise a Stub.Proxy wraps the remote binder, the
	 * usual AIDL asInterface pattern. Returns false while the service is not registered, and the
	 * next call tries the lookup again.
	 */
	public static boolean isAnalyticsServiceAvailable() {
		if(analyticsService == null) {
			IBinder service = ServiceManager.getService("knox_analytics");
			AnalyticsService boundService;
			if (service == null) {
				boundService = null;
			} else {
				IInterface localInterface =
						service.queryLocalInterface("com.samsung.android.knox.analytics.IKnoxAnalyticsService");
				// The instanceof test already excludes null, so a missing local interface always
				// falls back to the proxy.
				boundService = localInterface != null && localInterface instanceof AnalyticsService ?
						(AnalyticsService) localInterface : new AnalyticsService.Stub.Proxy(service);
			}
			analyticsService = boundService;
		}

		return analyticsService != null;
	}

	/**
	 * Stores the response and policy that came back from the other profile and then closes the
	 * flow. A null response while KEY_FRAMEWORK_POLICY_APPLIED is false completes the flow with
	 * error code 10000; any other combination asks for a report instead. The data intent must be
	 * non-null.
	 */
	public static void handleCrossProfilePolicyResponse(Intent data, boolean failed) {
		String response = data.getStringExtra(KPUConstants.policyResponseBundleKey);

		AppLog.debug(TAG, "@CrossProfilePolicyResponseActivity - > policy response " +
				"from DO == " + response);

		// The install listener is restarted for packages recorded earlier before anything from
		// this response is stored.
		checkCrossProfileAppListen();

		KpuPreferences.getInstance().setCrossProfileReport(response);
		String policy = data.getStringExtra("KEY_CROSS_PROFILE_POLICY");

		AppLog.debug(TAG, "@CrossProfilePolicyResponseActivity - > policy received " +
				"from DO == " + policy);
		KpuPreferences kpuPreferences = KpuPreferences.getInstance();
		// The policy is saved encrypted with the flag set to true when encryptAndBase64 returns a
		// value, and otherwise in plain text with the flag set to false.
		String encryptedPolicy = ProfileParserUtils.encryptAndBase64(policy);
		if (encryptedPolicy != null) {
			kpuPreferences.editor.putBoolean("CROSS_PROFILE_POLICY_ENCRYPTED_PREF_KEY", true);
			kpuPreferences.editor.putString("CROSS_PROFILE_POLICY_PREF_KEY", encryptedPolicy);
		} else {
			kpuPreferences.editor.putBoolean("CROSS_PROFILE_POLICY_ENCRYPTED_PREF_KEY", false);
			kpuPreferences.editor.putString("CROSS_PROFILE_POLICY_PREF_KEY", policy);
		}
		// apply writes to disk asynchronously; the new values are already visible through the same
		// preferences object.
		kpuPreferences.editor.apply();

		// A failed response also sets the stop-transfer flag, and the flow still closes below as
		// usual.
		if (failed) {
			KpuPreferences stopPreferences = KpuPreferences.getInstance();
			stopPreferences.editor.putBoolean("STOP_CROSS_PROFILE_TRANSFER_PREF_KEY", true);
			stopPreferences.editor.apply();
		}

		// The wait worker is cancelled and the flow id cleared before any event fires;
		// sendReportAfterPolicyReapply holds the report back while that unique work is pending.
		KpuWorkHandler.getInstance().cancelWork(KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE);
		generateAndSaveUniqueFlowId(true);
		// Example: a null response with no framework policy applied ends the flow as an error,
		// while a null response after a framework policy was applied still leads to a report.
		if (response == null
				&& !KpuPreferences.getInstance().prefs.getBoolean("KEY_FRAMEWORK_POLICY_APPLIED", false)) {
			ErrorParams errorParams =
					new ErrorParams.Builder(KPUConstants.policyBundleKey).code(10000).build();
			handleEventWithPayload(KPUEvent.KPU_COMPLETE, errorParams);
		} else {
			handleEvent(KPUEvent.SEND_REPORT);
		}
	}

	/**
	 * Starts a policy flow for the given source. A cross-profile start disables both response
	 * components, then either begins the flow with the received bundle and flow id or answers the
	 * sender through scheduled work. FRAMEWORK and KES_PCT record the source and start directly,
	 * and any other source does nothing.
	 */
	public static void initiateKpuFlow(KPUConstants.POLICY_SOURCE policySource, Intent inIntent) {
		AppLog.debug(TAG, "@initiateKPUFlow: source == " + policySource.name());

		if (policySource == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
			// Both response components are disabled on every cross-profile start, before the
			// stored source is even checked.
			ProfileParserUtils.setComponentEnabled(false, CrossProfilePolicyResponseActivity.class);
			ProfileParserUtils.setComponentEnabled(false, CrossProfilePolicyResponseReceiver.class);

			KPUConstants.POLICY_SOURCE source = KpuPreferences.getInstance().getPolicySource();

			// When the stored source is FRAMEWORK the incoming cross-profile policy is not
			// started; COMP_SEND_RESPONSE work is scheduled one second later instead.
			if (source != KPUConstants.POLICY_SOURCE.FRAMEWORK) {
				KpuPreferences kpuPreferences = KpuPreferences.getInstance();
				kpuPreferences.editor.putString("POLICY_RECEIVED_SOURCE", policySource.name());
				kpuPreferences.editor.apply();
				Bundle bundle = inIntent.getBundleExtra(KPUConstants.policyBundleKey);

				String uniqueFlowId = inIntent.getStringExtra("KEY_UNIQUE_FLOW_ID");

				AppLog.debug(TAG, "@getCrossProfileData");

				BundleParcelable bundleParcelable = null;
				// Both the bundle and the flow id are needed. If either is missing, the id,
				// possibly null, goes to cachedTag and COMP_SEND_INVALID_DATA_RESPONSE work runs
				// one second later.
				if (uniqueFlowId != null && bundle != null) {
					bundleParcelable = new BundleParcelable(bundle, uniqueFlowId);
				} else {
					AppLog.debug(TAG, "getCrossProfileData(), uuid or policy is null");
					cachedTag = uniqueFlowId;
					KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L,
							KPUConstants.WORK_REQUEST.COMP_SEND_INVALID_DATA_RESPONSE,
							CrossProfileSendResponseWorker.class);
				}

				if (bundleParcelable != null) {
					handleEventWithPayload(KPUEvent.KPU_START, bundleParcelable);
				}
			} else {
				AppLog.debug(TAG, "Policy received from framework, stopping");
				KpuWorkHandler.getInstance().scheduleWorkWithoutData(1000L,
						KPUConstants.WORK_REQUEST.COMP_SEND_RESPONSE,
						CrossProfileSendResponseWorker.class);
			}
		} else if (policySource == KPUConstants.POLICY_SOURCE.FRAMEWORK
				|| policySource == KPUConstants.POLICY_SOURCE.KES_PCT) {
				// The received source is recorded before KPU_START is sent, so it is already in
				// preferences when the flow begins.
				KpuPreferences kpuPreferences = KpuPreferences.getInstance();
				kpuPreferences.editor.putString("POLICY_RECEIVED_SOURCE", policySource.name());
				kpuPreferences.editor.apply();
				handleEvent(KPUEvent.KPU_START);
			}
	}

	/**
	 * Starts the install listener under UCM_CATEGORY for packages saved in the
	 * KSP_CROSS_PROFILE_INSTALL_PACAKGES string set; a missing or empty set starts nothing. The
	 * preference key is matched exactly as written.
	 */
	public static void checkCrossProfileAppListen() {
		AppLog.debug(TAG, "@checkCrossProfileAppListen");
		Set<String> crossProfileInstallPackages =
				KpuPreferences.getInstance().prefs.getStringSet("KSP_CROSS_PROFILE_INSTALL_PACAKGES", null);
		if (crossProfileInstallPackages != null && !crossProfileInstallPackages.isEmpty()) {
			startAppInstallListener(KPUConstants.POLICY_TYPE.UCM_CATEGORY,
					crossProfileInstallPackages.toArray(new String[0]));
		}
	}

	/**
	 * Forwards one analytics record to the system service when it can be reached; debug builds
	 * also write the record to logcat. Remote and security failures are swallowed and logged only
	 * in debug builds, so release builds drop them silently.
	 */
	public static void logAnalytics(KnoxAnalyticsData report){

		String log = report.toString();

		if(BuildFlags.isDebugBuild) {
			Log.d("[KnoxAnalyticsSDK]", log);
		}

		// The record is dropped when the service is not available; nothing is queued for a later
		// attempt.
		if(!isAnalyticsServiceAvailable()){
			if(BuildFlags.isDebugBuild) {
				Log.d("[KnoxAnalyticsSDK]", "log(): service not running!");
			}
			return;
		}

		// Clearing the calling identity makes the binder call carry this process's identity
		// instead of that of any IPC caller in progress; the finally block restores it even when
		// report throws.
		final long identity = Binder.clearCallingIdentity();

		try{
			analyticsService.report(report);
		} catch (RemoteException e) {

			if(BuildFlags.isDebugBuild) {
				Log.e("[KnoxAnalyticsSDK]", "log(): Remote Exception in log - ", e);
			}
		} catch (SecurityException  se) {
			if(BuildFlags.isDebugBuild) {
				Log.e("[KnoxAnalyticsSDK]", "log(): Security Exception in log - ", se);
			}
		} finally {
			Binder.restoreCallingIdentity(identity);
		}

	}
}
