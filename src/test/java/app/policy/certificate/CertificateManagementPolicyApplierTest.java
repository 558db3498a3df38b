/*
 * Checks CertificateManagementPolicyApplier as device owner. With the block present, it installs a
 * certificate, blocks user removal, and turns on revocation and OCSP checks for all apps. Once the
 * block is removed, it undoes these. The private-key read permission is covered twice. For an app
 * not yet installed, the key gets no message until the scheduled retry runs after the install and
 * grants it. An empty port gets the configuration rejected. State is read from the certificate
 * policy's recorded map, held in the field policy, and from the keystore listing.
 */
package app.policy.certificate;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ScheduledWork;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import app.config.model.ManagedConfigParser;

@RunWith(RobolectricTestRunner.class)
public class CertificateManagementPolicyApplierTest {
    /**
     * Must match, character for character, the category name under which the applier reports.
     */
    private static final String CATEGORY = "CERTIFICATE_MANAGEMENT_CATEORY";
    private final Context app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> policy = EnterpriseKnoxManager.getInstance(app).getCertificatePolicy().state.values;

    @Before
    public void setUp() {
        // Every test here runs as device owner.
        owner(false);
    }

    /**
     * One configuration letting com.example.mail read the mail-key alias for a host and port, with
     * the read flag on. Only the port varies between tests.
     */
    private static DeviceOwnerPolicy readPrivateKeys(String port) {
        return ManagedConfigParser.getInstance().processBundleToInternalModel(bundle(
                "profileAllowedApps4ReadingPrivateKeysConfigurations", new Bundle[]{bundle("profileAllowedAppsPackageName", "com.example.mail",
                        "profileAllowedAppsHost", "mail.example.com", "profileAllowedAppsPort", port, "profileAllowedAppsAlias", "mail-key")},
                "doPolicies", bundle("doPoliciesIsControlled", true, "doCertificatePolicy", bundle("doCertificatePolicyIsControlled", true,
                        "doCertificatePolicyToReadPrivateKeysbyApps", true)))).getDoPolicy();
    }

    @Test
    public void certificatesRemovalBlockAndRevocationAreAppliedAndRevokedWhenRemoved() {
        // The install key refers to this certificate by its alias, wifi-cert.
        Bundle certificate = bundle("configCertificateAlias", "wifi-cert", "configCertificateData", "AAAA",
                "configCertificateInstallInfo", bundle("configCertificateInstallCertType", "OTHER", "configCertificateInstallCertUsage", "WIFI"));
        DeviceOwnerPolicy on = ManagedConfigParser.getInstance().processBundleToInternalModel(bundle("configCertificates", new Bundle[]{certificate},
                "doPolicies", bundle("doPoliciesIsControlled", true, "doCertificatePolicy", bundle("doCertificatePolicyIsControlled", true,
                        "doCertificatePolicyBlockCertRemoval", true, "doCertificatePolicyInstallCertificate", "wifi-cert",
                        "doCertificatePolicyRevoke", bundle("doCertificatePolicyEnableRevoke", "ALL_APPLICATIONS", "doCertificatePolicyEnableOCSP", true))))).getDoPolicy();
        apply(CertificateManagementPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        List<?> keystore = EnterpriseDeviceManager.getInstance(app).getCertificateProvisioning().getCertificatesFromKeystore(2);
        // Exactly one certificate shows up in the keystore listing read here.
        assertEquals(1, keystore.size());
        assertEquals(false, policy.get("allowUserRemoveCertificates"));
        // The ":*" suffix is the state key for the ALL_APPLICATIONS choice.
        assertEquals(true, policy.get("enableRevocationCheck:*"));
        assertEquals(true, policy.get("enableOcspCheck:*"));
        for (String key : new String[]{"doCertificatePolicyInstallCertificate", "doCertificatePolicyBlockCertRemoval", "doCertificatePolicyRevoke"}) {
            assertEquals(key, true, message(CATEGORY, key).endsWith("applied successfully to Device policies.]"));
        }

        // An empty doPolicies block, with on as the previous policy, turns every key into a
        // removal.
        apply(CertificateManagementPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        assertEquals(0, EnterpriseDeviceManager.getInstance(app).getCertificateProvisioning().getCertificatesFromKeystore(2).size());
        assertEquals(true, policy.get("allowUserRemoveCertificates"));
        assertEquals(false, policy.get("enableRevocationCheck:*"));
    }

    @Test
    public void privateKeysForAnAppNotYetInstalledAreGrantedByTheRetry() throws Exception {
        apply(CertificateManagementPolicyApplier::new, DO_POLICY, readPrivateKeys("443"), new DeviceOwnerPolicy());
        // With the app missing, the key has no message yet; it is left for the retry.
        assertNull(message(CATEGORY, "doCertificatePolicyToReadPrivateKeysbyApps"));
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);

        // Runs the named retry work directly, and the looper is then idled so anything it posts
        // also completes.
        ScheduledWork.run("CERTIFICATE_MANAGEMENT_RETRY");
        ShadowLooper.idleMainLooper();
        // One permission entry is granted once the app exists.
        assertEquals(1, ((List<?>) policy.get("PermissionApplicationPrivateKey")).size());
        assertEquals("[Certificate Policy To Read Private Keysby Apps (device) applied successfully to Device policies.]",
                message(CATEGORY, "doCertificatePolicyToReadPrivateKeysbyApps"));
    }

    @Test
    public void anIncompletePrivateKeyConfigurationIsRejected() {
        apply(CertificateManagementPolicyApplier::new, DO_POLICY, readPrivateKeys(""), new DeviceOwnerPolicy());
        // The rejected configuration grants nothing, and the message carries both the failure and
        // the reason.
        assertEquals(0, ((List<?>) policy.get("PermissionApplicationPrivateKey")).size());
        assertEquals("[Certificate Policy To Read Private Keysby Apps (device) could not be applied to Device policies.]"
                + "[Invalid list of apps allowed to read private keys.]", message(CATEGORY, "doCertificatePolicyToReadPrivateKeysbyApps"));
    }
}
