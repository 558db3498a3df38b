/*
 * Drives one license activation on its own looper. BIND_KES binds to the agent service and allows
 * two retries. The connection callback stores the AgentService interface and queues
 * ACTIVATE_LICENSE, and activation is then called with a LicenseHandlerHolder built from this
 * handler. Each outcome handled here ends in a COMPLETE message, which unbinds and passes its
 * result code to LicenseManager. The ServiceConnection callbacks run on the main thread, so
 * retryCount and agentService are also changed outside this handler's looper.
 */
package com.samsung.android.knox.kpu.agent.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import app.license.activation.LicenseHandlerHolder;
import app.license.activation.LicenseManager;
import app.common.AppLog;
import app.common.DeviceInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService;

/**
 * A Handler for sequentially processing KNOX Enterprise Server related events.
 */
public class KESLicenseHandler extends Handler {

    /**
     * Messages carry these constants' ordinals, and handleMessage indexes values() with msg.what.
     * A what outside 0 to 3 therefore throws ArrayIndexOutOfBoundsException.
     */
    public enum KESLicenseEvent {
        BIND_KES,
        ACTIVATE_LICENSE,
        RETRY_BINDING_KES,
        COMPLETE
    }

    private static final String TAG = "KESLicenseHandler";

    public LicenseServiceConnection serviceConnection = null;
    public AgentService agentService = null;

    public String premiumKey;
    public String packageName;
    /**
     * Bind retries still allowed. BIND_KES sets it to 2, the binding-died and null-binding
     * callbacks decrement it, and COMPLETE resets it to 0.
     */
    public int retryCount = 0;

    public KESLicenseHandler(Looper looper, String premiumKey, String packageName) {
        super(looper);
        this.premiumKey = premiumKey;
        this.packageName = packageName;
    }

    public static void sendEvent(KESLicenseHandler handler, KESLicenseEvent event) {
        handler.sendMessage(Message.obtain(handler, event.ordinal()));
    }

    @Override
    public void handleMessage(Message msg) {
        AppLog.debug(TAG, "@handleMessage");
        switch (KESLicenseEvent.values()[msg.what]) {
            case ACTIVATE_LICENSE:
                AppLog.debug(TAG, "@handleMessage msg: MSG_ACTIVATE_LICENSE");
                activateLicense(premiumKey, packageName);
                break;

            // The result code travels in arg1, and unbinding happens before LicenseManager is
            // notified.
            case COMPLETE:
                retryCount = 0;
                unbindFromService();
                LicenseManager.getInstance().notifyActivation(msg.arg1);
                break;

            // Rebinds with a fresh LicenseServiceConnection. The old connection is unbound only if
            // agentService was still set.
            case RETRY_BINDING_KES:
                AppLog.debug(TAG, "@handleMessage msg: MSG_RETRY_BINDING_KES");
                unbindFromService();
                bindToService();
                break;

            case BIND_KES:
                // Maximum number of binding retries
                retryCount = 2;
                // With retryCount at 2, a binding that dies or comes back null is retried twice,
                // and the third failure completes with 1002. A false return from bindService
                // completes at once with no retry.
                boolean bindResult = bindToService();
                if (!bindResult) {
                    AppLog.error(TAG, "Bind failure");
                    completeWithResult(1002);
                }
                break;
        }
    }

    public class LicenseServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.debug(TAG, "onServiceConnected");
            AgentService connectedService;
            if (service == null) {
                connectedService = null;
            } else {
                // queryLocalInterface returns the object itself when the service lives in this
                // process. Otherwise calls go through the AIDL proxy over the binder.
                IInterface localInterface = service.queryLocalInterface("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
                connectedService = localInterface != null && localInterface instanceof AgentService ? (AgentService) localInterface
                        : new AgentService.Stub.Proxy(service);
            }
            agentService = connectedService;
            // Activation is queued rather than run here, so it executes on the handler's looper.
            sendEvent(KESLicenseHandler.this, KESLicenseEvent.ACTIVATE_LICENSE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.debug(TAG, "onServiceDisconnected");
            agentService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            AppLog.debug(TAG, "onBindingDied");
            agentService = null;

            if (retryCount > 0) {
                retryCount--;
                sendMessage(Message.obtain(KESLicenseHandler.this, KESLicenseEvent.RETRY_BINDING_KES.ordinal()));
            } else {
                completeWithResult(1002);
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            AppLog.debug(TAG, "onNullBinding");
            agentService = null;

            if (retryCount > 0) {
                retryCount--;
                sendMessage(Message.obtain(KESLicenseHandler.this, KESLicenseEvent.RETRY_BINDING_KES.ordinal()));
            } else {
                completeWithResult(1002);
            }
        }
    }

    /**
     * The intent names both an action and a package, so only a service in that package can match.
     * Any exception from bindService counts as a failed bind and is logged.
     */
    public final boolean bindToService() {
        AppLog.debug(TAG, "bindService");
        serviceConnection = new LicenseServiceConnection();
        boolean bindResult;
        Intent intent = new Intent();
        intent.setAction("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.AGENT_SERVICE");
        intent.setPackage("com.sec.enterprise.knox.cloudmdm.smdms");

        try {
            bindResult = DeviceInfo.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            bindResult = false;
            AppLog.error(TAG, e.getMessage());
        }

        return bindResult;
    }

    public final void unbindFromService() {
        AppLog.debug(TAG, "unbindFromService");

        // Unbinds only while a service interface is held. After a disconnect or a dead binding,
        // agentService is null and the whole step is skipped.
        if (agentService != null) {
            try {
                DeviceInfo.getContext().unbindService(serviceConnection);
                agentService = null;
                serviceConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void activateLicense(String key, String packageName) {
        AppLog.debug(TAG, "activateLicense: mPremiumKey " + (TextUtils.isEmpty(key) ? key : "<hidden>")
                + "; mPackageName " + packageName);

        // An empty package name completes with 1001 before any remote call is made.
        if (TextUtils.isEmpty(packageName)) {
            AppLog.debug(TAG, "@activateLicense - empty package name.");
            completeWithResult(1001);
            return;
        }

        // With no connected service the method returns without sending COMPLETE.
        if (agentService == null) return;

        try {
            // The result is handed back through the LicenseHandlerHolder, which is built from this
            // handler. A RemoteException completes with 1002.
            agentService.activateLicense(key, packageName, new LicenseHandlerHolder(this));
        } catch (RemoteException e) {
            e.printStackTrace();
            completeWithResult(1002);
        }
    }

    /**
     * The result code goes in arg1 of a COMPLETE message, so completion always passes through
     * handleMessage, which unbinds and notifies.
     */
    public final void completeWithResult(int identifier) {
        sendMessage(Message.obtain(this, KESLicenseEvent.COMPLETE.ordinal(), identifier, 0));
    }
}
