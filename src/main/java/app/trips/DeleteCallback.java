package app.trips;

/**
 * Host of DeleteTripDialog, told once the trip is deleted.
 */
public interface DeleteCallback {
	void onTripDeleted();
}
