// Stand-in for the device SDK's ProxyProperties: a static proxy (host, port, exclusions) or a PAC
// file URL, with credentials.
package com.samsung.android.knox.net;

import java.util.ArrayList;
import java.util.List;

public class ProxyProperties {
    private String hostname;
    private int portNumber;
    private List<String> exclusionList = new ArrayList<>();
    private String pacFileUrl;
    private List<AuthConfig> authConfigList = new ArrayList<>();

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setExclusionList(List<String> exclusionList) {
        this.exclusionList = exclusionList;
    }

    public void setPacFileUrl(String pacFileUrl) {
        this.pacFileUrl = pacFileUrl;
    }

    public List<AuthConfig> getAuthConfigList() {
        return authConfigList;
    }

    public void setAuthConfigList(List<AuthConfig> authConfigList) {
        this.authConfigList = authConfigList;
    }
}
