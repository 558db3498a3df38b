package app.policy.util;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import app.support.LogHelper;
import app.kpu.storage.KpuPreferences;
import app.config.model.KpuConfigManager;
import app.config.model.ManagedConfigParser;
import app.profile.parser.ProfileParserUtils;
import app.common.AppLog;
import app.common.DeviceInfo;
import com.samsung.android.knox.kpu.agent.policy.model.application.AppUpdate;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.WIPSConfigItem;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.demo.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers for font resources, file copies, managed-config policy parsing, license reporting
 * and cross-profile messaging. The class itself holds no state.
 */
public final class DexPolicyMdmUtils {

    // Reads a font-family resource: a provider request when authority, package and query are set,
    // otherwise the list of its font entries.
    public static b.f.c.b.a parseFontFamily(XmlPullParser parser, Resources resources) throws IOException, XmlPullParserException {
        int type;
        ArrayList<b.f.c.b.c_2> files;
        // Skip ahead to the first START_TAG (2). Reaching END_DOCUMENT (1) first ends in the
        // exception below.
        do {
            type = parser.next();
            if (type == 2) {
                break;
            }
        } while (type != 1);
        if (type == 2) {
            parser.require(2, null, "font-family");
            if (parser.getName().equals("font-family")) {
                TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), b.f.a.b);
                String authority = array.getString(0);
                String providerPackage = array.getString(4);
                String query = array.getString(5);
                int certsId = array.getResourceId(1, 0);
                int timeout = array.getInteger(2, 1);
                int weight = array.getInteger(3, 500);
                String variationSettings = array.getString(6);
                array.recycle();
                // The provider request needs all three strings. If any one is null, the children
                // are parsed as font entries instead.
                if (authority == null || providerPackage == null || query == null) {
                    ArrayList<b.f.c.b.c_2> files2 = new ArrayList<>();
                    while (parser.next() != 3) {
                        if (parser.getEventType() == 2) {
                            if (parser.getName().equals("font")) {
                                TypedArray array2 = resources.obtainAttributes(Xml.asAttributeSet(parser), b.f.a.c);
                                // Each font attribute is read from the first index when it has a
                                // value, otherwise from the second. Weight defaults to 400, and
                                // the font is italic only when the value is exactly 1.
                                int weight2 = array2.getInt(array2.hasValue(8) ? 8 : 1, 400);
                                boolean isItalic = 1 == array2.getInt(array2.hasValue(6) ? 6 : 2, 0);
                                int fontVariationIndex = array2.getInt(array2.hasValue(9) ? 9 : 3, 0);
                                String variationSettings2 = array2.getString(array2.hasValue(7) ? 7 : 4);
                                int index2 = array2.hasValue(5) ? 5 : 0;
                                int fontResourceId = array2.getResourceId(index2, 0);
                                String fontFileName = array2.getString(index2);
                                array2.recycle();
                                // Anything nested inside a font element is skipped; only its
                                // attributes are used.
                                while (parser.next() != 3) {
                                    skipXmlSubtree(parser);
                                }
                                files2.add(new b.f.c.b.c_2(fontFileName, weight2, isItalic, variationSettings2, fontVariationIndex, fontResourceId));
                            } else {
                                skipXmlSubtree(parser);
                            }
                        }
                    }
                    // A font-family with no font children returns null, the same as a root tag
                    // other than font-family.
                    if (!files2.isEmpty()) {
                        files = files2;
                        return new b.f.c.b.b_2((b.f.c.b.c_2[]) files.toArray(new b.f.c.b.c_2[files.size()]));
                    }
                } else {
                    // In the provider case the element's children are skipped unread.
                    while (parser.next() != 3) {
                        skipXmlSubtree(parser);
                    }
                    return new b.f.c.b.d_2(new b.f.g.e_2(authority, providerPackage, query, loadByteArrayLists(resources, certsId)), timeout, weight, variationSettings);
                }
            } else {
                // A root element other than font-family is skipped, and the method returns null.
                skipXmlSubtree(parser);
            }
            return null;
        }
        throw new XmlPullParserException("No start tag found");
    }

    /**
     * The stream is closed whatever the outcome. A failure to close is ignored and does not change
     * the result.
     */
    public static boolean copyResourceToFile(File file, Resources res, int id) {
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            return writeStreamToFile(file, is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static List<List<byte[]>> loadByteArrayLists(Resources res, int id) {
        // Resource id 0 means no certificates and returns an empty list without any lookup.
        if (id == 0) {
            return Collections.emptyList();
        }
        TypedArray array = res.obtainTypedArray(id);
        try {
            if (array.length() == 0) {
                return Collections.emptyList();
            }
            ArrayList<List<byte[]>> result = new ArrayList<>();
            // Type 1 is TypedValue.TYPE_REFERENCE. The array then holds references to string
            // arrays, each becoming one inner list, and zero ids are skipped. Otherwise the array
            // itself is one string array and gives a single inner list. For example, two
            // references give two lists, while a plain string array gives one.
            if (array.getType(0) == 1) {
                for (int i = 0; i < array.length(); i++) {
                    int id2 = array.getResourceId(i, 0);
                    if (id2 != 0) {
                        result.add(decodeBase64List(res.getStringArray(id2)));
                    }
                }
            } else {
                result.add(decodeBase64List(res.getStringArray(id)));
            }
            return result;
        } finally {
            // Recycled even when getStringArray throws.
            array.recycle();
        }
    }

    public static boolean writeStreamToFile(File file, InputStream is) {
        // The old thread policy is restored on every exit path, including the rethrow below, so
        // disk writes are allowed only for this copy.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        FileOutputStream fos = null;
        try {
            // Append is false, so an existing file is truncated and overwritten.
            fos = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = is.read(buffer);
                if (read == -1) {
                    break;
                }
                fos.write(buffer, 0, read);
            }
            try {
                fos.close();
            } catch (IOException e) {
            }
            StrictMode.setThreadPolicy(old);
            return true;
        } catch (IOException e2) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e2.getMessage());
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e3) {
                }
            }
            StrictMode.setThreadPolicy(old);
            return false;
        } catch (Throwable th) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e3) {
                }
            }
            StrictMode.setThreadPolicy(old);
            throw th;
        }
    }

    public static void saveLicenseKeyInfoToReport() {
        String kpePremiumLicenseKey = KpuConfigManager.getInstance().getLicenseKey();
        CategoryReport report = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
        // A new report is used when none exists yet for the category.
        if (report == null) {
            report = new CategoryReport();
        }
        KeyReport keyReport = new KeyReport();
        // The entry is saved with status 1 whether or not a key is active; only the message
        // differs.
        keyReport.setReportStatus(1);
        keyReport.setPolicyStatus(true);
        String licenseKeyStatus = "";
        if (TextUtils.isEmpty(kpePremiumLicenseKey)) {
            licenseKeyStatus = LogHelper.getString(R.string.no_license_activated);
        } else {
            // Only the last four characters of the key are shown
            StringBuilder maskedKey = LogHelper.newBuilder("...");
            // A key of four characters or fewer is appended whole. For "abcdefgh" only "efgh" is
            // appended.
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
     * Builds an ApplicationPolicy from managed config. Returns null for a null bundle or when the
     * DO or PO IsControlled key is missing. An abort stops parsing and returns the partial policy
     * built so far.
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
        if (ManagedConfigParser.getInstance().isMissingRequiredKeys(managedConfigFromRestriction.keySet(), keysToHaveCheck)) {
            return null;
        }
        // The po and do variants of a key share one setter, so when both are present the one later
        // in keySet order wins. Keys of the other owner mode are still parsed.
        for (String key : mangedConfigKeyList) {
            if (ManagedConfigParser.getInstance().isParsingAborted()) {
                break;
            }
            LogHelper.logDebug("@extractApplicationPolicy - parsing key : ", key, "ApplicationPolicyParser");
            // Bundle getters return null or false when a value has another type, so a mistyped
            // entry clears the setting instead of failing.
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
                case "doAppMgmtAppUpdates": {
                    Bundle appUpdateBundle = managedConfigFromRestriction.getBundle(key);
                    if (appUpdateBundle != null) {
                        AppUpdate.Builder builder = new AppUpdate.Builder();
                        Set<String> appUpdateBundleKeyList = appUpdateBundle.keySet();
                        // doType stays NONE when the type key is missing or its value is not an
                        // AppUpdate.APP_UPDATE name. doList stays null when its key is absent.
                        AppUpdate.APP_UPDATE doType = AppUpdate.APP_UPDATE.NONE;
                        String doList = null;
                        for (String appUpdateBundleKey : appUpdateBundleKeyList) {
                            if (ManagedConfigParser.getInstance().isParsingAborted()) {
                                break;
                            }
                            if (appUpdateBundleKey.equals("doAppMgmtAppUpdatesDoList")) {
                                doList = appUpdateBundle.getString(appUpdateBundleKey);
                            } else if (appUpdateBundleKey.equals("doAppMgmtAppUpdatesDoType")) {
                                String doTypeString = appUpdateBundle.getString(appUpdateBundleKey);
                                try {
                                    doType = AppUpdate.APP_UPDATE.valueOf(doTypeString);
                                } catch (IllegalArgumentException | NullPointerException e) {
                                    AppLog.error("ApplicationPolicyParser", "Unrecognized value");
                                }
                            } else {
                                ManagedConfigParser.getInstance().reportUnknownKey(appUpdateBundleKey);
                            }
                        }
                        // The AppUpdate is built even if parsing was aborted partway through this
                        // bundle.
                        builder.appUpdateInfo(doType, doList);
                        applicationPolicy.setDoAppUpdate(builder.build());
                    } else {
                        // A missing or non-Bundle value leaves doAppUpdate unset.
                        AppLog.debug("ApplicationPolicyParser", "@extractAppUpdateBundle - app update Bundle is null");
                    }
                    break;
                }
                // Unknown keys are reported and skipped, and parsing continues.
                default:
                    ManagedConfigParser.getInstance().reportUnknownKey(key);
                    break;
            }
        }
        return applicationPolicy;
    }

    /**
     * Builds an AdvancedRestrictionPolicy with the same rules: null for a null bundle or a missing
     * IsControlled key for the owner mode, and a partial policy on abort.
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
        if (ManagedConfigParser.getInstance().isMissingRequiredKeys(managedConfigFromRestriction.keySet(), keysToHaveCheck)) {
            return null;
        }
        for (String key : keySet) {
            if (ManagedConfigParser.getInstance().isParsingAborted()) {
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
                    Bundle wipsBundle = managedConfigFromRestriction.getBundle(key);
                    if (wipsBundle == null) {
                        AppLog.debug("AdvancedRestrictionPolicyParser", "DO_WIPS_BUNDLE_KEY -> null");
                        break;
                    }
                    AppLog.debug("AdvancedRestrictionPolicyParser", "@extractWIPSConfigItem");
                    WIPSConfigItem wipsConfig = new WIPSConfigItem();
                    Set<String> wipsKeySet = wipsBundle.keySet();
                    Set<String> wipsKeysToHaveCheck = LogHelper.setOf("doAdvancedRestrictionWIPSIsControlled");
                    if (ManagedConfigParser.getInstance().isMissingRequiredKeys(wipsKeySet, wipsKeysToHaveCheck)) {
                        // A WIPS bundle without its IsControlled key yields null, and that null is
                        // still stored when the outer flag is set. When IsControlled is false, the
                        // item stays empty with no settings.
                        wipsConfig = null;
                    } else if (wipsBundle.getBoolean("doAdvancedRestrictionWIPSIsControlled")) {
                        for (String wipsKey : wipsKeySet) {
                            if (ManagedConfigParser.getInstance().isParsingAborted()) {
                                break;
                            }
                            AppLog.debug("AdvancedRestrictionPolicyParser", "@extractWIPSConfigItem - parsing key : " + wipsKey);
                            switch (wipsKey) {
                                case "doAdvancedRestrictionWIPSAdvanceProtection": {
                                    // A missing or unrecognized value keeps ON. valueOf throws
                                    // NullPointerException for null and IllegalArgumentException
                                    // for an unknown name.
                                    WIPSConfigItem.OPERATION advProtectionState = WIPSConfigItem.OPERATION.ON;
                                    try {
                                        advProtectionState = WIPSConfigItem.OPERATION.valueOf(wipsBundle.getString(wipsKey));
                                    } catch (IllegalArgumentException | NullPointerException e) {
                                        AppLog.error("AdvancedRestrictionPolicyParser", "Cannot parse value");
                                    }
                                    wipsConfig.setWIPSAdvProtection(advProtectionState);
                                    break;
                                }
                                // Listed so the required key is not reported as unknown; its value
                                // was already read above.
                                case "doAdvancedRestrictionWIPSIsControlled":
                                    break;
                                case "doAdvancedRestrictionWIPSEnforcement": {
                                    // As with advanced protection, a missing or unrecognized value
                                    // leaves enforcement ON.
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
                                    ManagedConfigParser.getInstance().reportUnknownKey(wipsKey);
                                    break;
                            }
                        }
                    }
                    // The WIPS item is attached only when doAdvancedRestrictionsIsControlled is
                    // true in the outer bundle, whatever isDeviceOwner is. getBoolean gives false
                    // when that key is absent, so the parsed item is then dropped.
                    if (managedConfigFromRestriction.getBoolean("doAdvancedRestrictionsIsControlled")) {
                        advRestrictionPolicy.setWIPSConfigItem(wipsConfig);
                    }
                    break;
                }
                case "doRestrictionUsbConnectionType": {
                    String usbType = managedConfigFromRestriction.getString(key);
                    // A missing or unrecognized value falls back to DEFAULT.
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
                    ManagedConfigParser.getInstance().reportUnknownKey(key);
                    break;
            }
        }
        return advRestrictionPolicy;
    }

    /**
     * Sends data to the target profile: a broadcast to the target user on SDK 29 and later, an
     * activity start before that. Both intents carry the same extras and have to be kept in step.
     */
    public static void sendCrossProfileResponse(String data, boolean stopTransfer) {
        AppLog.debug("KPUUtils", "@sendCrossProfileResponse");
        if (ProfileParserUtils.isSdkAtLeast(29)) {
            Intent policyBroadcastFromParentToContainer = new Intent(KPUConstants.CROSS_PROFILE_ACTION);
            policyBroadcastFromParentToContainer.putExtra(KPUConstants.CROSS_PROFILE_DATA_KEY, data);
            policyBroadcastFromParentToContainer.putExtra("CROSS_PROFILE_STOP_TRANSFER", stopTransfer);
            // The stored cross-profile policy goes along only while the transfer continues.
            if (!stopTransfer) {
                policyBroadcastFromParentToContainer.putExtra("KEY_CROSS_PROFILE_POLICY", KpuPreferences.getInstance().getCrossProfilePolicy());
            }
            // The flow id is included only while a flow session exists.
            if (KpuConfigManager.getInstance().flowSession != null) {
                policyBroadcastFromParentToContainer.putExtra("KEY_UNIQUE_FLOW_ID", KpuConfigManager.getInstance().flowSession.uniqueFlowId);
            }
            sendBroadcastToContainer(policyBroadcastFromParentToContainer, UserHandle.semOf(KpuPreferences.getInstance().getTargetUserId()));
            return;
        }
        // Exceptions from startActivity are printed and swallowed. The broadcast path above has no
        // such guard.
        try {
            Intent notifyTransferSuccessIntent = new Intent(KPUConstants.CROSS_PROFILE_ACTION);
            notifyTransferSuccessIntent.setFlags(268468224);
            notifyTransferSuccessIntent.putExtra(KPUConstants.CROSS_PROFILE_DATA_KEY, data);
            notifyTransferSuccessIntent.putExtra("CROSS_PROFILE_STOP_TRANSFER", stopTransfer);
            if (!stopTransfer) {
                notifyTransferSuccessIntent.putExtra("KEY_CROSS_PROFILE_POLICY", KpuPreferences.getInstance().getCrossProfilePolicy());
            }
            if (KpuConfigManager.getInstance().flowSession != null) {
                notifyTransferSuccessIntent.putExtra("KEY_UNIQUE_FLOW_ID", KpuConfigManager.getInstance().flowSession.uniqueFlowId);
            }
            DeviceInfo.getContext().startActivity(notifyTransferSuccessIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
