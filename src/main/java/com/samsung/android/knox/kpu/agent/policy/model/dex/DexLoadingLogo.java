/*
 * Describes the logo shown while DeX loads: logoSource picks one of the four source constants and
 * logoData carries the matching payload. Instances compare and hash by both fields, and maskFields
 * replaces a non-empty payload with a placeholder.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class DexLoadingLogo implements Maskable {
    private String logoData;
    /**
     * Starts at 0, the NONE constant, until setLogoSource is called; the setter does not check
     * that the value is one of the listed constants.
     */
    private int logoSource;
    public static final int DEX_LOADING_LOGO_SOURCE_BASE_64 = 1;
    public static final int DEX_LOADING_LOGO_SOURCE_LOCAL_FILE_PATH = 3;
    public static final int DEX_LOADING_LOGO_SOURCE_NONE = 0;
    public static final int DEX_LOADING_LOGO_SOURCE_WEB_URL = 2;
    public static final String DEX_LOGO_LOADING_LOGO_DATA = "profileDexLoadingLogoData";
    public static final String DEX_LOGO_LOADING_SOURCE = "profileDexLoadingLogoSource";

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (!(object instanceof DexLoadingLogo))
            return false;
        DexLoadingLogo loadingLogo = (DexLoadingLogo)object;
        if (loadingLogo.logoSource != this.logoSource)
            return false;
        return Objects.equals(loadingLogo.logoData, this.logoData);
    }

    public String getLogoData() {
        return this.logoData;
    }

    public int getLogoSource() {
        return this.logoSource;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Null and empty data both hash as 0. Example: null data with source 2 gives 1 * 31 + 0 =
        // 31, then 31 * 31 + 2 = 963.
        hash = hash * 31 + (TextUtils.isEmpty(this.logoData) ? 0 : this.logoData.hashCode());
        hash = hash * 31 + this.logoSource;
        return hash;
    }

    @Override
    public void maskFields() {
        // Null or empty data is left as it is, so masked output still shows whether a payload was
        // present; the source number is never masked.
        if (!TextUtils.isEmpty(this.logoData))
            this.logoData = "STRING_USED";
    }

    public void setLogoData(String logoData) {
        this.logoData = logoData;
    }

    public void setLogoSource(int logoSource) {
        this.logoSource = logoSource;
    }
}
