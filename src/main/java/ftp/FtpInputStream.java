/*
 * Reads a remote file through a pooled client from FtpConnections. Reads, skips, available and
 * mark support pass straight to the data stream from retrieveFileStream, and close ends the
 * transfer before giving the client back.
 */
package ftp;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the authority's lock from construction until close(). The constructor releases it when
 * retrieveFileStream throws or returns null.
 */
public class FtpInputStream extends InputStream {

	private final InputStream ftpStream;
	private final Uri uri;
	private final FTPClient ftp;

	public FtpInputStream(Context context, Uri uri) throws IOException {
		this.uri = uri;
		ftp = FtpConnections.open(context, uri);
		try {
			ftpStream = ftp.retrieveFileStream(uri.getPath());
		} catch (IOException ex) {
			FtpConnections.release(uri);
			throw ex;
		}
		if (ftpStream == null) {
			FtpConnections.release(uri);
			throw new IOException("Error retrieving file stream. " + ftp.getReplyString());
		}
	}

	/**
	 * Asks the server to begin the transfer at byte skip, so with skip 1000 the first read yields
	 * the file's 1001st byte.
	 */
	public FtpInputStream(Context context, Uri uri, long skip) throws IOException {
		this.uri = uri;
		ftp = FtpConnections.open(context, uri);
		// The restart offset is applied before retrieveFileStream opens the stream.
		ftp.setRestartOffset(skip);
		try {
			ftpStream = ftp.retrieveFileStream(uri.getPath());
		} catch (IOException ex) {
			FtpConnections.release(uri);
			throw ex;
		}
		if (ftpStream == null) {
			FtpConnections.release(uri);
			throw new IOException("Error retrieving file stream. " + ftp.getReplyString());
		}
	}

	@Override
	public int available() throws IOException {
		return ftpStream.available();
	}

	@Override
	public void close() throws IOException {
		// The order matters: close the data stream, abort, then read the pending reply so the
		// pooled client is back in step for its next command. The lock is released in finally even
		// when a step throws.
		try {
			ftpStream.close();
			ftp.abort();
			if (!ftp.completePendingCommand()) {
				throw new IOException("Error completing pending command. " + ftp.getReplyString());
			}
		} finally {
			FtpConnections.release(uri);
		}
	}

	@Override
	public void mark(int readlimit) {
		// mark and reset synchronize on this stream while they delegate; the other calls do not.
		synchronized (this) {
			ftpStream.mark(readlimit);
		}
	}

	@Override
	public boolean markSupported() {
		return ftpStream.markSupported();
	}

	@Override
	public int read() throws IOException {
		return ftpStream.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return ftpStream.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return ftpStream.read(buffer, offset, length);
	}

	@Override
	public void reset() throws IOException {
		synchronized (this) {
			ftpStream.reset();
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return ftpStream.skip(byteCount);
	}
}
