/*
 * Runs Google Drive operations one at a time behind OAuth authorization for the drive.file scope.
 * Each request enters authorize on the UI thread, which stores its id, kind and Operation as the
 * pending request and asks the Identity authorization client for a token, either continuing at
 * once or launching a consent screen whose answer returns through onResult. authorized then runs
 * the operation on the io executor and posts the outcome back to the UI thread, where finish emits
 * exactly one JSON response and clears the pending state. The account email, folder and authorized
 * flag persist in "google-drive" preferences, and progress codes are written to
 * "google-diagnostic" preferences.
 */
package it.pelnoren.app;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class GoogleDrive {
    /**
     * Request code for the consent screen; onResult returns false for any other code so the
     * activity can handle it.
     */
    static final int AUTHORIZE = 201;
    static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
    /**
     * Runs on the io thread with a fresh access token; the "status" of the returned object becomes
     * the response status, and a thrown exception is turned into an error code in authorized.
     */
    interface Operation { JSONObject run(String accessToken) throws Exception; }

    private final MainActivity activity;
    private final ExecutorService io;
    private final SharedPreferences prefs;
    /**
     * While non-null, a request is in flight and authorize and disconnect answer GOOGLE_BUSY;
     * finish is the place that clears it.
     */
    private Operation pending;
    private String requestId;
    private String requestKind;

    GoogleDrive(MainActivity activity, ExecutorService io) {
        this.activity = activity;
        this.io = io;
        prefs = activity.getSharedPreferences("google-drive", Context.MODE_PRIVATE);
        // Each construction releases any directory permission recorded under "drive-link" and
        // clears those preferences; a failed release is ignored so the clearing still happens.
        SharedPreferences linked = activity.getSharedPreferences("drive-link", Context.MODE_PRIVATE);
        String linkedDirectory = linked.getString("uri", "");
        if (!linkedDirectory.isEmpty()) {
            try {
                activity.getContentResolver().releasePersistableUriPermission(Uri.parse(linkedDirectory),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
        linked.edit().clear().apply();
    }

    /**
     * Both the flag and a stored email are required; after an auth-required error the flag is
     * false, so non-connect requests fail until connect succeeds again.
     */
    boolean connected() { return prefs.getBoolean("authorized", false) && !email().isEmpty(); }
    String email() { return prefs.getString("email", ""); }

    /**
     * Local state is cleared with a synchronous commit before any remote revoke, so the device is
     * disconnected even when the revoke fails; remoteRevoked reports whether the revoke completed
     * within 20 seconds.
     */
    void disconnect(String id) {
        activity.runOnUiThread(() -> {
            if (pending != null) {
                activity.result(id, "error", "drive-disconnect", "GOOGLE_BUSY");
                return;
            }
            String account = email();
            AutoBackup.disconnect(activity);
            if (!prefs.edit().clear().commit()) {
                activity.result(id, "error", "drive-disconnect", "SAVE_FAILED");
                return;
            }
            // With no stored account there is nothing to revoke, and the result is reported as
            // remoteRevoked true.
            if (account.isEmpty()) {
                disconnected(id, true);
                return;
            }
            // Without Play services the local data is still cleared, but the revoke is skipped and
            // reported as false.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                != ConnectionResult.SUCCESS) {
                disconnected(id, false);
                return;
            }
            // Tasks.await blocks, so the revoke runs on the io executor rather than the UI thread.
            io.execute(() -> {
                boolean removed = false;
                try {
                    RevokeAccessRequest request = RevokeAccessRequest.builder()
                        .setAccount(new Account(account, "com.google"))
                        .setScopes(Collections.singletonList(new Scope(SCOPE)))
                        .build();
                    Tasks.await(Identity.getAuthorizationClient(activity).revokeAccess(request),
                        20, TimeUnit.SECONDS);
                    removed = true;
                } catch (Exception ignored) {
                }
                disconnected(id, removed);
            });
        });
    }

    /**
     * Emits directly instead of through finish, so pending, requestId and requestKind are left
     * untouched.
     */
    private void disconnected(String id, boolean remote) {
        try {
            activity.emit(new JSONObject().put("id", id).put("kind", "drive-disconnect")
                .put("status", "disconnected").put("remoteRevoked", remote));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Passing chooseAccount true skips the connected() check and lets any account be picked. The
     * email comes from Drive, and the preferences are committed synchronously before success is
     * reported.
     */
    void connect(String id) {
        authorize(id, "drive-connect", true, accessToken -> {
            DriveFiles files = new DriveFiles(accessToken);
            String address = files.user().optString("emailAddress", "");
            if (address.isEmpty()) throw new IOException("GOOGLE_AUTH_FAILED");
            String folder = files.folder();
            if (!prefs.edit().putString("email", address).putString("folder", folder)
                .putBoolean("authorized", true).commit()) {
                throw new IOException("SAVE_FAILED");
            }
            AutoBackup.accountChanged(activity, address);
            return new JSONObject().put("status", "connected").put("email", address);
        });
    }

    void upload(String id, String name, String mimeType, String data64, String kind) {
        // MIME type and kind are checked before authorization; a rejected request reports
        // EXPORT_FAILED and never sets pending.
        if (!Arrays.asList("application/pdf", "application/json").contains(mimeType)
            || !Arrays.asList("pdf", "backup").contains(kind)) {
            activity.result(id, "error", kind, "EXPORT_FAILED");
            return;
        }
        authorize(id, kind, false, accessToken -> {
            // 33,554,432 Base64 characters decode to up to 25,165,824 bytes, so the decoded size
            // is checked again against MAX_BYTES (16,777,216).
            if (data64.length() > 33_554_432) throw new IOException("FILE_TOO_LARGE");
            byte[] data = Base64.decode(data64, Base64.DEFAULT);
            if (data.length > MainActivity.MAX_BYTES) throw new IOException("FILE_TOO_LARGE");
            DriveFiles files = new DriveFiles(accessToken);
            // Every character outside letters, digits, dot, underscore and hyphen becomes "_", and
            // the result is cut to 150 characters; "Ore di lavoro.pdf" becomes
            // "Ore_di_lavoro.pdf".
            String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
            safe = safe.length() > 150 ? safe.substring(0, 150) : safe;
            JSONObject saved = files.upload(safe, mimeType, data, kind);
            // getString throws JSONException if the Drive reply has no id, which authorized
            // reports as GOOGLE_DRIVE_FAILED.
            return new JSONObject().put("status", "saved").put("fileId", saved.getString("id"))
                .put("email", email());
        });
    }

    void list(String id) {
        authorize(id, "drive-list", false, accessToken -> new JSONObject()
            .put("status", "listed").put("files", new DriveFiles(accessToken).backups()));
    }

    void download(String id, String fileId) {
        authorize(id, "restore", false, accessToken -> new JSONObject()
            .put("status", "loaded")
            .put("data", new DriveFiles(accessToken).downloadBackup(fileId)));
    }

    /**
     * The checks run in a fixed order (busy, Play services, stored connection). Each early exit
     * answers through activity.result without changing the pending state.
     */
    private void authorize(String id, String kind, boolean chooseAccount, Operation operation) {
        activity.runOnUiThread(() -> {
            if (pending != null) {
                activity.result(id, "error", kind, "GOOGLE_BUSY");
                return;
            }
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                != ConnectionResult.SUCCESS) {
                activity.getSharedPreferences("google-diagnostic", Context.MODE_PRIVATE).edit()
                    .clear().putString("code", "GOOGLE_SERVICES_MISSING")
                    .putString("time", Instant.now().toString()).apply();
                activity.result(id, "error", kind, "GOOGLE_SERVICES_MISSING");
                return;
            }
            if (!chooseAccount && !connected()) {
                activity.result(id, "error", kind, "GOOGLE_AUTH_REQUIRED");
                return;
            }
            // The request state is stored before the asynchronous call so onResult, authorized and
            // finish can find it later.
            requestId = id;
            requestKind = kind;
            pending = operation;
            activity.getSharedPreferences("google-diagnostic", Context.MODE_PRIVATE).edit()
                .clear().putString("phase", "authorization").apply();
            AuthorizationRequest.Builder request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(SCOPE)))
                .setOptOutIncludingGrantedScopes(true);
            if (chooseAccount) {
                // Let the user pick the account to connect.
                request.setPrompt(2);
            } else {
                // Requests other than connect are pinned to the stored email so the token matches
                // the connected account.
                request.setAccount(new Account(email(), "com.google"));
            }
            Identity.getAuthorizationClient(activity)
                .authorize(request.build())
                .addOnSuccessListener(result -> {
                    // A resolution means the user must consent; its answer arrives in onResult
                    // under AUTHORIZE. If launching it throws, fail clears the pending state.
                    if (result.hasResolution()) {
                        try {
                            activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                                AUTHORIZE, null, 0, 0, 0);
                        } catch (Exception error) {
                            fail("GOOGLE_AUTH_FAILED");
                        }
                    } else {
                        authorized(result);
                    }
                })
                .addOnFailureListener(this::authFailure);
        });
    }

    boolean onResult(int request, int result, Intent data) {
        if (request != AUTHORIZE) return false;
        // With no pending request the answer cannot be matched, so it is reported under the fixed
        // id "google-resume" with kind drive-connect.
        if (pending == null) {
            activity.result("google-resume", "error", "drive-connect", "GOOGLE_AUTH_NOT_COMPLETED");
            return true;
        }
        // The activity result code is recorded first, even when no data intent comes back.
        activity.getSharedPreferences("google-diagnostic", Context.MODE_PRIVATE).edit()
            .putInt("activityResult", result).apply();
        if (data == null) {
            fail("GOOGLE_AUTH_NOT_COMPLETED");
            return true;
        }
        try {
            authorized(Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data));
        } catch (ApiException error) {
            authFailure(error);
        }
        return true;
    }

    private void authorized(AuthorizationResult result) {
        // Ignores a callback that arrives after finish has already cleared the request.
        if (pending == null) return;
        String accessToken = result.getAccessToken();
        // An authorization is accepted only if it carries a non-empty token and lists SCOPE among
        // the granted scopes.
        if (accessToken == null || accessToken.isEmpty()
            || !result.getGrantedScopes().contains(SCOPE)) {
            fail("GOOGLE_AUTH_REQUIRED");
            return;
        }
        // pending is copied to a local for the io thread and stays set until finish, so new
        // requests remain refused while this one runs.
        final Operation operation = pending;
        io.execute(() -> {
            try {
                JSONObject response = operation.run(accessToken);
                // The status defaults to "saved" when the operation sets none, and the code is
                // empty on success.
                activity.runOnUiThread(() -> finish(response, response.optString("status", "saved"), ""));
            } catch (Exception error) {
                // A DriveFiles.Failure keeps its own code, any other IOException becomes
                // GOOGLE_NETWORK, and anything else, such as a JSONException, becomes
                // GOOGLE_DRIVE_FAILED.
                String code = error instanceof DriveFiles.Failure
                    ? ((DriveFiles.Failure) error).code
                    : error instanceof IOException ? "GOOGLE_NETWORK" : "GOOGLE_DRIVE_FAILED";
                // The rejected token is cleared from the cache and the flag dropped, so
                // connected() turns false and the next request must reconnect.
                if ("GOOGLE_AUTH_REQUIRED".equals(code)) {
                    Identity.getAuthorizationClient(activity)
                        .clearToken(ClearTokenRequest.builder().setToken(accessToken).build());
                    prefs.edit().putBoolean("authorized", false).apply();
                }
                activity.runOnUiThread(() -> fail(code));
            }
        });
    }

    private void authFailure(Exception error) {
        // Exceptions that are not ApiException carry no status, so -1 is used, and
        // GoogleAuthErrors maps it to GOOGLE_AUTH_FAILED.
        int code = error instanceof ApiException ? ((ApiException) error).getStatusCode() : -1;
        activity.getSharedPreferences("google-diagnostic", Context.MODE_PRIVATE).edit()
            .putInt("apiStatus", code).apply();
        fail(GoogleAuthErrors.code(code));
    }

    private void fail(String code) {
        activity.getSharedPreferences("google-diagnostic", Context.MODE_PRIVATE).edit()
            .putString("code", code).putString("time", Instant.now().toString()).apply();
        finish(new JSONObject(), "error", code);
    }

    /**
     * The state is cleared before emitting, so a failure in emit cannot leave the provider busy.
     * With no stored id nothing is emitted, and the id, kind, status and code keys overwrite any
     * the response already had.
     */
    private void finish(JSONObject response, String status, String code) {
        String id = requestId;
        String kind = requestKind;
        pending = null;
        requestId = null;
        requestKind = null;
        if (id == null) return;
        try {
            response.put("id", id).put("kind", kind).put("status", status).put("code", code);
            activity.emit(response);
        } catch (JSONException ignored) {
        }
    }
}
