/*
 * Follows exported files from bridge.exportFile to each target it tests: the save picker, the
 * share chooser, the "whatsapp" target and the system print spooler. It also checks the two
 * read-only providers and backup import through the document picker. Pickers are answered with
 * shadowOf(activity).receiveResult after started() has popped the launched intent, and content is
 * read back through the ContentResolver so that the providers' own openFile runs. The PrintSpooler
 * shadow stores the adapter the activity hands to PrintManager, so the test can drive its layout
 * and write steps itself.
 */
package it.pelnoren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = ExportTest.PrintSpooler.class)
public class ExportTest extends AppHost {
    /**
     * Small PDF-like payload; DATA is its unwrapped Base64, as the page passes file data.
     */
    static final byte[] PDF = "%PDF-1.4 ore".getBytes(StandardCharsets.UTF_8);
    static final String DATA = Base64.encodeToString(PDF, Base64.NO_WRAP);

    /** The system's print spooler: it takes the job's adapter. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static, so it outlives one test; printHandsTheFileToTheSpooler reads it only after its
         * own print call has set it.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // Returns no job; only the captured adapter is needed.
            return null;
        }
    }

    /**
     * Waits until the activity has launched something, then removes that intent, so each call
     * yields the next launch.
     */
    Intent started() throws Exception {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) throw new AssertionError("nothing started");
        return intent;
    }

    /**
     * Goes through the resolver, so provider URIs reach the provider's openFile.
     */
    byte[] read(Uri uri) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    @Test
    public void saveCopiesTheExportWhereThePickerPoints() throws Exception {
        start();
        // The picker is expected to get the title with spaces turned into underscores; answering
        // RESULT_OK with a registered output stream makes the activity copy the decoded bytes
        // there and reply saved.
        bridge.exportFile("save", "save", "Ore di maggio.pdf", "application/pdf", DATA, "pdf");
        Intent picker = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Ore_di_maggio.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri destination = Uri.parse("content://documents/ore.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(destination, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(destination));
        assertEquals("saved", event("save").getString("status"));
        assertArrayEquals(PDF, saved.toByteArray());
    }

    @Test
    public void shareAndWhatsappHandOverTheProviderUri() throws Exception {
        start();
        // The slash in "a/b.json" becomes an underscore in the exports URI; the chooser wraps the
        // share intent in EXTRA_INTENT, which carries the URI in EXTRA_STREAM.
        bridge.exportFile("share", "share", "a/b.json", "application/json", DATA, "backup");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://it.pelnoren.app.exports/a_b.json", uri.toString());
        assertArrayEquals(PDF, read(uri));
        assertEquals("opened", event("share").getString("status"));
        // With no matching app installed the target fails WHATSAPP_MISSING; once only
        // "com.whatsapp.w4b" is installed, the intent is aimed at that package.
        bridge.exportFile("missing", "whatsapp", "x.pdf", "application/pdf", DATA, "pdf");
        assertEquals("WHATSAPP_MISSING", event("missing").getString("code"));
        PackageInfo business = new PackageInfo();
        business.packageName = "com.whatsapp.w4b";
        shadowOf(activity.getPackageManager()).installPackage(business);
        bridge.exportFile("whatsapp", "whatsapp", "x.pdf", "application/pdf", DATA, "pdf");
        assertEquals("com.whatsapp.w4b", started().getPackage());
    }

    @Test
    public void printHandsTheFileToTheSpooler() throws Exception {
        start();
        // The adapter may finish writing on another thread, so the test polls for the callback
        // while the descriptor stays open in the try block.
        bridge.exportFile("print", "print", "ore.pdf", "application/pdf", DATA, "pdf");
        assertEquals("opened", event("print").getString("status"));
        File out = new File(activity.getCacheDir(), "printed.pdf");
        PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out,
            ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            PrintSpooler.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { written[0] = pages; }
                });
            until(() -> written[0] != null);
        }
        assertArrayEquals(PDF, Files.readAllBytes(out.toPath()));
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Layout is expected to name the document after the export and report its page count as
        // unknown.
        PrintSpooler.adapter.onLayout(null, null, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo document, boolean changed) { info[0] = document; }
        }, null);
        assertEquals("ore.pdf", info[0].getName());
        assertEquals(PrintDocumentInfo.PAGE_COUNT_UNKNOWN, info[0].getPageCount());
    }

    @Test
    public void exportErrors() throws Exception {
        start();
        // "." is refused as a name, while an unknown target and a text/plain export get no reply
        // at all; waiting for a later request's reply gives the earlier ones time to answer before
        // the check that none did.
        bridge.exportFile("bad", "share", ".", "application/pdf", DATA, "pdf");
        bridge.exportFile("ignored", "mail", "x.pdf", "application/pdf", DATA, "pdf");
        bridge.exportFile("ignored", "share", "x.txt", "text/plain", DATA, "pdf");
        assertEquals("EXPORT_FAILED", event("bad").getString("code"));
        bridge.exportFile("last", "whatsapp", "y.pdf", "application/pdf", DATA, "pdf");
        event("last");
        assertTrue(events().stream().noneMatch(event -> "ignored".equals(event.optString("id"))));
    }

    @Test
    public void exportProviderServesOnlyExportsReadOnly() throws Exception {
        start();
        bridge.exportFile("share", "share", "ore.pdf", "application/pdf", DATA, "pdf");
        event("share");
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = Uri.parse("content://it.pelnoren.app.exports/ore.pdf");
        // Type, display name and size come from the exported file, while write mode is refused.
        assertEquals("application/pdf", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("ore.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(PDF.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri, "w"));
        new File(activity.getCacheDir(), "secret.json").createNewFile();
        // secret.json exists in the cache, yet an encoded "../" path and "." are both refused, and
        // a name never exported queries to null.
        assertThrows(FileNotFoundException.class, () -> read(Uri.parse("content://it.pelnoren.app.exports/..%2Fsecret.json")));
        assertThrows(FileNotFoundException.class, () -> read(Uri.parse("content://it.pelnoren.app.exports/.")));
        assertNull(resolver.query(Uri.parse("content://it.pelnoren.app.exports/none.pdf"), null, null, null, null));
    }

    @Test
    public void updateProviderServesOnlyTheDownloadedApk() throws Exception {
        start();
        // Both files sit in the cache, but only official-update.apk is served, and only for
        // reading.
        Files.write(new File(activity.getCacheDir(), "official-update.apk").toPath(), PDF);
        Files.write(new File(activity.getCacheDir(), "other.apk").toPath(), PDF);
        Uri uri = Uri.parse("content://it.pelnoren.app.updates/official-update.apk");
        assertArrayEquals(PDF, read(uri));
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(uri));
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openOutputStream(uri, "w"));
        assertThrows(FileNotFoundException.class, () -> read(Uri.parse("content://it.pelnoren.app.updates/other.apk")));
    }

    @Test
    public void importBackupReadsThePickedFile() throws Exception {
        start();
        // Import opens ACTION_OPEN_DOCUMENT and replies with the picked file's text; a cancelled
        // picker replies with status cancelled.
        bridge.importBackup("import");
        Intent picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri source = Uri.parse("content://documents/backup.json");
        shadowOf(activity.getContentResolver()).registerInputStream(source,
            new ByteArrayInputStream("{\"version\":1}".getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(source));
        assertEquals("{\"version\":1}", event("import").getString("data"));
        bridge.importBackup("cancel");
        shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", event("cancel").getString("status"));
    }
}
