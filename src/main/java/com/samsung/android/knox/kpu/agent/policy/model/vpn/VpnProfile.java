/*
 * Holds one VPN profile's settings as a mutable model with nested proxy, parameters and USB
 * tethering objects. Values come in through setters. equals and hashCode decide identity from the
 * profile name, vendor, host, connection type, the two flags, the proxy and the parameters, and
 * leave the tethering object and its whitelist out. maskFields overwrites each set string in place
 * with a fixed marker and passes the call down to the nested objects that are present. A masked
 * profile therefore still shows which fields were set, but not their values.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class VpnProfile implements Maskable {
    private String mProfileName;
    private String mVendor;
    private String mHost;
    private String mConnectionType;
    private VpnProxy mVpnProxy;
    private VpnTethering mVpnUsbTethering;
    private String mUsbTetheringWhitelist;
    /**
     * Boxed so an unset flag stays null; the accessors report null as false, while equals still
     * tells null from false.
     */
    private Boolean mProxyEnabled;
    private Boolean mAddUidPid;
    private VPNParameters mVPNParameters;
    private Boolean mUsbTetheringEnabled;

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof VpnProfile)) {
            return false;
        }
        VpnProfile comparingObj = (VpnProfile) object;
        // Uses getters where one exists and the raw Boolean fields otherwise, so a profile with
        // mAddUidPid null is not equal to one with false, though both hash the same.
        return Objects.equals(mProfileName, comparingObj.getProfileName()) &&
                Objects.equals(mVendor, comparingObj.getVendor()) &&
                Objects.equals(mHost, comparingObj.getHost()) &&
                Objects.equals(mConnectionType, comparingObj.getConnectionType()) &&
                Objects.equals(mAddUidPid, comparingObj.mAddUidPid) &&
                Objects.equals(mProxyEnabled, comparingObj.mProxyEnabled) &&
                Objects.equals(mVpnProxy, comparingObj.getVpnProxy()) &&
                Objects.equals(mVPNParameters, comparingObj.getVPNParameters());
    }

    /**
     * An unset (null) flag reads as false.
     */
    public boolean getAddUidPid() {
        return (mAddUidPid == null ? false : mAddUidPid);
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public String getHost() {
        return mHost;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public VPNParameters getVPNParameters() {
        return mVPNParameters;
    }

    public String getVendor() {
        return mVendor;
    }

    public VpnProxy getVpnProxy() {
        return mVpnProxy;
    }

    public VpnTethering getVpnUsbTethering() {
        return mVpnUsbTethering;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Null and empty strings both add 0. This stays consistent with equals, because equal
        // objects have equal fields and so equal terms. With every field unset the result is 31 to
        // the eighth power, wrapped to int range.
        result = 31 * result + (TextUtils.isEmpty(mProfileName) ? 0 : mProfileName.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mVendor) ? 0 : mVendor.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mHost) ? 0 : mHost.hashCode());
        result = 31 * result + (TextUtils.isEmpty(mConnectionType) ? 0 : mConnectionType.hashCode());
        // The flags add 1 or 0 through the null-as-false accessors.
        result = 31 * result + (getAddUidPid() ? 1 : 0);
        result = 31 * result + (isProxyEnabled() ? 1 : 0);
        result = 31 * result + (mVpnProxy == null ? 0 : mVpnProxy.hashCode());
        result = 31 * result + (mVPNParameters == null ? 0 : mVPNParameters.hashCode());
        return result;
    }

    public boolean isProxyEnabled() {
        return (mProxyEnabled == null ? false : mProxyEnabled);
    }

    @Override
    public void maskFields() {
        if (mProfileName != null) {
            mProfileName = "STRING_USED";
        }
        if (mVendor != null) {
            mVendor = "STRING_USED";
        }
        if (mHost != null) {
            mHost = "STRING_USED";
        }
        if (mConnectionType != null) {
            mConnectionType = "STRING_USED";
        }
        if (mVpnProxy != null) {
            // Nested objects mask themselves and the reference is kept, so any other holder of the
            // same proxy sees the masked values too.
            mVpnProxy.maskFields();
        }
        if (mVPNParameters != null) {
            mVPNParameters.maskFields();
        }
        if (mUsbTetheringWhitelist != null) {
            mUsbTetheringWhitelist = "STRING_USED";
        }
        if (mVpnUsbTethering != null) {
            mVpnUsbTethering.maskFields();
        }
    }

    public void setAddUidPid(Boolean value) {
        mAddUidPid = value;
    }

    public void setConnectionType(String value) {
        mConnectionType = value;
    }

    public void setHost(String value) {
        mHost = value;
    }

    public void setProfileName(String value) {
        // Removes every whitespace run, so " Office VPN " becomes "OfficeVPN"; null and "" are
        // stored unchanged.
        if (!TextUtils.isEmpty(value)) {
            value = value.replaceAll("\\s+", "");
        }

        mProfileName = value;
    }

    /**
     * Takes a primitive, so after this call the flag is never null.
     */
    public void setProxyEnabled(boolean value) {
        mProxyEnabled = value;
    }

    public void setVPNParameters(VPNParameters value) {
        mVPNParameters = value;
    }

    public void setVendor(String value) {
        mVendor = value;
    }

    public void setVpnProxy(VpnProxy value) {
        mVpnProxy = value;
    }

    public void setVpnUsbTethering(VpnTethering value) {
        mVpnUsbTethering = value;
    }
}
