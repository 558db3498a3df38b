/*
 * Tests the UCM applier, which puts a credential storage plugin under management, sets its auth
 * type and whitelist, and releases it when the policy is removed. setUp parses one configuration
 * with a plugin entry named vault and a device policy that enables that plugin by name. The
 * recorded values are keyed by package/name. The second test covers the deferred path: a plugin
 * missing at apply time is applied after the package-added broadcast, an agent refresh and the
 * refresh-done broadcast, in that order.
 */
package app.kpu.ucm.apply;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.ucm.configurator.CredentialStorage;
import com.samsung.android.knox.ucm.core.UniversalCredentialUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import app.config.model.ManagedConfigParser;
import app.kpu.storage.KpuPreferences;
import net.beldelix.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class UcmPolicyApplierTest {
    private static final String CATEGORY = "UCM_CATEGORY";
    private static final String VAULT = "com.example.vault";
    /**
     * The shared success line for the plugin key is expected both after a direct apply and after
     * the deferred apply.
     */
    private static final String APPLIED = "[UCM Policy Plugin (device) applied successfully to Device policies.]";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> device = UcmPolicyUtils.ucmManager.state.values;
    /**
     * Rebuilt before each test. It holds the UCM plugin list as well as doPolicies, so the whole
     * configuration can be stored as the current policy, not only its DO part.
     */
    private KPUConfigurations config;

    @Before
    public void setUp() {
        owner(false);
        // doUcmPolicyPluginConfigName vault links the device policy to the plugin entry whose
        // configUcmPluginName is vault.
        config = ManagedConfigParser.getInstance().processBundleToInternalModel(bundle("configUcmPlugins",
                new Bundle[]{bundle("configUcmPluginName", "vault", "configUcmPluginPackage", VAULT,
                        "configUcmPluginLockedAccess", bundle("configUcmPluginAuthType", true),
                        "configUcmPluginAccessControls", bundle("configUcmPluginAccessType", "SELECTED_APPS", "configUcmPluginWhitelistedApps", "com.example.mail"))},
                "doPolicies", bundle("doPoliciesIsControlled", true, "doUcmPolicy", bundle("doUcmPolicyIsControlled", true,
                        "doUcmPolicyPlugin", bundle("doUcmPolicyPluginEnabled", true, "doUcmPolicyPluginConfigName", "vault")))));
    }

    /**
     * Adds the storage to the UCM manager's available list. Without this, the applier reports that
     * the package is not installed.
     */
    private void installPlugin() {
        CredentialStorage storage = new CredentialStorage();
        storage.name = "vault";
        storage.packageName = VAULT;
        UcmPolicyUtils.ucmManager.availableStorages.add(storage);
    }

    @Test
    public void thePluginStorageIsManagedAndConfiguredThenReleasedWhenRemoved() {
        installPlugin();
        apply(UcmPolicyApplier::new, DO_POLICY, config.getDoPolicy(), new DeviceOwnerPolicy());
        assertEquals(true, device.get("manageCredentialStorage:" + VAULT + "/vault"));
        assertEquals(100, device.get("setAuthType:" + VAULT + "/vault"));
        // SELECTED_APPS with one listed package gives a whitelist whose first AppIdentity is that
        // package.
        assertEquals("com.example.mail", ((List<AppIdentity>) device.get("WhiteList:" + VAULT + "/vault")).get(0).getPackageName());
        assertEquals(APPLIED, message(CATEGORY, "doUcmPolicyPlugin"));

        // With the config's DO policy as the previous policy and an empty new one, the applier
        // releases the storage, so the managed flag becomes false.
        apply(UcmPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), config.getDoPolicy());
        assertEquals(false, device.get("manageCredentialStorage:" + VAULT + "/vault"));
    }

    @Test
    public void aPluginNotYetInstalledIsAppliedOnceInstalledAndTheAgentRefreshed() {
        // Stores the whole configuration as the current policy before the failing apply, so there
        // is a stored policy to re-apply once the package arrives.
        KpuPreferences.getInstance().setCurrentPolicy(JsonUtils.GSON.toJson(config));
        apply(UcmPolicyApplier::new, DO_POLICY, config.getDoPolicy(), new DeviceOwnerPolicy());
        assertEquals("[UCM Policy Plugin (device) could not be applied to Device policies.]"
                + "[[Failed to find a credential storage, package:" + VAULT + " not installed]]", message(CATEGORY, "doUcmPolicyPlugin"));

        // The failed apply queued a service start. The test builds that same intent into a running
        // KPUAppListenerService, so its receivers and handler thread are live.
        KPUAppListenerService service = Robolectric.buildService(KPUAppListenerService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = VAULT;
        // The package manager and the UCM storage list must both show the plugin before the
        // package-added broadcast is sent.
        shadowOf(app.getPackageManager()).installPackage(plugin);
        installPlugin();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + VAULT)));
        ShadowLooper.idleMainLooper();
        // The service does its work on its own handler thread, so that looper is idled after the
        // main looper.
        shadowOf(service.mHandlerThread.getLooper()).idle();
        // At this point only an agent refresh has been requested; the storage stays unmanaged
        // until the refresh-done broadcast.
        assertEquals(1, UniversalCredentialUtil.getInstance().refreshRequests);
        assertNull(device.get("manageCredentialStorage:" + VAULT + "/vault"));

        // The refresh-done broadcast leads to the actual re-apply, which the asserts below check.
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.UCM_REFRESH_AGENT_DONE"));
        ShadowLooper.idleMainLooper();
        shadowOf(service.mHandlerThread.getLooper()).idle();
        assertEquals(true, device.get("manageCredentialStorage:" + VAULT + "/vault"));
        assertEquals(APPLIED, message(CATEGORY, "doUcmPolicyPlugin"));
    }
}
