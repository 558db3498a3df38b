// Stand-in for the device SDK's CredentialStorage: a credential storage plugin, by name and package.
package com.samsung.android.knox.ucm.configurator;

public class CredentialStorage {
    public String name;
    public String packageName;
}
