/*
 * A device name paired with a flag for whether the user may change it. Equality and hashing cover
 * both fields, and masking replaces a non-empty name.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class DeviceName implements Maskable{
    private String mDeviceName;
    private boolean mCanChangeByUser;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DeviceName)) {
            return false;
        }
        DeviceName name = (DeviceName)obj;

        // Objects.equals tells null apart from an empty name, while hashCode gives both a hash of
        // 0. Equal objects therefore still share a hash.
        return Objects.equals(mDeviceName, name.mDeviceName) &&
                (mCanChangeByUser == name.mCanChangeByUser);
    }

    @Override
    public int hashCode() {
        // With name "abc" and the flag true, the result is (31 + "abc".hashCode()) * 31 + 1.
        int result = 31 + (TextUtils.isEmpty(mDeviceName) ? 0: mDeviceName.hashCode());
        return result * 31 + (mCanChangeByUser ? 1 : 0);
    }

    @Override
    public void maskFields() {
        // A null or empty name is left as it is, so masking never turns an unset name into a
        // value.
        if (!TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = "STRING_USED";
        }
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public boolean isCanChangeByUser() {
        return mCanChangeByUser;
    }

    public void setCanChangeByUser(boolean mCanChangeByUser) {
        this.mCanChangeByUser = mCanChangeByUser;
    }

    public void setDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

}
