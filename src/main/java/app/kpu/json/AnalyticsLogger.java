/*
 * Builds and submits analytics events. logAgentInfo collects the agent version, owner mode, owner
 * package, model, API level and SIM or network codes into one KnoxAnalyticsData event and hands it
 * to PolicyUtils.logAnalytics. filterConfigurations parses configuration JSON, masks fields and
 * writes it back through a Gson that turns disabled owner and policy models into null. The static
 * block sets the event version once, when the class loads.
 */
package app.kpu.json;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.policy.util.PolicyUtils;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;
import net.beldelix.JsonUtils;

import com.google.gson.Gson;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.analytics.KnoxAnalyticsData;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.common.KPUConstants;


/**
 * Class to log the analytics events for KPU. Events includes
 * <br>
 * i. kpu agent info
 */
public class AnalyticsLogger {

    private static final String TAG = "KPUAnalytics";

    public static int analyticsVersion;

    static {
        // API level 28 or higher gives version 2, and anything lower gives version 1.
        final boolean gadidV2Enabled = EnterpriseDeviceManager.getAPILevel() >= 28;
        analyticsVersion = gadidV2Enabled ? 2 : 1;

    }

    /**
     * Logs the necessary KPU agent info event to knox analytics manager.
     *
     * @param agentVersion agent version
     * @param ownerMode    owner mode
     */
    public static void logAgentInfo(String agentVersion, KPUConstants.OWNER_MODE ownerMode) {
        // Any Throwable inside, including failures from device or telephony lookups, is logged and
        // swallowed, so callers never see an error.
        try {

            // The skip check reads the device's owner mode, not the ownerMode argument; when the
            // device mode is UNKNOWN, no event is sent.
            if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.UNKNOWN)
                return;

            AppLog.info(TAG, "@logKpuAgentInfo");

            KnoxAnalyticsData analyticsData = new KnoxAnalyticsData("KSP", analyticsVersion, "kspAgentInfo");
            analyticsData.setProperty("aV", agentVersion);
            // Sends WPCOD only for PO mode on an organization-owned managed profile, and otherwise
            // the enum's toString; a null ownerMode throws here and is caught below.
            analyticsData.setProperty("oM", (ownerMode == KPUConstants.OWNER_MODE.PO && DeviceInfo.isOrganizationOwnedManagedProfile() ? "WPCOD" : ownerMode.toString()));
            analyticsData.setProperty("ownerpN", ProfileParserUtils.getOwnerPackageName(DeviceInfo.getContext()));
            analyticsData.setProperty("modelNumber", DeviceInfo.getModel());
            analyticsData.setProperty("kV", DeviceInfo.getApiLevel());


            Context context = DeviceInfo.getContext();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = "";

            if (tm != null) {
                networkOperator = tm.getSimOperator();
                // Keeps the first three digits as the country code, so "310260" gives "310". A
                // null value, or one of three characters or fewer, becomes empty and triggers the
                // network-operator fallback.
                if (networkOperator != null && networkOperator.length() > 3) {
                    networkOperator = networkOperator.substring(0, 3);
                } else {
                    networkOperator = "";
                }
            } else {
                networkOperator = "";
            }

            if (networkOperator.isEmpty()) {

                // The fallback reads the registered network's operator and truncates it the same
                // way; if that also fails, mcc is sent as empty.
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                networkOperator = "";
                if (tm != null) {
                    networkOperator = tm.getNetworkOperator();
                    if (networkOperator != null && networkOperator.length() > 3) {
                        networkOperator = networkOperator.substring(0, 3);
                    } else {
                        networkOperator = "";
                    }
                } else {
                    networkOperator = "";
                }
            }

            analyticsData.setProperty("mcc", networkOperator);

            tm = (TelephonyManager) DeviceInfo.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String networkCode = "00";

            if (tm != null) {
                networkCode = tm.getSimOperator();
                // The network code is everything after the first three digits, so "310260" gives
                // "260". It comes only from the SIM operator, with no network fallback, and is
                // "00" when the value is missing or too short.
                if (networkCode != null && networkCode.length() > 3)
                    networkCode = networkCode.substring(3);
                else
                    networkCode = "00";
            } else {
                networkCode = "00";
            }

            analyticsData.setProperty("mnc", networkCode);
            analyticsData.setPackageNameProperty(DeviceInfo.getPid());

            PolicyUtils.logAnalytics(analyticsData);
            AppLog.info(TAG, "@logKpuAgentInfo - logged");

        } catch (Throwable th) {
            LogHelper.logThrowable(th, LogHelper.newMessage("@logKpuAgentInfo, exception : "), TAG);
        }

    }

    /**
     * Serializes the given configurations with masked fields; disabled owner and policy models are written as null.
     *
     * @param data configurations in json format
     * @return the filtered configurations in json format
     */
    public static String filterConfigurations(String data) {
        KPUConfigurations configurations = JsonUtils.GSON.fromJson(data, KPUConfigurations.class);
        // Masking is done on the parsed object before serializing, so the output carries the
        // masked values.
        configurations.maskFields();
        // A dedicated Gson with the two filter factories, separate from JsonUtils.GSON.
        return JsonUtils.FILTERED_GSON.toJson(configurations);
    }

}
