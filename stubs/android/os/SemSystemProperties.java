// Stand-in for the device firmware's SemSystemProperties: the system properties are kept in the
// public map values; unset properties give the caller's default ("" when none is given).
package android.os;

import java.util.HashMap;
import java.util.Map;

public final class SemSystemProperties {
    public static final Map<String, String> values = new HashMap<>();

    private SemSystemProperties() {
    }

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        String value = values.get(key);
        return value == null || value.isEmpty() ? def : value;
    }

    public static boolean getBoolean(String key, boolean def) {
        switch (get(key)) {
            case "1": case "y": case "yes": case "on": case "true":
                return true;
            case "0": case "n": case "no": case "off": case "false":
                return false;
            default:
                return def;
        }
    }
}
