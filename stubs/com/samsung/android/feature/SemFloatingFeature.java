// Stand-in for the device firmware's SemFloatingFeature: the device's feature flags, kept in the
// public map values (unset: false / "").
package com.samsung.android.feature;

import java.util.HashMap;
import java.util.Map;

public class SemFloatingFeature {
    private static final SemFloatingFeature instance = new SemFloatingFeature();

    public final Map<String, Object> values = new HashMap<>();

    public static SemFloatingFeature getInstance() {
        return instance;
    }

    public boolean getBoolean(String key) {
        return (Boolean) values.getOrDefault(key, false);
    }

    public String getString(String key) {
        return (String) values.getOrDefault(key, "");
    }
}
