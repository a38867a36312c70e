/*
 * Client-side binder interface for the Custom Tabs service. Stub.asInterface turns a bound IBinder
 * into an ICustomTabsService. It returns the local object when the binder lives in this process,
 * and otherwise a Proxy that parcels each call. Each Proxy method writes the interface token and
 * its argument, then sends a synchronous transaction. It rethrows any remote exception and reads
 * the int result as a boolean.
 */
package customtabs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICustomTabsService
extends IInterface {
    boolean newSession(ICustomTabsCallback callback) throws RemoteException;

    boolean warmup(long l) throws RemoteException;

    abstract class Stub
    extends Binder
    implements ICustomTabsService {
        public static ICustomTabsService asInterface(IBinder iBinder) {
            // A null binder gives null rather than a proxy.
            if (iBinder == null) {
                return null;
            }
            // Non-null only when the binder lives in this process and registered this descriptor.
            IInterface iInterface = iBinder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            if (iInterface != null && iInterface instanceof ICustomTabsService) {
                return (ICustomTabsService)iInterface;
            }
            return new Proxy(iBinder);
        }

        private static class Proxy
        implements ICustomTabsService {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder. Otherwise the callback's own
                    // binder is passed, so the service can call back into it.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes the call synchronous, so transact waits for the reply. Code 3
                    // must match the service side's numbering for newSession.
                    this.remote.transact(3, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply, before the result is
                    // read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // The parcels come from a pool and are recycled in finally, even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean warmup(long l) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(l);
                    // Code 2 is warmup; the long argument is sent unchanged.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

}
