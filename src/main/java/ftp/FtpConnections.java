/*
 * Hands out one cached FTP or FTPS client per URI authority, with a per-authority lock that lets
 * one caller at a time use it. open takes the lock, reuses the cached client if it still answers,
 * and otherwise discards it, then connects, logs in and caches a new one. It returns with the lock
 * still held, so a caller must later call release with the same URI. Its failure paths release the
 * lock before throwing.
 */
package ftp;

import android.content.Context;
import android.net.Uri;

import crypto.CryptoException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import locking.ServerLockPool;

import org.json.JSONException;

import app.util.FtpUriHelper;

public abstract class FtpConnections {

	/**
	 * Written only inside open while that authority's lock is held.
	 */
	private static Map connections = new ConcurrentHashMap();
	private static ServerLockPool lock = new ServerLockPool();

	public static void release(Uri uri) {
		lock.release(uri.getAuthority());
	}

	public static FTPClient open(Context context, Uri uri) throws IOException {
		boolean useFtps;
		try {
			// A malformed stored server entry surfaces as an IOException before any lock is taken.
			useFtps = FtpServerStore.isFtpsServer(context, uri.toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try {
			// An interrupt restores the thread's flag and fails the open.
			lock.acquire(uri.getAuthority());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		FTPClient ftp = (FTPClient) connections.get(uri.getAuthority());
		if (ftp != null) {
			boolean closeOld = true;
			// A connection is reused only when it is connected, available and answers a NOOP and, for
			// an FTPS server, it is an FTPSClient. An IOException from the NOOP counts as not reusable.
			if (ftp.isConnected() && ftp.isAvailable()) {
				boolean reUse = false;
				try {
					if (ftp.sendNoOp()) {
						if (useFtps) {
							if (ftp instanceof FTPSClient) {
								reUse = true;
							} else {
								// a live plain connection is closed and replaced
								closeOld = true;
							}
						} else {
							reUse = true;
						}
					}
				} catch (IOException ex) {
				}
				if (reUse) {
					return ftp;
				}
			}
			// The discarded client is logged out and disconnected with errors ignored, because it
			// is replaced below.
			if (closeOld) {
				try {
					ftp.logout();
				} catch (IOException ex) {
				}
				try {
					ftp.disconnect();
				} catch (IOException ex) {
				}
			}
		}
		String userInfo = uri.getEncodedAuthority();
		String username;
		String ftpServer;
		// The encoded authority keeps an escaped '@' inside the user name, so user@host:21 gives
		// user and host:21, and only the user part is decoded.
		String[] parts = userInfo.split("@");
		if (parts.length == 1) {
			ftpServer = parts[0];
			username = null;
		} else if (parts.length == 2) {
			username = Uri.decode(parts[0]);
			ftpServer = parts[1];
		} else {
			lock.release(uri.getAuthority());
			throw new IOException("Server name is missing.");
		}

		try {
			String password = FtpUriHelper.loadPassword(
					context, ftpServer, username, FtpUriHelper.getKeyBytes());
			ftp = useFtps ? new FTPSClient() : new FTPClient();
			try {
				// Port -1 means the URI names no port, so the client's default port is used.
				ftp.connect(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : ftp.getDefaultPort());
			} catch (IOException ex) {
				lock.release(uri.getAuthority());
				throw ex;
			}
			try {
				if (!ftp.login(username, password)) {
					throw new IOException("Login failed. " + ftp.getReplyString());
				}
			} catch (IOException ex) {
				try {
					ftp.disconnect();
				} catch (IOException ex2) {
				}
				lock.release(uri.getAuthority());
				throw ex;
			}
			try {
				ftp.setFileType(2);
			} catch (IOException ex) {
				try {
					ftp.logout();
				} catch (IOException ex2) {
				}
				try {
					ftp.disconnect();
				} catch (IOException ex2) {
				}
				lock.release(uri.getAuthority());
				throw ex;
			}
			ftp.enterLocalPassiveMode();
		} catch (CryptoException ex) {
			lock.release(uri.getAuthority());
			throw new IOException("Password problem.", ex);
		}

		// A client is cached only once it is fully set up.
		connections.put(uri.getAuthority(), ftp);
		return ftp;
	}

}
