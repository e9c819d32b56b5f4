/*
 * Serves the downloaded update file to other apps through a content URI. Only the path
 * /terminal.apk resolves, always to terminal-update.apk in the app's private files directory, and
 * it is opened read-only. archive() is the one gate shared by openFile and query, getType answers
 * from the path alone, and all writes through the provider are refused.
 */
package com.vellebex.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the verified update (files/terminal-update.apk) to Android's installer, read-only, as
 * content://com.vellebex.reader.updates/terminal.apk.
 */
public final class UpdateProvider extends ContentProvider {
    private static final String TYPE = "application/vnd.android.package-archive";

    /**
     * Nothing to prepare, because the file is looked up again on each request.
     */
    @Override public boolean onCreate() { return true; }

    private File archive(Uri uri) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), "terminal-update.apk");
        // A wrong path and a missing file both become FileNotFoundException, so callers cannot
        // tell them apart.
        if (!"/terminal.apk".equals(uri.getPath()) || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode asked for is ignored; the descriptor is always read-only.
        return ParcelFileDescriptor.open(archive(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // Answers from the path even when the file is absent.
        return "/terminal.apk".equals(uri.getPath()) ? TYPE : null;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = archive(uri);
        } catch (FileNotFoundException missing) {
            // A missing archive gives a null cursor rather than an exception.
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Both columns come back whatever projection asks for, and the size is the file's length
        // at query time.
        cursor.addRow(new Object[] {"terminal.apk", file.length()});
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
