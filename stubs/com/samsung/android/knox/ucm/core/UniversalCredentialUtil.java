// Stand-in for the device SDK's UniversalCredentialUtil: plugin refresh requests are only counted
// (refreshRequests); the device's UCM_REFRESH_AGENT_DONE answer is not sent.
package com.samsung.android.knox.ucm.core;

public class UniversalCredentialUtil {
    private static UniversalCredentialUtil instance;

    public int refreshRequests;

    public static synchronized UniversalCredentialUtil getInstance() {
        if (instance == null) {
            instance = new UniversalCredentialUtil();
        }
        return instance;
    }

    public void refreshUCMPlugin() {
        refreshRequests++;
    }
}
