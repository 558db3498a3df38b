/*
 * Immutable value for one domain filter rule, made of blocked and allowed domain strings, a
 * package-name string and a scope, all filled through the nested Builder and compared field by
 * field.
 */
package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import java.util.Objects;

public class FirewallDomainFilterRule {

    /* this is list of domains to allow */
    public static final String FIREWALL_DOMAINS_ALLOWED = "profileFirewallDomainsAllowed";
    /* this is a list of domains to block */
    public static final String FIREWALL_DOMAINS_BLOCKED = "profileFirewallDomainsBlocked";
    /* this is a list of applications */
    public static final String FIREWALL_DOMAIN_APPLICATIONS = "profileFirewallDomainApplications";
    /* this defines the domain filter policy*/
    public static final String FIREWALL_DOMAIN_SCOPE = "profileFirewallDomainScope";

    /**
     * FirewallPolicy.maskFields keeps this value unmasked while it replaces every string field of
     * the rule.
     */
    public enum DOMAIN_SCOPE {
        ALL_APPLICATIONS,
        SELECTED_APPLICATIONS
    };

    /* this is list of domains to allow */
    public final String mAllowedDomains;
    /* this is a list of domains to block */
    public final String mBlockedDomains;
    /* this is a list of applications */
    public final String mPackageNames;
    /* this defines the domain filter policy*/
    public final DOMAIN_SCOPE mDomainScope;

    /**
     * Copies the builder's fields at build time, so later builder calls do not change a built
     * rule.
     */
    private FirewallDomainFilterRule(Builder builder) {
        mAllowedDomains = builder.mAllowedDomains;
        mBlockedDomains = builder.mBlockedDomains;
        mPackageNames = builder.mPackageNames;
        mDomainScope = builder.mDomainScope;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof FirewallDomainFilterRule)) {
            return false;
        }

        final FirewallDomainFilterRule object1 = (FirewallDomainFilterRule) obj;

        // Scope is compared by identity, which is exact for enum constants. Strings go through
        // Objects.equals, so two nulls match.
        return (Objects.equals(object1.mAllowedDomains, this.mAllowedDomains)
            && Objects.equals(object1.mBlockedDomains, this.mBlockedDomains)
            && object1.mDomainScope == this.mDomainScope
            && Objects.equals(object1.mPackageNames, this.mPackageNames));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Empty and null strings both add 0, and the scope adds its ordinal, so rules that are
        // equal by equals always hash alike. Example: a rule with every field null gives 31^4 =
        // 923521.
        result = prime * result + (TextUtils.isEmpty(mBlockedDomains) ? 0 : mBlockedDomains.hashCode());
        result = prime * result + (TextUtils.isEmpty(mAllowedDomains) ? 0 : mAllowedDomains.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPackageNames) ? 0 : mPackageNames.hashCode());
        result = prime * result + (mDomainScope == null ? 0 : mDomainScope.ordinal());
        return result;
    }

    /**
     * Fields stay null unless set, and build works with any subset of them set.
     */
    public static class Builder {
        private String mAllowedDomains;
        private String mBlockedDomains;
        private String mPackageNames;
        private DOMAIN_SCOPE mDomainScope;

        /**
         * Create the builder
         */
        public Builder() {
        }

        public Builder scope(final DOMAIN_SCOPE domainScope) {
            mDomainScope = domainScope;
            return this;
        }

        public Builder applications(final String packageNames) {
            mPackageNames = packageNames;
            return this;
        }

        /**
         * Blocked domains come first, the reverse of the field order, so callers must pass
         * (blocked, allowed).
         */
        public Builder domains(final String blockedDomains, final String allowedDomains) {
            mBlockedDomains = blockedDomains;
            mAllowedDomains = allowedDomains;
            return this;
        }

        /**
         * Each call makes a new rule from the builder's current values, so one builder can produce
         * several rules.
         */
        public FirewallDomainFilterRule build() {
            return new FirewallDomainFilterRule(this);
        }
    }
}
