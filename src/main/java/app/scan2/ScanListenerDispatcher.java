/*
 * Adapts ScanListener callbacks to a list of ScanObserver objects. Only onNewObjectsScanned and
 * onScanFinished are forwarded, and every other event is ignored. The list is kept as passed, not
 * copied, so changes the caller makes to it are seen on later dispatches.
 */
package app.scan2;

import app.media.ScanObserver;
import app.scan.ScanListener;

import android.net.Uri;

import java.util.List;

class ScanListenerDispatcher implements ScanListener {

	private final List observers;

	ScanListenerDispatcher(List observers) {
		this.observers = observers;
	}

	@Override
	public void onProblem(Uri uri, String msg) {}

	@Override
	public void onExistingObjectsScanned() {}

	@Override
	public void onObjectScanned(boolean add) {}

	@Override
	public void onNewObjectsScanned() {
		for (Object lObj : observers) {
			ScanObserver l = (ScanObserver)lObj;
			l.onNewObjectsScanned();
		}
	}

	@Override
	public void onScanStarted() {}

	@Override
	public void onObjectNotModified() {}

	@Override
	public void onObjectFound() {}

	@Override
	public void onScanFinished() {
		for (Object lObj : observers) {
			ScanObserver l = (ScanObserver)lObj;
			l.onScanFinished();
		}
	}

	@Override
	public void onStructureScanned() {}

	@Override
	public void onObjectRemoved() {}
}
