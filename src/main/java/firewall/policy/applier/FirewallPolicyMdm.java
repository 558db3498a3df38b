/*
 * Holds the Knox Firewall and GlobalProxy objects for a policy target mode and applies a global
 * proxy. resultNames maps firewall result enums to readable names.
 */
package firewall.policy.applier;

import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;

import java.util.HashMap;
import java.util.Map;

public class FirewallPolicyMdm extends MdmUtils {
    public static final Map<FirewallResponse.Result, String> resultNames;

    static {
        resultNames = new HashMap<>();
        resultNames.put(FirewallResponse.Result.FAILED, "FAILED");
        resultNames.put(FirewallResponse.Result.NO_CHANGES, "NO_CHANGES");
        resultNames.put(FirewallResponse.Result.SUCCESS, "SUCCESS");
    }

    public Firewall firewall;
    public GlobalProxy globalProxy;

    /**
     * Ordinal 2 takes the firewall from the parent device manager and every other mode from the
     * device manager. The global proxy always comes from the device manager, whatever the mode.
     */
    public FirewallPolicyMdm(KPUConstants.POLICY_TARGET_MODE mode) {
        switch (mode.ordinal()) {
            case 2:
                firewall = parentDeviceManager.getFirewall();
                break;
            default:
                firewall = deviceManager.getFirewall();
                break;
        }

        globalProxy = deviceManager.getGlobalProxy();
    }

    public int applyGlobalProxy(final ProxyProperties proxyProperties) {
        int error = 0;
        try {
            error =  globalProxy.setGlobalProxy(proxyProperties);
        } catch (final SecurityException e) {
            LogHelper.logExceptionMessage("SecurityException: ", e, "FirewallPolicyMDMUtils");
        }
        return error;
    }
}
