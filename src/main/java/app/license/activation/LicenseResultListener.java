/*
 * Receives license activation outcomes: failures as ErrorParams, success without data, and
 * cancellation.
 */
package app.license.activation;

import com.samsung.android.knox.kpu.agent.report.ErrorParams;

public interface LicenseResultListener {
    void onError(ErrorParams errorParams);
    void onSuccess();
    void onCancel();
}
