// Stand-in for Google Drive's server (https://www.googleapis.com/), which can't be reached here: a
// small HTTP server on the JDK's com.sun.net.httpserver that keeps files in memory and serves only
// the Drive v3 calls the app makes, as the real Drive client sends them:
//   POST upload/drive/v3/files?uploadType=resumable   metadata (JSON, maybe gzip) -> Location
//   PUT  <Location>                                   the bytes (Content-Range) -> the new file
//   GET  drive/v3/files?q=trashed = false&spaces=...  list
//   GET  drive/v3/files/<id>?alt=media                the bytes (Range -> 206)
//   DELETE drive/v3/files/<id>
// Files get random ids and an RFC 3339 modifiedTime (now, or the one given in the metadata, as
// Drive allows); answers hold the fields asked for. A request without an "Authorization: Bearer
// ..." header is refused with 401. The app reaches it through the "pref_drive_root_url"
// preference (see README).
package drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Every request goes through the synchronized handle, so one lock serializes all calls and guards
 * both maps. A resumable upload waits in uploads until its declared total has arrived, then moves
 * to files, where list, download and delete find it.
 */
public final class DriveServer {

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload" + FILES;
    private static final DateTimeFormatter RFC_3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final class StoredFile {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String name = "Untitled";
        String mimeType = "application/octet-stream";
        String space = "drive";
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        String modifiedTime;
    }

    private final HttpServer server;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, StoredFile> uploads = new HashMap<>();

    /** Starts serving on host:port (port 0 picks a free one). */
    public DriveServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL to give the Drive client, e.g. "http://127.0.0.1:40123/". */
    public String rootUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    /** Ids of the files held now. */
    public synchronized Set<String> fileIds() {
        return new LinkedHashSet<>(files.keySet());
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Bearer value is accepted here, whereas Drive checks the token and
            // refuses an invalid or expired one with 401.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
                error(exchange, 401, "Request is missing required authentication credential.");
            } else if (path.equals(UPLOAD) && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
                startUpload(exchange);
            } else if (path.equals(UPLOAD) && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                continueUpload(exchange, query);
            } else if (path.equals(FILES) && method.equals("GET")) {
                list(exchange, query);
            } else if (path.startsWith(FILES + "/") && !files.containsKey(path.substring(FILES.length() + 1))) {
                error(exchange, 404, "File not found: " + path.substring(FILES.length() + 1) + ".");
            } else if (path.startsWith(FILES + "/") && method.equals("DELETE")) {
                files.remove(path.substring(FILES.length() + 1));
                exchange.sendResponseHeaders(204, -1);
            } else if (path.startsWith(FILES + "/") && method.equals("GET") && "media".equals(query.get("alt"))) {
                download(exchange, files.get(path.substring(FILES.length() + 1)).content.toByteArray());
            } else {
                // A GET of a file id without alt=media ends here with 400, whereas Drive answers
                // it with the file's metadata.
                error(exchange, 400, "This stand-in does not serve " + method + " " + path + ".");
            }
        } finally {
            exchange.close();
        }
    }

    // The resumable upload's first request carries the metadata; the answer names the session URL.
    private void startUpload(HttpExchange exchange) throws IOException {
        StoredFile file = new StoredFile();
        byte[] body = body(exchange);
        if (body.length > 0) {
            JsonObject metadata = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (metadata.has("name")) file.name = metadata.get("name").getAsString();
            if (metadata.has("mimeType")) file.mimeType = metadata.get("mimeType").getAsString();
            if (metadata.has("modifiedTime")) file.modifiedTime = metadata.get("modifiedTime").getAsString();
            if (metadata.has("parents") && metadata.get("parents").getAsJsonArray()
                    .contains(JsonParser.parseString("\"appDataFolder\""))) file.space = "appDataFolder";
        }
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, file);
        exchange.getResponseHeaders().set("Location",
                rootUrl() + UPLOAD.substring(1) + "?" + exchange.getRequestURI().getRawQuery() + "&upload_id=" + uploadId);
        exchange.sendResponseHeaders(200, -1);
    }

    // Each PUT carries the next bytes ("Content-Range: bytes first-last/total"); 308 asks for more.
    private void continueUpload(HttpExchange exchange, Map<String, String> query) throws IOException {
        StoredFile file = uploads.get(query.get("upload_id"));
        file.content.write(body(exchange));
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
        if (total.equals("*") || file.content.size() < Long.parseLong(total)) {
            if (file.content.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (file.content.size() - 1));
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(query.get("upload_id"));
        if (file.modifiedTime == null) file.modifiedTime = RFC_3339.format(Instant.now());
        files.put(file.id, file);
        json(exchange, 200, describe(file, query.get("fields")));
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String q = query.get("q");
        // Only this one query is understood, whereas Drive takes its whole search language. With
        // no q, every file in the asked space is listed.
        if (q != null && !q.replace(" ", "").equals("trashed=false")) {
            error(exchange, 400, "This stand-in only understands the query 'trashed = false'.");
            return;
        }
        String fields = query.get("fields");
        String fileFields = null;
        if (fields != null && fields.contains("files(")) {
            fileFields = fields.substring(fields.indexOf("files(") + 6, fields.indexOf(')', fields.indexOf("files(")));
        }
        JsonArray list = new JsonArray();
        for (StoredFile file : files.values()) {
            // spaces is compared as one whole string, so "drive,appDataFolder", which Drive reads
            // as two spaces, matches no file in this stub.
            if (file.space.equals(query.getOrDefault("spaces", "drive"))) list.add(describe(file, fileFields));
        }
        JsonObject answer = new JsonObject();
        if (fields == null) {
            answer.addProperty("kind", "drive#fileList");
            answer.addProperty("incompleteSearch", false);
        }
        // Every match goes into one answer with no nextPageToken, whereas Drive splits long lists
        // into pages by pageSize.
        answer.add("files", list);
        json(exchange, 200, answer);
    }

    private static void download(HttpExchange exchange, byte[] content) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int first = 0;
        int last = content.length - 1;
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String[] bounds = range.substring(6).split("-", -1);
            first = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) last = (int) Math.min(last, Long.parseLong(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        }
        int length = last - first + 1;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(range != null && length > 0 ? 206 : 200, length > 0 ? length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, first, Math.max(0, length));
        }
    }

    // Drive answers with the fields asked for, or kind, id, name and mimeType when none are.
    private static JsonObject describe(StoredFile file, String fields) {
        JsonObject all = new JsonObject();
        all.addProperty("kind", "drive#file");
        all.addProperty("id", file.id);
        all.addProperty("name", file.name);
        all.addProperty("mimeType", file.mimeType);
        all.addProperty("modifiedTime", file.modifiedTime);
        all.addProperty("size", String.valueOf(file.content.size()));
        JsonObject answer = new JsonObject();
        for (String field : (fields == null ? "kind,id,name,mimeType" : fields).split(",")) {
            if (all.has(field.trim())) answer.add(field.trim(), all.get(field.trim()));
        }
        return answer;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        if (code == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        json(exchange, code, answer);
    }

    private static void json(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
