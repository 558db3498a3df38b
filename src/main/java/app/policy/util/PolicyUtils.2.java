package app.policy.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import app.common.AppLog;
import app.config.model.ManagedConfigParser;
import app.helper.LogHelper;
import app.profile.parser.UsbConfigSet;
import com.samsung.android.knox.application.UsbDeviceConfig;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordChangeConfig;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static parsers that turn managed configuration Bundles into Knox policy models. They report
 * unknown and missing mandatory keys to the shared ManagedConfigParser instance, and they check
 * its error state before every key, so one error ends parsing at every nesting level.
 */
public final class PolicyUtils {

    /**
     * Number of bits the password quality value is shifted left before it is stored.
     */
    private static final int RCP_BUNDLE2_QUALITY_INSHIFT = 16;

    /**
     * Keyguard feature value used when the configured text is empty or missing.
     */
    private static final int DISABLE_KEYGUARD_FEATURE_ALL_KEYS_NONE = 0;


    /**
     * Builds a RestrictionPolicy from a managed configuration bundle. It returns null for a null
     * bundle or when the owner-mode "IsControlled" key is absent. Any key not listed below is
     * reported as unknown.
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
        if (isDeviceOwner) {
            mandatoryKeys.add("doRestrictionsIsControlled");
        } else {
            mandatoryKeys.add("poRestrictionsIsControlled");
        }

        // Only the mandatory key follows the owner mode. The switch below accepts both "po" and
        // "do" keys in either mode, and it also accepts "do"-only keys in profile-owner mode.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        Set<String> keys2;

        // Once the shared parser records an error, the loop stops but the partly filled policy is
        // still returned. Null is returned only for a null bundle or a missing mandatory key.
        // keySet order is not defined, so if both the "po" and "do" form of a setting are present,
        // whichever is visited later wins.
        for (String keyName : keys) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            LogHelper.debugKey("@extractRestrictionPolicy - parsing key : ", keyName, "RestrictionPolicyParser");
            switch (keyName) {
                case "poRestrictionsIsControlled":
                case "doRestrictionsIsControlled":
                    // Bundle.getBoolean reads a missing or non-boolean value as false, so a
                    // wrongly typed flag disables the policy.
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
                    // A null or non-Bundle value skips tethering entirely and reports no error.
                    bundle2 = bundle.getBundle(keyName);
                    if (bundle2 != null) {
                        keys2 = bundle2.keySet();
                        Set<String> requiredKeys = LogHelper.newHashSet("doRestrictionTetheringAllow");
                        // Within the tethering bundle, the main allow flag is mandatory and the
                        // per-transport flags are optional.
                        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keys2, requiredKeys)) {
                            // This break leaves only the switch. The outer key loop continues
                            // unless the parser now reports an error.
                            break;
                        }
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
                    // getStringArray gives null when the value is missing or not a String array,
                    // and that null is passed on as is.
                    policy.setUsbExceptionList(bundle.getStringArray(keyName));
                    break;
                default:
                    ManagedConfigParser.getInstance().addUnknownKeyError(keyName);
                    break;
            }
        }

        return policy;
    }

    /**
     * Builds a UcmPolicy from a managed configuration bundle. It returns null for a null bundle or
     * when the owner-mode "IsControlled" key is absent.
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
                    // The plugin and device-lock sub-bundles have no mandatory keys. A null
                    // sub-bundle is only logged and leaves the policy's fields as they were.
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
                                    // getString can store null here when the value is missing or
                                    // not a String.
                                    policy.setConfigName(controlBundle.getString(controlKey));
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
                case "doUcmPolicyDevLock":
                case "poUcmPolicyDevLock":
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
     * Groups USB device configs by package name. A null array gives null, an empty array gives an
     * empty map, and an element that does not qualify is skipped without an error.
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
        for (Parcelable parcelable : appsUsbDeviceConfigBundle) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            // Every array element must be a non-null Bundle. Any other Parcelable throws
            // ClassCastException, and a null element fails on keySet().
            bundle = (Bundle) parcelable;
            String keyName;
            final Set<String> keys = bundle.keySet();
            // This stays empty if the element has no package-name key, and then the element is
            // dropped at the insert below. getString can also turn it into null, which is handled
            // the same way.
            String packageName = "";
            Bundle bundle2;
            Set<String> keys2;
            String valueStr;
            // Each array element builds exactly one config. A Bundle with several configuration
            // keys still yields only the last vendor and product ids that were read.
            UsbDeviceConfig usbDeviceConfig = new UsbDeviceConfig();
            for (String key : keys) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                keyName = key;

                switch (keyName) {
                    case "profileAllowedUSBDevicesPackageName":
                        packageName = bundle.getString(keyName);
                        break;
                    case "profileAllowedUSBDevicesConfiguration":
                        // Unlike the top-level keys, an unknown key inside this configuration
                        // bundle reports no error.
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
                                                // A value without "0x" gets the prefix, so the
                                                // digits are always read as hex. For example, "1234"
                                                // becomes "0x1234", which is 4660, and "0x04e8" is
                                                // left as it is, which is 1256.
                                                if (!valueStr.contains("0x")) {
                                                    valueStr = "0x" + valueStr;
                                                }
                                                // Integer.decode throws NumberFormatException for
                                                // text it cannot read, such as "0X12" once prefixed,
                                                // or "FFFFFFFF", which is above Integer.MAX_VALUE.
                                                // The catch below logs it and leaves vendorId
                                                // untouched.
                                                usbDeviceConfig.vendorId =
                                                        Integer.decode(valueStr);
                                            }
                                        } catch (NumberFormatException e) {
                                            AppLog.error("AppsUsbDeviceConfigurationParser", "Could not parse string"
                                                    + valueStr);
                                        }
                                        break;
                                    case "profileAllowedUSBDevicesProductId":
                                        valueStr = bundle2.getString(keyName2);
                                        try {
                                            if (!TextUtils.isEmpty(valueStr)) {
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

            // Only non-empty package names are ever inserted below, so a hit here means the name
            // is valid. A later array entry for the same package adds its config to the set that
            // is already there.
            if (usbDeviceConfigurations.containsKey(packageName)) {
                final HashSet<UsbDeviceConfig> usbDeviceConfigSet =
                        usbDeviceConfigurations.get(packageName);
                // A zero vendor or product id is treated as unset, and the config is dropped. That
                // includes an id whose text failed to parse.
                if ((usbDeviceConfig.vendorId != 0) && (usbDeviceConfig.productId != 0)) {
                    AppLog.debug("AppsUsbDeviceConfigurationParser",
                            "Adding usb device config to existing map" + packageName);

                    usbDeviceConfigSet.add(usbDeviceConfig);
                }
            } else {
                // A new map entry needs a package name that is neither null nor empty and both ids
                // nonzero. Otherwise the whole array element adds nothing.
                if (!TextUtils.isEmpty(packageName) && (usbDeviceConfig.vendorId != 0)
                        && (usbDeviceConfig.productId != 0)) {
                    AppLog.debug("AppsUsbDeviceConfigurationParser",
                            "Adding usb device config to new map" + packageName);
                    final HashSet<UsbDeviceConfig> newUsbDeviceConfigSet =
                            new UsbConfigSet(usbDeviceConfig);
                    usbDeviceConfigurations.put(packageName, newUsbDeviceConfigSet);
                }
            }
        }

        return usbDeviceConfigurations;
    }

    /**
     * Builds a PasswordPolicy from a managed configuration bundle. It returns null for a null
     * bundle or when the owner-mode "IsControlled" key is absent. Nested bundles are parsed
     * inline, except for the password-change bundle.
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

        // Only the top-level control key is mandatory here. The biometric and restriction
        // sub-bundles have none, but the password-change bundle has its own mandatory enforce key.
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
                    int rcpQualityBundle2 = 0;
                    if (!TextUtils.isEmpty(bundle.getString(keyName))) {
                        // The quality text must be decimal digits, otherwise NumberFormatException
                        // leaves this method uncaught. The value is shifted left by 16 before it
                        // is stored, so "2" is stored as 131072 (0x20000). Empty or missing text
                        // stores 0.
                        rcpQualityBundle2 = Integer.valueOf(bundle.getString(keyName))
                                << RCP_BUNDLE2_QUALITY_INSHIFT;
                    }
                    policy.setPasswordQuality(rcpQualityBundle2);

                    break;
                case "poPasswordMaxTimeToWorkProfileLock":
                case "doPasswordMaxTimeToDeviceLock":
                    // Bundle.getInt reads a missing or non-int value as 0, so a wrongly typed
                    // number sets zero.
                    policy.setMaxTimeToLock(bundle.getInt(keyName));

                    break;
                case "poPasswordMaxFailedAttemptToWipeData":
                case "doPasswordMaxFailedAttemptToWipeData":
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
                    int disableKeyguardFeatures = DISABLE_KEYGUARD_FEATURE_ALL_KEYS_NONE;
                    if (!TextUtils.isEmpty(bundle.getString(keyName))) {
                        // The text must be a decimal integer and is stored unshifted, so "48"
                        // stores 48. Empty or missing text stores
                        // DISABLE_KEYGUARD_FEATURE_ALL_KEYS_NONE, which is 0.
                        disableKeyguardFeatures = Integer.valueOf(bundle.getString(keyName));
                    }
                    policy.setKeyguardDisableFeature(disableKeyguardFeatures);
                    break;
                case "doPasswordChange":
                case "poPasswordChange":
                    bundle2 = bundle.getBundle(keyName);
                    // A missing sub-bundle, or one without its enforce key, yields null here, and
                    // that null is still set on the policy.
                    PasswordChangeConfig passwordChangeConfig = extractPwdChangeConfig(bundle2, isDeviceOwner);
                    policy.setPasswordChangeConfig(passwordChangeConfig);
                    break;
                case "doPasswordBiometric":
                case "poPasswordBiometric":
                    bundle2 = bundle.getBundle(keyName);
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
     * Reads the password-change sub-bundle. It returns null for a null bundle or when the enforce
     * key for the owner mode is missing. Otherwise it returns a config that may be partly filled
     * if the parser hits an error.
     */
    private static PasswordChangeConfig extractPwdChangeConfig(Bundle passwordChangeBundle,
            boolean isDeviceOwner) {
        AppLog.debug("PasswordPolicyParser", "@extractPwdChangeConfig");
        Set<String> controlKeys;
        // This stays null when the bundle is absent. It is non-null only when the bundle exists
        // and has the mandatory enforce key.
        PasswordChangeConfig passwordChangeConfig = null;

        if (passwordChangeBundle != null) {
            controlKeys = passwordChangeBundle.keySet();
            passwordChangeConfig = new PasswordChangeConfig();
            Set<String> mandatoryKeys = new HashSet<>();
            if (isDeviceOwner) {
                mandatoryKeys.add("doPasswordChangeEnforce");
            } else {
                mandatoryKeys.add("poPasswordChangeEnforce");
            }

            // Returning here discards the config that was just created, so the caller sets null
            // rather than an empty config.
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

        return passwordChangeConfig;
    }
}
