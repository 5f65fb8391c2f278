/*
 * Stand-in for the Dropbox API v1 servers (api.dropbox.com and api-content.dropbox.com): the calls
 * the app makes (metadata with list, media, fileops/delete, fileops/move and files) over a local
 * folder, served on loopback. The app reaches it through the "dropbox.server" setting.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxServer {
    private final File root;
    private final HttpServer server;

    public DropboxServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/1/", this::handle);
        server.start();
    }

    /** host:port, the value for the "dropbox.server" setting. */
    public String address() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(read(exchange.getRequestBody()), "UTF-8")));
        try {
            if (path.startsWith("/1/metadata/dropbox")) {
                File file = file(path.substring("/1/metadata/dropbox".length()));
                if (!file.exists()) {
                    error(exchange, 404, "Path not found");
                    return;
                }
                send(exchange, 200, entry(file, "true".equals(params.get("list"))));
            } else if (path.startsWith("/1/files/dropbox")) {
                File file = file(path.substring("/1/files/dropbox".length()));
                if (!file.isFile()) {
                    error(exchange, 404, "File not found");
                    return;
                }
                exchange.getResponseHeaders().add("X-Dropbox-Metadata", entry(file, false).toString());
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            } else if (path.startsWith("/1/media/dropbox")) {
                if (!file(path.substring("/1/media/dropbox".length())).isFile()) {
                    error(exchange, 404, "File not found");
                    return;
                }
                JsonObject link = new JsonObject();
                link.addProperty("url", "http://" + address()
                        + exchange.getRequestURI().getRawPath().replace("/1/media/", "/1/files/"));
                link.addProperty("expires", date(System.currentTimeMillis() + 4 * 3600 * 1000L));
                send(exchange, 200, link);
            } else if (path.equals("/1/fileops/delete")) {
                File file = file(params.get("path"));
                if (!file.exists()) {
                    error(exchange, 404, "Path not found");
                    return;
                }
                JsonObject entry = entry(file, false);
                delete(file);
                entry.addProperty("is_deleted", true);
                send(exchange, 200, entry);
            } else if (path.equals("/1/fileops/move")) {
                File from = file(params.get("from_path"));
                File to = file(params.get("to_path"));
                if (!from.exists()) {
                    error(exchange, 404, "Path not found");
                } else if (to.exists() || !from.renameTo(to)) {
                    error(exchange, 403, "A file with that name already exists at path");
                } else {
                    send(exchange, 200, entry(to, false));
                }
            } else {
                error(exchange, 404, "Unknown call");
            }
        } catch (RuntimeException e) {
            error(exchange, 500, String.valueOf(e));
        }
    }

    private File file(String path) {
        return new File(root, path == null ? "" : path);
    }

    private JsonObject entry(File file, boolean list) {
        JsonObject entry = new JsonObject();
        String path = "/" + root.toPath().relativize(file.toPath()).toString().replace('\\', '/');
        entry.addProperty("path", path);
        entry.addProperty("root", "dropbox");
        entry.addProperty("is_dir", file.isDirectory());
        entry.addProperty("bytes", file.isDirectory() ? 0 : file.length());
        entry.addProperty("size", size(file.isDirectory() ? 0 : file.length()));
        entry.addProperty("modified", date(file.lastModified()));
        entry.addProperty("rev", Long.toHexString(file.lastModified()));
        entry.addProperty("icon", file.isDirectory() ? "folder" : "page_white_sound");
        entry.addProperty("thumb_exists", false);
        if (list && file.isDirectory()) {
            JsonArray contents = new JsonArray();
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                contents.add(entry(child, false));
            }
            entry.add("contents", contents);
        }
        return entry;
    }

    private static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (text != null && text.length() > 0) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        send(exchange, code, error);
    }

    private static void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
