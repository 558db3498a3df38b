/*
 * Adapts a license result callback to a KESLicenseHandler, forwarding each result code unchanged
 * to completeWithResult.
 */
package app.license.activation;

import app.license.callback.LicenseCallback;

import com.samsung.android.knox.kpu.agent.license.KESLicenseHandler;

public class LicenseHandlerHolder extends LicenseCallback.ResultAdapter {
    public final KESLicenseHandler handler;

    public LicenseHandlerHolder(KESLicenseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResult(int resultCode) {
        handler.completeWithResult(resultCode);
    }
}
