// Stand-in for androidx.enterprise:enterprise-feedback's KeyedAppStatesReporter: instead of sending
// the states to the device's EMM app it records every state given in the public list sentStates and
// answers STATUS_SUCCESS.
package androidx.enterprise.feedback;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KeyedAppStatesReporter {
    public static final List<KeyedAppState> sentStates = new ArrayList<>();

    public static KeyedAppStatesReporter create(Context context) {
        return new KeyedAppStatesReporter();
    }

    public void setStatesImmediate(Collection<KeyedAppState> states, KeyedAppStatesCallback callback) {
        sentStates.addAll(states);
        if (callback != null) {
            callback.onResult(KeyedAppStatesCallback.STATUS_SUCCESS, null);
        }
    }
}
