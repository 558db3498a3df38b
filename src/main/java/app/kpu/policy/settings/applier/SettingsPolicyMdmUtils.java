/*
 * Wraps device-settings changes for a settings policy, and each int-returning method turns a
 * thrown error into the code -2000 instead of letting it propagate. Each method forwards to an SDK
 * settings or system manager, writes the global settings table, or calls a content provider. The
 * two managers are fetched once in the constructor and reused by the wrappers. setPowerSavingMode
 * decides which transitions are needed and drives applyPowerSavingMode for each one. The
 * auto-startup flag is also kept on its own in device-protected preferences.
 */
package app.kpu.policy.settings.applier;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;

import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.HashMap;
import java.util.Map;

public class SettingsPolicyMdmUtils extends MdmUtils {
    private static final String TAG = "SettingsPolicyMDMUtils";

    /**
     * Maps the int codes returned by these wrappers to their names, so callers can turn a code
     * into text.
     */
    public static final Map<Integer, String> errorMessages = new HashMap<>();

    static {
        // Create Map with possible error messages
        errorMessages.put(0, "ERROR_NONE");
        errorMessages.put(-1, "ERROR_INVALID_INPUT");
        errorMessages.put(-2000, "ERROR_UNKNOWN");
        errorMessages.put(-1, "ERROR_FAIL");
        errorMessages.put(-6, "ERROR_NOT_SUPPORTED");
        errorMessages.put(-43, "ERROR_INVALID_MODE_TYPE");
    }

    public SettingsManager settingsManager;
    public SystemManager systemManager;

    /**
     * Both managers are taken once from the inherited customDeviceManager and kept for the
     * wrappers below.
     */
    public SettingsPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE policyTargetMode) {
        settingsManager = customDeviceManager.getSettingsManager();
        systemManager = customDeviceManager.getSystemManager();
    }

    /**
     * Stores the flag in device-protected storage, so it can be read before the user first unlocks
     * the device. apply() writes to disk asynchronously, so the method returns before the write
     * completes.
     */
    public void saveForceAutoStartupEnabled(boolean isEnabled) {
        Context context = DeviceInfo.getContext();

        // Support Direct Boot
        Context deviceProtectedContext = context.createDeviceProtectedStorageContext();

        SharedPreferences settingsPreferences = deviceProtectedContext.getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor forceAutoStartupEditor = settingsPreferences.edit();
        forceAutoStartupEditor.putBoolean("FORCE_AUTO_STARTUP_ENABLE_KEY", isEnabled);
        forceAutoStartupEditor.apply();
    }
    
    /**
     * Returns the manager's own code on success. SecurityException, NoSuchMethodError (the
     * device's SDK lacks this method) and any other Throwable are logged and give -2000.
     */
    public int setInputMethod(String className) {
        int errorCode = -2000; // ERROR_UNKNOWN

        try {
            AppLog.debug(TAG, "@setInputMethod" + className);
            return settingsManager.setInputMethod(className, true);
        } catch (SecurityException ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        } catch (NoSuchMethodError ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return errorCode;
    }

    /**
     * hide Settings App
     */

    public int setSettingsHiddenState(boolean state, int value) {
        // Any Throwable from the manager is logged and reported as -2000 instead of propagating.
        try {
            AppLog.info(TAG, "@setSettingsHiddenState");
            return settingsManager.setSettingsHiddenState(state, value);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return -2000; // ERROR_UNKNOWN
    }

    /**
     * setPowerSavingMode
     */
    public int setPowerSavingMode(boolean state, boolean limitCpu, boolean reduceBrightness) {
        AppLog.debug(TAG, "@setPowerSavingMode - psmEnabled : " + state + " limitCpu : " + limitCpu + " reduceBrightness : " + reduceBrightness);

        int errorCode = -2000; // ERROR_UNKNOWN

        try {
            // Below Android 11 (API 30) the method returns -6 without reading or changing any
            // setting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return -6; // ERROR_NOT_SUPPORTED
            }

            // The -999 default makes a missing low_power entry read as off; only the value 1
            // counts as on.
            boolean currentPowerSavingStatus = Settings.Global.getInt(DeviceInfo.getContext().getContentResolver(), "low_power", -999) == 1;

            AppLog.debug(TAG, "@setPowerSavingMode - Current PowerSavingMode :" + currentPowerSavingStatus);


            // Off requested while already off returns 0 with no call. On while off and off while
            // on make one call. On while already on turns the mode off and then on again, so it is
            // re-entered with the new CPU and brightness options.
            if (!state && !currentPowerSavingStatus) {
                errorCode = 0; // 성공
            }else {
                Bundle psmOptions = new Bundle();
                psmOptions.putInt("limit_cpu_speed", limitCpu ? 1 : 0);
                psmOptions.putInt("limit_brightness", reduceBrightness ? 1 : 0);
                // The same bundle, with the two 0/1 limits and from_b2b, is passed to both the
                // turn-off and the turn-on call.
                psmOptions.putBoolean("from_b2b", true);

                if (state && currentPowerSavingStatus) {
                    errorCode = applyPowerSavingMode(false, psmOptions);
                    // If the turn-off step fails its code is returned, and the turn-on is not
                    // attempted.
                    if (errorCode != 0) {
                        return errorCode;
                    }
                }
                errorCode = applyPowerSavingMode(state, psmOptions);
            }
        } catch (Exception ex) {
            // applyPowerSavingMode catches its own errors, so an exception here comes from the
            // settings read and leaves errorCode at -2000.
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return errorCode;
    }

    /**
     * Turns power saving mode on or off through the content provider call.
     * Returns 0 on success, -1 on a failed call and -2000 on an exception.
     */
    public int applyPowerSavingMode(boolean state, Bundle options){
        int errorCode = -2000; // ERROR_UNKNOWN
        try {
            String targetMethod= state ? "psm_turn_on" : "psm_turn_off";
            // UserId(0) // Method name : psm_turn_on, psm_turn_off
            Bundle resultBundle = DeviceInfo.getContext().getContentResolver().call("0@com.samsung.android.sm.dcapi", targetMethod, null, options);
            // Set to -1 only after the call returns, so any outcome past here that is not an
            // explicit success is a failure. A bundle without the result key reads as false.
            errorCode = -1;
            if(resultBundle != null) {
                boolean result = resultBundle.getBoolean("result");
                if(result){
                    // 성공
                    errorCode = 0;
                }else {
                    // error_id and error_msg are read with defaults, so a failure bundle that
                    // lacks them still logs.
                    AppLog.debug(TAG, "@applyPowerSavingMode - fail! " + resultBundle.getString("error_id", "-1") + " errorMessage : "+ resultBundle.getString("error_msg", ""));
                }
            }else {
                AppLog.debug(TAG, "@applyPowerSavingMode - resultBundle is null ");
            }
        } catch (Exception ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
            errorCode = -2000; // ERROR_UNKNOWN
        }
        return errorCode;
    }

    /**
     * Writes the no_battery_mode global setting and checks that it was applied.
     * @param enabled true to turn no battery mode on
     */
    public int setNoBatteryMode(boolean enabled) {
        int errorCode = -2000; // ERROR_UNKNOWN

        try {
            AppLog.info(TAG, "@setNoBatteryMode");
            int isEnabled = enabled ? 1 : 0;
            ContentResolver contentResolver = DeviceInfo.getContext().getContentResolver();
            // Writing a global setting needs the secure-settings write permission; without it
            // putInt throws and the catch returns -2000.
            Settings.Global.putInt(contentResolver, "no_battery_mode", isEnabled);

            // Reading back confirms the write. The -1 default cannot equal 0 or 1, so an absent
            // setting counts as a failure.
            int settings = Settings.Global.getInt(DeviceInfo.getContext().getContentResolver(), "no_battery_mode", -1);

            if (isEnabled == settings) {
                errorCode = 0; // 성공
            }

        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return errorCode;
    }

    /**
     * set ForceAutoStartUp
     */
    public int setForceAutoStartUp(int state) {
        int errorCode = -2000; // ERROR_UNKNOWN
        try {
            AppLog.info(TAG, "@setForceAutoStartUp");
            // The state int goes to the manager unchanged and its return value is the result.
            // Throws map to -2000, as in setInputMethod.
            return systemManager.setForceAutoStartUpState(state);
        } catch (SecurityException ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        } catch (NoSuchMethodError ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        } catch (Throwable ex) {
            AppLog.errorWithException(TAG, ex.getMessage(), ex);
        }

        return errorCode;
    }

    /**
     * Maps true to 1 and false to 0 for the manager. A SecurityException or any other Throwable is
     * printed and logged, and both return -2000.
     */
    public int setForceAutoShutDown(boolean isForceAutoShutDownEnabled) {
        AppLog.debug(TAG, "@setForceAutoPowerOff -> isAutoPowerOffEnabled == " + isForceAutoShutDownEnabled);

        int errorCode = -2000; // ERROR_UNKNOWN
        try {
            return systemManager.setForceAutoShutDownState(isForceAutoShutDownEnabled == true ? 1:0);
        }  catch (SecurityException ex) {
            errorCode = -2000; // ERROR_UNKNOWN
            ex.printStackTrace();
            AppLog.error(TAG, "SecurityException:" + ex.getMessage());
        } catch (Throwable ex) {
            errorCode = -2000; // ERROR_UNKNOWN
            ex.printStackTrace();
            AppLog.error(TAG, ex.getMessage());
        }
        return errorCode;
    }

}
