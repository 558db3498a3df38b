/*
 * Holds facts about the device and this app in one lazily created, process-wide instance. The
 * static getters read its fields. Until init(Context) runs, they return the defaults: UNKNOWN
 * owner mode, zero, null or false. init fills the fields from the context, the package manager,
 * Build, system properties and, on API 30 and later, DevicePolicyManager. Code that reads the
 * owner mode early, such as AppLog's tag prefix, therefore depends on init having been called
 * first.
 */
package app.common;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SemSystemProperties;

import app.profile.parser.ProfileParserUtils;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

public class DeviceInfo {
    public KPUConstants.OWNER_MODE ownerMode = KPUConstants.OWNER_MODE.UNKNOWN;
    public int apiLevel;
    public String versionName;
    public int pid;
    public boolean engBuild;
    public boolean productBuild;
    public String model;
    public boolean organizationOwnedManaged;
    public Context context;
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    public static volatile DeviceInfo instance;

    /**
     * Creates a bare instance without calling init, so fields stay at their defaults until some
     * caller runs init.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Overwrites every field each time it is called. The stored context is what getContext returns
     * afterwards.
     */
    public void init(Context context) {
        this.context = context;
        ownerMode = ProfileParserUtils.resolveOwnerMode(this.context);
        apiLevel = EnterpriseDeviceManager.getAPILevel();
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            this.versionName = packageInfo.versionName;
        } catch (Throwable th) {
            // A failure here, such as a checked NameNotFoundException, leaves init at once and
            // reaches the caller unchanged. Returning RuntimeException lets this line be written
            // as a throw.
            throw sneakyThrow(th);
        }
        boolean result = false;

        try {
            // productBuild is true only when the build is not debuggable; if the call fails, the
            // value stays false.
            result = !Build.IS_DEBUGGABLE;
        } catch (Throwable th) {
            AppLog.info("CommonUtils", "Exception : " + th.getMessage());
            AppLog.info("CommonUtils", "Cant determine is product ship! return false by default");
        }
        this.productBuild = result;
        String buildDisplay = Build.DISPLAY;

        AppLog.info("CommonUtils", "Build.DISPLAY: " + buildDisplay);
        // engBuild is true only when the display string contains "-eng".
        engBuild = buildDisplay.contains("-eng");
        pid = android.os.Process.myPid();
        // Falls back to "Unknown" when the property is not set.
        model = SemSystemProperties.get("ro.product.model", "Unknown");

        try {
            // This check only writes debug logs and sets no field. Any exception is printed and
            // ignored.
            if (this.context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")) {
                AppLog.debug("CommonUtils", "SEPLite is true");
            } else if ("sep_lite_new".equals(SemFloatingFeature.getInstance().getString("SEC_FLOATING_FEATURE_COMMON_CONFIG_SEP_CATEGORY"))) {
                AppLog.debug("CommonUtils", "SEPLite new is true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // isOrganizationOwnedDeviceWithManagedProfile exists only from API 30, so earlier releases
        // report false.
        if (Build.VERSION.SDK_INT >= 30) {
            organizationOwnedManaged = ((DevicePolicyManager) DeviceInfo.this.context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isOrganizationOwnedDeviceWithManagedProfile();
        } else {
            organizationOwnedManaged = false;
        }

    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static KPUConstants.OWNER_MODE getOwnerMode() {
        return getInstance().ownerMode;
    }

    public static int getApiLevel() {
        return getInstance().apiLevel;
    }

    public static String getVersionName() {
        return getInstance().versionName;
    }

    public static int getPid() {
        return getInstance().pid;
    }

    public static String getModel() {
        return getInstance().model;
    }

    public static boolean isOrganizationOwnedManagedProfile() {
        return DeviceInfo.getInstance().organizationOwnedManaged;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time. The original throwable propagates as
        // is, and the method never returns normally.
        throw (T) thrown;
    }
}
