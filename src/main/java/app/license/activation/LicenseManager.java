/*
 * Drives license activation and turns result codes into ErrorParams for registered
 * LicenseResultListeners. activateLicenses asks the Knox enterprise license manager to activate a
 * non-empty key, or reports error 1000 at once. startBinding runs a KESLicenseHandler on its own
 * HandlerThread and sends it a bind message. notifyActivation stops that thread and fans the
 * result out to listeners, or stores it in preferences when none are registered. buildErrorParams
 * maps each code to a localized description, a report code and an extra message.
 */
package app.license.activation;

import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.storage.KpuPreferences;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.kpu.agent.license.KESLicenseHandler;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.demo.R;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseManager {
    public static LicenseManager instance;
    public static final Object lock = new Object();
    /**
     * The key is picked once, at class initialization, depending on whether the debug flag reports
     * a non-ship build.
     */
    public static final String kpuLicenseKey = ProfileParserUtils.getDebugFlagIsNotProductShip() ? "KLM-DEBUG-LICENSE-KEY-PLACEHOLDER"
            : "KLM-RELEASE-LICENSE-KEY-PLACEHOLDER";
    /**
     * This is the last key given to activateLicenses, stored even when empty. startBinding passes
     * it to KESLicenseHandler together with its own licenseKey argument.
     */
    public String klmKey;
    /**
     * startBinding sets this thread and its handler, and notifyActivation quits the thread and
     * nulls both fields.
     */
    public HandlerThread handlerThread;
    public Handler handler;
    /**
     * A copy-on-write list lets the loops below iterate over a snapshot while other threads add or
     * remove listeners, without ConcurrentModificationException.
     */
    public List<LicenseResultListener> listeners = new CopyOnWriteArrayList<>();

    public void activateLicenses(String klmLicenseKey) {
        // Only whether the key is empty is logged, never the key itself.
        AppLog.info("LicenseManager", "@activateLicenses, klm : " + (TextUtils.isEmpty(klmLicenseKey) ? "empty" : "set"));
        klmKey = klmLicenseKey;

        if (!TextUtils.isEmpty(klmKey)) {
            AppLog.info("LicenseManager", "@activateLicenses - activating KLM first");
            // This call only starts activation; nothing in this method waits for or reads its
            // result.
            KnoxEnterpriseLicenseManager.getInstance(DeviceInfo.getContext()).activateLicense(klmLicenseKey,
                    DeviceInfo.getContext().getPackageName());
        } else {
            AppLog.info("LicenseManager", "@activateLicenses, both are null. License activation failed....");

            // With no key, each current listener at once gets error 1000, which buildErrorParams
            // turns into the empty-key description. If no listener is registered, nothing is
            // reported or saved, unlike in notifyActivation.
            for (LicenseResultListener licenseResultListener : listeners) {
                licenseResultListener.onError(buildErrorParams(1000));
            }
        }
    }

    public void notifyActivation(int errorCode) {

        // The binding thread is stopped first. quitSafely lets messages already due finish and
        // drops later ones, and clearing both fields lets startBinding build fresh ones next time.
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }

        if (listeners == null || listeners.isEmpty()) {
            // Nobody is listening yet, so keep the result for later
            if (KpuPreferences.getInstance().isLicenseActivationStarted()) {
                AppLog.debug("LicenseManager", "Setting activation response in shared preferences");
                KpuPreferences preferences = KpuPreferences.getInstance();
                preferences.editor.putInt("KPU_FLOW_LICENSE_ACTIVATION_RESPONSE", errorCode);
                preferences.editor.apply();
            }
            return;
        }

        // Zero means success. Any other code, including ones buildErrorParams does not name,
        // becomes an error, with ErrorParams built separately for each listener.
        if (errorCode != 0) {
            for (LicenseResultListener licenseResultListener : listeners) {
                licenseResultListener.onError(buildErrorParams(errorCode));
            }
        } else {
            AppLog.info("LicenseManager", "@notifyKLMActivation - KLM only is successful. ELM key is null");
            for (LicenseResultListener licenseResultListener : listeners) {
                licenseResultListener.onSuccess();
            }
        }
    }

    public final void startBinding(String licenseKey) {
        // getLooper waits until the started thread has prepared its looper, so start must run
        // before the handler is built.
        handlerThread = new HandlerThread("LicenseManager");
        handlerThread.start();
        handler = new KESLicenseHandler(handlerThread.getLooper(), klmKey, licenseKey);
        // The message's what value is the ordinal of BIND_KES, so reordering that enum changes the
        // value sent.
        handler.sendMessage(Message.obtain(handler, KESLicenseHandler.KESLicenseEvent.BIND_KES.ordinal()));
    }

    public static LicenseManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new LicenseManager();
            }
        }
        return instance;
    }

    /**
     * Codes 1000 to 1002 get their own descriptions but no report code. Codes 201, 203, 205, 208,
     * 501, 701 and 702 get report codes 13001 to 13007. Any other code gets the unknown-error
     * description and report code 13008.
     */
    public final ErrorParams buildErrorParams(int errorCode) {
        ErrorParams.Builder builder = new ErrorParams.Builder("kpePremiumLicenseKey");
        Resources resources = DeviceInfo.getContext().getResources();

        String extraMessage;
        switch (errorCode) {
            // These three cases never call code(), so the result keeps whatever code the Builder
            // starts with. For 1000, the message wraps the empty-key string.
            case 1000:
                builder.description(resources.getString(R.string.error_license_key_empty_desc));
                extraMessage = resources.getString(R.string.error_license_err_message, resources.getString(R.string.error_license_key_empty));
                break;
            case 1001:
                builder.description(resources.getString(R.string.error_license_owner_package_name_empty_desc));
                extraMessage = resources.getString(R.string.error_license_err_message, resources.getString(R.string.error_license_owner_package_name_empty));
                break;
            case 1002:
                builder.description(resources.getString(R.string.error_license_bind_kes_return_null_desc));
                extraMessage = resources.getString(R.string.error_license_err_message, resources.getString(R.string.error_license_bind_kes_return_null));
                break;
            // Java matches a switch by value, so placing default before the specific cases does
            // not change which branch runs. For example, 502 lands here and gets report code 13008
            // with ERROR_NETWORK_GENERAL as its message text.
            default:
                builder.description(resources.getString(R.string.error_license_unknown_error));
                builder.code(13008);
                String errorCodeExtraNessage;

                // The inner switch only picks the name placed in the message. Codes such as 206 or
                // 700 still get the generic description and 13008.
                switch (errorCode) {
                    case 0: {
                        errorCodeExtraNessage = "ERROR_NONE";
                        break;
                    }
                    case 1: {
                        errorCodeExtraNessage = "STATUS_NOT_ATTESTED";
                        break;
                    }
                    case 2: {
                        errorCodeExtraNessage = "STATUS_DEVICE_NOT_SUPPORTED";
                        break;
                    }
                    case 3: {
                        errorCodeExtraNessage = "STATUS_UNKNOWN_ERROR";
                        break;
                    }
                    case 101: {
                        errorCodeExtraNessage = "ERROR_NULL_PARAMS";
                        break;
                    }
                    case 204: {
                        errorCodeExtraNessage = "ERROR_INVALID_PACKAGE_NAME";
                        break;
                    }
                    case 301: {
                        errorCodeExtraNessage = "ERROR_INTERNAL";
                        break;
                    }
                    case 401: {
                        errorCodeExtraNessage = "ERROR_INTERNAL_SERVER";
                        break;
                    }
                    case 502: {
                        errorCodeExtraNessage = "ERROR_NETWORK_GENERAL";
                        break;
                    }
                    case 601: {
                        errorCodeExtraNessage = "ERROR_USER_DISAGREES_LICENSE_AGREEMENT";
                        break;
                    }
                    case 700: {
                        errorCodeExtraNessage = "ERROR_LICENSE_DEACTIVATED";
                        break;
                    }
                    case 703: {
                        errorCodeExtraNessage = "ERROR_LICENSE_ACTIVATION_NOT_FOUND";
                        break;
                    }
                    case 206: {
                        errorCodeExtraNessage = "ERROR_SIGNATURE_MISMATCH";
                        break;
                    }
                    case 207: {
                        errorCodeExtraNessage = "ERROR_VERSION_CODE_MISMATCH";
                        break;
                    }
                    case 800: {
                        errorCodeExtraNessage = "LICENSE_RESULT_TYPE_ACTIVATION";
                        break;
                    }
                    case 801: {
                        errorCodeExtraNessage = "LICENSE_RESULT_TYPE_VALIDATION";
                        break;
                    }
                    case 802: {
                        errorCodeExtraNessage = "LICENSE_RESULT_TYPE_DEACTIVATION";
                        break;
                    }
                    // A code listed in no case, such as 999, is named ERROR_UNKNOWN.
                    default: {
                        errorCodeExtraNessage = "ERROR_UNKNOWN";
                        break;
                    }
                }
                extraMessage = resources.getString(R.string.error_license_err_message, errorCodeExtraNessage);
                break;
            // Here 701 pairs the expiry description with report code 13002 and
            // ERROR_LICENSE_EXPIRED; the cases that follow follow the same pattern.
            case 701:
                builder.description(resources.getString(R.string.error_license_expire));
                builder.code(13002);
                extraMessage = resources.getString(R.string.error_license_err_message, "ERROR_LICENSE_EXPIRED");
                break;
            case 702:
                builder.description(resources.getString(R.string.error_license_quantity_exhausted));
                builder.code(13003);
                extraMessage = resources.getString(R.string.error_license_err_message, "ERROR_LICENSE_QUANTITY_EXHAUSTED");
                break;
            case 203:
                builder.description(resources.getString(R.string.error_license_terminated));
                builder.code(13004);
                extraMessage = resources.getString(R.string.error_license_err_message, "ERROR_LICENSE_TERMINATED");
                break;
            case 501:
                builder.description(resources.getString(R.string.error_license_network_disconnected));
                builder.code(13005);
                extraMessage = resources.getString(R.string.error_license_err_message, "ERROR_NETWORK_DISCONNECTED");
                break;
            case 205:
                builder.description(resources.getString(R.string.error_license_not_current_date));
                builder.code(13006);
                extraMessage = resources.getString(R.string.error_license_err_message, "ERROR_NOT_CURRENT_DATE");
                break;
            case 208:
                // Only the invalid-binding description is formatted with a runtime value, the
                // owner package name looked up from the application context.
                builder.description(resources.getString(R.string.error_license_invalid_binding, ProfileParserUtils.getOwnerPackageName(DeviceInfo.getContext())));
                builder.code(13007);
                extraMessage = resources.getString(R.string.error_license_err_message, "ERROR_INVALID_BINDING");
                break;
            case 201:
                builder.description(resources.getString(R.string.error_license_invalid_key));
                builder.code(13001);
                extraMessage = resources.getString(R.string.error_license_err_message, "ERROR_INVALID_LICENSE");
                break;
        }

        // Every branch assigns extraMessage before this point, which the compiler's
        // definite-assignment check requires.
        builder.extraMessage(extraMessage);
        return builder.build();
    }
}
