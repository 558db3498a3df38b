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
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/*
 * Static state shared by the policy parsers, and the parsing of key mapping and NPA
 * profile bundles into their policy models.
 */
public final class PolicyUtils {

    public static Method isTagEnabledMethod;

    public static AnalyticsService analyticsService;

    public static long lastParseTime;

    /**
     * Declared volatile, so a value written by one thread is seen by readers on other threads
     * without locking. The other static fields carry no such guarantee.
     */
    public static volatile String cachedTag;

    public static KeyMappingPolicy extractKeyMappingBundle(Bundle bundle, boolean isDeviceOwner) {
        AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingBundle");
        if (bundle == null) {
            AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingBundle - null bundle!");
            return null;
        }

        KeyMappingPolicy keyMappingPolicy = new KeyMappingPolicy();
        Set<String> keys = bundle.keySet();
        Set<String> mandatoryKeys = new HashSet<>();

        // Device owner and profile owner bundles use different key prefixes, so exactly one of the
        // two switch keys is required.
        if (isDeviceOwner) {
            mandatoryKeys.add("doDevControlKeyMappingIsControlled");
        } else {
            mandatoryKeys.add("poDevControlKeyMappingIsControlled");
        }

        // Checked before anything is parsed, so a missing mandatory key yields null rather than a
        // partial policy.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        for (String key : keys) {
            // The parser is a shared singleton, so an error raised while parsing a nested bundle,
            // or before this call, stops the loop at the next key. The partly filled policy is
            // still returned, so callers must check hasError themselves.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            LogHelper.logParsingKey("@extractKeyMappingBundle - parsing key : ", key, "KeyMappingPolicyParser");
            // Both the do and po spellings are accepted whatever isDeviceOwner says; only the
            // mandatory key depends on it. If both spellings are present, the one iterated last
            // wins, and keySet order is not something to rely on.
            switch (key) {
                case "doDevControlKeyMappingIsControlled":
                case "poDevControlKeyMappingIsControlled":
                    keyMappingPolicy.setPolicyEnabled(bundle.getBoolean(key));
                    break;
                case "doDevControlPTTKeyMappingForApplication":
                case "poDevControlPTTKeyMappingForApplication":
                    // The nested parser returns null for a null bundle or a missing package name,
                    // and that null is stored, replacing any configuration set earlier in this
                    // loop.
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
                // Only the do spelling is handled here, so the po form of this key falls to
                // default and is reported as unknown.
                case "doDevControlKeyMappingGenericIsControlled":
                    keyMappingPolicy.setGenericPolicyEnabled(bundle.getBoolean(key));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        return keyMappingPolicy;
    }

    private static KeyMappingGenericPTTConfiguration extractKeyMappingGenericPTTBundle(Bundle bundle) {
        AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingGenericPTTBundle");
        if (bundle == null) {
            AppLog.info("KeyMappingPolicyParser", "@extractKeyMappingGenericPTTBundle - null bundle!");
            return null;
        }

        KeyMappingGenericPTTConfiguration keyMappingGenericPTTConfiguration = new KeyMappingGenericPTTConfiguration();
        Set<String> keys = bundle.keySet();

        for (String key : keys) {
            // Once an error is recorded, the remaining keys are skipped, but the package-name
            // check below still decides whether the partial result is returned.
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

        // isEmpty is true for both null and "", so a configuration whose intents are set but whose
        // package name is missing or blank is discarded as a whole.
        if (TextUtils.isEmpty(keyMappingGenericPTTConfiguration.getPackageName())) {
            keyMappingGenericPTTConfiguration = null;
        }

        return keyMappingGenericPTTConfiguration;
    }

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

        // As with the PTT configuration, a missing or empty package name discards every other
        // value read for the side key.
        if (TextUtils.isEmpty(keyMappingGenericSideConfiguration.getPackageName())) {
            keyMappingGenericSideConfiguration = null;
        }

        return keyMappingGenericSideConfiguration;
    }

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

        // As with the PTT configuration, a missing or empty package name discards every other
        // value read for the top key.
        if (TextUtils.isEmpty(keyMappingGenericTopConfiguration.getPackageName())) {
            keyMappingGenericTopConfiguration = null;
        }

        return keyMappingGenericTopConfiguration;
    }

    public static NPAProfile extractNPAProfileBundle(Bundle bundle) {
        AppLog.info("NPAPolicyParser", "@extractNPAProfileBundle");
        boolean hasNPAProfileRevision = false;
        if (bundle == null) {
            return null;
        }

        Set<String> keys = bundle.keySet();
        Set<String> mandatoryKeys = LogHelper.newHashSet("profileNPADataPointsName");
        // The name key is mandatory; a bundle without it yields null before a builder is created.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        NPAProfile.Builder builder = new NPAProfile.Builder();

        for (String key : keys) {
            // The same shared error state stops this loop, and because the flag stays false unless
            // the data points were parsed, the result is null.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            if (LogHelper.logParsingKeyMatches("@extractNPAProfileBundle - parsing key : ", key, "NPAPolicyParser", "profileNPADataPointsName")) {
                builder.profileName(bundle.getString(key));
            } else if (key.equals("profileNPADataPoints")) {
                Bundle npaDataPointsBundle = bundle.getBundle(key);
                // The result of the last data-points bundle seen decides whether a profile is
                // returned. If this key is absent, the flag stays false and the caller gets null
                // even though the mandatory name key was present.
                hasNPAProfileRevision = extractNPADataPointsBundle(builder, npaDataPointsBundle);
            } else {
                ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }

        // Null means the name key was missing, the data points were absent or incomplete, or an
        // error stopped parsing. A builder holding only a name is never returned.
        if (hasNPAProfileRevision) {
            return builder.build();
        }

        return null;
    }

    private static boolean extractNPADataPointsBundle(NPAProfile.Builder builder, Bundle bundle) {
        AppLog.info("NPAPolicyParser", "@extractNPADataPointsBundle");

        // These names must be spelled exactly as in the incoming bundle and exactly as in the
        // switch below. A name changed in only one place makes the containsAll check fail, or
        // reports a valid key as unknown.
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

        // An error recorded earlier on the shared parser, even from another bundle, makes this
        // return false before any key here is read.
        if (ManagedConfigParser.getInstance().hasError()) {
            return false;
        }

        Set<String> keys = bundle.keySet();
        // The select-all key must be present even when it is false. Without it, no data points are
        // read and the profile is dropped.
        Set<String> mandatoryKeys = LogHelper.newHashSet("profileNPADataPointsSelectAll");
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return false;
        }

        // When select-all is true, the individual data-point keys are neither read nor checked for
        // unknown names.
        if (bundle.getBoolean("profileNPADataPointsSelectAll")) {
            // The first argument is the select-all flag and the other 20 switch on every data
            // point: 1 + 20 = 21 values, matching the 20 names in keysArray.
            builder.dataPoints(true, true, true, true, true, true, true, true, true, true, true, true,
                    true, true, true, true, true, true, true, true, true);
            return true;
        }

        // A profile is built from explicit choices only when all 20 keys are present. If even one
        // is missing, nothing is set on the builder and the method returns false, so the whole NPA
        // profile is dropped.
        if (keys != null && keys.containsAll(Arrays.asList(keysArray))) {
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

            boolean selectAll = false;
            // The call is positional, with 21 booleans of one type, so swapping two arguments
            // compiles and silently enables the wrong data point. Keep this order in step with the
            // builder's parameter order.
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
                    // Select-all is listed here because it is a valid key in this bundle, even
                    // though it is not one of the 20 data points.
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

        // Reaching here always means the data points were incomplete, so the caller returns no
        // profile.
        return false;
    }

}
