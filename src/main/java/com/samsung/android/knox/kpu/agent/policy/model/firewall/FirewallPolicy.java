/*
 * Firewall policy model holding a list of rules, domain filter rules, a proxy choice with static
 * or PAC settings, a configuration name, and enabled and priority flags. The string constants are
 * keys, and getAPIValue maps five of them to the matching field for code that reads the policy by
 * key. setFirewallPolicy merges part of another policy into this one. maskFields rewrites rule,
 * filter, name and proxy data in place with a marker string, while keeping each rule's type,
 * interface and port location and each filter's scope.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.List;

public class FirewallPolicy implements IPolicyModel, Maskable {

    /**
     * Keys for policy entries; of the ones on these lines, only FIREWALL_RULE_KEY is used by code
     * in this class.
     */
    public static final String FIREWALL_RULE_KEY = "profileFirewallRule";
    public static final String FIREWALL_CONFIGURATION_PROFILE_KEY = "profileFirewall";
    public static final String FIREWALL_ALLOW_RULE = "profileFirewallAllowRule";
    public static final String FIREWALL_DENY_NETWORK = "profileFirewallDenyRuleNetwork";
    public static final String FIREWALL_DENY_PORT_LOCATION = "profileFirewallDenyRulePortLocation";
    public static final String FIREWALL_DENY_PORT = "profileFirewallDenyRulePort";
    public static final String FIREWALL_DENY_HOSTNAME = "profileFirewallDenyRuleIp";
    public static final String FIREWALL_DENY_APP = "profileFirewallDenyRuleApp";
    public static final String FIREWALL_ALLOW_NETWORK = "profileFirewallAllowRuleNetwork";
    public static final String FIREWALL_ALLOW_PORT_LOCATION = "profileFirewallAllowRulePortLocation";
    public static final String FIREWALL_ALLOW_PORT = "profileFirewallAllowRulePort";
    public static final String FIREWALL_ALLOW_HOSTNAME = "profileFirewallAllowRuleIp";
    public static final String FIREWALL_ALLOW_APP = "profileFirewallAllowRuleApp";
    public static final String FIREWALL_DENY_RULE = "profileFirewallDenyRule";
    public static final String DO_FIREWALL_PROXY_KEY = "doFirewallProxy";
    public static final String FIREWALL_CONFIGURATION_NAME = "profileFirewallConfigurationName";
    public static final String DO_FIREWALL_CONFIGURATION_NAME = "doFirewallConfigName";
    public static final String PO_FIREWALL_CONFIGURATION_NAME = "poFirewallConfigName";
    public static final String FIREWALL_ALLOW_RULES = "profileFirewallAllowRules";
    public static final String FIREWALL_DENY_RULES = "profileFirewallDenyRules";
    public static final String FIREWALL_REROUTE_RULES = "profileFirewallRerouteRules";
    public static final String FIREWALL_REROUTE_RULE = "profileFirewallRerouteRule";
    public static final String FIREWALL_REROUTE_RULE_NETWORK = "profileFirewallRerouteRuleNetwork";
    public static final String FIREWALL_REROUTE_RULE_TARGET_IP = "profileFirewallRerouteRuleTargetIP";
    public static final String FIREWALL_REROUTE_RULE_TARGET_PORT = "profileFirewallRerouteRuleTargetPort";
    public static final String FIREWALL_REROUTE_RULE_DEST_IP = "profileFirewallRerouteRuleDestIp";
    public static final String FIREWALL_REROUTE_RULE_DEST_PORT = "profileFirewallRerouteRuleDestPort";
    public static final String FIREWALL_REROUTE_RULE_APPLICATION = "profileFirewallRerouteRuleApp";
    public static final String FIREWALL_REROUTE_EXCEPTIONS = "profileFirewallRerouteExceptions";
    public static final String FIREWALL_REROUTE_EXCEPTION = "profileFirewallRerouteException";
    public static final String FIREWALL_REROUTE_EXCEPTION_IP = "profileFirewallRerouteExceptionIp";
    public static final String FIREWALL_REROUTE_EXCEPTION_PORT = "profileFirewallRerouteExceptionPort";

    public static final String DO_FIREWALL_IS_CONTROLLED = "doFirewallIsControlled";
    public static final String PO_FIREWALL_IS_CONTROLLED = "poFirewallIsControlled";

    /* Firewall domain filter rules */
    public static final String FIREWALL_DOMAIN_FILTER = "profileFirewallDomainFilter";
    /**
     * FIREWALL_DOMAIN_FILTERS and FIREWALL_DOMAIN_FILTER_PRIORITY are read by getAPIValue;
     * FIREWALL_DOMAIN_FILTER is not.
     */
    public static final String FIREWALL_DOMAIN_FILTERS = "profileFirewallDomainFilters";
    public static final String FIREWALL_DOMAIN_FILTER_PRIORITY = "profileFirewallDomainFilterPriority";

    /**
     * Both are getAPIValue keys that return the static and PAC proxy configuration objects.
     */
    public static final String CONFIG_STATIC_PROXY = "configStaticProxy";
    public static final String CONFIG_DYNAMIC_PROXY = "configPacProxy";

    public enum PROXY_TYPE {
        NONE,
        STATIC,
        DYNAMIC,
    }

    /**
     * Marked transient, so default Java serialization skips it. Here it is only set through its
     * setter or copied from another policy by setFirewallPolicy.
     */
    private transient String mConfiguration2Name;
    /**
     * Starts as NONE. Nothing in this class keeps it in step with which proxy configuration field
     * is set.
     */
    private PROXY_TYPE mProxy = PROXY_TYPE.NONE;
    private StaticProxyConfiguration mStaticProxyConfiguration;
    private DynamicProxyConfiguration mDynamicProxyConfiguration;
    private List<Rule> mFirewallRules;
    private String mConfigurationName;
    private List<FirewallDomainFilterRule> mDomainFilterRules;
    /**
     * Boxed so that an unset value stays null; both readers turn null into false.
     */
    private Boolean mIsEnabled;
    private Boolean mDomainFilterPriority;

    /**
     * Private, so only setFirewallPolicy reads it, from another instance.
     */
    private String getConfiguration2Name() {
        return mConfiguration2Name;
    }

    public void setConfiguration2Name(String configuration2Name) {
        mConfiguration2Name = configuration2Name;
    }

    public PROXY_TYPE getProxy() {
        return mProxy;
    }

    public void setProxy(PROXY_TYPE proxy) {
        mProxy = proxy;
    }

    public StaticProxyConfiguration getStaticProxyConfiguration() {
        return mStaticProxyConfiguration;
    }

    public void setStaticProxyConfiguration(StaticProxyConfiguration staticProxyConfiguration) {
        mStaticProxyConfiguration = staticProxyConfiguration;
    }

    public DynamicProxyConfiguration getDynamicProxyConfiguration() {
        return mDynamicProxyConfiguration;
    }

    public void setDynamicProxyConfiguration(DynamicProxyConfiguration dynamicProxyConfiguration) {
        mDynamicProxyConfiguration = dynamicProxyConfiguration;
    }

    public List<Rule> getFirewallRules() {
        return mFirewallRules;
    }

    public void setFirewallRules(List<Rule> firewallRules) {
        mFirewallRules = firewallRules;
    }

    public String getConfigurationName() {
        return mConfigurationName;
    }

    public void setConfigurationName(String configurationName) {
        mConfigurationName = configurationName;
    }

    public List<FirewallDomainFilterRule> getDomainFilterRules() {
        return mDomainFilterRules;
    }

    public void setDomainFilterRules(List<FirewallDomainFilterRule> domainFilterRules) {
        mDomainFilterRules = domainFilterRules;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    @Override
    public boolean isPolicyEnabled() {
        // A null value, meaning setEnabled was never called, counts as disabled.
        return mIsEnabled == null ? false : mIsEnabled;
    }

    public boolean getDomainFilterPriority() {
        // Unboxes to false when the priority was never set or was set to null.
        return mDomainFilterPriority == null? false:mDomainFilterPriority;
    }

    public void setDomainFilterPriority(Boolean priority) {
        mDomainFilterPriority = priority;
    }

    @Override
    public Object getAPIValue(String key) {
        // The key must not be null, because switching on a null String throws
        // NullPointerException; unknown keys return null.
        switch (key) {
            case CONFIG_DYNAMIC_PROXY:
                return mDynamicProxyConfiguration;
            case CONFIG_STATIC_PROXY:
                return mStaticProxyConfiguration;
            case FIREWALL_RULE_KEY:
                return mFirewallRules;
            case FIREWALL_DOMAIN_FILTERS:
                return mDomainFilterRules;
            case FIREWALL_DOMAIN_FILTER_PRIORITY:
                // Returns the boxed field, so an unset priority comes back as null here but as
                // false from getDomainFilterPriority.
                return mDomainFilterPriority;
            default:
                return null;
        }
    }

    /**
     * Copies only four fields; the proxy type, both proxy configurations, the configuration name
     * and the enabled flag stay as they were. Lists are shared by reference, not copied.
     */
    public void setFirewallPolicy(FirewallPolicy policy) {
        mConfiguration2Name = policy.getConfiguration2Name();
        mDomainFilterRules = policy.getDomainFilterRules();
        mFirewallRules = policy.getFirewallRules();
        // Goes through the getter, so a null priority in the source policy becomes false here.
        mDomainFilterPriority = policy.getDomainFilterPriority();
    }

    @Override
    public void maskFields() {
        final String masked = "STRING_USED";
        // Only a non-empty name is replaced; a null or empty name stays as it is.
        if (!TextUtils.isEmpty(mConfigurationName)) {
            mConfigurationName = masked;
        }
        if (mFirewallRules != null && mFirewallRules.size() > 0) {
            for (int index = 0; index < mFirewallRules.size(); index++) {
                // Each rule is rebuilt rather than edited because Rule fields are final. hostInfo
                // strips whitespace, and the marker contains none. The list must support set.
                mFirewallRules.set(index, new Rule.Builder().ruleType(mFirewallRules.get(index).mRuleType)
                    .connectionInfo(mFirewallRules.get(index).mNetworkInterface, mFirewallRules.get(index).mPortLocation)
                    .hostInfo(masked, masked)
                    .destHostInfo(masked, masked)
                    .application(masked).build());
            }
        }
        if (mDomainFilterRules != null && mDomainFilterRules.size() > 0) {
            for (int index = 0; index < mDomainFilterRules.size(); index++) {
                // Only the scope survives; the domains and applications become the marker.
                mDomainFilterRules.set(index, new FirewallDomainFilterRule.Builder()
                    .scope(mDomainFilterRules.get(index).mDomainScope)
                    .applications(masked)
                    .domains(masked, masked).build());
            }
        }

        // Both proxy configurations are masked in place by their own maskFields whenever they are
        // present, whatever mProxy holds.
        if (mStaticProxyConfiguration != null) {
            mStaticProxyConfiguration.maskFields();
        }

        if (mDynamicProxyConfiguration != null) {
            mDynamicProxyConfiguration.maskFields();
        }
    }
}
