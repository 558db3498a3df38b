// Stand-in for the device's EnterpriseDeviceManager: one process-wide instance (and one for the
// parent profile) that hands out the same policy objects each time and keeps device state in memory.
// The device's SDK API level is the public static field apiLevel (tests may change it).
package com.samsung.android.knox;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.cmfa.CmfaManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.ddar.DualDARPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.dex.DexManager;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.profile.ProfilePolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

public class EnterpriseDeviceManager {
    /**
     * The tests set this level; the device's getAPILevel reports the SDK level its firmware
     * supports.
     */
    public static int apiLevel = 36;

    private static EnterpriseDeviceManager instance;
    private static EnterpriseDeviceManager parentInstance;

    private final Context context;
    public final DeviceState state = new DeviceState();

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseDeviceManager(context);
        }
        return instance;
    }

    public static synchronized EnterpriseDeviceManager getParentInstance(Context context) {
        if (parentInstance == null) {
            parentInstance = new EnterpriseDeviceManager(context);
        }
        return parentInstance;
    }

    public static int getAPILevel() {
        return apiLevel;
    }

    public boolean isAdminActive(ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Besides the platform's DevicePolicyManager answer, this stub also counts admins given to
        // setActiveAdminSilent, which only exist in memory.
        return state.list("activeAdmins").contains(admin) || (dpm != null && dpm.isAdminActive(admin));
    }

    // Activation without the user's consent: recorded in state "activeAdmins"; the device then tells the admin
    // receiver with the admin-enabled broadcast.
    public void setActiveAdminSilent(ComponentName admin) {
        // Nothing is activated on the platform: the admin is only recorded, so DevicePolicyManager
        // does not report it as active.
        state.add("activeAdmins", admin);
        DeviceState.sendLater(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
    }

    public boolean getAdminRemovable(String packageName) {
        return state.get("setAdminRemovable:" + packageName, true);
    }

    public boolean setAdminRemovable(boolean removable, String packageName) {
        // Stores the flag and returns true for any caller, without the admin and permission checks
        // the device applies.
        return state.put("setAdminRemovable:" + packageName, removable);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return state.object("getApplicationPolicy", ApplicationPolicy::new);
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return state.object("getApnSettingsPolicy", ApnSettingsPolicy::new);
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return state.object("getBasePasswordPolicy", BasePasswordPolicy::new);
    }

    public BluetoothPolicy getBluetoothPolicy() {
        return state.object("getBluetoothPolicy", BluetoothPolicy::new);
    }

    public BootBanner getBootBanner() {
        return state.object("getBootBanner", BootBanner::new);
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return state.object("getCertificateProvisioning", CertificateProvisioning::new);
    }

    public CmfaManager getCmfaManager() {
        return state.object("getCmfaManager", CmfaManager::new);
    }

    public DateTimePolicy getDateTimePolicy() {
        return state.object("getDateTimePolicy", DateTimePolicy::new);
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return state.object("getDeviceAccountPolicy", DeviceAccountPolicy::new);
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return state.object("getDeviceSecurityPolicy", DeviceSecurityPolicy::new);
    }

    public DexManager getDexManager() {
        return state.object("getDexManager", DexManager::new);
    }

    public DualDARPolicy getDualDARPolicy() {
        return state.object("getDualDARPolicy", DualDARPolicy::new);
    }

    public Firewall getFirewall() {
        return state.object("getFirewall", Firewall::new);
    }

    public GlobalProxy getGlobalProxy() {
        return state.object("getGlobalProxy", GlobalProxy::new);
    }

    public NfcPolicy getNfcPolicy() {
        return state.object("getNfcPolicy", NfcPolicy::new);
    }

    public PasswordPolicy getPasswordPolicy() {
        return state.object("getPasswordPolicy", PasswordPolicy::new);
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return state.object("getPhoneRestrictionPolicy", PhoneRestrictionPolicy::new);
    }

    public ProfilePolicy getProfilePolicy() {
        return state.object("getProfilePolicy", ProfilePolicy::new);
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return state.object("getRestrictionPolicy", RestrictionPolicy::new);
    }

    public RoamingPolicy getRoamingPolicy() {
        return state.object("getRoamingPolicy", RoamingPolicy::new);
    }

    public WifiPolicy getWifiPolicy() {
        return state.object("getWifiPolicy", () -> new WifiPolicy(context));
    }
}
