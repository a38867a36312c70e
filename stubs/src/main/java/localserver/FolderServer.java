// Local replacement for a cloud storage service (Dropbox, Google Drive, Microsoft Graph), which
// cannot be reached here: serves one local folder over plain HTTP on the loopback (127.0.0.1) with
// only the calls the app makes, for tests on this machine. The app is pointed at it by a setting.
package localserver;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP server on 127.0.0.1 (a free port) over one folder. Every call but a thumbnail link needs
 * the bearer token it was given; a missing file answers 404, a path that leaves the folder 403.
 */
public abstract class FolderServer implements Closeable {
    /** Thumbnail links carry no token, like the services' pre-signed links. */
    static final String THUMBNAILS = "/thumbnails/";

    protected final File root;
    protected final String token;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    protected FolderServer(final File root, final String token) throws IOException {
        this.root = root.getCanonicalFile();
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    /** http://127.0.0.1:PORT */
    protected String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if (path.startsWith(THUMBNAILS)) {
                send(exchange, 200, "image/jpeg", thumbnail(file(path.substring(THUMBNAILS.length())),
                        Integer.parseInt(query(exchange, "box"))));
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                sendError(exchange, 401, "invalid token");
            } else {
                serve(exchange, method(exchange), path);
            }
        } catch (final FileNotFoundException e) {
            sendError(exchange, 404, e.getMessage());
        } catch (final SecurityException e) {
            sendError(exchange, 403, e.getMessage());
        } catch (final RuntimeException | IOException e) {
            sendError(exchange, 400, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The method, or the one an X-HTTP-Method-Override header names (PATCH over POST). */
    private static String method(final HttpExchange exchange) {
        final String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        return override != null ? override : exchange.getRequestMethod();
    }

    /** Answers one authorized call; path is the decoded request path. */
    protected abstract void serve(HttpExchange exchange, String method, String path) throws IOException;

    /** Answers an error in the service's own form. */
    protected abstract void sendError(HttpExchange exchange, int code, String message) throws IOException;

    /** The file at a path relative to the folder ("" or "/" is the folder itself). */
    protected File file(final String relativePath) throws IOException {
        final File file = new File(root, relativePath).getCanonicalFile();
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new SecurityException("outside the folder: " + relativePath);
        }
        return file;
    }

    /** The path of a file below the folder, "/" first ("" for the folder itself). */
    protected String relativePath(final File file) {
        return file.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
    }

    /** The existing file at a relative path, or FileNotFoundException. */
    protected File existing(final String relativePath) throws IOException {
        final File file = file(relativePath);
        if (!file.exists()) {
            throw new FileNotFoundException("not found: " + relativePath);
        }
        return file;
    }

    /** Renames or moves a file or folder to a path that is free. */
    protected static void move(final File from, final File to) throws IOException {
        if (to.exists() || !from.renameTo(to)) {
            throw new IOException("cannot move " + from.getName() + " to " + to.getName());
        }
    }

    /**
     * Applies each field a PATCH gives: the name (a rename in the same folder) and the time under
     * timeField. Returns the file as it is now.
     */
    protected File patch(final File file, final HttpExchange exchange, final String timeField)
            throws IOException, JSONException {
        final JSONObject request = new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
        File patched = file;
        if (request.has("name")) {
            patched = file(relativePath(file.getParentFile()) + "/" + request.getString("name"));
            move(file, patched);
        }
        if (request.has(timeField)) {
            patched.setLastModified(OffsetDateTime.parse(request.getString(timeField)).toInstant().toEpochMilli());
        }
        return patched;
    }

    /** Deletes a file, or a folder with all it holds. */
    protected static void deleteTree(final File file) throws IOException {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteTree(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("cannot delete " + file.getName());
        }
    }

    /** A query parameter, decoded, or null. */
    protected static String query(final HttpExchange exchange, final String name) {
        final String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (final String pair : query.split("&")) {
                final String[] nameValue = pair.split("=", 2);
                if (URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals(name)) {
                    return nameValue.length == 2
                            ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }

    /** The request body, unzipped when sent gzip-encoded. */
    protected static byte[] readBody(final HttpExchange exchange) throws IOException {
        final boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody())
                : exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    protected static void send(final HttpExchange exchange, final int code, final String contentType,
            final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    protected static void sendJson(final HttpExchange exchange, final int code, final Object json)
            throws IOException {
        send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static void sendFile(final HttpExchange exchange, final File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException("not a file: " + file.getName());
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** A link to a JPEG of the file scaled into box x box pixels. */
    protected String thumbnailLink(final File file, final int box) throws IOException {
        try {
            return new URI("http", null, "127.0.0.1", server.getAddress().getPort(),
                    THUMBNAILS + relativePath(file).substring(1), "box=" + box, null).toASCIIString();
        } catch (final URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The image scaled down (never up) to fit box x box, as JPEG. */
    protected static byte[] thumbnail(final File file, final int box) throws IOException {
        final BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
        if (image == null) {
            throw new FileNotFoundException("no image: " + file.getName());
        }
        final double scale = Math.min(1.0, (double) box / Math.max(image.getWidth(), image.getHeight()));
        final int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        final int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        final BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = small.createGraphics();
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    /** The MIME type by file name, application/octet-stream when unknown. */
    protected static String mimeType(final File file) {
        final String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    /**
     * A photo's own metadata, read from the file's EXIF as the services derive it; a field is null
     * when the file has none (or is no image).
     */
    protected static final class Exif {
        /** DateTimeOriginal, in UTC unless the EXIF gives its offset. */
        final Date taken;
        /** DateTimeOriginal as the EXIF writes it ("2023:06:01 10:00:00"). */
        final String takenText;
        /** The GPS position (0,0 counts as none). */
        final GeoLocation position;

        Exif(final File file) throws IOException {
            Metadata metadata = null;
            try {
                metadata = file.isFile() ? ImageMetadataReader.readMetadata(file) : null;
            } catch (final ImageProcessingException e) {
                // not a format with metadata
            }
            final ExifSubIFDDirectory exif = metadata == null ? null
                    : metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            final GpsDirectory gps = metadata == null ? null
                    : metadata.getFirstDirectoryOfType(GpsDirectory.class);
            final GeoLocation location = gps == null ? null : gps.getGeoLocation();
            taken = exif == null ? null : exif.getDateOriginal();
            takenText = exif == null ? null : exif.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
            position = location == null || location.isZero() ? null : location;
        }

        /** The position as the services give it (latitude and longitude), or null. */
        JSONObject location() throws JSONException {
            return position == null ? null : new JSONObject().put("latitude", position.getLatitude())
                    .put("longitude", position.getLongitude());
        }
    }

    /** A time in whole seconds, ISO 8601 in UTC (2023-06-01T10:00:00Z). */
    protected static String time(final long millis) {
        return Instant.ofEpochSecond(Math.floorDiv(millis, 1000)).toString();
    }
}
