/*
 * Wraps the device manager's APN policy object and the telephony UI app restrictions used by
 * ApnSettingsPolicyApplier. getStoredApnId reads the name-to-id map that the applier writes after
 * creating an APN.
 */
package app.policy.apn;

import android.os.Bundle;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;

public class ApnSettingsPolicyMDMUtils extends MdmUtils {

    private static final String TAG = "ApnSettingsPolicyMDMUtils";
    public ApnSettingsPolicy apnSettingsPolicy;

    public ApnSettingsPolicyMDMUtils(KPUConstants.POLICY_TARGET_MODE targetMode) {
        super();

        switch (targetMode) {
            case WPCOD_POLICY:
                break;
        }
        // deviceManager comes from MdmUtils; the target mode does not change which policy object
        // is used.
        apnSettingsPolicy = deviceManager.getApnSettingsPolicy();
    }

    public static String getStoredApnId(String name) {
        // Passes null as the default, so a name with no saved id gives null, which the applier
        // treats as never created.
        return LogHelper.getPreferenceString("ApnSettingsPreferences", 0, name, null);
    }

    public void setApnAllowChange(boolean allowChange) {
        AppLog.info(TAG, "@setApnAllowChange");
        try {
            // The current restrictions are read, edited and written back, so other telephony UI
            // restrictions are kept.
            Bundle bundle = getAppRestrictions("com.samsung.android.app.telephonyui");
            if (!allowChange) {
                Bundle appBundle = new Bundle();
                // The APN menu stays visible but grayed out.
                appBundle.putBoolean("hide", false);
                appBundle.putBoolean("grayout", true);
                bundle.putBundle("telephonyui_access_point_names_menu", appBundle);
            } else {
                bundle.remove("telephonyui_access_point_names_menu");
            }
            setAppRestrictions("com.samsung.android.app.telephonyui", bundle);
            AppLog.info(TAG, "@setApnAllowChange - result : true");
        } catch (Throwable e) {
            // Failures are logged and not rethrown, so callers cannot tell whether the restriction
            // was applied.
            LogHelper.logErrorWithMessage(e, LogHelper.createBuilder("@setApnAllowChange - exception : "), TAG);
        }
    }

    public boolean setPreferredApn(long apnId) {
        AppLog.info(TAG, "@setPreferredApn");
        boolean result = false;
        try {
            result = apnSettingsPolicy.setPreferredApn(apnId);
        } catch (Throwable e) {
            // An exception leaves result false, the same as a rejected call.
            AppLog.errorWithException(TAG, e.getMessage(), e);
        }
        return result;
    }
}
