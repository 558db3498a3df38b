/*
 * Holds the top-key mapping for one application: a package name, press and release intent strings,
 * and the mUseSamsungIntent flag, with its own DO_ and PO_ key names. It has the same shape as the
 * push-to-talk and side-key configurations. equals and hashCode cover all four fields, and
 * maskFields replaces the configured strings in place and leaves the flag alone.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class KeyMappingGenericTopConfiguration implements Maskable {

    public static final String DO_KEY_MAPPING_GENERIC_TOP_PACKAGE_KEY = "doDevControlTopKeyMappingPackageName";
    public static final String DO_KEY_MAPPING_GENERIC_TOP_INTENT_PRESS_KEY = "doDevControlTopKeyMappingIntentPress";
    public static final String DO_KEY_MAPPING_GENERIC_TOP_INTENT_RELEASE_KEY = "doDevControlTopKeyMappingIntentRelease";
    public static final String DO_KEY_MAPPING_GENERIC_TOP_USE_SAMSUNG_INTENT_KEY = "doDevControlUseSamsungIntentForTop";

    public static final String PO_KEY_MAPPING_GENERIC_TOP_PACKAGE_KEY = "poDevControlTopKeyMappingPackageName";
    public static final String PO_KEY_MAPPING_GENERIC_TOP_INTENT_PRESS_KEY = "poDevControlTopKeyMappingIntentPress";
    public static final String PO_KEY_MAPPING_GENERIC_TOP_INTENT_RELEASE_KEY = "poDevControlTopKeyMappingIntentRelease";
    public static final String PO_KEY_MAPPING_GENERIC_TOP_USE_SAMSUNG_INTENT_KEY = "poDevControlUseSamsungIntentForTop";

    private String mPackageName;
    private String mTopIntentPress;
    private String mTopIntentRelease;
    /**
     * A primitive flag, so an object never given a value reads false.
     */
    private boolean mUseSamsungIntent;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyMappingGenericTopConfiguration)) return false;
        KeyMappingGenericTopConfiguration keyMappingGenericTopConfiguration = (KeyMappingGenericTopConfiguration) o;
        // Strings are matched with Objects.equals, so null matches only null, and empty and null
        // differ. hashCode folds both to 0, which keeps equal objects hashing the same.
        return Objects.equals(keyMappingGenericTopConfiguration.mPackageName, mPackageName) &&
                keyMappingGenericTopConfiguration.mUseSamsungIntent == mUseSamsungIntent &&
                Objects.equals(keyMappingGenericTopConfiguration.mTopIntentPress, mTopIntentPress) &&
                Objects.equals(keyMappingGenericTopConfiguration.mTopIntentRelease, mTopIntentRelease);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getTopIntentPress() {
        return mTopIntentPress;
    }

    public String getTopIntentRelease() {
        return mTopIntentRelease;
    }

    public boolean getUseSamsungIntent() {
        return mUseSamsungIntent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With no strings set and the flag true: 1 becomes 31, then 31*31 + 1 = 962, then 962*31 =
        // 29822, then 29822*31 = 924482. Null and empty strings add 0 at their step.
        result = prime * result + ((TextUtils.isEmpty(mPackageName)) ? 0 : mPackageName.hashCode());
        result = prime * result + (mUseSamsungIntent ? 1 : 0);
        result = prime * result + ((TextUtils.isEmpty(mTopIntentPress)) ? 0 : mTopIntentPress.hashCode());
        result = prime * result + ((TextUtils.isEmpty(mTopIntentRelease)) ? 0 : mTopIntentRelease.hashCode());
        return result;
    }

    @Override
    public void maskFields() {
        // Null and empty strings stay as they are. After masking, configurations that differed
        // only in non-empty string values become equal and hash the same.
        if (!TextUtils.isEmpty(mPackageName)) {
            mPackageName = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mTopIntentPress)) {
            mTopIntentPress = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mTopIntentRelease)) {
            mTopIntentRelease = "STRING_USED";
        }
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setTopIntentPress(String topIntentPress) {
        mTopIntentPress = topIntentPress;
    }

    public void setTopIntentRelease(String topIntentRelease) {
        mTopIntentRelease = topIntentRelease;
    }

    public void setUseSamsungIntent(boolean useSamsungIntent) {
        mUseSamsungIntent = useSamsungIntent;
    }
}
