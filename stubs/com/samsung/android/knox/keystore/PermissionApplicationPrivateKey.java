// Stand-in for the device SDK's PermissionApplicationPrivateKey: grants a package the use of a
// private key (by alias and storage) for a host and port.
package com.samsung.android.knox.keystore;

import java.util.Objects;

public class PermissionApplicationPrivateKey {
    private final String packageName;
    private final String host;
    private final int port;
    private final String alias;
    private final String storageName;

    public PermissionApplicationPrivateKey(String packageName, String host, int port, String alias, String storageName) {
        this.packageName = packageName;
        this.host = host;
        this.port = port;
        this.alias = alias;
        this.storageName = storageName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PermissionApplicationPrivateKey)) {
            return false;
        }
        PermissionApplicationPrivateKey other = (PermissionApplicationPrivateKey) o;
        return port == other.port && Objects.equals(packageName, other.packageName) && Objects.equals(host, other.host)
                && Objects.equals(alias, other.alias) && Objects.equals(storageName, other.storageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, host, port, alias, storageName);
    }
}
