/*
 * Checks the client certificate exempt packages policy in device-owner mode. With the SDK level
 * forced to R, valid packages are added to the exempt list and removed again when the policy is
 * dropped, while one invalid name adds nothing. A third test restores the real SDK level and
 * expects the policy to be reported as unsupported.
 */
package policy.clientcertificate;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.parse;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientCertificateManagementPolicyApplierTest {
    private static final String CATEGORY = "CLIENT_CERTIFICATE_MANAGEMENT_CATEGORY";
    /**
     * The real SDK_INT is kept so that tearDown can restore it after setUp overwrites the static
     * field.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    /**
     * Live ExemptList of the client certificate manager, read after each apply.
     */
    private final List<String> exempt = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication())
            .getClientCertificateManagerPolicy().state.list("ExemptList");

    @Before
    public void setUp() {
        owner(false);
        // Forces the SDK level to R, which the applier accepts.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static DeviceOwnerPolicy exemptPackages(String packages) {
        return parse("doPolicies", "doClientCertificatePolicy", bundle("doClientCertificatePolicyIsControlled", true,
                "doClientCertificatePolicyExemptPackages", packages)).getDoPolicy();
    }

    @Test
    public void exemptPackagesAreAddedAndRemovedWhenDropped() {
        DeviceOwnerPolicy on = exemptPackages("com.example.mail,com.example.chat");
        apply(ClientCertificateManagementPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        // Both packages are added in their given order, and the message gives the count.
        assertEquals(List.of("com.example.mail", "com.example.chat"), exempt);
        assertEquals("[Client Certificate Policy Exempt Packages (device) applied successfully to Device policies.]"
                + "[2 apps added to the client certificate exempt list.]", message(CATEGORY, "doClientCertificatePolicyExemptPackages"));

        apply(ClientCertificateManagementPolicyApplier::new, DO_POLICY, parse("doPolicies").getDoPolicy(), on);
        // Diffing a policy without the key against on empties the list again.
        assertEquals(0, exempt.size());
    }

    @Test
    public void anInvalidPackageNameAddsNothing() {
        // One invalid name makes the whole list fail, so even com.example.mail is not added.
        apply(ClientCertificateManagementPolicyApplier::new, DO_POLICY, exemptPackages("com.example.mail,not valid"), new DeviceOwnerPolicy());
        assertEquals(0, exempt.size());
        assertEquals("[Invalid package name.][15003][Invalid package names: not valid]",
                message(CATEGORY, "doClientCertificatePolicyExemptPackages"));
    }

    @Test
    public void fromAndroidSThePolicyIsReportedAsNotSupported() {
        // Restores the runner's own SDK level, which this test requires the applier to treat as
        // unsupported.
        tearDown();
        apply(ClientCertificateManagementPolicyApplier::new, DO_POLICY, exemptPackages("com.example.mail"), new DeviceOwnerPolicy());
        assertEquals(0, exempt.size());
        // The refusal is reported under the parent key doClientCertificatePolicy with code 14001,
        // not under the packages key.
        assertEquals("[Client Certificate Policy (device) is not supported by the SDK version of this device.][14001]",
                message(CATEGORY, "doClientCertificatePolicy"));
    }
}
