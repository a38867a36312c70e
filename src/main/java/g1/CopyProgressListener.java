package g1;

/**
 * Follows a FileCopier copy.
 */
public interface CopyProgressListener {

    /**
     * The source length in bytes, told before the first byte is copied (only when it is known).
     */
    void onSizeKnown(long size);

    /**
     * @param copied bytes copied so far
     * @return false to stop the copy
     */
    boolean onProgress(long copied);

    /**
     * Called once at the end; success is false after a stop or an error.
     */
    void onFinished(boolean success);
}
