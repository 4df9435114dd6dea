/*
 * Tests the fm.task download manager against LocalServer. task sends a message with optional args
 * and callback, settles for 800 ms and returns the drained output. A finished download names its
 * saved file in the 'path' field, which field extracts. Downloads of ?stall URLs halt at half the
 * file while the request starts at byte 0, so pause, resume and cancel act mid-transfer.
 * server.ranges then shows the Range header each request carried. getStatus quotes numbers as
 * strings; '1' marks finished, '0' paused and '-1' cancelled tasks. restart replaces the page to
 * check what survives an app start.
 */
package com.garvalio.fm.plugins.network;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telnotor.Page;

import static com.garvalio.fm.plugins.network.LocalServer.bytes;
import static com.garvalio.fm.plugins.network.LocalServer.field;
import static com.garvalio.fm.plugins.network.LocalServer.js;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class TaskApiTest {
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
     * A null args or callback drops that key entirely. For example, task("pause", null, null)
     * sends only class and method, which here applies to every task.
     */
    private String task(String method, String args, String callback) {
        page.runNative("{'class':'fm.task','method':'" + method + "'" + (null == args ? "" : ",'args':{" + args + "}")
            + (null == callback ? "" : ",'callback':'" + callback + "'") + "}");
        page.settle(800);
        return js(page.drain());
    }

    private String download(String path, String callback) {
        return task("download", "'url':'" + server.url(path) + "'", callback);
    }

    private String status(String task) {
        // Every getStatus answer arrives on jsCallback_9.
        return task("getStatus", "'task':'" + task + "'", "jsCallback_9");
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "a,b," split on "," gives 3 pieces, which counts as 2. part is a regex, which works for
        // these literal quote-and-colon strings.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void downloadReportsProgressAndEndsWithTheWholeFile() throws Exception {
        String answer = download("/file/40000", "jsCallback_1");
        // Progress here is a percentage, ending at 100.
        assertTrue(answer, answer.contains("fmhtml['jsCallback_1']('{'status':2,'data':100}')"));
        assertTrue(answer, answer.contains("fmhtml['jsCallback_1']('{'status':1,"));
        assertArrayEquals(bytes(40000), Files.readAllBytes(Paths.get(field(answer, "path"))));
    }

    @Test
    public void getStatusAnswersOneTaskAllTasksOrEmptyForAnUnknownOne() {
        download("/file/1000", "jsCallback_1");
        download("/file/2000", "jsCallback_2");
        String one = status("jsCallback_2");
        assertTrue(one, one.contains("'taskId':'jsCallback_2'") && one.contains("'total':'2000'"));
        String all = task("getStatus", null, "jsCallback_3");
        assertTrue(all, all.contains("'taskId':'jsCallback_1'") && all.contains("'taskId':'jsCallback_2'"));
        assertEquals(2, count(all, "'status':'1'"));
        // An unknown task id still answers status 1, with an empty data object.
        assertTrue(status("nothing").contains("fmhtml['jsCallback_9']('{'status':1,'data':{}}')"));
    }

    @Test
    public void pausedDownloadResumesFromTheFileLength() throws Exception {
        // The server stalls after 20000 of 40000 bytes, which is reported as 50.
        assertTrue(download("/file/40000?stall", "jsCallback_1").contains("'status':2,'data':50}"));
        task("pause", "'task':'jsCallback_1'", null);
        String paused = status("jsCallback_1");
        assertTrue(paused, paused.contains("'status':'0'") && paused.contains("'current':'20000'"));
        String answer = task("resume", "'task':'jsCallback_1'", null);
        // The first request asks for bytes=0-, and the resume asks from the saved length. The
        // server answers 206 from byte 20000, and with start not 0 it does not stall again.
        assertEquals(Arrays.asList("bytes=0-", "bytes=20000-"), server.ranges);
        assertTrue(answer, answer.contains("fmhtml['jsCallback_1']('{'status':1,"));
        assertArrayEquals(bytes(40000), Files.readAllBytes(Paths.get(field(answer, "path"))));
    }

    @Test
    public void pauseAndResumeAllTasks() {
        download("/file/40000?stall", "jsCallback_1");
        download("/file/30000?stall", "jsCallback_2");
        task("pause", null, null);
        assertEquals(2, count(task("getStatus", null, "jsCallback_3"), "'status':'0'"));
        String answer = task("resume", null, null);
        // Both resumed requests start past byte 0, so neither stalls and both finish.
        assertTrue(answer, answer.contains("fmhtml['jsCallback_1']('{'status':1,'data':{"));
        assertTrue(answer, answer.contains("fmhtml['jsCallback_2']('{'status':1,'data':{"));
    }

    @Test
    public void cancelStopsOneOrAllTasksAndStoresMinusOne() {
        download("/file/40000?stall", "jsCallback_1");
        task("cancel", "'task':'jsCallback_1'", null);
        download("/file/30000?stall", "jsCallback_2");
        task("cancel", null, null);
        server.gate.countDown();
        page.settle(1000);
        // No progress may arrive after the cancels, even though the gate has been released.
        assertFalse(js(page.drain()).contains("'status':2"));
        String all = task("getStatus", null, "jsCallback_3");
        assertEquals(all, 2, count(all, "'status':'-1'"));
        // Neither download reached its full length.
        assertFalse(all, all.contains("'current':'40000'") || all.contains("'current':'30000'"));
    }

    @Test
    public void aWholeReplyToARangeRequestWritesTheFileFromItsStart() throws Exception {
        download("/echo/a", "jsCallback_1");
        // The echo path ignores any Range header and answers 200 with the whole body. The file
        // must therefore hold exactly one "GET /echo/a", not the reply appended to the earlier
        // copy.
        String answer = download("/echo/a", "jsCallback_2");
        assertEquals("GET /echo/a", new String(Files.readAllBytes(Paths.get(field(answer, "path"))), "UTF-8"));
    }

    @Test
    public void aReplyWithoutLengthEndsWithTheFileLengthAsTotal() {
        download("/file/1000", "jsCallback_1");
        // When this repeat asks for bytes=1000-, the server's start is 1000 and it passes length
        // 0. In HttpServer that means a chunked reply with no length, yet the finish must still
        // report total 1000.
        String answer = download("/file/1000", "jsCallback_2");
        assertTrue(answer, answer.contains("'status':1,") && answer.contains("'total':'1000'"));
    }

    @Test
    public void aFailedWriteIsNotReportedAsAFinishedDownload() {
        File file = new File(field(download("/echo/a", "jsCallback_1"), "path"));
        // A directory now stands at the saved path, so the next write there fails.
        assertTrue(file.delete() && file.mkdir());
        assertFalse(download("/echo/a", "jsCallback_2").contains("'status':1,"));
    }

    @Test
    public void resumingARunningTaskStartsNoSecondDownload() {
        download("/file/40000?stall", "jsCallback_1");
        task("resume", "'task':'jsCallback_1'", null);
        // Only the first request ever reached the server.
        assertEquals(Arrays.asList("bytes=0-"), server.ranges);
    }

    @Test
    public void waitingTaskResumesWhenTheAppStartsUnlessAutoResumeIsOff() throws Exception {
        download("/file/40000?stall", "jsCallback_1");
        task("pause", "'task':'jsCallback_1'", null);
        task("setAutoResume", "'autoResume':false", null);
        // With auto-resume off, the paused task must still be paused after restart.
        restart();
        assertTrue(status("jsCallback_1").contains("'status':'0'"));
        task("setAutoResume", "'autoResume':true", null);
        restart();
        String answer = status("jsCallback_1");
        // With auto-resume on, the task resumes from 20000, does not stall, and is complete by the
        // time of the check.
        assertTrue(answer, answer.contains("'status':'1'") && answer.contains("'current':'40000'"));
        assertArrayEquals(bytes(40000), Files.readAllBytes(Paths.get(field(answer, "path"))));
    }

    private void restart() throws Exception {
        // The old page is finished before the new one starts, and settle gives any auto-resume
        // time to run.
        page.finish();
        page = Page.start("http://localhost/index.html", true);
        page.settle(1000);
        page.drain();
    }
}
