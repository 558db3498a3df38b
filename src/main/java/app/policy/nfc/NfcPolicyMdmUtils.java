/*
 * Wraps the Knox NfcPolicy for the NFC applier: it allows or blocks user changes to the NFC state
 * and turns the adapter on or off. When user changes are blocked, startNfc lifts the block,
 * switches the adapter and waits on a shared ConditionVariable. NfcStateChangeReceiver opens that
 * variable on the adapter-off or adapter-on broadcast, and the block is then put back. The
 * receiver only wakes the wait while a caller has registered it.
 */
package app.policy.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.ConditionVariable;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.kpu.policy.MdmUtils;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.nfc.NfcPolicy;

public class NfcPolicyMdmUtils extends MdmUtils {
    /**
     * Static so the applier can create, register and unregister the instance across calls.
     */
    public static BroadcastReceiver stateChangeReceiver;
    /**
     * Replaced on each locked toggle and opened by the receiver; a second toggle would replace the
     * variable the first one is waiting on.
     */
    public static ConditionVariable stateChangeSignal;
    public NfcPolicy policy;

    public NfcPolicyMdmUtils(KPUConstants.POLICY_TARGET_MODE targetMode) {
        // Target mode ordinal 2 uses the parent device manager's NfcPolicy; every other mode uses
        // the device's own.
        switch (targetMode.ordinal()) {
            case 2:
                this.policy = this.parentDeviceManager.getNfcPolicy();
                break;
            default:
                this.policy = this.deviceManager.getNfcPolicy();
        }

    }

    public boolean allowNfcStateChange(boolean allow) {
        AppLog.info("NfcPolicyMDMUtils", "@allowNFCStateChange");

        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(DeviceInfo.getContext());
            // Returns true only when an adapter exists and the policy call reports success. A
            // missing adapter or any throw gives false.
            if (adapter != null && this.policy.allowNFCStateChange(allow)) {
                AppLog.info("NfcPolicyMDMUtils", "@NFC state change : " + allow);
                return true;
            }
        } catch (Throwable e) {
            AppLog.errorWithException("NfcPolicyMDMUtils", e.getMessage(), e);
        }

        return false;
    }

    public boolean startNfc(boolean enable) {
        AppLog.info("NfcPolicyMDMUtils", "@startNFC");
        boolean result = false;

        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(DeviceInfo.getContext());
            String message;
            if (adapter != null) {
                // Asking for the state the adapter already has returns true without any policy
                // call.
                boolean isNfcStarted = this.policy.isNFCStarted();
                if (enable) {
                    if (isNfcStarted) {
                        message = "@NFC is already turned on : ";
                        AppLog.info("NfcPolicyMDMUtils", message);
                        return true;
                    }

                    // When user changes are blocked, the switch goes through
                    // startNfcAndLockStateChange, which restores the block afterwards. In both
                    // paths the block setting ends as it was before.
                    if (!this.policy.isNFCStateChangeAllowed()) {
                        this.policy.allowNFCStateChange(true);
                        result = startNfcAndLockStateChange(this.policy, true);
                    } else {
                        result = this.policy.startNFC(true);
                    }

                    message = "@NFC is turned on : " + result;
                } else {
                    if (!isNfcStarted) {
                        message = "@NFC is already turned off";
                        AppLog.info("NfcPolicyMDMUtils", message);
                        return true;
                    }

                    if (!this.policy.isNFCStateChangeAllowed()) {
                        this.policy.allowNFCStateChange(true);
                        result = startNfcAndLockStateChange(this.policy, false);
                    } else {
                        result = this.policy.startNFC(false);
                    }

                    message = "@NFC is turned off : " + result;
                }
            } else {
                // With no adapter, result stays false.
                message = "@NFC is Not supported!";
            }

            AppLog.info("NfcPolicyMDMUtils", message);
        } catch (Throwable e) {
            AppLog.errorWithException("NfcPolicyMDMUtils", e.getMessage(), e);
        }

        return result;
    }

    public static boolean startNfcAndLockStateChange(NfcPolicy nfcPolicy, boolean enable) {
        AppLog.info("NfcPolicyMDMUtils", "@startNFCAndDisallowNFCStateChange");
        // A fresh, closed variable is made on each call, so an earlier toggle's opened signal
        // cannot end this wait at once.
        stateChangeSignal = new ConditionVariable(false);
        boolean result = nfcPolicy.startNFC(enable);
        // wait up to 5 seconds for the adapter state broadcast before locking state changes again
        stateChangeSignal.block(5000L);
        // The block is restored whether the broadcast arrived or the wait timed out. The returned
        // value is startNFC's result, not the state that was observed.
        nfcPolicy.allowNFCStateChange(false);
        return result;
    }

    public static class NfcStateChangeReceiver extends BroadcastReceiver {
        public NfcStateChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.info("NfcPolicyMDMUtils", "@NFCStateChangeBroadcastReceiver -> onReceive() - intent = " + intent);
            if (intent != null) {
                String action = intent.getAction();
                if ("android.nfc.action.ADAPTER_STATE_CHANGED".equals(action)) {
                    // A missing extra defaults to 1, which is handled as the off state and so
                    // opens the signal.
                    int state = intent.getIntExtra("android.nfc.extra.ADAPTER_STATE", 1);
                    switch (state) {
                        case 1:
                            AppLog.info("NfcPolicyMDMUtils", "@NFCStateChangeBroadcastReceiver -> state = NfcAdapter.STATE_OFF ");
                            break;
                        case 3:
                            AppLog.info("NfcPolicyMDMUtils", "@NFCStateChangeBroadcastReceiver -> state = NfcAdapter.STATE_ON ");
                            break;
                        // Other states return without opening the signal, so the wait goes on
                        // until an off or on state arrives or the timeout passes.
                        default:
                            return;
                    }

                    // The signal is null until the first locked toggle; a broadcast before then is
                    // only logged.
                    if (NfcPolicyMdmUtils.stateChangeSignal != null) {
                        NfcPolicyMdmUtils.stateChangeSignal.open();
                    }
                }
            }

        }
    }
}
