/*
 * Exercises the licence, refresh and update paths of the commercial code through the page bridge,
 * plus the daily update job and two static checks, ServerUrlPolicy.allows and
 * CommercialClient.verifySigned. Each bridge test starts MainActivity through AppHost.start, makes
 * a bridge call under a page id, and waits for the native-result event carrying that id. Timing
 * and ticket state live in the "commercial-v1" preferences, which the tests read and also write
 * directly to put the app into a given state before the next call.
 */
package it.pelnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CommercialTest extends AppHost {
    /**
     * Same preferences file that the app writes: the tests check lastUpdateCheck here and plant
     * lastAttempt, ticket and blocked values in it.
     */
    SharedPreferences prefs() {
        return activity.getSharedPreferences("commercial-v1", Context.MODE_PRIVATE);
    }

    /**
     * events() rebuilds the list from every script recorded since launch, so this count is
     * cumulative for the whole test, not per call.
     */
    long statusEvents() throws Exception {
        return events().stream().filter(event -> "commercial-status".equals(event.optString("kind"))).count();
    }

    @Test
    public void activationIsRefusedByTheLicensingServerUnderThePagesId() throws Exception {
        start();
        JSONObject license = new JSONObject(bridge.commercialStatus()).getJSONObject("license");
        assertFalse(license.getBoolean("valid"));
        assertEquals("LICENSE_REQUIRED", license.getString("code"));
        // With no stored licence the server refuses the key: the reply is an error coded
        // LICENSE_INVALID, and its data still reports the licence as LICENSE_REQUIRED.
        bridge.activateLicense("OIT-KEY-1234", "activate");
        JSONObject reply = event("activate");
        assertEquals("error", reply.getString("status"));
        assertEquals("LICENSE_INVALID", reply.getString("code"));
        assertEquals("LICENSE_REQUIRED", reply.getJSONObject("data").getJSONObject("license").getString("code"));
        // Verification with no ticket is expected to end in SERVER_IDENTITY_MISMATCH, the same
        // code that unsigned update manifests give.
        bridge.verifyLicense("verify");
        assertEquals("SERVER_IDENTITY_MISMATCH", event("verify").getString("code"));
    }

    @Test
    public void refreshRunsOnPageReadyThenWaitsSixHours() throws Exception {
        start();
        // The page's finished load triggers exactly one refresh, which sends one status event and
        // stamps lastUpdateCheck.
        until(() -> statusEvents() > 0);
        assertEquals(1, statusEvents());
        assertTrue(prefs().getLong("lastUpdateCheck", 0) > 0);
        // A resume inside the waiting window must start no refresh; the 200 ms sleep and the idle
        // give any worker the time to post, so a count still at 1 shows that none ran.
        controller.pause().resume();
        Thread.sleep(200);
        idle();
        assertEquals(1, statusEvents());
        // A lastAttempt 3,600,000 ms ahead of the clock is expected not to hold back the next
        // resume, so a second status event follows.
        prefs().edit().putLong("lastAttempt", System.currentTimeMillis() + 3600000L).commit();
        controller.pause().resume();
        until(() -> statusEvents() > 1);
        assertEquals(2, statusEvents());
    }

    @Test
    public void updatesFindNoReleaseAndRefuseUnsignedManifests() throws Exception {
        start();
        // No release is on offer, so the check ends done and its data has no update field.
        bridge.checkUpdates("check");
        assertEquals("done", event("check").getString("status"));
        assertFalse(event("check").getJSONObject("data").has("update"));
        // An empty file planted under the download name must not survive: the install call is
        // refused for the unsigned manifest and the file is expected to be deleted.
        File apk = new File(activity.getCacheDir(), "official-update.apk");
        apk.createNewFile();
        bridge.downloadUpdate("download");
        assertEquals("SERVER_IDENTITY_MISMATCH", event("download").getString("code"));
        bridge.installUpdate("install");
        assertEquals("SERVER_IDENTITY_MISMATCH", event("install").getString("code"));
        assertFalse(apk.exists());
    }

    @Test
    public void updateNotificationsAskForThePermission() throws Exception {
        start();
        bridge.enableUpdateNotifications("notify");
        idle();
        // The permission request goes out under request code 104; feeding a grant back under that
        // code answers the pending notify call as allowed.
        assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(104, new String[]{Manifest.permission.POST_NOTIFICATIONS},
            new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("allowed", event("notify").getString("status"));
    }

    @Test
    public void dailyJobChecksForUpdates() throws Exception {
        // The service is built directly, as the scheduler would run it; true from onStartJob means
        // the work goes on after the call, so the test polls until jobFinished is called and
        // expects no reschedule.
        UpdateCheckService service = Robolectric.buildService(UpdateCheckService.class).create().get();
        assertTrue(service.onStartJob(job(2026)));
        until(() -> shadowOf(service).getIsJobFinished());
        assertTrue(service.getSharedPreferences("commercial-v1", Context.MODE_PRIVATE).getLong("lastUpdateCheck", 0) > 0);
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void serverUrlPolicy() throws Exception {
        // The first call is allowed with false as the third argument; every URL in the next loop
        // breaks one match with the base (host, port, scheme, user info) and is refused even with
        // true.
        URL base = new URL("https://licensing.example");
        assertTrue(ServerUrlPolicy.allows(base, new URL("https://licensing.example/apk"), false));
        for (String url : new String[]{"https://other.example/apk", "https://licensing.example:8443/apk",
            "http://licensing.example/apk", "https://user@licensing.example/apk"}) {
            assertFalse(url, ServerUrlPolicy.allows(base, new URL(url), true));
        }
        // Plain http to loopback and private addresses is allowed only when the third argument is
        // true.
        for (String host : new String[]{"localhost", "127.0.0.1", "10.0.0.2", "192.168.1.9", "172.31.0.1"}) {
            assertTrue(host, ServerUrlPolicy.allows(new URL("http://" + host), new URL("http://" + host + "/a"), true));
            assertFalse(host, ServerUrlPolicy.allows(new URL("http://" + host), new URL("http://" + host + "/a"), false));
        }
        for (String host : new String[]{"172.32.0.1", "010.0.0.1", "10.0.0.256", "8.8.8.8", "10.0.0"}) {
            assertFalse(host, ServerUrlPolicy.allows(new URL("http://" + host), new URL("http://" + host + "/a"), true));
        }
    }

    /**
     * Encodes one token segment as unpadded, unwrapped URL-safe Base64.
     */
    static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Test
    public void verifySignedRejectsMalformedUnsignedAndForeignTokens() throws Exception {
        String claims = part("{\"iss\":\"pelnoren\",\"package\":\"it.pelnoren.app\"}");
        String header = part("{\"alg\":\"RS256\",\"typ\":\"JWT\"}");
        // In order: empty, two segments, an empty signature, alg "none" with a signature, and
        // RS256 with a signature not made by the key; each must fail with the same message.
        for (String token : new String[]{"", header + "." + claims, header + "." + claims + ".",
            part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + claims + ".c2ln", header + "." + claims + ".c2lnbmF0dXJl"}) {
            IOException error = assertThrows(IOException.class, () -> CommercialClient.verifySigned(token, BuildConfig.OIT_PUBLIC_KEY));
            assertEquals("SERVER_IDENTITY_MISMATCH", error.getMessage());
        }
    }

    @Test
    public void aTicketThatFailsVerificationReadsAsNoLicence() throws Exception {
        start();
        // A ticket that fails verification outweighs the blocked code: the status reads
        // LICENSE_REQUIRED rather than LICENSE_REVOKED, and a data write is refused.
        prefs().edit().putString("ticket", "a.b.c").putString("blocked", "LICENSE_REVOKED").commit();
        JSONObject license = new JSONObject(bridge.commercialStatus()).getJSONObject("license");
        assertFalse(license.getBoolean("valid"));
        assertEquals("LICENSE_REQUIRED", license.getString("code"));
        assertFalse(bridge.canWriteData("{\"version\":1,\"entries\":{\"d\":1}}"));
    }
}
