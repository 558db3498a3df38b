// Stand-in for androidx.enterprise:enterprise-feedback's KeyedAppState (no registry serves that
// library): one keyed app state (key, severity, message, data) built with KeyedAppStateBuilder.
package androidx.enterprise.feedback;

/**
 * Unlike the library's build(), which rejects a missing key or an over-long message or data, this
 * stub builds any state without checks.
 */
public class KeyedAppState {
    public static final int SEVERITY_INFO = 1;
    public static final int SEVERITY_ERROR = 2;

    private final String key;
    private final int severity;
    private final String message;
    private final String data;

    private KeyedAppState(KeyedAppStateBuilder builder) {
        key = builder.key;
        severity = builder.severity;
        message = builder.message;
        data = builder.data;
    }

    public static KeyedAppStateBuilder builder() {
        return new KeyedAppStateBuilder();
    }

    public String getKey() {
        return key;
    }

    public int getSeverity() {
        return severity;
    }

    public static class KeyedAppStateBuilder {
        private String key;
        private int severity = SEVERITY_INFO;
        private String message;
        private String data;

        public KeyedAppStateBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public KeyedAppStateBuilder setSeverity(int severity) {
            this.severity = severity;
            return this;
        }

        public KeyedAppStateBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public KeyedAppStateBuilder setData(String data) {
            this.data = data;
            return this;
        }

        public KeyedAppState build() {
            return new KeyedAppState(this);
        }
    }
}
