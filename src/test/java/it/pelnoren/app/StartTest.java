/*
 * Covers the launch sequence and the asset-serving interceptor. A result raised before the page is
 * served is held back and delivered once the page loads. Launching also leaves a persisted
 * periodic job and a reminder alarm built from the saved config. The tests also check which URLs
 * the interceptor refuses with 403, and what the theme, back key and close calls do.
 */
package it.pelnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppHost {
    @Test
    public void startServesThePageFlushesQueuedEventsAndSchedulesTheJobs() throws Exception {
        // A config saved before launch, all seven days at 18:00, gives launching a reminder to
        // schedule.
        RuntimeEnvironment.getApplication().getSharedPreferences("reminders", Context.MODE_PRIVATE).edit()
            .putString("config", "{\"enabled\":true,\"days\":[0,1,2,3,4,5,6],\"time\":\"18:00\"}").commit();
        // launch() and load() are called separately so that a bridge call can come before the page
        // is served.
        launch();
        bridge.openDownloads("early");
        idle();
        // No event reaches the page yet; the early result arrives only after load().
        assertTrue(events().isEmpty());
        android.webkit.WebResourceResponse page = load();
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Ore in tasca"));
        assertEquals("opened", event("early").getString("status"));
        // The job with id 2026 must be periodic and persisted, so it survives a reboot.
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(2026);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertNotNull(shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void interceptorServesOnlyPlainPathsUnderTheAssetOrigin() throws Exception {
        start();
        String origin = "https://appassets.androidplatform.net";
        // Each URL must get 403: another host, an explicit port, plain http, a dot segment, an
        // encoded character, a file not among the assets, and a path outside /assets/.
        for (String url : new String[]{"https://example.com/assets/index.html", origin + ":443/assets/index.html",
            "http://appassets.androidplatform.net/assets/index.html", origin + "/assets/../index.html",
            origin + "/assets/a%20b.html", origin + "/assets/missing.html", origin + "/other/index.html"}) {
            assertEquals(url, 403, request(url).getStatusCode());
        }
        // The served home page must not be cached.
        assertEquals("no-store", request(MainActivity.HOME).getResponseHeaders().get("Cache-Control"));
        assertTrue(MainActivity.isAsset(Uri.parse(MainActivity.HOME)));
        // isAsset accepts only paths under /assets/ on the asset host, so index.html at the root
        // is not an asset.
        assertFalse(MainActivity.isAsset(Uri.parse("https://appassets.androidplatform.net/index.html")));
    }

    @Test
    public void themeBackKeyAndClose() throws Exception {
        start();
        bridge.setTheme(true);
        idle();
        // The dark theme paints the WebView's parent rgb(23, 34, 35) and clears the light
        // status-bar flag; the light theme sets the flag again.
        assertEquals(android.graphics.Color.rgb(23, 34, 35), ((ColorDrawable) ((View) web.getParent()).getBackground()).getColor());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        bridge.setTheme(false);
        idle();
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // Back is passed to the page by running window.oitBack() and does not finish the activity;
        // only closeApp does, after idle().
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.oitBack()"));
        assertFalse(activity.isFinishing());
        bridge.closeApp();
        idle();
        assertTrue(activity.isFinishing());
    }
}
