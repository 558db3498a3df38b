/*
 * Describes one entry that lets an app read private keys: package name, host, port, alias and
 * storage name, all held as strings, together with the key names for them. The package, host and
 * port setters strip all whitespace, while alias and storage name are stored as given. equals
 * compares all five fields with Objects.equals. hashCode folds them in the same order but gives
 * null and empty strings the same weight. maskFields swaps every non-empty value for a fixed
 * marker, so after masking, equality and hash reflect the marker and not the original text.
 */
package com.samsung.android.knox.kpu.agent.policy.model.certificate;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class AppToReadPrivateKeyConfiguration implements Maskable {

    //Constants
    public static final String PROFILE_ALLOWED_APPS_FOR_READING_PRIVATE_KEYS_CONFIGS = "profileAllowedApps4ReadingPrivateKeysConfigurations";

    public static final String PROFILE_ALLOWED_APPS_FOR_READING_PRIVATE_KEYS_CONFIG = "profileAllowedApps4ReadingPrivateKeysConfiguration";
    public static final String PROFILE_ALLOWED_APPS_PKG_NAME = "profileAllowedAppsPackageName";
    public static final String PROFILE_ALLOWED_APPS_HOST = "profileAllowedAppsHost";
    public static final String PROFILE_ALLOWED_APPS_PORT = "profileAllowedAppsPort";
    public static final String PROFILE_ALLOWED_APPS_ALIAS = "profileAllowedAppsAlias";
    public static final String PROFILE_ALLOWED_APPS_STORAGE_NAME = "profileAllowedAppsStorageName";

    /**
     * All five fields stay null until their setters are called.
     */
    private String mAllowedAppsPkgName;
    private String mAllowedAppsHost;
    private String mAllowedAppsPort;
    private String mAllowedAppsAlias;
    private String mAllowedAppsStorageName;

    public AppToReadPrivateKeyConfiguration() {
        this.mAllowedAppsPkgName = null;
        this.mAllowedAppsHost = null;
        this.mAllowedAppsPort = null;
        this.mAllowedAppsAlias = null;
        this.mAllowedAppsStorageName = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof AppToReadPrivateKeyConfiguration)) {
            return false;
        } else {
            AppToReadPrivateKeyConfiguration appToReadPrivateKeyConfiguration = (AppToReadPrivateKeyConfiguration) obj;
            // Returns false on the first field that differs. Two nulls count as equal, but null
            // and "" do not.
            return !Objects.equals(appToReadPrivateKeyConfiguration.mAllowedAppsPkgName, this.mAllowedAppsPkgName) || !Objects.equals(appToReadPrivateKeyConfiguration.mAllowedAppsHost, this.mAllowedAppsHost) || !Objects.equals(appToReadPrivateKeyConfiguration.mAllowedAppsPort, this.mAllowedAppsPort) || !Objects.equals(appToReadPrivateKeyConfiguration.mAllowedAppsAlias, this.mAllowedAppsAlias) || !Objects.equals(appToReadPrivateKeyConfiguration.mAllowedAppsStorageName, this.mAllowedAppsStorageName) ? false : true;
        }
    }

    public String getAllowedAppsAlias() {
        return this.mAllowedAppsAlias;
    }

    public String getAllowedAppsHost() {
        return this.mAllowedAppsHost;
    }

    public String getAllowedAppsPkgName() {
        return this.mAllowedAppsPkgName;
    }

    public String getAllowedAppsPort() {
        return this.mAllowedAppsPort;
    }

    public String getAllowedAppsStorageName() {
        return this.mAllowedAppsStorageName;
    }

    @Override
    public int hashCode() {
        // Null and "" both contribute 0, which keeps equal objects on equal hashes. Worked
        // example: all fields null gives ((((0+31)*31)*31)*31)*31 = 31^5 = 28629151.
        return ((((((((((TextUtils.isEmpty(this.mAllowedAppsPkgName)) ? 0 : this.mAllowedAppsPkgName.hashCode()) + 31) * 31) + ((TextUtils.isEmpty(this.mAllowedAppsHost)) ? 0 : this.mAllowedAppsHost.hashCode())) * 31) + ((TextUtils.isEmpty(this.mAllowedAppsPort)) ? 0 : this.mAllowedAppsPort.hashCode())) * 31) + ((TextUtils.isEmpty(this.mAllowedAppsAlias)) ? 0 : this.mAllowedAppsAlias.hashCode())) * 31) + ((TextUtils.isEmpty(this.mAllowedAppsStorageName)) ? 0 : this.mAllowedAppsStorageName.hashCode());
    }

    @Override
    public void maskFields() {
        // Null and empty fields are left as they are, so a masked copy still shows which fields
        // were set without showing their values.
        if (!TextUtils.isEmpty(this.mAllowedAppsPkgName)) {
            this.mAllowedAppsPkgName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mAllowedAppsHost)) {
            this.mAllowedAppsHost = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mAllowedAppsPort)) {
            this.mAllowedAppsPort = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mAllowedAppsAlias)) {
            this.mAllowedAppsAlias = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mAllowedAppsStorageName)) {
            this.mAllowedAppsStorageName = "STRING_USED";
        }
    }

    /**
     * The alias is stored exactly as given, whitespace included.
     */
    public void setAllowedAppsAlias(String str) {
        this.mAllowedAppsAlias = str;
    }

    /**
     * The regex removes every run of spaces, tabs or line breaks anywhere in the text, so "my
     * host" becomes "myhost". Null and "" are stored unchanged.
     */
    public void setAllowedAppsHost(String allowedAppsHost) {
        if (allowedAppsHost != null && !allowedAppsHost.isEmpty()) {
            allowedAppsHost = allowedAppsHost.replaceAll("\\s+", "");
            this.mAllowedAppsHost = allowedAppsHost;
        }
        this.mAllowedAppsHost = allowedAppsHost;
    }

    /**
     * Strips whitespace in the same way as the host setter; null and "" are stored as given.
     */
    public void setAllowedAppsPkgName(String allowedAppsPkgName) {
        if (allowedAppsPkgName != null && !allowedAppsPkgName.isEmpty()) {
            allowedAppsPkgName = allowedAppsPkgName.replaceAll("\\s+", "");
            this.mAllowedAppsPkgName = allowedAppsPkgName;
        }
        this.mAllowedAppsPkgName = allowedAppsPkgName;
    }

    /**
     * The port stays text with no numeric check: " 443 " becomes "443", and "abc" is kept as
     * "abc".
     */
    public void setAllowedAppsPort(String allowedAppsPort) {
        if (allowedAppsPort != null && !allowedAppsPort.isEmpty())
            allowedAppsPort = allowedAppsPort.replaceAll("\\s+", "");
        this.mAllowedAppsPort = allowedAppsPort;
    }

    /**
     * The storage name is stored exactly as given, with no trimming.
     */
    public void setAllowedAppsStorageName(String str) {
        this.mAllowedAppsStorageName = str;
    }
}
