/*
 * Pairs an audio stream type with a volume level string as an immutable value, created only
 * through the nested Builder. Each stream constant carries a numeric stream identifier and yields
 * a display label from it. Equality compares both fields; hashing mixes the level's string hash
 * with the stream constant's ordinal.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

import android.text.TextUtils;

import java.util.Objects;

/**
 * This class represents a generic model of the Audio Volume configuration, as per the KPU generic model.
 */
public class AudioVolume {
    // to define Audio Stream type
    public enum AUDIO_STREAM_TYPE {
        /**
         * Declaration order differs from the identifiers, and hashCode uses the order: RINGER has
         * ordinal 0 but identifier 2. Reordering the constants changes every hash.
         */
        RINGER(2), VOICE_CALL(0), SYSTEM_SOUND(1), MEDIA(3), NOTIFICATIONS(5), NA(AUDIO_VOLUME_NA);

        public int streamType;

        private AUDIO_STREAM_TYPE(int value) {
            this.streamType = value;
        }

        public int getValue() {
            return this.streamType;
        }

        public String getInputValue() {
            // The label is chosen by the numeric identifier, not by the constant. MEDIA carries 3
            // and gets "Media Playback", and NA matches no case, so it gets the empty string.
            switch (streamType) {
            case 0:
                return "Voice Call";
            case 1:
                return "System Sounds";
            case 2:
                return "Ringer";
            case 3:
                return "Media Playback";
            case 5:
                return "Notifications";
            default:
                return "";
            }
        }
    }

    public static int AUDIO_VOLUME_SKIP = 1;
    private static int AUDIO_VOLUME_NA = -1;

    public final String mVolumeLevel;
    public final AUDIO_STREAM_TYPE mStreamType;

    private AudioVolume(Builder builder) {
        mStreamType = builder.mStreamType;
        mVolumeLevel = builder.mVolumeLevel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AudioVolume)) {
            return false;
        }

        AudioVolume other = (AudioVolume) obj;
        if (!Objects.equals(other.mVolumeLevel, mVolumeLevel)) {
            return false;
        }

        // Comparing by identity is enough, since each enum constant is a single instance.
        if (other.mStreamType != mStreamType) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (TextUtils.isEmpty(mVolumeLevel) ? 0 : mVolumeLevel.hashCode());
        // Unlike the level, the stream type is not null-checked, so an instance built without a
        // stream type throws NullPointerException here.
        result = prime * result + (mStreamType.ordinal());
        return result;
    }

    public static class Builder {
        private String mVolumeLevel;
        private AUDIO_STREAM_TYPE mStreamType;

        /**
         * Both fields are set in one call. If build is called without it, both fields are null.
         */
        public Builder audioVolumeInfo(AUDIO_STREAM_TYPE mStreamType, String mVolumeLevel) {
            this.mStreamType = mStreamType;
            this.mVolumeLevel = mVolumeLevel;
            return this;
        }

        public AudioVolume build() {
            return new AudioVolume(this);
        }
    }

}
