/*
 * Stand-in for Google Drive's REST API (https://www.googleapis.com), serving the calls that the
 * app's DriveFiles makes and keeping the files for real, per account, in memory: about, the file
 * list with its q terms (trashed, mimeType, appProperties has {...}), order and pages, creating a
 * file from metadata, the resumable upload, and a file's metadata and bytes. The account is read
 * from the access token that the sign-in stand-in issued; any other request gets 401, and an id
 * the account does not hold 404.
 */
package standin;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriveServer implements HttpHandler {
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final Pattern MIME = Pattern.compile("mimeType\\s*=\\s*'([^']*)'");
    private static final Pattern PROPERTY = Pattern.compile(
        "appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*'([^']*)'\\s+and\\s+value\\s*=\\s*'([^']*)'\\s*}");
    private static final String UPLOAD = "/upload/drive/v3/files";

    private final Map<String, List<DriveFile>> files = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long clock;

    private static final class DriveFile {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final JSONObject metadata;
        final byte[] bytes;
        final long sequence;
        final String modifiedTime = Instant.now().toString();

        DriveFile(JSONObject metadata, byte[] bytes, long sequence) {
            this.metadata = metadata;
            this.bytes = bytes;
            this.sequence = sequence;
        }

        JSONObject json() throws Exception {
            // Always returns this fixed set of fields and ignores any fields parameter, unlike
            // Drive v3, which by default returns only kind, id, name and mimeType and otherwise
            // the fields asked for.
            JSONObject result = new JSONObject().put("id", id).put("name", metadata.optString("name"))
                .put("mimeType", metadata.optString("mimeType")).put("modifiedTime", modifiedTime)
                .put("trashed", false).put("appProperties", properties());
            if (bytes != null) result.put("size", String.valueOf(bytes.length));
            return result;
        }

        JSONObject properties() {
            JSONObject properties = metadata.optJSONObject("appProperties");
            return properties == null ? new JSONObject() : properties;
        }
    }

    private static final class Session {
        final String account;
        final JSONObject metadata;
        final long length;

        Session(String account, JSONObject metadata, long length) {
            this.account = account;
            this.metadata = metadata;
            this.length = length;
        }
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = StandInServers.body(exchange);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String prefix = "Bearer " + AuthorizationClient.TOKEN_PREFIX;
            if (authorization == null || !authorization.startsWith(prefix) || authorization.lastIndexOf(':') <= prefix.length()) {
                error(exchange, 401, "Invalid Credentials");
                return;
            }
            String account = authorization.substring(prefix.length(), authorization.lastIndexOf(':'));
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                if ("GET".equals(method) && "/drive/v3/about".equals(path)) {
                    // Ignores the fields parameter, which Drive requires for about, and makes
                    // displayName from the part of the address before the first at sign.
                    StandInServers.json(exchange, 200, new JSONObject().put("user", new JSONObject()
                        .put("emailAddress", account).put("displayName", account.split("@")[0])));
                } else if ("GET".equals(method) && "/drive/v3/files".equals(path)) {
                    list(exchange, account, query);
                } else if ("POST".equals(method) && "/drive/v3/files".equals(path)) {
                    StandInServers.json(exchange, 200, add(account, new JSONObject(utf8(body)), null).json());
                } else if ("POST".equals(method) && UPLOAD.equals(path) && "resumable".equals(query.get("uploadType"))) {
                    JSONObject metadata = new JSONObject(utf8(body));
                    String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
                    if (type != null) metadata.put("mimeType", type);
                    String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, new Session(account, metadata, length == null ? -1 : Long.parseLong(length)));
                    exchange.getResponseHeaders().set("Location",
                        "https://www.googleapis.com" + UPLOAD + "?uploadType=resumable&upload_id=" + id);
                    StandInServers.send(exchange, 200, "text/plain", new byte[0]);
                } else if ("PUT".equals(method) && UPLOAD.equals(path) && sessions.containsKey(query.get("upload_id"))) {
                    Session session = sessions.get(query.get("upload_id"));
                    if (!session.account.equals(account) || (session.length >= 0 && session.length != body.length)) {
                        error(exchange, 400, "Upload does not match its session");
                        return;
                    }
                    sessions.remove(query.get("upload_id"));
                    DriveFile file = add(account, session.metadata, body);
                    StandInServers.json(exchange, 200, new JSONObject().put("id", file.id).put("name", file.metadata.optString("name")));
                } else if ("GET".equals(method) && path.startsWith("/drive/v3/files/")) {
                    DriveFile file = find(account, path.substring("/drive/v3/files/".length()));
                    if (file == null) {
                        error(exchange, 404, "File not found");
                    } else if ("media".equals(query.get("alt"))) {
                        StandInServers.send(exchange, 200, file.metadata.optString("mimeType"), file.bytes == null ? new byte[0] : file.bytes);
                    } else {
                        StandInServers.json(exchange, 200, file.json());
                    }
                } else {
                    error(exchange, 404, "Not Found");
                }
            }
        } catch (Exception malformed) {
            try {
                error(exchange, 400, "Bad Request");
            } catch (Exception ignored) {
            }
        }
    }

    private DriveFile add(String account, JSONObject metadata, byte[] bytes) {
        DriveFile file = new DriveFile(metadata, bytes, clock++);
        files.computeIfAbsent(account, key -> new ArrayList<>()).add(file);
        return file;
    }

    private DriveFile find(String account, String id) {
        for (DriveFile file : files.getOrDefault(account, new ArrayList<>())) {
            if (file.id.equals(id)) return file;
        }
        return null;
    }

    private void list(HttpExchange exchange, String account, Map<String, String> query) throws Exception {
        Predicate<DriveFile> filter = filter(query.getOrDefault("q", ""));
        List<DriveFile> matches = new ArrayList<>();
        for (DriveFile file : files.getOrDefault(account, new ArrayList<>())) {
            if (filter.test(file)) matches.add(file);
        }
        String order = query.getOrDefault("orderBy", "");
        if ("modifiedTime desc".equals(order)) {
            matches.sort((a, b) -> Long.compare(b.sequence, a.sequence));
        } else if (!order.isEmpty()) {
            // Any other non-empty orderBy gives 400 here, while Drive also accepts other sort keys
            // such as name or createdTime.
            throw new IllegalArgumentException(order);
        }
        int size = Math.min(1000, Integer.parseInt(query.getOrDefault("pageSize", "100")));
        // Page tokens here are plain offsets into the filtered list, unlike Drive's opaque tokens.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        JSONArray page = new JSONArray();
        for (int index = start; index < Math.min(matches.size(), start + size); index++) {
            page.put(matches.get(index).json());
        }
        JSONObject result = new JSONObject().put("files", page);
        if (start + size < matches.size()) result.put("nextPageToken", String.valueOf(start + size));
        StandInServers.json(exchange, 200, result);
    }

    /** Each term of q, joined by "and" outside braces, must be one that DriveFiles writes. */
    private static Predicate<DriveFile> filter(String q) {
        Predicate<DriveFile> filter = file -> true;
        if (q.isBlank()) return filter;
        for (String term : q.trim().split("\\s+and\\s+(?![^{]*})")) {
            Matcher matcher;
            if ((matcher = TRASHED.matcher(term)).matches()) {
                boolean trashed = Boolean.parseBoolean(matcher.group(1));
                // Files here are never trashed, so trashed=false keeps every file and trashed=true
                // keeps none, whereas Drive would return trashed files for trashed=true.
                filter = filter.and(file -> !trashed);
            } else if ((matcher = MIME.matcher(term)).matches()) {
                String type = matcher.group(1);
                filter = filter.and(file -> type.equals(file.metadata.optString("mimeType")));
            } else if ((matcher = PROPERTY.matcher(term)).matches()) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                filter = filter.and(file -> value.equals(file.properties().optString(key, null)));
            } else {
                // Any term outside these three forms gives 400 here, though Drive's query language
                // accepts many more.
                throw new IllegalArgumentException(term);
            }
        }
        return filter;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int status, String message) throws Exception {
        StandInServers.json(exchange, status, new JSONObject().put("error",
            new JSONObject().put("code", status).put("message", message)));
    }
}
