/*
 * Backs up the app's saved state file to Google Drive on a periodic schedule, and keeps the
 * settings and last outcome in the "auto-backup" preferences. configure, accountChanged and
 * disconnect change those settings and schedule or cancel the one job that request builds.
 * DriveBackupService runs that job and calls perform, which checks the settings, network and
 * authorization, reads the state file, skips data that is unchanged by its SHA-256, wraps it with
 * envelope and uploads it through DriveFiles. perform's boolean tells the scheduler whether to
 * retry, and error records each failure code that status reports back. Sign-in state is read from
 * the separate "google-drive" preferences, and perform clears their "authorized" flag when access
 * is lost.
 */
package it.pelnoren.app;

import android.accounts.Account;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.AtomicFile;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

final class AutoBackup {
    /**
     * The same id is used to schedule and to cancel, so scheduling replaces any earlier periodic
     * job and one cancel removes it.
     */
    static final int JOB_ID = 28461;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("auto-backup", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys fall back to defaults: disabled, every 24 hours, Wi-Fi only, and empty strings
     * for timestamps, error and account.
     */
    static JSONObject status(Context context) {
        SharedPreferences saved = prefs(context);
        JSONObject result = new JSONObject();
        try {
            result.put("enabled", saved.getBoolean("enabled", false))
                .put("hours", saved.getInt("hours", 24))
                .put("wifiOnly", saved.getBoolean("wifiOnly", true))
                .put("lastSuccess", saved.getString("lastSuccess", ""))
                .put("lastAttempt", saved.getString("lastAttempt", ""))
                .put("error", saved.getString("error", ""))
                .put("account", saved.getString("account", ""));
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Only 2, 6, 12 or 24 hours are accepted. For example, 6 gives a period of 21,600,000 ms. With
     * wifiOnly the job waits for an unmetered network, and otherwise for any network. The job also
     * persists, so it survives a reboot.
     */
    static JobInfo request(Context context, int hours, boolean wifiOnly) {
        if (!Arrays.asList(2, 6, 12, 24).contains(hours)) {
            throw new IllegalArgumentException("AUTO_BACKUP_FAILED");
        }
        return new JobInfo.Builder(JOB_ID, new ComponentName(context, DriveBackupService.class))
            .setPeriodic(TimeUnit.HOURS.toMillis(hours))
            .setRequiredNetworkType(wifiOnly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .setPersisted(true)
            .build();
    }

    /**
     * Static synchronized, so it excludes accountChanged and disconnect but not perform, which
     * reads the same preferences without the lock.
     */
    static synchronized JSONObject configure(Context context, JSONObject input) throws Exception {
        boolean enabled = input.getBoolean("enabled");
        boolean wifiOnly = input.getBoolean("wifiOnly");
        int hours = input.getInt("hours");
        // The job is built first, so a bad hours value throws before any preference or schedule is
        // touched.
        JobInfo job = request(context, hours, wifiOnly);
        SharedPreferences drive = context.getSharedPreferences("google-drive", Context.MODE_PRIVATE);
        SharedPreferences saved = prefs(context);
        // Enabling needs both the "authorized" flag and a stored email. Disabling needs neither.
        if (enabled && (!drive.getBoolean("authorized", false) || drive.getString("email", "").isEmpty())) {
            throw new IOException("GOOGLE_AUTH_REQUIRED");
        }
        // When disabling, the previous account is kept so that accountChanged can still spot a
        // switch to another account.
        String account = enabled ? drive.getString("email", "") : saved.getString("account", "");
        // Clearing "enabled" before anything else makes a perform already running fail its
        // active() recheck before uploading.
        if (!saved.edit().putBoolean("enabled", false).commit()) {
            throw new IOException("AUTO_BACKUP_FAILED");
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);
        if (!saved.edit()
            .putInt("hours", hours)
            .putBoolean("wifiOnly", wifiOnly)
            .putString("account", account)
            .putString("error", "")
            .commit()) {
            throw new IOException("AUTO_BACKUP_FAILED");
        }
        // "enabled" is committed before scheduling. If schedule is rejected, the flag is turned
        // back off so the stored settings never claim a job that does not exist.
        if (enabled) {
            if (!saved.edit().putBoolean("enabled", true).commit()) {
                throw new IOException("AUTO_BACKUP_FAILED");
            }
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                saved.edit().putBoolean("enabled", false).commit();
                throw new IOException("AUTO_BACKUP_FAILED");
            }
        }
        return status(context);
    }

    /**
     * Any change from a non-empty saved account turns the backup off, reports AUTO_ACCOUNT_CHANGED
     * and drops the stored hash, so the next enabled run uploads again. An empty saved account
     * means nothing is configured, and the call does nothing.
     */
    static synchronized void accountChanged(Context context, String email) {
        SharedPreferences saved = prefs(context);
        String previous = saved.getString("account", "");
        if (!previous.isEmpty() && !previous.equals(email)) {
            saved.edit()
                .putBoolean("enabled", false)
                .putString("error", "AUTO_ACCOUNT_CHANGED")
                .remove("sha")
                .commit();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
        }
    }

    /**
     * Unlike accountChanged, this also forgets the account, the hash owner and lastSuccess, so
     * status shows no backup history afterwards.
     */
    static synchronized void disconnect(Context context) {
        prefs(context).edit()
            .putBoolean("enabled", false)
            .putString("account", "")
            .putString("error", "")
            .remove("sha")
            .remove("shaAccount")
            .remove("lastSuccess")
            .commit();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    }

    /**
     * Each digest byte is masked to 0..255 and written as two lowercase hex digits, giving 64
     * characters. For example, byte -1 becomes 255, which is "ff".
     */
    static String hash(byte[] bytes) throws Exception {
        StringBuilder result = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    /**
     * The data must be a version 1 object with a "profile" object. Otherwise a storageError
     * Failure is thrown, which perform records as it is and does not retry. The envelope is built
     * by string concatenation so that the data is embedded byte for byte, and the sha256 field
     * matches exactly the text that was hashed.
     */
    static String envelope(String data, String createdAt) throws Exception {
        JSONObject parsed = new JSONObject(data);
        if (parsed.optInt("version") != 1 || parsed.optJSONObject("profile") == null) {
            throw new DriveFiles.Failure("storageError");
        }
        return "{\"format\":\"ore-in-tasca\",\"version\":1,\"createdAt\":" + JSONObject.quote(createdAt) +
            ",\"sha256\":" + JSONObject.quote(hash(data.getBytes(StandardCharsets.UTF_8))) +
            ",\"data\":" + data + "}";
    }

    /**
     * True only when backups are enabled, the account matches both the saved account and the
     * signed-in Drive email, and Drive is still marked authorized. perform checks this before
     * starting and again just before the upload.
     */
    static boolean active(Context context, String account) {
        SharedPreferences saved = prefs(context);
        SharedPreferences drive = context.getSharedPreferences("google-drive", Context.MODE_PRIVATE);
        return saved.getBoolean("enabled", false) &&
            account.equals(saved.getString("account", "")) &&
            account.equals(drive.getString("email", "")) &&
            drive.getBoolean("authorized", false);
    }

    static void error(Context context, String code) {
        prefs(context).edit()
            .putString("error", code)
            .putString("lastAttempt", Instant.now().toString())
            .commit();
    }

    /**
     * Returns whether the scheduler should retry this run. It returns true only when waiting for
     * Wi-Fi, when interrupted, or on GOOGLE_NETWORK and GOOGLE_RETRY. Success, a skipped run and
     * other failures return false.
     */
    static boolean perform(Context context) {
        SharedPreferences saved = prefs(context);
        if (!saved.getBoolean("enabled", false)) {
            return false;
        }
        String account = saved.getString("account", "");
        if (account.isEmpty() || !active(context, account)) {
            error(context, "GOOGLE_AUTH_REQUIRED");
            return false;
        }
        // The job constraint accepts any unmetered network, but this check also requires a Wi-Fi
        // transport. When it fails, the run is marked as waiting and retried.
        if (saved.getBoolean("wifiOnly", true)) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                error(context, "AUTO_WAITING_NETWORK");
                return true;
            }
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) !=
            ConnectionResult.SUCCESS) {
            error(context, "GOOGLE_SERVICES_MISSING");
            return false;
        }
        String token = null;
        try {
            AuthorizationRequest request = AuthorizationRequest.builder()
                .setAccount(new Account(account, "com.google"))
                .setOptOutIncludingGrantedScopes(true)
                .setRequestedScopes(Collections.singletonList(new Scope(GoogleDrive.SCOPE)))
                .build();
            // A user-facing resolution cannot be shown from a background job. Waiting longer than
            // 45 seconds throws TimeoutException, which is mapped to GOOGLE_NETWORK below.
            AuthorizationResult authorization = Tasks.await(
                Identity.getAuthorizationClient(context).authorize(request),
                45,
                TimeUnit.SECONDS
            );
            if (authorization.hasResolution() || authorization.getAccessToken() == null ||
                !authorization.getGrantedScopes().contains(GoogleDrive.SCOPE)) {
                context.getSharedPreferences("google-drive", Context.MODE_PRIVATE).edit()
                    .putBoolean("authorized", false)
                    .commit();
                error(context, "GOOGLE_AUTH_REQUIRED");
                return false;
            }
            token = authorization.getAccessToken();
            String data;
            // Holding MainActivity.stateLock keeps this read from interleaving with other code
            // that synchronizes on the same lock.
            synchronized (MainActivity.stateLock) {
                try (InputStream input = new AtomicFile(MainActivity.stateFile(context)).openRead()) {
                    data = new String(MainActivity.readLimited(input), StandardCharsets.UTF_8);
                }
            }
            // The hash covers the raw state and not the envelope. The envelope carries createdAt,
            // which changes on every run and would defeat the duplicate check.
            String sha = hash(data.getBytes(StandardCharsets.UTF_8));
            // Skip the upload when the same data was already backed up for this account.
            if (sha.equals(saved.getString("sha", "")) &&
                account.equals(saved.getString("shaAccount", ""))) {
                saved.edit().putString("error", "").putString("lastAttempt", Instant.now().toString()).commit();
                return false;
            }
            String createdAt = Instant.now().toString();
            String envelope = envelope(data, createdAt);
            // An interrupt from onStopJob, or a configure, disconnect or account change made
            // meanwhile, stops the run here with no upload and no status update.
            if (Thread.currentThread().isInterrupted() || !active(context, account)) {
                return false;
            }
            // Each ':' in the ISO instant becomes '-' in the file name, so "12:30:05" turns into
            // "12-30-05".
            new DriveFiles(token).upload(
                "Ore_auto_backup_" + createdAt.replace(':', '-') + ".json",
                "application/json",
                envelope.getBytes(StandardCharsets.UTF_8),
                "backup"
            );
            // lastSuccess and lastAttempt share the envelope's createdAt, so status shows the same
            // instant that is stored inside the uploaded file.
            saved.edit()
                .putString("sha", sha)
                .putString("shaAccount", account)
                .putString("lastSuccess", createdAt)
                .putString("lastAttempt", createdAt)
                .putString("error", "")
                .commit();
            return false;
        } catch (Exception exception) {
            // The flag is restored because catching the exception cleared it. Returning true asks
            // for a retry, since the run was cut short and did not fail.
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                return true;
            }
            // Tasks.await wraps task failures in ExecutionException, so the real cause is
            // unwrapped before an ApiException or Failure can be recognised.
            Throwable cause = exception instanceof ExecutionException && exception.getCause() != null
                ? exception.getCause()
                : exception;
            int statusCode = cause instanceof ApiException
                ? ((ApiException) cause).getStatusCode()
                : -1;
            // Order matters: a Drive failure or envelope's storageError keeps its own code, then
            // API statuses DEVELOPER_ERROR and CANCELED are mapped, and any remaining I/O error or
            // timeout counts as network trouble.
            String code = cause instanceof DriveFiles.Failure
                ? ((DriveFiles.Failure) cause).code
                : statusCode == CommonStatusCodes.DEVELOPER_ERROR
                    ? "GOOGLE_APP_CONFIGURATION"
                    : statusCode == CommonStatusCodes.CANCELED
                        ? "GOOGLE_AUTH_REQUIRED"
                        : cause instanceof IOException || cause instanceof TimeoutException
                            ? "GOOGLE_NETWORK"
                            : "GOOGLE_DRIVE_FAILED";
            // A Drive 401 or a canceled authorization clears the cached token, when one was
            // obtained, so the next authorize cannot return it again. It also clears "authorized",
            // so active() fails and later runs stop early until the user signs in again.
            if ("GOOGLE_AUTH_REQUIRED".equals(code)) {
                if (token != null) {
                    Identity.getAuthorizationClient(context).clearToken(
                        ClearTokenRequest.builder().setToken(token).build()
                    );
                }
                context.getSharedPreferences("google-drive", Context.MODE_PRIVATE).edit()
                    .putBoolean("authorized", false)
                    .commit();
            }
            error(context, code);
            // For example, a 503 from Drive becomes GOOGLE_RETRY and returns true, while a full
            // Drive becomes GOOGLE_DRIVE_FULL and returns false.
            return "GOOGLE_NETWORK".equals(code) || "GOOGLE_RETRY".equals(code);
        }
    }
}
