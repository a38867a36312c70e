/*
 * Implements MediaEvent without scanning: requestScan and the refresh and scan calls only append
 * to two lists that tests read. isScanning always reports false, listener calls are ignored, and
 * getExecutor returns one session with a fixed node id. bindFor registers a new instance with
 * Robolectric, wrapped in a LocalBinder, so a bind to the given service class in the app connects
 * to it.
 */
package app.scan2;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Shadows;

import app.executor.ScanExecutor;
import app.media.MediaEvent;
import app.media.ScanObserver;
import app.node.NodeId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A scan service for tests: bound in place of PhotoMapService, it records the scans requested and
 * the files handed to it.
 */
public class RecordingScanService implements MediaEvent {
    /**
     * Synchronized wrappers serialize appends from any thread; iterating over them still needs the
     * list's own lock.
     */
    public final List<Integer> requestedScans = Collections.synchronizedList(new ArrayList<Integer>());
    public final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());
    private final SessionHandle session = new SessionHandle(new NodeId(new byte[]{7, 7}));

    /** Makes every bind to serviceClass in app connect to this service. */
    public static RecordingScanService bindFor(final Application app, final Class serviceClass) {
        final RecordingScanService service = new RecordingScanService();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceClass), new LocalBinder(service));
        return service;
    }

    @Override
    public void requestScan(final int mode) {
        requestedScans.add(mode);
    }

    @Override
    public void refreshFile(final File file) {
        // Files are recorded as file: URI strings so they compare with the URIs recorded by the
        // other calls.
        scanned.add(file.toURI().toString());
    }

    @Override
    public void refreshUri(final String uri) {
        scanned.add(uri);
    }

    @Override
    public void scanImage(final String uri) {
        scanned.add(uri);
    }

    @Override
    public boolean isScanning() {
        return false;
    }

    @Override
    public void addListener(final ScanObserver listener) {
    }

    @Override
    public void removeListener(final ScanObserver listener) {
    }

    @Override
    public ScanExecutor getExecutor() {
        // The same session is returned on every call.
        return session;
    }
}
