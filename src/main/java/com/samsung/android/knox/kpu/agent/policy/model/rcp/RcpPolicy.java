/*
 * Models the data-sharing policy between the personal and work sides: an on/off switch, clipboard
 * and file-move permissions, and a list of data-sync profiles. The string constants are key names.
 * getAPIValue maps four of them to the stored values and returns raw Booleans that may be null,
 * while the boolean getters substitute defaults instead. maskFields passes masking down to every
 * sync profile in the list.
 */
package com.samsung.android.knox.kpu.agent.policy.model.rcp;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.ArrayList;
import java.util.List;

public class RcpPolicy implements
        IPolicyModel,
        Maskable {

    public static final String PO_RCP_POLICY = "poRCPPolicy";

    public static final String PO_RCP_IS_CONTROLLED = "poRCPIsControlled";

    public static final String PO_RCP_SHARE_CLIPBOARD_DATA_TO_OWNER = "poRCPShareClipboardToData";

    public static final String PO_RCP_MOVE_FILES_PERSONAL_TO_WORK =
            "poRCPMoveFilesFromPersonalToWorkProfile";

    public static final String PO_RCP_MOVE_FILES_WORK_TO_PERSONAL =
            "poRCPMoveFilesFromWorkProfileToPersonal";

    public static final String PO_RCP_DATA_SYNC_POLICY =
            "poRCPDataSyncPolicy";

    public static final String RCP_DATA_SYNC_CONFIGURATIONS_BUNDLE_ARR_KEY =
            "profileRCPDataSyncConfigurations";

    public static final String RCP_DATA_SYNC_CONFIGURATION_KEY =
            "profileRCPDataSyncConfiguration";

    public static final String RCP_DATA_SYNC_PROPERTY_BUNDLE =
            "profileRCPDataSyncProperty";

    public static final String RCP_DATA_SYNC_PROPERTY_NAME =
            "profileRCPDataSyncPropertyName";

    public static final String RCP_DATA_SYNC_CUSTOM_PROPERTY_NAME =
            "profileRCPCustomPropertyName";

    public static final String RCP_DATA_SYNC_APPLICATIONS_BUNDLE =
            "profileRCPApplications";

    public static final String RCP_DATA_SYNC_APPLICATION_NAMES =
            "profileRCPApplicationNames";

    public static final String RCP_DATA_SYNC_CUSTOM_APP_NAME =
            "profileRCPCustomAppName";

    public static final String RCP_DATA_SYNC_ALLOW_CHANGE_SYNC_POLICY =
            "profileRCPAllowChangeSyncPolicy";

    private Boolean mIsEnabled;
    private Boolean mAllowShareClipboardToDataOwner;
    private Boolean mAllowMoveFilesFromPersonalToWork;
    private Boolean mAllowMoveFilesFromWorkToPersonal;
    private Boolean mDataSyncEnabled;
    /**
     * Starts as an empty list, but setRcpProfiles can replace it with null or with a caller's own
     * list. getRcpProfiles returns the stored reference, so changes made through it alter this
     * policy.
     */
    private List<RcpDataSyncProfile> mRcpProfiles = new ArrayList<>();

    public List<RcpDataSyncProfile> getRcpProfiles() {
        return mRcpProfiles;
    }

    public boolean getDataSyncEnabled() {
        return mDataSyncEnabled != null ? mDataSyncEnabled :
                false;
    }

    public boolean getAllowMoveFilesFromWorkToPersonal() {
        return mAllowMoveFilesFromWorkToPersonal != null ? mAllowMoveFilesFromWorkToPersonal :
                false;
    }

    /**
     * Unlike the other permission getters, an unset value here means allowed.
     */
    public boolean getAllowMoveFilesFromPersonalToWork() {
        return mAllowMoveFilesFromPersonalToWork != null ? mAllowMoveFilesFromPersonalToWork :
                true;
    }

    public boolean getAllowShareClipboardToDataOwner() {
        return mAllowShareClipboardToDataOwner != null ? mAllowShareClipboardToDataOwner :
                false;
    }

    /**
     * Returns the raw Boolean, so the result can be null; isPolicyEnabled is the variant that
     * turns null into false.
     */
    public Boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public Object getAPIValue(String policyName) {
        Object policyFieldValue;
        // A null policyName makes the string switch throw NullPointerException. Names without a
        // case, such as poRCPIsControlled and poRCPPolicy, return null, the same result as an
        // unset field.
        switch (policyName) {
            case PO_RCP_MOVE_FILES_PERSONAL_TO_WORK:
                policyFieldValue = mAllowMoveFilesFromPersonalToWork;
                break;
            case PO_RCP_MOVE_FILES_WORK_TO_PERSONAL:
                policyFieldValue = mAllowMoveFilesFromWorkToPersonal;
                break;
            case PO_RCP_SHARE_CLIPBOARD_DATA_TO_OWNER:
                policyFieldValue = mAllowShareClipboardToDataOwner;
                break;
            case PO_RCP_DATA_SYNC_POLICY:
                // Hands back the live profile list itself rather than a copy.
                policyFieldValue = mRcpProfiles;
                break;
            default:
                policyFieldValue = null;
                break;
        }

        return policyFieldValue;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled != null ? mIsEnabled : false;
    }

    @Override
    public void maskFields() {
        // The null check is needed because the setter accepts null; each profile is masked in
        // place.
        if (mRcpProfiles != null && !mRcpProfiles.isEmpty()) {
            for (RcpDataSyncProfile profile : mRcpProfiles) {
                profile.maskFields();
            }
        }
    }

    public void setAllowMoveFilesFromPersonalToWork(Boolean allowMoveFilesFromPersonalToWork) {
        mAllowMoveFilesFromPersonalToWork = allowMoveFilesFromPersonalToWork;
    }

    public void setAllowMoveFilesFromWorkToPersonal(Boolean allowMoveFilesFromWorkToPersonal) {
        mAllowMoveFilesFromWorkToPersonal = allowMoveFilesFromWorkToPersonal;
    }

    public void setAllowShareClipboardToDataOwner(Boolean allowShareClipboardToDataOwner) {
        mAllowShareClipboardToDataOwner = allowShareClipboardToDataOwner;
    }

    public void setDataSyncEnabled(Boolean dataSyncEnabled) {
        mDataSyncEnabled = dataSyncEnabled;
    }

    public void setEnabled(Boolean enabled) {
        mIsEnabled = enabled;
    }

    public void setRcpProfiles(List<RcpDataSyncProfile> rcpProfiles) {
        mRcpProfiles = rcpProfiles;
    }
}
