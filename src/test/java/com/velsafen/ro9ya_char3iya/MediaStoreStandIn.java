/*
 * Holds every inserted row in a list and derives row ids from list positions. A test can read back
 * what the app wrote to the media store, and the app gets usable content URIs back.
 */
package com.velsafen.ro9ya_char3iya;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's media store, which Robolectric lacks: it keeps the rows added to it. */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Index k holds the row whose id is k + 1.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // Ids start at 1: the first insert returns the given URI with 1 appended, the second with
        // 2.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        // Maps an id back to its row, so id 1 reads rows.get(0). An id with no row throws
        // IndexOutOfBoundsException.
        return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No rows are ever returned, so callers receive null.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
