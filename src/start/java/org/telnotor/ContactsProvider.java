package org.telnotor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in for the host's contacts provider (authority com.android.contacts) and the SIM's (icc), which
 * Robolectric lacks: an in-memory SQLite database with the URIs and columns that ContactApi uses. Each raw contact
 * is its own contact, named by its StructuredName row. Registered by Start and the tests:
 * Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts;icc").
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Stand-in for a SIM card in the phone: Robolectric's TelephonyManager has none. */
    @Implements(TelephonyManager.class)
    public static class SimCard extends ShadowTelephonyManager {
        /**
         * Always reports a SIM card present.
         */
        @Implementation
        protected boolean hasIccCard() {
            return true;
        }
    }

    @Override
    public boolean onCreate() {
        // In memory: the contents go with the provider, so each setup starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table raw_contacts (_id integer primary key autoincrement, contact_id integer)");
        // Sets each new raw contact's contact_id to its own _id, so every raw contact is a contact
        // of its own.
        db.execSQL("create trigger own_contact after insert on raw_contacts begin "
            + "update raw_contacts set contact_id = new._id where _id = new._id; end");
        db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype text, "
            + "data1 text, data2 text, data3 text, data4 text, data5 text, data15 blob)");
        // display_name is the data1 of the raw contact's name row, or null when it has none.
        db.execSQL("create view contacts as select contact_id as _id, (select data1 from data where raw_contact_id = "
            + "raw_contacts._id and mimetype = 'vnd.android.cursor.item/name') as display_name from raw_contacts");
        // Only phone rows, each with its contact's id and display name joined on.
        db.execSQL("create view phones as select data.*, contact_id, display_name from data join raw_contacts on "
            + "raw_contact_id = raw_contacts._id join contacts on contacts._id = contact_id "
            + "where mimetype = 'vnd.android.cursor.item/phone_v2'");
        // the SIM's columns in IccProvider's order: name, number first
        db.execSQL("create table adn (name text, number text, _id integer primary key autoincrement)");
        return true;
    }

    /** contacts, raw_contacts, data, data/phones and the SIM's adn: the last segment names the table or view. */
    private static String table(Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // "_id" lets an empty ContentValues still insert a row; a failed insert returns -1, which
        // is appended as the id.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), "_id", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }
}
