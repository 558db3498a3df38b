/*
 * Immutable value for a DeX app shortcut: a component given by package and class name, plus an x/y
 * position. Instances are made only through the nested Builder. Its fields start at null and 0
 * until componentName and position set them, and build copies them into final fields. equals and
 * hashCode cover all four fields, so shortcuts can act as set members or map keys by value.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import java.util.Objects;

public class DexAppShortcut {


    /**
     * Key strings for the position and component fields; nothing in this class reads them.
     */
    public static final String DEX_PROFILE_APPSHORTCUT_X_POS_KEY = "profileDexAppShortCutPosX";
    public static final String DEX_PROFILE_APPSHORTCUT_Y_POS_KEY = "profileDexAppShortCutPosY";

    public static final String DEX_PROFILE_APPSHORTCUT_PACKAGENAME_KEY = "profileDexAppShortCutPackageName";
    public static final String DEX_PROFILE_APPSHORTCUT_CLASSNAME_KEY = "profileDexAppShortCutClassName";

    public final int mPosX;
    public final int mPosY;
    public final String mClassName;
    public final String mPackageName;

    /**
     * Mutable builder whose setters return this so calls chain; build can run more than once to
     * make separate shortcuts from the same state.
     */
    public static class Builder {
        public int mPosX;
        public int mPosY;
        public String mClassName;
        public String mPackageName;

        public Builder() {
        }

        public Builder componentName(String packageName, String className) {
            this.mClassName = className;
            this.mPackageName = packageName;
            return this;
        }

        public Builder position(int x, int y) {
            this.mPosX = x;
            this.mPosY = y;
            return this;
        }

        public DexAppShortcut build() {
            return new DexAppShortcut(this);
        }
    }

    /**
     * Private, so Builder.build is the only way in; the values are copied once and cannot change
     * afterwards.
     */
    private DexAppShortcut(Builder builder) {
        this.mPackageName = builder.mPackageName;
        this.mClassName = builder.mClassName;
        this.mPosX = builder.mPosX;
        this.mPosY = builder.mPosY;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        } else if (!(object instanceof DexAppShortcut)) {
            return false;
        } else {
            DexAppShortcut app = (DexAppShortcut)object;
            return Objects.equals(app.mPackageName, this.mPackageName) && Objects.equals(app.mClassName, this.mClassName) && app.mPosX == this.mPosX && app.mPosY == this.mPosY;
        }
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Null and empty names both add 0, the same hash an empty string has, so equal shortcuts
        // always hash alike. Example: null names at position (2, 3) give 1, 31, 961, 29793, then
        // 923586.
        result = result * 31 + (TextUtils.isEmpty(this.mPackageName) ? 0 : mPackageName.hashCode());
        result = result * 31 + (TextUtils.isEmpty(this.mClassName) ? 0 : mClassName.hashCode());
        result = result * 31 + mPosX;
        result = result * 31 + mPosY;
        return result;
    }

}
