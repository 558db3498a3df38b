package app.policy.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserHandle;
import android.text.TextUtils;
import android.widget.TextView;

import shared.outline.LogHelper;
import app.common.AppLog;
import app.common.DeviceInfo;
import app.config.model.ManagedConfigParser;
import app.profile.parser.ProfileParserUtils;
import com.samsung.android.knox.kpu.agent.policy.KPUBatteryOptimizationService;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KeyMappingPolicyMDMUtils;
import com.samsung.android.knox.kpu.agent.policy.model.clientcertificate.ClientCertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.datetime.DateTimePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountAdditionConfig;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceadmin.DeviceAdminWhitelistPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.AudioVolume;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARConfig;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PolicyUtils {

    /**
     * The field is volatile so that a write on one thread is seen by reads on other threads.
     */
    public static volatile String cachedString;

    /**
     * The caller's intent is modified in place. Delivery is limited to this app's own package and
     * carries the sender's user id so the receiving user can tell where it came from. Stopped
     * instances are included, and receivers must hold the container permission.
     */
    public static void sendBroadcastToContainer(Intent intent, UserHandle userHandle) {
        intent.setPackage(DeviceInfo.getContext().getPackageName());
        intent.putExtra("KEY_USER_ID", UserHandle.semGetMyUserId());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        DeviceInfo.getContext().sendBroadcastAsUser(intent, userHandle,
                "com.samsung.android.knox.permission.KNOX_CONTAINER");
    }

    public static void setViewText(TextView view, b.f.h.a text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Objects.requireNonNull(text);
            view.setText(null);
        } else {
            b.f.h.a.a_2 params = getTextLayoutParams(view);
            Objects.requireNonNull(text);
            params.a(null);
            // Below API 29 this path always fails
            throw null;
        }
    }

    public static void setTextLineHeight(TextView view, int height) {
        requireNonNegative(height);
        int lineHeight = view.getPaint().getFontMetricsInt(null);
        if (height != lineHeight) {
            // The difference is added as extra spacing, and the multiplier of 1 keeps the font's
            // own spacing. For example, a requested 24 against a font line height of 19 adds 5. A
            // smaller request gives a negative value that tightens the lines.
            view.setLineSpacing(height - lineHeight, 1);
        }
    }

    public static void setTextTopHeight(TextView view, int height) {
        requireNonNegative(height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28 and later has a platform call for this. Older releases reach the same result
            // through top padding below.
            view.setFirstBaselineToTopHeight(height);
            return;
        }
        Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
        // The ascent is negative, measured upward from the baseline. With font padding on, the
        // glyph box reaches metrics.top, so that extent is used instead. For example, height 30
        // with top -24 gives a top padding of 30 + (-24) = 6 pixels.
        int ascent = view.getIncludeFontPadding() ? metrics.top : metrics.ascent;
        // Only a height larger than the font's own extent above the baseline changes padding. A
        // smaller or equal height leaves the current top padding in place, because padding cannot
        // go negative.
        if (height > Math.abs(ascent)) {
            view.setPadding(view.getPaddingLeft(), height + ascent,
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public static void setTextBottomHeight(TextView view, int height) {
        requireNonNegative(height);
        Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
        // The descent is positive, below the baseline. With font padding on, metrics.bottom is the
        // lower edge. For example, height 12 with bottom 5 gives a bottom padding of 12 - 5 = 7
        // pixels.
        int descent = view.getIncludeFontPadding() ? metrics.bottom : metrics.descent;
        if (height > Math.abs(descent)) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                    height - descent);
        }
    }

    // Configuration Parsers
    public static AudioVolume extractAudioVolume(Bundle audioVolumeBundle) {
        AudioVolume.Builder audioVolumeBuilder = new AudioVolume.Builder();
        AudioVolume.AUDIO_STREAM_TYPE streamType = AudioVolume.AUDIO_STREAM_TYPE.NA;
        String streamLevel = "";
        for (String config : audioVolumeBundle.keySet()) {
            // The parser instance is shared. If it already holds an error on entry, no key is read
            // and an empty volume is built.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            switch (config) {
                case "profileDeviceAudioVolumeStream":
                    try {
                        String streamTypeName = audioVolumeBundle.getString(config);
                        if (!TextUtils.isEmpty(streamTypeName)) {
                            // An unknown name makes valueOf throw. The catch below logs it, and
                            // the stream type keeps its previous value, NA if no earlier value was
                            // set.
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
            // This runs once per key with the values seen so far. Bundle key order is not fixed,
            // so earlier calls can carry NA or an empty level. Only the call after the last key
            // holds both values. An empty bundle never reaches this call.
            audioVolumeBuilder.audioVolumeInfo(streamType, streamLevel);
        }
        return audioVolumeBuilder.build();
    }

    public static Map<String, AdvancedWifiConfig> extractAdvancedWifiConfigs(
            Parcelable[] advancedWifiConfigurationsBundleArr) {
        AppLog.info("AdvancedWifiPolicyParser", "@extractAdvanceWifiConfigurationsBundleArr");
        if (advancedWifiConfigurationsBundleArr == null) {
            // A null array yields null rather than an empty map.
            return null;
        }

        Map<String, AdvancedWifiConfig> advancedWifiConfigurations = new HashMap<>();
        for (Parcelable advanceWifiParcelable : advancedWifiConfigurationsBundleArr) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            // Each element must be a Bundle. Any other Parcelable throws ClassCastException here.
            Bundle advanceWifiBundle = (Bundle) advanceWifiParcelable;
            Set<String> keys = advanceWifiBundle.keySet();

            HashSet<String> mandatoryKeys = LogHelper.newKeySet("profileDevControlsAdvancedWifiName");
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
                // One entry without a name discards every entry parsed so far. The result is null,
                // not a partial map.
                return null;
            }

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
            // Entries are keyed by name, so a later entry with the same name replaces an earlier
            // one. A non-string name value gives a null key.
            advancedWifiConfigurations.put(advancedWifiName, advancedWifiConfig);
        }
        return advancedWifiConfigurations;
    }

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
                // The do- and po-prefixed keys are handled alike. Either one may appear, and if
                // both do, the one read last wins.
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
            // A single null element makes the whole result null, including entries already
            // collected.
            if (deviceAccountConfigBundle == null) {
                AppLog.info("DeviceAccountAdditionConfigParser",
                        "@extractDeviceAccountAdditionConfigArray - null bundle!");
                return null;
            }

            DeviceAccountAdditionConfig.Builder deviceAccountAdditionConfigBuilder =
                    new DeviceAccountAdditionConfig.Builder();
            Set<String> deviceAccountConfigKeys = deviceAccountConfigBundle.keySet();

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
                    // Giving an account list is what marks the entry as a BLACKLIST config. No
                    // other type is set here.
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

            // Entries without accounts are dropped. The HashSet also merges entries that are equal
            // by their equals and hashCode.
            if (!TextUtils.isEmpty(deviceAccountAdditionConfig.mAccounts)) {
                deviceAccountAdditionConfigs.add(deviceAccountAdditionConfig);
            }
        }
        return deviceAccountAdditionConfigs;
    }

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
        // Only the required key depends on the owner type. Both prefixes are accepted while
        // parsing.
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
     * The bundle must not be null, since keySet is called without a check.
     */
    public static DateTimePolicy extractDateTimePolicy(Bundle bundle, boolean forDeviceOwner) {
        AppLog.info("DateTimePolicyParser", "@extractDateTimePolicyBundle");
        DateTimePolicy DateTimePolicy = new DateTimePolicy();
        Set<String> keys = bundle.keySet();

        Set<String> mandatoryKeys = new HashSet<>();
        // Only a device owner must supply the control key. For a profile owner nothing is
        // required, and po-prefixed keys are reported as unknown.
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

    public static DualDARPolicy extractDualDarPolicy(
            Bundle dualDarBundle, boolean forDeviceOwner) {
        AppLog.info("DualDARPolicyParser", "@DualDARPolicyParser");
        if (dualDarBundle == null) {
            AppLog.info("DualDARPolicyParser",
                    "@DualDARPolicyParser - null bundle!");
            return null;
        }
        DualDARPolicy dualDARPolicy = new DualDARPolicy();
        String restrictedDePkgs = null;
        // Without a restrict-DE key the DE restriction defaults to on.
        boolean restrictDe = true;
        String timeoutType = DualDARConfig.TIMEOUT_TYPE.NO_LOCKOUT.name();
        // -1 stands for no timeout value. It reaches the builder unchanged unless a timeout value
        // key parses.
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

                // Only the device-owner spelling is accepted for the inner-layer password keys. A
                // po-prefixed version is reported as an unknown key.
                case "doDualDarPasswordMinLength":
                    String minLength = dualDarBundle.getString(key);
                    Integer innerPasswordLength = null;
                    try {
                        if (!TextUtils.isEmpty(minLength)) {
                            innerPasswordLength = Integer.parseInt(minLength);
                        }
                    } catch (NumberFormatException nfe) {
                        AppLog.error("DualDARPolicyParser", "Invalid format" + nfe);
                    }
                    // The setter runs even when the value was empty or unparsable, and then it
                    // receives null.
                    dualDARPolicy.setPasswordMinLengthForInner(innerPasswordLength);
                    break;

                case "doDualDarSetNewPasswordInnerLayer":
                    dualDARPolicy.setInnerPassword(
                            dualDarBundle.getString(key));
                    break;

                case "doDualDarTimeoutType":
                case "poDualDarTimeoutType":
                    timeoutType = dualDarBundle.getString(key);
                    // An absent or empty type is reset to the NO_LOCKOUT name. Because of this,
                    // valueOf below never receives null.
                    if (TextUtils.isEmpty(timeoutType)) {
                        timeoutType = DualDARConfig.TIMEOUT_TYPE.NO_LOCKOUT.name();
                    }
                    break;

                case "doDualDarTimeoutValue":
                case "poDualDarTimeoutValue":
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
        DualDARConfig.Builder builder = new DualDARConfig.Builder();
        DualDARConfig.TIMEOUT_TYPE type = DualDARConfig.TIMEOUT_TYPE.NO_LOCKOUT;
        try {
            // The name must match an enum constant exactly, including case. Any other text keeps
            // NO_LOCKOUT and is only logged.
            type = DualDARConfig.TIMEOUT_TYPE.valueOf(timeoutType);
        } catch (IllegalArgumentException ie) {
            AppLog.error("DualDARPolicyParser",
                    "Illegal argument found for dual dar" + timeoutType);
        }
        // The config is always built, even with no optional keys. In that case it holds
        // NO_LOCKOUT, -1, DE restriction on and no package list.
        builder.timeoutInfo(type, timeoutValue)
                .restrictDeInfo(restrictDe, restrictedDePkgs);
        dualDARPolicy.setDualDARConfig(builder.build());
        return dualDARPolicy;
    }

    // Policy Application Methods
    public static void startPolicyApplicationServices() {
        // The battery service starts first and catches its own errors, so a failure there still
        // lets key mapping start.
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
            if (ProfileParserUtils.isShutdownEnabled()) {
                AppLog.info("KPUUtils", "@startShutDownService");
                Intent intent = new Intent(DeviceInfo.getContext(),
                        KPUBatteryOptimizationService.class);
                intent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                // This extra makes the service treat the start as a boot-up restart event.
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
        // The broadcast goes to the owner user and only to the named package. Stopped packages are
        // included so an installed but never-run receiver still gets it.
        DeviceInfo.getContext().sendBroadcastAsUser(smdmsInstallIntent,
                UserHandle.SEM_OWNER);
    }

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
            // NEW_TASK is required when the context is not an Activity. CLEAR_TASK replaces any
            // existing task of the target.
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
        // This is true only when startActivity returned without throwing. Every Throwable is
        // swallowed and gives false.
        return status;
    }

    /**
     * The parser must be positioned on the START_TAG that opens the subtree. It returns after that
     * element's END_TAG. For example, with <a><b/></a> the depth goes 1, then START b to 2, END b
     * to 1, END a to 0.
     */
    public static void skipXmlSubtree(
            XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            // Text and other events leave the depth unchanged.
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
