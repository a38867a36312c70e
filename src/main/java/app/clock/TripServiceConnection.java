/*
 * On connect, unwraps the binder as a TripBinder, keeps its controller and passes it to the
 * listener if one was given; on disconnect, clears the controller.
 */
package app.clock;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Manages the connection with the recording service
 */
public class TripServiceConnection implements ServiceConnection {

    private DranoVioController trip = null;

    private final ItemSelectionListener listener;

    public TripServiceConnection(ItemSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Null until connected, and again after a disconnect.
     */
    public DranoVioController getTrip() {
        return this.trip;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // A binder that is not a TripBinder makes this cast throw.
        this.trip = ((TripBinder) service).getTrip();
        if (listener != null) {
            listener.onItemSelected(this.trip);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        this.trip = null;
    }
}
