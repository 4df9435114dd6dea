package com.garvalio.fm.plugins.contact;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Data;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.plugins.PageAnswers;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telnotor.ContactsProvider;
import org.telnotor.Page;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Recorder.class, ContactsProvider.SimCard.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactApiTest {
    private Page page;
    // Counts callbacks within one test; JUnit builds a new instance for each test, so numbering
    // starts again at jsCallback_1.
    private int calls;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts;icc");
    }

    // Builds the bridge message and leaves out the "args" key when args is null (as for get); it
    // returns the callback without waiting, for tests that must act before the answer comes.
    private String send(String method, String args) {
        String callback = "jsCallback_" + (++calls);
        page.runNative("{\"class\":\"fm.contact\",\"method\":\"" + method + "\","
            + (null == args ? "" : "\"args\":" + args + ",") + "\"callback\":\"" + callback + "\"}");
        return callback;
    }

    /** Waits for the page's answer to the callback and gives its JSON. */
    private JSONObject answer(String callback) throws Exception {
        return PageAnswers.await(page, callback);
    }

    private String run(String method, String args) throws Exception {
        return answer(send(method, args)).toString();
    }

    /** The contacts' data rows of a kind, as "name|data1|data2|…" lines, in the order they were written. */
    private String rows(String mimetype, String... columns) {
        StringBuilder result = new StringBuilder();
        try (Cursor cursor = page.activity.getContentResolver().query(Data.CONTENT_URI, null,
            Data.MIMETYPE + " = ?", new String[]{mimetype}, Data._ID)) {
            while (cursor.moveToNext()) {
                try (Cursor name = page.activity.getContentResolver().query(Data.CONTENT_URI, null,
                    "raw_contact_id = ? and mimetype = 'vnd.android.cursor.item/name'",
                    new String[]{cursor.getString(cursor.getColumnIndex("raw_contact_id"))}, null)) {
                    // With no name row the text "null" is appended, and a null column reads as
                    // "null" too, e.g. "Ada Lovelace|5550101|null".
                    result.append(name.moveToNext() ? name.getString(name.getColumnIndex("data1")) : null);
                }
                for (String column : columns) {
                    result.append('|').append(cursor.getString(cursor.getColumnIndex(column)));
                }
                result.append('\n');
            }
        }
        return result.toString();
    }

    @Test
    public void addThenGetGivesPhoneContactsThenSim() throws Exception {
        page = Page.start("http://localhost/", true);
        // Inserted straight into the SIM table, so get must list it after both phone contacts.
        ContentValues sim = new ContentValues();
        sim.put("name", "Sim Card");
        sim.put("number", "5550999");
        page.activity.getContentResolver().insert(Uri.parse("content://icc/adn"), sim);
        assertEquals("{\"status\":1,\"data\":true}",
            run("add", "{\"name\":\"Ada Lovelace\",\"phoneNum\":\"5550101\",\"email\":\"ada@example.org\"}"));
        run("add", "{\"name\":\"Alan Turing\",\"phoneNum\":\"5550202\"}");
        // Only Ada's add carried an email, so exactly one email row exists.
        assertEquals("Ada Lovelace|ada@example.org\n", rows("vnd.android.cursor.item/email_v2", "data1"));
        assertEquals("{\"status\":1,\"data\":[{\"name\":\"Ada Lovelace\",\"phoneNum\":\"5550101\"},"
            + "{\"name\":\"Alan Turing\",\"phoneNum\":\"5550202\"},{\"name\":\"Sim Card\",\"phoneNum\":\"5550999\"}]}",
            run("get", null));
    }

    @Test
    public void appendUpdatesTheContactOrAddsTheName() throws Exception {
        page = Page.start("http://localhost/", true);
        run("add", "{\"name\":\"Ada Lovelace\",\"phoneNum\":\"5550101\"}");
        String head = new File(page.activity.getCacheDir(), "head.png").getPath();
        try (FileOutputStream out = new FileOutputStream(head)) {
            // An 8 by 6 PNG in the cache directory serves as the head image that append stores as
            // the contact's photo.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("{\"status\":1,\"data\":true}", run("append", "{\"name\":\"Ada Lovelace\",\"head\":\"" + head
            + "\",\"company\":{\"name\":\"Engines\",\"department\":\"Notes\",\"job\":\"Programmer\"},"
            + "\"phones\":{\"mobile\":\"5550303\",\"workPhone\":\"5550404\"},\"emails\":{\"work\":\"ada@work.org\"}}"));
        // the same kinds again: updated in place
        run("append", "{\"name\":\"Ada Lovelace\",\"phones\":{\"mobile\":\"5550505\"},\"emails\":{\"work\":\"a@w.org\"}}");
        run("append", "{\"name\":\"Grace Hopper\",\"phones\":{\"other\":\"5550606\"},\"emails\":{\"home\":\"g@h.org\"}}");
        // data2 is the Phone type: the first add set none (null), mobile (2) 5550303 was updated
        // in place to 5550505, work (3) was added, and Grace got a new name row with other (7).
        assertEquals("Ada Lovelace|5550101|null\nAda Lovelace|5550505|2\nAda Lovelace|5550404|3\nGrace Hopper|5550606|7\n",
            rows("vnd.android.cursor.item/phone_v2", "data1", "data2"));
        assertEquals("Ada Lovelace|a@w.org|2\nGrace Hopper|g@h.org|1\n",
            rows("vnd.android.cursor.item/email_v2", "data1", "data2"));
        // Columns are company (data1), job (data4), department (data5) and type work (1).
        assertEquals("Ada Lovelace|Engines|Programmer|Notes|1\n",
            rows("vnd.android.cursor.item/organization", "data1", "data4", "data5", "data2"));
        try (Cursor photo = page.activity.getContentResolver().query(Data.CONTENT_URI, null,
            "mimetype = 'vnd.android.cursor.item/photo'", null, null)) {
            photo.moveToNext();
            // The stored data15 blob must decode back to the 8 by 6 size.
            byte[] jpeg = photo.getBlob(photo.getColumnIndex("data15"));
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals("8x6", bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    @Test
    public void queryMatchesPartOfANameOrNumber() throws Exception {
        page = Page.start("http://localhost/", true);
        run("add", "{\"name\":\"Ada Lovelace\",\"phoneNum\":\"5550101\"}");
        run("add", "{\"name\":\"Alan Turing\",\"phoneNum\":\"5550202\"}");
        // "love" matches "Lovelace" despite the case, "0202" matches the middle of a number, and
        // no match gives an empty array.
        assertEquals("{\"status\":1,\"data\":[{\"name\":\"Ada Lovelace\",\"phoneNum\":\"5550101\"}]}",
            run("query", "{\"key\":\"love\"}"));
        assertEquals("{\"status\":1,\"data\":[{\"name\":\"Alan Turing\",\"phoneNum\":\"5550202\"}]}",
            run("query", "{\"key\":\"0202\"}"));
        assertEquals("{\"status\":1,\"data\":[]}", run("query", "{\"key\":\"Hopper\"}"));
    }

    @Test
    public void appendWithoutNameAnswersError() throws Exception {
        page = Page.start("http://localhost/", true);
        assertEquals("{\"status\":-1,\"data\":\"args not contains name field\"}",
            run("append", "{\"phones\":{\"mobile\":\"5550303\"}}"));
        // No phone row was written, so rows returns the empty string.
        assertEquals("", rows("vnd.android.cursor.item/phone_v2", "data1"));
    }

    @Test
    public void refusedPermissionAnswersPermissionDenied() throws Exception {
        page = Page.start("http://localhost/", false);
        String callback = send("add", "{\"name\":\"Ada Lovelace\",\"phoneNum\":\"5550101\"}");
        ((Model.LifeFragment) page.activity.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG))
            .onRequestPermissionsResult(19, new String[]{}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("{\"status\":-1,\"data\":\"permission denied\"}", answer(callback).toString());
        // No name row exists afterwards, so the refused add wrote no contact.
        assertEquals("", rows("vnd.android.cursor.item/name"));
    }
}
