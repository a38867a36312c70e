// Local replacement for OneDrive in Microsoft Graph v1.0 (graph.microsoft.com), which cannot be
// reached here: answers the calls the app makes (children of a folder, item metadata with a photo's
// EXIF date and position, download, upload, upload sessions, thumbnails, new folder, rename, a
// file's time, delete) from a local folder on 127.0.0.1, for tests on this machine. Set its getUrl() as the app's Graph service root (system
// property photomap.graph.url).
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's drive is the folder; items are addressed by path
 * (/drive/root:/a/b.jpg:/content). $filter takes the app's facet tests ("folder ne null",
 * "file ne null", "image ne null", "video ne null"), joined by "or"; lists come in one page. An
 * upload session takes its chunks in order and writes the file when the last one is in.
 */
public class LocalOneDrive extends FolderServer {
    private static final String ROOT = "/v1.0/drive/root";
    private static final String UPLOADS = "/uploads/";
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    /** An open upload session: the file it writes and the bytes received so far. */
    private static final class Upload {
        final File file;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Upload(final File file) {
            this.file = file;
        }
    }

    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    public LocalOneDrive(final File root, final String token) throws IOException {
        super(root, token);
    }

    /** The service root to set in the app. */
    public String getUrl() {
        return getBaseUrl() + "/v1.0";
    }

    @Override
    protected void serve(final HttpExchange exchange, final String method, final String path)
            throws IOException {
        if (path.startsWith(UPLOADS) && method.equals("PUT")) {
            uploadChunk(exchange, path.substring(UPLOADS.length()));
            return;
        }
        if (!path.startsWith(ROOT)) {
            sendError(exchange, 400, "unknown call " + path);
            return;
        }
        // root[:/item/path:][/children|/content|/thumbnails]
        String rest = path.substring(ROOT.length());
        String itemPath = "";
        if (rest.startsWith(":")) {
            final int end = rest.indexOf(':', 1);
            itemPath = rest.substring(1, end);
            rest = rest.substring(end + 1);
        }
        final File file = file(itemPath);
        try {
            if (rest.isEmpty() && method.equals("GET")) {
                sendJson(exchange, 200, item(existing(itemPath)));
            } else if (rest.isEmpty() && method.equals("PATCH")) {
                sendJson(exchange, 200, item(patch(existing(itemPath), exchange, "lastModifiedDateTime")));
            } else if (rest.isEmpty() && method.equals("DELETE")) {
                deleteTree(existing(itemPath));
                send(exchange, 204, "application/json", new byte[0]);
            } else if (rest.equals("/children") && method.equals("POST")) {
                // a new folder: a driveItem with a folder facet
                final JSONObject request =
                        new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
                final File folder = file(relativePath(existing(itemPath)) + "/" + request.getString("name"));
                if (!request.has("folder") || !folder.mkdir()) {
                    throw new IOException("cannot create " + folder.getName());
                }
                sendJson(exchange, 201, item(folder));
            } else if (rest.equals("/children") && method.equals("GET")) {
                final File[] children = existing(itemPath).listFiles();
                if (children == null) {
                    throw new FileNotFoundException("not a folder: " + itemPath);
                }
                final String filter = query(exchange, "$filter");
                final JSONArray value = new JSONArray();
                for (final File child : children) {
                    if (matches(filter, child)) {
                        value.put(item(child));
                    }
                }
                sendJson(exchange, 200, new JSONObject().put("value", value));
            } else if (rest.equals("/content") && method.equals("GET")) {
                sendFile(exchange, existing(itemPath));
            } else if (rest.equals("/content") && method.equals("PUT")) {
                final boolean created = !file.exists();
                Files.write(file.toPath(), readBody(exchange));
                sendJson(exchange, created ? 201 : 200, item(file));
            } else if (rest.equals("/microsoft.graph.createUploadSession") && method.equals("POST")) {
                final String id = UUID.randomUUID().toString();
                uploads.put(id, new Upload(file));
                sendJson(exchange, 200, new JSONObject().put("uploadUrl", getBaseUrl() + UPLOADS + id)
                        .put("nextExpectedRanges", new JSONArray().put("0-")));
            } else if (rest.equals("/thumbnails") && method.equals("GET")) {
                // Graph's sizes: small 96, medium 176, large 800 pixels
                final JSONObject set = new JSONObject().put("id", "0");
                final String[] names = {"small", "medium", "large"};
                final int[] boxes = {96, 176, 800};
                for (int i = 0; i < names.length; i++) {
                    set.put(names[i], new JSONObject()
                            .put("url", thumbnailLink(existing(itemPath), boxes[i])));
                }
                sendJson(exchange, 200, new JSONObject().put("value", new JSONArray().put(set)));
            } else {
                sendError(exchange, 400, "unknown call " + method + " " + path);
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }

    /** One chunk (Content-Range: bytes FIRST-LAST/TOTAL) of an upload session, in order. */
    private void uploadChunk(final HttpExchange exchange, final String id) throws IOException {
        final Upload upload = uploads.get(id);
        if (upload == null) {
            throw new FileNotFoundException("no upload session " + id);
        }
        final Matcher range = RANGE.matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        final byte[] chunk = readBody(exchange);
        if (!range.matches() || Long.parseLong(range.group(1)) != upload.bytes.size()
                || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != chunk.length) {
            sendError(exchange, 416, "the chunk is not the next expected range");
            return;
        }
        upload.bytes.write(chunk);
        try {
            if (upload.bytes.size() < Long.parseLong(range.group(3))) {
                sendJson(exchange, 202, new JSONObject().put("nextExpectedRanges",
                        new JSONArray().put(upload.bytes.size() + "-")));
            } else {
                uploads.remove(id);
                final boolean created = !upload.file.exists();
                Files.write(upload.file.toPath(), upload.bytes.toByteArray());
                sendJson(exchange, created ? 201 : 200, item(upload.file));
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }

    /** Whether the item has one of the facets the filter tests (no filter: every item). */
    private static boolean matches(final String filter, final File file) {
        if (filter == null) {
            return true;
        }
        final String type = mimeType(file);
        return file.isDirectory() ? filter.contains("folder ne null")
                : filter.contains("file ne null")
                        && (type.startsWith("image/") && filter.contains("image ne null")
                                || type.startsWith("video/") && filter.contains("video ne null"));
    }

    /** A driveItem with the fields and facets the app reads. */
    private JSONObject item(final File file) throws IOException, JSONException {
        final JSONObject json = new JSONObject()
                .put("id", Integer.toHexString(relativePath(file).hashCode()))
                .put("name", file.equals(root) ? "root" : file.getName())
                .put("createdDateTime", time(file.lastModified()))
                .put("lastModifiedDateTime", time(file.lastModified()));
        if (file.isDirectory()) {
            final String[] children = file.list();
            json.put("folder", new JSONObject().put("childCount", children == null ? 0 : children.length));
        } else {
            final String type = mimeType(file);
            json.put("size", file.length()).put("file", new JSONObject().put("mimeType", type));
            if (type.startsWith("image/")) {
                json.put("image", new JSONObject());
                // the photo facet and location, from the EXIF
                final Exif exif = new Exif(file);
                if (exif.taken != null) {
                    json.put("photo", new JSONObject().put("takenDateTime", time(exif.taken.getTime())));
                }
                json.putOpt("location", exif.location());
            } else if (type.startsWith("video/")) {
                json.put("video", new JSONObject());
            }
        }
        return json;
    }

    /** Errors as Graph gives them. */
    @Override
    protected void sendError(final HttpExchange exchange, final int code, final String message)
            throws IOException {
        try {
            sendJson(exchange, code, new JSONObject().put("error", new JSONObject()
                    .put("code", code == 404 ? "itemNotFound" : "invalidRequest").put("message", message)));
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }
}
