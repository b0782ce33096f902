/*
 * Hosts a single-page web interface in a WebView that loads bundled assets from a virtual HTTPS
 * origin, and exposes a JavaScript bridge named Android through which the page reads and writes
 * its saved state, exports and imports files, and drives reminders, theme, Drive and licensing
 * calls. Requests outside the asset prefix get a 403 response, and navigation to them is
 * cancelled. Results of asynchronous work return through emit, which dispatches a native-result
 * CustomEvent on the page's window, or queues the JSON until the home page has finished loading.
 * Blocking file work runs on one single-thread executor, state file access is serialized by a
 * static lock, and document pickers hand their results back through onActivityResult using ids
 * saved in the activity preferences.
 */
package it.pelnoren.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * isAsset compares the host as a literal string rather than through this constant, so the two
     * must be changed together.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    static final String HOME = ORIGIN + "/assets/index.html";
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes; this caps saved state, decoded exports and every stream
     * read through readLimited.
     */
    static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Request codes: NOTIFICATIONS is for the reminder permission, CREATE and OPEN are for the
     * save and import pickers. The update-notification permission uses the literal 104, which must
     * stay distinct from these.
     */
    static final int NOTIFICATIONS = 103;
    static final int CREATE = 101;
    static final int OPEN = 102;
    /**
     * Static, so loadState, saveState, snapshot and previousState are serialized across every
     * activity instance in the process, not just this one.
     */
    static final Object stateLock = new Object();
    /**
     * Per instance: the first claimLaunchInfo call gets true and all later ones get false, while a
     * recreated activity starts with a fresh flag.
     */
    private final AtomicBoolean launchClaimed = new AtomicBoolean();
    private GoogleDrive googleDrive;
    private CommercialClient commercial;
    /**
     * Id of the pending enableUpdateNotifications request, echoed when code 104 is answered; a
     * second request before the answer overwrites it.
     */
    private String updateNotificationRequest = "";
    /**
     * Touched only on the UI thread, from emit's posted runnable and from onPageFinished, so it
     * needs no lock.
     */
    private final List<String> eventQueue = new ArrayList<>();
    /**
     * A single worker runs tasks one at a time in submission order, so an export write always
     * completes before any later task for the same file starts.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private WebView web;
    private FrameLayout container;
    /**
     * Only ever set to true, and only when HOME finishes loading; until then emit queues events
     * instead of sending them.
     */
    private boolean pageReady;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Both helpers are built before the WebView exists because the bridge and onPageFinished
        // call into them; commercial gets emit so it can push its own events to the page.
        googleDrive = new GoogleDrive(this, io);
        commercial = new CommercialClient(this, io, this::emit);
        CommercialClient.schedule(this);
        container = new FrameLayout(this);
        container.setBackgroundColor(Color.rgb(247, 246, 242));
        // These flags let content draw under the status and navigation bars; the insets listener
        // below then pads the container so the web view is not covered.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // On API 30 and later the bottom padding is the larger of the bar and keyboard insets,
        // e.g. a 48 px navigation bar with an 800 px keyboard gives 800, which shrinks the page to
        // sit above the keyboard.
        container.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return insets;
            }
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(247, 246, 242));
        container.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
        WebSettings settings = web.getSettings();
        // DOM storage is off, so the page has to persist data through saveState; file and content
        // access are off because assets arrive through shouldInterceptRequest, not file URLs.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        // Fixed text zoom keeps the system font scale from changing the layout; together with
        // LOAD_NO_CACHE and the no-store header, every load reads the assets afresh.
        settings.setTextZoom(100);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so only asset URLs ever load inside the
                // web view.
                return !isAsset(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!isAsset(uri)) return blocked();
                // Only plain relative paths inside assets/www are served
                String raw = uri.getPath().substring("/assets/".length());
                // getPath returns the decoded path, so an encoded "%2e%2e" arrives here as ".."
                // and is rejected. For example "css/app.css" passes, while "a b.css" fails the
                // character whitelist.
                if (raw.contains("..") || raw.contains("\\") || !raw.matches("[A-Za-z0-9_./-]+")) return blocked();
                try {
                    // The MIME type is chosen by extension, e.g. "index.html" gives text/html and
                    // "logo.png" falls through to application/octet-stream. The URL path /assets/x
                    // maps to the asset www/x.
                    String mime = raw.endsWith(".html") ? "text/html"
                            : raw.endsWith(".css") ? "text/css"
                            : raw.endsWith(".js") ? "text/javascript"
                            : raw.endsWith(".ttf") ? "font/ttf" : "application/octet-stream";
                    return new WebResourceResponse(
                            mime,
                            "UTF-8",
                            200,
                            "OK",
                            Collections.singletonMap("Cache-Control", "no-store"),
                            getAssets().open("www/" + raw));
                } catch (IOException e) {
                    // A missing asset also answers 403 rather than 404, so the page cannot tell
                    // absent files from refused ones.
                    return blocked();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (HOME.equals(url)) {
                    pageReady = true;
                    // Queued events are delivered in arrival order before the queue is cleared,
                    // and only then does commercial refresh, so its events go straight to the
                    // ready page.
                    for (String event : new ArrayList<>(eventQueue)) sendNow(event);
                    eventQueue.clear();
                    commercial.refreshAutomatic();
                }
            }
        });
        // The page sees this object as window.Android. Its annotated methods run on a WebView
        // background thread, which is why UI work inside them is posted with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.loadUrl(HOME);
        ReminderReceiver.schedule(this);
    }

    static boolean isAsset(Uri uri) {
        return "https".equals(uri.getScheme())
                && "appassets.androidplatform.net".equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getPath() != null
                && uri.getPath().startsWith("/assets/");
    }

    /**
     * Builds an empty-bodied 403 response that every refused request receives.
     */
    static WebResourceResponse blocked() {
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Forbidden",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * AtomicFile also keeps a sibling "hours-state.json.bak" next to this path, which loadState
     * checks.
     */
    static File stateFile(Context context) {
        return new File(context.getFilesDir(), "hours-state.json");
    }

    /**
     * Returns true when the package manager can resolve the package name, and false on
     * NameNotFoundException.
     */
    boolean installed(String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    boolean driveConnected() {
        // Stays false until onCreate has created the Drive helper.
        return googleDrive != null && googleDrive.connected();
    }

    /**
     * Wraps the four standard fields into the event shape the page listens for; the id lets the
     * page match the reply to its call.
     */
    void result(String id, String status, String kind, String code) {
        try {
            emit(new JSONObject()
                    .put("id", id)
                    .put("status", status)
                    .put("kind", kind)
                    .put("code", code));
        } catch (JSONException ignored) {}
    }

    /**
     * The event is serialized on the caller's thread and handled on the UI thread. Events are
     * dropped once the activity is finishing or destroyed, and queued while the page is not ready.
     */
    void emit(JSONObject event) {
        String json = event.toString();
        runOnUiThread(() -> {
            if (isDestroyed() || isFinishing()) return;
            if (pageReady) sendNow(json);
            else eventQueue.add(json);
        });
    }

    /**
     * The JSON text is spliced in as a JavaScript object literal, so listeners read it from
     * event.detail.
     */
    void sendNow(String json) {
        web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('native-result',{detail:" + json + "}));",
                null);
    }

    public final class Bridge {
        @JavascriptInterface
        public void shareApp(String id, String message) {
            runOnUiThread(() -> {
                try {
                    // A message over 2000 characters, or one without the fixed site address,
                    // throws into the catch and is reported as OPEN_FAILED.
                    if (message.length() > 2000 || !message.contains("https://product.example")) {
                        throw new IllegalArgumentException();
                    }
                    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(share, "Ore in tasca"));
                    // "prepared" is reported as soon as the chooser starts, not when the user
                    // actually shares.
                    result(id, "prepared", "app-share", "");
                } catch (Exception e) {
                    result(id, "error", "app-share", "OPEN_FAILED");
                }
            });
        }

        @JavascriptInterface
        public void openLicenseWebsite() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://product.example/area-cliente")));
                } catch (Exception e) {
                    // No id parameter exists here, so failures are reported under the fixed id
                    // "license-website".
                    result("license-website", "error", "commercial", "OPEN_FAILED");
                }
            });
        }

        @JavascriptInterface
        public void enableUpdateNotifications(String id) {
            runOnUiThread(() -> {
                // Below API 33 there is no runtime notification permission, so the request is
                // answered "allowed" at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    updateNotificationRequest = id;
                    // Code 104 is matched in onRequestPermissionsResult, which reports back using
                    // the stored id.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 104);
                } else {
                    result(id, "allowed", "commercial", "");
                }
            });
        }

        @JavascriptInterface
        public String commercialStatus() {
            // Runs synchronously on the bridge thread and returns JSON text, not an event.
            return commercial.status().toString();
        }

        @JavascriptInterface
        public void activateLicense(String key, String id) {
            // The bridge takes key then id, while activate takes id then key.
            commercial.activate(id, key);
        }

        @JavascriptInterface
        public void verifyLicense(String id) {
            commercial.verify(id);
        }

        @JavascriptInterface
        public void checkUpdates(String id) {
            commercial.checkUpdates(id);
        }

        @JavascriptInterface
        public void downloadUpdate(String id) {
            commercial.download(id);
        }

        @JavascriptInterface
        public void installUpdate(String id) {
            commercial.install(MainActivity.this, id);
        }

        @JavascriptInterface
        public boolean canWriteData(String json) {
            // The gate decides from both the currently stored state and the proposed JSON;
            // saveState applies the same check.
            return commercial.canWrite(loadState(), json);
        }

        @JavascriptInterface
        public String version() {
            try {
                // If the package lookup fails, a fixed version string is returned instead.
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "1.3.0";
            }
        }

        @JavascriptInterface
        public boolean claimLaunchInfo() {
            // compareAndSet guarantees that exactly one caller per activity instance gets true.
            return launchClaimed.compareAndSet(false, true);
        }

        @JavascriptInterface
        public String googleDiagnostic() {
            try {
                // The defaults "", -1 and -999 mark values that were never recorded, so the page
                // can tell them apart from real results.
                SharedPreferences p = getSharedPreferences("google-diagnostic", MODE_PRIVATE);
                return new JSONObject()
                        .put("appVersion", version())
                        .put("android", Build.VERSION.RELEASE)
                        .put("api", Build.VERSION.SDK_INT)
                        .put("code", p.getString("code", ""))
                        .put("apiStatus", p.getInt("apiStatus", -1))
                        .put("activityResult", p.getInt("activityResult", -999))
                        .put("time", p.getString("time", ""))
                        .toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface
        public void composeSupportEmail(String id, String subject, String body) {
            runOnUiThread(() -> {
                try {
                    // Over-long input throws IOException purely to reach the OPEN_FAILED branch.
                    if (subject.length() > 200 || body.length() > 10000) throw new IOException();
                    // Line breaks in the subject become spaces before encoding, e.g. "Hi\nthere"
                    // becomes "Hi%20there". The body keeps its line breaks, percent-encoded.
                    Uri uri = Uri.parse("mailto:support@product.example?subject="
                            + Uri.encode(subject.replaceAll("[\\r\\n]", " "))
                            + "&body=" + Uri.encode(body));
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    // When no app handles mailto, EMAIL_MISSING is reported instead of letting
                    // startActivity throw.
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        result(id, "error", "support", "EMAIL_MISSING");
                        return;
                    }
                    startActivity(intent);
                    result(id, "opened", "support", "");
                } catch (Exception e) {
                    result(id, "error", "support", "OPEN_FAILED");
                }
            });
        }

        @JavascriptInterface
        public void openDownloads(String id) {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                    result(id, "opened", "downloads", "");
                } catch (Exception e) {
                    result(id, "error", "downloads", "DOWNLOADS_UNAVAILABLE");
                }
            });
        }

        @JavascriptInterface
        public String language() {
            return Locale.getDefault().getLanguage();
        }

        @JavascriptInterface
        public String loadState() {
            synchronized (stateLock) {
                // Returns "" only when neither the main file nor its .bak exists. openRead
                // restores the backup if one is present, and read failures or files over MAX_BYTES
                // yield {"storageError":true}.
                if (!stateFile(MainActivity.this).exists()
                        && !new File(stateFile(MainActivity.this) + ".bak").exists()) return "";
                try (InputStream input = new AtomicFile(stateFile(MainActivity.this)).openRead()) {
                    return new String(readLimited(input), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    return "{\"storageError\":true}";
                }
            }
        }

        @JavascriptInterface
        public boolean saveState(String json) {
            synchronized (stateLock) {
                AtomicFile file = new AtomicFile(stateFile(MainActivity.this));
                FileOutputStream output = null;
                try {
                    // The checks run in order: size, JSON parse, version, then the commercial
                    // gate. optInt returns 0 for a missing version, so such input is refused.
                    if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) return false;
                    JSONObject parsed = new JSONObject(json);
                    if (parsed.optInt("version") != 1) return false;
                    // loadState takes the same lock again, which Java allows because the monitor
                    // is reentrant on this thread.
                    if (!commercial.canWrite(loadState(), json)) return false;
                    // The bytes go to a new file that replaces the old one only in finishWrite;
                    // failWrite in the catch keeps the previous state intact.
                    output = file.startWrite();
                    output.write(json.getBytes(StandardCharsets.UTF_8));
                    file.finishWrite(output);
                    return true;
                } catch (Exception e) {
                    if (output != null) file.failWrite(output);
                    return false;
                }
            }
        }

        @JavascriptInterface
        public void exportFile(
                String id,
                String action,
                String name,
                String mime,
                String base64,
                String kind) {
            // Unknown actions or MIME types return without emitting any event, so the page gets no
            // reply.
            if (!Arrays.asList("save", "share", "whatsapp", "print", "drive").contains(action)
                    || !Arrays.asList("application/pdf", "application/json").contains(mime)) return;
            if (action.equals("drive")) {
                // Drive uploads skip the size checks and file caching below and go straight to the
                // Drive helper.
                googleDrive.upload(id, name, mime, base64, kind);
                return;
            }
            io.execute(() -> {
                try {
                    // Base64 packs 3 bytes into 4 characters, so 33,554,432 characters can still
                    // decode to about 25,165,824 bytes; the second check after decoding enforces
                    // the 16 MiB cap.
                    if (base64.length() > 32 * 1024 * 1024) throw new IOException("FILE_TOO_LARGE");
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    if (bytes.length > MAX_BYTES) throw new IOException("FILE_TOO_LARGE");
                    // Every character outside letters, digits, dot, underscore and hyphen becomes
                    // "_", e.g. "my file(1).pdf" gives "my_file_1_.pdf". Equal names overwrite an
                    // earlier export in the cache.
                    String safeName = name.replaceAll("[^A-Za-z0-9._-]", "_");
                    if (safeName.length() > 150) safeName = safeName.substring(0, 150);
                    File directory = new File(getCacheDir(), "exports");
                    directory.mkdirs();
                    File target = new File(directory, safeName);
                    try (FileOutputStream output = new FileOutputStream(target)) {
                        output.write(bytes);
                    }
                    String finalName = safeName;
                    runOnUiThread(() -> {
                        try {
                            if (action.equals("save")) {
                                // commit writes synchronously, so the pending id, file and kind
                                // are on disk before the picker opens and onActivityResult can
                                // read them back.
                                getPreferences(MODE_PRIVATE).edit()
                                        .putString("pendingId", id)
                                        .putString("pendingFile", finalName)
                                        .putString("pendingKind", kind)
                                        .commit();
                                Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .setType(mime)
                                        .putExtra(Intent.EXTRA_TITLE, finalName);
                                save.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                startActivityForResult(save, CREATE);
                                return;
                            }
                            if (action.equals("print")) {
                                // Print is reported "opened" once the print job is handed over,
                                // not when printing completes.
                                printPdf(target, finalName);
                                result(id, "opened", kind, "");
                                return;
                            }
                            // The file is shared through a content URI with the encoded name, and
                            // the read-grant flag plus ClipData give the receiving app permission
                            // to open it.
                            Uri uri = Uri.parse("content://it.pelnoren.app.exports/"
                                    + Uri.encode(finalName));
                            Intent share = new Intent(Intent.ACTION_SEND)
                                    .setType(mime)
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setClipData(ClipData.newUri(getContentResolver(), finalName, uri));
                            if (action.equals("whatsapp")) {
                                // The two package names are tried in order; if neither is
                                // installed, WHATSAPP_MISSING is reported without opening
                                // anything.
                                String pkg = installed("com.whatsapp") ? "com.whatsapp"
                                        : installed("com.whatsapp.w4b") ? "com.whatsapp.w4b" : null;
                                if (pkg == null) {
                                    result(id, "error", kind, "WHATSAPP_MISSING");
                                    return;
                                }
                                share.setPackage(pkg);
                                startActivity(share);
                            } else startActivity(Intent.createChooser(share, null));
                            result(id, "opened", kind, "");
                        } catch (Exception e) {
                            result(id, "error", kind, "OPEN_FAILED");
                        }
                    });
                } catch (Exception e) {
                    // Catches failures in decoding, size checks and the cache write; Base64.decode
                    // throws IllegalArgumentException on malformed input.
                    result(id, "error", kind, "EXPORT_FAILED");
                }
            });
        }

        @JavascriptInterface
        public void importBackup(String id) {
            runOnUiThread(() -> {
                try {
                    // The id is stored so the OPEN branch of onActivityResult can report under it.
                    getPreferences(MODE_PRIVATE).edit().putString("importId", id).commit();
                    Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                            .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                    "application/json", "text/plain", "application/octet-stream"});
                    startActivityForResult(open, OPEN);
                } catch (Exception e) {
                    result(id, "error", "restore", "OPEN_FAILED");
                }
            });
        }

        @JavascriptInterface
        public void scheduleReminder(String config) {
            runOnUiThread(() -> {
                try {
                    // Parsing first means invalid JSON throws and nothing is stored; the stored
                    // text is the re-serialized object.
                    JSONObject value = new JSONObject(config);
                    getSharedPreferences("reminders", MODE_PRIVATE)
                            .edit()
                            .putString("config", value.toString())
                            .commit();
                    ReminderReceiver.schedule(MainActivity.this);
                    // Permission is requested only when both enabled and askPermission are true,
                    // and the answer arrives under the id "notifications".
                    if (value.optBoolean("enabled") && value.optBoolean("askPermission")
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                NOTIFICATIONS);
                    }
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public boolean notificationsAllowed() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public boolean hasDriveConnection() {
            return driveConnected();
        }

        @JavascriptInterface
        public String autoBackupStatus() {
            return AutoBackup.status(MainActivity.this).toString();
        }

        @JavascriptInterface
        public void configureAutoBackup(String id, String configJson) {
            io.execute(() -> {
                try {
                    JSONObject result = AutoBackup.configure(MainActivity.this, new JSONObject(configJson));
                    result.put("id", id).put("kind", "auto-backup").put("status", "configured");
                    emit(result);
                } catch (Exception e) {
                    // Messages starting with "GOOGLE_" pass through as the error code, e.g.
                    // "GOOGLE_AUTH"; a null or any other message becomes AUTO_BACKUP_FAILED.
                    String code = e.getMessage() != null && e.getMessage().startsWith("GOOGLE_")
                            ? e.getMessage() : "AUTO_BACKUP_FAILED";
                    result(id, "error", "auto-backup", code);
                }
            });
        }

        @JavascriptInterface
        public String driveEmail() {
            return googleDrive.email();
        }

        @JavascriptInterface
        public void connectGoogle(String id) {
            googleDrive.connect(id);
        }

        @JavascriptInterface
        public void disconnectGoogle(String id) {
            googleDrive.disconnect(id);
        }

        @JavascriptInterface
        public void listDriveBackups(String id) {
            googleDrive.list(id);
        }

        @JavascriptInterface
        public void loadDriveBackup(String id, String fileId) {
            googleDrive.download(id, fileId);
        }

        @JavascriptInterface
        public boolean snapshot() {
            synchronized (stateLock) {
                try {
                    // Keep a copy of the current state before a restore overwrites it
                    File source = stateFile(MainActivity.this);
                    if (!source.exists()) return true;
                    try (InputStream in = new FileInputStream(source);
                         FileOutputStream out = new FileOutputStream(
                                 new File(getFilesDir(), "before-restore.json"))) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                        // sync forces the copy to storage before true is returned.
                        out.getFD().sync();
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }

        @JavascriptInterface
        public String previousState() {
            synchronized (stateLock) {
                // Returns "" when the copy is missing, unreadable or larger than MAX_BYTES.
                try (InputStream in = new FileInputStream(
                        new File(getFilesDir(), "before-restore.json"))) {
                    return new String(readLimited(in), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    return "";
                }
            }
        }

        @JavascriptInterface
        public void setTheme(boolean dark) {
            runOnUiThread(() -> {
                // The dark background gets light bar icons by leaving the LIGHT flags unset; the
                // light background sets them to get dark icons.
                int background = dark ? Color.rgb(23, 34, 35) : Color.rgb(247, 246, 242);
                container.setBackgroundColor(background);
                web.setBackgroundColor(background);
                getWindow().setStatusBarColor(background);
                getWindow().setNavigationBarColor(background);
                int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (!dark) {
                    visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                getWindow().getDecorView().setSystemUiVisibility(visibility);
            });
        }

        @JavascriptInterface
        public void closeApp() {
            // finish must run on the UI thread, while bridge calls arrive on a background thread.
            runOnUiThread(MainActivity.this::finish);
        }
    }

    /**
     * Reads the whole stream into memory and throws as soon as the total would pass MAX_BYTES,
     * e.g. 16 MiB already held plus a read of 1 more byte throws FILE_TOO_LARGE.
     */
    static byte[] readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > MAX_BYTES) throw new IOException("FILE_TOO_LARGE");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        // The Drive helper gets the first chance to handle any result; when it consumes one, the
        // export and import branches are skipped.
        if (googleDrive.onResult(request, response, data)) return;
        if (request == CREATE) {
            String id = getPreferences(MODE_PRIVATE).getString("pendingId", "");
            String name = getPreferences(MODE_PRIVATE).getString("pendingFile", "");
            String kind = getPreferences(MODE_PRIVATE).getString("pendingKind", "");
            // Any result other than OK with a URI counts as cancelled; the cached export file
            // stays in the cache either way.
            if (response == RESULT_OK && data != null && data.getData() != null) {
                Uri destination = data.getData();
                io.execute(() -> {
                    File source = new File(new File(getCacheDir(), "exports"), name);
                    try {
                        try (InputStream input = new FileInputStream(source);
                             OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                            if (output == null) throw new IOException();
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                            output.flush();
                        }
                        result(id, "saved", kind, "");
                    } catch (Exception e) {
                        result(id, "error", kind, "SAVE_FAILED");
                    }
                });
            } else result(id, "cancelled", kind, "");
            return;
        }
        if (request != OPEN) return;
        String id = getPreferences(MODE_PRIVATE).getString("importId", "");
        if (response == RESULT_OK && data != null && data.getData() != null) {
            Uri source = data.getData();
            io.execute(() -> {
                try (InputStream input = getContentResolver().openInputStream(source)) {
                    if (input == null) throw new IOException();
                    // The picked file's text is sent to the page as a raw string in data, not
                    // parsed here; files over MAX_BYTES report IMPORT_FAILED.
                    String json = new String(readLimited(input), StandardCharsets.UTF_8);
                    emit(new JSONObject()
                            .put("id", id)
                            .put("status", "loaded")
                            .put("kind", "restore")
                            .put("data", json));
                } catch (Exception e) {
                    result(id, "error", "restore", "IMPORT_FAILED");
                }
            });
        } else result(id, "cancelled", "restore", "");
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] values) {
        super.onRequestPermissionsResult(request, permissions, values);
        // An empty values array, from an interrupted request, counts as denied in both branches.
        if (request == 104) {
            result(updateNotificationRequest,
                    values.length > 0 && values[0] == PackageManager.PERMISSION_GRANTED
                            ? "allowed" : "denied", "commercial", "");
            return;
        }
        if (request != NOTIFICATIONS) return;
        result("notifications", values.length > 0
                && values[0] == PackageManager.PERMISSION_GRANTED ? "allowed" : "denied",
                "notifications", "");
    }

    /**
     * Sends the cached PDF bytes straight to the print system on A4 with no margins, without
     * re-rendering anything.
     */
    void printPdf(File file, String name) {
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        printManager.print(name, new PrintDocumentAdapter() {
            @Override
            public void onLayout(
                    PrintAttributes oldAttributes,
                    PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal,
                    LayoutResultCallback callback,
                    Bundle metadata) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // The page count is reported as unknown because the PDF is never parsed; true
                // tells the framework the layout changed.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                        .build(), true);
            }

            @Override
            public void onWrite(
                    PageRange[] pages,
                    ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal,
                    WriteResultCallback callback) {
                // The copy runs on the io executor and checks cancellation before each 8 KiB
                // chunk.
                io.execute(() -> {
                    try (InputStream input = new FileInputStream(file);
                         OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            if (cancellationSignal.isCanceled()) {
                                callback.onWriteCancelled();
                                return;
                            }
                            output.write(buffer, 0, read);
                        }
                        // ALL_PAGES is reported whatever ranges were requested, since the whole
                        // file is always written.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (IOException e) {
                        callback.onWriteFailed("PDF");
                    }
                });
            }
        }, new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build());
    }

    @Override
    public void onBackPressed() {
        // Back navigation is handed to the page: window.oitBack runs if the page defines it,
        // otherwise the bridge closes the app.
        web.evaluateJavascript(
                "if(window.oitBack){window.oitBack();}else{Android.closeApp();}",
                null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both steps repeat on every resume; drive-status is sent only after the page is ready,
        // not queued for an early resume.
        if (commercial != null) commercial.refreshAutomatic();
        if (web != null && pageReady) {
            try {
                emit(new JSONObject().put("id", "drive-status")
                        .put("kind", "drive-status")
                        .put("connected", driveConnected()));
            } catch (JSONException ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // The bridge is removed before destroy. shutdown lets queued io tasks finish but
            // accepts no new ones, and their later emits are dropped once the activity is
            // destroyed.
            web.removeJavascriptInterface("Android");
            web.destroy();
        }
        io.shutdown();
        super.onDestroy();
    }
}
