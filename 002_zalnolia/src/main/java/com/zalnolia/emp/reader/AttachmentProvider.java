/*
 * Lets a viewer app open a file the app chose to share. getUri puts the file's absolute path into
 * the path of a content URI, and openFile, getType and query map that path straight back to the
 * file. Files are opened read-only whatever mode is asked for, and insert, delete and update do
 * nothing. The type given to the viewer comes from the same extension lookup AttachmentBrowser
 * uses.
 */
package com.zalnolia.emp.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a local file read-only to the viewer app AttachmentBrowser starts (a file:// address may
 * not leave the app). Declared in the manifest not exported, with grantUriPermissions and the
 * authority "<package>.attachments": only an app granted a URI by the viewing intent can read it.
 */
public class AttachmentProvider extends ContentProvider {

    /**
     * content://<package>.attachments/<absolute path of file>
     */
    public static Uri getUri(Context context, File file) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".attachments")
                .path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; every call works from the URI alone.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so a write request still gets a read-only descriptor. A
        // missing file throws FileNotFoundException back to the viewer.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The last segment is the file name, so the type matches the one the viewing intent
        // declared.
        return AttachmentBrowser.getMimeType(uri.getLastPathSegment());
    }

    /**
     * The name and size viewers ask for (OpenableColumns).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // getPath returns the decoded path, which is the file's absolute path again.
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The projection is ignored and both columns are always returned. For a missing file,
        // length gives 0.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
