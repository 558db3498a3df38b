/*
 * Stores work-profile settings: two display names and three nullable Boolean switches. Setters
 * fill the fields, getAPIValue maps a key constant to a raw field, and the boolean accessors
 * supply defaults when a switch was never set. maskFields rewrites the two names in place, so
 * anything read after it sees the marker instead of the names.
 */
package com.samsung.android.knox.kpu.agent.policy.model.containerconfiguration;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class ContainerConfigurationPolicy implements IPolicyModel, Maskable {
    public static final String WORK_PROFILE_CONFIGURATION_IS_CONTROLLED_KEY = "poPoliciesWpConfigIsControlled";
    public static final String WORK_PROFILE_CONFIGURATION_MOVE_APPS_KEY = "poPoliciesWpConfigMoveApps";
    public static final String WORK_PROFILE_CONFIGURATION_PERSONAL_NAME_KEY = "poPoliciesWpConfigPersonalName";
    public static final String WORK_PROFILE_CONFIGURATION_STORAGE_PATH_KEY = "poPoliciesWpConfigStoragePath";
    public static final String WORK_PROFILE_CONFIGURATION_WORK_PROFILE_NAME_KEY = "poPoliciesWpConfigWpName";
    /**
     * Boolean wrappers keep null apart from false, so an unset switch can fall back to a default.
     */
    private Boolean mAllowMoveApps;
    private Boolean mIsEnabled;
    private String mPersonalName;
    private Boolean mScreenCaptureSaveToOwner;
    private String mWorkProfileName;

    @Override // com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel
    public Object getAPIValue(String key) {
        Object value;
        // Switching on a String calls key.hashCode(), so a null key throws NullPointerException.
        // The is-controlled key and any unknown key fall to the default and return null.
        switch (key) {
            case WORK_PROFILE_CONFIGURATION_MOVE_APPS_KEY:
                value = this.mAllowMoveApps;
                break;
            case WORK_PROFILE_CONFIGURATION_WORK_PROFILE_NAME_KEY:
                value = this.mWorkProfileName;
                break;
            case WORK_PROFILE_CONFIGURATION_STORAGE_PATH_KEY:
                // The storage-path key returns the same field that setStoragePath writes and
                // getStoragePath reads.
                value = this.mScreenCaptureSaveToOwner;
                break;
            case WORK_PROFILE_CONFIGURATION_PERSONAL_NAME_KEY:
                value = this.mPersonalName;
                break;
            default:
                value = null;
                break;
        }
        // Values are returned raw, so an unset switch comes back as null here even though
        // allowMoveApps and getStoragePath would report true.
        return value;
    }

    public String getWorkProfileName() {
        return this.mWorkProfileName;
    }

    public String getPersonalName() {
        return this.mPersonalName;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.mIsEnabled = isEnabled;
    }

    public void setWorkProfileName(String workProfileName) {
        this.mWorkProfileName = workProfileName;
    }

    public void setPersonalName(String personalName) {
        this.mPersonalName = personalName;
    }

    public void setStoragePath(Boolean saveToOwner) {
        this.mScreenCaptureSaveToOwner = saveToOwner;
    }

    public void setAllowMoveApps(Boolean allowMoveApps) {
        this.mAllowMoveApps = allowMoveApps;
    }

    /**
     * Unset means allowed: null gives true, while isPolicyEnabled turns null into false.
     */
    public boolean allowMoveApps() {
        Boolean bool = this.mAllowMoveApps;
        if (bool == null) {
            return true;
        }
        return bool.booleanValue();
    }

    public boolean getStoragePath() {
        Boolean bool = this.mScreenCaptureSaveToOwner;
        if (bool == null) {
            return true;
        }
        return bool.booleanValue();
    }

    @Override // com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel
    public boolean isPolicyEnabled() {
        Boolean bool = this.mIsEnabled;
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }

    @Override // com.samsung.android.knox.kpu.agent.policy.model.Maskable
    public void maskFields() {
        // Only non-empty names are replaced; the Boolean switches and the enabled flag are left
        // untouched.
        if (!TextUtils.isEmpty(this.mWorkProfileName)) {
            this.mWorkProfileName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(this.mPersonalName)) {
            this.mPersonalName = "STRING_USED";
        }
    }
}
