/*
 * An immutable pair of left and right lock screen shortcut strings, built through Builder. equals
 * compares both sides with null-safe checks, and hashCode combines their hashes.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

import android.text.TextUtils;

import java.util.Objects;

public class LockScreenShortcut {
    public final String mAppLeftShortcut;
    public final String mAppRightShortcut;

    private LockScreenShortcut(Builder builder) {
        this.mAppLeftShortcut = builder.mAppLeftShortcut;
        this.mAppRightShortcut = builder.mAppRightShortcut;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof LockScreenShortcut)) {
            return false;
        }

        LockScreenShortcut item = (LockScreenShortcut) obj;
        return Objects.equals(mAppLeftShortcut, item.mAppLeftShortcut) &&
                Objects.equals(mAppRightShortcut, item.mAppRightShortcut);
    }

    @Override
    public int hashCode() {
        // A null and an empty side both hash to 0 while equals tells them apart, which is allowed,
        // since equal shortcuts still get equal hashes.
        int result = 31 + (TextUtils.isEmpty(mAppLeftShortcut) ? 0 : mAppLeftShortcut.hashCode());
        result = result*31 + (TextUtils.isEmpty(mAppRightShortcut)? 0 : mAppRightShortcut.hashCode());
        return result;
    }

    /**
     * The builder fields are public and can be set directly as well as through the chained
     * methods; build reads whatever they hold at that moment, and an unset side stays null.
     */
    public static class Builder {
        public String mAppLeftShortcut;
        public String mAppRightShortcut;

        public Builder() {
        }

        public LockScreenShortcut build() {
            return new LockScreenShortcut(this);
        }

        public Builder leftShortcut(String leftShortcut) {
            this.mAppLeftShortcut = leftShortcut;
            return this;
        }

        public Builder rightShortcut(String rightShortcut) {
            this.mAppRightShortcut = rightShortcut;
            return this;
        }
    }
}
