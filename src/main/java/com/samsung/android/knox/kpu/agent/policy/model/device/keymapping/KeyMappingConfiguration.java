/*
 * Holds one binding between a key event and a package: a KEY_EVENT value and a package name,
 * compared by value and masked in place before output. equals and hashCode both cover the two
 * fields, and maskFields replaces a non-empty package name so the entry still shows a package was
 * set without showing which.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.keymapping;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class KeyMappingConfiguration implements Maskable {

    public static final String DO_KEY_MAPPING_CONFIG_BUNDLE_KEY = "profileDevControlKeyMappingConfiguration";
    public static final String DO_KEY_MAPPING_KEY_EVENT_KEY = "profileDevControlKeyMapping";
    public static final String DO_KEY_MAPPING_PACKAGE_NAME_KEY = "profileDevControlKeyMappingPackageName";
    public static final String DO_KEY_MAPPING_PACKAGE_NAME_KEY_DEPRECATED = "doDevControlKeyMappingPackageName";

    private KEY_EVENT mKeyEvent;
    private String mPackageName;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyMappingConfiguration)) return false;
        KeyMappingConfiguration keyMappingConfiguration = (KeyMappingConfiguration) o;
        // Objects.equals makes a null field match only null. An empty package name and a null one
        // are unequal here, yet hashCode maps both to 0; equal objects still hash alike, so the
        // contract holds.
        return Objects.equals(keyMappingConfiguration.mKeyEvent, mKeyEvent) &&
                Objects.equals(keyMappingConfiguration.mPackageName, mPackageName);
    }

    public KEY_EVENT getKeyEvent() {
        return mKeyEvent;
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // A null event gives 1 instead of 31 + ordinal. TOP_KEY_LONG_PRESS (ordinal 1) gives 32,
        // then 31*32 + 0 = 992 with no package, while a null event with no package gives 31.
        // Reordering KEY_EVENT constants changes these hashes.
        result = (mKeyEvent == null) ? 1 : prime * result + mKeyEvent.ordinal();
        result = prime * result + ((TextUtils.isEmpty(mPackageName)) ? 0 : mPackageName.hashCode());
        return result;
    }

    @Override
    public void maskFields() {
        // Null and empty names are left alone, so masking keeps the difference between set and
        // unset. It mutates this object, so its equals and hashCode results change afterwards.
        if (!TextUtils.isEmpty(mPackageName)) {
            mPackageName = "STRING_USED";
        }
    }

    public void setKeyEvent(KEY_EVENT keyEvent) {
        mKeyEvent = keyEvent;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public enum KEY_EVENT {
        TOP_KEY_SHORT_PRESS,
        TOP_KEY_LONG_PRESS,
        XCOVER_KEY_SHORT_PRESS,
        XCOVER_KEY_LONG_PRESS,
        SIDE_KEY_DOUBLE_PRESS,
        HOME_KEY_LONG_PRESS
    };
}
