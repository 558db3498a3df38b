/*
 * Turns hardware key events reported by Knox broadcasts into actions for the configured key
 * mapping: it either forwards press and release broadcasts to a target app or launches an app on a
 * short press. onStartCommand loads the mapping flags, target packages and action strings into
 * fields. keyReceiver, registered in onCreate, reads those fields on each key event and picks a
 * handler. The static handlers take the service instance and act on its fields, and
 * handleXCoverHardKey posts a LongPressRunnable to the handler on handlerThread one second after a
 * press. launchApplication starts a component through the Knox ApplicationPolicy.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.keymapping;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.common.AppLog;
import app.common.DeviceInfo;
import app.policy.keymapping.LongPressRunnable;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.MSTeams;
import com.samsung.android.knox.kpu.common.KPUConstants;

public class KPUKeyMappingService extends Service {

    /**
     * Declared before handlerThread because that field's initializer uses it, and instance
     * initializers run in textual order.
     */
    public final String tag = KPUKeyMappingService.class.getSimpleName();

    // Handler per la gestione dei Messaggi e dei relativi Runnable
    public Handler handler;
    // Informazioni e gestione del Thread
    public HandlerThread handlerThread = new HandlerThread(tag);
    /**
     * Built in onCreate with both Knox hard-key actions and used only to register keyReceiver.
     */
    public IntentFilter intentFilter;

    /**
     * Feature flags reloaded by onStartCommand; keyReceiver uses them to choose between forwarding
     * a key to an app and the built-in short/long press launch.
     */
    public boolean msTeamsPttEnabled = false;
    public boolean genericPttEnabled = false;
    public boolean genericTopEnabled = false;
    public boolean genericSideEnabled = false;

    // Identifica se è stato premuto un tasto: con questa variabile so se ho eseguito una pressione "normale" o una "Long Pressure"
    public volatile boolean keyDown = false;
    /**
     * A key-up counts as a short press in handleXCoverHardKey only while this is false; every
     * key-down resets it to false.
     */
    public volatile boolean longPressed = false;
    /**
     * Component strings in the form 'package' or 'package/activity'; the part before the first
     * slash is used as the package for the top-activity check and the launch.
     */
    public String pttComponent = null;
    public String pttFallbackComponent = null;

    public String emergencyComponent = null;
    public String emergencyFallbackComponent = null;

    /**
     * Target package and broadcast actions for the generic mappings. They are read only when the
     * matching flag is set, so values from an earlier enabled configuration stay in place after
     * the flag turns off but are no longer used.
     */
    public String genericPttPackage = null;
    public String genericPttPressIntent = null;
    public String genericPttReleaseIntent = null;
    public String genericTopPackage = null;
    public String genericTopPressIntent = null;
    public String genericTopReleaseIntent = null;
    public String genericSidePackage = null;
    public String genericSidePressIntent = null;
    public String genericSideReleaseIntent = null;

    // Definisco il Broadcast Receiver e gli intendFilter

    public BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onReceive(@NonNull Context context, Intent intent) {
            AppLog.info(tag, "@onReceive");
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equals("com.samsung.android.knox.intent.action.HARD_KEY_REPORT")) {
                    AppLog.info(tag, "@onReceive -> ACTION_HARD_KEY_REPORT");

                    // A missing key code defaults to 0, which matches none of the branches below,
                    // so the event is dropped.
                    int keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 0);
                    // Every handler treats 1 as a press and 2 as a release; 0 is the default when
                    // the extra is absent.
                    int keyPressType = 0;

                    // Above API 33 the new report type extra is read first, falling back to the old one
                    if (DeviceInfo.getApiLevel() > Build.VERSION_CODES.TIRAMISU) {
                        keyPressType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 0);
                        // Zero means the new extra was absent or zero, so the older extra is
                        // tried.
                        if (keyPressType == 0) {
                            keyPressType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 0);
                        }
                    } else {
                        keyPressType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 0);
                    }

                    // 1015: PTT key
                    if (keyCode == 1015) {
                        // Priority for the PTT key: the MS Teams mapping first, then the generic
                        // mapping, then the built-in short/long press launch.
                        if (msTeamsPttEnabled) {
                            handleMSTeamsPttHardKey(KPUKeyMappingService.this, context, keyPressType);
                        } else if (genericPttEnabled) {
                            handleGenericPTTHardKeyPress(KPUKeyMappingService.this, context, keyPressType);
                        } else {
                            handleXCoverHardKey(KPUKeyMappingService.this, context, keyCode, keyPressType);
                        }
                    // 1079: emergency (top) key
                    } else if (keyCode == 1079) {
                        if (genericTopEnabled) {
                            handleGenericTopHardKeyPress(KPUKeyMappingService.this, context, keyPressType);
                        }
                        else {
                            handleXCoverHardKey(KPUKeyMappingService.this, context, keyCode, keyPressType);
                        }
                    } else {
                        // Any other key is forwarded only if it is the power (side) key and the
                        // side mapping is enabled; everything else is ignored.
                        if (keyCode == KeyEvent.KEYCODE_POWER && genericSideEnabled) {
                            handleGenericSideHardKeyPress(KPUKeyMappingService.this, context, keyPressType);
                        }
                    }
                } else if (action.equals("com.samsung.android.knox.intent.action.HARD_KEY_PRESS")) {
                    // HARD_KEY_PRESS carries its press type in the older extra only; here only the
                    // power key is acted on, and only when the MS Teams mapping is on.
                    int keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 0);
                    int keyAction = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 0);
                    if (keyCode == KeyEvent.KEYCODE_POWER) {
                        if (msTeamsPttEnabled) {
                            handleMSTeamsPttHardKey(KPUKeyMappingService.this, context, keyAction);
                        }
                    }
                }
            }
        }

    };

    /**
     * Broadcasts the key to the MS Teams package with a timestamp extra;
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach that package even if it is in the
     * stopped state.
     */
    public static void handleMSTeamsPttHardKey(KPUKeyMappingService service, Context context, int keyPressType) {
        AppLog.info(service.tag, "@handleMSTeamsPTTHardKeyPress" + keyPressType);
        Intent intent = new Intent();
        intent.setPackage(MSTeams.APP_PACKAGE_NAME);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(MSTeams.EXTRA_KEY_PRESS_TIMESTAMP, System.currentTimeMillis());

        if (keyPressType == 1) {
            intent.setAction(MSTeams.ACTION_KEY_PRESS_DOWN);
        } else if (keyPressType == 2) {
            intent.setAction(MSTeams.ACTION_KEY_PRESS_UP);
        }
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Forwards the top key to the configured package, attaching a timestamp and a KeyEvent so the
     * receiver sees both the key and its direction; the action is the stored press or release
     * string.
     */
    private static void handleGenericTopHardKeyPress(KPUKeyMappingService service, Context context, int keyPressType) {
        AppLog.info(service.tag, "@handleGenericTopHardKeyPress");
        Intent intent = new Intent();
        intent.setPackage(service.genericTopPackage);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("com.samsung.android.knox.extra.EVENT_TIMESTAMP", System.currentTimeMillis());
        if (keyPressType == 1) {
            // Extra della chiave premuta
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 1079);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            intent.setAction(service.genericTopPressIntent);
            AppLog.info(service.tag, "@handleGenericTopHardKeyPress: [Package name : " + service.genericTopPackage + "][Press intent : " + service.genericTopPressIntent + "]");
        } else if (keyPressType == 2) {
            // Extra della chiave premuta
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, 1079);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            intent.setAction(service.genericTopReleaseIntent);
            AppLog.info(service.tag, "@handleGenericTopHardKeyPress: [Package name : " + service.genericTopPackage + "][Release intent : " + service.genericTopReleaseIntent + "]");
        }
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Forwards the power (side) key the same way; a press type other than 1 or 2 returns without
     * sending anything.
     */
    private static void handleGenericSideHardKeyPress(KPUKeyMappingService service, Context context, int keyPressType) {
        AppLog.info(service.tag, "@handleGenericSideHardKeyPress");
        Intent intent = new Intent();
        intent.setPackage(service.genericSidePackage);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("com.samsung.android.knox.extra.EVENT_TIMESTAMP", System.currentTimeMillis());
        if (keyPressType == 1) {
            // Extra della chiave premuta
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            intent.setAction(service.genericSidePressIntent);
            AppLog.info(service.tag, "@handleGenericSideHardKeyPress: [Package name : " + service.genericSidePackage + "][Press intent : " + service.genericSidePressIntent + "]");
        } else if (keyPressType == 2) {
            // Extra della chiave premuta
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            intent.setAction(service.genericSideReleaseIntent);
            AppLog.info(service.tag, "@handleGenericSideHardKeyPress: [Package name : " + service.genericSidePackage + "][Release intent : " + service.genericSideReleaseIntent + "]");
        } else {
            return;
        }
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Forwards the PTT key the same way, using the generic PTT package and the actions loaded in
     * onStartCommand.
     */
    private static void handleGenericPTTHardKeyPress(KPUKeyMappingService service, Context context, int keyPressType) {
        AppLog.info(service.tag, "@handleGenericPTTHardKeyPress");
        Intent intent = new Intent();
        intent.setPackage(service.genericPttPackage);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("com.samsung.android.knox.extra.EVENT_TIMESTAMP", System.currentTimeMillis());
        // INTENT PRESS
        if (keyPressType == 1) {
            // Extra della chiave premuta
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 1015);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            intent.setAction(service.genericPttPressIntent);
            AppLog.info(service.tag, "@handleGenericPTTHardKeyPress: [Package name : " + service.genericPttPackage + "][Press intent : " + service.genericPttPressIntent + "]");
        } else if (keyPressType == 2) {
            // Extra della chiave premuta
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, 1015);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            intent.setAction(service.genericPttReleaseIntent);
            AppLog.info(service.tag, "@handleGenericPTTHardKeyPress: [Package name : " + service.genericPttPackage + "][Release intent : " + service.genericPttReleaseIntent + "]");
        }
        // Comunico al sistema Android l'avvenuta pressione del tasto PTT
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Built-in mapping. A press schedules a LongPressRunnable one second later on the handler
     * thread. A release while keyDown is true and longPressed is still false cancels the pending
     * work and launches the short-press component.
     */
    public static void handleXCoverHardKey(final KPUKeyMappingService service,final Context context, final int keyCode, final int keyPressType) {
        AppLog.info(service.tag, "@handleXCoverHardKeyPress");
        if (keyPressType == 1) {
            AppLog.info(service.tag, "@onReceive -> KEY_ACTION_DOWN ");
            // Reset both flags so that each new press starts a fresh short/long decision.
            service.keyDown = true;
            service.longPressed = false;
            // Needs handler, which onCreate creates; a release within 1000 ms cancels this post.
            service.handler.postDelayed(new LongPressRunnable(service, keyCode, context), 1000L);
        } else if (keyPressType == 2) {
            AppLog.info(service.tag, "@onReceive -> KEY_ACTION_UP ");
            // Example: a key-down at 0 ms schedules the runnable for 1000 ms; a key-up at 600 ms
            // finds keyDown true and longPressed false, so this branch runs.
            if (service.keyDown && !service.longPressed) {
                AppLog.info(service.tag, "keyPressType == KEY_ACTION_UP, NON-Long press");
                // Drops every pending post on this handler, not only this key's runnable, so the
                // long-press action cannot follow the short press.
                service.handler.removeCallbacksAndMessages(null);
                String onPressApp;
                if (keyCode == 1079) {
                    AppLog.info(service.tag, "@onReceive -> KEY_ACTION_UP -> KEYCODE_EMERGENCY");
                    if (!TextUtils.isEmpty(service.emergencyComponent)) {
                        // For 'com.example.app/.Main' this yields 'com.example.app'; without a
                        // slash the whole string is the package.
                        String packageName = service.emergencyComponent.split("/")[0];
                        // The app is launched only if it is not already the top activity, so
                        // repeated short presses do not relaunch it.
                        if (!KeyMappingPolicyMDMUtils.isTopActivity(packageName)) {
                            onPressApp = service.emergencyComponent;
                            service.launchApplication(onPressApp, context);
                        }
                    }
                } else if (keyCode == 1015) {
                    AppLog.info(service.tag, "@onReceive -> KEY_ACTION_UP -> KEYCODE_PTT");
                    if (!TextUtils.isEmpty(service.pttComponent)) {
                        String packageName = service.pttComponent.split("/")[0];
                        if (!KeyMappingPolicyMDMUtils.isTopActivity(packageName)) {
                            onPressApp = service.pttComponent;
                            service.launchApplication(onPressApp, context);
                        }
                    }
                }
                // Clearing keyDown means a second release without a new press launches nothing.
                service.keyDown = false;
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns no interface.
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCreate() {
        AppLog.info(tag, "@onCreate");
        super.onCreate();
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive. The handler must also exist before the receiver can reach handleXCoverHardKey.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Pre-Register Broadcast Receiver
        AppLog.info(tag,"@registerBroadcastReceiver");
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.android.knox.intent.action.HARD_KEY_PRESS");
        intentFilter.addAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
        // From API 33 a flags argument is accepted; RECEIVER_NOT_EXPORTED keeps out broadcasts
        // from other apps, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(keyReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(keyReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.info(tag, "@onStartCommand");
        // Every start reloads the whole configuration, so sending a start command is how a changed
        // mapping takes effect.
        msTeamsPttEnabled = KeyMappingPolicyMDMUtils.isPttKeyEnabled();
        genericPttEnabled = KeyMappingPolicyMDMUtils.isPttLongPressEnabled();
        genericTopEnabled = KeyMappingPolicyMDMUtils.isTopKeyEnabled();

        if (genericPttEnabled) {
            genericPttPackage = KeyMappingPolicyMDMUtils.getGenericPttPackage();
            // Action strings come from device-protected storage, which can be read before the user
            // unlocks the device; a missing key yields null.
            genericPttPressIntent = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", MODE_PRIVATE)
                    .getString("GENERIC_PTT_PRESS_INTENT_KEY", null);
            genericPttReleaseIntent = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", MODE_PRIVATE)
                    .getString("GENERIC_PTT_RELEASE_INTENT_KEY", null);
        }

        if (genericTopEnabled) {
            genericTopPackage = KeyMappingPolicyMDMUtils.getGenericTopPackage();
            genericTopPressIntent = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", MODE_PRIVATE)
                    .getString("GENERIC_TOP_PRESS_INTENT_KEY", null);
            genericTopReleaseIntent = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", MODE_PRIVATE)
                    .getString("GENERIC_TOP_RELEASE_INTENT_KEY", null);
        }

        genericSideEnabled =  KeyMappingPolicyMDMUtils.isSideKeyEnabled();

        if (genericSideEnabled) {
            genericSidePackage =  KeyMappingPolicyMDMUtils.getGenericSidePackage();
            genericSidePressIntent = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", MODE_PRIVATE)
                    .getString("GENERIC_SIDE_PRESS_INTENT_KEY", null);
            genericSideReleaseIntent = DeviceInfo.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", MODE_PRIVATE)
                    .getString("GENERIC_SIDE_RELEASE_INTENT_KEY", null);
        }

        // Short-press components are read on every start regardless of flags, because
        // handleXCoverHardKey is the fallback whenever a forwarding mapping is off.
        pttComponent = KeyMappingPolicyMDMUtils.getPttPressKey();
        pttFallbackComponent = KeyMappingPolicyMDMUtils.getPttLongPressKey();

        emergencyFallbackComponent = KeyMappingPolicyMDMUtils.getTopLongPressKey();
        emergencyComponent = KeyMappingPolicyMDMUtils.getTopPressKey();

        // The stop action still reloads the configuration above before calling stopSelf, which
        // requests a stop rather than performing it at once.
        if (intent != null && intent.getAction() != null) {
            if ("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE".equals(intent.getAction())) {
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // may then be null, which the check above allows.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        AppLog.info(tag, "@onDestroy");
        super.onDestroy();
        // Unregistering stops key events from arriving; quitting the thread's looper discards any
        // pending long-press runnables.
        if (keyReceiver != null) {
            unregisterReceiver(keyReceiver);
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Starts the component through Knox ApplicationPolicy.startApp. On an organization-owned
     * managed profile in profile-owner mode it uses the parent-profile instance, so the call
     * targets the parent profile.
     */
    public final void launchApplication(String component, Context context) {
        AppLog.info(tag, "@launchApplication");
        EnterpriseDeviceManager deviceManager;
        boolean packageRunning = false;
        if (DeviceInfo.isOrganizationOwnedManagedProfile() &&
                DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            deviceManager = EnterpriseDeviceManager.getParentInstance(context);
        } else {
            deviceManager = EnterpriseDeviceManager.getInstance(context);
        }
        ApplicationPolicy mdmApplicationPolicy = deviceManager.getApplicationPolicy();
        try {
            // 'pkg/cls' is split into package and activity; a component without a slash passes a
            // null activity.
            if (component.contains("/")) {
                packageRunning = mdmApplicationPolicy.startApp(component.split("/")[0], component.split("/")[1]);
            } else {
                packageRunning = mdmApplicationPolicy.startApp(component, null);
            }
            // The result is only logged, and a false return is not retried.
            if (packageRunning) {
                AppLog.info(tag, "application package is running on device");
            } else {
                AppLog.info(tag, "application package is not running on device");
            }
        } catch (SecurityException e) {
            AppLog.info(tag, "SecurityException: " + e.toString());
        }
    }
}
