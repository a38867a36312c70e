/*
 * Binder interface for callbacks that a Custom Tabs browser sends to the client. Stub is the
 * receiving side. Its onTransact checks the interface token, reads each argument from the parcel
 * in the order the sender wrote it, and calls the matching abstract method. It then writes an
 * empty exception header to the reply. Codes 2 to 6 map to channel events, extra callbacks,
 * message-channel readiness, posted messages and navigation results.
 */
package customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICustomTabsCallback extends IInterface {
    void onExtraCallback(String name, Bundle extras);

    void onNavigationResult(int value, Uri uri, boolean flag, Bundle extras);

    void onChannelEvent(int event, Bundle extras);

    void onPostMessage(String message, Bundle extras);

    void onMessageChannelReady(Bundle extras);

    abstract class Stub
    extends Binder
    implements ICustomTabsCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to
            // same-process callers, so no parceling takes place for them.
            this.attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Both locals start null, so a missing optional Bundle reaches the callback as null.
            Bundle bundle = null;
            Bundle extras = null;
            switch (code) {
                default: {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
                // Interface transaction: answers with the descriptor
                case 1598968902: {
                    reply.writeString("android.support.customtabs.ICustomTabsCallback");
                    return true;
                }
                case 6: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    int value = data.readInt();
                    // Each nullable parcelable is preceded by an int flag: non-zero means the
                    // object follows, zero means null. The read order is value, the flagged Uri,
                    // the boolean as an int, then the flagged Bundle.
                    Uri uri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    boolean flag = data.readInt() != 0;
                    if (data.readInt() != 0) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    }
                    this.onNavigationResult(value, uri, flag, extras);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String message = data.readString();
                    // bundle is still null here, so postExtras stays null unless the flag is set.
                    Bundle postExtras = bundle;
                    if (data.readInt() != 0) {
                        postExtras = Bundle.CREATOR.createFromParcel(data);
                    }
                    this.onPostMessage(message, postExtras);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onMessageChannelReady(extras);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    String name = data.readString();
                    // extras is still null on this path, so callbackExtras stays null unless the
                    // flag is set.
                    Bundle callbackExtras = extras;
                    if (data.readInt() != 0) {
                        callbackExtras = Bundle.CREATOR.createFromParcel(data);
                    }
                    this.onExtraCallback(name, callbackExtras);
                    reply.writeNoException();
                    return true;
                }
                // Code 2 has no body inside the switch and falls out of it to the channel-event
                // handling below.
                case 2: 
            }
            data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
            // The event int comes first, then the flagged extras.
            int event = data.readInt();
            if (data.readInt() != 0) {
                extras = Bundle.CREATOR.createFromParcel(data);
            }
            this.onChannelEvent(event, extras);
            // writeNoException marks the call as successful, so the caller's readException has a
            // header to check.
            reply.writeNoException();
            return true;
        }
    }

}
