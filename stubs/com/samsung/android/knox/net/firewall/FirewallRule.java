// Stand-in for the device SDK's FirewallRule: one allow, deny or redirect rule.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

public class FirewallRule {
    public enum RuleType { ALLOW, DENY, REDIRECT, REDIRECT_EXCEPTION }

    final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private AppIdentity application;
    private String ipAddress;
    private String portNumber;
    private String targetIpAddress;
    private String targetPortNumber;
    private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public void setApplication(AppIdentity application) {
        this.application = application;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public void setTargetIpAddress(String targetIpAddress) {
        this.targetIpAddress = targetIpAddress;
    }

    public void setTargetPortNumber(String targetPortNumber) {
        this.targetPortNumber = targetPortNumber;
    }

    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public void setPortLocation(Firewall.PortLocation portLocation) {
        this.portLocation = portLocation;
    }
}
