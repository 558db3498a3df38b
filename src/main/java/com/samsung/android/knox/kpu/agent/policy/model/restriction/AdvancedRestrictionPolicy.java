/*
 * Models device-level advanced restrictions: Wi-Fi and Bluetooth scanning, remote control, CC
 * mode, dual SIM, a USB connection type and a WIPS configuration object. The setters store values
 * as given. The is... getters turn null into a default, which is true for every permission except
 * CC mode, where it is false. getAPIValue returns the raw stored value for a key, and maskFields
 * leaves every field unchanged.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class AdvancedRestrictionPolicy implements IPolicyModel, Maskable {
    public static final String DO_ADV_RES_ISCONTROLLED_KEY = "doAdvancedRestrictionsIsControlled";

    public static final String DO_ALLOW_WIFI_SCANNING_KEY = "doAdvancedRestrictionsWifiScan";

    public static final String DO_ALLOW_BLUETOOTH_SCANNING_KEY =
            "doAdvancedRestrictionsBLEScan";

    public static final String DO_ALLOW_REMOTE_CONTROL_KEY = "doAdvancedRestrictionsRemoteControl";

    public static final String DO_ALLOW_CC_MODE_KEY = "doAdvancedRestrictionsCCmode";

    public static final String DO_ALLOW_DUAL_SIM_KEY = "doAdvancedRestrictionsDualSim";

    /**
     * The IsControlled keys and these WIPS sub-keys have no case in getAPIValue, so asking for
     * them returns null; only the WIPS bundle key returns the whole configuration object.
     */
    public static final String DO_WIPS_ISCONTROLLED_KEY =
            "doAdvancedRestrictionWIPSIsControlled";

    public static final String DO_WIPS_ENFORCEMENT_KEY =
            "doAdvancedRestrictionWIPSEnforcement";

    public static final String DO_WIPS_ADVANCE_PROTECTION_KEY =
            "doAdvancedRestrictionWIPSAdvanceProtection";

    public static final String DO_WIPS_BUNDLE_KEY = "doAdvancedRestrictionWIPS";

    public static final String DO_USB_CONNECTION_TYPE_KEY = "doRestrictionUsbConnectionType";

    public static final String PO_ADV_RES_ISCONTROLLED_KEY =
            "poAdvancedRestrictionsIsControlled";

    public static final String PO_ALLOW_REMOTE_CONTROL_KEY =
            "poAdvancedRestrictionsRemoteControl";

    /**
     * Connection modes the USB link can be set to. The field holding one has no default and stays
     * null until it is set.
     */
    public enum USB_CONNECTION_TYPE {
        DEFAULT,
        MTP,
        PTP,
        MIDI,
        CHARGING,
    }

    private Boolean mIsPolicyEnabled;
    private Boolean mAllowWiFiScanning;
    private Boolean mAllowBluetoothScanning;
    private Boolean mAllowRC;
    private Boolean mAllowCCMode;
    private Boolean mAllowDualSim;
    private USB_CONNECTION_TYPE mUsbConnectionType;
    private WIPSConfigItem mWIPSConfigItem;

    public USB_CONNECTION_TYPE getUsbConnectionType() {
        return mUsbConnectionType;
    }

    public WIPSConfigItem getWIPSConfigItem() {
        return mWIPSConfigItem;
    }

    public boolean isAllowBluetoothScanning() {
        return mAllowBluetoothScanning != null ? mAllowBluetoothScanning :
                true;
    }

    /**
     * This is the only permission here that defaults to false when unset.
     */
    public boolean isAllowCCMode() {
        return mAllowCCMode != null ? mAllowCCMode :
                false;
    }

    public boolean isAllowDualSim() {
        return mAllowDualSim != null ? mAllowDualSim :
                true;
    }

    public boolean isAllowRC() {
        return mAllowRC != null ? mAllowRC :
                true;
    }

    public boolean isAllowWiFiScanning() {
        return mAllowWiFiScanning != null ? mAllowWiFiScanning :
                true;
    }

    @Override
    public Object getAPIValue(String policyName) {
        Object policyFieldValue;
        // A null policyName makes the string switch throw NullPointerException, and an unknown
        // name returns null.
        switch (policyName) {
            case DO_ALLOW_WIFI_SCANNING_KEY:
                policyFieldValue = mAllowWiFiScanning;
                break;
            case DO_ALLOW_BLUETOOTH_SCANNING_KEY:
                policyFieldValue = mAllowBluetoothScanning;
                break;
            // The device-owner and profile-owner remote-control keys both read the same field, so
            // one stored value answers for either kind of owner.
            case DO_ALLOW_REMOTE_CONTROL_KEY:
            case PO_ALLOW_REMOTE_CONTROL_KEY:
                policyFieldValue = mAllowRC;
                break;
            case DO_ALLOW_CC_MODE_KEY:
                policyFieldValue = mAllowCCMode;
                break;
            case DO_ALLOW_DUAL_SIM_KEY:
                policyFieldValue = mAllowDualSim;
                break;
            case DO_WIPS_BUNDLE_KEY:
                policyFieldValue = mWIPSConfigItem;
                break;
            case DO_USB_CONNECTION_TYPE_KEY:
                policyFieldValue = mUsbConnectionType;
                break;
            default:
                policyFieldValue = null;
                break;
        }

        return policyFieldValue;
    }

    @Override
    public boolean isPolicyEnabled() {
        // An unset flag reads as false, so the policy counts as off until it is explicitly
        // enabled.
        return mIsPolicyEnabled != null? mIsPolicyEnabled : false;
    }

    @Override
    public void maskFields() {
        // No data to mask.
    }

    public void setAllowBluetoothScanning(Boolean allowBluetoothScanning) {
        mAllowBluetoothScanning = allowBluetoothScanning;
    }

    public void setAllowCCMode(Boolean allowCCMode) {
        mAllowCCMode = allowCCMode;
    }

    public void setAllowDualSim(Boolean allowDualSim) {
        mAllowDualSim = allowDualSim;
    }

    public void setAllowRC(Boolean allowRC) {
        mAllowRC = allowRC;
    }

    public void setAllowWiFiScanning(Boolean allowWiFiScanning) {
        mAllowWiFiScanning = allowWiFiScanning;
    }

    /**
     * Accepts null, which isPolicyEnabled then reports as disabled.
     */
    public void setPolicyEnabled(Boolean value) {
        mIsPolicyEnabled = value;
    }

    public void setUsbConnectionType(USB_CONNECTION_TYPE usbConnectionType) {
        mUsbConnectionType = usbConnectionType;
    }

    public void setWIPSConfigItem(WIPSConfigItem WIPSConfigItem) {
        mWIPSConfigItem = WIPSConfigItem;
    }
}
