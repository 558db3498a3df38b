// Stand-in for the management agent's licence callback interface (AIDL): the agent reports a licence
// activation result code (0 = success) through onResult. ResultAdapter is the local Binder side a
// caller extends; it implements onResult.
package app.license.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface LicenseCallback extends IInterface {
    void onResult(int resultCode) throws RemoteException;

    abstract class ResultAdapter extends Binder implements LicenseCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
