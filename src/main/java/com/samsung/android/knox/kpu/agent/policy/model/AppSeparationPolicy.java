/*
 * Model for the app separation policy: holds an enabled flag, an app list string and whether the
 * list applies OUTSIDE or INSIDE, and serves them through the owner, policy and masking
 * interfaces. getAPIValue maps label constants to fields, and maskFields overwrites the list in
 * place.
 */
package com.samsung.android.knox.kpu.agent.policy.model;

import android.text.TextUtils;

public class AppSeparationPolicy implements IOwnerModel, IPolicyModel, Maskable {

    public static final String APPSEP_IS_CONTORLLED = "appSepPoliciesIsControlled";
    public static final String APPSEP_WHITELIST_POLICY = "appSepAllowListingPolicies";
    public static final String APPSEP_LIST_OF_APPS = "appSepAllowListingAppsList";
    public static final String APPSEP_WHITELIST_LOCATION = "appSepAllowListingAppsLocation";

    /**
     * Boxed so an unset flag stays null; isPolicyEnabled and getEnabled both turn null into false.
     */
    private Boolean isEnabled;
    private String mAppList;
    private APP_SEP_TYPE mAppSepType;

    public enum APP_SEP_TYPE{
        OUTSIDE,
        INSIDE
    }

    @Override
    public boolean isPolicyEnabled() {
        if (isEnabled == null) return false;
        return isEnabled.booleanValue();
    }

    @Override
    public void maskFields(){
        // A null or empty list is left alone; any other value, e.g. "a,b", is replaced by the
        // fixed placeholder and the original list is lost.
        if(!TextUtils.isEmpty(mAppList)){
            mAppList = "STRING_USED";
        }
    }

    public APP_SEP_TYPE getAppSepType() {
        return mAppSepType;
    }

    public void setAppSeparationType(APP_SEP_TYPE mAppSepType) {
        this.mAppSepType = mAppSepType;
    }

    public String getAppsList() {
        return mAppList;
    }

    public void setAppsList(String appList) {
        this.mAppList = appList;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    @Override
    public boolean getEnabled(){return isEnabled!=null?isEnabled.booleanValue():false;}

    @Override
    public Object getAPIValue(String label) {
        // Only the list and location labels map to fields; APPSEP_IS_CONTORLLED,
        // APPSEP_WHITELIST_POLICY and unknown labels return null, and a null label throws from the
        // string switch.
        switch (label) {
            case APPSEP_LIST_OF_APPS:
                return mAppList;
            case APPSEP_WHITELIST_LOCATION:
                return mAppSepType;
            default:
                break;
        }
        return null;
    }
}
