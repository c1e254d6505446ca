/*
 * Serves files from the app's files folder to other apps as read-only descriptors, always typed as
 * an APK. Only the file name of the Uri's last segment is kept, so a Uri can only reach a direct
 * child of that folder. Query, insert, update and delete are not supported and return null or 0.
 */
package com.zalnolia.emp.tool;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the package installer read an APK downloaded into the app's files folder (Utils.installAPP):
 * content://&lt;package&gt;.apk/&lt;name&gt; opens that folder's file &lt;name&gt; read-only. Declared in the
 * app's manifest, not exported; the install intent grants the installer read access.
 */
public class ApkProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Nothing to set up; returning true marks the provider as loaded.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// The same type for every Uri, matching the type installAPP puts on its intent.
		return "application/vnd.android.package-archive";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the name is kept, so a Uri cannot reach outside the files folder.
		File file = new File(getContext().getFilesDir(), new File(uri.getLastPathSegment()).getName());
		// The mode argument is not consulted, so even a write request gets a read-only descriptor.
		// A missing file raises FileNotFoundException to the caller.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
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
