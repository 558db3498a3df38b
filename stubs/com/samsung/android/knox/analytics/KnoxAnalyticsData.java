// Stand-in for the device SDK's KnoxAnalyticsData: one analytics event (feature, version, event name)
// with its properties, written to a Parcel for the analytics service.
package com.samsung.android.knox.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KnoxAnalyticsData implements Parcelable {
    private final String feature;
    private final int version;
    private final String event;
    private final Bundle properties = new Bundle();

    public KnoxAnalyticsData(String feature, int version, String event) {
        this.feature = feature;
        this.version = version;
        this.event = event;
    }

    public void setProperty(String key, String value) {
        properties.putString(key, value);
    }

    public void setProperty(String key, int value) {
        properties.putInt(key, value);
    }

    public void setProperty(String key, long value) {
        properties.putLong(key, value);
    }

    public void setPackageNameProperty(int pid) {
        properties.putInt("pN", pid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(feature);
        dest.writeInt(version);
        dest.writeString(event);
        dest.writeBundle(properties);
    }

    @Override
    public String toString() {
        return "KnoxAnalyticsData{feature=" + feature + ", version=" + version + ", event=" + event
                + ", properties=" + properties + "}";
    }
}
