package com.garvalio.fm.plugins;

import org.json.JSONObject;
import org.telnotor.Page;

/** Test helper: the page calls a plugin through fmhtml.runNative and reads the answer it gets back. */
public final class PageAnswers {
    /**
     * Static and never reset, so callback names stay unique across calls and tests in one JVM.
     */
    private static int next;

    /** Calls plugin.method with args (JSON text, or null for none); the answer ({status, data}) or null. */
    public static JSONObject call(Page page, String plugin, String method, String args) throws Exception {
        String callback = "jsCallback_" + ++next;
        // With null args the "args" key is left out entirely.
        page.runNative("{\"class\":\"" + plugin + "\",\"method\":\"" + method + "\""
            + (null == args ? "" : ",\"args\":" + args) + ",\"callback\":\"" + callback + "\"}");
        return answer(page, callback);
    }

    /** A JSON object of key, value pairs, as the page passes args. */
    public static String json(Object... pairs) throws Exception {
        JSONObject result = new JSONObject();
        // Pairs alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            result.put((String) pairs[i], pairs[i + 1]);
        }
        return result.toString();
    }

    /** The answer to callback among the scripts the page received since the last drain, or null. */
    public static JSONObject answer(Page page, String callback) throws Exception {
        String head = "try{fmhtml['" + callback + "']('";
        // Draining discards every other script, including answers to other callbacks.
        for (String script : page.drain()) {
            if (script.startsWith(head)) {
                // Takes the body between the head and the last "')}". For example,
                // try{fmhtml['jsCallback_1']('{\"status\":1}')}catch(e){} gives {"status":1}.
                return new JSONObject(unquote(script.substring(head.length(), script.lastIndexOf("')}"))));
            }
        }
        return null;
    }

    /** The answer to callback, letting the app's threads run for up to ten seconds until it comes. */
    public static JSONObject await(Page page, String callback) throws Exception {
        // 100 rounds of settle(100): at least ten seconds before giving up, more if the app keeps
        // busy.
        for (int i = 0; i < 100; ++i) {
            JSONObject answer = answer(page, callback);
            if (null != answer) {
                return answer;
            }
            page.settle(100);
        }
        throw new AssertionError("no answer to " + callback);
    }

    /** The value of a single-quoted JavaScript string's body, as the page's engine reads it. */
    public static String unquote(String body) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < body.length(); ++i) {
            char c = body.charAt(i);
            if ('\\' == c) {
                // A backslash takes the next char: n, r and t map to control chars, and any other
                // (\\, \', \") stands for itself. A trailing backslash throws.
                c = body.charAt(++i);
                c = 'n' == c ? '\n' : 'r' == c ? '\r' : 't' == c ? '\t' : c;
            }
            result.append(c);
        }
        return result.toString();
    }
}
