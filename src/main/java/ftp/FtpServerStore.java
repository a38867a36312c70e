/*
 * Keeps the saved FTP server list in private shared preferences as a set of JSON strings, with
 * each server's password stored separately through FtpUriHelper. An entry is matched by its exact
 * JSON text, so removeServer must get the same name, port, user and ftps flag that addServer was
 * given. isFtpsServer reads the same list to pick the protocol for a URI.
 */
package ftp;

import android.content.Context;
import android.content.SharedPreferences;

import crypto.CryptoException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.FtpUriHelper;

public abstract class FtpServerStore {

	private static String preferenceKey = "ftpServers";

	public static void addServer(Context context, String name,
	                             String port, String username, String password, boolean ftps)
			throws CryptoException, JSONException {
		// Adding an identical entry leaves the set unchanged but still saves the password again.
		Set servers = loadServers(context);
		JSONObject jsonConfig = FtpUriHelper.buildJsonConfig(name, port, username, ftps);
		servers.add(jsonConfig.toString());
		saveServers(context, servers);
		byte[] passwordKey = FtpUriHelper.getKeyBytes();
		FtpUriHelper.savePassword(context, name, username, password, passwordKey);
	}

	public static Set loadServers(Context context) {
		Set songs = preferences(context).getStringSet(preferenceKey, null);
		// The set is copied because the one from getStringSet must not be modified; when the key
		// is absent, an empty set is returned.
		return songs == null ? new HashSet() : new HashSet(songs);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("FTPServers", 0);
	}

	public static boolean isFtpsServer(Context context, String uri) throws JSONException {
		Set servers = FtpServerStore.loadServers(context);
		boolean ftps = false;
		for (Object server : servers) {
			JSONObject obj = new JSONObject((String) server);
			// Only FTPS entries are checked, and the first one whose URI is a prefix of uri wins;
			// with no match the server counts as plain FTP.
			if (obj.getBoolean("ftps")) {
				String serverUri = FtpUriHelper.uriFromJson(obj).toString();
				if (uri.startsWith(serverUri)) {
					ftps = true;
					break;
				}
			}
		}
		return ftps;
	}

	public static void removeServer(Context context, String name, String port, String username, boolean ftps)
			throws JSONException {
		Set servers = loadServers(context);
		// Built from the same arguments as in addServer, so the JSON text matches the stored
		// string exactly.
		JSONObject jsonConfig = FtpUriHelper.buildJsonConfig(name, port, username, ftps);
		servers.remove(jsonConfig.toString());
		saveServers(context, servers);
		Iterator iterator = servers.iterator();

		// the password stays while another entry still uses the same server and user
		while (iterator.hasNext()) {
			String serverJson = (String) iterator.next();
			JSONObject server = new JSONObject(serverJson);
			if (server.getString("server").equals(name) && server.getString("username").equals(username)) {
				return;
			}
		}

		FtpUriHelper.removePassword(context, name, username);
	}

	private static void saveServers(Context context, Set servers) {
		preferences(context).edit()
				.putStringSet(preferenceKey, servers)
				.apply();
	}

}
