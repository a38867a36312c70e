/*
 * Carries one stream-decode job (listener, source and target size) so ParallelBitmapLoader can
 * queue it on its executor. run decodes the image and hands the result to the listener.
 */
package app.image;

import app.storage.FileHandle;

public final class LoadTask implements Runnable {
    public final BitmapLoadListener loader;
    public final FileHandle source;
    public final int width;
    public final int height;


    public LoadTask(BitmapLoadListener loader, FileHandle source, int width, int height) {
        this.loader = loader;
        this.source = source;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        ParallelBitmapLoader.decodeAndDeliver(loader, source, width, height);
    }
}
