package policy.bluetooth;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.List;

/**
 * Handles the bluetooth policy functions of the MDM API.
 */
public class BluetoothPolicyUtils extends MdmUtils {

    public BluetoothPolicy bluetoothPolicy;

    /**
     * The manager is picked by enum ordinal, not by name, so reordering POLICY_TARGET_MODE changes
     * which manager a mode gets. The choice is fixed for the object's lifetime.
     */
    public BluetoothPolicyUtils(KPUConstants.POLICY_TARGET_MODE targetMode) {
        // Only the target mode with ordinal 2 uses the parent device manager
        switch (targetMode.ordinal()) {
            case 2:
                bluetoothPolicy = parentDeviceManager.getBluetoothPolicy();
                break;
            default:
                bluetoothPolicy = deviceManager.getBluetoothPolicy();
                break;
        }
    }

    /**
     * To activate/deactivate UUID
     *
     * @param enable True to activate, false to deactivate.
     * @return True if the activation or deactivation was successful, false otherwise.
     */
    public boolean setUuidRestriction(boolean enable) {
        // Any Throwable from the Knox call is logged and turned into false, so callers never see
        // an exception from this method.
        boolean res = false;
        try {
            if (enable)
                AppLog.info("BluetoothPolicyMDMUtils", "@activateBluetoothUUIDRestriction");
            else
                AppLog.info("BluetoothPolicyMDMUtils", "@deactivateBluetoothUUIDRestriction");
            res = bluetoothPolicy.activateBluetoothUUIDRestriction(enable);
        } catch (Throwable t) {
            AppLog.errorWithException("BluetoothPolicyMDMUtils", t.getMessage(), t);
        }
        return res;
    }

    /**
     * To clear the Blacklist
     *
     * @return True if the clear was successful, false otherwise.
     */
    public boolean clearBlacklist() {
        boolean res = false;
        try {
            AppLog.info("BluetoothPolicyMDMUtils", "@clearBluetoothUUIDsFromBlackList");
            res = bluetoothPolicy.clearBluetoothUUIDsFromBlackList();
        } catch (Throwable t) {
            AppLog.errorWithException("BluetoothPolicyMDMUtils", t.getMessage(), t);
        }
        return res;
    }

    /**
     * To clear the whitelist
     *
     * @return True if the clear was successful, false otherwise.
     */
    public boolean clearWhitelist() {
        boolean res = false;
        try {
            AppLog.info("BluetoothPolicyMDMUtils", "@clearBluetoothUUIDsFromWhiteList");
            res = bluetoothPolicy.clearBluetoothUUIDsFromWhiteList();
        } catch (Throwable t) {
            AppLog.errorWithException("BluetoothPolicyMDMUtils", t.getMessage(), t);
        }
        return res;
    }

    /**
     * Sets the state of the bluetooth profiles.
     *
     * @param profiles      Names of the profiles to enable when not all are allowed.
     * @param default_allow True to enable all profiles.
     * @return True if all profile states were set, false otherwise.
     */
    public boolean enableBluetoothConfigs(List<String> profiles, boolean default_allow) {
        AppLog.info("BluetoothPolicyMDMUtils", "@enableBluetoothConfigs");
        // Starts true and is ANDed with each call. Because &= does not short-circuit, every
        // profile is still set after an earlier one fails. For example, true, true, false, true,
        // true, true gives false.
        boolean res = true;
        try {
            if (default_allow) {
                // Enable all profiles
                res &= bluetoothPolicy.setProfileState(true, 8); // A2DP
                res &= bluetoothPolicy.setProfileState(true, 16); // AVRCP
                res &= bluetoothPolicy.setProfileState(true, 2); // HFP
                res &= bluetoothPolicy.setProfileState(true, 1); // HSP
                res &= bluetoothPolicy.setProfileState(true, 4); // PBAP
                res &= bluetoothPolicy.setProfileState(true, 128); // SPP
            } else {
                // Disable all but configured profiles
                res &= bluetoothPolicy.setProfileState(profiles.contains("A2DP"), 8);
                res &= bluetoothPolicy.setProfileState(profiles.contains("AVRCP"), 16);
                res &= bluetoothPolicy.setProfileState(profiles.contains("HFP"), 2);
                res &= bluetoothPolicy.setProfileState(profiles.contains("HSP"), 1);
                res &= bluetoothPolicy.setProfileState(profiles.contains("PBAP"), 4);
                res &= bluetoothPolicy.setProfileState(profiles.contains("SPP"), 128);
            }
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "BluetoothPolicyMDMUtils");
            res = false;
        }
        return res;
    }

    /**
     * To allow setting the device Bluetooth to discoverable mode
     *
     * @param enable True to set as discoverable, false otherwise.
     * @return True if setting as discoverable was successful, false otherwise.
     */
    public boolean setDiscoverableMode(Boolean enable) {
        boolean res = false;
        try {
            AppLog.info("BluetoothPolicyMDMUtils", "@setBtDeviceDiscoverableMode");
            res = bluetoothPolicy.setDiscoverableState(enable);
        } catch (Throwable t) {
            AppLog.errorWithException("BluetoothPolicyMDMUtils", t.getMessage(), t);
        }
        return res;
    }
}
