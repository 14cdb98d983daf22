/*
 * Serves a single cached update package to other apps by content URI. openFile and query both pass
 * the URI's last path segment to fileFor, which yields a file only for that one name and only when
 * it exists in the cache directory, so every other request fails. Insert, delete and update change
 * nothing.
 */
package com.zalvarex.notes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/* Lets another app (an APK installer, here) read one file out of our
   private cache by content:// URI. Anything but the one known update APK
   is refused. */
public class ApkProvider extends ContentProvider {
    static final String AUTHORITY = "com.zalvarex.notes.files";
    static File fileFor(Context context, String name) {
        // A null context, a null name or any other name returns null; the path is then built from
        // the fixed name, never from the segment.
        if (context == null || name == null || !name.equals("update.apk")) return null;
        File file = new File(context.getCacheDir(), "update.apk");
        // A missing file or a directory also yields null, so a package not yet downloaded is
        // refused like an unknown name.
        return file.isFile() ? file : null;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        File file = fileFor(getContext(), uri.getLastPathSegment());
        // The failure is reported as FileNotFoundException carrying the URI text.
        if (file == null) throw new java.io.FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /* display name and size, as OpenableColumns */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = fileFor(getContext(), uri.getLastPathSegment());
        // Anything not served gets a null cursor rather than an empty one.
        if (file == null) return null;
        MatrixCursor cursor = new MatrixCursor(new String[] {
            android.provider.OpenableColumns.DISPLAY_NAME,
            android.provider.OpenableColumns.SIZE,
        });
        // The display name is fixed whatever the cached name; the size is read from the file at
        // query time.
        cursor.addRow(new Object[] { "DaftariNotes.apk", file.length() });
        return cursor;
    }

    /**
     * The package-archive MIME type is returned for every URI, served or not.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
