/*
 * Checks the "fm.database" page plugin from the page's side: before each test a page is started,
 * t.db is opened or created and a person table with name and age columns is made. The helpers
 * stack on each other. call builds a request and returns the whole answer, answer asserts status 1
 * and unwraps the data, db puts the open database's handle in front of the caller's pairs, and
 * query runs SQL and gives the rows as JSON text. Tests then compare the plugin's answers, or
 * files on disk, with what each call should leave behind.
 */
package com.garvalio.fm.plugins.database;

import com.garvalio.fm.plugins.PageAnswers;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telnotor.Page;

import static com.garvalio.fm.plugins.PageAnswers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class DatabaseApiTest {
    private Page page;
    private String db;

    @Before
    public void start() throws Exception {
        page = Page.start("http://localhost/index.html", true);
        // The data of this answer is the database handle; it is kept as text so db() can send it
        // back with every later call.
        db = answer("openOrCreateDatabase", "path", "t.db").toString();
        assertEquals(true, db("createTable", "table", "person", "fields", new JSONArray("[\"name\",\"age\"]")));
    }

    /**
     * The alternating name/value arguments become one JSON object. The whole answer is returned,
     * status included, so the refusal test can read a -1 status that answer() would reject.
     */
    private JSONObject call(String method, Object... args) throws Exception {
        return PageAnswers.call(page, "fm.database", method, json(args));
    }

    /** The data of the page's answer; fails unless the call succeeded. */
    private Object answer(String method, Object... args) throws Exception {
        JSONObject answer = call(method, args);
        // The answer's own text is the assertion message, so a failed call shows the plugin's
        // error data.
        assertEquals(answer.toString(), 1, answer.getInt("status"));
        return answer.get("data");
    }

    /** A call on the open database. */
    private Object db(String method, Object... args) throws Exception {
        // Two extra slots hold "db" and the handle ahead of the caller's pairs: db("close") sends
        // ["db", handle], and db("getCount", "table", "person") sends four values.
        Object[] all = new Object[args.length + 2];
        all[0] = "db";
        all[1] = db;
        System.arraycopy(args, 0, all, 2, args.length);
        return answer(method, all);
    }

    private String query(String sql, String... args) throws Exception {
        // Each row comes back as a JSON object keyed by column name, and toString lets whole
        // results be compared as text.
        return db("query", "sql", sql, "args", new JSONArray(args)).toString();
    }

    @Test
    public void openCloseDelete() throws Exception {
        // The relative path "t.db" from start() is expected under the activity's files directory.
        File file = new File(page.activity.getFilesDir(), "t.db");
        assertTrue(file.isFile());
        assertEquals(true, db("close"));
        assertEquals(true, answer("deleteDatabase", "path", "t.db"));
        assertFalse(file.exists());
    }

    @Test
    public void createAndDropTable() throws Exception {
        assertEquals("[\"name\",\"age\"]", db("getColumnNames", "table", "person"));
        assertEquals(true, db("dropTable", "table", "person"));
        // sqlite_master lists the schema's tables, so an empty result shows the drop took effect.
        assertEquals("[]", query("select name from sqlite_master where name=?", "person"));
    }

    @Test
    public void exec() throws Exception {
        assertEquals(true, db("exec", "sql", "insert into person(name, age) values('Ann', '30')"));
        assertEquals("[{\"name\":\"Ann\"}]", query("select name from person"));
    }

    @Test
    public void rows() throws Exception {
        // insert answers the new row's id, and multiInsert answers the ids in order: Ann 1, then
        // Bob 2 and Cy 3.
        assertEquals(1, db("insert", "table", "person", "data", new JSONObject("{\"name\":\"Ann\",\"age\":\"30\"}")));
        assertEquals("[2,3]", db("multiInsert", "table", "person",
            "data", new JSONArray("[{\"name\":\"Bob\",\"age\":\"41\"},{\"name\":\"Cy\"}]")).toString());
        // replace with id 1 overwrites Ann's whole row. The age it does not give reads back as an
        // empty string in the final query.
        assertEquals(1, db("replace", "table", "person", "data", new JSONObject("{\"id\":1,\"name\":\"Di\"}")));
        assertEquals(1, db("update", "table", "person", "data", new JSONObject("{\"age\":\"42\"}"),
            "where", "name=?", "args", new JSONArray("[\"Bob\"]")));
        assertEquals(1, db("delete", "table", "person", "where", "name=?", "args", new JSONArray("[\"Cy\"]")));
        // Three rows were inserted and Cy was deleted, which leaves Di and Bob.
        assertEquals(2, db("getCount", "table", "person"));
        assertEquals("[{\"name\":\"Di\",\"age\":\"\"},{\"name\":\"Bob\",\"age\":\"42\"}]",
            query("select name, age from person order by id"));
    }

    @Test
    public void queryWithArgs() throws Exception {
        db("multiInsert", "table", "person", "data", new JSONArray("[{\"name\":\"Bob\",\"age\":\"41\"},{\"name\":\"Cy\",\"age\":\"7\"}]"));
        // The id comes back as the string "2", like every other value in a query row.
        assertEquals("[{\"id\":\"2\",\"name\":\"Cy\",\"age\":\"7\"}]", query("select * from person where name=?", "Cy"));
    }

    @Test
    public void closedDatabaseIsRefused() throws Exception {
        db("close");
        // Every method is refused once the database is closed, close included. The table and sql
        // arguments cover what any of the three methods would need.
        for (String method : new String[]{"insert", "exec", "close"}) {
            JSONObject answer = call(method, "db", db, "table", "person", "sql", "delete from person");
            assertEquals(method, -1, answer.getInt("status"));
            assertEquals("db is null or db is not open", answer.get("data"));
        }
    }
}
