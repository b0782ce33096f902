package it.pelnoren.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriveFiles {
    static final String API = "https://www.googleapis.com/drive/v3/";

    interface Connections {
        HttpsURLConnection open(URL url) throws IOException;
    }

    /**
     * The code doubles as the message. Being an IOException, it passes through methods that
     * declare I/O failures, and perform reads the code before its generic IOException mapping.
     */
    static final class Failure extends IOException {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    private final String token;
    private final Connections connections;

    DriveFiles(String token) {
        this(token, url -> (HttpsURLConnection) url.openConnection());
    }

    DriveFiles(String token, Connections connections) {
        this.token = token;
        this.connections = connections;
    }

    /**
     * Form encoding turns spaces into '+', so "a b" becomes "a+b".
     */
    static String query(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    JSONObject user() throws Exception {
        JSONObject response = json(
            "GET",
            API + "about?fields=user(emailAddress,displayName)",
            null
        );
        return response.getJSONObject("user");
    }

    /**
     * The folder is matched by its pelnoRenFolder property and not by its name, so a renamed
     * folder is still found. When several match, the first listed is used. When none match, a new
     * one is created with that property.
     */
    String folder() throws Exception {
        String appFilter = "trashed = false and mimeType = 'application/vnd.google-apps.folder' and " +
            "appProperties has { key='pelnoRenFolder' and value='1' }";
        JSONObject list = json(
            "GET",
            API + "files?q=" + query(appFilter) +
                "&fields=files(id)&pageSize=100",
            null
        );
        JSONArray files = list.getJSONArray("files");
        if (files.length() > 0) {
            return files.getJSONObject(0).getString("id");
        }
        JSONObject metadata = new JSONObject()
            .put("name", "Ore in tasca")
            .put("mimeType", "application/vnd.google-apps.folder")
            .put("appProperties", new JSONObject().put("pelnoRenFolder", "1"));
        return json("POST", API + "files?fields=id", metadata).getString("id");
    }

    /**
     * Uses a resumable upload in two steps. The POST sends the metadata and declares the content
     * type and length, and Drive answers with a Location. The bytes are then sent there by PUT.
     * folder() runs first, so the parent exists before the upload starts.
     */
    JSONObject upload(String name, String type, byte[] bytes, String kind) throws Exception {
        JSONObject metadata = new JSONObject()
            .put("name", name)
            .put("mimeType", type)
            .put("parents", new JSONArray().put(folder()))
            .put("appProperties", new JSONObject().put("pelnoRenKind", kind));
        HttpsURLConnection start = open(
            "POST",
            "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&fields=id,name"
        );
        try {
            start.setRequestProperty("X-Upload-Content-Type", type);
            start.setRequestProperty("X-Upload-Content-Length", String.valueOf(bytes.length));
            body(start, metadata.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
            check(start);
            String location = start.getHeaderField("Location");
            if (location == null) {
                throw new Failure("GOOGLE_DRIVE_FAILED");
            }
            HttpsURLConnection upload = open("PUT", location);
            try {
                body(upload, bytes, type);
                check(upload);
                byte[] accepted = MainActivity.readLimited(upload.getInputStream());
                return new JSONObject(new String(accepted, StandardCharsets.UTF_8));
            } finally {
                upload.disconnect();
            }
        } finally {
            start.disconnect();
        }
    }

    /**
     * Requests pages of up to 1000 files, newest first. next starts empty, so the first request
     * carries no pageToken, and the loop ends when a page has no nextPageToken.
     */
    JSONArray backups() throws Exception {
        JSONArray result = new JSONArray();
        String next = "";
        String query = "trashed = false and mimeType = 'application/json' and " +
            "appProperties has { key='pelnoRenKind' and value='backup' }";
        do {
            JSONObject page = json(
                "GET",
                API + "files?q=" + query(query) +
                    "&orderBy=modifiedTime%20desc&pageSize=1000&fields=nextPageToken," +
                    "files(id,name,modifiedTime,size)" + (next.isEmpty() ? "" : "&pageToken=" + query(next)),
                null
            );
            JSONArray files = page.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                result.put(files.getJSONObject(i));
            }
            next = page.optString("nextPageToken", "");
        } while (!next.isEmpty());
        return result;
    }

    String downloadBackup(String id) throws Exception {
        // The id must be 10 to 200 letters, digits, '_' or '-'. This also keeps it from adding
        // path or query parts to the URL.
        if (!id.matches("[A-Za-z0-9_-]{10,200}")) {
            throw new Failure("IMPORT_FAILED");
        }
        JSONObject metadata = json(
            "GET",
            API + "files/" + id +
                "?fields=mimeType,size,appProperties,trashed",
            null
        );
        JSONObject properties = metadata.optJSONObject("appProperties");
        // A missing size counts as Long.MAX_VALUE and fails the limit. Missing appProperties count
        // as an empty kind and fail too, so only non-trashed JSON files tagged "backup" are
        // downloaded.
        if (metadata.optBoolean("trashed") ||
            !"application/json".equals(metadata.optString("mimeType")) ||
            metadata.optLong("size", Long.MAX_VALUE) > MainActivity.MAX_BYTES ||
            !"backup".equals(properties == null ? "" : properties.optString("pelnoRenKind"))) {
            throw new Failure("IMPORT_FAILED");
        }
        HttpsURLConnection connection = open("GET", API + "files/" + id + "?alt=media");
        try {
            check(connection);
            return new String(MainActivity.readLimited(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null data sends no body, as for a GET. check throws before any response body is parsed.
     */
    JSONObject json(String method, String url, JSONObject data) throws Exception {
        HttpsURLConnection connection = open(method, url);
        try {
            if (data != null) {
                body(connection, data.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
            }
            check(connection);
            byte[] response = MainActivity.readLimited(connection.getInputStream());
            return new JSONObject(new String(response, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Port -1 means the URL gives no port, so 443 is used by default. Redirects are not followed,
     * so a 3xx reaches check and becomes GOOGLE_DRIVE_FAILED rather than taking the token to
     * another URL.
     */
    private HttpsURLConnection open(String method, String url) throws Exception {
        URL target = new URL(url);
        if (!"https".equals(target.getProtocol()) ||
            !"www.googleapis.com".equals(target.getHost()) ||
            (target.getPort() != -1 && target.getPort() != 443) ||
            target.getUserInfo() != null) {
            throw new Failure("GOOGLE_DRIVE_FAILED");
        }
        HttpsURLConnection connection = connections.open(target);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static void body(HttpsURLConnection connection, byte[] bytes, String type) throws IOException {
        connection.setRequestProperty("Content-Type", type);
        connection.setDoOutput(true);
        // Fixed-length mode sends the exact byte count up front. Closing the stream finishes the
        // body before getResponseCode is read.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
    }

    /**
     * The error body is read only to tell the 403 cases apart, and a failure while reading it is
     * ignored so the status mapping still applies. For example, a 403 mentioning
     * storageQuotaExceeded gives GOOGLE_DRIVE_FULL, a 429 gives GOOGLE_RETRY, and a 400 falls
     * through to GOOGLE_DRIVE_FAILED.
     */
    private static void check(HttpsURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        if (status >= 200 && status < 300) {
            return;
        }
        String error = "";
        try {
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                try (InputStream input = errorStream) {
                    byte[] bytes = MainActivity.readLimited(input);
                    error = new String(bytes, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException ignored) {
        }
        if (status == 401) {
            throw new Failure("GOOGLE_AUTH_REQUIRED");
        }
        if (status == 403 && (error.contains("accessNotConfigured") || error.contains("SERVICE_DISABLED"))) {
            throw new Failure("GOOGLE_APP_CONFIGURATION");
        }
        if (status == 403 && error.contains("storageQuotaExceeded")) {
            throw new Failure("GOOGLE_DRIVE_FULL");
        }
        if (status == 403) {
            throw new Failure("GOOGLE_PERMISSION");
        }
        if (status == 404) {
            throw new Failure("GOOGLE_FILE_MISSING");
        }
        if (status == 429 || status >= 500) {
            throw new Failure("GOOGLE_RETRY");
        }
        throw new Failure("GOOGLE_DRIVE_FAILED");
    }
}
