/*
 * Holds a lazily created, process-wide KpuConfigManager with fields for the current and saved KPU
 * configurations, an owner string, a BroadcastReceiver, and active and pending BundleParcelable
 * state. getInstance creates the single instance under a shared static lock. The shown accessors
 * only read fields, and an unset owner is returned as an empty string.
 */
package app.config.model;

import android.content.BroadcastReceiver;
import android.os.Bundle;

import app.common.AppLog;

import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;

public class KpuConfigManager {
    public static final Object lock = new Object();
    public static KpuConfigManager instance;
    public BroadcastReceiver receiver = new ManagedConfigReceiver();
    public KPUConfigurations currentConfig;
    public KPUConfigurations savedConfig;
    public String owner;

    public volatile BundleParcelable activeParcel;
    public volatile BundleParcelable pendingParcel;
    public volatile String pendingKey;
    public Bundle pendingExtras;

    public static KpuConfigManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new KpuConfigManager();
            }
        }
        // The instance is only assigned inside the lock and is never reset here, so reading it
        // after leaving the block returns the created object.
        return instance;
    }

    public String getOwner() {
        String owner = this.owner;
        return owner == null ? "" : owner;
    }

    public KPUConfigurations getKpuConfig() {
        AppLog.info("ManagedConfigManager", "@getKpuConfig");
        // Returns the field itself rather than a copy, so callers share the same configuration
        // object.
        return currentConfig;
    }

}
