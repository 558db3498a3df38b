/*
 * Builds a named profile of nullable Boolean flags, one per network data point, and compares
 * profiles by value. A caller creates a Builder, sets the name with profileName (which strips
 * whitespace) and the flags with dataPoints, then calls build. build copies each builder field
 * into a new NPAProfile, so later changes to the builder do not reach profiles already built. The
 * built object's fields stay public and mutable. maskFields overwrites a non-null name with a
 * placeholder, which changes what equals and hashCode return from then on.
 */
package com.samsung.android.knox.kpu.agent.policy.model.npa;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class NPAProfile implements Maskable {

    /**
     * Holds whatever Builder.profileName stored, so any whitespace is already removed; it may also
     * be null or empty.
     */
    public String mProfileName;

    /**
     * Each flag has three states: TRUE, FALSE, or null when never set. equals tells null apart
     * from FALSE, but hashCode does not.
     */
    public Boolean mSelectAll;
    public Boolean mAppId;
    public Boolean mProcessId;
    public Boolean mParentAppId;
    public Boolean mParentProcess;
    public Boolean mAppIdDnsRequest;
    public Boolean mHostIpAddr;
    public Boolean mReceivingHostIpAddr;
    public Boolean mSrcPortNum;
    public Boolean mDstPortNum;
    public Boolean mFQDNDstIpAddr;
    public Boolean mTransportLayerProtocol;
    public Boolean mProcessName;
    public Boolean mParentProcessName;
    public Boolean mEncryptionHashApp;
    public Boolean mEncryptionHashParentApp;
    public Boolean mNumL4BytesSent;
    public Boolean mNumL4BytesReceived;
    public Boolean mNetworkInterface;
    public Boolean mStartTime;
    public Boolean mEndTime;


    /**
     * Private, so instances come only from Builder.build. Each value is read from the builder at
     * that moment.
     */
    private NPAProfile(Builder builder) {
        mProfileName = builder.mProfileName;

        mSelectAll = builder.mSelectAll;
        mAppId = builder.mAppId;
        mProcessId = builder.mProcessId;
        mParentAppId = builder.mParentAppId;
        mParentProcess = builder.mParentProcess;
        mAppIdDnsRequest = builder.mAppIdDnsRequest;
        mHostIpAddr = builder.mHostIpAddr;
        mReceivingHostIpAddr = builder.mReceivingHostIpAddr;
        mSrcPortNum = builder.mSrcPortNum;
        mDstPortNum = builder.mDstPortNum;
        mFQDNDstIpAddr = builder.mFQDNDstIpAddr;
        mTransportLayerProtocol = builder.mTransportLayerProtocol;
        mProcessName = builder.mProcessName;
        mParentProcessName = builder.mParentProcessName;
        mEncryptionHashApp = builder.mEncryptionHashApp;
        mEncryptionHashParentApp = builder.mEncryptionHashParentApp;
        mNumL4BytesSent = builder.mNumL4BytesSent;
        mNumL4BytesReceived = builder.mNumL4BytesReceived;
        mNetworkInterface = builder.mNetworkInterface;
        mStartTime = builder.mStartTime;
        mEndTime = builder.mEndTime;
    }

    @Override
    public void maskFields() {
        // The check is for null only, so an empty name is replaced too, while a null name stays
        // null.
        if (mProfileName != null) mProfileName = "STRING_USED";
    }

    /**
     * The builder's fields are public, so they can be assigned directly; doing that skips the
     * whitespace stripping that profileName applies.
     */
    public static class Builder {
        public String mProfileName;

        public Boolean mSelectAll;
        public Boolean mAppId;
        public Boolean mProcessId;
        public Boolean mParentAppId;
        public Boolean mParentProcess;
        public Boolean mAppIdDnsRequest;
        public Boolean mHostIpAddr;
        public Boolean mReceivingHostIpAddr;
        public Boolean mSrcPortNum;
        public Boolean mDstPortNum;
        public Boolean mFQDNDstIpAddr;
        public Boolean mTransportLayerProtocol;
        public Boolean mProcessName;
        public Boolean mParentProcessName;
        public Boolean mEncryptionHashApp;
        public Boolean mEncryptionHashParentApp;
        public Boolean mNumL4BytesSent;
        public Boolean mNumL4BytesReceived;
        public Boolean mNetworkInterface;
        public Boolean mStartTime;
        public Boolean mEndTime;


        public Builder() {
        }


        /**
         * Removes every run of whitespace, not just leading and trailing, so " My Profile 1 "
         * becomes "MyProfile1". null and empty names pass through unchanged, and the guard keeps
         * replaceAll from being called on null.
         */
        public Builder profileName(String profileName) {
            if (profileName != null && !profileName.isEmpty()) {
                profileName = profileName.replaceAll("\\s+", "");
            }

            mProfileName = profileName;
            return this;
        }


        /**
         * Takes 21 positional Booleans in the same order as the fields; swapping two arguments
         * still compiles. Nulls are stored as given. selectAll is stored like the other flags, and
         * nothing here sets the other flags from it.
         */
        public Builder dataPoints(Boolean selectAll,
                                  Boolean appId,
                                  Boolean processId,
                                  Boolean parentAppId,
                                  Boolean parentProcess,
                                  Boolean appIdDnsRequest,
                                  Boolean hostiIpAddr,
                                  Boolean receivingHostIpAddr,
                                  Boolean srcPortNumber,
                                  Boolean dstPortNumber,
                                  Boolean fqdnDstIpAddr,
                                  Boolean transportLayerProtocol,
                                  Boolean processName,
                                  Boolean parentProcessName,
                                  Boolean encryptionHashApp,
                                  Boolean encryptionHashParentApp,
                                  Boolean numberSL4Sent,
                                  Boolean numberL4Received,
                                  Boolean networkInterface,
                                  Boolean startTime,
                                  Boolean endTime) {

            this.mSelectAll = selectAll;
            this.mAppId = appId;
            this.mProcessId = processId;
            this.mParentAppId = parentAppId;
            this.mParentProcess = parentProcess;
            this.mAppIdDnsRequest = appIdDnsRequest;
            this.mHostIpAddr = hostiIpAddr;
            this.mReceivingHostIpAddr = receivingHostIpAddr;
            this.mSrcPortNum = srcPortNumber;
            this.mDstPortNum = dstPortNumber;
            this.mFQDNDstIpAddr = fqdnDstIpAddr;
            this.mTransportLayerProtocol = transportLayerProtocol;
            this.mProcessName = processName;
            this.mParentProcessName = parentProcessName;
            this.mEncryptionHashApp = encryptionHashApp;
            this.mEncryptionHashParentApp = encryptionHashParentApp;
            this.mNumL4BytesSent = numberSL4Sent;
            this.mNumL4BytesReceived = numberL4Received;
            this.mNetworkInterface = networkInterface;
            this.mStartTime = startTime;
            this.mEndTime = endTime;

            return this;
        }

        /**
         * May be called more than once; each call returns a separate profile holding the builder's
         * current values.
         */
        public NPAProfile build() {
            return new NPAProfile(this);
        }
    }


    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        // instanceof already returns false for null, and it also accepts subclasses of NPAProfile.
        if (!(other instanceof NPAProfile)) {
            return false;
        }

        NPAProfile npaProfile = (NPAProfile) other;

        // Objects.equals treats two nulls as equal, but null and FALSE as different, so an unset
        // flag does not match an explicit FALSE.
        return Objects.equals(mProfileName, npaProfile.mProfileName)
                && Objects.equals(mSelectAll, npaProfile.mSelectAll)
                && Objects.equals(mAppId, npaProfile.mAppId)
                && Objects.equals(mProcessId, npaProfile.mProcessId)
                && Objects.equals(mParentAppId, npaProfile.mParentAppId)
                && Objects.equals(mParentProcess, npaProfile.mParentProcess)
                && Objects.equals(mAppIdDnsRequest, npaProfile.mAppIdDnsRequest)
                && Objects.equals(mHostIpAddr, npaProfile.mHostIpAddr)
                && Objects.equals(mReceivingHostIpAddr, npaProfile.mReceivingHostIpAddr)
                && Objects.equals(mSrcPortNum, npaProfile.mSrcPortNum)
                && Objects.equals(mDstPortNum, npaProfile.mDstPortNum)
                && Objects.equals(mFQDNDstIpAddr, npaProfile.mFQDNDstIpAddr)
                && Objects.equals(mTransportLayerProtocol, npaProfile.mTransportLayerProtocol)
                && Objects.equals(mProcessName, npaProfile.mProcessName)
                && Objects.equals(mParentProcessName, npaProfile.mParentProcessName)
                && Objects.equals(mEncryptionHashApp, npaProfile.mEncryptionHashApp)
                && Objects.equals(mEncryptionHashParentApp, npaProfile.mEncryptionHashParentApp)
                && Objects.equals(mNumL4BytesSent, npaProfile.mNumL4BytesSent)
                && Objects.equals(mNumL4BytesReceived, npaProfile.mNumL4BytesReceived)
                && Objects.equals(mNetworkInterface, npaProfile.mNetworkInterface)
                && Objects.equals(mStartTime, npaProfile.mStartTime)
                && Objects.equals(mEndTime, npaProfile.mEndTime);
    }


    /**
     * Stays consistent with equals: equal profiles have equal field values and so equal hashes.
     * Trace for a null name and mSelectAll TRUE: 31*1+0 = 31, then 31*31+1 = 962, then each later
     * field multiplies by 31 again. int overflow wraps silently, which is harmless for a hash.
     */
    @Override
    public int hashCode() {
        int result = 1;
        final int prime = 31;

        // TextUtils.isEmpty maps null and "" to 0; "".hashCode() is 0 as well, so both hash the
        // same way.
        result = prime * result + (TextUtils.isEmpty(mProfileName) ? 0 : mProfileName.hashCode());
        // Boolean.TRUE.equals maps both null and FALSE to 0. Profiles that differ only in null
        // versus FALSE therefore share a hash while being unequal, which hashing permits.
        result = prime * result + (Boolean.TRUE.equals(mSelectAll) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mAppId) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mProcessId) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mParentAppId) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mParentProcess) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mAppIdDnsRequest) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mHostIpAddr) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mReceivingHostIpAddr) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mSrcPortNum) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mDstPortNum) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mFQDNDstIpAddr) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mTransportLayerProtocol) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mProcessName) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mParentProcessName) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mEncryptionHashApp) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mEncryptionHashParentApp) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mNumL4BytesSent) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mNumL4BytesReceived) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mNetworkInterface) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mStartTime) ? 1 : 0);
        result = prime * result + (Boolean.TRUE.equals(mEndTime) ? 1 : 0);

        return result;
    }
}
