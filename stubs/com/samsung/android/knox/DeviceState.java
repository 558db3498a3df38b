// Not a device SDK type: the in-memory store the device SDK stand-ins share. A stand-in object keeps
// what its setters were given in its own DeviceState, keyed by the setter's name (plus ":" and the
// item for per-item settings); lists are kept under the list's name. Tests read `values` directly.
// sendLater answers the app the way the device does: a broadcast to the app's own package, sent
// after the current call returns. jsonString reads a nested string of a JSON profile (null if absent).
package com.samsung.android.knox;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class DeviceState {
    public static String jsonString(String json, String... path) {
        try {
            JSONObject object = new JSONObject(json);
            for (int i = 0; i < path.length - 1; i++) {
                object = object.getJSONObject(path[i]);
            }
            return object.getString(path[path.length - 1]);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static void sendLater(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }

    public final Map<String, Object> values = new HashMap<>();

    public boolean put(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public int putCode(String key, Object value) {
        values.put(key, value);
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        return values.containsKey(key) ? (T) values.get(key) : def;
    }

    @SuppressWarnings("unchecked")
    public <T> T object(String key, Supplier<T> create) {
        return (T) values.computeIfAbsent(key, k -> create.get());
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> list(String key) {
        return (List<T>) values.computeIfAbsent(key, k -> new ArrayList<>());
    }

    public <T> List<T> copy(String key) {
        return new ArrayList<>(this.<T>list(key));
    }

    public boolean add(String key, Object item) {
        List<Object> list = list(key);
        if (!list.contains(item)) {
            list.add(item);
        }
        return true;
    }

    public boolean addAll(String key, Collection<?> items) {
        if (items == null) {
            return false;
        }
        for (Object item : items) {
            add(key, item);
        }
        return true;
    }

    public boolean remove(String key, Object item) {
        list(key).remove(item);
        return true;
    }

    public boolean removeAll(String key, Collection<?> items) {
        if (items == null) {
            return false;
        }
        list(key).removeAll(items);
        return true;
    }

    public boolean clear(String key) {
        list(key).clear();
        return true;
    }
}
