// Stand-in for the device's EnterpriseKnoxManager: one process-wide instance (and one for the parent
// profile) that hands out the same policy objects each time (container managers per user, VPN
// policies per vendor and user), all keeping their state in memory.
package com.samsung.android.knox;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.net.nap.NetworkAnalytics;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

public class EnterpriseKnoxManager {
    private static EnterpriseKnoxManager instance;
    private static EnterpriseKnoxManager parentInstance;

    private final Context context;
    public final DeviceState state = new DeviceState();

    private EnterpriseKnoxManager(Context context) {
        this.context = context;
    }

    public static synchronized EnterpriseKnoxManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseKnoxManager(context);
        }
        return instance;
    }

    public static synchronized EnterpriseKnoxManager getParentInstance(Context context) {
        if (parentInstance == null) {
            parentInstance = new EnterpriseKnoxManager(context);
        }
        return parentInstance;
    }

    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return state.object("getAdvancedRestrictionPolicy", AdvancedRestrictionPolicy::new);
    }

    public AuditLog getAuditLogPolicy() {
        return state.object("getAuditLogPolicy", () -> new AuditLog(context));
    }

    public CertificatePolicy getCertificatePolicy() {
        return state.object("getCertificatePolicy", CertificatePolicy::new);
    }

    public ClientCertificateManager getClientCertificateManagerPolicy() {
        return state.object("getClientCertificateManagerPolicy", ClientCertificateManager::new);
    }

    // Binding to the vendor's VPN service is answered, as the device does, with VPN_BIND_RESULT; it
    // succeeds when the vendor's client is installed.
    public GenericVpnPolicy getGenericVpnPolicy(String vendorPackageName, int userId) {
        // No VPN service is bound here: the bind status rests only on whether a package named
        // vendorPackageName is installed, and the policy object is handed out even when it is not,
        // whereas the device SDK answers only after it tries to bind to the vendor's VPN service.
        boolean installed = context.getPackageManager().getInstalledPackages(0).stream()
                .anyMatch(info -> info.packageName.equals(vendorPackageName));
        DeviceState.sendLater(context, new Intent("com.samsung.android.knox.intent.action.VPN_BIND_RESULT")
                .putExtra("com.samsung.android.knox.intent.extra.VPN_BIND_VENDOR", vendorPackageName)
                .putExtra("com.samsung.android.knox.intent.extra.VPN_BIND_CID", userId)
                .putExtra("com.samsung.android.knox.intent.extra.VPN_BIND_STATUS", installed));
        return state.object("getGenericVpnPolicy:" + vendorPackageName + ":" + userId, GenericVpnPolicy::new);
    }

    public KnoxContainerManager getKnoxContainerManager(int userId) {
        return state.object("getKnoxContainerManager:" + userId, KnoxContainerManager::new);
    }

    public NetworkAnalytics getNetworkAnalytics() {
        return state.object("getNetworkAnalytics", NetworkAnalytics::new);
    }
}
