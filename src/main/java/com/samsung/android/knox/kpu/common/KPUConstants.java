/*
 * Holds shared intent keys, the admin API level and the enums that name policy kinds, sources,
 * work requests, owner modes and flow states across the agent. Nothing is computed apart from
 * ADMIN_API_VERSION, which is fixed when the class is initialized.
 */
package com.samsung.android.knox.kpu.common;

import android.os.Build;

public final class KPUConstants {

    public static String policyBundleKey = "POLICY_BUNDLE";
    public static String POLICY_RESPONSE_ACTION = "com.samsung.android.knox.kpu.action.POLICY_RESPONSE";
    public static String policyResponseBundleKey = "POLICY_RESPONSE_BUNDLE";
    public static String kfmUpdateCallbackTag = "KFM_UPDATE_INSTALL_LAUNCH_ASYNC_CALLBACK_TAG";
    /**
     * The value is 3 only when the device SDK level equals Android Q (29); every other level,
     * older or newer, gets 2, so SDK 30 yields 2.
     */
    public static final int ADMIN_API_VERSION = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ?3 : 2;
    // Lowest AGENT_SERVICE_VERSION of the installed agent that needs no update (the value KpuFlowHandler's inline check uses)
    public static final int KES_REQUIRED_VERSION = 1;

    public enum POLICY_TYPE {
        UCM_CATEGORY,
        CROSS_PROFILE_CATEGORY,
        DISABLE_APPLICATION_CATEGORY,
        INPUT_METHOD,
        KEY_MAPPING_GENERIC,
        APP_AUTO_LAUNCH,
        PERIPHERAL_PLUGIN,
        BATTERY_OPTIMIZATION_WHITELIST,
        FIREWALL_CATEGORY,
    }

    public enum POLICY_SOURCE {
        FRAMEWORK,
        CROSS_PROFILE,
        KES_PCT,
        UNKNOWN
    }

    public enum ACTIVATE_LICENSE_POLICY_TYPE {
        WIFI_CONFIG,
        WIFI_CONFIG_DELAY
    }

    public enum LICENSE_TYPE {
        STANDARD,
        PREMIUM,
    }

    public enum WORKER_DATA_TYPE {
        WORK_DELAY,
        STOP_TRANSFER,
        INVALID_DATA,
        KES_DELAY,
        START_KSP,
        PACKAGE_NAME,
        REPORT_KEY,
        ACTION_TYPE,
        ADMIN_MIGRATION,
        LICENSE_ACTIVATE_POLICY_TYPE,
        RETRY_LICENSE_ACTIVATION
    }

    public enum DELAY_APPLIED_POLICY {
        ENFORCE_PASSWORD_CHANGE,
        PASSWORD_MULTIFACTOR,
        EFOTA_LAUNCH_CLIENT,
        APP_AUTO_LAUNCH
    }

    public enum POLICY_TARGET_MODE {
        DO_POLICY,
        PO_POLICY,
        WPCOD_POLICY,
        APPSEP_POLICY
    }

    /**
     * KPUStartActivity compares DeviceInfo.getOwnerMode() against DO and PO to choose the app name
     * suffix, and treats UNKNOWN like PO.
     */
    public enum OWNER_MODE {
        DO,
        PO,
        UNKNOWN
    }

    public enum WORK_REQUEST {
        CERTIFICATE_MANAGEMENT_RETRY,
        VPN_RETRY,
        NPA_RETRY,
        LICENSE_ACTIVATION,
        LICENSE_ACTIVATION_FOR_WIFI_CONFIG,
        LICENSE_ACTIVATION_FOR_WIFI_CONFIG_DELAY,
        START_KSP,
        START_KSP_REBOOT,
        KES_INSTALL_DELAY,
        KES_KSP_INSTALL_DELAY,
        PO_POLICY_TRANSFER_RETRY,
        COMP_WAIT_RESPONSE,
        COMP_SEND_RESPONSE,
        COMP_SEND_INVALID_DATA_RESPONSE,
        CONTAINER_EVENT,
        APP_INSTALLED_EVENT,
        COMP_UPDATE_REPORT,
        APP_SEPARATION_REPORT,
        APP_SEPARATION_VPN_RETRY,
        ADMIN_DEACTIVATION,
        APP_UNINSTALL_DO,
        READ_AND_SAVE_NEW_PCT_POLICY,
        CHECK_AND_SEND_KAI_REPORT,
        UNKNOWN
    }

    public enum KPU_STATUS {
        SUCCESS,
        POLICY_FAILURE,
        FAILURE
    }

    public enum OPERATION {
        SKIP,
        APPLY,
        IDLE,
        REVOKE,
        UNKNOWN
    }

    /**
     * Names the phases of a policy run, from idle through checking and applying to retrying.
     */
    public enum KPU_STATE {
        IDLE,
        CHECKING_POLICIES,
        APPLYING_POLICIES,
        RETRYING_POLICIES
    }

    /**
     * Names the two kinds of verbose export: configuration results and received policies.
     */
    public enum VERBOSE_EXPORT_TYPE
    {
        CONFIGURATION_RESULT,
        RECEIVED_POLICIES
    }
}
