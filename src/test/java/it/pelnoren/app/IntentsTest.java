/*
 * Checks the bridge calls that hand work to other apps (sharing, support mail, downloads, the
 * licence website) and the values the bridge reports to the page. Robolectric shadows show which
 * intents the activity started. Each test calls start() first and then drives bridge methods. It
 * reads each outcome from the next started activity or from the result event recorded under the id
 * it passed.
 */
package it.pelnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class IntentsTest extends AppHost {
    @Test
    public void shareAppSharesOnlyTextWithTheProductLink() throws Exception {
        start();
        bridge.shareApp("share", "Prova https://product.example/app");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Prova https://product.example/app", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("prepared", event("share").getString("status"));
        // Text whose link points anywhere other than the product site is refused, and the event
        // for that id carries OPEN_FAILED.
        bridge.shareApp("other", "https://elsewhere.example");
        assertEquals("OPEN_FAILED", event("other").getString("code"));
    }

    @Test
    public void supportMailNeedsAMailApp() throws Exception {
        start();
        // No app answers mailto yet, so the call reports EMAIL_MISSING.
        bridge.composeSupportEmail("none", "Aiuto", "Testo");
        assertEquals("EMAIL_MISSING", event("none").getString("code"));
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // Adding a component with an ACTION_SENDTO filter for the mailto scheme lets the shadow
        // package manager resolve the mail intent.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        bridge.composeSupportEmail("mail", "Riga\nnuova", "a\nb");
        assertEquals("opened", event("mail").getString("status"));
        Uri sent = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("support@product.example", sent.getSchemeSpecificPart().split("\\?")[0]);
        // The newline in the subject reaches the URI as a space (%20), while the newline in the
        // body is kept as %0A.
        assertTrue(sent.toString().contains("subject=Riga%20nuova&body=a%0Ab"));
        // A 201-character subject is refused with OPEN_FAILED even though a mail app is now
        // present.
        bridge.composeSupportEmail("long", "x".repeat(201), "");
        assertEquals("OPEN_FAILED", event("long").getString("code"));
    }

    @Test
    public void downloadsAndLicenceWebsiteOpen() throws Exception {
        start();
        bridge.openDownloads("downloads");
        assertEquals("opened", event("downloads").getString("status"));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.openLicenseWebsite();
        // openLicenseWebsite takes no id, and its intent shows up only after idle() runs pending
        // work.
        idle();
        assertEquals("https://product.example/area-cliente", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void informationForThePage() throws Exception {
        start();
        assertEquals("1.5.0", bridge.version());
        assertEquals(Locale.getDefault().getLanguage(), bridge.language());
        // Only the first call claims the launch info; the next call answers false.
        assertTrue(bridge.claimLaunchInfo());
        assertFalse(bridge.claimLaunchInfo());
        JSONObject diagnostic = new JSONObject(bridge.googleDiagnostic());
        assertEquals("1.5.0", diagnostic.getString("appVersion"));
        // Straight after start, the diagnostic reports apiStatus -1 and activityResult -999.
        assertEquals(-1, diagnostic.getInt("apiStatus"));
        assertEquals(-999, diagnostic.getInt("activityResult"));
        assertFalse(bridge.notificationsAllowed());
        // notificationsAllowed follows the POST_NOTIFICATIONS grant, so it is false until the
        // shadow application grants it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.notificationsAllowed());
    }
}
