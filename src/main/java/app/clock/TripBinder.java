package app.clock;

import android.os.Binder;

/**
 * Gives components bound to the service access to its DranoVioController
 */
class TripBinder extends Binder {

    private final DranoVioController trip;

    /**
     * The controller is fixed for the binder's whole lifetime.
     */
    TripBinder(DranoVioController trip) {
        this.trip = trip;
    }

    DranoVioController getTrip() {
        return trip;
    }
}
