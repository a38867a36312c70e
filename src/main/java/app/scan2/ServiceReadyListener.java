/*
 * Callback that receives the service object once a binding has connected.
 */
package app.scan2;

import app.media.MediaEvent;

public interface ServiceReadyListener {
	
	public void onServiceReady(MediaEvent service);

}
