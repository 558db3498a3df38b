/*
 * Wraps Knox management objects for the current user, and for the parent profile in one case. It
 * reads and writes per-app restriction bundles through either the restrictions manager or the
 * device manager's application policy, chosen by SDK level. Static helpers register cross-profile
 * intent filters for the agent's policy and install actions, derive a version number from a
 * platform system property, and test whether the agent's admin receiver is active. The instance
 * methods rely on the manager fields that the constructor sets, so an instance must be constructed
 * first.
 */
package app.kpu.policy;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.profile.parser.ProfileParserUtils;
import app.util.LogHelper;

/**
 * Common utility class for MDM APIs
 */
 public class MdmUtils {

    public EnterpriseDeviceManager parentDeviceManager;
    public EnterpriseKnoxManager parentKnoxManager;
    public ApplicationRestrictionsManager restrictionsManager;
    public EnterpriseKnoxManager knoxManager;
    public EnterpriseDeviceManager deviceManager;
    public CustomDeviceManager customDeviceManager;

    public MdmUtils() {
        // The parent-profile managers are created only for an organization-owned managed profile
        // in PO owner mode; otherwise parentDeviceManager and parentKnoxManager stay null.
        if (DeviceInfo.isOrganizationOwnedManagedProfile() && DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            parentDeviceManager = EnterpriseDeviceManager.getParentInstance(DeviceInfo.getContext());
            parentKnoxManager = EnterpriseKnoxManager.getParentInstance(DeviceInfo.getContext());
        }
        if (ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            // restrictionsManager exists only on R and later. The get and set methods apply the
            // same SDK check before using it and fall back to the application policy on older
            // releases.
            restrictionsManager = ApplicationRestrictionsManager.getInstance(DeviceInfo.getContext());
        }
        knoxManager = EnterpriseKnoxManager.getInstance(DeviceInfo.getContext());
        deviceManager = EnterpriseDeviceManager.getInstance(DeviceInfo.getContext());
        customDeviceManager = CustomDeviceManager.getInstance();
    }

    public Bundle getAppRestrictions(String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return restrictionsManager.getApplicationRestrictions(packageName, 0);
        }
        ComponentName cn = new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class);
        return deviceManager.getApplicationPolicy().getApplicationRestrictions(cn, packageName);
    }

    public Bundle setAppRestrictions(String packageName, Bundle bundle) {
        // Below R, the application policy call returns nothing here, so the method hands back this
        // empty Bundle.
        Bundle result = new Bundle();
        if (ProfileParserUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            result = restrictionsManager.setApplicationRestrictions(packageName, bundle, 0);
        } else {
            ComponentName cn = new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class);
            deviceManager.getApplicationPolicy().setApplicationRestrictions(cn, packageName, bundle);
        }
        return result;
    }

    public static void addPolicyTransferFilter() {
        AppLog.info("BaseMDMUtils", "@" + "addCrossProfileIntentFilter");
        // Gets the container configuration policy for the calling user's id, and registers under
        // the agent's admin receiver component.
        ContainerConfigurationPolicy knoxcfgPolicy = EnterpriseKnoxManager.getInstance(DeviceInfo.getContext())
                .getKnoxContainerManager(UserHandle.myUserId()).getContainerConfigurationPolicy();
        ComponentName mAdmin = new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class);
        IntentFilter filter = new IntentFilter();
        // Actions forwarded across the profile boundary
        filter.addAction("com.samsung.android.knox.kpu.action.POLICY_TRANSFER");
        filter.addAction(KPUConstants.POLICY_RESPONSE_ACTION);
        filter.addAction("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN");
        filter.addAction("com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE");
        filter.addAction("com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT");
        try {
            // A SecurityException is logged and swallowed, so the caller gets no indication that
            // registration failed.
            knoxcfgPolicy.addCrossProfileIntentFilter(mAdmin, filter, 3);
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "BaseMDMUtils");
        }
    }

    public static void addKesCrossProfileIntentFilter() {
        AppLog.info("BaseMDMUtils", "@addKesCrossProfileIntentFilter");
        ContainerConfigurationPolicy knoxcfgPolicy = EnterpriseKnoxManager.getInstance(DeviceInfo.getContext()).getKnoxContainerManager(UserHandle.myUserId()).getContainerConfigurationPolicy();
        ComponentName mAdmin = new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.INSTALL_KSP");
        try {
            // Same registration as addPolicyTransferFilter but for the single install action;
            // failures are only logged.
            knoxcfgPolicy.addCrossProfileIntentFilter(mAdmin, filter, 3);
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, "BaseMDMUtils");
        }
    }

    /**
     * Method to get the SEM platform version as major.minor
     *
     * @return float
     */
    public static float getSemPlatformVersion() {
        float version = 1.0f; //default version 1.0
        try {
            // Offset between the platform's encoded version (read from its build property) and
            // the version
            int tempVersion = Integer.parseInt(SemSystemProperties.get("ro.build.version.sep")) - 90000;
            int majorRev = (tempVersion) / 10000;                       //Major version
            int minorRev = (tempVersion % 10000) / 100;                 //Minor version
            version = (majorRev + minorRev / 10.0f);
        } catch (Throwable e) {
            AppLog.errorWithException("BaseMDMUtils", e.getMessage(), e);
        }
        return version;
    }

    public static boolean isAdminActive2(Context ctx) { //check if admin is enabled
        ComponentName mAdmin;
        try {
            mAdmin = new ComponentName(ctx, KPUAdminReceiver.class);
            return EnterpriseDeviceManager.getInstance(ctx).isAdminActive(mAdmin);
        } catch (IllegalArgumentException | NoSuchMethodError | SecurityException e) {
            AppLog.errorWithException("BaseMDMUtils", e.getMessage(), e);
        }
        return false;
    }
}
