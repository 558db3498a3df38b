// Stand-in for the device SDK's DomainFilterRule: allowed and denied domains for an app ("*" = all apps).
// CLEAR_ALL, given to Firewall.removeDomainFilterRules, removes every rule.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DomainFilterRule {
    public static final List<DomainFilterRule> CLEAR_ALL = Collections.unmodifiableList(new ArrayList<>());

    private final AppIdentity application;
    private List<String> allowDomains = new ArrayList<>();
    private List<String> denyDomains = new ArrayList<>();

    public DomainFilterRule(AppIdentity application) {
        this.application = application;
    }

    public void setAllowDomains(List<String> allowDomains) {
        this.allowDomains = allowDomains;
    }

    public void setDenyDomains(List<String> denyDomains) {
        this.denyDomains = denyDomains;
    }
}
