/*
 * Manages a paid license and in-app updates for an Android app. A key pair kept in the Android
 * keystore identifies the device: activate and verify run a challenge-response exchange with the
 * licensing server and store the signed ticket it returns in private preferences, and status reads
 * that ticket to decide whether the license is still active offline. Update checks fetch a signed
 * release manifest, stream the package into the cache with size and SHA-256 checks, compare its
 * package, version and signer with the installed app, then start the system installer. Network
 * work runs on the supplied executor, and results reach the caller as JSON messages through the
 * Sink.
 */
package it.pelnoren.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommercialClient {
    /**
     * Alias of the device's RSA key entry. With a different alias, keys() would create a new pair,
     * fingerprint() would change, and the stored ticket would no longer match this device.
     */
    private static final String KEY_ALIAS = "ore-in-tasca-device-v1";
    private static final String UPDATE_FILE = "official-update.apk";
    private final Context context;
    private final Executor io;
    private final Sink sink;
    private final SharedPreferences prefs;
    /**
     * Lets only one automatic refresh run at a time. It is set by compareAndSet in
     * refreshAutomatic and cleared in that task's finally block.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();

    public CommercialClient(Context context, Executor io, Sink sink) {
        this.context = context.getApplicationContext();
        this.io = io;
        this.sink = sink;
        // Holds the ticket, any blocked code, the clock anchors serverTime, elapsed and lastWall,
        // both update manifests, and the throttle and notification markers.
        this.prefs = this.context.getSharedPreferences("commercial-v1", Context.MODE_PRIVATE);
    }

    /**
     * Returns the device key pair, creating a 2048-bit RSA SHA-256/PKCS#1 signing key on first
     * use. The private key is used only through Signature, and the public key comes from the
     * certificate that the keystore stores with the entry. After generation the store is loaded
     * again before the entry is read.
     */
    private KeyPair keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(android.security.keystore.KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    android.security.keystore.KeyProperties.PURPOSE_SIGN
                            | android.security.keystore.KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048)
                    .setDigests(android.security.keystore.KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(android.security.keystore.KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
            store.load(null);
        }
        PrivateKey privateKey = (PrivateKey) store.getKey(KEY_ALIAS, null);
        java.security.cert.Certificate certificate = store.getCertificate(KEY_ALIAS);
        return new KeyPair(certificate.getPublicKey(), privateKey);
    }

    /**
     * Encoded X.509 public key as Base64 without line breaks. It is sent both with the challenge
     * request and with the final signed request.
     */
    private String publicKey() throws Exception {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xff turns a negative byte into
     * 0..255, so {0x0a, (byte) 0xff} becomes "0aff" and not a sign-extended "ffffffff".
     */
    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * SHA-256 of the encoded public key as 64 hex characters. Tickets carry this value as
     * "fingerprint", and both ticket() and exchange() compare against it.
     */
    private String fingerprint() throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(keys().getPublic().getEncoded()));
    }

    /**
     * Checks a three-part dot-separated token of base64url segments against an RSA key given as
     * Base64 X.509 bytes. The header must declare RS256 and JWT, the signature must cover the
     * first two segments exactly as received, and the claims must name the expected issuer and
     * package. Each failed check throws the same SERVER_IDENTITY_MISMATCH code, while malformed
     * Base64, JSON or key bytes throw their own exceptions.
     */
    public static JSONObject verifySigned(String token, String keyBase64) throws Exception {
        // A limit of -1 keeps trailing empty segments. So "a.b." yields three parts and its empty
        // signature fails verification, rather than the string being counted as two parts.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3)
            throw new IOException("SERVER_IDENTITY_MISMATCH");
        JSONObject header = new JSONObject(
                new String(Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                        StandardCharsets.UTF_8));
        if (!"RS256".equals(header.optString("alg")) || !"JWT".equals(header.optString("typ")))
            throw new IOException("SERVER_IDENTITY_MISMATCH");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(keyBase64, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        // The signed input is the raw header and payload segments joined by a dot, not
        // re-serialized JSON, so the segments must not be decoded and re-encoded first.
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)))
            throw new IOException("SERVER_IDENTITY_MISMATCH");
        // The payload is parsed only after the signature has passed.
        JSONObject claims = new JSONObject(new String(Base64.decode(parts[1],
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
        if (!"pelnoren".equals(claims.optString("iss")) || !"it.pelnoren.app".equals(claims.optString("package")))
            throw new IOException("SERVER_IDENTITY_MISMATCH");
        return claims;
    }

    /**
     * Verifies the token with the server key embedded here and also requires the "type" claim to
     * match. A signed release manifest therefore cannot pass as a license ticket, and a ticket
     * cannot pass as a manifest.
     */
    private JSONObject signed(String token, String type) throws Exception {
        JSONObject claims = verifySigned(token,
                "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA/JDiGm5xp2cMfISFrbrE/MBplCCiTHvE40qLv3REr9nuh/Bp6yH45KEPgXP0aCJ0Te/kyyRx3dAda/xl/2wt/EZeL5pFNL/2ewUUsJcJLJnTOVjTaXRR/lF8qQb8A55o7oPzRYpM5BB6TwzPa5ZWzT6uazIKvjRYSGAXqurdSOZaX5PV0Fqv1Bb6ymGoi5TwQRDjzD/Pt6RSN5+OvkfNTODqVQyhAN35AQ7BCXpqfsk3TAiztH2NFXMZMe9DFj9ddCYTA+wL2BNjHnmsV+yR2tV/C25zv253jpZhi/VRyqH0SGkeOc09gS5SVyIP8YTT+yneHgycPzASAos2omSQqBwGDR5ePzJOU3h8qdmNyFbnVVGGSSDaHBtqyOVsaDY2Rons2Ump6GdpSzKU8+lNFzK1U0MF/BcuDR8FMR+jzFzTji8XmTMou8K+jgdIQduC8b+ezKSh71+v2Kqr8SqDaG0Y4QAZ44E1TofiDzIhJweEK7MVsY2XT0FvQu9NCEXlAgMBAAE=");
        if (!type.equals(claims.optString("type")))
            throw new IOException("SERVER_IDENTITY_MISMATCH");
        return claims;
    }

    /**
     * Loads the stored ticket and requires that it was issued for this device's key. With no
     * ticket stored, the empty string splits into a single part and verifySigned throws.
     */
    private JSONObject ticket() throws Exception {
        JSONObject claims = signed(prefs.getString("ticket", ""), "license");
        if (!fingerprint().equals(claims.optString("fingerprint")))
            throw new IOException("DEVICE_REVOKED");
        return claims;
    }

    /**
     * Builds the snapshot sent with every reply. It is synchronized on this client, so calls from
     * executor tasks and from the caller run one at a time, including the read and rewrite of
     * lastWall.
     */
    public synchronized JSONObject status() {
        JSONObject details = new JSONObject();
        boolean active = false;
        long offlineUntil = 0;
        JSONObject claims = null;
        // Stays LICENSE_REQUIRED when no ticket is stored, so valid stays false and
        // offlineValidUntil stays 0.
        String code = "LICENSE_REQUIRED";
        try {
            if (!prefs.getString("ticket", "").isEmpty()) {
                claims = ticket();
                offlineUntil = claims.getLong("offlineValidUntil");
                long wall = System.currentTimeMillis() / 1000;
                long elapsed = SystemClock.elapsedRealtime() / 1000;
                // Missing anchors default to the current readings, and serverTime defaults to the
                // ticket's issuedAt. On first use this makes trustedNow equal to max(wall,
                // issuedAt).
                long oldWall = prefs.getLong("lastWall", wall);
                long oldTime = prefs.getLong("serverTime", claims.getLong("issuedAt"));
                long oldElapsed = prefs.getLong("elapsed", elapsed);
                // A wall clock more than five minutes behind the last seen value counts as a rollback.
                boolean rollback = wall + 300 < oldWall;
                // Server time advanced by monotonic uptime, so moving the clock back cannot extend the license.
                long trustedNow = Math.max(wall, oldTime + Math.max(0, elapsed - oldElapsed));
                // lastWall only ever moves forward. A rollback is therefore reported on every call
                // until the wall clock returns to within 300 seconds of the highest value seen.
                prefs.edit().putLong("lastWall", Math.max(oldWall, wall)).apply();
                // Precedence is rollback, then a stored blocked code, then offline expiry. For
                // example, with serverTime 1000, an elapsed anchor of 50, current uptime 350 and
                // wall 900, trustedNow is max(900, 1300) = 1300, and an offlineValidUntil of 1200
                // gives LICENSE_VERIFY_REQUIRED. After a reboot uptime falls below the anchor, the
                // advance is clamped to 0, and trustedNow becomes max(wall, serverTime).
                if (rollback)
                    code = "CLOCK_CHECK_REQUIRED";
                else if (!prefs.getString("blocked", "").isEmpty())
                    code = prefs.getString("blocked", "");
                else if (trustedNow >= offlineUntil)
                    code = "LICENSE_VERIFY_REQUIRED";
                else
                    code = "LICENSE_ACTIVE";
                active = "LICENSE_ACTIVE".equals(code);
            }
            // "development" is always false here.
            details.put("valid", active)
                    .put("code", code)
                    .put("offlineValidUntil", offlineUntil)
                    .put("development", false);
            // Claims are non-null only when the ticket verified and matched this device, so
            // licenseId and the other fields appear only then.
            if (claims != null)
                details.put("licenseId", claims.optString("licenseId"))
                        .put("commercialExpiry", claims.opt("commercialExpiry"))
                        .put("grantType", claims.optString("grantType"));
        } catch (Exception ignored) {
            // Any failure, such as a bad signature, a fingerprint mismatch or a missing
            // offlineValidUntil, is reported as an invalid LICENSE_REQUIRED license instead of
            // being thrown.
            try {
                details.put("valid", false).put("code", "LICENSE_REQUIRED");
            } catch (JSONException ignoredAgain) {
            }
        }
        JSONObject result = new JSONObject();
        try {
            // Below API 33 posting notifications needs no runtime permission, so it counts as
            // allowed.
            boolean notifications = Build.VERSION.SDK_INT < 33
                    || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            result.put("license", details)
                    .put("notificationsAllowed", notifications)
                    .put("androidApi", Build.VERSION.SDK_INT)
                    .put("serverUrl", "https://licensing.example")
                    .put("lastUpdateCheck", prefs.getLong("lastUpdateCheck", 0));
            // An update is listed only if the stored manifest still verifies and is newer than the
            // installed build. A manifest that fails throws into the empty catch, so "update" is
            // left out while "license" and the other fields already put stay in the result.
            String manifest = prefs.getString("updateManifest", "");
            if (!manifest.isEmpty()) {
                JSONObject update = release(manifest);
                if (update.getLong("versionCode") > versionCode())
                    result.put("update", update).put("downloaded", downloadMatches(update));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * A valid license allows any write. Otherwise the four collections must compare equal after
     * canonical(), with one exception: a key absent before may appear as an empty object or array.
     * For example, a before of "" with an after of {"sites":[]} returns true, while {"sites":[1]}
     * returns false. Unparsable JSON returns false.
     */
    public boolean canWrite(String before, String after) {
        if (status().optJSONObject("license").optBoolean("valid"))
            return true;
        // Without a valid license, writes are allowed only if the tracked collections stay unchanged.
        try {
            JSONObject old = before.isEmpty() ? new JSONObject() : new JSONObject(before);
            JSONObject next = new JSONObject(after);
            for (String key : new String[] { "entries", "sites", "completed", "sent" }) {
                Object oldValue = old.opt(key);
                Object newValue = next.opt(key);
                // && binds tighter than ||, so this reads as oldValue == null && (empty object ||
                // empty array).
                if (oldValue == null && (
                        newValue instanceof JSONObject object && object.length() == 0 ||
                                newValue instanceof JSONArray array && array.length() == 0))
                    continue;
                if (!canonical(oldValue).equals(canonical(newValue)))
                    return false;
            }
            return true;
        } catch (Exception rejected) {
            return false;
        }
    }

    /**
     * Serializes a JSON value so that object key order does not affect comparison, while array
     * order still does. For example, {"b":1,"a":[2]} becomes {"a":[2,],"b":1,}; the trailing
     * commas do no harm because the result is only compared. A missing key and JSON null both give
     * "null". Numbers use String.valueOf, so an Integer 1 gives "1" and a Double 1.0 gives "1.0".
     */
    private static String canonical(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL)
            return "null";
        if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>();
            for (Iterator<String> iterator = object.keys(); iterator.hasNext(); )
                keys.add(iterator.next());
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys)
                out.append(JSONObject.quote(key)).append(':').append(canonical(object.opt(key))).append(',');
            return out.append('}').toString();
        }
        if (value instanceof JSONArray array) {
            StringBuilder out = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++)
                out.append(canonical(array.get(index))).append(',');
            return out.append(']').toString();
        }
        if (value instanceof String string)
            return JSONObject.quote(string);
        return String.valueOf(value);
    }

    /**
     * Runs the activation exchange on the executor and replies "done", or "error" with a code from
     * error(). Both replies carry a fresh status snapshot.
     */
    public void activate(String id, String code) {
        io.execute(() -> {
            try {
                exchange("activate", code);
                reply(id, "done", "");
            } catch (Exception error) {
                reply(id, "error", error(error));
            }
        });
    }

    public void verify(String id) {
        io.execute(() -> {
            try {
                exchange("verify", null);
                reply(id, "done", "");
            } catch (Exception error) {
                reply(id, "error", error(error));
            }
        });
    }

    /**
     * Makes two requests. The first sends the purpose, the public key, and either the activation
     * code or the current ticket's licenseId, so verify first needs a valid ticket for this
     * device. The server returns a challengeId and a message, which is signed with the keystore
     * key and posted to the purpose's endpoint. The returned ticket must match this device's
     * fingerprint and have offlineValidUntil after issuedAt before it is stored.
     */
    private void exchange(String purpose, String code) throws Exception {
        JSONObject request = new JSONObject().put("purpose", purpose).put("publicKey", publicKey());
        request.put("activate".equals(purpose) ? "code" : "licenseId",
                "activate".equals(purpose) ? code : ticket().getString("licenseId"));
        try {
            JSONObject challenge = network("/api/v1/licensing/challenge", request);
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(keys().getPrivate());
            signer.update(challenge.getString("message").getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            JSONObject payload = new JSONObject()
                    .put("challengeId", challenge.getString("challengeId"))
                    .put("signature", signature)
                    .put("publicKey", publicKey())
                    .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("appVersion", versionName());
            JSONObject result = network("/api/v1/licensing/" + purpose, payload);
            JSONObject claims = signed(result.getString("ticket"), "license");
            if (!fingerprint().equals(claims.getString("fingerprint")) ||
                    claims.getLong("offlineValidUntil") <= claims.getLong("issuedAt")) {
                throw new IOException("SERVER_IDENTITY_MISMATCH");
            }
            // A successful exchange clears any blocked code and resets the clock anchors that
            // status() uses for trustedNow: serverTime to the ticket's issuedAt, elapsed to
            // current uptime in seconds, and lastWall to the current wall time.
            prefs.edit()
                    .putString("ticket", result.getString("ticket"))
                    .putString("blocked", "").putLong("serverTime", claims.getLong("issuedAt"))
                    .putLong("elapsed", SystemClock.elapsedRealtime() / 1000)
                    .putLong("lastWall", System.currentTimeMillis() / 1000).apply();
        } catch (ApiError error) {
            // Only a server refusal with one of these four codes during verify blocks the license.
            // Activation errors and failures that are not ApiError store nothing. The blocked code
            // stays until a later exchange succeeds, and the error is still rethrown to the
            // caller.
            if ("verify".equals(purpose) && Arrays.asList(
                    "DEVICE_REVOKED", "LICENSE_REVOKED", "LICENSE_SUSPENDED",
                    "LICENSE_EXPIRED").contains(error.code))
                prefs.edit().putString("blocked", error.code).apply();
            throw error;
        }
    }

    /**
     * Skips the refresh if the last attempt was less than 6 hours ago. If the clock now reads
     * earlier than the stored attempt, the check is bypassed. Because the condition
     * short-circuits, the compareAndSet is tried only after the time check passes. lastAttempt is
     * written before the work starts, so a failed attempt also waits 6 hours.
     */
    public void refreshAutomatic() {
        long last = prefs.getLong("lastAttempt", 0);
        long now = System.currentTimeMillis();
        if ((now >= last && now - last < 6 * 3600000L) || !refreshing.compareAndSet(false, true))
            return;
        prefs.edit().putLong("lastAttempt", now).apply();
        io.execute(() -> {
            try {
                // Verify runs only when a ticket exists, and its errors are swallowed so the
                // update check and the status event still happen.
                if (!prefs.getString("ticket", "").isEmpty()) {
                    try {
                        exchange("verify", null);
                    } catch (Exception ignored) {
                    }
                }
                try {
                    checkUpdate();
                } catch (Exception ignored) {
                }
                emitStatus();
            } finally {
                refreshing.set(false);
            }
        });
    }

    public void checkUpdates(String id) {
        io.execute(() -> {
            try {
                checkUpdate();
                reply(id, "done", "");
            } catch (Exception error) {
                reply(id, "error", error(error));
            }
        });
    }

    /**
     * Fetches the stable release over GET. The manifest is verified before it is stored, so an
     * invalid one throws without replacing the stored manifest and without updating
     * lastUpdateCheck. When no release is available, the stored manifest is removed.
     */
    public void checkUpdate() throws Exception {
        JSONObject result = network("/api/v1/releases/android/stable", null);
        if (result.optBoolean("available")) {
            String manifest = result.getString("manifest");
            JSONObject release = release(manifest);
            prefs.edit().putString("updateManifest", manifest).apply();
            if (release.getLong("versionCode") > versionCode())
                notifyUpdate(release);
        } else {
            prefs.edit().remove("updateManifest").apply();
        }
        prefs.edit().putLong("lastUpdateCheck", System.currentTimeMillis()).apply();
    }

    /**
     * Beyond the signature and the "release" type, the manifest must point to a URL the server
     * policy allows, give a lowercase 64-character hex hash, state a size in the range 1 to 150
     * MiB (157,286,400 bytes), and name this package and the stable channel.
     */
    private JSONObject release(String manifest) throws Exception {
        JSONObject claims = signed(manifest, "release");
        validateUrl(new URL(claims.getString("apkUrl")));
        if (!claims.getString("sha256").matches("[a-f0-9]{64}") ||
                claims.getLong("bytes") <= 0 || claims.getLong("bytes") > 150L * 1024L * 1024L ||
                !"it.pelnoren.app".equals(claims.getString("package")) ||
                !"stable".equals(claims.getString("channel")))
            throw new IOException("UPDATE_INVALID");
        return claims;
    }

    /**
     * Reports a finished download when the cached file exists and the manifest saved with it
     * matches the offered one on version, name, hash and certificate. The file is not hashed here;
     * install() does that.
     */
    private boolean downloadMatches(JSONObject manifest) {
        try {
            File apk = new File(context.getCacheDir(), UPDATE_FILE);
            if (!apk.isFile())
                return false;
            JSONObject downloaded = release(prefs.getString("downloadedManifest", ""));
            return downloaded.getLong("versionCode") == manifest.getLong("versionCode") &&
                    downloaded.getString("versionName").equals(manifest.getString("versionName")) &&
                    downloaded.getString("sha256").equals(manifest.getString("sha256")) &&
                    downloaded.getString("certificateSha256").equals(manifest.getString("certificateSha256"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Downloads into a ".part" file, stopping as soon as the byte count exceeds the manifest size.
     * It then checks the exact size and the hash, validates the archive, and only after that
     * replaces the cached package. On failure only the partial file is deleted, so an earlier
     * complete download survives.
     */
    public void download(String id) {
        io.execute(() -> {
            HttpURLConnection connection = null;
            File temporary = new File(context.getCacheDir(), UPDATE_FILE + ".part");
            try {
                String manifest = prefs.getString("updateManifest", "");
                JSONObject release = release(manifest);
                if (release.getLong("versionCode") <= versionCode())
                    throw new IOException("UPDATE_NOT_NEWER");
                if (release.getInt("minSdk") > Build.VERSION.SDK_INT)
                    throw new IOException("UPDATE_INCOMPATIBLE");
                connection = open(new URL(release.getString("apkUrl")));
                // Raises the read timeout from open()'s 15 seconds to 30 for the package stream.
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != 200)
                    throw new IOException("NETWORK_UNAVAILABLE");
                long expected = release.getLong("bytes");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32768];
                    long total = 0, reported = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        if (total > expected)
                            throw new IOException("UPDATE_INVALID");
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // Reports progress once more than 256 KiB has arrived since the last
                        // report. With full 32768-byte reads, the first report comes at 294,912
                        // bytes, after nine reads, because eight reads give exactly 262,144, which
                        // does not exceed the limit.
                        if (total - reported > 256 * 1024) {
                            reported = total;
                            sink.emit(new JSONObject().put("kind", "update-progress")
                                    .put("received", total).put("total", expected));
                        }
                    }
                    // Flushes the file to storage before its size and hash are judged and before
                    // it is renamed into place.
                    output.getFD().sync();
                    if (total != expected || !hashEquals(release.getString("sha256"), hex(digest.digest())))
                        throw new IOException("UPDATE_INVALID");
                }
                validateApk(temporary, release);
                File destination = new File(context.getCacheDir(), UPDATE_FILE);
                // File.renameTo may fail when the target exists, so the old package is deleted
                // first, and a failure at either step is reported as UPDATE_DOWNLOAD_FAILED.
                if (destination.exists() && !destination.delete())
                    throw new IOException("UPDATE_DOWNLOAD_FAILED");
                if (!temporary.renameTo(destination))
                    throw new IOException("UPDATE_DOWNLOAD_FAILED");
                // The manifest is recorded only after the rename, so downloadedManifest always
                // describes the file in place.
                prefs.edit().putString("downloadedManifest", manifest).apply();
                reply(id, "downloaded", "");
            } catch (Exception error) {
                if (temporary.exists())
                    temporary.delete();
                reply(id, "error", error(error));
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        });
    }

    /**
     * Hashes the cached package again and validates it before anything reaches the UI. On the UI
     * thread it either opens the unknown-sources settings screen for this package and replies
     * "permission", or starts the installer and replies "installer". Any check failure deletes
     * both the package and downloadedManifest, so a new download is required.
     */
    public void install(Activity activity, String id) {
        io.execute(() -> {
            try {
                JSONObject manifest = release(prefs.getString("downloadedManifest", ""));
                File apk = new File(context.getCacheDir(), UPDATE_FILE);
                if (!apk.isFile())
                    throw new IOException("UPDATE_DOWNLOAD_FIRST");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(apk)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) != -1)
                        digest.update(buffer, 0, read);
                }
                if (!hashEquals(manifest.getString("sha256"), hex(digest.digest())))
                    throw new IOException("UPDATE_INVALID");
                validateApk(apk, manifest);
                activity.runOnUiThread(() -> {
                    try {
                        String status;
                        if (!activity.getPackageManager().canRequestPackageInstalls()) {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + context.getPackageName())));
                            status = "permission";
                        } else {
                            // The installer reads the package through a content URI whose
                            // authority is the package name followed by ".updates", with read
                            // permission granted by the intent flag.
                            Uri content = Uri.parse("content://" + context.getPackageName() + ".updates/" + UPDATE_FILE);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(content, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                            status = "installer";
                        }
                        reply(id, status, "");
                    } catch (Exception error) {
                        reply(id, "error", "UPDATE_INSTALL_FAILED");
                    }
                });
            } catch (Exception error) {
                prefs.edit().remove("downloadedManifest").apply();
                File apk = new File(context.getCacheDir(), UPDATE_FILE);
                if (apk.exists())
                    apk.delete();
                reply(id, "error", error(error));
            }
        });
    }

    /**
     * The archive must carry the same package name, a versionCode equal to the manifest's and
     * greater than the installed one, the manifest's versionName, and a minSdk this device meets.
     * Each side must have exactly one signer, with identical bytes, whose SHA-256 equals the
     * manifest's certificateSha256. From API 28 signers come from signingInfo, and before that
     * from signatures.
     */
    private void validateApk(File apk, JSONObject manifest) throws Exception {
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current = pm.getPackageInfo(context.getPackageName(), flags);
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName) ||
                code(downloaded) != manifest.getLong("versionCode") ||
                code(downloaded) <= code(current) ||
                !manifest.getString("versionName").equals(downloaded.versionName) ||
                downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("UPDATE_INVALID");
        }
        android.content.pm.Signature[] newSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.signingInfo.getApkContentsSigners() : downloaded.signatures;
        android.content.pm.Signature[] currentSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? current.signingInfo.getApkContentsSigners() : current.signatures;
        if (newSignatures == null || currentSignatures == null || newSignatures.length != 1 ||
                currentSignatures.length != 1 ||
                !Arrays.equals(newSignatures[0].toByteArray(), currentSignatures[0].toByteArray()) ||
                !hashEquals(manifest.getString("certificateSha256"),
                        hex(MessageDigest.getInstance("SHA-256").digest(newSignatures[0].toByteArray())))) {
            throw new IOException("UPDATE_SIGNATURE_MISMATCH");
        }
    }

    /**
     * Compares ASCII hex strings with MessageDigest.isEqual, which does not stop at the first
     * differing byte. The comparison is case-sensitive, which fits release() requiring lowercase
     * hashes.
     */
    private boolean hashEquals(String expected, String actual) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                actual.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * From API 28 this uses the long version code, which also includes the major version bits;
     * before that it uses the int field.
     */
    private long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private long versionCode() throws Exception {
        return code(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    }

    private String versionName() throws Exception {
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Every outgoing URL, including the package URL taken from a manifest, must pass
     * ServerUrlPolicy relative to the licensing server base URL.
     */
    private void validateUrl(URL target) throws Exception {
        if (!ServerUrlPolicy.allows(new URL("https://licensing.example"), target, false))
            throw new IOException("SERVER_IDENTITY_MISMATCH");
    }

    private HttpURLConnection open(URL url) throws Exception {
        validateUrl(url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a response cannot move the request to a host validateUrl
        // never checked. A 3xx reaches the caller as a non-success status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * Sends a POST with a JSON body when a request is given, and a GET otherwise. Any response
     * body, including an error body, is read up to 64 KiB and must be JSON. A status outside
     * 200–299 becomes an ApiError whose code is the body's "message", or NETWORK_UNAVAILABLE when
     * that field is missing.
     */
    private JSONObject network(String path, JSONObject request) throws Exception {
        HttpURLConnection connection = open(new URL("https://licensing.example" + path));
        try {
            if (request != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                // The exact body length is declared up front, so the body is streamed with a
                // Content-Length header instead of being buffered by the connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream rawInput = status >= 400 ?
                    connection.getErrorStream() : connection.getInputStream();
            if (rawInput == null) throw new IOException("NETWORK_UNAVAILABLE");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = rawInput) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write. With 65,000 bytes buffered, a 4096-byte
                    // read gives 69,096, which exceeds 65,536 and aborts.
                    if (output.size() + read > 65536)
                        throw new IOException("SERVER_RESPONSE_INVALID");
                    output.write(buffer, 0, read);
                }
            }
            JSONObject result = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (status < 200 || status >= 300)
                throw new ApiError(status, result.optString("message", "NETWORK_UNAVAILABLE"));
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Carries the HTTP status and the server's code. exchange() reads the code to decide whether
     * to block the license.
     */
    private static final class ApiError extends IOException {
        final int status;
        final String code;

        ApiError(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Passes through only messages of 3 to 60 uppercase letters and underscores, such as
     * UPDATE_INVALID. Anything else, including a null message, is reported as NETWORK_UNAVAILABLE.
     */
    private String error(Exception exception) {
        String value = exception.getMessage();
        if (value != null && value.matches("[A-Z_]{3,60}"))
            return value;
        return "NETWORK_UNAVAILABLE";
    }

    /**
     * Every reply carries the request id and a fresh status() snapshot. A JSONException while
     * building it drops the reply silently.
     */
    private void reply(String id, String status, String code) {
        try {
            sink.emit(new JSONObject().put("id", id).put("kind", "commercial")
                    .put("status", status).put("code", code).put("data", status()));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Unsolicited status event sent after each automatic refresh. It has no id.
     */
    private void emitStatus() {
        try {
            sink.emit(new JSONObject().put("kind", "commercial-status").put("data", status()));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Shows at most one notification per release: it returns early without the notification
     * permission on API 33 and above, or when notifiedVersion already equals this version.
     * Creating the channel on each call is harmless, since an existing channel with the same id is
     * kept. The title follows the device language for Italian, Albanian and Romanian, and is
     * English otherwise.
     */
    private void notifyUpdate(JSONObject release) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                return;
            long version = release.getLong("versionCode");
            if (prefs.getLong("notifiedVersion", 0) == version)
                return;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                    "updates", "Aggiornamenti Ore in tasca", NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(context, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 203 and notification id 203 are fixed, so a later update notification
            // replaces the earlier one and its intent.
            PendingIntent pending = PendingIntent.getActivity(context, 203, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String language = Locale.getDefault().getLanguage();
            String title = "it".equals(language) ? "Aggiornamento disponibile" :
                    "sq".equals(language) ? "Përditësim i disponueshëm" :
                            "ro".equals(language) ? "Actualizare disponibilă" : "Update available";
            manager.notify(203, new Notification.Builder(context, "updates")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setContentText("Ore in tasca " + release.getString("versionName"))
                    .setContentIntent(pending).setAutoCancel(true).build());
            // The version is recorded only after notify() succeeds, so a failure lets a later
            // check try again.
            prefs.edit().putLong("notifiedVersion", version).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers a daily persisted job that needs any network. Because the job id is fixed,
     * scheduling again replaces the existing job instead of adding another.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            JobInfo job = new JobInfo.Builder(2026,
                    new ComponentName(context, UpdateCheckService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(24 * 3600000L).setPersisted(true).build();
            scheduler.schedule(job);
        }
    }

    /**
     * Receives "commercial" replies carrying a request id, "commercial-status" events and
     * "update-progress" events. Most emits come from executor threads; install() replies from the
     * UI thread.
     */
    public interface Sink {
        void emit(JSONObject message);
    }
}
