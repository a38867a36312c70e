// Local replacement for the Dropbox API v2 (api/content.dropboxapi.com), which cannot be reached
// here: answers the calls the app makes (the signed-in account, list a folder, metadata with a
// photo's EXIF media info, download, upload, thumbnail, new folder, move, delete) from a local
// folder on 127.0.0.1, for tests on this machine. Set its getUrl() as the app's Dropbox service address (system property
// photomap.dropbox.url).
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token's account is one person's (name and e-mail given); its files are the folder's files,
 * a Dropbox path ("" or "/a/b.jpg") is a path below it. Listings come in one page; a photo's media
 * info is its EXIF date and GPS position.
 */
public class LocalDropbox extends FolderServer {
    private final String name;
    private final String email;

    public LocalDropbox(final File root, final String token, final String name, final String email)
            throws IOException {
        super(root, token);
        this.name = name;
        this.email = email;
    }

    /** The service address to set in the app. */
    public String getUrl() {
        return getBaseUrl();
    }

    @Override
    protected void serve(final HttpExchange exchange, final String method, final String path)
            throws IOException {
        try {
            if (path.equals("/2/users/get_current_account")) {
                // its argument is null
                sendJson(exchange, 200, account());
                return;
            }
            // RPC calls carry their argument as the body, content calls in a header
            final String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            final byte[] body = readBody(exchange);
            final JSONObject arg = new JSONObject(header != null ? header
                    : new String(body, StandardCharsets.UTF_8));
            // a move names from_path and to_path instead
            final File file = file(arg.optString("path"));
            switch (path) {
                case "/2/files/list_folder":
                    final File[] children = existing(arg.getString("path")).listFiles();
                    if (children == null) {
                        throw new FileNotFoundException("not a folder");
                    }
                    final JSONArray entries = new JSONArray();
                    for (final File child : children) {
                        entries.put(metadata(child));
                    }
                    sendJson(exchange, 200, new JSONObject().put("entries", entries)
                            .put("cursor", "end").put("has_more", false));
                    break;
                case "/2/files/get_metadata":
                    final JSONObject entry = metadata(existing(arg.getString("path")));
                    if (arg.optBoolean("include_media_info") && file.isFile()
                            && mimeType(file).startsWith("image/")) {
                        entry.put("media_info", new JSONObject().put(".tag", "metadata")
                                .put("metadata", photoMetadata(file)));
                    }
                    sendJson(exchange, 200, entry);
                    break;
                case "/2/files/download":
                    exchange.getResponseHeaders().set("Dropbox-API-Result",
                            metadata(existing(arg.getString("path"))).toString());
                    sendFile(exchange, file);
                    break;
                case "/2/files/get_thumbnail":
                    // size is a tag like "w640h480": the image fits the smaller side
                    final String[] size = tag(arg, "size", "w64h64").substring(1).split("h");
                    final byte[] jpeg = thumbnail(existing(arg.getString("path")),
                            Math.min(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                    exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
                    send(exchange, 200, "application/octet-stream", jpeg);
                    break;
                case "/2/files/upload":
                    if (file.exists() && !"overwrite".equals(tag(arg, "mode", "add"))) {
                        sendError(exchange, 409, "conflict");
                        return;
                    }
                    Files.write(file.toPath(), body);
                    sendJson(exchange, 200, metadata(file));
                    break;
                case "/2/files/create_folder":
                    if (file.exists() || !file.mkdirs()) {
                        throw new IOException("cannot create " + file.getName());
                    }
                    sendJson(exchange, 200, metadata(file));
                    break;
                case "/2/files/move":
                    final File target = file(arg.getString("to_path"));
                    move(existing(arg.getString("from_path")), target);
                    sendJson(exchange, 200, metadata(target));
                    break;
                case "/2/files/delete":
                    final JSONObject deleted = metadata(existing(arg.getString("path")));
                    deleteTree(file);
                    sendJson(exchange, 200, deleted);
                    break;
                default:
                    sendError(exchange, 400, "unknown call " + path);
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }

    /** The tag of a union argument, given as "tag" or {".tag": "tag"}. */
    private static String tag(final JSONObject arg, final String key, final String fallback)
            throws JSONException {
        final Object value = arg.opt(key);
        return value == null ? fallback
                : value instanceof JSONObject ? ((JSONObject) value).getString(".tag") : value.toString();
    }

    /** The account as users/get_current_account gives it (a basic account of its own). */
    private JSONObject account() throws JSONException {
        // ids derived from the token: an account id is "dbid:" and 35 characters
        final String hash = String.format("%035x", token.hashCode() & 0xffffffffL);
        final String namespace = Long.toString(token.hashCode() & 0xffffffffL);
        final String[] names = name.split(" ", 2);
        return new JSONObject().put("account_id", "dbid:" + hash)
                .put("name", new JSONObject().put("given_name", names[0])
                        .put("surname", names.length > 1 ? names[1] : "")
                        .put("familiar_name", names[0]).put("display_name", name)
                        .put("abbreviated_name", names[0].substring(0, 1)
                                + (names.length > 1 ? names[1].substring(0, 1) : "")))
                .put("email", email).put("email_verified", true).put("disabled", false)
                .put("locale", "en").put("referral_link", getUrl() + "/referrals/" + hash)
                .put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user")
                        .put("root_namespace_id", namespace).put("home_namespace_id", namespace));
    }

    /** A photo's media metadata: the time taken and GPS position of its EXIF, where it has them. */
    private static JSONObject photoMetadata(final File file) throws IOException, JSONException {
        final Exif exif = new Exif(file);
        final JSONObject json = new JSONObject().put(".tag", "photo");
        if (exif.taken != null) {
            json.put("time_taken", time(exif.taken.getTime()));
        }
        json.putOpt("location", exif.location());
        return json;
    }

    /** A file's or folder's metadata as the API gives it. */
    private JSONObject metadata(final File file) throws JSONException {
        final String path = relativePath(file);
        final JSONObject json = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(path.hashCode()))
                .put("path_lower", path.toLowerCase())
                .put("path_display", path);
        if (file.isFile()) {
            json.put("client_modified", time(file.lastModified()))
                    .put("server_modified", time(file.lastModified()))
                    .put("rev", String.format("%016x", file.lastModified()))
                    .put("size", file.length());
        }
        return json;
    }

    /** Errors as the API gives them; a missing path is the "path/not_found" error (409). */
    @Override
    protected void sendError(final HttpExchange exchange, final int code, final String message)
            throws IOException {
        try {
            if (code == 404) {
                sendJson(exchange, 409, new JSONObject().put("error_summary", "path/not_found/")
                        .put("error", new JSONObject().put(".tag", "path")
                                .put("path", new JSONObject().put(".tag", "not_found"))));
            } else {
                send(exchange, code, "text/plain", message.getBytes(StandardCharsets.UTF_8));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }
}
