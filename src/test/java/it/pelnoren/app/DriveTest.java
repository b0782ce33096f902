/*
 * Covers the Google Drive side: connecting and disconnecting an account, uploading, listing and
 * loading backups through the bridge, the scheduled automatic backup, and how HTTP and sign-in
 * statuses become the page's error codes. Device state is arranged through Robolectric shadows,
 * installing the Play services package and adding a Google account, before the activity starts.
 * Bridge tests wait for each reply by id via AppHost.event, while the DriveBackupService runs are
 * driven as the job scheduler would drive them. The status-code tests bypass the network entirely
 * by giving DriveFiles a connection factory that returns canned Answer objects.
 */
package it.pelnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class DriveTest extends AppHost {
    static final String STATE = "{\"version\":1,\"profile\":{\"name\":\"Ada\"}}";
    /**
     * Each test instance gets its own address; connect replies, driveEmail, autoBackupStatus and
     * the accountChanged checks are all compared against it.
     */
    final String email = "ada" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";

    /** Play services and a Google account on the device. */
    void device(boolean playServices, boolean account) {
        // The app detects Play services by the installed package name, and the account is added
        // with type "com.google".
        Context app = RuntimeEnvironment.getApplication();
        if (playServices) {
            PackageInfo services = new PackageInfo();
            services.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(services);
        }
        if (account) shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
    }

    /**
     * Arranges both prerequisites before start, so the connect reply is expected to succeed.
     */
    JSONObject connect() throws Exception {
        device(true, true);
        start();
        bridge.connectGoogle("connect");
        return event("connect");
    }

    SharedPreferences backup() {
        return AutoBackup.prefs(activity);
    }

    /**
     * Runs the backup job once and waits for jobFinished; the returned flag is the job's
     * reschedule request, which these tests expect on a missing network or a network error and not
     * after a success or an auth failure.
     */
    boolean runBackupJob() throws Exception {
        DriveBackupService service = Robolectric.buildService(DriveBackupService.class).create().get();
        assertTrue(service.onStartJob(job(AutoBackup.JOB_ID)));
        until(() -> shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsJobFinished());
        return shadowOf(service).getIsRescheduleNeeded();
    }

    @Test
    public void connectStoresTheAccountAndDisconnectRevokesIt() throws Exception {
        JSONObject connected = connect();
        assertEquals("connected", connected.getString("status"));
        assertEquals(email, connected.getString("email"));
        assertTrue(bridge.hasDriveConnection());
        assertEquals(email, bridge.driveEmail());
        // Resuming is expected to push a drive-status event that reports the stored connection.
        controller.pause().resume();
        assertTrue(event("drive-status").getBoolean("connected"));
        bridge.disconnectGoogle("disconnect");
        JSONObject disconnected = event("disconnect");
        assertEquals("disconnected", disconnected.getString("status"));
        // Disconnecting reports the remote revocation and clears the local state, so driveEmail
        // falls back to the empty string.
        assertTrue(disconnected.getBoolean("remoteRevoked"));
        assertFalse(bridge.hasDriveConnection());
        assertEquals("", bridge.driveEmail());
    }

    @Test
    public void connectNeedsPlayServicesAndAnAccountAndOneRequestAtATime() throws Exception {
        start();
        // Without Play services the connect fails at once, and the same code is kept for
        // googleDiagnostic.
        bridge.connectGoogle("missing");
        assertEquals("GOOGLE_SERVICES_MISSING", event("missing").getString("code"));
        assertEquals("GOOGLE_SERVICES_MISSING", new JSONObject(bridge.googleDiagnostic()).getString("code"));
        device(true, false);
        // Play services are now present but no account exists, so listing needs sign-in.
        bridge.listDriveBackups("list");
        assertEquals("GOOGLE_AUTH_REQUIRED", event("list").getString("code"));
        // The second connect arrives while the first is pending and is refused as busy; the first
        // then ends as not completed, recording api status 12501, which authStatusesMapToCodes
        // maps to the same code.
        bridge.connectGoogle("noaccount");
        bridge.connectGoogle("busy");
        assertEquals("GOOGLE_BUSY", event("busy").getString("code"));
        assertEquals("GOOGLE_AUTH_NOT_COMPLETED", event("noaccount").getString("code"));
        assertEquals(12501, new JSONObject(bridge.googleDiagnostic()).getInt("apiStatus"));
    }

    @Test
    public void backupsUploadListAndLoadBack() throws Exception {
        connect();
        // exportFile takes id, target, file name, MIME type, Base64 data and kind; the kind
        // "other" is refused with EXPORT_FAILED.
        String data = Base64.encodeToString(STATE.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        bridge.exportFile("upload", "drive", "copia di marzo.json", "application/json", data, "backup");
        String id = event("upload").getString("fileId");
        bridge.exportFile("pdf", "drive", "ore.pdf", "application/pdf", data, "pdf");
        String pdf = event("pdf").getString("fileId");
        bridge.exportFile("wrong", "drive", "x.json", "application/json", data, "other");
        assertEquals("EXPORT_FAILED", event("wrong").getString("code"));
        // Only the file uploaded with kind "backup" is listed, not the PDF, and its name comes
        // back with spaces turned into underscores.
        bridge.listDriveBackups("list");
        JSONArray files = event("list").getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals(id, files.getJSONObject(0).getString("id"));
        assertEquals("copia_di_marzo.json", files.getJSONObject(0).getString("name"));
        bridge.loadDriveBackup("load", id);
        assertEquals(STATE, event("load").getString("data"));
        // A listed file of another kind cannot be imported, and an id Drive does not know maps to
        // GOOGLE_FILE_MISSING.
        bridge.loadDriveBackup("notbackup", pdf);
        assertEquals("IMPORT_FAILED", event("notbackup").getString("code"));
        bridge.loadDriveBackup("unknown", "abcdefghijklmnop");
        assertEquals("GOOGLE_FILE_MISSING", event("unknown").getString("code"));
    }

    @Test
    public void automaticBackupUploadsTheEnvelopeOnceForTheSameData() throws Exception {
        connect();
        // hours 5 is expected to fail while hours 6 schedules the job every 6 × 3,600,000 =
        // 21,600,000 ms.
        bridge.configureAutoBackup("early", "{\"enabled\":true,\"hours\":5,\"wifiOnly\":false}");
        assertEquals("AUTO_BACKUP_FAILED", event("early").getString("code"));
        bridge.configureAutoBackup("configure", "{\"enabled\":true,\"hours\":6,\"wifiOnly\":false}");
        assertEquals("configured", event("configure").getString("status"));
        assertEquals(6 * 3600000L, activity.getSystemService(JobScheduler.class).getPendingJob(AutoBackup.JOB_ID).getIntervalMillis());
        JSONObject status = new JSONObject(bridge.autoBackupStatus());
        assertTrue(status.getBoolean("enabled"));
        assertEquals(email, status.getString("account"));
        // The saved state is what the job uploads; the first run succeeds without asking for a
        // reschedule and stamps lastSuccess.
        assertTrue(bridge.saveState(STATE));
        assertFalse(runBackupJob());
        String success = backup().getString("lastSuccess", "");
        assertFalse(success.isEmpty());
        bridge.listDriveBackups("list");
        JSONObject file = event("list").getJSONArray("files").getJSONObject(0);
        bridge.loadDriveBackup("load", file.getString("id"));
        // The upload is an envelope around the state: a format tag, the AutoBackup.hash of the
        // state's UTF-8 bytes, and the state itself under data.
        JSONObject envelope = new JSONObject(event("load").getString("data"));
        assertEquals("ore-in-tasca", envelope.getString("format"));
        assertEquals(AutoBackup.hash(STATE.getBytes(StandardCharsets.UTF_8)), envelope.getString("sha256"));
        assertEquals(STATE, envelope.getJSONObject("data").toString());
        // A second run over unchanged data is expected to leave lastSuccess untouched, so no new
        // upload takes place.
        assertFalse(runBackupJob());
        assertEquals(success, backup().getString("lastSuccess", ""));
    }

    @Test
    public void automaticBackupBranches() throws Exception {
        connect();
        bridge.configureAutoBackup("configure", "{\"enabled\":true,\"hours\":24,\"wifiOnly\":true}");
        event("configure");
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Empty capabilities on the active network mean no Wi-Fi, so with wifiOnly the job records
        // AUTO_WAITING_NETWORK and asks to be rescheduled.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertTrue(runBackupJob());
        assertEquals("AUTO_WAITING_NETWORK", backup().getString("error", ""));
        // The same account keeps the backup on; a different one turns it off, records
        // AUTO_ACCOUNT_CHANGED and removes the pending job.
        AutoBackup.accountChanged(activity, email);
        assertTrue(backup().getBoolean("enabled", false));
        AutoBackup.accountChanged(activity, "other@example.com");
        assertFalse(backup().getBoolean("enabled", false));
        assertEquals("AUTO_ACCOUNT_CHANGED", backup().getString("error", ""));
        assertEquals(null, activity.getSystemService(JobScheduler.class).getPendingJob(AutoBackup.JOB_ID));
        // With the backup turned off, perform returns false.
        assertFalse(AutoBackup.perform(activity));
        // Re-enabled by hand for an account other than the connected one, the run ends with
        // GOOGLE_AUTH_REQUIRED and no reschedule.
        backup().edit().putBoolean("enabled", true).putString("account", "other@example.com").commit();
        assertFalse(runBackupJob());
        assertEquals("GOOGLE_AUTH_REQUIRED", backup().getString("error", ""));
        // After reconfiguring without wifiOnly the run is expected to fail with GOOGLE_NETWORK and
        // ask to be rescheduled.
        bridge.configureAutoBackup("again", "{\"enabled\":true,\"hours\":2,\"wifiOnly\":false}");
        event("again");
        assertTrue(runBackupJob());
        assertEquals("GOOGLE_NETWORK", backup().getString("error", ""));
        // Disconnecting clears enabled and account but keeps the chosen hours.
        AutoBackup.disconnect(activity);
        JSONObject status = AutoBackup.status(activity);
        assertFalse(status.getBoolean("enabled"));
        assertEquals("", status.getString("account"));
        assertEquals(2, status.getInt("hours"));
    }

    /** A Drive answer given without a server, for the status codes the stand-in never sends. */
    static class Answer extends HttpsURLConnection {
        /**
         * HTTP status returned for every request made through this connection.
         */
        final int status;
        /**
         * Response text; for 403 cases it is the bare reason string, which the mapping is expected
         * to pick up.
         */
        final String body;
        /**
         * Response headers, empty unless a test adds one such as Location.
         */
        final Map<String, String> headers = new HashMap<>();

        Answer(URL url, int status, String body) {
            super(url);
            this.status = status;
            this.body = body;
        }

        @Override public int getResponseCode() { return status; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
        /**
         * Serves the body on the error path too, so the reason text is readable whatever the
         * status.
         */
        @Override public InputStream getErrorStream() { return getInputStream(); }
        @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
        /**
         * Only headers put into the map are seen; any other lookup returns null.
         */
        @Override public String getHeaderField(String name) { return headers.get(name); }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public void connect() { }
    }

    /**
     * Builds DriveFiles over the given connection factory and runs one call; any name other than
     * "user" or "upload" is used as the file id for downloadBackup. It returns "" on success, the
     * code of a DriveFiles.Failure, or the text of any other exception, so an unexpected exception
     * shows up in the failed assertion.
     */
    static String failure(DriveFiles.Connections connections, String call) {
        try {
            DriveFiles files = new DriveFiles("token", connections);
            if (call.equals("user")) files.user();
            else if (call.equals("upload")) files.upload("a.json", "application/json", new byte[1], "backup");
            else files.downloadBackup(call);
            return "";
        } catch (DriveFiles.Failure failure) {
            return failure.code;
        } catch (Exception other) {
            return other.toString();
        }
    }

    @Test
    public void driveStatusesMapToCodes() {
        // Each row is status, body and expected code; 302 must not count as success and falls into
        // GOOGLE_DRIVE_FAILED.
        String[][] cases = {{"401", "", "GOOGLE_AUTH_REQUIRED"}, {"403", "accessNotConfigured", "GOOGLE_APP_CONFIGURATION"},
            {"403", "SERVICE_DISABLED", "GOOGLE_APP_CONFIGURATION"}, {"403", "storageQuotaExceeded", "GOOGLE_DRIVE_FULL"},
            {"403", "", "GOOGLE_PERMISSION"}, {"404", "", "GOOGLE_FILE_MISSING"}, {"429", "", "GOOGLE_RETRY"},
            {"503", "", "GOOGLE_RETRY"}, {"400", "", "GOOGLE_DRIVE_FAILED"}, {"302", "", "GOOGLE_DRIVE_FAILED"}};
        for (String[] item : cases) {
            assertEquals(item[0] + item[1], item[2], failure(url -> new Answer(url, Integer.parseInt(item[0]), item[1]), "user"));
        }
        // Every reply is 200, with upload paths getting an empty body and the rest a one-file
        // list, but a Location on another host must make the upload fail.
        assertEquals("GOOGLE_DRIVE_FAILED", failure(url -> {
            Answer answer = new Answer(url, 200, url.getPath().contains("upload") ? "" : "{\"files\":[{\"id\":\"f\"}]}");
            answer.headers.put("Location", "https://elsewhere.example/upload");
            return answer;
        }, "upload"));
    }

    @Test
    public void downloadBackupChecksTheFileBeforeReadingIt() {
        // The id "short" is refused even with a 200 reply, while "abcdefghijkl" with well-formed
        // metadata loads.
        assertEquals("IMPORT_FAILED", failure(url -> new Answer(url, 200, "{}"), "short"));
        String good = "{\"mimeType\":\"application/json\",\"size\":\"9\",\"appProperties\":{\"pelnoRenKind\":\"backup\"}";
        assertEquals("", failure(url -> new Answer(url, 200, good + "}"), "abcdefghijkl"));
        // Each variant breaks one check: trashed, wrong MIME type, a size of 16777217, no size, or
        // a kind other than backup.
        for (String metadata : new String[]{good + ",\"trashed\":true}", good.replace("application/json", "text/plain") + "}",
            good.replace("\"9\"", "\"16777217\"") + "}", good.replace("\"size\":\"9\",", "") + "}", good.replace("backup", "pdf") + "}"}) {
            assertEquals(metadata, "IMPORT_FAILED", failure(url -> new Answer(url, 200, metadata), "abcdefghijkl"));
        }
    }

    @Test
    public void authStatusesMapToCodes() {
        // Sign-in status numbers map to codes, and an unlisted one such as -1 falls back to
        // GOOGLE_AUTH_FAILED.
        assertEquals("GOOGLE_APP_CONFIGURATION", GoogleAuthErrors.code(10));
        assertEquals("GOOGLE_NETWORK", GoogleAuthErrors.code(7));
        assertEquals("GOOGLE_BUSY", GoogleAuthErrors.code(12502));
        assertEquals("GOOGLE_AUTH_NOT_COMPLETED", GoogleAuthErrors.code(16));
        assertEquals("GOOGLE_AUTH_NOT_COMPLETED", GoogleAuthErrors.code(12501));
        assertEquals("GOOGLE_AUTH_FAILED", GoogleAuthErrors.code(-1));
    }
}
