package it.pelnoren.app;

import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start: Android starts MainActivity, its WebView loads HOME through the activity's own
 * WebViewClient, and the page receives the native-result events. The normal test run does not
 * pick this class up; the README's start command runs it.
 */
public class StartExample extends AppHost {
    @Test
    public void run() throws Exception {
        WebResourceResponse page = start();
        System.out.println("MainActivity up: " + !activity.isFinishing());
        System.out.println("Page " + MainActivity.HOME + ": " + page.getStatusCode() + " "
            + page.getReasonPhrase() + ", " + page.getMimeType() + ", "
            + new String(page.getData().readAllBytes(), "UTF-8").length() + " characters");
        System.out.println("Version " + bridge.version() + ", licence " + bridge.commercialStatus());
        bridge.checkUpdates("start-update-check");
        event("start-update-check");
        for (JSONObject event : events()) System.out.println("native-result: " + event);
    }
}
