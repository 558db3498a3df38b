/*
 * Runs once a key counts as long-pressed. It first marks the long press on the shared
 * KPUKeyMappingService by setting longPressed and clearing keyDown. Then, for the two handled key
 * codes, it opens the configured fallback component through that service, unless the component's
 * package is already the top activity.
 */
package app.policy.keymapping;

import android.content.Context;
import android.text.TextUtils;

import app.common.AppLog;

import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KeyMappingPolicyMDMUtils;

public class LongPressRunnable implements Runnable {
    public final KPUKeyMappingService keyMappingService;
    public final int keyCode;
    public final Context context;

    public LongPressRunnable(KPUKeyMappingService keyMappingService, final int keyCode, Context context) {
        this.keyMappingService = keyMappingService;
        this.keyCode = keyCode;
        this.context = context;
    }

    @Override
    public void run() {
        AppLog.info(keyMappingService.tag, "Long press");
        // The flags are changed before any launch, so the service sees a long press even when no
        // fallback is configured. The same holds when the key code matches neither case below;
        // such key codes do nothing more.
        keyMappingService.longPressed = true;
        keyMappingService.keyDown = false;
        switch (keyCode) {
            // KEYCODE_PTT
            case 1015:
                AppLog.info(keyMappingService.tag, "@onReceive -> KEY_ACTION_DOWN -> KEYCODE_PTT");
                if (!TextUtils.isEmpty(keyMappingService.pttFallbackComponent)) {
                    // The component is held as package/class, and the part before the first slash
                    // is the package. For example, "pkg/.Main" gives "pkg", and a value with no
                    // slash is used whole.
                    String pttFallbackPackageName = keyMappingService.pttFallbackComponent.split("/")[0];
                    boolean isPttApplicationForeground = KeyMappingPolicyMDMUtils.isTopActivity(pttFallbackPackageName);
                    // The launch is skipped when that package is already on top, so an app that is
                    // already shown is not started again.
                    if (!isPttApplicationForeground) {
                        keyMappingService.launchApplication(keyMappingService.pttFallbackComponent, context);
                    }
                }
                break;

            // KEYCODE_EMERGENCY
            case 1079:
                AppLog.info(keyMappingService.tag, "@onReceive -> KEY_ACTION_DOWN -> KEYCODE_EMERGENCY");
                if (!TextUtils.isEmpty(keyMappingService.emergencyFallbackComponent)) {
                    // The same package extraction and top-activity check as the PTT case, applied
                    // to the emergency fallback.
                    String emergencyFallbackPackage = keyMappingService.emergencyFallbackComponent.split("/")[0];
                    boolean isEmergencyFallbackApplicationForeground = KeyMappingPolicyMDMUtils.isTopActivity(emergencyFallbackPackage);
                    if (!isEmergencyFallbackApplicationForeground) {
                        keyMappingService.launchApplication(keyMappingService.emergencyFallbackComponent, context);
                    }
                }
                break;
        }
    }
}
