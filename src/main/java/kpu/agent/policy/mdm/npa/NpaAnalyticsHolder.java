package kpu.agent.policy.mdm.npa;

import app.kpu.policy.MdmUtils;

import com.samsung.android.knox.net.nap.NetworkAnalytics;

/**
 * @class Function
 * <p>
 * - Holds the NetworkAnalytics instance used to register and remove NPA profiles
 */


public class NpaAnalyticsHolder extends MdmUtils {

    public NetworkAnalytics networkAnalytics;

    /**
     * knoxManager comes from MdmUtils and must already be set when this body runs.
     */
    public NpaAnalyticsHolder() {

        networkAnalytics = knoxManager.getNetworkAnalytics();
    }

}
