package app.kpu.policy.wifi;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiConfig;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

/**
 * Applies the advanced Wi-Fi configurations, one network at a time, through the Knox WifiPolicy.
 * Codes: 0 success, -1 failure, -2 the Knox API is too old, -3 to -6 an invalid roam band,
 * trigger, delta or scan period, whose value is then left in inputValue. Every config is checked
 * before the first one is applied, so a rejected value changes nothing on the device.
 */
public class AdvancedWifiMdmUtils extends MdmUtils {

    private static final String TAG = "AdvancedWifiMdmUtils";
    public static final Map<Integer, String> errorMessages = new HashMap<>();
    static {
        errorMessages.put(-1, "ERROR_FAIL");
    }
    public WifiPolicy wifiPolicy;
    public String inputValue;

    public AdvancedWifiMdmUtils(KPUConstants.POLICY_TARGET_MODE mode) {
        // target mode ordinal 2 uses the parent service, every other mode the primary one
        wifiPolicy = (mode.ordinal() == 2 ? parentDeviceManager : deviceManager).getWifiPolicy();
    }

    /**
     * Revoking removes the configuration of each named network. count is the number of configs.
     * The names of the networks handled are appended to successDetail.
     */
    public int applyConfigs(int count, Map<String, AdvancedWifiConfig> configs, StringBuilder successDetail, boolean revoke) {
        AppLog.info(TAG, "@applyConfigs - count : " + count + ", revoke : " + revoke);
        if (!ProfileParserUtils.isKnoxApiAtLeast(35)) {
            return -2;
        }
        if (!revoke) {
            for (AdvancedWifiConfig config : configs.values()) {
                int check = checkRoamValues(config);
                if (check != 0) {
                    return check;
                }
            }
        }
        try {
            for (AdvancedWifiConfig config : configs.values()) {
                String name = config.getAdvancedWifiName();
                int result = revoke ? wifiPolicy.removeAdvancedWifiConfig(name)
                        : wifiPolicy.setAdvancedWifiConfig(name, config.getAdvancedWifiRoamBand(),
                        config.getAdvancedWifiRoamTrigger(), config.getAdvancedWifiRoamDelta(),
                        config.getAdvancedWifiRoamScanPeriod(), config.getAdvancedWifiWifiDHCPRenewalControl(),
                        config.getAdvancedWifiDisableNetworkBlacklisting());
                if (result != 0) {
                    AppLog.info(TAG, "@applyConfigs - failed for " + name + " : " + result);
                    return result;
                }
                successDetail.append(successDetail.length() > 0 ? ", " : "").append(name);
            }
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, TAG);
            return -1;
        }
        return 0;
    }

    /**
     * The roam band is optional and otherwise one of 2.4GHz, 5GHz, 6GHz or ALL. The roam trigger
     * is a signal level from -100 to -50 dBm, the roam delta 0 to 100 dB and the roam scan period
     * 10 to 60 seconds.
     */
    private int checkRoamValues(AdvancedWifiConfig config) {
        String roamBand = config.getAdvancedWifiRoamBand();
        if (!TextUtils.isEmpty(roamBand) && !Arrays.asList("2.4GHz", "5GHz", "6GHz", "ALL").contains(roamBand)) {
            inputValue = roamBand;
            return -3;
        }
        int roamTrigger = config.getAdvancedWifiRoamTrigger();
        if (roamTrigger < -100 || roamTrigger > -50) {
            inputValue = String.valueOf(roamTrigger);
            return -4;
        }
        int roamDelta = config.getAdvancedWifiRoamDelta();
        if (roamDelta < 0 || roamDelta > 100) {
            inputValue = String.valueOf(roamDelta);
            return -5;
        }
        int roamScanPeriod = config.getAdvancedWifiRoamScanPeriod();
        if (roamScanPeriod < 10 || roamScanPeriod > 60) {
            inputValue = String.valueOf(roamScanPeriod);
            return -6;
        }
        return 0;
    }
}
