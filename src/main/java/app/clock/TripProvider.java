package app.clock;

/**
 * Provides access to the trip's controller
 */

public interface TripProvider {
    /**
     * Implementations decide where the controller comes from; nothing here guarantees it is
     * non-null.
     */
    DranoVioController getTrip();
}
