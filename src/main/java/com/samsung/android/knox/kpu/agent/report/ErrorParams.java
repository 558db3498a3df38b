/*
 * Carries one policy error, made up of a key, description, numeric code and extra message. The
 * Builder creates it and the Parcelable methods copy it across a Parcel; fields are final once
 * built.
 */
package com.samsung.android.knox.kpu.agent.report;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorParams implements Parcelable {

    public static final Creator<ErrorParams> CREATOR = new Creator<ErrorParams>() {
        @Override
        public ErrorParams createFromParcel(Parcel source) {
            return new ErrorParams(source);
        }

        @Override
        public ErrorParams[] newArray(int size) {
            return new ErrorParams[size];
        }
    };

    public final String mKey;
    public final String mDescription;
    public final int mCode;
    public final String mExtraMessage;

    private ErrorParams(final Builder b) {
        mKey = b.mKey;
        mDescription = b.mDescription;
        mCode = b.mCode;
        mExtraMessage = b.mExtraMessage;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them (key, description, code, extra
     * message); changing one order without the other would put values into the wrong fields.
     */
    private ErrorParams(final Parcel source) {
        mKey = source.readString();
        mDescription = source.readString();
        mCode = source.readInt();
        mExtraMessage = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mDescription);
        dest.writeInt(mCode);
        dest.writeString(mExtraMessage);
    }

    public static class Builder {

        /**
         * The code stays 0 unless code() is called, and unset strings stay null.
         */
        private int mCode;
        private String mKey;
        private String mDescription;
        private String mExtraMessage;

        /**
         * Both constructors require the policy key; the description can be given here or later
         * through description().
         */
        public Builder(String policyKey) {
            mKey = policyKey;
        }

        public Builder(String key, String description) {
            mKey = key;
            mDescription = description;
        }

        public ErrorParams build() {
            return new ErrorParams(this);
        }

        public Builder code(int code) {
            mCode = code;
            return this;
        }

        public Builder description(String description) {
            mDescription = description;
            return this;
        }

        public Builder extraMessage(String extraMessage) {
            mExtraMessage = extraMessage;
            return this;
        }
    }

}
