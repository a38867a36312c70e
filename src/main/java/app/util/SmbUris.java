/*
 * Opens SMB connections through jcifs and keeps their passwords AES-encrypted in the private "smb"
 * SharedPreferences file. One shared CIFSContext is created on demand: getClient starts a thread,
 * waits on a latch, then reads the volatile client field, and connect and openSession attach NTLM
 * credentials to it. Passwords are stored, read and removed under one key shape, [encoded
 * domain;]encoded user@server, with the server taken from the first segment of the server/share
 * path; buildSmbUri gives a URI's authority the same shape, which lets openSession find a password
 * from a URI alone. JSON helpers save and restore the connection parts.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.storage.PercentEncoder;
import codec.HexCodec;
import crypto.AesCipher;
import crypto.CryptoException;
import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SmbUris {
    /**
     * Shared context, null until createClient succeeds; volatile so a thread waiting in getClient
     * sees the value set on another thread.
     */
    private static volatile CIFSContext client;
    /**
     * Two halves of the key for stored passwords; loadKey joins them, keyHead first.
     */
    private static final byte[] keyHead = HexCodec.decode("e63c142cb8c693e2e30f");
    private static final byte[] keyTail = HexCodec.decode("03a30550f5ad");

    public static void initClientAsync(
            @NonNull final List<Exception> exceptions,
            @NonNull final CountDownLatch latch) {
        createClient(exceptions, latch);
    }

    public static CIFSContext openSession(
            @NonNull final Context context,
            @NonNull final Uri uri) {
        String password = null;

        try {
            // The encoded authority, such as "dom;bob@host", is used directly as the preference
            // key; a missing entry also yields a null password.
            password = decryptStoredValue(
                    context,
                    uri.getEncodedAuthority(),
                    loadKey());
        } catch (
                final CryptoException ignored) {
            // connect without a stored password
        }

        return connect(uri, password);
    }

    public static CIFSContext connect(
            @NonNull final Uri uri,
            @Nullable final String password) {
        final String[] split1;
        final String[] split2;
        final String domain;
        final String username;

        // Authority "dom;bob@host" gives domain "dom" and user "bob"; "bob@host" gives only a
        // user; no '@', more than one, or more than one ';' leaves both null, and they are passed
        // to NtlmPasswordAuthenticator as they are.
        split1 = uri.getEncodedAuthority().split("@");

        if (split1.length == 2) {
            split2 = split1[0].split(";");

            if (split2.length == 1) {
                domain = null;
                username = Uri.decode(split2[0]);
            } else if (split2.length == 2) {
                domain = Uri.decode(split2[0]);
                username = Uri.decode(split2[1]);
            } else {
                domain = null;
                username = null;
            }
        } else {
            domain = null;
            username = null;
        }

        // getClient may block while the shared context is created and rethrows its failure
        // unchecked.
        return SmbUris.getClient().withCredentials(new NtlmPasswordAuthenticator(
                domain, username, password));
    }

    private static Uri buildSmbUri(
            @Nullable final String domain,
            @NonNull final String serverSharePath,
            @Nullable final String username) {
        final StringBuilder sb;

        sb = new StringBuilder("smb://");

        if (username != null) {
            if (domain != null && !domain.isEmpty()) {
                sb
                        .append(PercentEncoder.encode(domain))
                        .append(';');
            }

            sb
                    .append(PercentEncoder.encode(username))
                    .append('@');
        }

        sb.append(serverSharePath);

        return Uri.parse(sb.toString());
    }

    private static byte[] loadKey() {
        final byte[] key;

        // A new array on each call, keyHead followed by keyTail.
        key = new byte[keyHead.length + keyTail.length];
        System.arraycopy(
                keyHead,
                0,
                key,
                0,
                keyHead.length);
        System.arraycopy(
                keyTail,
                0,
                key,
                keyHead.length,
                keyTail.length);

        return key;
    }

    private static CIFSContext getClient() {
        final List<Exception> exceptions;
        final CountDownLatch latch;

        // When no context exists yet, starts a LatchRunnable thread with a fresh exception list
        // and latch, then waits up to 60 seconds for the latch.
        if (client == null) {
            exceptions = new ArrayList<>(1);
            latch = new CountDownLatch(1);

            new Thread(new LatchRunnable(exceptions, latch)).start();

            try {
                // The await result is ignored; a timeout is caught by the null check below. An
                // interrupt is re-flagged on the thread and ends the wait the same way.
                latch.await(60, TimeUnit.SECONDS);
            } catch (
                    final InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }

            if (!exceptions.isEmpty()) {
                // The first recorded exception is rethrown through sneakyThrow, so the checked
                // CIFSException leaves a method that declares none.
                throw SmbUris.<RuntimeException>sneakyThrow(
                        (CIFSException) exceptions.get(0));
            }

            if (client == null) {
                throw SmbUris.<RuntimeException>sneakyThrow(
                        new CIFSException("SMB client was not created in time"));
            }
        }

        return client;
    }

    public static String getStoredCredentials(
            @NonNull final Context context,
            @Nullable final String domain,
            @NonNull final String serverSharePath,
            @NonNull final String username)
            throws CryptoException {
        final String[] splitPath;
        String key;

        key = "";

        // Builds the same key as storeCredentials: path "host/share", user "bob" and domain "dom"
        // read entry dom;bob@host, names encoded. Returns null when the path has fewer than two
        // segments or nothing is stored.
        if (domain != null && !domain.isEmpty()) {
            key += PercentEncoder.encode(domain) + ';';
        }

        key += PercentEncoder.encode(username) + '@';
        splitPath = serverSharePath.split("/");
        if (splitPath.length < 2) {
            return null;
        }
        key += splitPath[0];

        return decryptStoredValue(context, key, loadKey());
    }

    private static String decryptStoredValue(
            @NonNull final Context context,
            @NonNull final String key,
            @NonNull final byte[] encryptionKey)
            throws CryptoException {
        final String encoded;
        final byte[] value;

        // Hex text of IV then ciphertext as storeCredentials writes it; new String below and
        // getBytes there both use the platform default charset, so the password round-trips.
        encoded = context
                .getSharedPreferences("smb", Context.MODE_PRIVATE)
                .getString(key, null);
        if (encoded == null) {
            return null;
        }
        value = HexCodec.decode(encoded);
        if (value == null) {
            return null;
        }

        // The first 16 bytes hold the IV, the rest the encrypted value
        return new String(AesCipher.decrypt(
                encryptionKey,
                Arrays.copyOf(value, 16),
                Arrays.copyOfRange(value, 16, value.length)));
    }

    public static String getShareRoot(@NonNull final String path) {
        int slashCount;

        slashCount = 0;

        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                ++slashCount;
            }

            if (slashCount == 4) {
                return path.substring(0, i + 1);
            }
        }

        return null;
    }

    public static Uri jsonToUri(@NonNull final String json) {
        JSONObject object;

        try {
            object = new JSONObject(json);
        } catch (
                final JSONException ignored) {
            return null;
        }

        return objectToUri(object);
    }

    private static Uri objectToUri(
            @NonNull final JSONObject object) {
        String serverSharePath;
        String domain;
        String username;

        try {
            // serverSharePath is required and needs at least two segments, as in "host/share"; an
            // absent domain or username becomes null.
            serverSharePath = object.getString("serverSharePath");
        } catch (
                final JSONException ignored) {
            return null;
        }

        if (serverSharePath.split("/").length < 2) {
            return null;
        }

        try {
            domain = object.getString("domain");
        } catch (
                final JSONException ignored) {
            domain = null;
        }

        try {
            username = object.getString("username");
        } catch (
                final JSONException ignored) {
            username = null;
        }

        return buildSmbUri(domain, serverSharePath, username);
    }

    private static void createClient(
            @NonNull final List<Exception> exceptions,
            @NonNull final CountDownLatch latch) {
        final Properties props;
        final PropertyConfiguration config;

        props = new Properties();
        props.put("jcifs.smb.client.useExtendedSecurity", "true");

        // The latch is counted down on both paths, so getClient is not left waiting out its
        // timeout; on failure the exception is added first, so the released waiter finds it.
        try {
            config = new PropertyConfiguration(props);
        } catch (final CIFSException e) {
            exceptions.add(e);
            latch.countDown();
            return;
        }

        // Set before countDown, so a caller released from the latch reads a non-null client.
        synchronized (SmbUris.class) {
            client = new BaseContext(config);
        }

        latch.countDown();
    }

    public static void storeCredentials(
            @NonNull final Context context,
            @Nullable final String domain,
            @NonNull final String serverSharePath,
            @NonNull final String username,
            @NonNull final String password)
            throws CryptoException {
        final byte[] value;
        final byte[] iv;
        final String[] splitPath;
        String prefKey;

        prefKey = "";

        if (domain != null && !domain.isEmpty()) {
            prefKey += PercentEncoder.encode(domain) + ';';
        }

        prefKey += PercentEncoder.encode(username) + '@';
        splitPath = serverSharePath.split("/");
        // "host" or "host/" splits to one element, since split drops trailing empty strings, so
        // nothing is saved and no error is raised.
        if (splitPath.length < 2) {
            return;
        }
        // the server as it stands in the URI's authority (host or host:port), where openSession
        // looks the password up
        prefKey += splitPath[0];

        // A new IV per save; it is written as hex in front of the hex ciphertext, where
        // decryptStoredValue splits it back off.
        iv = AesCipher.generateIv();
        value = AesCipher.encrypt(
                loadKey(),
                iv,
                password.getBytes());

        context
                .getSharedPreferences("smb", Context.MODE_PRIVATE)
                .edit()
                .putString(
                        prefKey,
                        HexCodec.encode(iv) +
                                HexCodec.encode(value))
                .apply();
    }

    public static void forgetCredentials(
            @NonNull final Context context,
            @Nullable final String domain,
            @Nullable final String serverSharePath,
            @Nullable final String username) {
        final String[] splitPath;
        String prefKey;

        // Unlike storeCredentials, a null or empty user is allowed; the key then has no user part,
        // e.g. "host" alone.
        if (serverSharePath == null || serverSharePath.isEmpty()) {
            return;
        }

        prefKey = "";

        if (domain != null && !domain.isEmpty()) {
            prefKey += PercentEncoder.encode(domain) + ';';
        }

        if (username != null && !username.isEmpty()) {
            prefKey += PercentEncoder.encode(username) + '@';
        }

        splitPath = serverSharePath.split("/");
        if (splitPath.length < 2) {
            return;
        }
        prefKey += splitPath[0];

        context
                .getSharedPreferences("smb", Context.MODE_PRIVATE)
                .edit()
                .remove(prefKey)
                .apply();
    }

    public static void verifyConnection(
            @Nullable final String domain,
            @NonNull final String serverSharePath,
            @Nullable final String username,
            @Nullable final String password)
            throws IOException {
        final Uri uri;

        uri = buildSmbUri(
                domain,
                serverSharePath,
                username);

        // connect supplies the credentials and try-with-resources closes the SmbFile; reaching the
        // server but listing nothing still counts as failure.
        try (
                final SmbFile file = new SmbFile(
                        uri.toString(),
                        connect(uri, password))) {
            final SmbFile[] files = file.listFiles();

            if (files == null || files.length == 0) {
                throw new IOException("Successfully connected to server "
                        + "but listing files/directories did not return "
                        + "any results for path "
                        + uri.getPath());
            }
        }
    }

    @NonNull
    public static JSONObject toJson(
            @Nullable final String domain,
            @NonNull final String serverSharePath,
            @Nullable final String username)
            throws JSONException {
        final JSONObject config;

        config = new JSONObject();

        // A null domain or username is left out of the object, since JSONObject.put with a null
        // value removes the key.
        config.put(
                "domain",
                domain);
        config.put(
                "serverSharePath",
                serverSharePath);
        config.put(
                "username",
                username);

        return config;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            final Throwable thrown) throws T {
        // Call sites pick RuntimeException for T, so the compiler asks for no throws clause; the
        // return type lets them write throw in front of the call.
        throw (T) thrown;
    }
}
