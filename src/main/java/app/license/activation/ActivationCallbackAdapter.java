/*
 * Bridges an install listener to LicenseManager: success starts license binding with the stored
 * key, and an error code goes straight to notifyActivation, which reports it to listeners.
 */
package app.license.activation;

import kpu.install.AppUpdateListener;

public class ActivationCallbackAdapter implements AppUpdateListener {
    public final LicenseManager manager;
    public final String licenseKey;

    public ActivationCallbackAdapter(LicenseManager manager, String licenseKey) {
        this.manager = manager;
        this.licenseKey = licenseKey;
    }

    @Override
    public void onSuccess() {
        manager.startBinding(licenseKey);
    }

    @Override
    public void onError(int i) {
        manager.notifyActivation(i);
    }
}
