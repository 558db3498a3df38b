/*
 * Stores proxy settings for a VPN profile in an object that can only be assembled through its
 * nested Builder, since the constructor is private. The builder takes server and port together and
 * username and password together. build copies the builder's current values into a new instance,
 * and the only later change to that instance is maskFields. equals and hashCode cover all six
 * strings, and maskFields replaces each non-null one, password included, with a fixed marker.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class VpnProxy implements Maskable {
    private String mServer;
    private String mPort;
    private String mPacConfig;
    private String mAuthType;
    private String mUsername;
    private String mPassword;

    /**
     * Copies the values out of the builder, so later builder calls do not change a proxy that is
     * already built.
     */
    private VpnProxy(Builder builder) {
        mServer = builder.mServer;
        mPort = builder.mPort;
        mUsername = builder.mUsername;
        mPassword = builder.mPassword;
        mPacConfig = builder.mPacConfig;
        mAuthType = builder.mAuthType;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof VpnProxy)) {
            return false;
        }
        VpnProxy comparingObj = (VpnProxy) object;
        // All six fields must match, and null equals only null.
        return (Objects.equals(mServer, comparingObj.getServer()) && Objects.equals(mPort, comparingObj.getPort()) &&
                Objects.equals(mPacConfig, comparingObj.getPacConfig()) && Objects.equals(mAuthType, comparingObj.getAuthType()) &&
                Objects.equals(mUsername, comparingObj.getUserName()) && Objects.equals(mPassword, comparingObj.getPassword()));
    }

    public String getAuthType() {
        return mAuthType;
    }

    public String getPacConfig() {
        return mPacConfig;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getPort() {
        return mPort;
    }

    public String getServer() {
        return mServer;
    }

    public String getUserName() {
        return mUsername;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Empty and null strings both contribute 0; equal proxies still hash alike because equal
        // fields give equal terms.
        result = 31 * result + (TextUtils.isEmpty(mServer) ? 0 : mServer.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mPort) ? 0 : mPort.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mPacConfig) ? 0 : mPacConfig.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mAuthType) ? 0 : mAuthType.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mUsername) ? 0 : mUsername.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mPassword) ? 0 : mPassword.hashCode());
        return result;
    }

    @Override
    public void maskFields() {
        if (mServer != null) {
            mServer = "STRING_USED";
        }

        if (mPort != null) {
            mPort = "STRING_USED";
        }

        if (mPacConfig != null) {
            mPacConfig = "STRING_USED";
        }

        if (mAuthType != null) {
            mAuthType = "STRING_USED";
        }

        if (mUsername != null) {
            mUsername = "STRING_USED";
        }

        if (mPassword != null) {
            mPassword = "STRING_USED";
        }
    }

    /**
     * Mutable and reusable: each build call makes a new VpnProxy from whatever values are set at
     * that moment, and unset fields stay null.
     */
    public static class Builder {
        private String mServer;
        private String mPort;
        private String mPacConfig;
        private String mAuthType;
        private String mUsername;
        private String mPassword;

        public Builder authType(String authType) {
            mAuthType = authType;
            return this;
        }

        public VpnProxy build() {
            return new VpnProxy(this);
        }

        /**
         * Sets both credentials at once; passing null clears either one.
         */
        public Builder credentials(String username, String password) {
            mUsername = username;
            mPassword = password;
            return this;
        }

        public Builder pacConfig(String config) {
            mPacConfig = config;
            return this;
        }

        /**
         * Server and port are kept as strings and stored without checks.
         */
        public Builder serverInfo(String server, String port) {
            mServer = server;
            mPort = port;
            return this;
        }
    }
}
