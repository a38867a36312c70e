/*
 * Base activity that starts and binds a service while the app is in the foreground, and exposes
 * the service object taken from its LocalBinder. The bind mode picks the window: 1 binds in
 * onCreate and unbinds in onDestroy, 2 binds in onResume and unbinds in onPause, and any other
 * value never binds. On connection, each registered ServiceReadyListener is told first, then
 * onServiceBound runs, which by default calls onServiceReady.
 */
package app.scan2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import app.media.MediaEvent;
import app.util.ForegroundChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Inherit from this activity to gain access to a bound service.
 */
public abstract class ScanServiceActivity extends AppCompatActivity  implements ServiceConnection {
	
	private MediaEvent service = null;
	private final Class serviceClass;
	// 1: bound from onCreate until onDestroy, 2: bound from onResume until onPause
	private final int bindMode;
	private final List listeners = new ArrayList();
	private boolean bound = false;
	
	public ScanServiceActivity(Class serviceClass, int bindMode) {
		this.serviceClass = serviceClass;
		this.bindMode = bindMode;
	}
	
	protected void bindToService() {
		// In the background nothing is started or bound and bound stays false, so the matching
		// unbind is skipped.
		if (ForegroundChecker.isAppInForeground(this)) {
			final Intent i = new Intent(this, serviceClass);
			startService(i);
			// Calling startService first keeps the service running after the activity unbinds.
			// bound records whether binding succeeded, so unbindService is only called for a live
			// binding.
			bound = bindService(i, this, Context.BIND_AUTO_CREATE);
		}
	}
	
	public MediaEvent getService() {
		return service;
	}

	/**
	 * Runs once the service is bound; subclasses override this hook or onServiceReady.
	 */
	protected void onServiceBound() {
		onServiceReady();
	}

	protected void onServiceReady() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (bindMode == 1) bindToService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();										
		if (bindMode == 1 && bound) {
			unbindService(this);
			bound = false;
			service = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (bindMode == 2 && bound) {
			unbindService(this);
			bound = false;
			service = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bindMode == 2) bindToService();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast requires the service to return a LocalBinder, which works only for a service in
		// this process.
		service = ((LocalBinder)binder).getService();
		for (Object lObj : listeners) {
			ServiceReadyListener l = (ServiceReadyListener)lObj;
			l.onServiceReady(service);
		}
		onServiceBound();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

}
