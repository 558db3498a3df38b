/*
 * Holds the side-key mapping for one application: a package name, press and release intent
 * strings, and the mUseSamsungIntent flag. It mirrors the push-to-talk configuration field for
 * field, with its own DO_ and PO_ key names for the same four values. equals and hashCode cover
 * all four fields, and maskFields hides the strings in place while leaving the flag readable.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class KeyMappingGenericSideConfiguration implements Maskable {

    public static final String DO_KEY_MAPPING_GENERIC_SIDE_PACKAGE_KEY = "doDevControlSideKeyMappingPackageName";
    public static final String DO_KEY_MAPPING_GENERIC_SIDE_INTENT_PRESS_KEY = "doDevControlSideKeyMappingIntentPress";
    public static final String DO_KEY_MAPPING_GENERIC_SIDE_INTENT_RELEASE_KEY = "doDevControlSideKeyMappingIntentRelease";
    public static final String DO_KEY_MAPPING_GENERIC_SIDE_USE_SAMSUNG_INTENT_KEY = "doDevControlUseSamsungIntentForSide";

    public static final String PO_KEY_MAPPING_GENERIC_SIDE_PACKAGE_KEY = "poDevControlSideKeyMappingPackageName";
    public static final String PO_KEY_MAPPING_GENERIC_SIDE_INTENT_PRESS_KEY = "poDevControlSideKeyMappingIntentPress";
    public static final String PO_KEY_MAPPING_GENERIC_SIDE_INTENT_RELEASE_KEY = "poDevControlSideKeyMappingIntentRelease";
    public static final String PO_KEY_MAPPING_GENERIC_SIDE_USE_SAMSUNG_INTENT_KEY = "poDevControlUseSamsungIntentForSide";

    private String mPackageName;
    private String mSideIntentPress;
    private String mSideIntentRelease;
    /**
     * A primitive boolean cannot be unset: a fresh object reads false, the same as an explicit
     * false.
     */
    private boolean mUseSamsungIntent;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyMappingGenericSideConfiguration)) return false;
        KeyMappingGenericSideConfiguration keyMappingGenericSideConfiguration = (KeyMappingGenericSideConfiguration) o;
        // Null-safe string comparison plus a direct flag check. An empty string is unequal to null
        // here, although both contribute 0 to hashCode, which is allowed because equal objects
        // still hash alike.
        return Objects.equals(keyMappingGenericSideConfiguration.mPackageName, mPackageName) &&
                keyMappingGenericSideConfiguration.mUseSamsungIntent == mUseSamsungIntent &&
                Objects.equals(keyMappingGenericSideConfiguration.mSideIntentPress, mSideIntentPress) &&
                Objects.equals(keyMappingGenericSideConfiguration.mSideIntentRelease, mSideIntentRelease);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSideIntentPress() {
        return mSideIntentPress;
    }

    public String getSideIntentRelease() {
        return mSideIntentRelease;
    }

    public boolean getUseSamsungIntent() {
        return mUseSamsungIntent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This uses the same 31-multiplier chain as equals' field order. For example, a package
        // name alone, with the flag false and both intents empty, gives ((31 + h)*31)*31*31, where
        // h is the name's String hash.
        result = prime * result + ((TextUtils.isEmpty(mPackageName)) ? 0 : mPackageName.hashCode());
        result = prime * result + (mUseSamsungIntent ? 1 : 0);
        result = prime * result + ((TextUtils.isEmpty(mSideIntentPress)) ? 0 : mSideIntentPress.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mSideIntentRelease)) ? 0 : mSideIntentRelease.hashCode());
        return result;
    }

    @Override
    public void maskFields() {
        // Only non-empty strings are replaced, so a masked copy still shows which of the three
        // were configured. This changes this object in place; the flag keeps its value.
        if (!TextUtils.isEmpty(mPackageName)) {
            mPackageName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mSideIntentPress)) {
            mSideIntentPress = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mSideIntentRelease)) {
            mSideIntentRelease = "STRING_USED";
        }
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setSideIntentPress(String sideIntentPress) {
        mSideIntentPress = sideIntentPress;
    }

    public void setSideIntentRelease(String sideIntentRelease) {
        mSideIntentRelease = sideIntentRelease;
    }

    public void setUseSamsungIntent(boolean useSamsungIntent) {
        mUseSamsungIntent = useSamsungIntent;
    }
}
