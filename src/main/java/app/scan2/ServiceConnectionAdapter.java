/*
 * Hands a service connection to one ServiceReadyListener. It unwraps the service from the
 * LocalBinder and caches it for getService until the connection drops, when it resets to null.
 */
package app.scan2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.media.MediaEvent;

/**
 * Adapter that implements ServiceConnection to communicate the connection to a
 * listener.
 *
 */
public class ServiceConnectionAdapter implements ServiceConnection {

	private ServiceReadyListener listener;
	private MediaEvent service = null;
	
	public ServiceConnectionAdapter(ServiceReadyListener l) {
		listener = l;
	}
	
	public MediaEvent getService() {
		return service;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		service = ((LocalBinder)binder).getService();
		// The listener is called on every connection, including any reconnection after
		// onServiceDisconnected.
		listener.onServiceReady(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		service = null;
	}

}
