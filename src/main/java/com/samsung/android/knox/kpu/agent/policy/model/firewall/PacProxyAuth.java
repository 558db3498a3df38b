/*
 * Immutable credential entry for one PAC proxy host, holding the host, the port as text, a
 * username and a password, all set together through the nested Builder. DynamicProxyConfiguration
 * parses the port, turns each entry into an AuthConfig, and in its maskFields replaces entries
 * with masked copies.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import java.util.Objects;

public class PacProxyAuth {

    public final String mHost;
    /**
     * Kept as text. DynamicProxyConfiguration.getDynamicProxy parses it and falls back to
     * AuthConfig.ANY_PORT when parsing fails.
     */
    public final String mPort;
    public final String mUsername;
    public final String mPassword;

    private PacProxyAuth(Builder builder) {
        mHost = builder.mHost;
        mPort = builder.mPort;
        mUsername = builder.mUsername;
        mPassword = builder.mPassword;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof PacProxyAuth)) {
            return false;
        }

        final PacProxyAuth object = (PacProxyAuth) obj;

        // All four fields must match, the password included; two nulls count as equal.
        return (Objects.equals(object.mHost, this.mHost)
                && Objects.equals(object.mPort, this.mPort)
                && Objects.equals(object.mUsername, this.mUsername)
                && Objects.equals(object.mPassword, this.mPassword));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null and empty hash to 0 for each field, so entries that are equal by equals always hash
        // alike.
        result = prime * result + (TextUtils.isEmpty(mHost) ? 0 : mHost.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPort) ? 0 : mPort.hashCode());
        result = prime * result + (TextUtils.isEmpty(mUsername) ? 0 : mUsername.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPassword) ? 0 : mPassword.hashCode());
        return result;
    }

    public static class Builder {

        private String mHost;
        private String mPort;
        private String mUsername;
        private String mPassword;

        /**
         * Create the builder
         */
        public Builder() {
        }

        /**
         * Set the host, port, username and password
         * @param host The proxy host
         * @param port The proxy port
         * @param username The proxy username
         * @param password The proxy password
         */
        public Builder setPacProxyAuth(String host, String port, String username, String password) {
            // Sets all four values in one call. Calling it again overwrites all four, and building
            // without it gives an entry whose fields are all null.
            mHost = host;
            mPort = port;
            mUsername = username;
            mPassword = password;
            return this;
        }

        /**
         * Build the PacProxyAuth object with the specified configuration values
         * @return The PacProxyAuth instance
         */
        public PacProxyAuth build() {
            return new PacProxyAuth(this);
        }
    }
}
