package org.telnotor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for Android's media store (authority "media"), which Robolectric lacks: one table of images
 * (_id, _data, _display_name, mime_type, date_added) in an in-memory SQLite database, for every URI. Start and
 * the tests register it: Robolectric.setupContentProvider(Media.class, "media").
 */
public class Media extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // In memory: the contents go with the provider, so each setup starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT,"
            + " date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every URI reads the one images table; the projection may name only its five columns.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // The same directory type for every URI, single rows included.
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A failed insert gives -1, which is appended as the id.
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("images", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, selection, selectionArgs);
    }
}
