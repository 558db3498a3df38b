/*
 * Holds a PAC proxy setting, made of a PAC file URL plus a list of per-host credentials, and turns
 * it into a Knox ProxyProperties through getDynamicProxy. Callers fill it through the setters and
 * then call getDynamicProxy, which builds a fresh object from the current fields on each call.
 * Equality and hashing cover the URL and the credential list. maskFields overwrites both in place
 * with a fixed marker string, so a proxy built afterwards carries the marker instead of the real
 * values.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import app.common.AppLog;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.ProxyProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DynamicProxyConfiguration implements Maskable {
    /**
     * Key names for the URL, the credential list, one credential entry and its four parts; code in
     * this class reads none of them.
     */
    public static final String CONFIG_DYNAMIC_PROXY_URL = "configPacProxyPacUrl";
    public static final String CONFIG_DYNAMIC_PROXY_AUTH_CONFIGURATIONS = "configPacProxyAuthConfigurations";
    public static final String CONFIG_DYNAMIC_PROXY_AUTH_CONFIGURATION = "configPacProxyAuthConfiguration";
    public static final String CONFIG_DYNAMIC_PROXY_AUTH_HOST = "configPacProxyAuthHost";
    public static final String CONFIG_DYNAMIC_PROXY_AUTH_PORT = "configPacProxyAuthPort";
    public static final String CONFIG_DYNAMIC_PROXY_AUTH_USERNAME = "configPacProxyAuthUsername";
    public static final String CONFIG_DYNAMIC_PROXY_AUTH_PASSWORD = "configPacProxyAuthPassword";

    private static final String TAG = "DynamicProxyConfiguration";
    private String mUrl;
    /**
     * Stored as given by the setter, not copied, and may be null, which getDynamicProxy treats as
     * no credentials.
     */
    private List<PacProxyAuth> mPacProxyAuths;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public List<PacProxyAuth> getPacProxyAuths() {
        return mPacProxyAuths;
    }

    public void setPacProxyAuths(List<PacProxyAuth> pacProxyAuths) {
        mPacProxyAuths = pacProxyAuths;
    }

    public ProxyProperties getDynamicProxy() {
        ProxyProperties dynamicProxy = new ProxyProperties();
        int listSize, i;
        PacProxyAuth pacProxyAuth;
        dynamicProxy.setPacFileUrl(mUrl);
        // A null list gives size 0, so the result still gets an empty, non-null auth list.
        listSize = mPacProxyAuths == null ? 0 : mPacProxyAuths.size();
        AuthConfig[] authConfigs = new AuthConfig[listSize];
        for (i = 0; i < listSize; i++) {
            pacProxyAuth = mPacProxyAuths.get(i);
            // Starts as AuthConfig.ANY_PORT. A port of "8080" becomes 8080, while null or "80a"
            // leaves ANY_PORT in place and logs an error.
            int port = AuthConfig.ANY_PORT;
            try {
                port = Integer.parseInt(pacProxyAuth.mPort);
            } catch (NumberFormatException | NullPointerException e) {
                AppLog.error(TAG, "Not a valid port number");
            }
            // With no host, the entry uses the username/password constructor, so the parsed port
            // is not used at all.
            if (TextUtils.isEmpty(pacProxyAuth.mHost)) {
                authConfigs[i] = new AuthConfig(pacProxyAuth.mUsername, pacProxyAuth.mPassword);
            } else {
                authConfigs[i] = new AuthConfig(pacProxyAuth.mHost, port, pacProxyAuth.mUsername, pacProxyAuth.mPassword);
            }
        }
        // Arrays.asList gives a fixed-size list backed by the array, in the same order as the
        // credential list.
        dynamicProxy.setAuthConfigList(Arrays.asList(authConfigs));
        AppLog.debug(TAG, "Auth config list size = " + dynamicProxy.getAuthConfigList().size());
        return dynamicProxy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof DynamicProxyConfiguration)) {
            return false;
        }

        DynamicProxyConfiguration object = (DynamicProxyConfiguration) obj;
        return (Objects.equals(object.mPacProxyAuths, this.mPacProxyAuths)
                && Objects.equals(object.mUrl, this.mUrl));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null and an empty URL both add 0, and a null and an empty credential list add nothing,
        // so those pairs hash alike while equals still tells them apart.
        result = prime * result + (TextUtils.isEmpty(mUrl) ? 0 : mUrl.hashCode());
        if (mPacProxyAuths != null && mPacProxyAuths.size() > 0) {
            for(PacProxyAuth pacProxyAuth : mPacProxyAuths) {
                result = prime * result + pacProxyAuth.hashCode();
            }
        }
        return result;
    }

    @Override
    public void maskFields() {
        final String masked = "STRING_USED";
        if (!TextUtils.isEmpty(mUrl)) {
            mUrl = masked;
        }
        if (mPacProxyAuths != null && mPacProxyAuths.size() > 0) {
            for (int index = 0; index < mPacProxyAuths.size(); index++) {
                // Each entry is replaced by a new PacProxyAuth with all four fields set to the
                // marker. The list must support set, or an UnsupportedOperationException is
                // thrown.
                mPacProxyAuths.set(index, new PacProxyAuth.Builder().setPacProxyAuth(masked, masked, masked, masked).build());
            }
        }
    }
}
