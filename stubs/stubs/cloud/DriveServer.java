/*
 * Stand-in for the Google Drive API v2 server (www.googleapis.com/drive/v2): the calls the app
 * makes (files.list by parent with page tokens, parents.list, files.delete, files.patch of the
 * title and the files' download URLs) over a local folder, served on loopback. Folder "root" is
 * the local folder itself; other files get an id when first listed. The app reaches it through
 * the "drive.server" setting.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    /** Small pages, so a folder with a few files already takes several list requests. */
    private static final int PAGE_SIZE = 2;
    private static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Only this exact query form is understood, and any other q gets a 404 here, while Drive
     * accepts its full query language.
     */
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']+)' in parents and trashed=false");

    private final File root;
    private final HttpServer server;
    private final Map<String, File> files = new HashMap<>();
    private int nextId = 1;

    public DriveServer(File root) throws IOException {
        this.root = root;
        files.put("root", root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, the value for the "drive.server" setting. */
    public String address() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) {
            method = exchange.getRequestMethod();
        }
        try {
            if (path.length == 3 && path[1].equals("download") && files.containsKey(path[2])) {
                byte[] bytes = Files.readAllBytes(files.get(path[2]).toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            } else if (path.length == 4 && method.equals("GET")) {
                list(exchange);
            } else if (path.length < 5 || !files.containsKey(path[4]) || path[4].equals("root")) {
                error(exchange, 404, "File not found");
            } else if (path.length == 6 && path[5].equals("parents") && method.equals("GET")) {
                JsonObject parents = new JsonObject();
                JsonArray items = new JsonArray();
                items.add(parent(files.get(path[4])));
                parents.add("items", items);
                send(exchange, 200, parents);
            } else if (path.length == 5 && method.equals("DELETE")) {
                delete(files.get(path[4]));
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else if (path.length == 5 && method.equals("PATCH")) {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                JsonObject patch = JsonParser.parseReader(new InputStreamReader(body, "UTF-8")).getAsJsonObject();
                File from = files.get(path[4]);
                File to = new File(from.getParentFile(), patch.get("title").getAsString());
                // Drive lets two files in one folder share a title, but here a title that is
                // already taken fails with 409, and a rename that succeeds also renames the file
                // on disk.
                if (to.exists() || !from.renameTo(to)) {
                    error(exchange, 409, "A file with that title already exists");
                    return;
                }
                moved(from, to);
                JsonObject title = new JsonObject();
                title.addProperty("title", to.getName());
                send(exchange, 200, title);
            } else {
                error(exchange, 404, "Unknown call");
            }
        } catch (RuntimeException e) {
            error(exchange, 500, String.valueOf(e));
        }
    }

    private void list(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        Matcher parent = IN_PARENTS.matcher(String.valueOf(params.get("q")));
        if (!parent.matches() || !files.containsKey(parent.group(1))
                || !files.get(parent.group(1)).isDirectory()) {
            error(exchange, 404, "File not found");
            return;
        }
        File[] children = files.get(parent.group(1)).listFiles();
        Arrays.sort(children);
        // The page token is the plain start index into the sorted children, and any maxResults
        // parameter is ignored, unlike Drive, which honours it.
        int start = params.containsKey("pageToken") ? Integer.parseInt(params.get("pageToken")) : 0;
        JsonObject list = new JsonObject();
        JsonArray items = new JsonArray();
        for (int i = start; i < children.length && i < start + PAGE_SIZE; i++) {
            items.add(resource(children[i]));
        }
        list.addProperty("kind", "drive#fileList");
        list.add("items", items);
        if (start + PAGE_SIZE < children.length) {
            list.addProperty("nextPageToken", String.valueOf(start + PAGE_SIZE));
        }
        send(exchange, 200, list);
    }

    private String id(File file) {
        for (Map.Entry<String, File> entry : files.entrySet()) {
            if (entry.getValue().equals(file)) {
                return entry.getKey();
            }
        }
        String id = "id" + nextId++;
        files.put(id, file);
        return id;
    }

    /** Keeps the ids of a renamed file and of everything under it. */
    private void moved(File from, File to) {
        String prefix = from.getPath();
        for (Map.Entry<String, File> entry : files.entrySet()) {
            String path = entry.getValue().getPath();
            if (path.equals(prefix) || path.startsWith(prefix + File.separator)) {
                entry.setValue(new File(to.getPath() + path.substring(prefix.length())));
            }
        }
    }

    private JsonObject resource(File file) {
        JsonObject resource = new JsonObject();
        String id = id(file);
        resource.addProperty("kind", "drive#file");
        resource.addProperty("id", id);
        resource.addProperty("title", file.getName());
        // Every file that is not a folder is reported as audio/mpeg whatever its content, unlike
        // Drive, which reports each file's own type.
        resource.addProperty("mimeType", file.isDirectory() ? FOLDER : "audio/mpeg");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        resource.addProperty("modifiedDate", format.format(new Date(file.lastModified())));
        if (file.isFile()) {
            resource.addProperty("fileSize", String.valueOf(file.length()));
            resource.addProperty("downloadUrl", "http://" + address() + "/download/" + id);
        }
        JsonArray parents = new JsonArray();
        parents.add(parent(file));
        resource.add("parents", parents);
        return resource;
    }

    private JsonObject parent(File file) {
        File folder = file.getParentFile();
        JsonObject parent = new JsonObject();
        parent.addProperty("kind", "drive#parentReference");
        parent.addProperty("id", id(folder));
        parent.addProperty("isRoot", folder.equals(root));
        return parent;
    }

    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
        files.values().remove(file);
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        error.add("error", body);
        send(exchange, code, error);
    }

    private static void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
