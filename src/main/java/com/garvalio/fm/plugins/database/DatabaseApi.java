/*
 * Exposes SQLite databases to callers of the plugin, which refer to each open database by a string
 * key rather than by the object itself. openOrCreateDatabase opens a file and returns the key.
 * Every other public operation takes that key as "db", looks it up in the shared map and replies
 * through the PluginResponse. Each public method first asks for the storage permission, replies
 * with an error if it is refused, and otherwise does its database work inside async. onPageStarted
 * closes every database and forgets every key, so keys from an earlier page stop working.
 */
package com.garvalio.fm.plugins.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the open databases between requests and turns each request's JSON fields into
 * SQLiteDatabase calls.
 */
public final class DatabaseApi extends PluginBase {
    /**
     * Maps the decimal text of a database object's hashCode to that object. Entries are added by
     * openOrCreateDatabase, removed by close and deleteDatabase, and the whole map is cleared by
     * onPageStarted.
     */
    private HashMap<String, SQLiteDatabase> databases = new HashMap<>();

    /**
     * Returns the fixed identifier "fm.database".
     */
    @Override
    public String name() {
        return "fm.database";
    }

    /**
     * Runs when a new page starts loading. It closes every database and empties the map, so a key
     * handed out earlier now makes each operation answer "db is null or db is not open".
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        for (SQLiteDatabase db : databases.values()) {
            if (db != null && db.isOpen())
                db.close();
        }
        // Clearing after the loop, not while iterating values(), avoids modifying the map during
        // its own iteration.
        databases.clear();
    }

    /**
     * Opens the database file, or creates it, and replies with the key for it. The caller must
     * pass that key back as "db" in every later request.
     */
    @SuppressWarnings("unused")
    public void openOrCreateDatabase(final PluginRequest request, final PluginResponse response) {
        // The permission callback and the early return on refusal are the same in every public
        // method; only the body given to async differs.
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        // With no "path" the default is the external storage root directory
                        // itself; any relative value is resolved below.
                        String path = request.getString("path", Environment.getExternalStorageDirectory().getAbsolutePath());
                        // A path without a leading slash is taken as relative to the app's
                        // internal files directory, so "notes.db" becomes filesDir/notes.db.
                        // Absolute paths are used unchanged.
                        if (!path.startsWith("/")) {
                            path = new File(context.getFilesDir(), path).getAbsolutePath();
                        }
                        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(path, null);
                        // The key is String.valueOf(hashCode), so a hash of 123456 is stored as
                        // "123456". A later request finds it only when its "db" string equals that
                        // decimal text. Opening the same path twice gives two objects and two
                        // entries.
                        databases.put(String.valueOf(database.hashCode()), database);
                        // The reply carries the int hash, not the string key; the two agree only
                        // as decimal text.
                        response.onSuccess(database.hashCode());
                    }
                }, response);
            }
        });
    }

    /**
     * Closes one database and drops its key. A key that is unknown or already closed gets the
     * error reply, and the map is left untouched.
     */
    @SuppressWarnings("unused")
    public void close(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            db.close();
                            databases.remove(dbKey);
                            response.onSuccess(true);
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Closes and forgets the database under "db", if there is one, then deletes the file at
     * "path". The two fields are read independently, so the key and the path need not refer to the
     * same file.
     */
    @SuppressWarnings("unused")
    public void deleteDatabase(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        // remove runs before the open check, so the key is dropped even when the
                        // database was already closed.
                        SQLiteDatabase db = databases.remove(dbKey);
                        if (db != null && db.isOpen()) {
                            db.close();
                        }
                        // Uses the same default and relative-path rule as openOrCreateDatabase, so
                        // the same "path" value names the same file in both calls.
                        String path = request.getString("path", Environment.getExternalStorageDirectory().getAbsolutePath());
                        if (!path.startsWith("/")) {
                            path = new File(context.getFilesDir(), path).getAbsolutePath();
                        }
                        // Replies with File.delete's result, which is false when nothing was
                        // deleted, for example when no file exists at that path.
                        response.onSuccess(new File(path).delete());
                    }
                }, response);
            }
        });
    }

    /**
     * Creates a table if it does not exist, with an autoincrement integer "id" primary key and one
     * text column per entry in "fields". Each text column defaults to the empty string.
     */
    @SuppressWarnings("unused")
    public void createTable(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String table = request.getString("table", "");
                            JSONArray keys = request.getJSONArray("fields", new JSONArray());
                            // The builder always ends with ",'" so that the next field name can
                            // follow. For table "t" and fields ["name"," age ","id"] it grows to
                            // "create table if not exists 't'(id integer primary key
                            // autoincrement,'name' text default '','age' text default '','".
                            StringBuilder sql = new StringBuilder("create table if not exists '" +
                                    table + "'(id integer primary key autoincrement,'");
                            for (int i = 0, length = keys.length(); i < length; i++) {
                                String key = keys.getString(i).trim();
                                // Names are compared after trimming, so "id" and " id " are both
                                // skipped because the table already declares its own id column.
                                if (!key.equals("id")) {
                                    sql.append(key).append("' text default '','");
                                }
                            }
                            // Cutting the last two characters removes the trailing ",'" before
                            // ");" is added. The example above ends in "'age' text default '');".
                            // With no fields the result is "...autoincrement);", a table with only
                            // id.
                            sql = new StringBuilder(sql.substring(0, sql.length() - 2) + ");");
                            db.execSQL(sql.toString());
                            response.onSuccess(true);
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Drops the table named by "table". There is no "if exists", so a missing table makes execSQL
     * throw, the exception leaves run, and no success reply is sent.
     */
    @SuppressWarnings("unused")
    public void dropTable(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String table = request.getString("table", "");
                            db.execSQL("drop table '" + table + "'");
                            response.onSuccess(true);
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Runs one SQL statement that returns no rows and replies true when execSQL returns.
     */
    @SuppressWarnings("unused")
    public void exec(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        // "sql" is read before the open check but is only used when the database
                        // is open.
                        String sql = request.getString("sql", "");
                        if (db != null && db.isOpen()) {
                            db.execSQL(sql);
                            response.onSuccess(true);
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Inserts one row built from the "data" object and replies with the row ID that insert
     * returns, which is -1 when the insert fails.
     */
    @SuppressWarnings("unused")
    public void insert(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String table = request.getString("table", "");
                            JSONObject data = request.getJSONObject("data", new JSONObject());
                            ContentValues value = new ContentValues();
                            Iterator<String> keys = data.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Every value is stored as text from getString, whatever its JSON
                                // type, so a number 5 is stored as "5".
                                value.put(key, data.getString(key));
                            }
                            response.onSuccess(db.insert(table, null, value));
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Inserts every object in the "data" array inside one transaction and replies with an array of
     * row IDs in input order.
     */
    private void multiInsert(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String table = request.getString("table", "");
                            JSONArray data = request.getJSONArray("data", new JSONArray());
                            JSONArray array = new JSONArray();
                            // Columns come from the table itself, without "id". Each row therefore
                            // supplies every other column, data keys that are not columns are
                            // ignored, and the id is always assigned by the database.
                            JSONArray keys = getColumns(table, db);
                            db.beginTransaction();
                            for (int i = 0, length = data.length(); i < length; i++) {
                                JSONObject object = data.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                for (int j = 0, kLength = keys.length(); j < kLength; j++) {
                                    String key = keys.getString(j);
                                    if (object.has(key)) {
                                        value.put(key, object.getString(key));
                                    } else
                                        value.put(key, "");
                                }
                                // Each entry holds that row's insert result, or -1 if the insert
                                // failed.
                                array.put(i, db.insert(table, null, value));
                            }
                            // Marking the transaction successful before endTransaction is what
                            // makes endTransaction commit the rows instead of rolling them back.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            response.onSuccess(array);
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Builds values as insert does but calls replace, so a row that conflicts on a unique column
     * such as id is replaced rather than rejected. Replies with the resulting row ID, or -1 on
     * failure.
     */
    @SuppressWarnings("unused")
    public void replace(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String table = request.getString("table", "");
                            JSONObject data = request.getJSONObject("data", new JSONObject());
                            ContentValues value = new ContentValues();
                            Iterator<String> keys = data.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                value.put(key, data.getString(key));
                            }
                            response.onSuccess(db.replace(table, null, value));
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Replies with the table's column names except "id", as the text of a JSON array such as
     * ["name","age"].
     */
    @SuppressWarnings("unused")
    public void getColumnNames(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String table = request.getString("table", "");
                            response.onSuccess(getColumns(table, db).toString());
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Runs a SELECT with optional "?" bindings from "args" and replies with the rows as a JSON
     * array of objects.
     */
    @SuppressWarnings("unused")
    public void query(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String sql = request.getString("sql", "");
                            // null rather than an empty array means nothing is bound when "args"
                            // is absent.
                            String[] args = null;
                            if (request.has("args")) {
                                args = getArray(request.getJSONArray("args", new JSONArray()));
                            }
                            Cursor cursor = db.rawQuery(sql, args);
                            // dealCursor reads every row and closes the cursor.
                            response.onSuccess(dealCursor(cursor));
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Deletes matching rows and replies with the count that delete returns.
     */
    @SuppressWarnings("unused")
    public void delete(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String table = request.getString("table", "");
                            String where = null;
                            String[] args = null;
                            // "args" is read only when "where" is present, so bindings sent
                            // without a clause are ignored. A null clause deletes every row.
                            if (request.has("where")) {
                                where = request.getString("where", "");
                                if (request.has("args")) {
                                    args = getArray(request.getJSONArray("args", new JSONArray()));
                                }
                            }
                            response.onSuccess(db.delete(table, where, args));
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Counts rows by running "select *" and reading the cursor's row count, then closing the
     * cursor before replying.
     */
    @SuppressWarnings("unused")
    public void getCount(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String table = request.getString("table", "");
                            Cursor cursor = db.rawQuery("select * from '" + table + "'", null);
                            int count = cursor.getCount();
                            cursor.close();
                            response.onSuccess(count);
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Sets the columns named in "data" on matching rows and replies with the number of rows
     * updated.
     */
    @SuppressWarnings("unused")
    public void update(final PluginRequest request, final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    public void run() throws Throwable {
                        String dbKey = request.getString("db", "");
                        SQLiteDatabase db = databases.get(dbKey);
                        if (db != null && db.isOpen()) {
                            String table = request.getString("table", "");
                            JSONObject data = request.getJSONObject("data", new JSONObject());
                            ContentValues value = new ContentValues();
                            Iterator<String> keys = data.keys();
                            // Values are text from getString, as in insert.
                            while (keys.hasNext()) {
                                String key = keys.next();
                                value.put(key, data.getString(key));
                            }
                            String where = null;
                            String[] args = null;
                            // The same where and args rule as delete applies, so a request with no
                            // "where" updates every row of the table.
                            if (request.has("where")) {
                                where = request.getString("where", "");
                                if (request.has("args")) {
                                    args = getArray(request.getJSONArray("args", new JSONArray()));
                                }
                            }
                            response.onSuccess(db.update(table, value, where, args));
                        } else
                            response.onError("db is null or db is not open");
                    }
                }, response);
            }
        });
    }

    /**
     * Reads column names from the metadata of a "select *" cursor without moving it, so an empty
     * table still yields its columns. It returns an empty array for a null or closed database.
     */
    private JSONArray getColumns(String table, SQLiteDatabase db) {
        JSONArray jsonArray = new JSONArray();
        if (db == null || !db.isOpen())
            return jsonArray;
        Cursor cursor = db.rawQuery("select * from " + table, null);
        if (cursor != null) {
            String[] keys = cursor.getColumnNames();
            cursor.close();
            for (String key : keys) {
                // Only the exact, case-sensitive name "id" is left out, so a column named "ID" is
                // kept.
                if (key.compareTo("id") != 0) {
                    jsonArray.put(key);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Turns a JSON array into strings for SQL bindings; each element goes through toString, so 5
     * becomes "5" and a JSON null becomes "null".
     */
    private String[] getArray(JSONArray jsonArray) throws Throwable {
        String[] array = new String[jsonArray.length()];
        for (int i = 0; i < array.length; ++i)
            array[i] = jsonArray.get(i).toString();
        return array;
    }

    /**
     * Converts every row of the cursor into a JSON object keyed by column name and closes the
     * cursor. A null cursor gives an empty array.
     */
    private JSONArray dealCursor(Cursor cursor) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Every column is read with getString, so numbers come back as text. A SQL
                        // NULL gives a Java null, and putting null removes the key, so that column
                        // is missing from the row object. When two columns share a name, the later
                        // one wins.
                        jsonObject.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    jsonArray.put(jsonObject);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                cursor.close();
                throw e;
            }
            cursor.close();
        }
        return jsonArray;
    }
}
