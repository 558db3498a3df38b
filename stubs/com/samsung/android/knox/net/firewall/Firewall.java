// Stand-in for the device SDK's Firewall: the rules (list "Rules"), domain filter rules (list
// "DomainFilterRules") and switches kept in memory; every change answers SUCCESS.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.DeviceState;

import java.util.List;

/**
 * Rules are stored unchecked and no permission is tested; the device SDK throws SecurityException
 * for a caller lacking the Knox permission and can answer FAILED, with an error code, for a rule
 * it rejects.
 */
public class Firewall {
    public enum AddressType { IPV4, IPV6 }

    public enum NetworkInterface { ALL_NETWORKS, WIFI_DATA_ONLY, MOBILE_DATA_ONLY }

    public enum PortLocation { ALL, LOCAL, REMOTE }

    public final DeviceState state = new DeviceState();

    private static FirewallResponse[] success(int count) {
        FirewallResponse[] responses = new FirewallResponse[count];
        for (int i = 0; i < count; i++) {
            responses[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS, FirewallResponse.ErrorCode.NO_ERROR, "Success");
        }
        return responses;
    }

    public FirewallResponse enableFirewall(boolean enable) {
        state.put("enableFirewall", enable);
        return success(1)[0];
    }

    public FirewallResponse[] addRules(FirewallRule[] rules) {
        state.addAll("Rules", List.of(rules));
        return success(rules.length);
    }

    // ruleTypes is a mask of FirewallRule.RuleType bits (1 << ordinal); 15 clears all types.
    public FirewallResponse[] clearRules(int ruleTypes) {
        state.<FirewallRule>list("Rules").removeIf(rule -> (ruleTypes & (1 << rule.ruleType.ordinal())) != 0);
        return success(1);
    }

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> rules) {
        state.addAll("DomainFilterRules", rules);
        return success(rules.size());
    }

    public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> rules) {
        if (rules == DomainFilterRule.CLEAR_ALL) {
            state.clear("DomainFilterRules");
        } else {
            state.removeAll("DomainFilterRules", rules);
        }
        return success(1);
    }

    public FirewallResponse enableDomainFilterOnIptables(boolean enable) {
        state.put("enableDomainFilterOnIptables", enable);
        return success(1)[0];
    }

    public boolean isDomainFilterOnIptablesEnabled() {
        return state.get("enableDomainFilterOnIptables", false);
    }
}
