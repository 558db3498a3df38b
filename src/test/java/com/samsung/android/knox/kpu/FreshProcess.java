/*
 * Resets static state between tests through Robolectric's lifecycle plugin hook. For each class in
 * the first list it sets to null every static field that is not final, not primitive, not a map
 * and not a collection. For each class in the second list it empties the value of every static
 * field in place, which for other objects means their own map, collection or device-state fields.
 * It then sets the enterprise API level back to 36, which the key-mapping test lowers.
 */
package com.samsung.android.knox.kpu;

import com.samsung.android.knox.DeviceState;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Each test starts as a freshly started process would: before Robolectric creates the Application, the app's
 * singletons, WorkManager's and the device stand-in's state from an earlier test are dropped.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    /**
     * Classes are looked up by name through reflection, so a class that cannot be found makes
     * setup throw IllegalStateException.
     */
    private static final String[] SINGLETON_HOLDERS = {
            "androidx.work.impl.WorkManagerImpl",
            "app.common.DeviceInfo", "app.common.KpuWorkHandler", "app.common.PushThrottle",
            "app.kpu.storage.KpuPreferences", "app.config.model.KpuConfigManager",
            "app.config.model.ManagedConfigParser", "kpu.ui.UiManager", "kpu.agent.policy.apply.PolicyManager",
            "app.license.activation.LicenseManager", "com.samsung.android.knox.kpu.agent.report.ReportManager",
            "app.policy.util.PolicyUtils", "app.profile.parser.ProfileParserUtils",
            "kpu.agent.policy.mdm.npa.NpaPolicyApplier", "app.policy.certificate.CertificateManagementPolicyApplier",
            "app.policy.nfc.NfcPolicyMdmUtils",
            "com.samsung.android.knox.EnterpriseDeviceManager", "com.samsung.android.knox.EnterpriseKnoxManager",
            "com.samsung.android.knox.ucm.core.UniversalCredentialUtil",
            "com.samsung.android.knox.ex.peripheral.PeripheralManager",
            "com.samsung.android.knox.appconfig.ApplicationRestrictionsManager",
            "com.samsung.android.knox.custom.CustomDeviceManager",
            "com.samsung.android.knox.license.KnoxEnterpriseLicenseManager",
            "com.samsung.android.knox.ddar.DualDARPolicy",
    };
    /**
     * Holders of recorded device state: their static values are emptied, not replaced, so any
     * reference to them that other code keeps still points at the same, now empty, object.
     */
    private static final String[] DEVICE_STATE_HOLDERS = {
            "android.os.SemSystemProperties", "androidx.enterprise.feedback.KeyedAppStatesReporter",
            "com.samsung.android.knox.SemPersonaManager", "com.samsung.android.knox.container.KnoxContainerManager",
            "com.samsung.android.feature.SemFloatingFeature", "com.samsung.android.feature.SemCscFeature",
            "com.samsung.android.bio.iris.SemIrisManager", "com.samsung.android.knox.ucm.configurator.UniversalCredentialManager",
    };

    @Override
    public void onSetupApplicationState() {
        try {
            for (String name : SINGLETON_HOLDERS) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // A final field cannot be set and a primitive cannot hold null; maps and
                    // collections in these classes are left as they are.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                            && !Map.class.isAssignableFrom(field.getType())
                            && !Collection.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        // The receiver is null because the field is static.
                        field.set(null, null);
                    }
                }
            }
            for (String name : DEVICE_STATE_HOLDERS) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    // Every static field is visited, final ones included, because clearing changes
                    // the value and never assigns the field.
                    if (Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        clear(field.get(null));
                    }
                }
            }
            // The default level for every test; the key-mapping test sets 33 for its own run.
            com.samsung.android.knox.EnterpriseDeviceManager.apiLevel = 36;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Empties value in place: a map or collection directly, a DeviceState through its values map,
     * and any other non-null object through its instance fields of those three types, so the
     * recursion goes only one level deep; null is ignored.
     */
    private static void clear(Object value) throws IllegalAccessException {
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        } else if (value instanceof DeviceState) {
            ((DeviceState) value).values.clear();
        } else if (value != null) {
            // Only fields declared on the object's own class are visited; inherited fields are
            // not.
            for (Field field : value.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && (Map.class.isAssignableFrom(field.getType())
                        || Collection.class.isAssignableFrom(field.getType()) || field.getType() == DeviceState.class)) {
                    field.setAccessible(true);
                    clear(field.get(value));
                }
            }
        }
    }
}
