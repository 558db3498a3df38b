/*
 * Robolectric tests of ManagedConfigParser: a well-formed managed configuration becomes a
 * KPUConfigurations model and stores its profile name in preferences, while a faulty one makes the
 * parse return null and leave an error code in lastError. The two helpers build the nested bundles
 * the parser reads: configuration wraps a doPolicies bundle with a schema version and a fixed
 * profile name, and doPolicies builds a controlled doPolicies bundle with one extra boolean. The
 * parser is a shared singleton, so lastError only describes the latest call, and each check of it
 * comes right after the call it belongs to.
 */
package app.config.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import app.kpu.storage.KpuPreferences;

import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagedConfigParserTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ManagedConfigParser parser = ManagedConfigParser.getInstance();

    /**
     * Every call uses the same profile name, which the first test reads back from preferences.
     */
    private static Bundle configuration(String schemaVersion, Bundle doPolicies) {
        Bundle bundle = new Bundle();
        bundle.putString("schemaVersion", schemaVersion);
        bundle.putString("profileName", "Field devices");
        bundle.putBundle("doPolicies", doPolicies);
        return bundle;
    }

    /**
     * doPoliciesIsControlled is always set true, so passing that same key, as the schema-version
     * case does, just sets the flag again and gives a body with nothing else in it.
     */
    private static Bundle doPolicies(String key, boolean value) {
        Bundle policies = new Bundle();
        policies.putBoolean("doPoliciesIsControlled", true);
        policies.putBoolean(key, value);
        return policies;
    }

    @Test
    public void aGoodConfigurationBecomesTheModel() {
        // The NFC values sit three levels deep, doPolicies holding doDevControls holding
        // doDevControlsNfc; only the outer and innermost levels carry an IsControlled flag.
        Bundle nfc = new Bundle();
        nfc.putBoolean("doDevControlsNfcIsControlled", true);
        nfc.putBoolean("doDevControlsNfcTurnOn", false);
        Bundle devControls = new Bundle();
        devControls.putBundle("doDevControlsNfc", nfc);
        Bundle policies = new Bundle();
        policies.putBoolean("doPoliciesIsControlled", true);
        policies.putBundle("doDevControls", devControls);

        KPUConfigurations model = parser.processBundleToInternalModel(configuration("12.1.0", policies));

        assertNotNull(model);
        assertNull(parser.lastError);
        assertEquals("12.1.0", model.getSchemaVersion());
        assertTrue(model.getDoPolicy().getNfcPolicy().isPolicyEnabled());
        // The false from doDevControlsNfcTurnOn comes through unchanged, while isPolicyEnabled
        // above follows doDevControlsNfcIsControlled.
        assertEquals(false, model.getDoPolicy().getNfcPolicy().getTurnOn());
        // Writing the profile name under PROFILE_NAME_KEY is a side effect of parsing.
        assertEquals("Field devices", KpuPreferences.getInstance().prefs.getString("PROFILE_NAME_KEY", null));
    }

    @Test
    public void errorsStopTheParseWithTheirCodes() {
        // doPolicies without its doPoliciesIsControlled flag gives code 12001, and the description
        // names the missing key through the error_missing_critical_key string.
        Bundle missing = new Bundle();
        missing.putBoolean("doRestrictions", true);
        assertNull(parser.processBundleToInternalModel(configuration("12.1.0", missing)));
        assertEquals(12001, parser.lastError.mCode);
        assertEquals(app.getString(R.string.error_missing_critical_key, "doPoliciesIsControlled"), parser.lastError.mDescription);

        // An unrecognised key inside an otherwise valid doPolicies gives 12003, naming that key.
        assertNull(parser.processBundleToInternalModel(configuration("12.1.0", doPolicies("doPolicyFromTheFuture", true))));
        assertEquals(12003, parser.lastError.mCode);
        assertEquals(app.getString(R.string.unknown_keys_description, "doPolicyFromTheFuture"), parser.lastError.mDescription);

        // Schema version 12.2 with a valid body gives 12002, and the parser also sets the
        // KPU_APPLY_MANAGED_CONFIG_APP_UPDATE preference to true.
        assertNull(parser.processBundleToInternalModel(configuration("12.2", doPolicies("doPoliciesIsControlled", true))));
        assertEquals(12002, parser.lastError.mCode);
        assertTrue(KpuPreferences.getInstance().prefs.getBoolean("KPU_APPLY_MANAGED_CONFIG_APP_UPDATE", false));

        // A null bundle is rejected with 12005 instead of throwing.
        assertNull(parser.processBundleToInternalModel(null));
        assertEquals(12005, parser.lastError.mCode);
    }
}
