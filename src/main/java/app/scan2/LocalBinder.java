package app.scan2;

import android.os.Binder;

import app.media.MediaEvent;

/**
 * Communicates the local service to the bound activity.
 * 
 *
 */
public class LocalBinder extends Binder {
	
	/**
	 * Gives clients bound in the same process a direct reference to the service.
	 */
	private final MediaEvent service;
	
	LocalBinder(MediaEvent service) {
		this.service = service;
	}
	
	public MediaEvent getService() {
		return service;
	}

}
