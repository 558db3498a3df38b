// Stand-in for the device SDK's AppIdentity: a package name and an optional signature.
package com.samsung.android.knox;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AppIdentity implements Parcelable {
    private String packageName;
    private String signature;

    public AppIdentity() {
    }

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes both fields, but there is no CREATOR to read them back from a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(signature);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppIdentity && Objects.equals(packageName, ((AppIdentity) o).packageName)
                && Objects.equals(signature, ((AppIdentity) o).signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, signature);
    }
}
