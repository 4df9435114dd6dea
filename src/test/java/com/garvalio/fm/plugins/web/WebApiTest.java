/*
 * Robolectric tests for the web plugin, called the way the page calls it: a JSON request passed to
 * runNative on the PluginBase registered as the "fmhtml" JavaScript interface. Results are checked
 * in several places: the WebView's shadow (loaded URL, history, reloads, destroy), the container
 * views (search box, alpha), the "web_url" SharedPreferences, and the JavaScript drained from the
 * page. Other tests play the engine's part. They call the WebViewClient and WebChromeClient
 * callbacks directly, answer the AlertDialogs these open, or send the broadcasts the plugin
 * forwards to the page.
 */
package com.garvalio.fm.plugins.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.plugins.PageAnswers;
import com.garvalio.fm.plugins.push.Notification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.telnotor.Page;

import static com.garvalio.fm.plugins.PageAnswers.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class WebApiTest {
    /** The engine's side of the JS dialogs. */
    private final JsResult.ResultReceiver engine = result -> { };
    private Page page;
    /**
     * The WebView as it was at set-up, kept to check that the same instance returns after being
     * made gone.
     */
    private WebView system;
    private ShadowWebView shadow;
    private PluginBase fmhtml;
    private LinearLayout parentView;

    @Before
    public void start() throws Exception {
        page = Page.start("http://localhost/index.html", true);
        system = page.webView();
        shadow = shadowOf(system);
        // The object the page reaches as fmhtml, so tests can call runNative exactly as page
        // script does.
        fmhtml = (PluginBase) shadow.getJavascriptInterface("fmhtml");
        // The WebView's grandparent. Its child 0 is the search box: a ViewGroup with the URL
        // EditText at 0 and the go button at 1.
        parentView = (LinearLayout) system.getParent().getParent();
        page.drain();
    }

    /** What the page does: fmhtml.runNative, here also while the view is gone. */
    private String web(String method, Object... args) throws Exception {
        // Arguments are alternating keys and values for json(). web("resize", "height", 500) sends
        // class fm.web, method resize and an args field, while a call with no arguments sends no
        // args field.
        String result = fmhtml.runNative("{\"class\":\"fm.web\",\"method\":\"" + method + "\""
            + (0 == args.length ? "" : ",\"args\":" + json(args)) + "}");
        // runNative's answer is kept before settle, which lets UI work the call posted run before
        // the test checks views.
        page.settle();
        return result;
    }

    private String kept() {
        // The URL the plugin keeps, or null if none was stored.
        return page.activity.getSharedPreferences("web_url", Context.MODE_PRIVATE).getString("url", null);
    }

    @Test
    public void resizeAndGetWebFrame() throws Exception {
        web("resize", "x", 10, "y", 20, "width", 300, "height", 400);
        JSONObject frame = new JSONObject(web("getWebFrame"));
        assertEquals(10, frame.getInt("x"));
        assertEquals(300, frame.getInt("width"));
        // The reported height plus the search box's height equals the 400 asked for, so
        // getWebFrame leaves out the search box.
        assertEquals(400, frame.getInt("height") + parentView.getChildAt(0).getHeight());
        // The page is also told the size. In it, y 50 and height 350 add up to the 400 given to
        // resize.
        assertTrue(page.drain().contains("fmhtml.webSize={x:0,y:50,width:300,height:350}"));
        // A resize of one field keeps the others that the last resize set, whatever getWebFrame read in between.
        web("resize", "height", 500);
        frame = new JSONObject(web("getWebFrame"));
        assertEquals(10, frame.getInt("x"));
        assertEquals(300, frame.getInt("width"));
        assertEquals(500, frame.getInt("height") + parentView.getChildAt(0).getHeight());
    }

    @Test
    public void setVisible() throws Exception {
        web("setVisible", "visible", "invisible");
        // invisible only drops the container's alpha to 0, while gone (next call) takes the
        // WebView away so page.webView() finds none.
        assertEquals(0, parentView.getAlpha(), 0);
        web("setVisible", "visible", "gone");
        assertNull(page.webView());
        web("setVisible", "visible", "visible");
        assertSame(system, page.webView());
        assertEquals(1, parentView.getAlpha(), 0);
    }

    @Test
    public void close() throws Exception {
        web("close");
        assertNull(page.webView());
        assertTrue(shadow.wasDestroyCalled());
        // The bridge object still answers after the WebView is destroyed, but with an empty frame.
        assertEquals("{}", web("getWebFrame"));
    }

    @Test
    public void loadKeepsTheUrlAndAnEmptyUrlLoadsTheKeptOne() throws Exception {
        web("load", "url", "http://localhost/a.html");
        assertEquals("http://localhost/a.html", shadow.getLastLoadedUrl());
        assertEquals("http://localhost/a.html", kept());
        // A load also writes the URL into the search box's EditText.
        assertEquals("http://localhost/a.html", ((EditText) ((ViewGroup) parentView.getChildAt(0)).getChildAt(0))
            .getText().toString());
        // commit writes synchronously, so the empty-URL load right after reads this value.
        page.activity.getSharedPreferences("web_url", Context.MODE_PRIVATE).edit().putString("url",
            "http://localhost/kept.html").commit();
        web("load", "url", "");
        assertEquals("http://localhost/kept.html", shadow.getLastLoadedUrl());
    }

    @Test
    public void backForwardStepAndReload() throws Exception {
        shadow.pushEntryToHistory("http://localhost/a.html");
        shadow.pushEntryToHistory("http://localhost/b.html");
        // After two pushed entries the current page is b.html, so only going back is possible.
        assertEquals("true", web("canGoBack"));
        assertEquals("false", web("canGoForward"));
        web("goBack");
        assertEquals("http://localhost/a.html", system.getOriginalUrl());
        assertEquals("true", web("canGoForward"));
        web("goForward");
        assertEquals("http://localhost/b.html", system.getOriginalUrl());
        // A step of -1 moves one entry back, the same as goBack.
        web("goBackOrForward", "step", -1);
        assertEquals("http://localhost/a.html", system.getOriginalUrl());
        web("reload");
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void runJavaScript() throws Exception {
        web("runJavaScript", "url", "document.title='fm'");
        // The url argument carries the script, which reaches the page as is, without the try/catch
        // wrapper events get.
        assertEquals("[document.title='fm']", page.drain().toString());
    }

    @Test
    public void searchBoxHideShowAndGo() throws Exception {
        View searchBox = parentView.getChildAt(0);
        web("hideSearchBox");
        // Hiding takes the search box out of the container, and showing puts the same view back at
        // index 0.
        assertNull(searchBox.getParent());
        web("showSearchBox");
        assertSame(searchBox, parentView.getChildAt(0));
        ((EditText) ((ViewGroup) searchBox).getChildAt(0)).setText("http://localhost/typed.html");
        ((ViewGroup) searchBox).getChildAt(1).performClick();
        page.settle();
        // Clicking go loads the typed text and keeps it as the URL.
        assertEquals("http://localhost/typed.html", shadow.getLastLoadedUrl());
        assertEquals("http://localhost/typed.html", kept());
    }

    private AlertDialog dialog() {
        // settle first so that the dialog the plugin posts has been shown before the latest one is
        // fetched.
        page.settle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        page.settle();
    }

    @Test
    public void alertConfirmAndPromptAnswerThePage() throws Exception {
        JsResult alert = new JsResult(engine);
        // The alert is handled (true), and its button cancels the JsResult instead of confirming
        // it.
        assertTrue(shadow.getWebChromeClient().onJsAlert(system, "", "hello", alert));
        assertEquals("hello", shadowOf(dialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(alert).wasCancelled());

        JsResult yes = new JsResult(engine);
        shadow.getWebChromeClient().onJsConfirm(system, "", "sure?", yes);
        click(AlertDialog.BUTTON_POSITIVE);
        // A confirm's positive button confirms the result and its negative button cancels it.
        assertTrue(yes.getResult());
        JsResult no = new JsResult(engine);
        shadow.getWebChromeClient().onJsConfirm(system, "", "sure?", no);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(no).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(engine);
        shadow.getWebChromeClient().onJsPrompt(system, "", "name?", "Ann", prompt);
        // The prompt dialog's view holds the EditText at child 1, filled with the default value
        // given to onJsPrompt.
        EditText text = (EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1);
        assertEquals("Ann", text.getText().toString());
        text.setText("Bob");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bob", prompt.getStringResult());
    }

    @Test
    public void pageFinishedAndReceivedErrorReachThePage() throws Exception {
        shadow.getWebViewClient().onPageFinished(system, "http://localhost/index.html");
        shadow.getWebViewClient().onReceivedError(system, -2, "host lookup", "http://nowhere/");
        page.settle();
        // Events come in the order of the callbacks. In the error JSON the quotes arrive as \" and
        // the slashes of failingUrl as \/, each doubled again for the Java literal.
        assertEquals("[try{fm.dispatchEvent('pageFinished','http://localhost/index.html')}catch(e){}, "
            + "try{fm.dispatchEvent('ReceivedError','{\\\"errorCode\\\":-2,\\\"description\\\":\\\"host lookup\\\","
            + "\\\"failingUrl\\\":\\\"http:\\\\/\\\\/nowhere\\\\/\\\"}')}catch(e){}]", page.drain().toString());
    }

    @Test
    public void pageStartClosesTheOpenDatabases() throws Exception {
        // data is the database handle the page would hold. It is used again after the next page
        // starts.
        Object db = PageAnswers.call(page, "fm.database", "openOrCreateDatabase", json("path", "t.db")).get("data");
        shadow.getWebViewClient().onPageStarted(system, "http://localhost/next.html", null);
        page.settle();
        JSONObject answer = PageAnswers.call(page, "fm.database", "exec", json("db", db, "sql", "select 1"));
        // A page start closes databases opened before it, so exec on the old handle answers with
        // this message.
        assertEquals("db is null or db is not open", answer.get("data"));
    }

    @Test
    public void theBridgeAnswersOnlyPagesOnTheKeptUrlsHostAndFilePagesReadNoOtherFiles() throws Exception {
        shadow.getWebViewClient().onPageStarted(system, "http://other.example/x.html", null);
        page.settle();
        // On a page from another host, runNative answers with an empty string instead of the
        // frame.
        assertEquals("", web("getWebFrame"));
        shadow.getWebViewClient().onPageStarted(system, "http://localhost/next.html", null);
        page.settle();
        assertTrue(web("getWebFrame").startsWith("{\"x\""));
        // File pages may not read other file URLs or other origins.
        assertFalse(system.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(system.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void logsOfOtherAppsDoNotReachThePage() throws Exception {
        // The intent names no package, as one from outside the app would, and the page must get
        // nothing from it.
        page.activity.sendBroadcast(new Intent(FmLog.ACTION).putExtra("tag", "WARN").putExtra("message", "x"));
        page.settle();
        assertTrue(page.drain().isEmpty());
    }

    @Test
    public void aLineBreakInAnEventStaysInsideItsString() throws Exception {
        page.activity.sendBroadcast(new Intent(Notification.PUSH_ACTION).putExtra("key", "receiveMessage")
            .putExtra("value", "Rain\r\nat noon"));
        page.settle();
        // CR and LF arrive escaped as \r\n, so the value stays inside its single-quoted string and
        // the call stays one line of JavaScript.
        assertEquals("try{fm.dispatchEvent('receiveMessage','Rain\\r\\nat noon')}catch(e){}", page.drain().get(0));
    }
}
