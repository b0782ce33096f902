package it.pelnoren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import standin.AndroidKeyStoreProvider;
import standin.StandInServers;

/**
 * The host's part for the tests and the start example: the device's key store and the servers'
 * stand-ins, an activity started as Android starts it, its WebView loading HOME through the
 * activity's own WebViewClient, and the page's side of the bridge (the events it receives).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PageWebView.class)
public abstract class AppHost {
    static final String EVENT = "window.dispatchEvent(new CustomEvent('native-result',{detail:";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    MainActivity.Bridge bridge;

    /** Robolectric runs no script: this records what the activity hands the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void device() throws Exception {
        AndroidKeyStoreProvider.register();
        StandInServers.start();
    }

    @After
    public void removeKeyStore() {
        AndroidKeyStoreProvider.unregister();
    }

    /** Starts MainActivity and lets its page load; returns the page's response. */
    WebResourceResponse start() {
        launch();
        return load();
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        web = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    }

    /** The WebView requests HOME through the activity's WebViewClient and finishes loading it. */
    WebResourceResponse load() {
        WebResourceResponse page = request(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
        return page;
    }

    WebResourceResponse request(String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** What the system hands a job when it starts it. */
    static JobParameters job(int id) {
        return new JobParameters(null, null, id, new PersistableBundle(), new Bundle(), null, 0,
            false, false, false, null, null, null);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The native-result events the page has received, in order. */
    List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String script : new ArrayList<>(((PageWebView) Shadow.extract(web)).scripts)) {
            if (script.startsWith(EVENT)) {
                events.add(new JSONObject(script.substring(EVENT.length(), script.length() - "}));".length())));
            }
        }
        return events;
    }

    /** Idles the main looper while the app's worker threads run, until the condition holds or 30 s pass. */
    void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call() || System.currentTimeMillis() >= end) return;
            Thread.sleep(10);
        }
    }

    JSONObject received(String id) throws Exception {
        for (JSONObject event : events()) {
            if (id.equals(event.optString("id"))) return event;
        }
        return null;
    }

    /** Waits until the page receives the event with this id. */
    JSONObject event(String id) throws Exception {
        until(() -> received(id) != null);
        JSONObject event = received(id);
        if (event == null) throw new AssertionError("no event " + id + " in " + events());
        return event;
    }
}
