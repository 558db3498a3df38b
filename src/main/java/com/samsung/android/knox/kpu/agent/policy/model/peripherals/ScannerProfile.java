/*
 * Holds one scanner's settings as five string fields and three boolean flags. The string getters
 * turn null into the empty string, the boolean getters return the raw flag, and maskFields
 * replaces the non-null strings. equals and hashCode cover all eight fields, and PeripheralProfile
 * relies on them for its scanner set.
 */
package com.samsung.android.knox.kpu.agent.policy.model.peripherals;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class ScannerProfile implements Maskable {
    private String scannerConnectivityID;
    private String scannerConnectivityType;
    private String scannerPrefix;
    private String scannerSuffix;
    /**
     * The three flags are primitives, so an unset flag reads as false and is never null.
     */
    private boolean scannerTimeStamp;
    private boolean scannerBeepSound;
    private String scannerDataMode;
    private boolean scannerCheckDuplicate;

    public ScannerProfile(){
    }

    public boolean equals(Object obj){
        if(obj == this) return true;
        if(obj == null) return false;
        if(!(obj instanceof ScannerProfile)) return false;
        ScannerProfile temp = (ScannerProfile) obj;

        // Fields are read directly on both sides rather than through the getters, so null and the
        // empty string count as different here. The booleans are autoboxed for Objects.equals.
        return  Objects.equals(this.scannerConnectivityID,temp.scannerConnectivityID) &&
                Objects.equals(this.scannerConnectivityType,temp.scannerConnectivityType) &&
                Objects.equals(this.scannerPrefix,temp.scannerPrefix) &&
                Objects.equals(this.scannerSuffix,temp.scannerSuffix) &&
                Objects.equals(this.scannerTimeStamp,temp.scannerTimeStamp) &&
                Objects.equals(this.scannerBeepSound,temp.scannerBeepSound) &&
                Objects.equals(this.scannerDataMode,temp.scannerDataMode) &&
                Objects.equals(this.scannerCheckDuplicate,temp.scannerCheckDuplicate);
    }

    public boolean getScannerBeepSound(){
        return scannerBeepSound;
    }

    public boolean getScannerCheckDuplicate(){
        return scannerCheckDuplicate;
    }

    /**
     * Null maps to the empty string, so callers cannot tell an unset ID from an empty one.
     */
    public String getScannerConnectivityID(){
        return scannerConnectivityID == null ? "" : scannerConnectivityID;
    }

    public String getScannerConnectivityType(){
        return scannerConnectivityType == null ? "" : scannerConnectivityType;
    }

    public String getScannerDataMode(){
        return scannerDataMode == null ? "" : scannerDataMode;
    }

    public String getScannerPrefix(){
        return scannerPrefix == null ? "" : scannerPrefix;
    }

    public String getScannerSuffix(){
        return scannerSuffix == null ? "" : scannerSuffix;
    }

    public boolean getScannerTimeStamp(){
        return scannerTimeStamp;
    }

    public int hashCode(){
        final int prime = 31;
        int result = 1;
        // Null and empty strings both contribute 0, so they hash alike even though equals tells
        // them apart, which hashing permits.
        result = prime * result + (TextUtils.isEmpty(scannerConnectivityID) ? 0 : scannerConnectivityID.hashCode());
        result = prime * result + (TextUtils.isEmpty(scannerConnectivityType) ? 0 : scannerConnectivityType.hashCode());
        result = prime * result + (TextUtils.isEmpty(scannerPrefix) ? 0 : scannerPrefix.hashCode());
        result = prime * result + (TextUtils.isEmpty(scannerSuffix) ? 0 : scannerSuffix.hashCode());
        result = prime * result + (TextUtils.isEmpty(scannerDataMode) ? 0 : scannerDataMode.hashCode());
        // Each term is scaled by the multiplies that follow it. Over the all-false value, a true
        // timestamp adds 31*31 = 961, beep sound adds 31, and duplicate check adds 1. With every
        // field unset, the result is 31 to the eighth power wrapped to int, -1807454463.
        result = prime * result + (getScannerTimeStamp() ? 1 : 0);
        result = prime * result + (getScannerBeepSound() ? 1 : 0);
        result = prime * result + (getScannerCheckDuplicate() ? 1 : 0);
        return result;
    }

    @Override
    public void maskFields() {
        // Only non-null strings are replaced, so unset fields stay null, and the booleans are left
        // unchanged.
        if(this.scannerConnectivityID != null) this.scannerConnectivityID = "STRING_USED";
        if(this.scannerConnectivityType != null) this.scannerConnectivityType = "STRING_USED";
        if(this.scannerPrefix != null) this.scannerPrefix = "STRING_USED";
        if(this.scannerSuffix != null) this.scannerSuffix = "STRING_USED";
        if(this.scannerDataMode != null) this.scannerDataMode = "STRING_USED";
    }

    public void setScannerBeepSound(boolean beep){
        scannerBeepSound = beep;
    }

    public void setScannerCheckDuplicate(boolean dupe){
        scannerCheckDuplicate = dupe;
    }

    public void setScannerConnectivityID(String conid){
        scannerConnectivityID = conid;
    }

    public void setScannerConnectivityType(String contype){
        scannerConnectivityType = contype;
    }

    public void setScannerDataMode(String datamode){
        scannerDataMode = datamode;
    }

    public void setScannerPrefix(String prefix){
        scannerPrefix = prefix;
    }

    public void setScannerSuffix(String suffix){
        scannerSuffix = suffix;
    }

    public void setScannerTimeStamp(boolean stamp){
        scannerTimeStamp = stamp;
    }
}
