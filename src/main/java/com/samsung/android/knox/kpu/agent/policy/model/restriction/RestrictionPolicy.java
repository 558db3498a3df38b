/*
 * Models a set of device restriction switches, mostly stored as nullable Booleans where null means
 * the value was never set. There are two ways to read them. getAPIValue maps a string key straight
 * to the raw field, null included. The isAllow-style getters turn null into a default, which is
 * "allowed" for most switches. Several DO and PO keys point to the same field, so one stored value
 * answers both prefixes. The setters store what they are given with no checks.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class RestrictionPolicy implements IPolicyModel, Maskable {
    //DO
    public static final String DO_RES_ISCONTROLLED_KEY = "doRestrictionsIsControlled";
    public static final String DO_ALLOW_USB_DEBUG_KEY = "doRestrictionUsbDebug";
    public static final String DO_ALLOW_USB_HOST_STORAGE_KEY = "doRestrictionUsbHostStorage";
    public static final String DO_ALLOW_WIFI_KEY = "doRestrictionWifi";
    public static final String DO_ALLOW_WIFI_DIRECT_KEY = "doRestrictionWifiDirect";
    public static final String DO_ALLOW_ANDROID_BEAM_KEY = "doRestrictionAndroidBeam";
    public static final String DO_ALLOW_BLUETOOTH_KEY = "doRestrictionBt";
    public static final String DO_ALLOW_SDCARD_ACCESS_KEY = "doRestrictionSDCardAccess";
    public static final String DO_ALLOW_VPN_KEY = "doRestrictionVPN";
    public static final String DO_ALLOW_NON_MARKET_APP_KEY = "doRestrictionInstallNonGooglePlayApps";
    public static final String DO_ALLOW_MICROPHONE_KEY = "doRestrictionMic";
    public static final String DO_ALLOW_CAMERA_KEY = "doRestrictionCamera";
    public static final String DO_ALLOW_FACTORY_RESET_KEY = "doRestrictionFactoryReset";
    public static final String DO_ALLOW_DEVELOPER_MODE_KEY = "doRestrictionDevMode";
    public static final String DO_ALLOW_CELLULAR_KEY = "doRestrictionCellular";
    public static final String DO_ALLOW_SMART_SWITCH_KEY = "doRestrictionSmartSwitch";
    public static final String DO_ALLOW_BACKUP_KEY = "doRestrictionBackuponGoogleServer";
    public static final String DO_ALLOW_POWER_SAVER_KEY = "doRestrictionPowerSaver";
    public static final String DO_ALLOW_DATA_SAVER_KEY = "doRestrictionDataSaver";
    public static final String DO_ALLOW_UWB_KEY = "doRestrictionUWB";
    public static final String DO_ALLOW_SETTING_KEY = "doRestrictionSetting";
    public static final String DO_ALLOW_CLIPBOARD = "doRestrictionClipboard";
    public static final String DO_ALLOW_VIDEO_RECORD_KEY = "doRestrictionVideoRecording";
    public static final String DO_ALLOW_SHARE_VIA_KEY = "doRestrictionShareVia";
    public static final String DO_ALLOW_ENCRYPT_SDCARD_KEY = "doRestrictionEncryptSdcard";
    public static final String DO_TETHERING_KEY = "doRestrictionTethering";
    public static final String DO_ALLOW_TETHERING_KEY = "doRestrictionTetheringAllow";
    public static final String DO_ALLOW_USB_TETHERING_KEY = "doRestrictionTetheringAllowUsb";
    public static final String DO_ALLOW_WIFI_TETHERING_KEY = "doRestrictionTetheringAllowWifi";
    public static final String DO_ALLOW_BLUETOOTH_TETHERING_KEY = "doRestrictionTetheringAllowBt";
    public static final String DO_ALLOW_USB_MEDIA_PLAYER_KEY = "doRestrictionUsbMediaPlayer";
    public static final String DO_USB_EXCEPTION_LIST_KEY = "doRestrictionUsbExceptionList";

    // PO
    public static final String PO_RES_ISCONTROLLED_KEY = "poRestrictionsIsControlled";
    public static final String PO_ALLOW_CAMERA_KEY = "poRestrictionCamera";
    public static final String PO_ALLOW_BLUETOOTH_KEY = "poRestrictionBluetooth";
    public static final String PO_ALLOW_MICROPHONE_KEY = "poRestrictionMic";
    public static final String PO_ALLOW_CLIPBOARD = "poRestrictionClipboard";
    public static final String PO_ALLOW_VIDEO_RECORD_KEY = "poRestrictionVideoRecording";
    public static final String PO_ALLOW_SHARE_VIA_KEY = "poRestrictionShareVia";

    /**
     * Boolean rather than boolean, so an unset value (null) is distinguishable from an explicit
     * false. The isAllow getters rely on that to apply their defaults.
     */
    private Boolean mAllowUsbDebug;
    private Boolean mAllowUsbHostStorage;
    private Boolean mAllowWifi;
    private Boolean mAllowWifiDirect;
    private Boolean mAllowAndroidBeam;
    private Boolean mAllowBluetooth;
    private Boolean mAllowSdcardAccess;
    private Boolean mAllowVPN;
    private Boolean mAllowNonMarketAppAccessKey;
    private Boolean mAllowMicrophone;
    private Boolean mAllowCamera;
    private Boolean mAllowFactoryReset;
    private Boolean mAllowDeveloperMode;
    private Boolean mAllowCellular;
    private Boolean mAllowSmartSwitch;
    private Boolean mAllowBackup;
    private Boolean mAllowPowerSaver;
    private Boolean mAllowDataSaver;
    /**
     * Read only through isPolicyEnabled and setPolicyEnabled. No key in getAPIValue returns it.
     */
    private Boolean mIsPolicyEnabled;
    private Boolean mAllowUwb;
    private Boolean mAllowSetting;
    private Boolean mAllowClipboard;
    private Boolean mAllowVideoRecord;
    private Boolean mAllowShareVia;
    private Boolean mAllowEncryptionSdcard;
    private Boolean mAllowTethering;
    private Boolean mAllowUsbTethering;
    private Boolean mAllowWifiTethering;
    private Boolean mAllowBluetoothTethering;
    private Boolean mAllowUsbMediaPlayer;
    /**
     * Stored and returned as the same array reference, with no copy on set or get. getAPIValue
     * returns it under DO_USB_EXCEPTION_LIST_KEY.
     */
    private String[] mUsbExceptionList;

    @Override
    public Object getAPIValue(final String keyName) {

        // A switch on a String throws NullPointerException when keyName is null. Any key with no
        // case, such as either ISCONTROLLED key, falls through to the final null return. Values
        // come back as their raw Boolean or String[] with no defaults, so null here means "not
        // set", unlike the isAllow getters.
        switch (keyName) {
            case DO_ALLOW_TETHERING_KEY:

                return mAllowTethering;
            // Paired cases let the DO and PO key return the same field. For example, both
            // clipboard keys read mAllowClipboard.
            case DO_ALLOW_CLIPBOARD:
            case PO_ALLOW_CLIPBOARD:

                return mAllowClipboard;
            case DO_ALLOW_USB_DEBUG_KEY:

                return mAllowUsbDebug;
            case DO_ALLOW_USB_HOST_STORAGE_KEY:

                return mAllowUsbHostStorage;
            case DO_ALLOW_WIFI_KEY:

                return mAllowWifi;
            case DO_ALLOW_USB_MEDIA_PLAYER_KEY:

                return mAllowUsbMediaPlayer;
            case DO_ALLOW_WIFI_DIRECT_KEY:

                return mAllowWifiDirect;
            case DO_ALLOW_ANDROID_BEAM_KEY:

                return mAllowAndroidBeam;
            case DO_ALLOW_VIDEO_RECORD_KEY:
            case PO_ALLOW_VIDEO_RECORD_KEY:

                return mAllowVideoRecord;
            case DO_ALLOW_SHARE_VIA_KEY:
            case PO_ALLOW_SHARE_VIA_KEY:

                return mAllowShareVia;
            case DO_ALLOW_BLUETOOTH_KEY:
            case PO_ALLOW_BLUETOOTH_KEY:

                return mAllowBluetooth;

            case DO_ALLOW_SDCARD_ACCESS_KEY:

                return mAllowSdcardAccess;

            case DO_ALLOW_VPN_KEY:

                return mAllowVPN;

            case DO_ALLOW_NON_MARKET_APP_KEY:

                return mAllowNonMarketAppAccessKey;

            case DO_ALLOW_MICROPHONE_KEY:
            case PO_ALLOW_MICROPHONE_KEY:

                return mAllowMicrophone;

            case DO_ALLOW_CAMERA_KEY:
            case PO_ALLOW_CAMERA_KEY:

                return mAllowCamera;

            case DO_ALLOW_FACTORY_RESET_KEY:

                return mAllowFactoryReset;

            case DO_ALLOW_DEVELOPER_MODE_KEY:

                return mAllowDeveloperMode;

            case DO_ALLOW_CELLULAR_KEY:

                return mAllowCellular;

            case DO_ALLOW_SMART_SWITCH_KEY:

                return mAllowSmartSwitch;

            case DO_ALLOW_BACKUP_KEY:

                return mAllowBackup;

            case DO_ALLOW_POWER_SAVER_KEY:

                return mAllowPowerSaver;

            case DO_ALLOW_DATA_SAVER_KEY:

                return mAllowDataSaver;

            case DO_ALLOW_UWB_KEY:

                return mAllowUwb;

            case DO_ALLOW_SETTING_KEY:

                return mAllowSetting;

            case DO_ALLOW_ENCRYPT_SDCARD_KEY:

                return mAllowEncryptionSdcard;

            // DO_TETHERING_KEY does not read mAllowTethering. It breaks out and returns null,
            // while DO_ALLOW_TETHERING_KEY is the key that reports the tethering field.
            case DO_TETHERING_KEY:
                break;
            case DO_ALLOW_USB_TETHERING_KEY:

                return mAllowUsbTethering;
            case DO_ALLOW_WIFI_TETHERING_KEY:

                return mAllowWifiTethering;
            case DO_ALLOW_BLUETOOTH_TETHERING_KEY:

                return mAllowBluetoothTethering;
            case DO_USB_EXCEPTION_LIST_KEY:

                return mUsbExceptionList;

            // Unknown keys reach here and leave through the null return below, the same result as
            // an unset field.
            default:
                break;
        }

        return null;
    }

    /**
     * Returns the stored array itself, so changes to its elements are seen by this object.
     */
    public String[] getUsbExceptionList() {
        return mUsbExceptionList;
    }

    /**
     * A null field reads as allowed. Only an explicit Boolean.FALSE yields false: null gives true,
     * TRUE gives true, FALSE gives false. Most isAllow getters below follow this pattern.
     */
    public boolean isAllowAndroidBeam() {
        return mAllowAndroidBeam == null || mAllowAndroidBeam;
    }

    public boolean isAllowBackup() {
        return mAllowBackup == null || mAllowBackup;
    }

    public boolean isAllowBluetooth() {
        return mAllowBluetooth == null || mAllowBluetooth;
    }

    public boolean isAllowBluetoothTethering() {
        return mAllowBluetoothTethering == null || mAllowBluetoothTethering;
    }

    public boolean isAllowCamera() {
        return mAllowCamera == null || mAllowCamera;
    }

    public boolean isAllowCellular() {
        return mAllowCellular == null || mAllowCellular;
    }

    public boolean isAllowClipboard() {
        return mAllowClipboard == null || mAllowClipboard;
    }

    public boolean isAllowDataSaver() {
        return mAllowDataSaver == null || mAllowDataSaver;
    }

    public boolean isAllowDeveloperMode() {
        return mAllowDeveloperMode == null || mAllowDeveloperMode;
    }

    public boolean isAllowFactoryReset() {
        return mAllowFactoryReset == null || mAllowFactoryReset;
    }

    public boolean isAllowMicrophone() {
        return mAllowMicrophone == null || mAllowMicrophone;
    }

    public boolean isAllowNonMarketAppAccess() {
        return mAllowNonMarketAppAccessKey == null || mAllowNonMarketAppAccessKey;
    }

    public boolean isAllowPowerSaver() {
        return mAllowPowerSaver == null || mAllowPowerSaver;
    }

    public boolean isAllowSdcardAccess() {
        return mAllowSdcardAccess == null || mAllowSdcardAccess;
    }

    public boolean isAllowSetting() {
        return mAllowSetting == null || mAllowSetting;
    }

    public boolean isAllowShareVia() {
        return mAllowShareVia == null || mAllowShareVia;
    }

    /**
     * Unlike most getters here, null reads as not allowed. Smart switch is permitted only when
     * explicitly set to TRUE.
     */
    public boolean isAllowSmartSwitch() {
        return mAllowSmartSwitch != null && mAllowSmartSwitch;
    }

    public boolean isAllowTethering() {
        return mAllowTethering == null || mAllowTethering;
    }

    public boolean isAllowUsbDebug() {
        return mAllowUsbDebug == null || mAllowUsbDebug;
    }

    public boolean isAllowUsbHostStorage() {
        return mAllowUsbHostStorage == null || mAllowUsbHostStorage;
    }

    public boolean isAllowUsbMediaPlayer() {
        return mAllowUsbMediaPlayer == null || mAllowUsbMediaPlayer;
    }

    public boolean isAllowUsbTethering() {
        return mAllowUsbTethering == null || mAllowUsbTethering;
    }

    public boolean isAllowUwb() {
        return mAllowUwb == null || mAllowUwb;
    }

    public boolean isAllowVPN() {
        return mAllowVPN == null || mAllowVPN;
    }

    public boolean isAllowVideoRecord() {
        return mAllowVideoRecord == null || mAllowVideoRecord;
    }

    public boolean isAllowWifi() {
        return mAllowWifi == null || mAllowWifi;
    }

    public boolean isAllowWifiDirect() {
        return mAllowWifiDirect == null || mAllowWifiDirect;
    }

    public boolean isAllowWifiTethering() {
        return mAllowWifiTethering == null || mAllowWifiTethering;
    }

    /**
     * Defaults to false when unset, so encryption is reported only for an explicit TRUE. The value
     * shares mAllowEncryptionSdcard with DO_ALLOW_ENCRYPT_SDCARD_KEY.
     */
    public boolean isExternalStorageEncryption() {
        return mAllowEncryptionSdcard != null && mAllowEncryptionSdcard;
    }

    @Override
    public boolean isPolicyEnabled() {
        // Unset counts as disabled: null and FALSE both return false.
        return mIsPolicyEnabled != null && mIsPolicyEnabled;
    }

    @Override
    public void maskFields() {

    }


    /**
     * Passing null clears the setting, so isAllowAndroidBeam falls back to its default of true.
     * The same holds for the other Boolean setters.
     */
    public void setAllowAndroidBeam(final Boolean allowAndroidBeam) {
        mAllowAndroidBeam = allowAndroidBeam;
    }

    public void setAllowBackup(final Boolean allowBackup) {
        mAllowBackup = allowBackup;
    }

    public void setAllowBluetooth(final Boolean allowBluetooth) {
        mAllowBluetooth = allowBluetooth;
    }

    public void setAllowBluetoothTethering(final Boolean allowBluetoothTethering) {
        mAllowBluetoothTethering = allowBluetoothTethering;
    }

    public void setAllowCamera(final Boolean allowCamera) {
        mAllowCamera = allowCamera;
    }

    public void setAllowCellular(final Boolean allowCellular) {
        mAllowCellular = allowCellular;
    }

    public void setAllowClipboard(final Boolean allowClipboard) {
        mAllowClipboard = allowClipboard;
    }

    public void setAllowDataSaver(final Boolean allowDataSaver) {
        mAllowDataSaver = allowDataSaver;
    }

    public void setAllowDeveloperMode(final Boolean allowDeveloperMode) {
        mAllowDeveloperMode = allowDeveloperMode;
    }

    /**
     * Takes a primitive boolean that is autoboxed. Through this setter the field can never be
     * reset to null, so the unset default cannot be restored once a value is given.
     */
    public void setAllowFactoryReset(final boolean allowFactoryReset) {
        mAllowFactoryReset = allowFactoryReset;
    }

    public void setAllowMicrophone(final Boolean allowMicrophone) {
        mAllowMicrophone = allowMicrophone;
    }

    public void setAllowNonMarketAppAccess(final Boolean allowNonMarketAppAccessKey) {
        mAllowNonMarketAppAccessKey = allowNonMarketAppAccessKey;
    }

    public void setAllowPowerSaver(final Boolean allowPowerSaver) {
        mAllowPowerSaver = allowPowerSaver;
    }

    public void setAllowSdcardAccess(final Boolean allowSdcardAccess) {
        mAllowSdcardAccess = allowSdcardAccess;
    }

    public void setAllowSetting(final Boolean allowSetting) {
        mAllowSetting = allowSetting;
    }

    public void setAllowShareVia(final Boolean allowShareVia) {
        mAllowShareVia = allowShareVia;
    }

    public void setAllowSmartSwitch(final Boolean allowSmartSwitch) {
        mAllowSmartSwitch = allowSmartSwitch;
    }

    public void setAllowTethering(final Boolean allowTethering) {
        mAllowTethering = allowTethering;
    }

    public void setAllowUsbDebug(final Boolean allowUsbDebug) {
        mAllowUsbDebug = allowUsbDebug;
    }

    public void setAllowUsbHostStorage(final Boolean allowUsbHostStorage) {
        mAllowUsbHostStorage = allowUsbHostStorage;
    }

    public void setAllowUsbMediaPlayer(final Boolean allowUsbMediaPlayer) {
        mAllowUsbMediaPlayer = allowUsbMediaPlayer;
    }

    public void setAllowUsbTethering(final Boolean allowUsbTethering) {
        mAllowUsbTethering = allowUsbTethering;
    }

    /**
     * Also takes a primitive boolean, so mAllowUwb becomes non-null after any call and can no
     * longer read as unset.
     */
    public void setAllowUwb(final boolean allowUwb) {
        mAllowUwb = allowUwb;
    }

    public void setAllowVPN(final Boolean allowVPN) {
        mAllowVPN = allowVPN;
    }

    public void setAllowVideoRecord(final Boolean allowVideoRecord) {
        mAllowVideoRecord = allowVideoRecord;
    }

    public void setAllowWifi(final Boolean allowWifi) {
        mAllowWifi = allowWifi;
    }

    public void setAllowWifiDirect(final Boolean allowWifiDirect) {
        mAllowWifiDirect = allowWifiDirect;
    }

    public void setAllowWifiTethering(final Boolean allowWifiTethering) {
        mAllowWifiTethering = allowWifiTethering;
    }

    /**
     * Writes the same field that DO_ALLOW_ENCRYPT_SDCARD_KEY reads. Null makes
     * isExternalStorageEncryption return false.
     */
    public void setExternalStorageEncryption(final Boolean encryptSdCard) {
        mAllowEncryptionSdcard = encryptSdCard;
    }

    /**
     * Null and FALSE both leave isPolicyEnabled returning false.
     */
    public void setPolicyEnabled(final Boolean policyEnabled) {
        mIsPolicyEnabled = policyEnabled;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array by the caller show
     * through this object.
     */
    public void setUsbExceptionList(final String[] usbExceptionList) {
        mUsbExceptionList = usbExceptionList;
    }

}
