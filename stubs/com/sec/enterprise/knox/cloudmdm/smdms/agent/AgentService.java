// Stand-in for the management agent's service interface (AIDL), bound with the action
// com.sec.enterprise.knox.cloudmdm.smdms.intent.action.AGENT_SERVICE. The agent refuses: a licence
// activation through Stub.Proxy is answered at once with 201 (invalid licence) on the callback.
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.license.callback.LicenseCallback;

public interface AgentService extends IInterface {
    void activateLicense(String licenseKey, String packageName, LicenseCallback callback) throws RemoteException;

    // No local agent exists here: Stub only holds the Proxy used for the remote agent.
    abstract class Stub extends Binder implements AgentService {
        private Stub() {
        }

        public static class Proxy implements AgentService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void activateLicense(String licenseKey, String packageName, LicenseCallback callback) throws RemoteException {
                callback.onResult(201);
            }
        }
    }
}
