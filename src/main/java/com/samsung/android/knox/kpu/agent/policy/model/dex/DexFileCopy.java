/*
 * Holds two optional file-copy permissions, one for each direction between DeX and a PC, as
 * nullable Booleans where null means not set. The getters treat an unset direction as allowed,
 * while equals tells null apart from an explicit value.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dex;

import java.util.Objects;

public class DexFileCopy {
    public static final String DEX_PROFILE_FILE_COPY_PC_TO_DEX = "doDexAllowPCtoDexCopy";
    public static final String DEX_PROFILE_FILE_COPY_DEX_TO_PC = "doDexAllowDextoPCCopy";
    private Boolean mFileCopyDextoPC;
    private Boolean mFileCopyPCtoDex;

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        } else if (!(object instanceof DexFileCopy)) {
            return false;
        } else {
            DexFileCopy thatObj = (DexFileCopy) object;
            if (!Objects.equals(thatObj.mFileCopyDextoPC, this.mFileCopyDextoPC)) {
                return false;
            } else {
                return Objects.equals(thatObj.mFileCopyPCtoDex, this.mFileCopyPCtoDex);
            }
        }
    }

    /**
     * Null reads as true, so copying is allowed unless explicitly set to false; the same holds for
     * the other direction.
     */
    public boolean getFileCopyDextoPC() {
        return (mFileCopyDextoPC == null) ? true : mFileCopyDextoPC.booleanValue();
    }

    public boolean getFileCopyPCtoDex() {
        return (mFileCopyPCtoDex == null) ? true : mFileCopyPCtoDex.booleanValue();
    }

    @Override
    public int hashCode() {
        int prime = 31;
        // Null and false both add 0, so objects that equals separates may share a hash, which the
        // contract permits. Example: PC-to-DeX true and DeX-to-PC false give 31 + 1 = 32, then 31
        // * 32 + 0 = 992.
        int result = prime + (Boolean.TRUE.equals(this.mFileCopyPCtoDex) ? 1 : 0);
        return (prime * result) + (Boolean.TRUE.equals(mFileCopyDextoPC) ? 1 : 0);
    }

    public void setFileCopyDextoPC(Boolean fileCopyDextoPC) {
        mFileCopyDextoPC = fileCopyDextoPC;
    }

    public void setFileCopyPCtoDex(Boolean fileCopyPCtoDex) {
        mFileCopyPCtoDex = fileCopyPCtoDex;
    }

}
