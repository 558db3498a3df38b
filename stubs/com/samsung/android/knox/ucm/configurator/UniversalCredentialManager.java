// Stand-in for the device SDK's UniversalCredentialManager: one process-wide instance. The device's
// storage plugins are the public list availableStorages (none by default); what is set per storage
// ("<setter>:<package>/<name>"), white/exempt lists and installed aliases are kept in memory.
package com.samsung.android.knox.ucm.configurator;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.DeviceState;

import java.util.ArrayList;
import java.util.List;

public class UniversalCredentialManager {
    private static UniversalCredentialManager instance;

    public final List<CredentialStorage> availableStorages = new ArrayList<>();
    public final DeviceState state = new DeviceState();

    public static synchronized UniversalCredentialManager getUCMManager(Context context) {
        if (instance == null) {
            instance = new UniversalCredentialManager();
        }
        return instance;
    }

    private static String key(CredentialStorage storage) {
        return storage.packageName + "/" + storage.name;
    }

    public CredentialStorage[] getAvailableCredentialStorages() {
        return availableStorages.toArray(new CredentialStorage[0]);
    }

    public int enforceCredentialStorageAsLockType(CredentialStorage storage) {
        return state.putCode("enforceCredentialStorageAsLockType", storage);
    }

    public int enforceCredentialStorageAsLockType(CredentialStorage storage, Bundle extras) {
        return enforceCredentialStorageAsLockType(storage);
    }

    public CredentialStorage getEnforcedCredentialStorageForLockType() {
        return state.get("enforceCredentialStorageAsLockType", null);
    }

    public int manageCredentialStorage(CredentialStorage storage, boolean manage) {
        return state.putCode("manageCredentialStorage:" + key(storage), manage);
    }

    public boolean isCredentialStorageManaged(CredentialStorage storage) {
        return state.get("manageCredentialStorage:" + key(storage), false);
    }

    public int setAuthType(CredentialStorage storage, int authType) {
        return state.putCode("setAuthType:" + key(storage), authType);
    }

    public int setCredentialStorageProperty(CredentialStorage storage, Bundle properties) {
        return state.putCode("setCredentialStorageProperty:" + key(storage), properties);
    }

    public int addPackagesToWhiteList(CredentialStorage storage, List<AppIdentity> apps, Bundle extras) {
        return state.addAll("WhiteList:" + key(storage), apps) ? 0 : -1;
    }

    public int clearWhiteList(CredentialStorage storage, Bundle extras) {
        state.clear("WhiteList:" + key(storage));
        return 0;
    }

    public int addPackagesToExemptList(CredentialStorage storage, int type, List<AppIdentity> apps) {
        return state.addAll("ExemptList:" + key(storage) + ":" + type, apps) ? 0 : -1;
    }

    // A null list removes every exempt package of the type.
    public int removePackagesFromExemptList(CredentialStorage storage, int type, List<AppIdentity> apps) {
        String list = "ExemptList:" + key(storage) + ":" + type;
        return (apps == null ? state.clear(list) : state.removeAll(list, apps)) ? 0 : -1;
    }

    /**
     * Only the alias is recorded and 0 returned: the certificate bytes, password and extras are
     * ignored here, whereas the device SDK installs the certificate into the storage.
     */
    public int installCertificate(CredentialStorage storage, byte[] certificate, String alias, String password, Bundle extras) {
        state.add("Aliases:" + key(storage), alias);
        return 0;
    }

    public String[] getAliases(CredentialStorage storage) {
        return state.<String>list("Aliases:" + key(storage)).toArray(new String[0]);
    }

    /**
     * As above, only the CA alias is recorded; the certificate bytes and extras are ignored rather
     * than installed.
     */
    public int installCACertificate(byte[] certificate, String alias, Bundle extras) {
        state.add("CACertificateAliases", alias);
        return 0;
    }

    public String[] getCACertificateAliases(Bundle extras) {
        return state.<String>list("CACertificateAliases").toArray(new String[0]);
    }
}
