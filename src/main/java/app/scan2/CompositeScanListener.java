/*
 * Fans out each ScanListener callback to every registered listener, in the order they were added,
 * so several listeners can follow one scan as if they were a single listener. Listeners sit in a
 * raw list and are cast back to ScanListener on each dispatch.
 */
package app.scan2;

import app.scan.ScanListener;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

class CompositeScanListener implements ScanListener {

	/**
	 * addListener only ever adds ScanListener instances, so the casts in every callback hold.
	 * Duplicates are kept, so a listener added twice is called twice per event.
	 */
	List listeners = new ArrayList();
	
	@Override
	public void onProblem(Uri uri, String msg) {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onProblem(uri, msg);
		}
	}

	@Override
	public void onExistingObjectsScanned() {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onExistingObjectsScanned();
		}
	}

	@Override
	public void onObjectScanned(boolean add) {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onObjectScanned(add);
		}
	}

	@Override
	public void onNewObjectsScanned() {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onNewObjectsScanned();
		}
	}

	@Override
	public void onScanStarted() {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onScanStarted();
		}
	}

	@Override
	public void onObjectNotModified() {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onObjectNotModified();
		}
	}

	@Override
	public void onObjectFound() {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onObjectFound();
		}
	}

	@Override
	public void onScanFinished() {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onScanFinished();
		}
	}

	@Override
	public void onStructureScanned() {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onStructureScanned();
		}
	}

	@Override
	public void onObjectRemoved() {
		for (Object lObj : listeners) {
			ScanListener l = (ScanListener) lObj;
			l.onObjectRemoved();
		}
	}

	/**
	 * No null check: a null entry causes a NullPointerException on the next dispatch. Adding while
	 * a callback loop is running makes the ArrayList iterator throw
	 * ConcurrentModificationException.
	 */
	void addListener(ScanListener listener) {
		listeners.add(listener);
	}

}
