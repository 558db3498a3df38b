/*
 * Models an NPA policy as an enable flag, a client string, a profile name and a nested NPAProfile,
 * all filled through setters. setProfileName strips whitespace before storing the name. maskFields
 * replaces the two strings with a marker and passes masking on to the nested profile. equals and
 * hashCode cover all four fields and rely on NPAProfile's own equals and hashCode for the nested
 * object. getAPIValue returns null for every key, so none of the key constants are resolved by
 * this class.
 */
package com.samsung.android.knox.kpu.agent.policy.model.npa;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class NPAPolicy implements IPolicyModel, Maskable {
    public static final String DO_NPA_CLIENT_KEY = "doNPAClient";
    public static final String PO_NPA_CLIENT_KEY = "poNPAClient";
    public static final String DO_NPA_KEY = "doNPA";
    public static final String PO_NPA_KEY = "poNPA";
    public static final String DO_NPA_IS_CONTROLLED_KEY = "doNPAIsControlled";
    public static final String PO_NPA_IS_CONTROLLED_KEY = "poNPAIsControlled";
    public static final String DO_NPA_DATA_POINTS_PROFILE_KEY = "doNPADataPointsProfile";
    public static final String PO_NPA_DATA_POINTS_PROFILE_KEY = "poNPADataPointsProfile";
    public static final String PROFILE_NPA_DATA_POINTS_KEY = "profileNPADataPoints";
    public static final String PROFILE_NPA_DATA_POINTS_NAME_KEY = "profileNPADataPointsName";
    public static final String PROFILE_NPA_DATA_POINTS_CONFIGURATION_KEY = "profileNPADataPointsConfiguration";
    public static final String PROFILE_NPA_DATA_POINTS_SELECT_ALL_KEY =  "profileNPADataPointsSelectAll";
    public static final String PROFILE_NPA_DATA_POINTS_NETWORK_INTERFACE_KEY = "profileNPADataPointsNetworkInterface";
    public static final String PROFILE_NPA_DATA_POINTS_HOST_IP_ADDRESS_KEY = "profileNPADataPointsHostIPAddress";
    public static final String PROFILE_NPA_DATA_POINTS_DESTINATION_PORT_NUMBER_KEY = "profileNPADataPointsDesitnationPortNumber";
    public static final String PROFILE_NPA_DATA_POINTS_SOURCE_PORT_NUMBER_KEY = "profileNPADataPointsSourcePortNumber";
    public static final String PROFILE_NPA_DATA_POINTS_FQDN_DESTINATION_IP_ADDRESS_KEY = "profileNPADataPointsFQDNDestinationIPAddress";
    public static final String PROFILE_NPA_DATA_POINTS_APPLICATION_ID_DNS_REQUEST_KEY = "profileNPADataPointsApplicationIdDNSRequest";
    public static final String PROFILE_NPA_DATA_POINTS_RECEIVING_HOST_IP_ADDRESS_KEY = "profileNPADataPointsReceivingHostIPAddress";
    public static final String PROFILE_NPA_DATA_POINTS_TRANSPORT_LAYER_PROTOCOL_KEY = "profileNPADataPointsTransportLayerProtocol";
    public static final String PROFILE_NPA_DATA_POINTS_NUMBER_L4_BYTES_SENT_KEY = "profileNPADataPointsNumberL4BytesSent";
    public static final String PROFILE_NPA_DATA_POINTS_NUMBER_L4_BYTES_RECEIVED_KEY = "profileNPADataPointsNumberL4BytesReceived";
    public static final String PROFILE_NPA_DATA_POINTS_START_TIME_KEY = "profileNPADataPointsStartTime";
    public static final String PROFILE_NPA_DATA_POINTS_END_TIME_KEY = "profileNPADataPointsEndTime";
    public static final String PROFILE_NPA_DATA_POINTS_APPLICATION_ID_KEY = "profileNPADataPointsApplicationId";
    public static final String PROFILE_NPA_DATA_POINTS_ENCRYPTION_HASH_APPLICATION_KEY = "profileNPADataPointsEncryptionHashApplication";
    public static final String PROFILE_NPA_DATA_POINTS_PROCESS_ID_KEY = "profileNPADataPointsProcessId";
    public static final String PROFILE_NPA_DATA_POINTS_PROCESS_NAME_KEY = "profileNPADataPointsProcessName";
    public static final String PROFILE_NPA_DATA_POINTS_PARENT_APPLICATION_ID_KEY = "profileNPADataPointsParentApplicaitonId";
    public static final String PROFILE_NPA_DATA_POINTS_ENCRYPTION_HASH_PARENT_APPLICATION_KEY = "profileNPADataPointsEncryptionHashParentApplication";
    public static final String PROFILE_NPA_DATA_POINTS_PARENT_PROCESS_KEY = "profileNPADataPointsParentProcess";
    public static final String PROFILE_NPA_DATA_POINTS_PARENT_PROCESS_NAME_KEY = "profileNPADataPointsParentProcessName";

    /**
     * Null means the flag was never set: isPolicyEnabled reads null as false, while isEnabled
     * returns it unchanged.
     */
    private Boolean mIsEnabled;

    private String mNPAClient;

    private String mProfileName;

    private NPAProfile mNPAProfile;

    public NPAPolicy() {
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled == null ? false : mIsEnabled.booleanValue();
    }

    /**
     * Returns the raw Boolean, so equals can tell an unset flag (null) from an explicit false.
     */
    public Boolean isEnabled() {
        return mIsEnabled;
    }

    public String getNPAClient() {
        return mNPAClient;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public NPAProfile getNPAProfile() {
        return mNPAProfile;
    }

    public void setNPAClient(String mNPAClient) {
        this.mNPAClient = mNPAClient;
    }

    public void setProfileName(String mProfileName) {
        // Null and "" are stored unchanged. Any other name loses every whitespace run: "Corp
        // Profile\t1" becomes "CorpProfile1", and a name made only of spaces becomes "".
        if (mProfileName != null && !mProfileName.isEmpty()) {
            this.mProfileName = mProfileName.replaceAll("\\s+", "");
        } else {
            this.mProfileName = mProfileName;
        }
    }

    public void setNPAProfile(NPAProfile npaProfile) {
        this.mNPAProfile = npaProfile;
    }

    public void setEnabled(Boolean mIsEnabled) {
        this.mIsEnabled = mIsEnabled;
    }

    @Override
    public void maskFields() {
        // The test here is for null, not for empty, so an empty client string is also replaced by
        // the marker, while null stays null.
        if (mNPAClient != null) {
            mNPAClient = "STRING_USED";
        }

        if (mProfileName != null) {
            mProfileName = "STRING_USED";
        }

        // Masking passes to the same NPAProfile instance that setNPAProfile stored and
        // getNPAProfile returns.
        if (mNPAProfile != null) {
            mNPAProfile.maskFields();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // There is no identity shortcut. The other object's fields are read through its getters,
        // and Objects.equals on the profile falls back to NPAProfile.equals.
        if (null == obj) {
            return false;
        } else if (!(obj instanceof NPAPolicy)) {
            return false;
        } else {
            NPAPolicy otherNPAPolicy = (NPAPolicy) obj;
            return Objects.equals(mIsEnabled, otherNPAPolicy.isEnabled())
                    && Objects.equals(mNPAClient, otherNPAPolicy.getNPAClient())
                    && Objects.equals(mProfileName, otherNPAPolicy.getProfileName())
                    && Objects.equals(mNPAProfile, otherNPAPolicy.getNPAProfile());
        }
    }

    @Override
    public Object getAPIValue(String key) {
        // Every key, known or not, yields null.
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // TRUE adds 1, while FALSE and null both add 0, and null and "" strings also both add 0.
        // Equal objects still hash alike. With the flag TRUE and all else null, the steps are 32,
        // 992, 30752 and then 953312.
        result = prime * result + (Boolean.TRUE.equals(mIsEnabled) ? 1 : 0);
        result = prime * result + (TextUtils.isEmpty(mNPAClient) ? 0 : mNPAClient.hashCode());
        result = prime * result + (TextUtils.isEmpty(mProfileName) ? 0 : mProfileName.hashCode());

        // Objects.hashCode gives 0 for a null profile and otherwise uses NPAProfile's hashCode.
        result = prime * result + Objects.hashCode(mNPAProfile);
        return result;
    }
}
