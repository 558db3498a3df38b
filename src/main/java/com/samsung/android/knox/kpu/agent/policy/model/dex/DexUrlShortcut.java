/*
 * Models a URL shortcut for DeX as an immutable value built through a Builder. The Builder gathers
 * the URL and title together, the package name, and the x/y position. equals compares all five
 * fields. hashCode mixes those same fields with the usual 31-multiplier scheme, in the same order.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import java.util.Objects;

/**
 * This class represents a URL shortcut shown in DeX
 */
public class DexUrlShortcut {

    //
    //  Keys used for the Bundle representation of the shortcut model.
    //

    /**
     * URL of the shortcut
     */
    public static final String DEX_PROFILE_URLSHORTCUT_URL_KEY = "profileDexUrl";
    public static final String DEX_PROFILE_URLSHORTCUT_TITLE_KEY = "profileDexUrlTitle";

    /**
     * X position for URL icon
     */
    public static final String DEX_PROFILE_URLSHORTCUT_X_POS_KEY = "profileDexUrlPosX";

    /**
     * Y position for URL icon
     */
    public static final String DEX_PROFILE_URLSHORTCUT_Y_POS_KEY = "profileDexUrlPosY";

    /**
     * Browser or Specific application package name for URL icon
     */
    public static final String DEX_PROFILE_URLSHORTCUT_BROWSER_KEY = "profileDexUrlBrowser";

    //
    //  Url shortcut fields.
    //

    public final String mUrl;
    public final String mUrlTitle;
    public final String mUrlPackageName;
    /**
     * These are plain ints, so they are 0 when Builder.position is never called, and a shortcut
     * built that way equals one placed at (0, 0).
     */
    public final int mPosX;
    public final int mPosY;

    private DexUrlShortcut(Builder builder) {
        mUrl = builder.mUrl;
        mUrlTitle = builder.mUrlTitle;
        mUrlPackageName = builder.mUrlPackageName;
        mPosX = builder.mPosX;
        mPosY = builder.mPosY;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof DexUrlShortcut)) {
            return false;
        }

        final DexUrlShortcut dexUrlShortcut = (DexUrlShortcut) o;

        // Strings are compared with Objects.equals, so two null URLs match, but a null title does
        // not match an empty one.
        return Objects.equals(this.mUrl, dexUrlShortcut.mUrl)
               && Objects.equals(this.mUrlTitle, dexUrlShortcut.mUrlTitle)
               && Objects.equals(this.mUrlPackageName, dexUrlShortcut.mUrlPackageName)
               && dexUrlShortcut.mPosX == this.mPosX
               && dexUrlShortcut.mPosY == this.mPosY;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // An empty or null string adds 0 in each string step. Worked case: url "", title "",
        // package null, position (2, 3) gives 1→31→961→29791→923523→28629216, with int overflow
        // wrapping silently for larger values.
        hash = hash * 31 + ((TextUtils.isEmpty(mUrl)) ? 0 : mUrl.hashCode());
        hash = hash * 31 + ((TextUtils.isEmpty(mUrlTitle)) ? 0 : mUrlTitle.hashCode());
        hash = hash * 31 + ((!TextUtils.isEmpty(mUrlPackageName)) ? mUrlPackageName.hashCode() : 0);
        hash = hash * 31 + mPosX;
        hash = hash * 31 + mPosY;

        return hash;
    }

    /**
     * The Builder fields are public, so they can be set directly as well as through the chained
     * setters. build() reads whatever they hold at that moment.
     */
    public static class Builder {

        public String mUrl;
        public String mUrlTitle;
        public String mUrlPackageName;
        public int mPosX;
        public int mPosY;

        public Builder() {

        }

        public DexUrlShortcut build() {
            return new DexUrlShortcut(this);
        }

        public Builder packageName(final String packageName) {
            mUrlPackageName = packageName;
            return this;
        }

        public Builder position(final int x, final int y) {
            mPosX = x;
            mPosY = y;
            return this;
        }

        /**
         * URL and title are set together, so calling this again replaces both. Passing null for
         * either leaves it null in the built shortcut.
         */
        public Builder url(final String url, final String urlTitle) {
            mUrl = url;
            mUrlTitle = urlTitle;
            return this;
        }
    }
}
