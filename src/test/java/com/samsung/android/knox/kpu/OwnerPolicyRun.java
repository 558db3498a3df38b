package com.samsung.android.knox.kpu;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserManager;

import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.Supplier;

import app.common.DeviceInfo;
import app.config.model.ManagedConfigParser;
import app.kpu.policy.BasePolicyApplier;
import kpu.agent.policy.apply.PolicyManager;

/**
 * Test support: builds managed configurations, parses them with ManagedConfigParser as the flow does, and runs one
 * applier the way PolicyManager runs each of its appliers.
 */
public final class OwnerPolicyRun {
    private OwnerPolicyRun() {
    }

    /** Makes the app's admin the device owner, or the profile owner of a managed profile, and re-reads DeviceInfo. */
    public static void owner(boolean profile) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, KPUAdminReceiver.class);
        if (profile) {
            shadowOf(app.getSystemService(UserManager.class)).setManagedProfile(true);
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
        } else {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        }
        DeviceInfo.getInstance().init(app);
    }

    /** A Bundle from key/value pairs (Boolean, String, Integer, String[], Bundle, Bundle[]). */
    public static Bundle bundle(Object... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof Boolean) b.putBoolean(key, (Boolean) value);
            else if (value instanceof String) b.putString(key, (String) value);
            else if (value instanceof Integer) b.putInt(key, (Integer) value);
            else if (value instanceof String[]) b.putStringArray(key, (String[]) value);
            else if (value instanceof Bundle) b.putBundle(key, (Bundle) value);
            else b.putParcelableArray(key, (Parcelable[]) value);
        }
        return b;
    }

    /** Parses a configuration holding "doPolicies" or "poPolicies" (enabled) with the given entries. */
    public static KPUConfigurations parse(String policiesKey, Object... entries) {
        Bundle policies = bundle(entries);
        policies.putBoolean(policiesKey + "IsControlled", true);
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle(policiesKey, policies));
    }

    /** setPolicyTargetMode, onResult(new, old) and, when it has changes, onFinish, as PolicyManager does. */
    public static void apply(Supplier<? extends BasePolicyApplier> applier, KPUConstants.POLICY_TARGET_MODE mode,
                             Object newPolicy, Object oldPolicy) {
        BasePolicyApplier a = applier.get();
        a.setPolicyTargetMode(mode);
        a.onResult(newPolicy, oldPolicy);
        PolicyManager.getInstance().applyChangedPolicies(Collections.singletonList(a));
    }

    /** The report message the applier saved for the key, or null (also before any report is saved). */
    public static String message(String category, String key) {
        Report saved = ReportManager.getInstance().getReport();
        CategoryReport report = saved == null ? null : saved.getCategoryMap().get(category);
        return report == null || report.getKeyReport(key) == null ? null : report.getKeyReport(key).getMessage();
    }
}
