/*
 * Defines a binder interface whose single call, report, sends a KnoxAnalyticsData object to a
 * remote service. Stub.Proxy wraps an IBinder and turns each report call into a blocking
 * transaction that marshals the data and rethrows any exception the remote side put in the reply.
 */
package app.analytics.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.samsung.android.knox.analytics.KnoxAnalyticsData;

/**
 * AIDL-style IPC interface for submitting {@link KnoxAnalyticsData} to the Knox analytics service.
 */
public interface AnalyticsService extends IInterface {

    /**
     * Binder stub of the interface.
     */
    abstract class Stub extends Binder implements AnalyticsService {

        public static final int transactionBase = 0;

        /**
         * Proxy that forwards the calls of this interface to the remote binder.
         */
        public static class Proxy implements AnalyticsService {

            public IBinder remote;

            public Proxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void report(KnoxAnalyticsData knoxAnalyticsData) throws RemoteException {

                Parcel data = Parcel.obtain();
                final Parcel returnedValue = Parcel.obtain();

                try {

                    data.writeInterfaceToken("com.samsung.android.knox.analytics.IKnoxAnalyticsService");
                    // Writes 1 before the object as the non-null marker for a parcelable argument;
                    // a null argument fails at writeToParcel before any transaction.
                    data.writeInt(1);
                    knoxAnalyticsData.writeToParcel(data, 0);
                    // Code 1 selects report on the remote side, and flag 0 makes the call wait for
                    // the reply.
                    remote.transact(1, data, returnedValue, 0);
                    returnedValue.readException();

                } finally {

                    // Runs even when transact or readException throws, so both pooled parcels are
                    // always released.
                    returnedValue.recycle();
                    data.recycle();
                }
            }

        }

    }

    void report(KnoxAnalyticsData analyticsData) throws RemoteException;

}
