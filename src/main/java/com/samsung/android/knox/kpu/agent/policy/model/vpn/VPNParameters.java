/*
 * Holds the connection settings for one VPN profile as a flat set of optional values, grouped by
 * the prefixes Builtin, Cisco, PulseSec, NetMotion and Sectra. Callers fill a Builder with one
 * call per group, in any order, then call build(), whose private constructor copies every value
 * and replaces null flags with defaults. Groups that are never set stay null, so an instance can
 * carry any mix of groups. equals and hashCode cover all thirty-three values, and maskFields later
 * overwrites every non-null String in place, which changes what both of those methods see.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * This class contains a consolidated list of the fields
 * that can be present in all types of VPN parameters.
 */
public class VPNParameters implements Maskable {

    /**
     * Each String here may be null, meaning the value was not supplied, and keeps exactly what the
     * builder held until maskFields replaces it.
     */
    private String mBuiltinAuthType;
    private String mBuiltinAutoRetry;
    private String mBuiltinIdentifier;
    private String mBuiltinPsk;
    private String mBuiltinUserCert;
    private String mBuiltinCaCert;
    private String mBuiltinServerCert;
    private String mBuiltinOcspUrl;
    private String mCiscoAuthType;
    private String mCiscoIkeIdentity;
    private String mCiscoUserGroup;
    private String mCiscoCertAlias;
    private String mPulseSecRealm;
    private String mPulseSecRole;
    private String mPulseSecCertAlias;
    private String mPulseSecRSASoftToken;
    private String mPulseSecSafenetSoftToken;
    /**
     * The four Boolean fields are never null once constructed, because the constructor fills in a
     * default for a missing value.
     */
    private Boolean mPulseSecRetry;
    private Boolean mPulseSecSilentAuth;
    private String mNetMotionUserName;
    private String mNetMotionPassword;
    private String mNetMotionDomain;
    private Boolean mNetMotionValidateServer;
    private String mNetMotionCertAlias;
    private String mNetMotionDevCertAlias;
    private String mNetMotionServerSuffix;
    private String mNetMotionDeviceName;
    private String mSectraBaseUrl;
    private String mSectraMtuSize;
    private String mSectraDiffService;
    private Boolean mSectraDtlsTunnel;
    private String mSectraTcpKeepAlive;
    private String mSectraDtlsInactivityTimeout;

    /**
     * Copies every value from the builder; Strings pass through unchanged, including null and
     * empty ones. Of the four flags, three default to false when the builder holds null, and the
     * Sectra DTLS tunnel flag defaults to true. Each call to build() runs this again, so one
     * builder can produce several separate instances with the same values.
     */
    private VPNParameters(Builder builder) {
        this.mBuiltinAuthType = builder.mBuiltinAuthType;
        this.mBuiltinAutoRetry = builder.mBuiltinAutoRetry;
        this.mBuiltinIdentifier = builder.mBuiltinIdentifier;
        this.mBuiltinPsk = builder.mBuiltinPsk;
        this.mBuiltinUserCert = builder.mBuiltinUserCert;
        this.mBuiltinCaCert = builder.mBuiltinCaCert;
        this.mBuiltinServerCert = builder.mBuiltinServerCert;
        this.mBuiltinOcspUrl = builder.mBuiltinOcspUrl;
        this.mCiscoAuthType = builder.mCiscoAuthType;
        this.mCiscoIkeIdentity = builder.mCiscoIkeIdentity;
        this.mCiscoUserGroup = builder.mCiscoUserGroup;
        this.mCiscoCertAlias = builder.mCiscoCertAlias;
        this.mPulseSecRealm = builder.mPulseSecRealm;
        this.mPulseSecRole = builder.mPulseSecRole;
        this.mPulseSecCertAlias =  builder.mPulseSecCertAlias;
        this.mPulseSecRSASoftToken =  builder.mPulseSecRSASoftToken;
        this.mPulseSecSafenetSoftToken =  builder.mPulseSecSafenetSoftToken;
        // A null retry flag, for example when PulseSecVPNParameters was never called, is stored as
        // false.
        this.mPulseSecRetry = builder.mPulseSecRetry == null ? false : builder.mPulseSecRetry;
        this.mPulseSecSilentAuth = builder.mPulseSecSilentAuth == null ? false : builder.mPulseSecSilentAuth;
        this.mNetMotionUserName = builder.mNetMotionUserName;
        this.mNetMotionPassword = builder.mNetMotionPassword;
        this.mNetMotionDomain = builder.mNetMotionDomain;
        this.mNetMotionValidateServer = builder.mNetMotionValidateServer == null ? false : builder.mNetMotionValidateServer;
        this.mNetMotionCertAlias = builder.mNetMotionCertAlias;
        this.mNetMotionDevCertAlias = builder.mNetMotionDevCertAlias;
        this.mNetMotionServerSuffix = builder.mNetMotionServerSuffix;
        this.mNetMotionDeviceName = builder.mNetMotionDeviceName;
        this.mSectraBaseUrl = builder.mSectraBaseUrl;
        this.mSectraMtuSize = builder.mSectraMtuSize;
        this.mSectraDiffService = builder.mSectraDiffService;
        // Unlike the other three flags, a missing DTLS tunnel flag defaults to true, so an
        // instance built with no Sectra values still reports true from getSectraDtlsTunnel.
        this.mSectraDtlsTunnel = builder.mSectraDtlsTunnel == null ? true : builder.mSectraDtlsTunnel;
        this.mSectraTcpKeepAlive = builder.mSectraTcpKeepAlive;
        this.mSectraDtlsInactivityTimeout = builder.mSectraDtlsInactivityTimeout;
    }

    /**
     * Collects values before construction; every field starts null, and each group method
     * overwrites only its own fields and returns the same builder for chaining. Calling a group
     * method twice keeps the second call's values, including any nulls passed in, and no value is
     * checked here.
     */
    public static class Builder {

        /**
         * These mirror the outer fields one to one, and the constructor reads them directly, so
         * adding a value means adding it here, in the outer class, in the constructor, and in
         * equals, hashCode and maskFields.
         */
        private String mBuiltinAuthType;
        private String mBuiltinAutoRetry;
        private String mBuiltinIdentifier;
        private String mBuiltinPsk;
        private String mBuiltinUserCert;
        private String mBuiltinCaCert;
        private String mBuiltinServerCert;
        private String mBuiltinOcspUrl;
        private String mCiscoAuthType;
        private String mCiscoIkeIdentity;
        private String mCiscoUserGroup;
        private String mCiscoCertAlias;
        private String mPulseSecRealm;
        private String mPulseSecRole;
        private String mPulseSecCertAlias;
        private String mPulseSecRSASoftToken;
        private String mPulseSecSafenetSoftToken;
        /**
         * Declared as Boolean rather than boolean so that an unset flag stays null until the
         * constructor applies its default.
         */
        private Boolean mPulseSecRetry;
        private Boolean mPulseSecSilentAuth;
        private String mNetMotionUserName;
        private String mNetMotionPassword;
        private String mNetMotionDomain;
        private Boolean mNetMotionValidateServer;
        private String mNetMotionCertAlias;
        private String mNetMotionDevCertAlias;
        private String mNetMotionServerSuffix;
        private String mNetMotionDeviceName;
        private String mSectraBaseUrl;
        private String mSectraMtuSize;
        private String mSectraDiffService;
        private Boolean mSectraDtlsTunnel;
        private String mSectraTcpKeepAlive;
        private String mSectraDtlsInactivityTimeout;

        /**
         * Sets the eight Builtin values in the order the fields are declared; every argument is
         * stored as given, so passing null clears a value set by an earlier call.
         */
        public Builder BuiltinVPNParameters(String pmBuiltinAuthType,
                                            String pmBuiltinAutoRetry,
                                            String pmBuiltinIdentifier,
                                            String pmBuiltinPsk,
                                            String pmBuiltinUserCert,
                                            String pmBuiltinCaCert,
                                            String pmBuiltinServerCert,
                                            String pmBuiltinOcspUrl) {
            this.mBuiltinAuthType = pmBuiltinAuthType;
            this.mBuiltinAutoRetry = pmBuiltinAutoRetry;
            this.mBuiltinIdentifier = pmBuiltinIdentifier;
            this.mBuiltinPsk = pmBuiltinPsk;
            this.mBuiltinUserCert = pmBuiltinUserCert;
            this.mBuiltinCaCert = pmBuiltinCaCert;
            this.mBuiltinServerCert = pmBuiltinServerCert;
            this.mBuiltinOcspUrl = pmBuiltinOcspUrl;
            return this;
        }

        /**
         * Arguments run auth type, IKE identity, certificate alias, then user group, which differs
         * from the field order, so callers must pass the alias third and the group fourth.
         */
        public Builder CiscoVPNParameters(String pmCiscoAuthType,
                                          String pmCiscoIkeIdentity,
                                          String pmCiscoCertAlias,
                                          String pmCiscoUserGroup) {
            this.mCiscoAuthType = pmCiscoAuthType;
            this.mCiscoIkeIdentity = pmCiscoIkeIdentity;
            this.mCiscoCertAlias = pmCiscoCertAlias;
            this.mCiscoUserGroup = pmCiscoUserGroup;
            return this;
        }

        /**
         * Sets all eight NetMotion values; the validate-server flag may be null here and becomes
         * false at build time.
         */
        public Builder NetMotionVPNParameters(String pmNetMotionUserName,
                                              String pmNetMotionPassword,
                                              String pmNetMotionDomain,
                                              Boolean pmNetMotionValidateServer,
                                              String pmNetMotionCertAlias,
                                              String pmNetMotionDevCertAlias,
                                              String pmNetMotionServerSuffix,
                                              String pmNetMotionDeviceName) {
            this.mNetMotionUserName = pmNetMotionUserName;
            this.mNetMotionPassword = pmNetMotionPassword;
            this.mNetMotionDomain = pmNetMotionDomain;
            this.mNetMotionValidateServer = pmNetMotionValidateServer;
            this.mNetMotionCertAlias = pmNetMotionCertAlias;
            this.mNetMotionDevCertAlias = pmNetMotionDevCertAlias;
            this.mNetMotionServerSuffix = pmNetMotionServerSuffix;
            this.mNetMotionDeviceName = pmNetMotionDeviceName;
            return this;
        }

        /**
         * Sets the seven PulseSec values; both Boolean arguments may be null and become false in
         * the constructor.
         */
        public Builder PulseSecVPNParameters(String pmPulseSecRealm,
                                             String pmPulseSecRole,
                                             String pmPulseSecCertAlias,
                                             String pmPulseSecRSASoftToken,
                                             String pmPulseSecSafenetSoftToken,
                                             Boolean pmPulseSecRetry,
                                             Boolean pmPulseSecSilentAuth) {
            this.mPulseSecRealm = pmPulseSecRealm;
            this.mPulseSecRole = pmPulseSecRole;
            this.mPulseSecCertAlias = pmPulseSecCertAlias;
            this.mPulseSecRSASoftToken = pmPulseSecRSASoftToken;
            this.mPulseSecSafenetSoftToken = pmPulseSecSafenetSoftToken;
            this.mPulseSecRetry = pmPulseSecRetry;
            this.mPulseSecSilentAuth = pmPulseSecSilentAuth;
            return this;
        }

        /**
         * Sets the six Sectra values; the MTU size, keep-alive and inactivity timeout stay Strings
         * with no parsing or range check, and a null DTLS tunnel flag becomes true at build time.
         */
        public Builder SectraVPNParameters(String pmSectraBaseUrl,
                                           String pmSectraMtuSize,
                                           String pmSectraDiffService,
                                           Boolean pmSectraDtlsTunnel,
                                           String pmSectraTcpKeepAlive,
                                           String pmSectraDtlsInactivityTimeout) {
            this.mSectraBaseUrl = pmSectraBaseUrl;
            this.mSectraMtuSize = pmSectraMtuSize;
            this.mSectraDiffService = pmSectraDiffService;
            this.mSectraDtlsTunnel = pmSectraDtlsTunnel;
            this.mSectraTcpKeepAlive = pmSectraTcpKeepAlive;
            this.mSectraDtlsInactivityTimeout = pmSectraDtlsInactivityTimeout;
            return this;
        }

        /**
         * Can be called with no group set, giving an instance whose Strings are all null and whose
         * flags hold only the constructor defaults.
         */
        public VPNParameters build() {
            return new VPNParameters(this);
        }
    }

    /**
     * Two instances are equal only when all thirty-three values match. Each pair is compared with
     * Objects.equals, so two nulls match, while null never matches a non-null value, not even an
     * empty string. The Strings are read through getters and the four flags straight from the
     * other object's fields, which works because the argument has been cast to this class. The
     * chain stops at the first mismatch.
     */
    @Override
    public boolean equals(Object pmOther) {
        if (pmOther == null) {
            return false;
        }

        // An object that is not a VPNParameters or a subclass of it is never equal.
        if (!(pmOther instanceof VPNParameters)) {
            return false;
        }

        VPNParameters pmOtherParams = (VPNParameters) pmOther;
        return Objects.equals(mBuiltinAuthType, pmOtherParams.getBuiltinAuthType()) &&
                Objects.equals(mBuiltinAutoRetry, pmOtherParams.getBuiltinAutoRetry()) &&
                Objects.equals(mBuiltinIdentifier, pmOtherParams.getBuiltinIdentifier()) &&
                Objects.equals(mBuiltinPsk, pmOtherParams.getBuiltinPsk()) &&
                Objects.equals(mBuiltinUserCert, pmOtherParams.getBuiltinUserCert()) &&
                Objects.equals(mBuiltinCaCert, pmOtherParams.getBuiltinCaCert()) &&
                Objects.equals(mBuiltinServerCert, pmOtherParams.getBuiltinServerCert()) &&
                Objects.equals(mBuiltinOcspUrl, pmOtherParams.getBuiltinOcspUrl()) &&
                Objects.equals(mCiscoAuthType, pmOtherParams.getCiscoAuthType()) &&
                Objects.equals(mCiscoIkeIdentity, pmOtherParams.getCiscoIkeIdentity()) &&
                Objects.equals(mCiscoUserGroup, pmOtherParams.getCiscoUserGroup()) &&
                Objects.equals(mCiscoCertAlias, pmOtherParams.getCiscoCertAlias()) &&
                Objects.equals(mPulseSecRealm, pmOtherParams.getPulseSecRealm()) &&
                Objects.equals(mPulseSecRole, pmOtherParams.getPulseSecRole()) &&
                Objects.equals(mPulseSecCertAlias, pmOtherParams.getPulseSecCertAlias()) &&
                Objects.equals(mPulseSecRSASoftToken, pmOtherParams.getPulseSecRSASoftToken()) &&
                Objects.equals(mPulseSecSafenetSoftToken, pmOtherParams.getPulseSecSafenetSoftToken()) &&
                Objects.equals(mPulseSecRetry, pmOtherParams.mPulseSecRetry) &&
                Objects.equals(mPulseSecSilentAuth, pmOtherParams.mPulseSecSilentAuth) &&
                Objects.equals(mNetMotionUserName, pmOtherParams.getNetMotionUserName()) &&
                Objects.equals(mNetMotionPassword, pmOtherParams.getNetMotionPassword()) &&
                Objects.equals(mNetMotionDomain, pmOtherParams.getNetMotionDomain()) &&
                Objects.equals(mNetMotionValidateServer, pmOtherParams.mNetMotionValidateServer) &&
                Objects.equals(mNetMotionCertAlias, pmOtherParams.getNetMotionCertAlias()) &&
                Objects.equals(mNetMotionDevCertAlias, pmOtherParams.getNetMotionDevCertAlias()) &&
                Objects.equals(mNetMotionServerSuffix, pmOtherParams.getNetMotionServerSuffix()) &&
                Objects.equals(mNetMotionDeviceName, pmOtherParams.getNetMotionDeviceName()) &&
                Objects.equals(mSectraBaseUrl, pmOtherParams.getSectraBaseUrl()) &&
                Objects.equals(mSectraMtuSize, pmOtherParams.getSectraMtuSize()) &&
                Objects.equals(mSectraDiffService, pmOtherParams.getSectraDiffService()) &&
                Objects.equals(mSectraDtlsTunnel, pmOtherParams.mSectraDtlsTunnel) &&
                Objects.equals(mSectraTcpKeepAlive, pmOtherParams.getSectraTcpKeepAlive()) &&
                Objects.equals(mSectraDtlsInactivityTimeout, pmOtherParams.getSectraDtlsInactivityTimeout());
    }

    public String getBuiltinAuthType() {
        return mBuiltinAuthType;
    }

    public String getBuiltinAutoRetry() {
        return mBuiltinAutoRetry;
    }

    public String getBuiltinCaCert() {
        return mBuiltinCaCert;
    }

    public String getBuiltinIdentifier() {
        return mBuiltinIdentifier;
    }

    public String getBuiltinOcspUrl() {
        return mBuiltinOcspUrl;
    }

    /**
     * Once maskFields has run, returns the masking marker instead of the key whenever a key was
     * set.
     */
    public String getBuiltinPsk() {
        return mBuiltinPsk;
    }

    public String getBuiltinServerCert() {
        return mBuiltinServerCert;
    }

    public String getBuiltinUserCert() {
        return mBuiltinUserCert;
    }

    public String getCiscoAuthType() {
        return mCiscoAuthType;
    }

    public String getCiscoCertAlias() {
        return mCiscoCertAlias;
    }

    public String getCiscoIkeIdentity() {
        return mCiscoIkeIdentity;
    }

    public String getCiscoUserGroup() {
        return mCiscoUserGroup;
    }

    public String getNetMotionCertAlias() {
        return mNetMotionCertAlias;
    }

    public String getNetMotionDevCertAlias() {
        return mNetMotionDevCertAlias;
    }

    public String getNetMotionDeviceName() {
        return mNetMotionDeviceName;
    }

    public String getNetMotionDomain() {
        return mNetMotionDomain;
    }

    /**
     * Once maskFields has run, returns the masking marker instead of the password whenever a
     * password was set.
     */
    public String getNetMotionPassword() {
        return mNetMotionPassword;
    }

    public String getNetMotionServerSuffix() {
        return mNetMotionServerSuffix;
    }

    public String getNetMotionUserName() {
        return mNetMotionUserName;
    }

    /**
     * Never null on a built instance, because the constructor turns a missing value into false.
     */
    public Boolean getNetMotionValidateServer() {
        return mNetMotionValidateServer;
    }

    public String getPulseSecCertAlias() {
        return mPulseSecCertAlias;
    }

    public String getPulseSecRSASoftToken() {
        return mPulseSecRSASoftToken;
    }

    public String getPulseSecRealm() {
        return mPulseSecRealm;
    }

    /**
     * Never null on a built instance; a missing value becomes false.
     */
    public Boolean getPulseSecRetry() {
        return mPulseSecRetry;
    }

    public String getPulseSecRole() {
        return mPulseSecRole;
    }

    public String getPulseSecSafenetSoftToken() {
        return mPulseSecSafenetSoftToken;
    }

    /**
     * Never null on a built instance; a missing value becomes false.
     */
    public Boolean getPulseSecSilentAuth() {
        return mPulseSecSilentAuth;
    }

    public String getSectraBaseUrl() {
        return mSectraBaseUrl;
    }

    public String getSectraDiffService() {
        return mSectraDiffService;
    }

    public String getSectraDtlsInactivityTimeout() {
        return mSectraDtlsInactivityTimeout;
    }

    /**
     * Returns true when no Sectra flag was supplied, because of the constructor default.
     */
    public Boolean getSectraDtlsTunnel() {
        return mSectraDtlsTunnel;
    }

    public String getSectraMtuSize() {
        return mSectraMtuSize;
    }

    public String getSectraTcpKeepAlive() {
        return mSectraTcpKeepAlive;
    }

    /**
     * Folds the values in field order as result = 31 * result + part, starting from 1, with int
     * overflow wrapping silently. A null or empty String adds 0, and a flag adds 1 only when true.
     * For example, a null Builtin auth type and a null auto retry give 31 * 1 + 0 = 31, then 31 *
     * 31 + 0 = 961. Null and empty both add 0, so instances that equals tells apart can share a
     * hash, which the contract allows; equal instances always hash alike because equal values give
     * equal parts.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + (TextUtils.isEmpty(mBuiltinAuthType) ? 0 : mBuiltinAuthType.hashCode());
        result = prime * result + (TextUtils.isEmpty(mBuiltinAutoRetry) ? 0 : mBuiltinAutoRetry.hashCode());
        result = prime * result + (TextUtils.isEmpty(mBuiltinIdentifier) ? 0 : mBuiltinIdentifier.hashCode());
        result = prime * result + (TextUtils.isEmpty(mBuiltinPsk) ? 0 : mBuiltinPsk.hashCode());
        result = prime * result + (TextUtils.isEmpty(mBuiltinUserCert) ? 0 : mBuiltinUserCert.hashCode());
        result = prime * result + (TextUtils.isEmpty(mBuiltinCaCert) ? 0 : mBuiltinCaCert.hashCode());
        result = prime * result + (TextUtils.isEmpty(mBuiltinServerCert) ? 0 : mBuiltinServerCert.hashCode());
        result = prime * result + (TextUtils.isEmpty(mBuiltinOcspUrl) ? 0 : mBuiltinOcspUrl.hashCode());
        result = prime * result + (TextUtils.isEmpty(mCiscoAuthType) ? 0 : mCiscoAuthType.hashCode());
        result = prime * result + (TextUtils.isEmpty(mCiscoIkeIdentity) ? 0 : mCiscoIkeIdentity.hashCode());
        result = prime * result + (TextUtils.isEmpty(mCiscoUserGroup) ? 0 : mCiscoUserGroup.hashCode());
        result = prime * result + (TextUtils.isEmpty(mCiscoCertAlias) ? 0 : mCiscoCertAlias.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPulseSecRealm) ? 0 : mPulseSecRealm.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPulseSecRole) ? 0 : mPulseSecRole.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPulseSecCertAlias) ? 0 : mPulseSecCertAlias.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPulseSecRSASoftToken) ? 0 : mPulseSecRSASoftToken.hashCode());
        result = prime * result + (TextUtils.isEmpty(mPulseSecSafenetSoftToken) ? 0 : mPulseSecSafenetSoftToken.hashCode());
        // A null flag and a false flag both add 0, though on a built instance the flag is never
        // null.
        result = prime * result + (mPulseSecRetry != null && mPulseSecRetry ? 1 : 0);
        result = prime * result + (mPulseSecSilentAuth != null && mPulseSecSilentAuth ? 1 : 0);
        result = prime * result + (TextUtils.isEmpty(mNetMotionUserName) ? 0 : mNetMotionUserName.hashCode());
        result = prime * result + (TextUtils.isEmpty(mNetMotionPassword) ? 0 : mNetMotionPassword.hashCode());
        result = prime * result + (TextUtils.isEmpty(mNetMotionDomain) ? 0 : mNetMotionDomain.hashCode());
        result = prime * result + (mNetMotionValidateServer != null && mNetMotionValidateServer ? 1 : 0);
        result = prime * result + (TextUtils.isEmpty(mNetMotionCertAlias) ? 0 : mNetMotionCertAlias.hashCode());
        result = prime * result + (TextUtils.isEmpty(mNetMotionDevCertAlias) ? 0 : mNetMotionDevCertAlias.hashCode());
        result = prime * result + (TextUtils.isEmpty(mNetMotionServerSuffix) ? 0 : mNetMotionServerSuffix.hashCode());
        result = prime * result + (TextUtils.isEmpty(mNetMotionDeviceName) ? 0 : mNetMotionDeviceName.hashCode());
        result = prime * result + (TextUtils.isEmpty(mSectraBaseUrl) ? 0 : mSectraBaseUrl.hashCode());
        result = prime * result + (TextUtils.isEmpty(mSectraMtuSize) ? 0 : mSectraMtuSize.hashCode());
        result = prime * result + (TextUtils.isEmpty(mSectraDiffService) ? 0 : mSectraDiffService.hashCode());
        // Because of the constructor default, an instance with no Sectra values still adds 1 at
        // this step.
        result = prime * result + (mSectraDtlsTunnel != null && mSectraDtlsTunnel ? 1 : 0);
        result = prime * result + (TextUtils.isEmpty(mSectraTcpKeepAlive) ? 0 : mSectraTcpKeepAlive.hashCode());
        // Same rule as the other Strings with the test negated: a non-empty timeout adds its hash,
        // otherwise 0.
        result = prime * result + (!TextUtils.isEmpty(mSectraDtlsInactivityTimeout) ? mSectraDtlsInactivityTimeout.hashCode() : 0);
        return result;
    }

    /**
     * Overwrites, in place, every non-null String with the same marker text, so afterwards the
     * object shows only which values were present, not what they were. Null values stay null and
     * the four flags are untouched. Masking changes equals and hashCode: instances that differed
     * only in the content of non-null Strings become equal, and an instance already held in a
     * hash-based set or map keeps sitting under its old hash. Running it twice gives the same
     * result as running it once.
     */
    @Override
    public void maskFields() {
        // The test is against null, not emptiness, so an empty value is masked too, and its hash
        // part moves from 0 to the marker's hash.
        if (mBuiltinAuthType != null) {
            mBuiltinAuthType = "STRING_USED";
        }
        if (mBuiltinAutoRetry != null) {
            mBuiltinAutoRetry = "STRING_USED";
        }
        if (mBuiltinIdentifier != null) {
            mBuiltinIdentifier = "STRING_USED";
        }
        // The pre-shared key is replaced the same way, so getBuiltinPsk no longer returns it after
        // masking.
        if (mBuiltinPsk != null) {
            mBuiltinPsk = "STRING_USED";
        }
        if (mBuiltinUserCert != null) {
            mBuiltinUserCert = "STRING_USED";
        }
        if (mBuiltinCaCert != null) {
            mBuiltinCaCert = "STRING_USED";
        }
        if (mBuiltinServerCert != null) {
            mBuiltinServerCert = "STRING_USED";
        }
        if (mBuiltinOcspUrl != null) {
            mBuiltinOcspUrl = "STRING_USED";
        }
        if (mCiscoAuthType != null) {
            mCiscoAuthType = "STRING_USED";
        }
        if (mCiscoIkeIdentity != null) {
            mCiscoIkeIdentity = "STRING_USED";
        }
        if (mCiscoUserGroup != null) {
            mCiscoUserGroup = "STRING_USED";
        }
        if (mCiscoCertAlias != null) {
            mCiscoCertAlias = "STRING_USED";
        }
        if (mPulseSecRealm != null) {
            mPulseSecRealm = "STRING_USED";
        }
        if (mPulseSecRole != null) {
            mPulseSecRole = "STRING_USED";
        }
        if (mPulseSecCertAlias != null) {
            mPulseSecCertAlias = "STRING_USED";
        }
        if (mPulseSecRSASoftToken != null) {
            mPulseSecRSASoftToken = "STRING_USED";
        }
        if (mPulseSecSafenetSoftToken != null) {
            mPulseSecSafenetSoftToken = "STRING_USED";
        }
        if (mNetMotionUserName != null) {
            mNetMotionUserName = "STRING_USED";
        }
        // The password is replaced too, so getNetMotionPassword no longer returns it once this has
        // run.
        if (mNetMotionPassword != null) {
            mNetMotionPassword = "STRING_USED";
        }
        if (mNetMotionDomain != null) {
            mNetMotionDomain = "STRING_USED";
        }
        if (mNetMotionCertAlias != null) {
            mNetMotionCertAlias = "STRING_USED";
        }
        if (mNetMotionDevCertAlias != null) {
            mNetMotionDevCertAlias = "STRING_USED";
        }
        if (mNetMotionServerSuffix != null) {
            mNetMotionServerSuffix = "STRING_USED";
        }
        if (mNetMotionDeviceName != null) {
            mNetMotionDeviceName = "STRING_USED";
        }
        if (mSectraBaseUrl != null) {
            mSectraBaseUrl = "STRING_USED";
        }
        if (mSectraMtuSize != null) {
            mSectraMtuSize = "STRING_USED";
        }
        if (mSectraDiffService != null) {
            mSectraDiffService = "STRING_USED";
        }
        // The Sectra DTLS tunnel flag sits between these two values in the field list but is
        // skipped, as are all the Boolean fields.
        if (mSectraTcpKeepAlive != null) {
            mSectraTcpKeepAlive = "STRING_USED";
        }
        // This is the last String in field order, so after this step no non-null String keeps its
        // original content.
        if (mSectraDtlsInactivityTimeout != null) {
            mSectraDtlsInactivityTimeout = "STRING_USED";
        }
    }

}
