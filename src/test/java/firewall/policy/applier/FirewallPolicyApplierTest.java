/*
 * Runs the firewall applier with rules, domain filters and a static proxy all set in one
 * device-owner configuration, and then with an empty configuration to revoke them. A second test
 * checks a profile-owner run in the work profile. Results are read from the firewall and global
 * proxy state held by EnterpriseDeviceManager, and from FIREWALL_CATEGORY report messages built
 * from each key's title. The profileFirewall and configStaticProxy bundles sit beside doPolicies
 * or poPolicies at the top level, not inside them.
 */
package firewall.policy.applier;

import static com.samsung.android.knox.kpu.OwnerPolicyRun.apply;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.bundle;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.message;
import static com.samsung.android.knox.kpu.OwnerPolicyRun.owner;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
import static com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.config.model.ManagedConfigParser;

@RunWith(RobolectricTestRunner.class)
public class FirewallPolicyApplierTest {
    private static final String CATEGORY = "FIREWALL_CATEGORY";
    /**
     * One deny rule for port 443, shared by both tests. The device test copies it before adding
     * filters, so this constant stays unchanged.
     */
    private static final Bundle DENY_RULES = bundle("profileFirewallDenyRules", new Bundle[]{bundle(
            "profileFirewallDenyRuleIp", "blocked.example", "profileFirewallDenyRulePort", "443")});
    private EnterpriseDeviceManager device;

    @Before
    public void setUp() {
        // Device-owner mode by default; the profile test switches to profile-owner mode itself.
        owner(false);
        device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the expected success text from the key's title, so the test follows any change to
     * titles.
     */
    private static String success(String key, String scope) {
        return "[" + ReportManager.getInstance().getTitleForApiKey(key) + " applied successfully to " + scope + " policies.]";
    }

    /**
     * Size of the named list in the firewall state. A list that was never created makes this throw
     * instead of returning 0.
     */
    private int count(String list) {
        return ((List<?>) device.getFirewall().state.values.get(list)).size();
    }

    @Test
    public void rulesDomainFiltersAndStaticProxyApplyAndAreRevokedWhenRemoved() {
        Bundle firewall = new Bundle(DENY_RULES);
        // Priority true is expected to turn on domain filtering on iptables, which is checked
        // after the apply.
        firewall.putBoolean("profileFirewallDomainFilterPriority", true);
        // Two filters: a blocked domain for all applications, and an allowed domain limited to two
        // comma-separated packages.
        firewall.putParcelableArray("profileFirewallDomainFilters", new Bundle[]{bundle("profileFirewallDomainsBlocked",
                "ads.example", "profileFirewallDomainScope", "ALL_APPLICATIONS"), bundle("profileFirewallDomainsAllowed",
                "mail.example", "profileFirewallDomainScope", "SELECTED_APPLICATIONS", "profileFirewallDomainApplications",
                "com.acme.mail,com.acme.chat")});
        DeviceOwnerPolicy on = ManagedConfigParser.getInstance().processBundleToInternalModel(bundle("doPolicies", bundle(
                "doPoliciesIsControlled", true, "doFirewallPolicy", bundle("doFirewallIsControlled", true, "doFirewallProxy", "STATIC")),
                "profileFirewall", firewall, "configStaticProxy", bundle("configStaticProxyServer", "proxy.example",
                        "configStaticProxyPort", "8080"))).getDoPolicy();
        // Each of these keys must report success both when applied and when revoked.
        String[] keys = {"profileFirewallDomainFilters", "profileFirewallDomainFilterPriority", "configStaticProxy", "doFirewallPolicy"};
        Map<String, Object> firewallState = device.getFirewall().state.values;

        apply(FirewallPolicyApplier::new, DO_POLICY, on, new DeviceOwnerPolicy());
        assertEquals(1, count("Rules"));
        // One rule for all applications and one for each selected package.
        assertEquals(3, count("DomainFilterRules"));
        assertEquals(true, firewallState.get("enableDomainFilterOnIptables"));
        assertNotNull(device.getGlobalProxy().state.values.get("setGlobalProxy"));
        for (String key : keys) {
            assertEquals(success(key, "Device"), message(CATEGORY, key));
        }

        // The new policy is empty and the previous one is the applied policy, so everything is
        // removed and the counts drop to 0. Each key still reports success, because a revocation
        // is reported the same way as an apply.
        apply(FirewallPolicyApplier::new, DO_POLICY, new DeviceOwnerPolicy(), on);
        assertEquals(0, count("Rules"));
        assertEquals(0, count("DomainFilterRules"));
        assertEquals(false, firewallState.get("enableDomainFilterOnIptables"));
        assertNull(device.getGlobalProxy().state.values.get("setGlobalProxy"));
        for (String key : keys) {
            assertEquals(success(key, "Device"), message(CATEGORY, key));
        }
    }

    @Test
    public void profileOwnerRulesApplyInTheWorkProfile() {
        owner(true);
        apply(FirewallPolicyApplier::new, PO_POLICY, ManagedConfigParser.getInstance().processBundleToInternalModel(bundle("poPolicies",
                bundle("poPoliciesIsControlled", true, "poFirewallPolicy", bundle("poFirewallIsControlled", true)),
                "profileFirewall", DENY_RULES)).getPoPolicy(), new ProfileOwnerPolicy());
        // A single deny rule is expected from the profile-owner run, just as in the device-owner
        // run.
        assertEquals(1, count("Rules"));
        assertEquals(success("poFirewallPolicy", "Profile"), message(CATEGORY, "poFirewallPolicy"));
    }
}
