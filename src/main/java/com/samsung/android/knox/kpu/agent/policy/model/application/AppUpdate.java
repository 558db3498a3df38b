/*
 * Immutable pair of an update mode (NONE, ALLOW or BLOCK) and an apps string, created through
 * Builder and compared by value. ApplicationPolicy keeps one in its app-update slot and rebuilds
 * it when masking.
 */
package com.samsung.android.knox.kpu.agent.policy.model.application;

import android.text.TextUtils;

import java.util.Objects;

public class AppUpdate {

    public final APP_UPDATE mType;
    public final String mApps;

    private AppUpdate(Builder builder) {
        this.mType = builder.mType;
        this.mApps = builder.mApps;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof AppUpdate)) {
            return false;
        } else {
            AppUpdate lhs = (AppUpdate) obj;
            return Objects.equals(lhs.mApps, this.mApps) && lhs.mType == this.mType;
        }
    }

    @Override
    public int hashCode() {
        int result = 31 + (TextUtils.isEmpty(mApps) ? 0 : mApps.hashCode());
        return 31 * result + mType.ordinal();
    }

    public static class Builder {

        private APP_UPDATE mType;
        private String mApps;

        public Builder appUpdateInfo(APP_UPDATE type, String apps) {
            mType = type;
            mApps = apps;
            return this;
        }

        public AppUpdate build() {
            return new AppUpdate(this);
        }
    }

    public enum APP_UPDATE {
        NONE,
        ALLOW,
        BLOCK
    }
}
