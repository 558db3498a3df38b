package com.samsung.android.knox.kpu.agent.policy.model.firewall;

import android.text.TextUtils;

import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.Objects;

/**
 * An immutable firewall rule created through Builder. Ports are stored as strings. Only hostInfo
 * normalizes whitespace.
 */
public class Rule {

    public final String mHostName;
    public final String mPortNumber;
    public final Firewall.PortLocation mPortLocation;
    public final FirewallRule.RuleType mRuleType;
    public final Firewall.NetworkInterface mNetworkInterface;
    public final String mPackageName;
    public final String mDestHostName;
    public final String mDestPortNumber;

    private Rule(Builder builder) {
        mRuleType = builder.mRuleType;
        mHostName = builder.mHostName;
        mPortNumber = builder.mPortNumber;
        mPortLocation = builder.mPortLocation;
        mNetworkInterface = builder.mNetworkInterface;
        mDestHostName = builder.mDestHostName;
        mDestPortNumber = builder.mDestPortNumber;
        mPackageName = builder.mPackageName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Rule)) {
            return false;
        }

        Rule object = (Rule) obj;
        // Enum fields are compared by identity and strings are compared in a null-safe way. A null
        // string and an empty string count as different here, even though they hash the same.
        return (Objects.equals(object.mHostName, this.mHostName)
            && Objects.equals(object.mPortNumber, this.mPortNumber)
            && object.mPortLocation == this.mPortLocation
            && object.mNetworkInterface == this.mNetworkInterface
            && object.mRuleType == this.mRuleType
            && Objects.equals(object.mDestHostName, this.mDestHostName)
            && Objects.equals(object.mDestPortNumber, this.mDestPortNumber)
            && Objects.equals(object.mPackageName, this.mPackageName));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (TextUtils.isEmpty(mHostName) ? 0 : mHostName.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPortNumber) ? 0 : mPortNumber.hashCode());
        result = prime * result + (TextUtils.isEmpty(mDestHostName) ? 0 : mDestHostName.hashCode());
        result = prime * result + (TextUtils.isEmpty(mDestPortNumber) ? 0 : mDestPortNumber.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPackageName) ? 0 : mPackageName.hashCode());
        // Ordinals depend on the declaration order of the Knox firewall enums.
        result = prime * result + (mPortLocation == null ? 0 : mPortLocation.ordinal());
        result = prime * result + (mNetworkInterface == null ? 0 : mNetworkInterface.ordinal());
        result = prime * result + (mRuleType == null ? 0 : mRuleType.ordinal());
        return result;
    }

    public static class Builder {
        private String mHostName;
        private String mPortNumber;
        private Firewall.PortLocation mPortLocation;
        private FirewallRule.RuleType mRuleType;
        private Firewall.NetworkInterface mNetworkInterface;
        private String mDestHostName;
        private String mDestPortNumber;
        private String mPackageName;

        /**
         * Create the builder
         */
        public Builder() {
        }

        /**
         * Sets the rule type
         * @param ruleType the rule type
         */
        public Builder ruleType(final FirewallRule.RuleType ruleType) {
            mRuleType = ruleType;
            return this;
        }

        /**
         * Sets the connection information; whitespace is removed from both values
         * @param hostName The host name or IP address
         * @param portNumber the port number, may be null
         */
        public Builder hostInfo(final String hostName, final String portNumber) {
            mHostName = hostName.replaceAll("\\s+", "");
            // A null port leaves any port set earlier unchanged instead of clearing it.
            if (portNumber != null) {
                mPortNumber = portNumber.replaceAll("\\s+", "");
            }
            return this;
        }

        /**
         * Sets the destination connection information
         * @param destHostName destination host name or IP address
         * @param destPortNumber the destination port number
         */
        public Builder destHostInfo(final String destHostName, final String destPortNumber) {
            // Unlike hostInfo, these values are stored exactly as given, with no whitespace
            // removal, and may be null.
            mDestHostName = destHostName;
            mDestPortNumber = destPortNumber;
            return this;
        }

        /*
         *  Sets the application package name
         * @param packageName a package name of an application.
         */
        public Builder application(final String packageName) {
            mPackageName = packageName;
            return this;
        }

        /**
         * Sets the connection information
         * @param networkInterface the network interface
         * @param portLocation the port location
         */
        public Builder connectionInfo(final Firewall.NetworkInterface networkInterface, final Firewall.PortLocation portLocation) {
            mNetworkInterface = networkInterface;
            mPortLocation = portLocation;
            return this;
        }

        /**
         * Build the rule object with the specified configuration values
         * @return The Rule instance
         */
        public Rule build() {
            // Nothing is validated. Fields that are never set stay null.
            return new Rule(this);
        }
    }
}
