/*
 * Holds one static proxy setup: server, port, user name, password and two exclusion strings. A
 * caller fills all six through one Builder.setStaticProxy call, and build() copies them into the
 * private constructor. getStaticProxy turns the stored strings into a ProxyProperties object,
 * while equals and hashCode compare all six. maskFields overwrites non-empty values in place with
 * a marker. Since that marker replaces the port, getStaticProxy has to run before maskFields, or
 * Integer.parseInt fails on it.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.ProxyProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class StaticProxyConfiguration implements Maskable {
    /**
     * Key names for the six settings; nothing in this class reads them.
     */
    public static final String CONFIG_STATIC_PROXY_SERVER = "configStaticProxyServer";
    public static final String CONFIG_STATIC_PROXY_PORT = "configStaticProxyPort";
    public static final String CONFIG_STATIC_PROXY_USERNAME = "configStaticProxyUsername";
    public static final String CONFIG_STATIC_PROXY_PASSWORD = "configStaticProxyPassword";
    public static final String CONFIG_STATIC_PROXY_EXCLUDE_IPS = "configStaticProxyExcludeIPs";
    public static final String CONFIG_STATIC_PROXY_EXCLUDE_DOMAINS = "configStaticProxyExcludeDomains";

    private String mServer;
    private String mPort;
    private String mUserName;
    private String mPassword;
    private String mExcludeIPs;
    private String mExcludeDomains;

    /**
     * Copies the builder's current references, so later setStaticProxy calls on the same builder
     * do not change an object that was already built.
     */
    private StaticProxyConfiguration(Builder builder) {
        mServer = builder.mServer;
        mPort = builder.mPort;
        mUserName = builder.mUserName;
        mPassword = builder.mPassword;
        mExcludeIPs = builder.mExcludeIPs;
        mExcludeDomains = builder.mExcludeDomains;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        } else if (otherObject == null) {
            return false;
        } else if (!(otherObject instanceof StaticProxyConfiguration)) {
            return false;
        } else {
            // Objects.equals matches null only with null, so an empty string and null count as
            // different here.
            StaticProxyConfiguration otherStaticProxyConfiguration = (StaticProxyConfiguration) otherObject;

            return Objects.equals(otherStaticProxyConfiguration.mServer, mServer) &&
                    Objects.equals(otherStaticProxyConfiguration.mPort, mPort) &&
                    Objects.equals(otherStaticProxyConfiguration.mUserName, mUserName) &&
                    Objects.equals(otherStaticProxyConfiguration.mPassword, mPassword) &&
                    Objects.equals(otherStaticProxyConfiguration.mExcludeIPs, mExcludeIPs) &&
                    Objects.equals(otherStaticProxyConfiguration.mExcludeDomains, mExcludeDomains);
        }
    }

    public ProxyProperties getStaticProxy() {
        List<String> hostnames = new ArrayList<>();

        if (!TextUtils.isEmpty(mExcludeIPs)) {
            hostnames.add(mExcludeIPs);
        }
        if (!TextUtils.isEmpty(mExcludeDomains)) {
            hostnames.add(mExcludeDomains);
        }

        ProxyProperties proxyProperties = new ProxyProperties();
        proxyProperties.setHostname(mServer);
        // Integer.parseInt throws NumberFormatException for a null, empty or non-numeric port:
        // "8080" gives 8080, but "" throws before any exclusion list or credentials are set.
        proxyProperties.setPortNumber(Integer.parseInt(mPort));
        proxyProperties.setExclusionList(hostnames);

        // Credentials are attached only when both the user name and the password are non-empty; a
        // user name without a password adds no auth config at all.
        if (!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword)) {
            proxyProperties.setAuthConfigList(Collections.singletonList(new AuthConfig(mUserName, mPassword)));
        }

        return proxyProperties;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // TextUtils.isEmpty makes null and "" both add 0, so they hash alike, which still agrees
        // with the stricter equals. With every field null, the result is 31^6 = 887503681.
        result = prime * result + (TextUtils.isEmpty(mServer) ? 0 : mServer.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPort) ? 0 : mPort.hashCode());
        result = prime * result + (TextUtils.isEmpty(mUserName) ? 0 : mUserName.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPassword) ? 0 : mPassword.hashCode());
        result = prime * result + (TextUtils.isEmpty(mExcludeIPs) ? 0 : mExcludeIPs.hashCode());
        result = prime * result + (TextUtils.isEmpty(mExcludeDomains) ? 0 : mExcludeDomains.hashCode());
        return result;
    }

    @Override
    public void maskFields() {
        // Only non-empty values are replaced, so a setting that was never given still reads as
        // null or empty after masking.
        if (!TextUtils.isEmpty(mServer)) {
            mServer = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPort)) {
            mPort = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mUserName)) {
            mUserName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPassword)) {
            mPassword = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mExcludeIPs)) {
            mExcludeIPs = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mExcludeDomains)) {
            mExcludeDomains = "STRING_USED";
        }
    }

    public static class Builder {
        private String mServer;
        private String mPort;
        private String mUserName;
        private String mPassword;
        private String mExcludeIPs;
        private String mExcludeDomains;

        public Builder() {
        }

        public StaticProxyConfiguration build() {
            return new StaticProxyConfiguration(this);
        }

        /**
         * Nothing is validated here; the port is only parsed later, in getStaticProxy. Returns
         * this so the call can be chained straight into build().
         */
        public Builder setStaticProxy(String server, String port, String userName,
                String password, String excludeIPs, String excludeDomains) {
            this.mServer = server;
            this.mPort = port;
            this.mUserName = userName;
            this.mPassword = password;
            this.mExcludeIPs = excludeIPs;
            this.mExcludeDomains = excludeDomains;

            return this;
        }
    }
}
