/*
 * Parcelable callback holder that travels across process boundaries as a binder. writeToParcel()
 * lazily creates a LocalReceiver stub and writes its binder. The parcel constructor reads that
 * binder back through IResultReceiver.Stub.asInterface(), so within one process receiver is the
 * original LocalReceiver. LocalReceiver posts a DeliverResult to handler when one is set, and
 * otherwise calls the overridable onReceiveResult directly.
 */
package app.resultreceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver2 implements Parcelable {

  public static final Parcelable.Creator<ResultReceiver2> CREATOR = new Parcelable.Creator<>() {
    @Override
    public ResultReceiver2 createFromParcel(Parcel parcel) {
      return new ResultReceiver2(parcel);
    }

    @Override
    public ResultReceiver2[] newArray(int size) {
      return new ResultReceiver2[size];
    }
  };

  IResultReceiver receiver;
  final Handler handler;
  final boolean ordered;

  ResultReceiver2(Parcel parcel) {
    // Instances read from a parcel have no handler, so results they deliver run on the calling
    // thread.
    handler = null;
    ordered = false;
    receiver = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
  }

  /**
   * Does nothing by default; subclasses override it to receive results.
   */
  protected void onReceiveResult(int resultCode, Bundle resultData) {
  }

  class LocalReceiver extends IResultReceiver.Stub {
    LocalReceiver() {
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

      if (handler != null) {
        handler.post(new DeliverResult(resultCode, resultData));
      } else {
        ResultReceiver2.this.onReceiveResult(resultCode, resultData);
      }
    }
  }

  class DeliverResult implements Runnable {

    final int resultCode;
    final Bundle resultData;

    DeliverResult(int resultCode, Bundle resultData) {
      this.resultCode = resultCode;
      this.resultData = resultData;
    }

    @Override
    public void run() {
      ResultReceiver2.this.onReceiveResult(resultCode, resultData);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {

    // Locking ensures concurrent writes create at most one LocalReceiver, so every parcel carries
    // the same binder.
    synchronized (this) {
      if (receiver == null) {
        receiver = new LocalReceiver();
      }
      out.writeStrongBinder(receiver.asBinder());
    }
  }
}
