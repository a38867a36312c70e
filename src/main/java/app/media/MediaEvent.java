package app.media;

import app.executor.ScanExecutor;

import java.io.File;
import java.io.IOException;

/**
 * The media scan service as its bound clients see it (MediaScanService implements it).
 */
public interface MediaEvent {

    /**
     * Queues a scan: 3 all sources, 5 files, 6 granted folders, 7 SMB, 8 Dropbox, 9 Google Drive,
     * 10 OneDrive, 11 FTP.
     */
    void requestScan(int mode);

    /** Reads one local image file into the index. */
    void refreshFile(File file) throws IOException;

    /** Reads one video into the index. */
    void refreshUri(String uri) throws IOException;

    /** Reads one image into the index. */
    void scanImage(String uri) throws IOException;

    boolean isScanning();

    void addListener(ScanObserver listener);

    void removeListener(ScanObserver listener);

    ScanExecutor getExecutor();
}
