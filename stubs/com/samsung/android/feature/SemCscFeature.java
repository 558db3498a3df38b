// Stand-in for the device firmware's SemCscFeature: the carrier (CSC) features, kept in the public
// map values (unset: "").
package com.samsung.android.feature;

import java.util.HashMap;
import java.util.Map;

public class SemCscFeature {
    private static final SemCscFeature instance = new SemCscFeature();

    public final Map<String, String> values = new HashMap<>();

    public static SemCscFeature getInstance() {
        return instance;
    }

    public String getString(String key) {
        return values.getOrDefault(key, "");
    }
}
