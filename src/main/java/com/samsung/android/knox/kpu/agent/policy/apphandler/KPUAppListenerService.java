/*
 * Keeps a persisted buffer that maps each policy type name to the set of package names it is
 * waiting on, and reapplies that policy once one of those packages is installed. Start intents add
 * entries to the buffer. Package-added broadcasts and already-installed packages feed package
 * names into a handler running on a private thread. The handler reads the buffer entry for the
 * package, posts a policy-specific apply step, then drops the type's buffer entry when nothing is
 * left pending for it, and stops the service once the buffer is empty. A separate message chain
 * makes sure the enterprise agent package is present and current, then sends a cross-profile
 * request carrying the package list.
 */
package com.samsung.android.knox.kpu.agent.policy.apphandler;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.policy.util.PolicyUtils;
import app.kpu.storage.KpuPreferences;
import app.common.AppLog;
import app.common.DeviceInfo;
import kpu.install.InstallManager;
import app.kpu.policy.BasePolicyApplier;
import app.kpu.policy.MdmUtils;
import app.policy.application.ApplicationPolicyApplier;
import app.policy.application.ApplicationPolicyMdmUtils;
import firewall.policy.applier.FirewallPolicyApplier;
import app.policy.keymapping.KeyMappingPolicyApplier;
import app.kpu.peripheral.PeripheralPolicyApplier;
import app.kpu.policy.settings.applier.SettingsPolicyApplier;
import app.kpu.policy.settings.applier.SettingsPolicyMdmUtils;
import app.kpu.ucm.apply.UcmPolicyApplier;
import app.kpu.listener.AppInstallCallback;
import app.kpu.listener.PendingPolicyBuffer;
import app.kpu.listener.UcmRefreshReceiver;
import kpu.ui.UiManager;
import app.profile.parser.ProfileParserUtils;

import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyResponseReceiver;
import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyTransferReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyTransferActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.ucm.core.UniversalCredentialUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

/**
 * A started, sticky service: all buffer and policy work runs on mHandlerThread through
 * mServiceHandler, while the receivers only post messages to it.
 */
public class KPUAppListenerService extends Service {
    static final String TAG = "KPUAppListenerService";

    /**
     * Held by the EVT_HANDLE_MESSAGE_FROM_BUFFER step while it reads mPolicyBuffer, so that work
     * is serialized against any other code that locks the same object.
     */
    public static final Object LOCK = new Object();

    /**
     * Background thread whose looper backs mServiceHandler; started in onCreate and quit in
     * clearHandler.
     */
    public HandlerThread mHandlerThread;

    /**
     * Null after clearHandler, so anything that posts to it after onDestroy would fail.
     */
    public ServiceHandler mServiceHandler;

    /**
     * System receiver for package installs, and an in-process receiver for the app's own
     * PACKAGE_ADDED action; both only forward the package name to mServiceHandler.
     */
    public PackageInstallMonitorReceiver mPackageReceiver;
    public PackageInstallLocalReceiver mLocalReceiver;
    /**
     * Non-null only while a UCM refresh is awaited; handleUCMRefresh creates it and
     * clearUCMRefreshReceiver drops it.
     */
    public BroadcastReceiver ucmRefreshReceiver;

    /**
     * Pending work keyed by POLICY_TYPE name. It becomes null after handleStopService, which the
     * EVT_CHECK_NEED_STOP and buffer steps check before using it.
     */
    public PendingPolicyBuffer mPolicyBuffer;

    /**
     * Set to this service in onCreate before the receivers are registered, because
     * registerBroadcastReceiver passes it to LocalBroadcastManager.
     */
    public Context serviceContext;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppLog.info(TAG, "@onCreate");
        mHandlerThread = new HandlerThread("KPUAppListenerService");
        mHandlerThread.start();

        mServiceHandler = new ServiceHandler(mHandlerThread.getLooper());
        mPolicyBuffer = new PendingPolicyBuffer();
        serviceContext = this;

        registerBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        AppLog.info(TAG, "@onDestroy");
        super.onDestroy();
        clearHandler();
        unRegisterBroadcastReceiver();
        clearUCMRefreshReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.info(TAG, "@onStartCommand");
        KPUConstants.POLICY_TYPE policyType;

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // Both extras must be present and the package array non-empty; otherwise the start
            // action does nothing beyond logging.
            String[] packages = intent.getStringArrayExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PACKAGE_NAME");
            policyType = (KPUConstants.POLICY_TYPE) intent.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_POLICY_TYPE");

            if (action.equals("com.samsung.android.knox.kpu.ACTION_START_SERVICE")) {
                if (policyType != null && packages != null && packages.length > 0) {
                    // Cross-profile requests replace rather than merge: the old entry is removed
                    // first. For example, a stored {a,b} followed by a request for [c] leaves {c},
                    // while other types merge, so {a} plus [b,c] gives {a,b,c}.
                    if (policyType == KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY) {
                        PendingPolicyBuffer crossProfileBuffer = mPolicyBuffer;
                        crossProfileBuffer.pendingPackages.remove(KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY.toString());
                        crossProfileBuffer.persist();
                    }

                    // add the packages to the pending set of this policy type
                    PendingPolicyBuffer policyBuffer = mPolicyBuffer;
                    String policyName = policyType.name();
                    AppLog.info("KPUApplyPolicyBuffer", "@AddItem");
                    if (!TextUtils.isEmpty(policyName) && packages.length > 0) {
                        // Duplicate package names collapse because the sets are HashSets; the
                        // buffer is persisted after every change so recoverPolicyApplyData can
                        // rebuild it.
                        Set<String> pendingSet = policyBuffer.pendingPackages.containsKey(policyName)
                                ? policyBuffer.pendingPackages.get(policyName) : null;
                        if (pendingSet != null) {
                            pendingSet.addAll(new HashSet<>(Arrays.asList(packages)));
                            policyBuffer.pendingPackages.put(policyName, pendingSet);
                        } else {
                            policyBuffer.pendingPackages.put(policyName, new HashSet<>(Arrays.asList(packages)));
                        }
                        policyBuffer.persist();
                    } else {
                        AppLog.error("KPUApplyPolicyBuffer", "No need to add empty package");
                    }

                    // UCM packages on a profile-owner device also start the enterprise agent and
                    // cross-profile chain, beginning with EVT_CHECK_KES_CROSS_PROFILE.
                    if (policyType == KPUConstants.POLICY_TYPE.UCM_CATEGORY && DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                        mServiceHandler.sendPackagesMessage(EVENT_TYPE.EVT_CHECK_KES_CROSS_PROFILE, packages);
                    }

                    // Packages installed before the request arrived would never trigger an install
                    // broadcast, so they are checked right away; the rest wait for a PACKAGE_ADDED
                    // event.
                    for (String pkg : packages) {
                        if (ProfileParserUtils.isPackageInstalled(pkg)) {
                            mServiceHandler.sendPackageMessage(EVENT_TYPE.EVT_HANDLE_MESSAGE_FROM_BUFFER, pkg);
                        }
                    }
                }
            } else if ("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE".equals(action)) {
                handleStopService();
            }
        }

        // START_STICKY makes the system redeliver a null intent after killing the process, which
        // is the only case that reloads the buffer.
        if (intent == null) {
            AppLog.info(TAG, "onStartCommand : intent == null handle service recovery case");
            recoverPolicyApplyData();
        }
        return START_STICKY;
    }

    /**
     * Registers two receivers: the platform package-added broadcast, and a local broadcast the app
     * uses to report installs itself.
     */
    private void registerBroadcastReceiver() {
        AppLog.info(TAG, "@registerBroadcastReceiver");
        mPackageReceiver = new PackageInstallMonitorReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Platform package-added intents carry a package: URI, so the filter needs this data
        // scheme to match them.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);

        mLocalReceiver = new PackageInstallLocalReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.samsung.android.knox.kpu.action.PACKAGE_ADDED");

        // Local broadcasts stay inside this process; the matching unregister in
        // unRegisterBroadcastReceiver uses the same context.
        LocalBroadcastManager.getInstance(serviceContext).registerReceiver(mLocalReceiver, iFilter);
    }

    /**
     * Each receiver is nulled after unregistering, so a second call does not try to unregister it
     * again.
     */
    private void unRegisterBroadcastReceiver() {
        AppLog.info(TAG, "@unRegisterBroadcastReceiver");

        if (mPackageReceiver != null) {
            unregisterReceiver(mPackageReceiver);
            mPackageReceiver = null;
        }

        if (mLocalReceiver != null) {
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(serviceContext);
            mLocalBroadcastManager.unregisterReceiver(mLocalReceiver);
            mLocalReceiver = null;
        }
    }

    /**
     * Empties and then drops the buffer, so any later buffer message returns early on the null
     * check.
     */
    public final void handleStopService() {
        AppLog.info(TAG, "@handleStopService");
        if (mPolicyBuffer != null) {
            PendingPolicyBuffer policyBuffer = mPolicyBuffer;
            policyBuffer.pendingPackages.clear();
            policyBuffer.pendingPackages = null;
            mPolicyBuffer = null;
        }
        // Clears the stored retry set that recoverPolicyApplyData reads back, so a later sticky
        // restart does not revive the stopped work.
        KpuPreferences.getInstance().setRetryAfterPackages(null);
        stopSelf();
    }

    private void clearHandler() {
        AppLog.info(TAG, "@clearHandler");
        if (mServiceHandler != null) {
            // Passing null removes every pending message and posted runnable, including the
            // delayed retries and the 1–2 s apply runnables.
            mServiceHandler.removeCallbacksAndMessages(null);
            mServiceHandler = null;
        }
        if (mHandlerThread != null) {
            // quitSafely lets messages that are already due finish before the looper stops.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
    }

    // Re-fill policy buffer from the stored data
    private void recoverPolicyApplyData() {
        AppLog.info(TAG, "recoverPolicyApplyData");

        PendingPolicyBuffer policyBuffer = new PendingPolicyBuffer();
        mPolicyBuffer = policyBuffer;
        AppLog.info("KPUApplyPolicyBuffer", "@recoverPolicyApplyData");
        // The buffer is replaced, not merged; its content comes entirely from what the stored
        // retry set holds at restart.
        policyBuffer.pendingPackages = KpuPreferences.getInstance().getRetryAfterPackages();
    }

    /**
     * Receives the platform broadcast on the main thread and hands the installed package name over
     * to the handler thread.
     */
    public class PackageInstallMonitorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.info(TAG, "PackageInstallMonitorBroadcastReceiver @onReceive()");
            if (intent != null && Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // The package name is the URI's scheme-specific part: for example,
                // "package:com.example.app" gives "com.example.app".
                String packageName = Objects.requireNonNull(intent.getData()).getEncodedSchemeSpecificPart();

                mServiceHandler.sendPackageMessage(EVENT_TYPE.EVT_HANDLE_MESSAGE_FROM_BUFFER, packageName);
            }
        }
    }

    /**
     * Same hand-off as the platform receiver, but here the package name comes from a string extra
     * rather than the intent data.
     */
    public class PackageInstallLocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.info(TAG, "PackageInstallMonitorLocalBroadcastReceiver @onReceive()");
            if (intent != null && "com.samsung.android.knox.kpu.action.PACKAGE_ADDED".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES");
                mServiceHandler.sendPackageMessage(EVENT_TYPE.EVT_HANDLE_MESSAGE_FROM_BUFFER, packageName);
            }
        }
    }

    /**
     * Only NOT_EXIST is checked in this class; it ends the buffer step for that package without
     * applying anything.
     */
    public enum InstallStatus {
        ALL_INSTALLED, PARTIAL_INSTALLED, NOT_EXIST
    }

    // Message types of the service handler; a message's "what" is the ordinal
    public enum EVENT_TYPE {
        EVT_UPDATE_POLICY_APPLIED,
        EVT_CHECK_NEED_STOP,
        EVT_HANDLE_MESSAGE_FROM_BUFFER,
        EVT_CHECK_KES_CROSS_PROFILE,
        EVT_SEND_KES_CROSS_PROFILE_BROADCAST,
        EVT_SEND_KES_CROSS_PROFILE_BROADCAST_REPEAT,
        EVT_PACKAGE_CHECK
    }


    /**
     * Runs every message on mHandlerThread. The helpers wrap payloads into Message objects whose
     * what field is the EVENT_TYPE ordinal, and handleMessage turns that ordinal back into the
     * enum.
     */
    public class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public final void sendEmptyMessage(EVENT_TYPE eventType) {
            sendMessage(Message.obtain(this, eventType.ordinal()));
        }

        public void sendPackageMessage(EVENT_TYPE eventType, String packageName) {
            sendMessage(Message.obtain(this, eventType.ordinal(), packageName));
        }

        public final void sendPackagesMessage(EVENT_TYPE eventType, Object packages) {
            sendMessage(Message.obtain(this, eventType.ordinal(), packages));
        }

        public void sendPolicyMessage(EVENT_TYPE eventType, KPUConstants.POLICY_TYPE policyType) {
            sendMessage(Message.obtain(this, eventType.ordinal(), policyType));
        }

        /**
         * The delay is in milliseconds: 5000 and 15000 are used by the KES chain.
         */
        public void sendPackagesDelayedMessage(EVENT_TYPE eventType, String[] packages, long delay) {
            Message message = Message.obtain(this, eventType.ordinal(), packages);
            sendMessageDelayed(message, delay);
        }

        // remove one entry from buffer
        public final void removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE policyType) {
            AppLog.info(TAG, "removeKPUApplyPolicyBufferItem()");
            // Persists straight after removing, so the stored copy matches the in-memory map.
            PendingPolicyBuffer policyBuffer = mPolicyBuffer;
            policyBuffer.pendingPackages.remove(policyType.name());
            policyBuffer.persist();
        }

        @Override
        public void handleMessage(Message msg) {
            KPUConstants.POLICY_TYPE policyType;
            switch (EVENT_TYPE.values()[msg.what]) {
                case EVT_CHECK_NEED_STOP:
                    // The service stops only when the buffer still exists and holds no policy
                    // types at all; a single remaining type keeps it running.
                    if (mPolicyBuffer != null && mPolicyBuffer.pendingPackages.isEmpty()) {
                        handleStopService();
                    }

                    break;
                case EVT_HANDLE_MESSAGE_FROM_BUFFER:

                    // The return statements below leave handleMessage entirely; that also releases
                    // the lock when the synchronized block exits.
                    synchronized (KPUAppListenerService.LOCK) {
                        String pkg = (String) msg.obj;
                        if (mPolicyBuffer == null) {
                            return;
                        }
                        // Each entry pairs an InstallStatus at index 0 with a policy type name at
                        // index 1.
                        LinkedList<Object[]> pkgStatusList = mPolicyBuffer.consumeInstallState(pkg);
                        // Each pass acts only on the head of the list. When more than one entry
                        // came back, the same package is queued again after 10 s, so the remaining
                        // entries are reached by later passes.
                        if (pkgStatusList.size() > 1) {
                            sendMessageDelayed(Message.obtain(this, EVENT_TYPE.EVT_HANDLE_MESSAGE_FROM_BUFFER.ordinal(), pkg),
                                    10000L);
                        }
                        Object[] pkgStatus = pkgStatusList.peek();
                        if (pkgStatus != null) {
                            // A package with no buffer entry ends the step here, without applying
                            // any policy.
                            if (pkgStatus[0] == InstallStatus.NOT_EXIST) {
                                return;
                            }
                            policyType = null;
                            String type = (String) pkgStatus[1];

                            // An unknown name throws IllegalArgumentException and a null name
                            // throws NullPointerException; either way policyType stays null and
                            // nothing is dispatched.
                            try {
                                policyType = KPUConstants.POLICY_TYPE.valueOf(type);
                            } catch (IllegalArgumentException | NullPointerException e) {
                                e.printStackTrace();
                                AppLog.info(TAG, e.getMessage());
                            }
                            if (policyType != null) {
                                // Most cases post an EVT_UPDATE_POLICY_APPLIED message;
                                // cross-profile replies directly, and UCM waits for a refresh-done
                                // broadcast.
                                switch (policyType) {
                                    case DISABLE_APPLICATION_CATEGORY:
                                        handleDisableApplication();
                                        break;
                                    case KEY_MAPPING_GENERIC:
                                        handleKeyMappingGeneric();
                                        break;
                                    case INPUT_METHOD:
                                        handleInputMethod();
                                        break;
                                    case APP_AUTO_LAUNCH:
                                        handleAppAutoLaunch();
                                        break;
                                    case PERIPHERAL_PLUGIN:
                                        handlePeripheralPlugin();
                                        break;
                                    case BATTERY_OPTIMIZATION_WHITELIST:
                                        handleBatteryOptimizationWhitelist();
                                        break;
                                    case FIREWALL_CATEGORY:
                                        handleFirewallCategory();
                                        break;
                                    case CROSS_PROFILE_CATEGORY:
                                        handleCrossProfile(pkg);
                                        break;
                                    case UCM_CATEGORY:
                                        handleUCMRefresh();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    }

                case EVT_UPDATE_POLICY_APPLIED:
                    // Each case applies its policy and then removes the type from the buffer only
                    // when hasNoPending reports nothing left, followed by a stop check.
                    policyType = (KPUConstants.POLICY_TYPE) msg.obj;
                    switch (policyType) {
                        case UCM_CATEGORY:
                            // UCM is the only case that removes its buffer entry without asking
                            // hasNoPending, and it also unregisters the refresh receiver.
                            handlePolicyApply(KPUConstants.POLICY_TYPE.UCM_CATEGORY);
                            removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE.UCM_CATEGORY);
                            KPUAppListenerService.this.clearUCMRefreshReceiver();
                            sendEmptyMessage(EVENT_TYPE.EVT_CHECK_NEED_STOP);
                            break;

                        case INPUT_METHOD:
                            // The apply step is deferred 2 s here, and 1 s in the other delayed
                            // cases. The runnable reads mPolicyBuffer when it runs, not when it is
                            // posted.
                            mServiceHandler.postDelayed(() -> {
                                handlePolicyApply(KPUConstants.POLICY_TYPE.INPUT_METHOD);
                                if (mPolicyBuffer.hasNoPending(KPUConstants.POLICY_TYPE.INPUT_METHOD.name())) {
                                    mServiceHandler.removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE.INPUT_METHOD);
                                    mServiceHandler.sendEmptyMessage(EVENT_TYPE.EVT_CHECK_NEED_STOP);
                                }
                            }, 2000L);
                            break;
                        case DISABLE_APPLICATION_CATEGORY:
                            // Disable-application and key-mapping apply immediately, inside this
                            // message.
                            handlePolicyApply(KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY);

                            if (mPolicyBuffer.hasNoPending(KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY.name())) {
                                mServiceHandler.removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY);
                                mServiceHandler.sendEmptyMessage(EVENT_TYPE.EVT_CHECK_NEED_STOP);
                            }
                            break;

                        case KEY_MAPPING_GENERIC:
                            handlePolicyApply(KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC);

                            if (mPolicyBuffer.hasNoPending(KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC.name())) {
                                mServiceHandler.removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC);
                                mServiceHandler.sendEmptyMessage(EVENT_TYPE.EVT_CHECK_NEED_STOP);
                            }
                            break;

                        case APP_AUTO_LAUNCH:
                            mServiceHandler.postDelayed(() -> {
                                handlePolicyApply(KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH);

                                if (mPolicyBuffer.hasNoPending(KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH.name())) {
                                    mServiceHandler.removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH);
                                    mServiceHandler.sendEmptyMessage(EVENT_TYPE.EVT_CHECK_NEED_STOP);
                                }
                            }, 1000L);
                            break;
                        case PERIPHERAL_PLUGIN:
                            mServiceHandler.postDelayed(() -> {
                                handlePolicyApply(KPUConstants.POLICY_TYPE.PERIPHERAL_PLUGIN);
                                if (mPolicyBuffer.hasNoPending(KPUConstants.POLICY_TYPE.PERIPHERAL_PLUGIN.name())) {
                                    mServiceHandler.removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE.PERIPHERAL_PLUGIN);
                                    mServiceHandler.sendEmptyMessage(EVENT_TYPE.EVT_CHECK_NEED_STOP);
                                }
                            }, 1000L);
                            break;
                        case BATTERY_OPTIMIZATION_WHITELIST:
                            mServiceHandler.postDelayed(() -> {
                                handlePolicyApply(KPUConstants.POLICY_TYPE.BATTERY_OPTIMIZATION_WHITELIST);
                                if (mPolicyBuffer.hasNoPending(KPUConstants.POLICY_TYPE.BATTERY_OPTIMIZATION_WHITELIST.name())) {
                                    mServiceHandler.removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE.BATTERY_OPTIMIZATION_WHITELIST);
                                    mServiceHandler.sendEmptyMessage(EVENT_TYPE.EVT_CHECK_NEED_STOP);
                                }
                            }, 1000L);
                            break;
                        case FIREWALL_CATEGORY:
                            mServiceHandler.postDelayed(() -> {
                                handlePolicyApply(KPUConstants.POLICY_TYPE.FIREWALL_CATEGORY);
                                if (mPolicyBuffer.hasNoPending(KPUConstants.POLICY_TYPE.FIREWALL_CATEGORY.name())) {
                                    mServiceHandler.removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE.FIREWALL_CATEGORY);
                                    mServiceHandler.sendEmptyMessage(EVENT_TYPE.EVT_CHECK_NEED_STOP);
                                }
                            }, 1000L);
                            break;
                        default:
                            break;
                    }
                    break;

                case EVT_CHECK_KES_CROSS_PROFILE:
                    // The payload is the String[] that onStartCommand passed in with the UCM
                    // request.
                    String[] kesPackages = (String[]) msg.obj;
                    EVENT_TYPE nextEvent = EVENT_TYPE.EVT_SEND_KES_CROSS_PROFILE_BROADCAST;
                    // When the agent package is already present, the request goes straight to
                    // EVT_SEND_KES_CROSS_PROFILE_BROADCAST.
                    if (!ProfileParserUtils.isPackageInstalled("com.sec.enterprise.knox.cloudmdm.smdms")) {
                        // While the UI state is not IDLE, the same check is re-posted every 10 s,
                        // and this pass goes no further.
                        if (UiManager.getInstance().getState() != KPUConstants.KPU_STATE.IDLE) {
                            // check again later
                            postDelayed(() -> sendPackagesMessage(EVENT_TYPE.EVT_CHECK_KES_CROSS_PROFILE, kesPackages), 10000L);
                            break;
                        }
                        // With the agent missing and the UI idle, the chain moves on to the
                        // version check and install step.
                        nextEvent = EVENT_TYPE.EVT_PACKAGE_CHECK;
                    }
                    sendPackagesMessage(nextEvent, kesPackages);
                    break;

                case EVT_SEND_KES_CROSS_PROFILE_BROADCAST:
                    String[] packages = (String[]) msg.obj;
                    AppLog.info(TAG, "Sending cross profile");
                    // On SDK 29 a broadcast is sent; otherwise an activity is started. Each path
                    // disables the transfer component and enables the response component first, so
                    // the response can be received.
                    if (ProfileParserUtils.isSdkVersion(29)) {
                        AppLog.info("KPUUtils", "@sendCrossProfileAppListenerBroadcast");
                        ProfileParserUtils.setComponentEnabled(false, CrossProfilePolicyTransferReceiver.class);
                        ProfileParserUtils.setComponentEnabled(true, CrossProfilePolicyResponseReceiver.class);
                        Intent intent = new Intent("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN");
                        // setPackage keeps the broadcast inside this app's own package.
                        intent.setPackage(DeviceInfo.getContext().getPackageName());
                        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach a receiver whose
                        // app is in the stopped state.
                        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", packages);
                        // The request goes to the system user, which is the side expected to
                        // listen for the installs.
                        PolicyUtils.sendBroadcastToContainer(intent, UserHandle.SYSTEM);
                    } else {
                        Context context = getApplicationContext();
                        // Stays 1 until startActivity succeeds, so a second attempt is made only
                        // after the first one throws.
                        int crossProfileStarted = 1;
                        Intent intent = new Intent("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", packages);
                        ProfileParserUtils.setComponentEnabled(false, CrossProfilePolicyTransferActivity.class);
                        ProfileParserUtils.setComponentEnabled(true, CrossProfilePolicyResponseActivity.class);
                        try {
                            context.startActivity(intent);
                            crossProfileStarted = 0;
                        } catch (ActivityNotFoundException e) {
                            AppLog.error(TAG, "Activity not found, adding cross profile filter");
                        }
                        if (crossProfileStarted != 0) {
                            // After adding the transfer intent filter the same intent is tried
                            // once more; a second failure is only logged.
                            MdmUtils.addPolicyTransferFilter();
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                AppLog.error(TAG, "Activity not found");
                            }
                        }
                    }
                    break;

                case EVT_SEND_KES_CROSS_PROFILE_BROADCAST_REPEAT:
                    String[] packagesRepeat = (String[]) msg.obj;
                    AppLog.info(TAG, "Install KSP cross profile");
                    // Both paths ask the agent for its cross-profile setup, then schedule
                    // EVT_SEND_KES_CROSS_PROFILE_BROADCAST 15 s later.
                    if (ProfileParserUtils.isSdkVersion(29)) {
                        PolicyUtils.sendKesCrossProfileBroadcast();
                    } else {
                        MdmUtils.addKesCrossProfileIntentFilter();
                        // A failed launch ends the chain here, so no broadcast is scheduled.
                        boolean isStartCrossProfileSuccess = PolicyUtils.launchKesCrossProfileActivity();
                        if (!isStartCrossProfileSuccess) {
                            AppLog.info(TAG, "@sendKesCrossProfileIntentFirstTime : sending failed. start retry worker");
                            return;
                        }
                    }
                    sendPackagesDelayedMessage(EVENT_TYPE.EVT_SEND_KES_CROSS_PROFILE_BROADCAST, packagesRepeat, 15000L);
                    break;

                case EVT_PACKAGE_CHECK:
                    String[] packagesCheck = (String[]) msg.obj;
                    // The callback is given this service and the package list, so install results
                    // can come back to it.
                    InstallManager installManager = getInstallManagerForCheckIfKspPresent(packagesCheck);
                    // The listener is registered before the version check, so it is already in
                    // place if startUpdate runs.
                    installManager.registerInstallListener();

                    // Up to date against KES_REQUIRED_VERSION leads to the repeat step after 5 s.
                    // Otherwise an update is started, and no message is posted from here.
                    if (installManager.isUpToDate(DeviceInfo.getContext(), KPUConstants.KES_REQUIRED_VERSION)) {
                        AppLog.info(TAG, "KES latest version supported");
                        sendPackagesDelayedMessage(EVENT_TYPE.EVT_SEND_KES_CROSS_PROFILE_BROADCAST_REPEAT, packagesCheck, 5000L);
                    } else {
                        AppLog.info(TAG, "Downloading KES");
                        installManager.startUpdate(DeviceInfo.getContext(), "com.sec.enterprise.knox.cloudmdm.smdms");
                    }
                    break;
                default:

            }
        }
    }


    /**
     * Loads the current and reapply configurations and picks the profile-owner or device-owner
     * half. It then runs the applier for one policy type and finally refreshes reports. Any
     * Throwable is caught and logged, so a failing applier never ends the handler thread.
     */
    public void handlePolicyApply(KPUConstants.POLICY_TYPE policyType) {
        // Synchronized on the service instance, so concurrent calls, such as from the delayed
        // runnables or other callers, never overlap.
        synchronized (KPUAppListenerService.this) {
            AppLog.info(TAG, "@handlePolicyApply: policyType == " + policyType.name());

            try {
                KPUConfigurations mCurrentPolicy = PolicyUtils.loadCurrentConfigurations();
                KPUConfigurations mPreviousPolicy = PolicyUtils.loadReapplyConfigurations();

                BaseOwnerPolicy mCurrentOwnerPolicy;
                BaseOwnerPolicy mPreviousOwnerPolicy;

                // The previous policy is used whenever it is present, but the current one only
                // when it is also enabled. Otherwise an empty policy object stands in, so that
                // onResult always gets two non-null policies.
                if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                    mPreviousOwnerPolicy = (mPreviousPolicy != null && mPreviousPolicy.getPoPolicy() != null) ? mPreviousPolicy.getPoPolicy() : new ProfileOwnerPolicy();
                    mCurrentOwnerPolicy = (mCurrentPolicy != null && mCurrentPolicy.getPoPolicy() != null && mCurrentPolicy.getPoPolicy().getEnabled()) ? mCurrentPolicy.getPoPolicy() : new ProfileOwnerPolicy();
                } else {
                    mPreviousOwnerPolicy = (mPreviousPolicy != null && mPreviousPolicy.getDoPolicy() != null) ? mPreviousPolicy.getDoPolicy() : new DeviceOwnerPolicy();
                    mCurrentOwnerPolicy = (mCurrentPolicy != null && mCurrentPolicy.getDoPolicy() != null && mCurrentPolicy.getDoPolicy().getEnabled()) ? mCurrentPolicy.getDoPolicy() : new DeviceOwnerPolicy();
                }

                // Every case follows the same order: set the target mode, call onResult with
                // current and previous, run the type-specific apply, and refresh the report
                // status. Some cases also save a category report before refreshing.
                BasePolicyApplier applier = null;
                switch (policyType) {
                    // UCM and peripheral set only the DO target mode; in PO mode they keep
                    // whatever default target mode the applier has.
                    case UCM_CATEGORY:
                        applier = new UcmPolicyApplier();
                        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        }
                        applier.onResult(mCurrentOwnerPolicy, mPreviousOwnerPolicy);
                        ((UcmPolicyApplier) applier).onFinish();
                        applier.refreshReportStatus();
                        break;
                    case DISABLE_APPLICATION_CATEGORY:
                        applier = new ApplicationPolicyApplier();
                        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                        }
                        // Here mdmUtils is built only after onResult, so it is created with the
                        // targetMode that was set above.
                        applier.onResult(mCurrentOwnerPolicy, mPreviousOwnerPolicy);
                        AppLog.info("ApplicationPolicyApplier", "@applyDisableApplication");
                        ((ApplicationPolicyApplier) applier).mdmUtils = new ApplicationPolicyMdmUtils(applier.targetMode);
                        ((ApplicationPolicyApplier) applier).setDisableApplication();
                        ReportManager.getInstance().saveReportWithCategory(applier.categoryName, applier.categoryReport, applier.status);
                        applier.refreshReportStatus();
                        break;
                    case KEY_MAPPING_GENERIC:
                        applier = new KeyMappingPolicyApplier();
                        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                        }
                        applier.onResult(mCurrentOwnerPolicy, mPreviousOwnerPolicy);
                        ((KeyMappingPolicyApplier) applier).applyGenericKeyMapping();
                        applier.refreshReportStatus();
                        break;
                    case INPUT_METHOD:
                        applier = new SettingsPolicyApplier();
                        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                        }
                        applier.onResult(mCurrentOwnerPolicy, mPreviousOwnerPolicy);
                        AppLog.info("SettingsPolicyApplier", "@applyInputMethod");
                        ((SettingsPolicyApplier) applier).settingsPolicyUtils = new SettingsPolicyMdmUtils(applier.targetMode);
                        ((SettingsPolicyApplier) applier).setInputMethod();
                        ReportManager.getInstance().saveReportWithCategory(applier.categoryName, applier.categoryReport, applier.status);
                        applier.refreshReportStatus();
                        break;
                    case APP_AUTO_LAUNCH:
                        applier = new ApplicationPolicyApplier();
                        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                        }
                        applier.onResult(mCurrentOwnerPolicy, mPreviousOwnerPolicy);
                        ((ApplicationPolicyApplier) applier).applyAutoLaunch();
                        applier.refreshReportStatus();
                        break;
                    case PERIPHERAL_PLUGIN:
                        applier = new PeripheralPolicyApplier();
                        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        }
                        applier.onResult(mCurrentOwnerPolicy, mPreviousOwnerPolicy);
                        AppLog.info("PeripheralPolicyApplier", "@reapplyPeripheralConfig - app installed");
                        ((PeripheralPolicyApplier) applier).applyPeripheralConfigs();
                        ReportManager.getInstance().saveReportWithCategory(applier.categoryName, applier.categoryReport, applier.status);
                        applier.refreshReportStatus();
                        break;
                    case BATTERY_OPTIMIZATION_WHITELIST:
                        applier = new ApplicationPolicyApplier();
                        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                        }
                        applier.onResult(mCurrentOwnerPolicy, mPreviousOwnerPolicy);
                        AppLog.info("ApplicationPolicyApplier", "@applyBatteryOptimizationWhitelist");
                        ((ApplicationPolicyApplier) applier).mdmUtils = new ApplicationPolicyMdmUtils(applier.targetMode);
                        ((ApplicationPolicyApplier) applier).addPackageToBatteryOptimizationWhiteList();
                        ReportManager.getInstance().saveReportWithCategory(applier.categoryName, applier.categoryReport, applier.status);
                        applier.refreshReportStatus();
                        break;
                    case FIREWALL_CATEGORY:
                        applier = new FirewallPolicyApplier();
                        if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        } else if (DeviceInfo.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                            applier.setPolicyTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                        }
                        applier.onResult(mCurrentOwnerPolicy, mPreviousOwnerPolicy);
                        ((FirewallPolicyApplier) applier).onFinish();
                        applier.refreshReportStatus();
                        break;
                    default:
                        break;
                }
                // Runs even for a type with no case above, so a report is always sent and an
                // UpdateReportEvent is always posted after the switch.
                PolicyUtils.sendReportAfterPolicyReapply();
                RxBus.getInstance().post(new UpdateReportEvent());
            } catch (Throwable throwable) {
                AppLog.info(TAG, "@handlePolicyApply - exception : " + throwable.getMessage());
                throwable.printStackTrace();
            }
        }
    }


    /**
     * The receiver is registered only once, even across repeated calls. It listens for the UCM
     * refresh-done broadcast that follows the plugin refresh requested here.
     */
    public void handleUCMRefresh() {
        AppLog.info(TAG, "@handleUCMRefresh");
        if (ucmRefreshReceiver == null) {
            ucmRefreshReceiver = new UcmRefreshReceiver(this);
            IntentFilter ucmRefreshFilter = new IntentFilter("com.samsung.android.knox.intent.action.UCM_REFRESH_AGENT_DONE");
            registerReceiver(ucmRefreshReceiver, ucmRefreshFilter);
        }
        AppLog.info(TAG, "@refreshUCM");
        // The buffer entry is not cleared here; that happens in the UCM branch of
        // EVT_UPDATE_POLICY_APPLIED.
        UniversalCredentialUtil.getInstance().refreshUCMPlugin();
    }


    /**
     * Tells the other profile that a watched package is now installed, then prunes the
     * cross-profile entry once nothing is pending for it.
     */
    public void handleCrossProfile(String packageName) {
        AppLog.info(TAG, "@handleCrossProfile");
        AppLog.info("KPUUtils", "@sendCrossProfileAppInstalledResponse");
        if (ProfileParserUtils.isSdkVersion(29)) {
            Intent intent = new Intent("com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE");
            intent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", packageName);
            // The target user is the cross-profile user id kept in KpuPreferences.
            PolicyUtils.sendBroadcastToContainer(intent, UserHandle.of(KpuPreferences.getInstance().getCrossProfileUserId()));
        } else {
            Intent intent = new Intent("com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", packageName);
            try {
                DeviceInfo.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppLog.error("KPUUtils", "Activity not found");
            }
        }
        // Unlike the apply cases, no policy is applied here; the reply itself completes the work
        // for this package.
        if (mPolicyBuffer.hasNoPending(KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY.name())) {
            mServiceHandler.removeKPUApplyPolicyBufferItem(KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY);
            mServiceHandler.sendEmptyMessage(EVENT_TYPE.EVT_CHECK_NEED_STOP);
        }
    }

    /**
     * This and the handlers below are used only from the buffer step. Each one posts
     * EVT_UPDATE_POLICY_APPLIED, so the apply runs as a separate, later message.
     */
    private void handleDisableApplication() {
        AppLog.info(TAG, "@handleDisableApplication");
        mServiceHandler.sendPolicyMessage(EVENT_TYPE.EVT_UPDATE_POLICY_APPLIED, KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY);
    }

    private void handleInputMethod() {
        AppLog.info(TAG, "@handleInputMethod");
        mServiceHandler.sendPolicyMessage(EVENT_TYPE.EVT_UPDATE_POLICY_APPLIED, KPUConstants.POLICY_TYPE.INPUT_METHOD);
    }

    private void handleKeyMappingGeneric() {
        AppLog.info(TAG, "@handleKeyMappingV2");
        mServiceHandler.sendPolicyMessage(EVENT_TYPE.EVT_UPDATE_POLICY_APPLIED, KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC);
    }

    private void handleAppAutoLaunch() {
        AppLog.info(TAG, "@handleAppAutoLaunch");
        mServiceHandler.sendPolicyMessage(EVENT_TYPE.EVT_UPDATE_POLICY_APPLIED, KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH);
    }

    private void handlePeripheralPlugin() {
        AppLog.info(TAG, "@handlePeripheralPlugin");
        mServiceHandler.sendPolicyMessage(EVENT_TYPE.EVT_UPDATE_POLICY_APPLIED, KPUConstants.POLICY_TYPE.PERIPHERAL_PLUGIN);
    }

    private void handleBatteryOptimizationWhitelist() {
        AppLog.info(TAG, "@handleBatteryptimizationWhitelist");
        mServiceHandler.sendPolicyMessage(EVENT_TYPE.EVT_UPDATE_POLICY_APPLIED, KPUConstants.POLICY_TYPE.BATTERY_OPTIMIZATION_WHITELIST);
    }

    private void handleFirewallCategory() {
        AppLog.info(TAG, "@handleFirewallCategory");
        mServiceHandler.sendPolicyMessage(EVENT_TYPE.EVT_UPDATE_POLICY_APPLIED, KPUConstants.POLICY_TYPE.FIREWALL_CATEGORY);
    }

    /**
     * Safe to call when no UCM refresh is pending: the null check skips unregistering.
     */
    private void clearUCMRefreshReceiver() {
        AppLog.info(TAG, "");
        if (ucmRefreshReceiver != null) {
            unregisterReceiver(ucmRefreshReceiver);
            ucmRefreshReceiver = null;
        }
    }

    /**
     * Builds the InstallManager that EVT_PACKAGE_CHECK uses, with a callback that is given this
     * service and the package list.
     */
    private InstallManager getInstallManagerForCheckIfKspPresent(String[] packages) {
        AppInstallCallback installCallback = new AppInstallCallback(this, packages);
        return new InstallManager(installCallback);
    }
}
