package app.util;

import android.content.Context;
import android.net.Uri;

import app.storage.PercentEncoder;

import codec.HexCodec;

import crypto.AesCipher;
import crypto.CryptoException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FtpUriHelper {
	public static Uri buildFtpUri(String server, String path, String username) {
		String s;
		if (username!=null) {
			s="ftp://"+ PercentEncoder.encode(username)+'@';
		} else {
			s="ftp://";
		}
		// The server is appended as given, without percent-encoding.
		s+=server+'/';
		if (path!=null) {
			int idx;
			while ((idx=path.indexOf('/'))!=-1) {
				if (idx==0) {
					s+=PercentEncoder.encode("/");
					idx++;
					path=path.substring(idx);
				} else {
					s += PercentEncoder.encode(path.substring(0, idx)) + '/';
					idx++;
					path=path.substring(idx);
				}
			}
			// This is the text after the last slash, which is empty when the path ends with a
			// slash.
			s += PercentEncoder.encode(path);
		}
		return Uri.parse(s);
	}
	private static final byte[] keyPartOne= HexCodec.decode("f1c5ed467fa2d9769219");
	private static final byte[] keyPartTwo=HexCodec.decode("64e51bed029e");
	/**
	 * Each call returns a new array holding keyPartOne followed by keyPartTwo, so callers can
	 * change it without altering the constants.
	 */
	public static byte[] getKeyBytes() {
		byte[] b=new byte[keyPartOne.length+keyPartTwo.length];
		System.arraycopy(keyPartOne,0,b,0,keyPartOne.length);
		System.arraycopy(keyPartTwo,0,b,keyPartOne.length,keyPartTwo.length);
		return b;
	}
	/**
	 * Returns the stored password or <b>null</b> if no password is stored
	 * @throws CryptoException if an error occurs
	 */
	public static String loadPassword(Context context,String server,String username,byte[] keyBytes) throws CryptoException {
		// This key must match the one savePassword builds; otherwise no value is found and null is
		// returned.
		return decryptStoredValue(context,PercentEncoder.encode(username)+'@'+server,keyBytes);
	}
	private static String decryptStoredValue(Context context,String key,byte[] keyBytes) throws CryptoException {
		String b64=context.getSharedPreferences("ftp",Context.MODE_PRIVATE).
				getString(key,null);
		// Null is returned when nothing is stored under the key or when hex decoding yields null.
		if (b64==null) return null;
		byte[] iv_data=HexCodec.decode(b64);
		if (iv_data==null) return null;
		//the first 16 bytes are the IV, the rest is the encrypted data
		byte[] iv=Arrays.copyOf(iv_data,16),
				data=Arrays.copyOfRange(iv_data,iv.length,iv_data.length);
		// This reads back the layout savePassword writes: the first 16 bytes are the IV and the
		// remainder is the ciphertext.
		byte[] decrypted=AesCipher.decrypt(keyBytes,iv,data);
		// Uses the platform default charset, the same charset that getBytes() used when the
		// password was saved.
		return new String(decrypted);
	}
	/**
	 * Returns null when the text is not a JSON object or has no "server" string.
	 */
	public static Uri parseJsonUri(String ftpUriJson) {
		JSONObject obj;
		try {
			obj=new JSONObject(ftpUriJson);
		} catch (JSONException jex) {
			obj=null;
		}
		if (obj!=null) return uriFromJson(obj);
		else return null;
	}
	/**
	 * Only "server" is required. A missing "path" or "username" stays null, which gives a URI with
	 * no path or no user part.
	 */
	public static Uri uriFromJson(JSONObject obj) {
		String server=null,path=null,username=null;
		try {
			server=obj.getString("server");
		} catch (JSONException jex) {
			return null;
		}
		try {
			path=obj.getString("path");
		} catch (JSONException ignore) {}
		try {
			username=obj.getString("username");
		} catch (JSONException ignore) {}
		return FtpUriHelper.buildFtpUri(server,path,username);
	}
	/**
	 * Attempts to save {@code password} to {@link android.content.SharedPreferences}
	 * @param server server
	 * @param username (optional)
	 * @param keyBytes FTP-specific key bytes
	 * @throws CryptoException if an error occurred
	 */
	public static void savePassword(Context context,String server,String username,String password,byte[] keyBytes) throws CryptoException {
		// Does nothing for a null or empty server, so nothing is stored under a key like "user@".
		if (server==null||server.isEmpty()) return;
		String key=PercentEncoder.encode(username)+'@'+server;
		byte[] iv= AesCipher.generateIv();
		// The stored string is the hex of the IV followed by the hex of the ciphertext.
		byte[] encrypted=AesCipher.encrypt(keyBytes,iv,password.getBytes());
		// apply() commits to memory at once and writes to disk in the background.
		context.getSharedPreferences("ftp",Context.MODE_PRIVATE).
			edit().putString(key,HexCodec.encode(iv)+HexCodec.encode(encrypted)).apply();
	}

	/**
	 * Removes the stored password from {@link android.content.SharedPreferences}
	 * @param server server
	 * @param username (optional)
	 */
	public static void removePassword(Context context,String server,String username) {
		if (server==null||server.isEmpty()) return;
		String key=PercentEncoder.encode(username)+'@'+server;
		context.getSharedPreferences("ftp",Context.MODE_PRIVATE).
			edit().remove(key).apply();
	}
	/**
	 * Attempts to connect to FTP server using the specified server/path/username/password, and disconnects the created {@link FTPClient} instance in case of an error
	 * @param ssl if <b>true</b>, uses {@link FTPSClient} to connect to SSL connections
	 * @throws IOException if an error occurred
	 */
	public static void testConnection(String server,String path,String username,String password,boolean ssl) throws IOException {
		// Each step that can fail logs out, when already logged in, and disconnects before
		// rethrowing, so no failing path leaves the connection open.
		FTPClient client=ssl?new FTPSClient():new FTPClient();
		Uri uri=FtpUriHelper.buildFtpUri(server, path, username);
		// Uses the port from the URI when one is given; otherwise uses the client's default port.
		client.connect(uri.getHost(), uri.getPort()!=-1?uri.getPort():client.getDefaultPort());
		try {
			// A false return from login is turned into an IOException, so the cleanup in the catch
			// block also covers rejected credentials.
			if (!client.login(username,password)) {
				throw new IOException("Couldn't log in to server "+uri.getHost());
			}
		} catch (IOException ex) {
			try {
				client.disconnect();
			} catch (IOException ignore) {}
			throw ex;
		}
		try {
			client.setFileType(2);
		} catch (IOException ex) {
			try {
				client.logout();
			} catch (IOException ignore) {}
			try {
				client.disconnect();
			} catch (IOException ignore) {}
			throw ex;
		}
		// Passive mode is set after login and before the directory change and listing.
		client.enterLocalPassiveMode();
		boolean b;
		FTPFile[] files=null;
		try {
			// The result is kept in b so that a failed directory change can be reported after the
			// session is closed.
			b = client.changeWorkingDirectory(uri.getPath());
			if (b) {
				files = client.listFiles();
			}
		} catch (IOException ex) {
			try {
				client.logout();
			} catch (IOException ignore) {}
			try {
				client.disconnect();
			} catch (IOException ignore) {}
			throw ex;
		}
		try {
			client.logout();
		} catch (IOException ex) {
			try {
				client.disconnect();
			} catch (IOException ignore) {}
			throw ex;
		}
		// Unlike the earlier steps, an IOException from this last disconnect reaches the caller
		// directly.
		client.disconnect();
		// The checks run only after disconnecting. A listing that is empty, or that holds only
		// null entries, counts as a failure even though login and the directory change succeeded.
		if (!b) {
			throw new IOException("Couldn't change working directory to "+uri.getPath());
		} else if (files==null||files.length==0||Arrays.stream(files).allMatch(new NullItemPredicate())) {
			throw new IOException("Successfully connected to server but listing files/directories did not return any results for path "+uri.getPath());
		}
	}
	/**
	 * org.json drops a key whose value is put as null, so a null path or username is left out of
	 * the object. ssl is stored under "ftps", which uriFromJson does not read.
	 */
	public static JSONObject buildJsonConfig(String server,String path,String username,boolean ssl) throws JSONException {
		JSONObject obj=new JSONObject();
		obj.put("server",server);
		obj.put("path",path);
		obj.put("username",username);
		obj.put("ftps",ssl);
		return obj;
	}
}
