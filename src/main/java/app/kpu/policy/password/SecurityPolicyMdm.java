/*
 * Applies password, lock-screen and biometric rules through the device-security policy objects
 * picked when the object is built, and reads some of those settings back. Each setter wraps one
 * policy call, returns false when it throws and logs the error, so callers get a boolean and never
 * the exception. enforcePasswordChange is the one call that blocks: it registers
 * PasswordChangeReceiver and waits on passwordChangedSignal, the state the two share, until the
 * receiver opens it. Settings on basePasswordPolicy pass a ComponentName for KPUAdminReceiver as
 * the admin, while those on passwordPolicy do not.
 */
package app.kpu.policy.password;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.bio.iris.SemIrisManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.common.KPUConstants;

public class SecurityPolicyMdm extends MdmUtils {
    public PasswordPolicy passwordPolicy;
    public BasePasswordPolicy basePasswordPolicy;
    private final String TAG = "SecurityPolicyMDMUtils";
    /**
     * Created fresh in each enforcePasswordChange call and opened only by PasswordChangeReceiver;
     * it stays null until the first such call.
     */
    public ConditionVariable passwordChangedSignal = null;
    public BroadcastReceiver receiver;

    /**
     * The target mode's ordinal picks the source of passwordPolicy, so ordinal 2 reads from
     * parentDeviceManager and every other value, 0, 1 or higher, reads from deviceManager.
     */
    public SecurityPolicyMdm(KPUConstants.POLICY_TARGET_MODE enum_value) {

        PasswordPolicy passwordPolicy = null;
        BasePasswordPolicy basePasswordPolicy = null;
        // Only target mode 2 uses the parent device manager for the password policy
        switch (enum_value.ordinal()) {
            case 0:
            case 1:
                passwordPolicy = deviceManager.getPasswordPolicy();
                break;
            case 2:
                passwordPolicy = parentDeviceManager.getPasswordPolicy();
                break;
            default:
                passwordPolicy = deviceManager.getPasswordPolicy();
                break;
        }
        // Every ordinal falls through to the same branch, so basePasswordPolicy always comes from
        // deviceManager, whatever the target mode.
        switch (enum_value.ordinal()) {
            case 0:
            case 1:
            default:
                basePasswordPolicy = deviceManager.getBasePasswordPolicy();
                break;
        }
        this.passwordPolicy = passwordPolicy;
        this.basePasswordPolicy = basePasswordPolicy;
    }

    public boolean enforcePasswordChange(int timeout) {
        boolean result = false;
        try {
            // The timeout is set before enforcement starts so that it is already in place when the
            // change is demanded.
            passwordPolicy.setPasswordChangeTimeout(timeout);
            // A new closed signal per call keeps an open left over from an earlier call from
            // letting block() return at once.
            passwordChangedSignal = new ConditionVariable(false);
            AppLog.info(TAG, "@registerPasswordChangeBroadcastReceiver");
            this.receiver = new PasswordChangeReceiver();
            IntentFilter intentFilter = new IntentFilter("com.samsung.android.knox.kpu.action.PASSWORD_CHANGED");
            // Registration happens before enforcePwdChange so that a broadcast sent right after
            // enforcement begins is not missed.
            LocalBroadcastManager.getInstance(DeviceInfo.getContext()).registerReceiver(this.receiver, intentFilter);
            // The result is taken before waiting; block() has no timeout, so when enforcement
            // succeeds the thread stays here until onReceive opens the signal.
            result = passwordPolicy.enforcePwdChange();
            // Wait until the password-changed broadcast has been received
            if (result) {
                passwordChangedSignal.block();
            }
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, TAG);
        }
        // Runs after the try/catch, so the receiver is unregistered both after a normal return and
        // after a SecurityException.
        LocalBroadcastManager.getInstance(DeviceInfo.getContext()).unregisterReceiver(receiver);
        AppLog.info(TAG, "returning result pwd" + result);
        return result;
    }

    /**
     * Inner class, so it opens the passwordChangedSignal of the enclosing instance that registered
     * it.
     */
    public class PasswordChangeReceiver extends BroadcastReceiver {
        public PasswordChangeReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // The action is checked again on top of the IntentFilter, and a null intent is
            // ignored.
            if (intent != null && "com.samsung.android.knox.kpu.action.PASSWORD_CHANGED".equals(intent.getAction())) {
                AppLog.info(TAG, LogHelper.startMessage("@PasswordChangedBroadcastReceiver -> onReceive() - intent = ").append(intent.getAction()).toString());
                // Releases the thread blocked in enforcePasswordChange, which then unregisters
                // this receiver.
                passwordChangedSignal.open();
            }
        }
    }

    /**
     * Returns true only when iris hardware is present, or assumed present, and the policy reports
     * iris authentication enabled; a SecurityException gives false.
     */
    public boolean isIrisAuthenticationEnabled() {
        int i;
        boolean z = false;
        try {
            // From SDK 28 a missing manager or undetected hardware sets i to 0, so the result is
            // false without asking the policy; below 28 the hardware is taken as present.
            if (Build.VERSION.SDK_INT >= 28) {
                SemIrisManager irisManager = SemIrisManager.getInstance(DeviceInfo.getContext());
                i = (irisManager == null || !irisManager.isHardwareDetected()) ? 0 : 1;
            } else {
                i = 1;
            }
            // Biometric type 2: iris
            if (i != 0 && passwordPolicy.isBiometricAuthenticationEnabled(2)) {
                z = true;
            }
            return z;
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, TAG);
            return false;
        }
    }

    /**
     * Success here means only that no SecurityException was thrown, because the setter returns
     * nothing; the flags in i are passed through unchanged.
     */
    public boolean disableKeyguardFeatures(int i) {
        boolean success;
        try {
            basePasswordPolicy.setKeyguardDisabledFeatures(new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class), i);
            success = true;
        } catch (SecurityException e) {
            success = false;
            LogHelper.logError("SecurityException: ", e, TAG);
        }
        return success;
    }

    public boolean applyMaxFailedPasswordsForDeviceDisable(int i) {
        boolean success;
        try {
            // Unlike the basePasswordPolicy setters, the result is the policy call's own boolean,
            // so a refused value gives false even without an exception.
            success = passwordPolicy.setMaximumFailedPasswordsForDeviceDisable(i);
        } catch (SecurityException e) {
            success = false;
            LogHelper.logError("SecurityException: ", e, TAG);
        }
        return success;
    }

    public boolean applyMaxFailedPasswordsForWipe(int i) {
        boolean success;
        try {
            // The admin component names KPUAdminReceiver so that the limit is recorded against
            // this app's device admin.
            basePasswordPolicy.setMaximumFailedPasswordsForWipe(new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class), i);
            success = true;
        } catch (SecurityException e) {
            success = false;
            LogHelper.logError("SecurityException: ", e, TAG);
        }
        return success;
    }

    public boolean applyMaxCharacterSequenceLength(int i) {
        boolean success;
        try {
            success = passwordPolicy.setMaximumCharacterSequenceLength(i);
        } catch (SecurityException e) {
            success = false;
            LogHelper.logError("SecurityException: ", e, TAG);
        }
        return success;
    }

    public boolean applyMaxNumericSequenceLength(int i) {
        boolean success;
        try {
            success = passwordPolicy.setMaximumNumericSequenceLength(i);
        } catch (SecurityException e) {
            success = false;
            LogHelper.logError("SecurityException: ", e, TAG);
        }
        return success;
    }

    public boolean applyMaxTimeToLock(int i) {
        boolean success;
        try {
            // The argument is in seconds and is turned into milliseconds, e.g. 30 becomes 30000;
            // the long literal makes the product a long, so large values do not overflow int.
            basePasswordPolicy.setMaximumTimeToLock(new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class), i * 1000L);
            success = true;
        } catch (SecurityException e) {
            success = false;
            LogHelper.logError("SecurityException: ", e, TAG);
        }
        return success;
    }

    public boolean applyPasswordMinimumLength(int i) {
        boolean success;
        try {
            // Success is true whenever no SecurityException is thrown, since no result is read
            // back.
            basePasswordPolicy.setPasswordMinimumLength(new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class), i);
            success = true;
        } catch (SecurityException e) {
            success = false;
            LogHelper.logError("SecurityException: ", e, TAG);
        }
        return success;
    }

    public boolean applyPasswordQuality(int i) {
        boolean success;
        try {
            basePasswordPolicy.setPasswordQuality(new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class), i);
            success = true;
        } catch (SecurityException e) {
            success = false;
            LogHelper.logError("SecurityException: ", e, TAG);
        }
        return success;
    }

    /**
     * Reports only whether the call threw; the visibility value itself is not checked afterwards.
     */
    public boolean applyPasswordVisibility(boolean z) {
        boolean success;
        try {
            passwordPolicy.setPasswordVisibilityEnabled(z);
            success = true;
        } catch (SecurityException e) {
            success = false;
            LogHelper.logException("SecurityException: ", e, TAG);
        }
        return success;
    }

    /**
     * On a SecurityException 0 is returned, which a caller cannot tell apart from a stored quality
     * of 0.
     */
    public int getPasswordQualityPolicy() {
        int quality;
        try {
            quality = basePasswordPolicy.getPasswordQuality(new ComponentName(DeviceInfo.getContext(), KPUAdminReceiver.class));
        } catch (SecurityException e) {
            quality = 0;
            LogHelper.logError("SecurityException: ", e, TAG);
        }
        return quality;
    }

    public boolean isBiometricAuthenticationEnabled() {
        try {
            // Biometric type 1: fingerprint
            return passwordPolicy.isBiometricAuthenticationEnabled(1);
        } catch (SecurityException e) {
            LogHelper.logException("SecurityException: ", e, TAG);
            return false;
        }
    }

    /**
     * Any Throwable, not just SecurityException, is caught and leaves z false, so failure reads as
     * disabled.
     */
    public boolean isMultifactorAuthenticationEnabled() {
        boolean z = false;
        try {
            if (passwordPolicy.isMultifactorAuthenticationEnabled()) {
                z = true;
            } else {
                z = false;
            }
        } catch (Throwable th) {
            AppLog.errorWithException(TAG, th.getMessage(), th);
        }
        return z;
    }

    /**
     * i is the biometric type code, as in 1 for fingerprint and 2 for iris used above; each of the
     * three catches gives false, with NoSuchMethodError caught first among the errors.
     */
    public boolean applyBiometricAuthentication(int i, boolean z) {
        boolean success;
        try {
            success = passwordPolicy.setBiometricAuthenticationEnabled(i, z);
        } catch (SecurityException e) {
            success = false;
            AppLog.errorWithException(TAG, e.getMessage(), e);
        } catch (NoSuchMethodError e2) {
            success = false;
            AppLog.errorWithException(TAG, e2.getMessage(), e2);
        } catch (Throwable th) {
            success = false;
            AppLog.errorWithException(TAG, th.getMessage(), th);
        }
        return success;
    }

    /**
     * The setter's return value is not read, so true means only that the call did not throw.
     */
    public boolean applyMultifactorAuthentication(boolean z) {
        try {
            passwordPolicy.setMultifactorAuthenticationEnabled(z);
            return true;
        } catch (Throwable th) {
            AppLog.errorWithException(TAG, th.getMessage(), th);
            return false;
        }
    }
}
