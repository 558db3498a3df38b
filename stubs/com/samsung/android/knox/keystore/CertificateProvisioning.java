// Stand-in for the device SDK's CertificateProvisioning: the entries installed in each keystore
// (list "Keystore:<keystore>") kept in memory; installing an alias again replaces its entry.
package com.samsung.android.knox.keystore;

import com.samsung.android.knox.DeviceState;

import java.util.List;
import java.util.Objects;

public class CertificateProvisioning {
    public final DeviceState state = new DeviceState();

    public boolean installCertificateToKeystore(String type, byte[] data, String alias, String password, int keystore) {
        List<CertificateInfo> entries = state.list("Keystore:" + keystore);
        entries.removeIf(info -> Objects.equals(info.getAlias(), alias));
        return entries.add(new CertificateInfo(alias));
    }

    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        return state.copy("Keystore:" + keystore);
    }

    public boolean deleteCertificateFromKeystore(CertificateInfo certificate, int keystore) {
        return state.list("Keystore:" + keystore).remove(certificate);
    }
}
