/*
 * Builds the knox section of the VPN JSON: connection type, the uidpid_search_enabled and
 * chaining_enabled flags, and optional proxy settings. Callers fill a Builder through knoxConfig
 * and proxyConfig, in either order, and then call build, which copies every builder field into a
 * new Knox. The Knox constructor is private, so Builder.build is the only way to create one.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn.json;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Configure KNOX vpn type, is proxy enabled, is chaining enabled, etc
 */
public class Knox {
    /**
     * Has no SerializedName, so Gson uses the key connectionType.
     */
    private String connectionType;
    @SerializedName("uidpid_search_enabled")
    private Integer uidPidEnabled;
    @SerializedName("chaining_enabled")
    private Integer chainingEnabled;
    @SerializedName("proxy-server")
    private String proxyServer;
    @SerializedName("proxy-port")
    private String proxyPort;
    @SerializedName("pac-url")
    private String pacUrl;
    @SerializedName("proxy-auth")
    private String proxyAuth;
    @SerializedName("proxy-username")
    private String proxyUsername;
    @SerializedName("proxy-password")
    private String proxyPassword;

    public static class Builder {
        private String connectionType;
        private Integer uidPidEnabled;
        private Integer chainingEnabled;
        private String proxyServer;
        private String proxyPort;
        private String pacUrl;
        private String proxyAuth;
        private String proxyUsername;
        private String proxyPassword;

        public Builder() {

        }

        /**
         * Assigns all three values as given, with no empty check, so a null argument clears a
         * value set by an earlier call to knoxConfig.
         */
        public Builder knoxConfig(String connectionType, Integer uidPidEnabled, Integer chainingEnabled) {
            this.connectionType = connectionType;
            this.uidPidEnabled = uidPidEnabled;
            this.chainingEnabled = chainingEnabled;
            return this;
        }

        /**
         * Skips null and "" arguments instead of assigning them, so a repeated call cannot clear a
         * value. For example, proxyConfig("h", "8080", ...) followed by proxyConfig("", "3128",
         * ...) keeps proxyServer "h" and changes proxyPort to "3128".
         */
        public Builder proxyConfig(String proxyServer, String proxyPort, String pacUrl, String proxyAuth,
                                   String proxyUsername, String proxyPassword) {
            if (!TextUtils.isEmpty(proxyServer))
                this.proxyServer = proxyServer;
            if (!TextUtils.isEmpty(proxyPort))
                this.proxyPort = proxyPort;
            if (!TextUtils.isEmpty(pacUrl))
                this.pacUrl = pacUrl;
            if (!TextUtils.isEmpty(proxyAuth))
                this.proxyAuth = proxyAuth;
            if (!TextUtils.isEmpty(proxyUsername))
                this.proxyUsername = proxyUsername;
            if (!TextUtils.isEmpty(proxyPassword))
                this.proxyPassword = proxyPassword;
            return this;
        }


        /**
         * Every call returns a separate Knox holding the builder's current values. Changing the
         * builder afterwards does not change a Knox that has already been built, because the
         * fields are Strings and Integers copied by reference.
         */
        public Knox build() {
            return new Knox(this);
        }

    }

    private Knox(Builder builder) {
        connectionType = builder.connectionType;
        uidPidEnabled = builder.uidPidEnabled;
        chainingEnabled = builder.chainingEnabled;
        proxyServer = builder.proxyServer;
        proxyPort = builder.proxyPort;
        pacUrl = builder.pacUrl;
        proxyAuth = builder.proxyAuth;
        proxyUsername = builder.proxyUsername;
        proxyPassword = builder.proxyPassword;
    }
}
