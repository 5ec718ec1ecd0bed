package com.tm.util.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the export files written to getCacheDir() as content://AUTHORITY/name, read only,
 * so that the share intent of Utils2.shareExport can hand them to another app.
 */
public class CachedFileProvider extends ContentProvider {

    // Must match android:authorities of this provider in the manifest.
    private static final String AUTHORITY = "com.evnedex.tmplus.cachedfileprovider";

    public static String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Only plain names directly inside the cache directory are served.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), new File(name).getName()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
