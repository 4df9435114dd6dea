/*
 * Checks the "fm.file" page plugin against a real folder tree: before each test, t/a/b/note.txt
 * under the activity's files directory holds "hello". Most calls go through PageAnswers.call, and
 * file() asserts status 1 and returns the data. Failure tests read the answer themselves. Some
 * tests send raw requests with a named callback through page.runNative instead. They check a
 * permission refusal, and that a job with a missing source answers exactly once. Other tests cover
 * zip entries that would land outside the target, non-ASCII names, archives left open, and text
 * read in chunks.
 */
package com.garvalio.fm.plugins.file;

import android.content.pm.PackageManager;
import android.os.Environment;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telnotor.Page;

import static com.garvalio.fm.plugins.PageAnswers.answer;
import static com.garvalio.fm.plugins.PageAnswers.call;
import static com.garvalio.fm.plugins.PageAnswers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class FileApiTest {
    private Page page;
    private File dir;

    @Before
    public void start() throws Exception {
        page = Page.start("http://localhost/index.html", true);
        // Every path handed to the plugin is absolute, built under this per-test folder by path().
        dir = new File(page.activity.getFilesDir(), "t");
        assertTrue(new File(dir, "a/b").mkdirs());
        write(new File(dir, "a/b/note.txt"), "hello");
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String path(String name) {
        return new File(dir, name).getPath();
    }

    /** The data of the page's answer; fails unless the call succeeded. */
    private Object file(String method, Object... args) throws Exception {
        // A call with no arguments sends null instead of an empty object, as the getters in dirs()
        // take none.
        JSONObject answer = call(page, "fm.file", method, 0 == args.length ? null : json(args));
        assertEquals(answer.toString(), 1, answer.getInt("status"));
        return answer.get("data");
    }

    @Test
    public void dirs() throws Exception {
        assertEquals("org.telnotor", file("getPackageName"));
        assertEquals(page.activity.getFilesDir().getAbsolutePath(), file("getFilesDir"));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), file("getStorageDir"));
    }

    @Test
    public void existsIsFileIsDirectory() throws Exception {
        assertEquals(true, file("exists", "path", path("a/b/note.txt")));
        assertEquals(false, file("exists", "path", path("none")));
        assertEquals(true, file("isFile", "path", path("a/b/note.txt")));
        assertEquals(false, file("isFile", "path", path("a")));
        assertEquals(true, file("isDirectory", "path", path("a")));
        assertEquals(false, file("isDirectory", "path", path("a/b/note.txt")));
    }

    @Test
    public void createDeleteMkdirsRmdirs() throws Exception {
        assertEquals(true, file("mkdirs", "path", path("m/n")));
        assertEquals(true, file("create", "path", path("m/n/f")));
        assertTrue(new File(dir, "m/n/f").isFile());
        assertEquals(true, file("delete", "path", path("m/n/f")));
        assertFalse(new File(dir, "m/n/f").exists());
        // rmdirs removes a folder that is not empty: a still holds b/note.txt.
        assertEquals(true, file("rmdirs", "path", path("a")));
        assertFalse(new File(dir, "a").exists());
    }

    @Test
    public void writeThenRead() throws Exception {
        // Quotes, a newline, a backslash and CJK characters check that the text survives JSON
        // escaping in both directions.
        String text = "it's \"quoted\"\nand back\\slash 中文";
        assertEquals(true, file("write", "path", path("new/w.txt"), "data", text));
        assertEquals(text, file("read", "path", path("new/w.txt")));
    }

    @Test
    public void base64EncodeAndDecode() throws Exception {
        // base64Encode reads the file's bytes, and base64Decode answers the decoded text, so the
        // pair round-trips the five-byte note.
        assertEquals("aGVsbG8=", file("base64Encode", "path", path("a/b/note.txt")));
        assertEquals("hello", file("base64Decode", "base64", "aGVsbG8="));
    }

    @Test
    public void zipAndUnZip() throws Exception {
        assertEquals(true, file("zip", "from", path("a"), "to", path("a.zip")));
        assertEquals(true, file("unZip", "from", path("a.zip"), "to", path("out")));
        // The archive keeps the top folder's name, so unpacking into out gives out/a/b/note.txt.
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "out/a/b/note.txt").toPath())));
    }

    @Test
    public void copyAndMove() throws Exception {
        // A target ending in "/" is taken as a folder, so the copy keeps the source's name and
        // lands as c/note.txt.
        assertEquals(true, file("copy", "from", path("a/b/note.txt"), "to", path("c") + "/"));
        assertTrue(new File(dir, "c/note.txt").isFile());
        assertEquals(true, file("move", "from", path("c/note.txt"), "to", path("d/moved.txt")));
        assertFalse(new File(dir, "c/note.txt").exists());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "d/moved.txt").toPath())));
    }

    @Test
    public void listAndInfo() throws Exception {
        // list gives each subfolder's path with a trailing "/". The JSON escape "\/" is undone
        // before the comparison.
        assertEquals("[\"" + path("a/b") + "/\"]", file("list", "path", path("a")).toString().replace("\\/", "/"));
        JSONObject info = (JSONObject) file("info", "path", path("a/b/note.txt"));
        assertEquals("note.txt", info.getString("name"));
        // length counts bytes: "hello" is 5.
        assertEquals(5, info.getInt("length"));
        assertTrue(info.getBoolean("isFile"));
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        JSONObject answer = call(page, "fm.file", "read", json("path", path("none")));
        assertEquals(-1, answer.getInt("status"));
        assertEquals("file not found", answer.get("data"));
    }

    @Test
    public void refusedPermissionIsDenied() throws Exception {
        // With storage refused, the read cannot go ahead until a permission result arrives through
        // the life fragment.
        shadowOf(page.activity.getApplication()).denyPermissions(Permission.STORAGE);
        page.runNative("{\"class\":\"fm.file\",\"method\":\"read\",\"args\":" + json("path", path("a/b/note.txt"))
            + ",\"callback\":\"jsCallback_90\"}");
        // The test feeds the fragment a denial for READ_EXTERNAL_STORAGE under request code 0x11,
        // since no system dialog runs here.
        page.activity.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG).onRequestPermissionsResult(
            0x11, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        // settle runs the queued work, so the callback script reaches the page before answer()
        // looks for it.
        page.settle();
        JSONObject answer = answer(page, "jsCallback_90");
        assertEquals(-1, answer.getInt("status"));
        assertEquals("permission denied", answer.get("data"));
    }

    @Test
    public void unZipSkipsEntriesOutsideTheTarget() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "evil.zip")))) {
            // "../escaped.txt" would resolve to dir itself, beside "to". The call must still
            // succeed, unpack the ordinary entry, and leave the escaping one out.
            for (String name : new String[]{"../escaped.txt", "in/kept.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        assertEquals(true, file("unZip", "from", path("evil.zip"), "to", path("to")));
        assertTrue(new File(dir, "to/in/kept.txt").isFile());
        assertFalse(new File(dir, "escaped.txt").exists());
    }

    @Test
    public void unZipClosesTheArchive() throws Exception {
        assertEquals(true, file("zip", "from", path("a"), "to", path("a.zip")));
        assertEquals(true, file("unZip", "from", path("a.zip"), "to", path("out")));
        String zip = new File(dir, "a.zip").getCanonicalPath();
        // /proc/self/fd holds one link per open descriptor of this process. No link resolving to
        // the archive means unZip closed it.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(zip.equals(fd.getCanonicalPath()));
        }
    }

    @Test
    public void missingSourceIsAnsweredOnce() throws Exception {
        // The same callback name is reused for each method, so the count only covers the scripts
        // drained after that method's request.
        for (String method : new String[]{"zip", "unZip", "move", "copy"}) {
            page.runNative("{\"class\":\"fm.file\",\"method\":\"" + method + "\",\"args\":"
                + json("from", path("none"), "to", path("x")) + ",\"callback\":\"jsCallback_91\"}");
            int answers = 0;
            for (String script : page.drain()) {
                answers += script.contains("jsCallback_91") ? 1 : 0;
            }
            assertEquals(method, 1, answers);
        }
    }

    @Test
    public void unZipKeepsNonAsciiNames() throws Exception {
        // No closeEntry here: closing the stream at the end of the try finishes the open entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "cn.zip")))) {
            zip.putNextEntry(new ZipEntry("文件/笔记.txt"));
            zip.write("hello".getBytes());
        }
        // The target folder's own name is non-ASCII as well as the entry's names.
        assertEquals(true, file("unZip", "from", path("cn.zip"), "to", path("出")));
        assertTrue(new File(dir, "出/文件/笔记.txt").isFile());
    }

    @Test
    public void zipKeepsNonLatinNames() throws Exception {
        write(new File(dir, "a/b/笔记.txt"), "hi");
        assertEquals(true, file("zip", "from", path("a"), "to", path("a.zip")));
        // ZipFile reads entry names as UTF-8 by default, so finding the entry shows zip stored the
        // name in UTF-8.
        try (ZipFile zip = new ZipFile(new File(dir, "a.zip"))) {
            assertNotNull(zip.getEntry("a/b/笔记.txt"));
        }
    }

    @Test
    public void readKeepsCharactersAcrossChunks() throws Exception {
        // 3000 copies of a character that takes three bytes in UTF-8 make a 9000-byte file.
        // Reading it in byte chunks would split characters at the boundaries unless decoding
        // carries partial bytes over.
        String text = new String(new char[3000]).replace("\0", "中");
        write(new File(dir, "big.txt"), text);
        assertEquals(text, file("read", "path", path("big.txt")));
    }
}
