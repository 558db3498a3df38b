/*
 * Wraps a phone restriction policy object in methods that return int status codes instead of
 * throwing. The constructor picks the object once, from parentDeviceManager or deviceManager as
 * inherited from MdmUtils. The clear methods share one mapping: 0 on success, -57 when the call
 * returns false, -37 on SecurityException, -3 on UnsupportedOperationException (restriction clears
 * only), and -2 for anything else. errorMessages gives each of these codes a name.
 */
package app.kpu.policy.apply;

import app.common.AppLog;
import app.kpu.policy.MdmUtils;
import app.util.LogHelper;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

import java.util.HashMap;
import java.util.Map;

public class PhoneRestrictionPolicyWrapper extends MdmUtils {

    private static final String TAG = "PhoneRestrictionPolicyMDMUtils";
    /**
     * Set once in the constructor; every method below calls through it.
     */
    public PhoneRestrictionPolicy phoneRestrictionPolicy = null;

    public PhoneRestrictionPolicyWrapper(KPUConstants.POLICY_TARGET_MODE mode) {
        // target mode ordinal 2 uses the secondary service, every other mode the primary one
        this.phoneRestrictionPolicy = (mode.ordinal() == 2 ?
                parentDeviceManager : deviceManager).getPhoneRestrictionPolicy();
    }

    /**
     * A false result and any thrown error both end at -2, unlike the clear methods, which return
     * -57 for false.
     */
    public int setDisclaimerText(String disclaimerText) {
        try {
            if (this.phoneRestrictionPolicy.setDisclaimerText(disclaimerText)) {
                return 0;
            }
        } catch (Throwable e) {
            AppLog.errorWithException(TAG, e.getMessage(), e);
        }
        return -2;
    }

    /**
     * The int from setRCSEnabled is returned unchanged, so values outside the errorMessages keys
     * can reach callers; only a thrown error becomes -2.
     */
    public int setRcsEnabled(boolean enabled){
        try{
            return this.phoneRestrictionPolicy.setRCSEnabled(1, enabled);
        }catch (Throwable e){
            AppLog.errorWithException(TAG, e.getMessage(), e);
        }
        return -2;
    }

    /**
     * When the remove call returns true, retVal stays 0. When it returns false, the method returns
     * -57 at once.
     */
    public int clearIncomingCallRestriction() {
        int retVal = 0;
        try {
            if (!this.phoneRestrictionPolicy.removeIncomingCallRestriction()) {
                return -57;
            }
        } catch (SecurityException e) {
            // SecurityException and UnsupportedOperationException must be caught before Throwable,
            // because Java rejects a catch of a subclass placed after its superclass.
            LogHelper.logWithMessage(e, new StringBuilder("SecurityException: "), TAG);
            retVal = -37;
        } catch (UnsupportedOperationException e) {
            AppLog.error(TAG, e.getMessage());
            retVal = -3;
        } catch (Throwable e) {
            LogHelper.logThrowable(e, TAG);
            retVal = -2;
        }
        return retVal;
    }

    /**
     * Exception-pattern clears have no UnsupportedOperationException branch, so that exception
     * falls to Throwable and gives -2 rather than -3.
     */
    public int clearIncomingCallExceptions() {
        int retVal = 0;
        try {
            if (!this.phoneRestrictionPolicy.removeIncomingCallExceptionPattern()) {
                return -57;
            }
        }catch (SecurityException e) {
            LogHelper.logWithMessage(e, new StringBuilder("SecurityException: "), TAG);
            retVal = -37;
        } catch (Throwable e) {
            LogHelper.logThrowable(e, TAG);
            retVal = -2;
        }
        return retVal;
    }

    /**
     * Follows the same code mapping as clearIncomingCallRestriction, including -3 for an
     * unsupported operation.
     */
    public int clearIncomingSmsRestriction() {
        int retVal = 0;
        try {
            if(!this.phoneRestrictionPolicy.removeIncomingSmsRestriction()) {
                return -57;
            }
        } catch (SecurityException e) {
            LogHelper.logWithMessage(e, new StringBuilder("SecurityException: "), TAG);
            retVal = -37;
        } catch (UnsupportedOperationException e) {
            AppLog.error(TAG, e.getMessage());
            retVal = -3;
        } catch (Throwable e) {
            LogHelper.logThrowable(e, TAG);
            retVal = -2;
        }
        return retVal;
    }

    /**
     * Like clearIncomingCallExceptions, an unsupported operation here yields -2.
     */
    public int clearIncomingSmsExceptions() {
        int retVal = 0;
        try {
            if (!this.phoneRestrictionPolicy.removeIncomingSmsExceptionPattern()) {
                return -57;
            }
        } catch (SecurityException e) {
            LogHelper.logWithMessage(e, new StringBuilder("SecurityException: "), TAG);
            retVal = -37;
        } catch (Throwable e) {
            LogHelper.logThrowable(e, TAG);
            retVal = -2;
        }
        return retVal;
    }

    /**
     * The outgoing call restriction clear uses the full four-way mapping.
     */
    public int clearOutgoingCallRestriction() {
        int retVal = 0;
        try {
            if (!this.phoneRestrictionPolicy.removeOutgoingCallRestriction()) {
                return -57;
            }
        } catch (SecurityException e) {
            LogHelper.logWithMessage(e, new StringBuilder("SecurityException: "), TAG);
            retVal = -37;
        } catch (UnsupportedOperationException e) {
            AppLog.error(TAG, e.getMessage());
            retVal = -3;
        } catch (Throwable e) {
            LogHelper.logThrowable(e, TAG);
            retVal = -2;
        }
        return retVal;
    }

    /**
     * The outgoing call pattern clear maps failures to -57, -37 or -2.
     */
    public int clearOutgoingCallExceptions() {
        int retVal = 0;
        try {
            if (!this.phoneRestrictionPolicy.removeOutgoingCallExceptionPattern()) {
                return -57;
            }
        } catch (SecurityException e) {
            LogHelper.logWithMessage(e, new StringBuilder("SecurityException: "), TAG);
            retVal = -37;
        } catch (Throwable e) {
            LogHelper.logThrowable(e, TAG);
            retVal = -2;
        }
        return retVal;
    }

    /**
     * The outgoing SMS restriction clear returns -3 when the operation is unsupported.
     */
    public int clearOutgoingSmsRestriction() {
        int retVal = 0;
        try {
            if (!this.phoneRestrictionPolicy.removeOutgoingSmsRestriction()) {
                return -57;
            }
        } catch (SecurityException e) {
            LogHelper.logWithMessage(e, new StringBuilder("SecurityException: "), TAG);
            retVal = -37;
        } catch (UnsupportedOperationException e) {
            AppLog.error(TAG, e.getMessage());
            retVal = -3;
        } catch (Throwable e) {
            LogHelper.logThrowable(e, TAG);
            retVal = -2;
        }
        return retVal;
    }

    /**
     * The outgoing SMS pattern clear uses the same three failure codes as the other pattern
     * clears.
     */
    public int clearOutgoingSmsExceptions() {
        int retVal = 0;
        try {
            if (!this.phoneRestrictionPolicy.removeOutgoingSmsExceptionPattern()) {
                return -57;
            }
        } catch (SecurityException e) {
            LogHelper.logWithMessage(e, new StringBuilder("SecurityException: "), TAG);
            retVal = -37;
        } catch (Throwable e) {
            LogHelper.logThrowable(e, TAG);
            retVal = -2;
        }
        return retVal;
    }

    /**
     * A lookup with a code that has no entry, such as a raw setRCSEnabled result outside these
     * keys, returns null from HashMap.get.
     */
    public static final Map<Integer, String> errorMessages = new HashMap<>();
    static {
        errorMessages.put(0, "ERROR_NONE");
        errorMessages.put(-1, "ERROR_INVALID_INPUT");
        errorMessages.put(-2, "ERROR_UNKNOWN");
        errorMessages.put(-3, "ERROR_NOT_SUPPORTED");
        errorMessages.put(-37, "ERROR_INVALID_PERMISSION");
        errorMessages.put(-57, "ERROR_FAIL");
    }
}
