/*
 * Tests the fm.network bridge end to end. Each test sends a single-quoted message through
 * page.runNative, lets the page settle, and drains the JavaScript the page emitted. That output is
 * read through js, so expected strings use single quotes, and it is compared with what LocalServer
 * recorded in seen and ranges. setUp gives every test a fresh server and page and drains the
 * startup output, so a later drain holds only that test's answers. In the answers checked here,
 * status 1 is success, 2 is progress and -1 is an error.
 */
package com.garvalio.fm.plugins.network;

import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telnotor.Page;

import static com.garvalio.fm.plugins.network.LocalServer.js;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class NetWorkApiTest {
    private LocalServer server;
    private Page page;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        page = Page.start("http://localhost/index.html", true);
        page.drain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Wraps args in a request message on the given callback and waits 800 ms for the reply. It
     * returns the drained output, unescaped by js.
     */
    private String request(String callback, String args) {
        page.runNative("{'class':'fm.network','method':'request','args':{" + args + "},'callback':'" + callback + "'}");
        page.settle(800);
        return js(page.drain());
    }

    @Test
    public void requestSendsMethodHeaderAndData() {
        String[] methods = {"get", "post", "put", "delete"};
        for (int i = 0; i < methods.length; ++i) {
            // Because i % 3 == 0, only get (i=0) and delete (i=3) send no data. Their server
            // record then ends in a bare space, for example "GET /echo/0 t0 ".
            String data = i % 3 == 0 ? "" : ",'data':{'a':" + i + "}";
            String answer = request("jsCallback_" + i, "'url':'" + server.url("/echo/" + i) + "','method':'"
                + methods[i] + "','header':{'X-Token':'t" + i + "'}" + data);
            String method = methods[i].toUpperCase();
            // The echo reply "METHOD uri" comes back as the data string, so a plain contains check
            // on that prefix is enough.
            assertTrue(answer, answer.contains("('{'status':1,'data':'" + method + " /echo/" + i));
            // seen is in arrival order, so seen.get(i) works only because each request settles
            // before the next one starts. For post, i=1 expects "POST /echo/1 t1 {"a":1}", which
            // shows that data is sent as a JSON body.
            assertEquals(method + " /echo/" + i + " t" + i + (data.isEmpty() ? " " : " {\"a\":" + i + "}"),
                server.seen.get(i));
        }
    }

    @Test
    public void uploadSendsTheFile() throws Exception {
        File file = new File(page.activity.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "hello upload".getBytes("UTF-8"));
        String answer = request("jsCallback_1", "'url':'" + server.url("/echo/up") + "','method':'upload','path':'"
            + file + "','fileField':'doc'");
        assertTrue(answer, answer.contains("'status':1,'data':'POST /echo/up"));
        String body = server.seen.get(0);
        // The recorded body is a multipart form: fileField names the part "doc", the file name
        // comes from path, and the file's text follows.
        assertTrue(body, body.contains("name=\"doc\"; filename=\"note.txt\"") && body.contains("hello upload"));
    }

    @Test
    public void downloadReportsProgressAndSavesTheFile() throws Exception {
        File file = new File(page.activity.getFilesDir(), "got.bin");
        String answer = request("jsCallback_1", "'url':'" + server.url("/file/30000") + "','method':'download','path':'"
            + file + "'");
        // Progress answers carry the server's length, 30000, as total.
        assertTrue(answer, answer.contains("'status':2,'data':{'total':30000,'current':"));
        assertTrue(answer, answer.contains("'status':1,'data':'" + file + "'"));
        // LocalServer.bytes rebuilds the served i % 256 pattern, so the saved file must match it
        // byte for byte.
        assertArrayEquals(LocalServer.bytes(30000), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void savedCookieIsReadAndSentWithTheNextRequest() {
        String url = server.url("/echo/page");
        page.runNative("{'class':'fm.network','method':'saveCookie','args':{'url':'" + url + "','token':'abc'}}");
        // getCookie answers synchronously, as the return value of runNative, with the saved pairs
        // as JSON.
        assertEquals("{\"token\":\"abc\"}",
            page.runNative("{'class':'fm.network','method':'getCookie','args':{'url':'" + url + "'}}"));
        request("jsCallback_1", "'url':'" + url + "'");
        // The saved token is added to the URL as the query token=abc. No X-Token header was sent,
        // so that field prints as null, and the empty body leaves the trailing space.
        assertEquals("GET /echo/page?token=abc null ", server.seen.get(0));
    }

    @Test
    public void encodeEncodesTheUrl() {
        // Form-style encoding: the space becomes +, and 中 becomes its three UTF-8 bytes.
        assertEquals("http%3A%2F%2Fa%2Fb%3Fq%3D1+2%26r%3D%E4%B8%AD",
            page.runNative("{'class':'fm.network','method':'encode','args':{'url':'http://a/b?q=1 2&r=中'}}"));
    }

    @Test
    public void cancelRequestStopsTheDownload() throws Exception {
        File file = new File(page.activity.getFilesDir(), "half.bin");
        // ?stall makes the server send the first 15000 bytes and then wait on its gate.
        String answer = request("jsCallback_1", "'url':'" + server.url("/file/30000?stall") + "','method':'download',"
            + "'path':'" + file + "'");
        assertTrue(answer, answer.contains("'status':2"));
        page.runNative("{'class':'fm.network','method':'cancelRequest','args':{'key':'jsCallback_1'}}");
        // The gate opens only after the cancel, so the rest of the file would still arrive if the
        // download kept running.
        server.gate.countDown();
        page.settle(1000);
        answer = js(page.drain());
        assertFalse(answer, answer.contains(file.getName()));
        // The saved file must be missing or shorter than the full 30000 bytes.
        assertFalse(file.exists() && file.length() == 30000);
    }

    @Test
    public void httpErrorAnswersStatusMinusOne() {
        String answer = request("jsCallback_1", "'url':'" + server.url("/status/500") + "'");
        // A 500 reply must reach the callback as status -1.
        assertTrue(answer, answer.contains("fmhtml['jsCallback_1']('{'status':-1,"));
    }

    @Test
    public void netStatusChangedTellsThePageTheConnection() {
        // Wi-Fi, mobile and -1 for no connection. The expected event values (i + 1) % 3 are 1, 2
        // and 0 in that order.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        for (int i = 0; i < types.length; ++i) {
            page.setNetwork(types[i]);
            assertTrue(js(page.drain()).contains("fm.dispatchEvent('netStatusChanged','" + (i + 1) % 3 + "')"));
        }
    }
}
