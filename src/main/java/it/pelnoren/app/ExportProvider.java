/*
 * Serves read-only files from the app cache's "exports" directory to other apps by URI. Every URI
 * is reduced to its last path segment and checked by resolve before use, so openFile and query
 * only reach regular files directly inside that directory. getType picks the MIME type from the
 * file suffix, query reports name and size, and insert, delete and update always throw.
 */
package it.pelnoren.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ExportProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * A path ending in ".pdf" gives application/pdf; any other path, or a null path, gives
     * application/json.
     */
    @Override public String getType(Uri uri) {
        String path = uri.getPath();
        return path != null && path.endsWith(".pdf") ? "application/pdf" : "application/json";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" or "rwt" fail before the file is
        // resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * A URI that resolve rejects yields a null cursor rather than an exception.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = resolve(uri);
            // A null projection defaults to display name and size; any other requested column gets
            // null in the single row.
            String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
                    : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException exception) { return null; }
    }
    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only the last segment counts, so "x/y/report.pdf" resolves to "report.pdf". A name of
        // "." passes this check, but its canonical path equals the directory itself, which lacks
        // the trailing separator and fails the prefix test below.
        if (name == null || !name.matches("[A-Za-z0-9._-]+") || name.contains("..")) throw new FileNotFoundException();
        File directory = new File(getContext().getCacheDir(), "exports");
        File file = new File(directory, name);
        try {
            // Only regular files directly inside the exports directory may be served.
            String base = directory.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base) || !file.isFile()) throw new FileNotFoundException();
        } catch (IOException exception) { throw new FileNotFoundException(); }
        return file;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
