// Local replacement for the Google Drive API v3 (www.googleapis.com/drive/v3), which cannot be
// reached here: answers the calls the app makes (list, metadata with a photo's EXIF date and
// position, download, create, upload, thumbnail, rename, a file's time, delete) from a local folder
// on 127.0.0.1, for tests on this machine. Set its getUrl() as the app's Drive root URL (system property photomap.drive.url).
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drive is the folder. A file id is its inode number, which stays through a rename as a Drive
 * id does; the folder itself is "root". Queries are the two the app sends: folders in a parent, and every image and
 * video. Uploads are resumable sessions finished in one PUT. Lists come in one page.
 */
public class LocalDrive extends FolderServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");

    public LocalDrive(final File root, final String token) throws IOException {
        super(root, token);
    }

    /** The root URL to set in the app. */
    public String getUrl() {
        return getBaseUrl() + "/";
    }

    /** The id of a file or folder below the drive. */
    private String idOf(final File file) throws IOException {
        return file.equals(root) ? "root" : "i" + Files.getAttribute(file.toPath(), "unix:ino");
    }

    /** The file or folder with an id, found in the drive. */
    private File fileOf(final String id) throws IOException {
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            for (final Path path : (Iterable<Path>) paths::iterator) {
                if (idOf(path.toFile()).equals(id)) {
                    return path.toFile();
                }
            }
        }
        throw new FileNotFoundException("no file " + id);
    }

    @Override
    protected void serve(final HttpExchange exchange, final String method, final String path)
            throws IOException {
        try {
            final String files = "/drive/v3/files";
            final String uploads = "/upload/drive/v3/files";
            final String downloads = "/download/drive/v3/files";
            if (path.equals(files) && method.equals("GET")) {
                sendJson(exchange, 200, new JSONObject().put("files", list(query(exchange, "q"))));
            } else if (path.startsWith(files + "/") && method.equals("GET")) {
                sendJson(exchange, 200, metadata(fileOf(path.substring(files.length() + 1))));
            } else if (path.startsWith(downloads + "/") && method.equals("GET")) {
                sendFile(exchange, fileOf(path.substring(downloads.length() + 1)));
            } else if (path.startsWith(files + "/") && method.equals("PATCH")) {
                sendJson(exchange, 200,
                        metadata(patch(fileOf(path.substring(files.length() + 1)), exchange, "modifiedTime")));
            } else if (path.startsWith(files + "/") && method.equals("DELETE")) {
                deleteTree(fileOf(path.substring(files.length() + 1)));
                send(exchange, 204, "application/json", new byte[0]);
            } else if (path.equals(files) && method.equals("POST")) {
                final JSONObject request =
                        new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
                final File parent = fileOf(request.getJSONArray("parents").getString(0));
                final File file = file(relativePath(parent) + "/" + request.getString("name"));
                if (FOLDER.equals(request.optString("mimeType")) ? !file.mkdir() : !file.createNewFile()) {
                    throw new IOException("cannot create " + file.getName());
                }
                sendJson(exchange, 200, metadata(file));
            } else if (path.startsWith(uploads + "/") && query(exchange, "upload_id") == null) {
                // the upload session is the file's own upload address
                fileOf(path.substring(uploads.length() + 1));
                exchange.getResponseHeaders().set("Location", getBaseUrl() + path + "?upload_id=1");
                send(exchange, 200, "application/json", new byte[0]);
            } else if (path.startsWith(uploads + "/") && method.equals("PUT")) {
                final File file = fileOf(path.substring(uploads.length() + 1));
                Files.write(file.toPath(), readBody(exchange));
                sendJson(exchange, 200, metadata(file));
            } else {
                sendError(exchange, 400, "unknown call " + method + " " + path);
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }

    /** The folders in a parent ("'ID' in parents"), or else every image and video. */
    private JSONArray list(final String q) throws IOException, JSONException {
        final Matcher parent = IN_PARENTS.matcher(q == null ? "" : q);
        final List<File> found = new ArrayList<>();
        if (parent.find()) {
            final File[] children = fileOf(parent.group(1)).listFiles();
            if (children != null) {
                for (final File child : children) {
                    if (child.isDirectory()) {
                        found.add(child);
                    }
                }
            }
        } else {
            collectMedia(root, found);
        }
        final JSONArray list = new JSONArray();
        for (final File file : found) {
            list.put(metadata(file));
        }
        return list;
    }

    private static void collectMedia(final File folder, final List<File> found) {
        final File[] children = folder.listFiles();
        if (children != null) {
            for (final File child : children) {
                final String type = mimeType(child);
                if (child.isDirectory()) {
                    collectMedia(child, found);
                } else if (type.startsWith("image/") || type.startsWith("video/")) {
                    found.add(child);
                }
            }
        }
    }

    /** All fields the app asks for; the client reads the ones it named. */
    private JSONObject metadata(final File file) throws IOException, JSONException {
        final JSONObject json = new JSONObject().put("kind", "drive#file")
                .put("id", idOf(file))
                .put("name", file.equals(root) ? "My Drive" : file.getName())
                .put("mimeType", file.isDirectory() ? FOLDER : mimeType(file))
                .put("modifiedTime", time(file.lastModified()))
                .put("createdTime", time(file.lastModified()));
        if (!file.equals(root)) {
            json.put("parents", new JSONArray().put(idOf(file.getParentFile())));
        }
        if (file.isFile()) {
            json.put("size", String.valueOf(file.length()));
            if (mimeType(file).startsWith("image/")) {
                // Drive's default thumbnail is at most 220 pixels
                json.put("thumbnailLink", thumbnailLink(file, 220));
                json.put("imageMediaMetadata", imageMediaMetadata(file));
            }
        }
        return json;
    }

    /** The EXIF time taken (in EXIF's own form) and GPS position of a photo, where it has them. */
    private static JSONObject imageMediaMetadata(final File file) throws IOException, JSONException {
        final Exif exif = new Exif(file);
        return new JSONObject().putOpt("time", exif.takenText).putOpt("location", exif.location());
    }

    /** Errors as the API gives them. */
    @Override
    protected void sendError(final HttpExchange exchange, final int code, final String message)
            throws IOException {
        try {
            sendJson(exchange, code, new JSONObject().put("error", new JSONObject()
                    .put("code", code).put("message", message)));
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }
}
