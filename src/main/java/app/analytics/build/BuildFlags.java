package app.analytics.build;

import android.os.SemSystemProperties;

/**
 * To hold the build specific constants.
 */
public final class BuildFlags {

    /**
     * Flag which indicates whether the current build is a non-ship build.
     * <p>
     * <b>true</b>  : when "ro.product_ship" is false (debug builds), and
     * <b>false</b> : for ship builds or when the property is not set
     */
    public static final boolean isDebugBuild = !SemSystemProperties.getBoolean("ro.product_ship", true);

}
