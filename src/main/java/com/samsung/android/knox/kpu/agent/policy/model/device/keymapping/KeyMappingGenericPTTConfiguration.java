/*
 * Holds the push-to-talk key mapping for one application: a package name, a press intent string, a
 * release intent string and the mUseSamsungIntent flag. The DO_ and PO_ constants are two parallel
 * sets of key names for reading the same four values. equals and hashCode cover all four fields,
 * and maskFields hides the three strings in place while leaving the flag readable.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class KeyMappingGenericPTTConfiguration implements Maskable {

    public static final String DO_KEY_MAPPING_GENERIC_PTT_PACKAGE_KEY = "doDevControlPTTKeyMappingPackageName";
    public static final String DO_KEY_MAPPING_GENERIC_PTT_INTENT_PRESS_KEY = "doDevControlPTTKeyMappingIntentPress";
    public static final String DO_KEY_MAPPING_GENERIC_PTT_INTENT_RELEASE_KEY = "doDevControlPTTKeyMappingIntentRelease";
    public static final String DO_KEY_MAPPING_GENERIC_PTT_USE_SAMSUNG_INTENT_KEY = "doDevControlUseSamsungIntentForPTT";

    public static final String PO_KEY_MAPPING_GENERIC_PTT_PACKAGE_KEY = "poDevControlPTTKeyMappingPackageName";
    public static final String PO_KEY_MAPPING_GENERIC_PTT_INTENT_PRESS_KEY = "poDevControlPTTKeyMappingIntentPress";
    public static final String PO_KEY_MAPPING_GENERIC_PTT_INTENT_RELEASE_KEY = "poDevControlPTTKeyMappingIntentRelease";
    public static final String PO_KEY_MAPPING_GENERIC_PTT_USE_SAMSUNG_INTENT_KEY = "poDevControlUseSamsungIntentForPTT";

    private String mPackageName;
    private String mPttIntentPress;
    private String mPttIntentRelease;
    /**
     * A primitive, so a configuration whose flag was never set reads false, the same as an
     * explicit false.
     */
    private boolean mUseSamsungIntent;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyMappingGenericPTTConfiguration)) return false;
        KeyMappingGenericPTTConfiguration keyMappingGenericPTTConfiguration = (KeyMappingGenericPTTConfiguration) o;
        // Each string is compared null-safely and the flag by value. An empty string and null
        // count as different here, though hashCode treats them alike; equal objects still get
        // equal hashes.
        return Objects.equals(keyMappingGenericPTTConfiguration.mPackageName, mPackageName) &&
                keyMappingGenericPTTConfiguration.mUseSamsungIntent == mUseSamsungIntent &&
                Objects.equals(keyMappingGenericPTTConfiguration.mPttIntentPress, mPttIntentPress) &&
                Objects.equals(keyMappingGenericPTTConfiguration.mPttIntentRelease, mPttIntentRelease);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPttIntentPress() {
        return mPttIntentPress;
    }

    public String getPttIntentRelease() {
        return mPttIntentRelease;
    }

    public boolean getUseSamsungIntent() {
        return mUseSamsungIntent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are mixed in the same order as equals with multiplier 31. With every string null
        // or empty and the flag false, the result is 31^4 = 923521. Setting the flag adds 31^2 =
        // 961, giving 924482.
        result = prime * result + ((TextUtils.isEmpty(mPackageName)) ? 0 : mPackageName.hashCode());
        result = prime * result + (mUseSamsungIntent ? 1 : 0);
        result = prime * result + ((TextUtils.isEmpty(mPttIntentPress)) ? 0 : mPttIntentPress.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mPttIntentRelease)) ? 0 : mPttIntentRelease.hashCode());
        return result;
    }

    @Override
    public void maskFields() {
        // Each non-empty string becomes the fixed marker on its own. The flag is not masked. Two
        // configurations that differ only in their non-empty strings compare equal after masking.
        if (!TextUtils.isEmpty(mPackageName)) {
            mPackageName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPttIntentPress)) {
            mPttIntentPress = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPttIntentRelease)) {
            mPttIntentRelease = "STRING_USED";
        }
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setPttIntentPress(String pttIntentPress) {
        mPttIntentPress = pttIntentPress;
    }

    public void setPttIntentRelease(String pttIntentRelease) {
        mPttIntentRelease = pttIntentRelease;
    }

    public void setUseSamsungIntent(boolean useSamsungIntent) {
        mUseSamsungIntent = useSamsungIntent;
    }
}
