/*
 * Carries a string key and a Bundle through a Parcel. writeToParcel writes the key first and then
 * the bundle, and CREATOR rebuilds the object through the private Parcel constructor, which reads
 * them back in that same order.
 */
package app.config.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BundleParcelable implements Parcelable {
    public volatile String key;
    public volatile Bundle extras;

    private BundleParcelable(Parcel in) {
        this.key = in.readString();
        // The bundle is read with this class's class loader so that Parcelable values stored
        // inside it can be resolved when unmarshalled.
        this.extras = in.readBundle(BundleParcelable.class.getClassLoader());
    }

    /**
     * The package name argument becomes the key.
     */
    public BundleParcelable(Bundle extras, String packageName) {
        this.key = packageName;
        this.extras = extras;
    }

    public static final Creator<BundleParcelable> CREATOR = new Creator<BundleParcelable>() {
        @Override
        public BundleParcelable createFromParcel(Parcel in) {
            return new BundleParcelable(in);
        }

        @Override
        public BundleParcelable[] newArray(int size) {
            return new BundleParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeBundle(extras);
    }
}
