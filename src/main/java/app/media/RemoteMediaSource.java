/*
 * Answers readAt calls from one byte buffer and refills it through fill, which keeps one
 * forward-only stream and tracks its file position in streamPosition. The FileHandle is opened
 * lazily from FileOps and kept for reopening the stream and for the length. All public methods are
 * synchronized, so concurrent player reads never interleave a refill. getSize asks the handle once
 * and caches the answer.
 */
package app.media;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;

import app.storage.FileHandle;
import app.storage.FileOps;

import java.io.IOException;
import java.io.InputStream;

/**
 * Feeds a media player or retriever from a remote file (FTP, SMB ...) through a read-ahead buffer.
 * A read outside the buffer refills it from that position: forward by skipping, backward by
 * reopening the file.
 */
public class RemoteMediaSource extends MediaDataSource {

    /**
     * Told when a refill starts, how far it got, and when it ends.
     */
    public interface BufferListener {
        void onBufferingStart();

        void onBufferProgress(int value, int max);

        void onBufferingEnd();
    }

    private final Context context;
    private final Uri uri;
    private final byte[] buffer;
    private final BufferListener listener;
    private FileHandle handle;
    private InputStream stream;
    /** File position of the next byte the stream gives. */
    private long streamPosition;
    private long bufferStart;
    private int bufferLength;
    /**
     * -2 means the length has not been asked yet; -1 means the source cannot tell it.
     */
    private long size = -2L;

    /**
     * @param listener may be null
     */
    public RemoteMediaSource(final Context context, final Uri uri, final int bufferBytes,
                             final BufferListener listener) {
        this.context = context;
        this.uri = uri;
        this.buffer = new byte[bufferBytes];
        this.listener = listener;
    }

    private FileHandle handle() throws IOException {
        if (handle == null) handle = FileOps.openFile(context, uri);
        return handle;
    }

    @Override
    public synchronized int readAt(final long position, final byte[] out, final int offset,
                                   final int length) throws IOException {
        if (length == 0) return 0;
        // A hit needs bufferStart <= position < bufferStart + bufferLength: with bufferStart 1000
        // and 4096 bytes, positions 1000 to 5095 are served without I/O.
        if (position < bufferStart || position >= bufferStart + bufferLength) {
            fill(position);
            // No bytes at the new position means it is at or past the end of the file.
            if (bufferLength == 0) return -1;
        }
        final int start = (int) (position - bufferStart);
        // May return fewer bytes than asked: with start 4000 in a 4096-byte buffer, a 500-byte
        // request gets 96 and the caller reads again.
        final int count = Math.min(length, bufferLength - start);
        System.arraycopy(buffer, start, out, offset, count);
        return count;
    }

    private void fill(final long position) throws IOException {
        // A stream only moves forward, so reaching an earlier position means reopening from offset
        // 0.
        if (stream == null || position < streamPosition) {
            closeStream();
            stream = handle().openInputStream();
            streamPosition = 0L;
        }
        bufferStart = position;
        bufferLength = 0;
        // skip may return 0 without being at the end, so one byte is read to tell stalling from
        // end of file; at the end the buffer stays empty.
        while (streamPosition < position) {
            final long skipped = stream.skip(position - streamPosition);
            if (skipped > 0L) {
                streamPosition += skipped;
            } else if (stream.read() >= 0) {
                streamPosition++;
            } else {
                return;
            }
        }
        // The listener sees only the reading phase, not the skipping, and onBufferingEnd runs even
        // when a read throws.
        if (listener != null) listener.onBufferingStart();
        try {
            while (bufferLength < buffer.length) {
                final int count = stream.read(buffer, bufferLength, buffer.length - bufferLength);
                if (count < 0) break;
                bufferLength += count;
                streamPosition += count;
                if (listener != null) listener.onBufferProgress(bufferLength, buffer.length);
            }
        } finally {
            if (listener != null) listener.onBufferingEnd();
        }
    }

    /**
     * The file length, or -1 when the source cannot tell it.
     */
    @Override
    public synchronized long getSize() throws IOException {
        if (size == -2L) {
            final long length = handle().length();
            // A length of 0 is reported as unknown too.
            size = length > 0L ? length : -1L;
        }
        return size;
    }

    private void closeStream() throws IOException {
        if (stream != null) {
            final InputStream old = stream;
            // Cleared before closing, so even when close throws the next fill opens a new stream.
            stream = null;
            old.close();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // An empty buffer makes the next readAt refill, reopening the stream through fill.
        bufferLength = 0;
        closeStream();
    }
}
