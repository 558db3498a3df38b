package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * This class represents the wallpaper option for DeX
 */
public class DexWallpaper implements Maskable {

    //
    //  Keys used for the Bundle representation of the model.
    //

    /**
     * String of data for the wallpaper depending on the {@link #getWallpaperSource()}
     */
    public static final String DEX_WALLPAPER_DATA               = "profileDexWallpaperData";

    /**
     * One of the supported sources. {@link #DEX_WALLPAPER_SOURCE_NONE},
     * {@link #DEX_WALLPAPER_SOURCE_BASE_64},
     * {@link #DEX_WALLPAPER_SOURCE_WEB_URL},
     * {@link #DEX_WALLPAPER_SOURCE_LOCAL_FILE_PATH}
     */
    public static final String DEX_WALLPAPER_SOURCE             = "profileDexWallpaperSource";

    /**
     * One of the supported values. {@link #DEX_WHICH_SYSTEM},
     * {@link #DEX_WHICH_LOCK_SCREEN},
     * {@link #DEX_WHICH_ALL}
     */
    public static final String DEX_WALLPAPER_WHICH              = "profileDexWallpaperWhich";

    /**
     * Possible value of {@link #DEX_WALLPAPER_SOURCE} key
     */
    public static final int DEX_WALLPAPER_SOURCE_NONE               = 0;
    /**
     * Possible value of {@link #DEX_WALLPAPER_SOURCE} key
     */
    public static final int DEX_WALLPAPER_SOURCE_BASE_64            = 1;
    /**
     * Possible value of {@link #DEX_WALLPAPER_SOURCE} key
     */
    public static final int DEX_WALLPAPER_SOURCE_WEB_URL            = 2;
    /**
     * Possible value of {@link #DEX_WALLPAPER_SOURCE} key
     */
    public static final int DEX_WALLPAPER_SOURCE_LOCAL_FILE_PATH    = 3;

    /**
     * Possible value of {@link #DEX_WALLPAPER_WHICH} key
     */
    public static final int DEX_WHICH_SYSTEM        = 9;
    /**
     * Possible value of {@link #DEX_WALLPAPER_WHICH} key
     */
    public static final int DEX_WHICH_LOCK_SCREEN   = 10;
    /**
     * Possible value of {@link #DEX_WALLPAPER_WHICH} key
     */
    public static final int DEX_WHICH_ALL           = 11;

    /**
     * One of DEX_WALLPAPER_SOURCE_* constants
     */
    private int wallpaperSource;

    /**
     * String of data for the wallpaper depending on the {@link #wallpaperSource}
     */
    private String wallpaperData;

    /**
     * One of DEX_WHICH_* constants
     */
    private int wallpaperWhich;

    /**
     * All three fields take part. wallpaperData is compared null-safely.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof DexWallpaper)) {
            return false;
        }

        final DexWallpaper dex = (DexWallpaper) o;

        return dex.wallpaperSource == this.wallpaperSource
                && dex.wallpaperWhich == this.wallpaperWhich
                && Objects.equals(dex.wallpaperData, this.wallpaperData);
    }

    public String getWallpaperData() {
        return wallpaperData;
    }

    public int getWallpaperSource() {
        return wallpaperSource;
    }

    public int getWallpaperWhich() {
        return wallpaperWhich;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Null and empty data both hash to 0. This stays consistent with equals, which needs
        // identical data for equality.
        hash = hash * 31 + ((TextUtils.isEmpty(wallpaperData)) ? 0 : wallpaperData.hashCode());
        hash = hash * 31 + (wallpaperSource);
        hash = hash * 31 + wallpaperWhich;

        return hash;
    }

    /**
     * Masks in place and keeps only the fact that data was set. Source and which are kept, so the
     * masked object still shows the kind of wallpaper. After masking, equals and hashCode reflect
     * the placeholder, not the original data.
     */
    public void maskFields() {
        if (!TextUtils.isEmpty(wallpaperData)) {
            wallpaperData = "STRING_USED";
        }
    }

    /**
     * Data is read according to wallpaperSource, so set both together.
     */
    public void setWallpaperData(final String data) {
        this.wallpaperData = data;
    }

    /**
     * Not checked against the DEX_WALLPAPER_SOURCE_* constants. An unset source stays 0, which
     * equals DEX_WALLPAPER_SOURCE_NONE.
     */
    public void setWallpaperSource(final int source) {
        this.wallpaperSource = source;
    }

    /**
     * Not checked against the DEX_WHICH_* constants. An unset value stays 0, which matches none of
     * 9, 10 or 11.
     */
    public void setWallpaperWhich(final int which) {
        this.wallpaperWhich = which;
    }
}
