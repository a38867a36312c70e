/*
 * Binder interface with one call, onReceiveResult, carrying an int code and an optional Bundle.
 * Stub is the receiving side. asInterface() returns the local object when the binder belongs to
 * this process, and a Proxy otherwise. onTransact() unmarshals transaction 1 and dispatches it to
 * onReceiveResult().
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {

  void onReceiveResult(int resultCode, Bundle resultData);

  abstract class ParcelHelper {
    /**
     * Expects a leading int: nonzero means an object follows and is read by the creator; zero
     * yields null.
     */
    private static Object readParcelable(Parcel source, Parcelable.Creator creator) {
      return source.readInt() != 0 ? creator.createFromParcel(source) : null;
    }
  }

  abstract class Stub extends Binder implements IResultReceiver {
    /**
     * Interface token used by attachInterface, queryLocalInterface and enforceInterface; both
     * sides must use the same string.
     */
    private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";
    static final int TRANSACTION_onReceiveResult = 1;

    public Stub() {
      // Registers this object, so queryLocalInterface on its binder returns it directly.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null; a binder in this process gives the original object rather than a
     * proxy.
     */
    public static IResultReceiver asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

      if (iin != null && iin instanceof IResultReceiver) {
        return (IResultReceiver) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Every call in the user transaction range must carry this interface's token.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        // Answers the interface query with the token.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onReceiveResult:
          // Reads in write order: the int code first, then the flagged Bundle.
          int resultCode = data.readInt();
          Bundle resultData = (Bundle) ParcelHelper.readParcelable(data, Bundle.CREATOR);
          this.onReceiveResult(resultCode, resultData);
          return true;
      }
      // Other codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IResultReceiver {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public void onReceiveResult(int resultCode, Bundle resultData) {
        // The proxy does not forward results.
        throw new UnsupportedOperationException();
      }
    }
  }
}
