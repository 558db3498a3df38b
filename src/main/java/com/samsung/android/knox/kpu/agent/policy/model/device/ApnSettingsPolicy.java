/*
 * Holds a device APN policy as a plain model: setters fill it, isPolicyEnabled and the getters
 * read it back, getAPIValue maps a restriction key string to one stored value, and maskFields
 * overwrites names in place. The enabled and allow-change flags are boxed so that null can mean
 * not set, and the getters turn null into false and true respectively. The names list is stored as
 * given, so maskFields rewrites the caller's list as well.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.List;

public class ApnSettingsPolicy implements IPolicyModel, Maskable {

    public static final String MVNO_TYPE_NONE = "none";

    // Api Restrictions Keys
    public static final String DEV_CTRL_APN_IS_CONTROLLED = "doDevControlsApnIsControlled";
    public static final String DEV_CTRL_APN_CONFIG_NAMES = "doDevControlsApnConfigNames";
    public static final String DEV_CTRL_APN_ALLOW_CHANGE = "doDevControlsApnAllowChange";

    // Policy setting Keys
    public static final String APN_CONFIGURATIONS_KEY = "configApns";

    // Key for configuration name
    public static final String DEV_CTRL_APN_CONFIG2_NAME = "configApnName";

    // Keys for primary data values
    public static final String DEV_CTRL_APN_APN = "configApnApn";
    public static final String DEV_CTRL_APN_PREFERRED = "configApnPreferred";
    public static final String DEV_CTRL_APN_TYPE = "configApnType";

    // Key for Mobile Country Code (MCC)
    public static final String DEV_CTRL_APN_MCC = "configApnMcc";
    // key Mobile Network Code (MNC)
    public static final String DEV_CTRL_APN_MNC = "configApnMnc";

    // Key for protocol
    public static final String DEV_CTRL_APN_PROTOCOL = "configApnProtocol";
    // Key for roaming protocol
    public static final String DEV_CTRL_ROAM_PROTOCOL = "configApnRoamingProtocol";

    // Mobile Virtual Network Operator
    public static final String DEV_CTRL_MVNO = "configApnMvno";
    public static final String DEV_CTRL_MVNO_TYPE = "configApnMvnoType";
    public static final String DEV_CTRL_MVNO_VALUE = "configApnMvnoValue";

    // Keys for advanced config data
    public static final String DEV_CTRL_ADV_CONFIG = "configApnAdvanced";
    public static final String DEV_CTRL_ADV_PROXY = "configApnAdvancedProxy";
    public static final String DEV_CTRL_ADV_PORT = "configApnAdvancedPort";
    public static final String DEV_CTRL_ADV_UNAME = "configApnAdvancedUname";
    public static final String DEV_CTRL_ADV_PASSWORD = "configApnAdvancedPassword";
    public static final String DEV_CTRL_ADV_SERVER = "configApnAdvancedServer";

    // Keys for data values
    public static final String DEV_CTRL_APN_MMS = "configApnMms";
    public static final String DEV_CTRL_APN_MMSC = "configApnMmsc";
    public static final String DEV_CTRL_MMS_PROXY = "configApnMmsProxy";
    public static final String DEV_CTRL_MMS_PORT = "configApnMmsPort";
    public static final String DEV_CTRL_AUTH_TYPE = "configApnAuthType";

    /**
     * Boxed so that null means unset; isPolicyEnabled reads null as false.
     */
    private Boolean mIsPolicyEnabled;

    // apn configurations
    private List<ApnProfile> mApnProfiles;

    // allow user to change apn
    private Boolean mApnAllowChange;

    // names of apn configurations
    private List<String> mConfigNames;

    public void setPolicyEnabled(Boolean policyEnabled) {
        mIsPolicyEnabled = policyEnabled;
    }

    public void setConfigNames(List<String> configNames) {
        mConfigNames = configNames;
    }

    public void setApnAllowChange(Boolean allowChange) {
        mApnAllowChange = allowChange;
    }

    public void setApnProfiles(List<ApnProfile> apnConfigurations) {
        mApnProfiles = apnConfigurations;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    @Override
    public void maskFields() {
        // Mask config names
        if (mConfigNames != null && !mConfigNames.isEmpty()) {
            for (int i = 0; i < mConfigNames.size(); i++) {
                mConfigNames.set(i, "STRING_USED");
            }
        }

        // Mask apn configurations
        if (mApnProfiles != null && !mApnProfiles.isEmpty()) {
            // Masking of each profile is handed to ApnProfile.maskFields; a null element in the
            // list would throw NullPointerException here.
            for (ApnProfile profile : mApnProfiles) {
                profile.maskFields();
            }
        }
    }

    @Override
    public Object getAPIValue(String uri) {
        Object value;
        // A null uri throws NullPointerException from the String switch. Only two keys are
        // answered and any other key, including the other constants above, yields null. The
        // returned values are the raw fields, so they may also be null when unset, since no
        // default is applied here.
        switch(uri){
            case DEV_CTRL_APN_ALLOW_CHANGE:
                value = mApnAllowChange;
                break;
            case APN_CONFIGURATIONS_KEY:
                value = mApnProfiles;
                break;
            default:
                value = null;
        }
        return value;
    }

    public List<String> getConfigNames() {
        return mConfigNames;
    }

    public boolean getApnAllowChange() {
        // Unset means the user may change the APN, so null maps to true, unlike the enabled flag,
        // which defaults to false.
        return mApnAllowChange == null ? true : mApnAllowChange;
    }

    public List<ApnProfile> getApnProfiles() {
        return mApnProfiles;
    }
}
