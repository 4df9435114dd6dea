package com.garvalio.fm.plugins.network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tests' HTTP server on 127.0.0.1 at a free port. /echo… answers "METHOD uri"; /file/N serves N bytes (byte i
 * is i % 256) from "Range: bytes=P-" on, and with the query ?stall waits for the gate after half of a whole file;
 * /status/C answers C. Each request is kept in seen ("METHOD uri X-Token body"), each Range header in ranges.
 */
final class LocalServer {
    final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a /file?stall request waiting on gate does not hold up the other
        // requests a test makes meanwhile.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception ignored) {
            } finally {
                // Always closes the exchange, even when handle throws, so the client sees the
                // reply end.
                exchange.close();
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Releases any stalled reply first, so no handler thread is left waiting out its 20
        // seconds.
        gate.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        // The body is read before replying, so that seen also holds what was sent with GET-less
        // methods.
        byte[] body = read(exchange.getRequestBody());
        seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
            + exchange.getRequestHeaders().getFirst("X-Token") + " " + new String(body, "UTF-8"));
        if (path.startsWith("/status/")) {
            // Length -1 sends a reply with no body.
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
            return;
        }
        byte[] data = new String(exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes("UTF-8");
        int start = 0;
        if (path.startsWith("/file/")) {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Only the open form "bytes=P-" is meant; every digit in the header is joined, e.g.
            // "bytes=20000-" gives 20000.
            start = null == range ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            data = bytes(Integer.parseInt(path.substring(6)));
        }
        // With a length of 0, e.g. a Range at the file's end, HttpServer sends the reply chunked,
        // without Content-Length.
        exchange.sendResponseHeaders(0 == start ? 200 : 206, data.length - start);
        OutputStream out = exchange.getResponseBody();
        // Only a reply from the start stalls: for /file/40000?stall, 20000 bytes go out and are
        // flushed, the rest wait for gate.
        int half = 0 == start && "stall".equals(exchange.getRequestURI().getQuery()) ? data.length / 2 : data.length;
        out.write(data, start, half - start);
        out.flush();
        // If the gate times out, the rest is never written and close cuts the body short.
        if (half < data.length && gate.await(20, TimeUnit.SECONDS)) {
            out.write(data, half, data.length - half);
        }
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; ++i) {
            // The cast wraps, so byte i is i % 256.
            data[i] = (byte) i;
        }
        return data;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The page's JavaScript with / for the escaped \\/ and ' for the escaped quotes \" of the JSON it carries. */
    static String js(List<String> scripts) {
        // "\\/" is undone first, then "\"", so escaped slashes are not mistaken for quotes.
        return String.join("\n", scripts).replace("\\\\/", "/").replace("\\\"", "'");
    }

    /** The string value of key in the page's answer (after js). */
    static String field(String js, String key) {
        // key goes into the pattern unescaped, and the value must not hold a quote.
        Matcher matcher = Pattern.compile("'" + key + "':'([^']*)'").matcher(js);
        return matcher.find() ? matcher.group(1) : null;
    }
}
