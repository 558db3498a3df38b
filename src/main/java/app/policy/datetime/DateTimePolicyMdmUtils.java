/*
 * Thin wrapper around the date-time policy handle that turns exceptions into a false result. The
 * handle is chosen once in the constructor from the target mode, and errorNames maps result codes
 * to labels.
 */
package app.policy.datetime;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.HashMap;
import java.util.Map;

public class DateTimePolicyMdmUtils extends MdmUtils {

    private final static String LOG_TAG = "DateTimePolicyMDMUtils";

    public final static Map<Integer, String> errorNames = new HashMap<Integer, String>();
    static {
        errorNames.put(-1, "Policy set fail");
        errorNames.put(-6, "Policy Not supported");
        errorNames.put(-2000, "Unknown error");
        errorNames.put(-36, "NTP server URL is invalid");
    }

    public DateTimePolicy dateTimePolicy = null;

    public DateTimePolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE policyMode) {
        // target mode with ordinal 2 uses the secondary device manager, all others the primary one
        int ordinal = policyMode.ordinal();
        dateTimePolicy = (ordinal == 2 ? parentDeviceManager : deviceManager).getDateTimePolicy();
    }

    /**
     * Returns false both when the policy call rejects the change and when it throws, so callers
     * cannot tell the two cases apart.
     */
    public boolean setDateTimeChangeEnabled(boolean enabled) {
        boolean result = false;
        try {
            AppLog.debug("DateTimePolicyMDMUtils", "@setDateTimeChangeEnabled - " + enabled);
            result = dateTimePolicy.setDateTimeChangeEnabled(enabled);
        } catch (Throwable e) {
          LogHelper.logThrowable(e, LogHelper.newBuilder("@setDateTimeChangeEnabled - exception : "), LOG_TAG);
        }
        return result;
    }
}
